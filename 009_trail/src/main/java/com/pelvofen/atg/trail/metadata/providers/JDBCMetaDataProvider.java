package com.pelvofen.atg.trail.metadata.providers;

import com.pelvofen.atg.trail.metadata.MetaDataProvider;
import com.pelvofen.atg.trail.metadata.SQLDialect;
import com.pelvofen.atg.trail.metadata.dialects.OracleDialect;
import com.pelvofen.atg.trail.tao.MetaDataImage;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JDBC implementation of the {@link MetaDataProvider} interface.  This provider uses the supplied JDBC driver to obtain
 * source metadata from the source database, and creates {@link MetaDataImage} accordingly. The provider remains connected to 
 * the source so long as it is in use and {@link #closeConnection()} isn't called.
 * <p>
 * Null attribute values specified for the desired metadata are interpreted as wildcards in the request, and 
 * matching metadata will be supplied.  
 * <p>
 * It is important to understand the differences between the Trail SQL syntax and that returned from JDBC 
 * requests, as String based values will be affected.
 * <p>
 * The JDBCMetaDataProvider will retrieve metadata from JDBC drivers following the retrieval requirements 
 * as outlined in {@link MetaDataProvider} documentation.  All primary keys supplied by the JDBC driver are marked 
 * as Primary Indexes in the resulting MetaDataImage.
 * 
 *
 */
public class JDBCMetaDataProvider implements MetaDataProvider {
    private static final Logger logger = LoggerFactory.getLogger(JDBCMetaDataProvider.class);
    
    
    private String _url;
    private String _driverClass;
    private String _userName;
    private String _password;
    
    /** Constructor which prepares the driver, url and user/pwd (not connected yet)
     * 
     * @param driverClass the full name of the JDBC driver class, e.g. oracle.jdbc.OracleDriver
     * @param url the full URL, e.g. jdbc:oracle:thin:@dbhost.example:1521:ORCL
     * @param userName a database user
     * @param password the database password
     */
    public JDBCMetaDataProvider(String driverClass, String url, String userName, String password) {
        _driverClass = driverClass;
        _url = url;
        _userName = userName;
        _password = password;
        logger.info("Created JDBC MetaDataProvider: Class=" + driverClass + " URL=" + url + " User=" + userName);
    }
    
    /** Reads primary keys, unique indexes and columns of the requested table from the source database.
     * 
     */
    public MetaDataImage requestMetaData(MetaDataImage attributes) {
        logger.debug("Request for MetaData: " + attributes + " received");
        try {
            // This reuses the current thread's cached metadata or opens a connection. If
            // connecting fails the result is null, the next call throws, and the method ends in
            // the catch below returning null.
            DatabaseMetaData dmd = getMetaData();
            String catalog = null;
            String schema = null;
            String table = null;
            String uptp = attributes.getUnparsedTablePath();
            if (attributes.getTableName() != null) {
                catalog = attributes.getCatalogName();
                schema = attributes.getSchemaName();
                table = attributes.getTableName();
                // The path is built only when none was supplied. A null part appears as the text
                // "null", e.g. "null.SCOTT.EMP".
                if (uptp == null) {
                    uptp = catalog + "." + schema + "." + table;
                }
            } else {
                //We do not really know if this is a catalog or schema split so we assume its a schema and table
                int dotIndex = uptp.indexOf('.');
                // Only the first dot splits the path, so "A.B.C" gives schema "A" and table "B.C".
                // With no dot, schema and table stay null, which JDBC treats as wildcards.
                if (dotIndex != -1) {
                    //Assume a schema/table split here
                    schema = uptp.substring(0, dotIndex);
                    table = uptp.substring(dotIndex + 1);
                    //the catalog stays null
                }
            }
            
            MetaDataImage mdi = new MetaDataImage(uptp);
            mdi.setCatalogName(catalog);
            mdi.setSchemaName(schema);
            mdi.setTableName(table);
            // When the request carried a path, the image keeps it, so MetaDataStorage files the
            // result under the key it looked up.
            mdi.setUnparsedTablePath(uptp);
            
            //Get primary keys
            ResultSet pksrs = dmd.getPrimaryKeys(catalog, schema, table);
            while (pksrs.next()) {
                String colName = pksrs.getString("COLUMN_NAME");
                mdi.addPrimaryKey(colName);
            }
            pksrs.close();

            //Get unique indexes
            ResultSet unirs = dmd.getIndexInfo(catalog, schema, table, true, false);
            while (unirs.next()) {
                String colName = unirs.getString("COLUMN_NAME");
                String indexName = unirs.getString("INDEX_NAME");
                if (colName != null && indexName != null) {
                    mdi.addUniqueKey(indexName, colName);
                }
            }
            unirs.close();

            //Get Column info
            ResultSet colrs = dmd.getColumns(catalog, schema, table, null);
            while (colrs.next()) {
                
                String name = colrs.getString("COLUMN_NAME");
                int type = colrs.getInt("DATA_TYPE");
                int size = colrs.getInt("COLUMN_SIZE");
                // getInt returns 0 for SQL NULL, so columns without decimal digits get fraction 0.
                int fraction = colrs.getInt("DECIMAL_DIGITS");
                boolean pk = mdi.isPrimary(name);
                // Only columnNullable (1) counts as nullable. columnNullableUnknown (2) is treated
                // as not nullable.
                boolean nullable = colrs.getInt("NULLABLE") == 1;
                boolean unique = mdi.isUnique(name);
                mdi.addColumn(name, type, size, fraction, pk, nullable, unique);
            }
            colrs.close();

            // The connection is closed after every successful request, so the next request opens a
            // new one. When an exception occurs, the catch below closes it as well.
            closeConnection();
            logger.debug("Returning MetaData: " + mdi);
            return mdi;
        } catch (Throwable t) {
            logger.error("Exception getting MetaData",t);
            t.printStackTrace();
            if (_cons.get(Thread.currentThread()) != null) {
                closeConnection();
            }
        }
        return null;
    }
    
    private SQLDialect _dialect = null;
    public SQLDialect getSQLDialect() {
        if (_dialect == null) {
            // This is always the Oracle dialect, created on the first call, whatever driver is
            // configured.
            _dialect = new OracleDialect();
        }
        return _dialect;
    }
    
    /**
     * Connections and metadata are cached per calling thread. Entries are removed only by
     * closeConnection() on that same thread.
     */
    private Map _cons = Collections.synchronizedMap(new HashMap());
    private Map _dmds = Collections.synchronizedMap(new HashMap());

    /**
     * Return the JDBC driver class used to connect to the JDBC source
     * @return the JDBC driver class used to connect to the JDBC source
     */
    public String getDriverClass() {
        return _driverClass;
    }
    /**
     * Set the JDBC driver class used to connect to the JDBC source
     * @param driverClass The JDBC driver class used to connect to the JDBC source
     */
    public void setDriverClass(String driverClass) {
        _driverClass = driverClass;
    }
    /**
     * Return the password to be used when connecting to the JDBC source
     * @return The password to be used when connecting to the JDBC source
     */
    public String getPassword() {
        return _password;
    }
    /**
     * Set the password to be used when connecting to the JDBC source
     * @param password the password to be used when connecting to the JDBC source
     */
    public void setPassword(String password) {
        _password = password;
    }
    /**
     * Return the url to be used when connecting to the JDBC source
     * @return the url to be used when connecting to the JDBC source
     */
    public String getUrl() {
        return _url;
    }
    /**
     * Set the jdbc url to be used when connecting to a JDBC source
     * @param url The JDBC url to be used when connecting to a JDBC source
     */
    public void setUrl(String url) {
        // New connection settings apply only to connections opened later. A thread's cached
        // connection is kept as is.
        _url = url;
    }
    /**
     * Return the userName to be used when connecting to a JDBC source
     * @return The userName to be used when connecting to a JDBC source
     */
    public String getUserName() {
        return _userName;
    }
    /**
     * Set the userName to be used when connecting to a JDBC source
     * @param userName The userName to be used when connecting to a JDBC source
     */
    public void setUserName(String userName) {
        _userName = userName;
    }
    /**
     * Obtain a JDBC Connection to the source database
     * @return A JDBC Connection to the source database
     */
    public synchronized Connection getConnection() {
        // Keying by thread gives each thread its own connection. The lock covers both the lookup
        // and the connect.
        Connection acon = (Connection) _cons.get(Thread.currentThread());
        if (acon == null) {
            Properties props = new Properties();
            props.put("user",_userName);
            props.put("password",_password);
            try {
                // Loading the driver class lets it register with DriverManager before the
                // connection is looked up by URL.
                Class.forName(_driverClass);
                acon = DriverManager.getConnection(_url,props);
                _cons.put(Thread.currentThread(),acon);
                logger.debug("Got Connection to " + _url + " on thread " + Thread.currentThread());
            } catch (Throwable e) {
                logger.error("Exception getting Connection to " +_url + " on thread " + Thread.currentThread(), e);
                e.printStackTrace();
                // Each nested cause is logged after the top exception. The method then returns
                // null rather than throwing.
                while (e.getCause() != null) {
                    e = e.getCause();
                    logger.error("Nested Exeption", e);
                }
                acon = null;
            } 
        }
        return acon;
    }
    /**
     * Obtain JDBC DatabaseMetaData for the source
     * @return the JDBC DatabaseMetaData for the source
     */
    public DatabaseMetaData getMetaData() {
        DatabaseMetaData dmd = (DatabaseMetaData) _dmds.get(Thread.currentThread());
        if (dmd == null) {
            try {
                // A null connection throws NullPointerException here. It is caught below, so null
                // is returned and nothing is cached.
                dmd = getConnection().getMetaData();
                _dmds.put(Thread.currentThread(),dmd);
                logger.debug("Got DBMetaData for " + _url + " on thread " + Thread.currentThread());
            } catch (Throwable e) {
                logger.error("Exception getting DBMetaData for " + _url + " on thread " + Thread.currentThread(), e);
                e.printStackTrace();
                while (e.getCause() != null) {
                    e = e.getCause();
                    logger.error("Nested Exeption", e);
                }
                dmd = null;
            }
        }
        return dmd;
    }

    /**
     * Tests a connection to the source JDBC datasource, completing normally or throwing an exception with the connection failure message.
     * @throws Exception Thrown if a connection to the JDBC source cannot be made
     */
    public void test() throws Exception {
        // This uses its own connection, closed before returning and never cached. Failures
        // propagate to the caller.
        Properties props = new Properties();
        props.put("user",_userName);
        props.put("password",_password);
        Class.forName(_driverClass);
        Connection acon = DriverManager.getConnection(_url,props);
        acon.getMetaData();
        acon.close();
    }

    /**
     * Closes the connection to the source database
     */
    public void closeConnection() {
        // If this thread had no connection, getConnection() opens one here only to close it again.
        Connection con = getConnection();
        try {
            if (con != null) {
                con.close();
            }
            // Both caches are cleared together so getMetaData() does not hand out metadata of a
            // closed connection.
            _cons.remove(Thread.currentThread());
            _dmds.remove(Thread.currentThread());
            logger.debug("Closed connection for " + _url + " on thread " + Thread.currentThread());
        } catch (Exception e) {
            logger.debug("Exception closing connection for " + _url + " on thread " + Thread.currentThread(), e);
            e.printStackTrace();
        }
    }
    /**
     * Return the top level list of containers (schemas) from this provider.
     *
     * @return a List of Containers
     */
    public List getContainers() {
        List results = new ArrayList();
        ResultSet schemas = null;
        try {
            schemas = getMetaData().getSchemas();
            while (schemas.next()) {
                String schema = schemas.getString("TABLE_SCHEM");
                // Duplicate schema names are dropped, and order follows the driver's result set.
                if (!results.contains(schema)) {
                    results.add(schema);
                }
            }
        } catch (Exception e) {
            logger.error("Problem getting schemas",e);
        } finally {
            closeResultSet(schemas);
        }
        return results;
    }
    /**
     * Return the list of items (tables) within the given container of this provider.
     *
     * @param containerName The container to get the list of items from
     * @return a List of Items
     */
    public List getItems(String containerName) {
        List results = new ArrayList();
        // Only plain tables are listed, not views or other types. containerName is a JDBC schema
        // pattern, so '%' and '_' act as wildcards and null matches every schema.
        String [] types = {"TABLE"};
        ResultSet schemas = null;
        try {
            schemas = getMetaData().getTables(null,containerName,null,types);
            while (schemas.next()) {
                String table = schemas.getString("TABLE_NAME");
                if (!results.contains(table)) {
                    results.add(table);
                }
            }
        } catch (Exception e) {
            logger.error("Problem getting tables",e);
        } finally {
            closeResultSet(schemas);
        }
        return results;
    }

    private void closeResultSet(ResultSet rs) {
        if (rs != null) {
            try {
                rs.close();
            } catch (Exception e) {
                logger.debug("Exception closing result set", e);
            }
        }
    }
    /**
     * Lists the schemas and tables of a database.
     * @param args [driver [url [user [password]]]]; each one left out keeps its default
     */
    public static void main(String [] args) {
        String driver = args.length > 0 ? args[0] : "dharma.jdbc.DharmaDriver";
        String url = args.length > 1 ? args[1] : "jdbc:dharma:T:203.0.113.137:demo_db:1990";
        String user = args.length > 2 ? args[2] : "dharma";
        String password = args.length > 3 ? args[3] : "dummy";
        JDBCMetaDataProvider jdmdp = new JDBCMetaDataProvider(driver,url,user,password);
        List containers = jdmdp.getContainers();
        Iterator it = containers.iterator();
        while (it.hasNext()) {
            String container = (String) it.next();
            System.out.println("Container: " + container);
            List items = jdmdp.getItems(container);
            Iterator it2 = items.iterator();
            while (it2.hasNext()) {
                System.out.println("  Item: " + it2.next());
            }
        }

    }

}

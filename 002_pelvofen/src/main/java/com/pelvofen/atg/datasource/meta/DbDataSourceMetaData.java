/*
 * Holds the JDBC URL, user name and password for a database source, and counts live instances
 * through a shared InstanceCounter. The public constructor increments that counter and close()
 * decrements it, so each constructed instance must be closed exactly once for the count to stay
 * balanced.
 */
package com.pelvofen.atg.datasource.meta;

import com.pelvofen.atg.util.InstanceCounter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DbDataSourceMetaData extends DsMetaData {

    private static final Logger logger = LoggerFactory.getLogger(DbDataSourceMetaData.class);

    private static final InstanceCounter counter = new InstanceCounter(1, DbDataSourceMetaData.class);


    private String jdbcURL;
    private String user;
    private String pass;


    // We don't allow the user to create an object with no URL parameter
    private DbDataSourceMetaData() {
        // unused constructor
    }


    public DbDataSourceMetaData(String url, String user, String pass) {
        counter.increment();
        logger.debug("constructing: " + counter);
        this.jdbcURL = url;
        this.user = user;
        this.pass = pass;
    }


    public String getJdbcURL() { return jdbcURL; }
    public String getDbUser() { return user; }
    public String getDbPassword() { return pass; }


    @Override
    public void close() {
        logger.debug("closing: " + counter);
        counter.decrement();
    }

    // END CLASS 'DbDataSourceMetaData'
}

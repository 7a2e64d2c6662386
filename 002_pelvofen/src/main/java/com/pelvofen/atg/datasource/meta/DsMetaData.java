package com.pelvofen.atg.datasource.meta;

import com.pelvofen.atg.util.InstanceCounter;
import com.pelvofen.atg.util.Util;

import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DsMetaData implements Comparable, MetaData {
    private static final Logger logger = LoggerFactory.getLogger(DsMetaData.class);

    private static final InstanceCounter counter = new InstanceCounter(DsMetaData.class);
    
    private final Date timeStamp = new Date();

    /**
     * Sorted by TableName, so every by-index lookup and every iteration follows that sort order; a
     * second entry for the same name replaces the first.
     */
    private TreeMap<TableName, TableMetaData> dbMeta = new TreeMap<TableName, TableMetaData>();

    /**
     * Base DsMetaData class, used to create/maintain meta data for the datasource(s).
     *
     */
    public DsMetaData() {
        super();
        counter.increment();
        if (logger.isDebugEnabled()) {
            int maxStack = (logger.isTraceEnabled()) ? 15 : 8;
            logger.debug("creating base class DsMetaData (for: " + this.getClass().getSimpleName() + "): " + counter +
                         ", stack (depth=" + maxStack + "): " +
                         Util.getStackTrace(maxStack));
        }
    }

    /**
     * Return set of TableName
     * @return A Set of tables
     */
    public Set<TableName> getTableNames() {
        // Live view of the map's keys: later puts show up in it, and removing a name from it
        // removes that table.
        return dbMeta.keySet();
    }
    
    /**
     * Return table name based on the index
     * This method is normally used to return first table name in a list or map
     * @param offset
     * @return A table name based on the depth
     */
    public TableName getTableName(int offset){
        // Linear walk in sort order: offset 0 is the first table; a negative offset or one at or
        // past size() returns null rather than throwing.
        Set<TableName> set = getTableNames();
        int i=0;
        for (TableName n : set){
            if (offset == i++)
                return n;
        }
        return null;
    }


    /**
     * Returns set of <TableName(key), TableMetaData (value)>
     * @return Set < TableName[key], TableMetaData[value] >
     */
    public Set<Map.Entry<TableName, TableMetaData>> getTableMetaData() {
        return dbMeta.entrySet();
    }
    
    
    /**
     * Returns set of schemas available in table metadata
     * @return Set of schemas
     */
    public Set<String> getSchemaNames(){
        Set<String> s = new TreeSet<String>();
        for (TableName t :  dbMeta.keySet()){
            s.add(t.getSchemaName());
        }
        return s;
    }
    
    /**
     * Get table meta data that correspond to a table
     * @param table on which a MetaData is required.
     * @return the meta data or null if the table is not found.
     */
    public  TableMetaData getTableMetaData(TableName table){
        TableMetaData t = dbMeta.get(table);
        return t;
    };
    
    /* (non-Javadoc)
     * @see com.pelvofen.atg.datasource.meta.MetaData#getMetaData(java.lang.Object)
     */
    @Override
    public MetaData getMetaData(Object table){
        TableMetaData t = dbMeta.get((TableName)table);
        return t;
    }
    
    /* (non-Javadoc)
     * @see com.pelvofen.atg.datasource.meta.MetaData#getMetaData(int)
     */
    @Override
    public MetaData getMetaData(int index){
        logger.warn("Lookup table metadata by tablename rather than index.");
        // Copies all values into a new array on each call, in the same order as getTableName(int);
        // an index outside 0..size()-1 throws ArrayIndexOutOfBoundsException.
        TableMetaData t = dbMeta.values().toArray(new TableMetaData[0])[index];
        return t;
    }

    /**
     * Set table meta data
     * @param meta containing a table meta data
     */
    public void setTableMetaData(TableMetaData meta) {
        dbMeta.put(meta.getTableName(), meta);
    }
    
    /* (non-Javadoc)
     * @see com.pelvofen.atg.datasource.meta.MetaData#size()
     */
    @Override
    public int size(){
        return dbMeta.size();
    }
    
    protected Date getInstantiationDate() {
        return timeStamp;
    }

    @Override
    public boolean equals(Object o) {
        // Only the table map takes part; creation time and counter do not, so instances with equal
        // maps are equal even when one is a subclass.
        if (!(o instanceof DsMetaData)) {
            return false;
        }
        DsMetaData d = (DsMetaData) o;
        boolean ret = dbMeta.equals(d.dbMeta);
        return ret;
    }

    @Override
    public int hashCode(){
        int hash = 7;
        hash = 13 * hash + (this.dbMeta != null ? this.dbMeta.hashCode() : 0);
        return hash;
    }
    
    @Override
    public String toString(){
        StringBuilder tmp = new StringBuilder(dbMeta.size()*100);
        tmp.append("DsMetaData (").append(counter).append(", hash=").append(hashCode())
         .append(", ").append(timeStamp).append(") for tables: ").append("\n");
        
        for (Map.Entry<TableName, TableMetaData> m: dbMeta.entrySet()){
            tmp.append("  ").append(m.getKey()).append(": ").append(m.getValue()).append("\n");
        }
        return tmp.toString();
    }

    public void close() {
        if (logger.isDebugEnabled()) {
            logger.debug("closing base class DsMetaData (for: " + this.getClass().getSimpleName() + "): " + counter);
        }
        // Balances the increment in the constructor; close each instance exactly once or the live
        // count drifts.
        counter.decrement();
    }

    /* (non-Javadoc)
     * @see java.lang.Comparable#compareTo(java.lang.Object)
     */
    @Override
    public int compareTo(Object o){
       // Returns 0 only for equal objects and throws otherwise, so distinct instances cannot be
       // sorted or kept in a sorted collection.
       boolean eq = this.equals(o);
       if (eq) return 0;
       throw new UnsupportedOperationException("Can not compare DsMetaData");
    }

}

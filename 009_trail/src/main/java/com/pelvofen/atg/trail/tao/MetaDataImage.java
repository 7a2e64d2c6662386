/*
 * Describes one table: its catalog, schema and table names or an unparsed table path, its columns,
 * its primary key names and its named unique keys. Columns are kept both in insertion order and in
 * a map by name, so lookups work by position and by name. Unique keys are grouped by key name, and
 * each one collects its column names in the order added. Query methods return null rather than an
 * empty list when nothing matches. toString prints one tab-separated line per column, showing
 * which keys it belongs to.
 */
package com.pelvofen.atg.trail.tao;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MetaDataImage extends TrailObject
{
    private String _catalogName = null;
    private String _schemaName = null;
    private String  _tableName = null;
    private String  _unparsedTablePath = null; 
    /**
     * Kept in insertion order; getColumn(int) indexes this list by position, not by any column
     * index.
     */
    private List    _columns = null;
    /**
     * Filled only by addColumn. A later column with the same name replaces the earlier entry here
     * while both stay in the list, and setColumns does not change this map.
     */
    private Map _columnsByName = null;
    /**
     * Holds the names added by addPrimaryKey and is used by isPrimary; getPrimaryKeyCols uses each
     * column's own pk flag instead.
     */
    private List _primaryKeys = null;
    /**
     * Maps each key name to its UniqueKey; as a HashMap, it gives no set order when iterating over
     * key names.
     */
    private Map _uniqueKeys = null;
    
    /**
     * A named unique key with its column names in the order added; being an inner class, it is
     * created through an image instance.
     */
    public class UniqueKey
    {
        public String name = null;
        public List columnNames = new ArrayList();
        
        public void addColumnName(String name)
        {
            columnNames.add(name);
        }
    }
    
    public MetaDataImage(String catalogName, String schemaName, String tableName)
    {
        super(null);
        
        _catalogName = catalogName;
        _schemaName = schemaName;
        _tableName = tableName;
    }
    
    public MetaDataImage(String unparsedTablePath)
    {
        super(null);
        _unparsedTablePath = unparsedTablePath;
    }
    
    public MetaDataImage()
    {
        super(null);
    }
    
    public MetaDataImage(byte[] byteRep)
    {
        super(byteRep);
    }
    
    @Override
    protected byte[] getByteRep()
    {
        return null;
    }

    /**
     * Creates the column and registers it through addColumn, so it also appears in the name map.
     */
    public MetaDataImageColumn addColumn(String name, int type, int scale, int precision, boolean pk, boolean nullable, boolean unique)
    {
        MetaDataImageColumn newColumn = new MetaDataImageColumn(name, type, scale, precision, pk, nullable, unique);
        addColumn(newColumn);
        return(newColumn);
    }
    
    public void addColumn(MetaDataImageColumn newColumn)
    {
        if (_columns == null)
            _columns = new ArrayList();
        _columns.add(newColumn);
        
        if (_columnsByName == null)
            _columnsByName = new HashMap();
        _columnsByName.put(newColumn.getName(), newColumn);
    }
    
    public void addPrimaryKey(String key)
    {
        if (_primaryKeys == null)
            _primaryKeys = new ArrayList();
        _primaryKeys.add(key);
    }
    
    /**
     * The first call for a key name creates its entry, and later calls append columns, so a
     * composite key is built one column per call. Adding the same column twice lists it twice.
     */
    public void addUniqueKey(String keyName, String colName)
    {
        if (_uniqueKeys == null)
            _uniqueKeys = new HashMap();
        
        UniqueKey key = (UniqueKey)_uniqueKeys.get(keyName);
        if (key == null) {
            key = new UniqueKey();
            key.name = keyName;
            _uniqueKeys.put(keyName, key);
        }
        key.addColumnName(colName);
    }

    public boolean isPrimary(String colName)
    {
        boolean primary = false;
        
        if (_primaryKeys != null)
            primary = _primaryKeys.contains(colName);
        
        return primary;
    }
    
    /**
     * True only when the column is the sole member of some unique key; e.g. with key A(x) and key
     * B(x, y), x is unique and y is not.
     */
    public boolean isUnique(String colName)
    {
        boolean unique = false;
        
        if (_uniqueKeys != null) {
            Iterator it = _uniqueKeys.entrySet().iterator();
            while(it.hasNext()) {
                UniqueKey key = (UniqueKey)((Map.Entry)it.next()).getValue();
                if (key.columnNames.size() == 1) {
                    if (key.columnNames.contains(colName))
                        unique = true;
                }
            }
        }
        
        return unique;
    }

    public List getColumns()
    {
        return(_columns);
    }
    
    /**
     * Precondition: at least one column has been added, and 0 <= index < column count.
     */
    public MetaDataImageColumn getColumn(int index)
    {
        return (MetaDataImageColumn)_columns.get(index);
    }
    
    /**
     * Precondition: at least one column was added through addColumn; until then the name map is
     * null.
     */
    public MetaDataImageColumn getColumn(String name)
    {
        return (MetaDataImageColumn)_columnsByName.get(name);
    }
    
    /**
     * Scans the columns for their pk flag, so the result follows column order; returns null when
     * no column is flagged or there are no columns.
     */
    public List getPrimaryKeyCols()
    {
        List retList = null;
        
        if (_columns != null) {
            Iterator it = _columns.iterator();
            while(it.hasNext()) {
                MetaDataImageColumn mdic = (MetaDataImageColumn)it.next();
                if (mdic.isPk()) {
                    if (retList == null)
                        retList = new ArrayList();
                    retList.add(mdic);
                }
            }
        }
        
        return retList;
    }
    
    /**
     * Returns null rather than an empty list when no unique key exists.
     */
    public List getUniqueKeyNames()
    {
        List retList = null;
        
        if (_uniqueKeys != null) {
            Iterator it = _uniqueKeys.keySet().iterator();
            while (it.hasNext()) {
                String keyName = (String)it.next();
                if (retList == null)
                    retList = new ArrayList();
                retList.add(keyName);
            }
        }
        
        return retList;
    }

    /**
     * Lists every key, single-column or composite, that contains the column; returns null when
     * none does.
     */
    public List getUniqueKeyNames(String colName)
    {
        List retList = null;
        
        if (_uniqueKeys != null) {
            Iterator it = _uniqueKeys.entrySet().iterator();
            while(it.hasNext()) {
                Map.Entry entry = (Map.Entry)it.next();
                String keyName = (String)entry.getKey();
                UniqueKey ukey = (UniqueKey)entry.getValue();
                if (ukey.columnNames.contains(colName)) {
                    if (retList == null)
                        retList = new ArrayList();
                    retList.add(keyName);
                }
            }
        }
        
        return retList;
    }
    
    /**
     * Looks up each stored column name in the name map, keeping the key's order. A name never
     * added as a column gives a null entry, and an unknown key name returns null.
     */
    public List getUniqueKeyColumns(String uniqueKeyName)
    {
        List retList = null;
        
        if (_uniqueKeys != null) {
            UniqueKey ukey = (UniqueKey)_uniqueKeys.get(uniqueKeyName);
            if (ukey != null) {
                Iterator it = ukey.columnNames.iterator();
                while(it.hasNext()) {
                    String name = (String)it.next();
                    if (retList == null)
                        retList = new ArrayList();
                    retList.add(getColumn(name));
                }
            }
        }
        
        return retList;
    }
    
    public void setColumns(List _columns) 
    {
        this._columns = _columns;
    }
    
    public String getCatalogName()
    {
        return _catalogName;
    }
    
    public void setCatalogName(String name)
    {
        _catalogName = name;
    }
    
    public String getSchemaName()
    {
        return _schemaName;
    }
    
    public void setSchemaName(String name)
    {
        _schemaName = name;
    }
    
    public String getTableName()
    {
        return _tableName;
    }
    
    public void setTableName(String name)
    {
        _tableName = name;
    }
    
    public String getUnparsedTablePath()
    {
        return _unparsedTablePath;
    }
    
    public void setUnparsedTablePath(String tablePath)
    {
        _unparsedTablePath = tablePath;
    }

    @Override
    public String toString()
    {
        String metaData = "MetaDataImage: " + _unparsedTablePath + "\n"
                                + "  Catalog = " + _catalogName + "\n"
                                + "  Schema = " + _schemaName + "\n"
                                + "  Table = " + _tableName + "\n"
                                + "  Columns = {" + "\n";
                                
        
        if (_columns != null) {
            Iterator it = _columns.iterator();
            while(it.hasNext()) {
                MetaDataImageColumn mdic = (MetaDataImageColumn)it.next();
                metaData += "    "
                                + mdic.getName() + "\t"
                                + mdic.getSQLTypeName() + "\t"
                                + mdic.getGGTypeName() + "\t"
                                + mdic.getSize() + "." + mdic.getFraction() + "\t";
                
                metaData += (mdic.isNullable() ? "NULLS OK" : "NOT NULL") + "\t";
                metaData += (mdic.isPk() ? "PK" : "  ") + "\t";
                // The column's unique flag decides whether key names are looked up; a flagged
                // column with no matching unique key gets no key text and no tab.
                if (mdic.isUnique()) {
                    List keyNames = getUniqueKeyNames(mdic.getName());
                    if (keyNames != null) {
                        metaData += "UNIQUE (";
                        boolean first = true;
                        Iterator keys = keyNames.iterator();
                        while(keys.hasNext()) {
                            String keyName = (String)keys.next();
                            if (!first) {
                                metaData += ", ";
                            }
                            first = false;
                            metaData += keyName;
                        }
                        metaData += ")\t";
                    }
                }
                else {
                    // Gives non-unique columns a tab in place of the unique-key text.
                    metaData += "\t";
                }
                metaData += "\n";
            }
        }
        metaData += "}";
        
        return metaData;
    }
    
}

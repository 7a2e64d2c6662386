package com.pelvofen.atg.trail.tao;

import com.pelvofen.atg.datasource.meta.DsType;

import java.sql.JDBCType;

/**
 * One column of a MetaDataImage: name, java.sql.Types type, size and fraction digits, and its key,
 * null and unique flags.
 */
public class MetaDataImageColumn
{
    private final String _name;
    private final int _type;
    private final int _size;
    private final int _fraction;
    private final boolean _pk;
    private final boolean _nullable;
    private final boolean _unique;

    public MetaDataImageColumn(String name, int type, int size, int fraction, boolean pk, boolean nullable, boolean unique)
    {
        _name = name;
        _type = type;
        _size = size;
        _fraction = fraction;
        _pk = pk;
        _nullable = nullable;
        _unique = unique;
    }

    public String getName()
    {
        return _name;
    }

    public int getSize()
    {
        return _size;
    }

    public int getFraction()
    {
        return _fraction;
    }

    public boolean isPk()
    {
        return _pk;
    }

    public boolean isNullable()
    {
        return _nullable;
    }

    public boolean isUnique()
    {
        return _unique;
    }

    /** The JDBC name of the type, e.g. VARCHAR; OTHER for a code JDBC does not know. */
    public String getSQLTypeName()
    {
        try {
            return JDBCType.valueOf(_type).getName();
        } catch (IllegalArgumentException e) {
            return JDBCType.OTHER.getName();
        }
    }

    /** The first trail data type that maps to this column's JDBC type. */
    public String getGGTypeName()
    {
        for (DsType.GGType t : DsType.GGType.values())
            if (t.getJDBCType() == _type)
                return t.getName();
        return DsType.GGType.GGType_UNSET.getName();
    }
}

/*
 * One column value within a data image, identified by its column index and holding a reference to
 * its owning image; its byte form is the value itself.
 */
package com.pelvofen.atg.trail.tao;

public class DataImageColumn extends TrailObject
{
    int    _index                = -1;
    Object _value                = null;
    DataImage parent = null;
    
    public DataImageColumn(DataImage parent, int index, Object value)
    {
        super(null);
        
        _index = index;
        _value = value;
        this.parent = parent;
    }
    
    public DataImageColumn(DataImage parent)
    {
        super(null);
        
        this.parent = parent;
    }
    
    public DataImageColumn(DataImage parent, byte[] byteRep)
    {
        super(byteRep);
        this.parent = parent;
    }
    
    public DataImage getParent()
    {
        return parent;
    }
    
    /**
     * The value must be a byte[] or null; any other type makes this cast throw ClassCastException.
     */
    @Override
    protected byte[] getByteRep()
    {
        return((byte[])_value);
    }

    public int getIndex() 
    {
        return _index;
    }
    
    public void setIndex(int _index) 
    {
        this._index = _index;
    }
 
    public Object getValue() 
    {
        return _value;
    }
 
    /**
     * invalidateBytes runs before the value is replaced; the LOB join in DataOperation reads
     * getBytes and then calls setValue with the joined array.
     */
    public void setValue(Object _value) 
    {
        invalidateBytes();
        this._value = _value;
    }
}

/*
 * A metadata definition record whose MetaDataImage is attached through setDefinition rather than
 * parsed from the raw bytes.
 */
package com.pelvofen.atg.trail.tao;

public class MetaDataDefinition extends Record
{
    MetaDataImage _definition = null;
    
    public MetaDataImage getDefinition()
    {
        return _definition;
    }
    
    public void setDefinition(MetaDataImage definition)
    {
        this._definition = definition;
    }
    
    public MetaDataDefinition()
    {
        super(Record.RType.RT_METADEF);
    }
    
    public MetaDataDefinition(byte[] byteRep)
    {
        super(byteRep);
    }
    
}

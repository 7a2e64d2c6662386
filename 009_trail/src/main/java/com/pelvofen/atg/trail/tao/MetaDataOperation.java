package com.pelvofen.atg.trail.tao;

/**
 * A record that carries table metadata.
 */
public class MetaDataOperation extends Record
{
    public MetaDataOperation(byte[] byteRep)
    {
        super(byteRep);
    }
}

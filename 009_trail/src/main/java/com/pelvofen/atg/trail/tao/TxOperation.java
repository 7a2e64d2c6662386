package com.pelvofen.atg.trail.tao;

/**
 * A transaction control record.
 */
public class TxOperation extends Record
{
    public TxOperation(byte[] byteRep)
    {
        super(byteRep);
    }
}

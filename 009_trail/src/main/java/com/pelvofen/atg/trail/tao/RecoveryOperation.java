package com.pelvofen.atg.trail.tao;

/**
 * A recovery record (restart or end of recovery).
 */
public class RecoveryOperation extends Record
{
    public RecoveryOperation(byte[] byteRep)
    {
        super(byteRep);
    }
}

/*
 * A heartbeat record, built either with the heartbeat type or from raw bytes.
 */
package com.pelvofen.atg.trail.tao;

public class HeartBeat extends Record
{
    public HeartBeat()
    {
        super(Record.RType.RT_HEARTBEAT);
    }
    
    public HeartBeat(byte[] byteRep)
    {
        super(byteRep);
    }
    
}

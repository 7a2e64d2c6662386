package com.pelvofen.atg.trail.tao;

/**
 * Base of the trail data objects. The byte form is kept once given or built by getByteRep, until
 * invalidateBytes drops it.
 */
public abstract class TrailObject
{
    private byte[] _bytes;

    protected TrailObject(byte[] byteRep)
    {
        _bytes = byteRep;
    }

    /** Builds the byte form of this object; null when it has none. */
    protected abstract byte[] getByteRep();

    public byte[] getBytes()
    {
        if (_bytes == null)
            _bytes = getByteRep();
        return _bytes;
    }

    public void invalidateBytes()
    {
        _bytes = null;
    }
}

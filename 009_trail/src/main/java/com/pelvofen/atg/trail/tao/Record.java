package com.pelvofen.atg.trail.tao;

import com.pelvofen.atg.trail.util.TrailUtil;

import java.util.Date;

/**
 * One logical trail record: its type, its bytes (all chunks joined), where it was read and when it
 * originated.
 */
public class Record extends TrailObject
{
    public enum RType { RT_INSERT, RT_UPDATE, RT_DELETE, RT_TRUNCATE, RT_HEARTBEAT, RT_METADEF, RT_UNDEFINED }

    private RType _type = RType.RT_UNDEFINED;
    private Date _originTs;
    private long _startPosition = -1;
    private long _endPosition = -1;
    private String _trailName;

    public Record(RType type)
    {
        super(null);
        _type = type;
    }

    public Record(byte[] byteRep)
    {
        super(byteRep);
    }

    /** A record has no byte form beyond the bytes it was read from. */
    @Override
    protected byte[] getByteRep()
    {
        return null;
    }

    protected void setType(RType type)
    {
        _type = type;
    }

    /** The type without its prefix, e.g. "INSERT". */
    public String getTypeName()
    {
        return _type.name().substring(3);
    }

    public Date getOriginTs()
    {
        return _originTs;
    }

    public void setOriginTs(Date ts)
    {
        _originTs = ts;
    }

    public long getStartPosition()
    {
        return _startPosition;
    }

    public void setStartPosition(long pos)
    {
        _startPosition = pos;
    }

    public void setEndPosition(long pos)
    {
        _endPosition = pos;
    }

    public void setTrailName(String name)
    {
        _trailName = name;
    }

    /**
     * Read from the header's transaction indicator (first 0, middle 1, last 2, whole 3) of the first
     * chunk; a record without bytes stands alone.
     */
    public boolean beginsTransaction()
    {
        int ind = getBytes() == null ? 3 : TrailUtil.getDataOperationTxType(getBytes());
        return ind == 0 || ind == 3;
    }

    /** As beginsTransaction, from the header of the last chunk. */
    public boolean endsTransaction()
    {
        byte[] b = getBytes();
        int ind = b == null ? 3 : TrailUtil.getDataOperationTxType(b, b.length - TrailUtil.bytesToBigEndianShort(b, b.length - 2));
        return ind == 2 || ind == 3;
    }

    @Override
    public String toString()
    {
        String s = getClass().getSimpleName() + " " + getTypeName() + " in " + _trailName
                + " at " + _startPosition + ".." + _endPosition + "\n";
        return getBytes() == null ? s : s + TrailUtil.headerToString(getBytes(), 0);
    }
}

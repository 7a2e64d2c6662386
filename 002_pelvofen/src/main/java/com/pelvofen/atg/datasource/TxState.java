package com.pelvofen.atg.datasource;

/**
 * Represents transaction state.
 */
public enum TxState
{
    BEGIN("BEGIN", "B", 0),
    MIDDLE("MIDDLE", "M", 1),
    END("END", "E", 2),
    WHOLE("WHOLE", "W", 3),
    UNKNOWN("UNKNOWN", "U", 4);
    private final short state;
    private final String ch;
    private final String name;

    TxState(String label, String abbrev, int val)
    {
        this.name = label;
        // The values 0..4 fit in a short without loss.
        this.state = (short) val;
        this.ch = abbrev;
    }

    /**
     * @return short value representing the transaction state value
     */
    public short getState()
    {
        return state;
    }

    public String getChar()
    {
        return ch;
    }

    /**
     * Converts a numeric state value into a transaction state value.
     * @return transaction state corresponding to the state value, or {@link #UNKNOWN}
     * if there is no corresponding transaction state.
     */
    public static TxState getState(int state)
    {
        TxState ret;
        // Any value outside 0..4, including negatives, maps to UNKNOWN. getState(s.getState())
        // returns s for every constant.
        switch (state)
        {
            case 0: ret = BEGIN; break;
            case 1: ret = MIDDLE; break;
            case 2: ret = END; break;
            case 3: ret = WHOLE; break;
            case 4: ret = UNKNOWN; break;
            default: ret = UNKNOWN; break;
        }
        return ret;
    }

    public String toString()
    {
        // Returns the label, which equals name() for every constant here.
        return this.name;
    }
}

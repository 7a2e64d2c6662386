package com.pelvofen.atg.datasource;

import com.pelvofen.atg.util.Convert;

/**
 * Enumeration for determining whether records are being published to a data source component
 * at a 'transaction' level or at an 'operation' level, or 'ALL' for both.
 */
public enum TxOpMode
{
    /** @see #isOperationMode() */
    op("op", "operation"),

    /** @see #isTransactionMode() */
    tx("tx", "transaction"),

    /**
     * Metadata mode.
     */
    meta("meta", "metadata"),

    /**
     * This mode is used for BOTH operation and transaction records.
     * @see #isOperationMode()
     * @see #isTransactionMode()
     */
    all("all", "all");

    private String abbrev;
    private String longName;
    TxOpMode(String shortName, String longName)
    {
        this.abbrev = shortName;
        this.longName = longName;
    }
    /**
     * toString gives the abbreviation, so find's error message lists "op", "tx", "meta" and "all".
     */
    public String toString()
    {
        return this.abbrev;
    }

    public String getDescription()
    {
        return "mode '" + this.longName + "'";
    }

    //
    // Query methods
    //

    /**
     * @return true if this mode corresponds to use for publishing and
     *     processing operation records (i.e., either {@link #op}
     *     or {@link #all})
     */
    public boolean isOperationMode()
    {
        // all counts as both operation and transaction mode.
        return this == op || this == all;
    }

    /**
     * @return true if this mode corresponds to use for publishing and
     *     processing transaction records (i.e., either {@link #tx}
     *     or {@link #all})
     */
    public boolean isTransactionMode()
    {
        return this == tx || this == all;
    }

    //
    // Factory methods
    //
    static public TxOpMode find(String s)
    {
        for (TxOpMode m : TxOpMode.values())
        {
            // Matching ignores case and accepts the abbreviation, constant name or long name;
            // "TX", "tx" and "Transaction" all give tx.
            if (s.equalsIgnoreCase(m.abbrev)
                || s.equalsIgnoreCase(m.name())
                || s.equalsIgnoreCase(m.longName))
            {
                return m;
            }
        }
        // Reached only when nothing matched; a null argument has already thrown
        // NullPointerException.
        String msg = "Invalid mode, '" + s + "'; must be one of: " +
            "{" + Convert.arrayToString(TxOpMode.values()) + "}.";
        throw new IllegalArgumentException(msg);
    }
}

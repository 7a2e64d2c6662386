package com.pelvofen.atg.datasource;

/**
 * The GoldenGate Transaction ID holds a trail position (SEQNO and RBA).
 *
 * The position is also available as a fixed-width, zero padded String
 * through {@link #getPosition() } so that positions sort consistently.
 *
 */
public final class GGTranID implements Comparable<GGTranID> {

    private final long seqno_pos;
    private final long rba_pos;

    private final int hashCode;

    /**
     * Each half of the position is padded to 10 digits. 10^10 is the smallest value that needs 11
     * digits.
     */
    private static final long MAX_SEQNO = 10000000000L;
    private static final long MAX_RBA = 10000000000L;
    /**
     * ZEROS_A10[n] holds exactly n zeros, for n from 0 to 10.
     */
    private static final String[] ZEROS_A10 = {"", "0", "00", "000", "0000", "00000", "000000", "0000000", "00000000", "000000000", "0000000000"};
    /**
     * Evaluates to 10, the pad width for each half.
     */
    private static final int ZEROS_PAD = ZEROS_A10.length - 1; //000...0 (x10)


    /** the user specified system property used to enable rolling positions. */
    public static final String ROLLING_POS_PROPERTY = "com.pelvofen.intg.rollingPos";
    public static final String ROLLING_POS_PROPERTY_DEFAULT = "false";

    // fixed-width, zero padded trail position
    private final String position;

    /** the position used when no transaction ID is set. */
    public static final GGTranID UNSET = new GGTranID();


    /**
     * factory for the GGTranID, uses the SEQNO and RBA for trail position.
     *
     * @param sqn SEQNO
     * @param rba RBA
     * @return new GGTranID record
     */
    public static GGTranID getID(long sqn, long rba) {
        return new GGTranID(sqn, rba);
    }

    /**
     * The UNSET position keeps the 20-character width. Its leading '-' sorts before '0', so it
     * orders before every non-negative position in string comparisons.
     */
    private GGTranID() {
        // create the rep for Unset Position
        seqno_pos = -1;
        rba_pos = -1;

        hashCode = GGTranID.calcHashCode(seqno_pos, rba_pos);
        // MUST zero pad the SeqNo's for ordering comparisons to be consistent!
        position = "-0000000000000000001";
    }

    private GGTranID(long sqn, long rba) {
        // Values at or above 10^10 are only reduced when rolling is enabled. Otherwise they are
        // kept whole and produce more than 10 digits.
        seqno_pos = getVal(sqn, MAX_SEQNO);
        rba_pos = getVal(rba, MAX_RBA);
        hashCode = GGTranID.calcHashCode(seqno_pos, rba_pos);

        String sstr = Long.toString(seqno_pos);
        String rstr = Long.toString(rba_pos);

        // we want the input trail position to be a fixed number of digits
        int bufS = ZEROS_PAD - sstr.length();
        // Example: sqn 12, rba 3456 gives "0000000012" + "0000003456" = "00000000120000003456".
        int bufR = ZEROS_PAD - rstr.length();

        // MUST zero pad the SeqNo's for ordering comparisons to be consistent!
        position = (bufS > 0 ? ZEROS_A10[bufS] + sstr : sstr) + (bufR > 0 ? ZEROS_A10[bufR] + rstr : rstr);
    }

    /** if the rolling position system property is set to true, a value at or above
     * 10^10 will roll over
     */
    public static final boolean ROLLING_POS_ENABLED = System.getProperty(ROLLING_POS_PROPERTY, ROLLING_POS_PROPERTY_DEFAULT).equalsIgnoreCase("true");

    //extract value to deal with 'rolling' position
    static long getVal(long val, long max) {
        // The property is read once, when the class loads. With rolling on, 10000000005 becomes 5;
        // below 10^10 values are never changed.
        return val < max ? val : (ROLLING_POS_ENABLED ? val % max : val);
    }

    /**
     * @return position of Trail File as a string
     * */
    @Override
    public String toString() {
        return position;
    }

    /**
     * GetSeqno
     * @return seqno
     */
    public long getSeqNo() {
        return seqno_pos;
    }

    /**
     * GetRBANoAsString
     * @param format
     * @return rba
     */
    public String getRBAStr(String format) {
        // The format is applied to a long, e.g. "%010d".
        return String.format(format, rba_pos);
    }

    /**
     * getSeqnoAsString
     * @param format
     * @return seqno
     */
    public String getSeqNoStr(String format) {
        return String.format(format, seqno_pos);
    }

    /**
     * @return String representation of the seq no and rba
     * */
    public String getString() {
        return getString(null);
    }

    /**
     * @param format - format to used for the SeqNo and RBA values
     * @return String representation of the seq no and rba
     * */
    public String getString(String format) {
        // The default format gives e.g. "SeqNo=12, RBA=3456".
        String fmt = (format != null ? format : "SeqNo=%d, RBA=%d");
        return String.format(fmt, seqno_pos, rba_pos);
    }

    /**
     * @return RBA
     * */
    public long getRBA() {
        return rba_pos;
    }

    /**
     * @return position of Trail File
     */
    public String getPosition() {
        return position;
    }

    /**
     * @param obj
     * @return true or false
     */
    @Override
    public boolean equals(Object obj) {
        //obj quick checks
        if (this == obj) {
            return true;
        } else if (!(obj instanceof GGTranID)) {
            return false;
        }

        GGTranID rhs = (GGTranID) obj;
        // Compares the numeric fields only, matching compareTo, so equals and compareTo agree.
        boolean eq = (this.rba_pos == rhs.rba_pos && this.seqno_pos == rhs.seqno_pos);

        return eq;
    }

    private static int calcHashCode(long seq, long rba) {
        int hash = 7;

        // Folds each long into an int. The result is cached in the constructor because the fields
        // are final.
        hash = 97 * hash + (int) (seq ^ (seq >>> 32));
        hash = 97 * hash + (int) (rba ^ (rba >>> 32));

        return hash;
    }

    /**
     * @return hashcode
     */
    @Override
    public int hashCode() {
        return hashCode;
    }

    // IMPLEMENTATION of Comparable<T>
    /**
     * Compares this object with the specified object for order. Returns a
     * negative integer, zero, or a positive integer as this object is less
     * than, equal to, or greater than the specified object.
     *
     * @param val the GGTranID to compare
     * @return 0 if equivalent, -1 if this object is less, 1 if this object
     * is greater
     */
    @Override
    public int compareTo(GGTranID val) {
        int ret = 0;

        // Orders by seqno, then rba. This matches string order of getPosition() only while both
        // values are non-negative and fit in 10 digits.
        if (seqno_pos < val.seqno_pos) {
            ret = -1;
        } else if (seqno_pos > val.seqno_pos) {
            ret = 1;
        } else if (rba_pos < val.rba_pos) {
            ret = -1;
        } else if (rba_pos > val.rba_pos) {
            ret = 1;
        } else {
            ret = 0;
        }

        return ret;
    }
}

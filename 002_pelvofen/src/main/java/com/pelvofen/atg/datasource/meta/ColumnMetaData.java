/*
 * Holds immutable metadata for one column: its upper-cased name, position, lengths, nullability,
 * key membership, native and derived data type, and an optional Meta record of layout values.
 * Every public constructor ends in the fifteen-argument one, which turns the short flags into
 * booleans and resolves a DsType from the type codes, scale and precision. Equality compares
 * index, length, binary length, native type, name and DsType, while the hash uses only index and
 * name, so equal columns always hash alike. size() narrows the long length to an int and may throw
 * when the length is too large.
 */
package com.pelvofen.atg.datasource.meta;

import com.pelvofen.atg.util.GGException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ColumnMetaData implements MetaData {

    private static final Logger logger = LoggerFactory.getLogger(ColumnMetaData.class);

    /**
     * Additional per-column values read from a source definitions entry.
     */
    public static class Meta {

        private final int fetchOffset;
        private final int level;
        private final int bumpIfOdd;
        private final int internalLength;
        private final int tableLength;
        private final int mostSignificantDT;
        private final int leastSignificantDT;
        private final int elementaryItem;
        private final int occurs;
        private final String tostring;
        /**
         * Shared sentinel whose nine fields are all -1; constructors that take no Meta give their
         * column this instance.
         */
        public final static Meta UNSET = new Meta();


        private Meta() {
            this(-1, -1, -1, -1, -1, -1, -1, -1, -1);
        }


        public Meta(int fetchOffset, int level, int bumpIfOdd, int internalLength,
                int tableLength, int mostSignificantDT, int leastSignificantDT,
                int elementaryItem, int occurs) {
            this.fetchOffset = fetchOffset;
            this.level = level;
            this.bumpIfOdd = bumpIfOdd;
            this.internalLength = internalLength;
            this.tableLength = tableLength;
            this.mostSignificantDT = mostSignificantDT;
            this.leastSignificantDT = leastSignificantDT;
            this.elementaryItem = elementaryItem;
            this.occurs = occurs;
            // The text is built once here and returned by toString, which works because every
            // field is final.
            this.tostring = String.format("fetchOffset=%d, level=%d, bumpIfOdd=%d, internalLen=%d, tableLen=%d, mostSigDT=%d, leastSigDT=%d, elementItem=%d, occurs=%d",
                fetchOffset, level, bumpIfOdd, internalLength, tableLength,
                mostSignificantDT, leastSignificantDT, elementaryItem, occurs);
        }


        public int getFetchOffset() {
            return fetchOffset;
        }


        public int getLevel() {
            return level;
        }


        public int getBumpIfOdd() {
            return bumpIfOdd;
        }


        public int getInternalLength() {
            return internalLength;
        }


        public int getTableLength() {
            return tableLength;
        }


        public int getMostSignificantDT() {
            return mostSignificantDT;
        }


        public int getLeastSignificantDT() {
            return leastSignificantDT;
        }


        public int getElementaryItem() {
            return elementaryItem;
        }


        public int getOccurs() {
            return occurs;
        }


        @Override
        public String toString() {
            return tostring;
        }

    }

    // END STATIC NESTED CLASS 'Meta'


    // NOTE: ColumnMetaData.UNSET is a placeholder instance built through the
    // private constructor; its accessors throw UnsupportedOperationException.
    protected final static ColumnMetaData UNSET = new ColumnMetaData() {


        // Only the overridden getters throw; getDataType, getColumn, getOriginalColumnName, the
        // digit getters, size and toString still read the fields set through the private
        // constructor.
        @Override
        public String getColumnName() {
            nop(); return null;
        }
        @Override
        public int getIndex() {
            nop(); return -1;
        }
        @Override
        public long getBinaryLength() {
            nop(); return -1;
        }
        @Override
        public boolean isNullable() {
            nop(); return false;
        }
        @Override
        public boolean getNullable() {
            nop(); return false;
        }
        @Override
        public boolean isKeyCol() {
            nop(); return false;
        }
        @Override
        public int getKeyIndex() {
            nop(); return -1;
        }
        @Override
        public long getColumnLength() {
            nop(); return -1;
        }
        @Override
        public int getNativeDataType() {
            nop(); return -1;
        }
        // nop always throws, so the return statements after each call never run; Java still needs
        // them because nop is declared void.
        private void nop() {
            throw new UnsupportedOperationException("ColumnMetadata is UNSET; operations not supported.");
        }

    };
    //END INSTANTIATE UNSET

    private final ColumnName cName;
    /**
     * Used only by toString; the short constructors pass the name's character count here.
     */
    private final long cName_max_length;
    private final int cIndex;
    private final long cLength;
    private final boolean warnOnLargeColumnSize;
    private final boolean throwExceptionOnLargeColumnSize = true; // enabled by default
    private final boolean is_nullable;
    private final boolean isKeyCol;
    private final int keyColIndex;
    private final long binaryLength;
    private final DsType colType;

    private final int native_data_type;
    /**
     * Holds the precision argument, not the length argument, and like sourceOrTarget it appears
     * only in toString.
     */
    private final long externalLength;
    private final int sourceOrTarget;
    /**
     * Backs the digit getters; the shorter constructors set it to Meta.UNSET.
     */
    private final Meta moreMeta;


    /**
     * The only private constructor; it is used solely to construct the
     * anonymous instance 'UNSET' defined above.
     */
    private ColumnMetaData() { // private constructor is only for initializing UNSET
        // Routing through the name and index constructor gives UNSET a ColumnName ("UNSET") and a
        // DsType built from the default type codes, so its non-overridden getters work.
        this("UNSET", -1);
        logger.debug("ColumnMetaData private constructor called (only one should be created)");
    }


    /** A minimal ColumnMetaData, where colName.length is used for name_max_length */
    public ColumnMetaData(String colName, int colIndex) {
        // Defaults: native type 0, type and subtype -1, not nullable, not a key, key index 0,
        // length, binary length and precision 0, scale 0, source_or_target 0. A null colName
        // throws NullPointerException at colName.length().
        this(colName, colIndex, colName.length(),
             (short) 0, (short)-1, (short)-1, (short) 0, (short) 0, (short) 0,
             0, 0, 0, (short) 0, (short) 0);

        if (logger.isTraceEnabled()) {
            logger.trace("ColumnMetaData ctor: (colName=" + colName + ", colIndex=" + colIndex
                    + ")" + ", calling nested ctor");
        }
    }

    /** As above, plus a boolean flag for isKey */
    public ColumnMetaData(String colName, int colIndex, boolean isKey) {
        // Same defaults as the two-argument constructor, except that is_part_of_key becomes 1 when
        // isKey is true; it calls the full constructor directly, so no "values set" trace is
        // written.
        this(colName, colIndex, colName.length(),
             (short) 0, (short)-1, (short)-1,(short) 0, (short)(isKey? 1:0), (short) 0,
             0, 0, 0, (short) 0, (short) 0, Meta.UNSET);

        if (logger.isTraceEnabled()) {
            logger.trace("ColumnMetaData ctor: (colName=" + colName + ", colIndex=" + colIndex
                + ", isKey=" + isKey + ")" + " , calling nested ctor");
        }
    }


    /** The 'real' constructor to set all members individually */
    public ColumnMetaData(String colName, int colIndex, long max_name_length, short native_data_type,
            short gg_data_type, short gg_sub_data_type,
            short is_nullable, short is_part_of_key, short key_column_index,
            long length, long binary_length, long precision, short scale,
            short source_or_target, Meta meta) {

        // ColumnName rejects null with IllegalArgumentException and upper-cases the name, so
        // getColumnName returns the upper-cased form.
        cName = new ColumnName(colName);
        cName_max_length = max_name_length;
        cIndex = colIndex;
        cLength = length;
        // Any nonzero short counts as true, so both 1 and -1 mark a column nullable or part of the
        // key.
        this.is_nullable = is_nullable != 0;
        isKeyCol = is_part_of_key != 0;
        keyColIndex = key_column_index;
        binaryLength = binary_length;
        // The flag is set for any length of Integer.MAX_VALUE or more and is read only by size().
        warnOnLargeColumnSize = (cLength < Integer.MAX_VALUE) ? false : true;
        // The two short codes become enum values first; the DsType is then chosen from them
        // together with scale and precision.
        DsType.GGType tmp_GGtype = DsType.GGType.valueOf(gg_data_type);
        DsType.GGSubType tmp_GGsubType = DsType.GGSubType.valueOf(gg_sub_data_type);
        colType = DsType.getDsType(tmp_GGtype, tmp_GGsubType, scale, precision);
        this.native_data_type = native_data_type;
        externalLength = precision;
        sourceOrTarget = source_or_target;
        moreMeta = meta;
    }


    public ColumnMetaData(String colName, int colIndex, long max_name_length, short native_data_type,
                          short gg_data_type, short gg_sub_data_type,
                          short is_nullable, short is_part_of_key, short key_column_index,
                          long length, long binary_length, long precision, short scale,
                          short source_or_target) {
        this(colName, colIndex, max_name_length, native_data_type, gg_data_type, gg_sub_data_type,
             is_nullable, is_part_of_key, key_column_index, length, binary_length, precision, scale,
             source_or_target, Meta.UNSET);

        // The guard skips building the toString text when trace logging is off.
        if (logger.isTraceEnabled()) {
            logger.trace("ColumnMetaData values set: " + this.toString());
        }
    }

    public String getColumnName() {
        return cName.getColumnName();
    }

    public String getOriginalColumnName() {
        return cName.getOriginalColumnName();
    }

    public ColumnName getColumn() {
        return cName;
    }


    public int getIndex() {
        return cIndex;
    }


    public long getBinaryLength() {
        return binaryLength;
    }


    public boolean isNullable() {
        return is_nullable;
    }


    public boolean getNullable() {
        return is_nullable;
    }


    public boolean isKeyCol() {
        return isKeyCol;
    }


    public int getKeyIndex() {
        return keyColIndex;
    }


    public long getColumnLength() {
        return cLength;
    }


    public int getNativeDataType() {
        return native_data_type;
    }


    public DsType getDataType() {
        return colType;
    }


    /**
     * For a column built without a Meta this returns -1, the value held by Meta.UNSET.
     */
    public int getMostSignificantDigit() {
        return moreMeta.mostSignificantDT;
    }


    public int getLeastSignificantDigit() {
        return moreMeta.leastSignificantDT;
    }


    /** There is no additional metadata to receive for a column; always throws. */
    @Override
    public MetaData getMetaData(Object o) {
        throw new UnsupportedOperationException("There is no additional metadata to receive from ColumnMetaData.");
    }

    /** There is no additional metadata to receive for a column; always throws. */
    @Override
    public MetaData getMetaData(int i) {
        throw new UnsupportedOperationException("There is no additional metadata to receive from ColumnMetaData.");
    }


    /**
     * When the flag is set, it logs an error and throws GGException unless debug logging is on;
     * with debug on it returns the truncated int. Example: a length of 3000000000 casts to
     * -1294967296.
     */
    @Override
    public int size() {
        if (warnOnLargeColumnSize) {
            String tmp = "Returning value for column size that is being truncated" +
                    " from " + cLength + " " + " to " + (int)cLength;
            logger.error(tmp + ". Use getColumnLength() instead of getSize() for column values. " +
                   "To avoid throwing an exception here, enable debug-level logging.");
            if (! logger.isDebugEnabled())
                throw new GGException(tmp);
        }
        return (int) cLength;
    }


    @Override
    public String toString() {
        // cName prints as its upper-cased name, and moreMeta prints its precomputed text, all -1
        // values for Meta.UNSET.
        String s = new StringBuilder()
                .append(cName)
                .append("(")
                .append("nameMax='").append(cName_max_length).append("',")
                .append(" index='").append(cIndex).append("',")
                .append(" colLen='").append(cLength).append("',")
                .append(" nullable='").append(is_nullable).append("',")
                .append(" keyCol='").append(isKeyCol).append("',")
                .append(" keyColIndex='").append(keyColIndex).append("',")
                .append(" binaryLen='").append(binaryLength).append("',")
                .append(" DsType='").append(colType).append("',")
                .append(" nativeType='").append(native_data_type).append("',")
                .append(" externalLen='").append(externalLength).append("',")
                .append(" sourceTarget='").append(sourceOrTarget).append("',")
                .append(" meta='").append(moreMeta).append("')")
                .toString();
        return s;
    }


    // hashCode depends only on index and name
    @Override
    public boolean equals(Object obj) {
        // instanceof is false for null, so equals(null) returns false.
        if (!(obj instanceof ColumnMetaData)) {
            return false;
        } else {
            ColumnMetaData o = (ColumnMetaData) obj;
            boolean equal = true;

            // Fields are read directly rather than through getters, so comparing with UNSET does
            // not throw. Nullability, key flags, maximum name length and Meta are not compared.
            equal = this.cIndex == o.cIndex
                && this.cLength == o.cLength
                && this.binaryLength == o.binaryLength
                && this.native_data_type == o.native_data_type
                && (this.cName == o.cName || (cName != null && this.cName.equals(o.cName)))
                && (this.colType == o.colType || (colType != null && this.colType.equals(o.colType)))
            ;

            return equal;
        }
    }


    @Override
    public int hashCode() {
        // Example: index 2 and a name hash h give 67 * (67 * 5 + 2) + h = 22579 + h.
        int hash = 5;
        hash = 67 * hash + this.cIndex;
        hash = 67 * hash + (this.cName != null ? this.cName.hashCode() : 0);
        return hash;
    }

// END CLASS 'ColumnMetaData'

}

/*
 * Builds table and column metadata by reading a text definitions file line by line. parseFile
 * records the modification-date header and, at each table-start line, hands the same reader to
 * readEntry. readEntry expects the next three lines to hold record length, syskey and column
 * count, then reads exactly that many column lines. Each column line goes to parseLine, which
 * picks whitespace-separated fields by their ColProp position and builds a ColumnMetaData. Each
 * finished TableMetaData is passed to the parent's setTableMetaData, and a shared instance counter
 * goes up at construction and down in close().
 */
package com.pelvofen.atg.datasource.meta;

import com.pelvofen.atg.util.ConfigException;
import com.pelvofen.atg.util.InstanceCounter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefgenDataSourceMetaData extends DsMetaData {

    private static final Logger logger = LoggerFactory.getLogger(DefgenDataSourceMetaData.class);

    private static final InstanceCounter counter = new InstanceCounter(1, DefgenDataSourceMetaData.class);
    protected static InstanceCounter getCounter() { return counter; }

    /**
     * Stays null until a line matching DEF_MODIFICATION_DATE is read; if several match, the last
     * one wins.
     */
    private String modificationDate;
    private String headerTimestamp = "*\n* Definitions created/modified  ";
    private String[] headerFieldDesc = new String[]{
        "*\n*  Field descriptions for each column entry:\n",
        "*     1    Name",
        "*     2    Data Type",
        "*     3    External Length",
        "*     4    Fetch Offset",
        "*     5    Scale",
        "*     6    Level",
        "*     7    Null",
        "*     8    Bump if Odd",
        "*     9    Internal Length",
        "*    10    Binary Length",
        "*    11    Table Length",
        "*    12    Most Significant DT",
        "*    13    Least Significant DT",
        "*    14    High Precision",
        "*    15    Low Precision",
        "*    16    Elementary Item",
        "*    17    Occurs",
        "*    18    Key Column",
        "*    19    Sub Data Type",
        "*",
        "*"
    };

    /**
     * Each offset is the zero-based position of a field after a column line is split on
     * whitespace; headerFieldDesc lists the same order numbered from 1.
     */
    protected enum ColProp {

        ColumnName("ColumnName", 0),
        DataType("DataType", 1),
        ExternalLength("ExternalLength", 2),
        FetchOffset("FetchOffset", 3),
        Scale("Scale", 4),
        Level("Level", 5),
        Nullable("Nullable", 6),
        BumpIfOdd("BumpIfOdd", 7),
        InternalLength("InternalLength", 8),
        BinaryLength("BinaryLength", 9),
        TableLength("TableLength", 10),
        MostSignificantDT("MostSignificantDT", 11),
        LeastSignificantDT("LeastSignificantDT", 12),
        HighPrecision("HighPrecision", 13),
        LowPrecision("LowPrecision", 14),
        ElementaryItem("ElementaryItem", 15),
        Occurs("Occurs", 16),
        KeyColumn("KeyColumn", 17),
        SubDataType("SubDataType", 18);

        private String name;
        private int offset;

        private ColProp(String name, int offset) {
            this.name = name;
            this.offset = offset;
        }

        public int index() {
            return offset;
        }
    }

    /**
     * Each pattern is anchored at the line start and only its prefix has to match. getValue strips
     * that prefix, except for COL_ENTRY, whose whole trimmed line is the value.
     */
    protected enum Record {

        START_DEF("^Definition for table\\s+"),
        RECORD_LENGTH("^Record length:\\s+"),
        SYS_KEY("^Syskey:\\s+"),
        COLUMNS("^Columns:\\s+"),
        /**
         * A word character, more non-space characters, whitespace and then a digit, so a name
         * followed by a numeric field.
         */
        COL_ENTRY("^\\w\\S*\\s+[0-9]"),
        END_DEF("^End of definition *"),
        DEF_MODIFICATION_DATE("^\\* *Definitions created/modified *");

        private final String header;

        private Record(String pattern) {
            header = pattern;
        }


        public boolean matches(String s) {
            // String.matches must match the whole string, hence the appended ".*". Example:
            // "Columns: 12" matches COLUMNS, and getValue returns "12".
            return s.matches(header + ".*");
        }


        public String getValue(String s) {
            String ret = (header.equals(COL_ENTRY.header))
                    ? s : s.replaceFirst(header, "");
            return ret.trim();
        }
    }

    // END PROTECTED ENUMS


    // UTIL FUNCTIONS
    // NOTE: there is no checking here so you need to know syntax in advance.
    // This is not really intended for converting a defgen line to ColumnMetaData,
    // it is expected that the ColumnMetaData class that serves as the member
    // object will take care of basic validation.
    private static ColumnMetaData parseLine(int colNum, String colDef) {
        final DsType.GGType ggType;
        final DsType.GGSubType ggSubType;
        final String columnName;
        final int externalLength;
        final int binaryLength;
        final int highPrecision;
        final int lowPrecision;
        final short fraction;
        final boolean isNullable;
        final boolean isKeyColumn;
        final int fetchOffset;
        final int level;
        final int bumpIfOdd;
        final int internalLength;
        final int tableLength;
        final int mostSignificantDT;
        final int leastSignificantDT;
        final int elementaryItem;
        final int occurs;




        // The line must start with the name, because split keeps an empty first token after
        // leading whitespace and that would shift every index by one. It also needs at least 19
        // tokens, or indexing throws ArrayIndexOutOfBoundsException.
        final String[] c = colDef.split("\\s+");
        ggType = DsType.GGType.valueOf(Integer.parseInt(c[ColProp.DataType.index()]));
        ggSubType = DsType.GGSubType.valueOf(Integer.parseInt(c[ColProp.SubDataType.index()]));
        columnName  = c[ColProp.ColumnName.index()];
        highPrecision = Integer.parseInt(c[ColProp.HighPrecision.index()]);
        lowPrecision  = Integer.parseInt(c[ColProp.LowPrecision.index()]);
        externalLength = Integer.parseInt(c[ColProp.ExternalLength.index()]); // precision
        binaryLength = Integer.parseInt(c[ColProp.BinaryLength.index()]);
        fraction = Short.parseShort(c[ColProp.Scale.index()]);
        isNullable = Integer.parseInt(c[ColProp.Nullable.index()]) != 0;
        isKeyColumn = Integer.parseInt(c[ColProp.KeyColumn.index()]) != 0;

        // The following values are kept in the ColumnMetaData.Meta object
        fetchOffset = Integer.parseInt(c[ColProp.FetchOffset.index()]);
        level       = Integer.parseInt(c[ColProp.Level.index()]);
        bumpIfOdd   = Integer.parseInt(c[ColProp.BumpIfOdd.index()]);
        internalLength = Integer.parseInt(c[ColProp.InternalLength.index()]);
        tableLength    = Integer.parseInt(c[ColProp.TableLength.index()]);
        mostSignificantDT   = Integer.parseInt(c[ColProp.MostSignificantDT.index()]);
        leastSignificantDT  = Integer.parseInt(c[ColProp.LeastSignificantDT.index()]);
        elementaryItem      = Integer.parseInt(c[ColProp.ElementaryItem.index()]);
        occurs              = Integer.parseInt(c[ColProp.Occurs.index()]);

        // externalLength serves as the precision here and as the column length below, while the
        // constructor receives highPrecision as its precision.
        final DsType dstype = DsType.getDsType(ggType, ggSubType, fraction, externalLength);

        ColumnMetaData.Meta moreMeta = new ColumnMetaData.Meta(
                fetchOffset, level, bumpIfOdd, internalLength, tableLength,
                mostSignificantDT, leastSignificantDT, elementaryItem, occurs);


        // finally construct the ColumnMetaData object
        ColumnMetaData clMeta = null;
        // The native type comes from ggType's JDBC mapping, and source_or_target is fixed at -1.
        // The key column index is the column's position even for non-key columns, so column 3 gets
        // key index 3.
        clMeta = new ColumnMetaData(
                columnName, colNum, columnName.length(),
                /* native data type        */ (short) ggType.getJDBCType(),
                /* gg data type            */ (short) ggType.getValue(),
                /* gg subtype              */ (short) ggSubType.getValue(),
                /* is_nullable             */ (short) (isNullable? 1 : 0),
                /* is_part_of_key          */ (short) (isKeyColumn? 1 : 0),
                /* key_column_index        */ (short) colNum,
                /* length                  */ externalLength,
                /* binary_length           */ binaryLength,
                /* precision               */ highPrecision,
                /* scale                   */ fraction,
                /* source_or_target        */ (short) -1,
                /* extra metadata          */ moreMeta
        );

        // NOW ... for testing only
        assert clMeta.isKeyCol()        == isKeyColumn;
        // These checks run only with assertions enabled (java -ea) and confirm that each parsed
        // value was stored unchanged.
        assert clMeta.getColumnLength() == externalLength;
        assert clMeta.getNullable()     == isNullable;
        assert clMeta.getBinaryLength() == binaryLength;

        assert moreMeta.getFetchOffset()          == fetchOffset;
        assert moreMeta.getLevel()                == level;
        assert moreMeta.getBumpIfOdd()            == bumpIfOdd;
        assert moreMeta.getTableLength()          == tableLength;
        assert moreMeta.getMostSignificantDT()    == mostSignificantDT;
        assert moreMeta.getLeastSignificantDT()   == leastSignificantDT;
        assert moreMeta.getElementaryItem()       == elementaryItem;
        assert moreMeta.getOccurs()               == occurs;

        return clMeta;
    }

    // END UTIL FUNCTIONS


    /**
     * Not used; instances are built from a File or a BufferedReader.
     */
    private DefgenDataSourceMetaData() {
        super();
        // unused constructor
    }


    /**
     * A DsMetaData instance whose metadata comes from a File
     * @param sourceDefFile
     * @throws FileNotFoundException
     * @throws ConfigException
     */
    public DefgenDataSourceMetaData(File sourceDefFile)
            throws FileNotFoundException, ConfigException {
        // FileReader throws FileNotFoundException before any parsing when the file is missing.
        // Passing true makes the private constructor close the reader afterwards.
        this(new BufferedReader(new FileReader(sourceDefFile)), true);
    }


    /**
     * A DsMetaData instance initialized from a BufferedReader stream
     * @param defGenFile
     * @throws ConfigException
     */
    public DefgenDataSourceMetaData(BufferedReader defGenFile)
            throws ConfigException {
        // The caller keeps ownership of this reader, and it is not closed here.
        this(defGenFile, false);
    }


    private DefgenDataSourceMetaData(BufferedReader defGenFile, boolean closeInput)
            throws ConfigException {
        super();
        // The count rises before parsing, so it is already incremented if parsing throws.
        counter.increment();
        try {
            // FileNotFoundException is caught before its parent IOException, and both are wrapped
            // in ConfigException. Runtime exceptions such as NumberFormatException from a
            // malformed line pass through unwrapped.
            parseFile(defGenFile);
        } catch (FileNotFoundException fe) {
            String msg = "Could not find sourcedefs file: " + defGenFile + ", " + fe;
            logger.warn(msg);
            throw new ConfigException(msg, fe);
        } catch (IOException ioe) {
            String msg = "Problems reading sourcedefs file: " + defGenFile + ", " + ioe;
            logger.warn(msg);
            throw new ConfigException(msg, ioe);
        } finally {
            // The close happens on success and failure alike, and a failed close is only logged.
            if (closeInput) {
                try {
                    defGenFile.close();
                } catch (IOException e) {
                    logger.warn("Problems closing sourcedefs file: " + defGenFile + ", " + e);
                }
            }
        }
    }


    // Functional only in defgen subclass
    private final void parseFile(BufferedReader sourceDefsInput) throws IOException {
        String s;
        // Lines that match neither pattern are skipped. Because readEntry consumes a table's lines
        // from the same reader, the loop resumes after that table's last column line, and its end
        // line is skipped like any other.
        while ((s = sourceDefsInput.readLine()) != null) {
            if (Record.DEF_MODIFICATION_DATE.matches(s)) {
                setModificationDate(Record.DEF_MODIFICATION_DATE.getValue(s));
            }
            if (Record.START_DEF.matches(s)) {
                TableName tname = new TableName(Record.START_DEF.getValue(s));
                setTableMetaData(readEntry(tname, sourceDefsInput));
            }
        }
    }

    // Function only used in defgen subclass
    private final static TableMetaData readEntry(TableName tname, BufferedReader in) throws IOException {
        TableMetaData tableMeta = null;
        try {
            String s;
            // The three header lines must come in this order. getValue strips a prefix without
            // checking it, so a line out of order keeps its label and Integer.parseInt throws
            // NumberFormatException. Example: "Record length: 120" yields 120.
            int recLen = Integer.parseInt(Record.RECORD_LENGTH.getValue(s = in.readLine()));
            int sysKey = Integer.parseInt(Record.SYS_KEY.getValue(s = in.readLine()));
            int numCols = Integer.parseInt(Record.COLUMNS.getValue(s = in.readLine()));

            // A column count of zero gives a table with no columns. A negative count makes the
            // ArrayList constructor throw IllegalArgumentException.
            final ArrayList<ColumnMetaData> tmpList = new ArrayList<ColumnMetaData>(numCols);

            // colNum, counting from 0, becomes each column's index and key index.
            for (int colNum = 0; colNum < numCols; colNum++) {
                final ColumnMetaData colMeta;
                s = in.readLine();
                colMeta = parseLine(colNum, s);
                tmpList.add(colMeta);       // adds column meta data
            }
            tableMeta = new TableMetaData(tname, tmpList);
        } catch (IOException e) {
            logger.warn("Exception thrown while parsing sourcedefs file: " + e);
            throw e;
        }
        return tableMeta;
    }


    @Override
    public String toString() {
        String tmp = new StringBuilder()
                .append("MetaData (numTables=").append(getTableNames().size()).append(", hash=")
                .append(hashCode()).append(")")
                .append("\n")
                .toString();

        String s = new StringBuilder()
                .append(tmp)
                .append("SourceDefs (").append(getModificationDate()).append(")")
                .append("\n")
                .toString();

        // Tables appear in whatever order the parent's getTableMetaData yields its entries.
        for (Map.Entry<TableName, TableMetaData> e : getTableMetaData()) {
                TableName tname = e.getKey();
                TableMetaData meta = e.getValue();
                s += "TableName: " + tname + "\n";
                s += "  MetaData: " + meta + "\n";
        }
        return s;
    }

    private String getModificationDate() { return modificationDate; }
    private void setModificationDate(String s) {
        modificationDate = s;
    }

    @Override
    public void close() {
        // The parent closes first, then the counter drops by one to match the increment in the
        // constructor.
        super.close();
        logger.debug("closing: " + counter);
        counter.decrement();
    }
    // END CLASS 'DefgenDataSourceMetaData'

}

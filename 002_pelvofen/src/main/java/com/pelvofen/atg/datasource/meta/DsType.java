/*
 * Describes a column's source type as an immutable set of GG type code, GG sub-type, precision and
 * scale, and turns text values into Java objects of the matching kind. getDsType derives a
 * package-private ColType from the GG type and sub-type through ColType.getColType, and
 * getJDBCType, isDateTime and the DsType overload of getObject all read that ColType rather than
 * the JDBC code stored on GGType. The static getObject overloads convert a string by JDBC type
 * code, and valueOfJdbcType maps a JDBC code or ColType name back to a GGType. Lookups that find
 * nothing throw ConfigException, which is unchecked since no method declares it.
 */
package com.pelvofen.atg.datasource.meta;

import com.pelvofen.atg.util.ConfigException;
import com.pelvofen.atg.util.DateString;

import java.math.BigDecimal;
import java.sql.Types;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DsType {

    private final static Logger logger = LoggerFactory.getLogger(DsType.class);
    /**
     * Log levels are read once, when the class loads, so changing the logger's level at run time
     * does not switch the debug messages guarded by these flags; the info check in the NULL
     * branches is made on every call instead.
     */
    private final static boolean isTraceEnabled = logger.isTraceEnabled();
    private final static boolean isDebugEnabled = logger.isDebugEnabled();

    /**
     * Filled from the external length passed to getDsType; hashCode folds both of its 32-bit
     * halves into the hash.
     */
    private final long precision;
    private final short scale;
    private final GGType gg_data_type;
    private final GGSubType gg_sub_type;
    /**
     * Set only from ColType.getColType, which never returns null, so the methods that dereference
     * it cannot fail on a missing value.
     */
    private final ColType colType;

    /**
     * Private, so getDsType is the only way to build one and colType always agrees with the two GG
     * codes.
     */
    private DsType(long precision, short scale, GGType gg_data_type, GGSubType gg_sub_type, ColType colType) {
        this.precision = precision;
        this.scale = scale;
        this.gg_data_type = gg_data_type;
        this.gg_sub_type = gg_sub_type;
        this.colType = colType;
    }


    /**
     * The argument order differs from the constructor: externalLength becomes precision and
     * fractionPart becomes scale, so getDsType(GG_DEC_PACKED, GG_SUBTYPE_DEFAULT, (short) 2, 10)
     * gives precision 10, scale 2 and column type DECIMAL. A null gg_type throws
     * NullPointerException from the switch in getColType, and so does a null sub-type when the
     * type is GG_ASCII_V.
     */
    public static DsType  getDsType(GGType gg_type, GGSubType gg_subType, short fractionPart, long externalLength){
        DsType d = new DsType(externalLength, fractionPart, gg_type, gg_subType, ColType.getColType(gg_type, gg_subType));
        return d;
    }


    /**
     *  Returns GGDataType
     * @return gg_data_type
     */
    public GGType getGGDataType() {
        return gg_data_type;
    }

    /**
     *  Returns GGDataSubType
     * @return gg_sub_type
     */
    public GGSubType getGGDataSubType() {
        return gg_sub_type;
    }

    /**
     *  Returns precision
     * @return precision
     */
    public long getPrecision() {
        return precision;
    }

    /**
     *  Returns factional part (aka scale).
     * @return scale
     */
    public short getScale() {
        return scale;
    }

    /**
     *  Returns numeric JDBC type
     * @return JDBC type
     */
    public int getJDBCType() {
        // Taken from ColType, not from GGType.getJDBCType, so the sub-type counts: GG_ASCII_V with
        // GG_SUBTYPE_FLOAT reports Types.DOUBLE here, though the GG_ASCII_V constant itself
        // carries Types.VARCHAR.
        return colType.getJDBCType();
    }

    /**
     * det whether a type is in DateTime family.
     * @return boolean
     */
    public boolean isDateTime(){
        // Since getColType yields TIMESTAMP and never DATE or TIME, this is true only for the GG
        // types GG_DATETIME and GG_DATETIME_V.
        return colType.getJDBCType() == Types.DATE
            || colType.getJDBCType() == Types.TIME
            || colType.getJDBCType() == Types.TIMESTAMP;
    }
    
    // From cols and col associates the data type
    public static Object getObject(String val, DsType meta) {
        
        Object ret;
        boolean useStringValues = false;
        if (isTraceEnabled) logger.debug("Parse data, create object: type="+ meta + ", value="+val);
        // Dispatches on the JDBC code of the column's ColType, so the result matches
        // getObject(val, meta.getJDBCType()) branch for branch; only the log messages differ.
        switch (meta.getJDBCType()) {
            case Types.BIT:
            case Types.INTEGER:
            case Types.SMALLINT:
            case Types.TINYINT:
                // Parsing accepts only a whole number inside the int range: "42" gives 42, while
                // "2147483648", "1.0", "true" or null throw NumberFormatException to the caller.
                ret = new Integer(val);
                break;
            case Types.NULL:
                if (logger.isInfoEnabled()){
                    logger.warn("attempting to use NULL value as object, type=["+meta + "], value=["+val + "]");
                }
                // A NULL column type hands the text back unchanged; the warning is written only
                // when info level is enabled.
                ret = val;
                break;
            case Types.DECIMAL:// 3
            case Types.NUMERIC:// 2
                // Decimals become BigDecimal, so every significant digit is kept:
                // "12345678901234567890" yields 12345678901234567890.
                ret = new BigDecimal(val);
                break;
            case Types.CHAR:
            case Types.VARCHAR:
                // Character columns keep the text exactly as given, padding included, since
                // nothing trims it.
                ret = val;
                break;
            case Types.DOUBLE:// 8
            case Types.FLOAT:// 6
            case Types.REAL:// 7
                // Parsed as Double.parseDouble does, so "1e3" gives 1000.0, while null throws
                // NullPointerException.
                ret = new Double(val);
                break;
            case Types.BOOLEAN:
                // Only a case-insensitive "true" gives true; "1", "yes" and null all give false
                // without any error.
                ret = Boolean.valueOf(val);
                break;
            case Types.DATE:
            case Types.TIME:
            case Types.TIMESTAMP:
                {
                    // Date, time and timestamp columns all come back as java.util.Date, with the
                    // text parsed by DateString.
                    DateString ds = new DateString(val);
                    java.util.Date d = ds.getDate();
                    ret = d;
                }
                break;
            default:
                // Codes with no case here, such as BINARY and SQLXML, which getColType can
                // produce, return the input string itself.
                if (isDebugEnabled)logger.debug("getting value as generic String for data type=["+meta + "], value=["+val + "]");
                ret = val;
        } // end switch
        return ret;
    } // end getObject

    // From cols and col associates the data type
    public static Object getObject(String val, int jdbcType) {
        
        Object ret;
        boolean useStringValues = false;
        if (isTraceEnabled) logger.debug("Parse data, create object: jdbcType="+jdbcType + ", value="+val);
        // Same mapping as the DsType overload, keyed by a raw java.sql.Types code, so it can be
        // used without building a DsType; each branch writes its own debug line.
        switch (jdbcType) {
            case Types.BIT:
            case Types.INTEGER:
            case Types.SMALLINT:
            case Types.TINYINT:
                if (isDebugEnabled)logger.debug("creating Integer from " + jdbcType + ", value="+val);
                // BIT is parsed as an integer here too, so "1" gives Integer 1.
                ret = new Integer(val);
                break;
            case Types.NULL:
                if (logger.isInfoEnabled()){
                    logger.warn("attempting to use NULL value as object, type=["+jdbcType + "], value=["+val + "]");
                }
                ret = val;
                break;
            case Types.CHAR:
            case Types.VARCHAR:
                if (isDebugEnabled)logger.debug("creating char string from " + jdbcType + ", value="+val);
                ret = val;
                break;
            case Types.DOUBLE:// 8
            case Types.FLOAT:// 6
            case Types.REAL:// 7
                if (isDebugEnabled)logger.debug("creating Double from " + jdbcType + ", value="+val);
                ret = new Double(val);
                break;
            case Types.BOOLEAN:
                if (isDebugEnabled)logger.debug("creating Boolean from " + jdbcType + ", value="+val);
                ret = Boolean.valueOf(val);
                break;
            case Types.DECIMAL:// 3
            case Types.NUMERIC:// 2
                if (isDebugEnabled)logger.debug("creating BigDecimal from " + jdbcType + ", value="+val);
                // Every digit and the scale of the text are kept: "12.50" gives a BigDecimal with
                // scale 2, which under equals differs from one made from "12.5".
                ret = new BigDecimal(val);
                break;
            case Types.DATE:
            case Types.TIME:
            case Types.TIMESTAMP:
                {
                    if (isDebugEnabled)logger.debug("creating Date from " + jdbcType + ", value="+val);
                    DateString ds = new DateString(val);
                    java.util.Date d = ds.getDate();
                    ret = d;
                }
                break;
            default:
                // Unlisted codes such as Types.BIGINT return the string itself; the value is not
                // converted to Long.
                if (isDebugEnabled)logger.debug("creating generic char string from " + jdbcType + ", value="+val);
                ret = val;
        } // end switch
        return ret;
    } // end getObject

    /**
     * get GGType from JDBC type
     * @param val JDBC column type
     * @return GGType
     */
    public static GGType valueOfJdbcType(int val){
        // Scans ColType in declaration order and returns the first hit, so for Types.NULL, which
        // two constants share, ColType_UNSET wins and the answer is GGType_UNSET rather than
        // GG_ASCII_V. Types.INTEGER gives GG_64BIT_S and Types.BIGINT gives GG_ASCII_V.
        for (ColType c: ColType.values()){
            if (c.getJDBCType() == val){
                return c.getGGType();
            }
        }
        // Codes that no ColType carries, Types.NCHAR for one, end here.
        throw new ConfigException("Unknown GoldenGate data type for JDBC type="+val);
    }

    /**
     * get GGType from JDBC type
     * @param val JDBC column type
     * @return GGType
     */
    public static GGType valueOfJdbcType(String val){
        // Compares with the ColType name ignoring case, so "varchar" gives GG_ASCII_V; the UNSET
        // constant is named "UNSET", so "NULL" finds the NULL constant and gives GG_ASCII_V, while
        // "UNSET" gives GGType_UNSET. A null argument matches no name and ends in the exception.
        for (ColType c: ColType.values()){
            if (c.getName().equalsIgnoreCase(val)){
                return c.getGGType();
            }
        }
        throw new ConfigException("Unknown GoldenGate data type for JDBC type="+val);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof DsType)) {
            return false;
        }
        DsType o = (DsType) obj;
        boolean equal = true;
        // Fields are compared null-safely because gg_sub_type can be null when the GG type is not
        // GG_ASCII_V, as getColType reads the sub-type only for that type. Precision and scale
        // must also match, so NUMERIC with precision 10 differs from NUMERIC with precision 12
        // though both print the same.
        equal = o.precision == this.precision
            && o.scale == this.scale
            && (this.gg_sub_type == o.gg_sub_type || (this.gg_sub_type != null && this.gg_sub_type.equals(o.gg_sub_type)))
            && (this.gg_data_type == o.gg_data_type || (this.gg_data_type != null && this.gg_data_type.equals(o.gg_data_type)))
            && (this.colType == o.colType || (this.colType != null && this.colType.equals(o.colType)));
        return equal;
    }

    @Override
    public int hashCode() {
        int hash = 7;
        // Folds the high 32 bits of precision into the low ones; for precision 10 the term is just
        // 10. It uses the same five fields as equals, so equal DsTypes hash alike.
        hash = 37 * hash + (int) (this.precision ^ (this.precision >>> 32));
        hash = 37 * hash + this.scale;
        hash = 37 * hash + (this.gg_data_type != null ? this.gg_data_type.hashCode() : 0);
        hash = 37 * hash + (this.gg_sub_type != null ? this.gg_sub_type.hashCode() : 0);
        hash = 37 * hash + (this.colType != null ? this.colType.hashCode() : 0);
        return hash;
    }

    @Override
    public String toString() {
        // Prints the column type name only, e.g. "DECIMAL", so the GG codes, precision and scale
        // are absent from log lines built from it.
        return colType.toString();
    }



    //Enums start here
    public enum GGType {
        /**
         * Each constant holds its printed name, the numeric GG code that valueOf(int) searches,
         * and a JDBC code; the JDBC code here is reported by the enum's own getJDBCType but is not
         * what DsType.getJDBCType returns.
         */
        GGType_UNSET("GGType_UNSET", -1, Types.NULL),
                    // String fixed length = char
                    GG_ASCII_F("GG_ASCII_F", 0x0, Types.CHAR),
                    GG_ASCII_F_UP("GG_ASCII_F_UP", 0x1, Types.CHAR),
                    GG_DOUBLE_F("GG_DOUBLE_F", 0x2, Types.CHAR),
                    // String var len = Varchar
                    GG_ASCII_V("GG_ASCII_V", 0x40, Types.VARCHAR),
                    GG_ASCII_V_UP("GG_ASCII_V_UP", 0x41, Types.VARCHAR),
                    GG_DOUBLE_V("GG_DOUBLE_V", 0x42, Types.VARCHAR),
                    // Binary integers
                    GG_16BIT_S("GG_16BIT_S", 0x82, Types.NUMERIC),
                    GG_16BIT_U("GG_16BIT_U", 0x83, Types.NUMERIC),
                    GG_32BIT_S("GG_32BIT_S", 0x84, Types.NUMERIC),
                    GG_32BIT_U("GG_32BIT_U", 0x85, Types.NUMERIC),
                    GG_64BIT_S("GG_64BIT_S", 0x86, Types.NUMERIC),
                    GG_64BIT_U("GG_64BIT_U", 0x87, Types.NUMERIC),
                    // Other Binary
                    GG_REAL("GG_REAL", 0x8c, Types.REAL),
                    GG_DOUBLE("GG_DOUBLE", 0x8d, Types.DOUBLE),
                    GG_IEEE_REAL("GG_IEEE_REAL", 0x8e, Types.REAL),
                    GG_IEEE_DOUBLE("GG_IEEE_DOUBLE", 0x8f, Types.DOUBLE),
                    // Decimals
                    GG_DEC_U("GG_DEC_U", 0x96, Types.DECIMAL),
                    GG_DEC_LSS("GG_DEC_LSS", 0x97, Types.DECIMAL),
                    GG_DEC_LSE("GG_DEC_LSE", 0x98, Types.DECIMAL),
                    GG_DEC_TSS("GG_DEC_TSS", 0x99, Types.DECIMAL),
                    GG_DEC_TSE("GG_DEC_TSE", 0x9a, Types.DECIMAL),
                    GG_DEC_PACKED("GG_DEC_PACKED", 0x9b, Types.DECIMAL),
                    // Date and Time
                    GG_DATETIME_V("GG_DATETIME_V", 0xbf, Types.TIMESTAMP),
                    GG_DATETIME("GG_DATETIME", 0xc0, Types.TIMESTAMP),
                    // Extend datetime for intervals of dates and times;
                    // interpreted as free-format string variable.
                    GG_DATE_INTERVAL_Y_Y("GG_DATE_INTERVAL_Y_Y", 0xc3, Types.VARCHAR),
                    GG_DATE_INTERVAL_MO_MO("GG_DATE_INTERVAL_MO_MO", 0xc4, Types.VARCHAR),
                    GG_DATE_INTERVAL_Y_MO("GG_DATE_INTERVAL_Y_MO", 0xc5, Types.VARCHAR),
                    GG_DATE_INTERVAL_D_D("GG_DATE_INTERVAL_D_D", 0xc6, Types.VARCHAR),
                    GG_DATE_INTERVAL_H_H("GG_DATE_INTERVAL_H_H", 0xc7, Types.VARCHAR),
                    GG_DATE_INTERVAL_D_H("GG_DATE_INTERVAL_D_H", 0xc8, Types.VARCHAR),
                    GG_DATE_INTERVAL_MI_MI("GG_DATE_INTERVAL_MI_MI", 0xc9, Types.VARCHAR),
                    GG_DATE_INTERVAL_H_MI("GG_DATE_INTERVAL_H_MI", 0xca, Types.VARCHAR),
                    GG_DATE_INTERVAL_D_MI("GG_DATE_INTERVAL_D_MI", 0xcb, Types.VARCHAR),
                    GG_DATE_INTERVAL_S_S("GG_DATE_INTERVAL_S_S", 0xcc, Types.VARCHAR),
                    GG_DATE_INTERVAL_MI_S("GG_DATE_INTERVAL_MI_S", 0xcd, Types.VARCHAR),
                    GG_DATE_INTERVAL_H_S("GG_DATE_INTERVAL_H_S", 0xce, Types.VARCHAR),
                    GG_DATE_INTERVAL_D_S("GG_DATE_INTERVAL_D_S", 0xcf, Types.VARCHAR),
                    GG_DATE_INTERVAL_F_F("GG_DATE_INTERVAL_F_F", 0xd0, Types.VARCHAR),
                    GG_DATE_INTERVAL_S_F("GG_DATE_INTERVAL_S_F", 0xd1, Types.VARCHAR),
                    GG_DATE_INTERVAL_MI_F("GG_DATE_INTERVAL_MI_F", 0xd2, Types.VARCHAR),
                    GG_DATE_INTERVAL_H_F("GG_DATE_INTERVAL_H_F", 0xd3, Types.VARCHAR),
                    GG_DATE_INTERVAL_D_F("GG_DATE_INTERVAL_D_F", 0xd4, Types.VARCHAR);

        private final String name;
        private final int val;
        private final int jdbcType;

        private GGType(String name, int val, int jdbcType) {
            this.name = name;
            this.val = val;
            this.jdbcType = jdbcType;
        }

        /**
         * get Name
         * @return Name
         */
        public String getName() {
            return name;
        }
        /**
         * get Value
         * @return int value
         */
        public int getValue(){
            return val;
        }


        public int getJDBCType(){
            return jdbcType;
        }


        @Override
        public String toString(){
            // Prints the code in decimal, so GG_ASCII_V shows as "GG_ASCII_V(64)" and GG_DATETIME
            // as "GG_DATETIME(192)".
            return name + "("+val+")";
        }

        /**
         * get GoldenGate data type from its numeric value
         * @param val numeric GoldenGate data type
         * @return GGType
         */
        static GGType valueOf(int val){
            // Linear search by numeric code; it sits beside Enum's generated valueOf(String),
            // which looks up by constant name instead. -1 returns GGType_UNSET, and a code with no
            // constant, such as 0x3, throws.
            for (GGType g : values()){
                if (g.getValue() == val){
                    return g;
                }
            }
            throw new ConfigException("Unknown GG Data Type: "+val);
        }

    } // end GGType

    // data source data sub-type
    public enum GGSubType {

        /**
         * Codes 0x6, 0x7 and 0x9 have no constant here, so valueOf rejects them.
         */
        GGSubType_UNSET("GGSubType_UNSET", -1),
        GG_SUBTYPE_DEFAULT("GG_SUBTYPE_DEFAULT", 0x0),
        GG_SUBTYPE_UTF16_BE("GG_SUBTYPE_UTF16_BE", 0x1),
        GG_SUBTYPE_FLOAT("GG_SUBTYPE_FLOAT", 0x2),
        GG_SUBTYPE_FIXED_PREC("GG_SUBTYPE_FIXED_PREC", 0x3),
        GG_SUBTYPE_BINARY("GG_SUBTYPE_BINARY", 0x4),
        GG_SUBTYPE_CHAR_TYPE("GG_SUBTYPE_CHAR_TYPE", 0x5),
        GG_SUBTYPE_ASCII_GUID("GG_SUBTYPE_ASCII_GUID", 0x8),
        GG_SUBTYPE_XML("GG_SUBTYPE_XML", 0xa);

        private final String name;
        private final int val;

        private GGSubType(String name, int val){
            this.name = name;
            this.val = val;
        }

        /**
         * get name
         * @return name
         */
        public String getName(){
            return name;
        }
        /**
         * get value
         * @return int value
         */
        public int getValue(){
            return val;
        }


        @Override
        public String toString(){
            // GG_SUBTYPE_XML, for example, prints as "GG_SUBTYPE_XML(10)".
            return name + "("+val+")";
        }

        /**
         * get GGSubType from int
         * @param val numeric GoldenGate data sub-type
         * @return GGSubType
         */
        public static GGSubType valueOf(int val){
            // Public, unlike GGType.valueOf(int), but searches the same way and throws on an
            // unknown code.
            for (GGSubType g : values()){
                if (g.getValue() == val){
                    return g;
                }
            }
            throw new ConfigException("Unknown GG Data SubType: "+val);
        }
    } // end GGSubType

    /**
     * Links JDBC codes, names and GG types. Its GGType field is what valueOfJdbcType returns and
     * is not the inverse of getColType: GG_DEC_PACKED maps to DECIMAL, whose GGType is GG_64BIT_S,
     * so a round trip need not give back the starting type. ColType_UNSET and NULL share
     * Types.NULL.
     */
    enum ColType {
        ColType_UNSET							(java.sql.Types.NULL,		"UNSET",		GGType.GGType_UNSET),
        DECIMAL									(java.sql.Types.DECIMAL,	"DECIMAL",		GGType.GG_64BIT_S),
        NUMERIC									(java.sql.Types.NUMERIC,	"NUMERIC",		GGType.GG_64BIT_S),
        BIT										(java.sql.Types.BIT,		"BIT",			GGType.GG_64BIT_S),
        INTEGER									(java.sql.Types.INTEGER,	"INTEGER",		GGType.GG_64BIT_S),
        SMALLINT								(java.sql.Types.SMALLINT,	"SMALLINT",		GGType.GG_64BIT_S),
        TINYINT									(java.sql.Types.TINYINT,	"TINYINT",		GGType.GG_64BIT_S),
        //--------------------------------------------------------------------------------
        DOUBLE									(java.sql.Types.DOUBLE,		"DOUBLE",		GGType.GG_DOUBLE),
        FLOAT									(java.sql.Types.FLOAT,		"FLOAT",		GGType.GG_DOUBLE),
        REAL									(java.sql.Types.REAL,		"REAL",			GGType.GG_DOUBLE),
        //--------------------------------------------------------------------------------
        BOOLEAN									(Types.BOOLEAN,			"BOOLEAN",		GGType.GG_ASCII_F),
        CHAR									(java.sql.Types.CHAR,		"CHAR",			GGType.GG_ASCII_F),
        //--------------------------------------------------------------------------------
        DATE									(java.sql.Types.DATE,		"DATE",			GGType.GG_DATETIME),
        TIME									(java.sql.Types.TIME,		"TIME",			GGType.GG_DATETIME),
        TIMESTAMP								(java.sql.Types.TIMESTAMP,	"TIMESTAMP",	GGType.GG_DATETIME),
        //--------------------------------------------------------------------------------
        ARRAY									(java.sql.Types.ARRAY,		"ARRAY",		GGType.GG_ASCII_V),
        BIGINT									(java.sql.Types.BIGINT,		"BIGINT",		GGType.GG_ASCII_V),
        BINARY									(java.sql.Types.BINARY,		"BINARY",		GGType.GG_ASCII_V),
        BLOB									(java.sql.Types.BLOB,		"BLOB",			GGType.GG_ASCII_V),
        CLOB									(java.sql.Types.CLOB,		"CLOB",			GGType.GG_ASCII_V),
        DATALINK								(java.sql.Types.DATALINK,	"DATALINK",		GGType.GG_ASCII_V),
        DISTINCT								(java.sql.Types.DISTINCT,	"DISTINCT",		GGType.GG_ASCII_V),
        JAVA_OBJECT								(java.sql.Types.JAVA_OBJECT,"JAVA_OBJECT",	GGType.GG_ASCII_V),
        LONGVARBINARY							(java.sql.Types.LONGVARBINARY,"LONGVARBINARY",GGType.GG_ASCII_V),
        LONGVARCHAR								(java.sql.Types.LONGVARCHAR,"LONGVARCHAR",	GGType.GG_ASCII_V),
        NULL									(java.sql.Types.NULL,		"NULL",			GGType.GG_ASCII_V),
        OTHER									(java.sql.Types.OTHER,		"OTHER",		GGType.GG_ASCII_V),
        REF										(java.sql.Types.REF,		"REF",			GGType.GG_ASCII_V),
        STRUCT									(java.sql.Types.STRUCT,		"STRUCT",		GGType.GG_ASCII_V),
        VARBINARY								(java.sql.Types.VARBINARY,	"VARBINARY",	GGType.GG_ASCII_V),
        VARCHAR									(java.sql.Types.VARCHAR,	"VARCHAR",		GGType.GG_ASCII_V),
        SQLXML									(java.sql.Types.SQLXML,		"SQLXML",		GGType.GG_ASCII_V);

        private final int jdbcType;
        private final String name;
        private final GGType ggType;

        private ColType(int jdbcType, String name, GGType ggType){
            this.jdbcType = jdbcType;
            this.name = name;
            this.ggType = ggType;

        }

        /**
         * get ColType (jdbcType) from GGtype  and GGSubType
         * @param ggType used to extract column data type
         * @param ggSubType used to extract column data type
         * @return ColType
         */
        static ColType getColType(GGType ggType, GGSubType ggSubType){
            // Starts at ColType_UNSET and every branch assigns a constant, so the result is never
            // null; a null ggType throws NullPointerException at the switch.
            ColType t = ColType_UNSET;
            switch (ggType){
                case GG_ASCII_F: //String fixed length = Char
                case GG_ASCII_F_UP:
                case GG_DOUBLE_F:
                    t = CHAR;
                    break;
                case GG_ASCII_V: //String var len = Varchar + Types subtype
                    // The sub-type is read only for GG_ASCII_V, where a null sub-type throws
                    // NullPointerException; every other GG type ignores it. GG_ASCII_V with
                    // GG_SUBTYPE_FIXED_PREC gives NUMERIC, so getObject turns "12.50" into a
                    // BigDecimal.
                    switch (ggSubType){
                        case GG_SUBTYPE_DEFAULT: //Varchar
                            t = VARCHAR;
                            break;
                        case GG_SUBTYPE_UTF16_BE: // character type
                            t = CHAR;
                            break;
                        case GG_SUBTYPE_FLOAT: // Double a valid double in String
                            t = DOUBLE;
                            break;
                        case GG_SUBTYPE_FIXED_PREC:  //Number
                            t = NUMERIC;
                            break;
                        case GG_SUBTYPE_BINARY: // Binary data
                            t = BINARY;
                            break;
                        case GG_SUBTYPE_CHAR_TYPE: // character data with subtype char
                            t = CHAR;
                            break;
                        case GG_SUBTYPE_XML:
                            t = SQLXML;
                            break;
                        case GG_SUBTYPE_ASCII_GUID:
                            t = CHAR;
                            break;
                        case GGSubType_UNSET:
                            t = ColType.ColType_UNSET;
                            logger.warn("Setting Column Type to UNSET");
                            break;
                        // Every current GGSubType constant has its own case above, so this branch
                        // is reached only if constants are added.
                        default: //Unknown sub-type, set to UNSET
                            t = ColType.ColType_UNSET;
                            logger.warn("Unknown Column Type, setting to UNSET");
                            break;
                    }
                    break;

                // GG_ASCII_V_UP falls through to the GG_DOUBLE_V case and becomes VARCHAR without
                // looking at the sub-type.
                case GG_ASCII_V_UP: //Varchar
                    //TODO: [get|set]SubType ???
                case GG_DOUBLE_V:
                    t = VARCHAR;
                    break;
                case GG_16BIT_S: //Types.NUMERIC
                case GG_16BIT_U:
                case GG_32BIT_S:
                case GG_32BIT_U:
                case GG_64BIT_S:
                case GG_64BIT_U:
                    t = NUMERIC;
                    break;
                case GG_REAL:
                    t = REAL;
                    break;
                case GG_DOUBLE:
                    t = DOUBLE;
                    break;
                case GG_IEEE_REAL:
                    t = REAL;
                    break;
                case GG_IEEE_DOUBLE:
                    t = DOUBLE;
                    break;
                case GG_DEC_U: // Number
                case GG_DEC_LSS:
                case GG_DEC_LSE:
                case GG_DEC_TSS:
                case GG_DEC_TSE:
                case GG_DEC_PACKED:
                    t = DECIMAL;
                    break;
                // Both datetime codes become TIMESTAMP; this switch never produces DATE or TIME.
                case GG_DATETIME:
                case GG_DATETIME_V:
                    t = TIMESTAMP;
                    break;
                //Start special Oracle "Interval" types (not sure they exist in Java).
                case GG_DATE_INTERVAL_Y_Y:
                case GG_DATE_INTERVAL_MO_MO:
                case GG_DATE_INTERVAL_Y_MO:
                case GG_DATE_INTERVAL_D_D:
                case GG_DATE_INTERVAL_H_H:
                case GG_DATE_INTERVAL_D_H:
                case GG_DATE_INTERVAL_MI_MI:
                case GG_DATE_INTERVAL_H_MI:
                case GG_DATE_INTERVAL_D_MI:
                case GG_DATE_INTERVAL_S_S:
                case GG_DATE_INTERVAL_MI_S:
                case GG_DATE_INTERVAL_H_S:
                case GG_DATE_INTERVAL_D_S:
                case GG_DATE_INTERVAL_F_F:
                case GG_DATE_INTERVAL_S_F:
                case GG_DATE_INTERVAL_MI_F:
                case GG_DATE_INTERVAL_H_F:
                case GG_DATE_INTERVAL_D_F:
                    // Interval values become VARCHAR, so getObject returns them as the original
                    // text.
                    t = VARCHAR;
                    break;
                //End special Oracle "Interval" types
                case GGType_UNSET:
                    // ColType_UNSET carries Types.NULL, so getObject later returns such values as
                    // text, with a warning.
                    t = ColType.ColType_UNSET;
                    break;
                // Every current GGType constant has its own case, so this branch is reached only
                // if constants are added.
                default:
                    t = ColType.ColType_UNSET;
                    logger.warn("Unknown GG Type ("+ggType+") setting Column Type to UNSET");
            }
            return t;
        }

        /**
         * return ColType Name
         * @return ColType Name
         */
        @Override
        public String toString(){
            return name;
        }

        /**
         * get colType Name
         * @return colType Name
         */
        public String  getName(){
            return name;
        }

        /**
         * get GG system data type
         * @return GG system data type
         */
        public GGType getGGType(){
            return ggType;
        }

        /**
         * get jdbcType
         * @return jdbcType
         */
        public int getJDBCType(){
            return jdbcType;
        }
    } // End enum

}

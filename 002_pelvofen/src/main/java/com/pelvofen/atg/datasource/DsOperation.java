package com.pelvofen.atg.datasource;

import com.pelvofen.atg.datasource.meta.TableName;
import com.pelvofen.atg.util.Convert;
import com.pelvofen.atg.util.DateString;

import java.util.Date;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Represents an operation with column and optionally, before columns values and
 * the accompanying information such as table name, operation type, etc
 */
public class DsOperation implements Iterable<DsColumn> {

    private static final Logger logger = LoggerFactory.getLogger(DsOperation.class);
    /**
     * Log levels are read once when the class loads, so changing the level at runtime does not
     * change this class's debug and trace output.
     */
    private static final boolean isDebugEnabled = logger.isDebugEnabled();
    /**
     * Trace counts as enabled only when debug is also enabled.
     */
    private static final boolean isTraceEnabled = isDebugEnabled && logger.isTraceEnabled();

    private final DsRecord record;
    private final TableName tableName;
    private final OpType opType;
    private final DateString txTimestamp;
    
    /**
     * Set when this object is constructed, not when a getter is called.
     */
    private final Date readTime = new Date();
    /**
     * Filled on the first getReadTimeAsString call and reused afterwards. readTime never changes,
     * so the cached text stays in step with it.
     */
    private String readTimeStr = null;
    

    /**
     * Operation type together with its raw numerical value
     */
    public enum OpType {

        UNDEFINED("UNDEFINED", 0),
        // Transaction control
        TX_ABORT("ABORT", 1),
        TX_PREPARED("PREPARED", 6),
        TX_BEGIN("TRANS_BEGIN", 8),
        // Data Operations
        DO_DELETE("DELETE", 3),
        DO_INSERT("INSERT", 5),
        DO_UPDATE("UPDATE", 10),
        DO_UPDATE_AC("UPDATE_AUDITCOMP", 11),
        DO_UPDATE_FIELDCOMP("UPDATE_FIELDCOMP", 15),
        DO_TRUNCATE("TRUNCATE", 100),
        DO_UPDATE_FIELDCOMP_PK("UPDATE_FIELDCOMP_PK", 115),
        DO_LOB("LOB", 116),
        DO_UNIFIED_UPDATE_VAL("UNIFIED_UPDATE_VAL", 134),
        DO_UNIFIED_PK_UPDATE_VAL("UNIFIED_PK_UPDATE_VAL", 135),
        // Recovery
        RESTART_OK("RESTART_OK", 151),
        RECOVERY_END("RECOVERY_END", 152),
        RESTART_ABEND("RESTART_ABEND", 150),
        // Nsk
        NSK_UNSTR_BLCK("NSK_UNSTRUCTURED_BLCK", 200),
        NSK_FILECLOSE("NSK_FILECLOSE", 201),
        NSK_CLOSEDFILE("NSK_CLOSEDFILE", 251);
        
        private final int val;
        private final String name;
        private final char charID;
        private final char charID2;
    
        /**
         * charID and charID2 come from the display name, not the numeric value. The first of
         * DELETE, INSERT, UPDATE or TRUNCAT found in the upper-cased name wins. For example,
         * "UPDATE_FIELDCOMP_PK" and "UNIFIED_PK_UPDATE_VAL" give 'U' and 'K', "UPDATE_AUDITCOMP"
         * gives 'U' and 'U', and "RESTART_OK" gives '?' for both. Renaming a constant's string
         * changes its chars.
         */
        OpType(String opString, int usrdecs_value) {
            val = usrdecs_value;
            this.name = opString;
            if(name.toUpperCase().contains("DELETE")){
                charID = 'D';
                charID2 = 'D';
            } else if(name.toUpperCase().contains("INSERT")){
                charID = 'I';
                charID2 = 'I';
            } else if(name.toUpperCase().contains("UPDATE")){
                charID = 'U';
                // pk update in fieldcomp
                charID2 = name.toUpperCase().contains("_PK") ? 'K' : 'U';
            } else if(name.toUpperCase().contains("TRUNCAT")){
                charID = 'T';
                charID2 = 'T';
            } else { // Anything else => no SQL operation
                if( logger.isDebugEnabled() )
                    logger.warn("No corresponding SQL operation for OpType=\"" + opString + "\" (internal=" + usrdecs_value + ")");
                charID = '?';
                charID2 = '?';
            }
            if (logger.isTraceEnabled())
                logger.trace("Initialize SQL operation type \"" + opString + "\" " + "(internal=" + usrdecs_value + ", charID='" + charID + "', uniqueCharID='" + charID2 + "')");
        }
        
        /*************************************************************************************
         * START: Operation Type Convenience Methods
         ************************************************************************************/
        
        public boolean isDelete() {
            return (this == DO_DELETE);
        }
        
        public boolean isInsert() {
            return (this == DO_INSERT);
        }
        
        public boolean isTruncate() {
            return (this == DO_TRUNCATE);
        }
        
        public boolean isLob() {
            return (this == DO_LOB);
        }
        
        public boolean isUpdate() {
            return (this == DO_UPDATE || 
                    this == DO_UPDATE_AC || 
                    this == DO_UPDATE_FIELDCOMP || 
                    this == DO_UPDATE_FIELDCOMP_PK || 
                    this == DO_UNIFIED_UPDATE_VAL || 
                    this == DO_UNIFIED_PK_UPDATE_VAL);
        }
        
        /**
         * Only the two types whose name contains "_PK" qualify, matching the 'K' unique char.
         */
        public boolean isPkUpdate() {
            return (this == DO_UPDATE_FIELDCOMP_PK || this == DO_UNIFIED_PK_UPDATE_VAL);
        }
        
        /**
         * Data operations map to one of four SQL verbs. Any other type, including DO_LOB and the
         * transaction and recovery markers, falls back to its display name, for example "LOB", and
         * logs a warning on every call.
         */
        public String getSqlType(){
            String ret = null;
            if (isInsert()) {
                ret = "INSERT";
                
            } else if (isDelete()) {
                ret = "DELETE";
                
            } else if (isUpdate()) {
                ret = "UPDATE";

            } else if (isTruncate()) {
                ret = "TRUNCATE";
                
            } else {
                logger.warn("SQL operation type unset for OpType \"" + this + "\".");
                ret = this.toString();
            }
            assert ret != null : "SQL type for opType is not null";
            return ret;
        }
        
        /*************************************************************************************
         * END: Operation Type Convenience Methods
         ************************************************************************************/

        
        
        /**
         * Computes the OpType enum from a numerical value
         * @param val Raw operation value from trail file
         * @return DsOperation.OpType enum value
         */
        public static OpType getOpType(int val){
            // Known values return directly from the switch. retVal is only used by the scan in the
            // default branch. A value that matches no constant yields UNDEFINED rather than null
            // or an exception; for example, getOpType(7) returns UNDEFINED.
            OpType retVal = UNDEFINED;
            switch( val ){
                case 0:
                    return UNDEFINED;

                case 1:
                    return TX_ABORT;
                case 3:
                    return DO_DELETE;
                case 5:
                    return DO_INSERT;
                case 6:
                    return TX_PREPARED;
                case 8:
                    return TX_BEGIN;
                case 10:
                    return DO_UPDATE;
                case 11:
                    return DO_UPDATE_AC;
                case 15:
                    return DO_UPDATE_FIELDCOMP;
                case 100:
                    return DO_TRUNCATE;
                case 115:
                    return DO_UPDATE_FIELDCOMP_PK;
                case 116:
                    return DO_LOB;
                case 134:
                    return DO_UNIFIED_UPDATE_VAL;
                case 135:
                    return DO_UNIFIED_PK_UPDATE_VAL;
                case 150:
                    return RESTART_ABEND;
                case 151:
                    return RESTART_OK;
                case 152:
                    return RECOVERY_END;
    
                case 200:
                    return NSK_UNSTR_BLCK;
                case 201:
                    return NSK_FILECLOSE;
                case 251:
                    return NSK_CLOSEDFILE;
                    
                default:
                    if (logger.isDebugEnabled())
                        logger.warn("OpType not found in lookup table: " + val + " => manually looking up value.");

                    // The scan checks every constant's numeric value, so a constant added to the
                    // enum but not to the switch is still found here.
                    for( OpType op : OpType.values() ){
                        if(op.val == val){
                            retVal = op;
                            break;
                        }
                    }
                    
                    if (logger.isDebugEnabled())
                        logger.warn("OpType not found in lookup table: " + val + " => returning value: " + retVal);                    
            }
            return retVal;
        }// getOpType
        
        
        /**
         * Returns the display name, not the constant name; for example, TX_BEGIN prints
         * "TRANS_BEGIN". getSqlType's fallback relies on this.
         */
        @Override
        public String toString(){
            return name;
        }
        
        /**
         * Special char for the operation, U=update, I=insert, D=delete, T=truncate
         * @return special char for the operation
         */
        public char charID(){
            return charID;
        }
        
        public char getCharID() {
            return charID;
        }
        
        /**
         * Special char for the operation, U=update, K=update with pk update, I=insert, D=delete, T=truncate
         * 
         * @return special char for the operation
         */
        public char getUniqueCharID() {
            return charID2;
        }
        
        /**
         * prints the operation name and its type value
         * @return string with opname(optype).
         */
        public String fullString(){
            // For example, DO_UPDATE_FIELDCOMP gives "UPDATE_FIELDCOMP(15)".
            return name + "(" + val + ")";
        }

        public int getValue() {
            return val;
        }
        
        /**
         * 
         * @return boolean values indicating that the operation is of some recovery type
         */
        public boolean isRecoveryOperation(){
            boolean ret = false;
            switch(this){
                case RECOVERY_END:
                case RESTART_ABEND:
                case RESTART_OK:
                    ret = true;
                    break;
            }
            return ret;
        }
        
        /**
         * @return boolean values if the operation is of some data type
         */
        public boolean isDataOperation(){
            // DO_LOB is not counted as a data operation here, although getRecordBodyFormat gives
            // it the field-compressed format.
            boolean ret = false;
            switch(this){
                case DO_DELETE:
                case DO_INSERT:
                case DO_TRUNCATE:
                case DO_UPDATE: 
                case DO_UPDATE_AC:
                case DO_UPDATE_FIELDCOMP:
                case DO_UPDATE_FIELDCOMP_PK:
                case DO_UNIFIED_UPDATE_VAL:
                case DO_UNIFIED_PK_UPDATE_VAL:
                    ret = true;
                    break;
            }
            return ret;
        }
        
        /**
         * Is the record body for the operation compressed or not following the 
         * compression flags set in the header
         * 
         * @return  boolean values if the operation is uncompressed
         */
        public boolean isFieldUncompressed(){
            // Only plain DO_UPDATE (10) reports an uncompressed body.
            boolean ret = false;
            switch(this){
                case DO_UPDATE:
                    ret = true;
                    break;
            }
            return ret;
        }
        
        /**
         * @return boolean values if the operation is non-fieldcompress
         */
        public boolean isByteCompressed(){
            boolean ret = false;
            switch(this){
                case DO_UPDATE_AC:
                    ret = true;
                    break;
            }
            return ret;
        }
        
        /**
         * DELETE and INSERT count as field compressed, which matches FIELDS_COMPRESSED in
         * getRecordBodyFormat.
         */
        public boolean isFieldCompressed(){
            boolean ret = false;
            switch(this){
                case DO_UPDATE_FIELDCOMP:
                case DO_DELETE:
                case DO_INSERT:
                case DO_UNIFIED_UPDATE_VAL:
                    ret = true;
                    break;
            }
            return ret;            
        }
        
        public boolean isFieldCompressedPK(){
            boolean ret = false;
            switch(this){
                case DO_UPDATE_FIELDCOMP_PK:
                case DO_UNIFIED_PK_UPDATE_VAL:
                    ret = true;
                    break;
            }
            return ret;                        
        }

        
        /**
         * Determine if the record body is formatted (uncompressed) from the operation type
         * 
         * @return RecordBodyFormat for the type of formatting of the record body
         */
        public RecordBodyFormat getRecordBodyFormat( ){
            // Each type maps to exactly one format. The is*Compressed checks mirror this mapping,
            // except for DO_LOB, which only counts as compressed here. Types without a body, such
            // as transaction and recovery markers, stay FIELDS_UNKNOWN.
            RecordBodyFormat ret = RecordBodyFormat.FIELDS_UNKNOWN;
            if( this==DO_UPDATE_FIELDCOMP ||
                this==DO_DELETE ||
                this==DO_INSERT ||
                this==DO_LOB ||
                this==DO_UNIFIED_UPDATE_VAL)
                // lob and unified : just pretend they have same format, no need for distinction here anyways
                ret = RecordBodyFormat.FIELDS_COMPRESSED;
            else if( this==DO_UPDATE)
                ret = RecordBodyFormat.FIELDS_UNCOMPRESSED;
            else if( this==DO_UPDATE_FIELDCOMP_PK ||
                     this==DO_UNIFIED_PK_UPDATE_VAL)
                ret = RecordBodyFormat.FIELDS_PKCOMPRESSED;
            else if( this==DO_UPDATE_AC)
                ret = RecordBodyFormat.FIELDS_BYTECOMPRESSED;
            else
                ret = RecordBodyFormat.FIELDS_UNKNOWN;
            return ret;
        }
    }//OpType
    protected static final String DEFAULT_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";
    /**
     * FastDateFormat instances are thread safe, so one shared formatter serves every operation.
     * The pattern keeps milliseconds.
     */
    private static final FastDateFormat DEFAULT_DATE_FORMATTER =
        FastDateFormat.getInstance(DEFAULT_DATE_FORMAT);
    
    /**
     * Position of the operation in the trail
     */
    private final GGTranID tranID;
    
    /**
     * Location of the operation within its transaction
     */
    private TxState txState;
    
    public DsOperation(TableName table, OpType operationType, String txTimestmpStr, long seqpos, long rbapos, DsRecord rec, TxState state) {
        // Builds the GGTranID from seqpos and rbapos; getPositionSeqno and getPositionRba read
        // them back.
        this(table, operationType, txTimestmpStr, GGTranID.getID(seqpos, rbapos), rec, state);
    }
    
    public DsOperation(TableName table, OpType operationType, String txTimestmpStr, long seqpos, long rbapos, DsRecord rec) {
        // Without a state argument the operation starts as TxState.UNKNOWN, so isLast returns
        // false until setTxState changes it.
        this(table, operationType, txTimestmpStr, seqpos, rbapos, rec, TxState.UNKNOWN);
    }
    
    /**
     * Constructor for operation
     * @param table             Table as a {@link TableName} object.
     * @param operationType     {@link OpType} to indicated whether is a 
     *                          delete, add or update.
     * @param txTimestmpStr     Transaction timestamp string
     * @param txID              Position of the transaction in the trail
     * @param rec               The {@link DsRecord} with the data operation
     * details.
     * @param state TxState of the operation
     */
    public DsOperation(TableName table, OpType operationType, String txTimestmpStr, GGTranID txID, DsRecord rec, TxState state) {
        tableName = table;
        opType = operationType;
        // The string is wrapped once here; getTimestamp and getTimeStamp both return this same
        // DateString object.
        txTimestamp = new DateString(txTimestmpStr);
        tranID = txID;
        record = rec;
        txState = state;
    }

    /**
     * @return Returns the operation type
     */
    public OpType getOperationType() {
        return opType;
    }
    
    /**
     * @return String of the SQL operation type, e.g. INSERT, DELETE, UPDATE, TRUNCATE
     */
    public String getSqlType(){
        return opType.getSqlType();
    }

    /**
     * Gets the environment value from the type and key specified
     * @param type type of the value
     * @param key key value for the token to gather
     * @return The value for the type and key
     */
    public String getEnv(String type, String key){
        return record.getEnv(type, key);
    }

    
    /**
     * Sets the environment value for the type and key specified
     * @param type type of the value
     * @param key name of the token to set
     * @param value value to set the token to.
     */
	public void setEnv(String type, String key, String value) {
		record.setEnv(type, key, value);
	}
	
    public DsToken getToken(String key) {
        DsToken value = record.getToken(key);
        if( isDebugEnabled )
            logger.debug("token from op=" + getTranID().getString() + ", key='" + key + "', token: '" + value + "'");
        return value;
    }
    
    /**
     * Get all tokens for this operation
     * @return map of the record's tokens
     */
    public Map<String, DsToken> getTokens(){
        Map<String, DsToken> map = record.getTokens();
        if( isTraceEnabled ){
            logger.trace("all tokens from op=" + getTranID().getString() + ", entries=" + map.size() + " {" +
                    Convert.mapToString(map) + " }");
        }
        return map;
    }
    
    /**
     * Utility for distribution classes to get key set of map
     * 
     * @return set of keys in the map
     */
    public Set<String> getTokenKeys(){
        Set<String> keys = record.getTokenKeys();
        if( isDebugEnabled )
            logger.debug("all tokens keys for op=" + getTranID().getString() + ", keys={" + 
                    Convert.listToString(keys) + " }");
        return keys;
    }
    
    /**
     * 
     * @return true if the operation is an update and the record has changed columns
     */
    public boolean isChanged(){
        // Non-update operations always report unchanged, and for them record.isChanged is never
        // called, so its cached result is not computed.
        boolean isChanged = opType.isUpdate();
        isChanged = isChanged && record.isChanged();
        return isChanged;
    }

    /**
     * Gets the table name associated with the operation as {@link TableName}
     * @return Returns the tableName.
     */
    public TableName getTableName() {
        return tableName;
    }

    /**
     * Gets the position in the log of the operation
     * 
     * @return the position as a string
     */
    public String getPosition() {
        return tranID.toString();
    }

    /**
     * @return Returns the current transaction state of the operation as a 
     * {@link TxState} enum value.
     */
    @Deprecated
    public TxState getTxState() {
        return txState;
    }

    /**
     * @param txIndicator The txIndicator to set.
     */
    @Deprecated
    public void setTxState(TxState txIndicator) {
        this.txState = txIndicator;
    }
    
    /**
     * Gets the transaction ID as a {@link GGTranID} object.
     * 
     * @return {@link GGTranID} object
     */
    public final GGTranID getTranID() {
        return tranID;
    }
    
    /**
     * @return position seqno
     */
    public final long getPositionSeqno() {
        return tranID.getSeqNo();
    }

    /**
     * @return position rba
     */
    public final long getPositionRba() {
        return tranID.getRBA();
    }
    
    /**
     * @param index
     * @return Returns column from specified index
     */
    public final DsColumn getColumn(int index) {
        return record.getColumn(index);
    }
    
    /**
     * @return Returns list of columns
     */
    public final List<DsColumn> getColumns() {
        return record.getColumns();
    }
    
    /**
     * @return {@link DsRecord} with data operation details
     */
    public final DsRecord getRecord() {
        return record;
    }

    /**
     * How many columns are in this operation
     * 
     * @return an integer with the number of columns in the operation
     */
    public final int getNumColumns() {
        return record.size();
    }

    /**
     * Does the operation occur at the end of a set of grouped operations or is
     * it standalone
     * 
     * @return a boolean to indicate the group of operations is ending
     */
    public boolean isLast() {
        // True for the last operation of a group or a standalone one. Any other state, including
        // UNKNOWN, returns false.
        return txState == TxState.END || txState == TxState.WHOLE;
    }

    @Override
    public ListIterator<DsColumn> iterator() {
        return record.iterator();
    }
    
    @Override
    public String toString() {
        String s;
        s = opType + " on ";
        s += (tableName + " [" + txState.getChar() + "]"
                        + " [columns: " + getNumColumns() + "] [pos: "
                        + tranID + " (seqno="+tranID.getSeqNo() +", rba="+tranID.getRBA()+")]" + " [time: " + txTimestamp
                        + "]");

        return s;
    }
    
    /**
     * Identity is the trail position alone. Two operations with equal GGTranID are equal whatever
     * their table, type or columns. hashCode uses the same field, so the two stay consistent.
     */
    @Override
    public boolean equals(Object o) {
        
        if (o == this)
            return true;
        if (! (o instanceof DsOperation))
            return false;
        DsOperation op = (DsOperation)o;
        
        return this.tranID.equals(op.tranID);
    }
    
    @Override
    public int hashCode() {
        return this.tranID.hashCode();
    }

    /**
     * Gets the time a client's process read this operation as a java.util.Date
     * object.
     * 
     * @return read time
     */
    public Date getReadTime() {
        return readTime;
    }
    
    /**
     * Gets the time a client's process read this operation as a string in the
     * default date format.
     * 
     * @return the timestmap helper string.
     */
    public String getReadTimeAsString() {
        if( readTimeStr == null ){
            readTimeStr = DEFAULT_DATE_FORMATTER.format(readTime);
        }
        return readTimeStr;
    }
    
    /**
     * Gets the {@link DateString} representing the time the operation occurred
     * in the source database.
     * 
     * @return The timestamp as a {@link DateString}
     */
    public DateString getTimestamp() {
        return txTimestamp;
    }

    /**
     * Gets the time the operation occurred in the source database (will be
     * consistent across multiple reads) as {@link DateString}
     * @return The timestmp {@link DateString}. 
     */
    public DateString getTimeStamp() {
        return this.getTimestamp();
    }

    public String getTimestampAsString() {
        return txTimestamp.toString();
    }

    public String getTimeStampAsString() {
        return txTimestamp.toString();
    }

    public void accept(DsVisitor v) {
        // The visitor picks its handling through its own visit method.
        v.visit(this);
    }
    
    /*
     * Enum for field compression options
     */
    public enum RecordBodyFormat {
        FIELDS_UNKNOWN,
        FIELDS_COMPRESSED,
        FIELDS_UNCOMPRESSED,
        FIELDS_PKCOMPRESSED, //with PK, normal compression
        FIELDS_BYTECOMPRESSED, // byte compression
    }

}

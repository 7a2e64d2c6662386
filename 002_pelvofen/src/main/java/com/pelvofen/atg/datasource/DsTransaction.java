package com.pelvofen.atg.datasource;

import com.pelvofen.atg.datasource.meta.TableName;
import com.pelvofen.atg.util.DateString;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Transaction is a wrapper around a collection of operations which are bundled up as a transaction.
 */
public class DsTransaction implements Iterable<DsOperation> {
    private static final Logger logger = LoggerFactory.getLogger(DsTransaction.class);
    /**
     * Starts as BEGIN and then follows the state of the most recently added operation, so the last
     * op added decides the state.
     */
    private TxState txState = TxState.BEGIN;
    private boolean isCommitted = false;

    /**
     * Buffered operations in arrival order. opCount is kept separately and only goes up, so
     * getTotalOps() and size() can differ if a caller changes the list returned by
     * getOperations().
     */
    private final ArrayList<DsOperation> ops = new ArrayList<DsOperation>();

    /**
     * Set when the object is built, whatever timestamps the constructor is given. Field
     * initializers run before the constructor body, so the debug log there can already read it.
     */
    private final DateString readTime = new DateString(new Date()); // time that transaction was first captured and read into memory
    private final DateString startTxTime; // timestamp of first transactional operation (should be  <= this.readTime)
    private DateString endTxTime; // timestamp of last transactional operation (should be >= this.readTime)
    private final GGTranID tranID;
    /**
     * Counts calls to setTransactionEndTime; a count above one is only logged.
     */
    private int countEndTimeSet = 0;

    private int opCount;

    /**
     * Constructor with the transaction ID and setting the start
     * timestamp to current time.
     *
     * @param id transaction ID
     */
    public DsTransaction(GGTranID id) {
        this(id, new Date());
    }

    /**
     * Constructor with the transaction ID and the
     * Date transaction started.
     *
     * @param id transaction ID
     * @param stamp initial timestamp
     */
    public DsTransaction(GGTranID id, Date stamp) {
        this(id, stamp, null);
    }

    /**
     * Constructor with the transaction ID and setting the begin and
     * end transaction timestamps.
     *
     * @param id transaction ID
     * @param startTime time that transaction was started
     * @param endTime time that the last operation was recorded
     */
    public DsTransaction(GGTranID id, Date startTime, Date endTime) {
        // A null end time stays null, so isTxEndTimeSet() is false until the transaction is
        // committed.
        this(id, new DateString(startTime), endTime == null ? null : new DateString(endTime));
    }

    /**
     * Main constructor with the transaction ID and setting the
     * begin and end transaction timestamps
     *
     * @param id transaction ID
     * @param startTime time that transaction was started
     * @param endTime time that the last operation was recorded
     */
    public DsTransaction(GGTranID id, DateString startTime, DateString endTime) {
        if (logger.isDebugEnabled()) {
            logger.debug("New Transaction: " + id + " (read: " + readTime.getDate() + "): start: " + startTime + " => end: " + (endTime != null ? endTime : "unset"));
        }

        this.startTxTime = startTime;
        this.endTxTime = endTime;

        tranID = id;
    }

    /**
     * Update the transaction object with the timestamp or position in the
     * stream of the last record that is assigned to this transaction.
     *
     * @param timeStamp transaction end time
     */
    private void setTransactionEndTime(DateString timeStamp) {
        // Replaces any end time given to the constructor.
        this.endTxTime = timeStamp;
        countEndTimeSet++;
        if (logger.isDebugEnabled() && countEndTimeSet > 1) {
            logger.debug("setTransactionEndTime(DateString) reset (" + countEndTimeSet + " times)");
        }
    }

    /**
     * Linear scan over the buffered operations. An operation whose table name is null throws
     * NullPointerException here.
     */
    public boolean contains(TableName t) {
        for (DsOperation op : ops) {
            TableName tn = op.getTableName();
            if (tn.equals(t)) {
                return true;
            }
        }
        return false;
    } 

    /**
     * Has the end transaction time been set?
     * @return true if end time has been set. 
     */
    public boolean isTxEndTimeSet() {
        return endTxTime != null;
    }

    /**
     * @return the start time of the transaction as a String
     */
    public String getStartTxTimeAsString() {
        return startTxTime.getString();
    }

    /**
     * @return the end time of the transaction as a String or, if not set, the start time
     */
    public String getTimestampAsString() {
        // Until an end time is set this returns the start time.
        return endTxTime != null ? endTxTime.getString() : getStartTxTimeAsString();
    }

    /**
     * @return the start time of the transaction as a DateString
     */
    public DateString getTransactionBeginTime() {
        return this.startTxTime;
    }

    /**
     * @return the end time of the transaction as a String
     */
    public String getEndTxTimeAsString() {
        // Same value as getTimestampAsString(), so before commit this is the start time.
        return getTimestampAsString();
    }

    /**
     * @return the transaction ID for this transaction, or {@link GGTranID#UNSET} if none was given.
     */
    public GGTranID getTranID() {
        // A null ID passed to the constructor is never stored as UNSET. Every call logs an error
        // and returns the shared UNSET instance.
        if (tranID == null) {
            logger.error("transaction ID unset for TX: read=" + readTime.getString() + ", begin=" + this.getStartTxTimeAsString() + ", end=" + this.getTimestampAsString());
            return GGTranID.UNSET;
        }
        return tranID;
    }

    /**
     * @return the date/time this transaction was constructed as a Date
     */
    public Date getReadTime() {
        return readTime.getDate();
    }

    /**
     * @return the date/time this transaction was constructed as a String
     */
    public String getReadTimeAsString() {
        return readTime.getString();
    }

    /**
     * Set the state for this transaction.
     *
     * @param state Transaction state setting
     */
    protected void setTransactionState(TxState state) {
        this.txState = state;

    }

    /**
     * Get the current state for this transaction.
     *
     * @return Transaction state 
     */
    protected TxState getTransactionState() {
        return this.txState;
    }

    /**
     * Has this transaction been committed yet?
     *
     * @return true if already committed
     */
    public boolean isCommitted() {
        return isCommitted;
    }

    /**
     * Set this transaction to be committed (mark it as a commit transaction)
     */
    public void setCommitted() {
        // A second commit logs and then throws InvalidTransactionState. The debug-only branch logs
        // the full toString() at warn level.
        if (isCommitted) {
            if (logger.isDebugEnabled()) {
                logger.warn("Attempt to set transaction state to 'committed' more than once: " + this);
            }
            logger.warn("Attempt to set transaction state to 'committed' multiple times. Transaction at position: " + getTranID() + " (" + getTotalOps() + " ops)");

            throw new InvalidTransactionState("Transaction has already been committed: " + this);
        }

        // The end time comes from the last buffered operation, or from the start time when there
        // are no operations.
        isCommitted = true;
        //Mark end tx time
        setTransactionEndTime(getLastOperationTimestamp());
    }

    private void checkTransactionState(String msg, TxState expected) {
        if (getTransactionState() != expected) {
            throw new InvalidTransactionState(" Invalid Transaction State, " + msg + " Expected TX state: " + expected + ", Actual: " + getTransactionState());
        }
    }

    /**
     * @return the size of this transaction
     */
    public int getTotalOps() {
        return opCount;
    }

    /**
     * add a data source operation to this transaction.
     *
     * @param op operation to add
     */
    public void addOperation(DsOperation op) {
        opCount++;
        // Each added operation overwrites the transaction state.
        setTransactionState(op.getTxState());
        if (logger.isTraceEnabled()) {
            logger.trace(" add to op to tx, op #" + opCount + " (buffered: " + (ops.size() + 1) + ") opID=" + op.getTranID() + ", txID=" + this.getTranID());
        }

        // The duplicate check is O(n) and runs only when debug logging is on. A duplicate is still
        // added and counted.
        if (logger.isDebugEnabled() && ops.contains(op)) {
            logger.warn("Attempt to add the same operation twice to the transaction (current opCount= " + opCount + ": " + op);
        }
        ops.add(op);
    }

    /**
     * @return the list of operations part of this transaction.
     */
    public List<DsOperation> getOperations() {
        // Returns the live list, not a copy. Changes made through it do not adjust opCount.
        return ops;
    }

    /**
     * @return the number of DsOperation objects held by this transaction instance.
     */
    public int getSize() {
        return this.ops.size();
    }

    public DsOperation getLastOperation() {
        // Returns null when no operations are buffered.
        return this.ops.size() > 0 ? ops.get(ops.size() - 1) : null;
    }

    private DateString getLastOperationTimestamp() {
        DsOperation op = getLastOperation();
        // An empty transaction uses its start time as its last timestamp. The asserts below only
        // run with assertions enabled (-ea).
        DateString lastTs = op == null ? startTxTime : op.getTimestamp();

        assert startTxTime != null;
        assert lastTs != null;

        return lastTs;
    }

    /**
     * @return the number of operations in transaction.
     */
    public int size() {
        return ops.size();
    }

    /**
     * @return a String representation of this transaction object.
     */
    @Override
    public String toString() {
        String s = new StringBuilder().append("DsTransaction [ops=").append(getTotalOps()).append(", buffered=").append(ops.size())
                .append(", state=").append(getTransactionState()).append(", ")
                .append("start=").append(startTxTime).append(", end=").append(endTxTime).append("]").toString();
        return s;
    }

    /**
     * Compares this class to another instance of this class.
     *
     * @param obj instance of this class to compare this instance to
     * @return true if this class is equivalent to class passed as parameter
     */
    @Override
    public boolean equals(Object obj) {
        // Also returns false for null.
        if (!(obj instanceof DsTransaction)) {
            return false;
        }

        if (this == obj) {
            return true;
        }

        DsTransaction rhs = (DsTransaction) obj;
        // Equality uses only the transaction ID and start time; operations are ignored. A null
        // start time here throws NullPointerException.
        boolean tmp = getTranID().equals(rhs.getTranID());
        tmp = tmp && startTxTime.equals(rhs.startTxTime);
  
        return tmp;
    }

    /**
     * @return a hashCode for this object
     */
    @Override
    public int hashCode() {
        int hash = 7;
        // Hashes the same two fields that equals compares.
        hash = 53 * hash + (this.startTxTime != null ? this.startTxTime.hashCode() : 0);
        hash = 53 * hash + (this.tranID != null ? this.tranID.hashCode() : 0);
        return hash;
    }

    /**
     * Interface method for the visitor pattern.  Allows the visitor to
     * calculate detailed stats about the transaction.
     *
     * @param v - Visitor that will update stats for this transaction
     */
    public void accept(DsVisitor v) {
        v.visit(this);
    }

    /**
     * Get Iterator of all the operations in this collection.
     * @return iterator for the underlying collection
     */
    @Override
    public Iterator<DsOperation> iterator() {
        // The iterator is over the live ArrayList, so adding an operation during iteration makes
        // it fail fast with ConcurrentModificationException.
        return ops.iterator();
    }
}

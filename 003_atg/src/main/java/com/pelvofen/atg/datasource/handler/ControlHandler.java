/*
 * Wraps the base handler's operation and commit callbacks to inject configured sleeps and forced
 * GGException failures for testing. Settings arrive through setters: pauses and a fail-after time
 * are parsed to milliseconds, and setFailAfter picks an operation, transaction, commit or time
 * limit from the string's suffix. Each operationAdded and transactionCommit runs checkIfTimeToFail
 * before the event, sleeps, bumps a received counter, delegates to the superclass, bumps a sent
 * counter and checks again; groupCommit keeps its own commit counter and limit. Elapsed time is
 * measured from construction, and -1 is the unset default for every limit.
 */
package com.pelvofen.atg.datasource.handler;

import com.pelvofen.atg.datasource.AbstractHandler;
import com.pelvofen.atg.datasource.DsConfiguration;
import com.pelvofen.atg.datasource.DsEvent;
import com.pelvofen.atg.datasource.DsOperation;
import com.pelvofen.atg.datasource.DsTransaction;
import com.pelvofen.atg.datasource.GGDataSource;
import com.pelvofen.atg.datasource.GGTranID;
import com.pelvofen.atg.datasource.format.StringBufferTarget;
import com.pelvofen.atg.datasource.meta.DsMetaData;
import com.pelvofen.atg.util.ConfigException;
import com.pelvofen.atg.util.Convert;
import com.pelvofen.atg.util.GGException;
import com.pelvofen.atg.util.Units;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Debugging and testing aid demonstrating how a handler can inject artificial
 * delays and failures in the processing of data. This can be used to simulate
 * system failures, contention for resources, or any other external effect
 * that makes your handler wait.
 */
public class ControlHandler extends AbstractHandler {
    private static final Logger logger = LoggerFactory.getLogger(ControlHandler.class);

    /**
     * beforeEvent checks run ahead of the pause and the superclass call and can only trigger the
     * time limit; afterEvent checks also test the transaction and operation counts.
     */
    private enum EventTiming {
        beforeEvent, afterEvent;
    };

    /**
     * Taken in the constructor, so the fail-after time counts from handler creation rather than
     * from init or the first event.
     */
    private final long beginTime_nano;
    private long opPause = 0;
    private long txPause = 0;
    /**
     * -1 disables each count limit; 0 or more enables it in checkIfTimeToFail, while groupCommit
     * only acts on a commit limit above 0.
     */
    private int failAfterOps = -1;
    private int failAfterTxs = -1;
    private int failAfterCommit = -1;

    /**
     * Kept in both units by setFailAfterTimeMS; the nanosecond value is the one compared with
     * elapsed time, and -1 means no time limit.
     */
    private long failAfterTime_ms = -1;
    private long failAfterTime_nano = -1;

    /**
     * Counts groupCommit calls only, separately from numTx, and is compared with failAfterCommit.
     */
    private long groupCommitCount = 0;

    /**
     * numOp and numTx rise before the superclass call and numOpSent and numTxSent after it
     * returns, so a total exceeds its sent count by one when the superclass throws.
     */
    private long numOp = 0;
    private long numTx = 0;
    private long numOpSent = 0;
    private long numTxSent = 0;

    /**
     * Boxed, so setVerbose can receive null; it gates the pause log lines and the debug dump of
     * content.
     */
    private Boolean verbose = false;

    /**
     * Target that only logs the formatted content when debugging and verbose
     * output are enabled.
     */
    protected final StringBufferTarget target = new StringBufferTarget() {
        @Override
        public boolean send(String txt) throws Exception {
            // Content is logged only when both debug logging and verbose are on; otherwise the
            // text is dropped and success is still reported.
            if (ControlHandler.logger.isDebugEnabled() && ControlHandler.this.verbose) {
                ControlHandler.logger.debug("============== content ===========");
                ControlHandler.logger.debug(txt);
            }
            return true;
        }
    };

    public ControlHandler() {
        this.beginTime_nano = System.nanoTime();
    }

    /**
     * Report the total number of Operations this {@link ControlHandler} has
     * received.
     * 
     * @return Number of Operations
     */
    public final long getTotalNumOps() {
        return numOp;
    }

    /**
     * Report the total number of Transactions this {@link ControlHandler} has
     * received.
     * 
     * @return Number of Transactions
     */
    public final long getTotalNumTx() {
        return numTx;
    }

    public final long getNumOpsSent() {
        return numOpSent;
    }

    public final long getNumTxSent() {
        return numTxSent;
    }

    public String getDescription() {
        String s = "Control handler:  ";

        if (this.opPause > 0)
            s += " Pause on operation (" + Convert.formatElapsedTime(getOpPause()) + ").";
        if (this.txPause > 0)
            s += " Pause on transaction (" + Convert.formatElapsedTime(getTxPause()) + ").";
        if (this.failAfterOps != -1)
            s += " Fail after " + this.failAfterOps + " operations.";
        if (this.failAfterTxs != -1)
            s += " Fail after " + this.failAfterTxs + " transactions.";
        if (this.failAfterCommit != -1)
            s += " Fail after " + this.failAfterCommit + " commits.";

        if (this.failAfterTime_ms != -1)
            s += " Fail after " + Convert.formatElapsedTime(this.failAfterTime_ms) + ".";
        if (this.failAfterTime_nano != -1 && this.failAfterTime_nano != (this.failAfterTime_ms * 1000000)) {
            logger.info("time_ms: " + failAfterTime_ms);
            logger.info("time_ns: " + failAfterTime_nano);
            s += " Fail after (nanoseconds): " + Convert.formatElapsedTimeNano(this.failAfterTime_nano) + ".";
        }
        return s;
    }

    public String reportStatus() {
        String s = "";
        s += " (tx_sent=" + getNumTxSent() + "  tx_total=" + getTotalNumTx() + ", ";
        s += "op_sent=" + getNumOpsSent() + ", op_total=" + getTotalNumOps() + ")";
        return s;
    }

    /**
     * Takes milliseconds directly; setOpPause parses a string with units and ends here. Zero or
     * less turns the pause off.
     */
    public void setOpPauseMS(long ms) {
        this.opPause = ms;
        logger.debug("setting pause interval on operation: " + Convert.formatElapsedTime(this.opPause));
    }

    /**
     * Specify how long the ControlHandler should wait after receiving each
     * operation.
     * 
     * @param time
     *            string with integer and then unit specifying, e.g. "500ms" for
     *            a pause of 500 milliseconds or "40s" for a pause of 40
     *            seconds.
     * @see Convert#parseTime for details on formatting or units of time
     */
    public void setOpPause(String time) {
        this.setOpPauseMS(Convert.parseTime(time, Units.TIME.ms));
    }

    /**
     * Same as setOpPauseMS but for the sleep before each commit; setTxPause parses its string into
     * milliseconds and ends here.
     */
    public void setTxPauseMS(long ms) {
        logger.debug("setting pause interval during TX commit: " + Convert.formatElapsedTime(ms));
        this.txPause = ms;
    }

    public String getTxPauseStr() {
        return Convert.formatElapsedTime(this.getTxPause());
    }

    public String getOpPauseStr() {
        return Convert.formatElapsedTime(this.getOpPause());
    }

    public void setTxPause(String time) {
        this.setTxPauseMS(Convert.parseTime(time, Units.TIME.ms));
    }

    /**
     * Set the number of transactions, operations or commits received, or the
     * elapsed time, before forcing failure in the ControlHandler.
     * 
     * @param num
     *            the quantity and units specifying failure; e.g. "3 tx", "1
     *            tx", "3 ops", "20 op", "2 commits", or a time such as "40s".
     */
    public void setFailAfter(String num) {
        // Null or blank input has no suffix to dispatch on and is rejected as a configuration
        // error.
        if (num == null || num.trim().equals("")) {
            throw new ConfigException("Unable to force failure in script handler; unknown quantity specified, \"" + num + "\".");
        }

        // Suffixes are tested in the order operations, transactions, commits; all non-digits are
        // then stripped, so "3 ops" becomes 3 and "20 op" becomes 20. A string with a suffix but
        // no digits makes Integer.parseInt throw NumberFormatException.
        if (num.endsWith("ops") || num.endsWith("op")) {
            setFailAfterOps(Integer.parseInt(num.replaceAll("\\D", "")));
        } else if (num.endsWith("txs") || num.endsWith("tx")) {
            setFailAfterTxs(Integer.parseInt(num.replaceAll("\\D", "")));
        } else if (num.endsWith("commits") || num.endsWith("commit")) {
            setFailAfterCommit(Integer.parseInt(num.replaceAll("\\D", "")));
        } else {
            setFailAfterTime(num);
        }
    }

    @Override
    public void init(DsConfiguration conf, DsMetaData metaData) {
        super.init(conf, metaData);

        if (logger.isTraceEnabled())
            logger.trace("init() control handler complete");
    }

    @Override
    public GGDataSource.Status transactionBegin(DsEvent e, DsTransaction tx) {
        GGDataSource.Status ret = super.transactionBegin(e, tx);

        return ret;
    }

    @Override
    public GGDataSource.Status operationAdded(DsEvent e, DsTransaction tx, DsOperation op) {
        GGDataSource.Status retVal = GGDataSource.Status.OK;

        // Only the time limit can fire here, so an expired time stops the operation before it is
        // paused, counted or passed on.
        checkIfTimeToFail(EventTiming.beforeEvent);

        if (getOpPause() > 0) {
            try {
                if (verbose) {
                    logger.info("pausing before operation add.... " + getOpPauseStr() + ":  op id=" + op.getPosition());
                }
                // Blocks the calling thread for the whole pause; an interrupt ends the sleep
                // early, is logged at debug level, and the operation is still processed.
                Thread.sleep(getOpPause());
            } catch (InterruptedException ex) {
                logger.debug("exception during sleep: " + ex);
            }
        }
        this.numOp++;
        retVal = super.operationAdded(e, tx, op);
        this.numOpSent++;

        // Count limits are checked after delivery, so with failAfterOps set to 3 the third
        // operation reaches the superclass and then the exception is thrown; a limit of 0 fails
        // after the first operation.
        checkIfTimeToFail(EventTiming.afterEvent);
        return retVal;
    }

    @Override
    public GGDataSource.Status transactionCommit(DsEvent e, DsTransaction tx) {
        GGDataSource.Status retVal = GGDataSource.Status.OK;

        checkIfTimeToFail(EventTiming.beforeEvent);

        if (getTxPause() > 0) {
            try {
                if (verbose) {
                    logger.info("pausing before transaction commit.... " + getTxPauseStr() + ":  tx id=" + tx.getTranID());
                }
                Thread.sleep(getTxPause());
            } catch (InterruptedException ex) {
                logger.debug("exception during sleep: " + ex);
            }
        }
        this.numTx++;
        retVal = super.transactionCommit(e, tx);
        this.numTxSent++;

        // With failAfterTxs set to 2, the second commit is passed to the superclass before the
        // failure is raised.
        checkIfTimeToFail(EventTiming.afterEvent);
        return retVal;
    }

    @Override
    public int groupPrepare(GGTranID id) {
        return super.groupPrepare(id);
    }

    @Override
    public void groupCommit(GGTranID id, boolean onePhase) {
        // Counted before delegating and checked after, so the commit that reaches the limit is
        // completed by the superclass first: with failAfterCommit at 2, the second groupCommit
        // commits and then throws.
        this.groupCommitCount++;
        super.groupCommit(id, onePhase);
        // A limit of 0 or -1 never fires here, unlike the operation and transaction limits, where
        // 0 is active.
        if (this.failAfterCommit > 0) {
            if (this.groupCommitCount >= failAfterCommit) {
                throw new GGException("Forcing failure, after " + this.groupCommitCount + " commits to the target system " + "(num op=" + this.getNumOpsSent()
                        + ")");
            }
        }

    }

    /**
     * Called before and after each operation and commit; throws a
     * {@link GGException} once a configured failure condition is reached.
     * Count-based failures are only checked after the event.
     */
    private boolean checkIfTimeToFail(EventTiming when) {
        // Always false when the method returns, since every triggered condition throws instead.
        boolean ret = false;
        long elapsed_nano = -1;

        // Elapsed time is computed only when needed, here for the trace line and otherwise in the
        // time branch; the value is then reused by that branch and by statusStr.
        if (logger.isTraceEnabled()) {
            if (elapsed_nano == -1)
                elapsed_nano = System.nanoTime() - this.beginTime_nano;

            logger.trace(new StringBuilder().append("Check if forced failure:  EventTiming=").append(when).append(", tx_sent=").append(getNumTxSent())
                    .append("  tx_total=").append(getTotalNumTx()).append(", failAfterTxs=").append(this.failAfterTxs).append(", ")
                    .append(", op_sent=").append(getNumOpsSent()).append(", op_total=").append(this.getTotalNumOps()).append(", failAfterOps=")
                    .append(this.failAfterOps).append(", ").append(", elapsed = ").append(Convert.formatElapsedTimeNano(elapsed_nano))
                    .append(", failAfterTime=").append(
                            Convert.formatElapsedTimeNano(this.failAfterTime_nano)).toString());
        }

        // Branches are tried in the order transactions, operations, time, and at most one
        // exception is thrown; the time limit is evaluated only when neither count condition holds
        // in this call.
        if (this.failAfterTxs >= 0 && when == EventTiming.afterEvent && getNumTxSent() >= this.failAfterTxs) {
            logger.warn("Forcing failure, 'control' handler set to fail after: " + this.failAfterTxs + " transactions.");
            throw new GGException("Forcing failure, after " + this.failAfterTxs + " transactions" + statusStr(elapsed_nano));
        }
        else if (this.failAfterOps >= 0 && when == EventTiming.afterEvent && getNumOpsSent() >= this.failAfterOps) {
            logger.warn("Forcing failure, 'control' handler set to fail after: " + this.failAfterOps + " operations.");
            throw new GGException("Forcing failure, after " + this.failAfterOps + " operations" + statusStr(elapsed_nano));
        }
        else if (this.failAfterTime_nano >= 0) {
            if (elapsed_nano == -1)
                elapsed_nano = System.nanoTime() - this.beginTime_nano;

            // For example, a limit of 0 ms from setFailAfterTimeMS gives 0 ns, so the very first
            // check, before the first operation or commit, throws.
            if (elapsed_nano >= this.failAfterTime_nano) {
                logger.warn("Forcing failure, 'control' handler set to fail after: " + Convert.formatElapsedTimeNano(this.failAfterTime_nano));
                throw new GGException("Forcing failure, after " + Convert.formatElapsedTimeNano(elapsed_nano) + statusStr(elapsed_nano));
            }
        }

        if (logger.isTraceEnabled())
            logger.trace("...no forced failure... continuing...");

        return ret;
    }

    private String statusStr(long time_nano) {
        // A negative argument means elapsed time was not measured yet, so it is taken now from the
        // construction timestamp.
        long elapsed_nano = (time_nano >= 0) ? time_nano : System.nanoTime() - this.beginTime_nano;

        return " (tx_sent=" + getNumTxSent() + ", tx_total=" + getTotalNumTx() + ", op_sent=" + getNumOpsSent() + ", op_total=" + this.getTotalNumOps()
                + ", elapsed=" + Convert.formatElapsedTimeNano(elapsed_nano) + ")";
    }

    public long getOpPause() {
        return opPause;
    }

    public long getTxPause() {
        return txPause;
    }

    public int getFailAfterOps() {
        return failAfterOps;
    }

    public void setFailAfterOps(int failAfterOps) {
        this.failAfterOps = failAfterOps;
    }

    public int getFailAfterTxs() {
        return failAfterTxs;
    }

    public void setFailAfterTxs(int failAfterTxs) {
        this.failAfterTxs = failAfterTxs;
    }

    public int getFailAfterCommits() {
        return failAfterCommit;
    }

    /**
     * Null is refused with a ConfigException; true and false are accepted.
     */
    public void setVerbose(Boolean isVerbose) {
        this.verbose = isVerbose;
        logger.debug("setting verbose: " + isVerbose + " => " + verbose);
        if (verbose == null)
        	throw new ConfigException("Unable to set property; expected boolean value (true/false). Received 'null'");
    }

    public void setFailAfterCommit(int failAfterCommit) {
        this.failAfterCommit = failAfterCommit;
    }

    public long getFailAfterTime() {
        return failAfterTime_ms;
    }

    public void setFailAfterTimeMS(long failAfterTime_ms) {
        this.failAfterTime_ms = failAfterTime_ms;
        // Milliseconds times 1,000,000 gives nanoseconds, for example 40,000 ms becomes
        // 40,000,000,000 ns; -1 becomes -1,000,000, which is still negative and so still disables
        // the time check.
        this.failAfterTime_nano = failAfterTime_ms * 1000000;
    }

    public void setFailAfterTime(String failAfterTime_str) {
        this.setFailAfterTimeMS(Convert.parseTime(failAfterTime_str, Units.TIME.ms));
    }

}

package com.pelvofen.atg.datasource;

import com.pelvofen.atg.util.Convert;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An abstraction to help with tracking partial or pending collections of operations.
 *
 */
public final class PendingOpGroup {

    private static final Logger logger = LoggerFactory.getLogger(PendingOpGroup.class);
    /**
     * The timer starts at construction, so the idle-time limit counts from creation until the
     * first reset.
     */
    private long timeAtLastPoll_nano = getCurrentTimerValue_nano();
    private boolean readyToCheckpoint = false;
    private final int opGroupMaxSize;
    private GGTranID currentCheckpoint = null;
    /**
     * Counts calls to updateCheckpointReadyStatus(GGTranID) since the last reset.
     */
    private int pendingOps = 0;
    private final long opGroupMaxTimeMS;
    private final ActivityMonitor activityMonitor;
    private final boolean syncPointsEnabled;
	private GGTranID currGrpChkpt = null;;

    // tracks whether any operations were received since the last reset
    private static class ActivityMonitor {

        private final DataSourceStats stats;
        private long lastOpCnt = 0;

        public ActivityMonitor(DataSourceStats stats) {
            this.stats = stats;
            // Takes a snapshot of the received-operation count. "Activity" means the stats count
            // has grown since this snapshot or the last reset().
            this.lastOpCnt = stats.getOpRecv();
        }

        /**
         * Locks the monitor itself, which is separate from the PendingOpGroup lock.
         */
        public synchronized boolean hasActivity() {
            return lastOpCnt < stats.getOpRecv();
        }

        public synchronized boolean hasNoActivity() {
            return !hasActivity();
        }

        public synchronized void reset() {
            lastOpCnt = stats.getOpRecv();
        }
    }

    /**
     * constructor to initialize the PendingOpGroup algorithm to the
     * configuration called out in this ctor.
     *
     * @param stats the dataSourceStats record
     * @param maxOpCount the maximum number of pending operations before a checkpoint
     * @param maxElapsedTimeMS the maximum elapsed time before a checkpoint
     */
    public PendingOpGroup(DataSourceStats stats, int maxOpCount, long maxElapsedTimeMS) {
        this.activityMonitor = new ActivityMonitor(stats);
        opGroupMaxSize = maxOpCount;
        opGroupMaxTimeMS = maxElapsedTimeMS;
        // A limit of zero or less switches that limit off. When both are off, the checkpoint never
        // becomes ready.
        syncPointsEnabled = maxOpCount > 0 || maxElapsedTimeMS > 0;

        logger.debug("Syncpoints enabled? " + syncPointsEnabled + ".  Max syncpoint operations: " + opGroupMaxSize + ", max elapsed time: " + Convert.formatElapsedTime(opGroupMaxTimeMS));
    }

    /**
     * @return a String representation of the op collection state of the data
     * group.
     */
    @Override
    public String toString() {
        return "pendingOps=" + pendingOps + ", groupSize=" + opGroupMaxSize + ", timer=" + Convert.formatElapsedTime(opGroupMaxTimeMS);
    }

    /**
     * Get the current timer value in nanoseconds and use it as the timer for waiting.
     *
     * @return the current value of the nanosecond timer
     */
    private static final long getCurrentTimerValue_nano() {
        // nanoTime has no fixed origin. Only differences between two readings mean anything, so
        // the value traced here is arbitrary.
        long n = System.nanoTime();

        if (logger.isTraceEnabled()) {
            logger.trace("init checkpoint timer (nanosecs): " + Convert.formatElapsedTime(Convert.toMillis(n)));
        }

        return n;
    }

    /**
     * The last Checkpoint position seen is returned to the caller,
     * whether or not the checkpoint is considered ready.
     *
     * @return the position of the checkpoint to use.
     */
    public synchronized GGTranID getCurrentCheckpoint() {
        return this.currentCheckpoint;
    }

    /**
     * Reset the current op count to zero, along with the timer and ready state.
     */
    public final synchronized void resetPendingOpGroup() {
        // Clears the count, timer and activity baseline before the ready flag, so the trace in
        // setReadyToCheckpoint shows the cleared values.
        pendingOps = 0;
        resetElapsedTime();
        activityMonitor.reset();
        setReadyToCheckpoint(false);
    }

    /**
     * @return the number of pending operations in an atomic approach.
     */
    public synchronized int getPendingOpGroupCount() {
        return pendingOps;
    }

    /**
     * @return Compute the total elapsed time using current time MINUS prior detected time.
     */
    private long getElapsedTimeMS() {
        // Measured with nanoTime differences, so changes to the wall clock do not affect elapsed
        // time.
        return Convert.toMillis(System.nanoTime() - timeAtLastPoll_nano);
    }

    /**
     * By resetting the elapsed time, this changes the time at last poll.
     */
    private void resetElapsedTime() {
        this.timeAtLastPoll_nano = getCurrentTimerValue_nano();
    }

    /**
     * @return the timer elapsed time as a formatted string
     */
    private String getElapsedTimeStr() {
        return Convert.formatElapsedTime(this.getElapsedTimeMS());
    }

    /**
     * @return whether this object determined the checkpoint is ready or not
     */
    synchronized private boolean isReadyToCheckpoint() {
        return this.readyToCheckpoint;
    }

    /**
     * Sets the readyToCheckpoint value
     * @param ready - Ready to checkpoint or not
     */
    synchronized private void setReadyToCheckpoint(boolean ready) {
        readyToCheckpoint = ready;
        if (logger.isTraceEnabled()) {
            logger.trace("setting readyToCheckpoint=" + readyToCheckpoint + ", pending mark=" + currentCheckpoint + ", based on elapsed time=" + this.getElapsedTimeStr() + ", "
                    + "opCount=" + pendingOps + " (of max=" + opGroupMaxSize + ") activity? " + activityMonitor.hasActivity());
        }
    }

    /**
     * Records the given position as the current checkpoint candidate and
     * checks whether the checkpoint is ready.
     *
     * @param id TrailFile GGTranID to mark
     * @return true is system is ready for checkpoint, else false if not
     */
    public synchronized boolean updateCheckpointReadyStatus(GGTranID id) {
        // Every call adds one pending op and moves the candidate position, even when the same ID
        // is repeated.
        pendingOps++;
        this.currentCheckpoint = id;

        if (logger.isTraceEnabled()) {
            logger.trace("recording current SeqNo/RBA for future checkpoint: seqNo=" + id.getSeqNo() + ", RBA=" + id.getRBA()
                    + ", pendingOps=" + pendingOps + " of max=" + opGroupMaxSize + ", elapsedTime=" + this.getElapsedTimeStr());
        }

        return this.updateCheckpointReadyStatus();
    }

    /**
     * Synch method that records the current position where
     * the group has been applied successfully.
     *
     * @param seqNo - sequence number from trail file
     * @param rba - RBA from trail file
     */
    public synchronized void setCurrGrpChkpt(long seqNo, long rba) {
        // Built through getID, so rolling positions apply.
        this.currGrpChkpt = GGTranID.getID(seqNo, rba);
    }

    /**
     * Get the most recently sync'ed marker for the successful group operation.
     *
     * @return trail file returns GGTransctional ID that has been confirmed as applied successfully
     */
    public synchronized GGTranID getCurrentGroupCheckpoint() {
        return this.currGrpChkpt;
    }

    /**
     * Marks the checkpoint as ready when the operation count or the idle
     * elapsed time reaches its maximum.
     *
     * @return true if ready to checkpoint
     */
    public synchronized boolean updateCheckpointReadyStatus() {
        // Readiness is sticky. Neither branch below sets it to false; only resetPendingOpGroup()
        // clears it.
        boolean wasReady = this.isReadyToCheckpoint();

        // With a max of 100, the 100th call since the last reset makes the group ready.
        if (opGroupMaxSize > 0 && pendingOps >= opGroupMaxSize) {
            setReadyToCheckpoint(true);
        } else if (opGroupMaxTimeMS > 0 && activityMonitor.hasNoActivity() && this.getElapsedTimeMS() > opGroupMaxTimeMS) {
            setReadyToCheckpoint(true);
        }
        boolean ready = this.isReadyToCheckpoint();

        if (logger.isDebugEnabled()) {
            logger.debug("now ready to checkpoint? " + ready + " (was ready? " + wasReady + "): {" + this + "}");
        }

        return ready;
    }
}

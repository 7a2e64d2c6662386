/*
 * Collects counters and nanosecond timings as a data source receives and forwards operations, and
 * renders them as a multi-line status report. The counters are AtomicLongs, so any thread can bump
 * them without a lock; only the clock fields and the report itself are synchronized. start() fixes
 * the beginning of the reporting window and update() moves its end, so each report covers start to
 * the last update rather than to the moment it is built. The gap between operations received and
 * operations sent can add a warning line.
 */
package com.pelvofen.atg.datasource;

import com.pelvofen.atg.util.Convert;

import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Counters and timings of a data source, for its status report: operations and transactions
 * received from the source and sent to the handlers, table metadata received, and the time spent
 * processing, waiting and generating sequence ids.
 */
public class DataSourceStats {

    private static final Logger logger = LoggerFactory.getLogger(DataSourceStats.class);

    /** When set, no status report is scheduled (see {@code AbstractDataSource.Reporter}). */
    public static boolean disableStatusReport = false;

    private final AbstractDataSource dataSource;
    private final String reportSchedule;

    /**
     * Zero means not started: start() tests for it, and getStatus prints "(not started)" instead
     * of a date.
     */
    private long startTime = 0;
    /**
     * This is the end of the reporting window. Without an update() call between reports, the
     * elapsed time and the rates stay frozen at the previous update.
     */
    private long lastUpdate = 0;
    private boolean ignoreWarnings = false;

    /**
     * getStatus compares the received and sent counts, and any difference produces the
     * pending-operations warning.
     */
    private final AtomicLong opRecv = new AtomicLong();
    private final AtomicLong opSent = new AtomicLong();
    private final AtomicLong txRecv = new AtomicLong();
    private final AtomicLong txSent = new AtomicLong();
    /**
     * These count operations by their transaction-position indicator (begin, middle, end or
     * whole).
     */
    private final AtomicLong opBegin = new AtomicLong();
    private final AtomicLong opMiddle = new AtomicLong();
    private final AtomicLong opEnd = new AtomicLong();
    private final AtomicLong opWhole = new AtomicLong();
    private final AtomicLong tablesRecv = new AtomicLong();
    private final AtomicLong columnsRecv = new AtomicLong();

    /**
     * Each total is fed only by its matching addTo... method, and getStatus formats it with
     * Convert.formatElapsedTimeNano.
     */
    private final AtomicLong processingNano = new AtomicLong();
    private final AtomicLong metadataNano = new AtomicLong();
    private final AtomicLong waitingNano = new AtomicLong();
    private final AtomicLong seqIdNano = new AtomicLong();

    public DataSourceStats(DataSourceConfig conf, AbstractDataSource ds) {
        this.dataSource = ds;
        this.reportSchedule = conf.getReportSchedule();
    }

    /** Starts the clock on the first call; later calls leave it running. */
    public synchronized void start() {
        // The zero test makes repeated calls harmless. Setting lastUpdate here too gives a report
        // made straight after start a zero-length window instead of one running back to the epoch.
        if (startTime == 0) {
            startTime = System.currentTimeMillis();
            lastUpdate = startTime;
        }
    }

    /** Marks the time of the report being made. */
    public synchronized void update() {
        lastUpdate = System.currentTimeMillis();
    }

    /**
     * When set, getStatus leaves out the received-but-not-sent warning line and skips its debug
     * log.
     */
    public void ignoreStatsWarnings(boolean b) {
        ignoreWarnings = b;
    }

    public void opRecv()   { opRecv.incrementAndGet(); }
    public void opSent()   { opSent.incrementAndGet(); }
    public void txRecv()   { txRecv.incrementAndGet(); }
    public void txSent()   { txSent.incrementAndGet(); }
    public void opBegin()  { opBegin.incrementAndGet(); }
    public void opMiddle() { opMiddle.incrementAndGet(); }
    public void opEnd()    { opEnd.incrementAndGet(); }
    public void opWhole()  { opWhole.incrementAndGet(); }

    public long getOpRecv() { return opRecv.get(); }
    public long getOpSent() { return opSent.get(); }

    /**
     * Each call adds one table and its column count. For example, two tables of 4 and 6 columns
     * report tables=2, columns=10.
     */
    public void tableMetaDataReceived(int numColumns) {
        tablesRecv.incrementAndGet();
        columnsRecv.addAndGet(numColumns);
    }

    /** Each {@code addTo...} adds the time since the given {@link System#nanoTime()} reading. */
    public void addToProcessingTimeNano(long startNano) {
        // startNano must be a System.nanoTime() reading, because only differences between nanoTime
        // values are meaningful. A reading taken 2,000,000 ns earlier adds 2 ms.
        processingNano.addAndGet(System.nanoTime() - startNano);
    }

    public void addToMetadataProcessingTimeNano(long startNano) {
        metadataNano.addAndGet(System.nanoTime() - startNano);
    }

    public void addToWaitingTimeNano(long startNano) {
        waitingNano.addAndGet(System.nanoTime() - startNano);
    }

    public void addToSeqIdGeneration(long startNano) {
        seqIdNano.addAndGet(System.nanoTime() - startNano);
    }

    public String getMemoryStatus() {
        Runtime rt = Runtime.getRuntime();
        // Integer division truncates each figure to whole MiB, so 1,572,864 bytes reports as 1MB.
        long mb = 1024 * 1024;
        return String.format("max=%dMB, total=%dMB, free=%dMB, used=%dMB",
                rt.maxMemory() / mb, rt.totalMemory() / mb, rt.freeMemory() / mb,
                (rt.totalMemory() - rt.freeMemory()) / mb);
    }

    /** @return the report: counters, rates and timings since {@link #start()} */
    public synchronized String getStatus() {
        // The floor of 1 ms keeps the divisor nonzero before start or right after it. For example,
        // started with an update 2500 ms later, secs is 2.5, and 10 received operations show as
        // 4.0 ops/sec.
        long elapsed = Math.max(1, lastUpdate - startTime);
        double secs = elapsed / 1000.0;
        String eol = System.getProperty("line.separator");
        StringBuilder sb = new StringBuilder();
        sb.append("Data source: ").append(dataSource.getName())
          .append(" (report every ").append(reportSchedule).append(")").append(eol)
          .append("  started: ").append(startTime == 0 ? "(not started)" : new Date(startTime))
          .append(", elapsed: ").append(Convert.formatElapsedTime(elapsed)).append(eol)
          .append(String.format("  operations: received=%d, sent=%d (%.1f ops/sec)",
                  opRecv.get(), opSent.get(), opRecv.get() / secs)).append(eol)
          .append(String.format("  transactions: received=%d, sent=%d (%.1f tx/sec)",
                  txRecv.get(), txSent.get(), txRecv.get() / secs)).append(eol)
          .append(String.format("  tx indicators: begin=%d, middle=%d, end=%d, whole=%d",
                  opBegin.get(), opMiddle.get(), opEnd.get(), opWhole.get())).append(eol)
          .append(String.format("  metadata: tables=%d, columns=%d", tablesRecv.get(), columnsRecv.get())).append(eol)
          .append("  time processing: ").append(Convert.formatElapsedTimeNano(processingNano.get()))
          .append(", metadata: ").append(Convert.formatElapsedTimeNano(metadataNano.get()))
          .append(", waiting: ").append(Convert.formatElapsedTimeNano(waitingNano.get()))
          .append(", id generation: ").append(Convert.formatElapsedTimeNano(seqIdNano.get())).append(eol);
        // For example, 12 received and 9 sent give "3 operation(s) received but not (yet) sent".
        // The line is also logged at debug level.
        if (!ignoreWarnings && opRecv.get() != opSent.get()) {
            String w = "  warning: " + (opRecv.get() - opSent.get()) + " operation(s) received but not (yet) sent";
            logger.debug(w);
            sb.append(w).append(eol);
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        // Only the main counters and the warning flag are shown here; the timings appear only in
        // getStatus.
        return "DataSourceStats[opRecv=" + opRecv + ", opSent=" + opSent + ", txRecv=" + txRecv
                + ", txSent=" + txSent + ", ignoreWarnings=" + ignoreWarnings + "]";
    }
}

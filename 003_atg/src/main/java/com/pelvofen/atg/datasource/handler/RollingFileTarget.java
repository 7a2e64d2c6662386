package com.pelvofen.atg.datasource.handler;

import com.pelvofen.atg.util.ErrorReporter;
import com.pelvofen.atg.util.FileSizeRolloverStrategy;
import com.pelvofen.atg.util.RollingWriter;
import com.pelvofen.atg.util.RolloverStrategy;
import com.pelvofen.atg.util.TimeIntervalRolloverStrategy;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class implements FileTarget using a RollingWriter and rollover
 * strategies to support rolling files.
 */
public class RollingFileTarget extends FileTarget {

    /**
     * Logger for this class
     */
    private static final Logger logger = LoggerFactory.getLogger(RollingFileTarget.class);

    private PrintWriter writer = null;

    private RollingWriter rollingWriter = null;

    private long rolloverSize = -1;
    private long rolloverTime = -1;
    private long rolloverCheckInterval = -1;
    private FileOutputHandler handler;

    /**
     * Sole constructor.
     *
     * @param fileName
     *            the name of the output file.
     */
    public RollingFileTarget(String fileName) {
        super(fileName);
    }

    @Override
    public boolean deliver() {
        return flushAndRoll();
    }

    /**
     * Check to see if the file needs to roll. If the file rolls over, the handler
     * writes a footer, then the target flushes the old file and rolls over to
     * the new file.
     *
     * @return true if deliver complete, false if not.
     */
    public boolean flushAndRoll() {
        boolean deliveryComplete = false;

        // rollingWriter exists only after getWriter() has been called. Calling this method before
        // that point fails with a NullPointerException.
        boolean isTimeToRoll = rollingWriter.doRolloverCheck();

        if (isTimeToRoll) {
            // write the footer before notifying the writer to roll
            // the file.
            handler.generateFooter(true);

            // The footer must land in the old file, so it is written before the roll. If writing
            // it failed, no roll is done, the old file stays current and delivery reports failure.
            boolean err = hasError();
            if (err) {
                logger.trace("Error writing to rolling file, handler=" + this.handler.getName() + ", " + this + "");
                return false;
            }

            // flush and roll the file
            deliveryComplete = rollingWriter.doRollover();

            if (logger.isTraceEnabled()) {
                logger.trace("flushed old file, err=" + err + "; do rollover complete? " + deliveryComplete);
            }

            deliveryComplete = deliveryComplete && !err;
        } else {
            // if not rolling the file then the last write to the file was a
            // success
            deliveryComplete = true;
        }

        return deliveryComplete;
    }

    /**
     * Get the PrintWriter to write the records out to file.
     *
     * @return a PrintWriter to write to the file.
     */
    public PrintWriter getWriter() {
        if (writer == null) {
            // This check runs only when assertions are enabled. Without them, the null check on
            // writer is the only guard.
            assert rollingWriter == null : "Rolling writer can only be initialized once.";

            // Strategies are built from the settings present on first use. Later setter calls do
            // not change the running writer.
            List<RolloverStrategy> strategy = getRolloverStrategy();

            ErrorReporter errReporter = new ErrorReporter() {

                public void error(String description, Exception t, boolean printExceptionType) {
                    // Write errors are only logged here and never thrown to the caller.
                    logger.warn(description + " -- " + t.getLocalizedMessage() + ((printExceptionType) ? "("+t.getClass().getName()+")" : ""), t);
                }
            };

            rollingWriter = new RollingWriter(getFilename(), strategy, errReporter);

            writer = new PrintWriter(rollingWriter);
        }
        return writer;
    }

    @Override
    public void close() {
        // writer is non-null only after getWriter() has run.
        writer.flush();
        writer.close();
    }

    public long getRolloverSize() {
        return rolloverSize;
    }

    public void setRolloverSize(long rolloverSize) {
        this.rolloverSize = rolloverSize;
    }

    public long getRolloverTime() {
        return rolloverTime;
    }

    public void setRolloverTime(long rolloverTime) {
        this.rolloverTime = rolloverTime;
    }

    public long getRolloverCheck() {
        return rolloverCheckInterval;
    }

    public void setRolloverCheck(long rolloverCheckInterval) {
        this.rolloverCheckInterval = rolloverCheckInterval;
    }

    public List<RolloverStrategy> getRolloverStrategy() {
        RolloverStrategy s = null;
        List<RolloverStrategy> sList = new ArrayList<RolloverStrategy>();

        long sizeRoll = getRolloverSize();
        long timeRoll = getRolloverTime();
        long checkMilliSecs = getRolloverCheck();

        // Size and time strategies can both be active, and they share the same check interval. If
        // both settings are zero or less, the list is empty.
        if (sizeRoll > 0) {
            s = new FileSizeRolloverStrategy(sizeRoll);
            s.setCheckInterval(checkMilliSecs);
            sList.add(s);
        }

        if (timeRoll > 0) {
            s = new TimeIntervalRolloverStrategy(timeRoll);
            s.setCheckInterval(checkMilliSecs);
            sList.add(s);
        }

        return sList;
    }

    public void setHandler(FileOutputHandler h) {
        this.handler = h;
    }
}

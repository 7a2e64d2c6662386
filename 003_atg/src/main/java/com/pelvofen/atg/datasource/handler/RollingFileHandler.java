package com.pelvofen.atg.datasource.handler;

import com.pelvofen.atg.datasource.DsConfiguration;
import com.pelvofen.atg.datasource.format.FormattedTarget;
import com.pelvofen.atg.datasource.meta.DsMetaData;
import com.pelvofen.atg.util.Convert;
import com.pelvofen.atg.util.InstanceCounter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * RollingFileHandler implements rolling file output. It extends file
 * output and uses a target object that wraps a RollingWriter.
 *
 * Settings supported: rollover size - size of a file at which it rolls over;
 * rollover time - time interval after which the file rolls over;
 * rollover check - interval in milliseconds between rollover checks.
 */
public class RollingFileHandler extends FileOutputHandler {
    /**
     * Logger for writing log msgs, traces and errors.
     */
    private static final Logger logger = LoggerFactory.getLogger(RollingFileHandler.class);

    /**
     * Static counter for the number of RollingFileHandler instances in this jvm.
     */
    private static final InstanceCounter counter = new InstanceCounter(RollingFileHandler.class);

    /**
     * -1 marks a setting as unset. The target adds no rollover strategy for values of zero or
     * less.
     */
    private long rolloverSize = -1;
    private long rolloverTime = -1;
    private String rolloverTimeStr = "";
    private long rolloverCheckInterval = -1;

    private RollingFileTarget target;

    public RollingFileHandler() {
        /* increment and retrieve the current instance ID */
        counter.increment();

        // since we have a rolling writer, we print headers and footers every
        // time the file rolls over
        super.setUseFooters(HeadersAndFooters.RUNNING);
        super.setUseHeaders(HeadersAndFooters.RUNNING);

        if (logger.isTraceEnabled()) {
            logger.trace(counter.toString());
        }
    }

    @Override
    public FormattedTarget getTarget() {
        // The target is built once, on first use, and the rollover settings are copied into it
        // only then. Setter calls made after that point never reach it. init() triggers this
        // through getDescription().
        if (target == null) {
            target = new RollingFileTarget(getFile());
            target.setRolloverCheck(rolloverCheckInterval);
            target.setRolloverSize(rolloverSize);
            target.setRolloverTime(rolloverTime);
            target.setHandler(this);
        }
        return target;
    }

    @Override
    public String getDescription() {
        return "Rolling file output to '" + this.getTarget() + "'. " + super.getDescription();
    }

    public void init(DsConfiguration conf, DsMetaData metaData) {
        super.init(conf, metaData);
        // These are set after super.init() so they override whatever it configured. The target
        // writes a footer on every roll, and a header follows in the new file.
        getFormat().setUseFooter(true);
        getFormat().setUseHeader(true);
        logger.trace("init: " + this.getDescription());
    }

    public long getRolloverSize() {
        return rolloverSize;
    }

    /**
     * Set the file rollover size.
     *
     * @param fileSize
     *            the rollover size specification, converted to bytes.
     */
    public void setRolloverSize(String fileSize) {
        rolloverSize = Convert.parseFileSize(fileSize);
        // A value of zero or less means no size-based rollover. Such a value also fails the next
        // check, so both warnings are logged.
        if (rolloverSize <= 0) {
            logger.warn("File rolloversize not set, file will never rollover based on file size.");
        }
        if (rolloverSize < 512) {
            logger.warn("File rollover size is less than 512 bytes (rollover size=" + rolloverSize + " bytes)");
        }
        logger.info("Rollover size configuration of [" + fileSize + "] converted to [" + rolloverSize + "] bytes.");
    }

    /**
     * Get the file rollover time interval, if configured.
     *
     * @return the rollover interval in milliseconds, if the file rollover policy
     *         is by time, or -1 if file rollover strategy is based on size only.
     */
    public long getRolloverTime() {
        return rolloverTime;
    }

    public void setRolloverTime(String timeSpec) {
        rolloverTimeStr = timeSpec;
        // The result is in milliseconds and is only passed on to the target if set before the
        // target is created.
        this.rolloverTime = Convert.parseTime(rolloverTimeStr);
        logger.info("Rollover time configuration of [" + timeSpec + "] converted to [" + rolloverTime + "] milliseconds.");
    }

    public long getRolloverCheck() {
        return this.rolloverCheckInterval;
    }

    public void setRolloverCheck(long ms) {
        this.rolloverCheckInterval = ms;
    }

    public void destroy() {
        logger.trace("destroy RollingFile handler + " + counter + ", target:  " + this.getTarget());
        super.destroy();
        // The instance count is decremented only after the parent has released its resources.
        counter.decrement();
    }
}

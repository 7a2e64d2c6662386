package com.pelvofen.atg.datasource.handler;

import com.pelvofen.atg.datasource.DsConfiguration;
import com.pelvofen.atg.datasource.format.FormattedTarget;
import com.pelvofen.atg.datasource.meta.DsMetaData;
import com.pelvofen.atg.util.ConfigException;
import com.pelvofen.atg.util.InstanceCounter;

import java.io.PrintWriter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A handler that writes formatted output to a file or to a given
 * {@link PrintWriter}.
 */
public class FileOutputHandler extends FormattedOutputHandler {
    private static final Logger logger = LoggerFactory.getLogger(FileOutputHandler.class);

    /**
     * Counts live instances. Every constructor increments it and destroy() decrements it.
     */
    private static final InstanceCounter counter = new InstanceCounter(FileOutputHandler.class);

    private FileTarget target;
    private String initialFileName;
    private PrintWriter output;

    private boolean append = false;

    public FileOutputHandler() {
        super();
        counter.increment();
        if (logger.isTraceEnabled())
            logger.trace(counter.toString());
    }

    /**
     * Different from FileOutputHandler(String fname) because the ability of the
     * handler to alter the format (append, overwrite) will not work in this
     * case.
     * 
     * @param out
     */
    public FileOutputHandler(PrintWriter out) {
        super();
        counter.increment();
        // A PrintWriter given here is used as is, so the append setting never applies to it.
        output = out;
        if (logger.isTraceEnabled())
            logger.trace(counter + ", printWriter=" + output);
    }

    public FileOutputHandler(String fname) {
        super();
        counter.increment();
        initialFileName = fname;
        if (logger.isTraceEnabled())
            logger.trace(counter + ", fileName=" + fname);
    }

    /**
     * Init the file handler
     */
    @Override
    public void init(DsConfiguration conf, DsMetaData metaData) {
        super.init(conf, metaData);
        logger.trace("init: " + getDescription());
    }

    /**
     * Set the fully qualified filename into which entries should be output
     * 
     * @param fname
     */
    public final synchronized void setFile(String fname) {
        logger.debug("setting output file to: " + fname);
        initialFileName = fname;
        // Drops a PrintWriter given to the constructor, so that getTarget() opens the named file
        // instead. This only has an effect before getTarget() first creates the target.
        if (output != null) {
            logger.info("Overridding default output stream with file: " + fname);
            output = null;
        }
    }

    /**
     * Set the output file to append instead of overwrite output.
     * 
     * @param doAppend
     */
    public void setAppend(boolean doAppend) {
        logger.debug("setting handler to append: " + doAppend);
        this.append = doAppend;
    }

    /**
     * Look for and set the name of the output file. If not specified, an
     * exception is thrown
     * 
     * @return name of the file
     */
    protected String getFile() {
        // A name set explicitly takes priority over the configured one. The configured name is
        // cached after its first lookup.
        if (this.initialFileName == null) {
            this.initialFileName = getConfig().getOutputFilename();
            if (initialFileName == null) {
                throw new ConfigException("Initial output filename not specified for file output handler.");
            }

        }

        return this.initialFileName;
    }

    /**
     * @return the {@link FileTarget} writing to the given output stream or
     *         file, created on first use
     */
    @Override
    public FormattedTarget getTarget() {
        // The target is built once. Later setFile() or setAppend() calls do not change it, and a
        // given PrintWriter takes priority over a file name.
        if (target == null) {
            if (output != null)
                logger.warn("Unable to set 'append' to an output stream that is already created.");

            target = (output != null) ? new FileTarget(output) : new FileTarget(getFile(), append);
        }
        return this.target;
    }

    /** {@inheritDoc} */
    @Override
    public String getDescription() {
        // target prints as "null" until getTarget() has been called.
        String msg = "File output, name='%s' (%d) to target='" + target + "',  using format: '%s' formatting one %s at a time.";

        String fmtInfo = "Formatter (unset)";
        String fmtMode = "record (the default)";

        if (getFormat() != null) {
            fmtInfo = getFormat().getDescription();
            fmtMode = (getFormat().isOperationMode()) ? "Operation" : "Transaction";
        }

        String s = String.format(msg, getName(), count, fmtInfo, fmtMode);

        return s;
    }

    /** {@inheritDoc} */
    @Override
    public String reportStatus() {
        return super.reportStatus();
    }

    /**
     * Enable or disable printing a header in the file
     * 
     * @param b
     *            must be 'true' or 'false', no arguments; e.g. {@code
     * setUseHeader(true);}
     */
    public final void setUseHeader(boolean b) {
        // getFormat() is dereferenced directly, so a formatter must already be set or this throws
        // NullPointerException.
        getFormat().setUseHeader(b);
    }

    /**
     * Enable or disable printing a footer in the file
     * 
     * @param b
     *            must be 'true' or 'false', no arguments; e.g. {@code
     * setUseFooter(true);}
     */
    public final void setUseFooter(boolean b) {
        getFormat().setUseFooter(b);
    }

    @Override
    public void destroy() {
        logger.trace("destroy FileOutputHandler + " + counter + ", target:  " + target);
        super.destroy();
        // The counter drops only after the superclass destroy() returns, so it is left unchanged
        // if that call throws.
        counter.decrement();
    }
}

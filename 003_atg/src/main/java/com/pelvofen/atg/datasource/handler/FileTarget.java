package com.pelvofen.atg.datasource.handler;

import com.pelvofen.atg.datasource.format.FormattedTarget;
import com.pelvofen.atg.util.ConfigException;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A {@link FormattedTarget} that handles file output. It can be subclassed to
 * provide more customized output
 */

public class FileTarget implements FormattedTarget {
    private static final Logger logger = LoggerFactory.getLogger(FileTarget.class);

    private boolean appendToFile = false;

    private File outFile = null;

    private String fname = null;

    /**
     * Opened lazily by getWriter() unless a PrintWriter is passed to the constructor.
     */
    private PrintWriter writer = null;

    /**
     * Create a file target without an output file; one must be set with
     * {@link #setFilename(String)} before writing.
     */
    public FileTarget() {
        super();

    }

    /**
     * Create a file target that will create or overwrite a file with the
     * given name
     * 
     * @param f
     *            - output filename
     */
    public FileTarget(String f) {
        this(f, false);

    }

    public FileTarget(String f, boolean append) {
        super();
        this.fname = f;
        this.appendToFile = append;
        logger.info("Creating a file target (append=" + this.appendToFile + "), output filename : " + f);
        // A null name leaves outFile null. getWriter() then throws ConfigException until
        // setFilename() is called.
        if (fname != null)
            this.outFile = new File(fname);
    }

    /**
     * Create a file target that writes to the given PrintWriter.
     * 
     * @param out
     */
    protected FileTarget(PrintWriter out) {
        super();
        if (out == null)
            throw new ConfigException("Unable to create output stream, PrintWriter is null.");

        this.writer = out;
    }

    /**
     * Check if an {@link IOException} (or any other exception) occurred when
     * writing to the {@link PrintWriter}.
     * 
     * @return 'true' if an error has occurred and 'false' if all's well.
     */
    protected boolean hasError() {
        boolean error = getWriter().checkError();
        return error;
    }

    /**
     * Returns true on error, the opposite of deliver(). checkError() also flushes the writer.
     */
    public boolean flush() {
        return hasError();
    }

    /**
     * Push formatted data to the target
     */
    @Override
    public boolean deliver() {
        // checkError() flushes the buffered text to the file. true means no write has failed so
        // far.
        boolean ok = !getWriter().checkError();
        return ok;
    }

    /**
     * Change the behavior of the file target to append or overwrite existing
     * files. Note that this call has no effect if the target-output stream has
     * already been created/opened.
     */
    public void setAppend(boolean doAppend) {
        logger.debug("filetarget, setting append: (was: " + this.appendToFile + "): " + doAppend);
        this.appendToFile = doAppend;
    }

    public boolean getAppend() {
        logger.debug("filetarget, getting append: " + this.appendToFile);
        return this.appendToFile;
    }

    /**
     * Return the PrintWriter for the output file, opening it on first use.
     * 
     * @return PrintWriter for the file
     */
    @Override
    public PrintWriter getWriter() {
        if (writer == null) {
            if (outFile == null)
                throw new ConfigException("Output filename not specified.");

            // The append flag is read only here, when the file is opened. Later setAppend() calls
            // have no effect on an open file.
            writer = initWriter(outFile, getAppend());
        }
        return writer;
    }

    @Override
    public void close() {
        // Does nothing when the file was never opened, and never opens it.
        if (writer != null)
            writer.close();
    }

    /**
     * Set the filename for the file to write output
     * 
     * @param f
     */
    public synchronized void setFilename(String f) {
        // A null name makes new File() throw NullPointerException. A writer that is already open
        // keeps writing to the old file.
        this.fname = f;
        this.outFile = new File(fname);
    }

    /**
     * Get the filename of the file this target is writing data to
     * 
     * @return the filename
     */
    public synchronized String getFilename() {
        return this.fname;
    }

    public synchronized File getFile() {
        return this.outFile;
    }

    @Override
    public String toString() {
        // Reports the file if there is one, otherwise the writer, otherwise "null".
        return (outFile != null) ? outFile.toString() : (writer != null) ? writer.toString() : "null";
    }

    private static final PrintWriter initWriter(File f, boolean append) {
        logger.debug("constructing FileHandler to output to file: " + f.getAbsolutePath());
        PrintWriter w = null;
        try {

            if (f.exists()) {
                String msg = ((append) ? "Appending to" : "Overwriting") + " existing output file (size=" + f.length() + "): " + f.getAbsolutePath();
                logger.info(msg);
            } else {
                logger.info("Creating output file: " + f.getAbsolutePath());
            }
            // append = false truncates an existing file. FileWriter uses the platform default
            // charset and does not create missing parent directories. A missing directory raises
            // an IOException, which is reported below with the absolute path.
            w = new PrintWriter(new BufferedWriter(new FileWriter(f, append)));

            return w;
        } catch (IOException e) {
            throw new ConfigException("Can't open output file (" + e.getLocalizedMessage() + "): \"" + f.getAbsolutePath() + "\"", e);
        }
    }

}

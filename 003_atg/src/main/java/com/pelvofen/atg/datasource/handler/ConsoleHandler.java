/*
 * Sends formatted handler output to a Writer, an output stream such as standard output or error,
 * or an slf4j logger, chosen by the constructor and fixed in a final target that getTarget
 * returns. The event callbacks count operations, commits and rollbacks and otherwise pass straight
 * to the formatted-output base class. A target's deliver pushes out what was written: the stream
 * target flushes and reports the writer's error flag, while the logger target logs the accumulated
 * text and then clears it. The stream target closes its writer only when the handler's isCloseable
 * allows, which the no-argument constructor and the nested variants turn off.
 */
package com.pelvofen.atg.datasource.handler;

import com.pelvofen.atg.datasource.DsConfiguration;
import com.pelvofen.atg.datasource.DsEvent;
import com.pelvofen.atg.datasource.DsOperation;
import com.pelvofen.atg.datasource.DsTransaction;
import com.pelvofen.atg.datasource.GGDataSource;
import com.pelvofen.atg.datasource.format.FormattedTarget;
import com.pelvofen.atg.datasource.meta.DsMetaData;

import java.io.BufferedWriter;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * As an example, ConsoleHandler dumps all operation-related events to the
 * System.out console as a primary goal. In addition, ConsoleHandler has a
 * second option that dumps all the operation-related events to the console log.
 * Extending {@link FormattedOutputHandler}, it demonstrates how a formatter can
 * be plugged into the framework.
 */

public class ConsoleHandler extends FormattedOutputHandler {
    private static final Logger logger = LoggerFactory.getLogger(ConsoleHandler.class);

    /**
     * Incremented in operationAdded before delegating, so an operation is counted even if the
     * superclass call then throws; reportStatus shows it together with numTx.
     */
    private int numOps = 0;
    private int numTx = 0;
    private int numTxRollback = 0;

    /**
     * Fixed at construction: a ConsoleTarget for the stream and Writer constructors, or whatever
     * the protected constructor receives, such as a LogTarget.
     */
    private final FormattedTarget target;

    /**
     * Read through isCloseable by ConsoleTarget.close; only the no-argument constructor clears it,
     * after the chained constructors have already built the target.
     */
    private boolean closeable = true;

    /**
     * Resolves to the OutputStream constructor, so console output is buffered. The shared
     * System.out stream is not closed with the target, because isCloseable() returns false here.
     */
    public ConsoleHandler() {
        this(System.out);
        closeable = false;
    }

    protected ConsoleHandler(FormattedTarget t) {
        target = t;
    }

    /**
     * The writer is wrapped in a BufferedWriter, so text stays buffered until
     * ConsoleTarget.deliver checks the PrintWriter's error state, which flushes it first.
     */
    public ConsoleHandler(Writer out) {
        this.target = new ConsoleTarget(new PrintWriter(new BufferedWriter(out)));
    }

    /**
     * Create a console handler writing to the given output stream.
     * 
     * @param out
     *            stream receiving the formatted output
     */
    public ConsoleHandler(OutputStream out) {
        this(new OutputStreamWriter(out));
    }

    public boolean isCloseable() {
        return closeable;
    }

    /** {@inheritDoc} */
    @Override
    public void init(DsConfiguration conf, DsMetaData metaData) {
        super.init(conf, metaData);
    }

    /** {@inheritDoc} */
    @Override
    public void destroy() {
        super.destroy();
    }

    /** {@inheritDoc} */
    @Override
    public GGDataSource.Status transactionBegin(DsEvent e, DsTransaction tx) {
        return super.transactionBegin(e, tx);
    }

    /** {@inheritDoc} */
    @Override
    public GGDataSource.Status operationAdded(DsEvent e, DsTransaction tx, DsOperation op) {
        numOps++;
        return super.operationAdded(e, tx, op);
    }

    /** {@inheritDoc} */
    @Override
    public GGDataSource.Status transactionCommit(DsEvent e, DsTransaction tx) {
        numTx++;
        return super.transactionCommit(e, tx);
    }

    /** {@inheritDoc} */
    @Override
    public GGDataSource.Status transactionRollback(DsEvent e, DsTransaction tx) {
        numTxRollback++;
        return super.transactionRollback(e, tx);
    }

    /** {@inheritDoc} */
    @Override
    public GGDataSource.Status metaDataChanged(DsEvent e, DsMetaData meta) {
        return super.metaDataChanged(e, meta);
    }

    /** {@inheritDoc} */
    @Override
    public String getDescription() {
        String s = "Logging to console";
        return s;
    }

    /** {@inheritDoc} */
    @Override
    public String reportStatus() {
        // For example, after five operations and two commits this yields "Number of ops: ( 5 ) tx:
        // ( 2 ) ", with a trailing space.
        String s = "Number of ops: ( " + numOps + " ) tx: ( " + numTx + " ) ";
        return s;
    }

    /** {@inheritDoc} */
    @Override
    public String toString() {
        return "ConsoleHandler: " + reportStatus();
    }

    /**
     * Non-static so that close can ask the enclosing handler's isCloseable, which the nested
     * stream variants override to keep System.out or System.err open.
     */
    public class ConsoleTarget implements FormattedTarget {
        private PrintWriter writer = null;

        public ConsoleTarget(PrintWriter out) {
            this.writer = out;
        }

        @Override
        public boolean deliver() {
            // PrintWriter.checkError flushes the writer before reading its error flag, so this
            // both pushes buffered text out and reports whether any write has failed so far.
            boolean err = getWriter().checkError();

            return !err;
        }

        @Override
        public PrintWriter getWriter() {
            return writer;
        }

        @Override
        public void close() {
            // The console streams are shared beyond one handler; when isCloseable is false the
            // writer is left open and only a log line is written.
            if (writer != null && isCloseable()) {
                logger.info("Closing output stream, " + getClass().getName());
                writer.close();
            } else {
                logger.info("Not closing output stream, " + getClass().getName());
            }
        }
    }

    /**
     * A simple {@link FormattedTarget} implementation that wraps an slf4j
     * Logger. This can be used to write formatted messages into a log.
     */
    private static final class LogTarget implements FormattedTarget {
        private final Logger log;
        private final int defaultInitialMsgSize = 100;
        /**
         * Formatted text accumulates here; 100 is only the initial capacity and the StringWriter
         * grows as needed.
         */
        private final StringWriter dataBuffer = new StringWriter(defaultInitialMsgSize);
        /**
         * Buffered, so text reaches dataBuffer only when deliver flushes.
         */
        private final PrintWriter writer = new PrintWriter(new BufferedWriter(dataBuffer));
        private StringBuffer currentBuf = null;

        public LogTarget(Logger log) {
            this.log = log;
        }

        @Override
        public boolean deliver() {
            writer.flush();
            // getBuffer returns the StringWriter's live buffer, so clearing it below also empties
            // dataBuffer for the next message.
            currentBuf = dataBuffer.getBuffer();
            String msg = currentBuf.toString();
            // For example, writing "abc" and then delivering logs "msg(3): abc" at info level.
            send(msg);
            // Without this reset each delivery would resend everything written before it.
            currentBuf.setLength(0); // clear buffer
            currentBuf = null;
            boolean ok = true;
            return ok;
        }

        public void send(String txt) {
            log.info("msg(" + txt.length() + "): " + txt);
        }

        @Override
        public PrintWriter getWriter() {
            return writer;
        }

        @Override
        public void close() {
            // The logger is never closed; the message only records that close was called.
            logger.info("Not closing output stream, " + getClass().getName());
        }
    }

    public static class Stdout extends ConsoleHandler {
        public Stdout() {
            // Resolves to the OutputStream constructor, so closeable stays true; the isCloseable
            // override below is what keeps System.out open.
            super(System.out);
        }

        /** {@inheritDoc} */
        @Override
        public String getDescription() {
            return "Logging output to stdout.";
        }

        @Override
        public boolean isCloseable() {
            return false;
        }
    }

    public static class Stderr extends ConsoleHandler {
        public Stderr() {
            super(System.err);
        }

        /** {@inheritDoc} */
        @Override
        public String getDescription() {
            return "Logging output to stderr.";
        }

        /**
         * Keeps System.err open when the target is closed, since ConsoleTarget.close consults this
         * method.
         */
        @Override
        public boolean isCloseable() {
            return false;
        }
    }

    public static class Log extends ConsoleHandler {
        public Log() {
            super(new LogTarget(logger));
        }

        public Log(Logger l) {
            super(new LogTarget(l));
        }

        /** {@inheritDoc} */
        @Override
        public String getDescription() {
            return "Output to logger.";
        }

        /**
         * LogTarget.close never closes anything, so this only makes isCloseable report the same.
         */
        @Override
        public boolean isCloseable() {
            return false;
        }
    }

    /**
     * Returns the same target on every call; the field is final and set by whichever constructor
     * ran.
     */
    @Override
    public FormattedTarget getTarget() {
        return target;
    }
}

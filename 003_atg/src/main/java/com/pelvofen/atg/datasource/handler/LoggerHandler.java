/*
 * Handler that writes one text line per data source event, either to the SLF4J logger or, once a
 * writer has been supplied, to that writer. Each event method calls the superclass first, then
 * logs and returns OK whatever the superclass returned. Operation and commit counters appear in
 * the log text and in reportStatus. A writer, if set, is closed in destroy before super.destroy().
 */
package com.pelvofen.atg.datasource.handler;

import com.pelvofen.atg.datasource.AbstractHandler;
import com.pelvofen.atg.datasource.DsConfiguration;
import com.pelvofen.atg.datasource.DsEvent;
import com.pelvofen.atg.datasource.DsOperation;
import com.pelvofen.atg.datasource.DsTransaction;
import com.pelvofen.atg.datasource.GGDataSource;
import com.pelvofen.atg.datasource.meta.DsMetaData;

import java.io.BufferedWriter;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.logging.Level;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoggerHandler extends AbstractHandler
{

	private final Logger logger = 
		LoggerFactory.getLogger(LoggerHandler.class);
	
    private Level level = Level.INFO;
    /**
     * Null selects the logger as output; any non-null writer takes over every log line until it is
     * set back to null.
     */
    private PrintWriter writer = null;
    private int numOps = 0;
    private int numTx  = 0;

    public LoggerHandler()
    {
        super();
    }

    public LoggerHandler(Writer out)
    {
        // PrintWriter is built without auto-flush over a BufferedWriter, so printed lines may stay
        // buffered until destroy closes the writer.
        this.writer = new PrintWriter(new BufferedWriter(out));
    }

    public LoggerHandler(OutputStream out)
    {
        this(new OutputStreamWriter(out));
    }

    public void init(DsConfiguration conf, DsMetaData metaData) 
    {
        super.init(conf, metaData);
    }

    protected boolean isUsingLogger() {
        return writer==null;
    }

    public void setWriter(PrintWriter out) {
        this.writer = out;
    }

    public void destroy()
    {
        if ( writer != null )
            writer.close();
        super.destroy();
    }

    protected void log(Object obj)
    {
        if (isUsingLogger()) {
    		// Lines always go out at info; a null obj throws NullPointerException on either path.
    		logger.info(obj.toString());
        }
        else {
        	writer.println(obj.toString());
        }
    }

    public void setLogLevel(Level logLevel)
    {
        this.level = logLevel;
    }

    protected Level getLogLevel()
    {
        return level;
    }

    public GGDataSource.Status transactionBegin(DsEvent e, DsTransaction tx) {
        super.transactionBegin(e, tx);
        // numTx counts commits so far, so a transaction's begin and commit lines show the same
        // number, e.g. the first shows #0 at both.
        log("Transaction Begin event occurred: #" + numTx + " ( " + e + " ) " + tx);       
        return GGDataSource.Status.OK;
    }

    public GGDataSource.Status operationAdded(DsEvent e, DsTransaction tx, DsOperation op) 
    {
        super.operationAdded(e, tx, op);
        // Incremented before logging, so the first operation is shown as #1, unlike transactions,
        // which start at #0.
        numOps++;
        log("Operation Added event occurred: xid='" + tx.getTranID() + "', #" + numOps + " ( " + e + " ) " + op);       
        return GGDataSource.Status.OK;
    }

    public GGDataSource.Status transactionCommit(DsEvent e, DsTransaction tx) 
    {
        super.transactionCommit(e, tx);
        log("Transaction Commit event occurred:  #" + numTx + " ( " + e + " ) " + tx);       
        // Incremented only after the commit line is logged; rollbacks never change it.
        numTx++;
        return GGDataSource.Status.OK;
    }
    
    public GGDataSource.Status transactionRollback(DsEvent e, DsTransaction tx) 
    {
        super.transactionRollback(e, tx);
        log("Transaction Rollback event occurred: ( " + e + " ) " + tx);       
        return GGDataSource.Status.OK;
    }

    public GGDataSource.Status metaDataChanged(DsEvent e, DsMetaData meta) 
    { 
        super.metaDataChanged(e, meta);
        log("Metadata Changed  event occurred: ( " + e + " ) " + meta);       
        return GGDataSource.Status.OK;
    }
    
    public String getDescription()
    {
        String s = "Logging output to ";
        if (isUsingLogger()) {
        	s += "Logger " + logger.getName() + " (" + logger.toString() + ")";
        }
        else {
        	s += "output stream";
        }

        return s;
    }

    public String reportStatus()
    {
        String s = "Number of ops: ( " + numOps + " ) tx: ( " + numTx + " ) ";
        return s;
    }

    public String toString() {
        return "LoggerHandler: " + reportStatus();
    }
    
}

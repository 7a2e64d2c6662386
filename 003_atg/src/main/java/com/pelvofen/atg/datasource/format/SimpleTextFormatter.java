/*
 * Writes a plain-text trace of transactions to a PrintWriter. It prints one line per begin and per
 * commit, one line per operation and, unless showColumns turned it off, one indented line per
 * column. The header and footer bracket the output, and the footer also prints the running totals
 * and the schema names, then flushes. formatOpInternal is reached from formatTx when not in
 * operation mode, or from formatOp. So totalOpCount counts operations from both paths, while
 * opFmtCount counts only formatOp calls.
 */
package com.pelvofen.atg.datasource.format;

import com.pelvofen.atg.datasource.DsOperation;
import com.pelvofen.atg.datasource.DsTransaction;
import com.pelvofen.atg.datasource.TxOpMode;
import com.pelvofen.atg.datasource.adapt.Col;
import com.pelvofen.atg.datasource.adapt.Op;
import com.pelvofen.atg.datasource.meta.DsMetaData;
import com.pelvofen.atg.datasource.meta.TableMetaData;
import com.pelvofen.atg.util.Convert;

import java.io.PrintWriter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Simple text formatter.
 */
public class SimpleTextFormatter extends DsFormatterAdapter {
    private final static Logger logger = LoggerFactory.getLogger(SimpleTextFormatter.class);
    /**
     * Per-callback counters: each of formatOp, formatTx, beginTx and endTx adds one to its own
     * field on every call.
     */
    private long opFmtCount = 0;
    private long txFmtCount = 0;
    private long beginTx = 0;
    private long endTx = 0;

    /**
     * Running totals updated in formatOpInternal: every written operation adds one to
     * totalOpCount, and an operation flagged as last in its transaction adds one to
     * totalTxCommitCount.
     */
    private long totalOpCount = 0;
    private long totalTxCommitCount = 0;


    /**
     * Whether or not we should write out the column information for each operation.
     */
    boolean includeColumnsInOutput = true;
    public SimpleTextFormatter() {
        super();
        logger.debug("Create SimpleTextFormatter");
    }

    public SimpleTextFormatter(TxOpMode mode) {
        super(mode);
        logger.debug("Create SimpleTextFormatter, mode="+mode);
    }

    public void showColumns(boolean include) {
        logger.debug("SimpleTextFormatter: showColumns? "+include);
        this.includeColumnsInOutput = include;
    }

    @Override
    public void header(PrintWriter output) {
        if (logger.isDebugEnabled()) logger.debug("header: "+getCount());
        output.write(
                "-- Generating output, mode="+getMode()+", showColumns="+includeColumnsInOutput+", "+getDescription()+"\n");
    }


    /**
     * Builds the summary used by the debug logs and the footer. For example, one transaction of
     * two operations, handled through beginTx, formatTx and endTx with formatOp never called,
     * gives "1 tx (tx's formatted: 1, beginTx=1, endTx=1) 2 ops (op's formatted: 0)".
     */
    private String getCount() {
        String m = String.format("Totals: %d tx (tx's formatted: %d, beginTx=%d, endTx=%d) %d ops (op's formatted: %d).",
                totalTxCommitCount, txFmtCount, beginTx, endTx, totalOpCount, opFmtCount);

        return m;
    }


    @Override
    public void footer(PrintWriter output) {
        if (logger.isDebugEnabled()) logger.debug("footer: "+getCount());
        output.write("-- End of output. "+ getCount()+"\n");
        // The footer reads schema names through getMetaData(), so metadata must be set before it
        // runs.
        output.write("-- Schema list: "+ Convert.listToString(
                getMetaData().getSchemaNames())+"\n");
        output.flush();
    }

    @Override
    public void beginTx(DsTransaction tx, DsMetaData dbMeta, PrintWriter output) {
        beginTx++;
        if (logger.isDebugEnabled()) logger.debug("beginTx: "+getCount());
        output.write("[begin]"+tx+"\n");
    }

    public void formatTx(DsTransaction tx, DsMetaData dbMeta, PrintWriter output) {
        txFmtCount++;
        if (logger.isDebugEnabled()) logger.debug("formatTx: "+getCount());
        for (DsOperation op : tx) {
            // In operation mode the visitor hands each operation to formatOp.
            if (!isOperationMode()) formatOpInternal(tx, op, dbMeta.getTableMetaData(op.getTableName()), output);
        }
    }


    @Override
    public void endTx(DsTransaction tx, DsMetaData dbMeta, PrintWriter output) {
        endTx++;
        if (logger.isDebugEnabled()) logger.debug("endTx: "+getCount());
        output.write(" [committed] "+tx+"\n");
    }


    @Override
    public void formatOp(DsTransaction tx, DsOperation op, TableMetaData tMeta, PrintWriter output) {
        opFmtCount++;
        if (logger.isDebugEnabled()) logger.debug("formatOp: "+getCount());
        formatOpInternal(tx,op,tMeta,output);
    }

    private void formatOpInternal( DsTransaction tx, DsOperation op, TableMetaData tMeta, PrintWriter output) {
        // The committed-transaction total is driven by isLast on an operation, not by endTx calls,
        // so it only rises when a transaction's last operation is formatted.
        if (op.isLast()) {
            totalTxCommitCount++;
        }
        totalOpCount++;
        if (logger.isDebugEnabled()) logger.debug("formatOpInternal: "+op.getTxState()+", "+getCount());
        output.write(" "+op+
                " [totalOps="+tx.getTotalOps()+", buffered="+tx.size()+"]"+
                "\n");
        if (this.includeColumnsInOutput) {
            // Op is built from the operation, its table metadata and the configuration; iterating
            // it yields Col entries, each written as "name (data type): value".
            Op opAdapter = new Op( op, tMeta, getConfig());
            for( Col col: opAdapter) {
                output.write("   "+col.getName()+
                        " ("+col.getDataType()+")"
                        +": "+col+"\n");
            }
        }
    }
}

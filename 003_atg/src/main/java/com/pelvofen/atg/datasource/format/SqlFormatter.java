/*
 * Renders transactions in operation mode as SQL-like text. The header lists the schemas, and each
 * transaction is framed by a comment line, BEGIN TRANSACTION and COMMIT. Each operation is written
 * as its type and full table name, followed by one line per column after-value. beginTx writes the
 * start of a comment line without a newline, and formatTx completes it with the start timestamp
 * and operation count, so beginTx must run before formatTx.
 */
package com.pelvofen.atg.datasource.format;

import com.pelvofen.atg.datasource.DsColumn;
import com.pelvofen.atg.datasource.DsOperation;
import com.pelvofen.atg.datasource.DsTransaction;
import com.pelvofen.atg.datasource.TxOpMode;
import com.pelvofen.atg.datasource.meta.ColumnMetaData;
import com.pelvofen.atg.datasource.meta.DsMetaData;
import com.pelvofen.atg.datasource.meta.TableMetaData;

import java.io.PrintWriter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A SQL formatter
 */
public class SqlFormatter extends DsFormatterAdapter {
    private final static Logger logger = LoggerFactory.getLogger(SqlFormatter.class);
    public SqlFormatter() {
        super(TxOpMode.op);
    }

    @Override
    public void header(PrintWriter output) {
        output.write("-- generic sql format for data source "+EOL);
        for (String s: this.getMetaData().getSchemaNames())
            output.write("--  schema: "+s+EOL);
    }

    @Override
    public void footer(PrintWriter output) {
        output.write("-- end "+EOL);
        output.flush();
    }

    @Override
    public void beginTx(DsTransaction tx, DsMetaData dbMeta, PrintWriter output) {
        output.write("-- begin tx: ");
    }

    @Override
    public void formatTx(DsTransaction tx, DsMetaData dbMeta, PrintWriter output) {
        output.write(" ts='"+tx.getStartTxTimeAsString()+"'"
                +" numOps='"+tx.getSize()+"'"
                +EOL);

        output.write("BEGIN TRANSACTION"+EOL);

    }

    @Override
    public void endTx(DsTransaction tx, DsMetaData dbMeta, PrintWriter output) {
        output.write("COMMIT"+EOL);
        output.write("-- end tx"+EOL);
    }

    public void formatOp(DsTransaction tx, DsOperation op, TableMetaData tMeta, PrintWriter output) {
        String opType = op.getOperationType().toString();

        // This placeholder is kept when tMeta is null, so the operation line is still written and
        // the problem is only logged, not thrown.
        String table = "ERROR_no_TableName";

        if (tMeta == null) {
            String msg = "Table metadata is unset for operation on table: "+op.getTableName();
            logger.error(msg);
        } else {
            table = tMeta.getTableName().getFullName();
        }

        output.write(opType +" "+ table+": ");

        // Columns are matched to metadata by position: the n-th column of the operation takes its
        // name from column metadata index n, counting from 0, so the second column uses
        // getColumnMetaData(1).
        int colNum = 0;
        // Write only the after-values of the columns
        if (tMeta != null) {
            for ( DsColumn col : op.getColumns()) {
                ColumnMetaData cMeta = tMeta.getColumnMetaData(colNum++);
                output.write(cMeta.getColumnName()+" =  "+col.getAfterValue()+EOL);
            }
        }
    }
}

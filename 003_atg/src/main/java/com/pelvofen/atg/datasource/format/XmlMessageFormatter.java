/*
 * Writes each transaction as an XML transaction element, with one operation element per operation
 * and column elements holding before and after values in CDATA sections. In transaction mode
 * formatTx builds the opening tag and every operation in one StringBuilder and prints it once, and
 * endTx closes the element. In operation mode formatTx prints only the opening tag, and formatOp
 * prints each operation. beginTx writes nothing.
 */
package com.pelvofen.atg.datasource.format;

import com.pelvofen.atg.datasource.DsColumn;
import com.pelvofen.atg.datasource.DsConfiguration;
import com.pelvofen.atg.datasource.DsOperation;
import com.pelvofen.atg.datasource.DsTransaction;
import com.pelvofen.atg.datasource.TxOpMode;
import com.pelvofen.atg.datasource.meta.ColumnMetaData;
import com.pelvofen.atg.datasource.meta.DsMetaData;
import com.pelvofen.atg.datasource.meta.TableMetaData;
import com.pelvofen.atg.datasource.meta.TableName;

import java.io.PrintWriter;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class to format an XML Message
 *
 */
public class XmlMessageFormatter extends GenericXmlFormatter {
    private final static Logger logger = LoggerFactory.getLogger(XmlMessageFormatter.class);

    public XmlMessageFormatter() {
        super(TxOpMode.tx);
    }
    public XmlMessageFormatter(TxOpMode mode) { super(mode); }

    @Override
    public void init(DsConfiguration conf, DsMetaData meta) {
        super.init(conf, meta);

    }

    @Override
    public void beginTx(DsTransaction tx, DsMetaData meta, PrintWriter output) {
    }

    @Override
    public void formatTx(DsTransaction tx, DsMetaData dbMeta, PrintWriter output) {
        if (logger.isDebugEnabled()) logger.debug("formatting tx: " + tx.getTranID().getString() + ", ops #" + tx.getSize());

        List<DsOperation> ops = tx.getOperations();
        int numOps = ops.size();
        // With no operations, both positions fall back to the transaction ID text. Otherwise they
        // come from the first and last operations; for example, three operations give the
        // positions of ops[0] and ops[2].
        String startPos = (numOps>0 ? ops.get(0).getPosition() : tx.getTranID().toString());
        String endPos = (numOps >0 ? ops.get(numOps-1).getPosition() : startPos);

        StringBuilder sb = new StringBuilder();

        sb.append("<transaction ts='"+tx.getTimestampAsString()+"'"
                +" numOps='"+numOps+"'"
                +" startPosition='"+startPos+"'"
                +" endPosition='"+endPos+"'>"+ EOL);

        // Table meta data can be shared among various operations of the same type; avoid looking it up all the time.
        TableName prevTable = null;
        TableMetaData tMeta = null;
        for (DsOperation op : tx) {
            TableName currTable = op.getTableName();

            // Use some logic to make sure that we can short-circuit the call to get the MetaData
            tMeta = (currTable.equals(prevTable) ? tMeta : dbMeta.getTableMetaData(currTable) );

            // Check for catastrophic errors...
            if (logger.isTraceEnabled()) {
                logger.trace("tableMetaData table:  " + currTable  + ", tableMeta: "+tMeta);
                // At trace level the cached metadata is checked against a fresh lookup; a mismatch
                // is logged as an error, but processing continues.
                if (tMeta != null && !tMeta.equals(dbMeta.getTableMetaData(currTable))) {
                    logger.error("Metadata has been updated on TABLE: '"+ currTable +
                            "', processing operations in TX:" + tx);
                }
            }
            // Null metadata is only logged; the operation is still formatted, and internalFormatOp
            // then writes its tag with no column elements.
            if (tMeta == null ) {
                logger.error("Metadata is NULL on TABLE: '" + currTable  +
                        "', using dbMetaData:"+ EOL+dbMeta+EOL+" processing operations in TX:" + tx);

            }

            // Now format it... In operation mode the visitor hands each operation to formatOp.
            if (!this.isOperationMode()) internalFormatOp(tx,op,tMeta,sb);

        }
        output.print(sb.toString());

    }

    @Override
    public void endTx(DsTransaction tx, DsMetaData dbMeta, PrintWriter output) {
        output.print("</transaction>");
        output.print(EOL);
    }


    @Override
    public void formatOp(DsTransaction tx, DsOperation op, TableMetaData tMeta, PrintWriter output) {
        if (logger.isDebugEnabled()) logger.debug("formatting op: "+op.getTranID().getString()+", tx="+tx.getTranID().getString()+", ops #"+tx.getSize());
        StringBuilder sb = new StringBuilder();

        internalFormatOp( tx, op, tMeta, sb);
        output.print(sb.toString());
    }

    private void internalFormatOp( DsTransaction tx, DsOperation op, TableMetaData tMeta, StringBuilder sb) {
        // Operation tags get two spaces of indent in transaction mode and none in operation mode.
        String operation_start_tag = (this.isOperationMode() ? "<operation table='" : "  <operation table='");
        String operation_end_tag   = (this.isOperationMode() ? "</operation>"+EOL: "  </operation>"+EOL);

        // numCols is the operation's full column count, even when tMeta is null and no column
        // elements follow.
        sb.append(operation_start_tag).append(op.getTableName().getFullName())
                .append("' type='").append(op.getSqlType())
                .append("' opType='").append(op.getOperationType())
                .append("' txInd='").append(op.getTxState())
                .append("' ts='").append(op.getTimestampAsString())
                .append("' numCols='").append(op.getColumns().size())
                .append("' position='").append(op.getPosition()).append("'>"+EOL);

        int cIndex = 0;
        for ( DsColumn col : op.getColumns()) {
            // Column names and indexes come from the metadata, so null metadata stops the loop
            // before the first column.
            if (tMeta == null) {
                break;
            }
            ColumnMetaData cMeta = tMeta.getColumnMetaData(cIndex++);
            formatColumn(col, cMeta, sb);
        }

        sb.append(operation_end_tag);
    }

    @Override
    protected void formatColumn(DsColumn col, ColumnMetaData meta, StringBuilder sb) {
        // Either image may be null. A column with only an after image gets just an after-value
        // element, and a column with neither is skipped.
        DsColumn before = col.getBefore();
        DsColumn after = col.getAfter();

        // only print the <column> block when there is some data that is present.
        if (before != null || after != null) {


            sb.append("    <column name='").append(meta.getColumnName()).append("'"
            ).append(" index='").append(meta.getIndex()).append("'>" + EOL);
            if (before != null) {
                // A null value becomes an empty element marked isNull='true', which keeps it
                // distinct from an empty string, since that goes into CDATA.
                if (before.isValueNull()) {
                    sb.append("      <before-value isNull='true'/>" + EOL);

                } else {
                    // Values go into CDATA sections; a terminator sequence is split across sections.
                    sb.append("      <before-value><![CDATA[").append(escapeCdata(before.getValue())).
                            append("]]></before-value>" + EOL);
                }
            }
            if (after != null) {
                if (after.isValueNull()) {
                    sb.append("      <after-value isNull='true'/>" + EOL);

                } else {
                    sb.append("      <after-value><![CDATA[").append(escapeCdata(after.getValue())).append("]]></after-value>" + EOL);
                }
            }
            sb.append("    </column>" + EOL);
        }
    }


}

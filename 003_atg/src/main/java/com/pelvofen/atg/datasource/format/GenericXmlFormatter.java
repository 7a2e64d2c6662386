/*
 * Writes transactions as XML. A transaction element carries id, start time, operation count and
 * commit time. Operation elements carry table, type, time and position, and col elements hold
 * before and after values as CDATA. In tx mode, formatTx nests the operations, indented one space,
 * in its own buffer. In op mode, the caller formats each operation through formatOp between
 * formatTx and endTx. The compatibility level and three missing flags decide whether absent values
 * appear; init fills unset flags, so it must run before formatting unless all three setters were
 * called.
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
import com.pelvofen.atg.util.ConfigException;

import java.io.PrintWriter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GenericXmlFormatter extends DsFormatterAdapter {
  private static final Logger logger = LoggerFactory.getLogger(GenericXmlFormatter.class);
  private static final String MSG_INVALID_COMPAT_VERSION = "Invalid compatibility version for message formatter. (Leave unset to use latest version.) Example constraints (incrementing): 11.1, 11.2.1.0.0, 11.2.1, 11.2, 12.1.2, 12.1, (etc.)";
  private Boolean includeMissing = null;
  private Boolean includeMissingBefore = null;
  private Boolean includeMissingAfter = null;
  /**
   * 0 means no level was set; setCompatible stores 1 or 2.
   */
  private int compatible = 0;
  private String compatibleStr = null;
  private final int[] versions = {
      1, 2
  };

  /**
   * Maps exact version strings onto two levels, for example "11.1.1" to 1 and "11.2.1" to 2. Any
   * other string throws ConfigException and leaves the previous level in place. compat must not be
   * null.
   */
  public void setCompatible(String compat) {
    if (compat.equals("11.1") || compat.equals("11.1.1") || compat.equals("11.2.1.0.0")) {
      compatible = 1;
      compatibleStr = compat;
    } else if (compat.equals("11.2") || compat.equals("11.2.1") || compat.equals("11.2.1.0.1")) {
      compatible = 2;
      compatibleStr = compat;
    } else {
      throw new ConfigException(MSG_INVALID_COMPAT_VERSION);
    }
  }

  public String getCompatible() {
    return compatibleStr;
  }

  public int getCompatibleNumber() {
    return compatible;
  }

  public void setMissing(boolean missing) {
    includeMissing = missing;
  }

  /**
   * Unboxes the field, so init or setMissing must have run first.
   */
  public boolean isMissing() {
    return includeMissing;
  }

  public void setMissingBefore(boolean missing) {
    includeMissingBefore = missing;
  }

  public boolean isMissingBefore() {
    return includeMissingBefore;
  }

  public void setMissingAfter(boolean missing) {
    includeMissingAfter = missing;
  }

  public boolean isMissingAfter() {
    return includeMissingAfter;
  }

  public GenericXmlFormatter() {
    super(TxOpMode.op);
  }

  public GenericXmlFormatter(TxOpMode mode) {
    super(mode);
  }

  /**
   * Unset flags get defaults: includeMissing is true only at level 1, and the before and after
   * flags copy it. Example: setCompatible("11.1") plus setMissingAfter(false) gives includeMissing
   * true, before true and after false. With nothing set, all three flags are false.
   */
  @Override
  public void init(DsConfiguration conf, DsMetaData meta) {
    super.init(conf, meta);
    if (includeMissing == null) {
      includeMissing = compatible == 1;
    }
    if (includeMissingBefore == null) {
      includeMissingBefore = includeMissing;
    }
    if (includeMissingAfter == null) {
      includeMissingAfter = includeMissing;
    }
    assert includeMissing != null : "includeMissing";
    assert includeMissingBefore != null : "includeMissingBefore";
    assert includeMissingAfter != null : "includeMissingAfter";
  }

  /**
   * prints the header for this format:
   *
   * <pre>
   * &lt;?xml version='1.0' encoding='UTF-8'?&gt;
   * </pre>
   *
   * @param output
   *          - The PrintWriter to write output on
   */
  @Override
  public void header(PrintWriter output) {
    // Prints nothing when the header is off, as FormatType sets for xml.
    if (useHeader()) {
      output.print("<?xml version='1.0' encoding='UTF-8'?>");
      output.print(EOL);
    }
  }

  /**
   * prints the footer for this format:
   *
   * <pre>
   * &lt;!-- end --&gt;
   * </pre>
   *
   * @param output
   *          - The PrintWriter to write output on
   */
  @Override
  public void footer(final PrintWriter output) {
    if (useFooter()) {
      output.print("<!-- end -->");
      output.print(EOL);
      output.flush();
    }
  }

  /**
   * Nothing is written at begin, because formatTx writes the transaction opening tag and, in
   * transaction mode, every operation.
   */
  public void beginTx(DsTransaction tx, DsMetaData dbMeta, PrintWriter output) {}

  public void formatTx(DsTransaction tx, DsMetaData dbMeta, PrintWriter output) {
    // The transaction, including any nested operations, is built in memory and printed once, so an
    // exception while building prints nothing.
    StringBuilder sb = new StringBuilder();
    sb.append("<transaction tid='").append(tx.getTranID())
      .append("' ts='").append(tx.getStartTxTimeAsString())
      .append("' ops='").append(tx.getSize())
      .append("' commitTs='").append(tx.getTimestampAsString())
      .append("'>").append(EOL);

    TableName prevTable = null;
    TableMetaData tMeta = null;
    for (DsOperation op : tx) {
      final TableName currTable = op.getTableName();
      tMeta = (currTable.equals(prevTable) ? tMeta : dbMeta.getTableMetaData(currTable));

      if (logger.isTraceEnabled()) {
        logger.trace("tableMetaData table:  " + currTable + ", tableMeta: " + tMeta);
        // Under trace logging the metadata is fetched again and compared, and a difference is
        // logged as a change made during the transaction.
        if (tMeta != null && !tMeta.equals(dbMeta.getTableMetaData(currTable))) {
          logger.error("Meta-data has been updated on TABLE: '" + currTable + "', processing operations in TX:" + tx);
        }
      }

      // Null metadata is logged but the loop goes on; the operation is then written without col
      // children.
      if (tMeta == null) {
        logger.error("Meta-data is NULL on TABLE: '" + currTable + "', using dbMetaData:" +
            EOL + dbMeta + EOL +
            " processing operations in TX:" + tx);
      }
      // In operation mode the visitor hands each operation to formatOp.
      if (!isOperationMode()) internalFormatOp(tx, op, tMeta, sb);
    }// for each op
    output.print(sb.toString());
  }

  public void endTx(DsTransaction tx, DsMetaData dbMeta, PrintWriter output) {
    // Closes the element opened by formatTx and flushes, so each finished transaction reaches the
    // writer.
    output.print("</transaction>");
    output.print(EOL);
    output.flush();
  }

  @Override
  public void formatOp(DsTransaction tx, DsOperation op, TableMetaData tMeta, PrintWriter output) {
    // Operation-mode entry point: each operation is built and printed on its own, without the
    // one-space indent used when formatTx nests it.
    final StringBuilder sb = new StringBuilder();
    internalFormatOp(tx, op, tMeta, sb);
    output.print(sb.toString());
  }

  private void internalFormatOp(DsTransaction tx, DsOperation op, TableMetaData tMeta, StringBuilder sb) {
    final String operation_start_tag = (isOperationMode() ? "<operation table='": " <operation table='");
    final String operation_end_tag = (isOperationMode() ? "</operation>"+EOL: " </operation>"+EOL);

    // numCols counts the operation's columns even when fewer col elements follow, because metadata
    // is missing or formatColumn skips a column.
    sb.append(operation_start_tag)
    .append(op.getTableName().getFullName())
    .append("' type='").append(op.getOperationType())
    .append("' ts='").append(op.getTimestampAsString())
    .append("' pos='").append(op.getPosition())
    .append("' numCols='").append(op.getColumns().size())
    .append("'>").append(EOL);
    // Columns are paired with metadata by position: the i-th operation column gets column metadata
    // i, so both must be in the same order.
    int cIndex = 0;
    for (DsColumn col : op.getColumns()) {
      if (tMeta == null) {
        break;
      }
      ColumnMetaData cMeta = tMeta.getColumnMetaData(cIndex++);
      formatColumn(col, cMeta, sb);
    }// for each op.getColumns()
    sb.append(operation_end_tag);
  }

  /**
   * Format a column in the XML format.
   *
   * @param col
   *          - The DsColumn to format.
   * @param meta
   *          - The column meta-data.
   * @param sb
   *          - The StringBuilder to write output to.
   */
  protected void formatColumn(DsColumn col, ColumnMetaData meta, StringBuilder sb) {
    DsColumn before = col.getBefore();
    DsColumn after = col.getAfter();

    // A column with neither value is dropped unless includeMissing is on, in which case it gets a
    // missing marker.
    if (before == null && after == null && !isMissing()){
      return;
    }

    sb.append(" <col name='").append(meta.getColumnName())
      .append("' index='").append(meta.getIndex())
      .append("'>").append(EOL);

    if (before == null && after == null) {
      // neither a before nor an after value: mark the column as missing
      sb.append("  <missing/>").append(EOL);
    } else {

      if (before != null) {
        // A present before value is written as isNull='true' or as CDATA text; an absent one
        // appears as missing only when isMissingBefore is on. Example: an operation with only
        // after value 5 and before-missing on gives <before missing='true'/> and then
        // <after><![CDATA[5]]></after>. The after value below follows the same rules with
        // isMissingAfter.
        if (before.isValueNull()) {
          sb.append("   <before isNull='true'/>").append(EOL);
        } else {
          sb.append("   <before><![CDATA[")
          .append(escapeCdata(before.getValue()))
          .append("]]></before>").append(EOL);
        }
      } else if (isMissingBefore()) {
        // no before value in the operation
        sb.append("   <before missing='true'/>").append(EOL);
      }

      if (after != null) {
        if (after.isValueNull()) {
          sb.append("   <after isNull='true'/>").append(EOL);
        } else {
          sb.append("   <after><![CDATA[")
          .append(escapeCdata(after.getValue()))
          .append("]]></after>").append(EOL);
        }
      } else if (isMissingAfter()) {
        sb.append("   <after missing='true'/>").append(EOL);
      }

    }
    sb.append(" </col>").append(EOL);// close tag, regardless.

  }

  // splits any "]]>" in the value so it cannot end the CDATA section early
  protected static String escapeCdata(Object value) {
    // Example: "a]]>b" becomes "a]]]]><![CDATA[>b", which a parser reads back as "a]]" followed by
    // ">b"; a null value becomes the text "null".
    return String.valueOf(value).replace("]]>", "]]]]><![CDATA[>");
  }

}

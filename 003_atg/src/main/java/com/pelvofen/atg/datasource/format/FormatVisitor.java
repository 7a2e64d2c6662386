/*
 * Passes visited transactions and operations to one DsFormatter that writes to a PrintWriter, and
 * looks up each operation's table metadata in the datasource metadata. A transaction is handled in
 * two states. Before commit only beginTx runs. Once committed, formatTx runs, then every operation
 * (in operation mode only), then endTx. Single operation visits use the transaction last given to
 * setCurrentTx, so it must be set first or null reaches the formatter.
 */
package com.pelvofen.atg.datasource.format;

import com.pelvofen.atg.datasource.DsConfiguration;
import com.pelvofen.atg.datasource.DsOperation;
import com.pelvofen.atg.datasource.DsTransaction;
import com.pelvofen.atg.datasource.DsVisitor;
import com.pelvofen.atg.datasource.meta.DsMetaData;
import com.pelvofen.atg.datasource.meta.TableMetaData;
import com.pelvofen.atg.util.ConfigException;

import java.io.PrintWriter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Visitor that formats transactions and operations to a writer.
 */
public class FormatVisitor implements DsVisitor {
  private static final Logger logger = LoggerFactory.getLogger(FormatVisitor.class);
  private final PrintWriter writer;
  private final DsMetaData dsMetaData;
  private final DsFormatter formatter;
  private final boolean isTraceEnabled;
  /**
   * Changed only through setCurrentTx and read by visit(DsOperation); null until first set.
   */
  private DsTransaction currentTx;

  /**
   * Create a new FormatVisitor.
   *
   * @param conf
   *          - The DsConfiguration.
   * @param dsMetaData
   *          - The datasource meta-data.
   * @param formatter
   *          - The DsFormatter to use.
   * @param output
   *          - The PrintWriter to send output to.
   */
  public FormatVisitor(final DsConfiguration conf,
      final DsMetaData dsMetaData, final DsFormatter formatter,
      final PrintWriter output) {
    this.dsMetaData = dsMetaData;
    this.formatter = formatter;
    this.writer = output;
    // The trace level is read once here, so changing the log level later does not affect this
    // visitor.
    this.isTraceEnabled = FormatVisitor.logger.isTraceEnabled();
    // Missing metadata or a missing formatter aborts construction with ConfigException; the writer
    // is not checked.
    if (this.dsMetaData == null) {
      FormatVisitor.logger.warn("Datasource metadata is unset. Failed to initialize FormatVisitor.");
      throw new ConfigException("Datasource metadata not configured.");
    }
    if (formatter == null) {
      FormatVisitor.logger.warn("Formatter not configured. Failed to initialize FormatVisitor.");
      throw new ConfigException("Formatter not configured.");
    }
  }

  /**
   * Set the current active transaction.
   *
   * @param tx
   *          The active transaction.
   */
  public void setCurrentTx(final DsTransaction tx) {
    this.currentTx = tx;
  }

  /* whenever a DsOperation is visited */
  @Override
  public void visit(final DsOperation op) {
    if (this.isTraceEnabled) {
      FormatVisitor.logger.trace("begin formatting op=" + op.getPosition()
          + ": " + op);
    }
    final TableMetaData tMeta = this.dsMetaData.getTableMetaData(op.getTableName());
    // Missing metadata only produces a warning: the formatter still gets a null tMeta, and
    // GenericXmlFormatter answers that with an operation element that has no col children.
    if (tMeta == null) {
      FormatVisitor.logger.warn("No table metadata found for table: "
          + op.getTableName());
    }
    this.formatter.formatOp(this.currentTx, op, tMeta, this.writer);
  }

  /* whenever a DsTransaction is visited */
  @Override
  public void visit(final DsTransaction tx) {
    if (this.isTraceEnabled) {
      FormatVisitor.logger.trace("begin formatting tx => visit(DsTransaction tx)");
    }
    // An uncommitted transaction only reaches beginTx; the transaction body is written only on a
    // visit made after it is committed.
    if (!tx.isCommitted()) {
      if (this.isTraceEnabled) {
        FormatVisitor.logger.trace("formatting tx => visit(DsTransaction tx) => tx is committed");
      }
      this.formatter.beginTx(tx, this.dsMetaData, this.writer);
    } else {
      if (this.isTraceEnabled) {
        FormatVisitor.logger.trace("formatting tx => visit(DsTransaction tx) => tx not yet committed");
      }
      assert tx.isCommitted() : "the TX must have been committed";
      // Order matters: GenericXmlFormatter opens the transaction element in formatTx and closes it
      // in endTx, so operations must be written between the two calls.
      this.formatter.formatTx(tx, this.dsMetaData, this.writer);
      // In transaction mode formatTx has already written the operations, so this loop runs only in
      // operation mode. Unlike visit(DsOperation), this loop passes null metadata on without a
      // warning.
      if (this.formatter.isOperationMode()) {
        for (final DsOperation op : tx.getOperations()) {
          final TableMetaData tMeta = this.dsMetaData.getTableMetaData(op.getTableName());
          this.formatter.formatOp(tx, op, tMeta, this.writer);
        }
      }
      this.formatter.endTx(tx, this.dsMetaData, this.writer);
    }
  }

  @Override
  public String toString() {
    return "FormatVisitor: formatter(" + this.formatter + ") output("
        + this.writer + ")";
  }

}

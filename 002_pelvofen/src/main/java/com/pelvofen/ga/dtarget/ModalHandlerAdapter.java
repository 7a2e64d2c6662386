/*
 * Adapts an AbstractHandler to DataSourceListener2 by forwarding each trail callback to the
 * matching handler method, with Tx, Op and metadata wrapped in DsEventManager event objects. The
 * handler and DsMetaData fixed at construction are kept for the adapter's whole life. init must
 * run first so the handler receives its configuration, and close calls destroy on it. Each method
 * logs at debug level and then delegates, and reportStatus and getDescription return the handler's
 * strings unchanged.
 */
package com.pelvofen.ga.dtarget;

import com.pelvofen.atg.datasource.AbstractHandler;
import com.pelvofen.atg.datasource.DataSourceConfig;
import com.pelvofen.atg.datasource.DsConfiguration;
import com.pelvofen.atg.datasource.DsEventManager;
import com.pelvofen.atg.datasource.adapt.Op;
import com.pelvofen.atg.datasource.adapt.Tx;
import com.pelvofen.atg.datasource.meta.DsMetaData;
import com.pelvofen.atg.datasource.meta.TableMetaData;
import com.pelvofen.atg.util.Config;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * Statefull class to adapt the
 *         {@link AbstractHandler} interface to the trail
 *         datasource-interface {@link DataSourceListener2}.
 * 
 */
public class ModalHandlerAdapter implements DataSourceListener2 {

  final private Logger logger = LoggerFactory.getLogger(ModalHandlerAdapter.class);

  private final AbstractHandler handler;

  /**
   * Passed to handler.init and placed in the commit, rollback and operation events.
   */
  private final DsMetaData meta;

  public ModalHandlerAdapter(AbstractHandler handler, DsMetaData meta) {
    logger.debug("create ModalHandlerAdapter for: {}", handler);
    this.handler = handler;
    this.meta = meta;
  }

  @Override
  public void init(Config config) {
    logger.debug("init ModalHandlerAdapter for: {}", handler);
    // The generic Config is wrapped in a DataSourceConfig so it can be handed to the handler as a
    // DsConfiguration, along with the constructor's metadata.
    DsConfiguration conf = new DataSourceConfig(config);
    handler.init(conf, meta);
  }

  @Override
  public void close() {
    logger.debug("close/destroy ModalHandlerAdapter for: {}", handler);
    handler.destroy();
  }

  @Override
  public void groupStart(OpGroup group, Tx currentTx, Op currentOp) {
    logger.debug("groupStart ModalHandlerAdapter for: {}", handler);
    // Only the transaction id reaches the handler, so the group and current Op are ignored and the
    // second argument is always 0.
    handler.groupStart(currentTx.getTranID(), 0);
  }

  @Override
  public void groupEnd(OpGroup group, Tx currentTx, Op currentOp) {
    logger.debug("groupEnd ModalHandlerAdapter for: {}", handler);
    handler.groupEnd(currentTx.getTranID(), 0);
  }

  @Override
  public void txStarted(Tx tx) {
    logger.debug("txStart ModalHandlerAdapter for: {}", handler);
    // This event takes its metadata from tx.getMeta(), while the other transaction and operation
    // events use the adapter's stored meta.
    handler.transactionBegin(new DsEventManager.TxEvent(tx.getTransaction(), tx.getMeta(), "Trail tx-begin"), tx.getTransaction());
  }

  @Override
  public void txEnded(Tx tx) {
    logger.debug("txEnd ModalHandlerAdapter for: {}", handler);
    handler.transactionCommit(new DsEventManager.TxEvent(tx.getTransaction(), meta, "Trail tx-end"), tx.getTransaction());
  }


  @Override
  public void txRestarted(Tx tx) {
    logger.debug("txRestarted ModalHandlerAdapter for: {}", handler);
    // A restarted trail transaction is reported to the handler as a rollback of that transaction.
    handler.transactionRollback(new DsEventManager.TxEvent(tx.getTransaction(), meta, "Trail tx-restart"), tx.getTransaction());
  }

  @Override
  public void operationAdded(Tx tx, Op op) {
    logger.debug("operationAdded ModalHandlerAdapter for: {}", handler);
    handler.operationAdded(new DsEventManager.OpEvent(op.getOperation(), meta, "Trail operation"), tx.getTransaction(), op.getOperation());
  }

  @Override
  public void metaDataChanged(TableMetaData newTable, DsMetaData currentMeta) {
    logger.debug("metaDataChanged ModalHandlerAdapter for: {}", handler);
    // The caller's currentMeta is used here instead of the stored meta, both inside the event and
    // as the second argument.
    handler.metaDataChanged(new DsEventManager.MetaDataEvent(newTable, currentMeta, "Trail metadata"), currentMeta);
  }

  @Override
  public String reportStatus() {
    logger.debug("reportStatus ModalHandlerAdapter for: {}", handler);
    return handler.reportStatus();
  }


  @Override
  public String getDescription() {
    logger.debug("getDescription ModalHandlerAdapter for: {}", handler);
    return handler.getDescription();
  }
}

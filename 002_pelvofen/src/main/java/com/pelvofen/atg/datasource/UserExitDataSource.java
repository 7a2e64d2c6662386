/*
 * Receives record-at-a-time callbacks from the native user-exit (column values, operations, begin
 * and commit markers, table metadata and checkpoint heartbeats) and assembles them into
 * transactions whose events go to the data source listeners through the inherited fire methods.
 * The counted createColumnValue overload fills colBuffer, and the short createOperation hands that
 * buffer to the synchronized createOperation. There, realTxInd acts as a state machine that opens,
 * extends, commits or rolls back the current transaction, and the broken-trail option decides how
 * mismatched indicators are handled. Commits and handler requests lead to doCheckpoint, which runs
 * a two-phase group prepare and commit and then writes the position through the GGConfig manager.
 * makeGroupFlush counts consecutive heartbeats and is reset by most other callbacks.
 */
package com.pelvofen.atg.datasource;

import com.pelvofen.atg.datasource.GGDataSource.Status;
import com.pelvofen.atg.datasource.conf.PropertyOption;
import com.pelvofen.atg.datasource.conf.PropertyOption.BrokenTrailOption;
import com.pelvofen.atg.datasource.conf.PropertyOption.Prop;
import com.pelvofen.atg.datasource.meta.ColumnMetaData;
import com.pelvofen.atg.datasource.meta.DsMetaData;
import com.pelvofen.atg.datasource.meta.TableMetaData;
import com.pelvofen.atg.datasource.meta.TableName;
import com.pelvofen.atg.userexit.callback.UserExitConfig;
import com.pelvofen.atg.util.ConfigException;
import com.pelvofen.atg.util.Convert;
import com.pelvofen.atg.util.DateString;
import com.pelvofen.atg.util.GGException;
import com.pelvofen.atg.util.InstanceCounter;
import com.pelvofen.atg.util.Util;

import java.util.ArrayList;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Data source fed by the native user-exit (JNI).
 * This class is the bridge between record-at-a-time operations, from the native
 * user-exit, and the transaction notifications sent to the data source listeners.
 * This is where operations are combined into transactions.
 */
public class UserExitDataSource extends AbstractDataSource {
  private static final Logger logger = LoggerFactory.getLogger(UserExitDataSource.class);

  /**
   * Shared by every instance: the constructor increments it, close decrements it, and toString and
   * the close log report it.
   */
  private static final InstanceCounter counter = new InstanceCounter(1, UserExitDataSource.class);

  /**
   * The three placeholders take the open transaction's begin ID, its total operation count and the
   * incoming operation's trail position; used when a BEGIN arrives while a transaction is still
   * open.
   */
  private static final String MSG_MULTIPLE_BEGIN_TX_1s_2s_3s = "Multiple \"Begin-Transaction\" operations received for the same source transaction. Current transaction begin position: %s (%s operations); current trail position: %s";

  /**
   * Same three placeholders as the multiple-begin message; used when a WHOLE operation arrives
   * while another transaction is still open.
   */
  private static final String MSG_MULTIPLE_OPERATIONS_IN_WHOLE_TX_1s_2s_3s = "Multiple \"Begin-Transaction\" operations received for the same source transaction. A 'whole' tx indicator received wihtout a preceeding 'end' (commit) transaction indicator.  Current transaction begin position: %s (%s operations); current trail position: %s";

  /**
   * Takes only the incoming trail position; logged or thrown when a middle operation finds no open
   * transaction.
   */
  private static final String MSG_NEW_OPERATION_RECEIVED_WITHOUT_BEGIN_TRANSACTION_MARKER_1s =
      "A new operation was received without first receiving a 'BEGIN' transaction event. "
          + "Current trail position: %s.  This can happen when (1) extract is started in the middle "
          + "of a transaction (alter extract to the beginning of a transaction); or, (2) if \"before\" "
          + "values exist in the trail that are not being passed to the user exit; or, (3) if using the default "
          + "trail format together with event handlers that do not support rollback. (If event handlers "
          + "cannot rollback, set 'RecoveryOptions OverwriteMode' or use trail \"format release 9.5\".)";

  /**
   * Takes only the incoming trail position; logged when an END operation finds no open
   * transaction, in which case a single-operation transaction is created instead.
   */
  private static final String MSG_NEW_END_OPERATION_RECEIVED_WITHOUT_BEGIN_TRANSACTION_MARKER_1s =
      "A new operation was received without first receiving a 'BEGIN' transaction event. "
          + "Current trail position: %s.  This can happen when (1) extract is started in the middle "
          + "of a transaction (alter extract to the beginning of a transaction); or, (2) if \"before\" "
          + "values exist in the trail that are not being passed to the user exit; or, (3) if using the default "
          + "trail format together with event handlers that do not support rollback. (If event handlers "
          + "cannot rollback, set 'RecoveryOptions OverwriteMode' or use trail \"format release 9.5\".)";

  /**
   * The placeholder is filled with brokenTrailOption.toString() in the constructor, and only when
   * broken trails are allowed.
   */
  private static final String MSG_BROKEN_TRAIL_ALLOWED_1s = "Incomplete ('broken') trails will be allowed " +
      " ('" + PropertyOption.Prop.BROKEN_TRAIL.getKey() + "' is set to '%s' (default=auto)). " +
      " A 'broken' trail usually is the result of (in order or probability): " +
      " (1) not using 'RecoveryOptions OverwriteMode' (aka 'Format Release 9.5') with event handlers that do not support rollback; or," +
      " (2) filtering in the 'extract' parameter file running the user-exit; or," +
      " (3) 'Before' images exist in the trail, but are not being passed to the user-exit; or," +
      " (4) a corrupt trail (unlikely if using 'RecoveryOptions AppendMode').";

  /**
   * Read once at class load; only the exact string "true" turns it on. When set, createOperation
   * and newTableMetaData return before doing any work.
   */
  static final boolean GG_NO_OBJECTS = System.getProperty("GG_NO_OBJECTS", "false").equals("true");

  /**
   * When "true", only newTableMetaData is skipped; operations are still processed.
   */
  static final boolean GG_NO_META = System.getProperty("GG_NO_META", "false").equals("true");

  /**
   * When "true", only createOperation is skipped; metadata is still registered.
   */
  static final boolean GG_NO_OPERATIONS = System.getProperty("GG_NO_OPERATIONS", "false").equals("true");

  protected static final String CR2 = "\n\n";

  /**
   * Checkpoint manager taken from the configuration. The constructor rejects null, and
   * doCheckpoint writes each checkpoint position through it.
   */
  private final GGConfig chkptMgr;

  /**
   * Each DsRecord gets its own store from tokenStore.newStore(). The factory value set first is
   * replaced by the configured store later in the constructor.
   */
  private TokenStore tokenStore;

  /**
   * When true, every successful commit checkpoints, whatever the pending group reports; the field
   * initializer is overridden by the configuration in the constructor.
   */
  private boolean autoCommit = true;
  /**
   * Running total of the time spent inside setCheckpoint calls, logged at debug level by
   * getStatusReport.
   */
  private long timeSpentChkpt_ms = 0L;

  /**
   * Tracks the syncpoint operation count and time and the position to checkpoint; it is reset only
   * after a checkpoint is saved.
   */
  private final PendingOpGroup pendingOpGroup;

  private final BrokenTrailOption brokenTrailOption;

  /**
   * Computed once from brokenTrailOption. When false, every mismatched begin, middle or whole
   * indicator ends in an exception.
   */
  private final boolean allowBrokenTrail;

  /**
   * Defaults to true; any value other than the exact string "true" disables it, and
   * commitActiveTransaction then throws when there is no open transaction to commit.
   */
  private final boolean allowMultipleCommit = System.getProperty("com.pelvofen.int.allowMultipleCommit", "true").equals("true");

  /**
   * Set only in close. It lets doCheckpoint write the final position even when the handlers' group
   * commit did not return OK.
   */
  private boolean duringShutdown = false;

  /**
   * When true, queued configuration changes are applied after every accepted operation, as well as
   * after each commit.
   */
  private final boolean updatePropertyOnOperation;

  /**
   * Counts userExitCheckpoint calls since the last column, operation, begin, commit, successful
   * rollback or array-metadata callback. Only the value 2 triggers the grouped flush. For example,
   * heartbeat, heartbeat gives 1 and then 2 and fires; a third heartbeat gives 3 and fires nothing
   * more.
   */
  private int makeGroupFlush = 0;

  /**
   * Position of the most recent checkpoint attempt. It is set even when saving fails, and it is
   * the only position used by doCheckpoint(true).
   */
  private GGTranID lastChkpt = null;

  /**
   * Effective transaction indicator. It starts at BEGIN, becomes MIDDLE after a BEGIN or MIDDLE
   * operation, and returns to BEGIN after END or WHOLE or on beginTx.
   */
  private TxState realTxInd = TxState.BEGIN;

  /**
   * Columns for the next operation. A columnCount of 0 replaces the list rather than clearing it,
   * so the list already handed to an operation is never altered afterwards by this class.
   */
  private ArrayList<DsColumn> colBuffer = new ArrayList<DsColumn>();

  /**
   * Class constructor.
   *
   * @param conf configuration class
   * @param meta the metadata object
   */
  public UserExitDataSource(DataSourceConfig conf, DsMetaData meta) {
    // The token store fetched here is only provisional; the configured one assigned later in the
    // constructor is the one each record uses.
    super(conf, meta);
    tokenStore = TokenStoreFactory.getTokenStore();

    counter.increment();
    logger.debug("Creating UserExitDataSource: " + counter);

    if (GG_NO_OBJECTS) {
      logger.warn("GG_NO_OBJECTS set: neither metadata nor operations will be processed.");
    }
    if (GG_NO_META) {
      logger.warn("GG_NO_META set: no metadata will be processed.");
    }
    if (GG_NO_OPERATIONS) {
      logger.warn("GG_NO_OPERATIONS set: no operations will be processed.");
    }

    // Shares the inherited stats object, so group counters and data source statistics stay
    // consistent.
    pendingOpGroup = new PendingOpGroup(
        stats, conf.getSyncpointOpCount(), conf.getSyncpointTime());

    autoCommit = conf.isAutoCommit();
    // Used to determine whether source commit equates to target checkpoint
    if (!autoCommit) {
      logger.info("AutoCommit on source transaction boundaries? " + autoCommit);
    }

    brokenTrailOption = conf.getBrokenTrailOption();
    // Evaluated once; changes to the option after construction do not affect allowBrokenTrail.
    allowBrokenTrail = brokenTrailOption.allowBrokenTrail();
    if (allowBrokenTrail) {
      logger.warn(String.format(MSG_BROKEN_TRAIL_ALLOWED_1s, brokenTrailOption.toString()));
      logger.debug("If mismatched tx-indicators, use the following option: "
          + brokenTrailOption + " => options: " + BrokenTrailOption.descOptions());
    }

    chkptMgr = conf.getGGConfigMgr();

    // Must be checked before setProperty below, which would otherwise fail on a null manager.
    if (chkptMgr == null) {
      throw new ConfigException("Checkpointing implementation undefined");
    }

    chkptMgr.setProperty("JAVACHKPT", "true");

    logger.debug("Initialize token store..");

    tokenStore = conf.getTokenStore();
    logger.debug("Loading tokens from : " + tokenStore);
    updatePropertyOnOperation = conf.isPropertyUpdateOnOp();
    // Enforced only when assertions are enabled (-ea): if property refresh is enabled, updates
    // must happen per operation or per transaction.
    assert !conf.isPropertyUpdateEnabled()
        || updatePropertyOnOperation
        || conf.isPropertyUpdateOnTx()
        : "if property refresh enabled, update must be either between transactions or between operations";

    getMemoryStatus("Initialization");
  }

  public static InstanceCounter getCounter() {
    return counter;
  }

  /**
   * Callback for (JNI) heartbeat events (for forcing a checkpoint).
   */
  public void userExitCheckpoint() {
    // Called on heartbeats. Any open transaction is committed first, so a group never waits for a
    // source commit across a heartbeat; with no open transaction and multiple commits disallowed,
    // that commit throws.
    logger.debug("(JNI) C-user-exit checkpoint event");
    // For user-exit, expressly commit the current group when checkpoint received.
    commitActiveTransaction();
    // With grouping on, the group end is sent after two consecutive heartbeats
    logger.debug("UserExitDataSource.userExitCheckpoint: incrementing the flush counter");
    makeGroupFlush++;
    if(isGroupingOn && makeGroupFlush == 2){
      logger.debug("UserExitDataSource.userExitCheckpoint: Sending the groupEnd on the two consecutive heart beats");
      fireGroupEnd(GGTranID.UNSET, 0);
    }

    // Without grouping, this checkpoints only when pendingOpGroup reports it is ready. With
    // grouping, it checkpoints only on the second consecutive heartbeat, right after the group
    // end. The commit above may already have checkpointed.
    if ((!isGroupingOn && pendingOpGroup.updateCheckpointReadyStatus()) || (isGroupingOn && makeGroupFlush == 2)) {
      logger.debug("UserExitDataSource.userExitCheckpoint: Calling checkpoint()");
      doCheckpoint(false);
    }
  }

  // Make accessor thread-safe (protection even if master ChkptMgr object is modified)
  private final synchronized GGConfig getGGConfig() {
    // Synchronized accessor. The null check repeats the constructor's guarantee, and chkptMgr is
    // final, so it cannot become null later.
    if (chkptMgr == null) {
      throw new ConfigException("Checkpointing implementation undefined");
    }
    return chkptMgr;
  }

  /**
   * Creates a column holding the current (after) and/or before value.
   *
   * @param index              index position of this column
   * @param name               database-defined name of this column
   * @param currentValueStr    current column value
   * @param currentValueBinary current column value as binary
   * @param beforeValueStr     before column value
   * @param beforeValueBinary  before column value as binary
   * @param hasCurrentValue    whether a current value is present
   * @param hasBeforeValue     whether a before value is present
   * @return a composite column containing the given values
   */
  public DsColumn createColumnValue(int index, String name,
                                    String currentValueStr, byte[] currentValueBinary,
                                    String beforeValueStr, byte[] beforeValueBinary,
                                    boolean hasCurrentValue, boolean hasBeforeValue) {
    // index and name appear only in this trace. The composite receives the after value first when
    // present, then the before value; with both flags false it comes back empty.
    if (logger.isTraceEnabled()) {
      logger.trace("createColumnValue: index=" + index + ", name=" + name
          + ", hasValue=" + hasCurrentValue + ", val=" + currentValueStr + ", binary=" + currentValueBinary
          + ", hasBeforeValue=" + hasBeforeValue + ", beforeVal=" + beforeValueStr + ", beforeBinary=" + beforeValueBinary);
    }

    boolean doAdjustDate = false;
    DsColumn composite = new DsColumnComposite();

    if (hasCurrentValue) {
      String val = currentValueStr;
      composite.add(new DsColumnAfterValue(val, currentValueBinary));
    }

    if (hasBeforeValue) {
      String val = beforeValueStr;
      composite.add(new DsColumnBeforeValue(val, beforeValueBinary));
    }
    return composite;
  }

  /**
   * Columns must arrive in order, 0 through columnMax-1. A count of 0 starts a fresh buffer sized
   * to columnMax, and any value that breaks the order throws GGException before the column is
   * built.
   */
  public void createColumnValue(int index, String name,
                                      String currentValueStr,byte[] currentValueBinary,
                                      String beforeValueStr,byte[] beforeValueBinary,
                                      boolean hasCurrentValue, boolean hasBeforeValue,
                                      int columnCount, int columnMax) {
    if (logger.isTraceEnabled()) {
      logger.trace(new StringBuilder()
          .append("createColumnValue: index=")
          .append(index)
          .append(" (column #").append(columnCount)
          .append(" of ").append(columnMax).append(")")
          .append(", name=").append(name)
          .append(", hasValue=").append(hasCurrentValue)
          .append(", val=").append(currentValueStr)
          .append(", binary=").append(currentValueBinary)
          .append(", hasBeforeValue=").append(hasBeforeValue)
          .append(", beforeVal=").append(beforeValueStr)
          .append(", beforeBinary=").append(beforeValueBinary)
          .toString());
    }
    if (logger.isDebugEnabled()) {
      logger.debug("(JNI) Call for createColumnValue");
    }
    // makeGroupFlush is reset every time a column value comes in
    makeGroupFlush = 0;
    if (columnCount == 0) {
      colBuffer = new ArrayList<DsColumn>(columnMax);
    }

    // For example, with columnMax 3, calls with 0, 1 and 2 pass. A repeated 1 after 0 and 1 fails
    // because the buffer size is 2, and a 3 fails because it equals columnMax.
    if (columnCount == columnMax || columnCount < 0 || columnCount != colBuffer.size()) {
      throw new GGException("Column count should increment from zero to (columnMax-1)");
    }

    DsColumn composite = createColumnValue(index, name, currentValueStr, currentValueBinary,
            beforeValueStr, beforeValueBinary, hasCurrentValue, hasBeforeValue);
    colBuffer.add(composite);
  }

  /**
   * Builds an after-value-only column: no before image, with the current value always marked
   * present.
   */
  public DsColumn createColumnValue(int index, String name,
                                    String currentValueStr,byte[] currentValueBinary) {
    String beforeValueStr = null;
    byte[] beforeValueBinary = null;
    boolean hasCurrentValue = true;
    boolean hasBeforeValue = false;
    return createColumnValue(index, name,
            currentValueStr,currentValueBinary,
            beforeValueStr,beforeValueBinary,
            hasCurrentValue,hasBeforeValue);
  }

  /**
   * Returns a new empty list each time; it shares nothing with colBuffer.
   */
  public ArrayList<DsColumn> createColumnList() {
    return new ArrayList<DsColumn>();
  }

  /**
   * Native entry point that uses the columns collected in colBuffer, so it must follow the full
   * run of counted createColumnValue calls for this operation.
   */
  public void createOperation(String tableName, int io_type, String txTimeAsString,
                                    long seqno_pos, long rba_pos, short transactionState) {

    if (logger.isDebugEnabled()) {
      logger.debug("(JNI) call for createOperation: Rba " + rba_pos + " seqNo: " + seqno_pos);
    }
    ArrayList<DsColumn> cols = colBuffer;
    createOperation(tableName, io_type, txTimeAsString, seqno_pos, rba_pos, transactionState, cols);
    //creating a new operation stops flushing group into the adapter as soon as the operation comes in
    makeGroupFlush = 0;
  }

  /**
   * Creates a {@link DsTransaction} when one has not yet been created, and adds a new
   * {@link DsOperation} every time a new operation is received.
   *
   * @param tableNameStr     the table name
   * @param io_type          the operation type
   * @param txTimeAsString   operation timestamp
   * @param seqno_pos        the source trail file sequence number
   * @param rba_pos          the source trail file position
   * @param transactionState the operation transaction state
   * @param cols             the operation column
   */
  public synchronized void createOperation(String tableNameStr, int io_type, String txTimeAsString,
                                           long seqno_pos, long rba_pos, short transactionState, ArrayList<DsColumn> cols) {
    // Synchronized with doCheckpoint and getStatusReport, so operation handling and checkpointing
    // do not interleave on one instance.
    stats.start();
    long fireStart = System.nanoTime();
    // In test mode the operation is dropped, but its processing time is still recorded so timing
    // stats stay balanced.
    if (GG_NO_OBJECTS || GG_NO_OPERATIONS) {
      logger.error("In TEST mode, NO OPERATIONS are being processed: GG_NO_OBJECTS=" + GG_NO_OBJECTS + ", "
          + "GG_NO_OPERATIONS=" + GG_NO_OPERATIONS);
      stats.addToProcessingTimeNano(fireStart);
      return;
    }
    DsOperation.OpType opType = DsOperation.OpType.getOpType(io_type);

    GGTranID tranId = GGTranID.getID(seqno_pos, rba_pos);
    TxState state = TxState.getState(transactionState);

    TableName tableName = new TableName(tableNameStr);

    if (logger.isTraceEnabled()) {
      logger.trace(new StringBuilder()
              .append("createOperation: table=")
              .append(tableName)
              .append(", int io_type=")
              .append(io_type)
              .append(" (").append(opType).append(")")
              .append(", String txTimeAsString=")
              .append(txTimeAsString)
              .append(", long seqno_pos=")
              .append(seqno_pos)
              .append(", rba_pos=").append(rba_pos)
              .append(", short transactionState=")
              .append(transactionState)
              .append("(").append(state).append(")")
              .append(", cols=  ").append(Convert.listToString(cols))
              .toString());
    }

    // The operation is counted as received before the metadata check, so a rejected operation
    // still shows in the received count.
    stats.opRecv();

    // The missing-metadata check runs only when debug logging is enabled; at other log levels an
    // operation for an unknown table goes ahead.
    if (logger.isDebugEnabled()) {
      if (getMetaData().getTableMetaData(tableName) == null) {
        String msg = "No metadata has been created for table, \"" + tableName + "\".";
        logger.warn(msg);
        throw new InvalidTransactionState(msg);
      }
    }

    DsTransaction currTx = null;

    // Configurable behavior for broken trails:
    //
    //   If JNI doesn't pass 'before' images, then no BEGIN is sent for a transaction,
    //   i.e., the trail contains: 'begin' ins .. [ins] ins end
    //   but the column values may be filtered, leaving: ins
    //
    //   The broken trail option compensates for this.
    //
    if ((state == TxState.BEGIN) || (realTxInd == TxState.BEGIN))
    {
      realTxInd = TxState.BEGIN;
    }
    // A pending BEGIN (after a commit or beginTx) or an incoming BEGIN makes this a BEGIN; END and
    // WHOLE then override it. For example, realTxInd MIDDLE with incoming MIDDLE stays MIDDLE.
    // realTxInd BEGIN with incoming MIDDLE becomes BEGIN, so the first filtered operation still
    // opens a transaction. realTxInd BEGIN with incoming END becomes END.
    if (state == TxState.WHOLE) {
      realTxInd = TxState.WHOLE;
    }
    if (state == TxState.END) {
      realTxInd = TxState.END;
    }
    DsOperation op;
    // Each branch builds the operation with the indicator it will actually carry, adds it and
    // fires the event, then sets realTxInd for the next call.
    switch (realTxInd) {
      case BEGIN:
        stats.opBegin();
        currTx = getCurrentTx();
        if (logger.isTraceEnabled()) {
          logger.trace("UserExitDataSource.createOperation: realTxInd is BEGIN");
          logger.trace("UserExitDataSource.createOperation: currTx is: " + currTx);
        }
        // The normal path: with no open transaction, a new one starts at this operation's trail
        // position.
        if (currTx == null) {
          currTx = createTransaction(tranId, txTimeAsString);
          op = new DsOperation(tableName, opType, txTimeAsString, tranId
                  ,new DsRecord(cols, tokenStore.newStore()), TxState.BEGIN);
        } else {
          logger.warn(String.format(MSG_MULTIPLE_BEGIN_TX_1s_2s_3s,
                  currTx.getTranID(), currTx.getTotalOps(), tranId));
          if (logger.isDebugEnabled()) {
            logger.debug("Multiple 'begin' tx-ind: allow brokentrail? " + allowBrokenTrail + " => " + brokenTrailOption);
            logger.debug("Current tx:" + currTx);
          }
          // A second BEGIN while a transaction is open fails unless broken trails are allowed.
          if (!allowBrokenTrail) {
            throw new ConcurrentTransactionException(
                    String.format(MSG_MULTIPLE_BEGIN_TX_1s_2s_3s,
                            currTx.getTranID(), currTx.getTotalOps(), tranId));
          }
          // The rollback option discards the open transaction through the listeners, then starts a
          // new one at this position.
          if (brokenTrailOption.allowRollback()) {
            logger.warn("At trail position={} => attempt rollback: {} ({} ops)",
                    tranId, currTx.getTranID(), currTx.getTotalOps());
            rollbackTransaction();
            logger.warn("Creating new transaction at: {}", tranId);
            currTx = createTransaction(tranId, txTimeAsString);
            op = new DsOperation(tableName, opType, txTimeAsString, tranId
                    ,new DsRecord(cols, tokenStore.newStore()), TxState.BEGIN);
          } else if (brokenTrailOption.ignoreAndContinue()) {
            logger.warn("At trail position=" + tranId
                    + " => convert operation 'begin-tx' to 'middle-tx';"
                    + " adding to open transaction, begin-tx=" + currTx.getTranID()
                    + " (" + currTx.getTotalOps() + " ops)");
            op = new DsOperation(tableName, opType, txTimeAsString, tranId
                    , new DsRecord(cols, tokenStore.newStore()), TxState.MIDDLE);
          } else {
            logger.debug("Operation should have be handled? To avoid the exception, "
                    + "try resetting option: " + Prop.BROKEN_TRAIL.getKey() + "="
                    + " {" + BrokenTrailOption.descOptions() + "}");
            throw new ConcurrentTransactionException(
                    String.format(MSG_MULTIPLE_BEGIN_TX_1s_2s_3s,
                            currTx.getTranID(), currTx.getTotalOps(), tranId));
          }
          if (logger.isDebugEnabled()) {
            logger.debug("Current op:" + op);
          }
        }
        addOperationToTransactionAndFireEvent(currTx, op);
        pruneTxBuffer();
        // Later operations are treated as MIDDLE until an END or WHOLE arrives or beginTx is
        // called.
        realTxInd = TxState.MIDDLE;
        break;
      case MIDDLE:
        stats.opMiddle();
        currTx = getCurrentTx();
        // With an open transaction, the operation keeps the incoming indicator as received.
        if (currTx != null) {
          op = new DsOperation(tableName, opType, txTimeAsString, tranId,
                  new DsRecord(cols, tokenStore.newStore()), state);
        } else {
          logger.warn(String.format(MSG_NEW_OPERATION_RECEIVED_WITHOUT_BEGIN_TRANSACTION_MARKER_1s, tranId));
          if (logger.isDebugEnabled()) {
            logger.debug("Operation received without 'begin' tx-ind: allow brokentrail? "
                    + allowBrokenTrail + " => " + brokenTrailOption);
            logger.debug("Current tx:" + currTx);
          }
          // Without an open transaction this fails unless broken trails are allowed; if they are,
          // a transaction is opened whatever the rollback or ignore setting, and this operation
          // becomes its BEGIN.
          if (!allowBrokenTrail) {
            throw new InvalidTransactionState(
                    String.format(MSG_NEW_OPERATION_RECEIVED_WITHOUT_BEGIN_TRANSACTION_MARKER_1s, tranId));
          }
          logger.warn("Attempting to continue processing; beginning a new transaction at: " + tranId);
          currTx = createTransaction(tranId, txTimeAsString);
          op = new DsOperation(tableName, opType, txTimeAsString, tranId,
                  new DsRecord(cols, tokenStore.newStore()), TxState.BEGIN);
          if (logger.isDebugEnabled()) {
            logger.debug("Current op:" + op);
          }
        }
        addOperationToTransactionAndFireEvent(currTx, op);
        pruneTxBuffer();
        realTxInd = TxState.MIDDLE;
        break;
      case END:
        currTx = getCurrentTx();
        // The normal path: the END operation is added to the open transaction.
        if (currTx != null) {
          op = new DsOperation(tableName, opType, txTimeAsString, tranId,
                  new DsRecord(cols, tokenStore.newStore()), TxState.END);
        } else {
          // The missing BEGIN is only logged here, even when broken trails are disallowed; the
          // operation becomes a one-operation WHOLE transaction.
          logger.warn(String.format(MSG_NEW_END_OPERATION_RECEIVED_WITHOUT_BEGIN_TRANSACTION_MARKER_1s, tranId));
          if (logger.isDebugEnabled()) {
            logger.debug("Operation 'end-tx' received without 'begin' tx-ind: allow brokentrail? "
                    + allowBrokenTrail + " => " + brokenTrailOption);
          }
          // this is a "WHOLE" transaction per commit
          currTx = createTransaction(tranId, txTimeAsString);
          op = new DsOperation(tableName, opType, txTimeAsString, tranId,
                  new DsRecord(cols, tokenStore.newStore()), TxState.WHOLE);

          if (logger.isDebugEnabled()) {
            logger.debug("Create new current tx: {}", currTx);
          }
        }

        addOperationToTransactionAndFireEvent(currTx, op);
        // Commits right after the END operation is added, which may also checkpoint. stats.opEnd
        // is counted only if the commit does not throw.
        commitActiveTransaction();
        stats.opEnd();
        realTxInd = TxState.BEGIN;
        break;
      case WHOLE:
        currTx = getCurrentTx();
        // The normal path: a WHOLE operation forms its own transaction, which is committed right
        // after it is added.
        if (currTx == null)
        {
          currTx = createTransaction(tranId, txTimeAsString);
          op = new DsOperation(tableName, opType, txTimeAsString, tranId
                  ,new DsRecord(cols, tokenStore.newStore()), TxState.WHOLE);
        } else {
          logger.warn(String.format(MSG_MULTIPLE_OPERATIONS_IN_WHOLE_TX_1s_2s_3s,
                  currTx.getTranID(), currTx.getTotalOps(), tranId));
          if (logger.isDebugEnabled()) {
            logger.debug("Operation 'whole-tx' received, but another tx is currently open: " +
                    "allow brokentrail? {} => {}", allowBrokenTrail, brokenTrailOption);
            logger.debug("Current tx:" + currTx);
          }
          if (!allowBrokenTrail) {
            throw new ConcurrentTransactionException(String.format(MSG_MULTIPLE_OPERATIONS_IN_WHOLE_TX_1s_2s_3s,
                    currTx.getTranID(), currTx.getTotalOps(), tranId));
          }
          // As in the BEGIN case, rollback discards the open transaction and restarts at this
          // position.
          if (brokenTrailOption.allowRollback()) {
            logger.warn("At trail position=" + tranId
                    + " => attempt to rollback transaction: " + currTx.getTranID()
                    + " (" + currTx.getTotalOps() + " ops)");
            rollbackTransaction();
            logger.warn("Creating new transaction at: " + tranId);
            currTx = createTransaction(tranId, txTimeAsString);
            op = new DsOperation(tableName, opType, txTimeAsString, tranId,
                    new DsRecord(cols, tokenStore.newStore()), TxState.WHOLE);
          } else if (brokenTrailOption.ignoreAndContinue()) {
            logger.warn("At trail position=" + tranId
                    + " => convert operation 'whole-tx' to 'end-tx';"
                    + " adding to open transaction, begin-tx=" + currTx.getTranID()
                    + " (" + currTx.getTotalOps() + " ops)");
            op = new DsOperation(tableName, opType, txTimeAsString, tranId,
                    new DsRecord(cols, tokenStore.newStore()), TxState.END);
          } else {
            logger.debug("Operation should have be handled? To avoid the exception, "
                    + "try resetting option: " + Prop.BROKEN_TRAIL.getKey() + "="
                    + " {" + BrokenTrailOption.descOptions() + "}");
            throw new ConcurrentTransactionException(
                    String.format(MSG_MULTIPLE_OPERATIONS_IN_WHOLE_TX_1s_2s_3s,
                            currTx.getTranID(), currTx.getTotalOps(), tranId));
          }
        }
        addOperationToTransactionAndFireEvent(currTx, op);
        // we can commit the transaction now
        commitActiveTransaction();
        stats.opWhole();
        realTxInd = TxState.BEGIN;
        break;
      // Reached for any TxState value other than the four handled above.
      default:
        throw new UnsupportedOperationException("Unknown transaction state " +
                "(expected 'begin', 'middle', 'end' (or 'whole') tx-indicator; received: " + state);
    }

    stats.addToProcessingTimeNano(fireStart);
  }

  /**
   * The operation is added to the transaction before listeners see it, so it stays in the
   * transaction even if the status below ends in an exception.
   */
  private void addOperationToTransactionAndFireEvent(DsTransaction tx, DsOperation op) {
    if (logger.isTraceEnabled()) {
      logger.trace("add op to tx, pos=" + op.getPosition() + " (seqno="
              + op.getPositionSeqno() + ", rba=" + op.getPositionRba()
              + ") txState=" + tx.getTransactionState() + ", begin=" + tx.getTransactionBeginTime());
    }
    tx.addOperation(op);

    // Notify the listeners of the added operation
    Status result = fireOperationAdded(tx, op);
    // On OK with grouping on, this operation's position becomes the group checkpoint; the ready
    // status is then refreshed for this transaction.
    if (result == Status.OK) {
      if (isGroupingOn) {
        pendingOpGroup.setCurrGrpChkpt(op.getPositionSeqno(), op.getPositionRba());
      }
      pendingOpGroup.updateCheckpointReadyStatus(tx.getTranID());

      stats.opSent();
    }
    // A handler requested a checkpoint
    else if (result == Status.CHKPT) {
      pendingOpGroup.setCurrGrpChkpt(op.getPositionSeqno(), op.getPositionRba());
      stats.opSent();
      doCheckpoint(false);
    } else {
      String msg = "Unable to process operation, Status='" + result + "': "
          + "tx=" + tx.getTranID() + " / op=" + op.getTranID() + " : ";
      logger.error(msg);
      if (logger.isDebugEnabled()) {
        logger.debug(" => Transaction: " + tx);
        logger.debug(" => Operation: " + op);
      }
      throw new GGException(msg + " see the Java application log file for details.");
    }

    // If update on op is enabled, after each add do a check for changed properties
    if (logger.isDebugEnabled()) {
      logger.debug("applyQueuedConfigurationChanges: on Operation? " + updatePropertyOnOperation);
    }
    // This applies per-operation configuration changes; commitActiveTransaction applies them again
    // between transactions.
    if (updatePropertyOnOperation) {
      applyQueuedConfigurationChanges();
    }
  }

  /**
   * Both times are wrapped in DateString; a null end time stays null. Listeners receive the begin
   * event before the caller adds any operation, and a non-OK status throws, so no transaction is
   * returned.
   */
  public DsTransaction createTransaction(GGTranID tranId, String startTxTimeAsString, String endTxTimeAsString) {
    stats.start();
    DsTransaction tx = null;

    if (logger.isTraceEnabled()) {
      logger.trace("createTransaction: startTime=" + startTxTimeAsString
          + ", endTime=" + endTxTimeAsString + ", ID: " + tranId);
    }
    stats.txRecv();

    tx = new DsTransaction(tranId,
        new DateString(startTxTimeAsString), endTxTimeAsString == null ? null : new DateString(endTxTimeAsString));
    assert tx != null : "transaction must have been created.";

    long fireStart = System.nanoTime();
    Status result = fireTransactionBegin(tx);
    stats.addToProcessingTimeNano(fireStart);
    if (result != Status.OK) {
      throw new GGException("Unable to add operation to transaction, STATUS=" + result);
    }
    return tx;
  }

  /**
   * Used by every path in createOperation; the end time is left unset.
   */
  public DsTransaction createTransaction(GGTranID tranId, String startTxTimeAsString) throws InvalidTransactionState {
    return createTransaction(tranId, startTxTimeAsString, null);
  }

  /**
   * Only resets the indicator; no transaction is created until the next operation arrives. If one
   * is still open, that operation follows the multiple-begin rules.
   */
  public void beginTx() {
    if (logger.isDebugEnabled()) {
      logger.debug("(JNI) begin transaction received (was:{}) => TxState.BEGIN", realTxInd);
    }
    realTxInd = TxState.BEGIN;
    makeGroupFlush = 0;
  }

  /**
   * The debug lookup of the current transaction is for logging only; the commit itself repeats it.
   */
  public void commitTx() {
    if (logger.isDebugEnabled()) {
      DsTransaction tmpcurrTx = getCurrentTx();
      String id = (tmpcurrTx != null ? tmpcurrTx.getTranID().toString() : "(null)");

      logger.debug("(JNI) commit received from C-user-exit: current tx=" + id);
    }
    // This is the default commit (with no parameters passed in)
    commitActiveTransaction();
    makeGroupFlush = 0;
  }

  /**
   * Commits the current transaction with the listeners and checkpoints,
   * if the pending operation group or configuration indicates.
   */
  public void commitActiveTransaction() throws InvalidTransactionState {
    // With no open transaction, the call returns quietly, with no checkpoint and no configuration
    // refresh, unless multiple commits are disallowed, in which case it throws.
    stats.start();
    long fireStart = System.nanoTime();
    DsTransaction currTx = getCurrentTx();
    if (currTx == null) {
      if (logger.isDebugEnabled()) {
        logger.debug("UserExitDataSource.CommitActiveTransaction: Same transaction committed more than once (possibly due to commit-on-checkpoint).");
      }
      // Not fatal unless multiple commits are disallowed
      if (!allowMultipleCommit) {
        logger.error("The same transaction received multiple 'commit' events; "
            + "the same transaction may have been commited more than once. ");
        logger.debug("The same transaction received multiple 'commit' events; "
            + "(To ignore this error, set the system property: "
            + "-Dcom.pelvofen.int.allowMultipleCommit=true)");
        throw new InvalidTransactionState("No transaction to commit. "
            + "(The same transaction may have been commited more than once.) ");
      }
      return;
    }

    if (logger.isTraceEnabled()) {
      logger.trace("UserExitDataSource.CommitActiveTransaction: tx=" + currTx.getTranID()
          + ", total ops=" + currTx.getTotalOps() + " (buffered=" + currTx.size() + "), "
          + currTx.getTransactionBeginTime() + ", current state=" + currTx.getTransactionState());
    }

    // Fire handler commit, etc
    Status result = fireTransactionCommit(currTx);

    // NO_CHKPT counts as a successful commit, but it changes which checkpoint is written below.
    if (result != Status.OK && result != Status.NO_CHKPT) {
      throw new GGException("Unable to commit transaction, STATUS=" + result);
    }
    stats.txSent();
    stats.addToProcessingTimeNano(fireStart);
    // updateCheckpointReadyStatus is the first operand, so it runs on every commit. NO_CHKPT
    // checkpoints with adpLag true, which reuses lastChkpt instead of the current group position.
    if (pendingOpGroup.updateCheckpointReadyStatus() || autoCommit || (result == Status.NO_CHKPT)) {
      if (result != Status.NO_CHKPT)
      {
        doCheckpoint(false);
      } else
      {
        doCheckpoint(true);
      }
    }
    // Apply queued configuration changes between transactions
    if (logger.isDebugEnabled()) {
      logger.debug("applyQueuedConfigurationChanges: on transaction");
    }
    // Runs after every commit that got this far, whether or not a checkpoint was written.
    applyQueuedConfigurationChanges();
  }

  /**
   * Expects an open transaction; createOperation calls it only after confirming one exists. A
   * non-OK listener status throws, and makeGroupFlush is reset only on success.
   */
  public void rollbackTransaction() throws InvalidTransactionState {
    DsTransaction currTx = getCurrentTx();
    if (logger.isDebugEnabled()) {
      logger.debug("(JNI) rollbackTransaction [" + currTx.getTranID() + "]: " + currTx);
    }

    Status result = fireRollback(currTx);
    if (logger.isDebugEnabled()) {
      logger.debug("completed rollbackTransaction (status=" + result + "), tx:" + currTx);
    }

    // Status is gotten from the event handler.
    if (result != Status.OK) {
      logger.warn("Error while attempting rollback on transaction (status=" + result + ")"
          + "SeqNo=" + currTx.getTranID().getSeqNo() + ", RBA=" + currTx.getTranID().getRBA());
      throw new GGException("Error while attempting rollback on transaction (status="
          + result + ")"
          + "SeqNo=" + currTx.getTranID().getSeqNo() + ", RBA=" + currTx.getTranID().getRBA());
    }
    if (logger.isDebugEnabled()) {
      logger.debug("no exception after rollbackTransaction [" + currTx.getTranID() + "]");
    }

    makeGroupFlush = 0;
  }

  /**
   * Copies the array into a list for the shared path, then resets the heartbeat counter; the list
   * overload alone does not reset it.
   */
  public void newTableMetaData(String tableName, boolean usingPseudoKey, ColumnMetaData[] colMeta) {
    if (logger.isDebugEnabled()) {
      logger.debug("(JNI) call for new meta data");
    }
    ArrayList<ColumnMetaData> tmp = new ArrayList<ColumnMetaData>(colMeta.length);
    for (ColumnMetaData c : colMeta) {
      tmp.add(c);
    }
    newTableMetaData(tableName, usingPseudoKey, tmp);
    makeGroupFlush = 0;
  }

  /*
   * Registers the table metadata (if new) and notifies the listeners of the change.
   */
  public void newTableMetaData(String tableName, boolean usingPseudoKey, ArrayList<ColumnMetaData> colMeta) {
    // Columns are counted in stats before the test-mode check, so skipped metadata is still
    // reported as received.
    stats.start();
    long fireStart = System.nanoTime();
    DsMetaData dbMeta = getMetaData();

    TableName tname = new TableName(tableName);

    int numColumns = colMeta.size();
    stats.tableMetaDataReceived(numColumns);

    if (GG_NO_OBJECTS || GG_NO_META) {
      logger.error("In TEST mode, NO METADATA is being processed: GG_NO_OBJECTS=" + GG_NO_OBJECTS + ", "
          + "GG_NO_META=" + GG_NO_META);
      stats.addToMetadataProcessingTimeNano(fireStart);
      return;
    }

    TableMetaData tableMetaData = dbMeta.getTableMetaData(tname);

    if (logger.isDebugEnabled()) {
      logger.debug((tableMetaData == null ? "New Metadata" : "Add metadata") + " (dbMeta=" + dbMeta.hashCode() + ") for table: " + tname);
      if (logger.isTraceEnabled()) {
        logger.trace(new StringBuilder()
                .append("newTableMetaData(tableName=").append(tableName).append(", ")
                .append(" pseudoKey=").append(usingPseudoKey).append(", ")
                .append(" colMeta(").append(colMeta.size()).append(")=")
                .append(Convert.listToString(colMeta))
                .append(")")
                .toString());
      }
    }

    // Only an unknown table gets a new TableMetaData built from colMeta. For a table already
    // known, the stored columns are kept and only the pseudo-key flag is updated, yet listeners
    // are still notified.
    if (tableMetaData == null) {
      tableMetaData = new TableMetaData(tname, colMeta);
      dbMeta.setTableMetaData(tableMetaData);
    }
    tableMetaData.setPseudoKey(usingPseudoKey);

    Status result = fireMetaDataChanged(tableMetaData, dbMeta);
    if (logger.isDebugEnabled()) {
      logger.debug("Updated UserExitDataSource metadata: status=" + result + " table (cols=" + numColumns + ")" + tname);
    }
    // A non-OK status throws before the processing time is recorded; the message reports how many
    // handlers are registered.
    if (result != Status.OK) {
      throw new GGException("Received new metadata from User-Exit: unable to handle new metadata event ("
          + getDataSourceListeners().size() + " handlers). A handler returned: STATUS=" + result);
    }

    stats.addToMetadataProcessingTimeNano(fireStart);
  }

  @Override public void start() {
    super.start();
  }


  /**
   * This method should be called when the adapter is being shut down.  This method
   * attempts a final checkpoint.
   */
  @Override public void close() {
    // With grouping on, the group end is sent before the final checkpoint, so the last group is
    // closed first.
    logger.debug("UserExitDataSource closing, " + counter);
    if (isGroupingOn)
      fireGroupEnd(GGTranID.UNSET, 0);
    try {
      logger.debug("Shutting down data source; attempting a final checkpoint.");
      // Stays true from here on, so this checkpoint is written even if the handlers' commit
      // failed; any exception is logged and swallowed so shutdown continues.
      duringShutdown = true;    // checkpoint even if the handler commit did not succeed
      doCheckpoint(false);
    } catch (Exception e) {
      logger.warn("Unable to update checkpoint on shutdown (ignoring): " + e.getLocalizedMessage());
    }
    counter.decrement();
    super.close();
  }

  /**
   * Provide an overall status report, including timing and processing stats.
   *
   * @return a formatted text string (many lines) of processing stats
   */
  @Override public synchronized String getStatusReport() {
    // Returns the superclass report unchanged; the checkpoint time appears only in the debug log.
    if (logger.isDebugEnabled()) {
      logger.debug("UserExitDataSource.getStatusReport");
    }
    String status = super.getStatusReport();

    if (logger.isDebugEnabled()) {
      logger.debug("time spent checkpointing: " + Convert.formatElapsedTime(timeSpentChkpt_ms));
    }
    return status;
  }

  public String getMemoryStatus() {
    // Uses the current date and time as the label for the memory report.
    return getMemoryStatus(new java.util.Date().toString());
  }

  protected boolean isCurrentColumnDate(String columnName) {
    // Always throws; column values carry no metadata at creation time.
    throw new UnsupportedOperationException("Not implemented: metadata not available when creating column values.");
  }

  /**
   * adpLag false uses the group checkpoint when grouping is on, otherwise the current checkpoint.
   * A missing position throws if operations are pending; with nothing pending, it returns false.
   */
  public synchronized boolean doCheckpoint(boolean adpLag) {
    if (logger.isDebugEnabled()) {
      logger.debug("doCheckpoint() called");
      logger.debug("adpLag is :: " + adpLag);
    }
    GGTranID id;

    if (!adpLag) {
      // Get the grouped checkpoint or the normal checkpoint
      if (isGroupingOn) {
        id = pendingOpGroup.getCurrentGroupCheckpoint();
      } else {
        id = pendingOpGroup.getCurrentCheckpoint();
      }

      if (id == null) {
        if (pendingOpGroup.getPendingOpGroupCount() > 0) {
          // Operations are pending, but no ID was captured
          logger.error("A SeqNo/RBA has not yet been set; unable to update checkpoint. "
              + "Current pending operation count: {" + pendingOpGroup + "}");
          throw new InvalidTransactionState("A SeqNo/RBA (transaction ID) has not yet been set. Not updating checkpoint.");
        }
        logger.info("A SeqNo/RBA has not yet been set; unable to update checkpoint. "
            + "Current pending operation count: {" + pendingOpGroup + "}");
        return false;
      }
    } else {
      // adpLag true reuses the last attempted position. Before any checkpoint has been attempted,
      // it returns false and writes nothing.
      if (lastChkpt == null) {
        logger.info("First transaction commit ignored to create operation group. No previous check point detected." +
            " Adapter checkpoint not updated and not marked dirty." +
            " This will happen after the first group size criteria is met, on close or on consecutive check point events");
        return false;
      }
      id = lastChkpt;
    }


    long seqno = id.getSeqNo();
    long rba = id.getRBA();

    // Two-phase checkpoint: prepare, then commit
    Status prepareStatus = fireGroupPrepare(id);

    if (logger.isTraceEnabled()) {
      logger.trace("handlers finished groupPrepare event, status = " + prepareStatus + ", id=" + id);
    }

    // Fire group commit if all "prepare" handlers returned OK -- if prepare failed,
    // don't commit a checkpoint.
    Status commitStatus = (prepareStatus == Status.OK ? fireGroupCommit(id, true) : Status.UNKNOWN);

    if (logger.isTraceEnabled()) {
      logger.trace("handlers finished commit event, status = " + commitStatus + ", id=" + id);
    }

    long timeChkpt_nano = System.nanoTime();

    if (logger.isTraceEnabled()) {
      logger.trace("begin checkpointing (id=" + id
          + ", duringShutdown? " + duringShutdown + ", adpLag=" + adpLag + "): " + "pending: " + pendingOpGroup);
    }

    // Checkpoint if the handlers committed, or if shutting down
    int ret = (commitStatus == Status.OK || duringShutdown ? getGGConfig().setCheckpoint(seqno, rba, adpLag) : -1);

    // setCheckpoint signals success with 0; any other value is treated as a failed checkpoint.
    boolean checkpointSavedOK = (ret == 0);

    long delta_ms = Convert.toMillis(System.nanoTime() - timeChkpt_nano);
    timeSpentChkpt_ms += delta_ms;

    if (logger.isTraceEnabled()) {
      logger.trace("...checkpoint complete=" + checkpointSavedOK + " (seqNo=" + seqno + ", "
          + "rba=" + rba + ", adpLag=" + adpLag + "), "
          + "duration=" + Convert.formatElapsedTime(delta_ms) + ", "
          + "cumulative=" + Convert.formatElapsedTime(timeSpentChkpt_ms));
    }
    // Recorded before the success check, so a failed write still becomes the position that a later
    // adpLag checkpoint reuses.
    lastChkpt = id;
    if (checkpointSavedOK) {
      // Only a saved checkpoint clears the pending group; after a failure the same operations stay
      // pending.
      pendingOpGroup.resetPendingOpGroup();
    } else {
      String msg = "Unable to commit data to target (status=" + ret + "): "
          + " sequence number=" + seqno + ", RBA=" + rba + ".  ";
      // The extra advice about the checkpoint file is added only when the manager is a
      // UserExitConfig.
      if (getGGConfig() instanceof UserExitConfig) {
        msg += " Verify that data can be delivered to the target, and "
            + "the checkpoint file (if enabled) can be written. See the logfile(s) for details.";
      } else {
        msg += " Verify that data can be delivered to the target. See the logfile(s) for details.";
      }

      msg += " Stack trace: " + Util.getStackTrace(0, null, "com.pelvofen.util");
      logger.error(msg);
      if (logger.isDebugEnabled()) {
        logger.debug("Failed to update checkpoint file (seqno=" + seqno + "/rba="
            + rba + " => during shutdown? " + duringShutdown + ") at stack trace: " + Util.getStackTrace());
      }
      throw new GGException(msg);
    }

    return checkpointSavedOK;
  }

  @Override public String toString() {
    // Shows this class's instance counter and the total number of data sources created from the
    // AbstractDataSource counter.
    String s = getName() + ", of " + counter + "  (DataSources created: "
        + AbstractDataSource.getCounter().getCount() + ")";
    return s;
  }

}

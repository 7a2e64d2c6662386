/*
 * Merges consecutive source transactions into one handler transaction for a single wrapped
 * listener, closing the group by operation count. The first begin or operation opens `handlerTx`
 * at the wrapped handler, and each operation is added to it and forwarded. A group is committed at
 * a transaction commit once the maximum or minimum count is reached, mid-transaction when the
 * maximum is hit (returning CHKPT), or at group end if still open. `opCount`, `handlerTx` and
 * `lastTxBeginEvent` carry the open group between calls, and `resetMe` closes it; all other calls
 * go straight to the wrapped handler.
 */
package com.pelvofen.atg.datasource;

import com.pelvofen.atg.datasource.meta.ColumnName;
import com.pelvofen.atg.datasource.meta.DsMetaData;
import com.pelvofen.atg.datasource.meta.TableName;
import com.pelvofen.atg.util.DateString;
import com.pelvofen.atg.util.GGException;

import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DsGroupingManager implements GroupListener {
	
	private static final Logger logger = LoggerFactory
			.getLogger(DsGroupingManager.class);
	
	/**
	 * Operations added to the open group; cleared by `resetMe` after each group commit.
	 */
	private int opCount = 0;
	private int tXCount = 0;
	/**
	 * The merged transaction sent to the wrapped handler; null means no group is open.
	 */
	private DsTransaction handlerTx = null;
	/**
	 * A value of -1 disables the limit, as in the `-1` checks below.
	 */
	private int maxTransOps = -1;
	private int groupTransOps = -1;
	final private DataSourceListener origHandler;
	private GGDataSource.Status evtStatus = null;
	// begin event of the current group, reused to commit the group on group end
	private DsEvent lastTxBeginEvent = null; 
	
	public DsGroupingManager (	DataSourceListener l,
								String maxGs,	
								String minGs, 
								TxOpMode mode){
		
		logger.info("Grouping Properties are being used");
		origHandler = l;
		// Both sizes must be integer strings; anything else makes `parseInt` throw
		// `NumberFormatException`, so no wrapper is built.
		maxTransOps = Integer.parseInt(maxGs);			
		groupTransOps = Integer.parseInt(minGs);
		validateCriteria();
	}

	private void validateCriteria() {
		// Rejects configurations where neither limit is at least 1 (for example both -1), or where
		// a set maximum is below the minimum (max 5, min 10). Max -1 with min 3 passes.
		if (maxTransOps<1 && groupTransOps<1 || 
				maxTransOps != -1 && maxTransOps < groupTransOps )		
			throw new GGException("Invalid values configured for minGroupSize: " 
									+ groupTransOps +" or maxGroupSize: " + maxTransOps);
	}
	
	@Override
	public GROUP_STATUS evaluateMaxTransOps() {
		// With max 100, this becomes true once `opCount` reaches 100 and stays true until
		// `resetMe`.
		if( maxTransOps != -1 && maxTransOps <= opCount ){
			logger.debug("DsGroupingManager.evaluateMaxTransOps : MaxTransOps is true");
			return GROUP_STATUS.MAX_TRANSOPS_TRUE;
		}
		
		logger.debug("DsGroupingManager.evaluateMaxTransOps : MTO not true");
		return GROUP_STATUS.NONE_TRUE;
	}

	@Override
	public GROUP_STATUS evaluateGroupTransOps() {
		 
		// With min 50, a commit arriving after 50 or more operations closes the group.
		if( groupTransOps != -1 && opCount >= groupTransOps )
		{ //Yes Min is a more a Minimum limit then maximum 
			logger.debug("DsGroupingManager.evaluateGroupTransOps : Group Trans Ops is true");
			return GROUP_STATUS.GROUP_TRANSOPS_TRUE;
		}
		
		logger.debug("DsGroupingManager.evaluateGroupTransOps : GTO not true");
		return GROUP_STATUS.NONE_TRUE;
	}

	public int getMaxTransOps() {
		return maxTransOps;
	}

	public void setMaxTransOps(int maxTransOps) {
		this.maxTransOps = maxTransOps;
	}

	
	public int getGroupTransOps() {
		return groupTransOps;
	}

	public void setGroupTransOps(int groupTransOps) {
		this.groupTransOps = groupTransOps;
	}
	
	
	
	/**
	 * State, configuration, filter and mode calls pass straight through, so the wrapper behaves as
	 * the wrapped handler to the event manager's filter checks.
	 */
	@Override
	public DataSourceListener.State getState() {
		return origHandler.getState();
	}

	@Override
	public void setState(DataSourceListener.State s) {
		origHandler.setState(s);
	}

	@Override
	public DsConfiguration getConfig() {
		return origHandler.getConfig();
	}

	@Override
	public void init(DsConfiguration conf, DsMetaData metaData) {
		origHandler.init(conf, metaData);
		
	}

	@Override
	public void destroy() {
		origHandler.destroy();
	}

	@Override
	public List<DsEventFilter> getFilters() {
		return origHandler.getFilters();
	}

	@Override
	public void setExcludeCols(String tableColumnMap) {
		origHandler.setExcludeCols(tableColumnMap);
	}

	@Override
	public void setExcludeCols(Map<TableName, TreeSet<ColumnName>> tableColumnMap) {
		origHandler.setExcludeCols(tableColumnMap);
	}

	@Override
	public boolean isOperationMode() {
		return origHandler.isOperationMode();
	}

	@Override
	public void setMode(String op_OR_tx) {
		origHandler.setMode(op_OR_tx);
		
	}
	
	@Override
	public void groupStart(GGTranID id, int flags){
		origHandler.groupStart(id, flags);
	}

	@Override
	public void groupEnd(GGTranID id, int flags) {
		if (logger.isDebugEnabled()){
			logger.info("GroupEnd: Flushing a non group on Close/2 heart beat checkpoints");
		}
		// Commits the open partial group using the transaction and metadata of the most recent
		// begin event, so the handler sees a commit before its group end.
		if (handlerTx != null){ //wrap up prior partial group first.
			handlerTx.setCommitted();
			this.evtStatus = origHandler.transactionCommit(new DsEventManager.TxEvent((DsTransaction)this.lastTxBeginEvent.getEventSource(), this.lastTxBeginEvent.getMetaData(), "Commit transaction"), 
					handlerTx);
			this.resetMe();
		}
		origHandler.groupEnd(id, flags);
	}
	

	@Override
	public int groupPrepare(GGTranID id) {
		return origHandler.groupPrepare(id);
	}
	

	@Override
	public void groupCommit(GGTranID id, boolean onePhase) {
		origHandler.groupCommit(id, onePhase);
		
	}

	@Override
	public void groupRollback(GGTranID id) {
		origHandler.groupRollback(id);
	}
	
	@Override
	public GGDataSource.Status transactionBegin(DsEvent e, DsTransaction tx) {
		logger.debug("DsGroupingManager.transactionBegin called!");
		
		// Only the first transaction of a group opens the group transaction at the handler.
		this.lastTxBeginEvent = e;
		if (handlerTx == null){
			// The group transaction takes the ID, begin time and timestamp of the first
			// transaction that opens it.
			handlerTx = new DsTransaction(	tx.getTranID(), 
											tx.getTransactionBeginTime(), 
											new DateString(tx.getTimestampAsString()));
			return origHandler.transactionBegin(e, handlerTx);
		}
		else
			return GGDataSource.Status.OK;
	}

	@Override
	public GGDataSource.Status operationAdded(DsEvent e, DsTransaction tx, DsOperation op) {
		
		logger.debug("DsGroupingManager.operationAdded called!");
		
		if (handlerTx == null){
			// the handlerTx is null because either this is the first operation 
			// or we just commited a prior set of operations
			logger.debug("DsGroupingManager.operationAdded : Handlertx is null.. creating new handlertx");
			// Opened here when operations arrive with no group open, for example right after a
			// mid-transaction commit; this transaction has no timestamp.
			handlerTx = new DsTransaction(	tx.getTranID(), 
											tx.getTransactionBeginTime(), 
											null);
			logger.debug("DsGroupingManager.operationAdded : Sending group's begin tx");
			// Synthesised begin event, kept so `groupEnd` can build a matching commit event.
			this.lastTxBeginEvent = new DsEventManager.TxEvent(tx, e.getMetaData(), "Begin transaction"); 
			origHandler.transactionBegin(this.lastTxBeginEvent, handlerTx);
		}
		else
			logger.debug("DsGroupingManager.operationAdded : handlerTx was not null");
		
		// Counted before the limit check: with max 3 the third operation triggers it.
		opCount++;
		handlerTx.addOperation(op);
		handlerTx.setTransactionState((op.getTxState()));
		 
		logger.debug("DsGroupingManager.operationAdded : Sending the op Added");
		evtStatus = origHandler.operationAdded(e, tx, op);
		
		GROUP_STATUS status = evaluateMaxTransOps();
		if( status == GROUP_STATUS.MAX_TRANSOPS_TRUE ){			
			
			// Example with max 3: a third operation that is neither END nor WHOLE commits the
			// group now and returns CHKPT; an END or WHOLE operation leaves the group open for its
			// commit.
			if (op.getTxState()!=TxState.END && 
					op.getTxState()!=TxState.WHOLE)
			{	// In the middle of a transaction: commit the group now and request a checkpoint
				logger.debug("DsGroupingManager.operationAdded: MTO true. Will send a commit and request a checkpoint");
				handlerTx.setCommitted();
				// next group will start anew
				origHandler.transactionCommit(new DsEventManager.TxEvent(tx, e.getMetaData(), "Commit transaction"), handlerTx);
				this.resetMe();
				return GGDataSource.Status.CHKPT;
			}
			else{			
				// the transaction's commit will close the group
				logger.debug("DsGroupingManager.operationAdded: MTO true. Will wait for the next expected commit");
			}
		}
		else{
			logger.debug("DsGroupingManager.operationAdded: MTO not true");
		}
		
		return evtStatus;
	}
	
	@Override
	public GGDataSource.Status transactionCommit(DsEvent e, DsTransaction tx) {
		
		logger.debug("DsGroupingManager.transactionCommit called");
		
		evtStatus = GGDataSource.Status.OK;
		tXCount++;
		// Maximum is checked before minimum. With max 10 and min 4, a commit after 6 operations
		// closes the group, while one after 3 returns NO_CHKPT and keeps it open.
		GROUP_STATUS status = evaluateMaxTransOps();		
		
		if( status == GROUP_STATUS.MAX_TRANSOPS_TRUE )
		{
			logger.debug("DsGroupingManager.transactionCommit: MTO true. Send commit");
			
			// `handlerTx` was opened by `transactionBegin` or `operationAdded` for the current
			// group.
			handlerTx.setCommitted();
			evtStatus = origHandler.transactionCommit(e, handlerTx);
			this.resetMe();
		
		}
		else if( (status = evaluateGroupTransOps()) == GROUP_STATUS.GROUP_TRANSOPS_TRUE)
		{
			logger.debug("DsGroupingManager.transactionCommit: GTO true. Send commit");
			handlerTx.setCommitted();	
			evtStatus = origHandler.transactionCommit(e, handlerTx);
			this.resetMe();
		}
		else
		{
			logger.debug("DsGroupingManager.transactionCommit: None true. Request NO_CHKPT");
		    // The event manager keeps NO_CHKPT as the dispatch result, since it is neither OK nor
		    // an error.
		    return GGDataSource.Status.NO_CHKPT;
		}
	
		return evtStatus;
	}

	@Override
	public GGDataSource.Status transactionRollback(DsEvent e, DsTransaction tx) {
		throw new UnsupportedOperationException("Not supported yet.");
	}
	
	@Override
	public GGDataSource.Status metaDataChanged(DsEvent e, DsMetaData meta) {
		return origHandler.metaDataChanged(e, meta);
	}
	
	@Override
	public String reportStatus() {
		return origHandler.reportStatus();
	}

	@Override
	public String getDescription() {
		return origHandler.getDescription();
	}

	@Override
	public void setName(String n) {
		origHandler.setName(n);
	}

	@Override
	public String getName() {
		return origHandler.getName();
	}

	@Override
	public DataSourceListener getDataSourceListener() {
		return origHandler;
	}

	/**
	 * Clears the counters and `handlerTx` so the next begin or operation opens a new group;
	 * `lastTxBeginEvent` is left as is.
	 */
	public void resetMe() {
		logger.debug("DsGroupingManager.resetMe called");
		opCount = 0;
		tXCount = 0;
		handlerTx = null;
	}


}

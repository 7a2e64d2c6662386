package com.pelvofen.atg.datasource;

import com.pelvofen.atg.datasource.meta.ColumnName;
import com.pelvofen.atg.datasource.meta.DsMetaData;
import com.pelvofen.atg.datasource.meta.TableName;

import java.util.EventListener;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * Listener to interested in events for this datasource.
 * <p>
 * Processing follows the lifecycle below:
 * <ul>
 * <li>{@link #init(DsConfiguration, DsMetaData)} to initialize before processing.
 * <li>{@link #isOperationMode()} to detemine if fully configured.
 * <li>for any transactions received by datasource:
 * <ul>
 *   <li>{@link #transactionBegin(DsEvent, DsTransaction)} 
 *   <li>{@link #operationAdded(DsEvent, DsTransaction, DsOperation)}
 *   <li>{@link #transactionCommit(DsEvent, DsTransaction)} or 
 *      {@link #transactionRollback(DsEvent, DsTransaction)} if a roll-back event was used.
 * </ul>
 * <li>...
 * <li>{@link #destroy()} for shutdown.
 * </ul>
 */
public interface DataSourceListener extends EventListener {
  
  /**
   * The current state of this listener, as it processes incoming datasource events
   * and transitions to different states.
   */
  enum State {
    /** Before initialization */
    NEW, 
    /**  Ready for events */
    READY, 
    /**  Received a transaction-start event */
    TX_BEGIN, 
    /**  Received an operation */
    OPERATION, 
    /**  Received a transaction commit event */
    TX_COMMIT, 
    /**  Destroyed, no future operations allowed */
    DESTROYED ;
    
    /**
     * True for the states that can accept events: READY, TX_BEGIN, OPERATION and TX_COMMIT.
     * TX_COMMIT counts as ready so the next transaction can begin after a commit. NEW (before
     * init) and DESTROYED (after destroy) are never ready. A new state added to the enum is not
     * ready until it is listed here.
     */
    public boolean isReady() { return this == OPERATION ||this == READY ||  this == TX_BEGIN || this == TX_COMMIT ; }
  }
  /**
   * Get the current monitoring state of this listener.
   * @return current state
   */
  public State getState();
  /**
   * Set the current monitoring state of this listener.
   * @param state to set
   */
  public void setState(State state);
  
  /**
   * Get the configuration for this listener.
   * @return the configuration
   */
  public DsConfiguration getConfig();
  
  /**
   * Initialize the listening datasources.
   * 
   * @param config of this instance.
   * @param dmd the meta-data
   */
  public void init(DsConfiguration config, DsMetaData dmd);

  /**
   * Destroy all listening datasources
   */
  public void destroy();
  
  /**
   * Get the filter list for this listener.
   * @return a list of filters.
   */
  public List<DsEventFilter> getFilters();
  
  /**
   * Set the columns to exclude from events.
   * @param colNames to exclude
   */
  public void setExcludeCols(String colNames);
  
  /**
   * Set the columns to exclude from events. 
   * @param colNames to exclude
   */
  public void setExcludeCols(Map<TableName, TreeSet<ColumnName>> colNames);
  
  /**
   * Return true if this listener is in operation mode, i.e. ready to
   * receive operation events.
   * @return true if in operation mode
   */
  public boolean isOperationMode();
  
  /**
   * Set the mode of this listener.
   * @param isOperation the mode to set
   */
  public void setMode(String isOperation);
  /**
   * Called when a data source group transaction begins.
   * @param transactionID
   * @param numInGroup
   */
  public void groupStart(GGTranID transactionID, int numInGroup);
  /**
   * Called when a data source group transaction ends.
   * @param transactionID
   * @param numInGroup
   */
  public void groupEnd(GGTranID transactionID, int numInGroup);
  
  /**
   * Called by the group during the prepare stage, before committing
   * the transaction.
   * @param transactionID of the group committing transaction
   * @return the prepare result
   */
  public int groupPrepare(GGTranID transactionID);
  /**
   * The group transaction has been committed.
   * @param transactionID committed
   * @param success true if this was a successful commit
   * @see #groupPrepare(GGTranID)
   */
  public void groupCommit(GGTranID transactionID, boolean success);
  /**
   * The group transaction has been rolled back
   * @param transactionID rolled-back
   */
  public void groupRollback(GGTranID transactionID);
  
  /**
   * GG data-source transaction begins.
   * @param event
   * @param dsTransaction
   * @return status of the transaction
   */
  public GGDataSource.Status transactionBegin(DsEvent event, DsTransaction dsTransaction);

  /**
   * GG data-source DML operation added to this transaction.
   * @param event
   * @param transaction
   * @param operation
   * @return status of the operation
   */
  public GGDataSource.Status operationAdded(DsEvent event, DsTransaction transaction, DsOperation operation);

  /**
   * GG data-source transaction commit.
   * @param event
   * @param transaction
   * @return status of the transaction
   */
  public GGDataSource.Status transactionCommit(DsEvent event, DsTransaction transaction);

  /**
   * GG data-source transaction rolled back.
   * @param event
   * @param transaction
   * @return status of the transaction
   */
  public GGDataSource.Status transactionRollback(DsEvent event, DsTransaction transaction);

  /**
   * The meta-data associated with this event has changed.
   * @param event sent by the datasource
   * @param metaData that has changed
   * @return status of the meta-data
   */
  public GGDataSource.Status metaDataChanged(DsEvent event, DsMetaData metaData);
  
  /**
   * Return the current status of this listening datasource, as reported by this listener.
   * @return the current status of this listener.
   */
  public String reportStatus();


  /**
   * Get a human-friendly description of this listener.
   * @return the description of this instance.
   */
  public String getDescription();
  
  /**
   * Set the unique name of this listener.
   * @param name this instance.
   */
  public void setName(String name);

  /**
   * Get the unique name for this listener.
   * @return the unique name for this instance.
   */
  public String getName();


}

package com.pelvofen.atg.datasource;

import com.pelvofen.atg.datasource.meta.DsMetaData;
import com.pelvofen.atg.datasource.meta.TableMetaData;
import com.pelvofen.atg.util.GGException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.swing.event.EventListenerList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the registered handlers and fires data-source events to them. A handler with grouping
 * configured is stored wrapped under the GroupListener key. Any other handler is stored as is
 * under the DataSourceListener key.
 */
public class DsEventManager {

	private static final Logger logger = LoggerFactory
			.getLogger(DsEventManager.class);
	
	/**
	 * Read once when the class loads, so a log level changed later does not affect the logging
	 * guarded by this flag.
	 */
	private static final boolean isDebugEnabled = logger.isDebugEnabled();
	
	// Can we abend on first error?
	// Set -Dcom.pelvofen.atg.event.failfastOnHandlerError=true to do so.
	public static final boolean failfastOnHandlerError = Boolean
			.getBoolean("com.pelvofen.atg.event.failfastOnHandlerError");

	private EventListenerList listenerList = new EventListenerList();

	/**
	 * Set when this manager registers a grouped handler, and cleared when its last grouped handler
	 * is removed.
	 */
	private boolean isGroupingOn = false;
	
	public DsEventManager() {
		logger.debug("fail-fast on event-handler errors? "
				+ failfastOnHandlerError
				+ " => "
				+ (failfastOnHandlerError ? " On error, event-handler processing will stop after the first error."
						: " On error, event-handler processing will stop only after all handlers have received the event (the default)."));
	}

	private static final int NO_FLAGS = 0;

	/**
	 * Add a new listener to this {@link DsEventManager}. 
	 * The events are delivered by subclasses of
	 * {@link DsEventManager.EventDispatcher}, each one
	 * implementing a distinct operation.
	 *
	 * @param l The {@link DataSourceListener} to add.
	 */
	public void addDataSourceListener(DataSourceListener l) {
		// warn if the same listener is added more than once.
		for (Object lObj : listenerList.getListenerList()) {
			// Identity check. A duplicate only produces a warning and is still added again.
			if (lObj == l) {
				logger	.warn("The handler was added to same DataSource more than once: "
						+l.getDescription());
			}
		}
		
		// Every listener passed in must be an AbstractHandler, or this cast throws
		// ClassCastException.
		String maxGroupSize = ((AbstractHandler)l).getMaxGroupSize();
		String minGroupSize = ((AbstractHandler)l).getMinGroupSize();
		TxOpMode handlerMode =  ((AbstractHandler)l).getMode();
		// Grouping is used only outside op mode and when a group size is configured ("-1" means not set).
		if (!handlerMode.equals(TxOpMode.op) && 
				(!"-1".equals(maxGroupSize) || !"-1".equals(minGroupSize))){
			// The wrapper parses and validates both sizes, so a non-numeric or inconsistent size
			// throws before anything is added.
			GroupListener gLsnr = new DsGroupingManager(l, maxGroupSize, minGroupSize, handlerMode);
			// A grouped handler must be the only one: a plain handler followed by a grouped one is
			// rejected here, a grouped one followed by a plain one below, before either is added.
			if (listenerList.getListenerCount() > 0) {
				throw new GGException("More than 1 handlers cannot be used when using Grouping Properties in Java Adapters");
			}
			listenerList.add(GroupListener.class, gLsnr);
			isGroupingOn = true; 
		}
		else{ 
		    if (listenerList.getListenerCount(GroupListener.class) > 0) {
		        throw new GGException("More than 1 handlers cannot be used when using Grouping Properties in Java Adapters");
		    }
		    listenerList.add(DataSourceListener.class, l);
		}		 
	} 
	
	public boolean isGroupingOn(){
		return isGroupingOn;
	}

	public void removeDataSourceListener(DataSourceListener l) {
		// Must repeat the decision made when adding, because the handler is looked up under the
		// same key it was stored with. EventListenerList ignores removal of an entry it does not
		// hold, so a mismatch removes nothing.
		String maxGroupSize = ((AbstractHandler)l).getMaxGroupSize();
		String minGroupSize = ((AbstractHandler)l).getMinGroupSize();
		TxOpMode handlerMode =  ((AbstractHandler)l).getMode();
		// Same decision as in addDataSourceListener: grouped listeners are stored wrapped.
		if (!TxOpMode.op.equals(handlerMode) && 
				(!"-1".equals(maxGroupSize) || !"-1".equals(minGroupSize))){
			// remove the grouping wrapper of this listener
			List<GroupListener> gLsnr = Arrays.asList(listenerList.getListeners(GroupListener.class));
			// Iterates a copy of the array, so removing from listenerList inside the loop is
			// allowed. The break removes only the first wrapper around this handler.
			Iterator<GroupListener> it = gLsnr.iterator();
			while(it.hasNext()){
				GroupListener lObj = it.next();
				if (lObj.getDataSourceListener() == l){
					listenerList.remove(GroupListener.class, lObj);
					isGroupingOn = listenerList.getListenerCount(GroupListener.class) > 0;
					break;
				}
			}
		}
		else {	
			listenerList.remove(DataSourceListener.class, l);		    
		}
		
	}

	/**
	 * Returns the unwrapped handlers: plain ones first, then those held by grouping wrappers. The
	 * list is new, so changing it leaves the registry untouched.
	 */
	public List<DataSourceListener> getDataSourceListeners() {
		DataSourceListener[] arr = listenerList.getListeners(DataSourceListener.class);
		List<DataSourceListener> list = new ArrayList<DataSourceListener>();
		list.addAll(Arrays.asList(arr));
		
		GroupListener[] gLsnr = this.listenerList.getListeners(GroupListener.class);
		for (GroupListener lsnr : gLsnr) {
			list.add(lsnr.getDataSourceListener());
		}
		
		return list;
	}

	/**
	 * This abstract "class" is used as a function type to cycle through all
	 * the listeners, executing the same subroutine (defined in "send") on
	 * each one.
	 * <p/>
	 * Only listeners registered as {@link DataSourceListener} or
	 * {@link GroupListener} are visited, from the last added to the first.
	 * <p/>
	 * The resulting status is the last status that was not OK, or OK if all
	 * listeners returned OK.
	 * <p/>
	 * Statuses other than OK, CHKPT and NO_CHKPT are logged as errors. Listeners
	 * can throw an exception on error, which will go up the call-stack.
	 */
	protected static abstract class EventDispatcher {

		private EventListenerList callbacks;

		/**
		 * Clients creating instances of this class declare
		 * their own subclass of this class, implementing the "send" method to
		 * have the desired effect.
		 * 
		 * @param list
		 *            The list of callback targets to use (set of
		 *            DataSourceListeners).
		 */
		public EventDispatcher(EventListenerList list) {
			this.callbacks = list;
		}

		/**
		 * Subclasses implement this to do something with each listener.
		 * 
		 * @param listener
		 *            The current listener get the event.
		 * @param evt
		 *            The current event to be sent to the listener.
		 * @return A status indicating the result of the call to that listener.
		 */
		public abstract GGDataSource.Status send(DataSourceListener listener,
				DsEvent evt);

		/**
		 * This is the method that actually sends to every listener, cycling
		 * through the listeners, executing send() on each one, and combining
		 * the results.
		 * <p>
		 * An event is only sent to a listener whose filters it passes.
		 * <p>
		 * Failures are logged. An encountered failure doesn't stop the processing
		 * of the others unless the failfastOnHandlerError global flag is set.
		 * <p>
		 * 
		 * @param event
		 *            The event to send to all event handlers.
		 * @return The last Status that was not OK (CHKPT, NO_CHKPT, ABEND, etc),
		 *         or OK if there was none.
		 */
		public final GGDataSource.Status distributeEvent(DsEvent event) {

			GGDataSource.Status status = null;

			// EventListenerList builds a new array on every add or remove, so this snapshot does
			// not change during dispatch. A listener added meanwhile misses this event.
			Object[] listeners = callbacks.getListenerList();
			
			// walk the list from the last added listener to the first.
			for (int i = listeners.length - 2; i >= 0; i -= 2) {
				
				// The array alternates a class key and a listener, so only even indexes hold keys.
				// Example: 3 listeners give length 6, and the loop visits indexes 4, 2 and 0.
				if (listeners[i] != GroupListener.class &&
					listeners[i] != DataSourceListener.class)
						continue;

				// Grouping wrappers pass through the same cast, so a grouped handler receives
				// every event through its wrapper.
				DataSourceListener handler = (DataSourceListener) listeners[i + 1];
				if (event.passes(handler.getFilters())) {
					// An exception thrown by send propagates immediately and skips the remaining
					// listeners, whether or not fail-fast is set.
					GGDataSource.Status tmpStatus = this.send(handler, event);
					
					// Right now everything only uses the last returned status
															
					if (tmpStatus == GGDataSource.Status.OK){
						if (isDebugEnabled && logger.isTraceEnabled()) {
							logger.trace("Success sending event to handler: status="+tmpStatus+", event="+event+", handler="+handler.getName());
						}
					}
					else if (tmpStatus == GGDataSource.Status.CHKPT){
						// CHKPT and NO_CHKPT are kept without a warning. Any later non-OK status
						// overwrites them. Because the walk runs from the last added listener to
						// the first, the earliest added listener's non-OK status wins.
						status = tmpStatus;
					}
					else if (tmpStatus == GGDataSource.Status.NO_CHKPT){
						status = tmpStatus;
					}
					else {
						logger.warn("Error sending event to handler: status="+tmpStatus+", event="+event+", handler="+handler.getName());
						status = tmpStatus;
						// Stops only on statuses other than OK, CHKPT and NO_CHKPT.
						if (failfastOnHandlerError){
							logger.warn("Not sending event to remaining event handlers.");
							break;
						}
					}
				} else {
					// the event cannot get passed the filters for the listener.
					if (isDebugEnabled) {
						logger.debug("Event fails filter, skipping: "+event);
					}
				}
			}
			if (status==null){
				status = GGDataSource.Status.OK; // ok if nothing happened.
			}
			if (isDebugEnabled && logger.isTraceEnabled()) {
				// The count covers every registered entry, including those skipped by a filter or
				// by their key.
				logger.trace("Event distributed to " + listeners.length/2 +" handlers, status="+status);
			}
			return status;
		}

	} // EventDispatcher

	/**
	 * A callback event about the transaction packaged up to be sent to a {@link DsEventManager.EventDispatcher}.
	 */
	public static class TxEvent extends DsEvent {

		private static final long serialVersionUID = -4868696065189155926L;

		public TxEvent(DsTransaction src, DsMetaData meta, String desc) {
			super(src, desc, meta);
		}

		@Override
		public boolean passes(DsEventFilter f) {
			DsTransaction src = (DsTransaction)getEventSource();
			return f.doProcess(src, getMetaData());
		}
	}

	/**
	 * A callback event about the operation packaged up to be sent to a {@link DsEventManager.EventDispatcher}.
	 */
	public static class OpEvent extends DsEvent {

		private static final long serialVersionUID = 635632974994636682L;

		public OpEvent(DsOperation src, DsMetaData meta, String desc) {
			super(src, desc, meta);
		}

		@Override
		public boolean passes(DsEventFilter f) {
			DsOperation src = (DsOperation) getEventSource();
			return f.doProcess(src, getMetaData());
		}
	}

	/**
	 * A callback event about the transaction group packaged up to be sent to a {@link DsEventManager.EventDispatcher}.
	 * These events are not filtered.
	 */
	public static class GroupEvent extends DsEvent {

		private static final long serialVersionUID = 8153316028373861867L;

		public GroupEvent(GGTranID id, int flags, String desc) {
			super(id, desc, flags);
		}

		@Override
		public boolean passes(DsEventFilter f) {
			GGTranID src = (GGTranID)getEventSource();
			// Group events ignore the handler's filters, so every listener receives them.
			return true;
		}

	}

	/**
	 * A callback event about new metadata packaged up to be sent to a {@link DsEventManager.EventDispatcher}.
	 */
	public static class MetaDataEvent extends DsEvent {

		private static final long serialVersionUID = -3650610142624096491L;

		public MetaDataEvent(TableMetaData source, DsMetaData meta, String desc) {
			super(source, desc, meta);
		}

		@Override
		public boolean passes(DsEventFilter f) {
			TableMetaData src = (TableMetaData) getEventSource();
			DsMetaData meta = getMetaData();
			return f.doProcess(src, meta);
		}
	}

	/**
	 * Sends the metaDataChanged event to all the {@link DataSourceListener}s registered.
	 *
	 * @param allMetaData the {@link DsMetaData} object containing the table meta data.
	 * @param newTableMetaData the new {@link TableMetaData}.
	 * @return The last Status from an event listener that is not OK, or OK.
	 */
	public GGDataSource.Status fireMetaDataChanged(
			final DsMetaData allMetaData, final TableMetaData newTableMetaData) {

		EventDispatcher sender = new EventDispatcher(listenerList) {

			@Override
			public GGDataSource.Status send(DataSourceListener listener, DsEvent evt) {
				GGDataSource.Status status = null;
					status = listener.metaDataChanged(evt, allMetaData);
					return status;
			}
		};
		return sender.distributeEvent(new MetaDataEvent(newTableMetaData, allMetaData,
				"Update metadata"));
	}

	/**
	 * Sends the rollback event to all the {@link DataSourceListener}s registered.
	 *
	 * @param tx the Current {@link DsTransaction} object for the transaction received.
	 * @param meta A {@link DsMetaData} object containing table meta data.
	 * @return OK always. 
	 */
	public GGDataSource.Status fireRollback(final DsTransaction tx, final DsMetaData meta) {
		EventDispatcher sender = new EventDispatcher(listenerList) {

			@Override
			public GGDataSource.Status send(DataSourceListener listener, DsEvent evt) {
				listener.transactionRollback(evt, tx);
				return GGDataSource.Status.OK;
			}
		};
		return sender.distributeEvent(new TxEvent(tx, meta, "Rollback"));
	}

	/**
	 * Sends "Begin Transaction" event to all the {@link DataSourceListener}s registered.
	 *
	 * @param tx the Current {@link DsTransaction} object for the transaction received.
	 * @param meta A {@link DsMetaData} object containing table meta data.
	 * @return The last Status from an event listener that is not OK, or OK.
	 */
	public GGDataSource.Status fireTransactionBegin(final DsTransaction tx,
			DsMetaData meta) {
		EventDispatcher sender = new EventDispatcher(listenerList) {

			@Override
			public GGDataSource.Status send(DataSourceListener listener, DsEvent evt) {
				return listener.transactionBegin(evt, tx);
			}
		};
		return sender.distributeEvent(new TxEvent(tx, meta, "Begin transaction"));
	}

	/**
	 * Sends "Commit Transaction" event to all the {@link DataSourceListener}s registered.
	 *
	 * @param tx the Current {@link DsTransaction} object for the transaction received.
	 * @param meta A {@link DsMetaData} object containing table meta data.
	 * @return The last Status from an event listener that is not OK, or OK.
	 */
	public GGDataSource.Status fireTransactionCommit(final DsTransaction tx,
			DsMetaData meta) {
		EventDispatcher sender = new EventDispatcher(listenerList) {

			@Override
			public GGDataSource.Status send(DataSourceListener listener, DsEvent evt) {
				return listener.transactionCommit(evt, tx);
			}
		};
		return sender.distributeEvent(new TxEvent(tx, meta, "Commit transaction"));
	}

	/**
	 * Sends "Add Operation" event to all the {@link DataSourceListener}s registered.
	 *
	 * @param tx the Current {@link DsTransaction} object for the transaction received.
	 * @param op the {@link DsOperation} object for the operation parsed.
	 * @param meta A {@link DsMetaData} object containing table meta data.
	 * @return The last Status from an event listener that is not OK, or OK.
	 */
	public GGDataSource.Status fireOperationAdded(final DsTransaction tx,
			final DsOperation op, DsMetaData meta) {
		EventDispatcher sender = new EventDispatcher(listenerList) {

			@Override
			public GGDataSource.Status send(DataSourceListener listener, DsEvent evt) {
				return listener.operationAdded(evt, tx, op);
			}
		};

		return sender.distributeEvent(new OpEvent(op, meta, "Add operation"));
	}

	/**
	 * Sends the "Group start" event to all the {@link DataSourceListener}s registered.
	 * 
	 * @param id the {@link GGTranID} for this transaction group.
	 * @param flags the flags associated with this transaction group.
	 * @return OK always.
	 */
	public GGDataSource.Status fireGroupStart(final GGTranID id, final int flags) {
		EventDispatcher sender = new EventDispatcher(listenerList) {

			@Override
			public GGDataSource.Status send(DataSourceListener listener, DsEvent evt) {
				listener.groupStart(id, flags);
				return GGDataSource.Status.OK;
			}
		};
		return sender.distributeEvent(new GroupEvent(id, flags, "Start"));
	}

	/**
	 * Sends the "Group End" event to all the {@link GroupListener}s registered.
	 *
	 * @param id the {@link GGTranID} for this transaction group.
	 * @param flags the flags associated with this transaction group.
	 * @return OK always.
	 */
	public GGDataSource.Status fireGroupEnd(final GGTranID id, final int flags) {
		EventDispatcher sender = new EventDispatcher(listenerList) {

			@Override
			public GGDataSource.Status send(DataSourceListener listener, DsEvent evt) {
				// Only grouping wrappers receive groupEnd, which lets them flush a partially
				// filled group. Plain listeners always yield OK here.
				if (GroupListener.class.isInstance(listener)){
					listener.groupEnd(id, flags);
				}
				// all other listeners ignored
				return GGDataSource.Status.OK;
			}
		};
		return sender.distributeEvent(new GroupEvent(id, flags, "End"));
	}

	/**
	 * Sends the "Group Prepare" event to all the {@link DataSourceListener}s registered.
	 *
	 * @param id the {@link GGTranID} for this transaction group.
	 * @return ABEND if a listener's prepare did not return 0, else OK.
	 */
	public GGDataSource.Status fireGroupPrepare(final GGTranID id) {
		EventDispatcher sender = new EventDispatcher(listenerList) {

			@Override
			public GGDataSource.Status send(DataSourceListener listener, DsEvent evt) {
				// Any non-zero prepare result becomes ABEND. It is logged as an error and ends
				// dispatch when fail-fast is on.
				return (listener.groupPrepare(id) == 0) ? GGDataSource.Status.OK : GGDataSource.Status.ABEND;
			}
		};
		return sender.distributeEvent(new GroupEvent(id, NO_FLAGS, "Prepare phase"));
	}

	/**
	 * Sends the "Group Commit" event to all the {@link DataSourceListener}s registered.
	 *
	 * @param id the {@link GGTranID} for this transaction group.
	 * @param onePhase whether this is a one-phase commit.
	 * @return OK always.
	 */
	public GGDataSource.Status fireGroupCommit(final GGTranID id, final boolean onePhase) {
		EventDispatcher sender = new EventDispatcher(listenerList) {

			@Override
			public GGDataSource.Status send(DataSourceListener listener, DsEvent evt) {
				listener.groupCommit(id, onePhase);
				return GGDataSource.Status.OK;
			}
		};
		return sender.distributeEvent(new GroupEvent(id, NO_FLAGS, "Commit phase"));
	}


	/**
	 * Sends the "Group Rollback" event to all the {@link DataSourceListener}s registered.
	 *
	 * @param id the {@link GGTranID} for this transaction group.
	 * @return OK always.
	 */
	public GGDataSource.Status fireGroupRollback(final GGTranID id) {
		EventDispatcher sender = new EventDispatcher(listenerList) {

			@Override
			public GGDataSource.Status send(DataSourceListener listener, DsEvent evt) {
				listener.groupRollback(id);
				return GGDataSource.Status.OK;
			}
		};
		return sender.distributeEvent(new GroupEvent(id, NO_FLAGS, "Rollback"));
	}

	@Override
	public String toString() {
		// Counts entries under every key, grouped and plain alike.
		String s = "EventManager[listeners=" + listenerList.getListenerCount() + "]";
		return s;
	}

}

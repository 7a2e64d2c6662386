package com.pelvofen.atg.datasource.handler;

import com.pelvofen.atg.datasource.AbstractHandler;
import com.pelvofen.atg.datasource.DataSourceListener;
import com.pelvofen.atg.datasource.DsConfiguration;
import com.pelvofen.atg.datasource.DsEvent;
import com.pelvofen.atg.datasource.DsEventFilter;
import com.pelvofen.atg.datasource.DsOperation;
import com.pelvofen.atg.datasource.DsTransaction;
import com.pelvofen.atg.datasource.GGDataSource;
import com.pelvofen.atg.datasource.TxOpMode;
import com.pelvofen.atg.datasource.filter.TableFilter;
import com.pelvofen.atg.datasource.format.DsFormatter;
import com.pelvofen.atg.datasource.format.DsFormatterFactory;
import com.pelvofen.atg.datasource.format.FormatVisitor;
import com.pelvofen.atg.datasource.format.FormattedTarget;
import com.pelvofen.atg.datasource.meta.DsMetaData;
import com.pelvofen.atg.datasource.test.DsTestUtils;
import com.pelvofen.atg.util.ConfigException;
import com.pelvofen.atg.util.Convert;
import com.pelvofen.atg.util.InstanceCounter;
import com.pelvofen.atg.util.PropertyWrapper;
import com.pelvofen.atg.util.retry.RetryAction;
import com.pelvofen.atg.util.retry.RetryPolicy;

import java.io.PrintWriter;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

	/**
	 * Common initialization, and processing logic for handlers that format the
	 * output. Concrete classes must implement {@link #getTarget()} which returns something
	 * that implements the {@link FormattedTarget} interface.
	 * 
	 * @see FormattedTarget
	 * 
	 */
	public abstract class FormattedOutputHandler extends AbstractHandler {

		private static final Logger logger = LoggerFactory.getLogger(FormattedOutputHandler.class);

	    private static final InstanceCounter counter = 
	    		new InstanceCounter(FormattedOutputHandler.class);
	    final int count;

	    /**
	     * Operations received in either mode; numOpSent counts only those delivered in operation
	     * mode.
	     */
	    private long numOp = 0;
	    /**
	     * Counts commit events, not begins; numTxSent counts only those delivered in transaction
	     * mode.
	     */
	    private long numTx = 0;
	    private long numOpSent = 0;
	    private long numTxSent = 0;
	    
	    private boolean disableSendingMessages = false;
	    
	    /**
		 * Controls whether to use headers and footers.  HeadersAndFooters.ONCE_ONLY means generate a header and/or footer once
		 * throughout the entire processing, at the first opportunity.  HeadersAndFooters.ON means send one each time (if the 
		 * formatter supports headers and footers).
		 */
		 protected enum HeadersAndFooters {
		    /**
		     * Emitted once, then the policy becomes ONCE_ONLY_COMPLETE.
		     */
		    ONCE_ONLY,
		    /**
		     * Terminal state: after it, writing a header or footer disarms both flags.
		     */
		    ONCE_ONLY_COMPLETE,
		    /**
		     * The header clears itself and each footer re-arms it.
		     */
		    RUNNING,		
		    /**
		     * Both flags are re-armed after each header or footer.
		     */
		    ON,
		    /**
		     * Writing one disarms both flags.
		     */
		    OFF;
		}
		
	    private HeadersAndFooters useHeaders = HeadersAndFooters.ONCE_ONLY;	// Header policy; ONCE_ONLY becomes ONCE_ONLY_COMPLETE after use.
	    private HeadersAndFooters useFooters = HeadersAndFooters.ONCE_ONLY;	// Footer policy; see useHeaders.
		
	    private boolean doNextHeader = true;	// If enabled, header is included once with the next message. 
	    /**
	     * Starts false, so under the default ONCE_ONLY policies no footer is written while
	     * running; the only footer is the one destroy forces out.
	     */
	    private boolean doNextFooter = false;	// If enabled, footer is included once with the next message.
	    
	    private DsFormatter formatter;
	    private FormatVisitor formatVisitor;

	    /**
	     * Holds whichever action ran last, startup initialization or message delivery.
	     */
	    private RetryAction retryAction = null;

	    public FormattedOutputHandler() {
	        this(null);
	    }
	    
	    /**
	     * f may be null; init then creates a formatter from the configuration.
	     */
	    public FormattedOutputHandler(DsFormatter f) {
	        super();
	        counter.increment();
	        count = counter.getCount();
	        formatter = f;
	        if (logger.isTraceEnabled()) {
	            logger.trace(logSummary("Construct"));
	        }
	    }

	    /** Writer of the current target. */        
	    protected final PrintWriter getWriter() {
	        return getTarget().getWriter();
	    }

	    /** Target that receives the formatted output. */
	    public abstract FormattedTarget getTarget();

	    /**
	     * Uses FormattedOutputHandler#retryInitialization(DsConfiguration, DsMetaData) method (in a retry-able way).
	     */
	    protected static class RetryInitialization extends RetryAction {
			protected final FormattedOutputHandler thisHandler;

			public RetryInitialization(FormattedOutputHandler h, RetryPolicy p) {
				super(p);
				this.thisHandler = h;
			}

			@Override
			protected boolean action() throws Exception {
				// Success is reported unconditionally, so a failed attempt shows up only as an
				// exception thrown by retryInitialization.
				thisHandler.retryInitialization(thisHandler.getConfig(), thisHandler.getMetaData());
				return true;
			}
	    }

	    /**
	     * Attempts a retry-able delivery of the target's message.
	     */
	    protected static class RetryDelivery extends RetryAction {
			protected final FormattedOutputHandler thisHandler;

			public RetryDelivery(FormattedOutputHandler h, RetryPolicy p) {
				super(p);
				this.thisHandler = h;
			}

			@Override
			protected boolean action() throws Exception {
				return thisHandler.getTarget().deliver();
			}
	    }

	    protected boolean deliverMessage() {
	        if (logger.isDebugEnabled()) {
	            logger.debug("try sending message (previous action: " + retryAction + ")");
	        }
			// A fresh action per message, so the attempt count reported afterwards belongs to this
			// delivery alone.
			retryAction = new RetryDelivery(this, getRetryPolicy());
			boolean result = false;
			try {
				// Exceptions are caught here, so result stays false and callers treat the message
				// as undelivered (ABEND).
				result = retryAction.execute();
			} catch (Exception e) {
	            logger.debug("** Exception while delivering message, result="+result+"; no more retries. " + e);
				logger.warn("Exception while attempting to deliver message: " 
	                   + " total attempts=" + retryAction.getAttemptCount()
	                   + " (" + (retryAction.getAttemptCount()-1) + " retries)" + ". Exception: " + e + "."
	                   + " => " + getRetryPolicy()
	                   , e);
			}
	        if (logger.isDebugEnabled()) {
	            logger.debug("message delivery success? " + result
	                   + ", total attempts=" + retryAction.getAttemptCount()
	                   + " (" + (retryAction.getAttemptCount()-1) + " retries)"
	                   + (logger.isTraceEnabled() ? ", " + getRetryPolicy() : "")
	                   );
	        }
			return result;
		}

	    /** Number of attempts made by the most recent retry action. */
	    protected int getFormattedOutputHandlerRetryAttempts() {
			// 0 before any initialization retry or delivery has run.
			return retryAction == null ? 0 : retryAction.getAttemptCount();
		}

	    public String getDescription() {
	        final String msg = "Formatted output, name='%s' (%d)  using format: '%s' (formatting one %s at a time.)";
	        String fmtInfo = "Formatter (unset)";
	        String fmtMode = "record (the default)";
	        if (formatter != null) {
	            fmtInfo = formatter.getDescription();
	            fmtMode = formatter.isOperationMode() ? "Operation" : "Transaction";
	        }
	        final String s = String.format(msg, getName(), count, fmtInfo, fmtMode);
	        return s;
	    }
	    
	    
	    /**
	     * The formatter or formatter class to use.  Its mode ('op' or 'tx') is given to the table
	     * filters when the handler is initialized.
	     */
	    final public void setFormat(DsFormatter f) { formatter = f; }

	    /** Ensures the mode mismatch warning is logged only once. */
	    private boolean opModeMismatchWarnOnce = false;
	    @Override
	    public final boolean isOperationMode() {
	        // The formatter, not the base class, decides the mode, so a formatter must be set
	        // before any event arrives.
	        boolean b = getFormat().isOperationMode();
	        // The mismatch is compared only while debug logging is on. The flag is set only once a
	        // mismatch is found, so the comparison repeats on every call until then.
	        if (!opModeMismatchWarnOnce) {	// Check once only
	            if (logger.isDebugEnabled()) {
	                if (b != super.isOperationMode()) {
	                    logger.warn("Abstract handler operation mode (opMode=" + super.isOperationMode() + ") "
	                           + "is different than formatted output handler mode (opMode=" + b + ")");
	                    opModeMismatchWarnOnce = true;
	                }
	            }
	        }
	        return b;
	    }
	    
	    /** Sets the mode of the handler and, if set, of the formatter. */
	    public final void setMode(String op_OR_tx) {
	        // The same resolved mode goes to the base class and the formatter. A formatter
	        // assigned after this call keeps its own mode.
	        TxOpMode t = TxOpMode.find(op_OR_tx);
	        super.setMode(t.name());
	        if (formatter != null) {
	            formatter.setMode(t);
	        }
	    }
	    
	    /** 
	     * Sets the formatter by class name or template.
	     * @see {@link DsFormatterFactory}
	     * @param formatterClassOrTemplate Name of class, for example, "DsXmlFormatter", or a template name.
	     */
	    public final void setFormat(String formatterClassOrTemplate) throws ConfigException { 
	        if (formatterClassOrTemplate == null) {
	            throw new ConfigException("Formatter class is not set, can't create formatter instance.");
	        }
	        // Replaces any formatter set earlier, including one passed to the constructor.
	        formatter = DsFormatterFactory.getFormatter(formatterClassOrTemplate);
	    }

	    public final DsFormatter getFormat() { return formatter; }

	    /** Convenience method, can be used to set in a handler properties file. */
	    public final void setIncludeTables(String listOfTables) {
	        TableFilter filter = new TableFilter();
	        filter.setInclude(listOfTables);
	        if (getFormat() != null) {
	            // The filter copies the formatter's mode now; init() sets it again to the final mode.
	            final TxOpMode mode = getFormat().isOperationMode() ? TxOpMode.op : TxOpMode.tx;
	            filter.setMode(mode.toString());
	        }
	        // Every call adds another filter; two calls add two filters.
	        super.addFilter(filter);
	    }

	    /** Convenience method, can be used to set in a handler properties file. */
	    public final void setExcludeTables(String listOfTables) {
	        TableFilter filter = new TableFilter();
	        filter.setExclude(listOfTables);
	        if (getFormat() != null) {
	            final TxOpMode mode = getFormat().isOperationMode() ? TxOpMode.op : TxOpMode.tx;
	            filter.setMode(mode.toString());
	        }
	        super.addFilter(filter);
	    }

	    
	    /**
	     * Calls super#init(DsConfiguration,DsMetaData), then initializes formatter with configuration info.
	     */
	    @Override
	    public void init(DsConfiguration conf, DsMetaData metaData) {
	    	super.init(conf, metaData);
	        if (logger.isTraceEnabled()) {
	            logger.trace(logSummary("init()"));
	        }
	        // When no formatter is set, a null formatter class in conf makes setFormat throw
	        // ConfigException.
	        if (formatter == null) {	// May have been set in config props; let that override formatter set in conf.
	        	setFormat(conf.getFormatterClass());
	        }
	        for (DsEventFilter f : getFilters()) {	// table filters take the final mode (format/mode may be set after them)
	        	if (f instanceof TableFilter) {
	        		((TableFilter) f).setMode(getFormat().isOperationMode() ? TxOpMode.op : TxOpMode.tx);
	        	}
	        }

	    	// Without startup retry, initialization runs once and any exception reaches the caller
	    	// unwrapped.
	    	if (!isRetryAtStartupEnabled()) {
	    		retryInitialization(conf, metaData);
	    		return;
	    	}
	        
			// This action stays in retryAction until the first delivery replaces it.
			retryAction = new RetryInitialization(this, getStartupRetryPolicy());
			boolean result = false;
			try {
				result = retryAction.execute();
			} catch (Exception e) {
				logger.warn("Exception while attempting to initialize handler: " + e + ". "
                    + " Total attempts=" + retryAction.getAttemptCount()
                    + " (" + (retryAction.getAttemptCount()-1) + " retries)"
                    + " => " + getStartupRetryPolicy()
                    );
				// The original exception is kept as the cause.
				throw new ConfigException("Exception while attempting to initialize handler: " + e, e);
			}
	        if (logger.isDebugEnabled()) {
	            logger.debug("Initialization success? " + result + "; "
	                    + " total attempts=" + retryAction.getAttemptCount()
	                    + " (" + (retryAction.getAttemptCount()-1) + " retries)"
	                    + " => " + getStartupRetryPolicy()
	                    );
	        }
	        
	        // execute() can report false without throwing; this is treated as fatal, just like an
	        // exception.
	        if (!result) {
	        	logger.error("Handler not initialized.  Invalid handler state.");
	        	throw new ConfigException("Unable to initialize handler.");
	        }
	        assert(result) : "initialization of handler succeeded";
		}

	    /**
	     * Runs once directly from init, or once per attempt under RetryInitialization. Each run
	     * reapplies the custom properties, calls formatter.init again and builds a new
	     * FormatVisitor.
	     */
	    private final void retryInitialization(DsConfiguration conf, DsMetaData metaData) {
	        if (logger.isTraceEnabled()) {
	            logger.trace(logSummary("begin retryInitialization"));
	        }

	        if (formatter != null) {
	        	final Map<Object,Object> moreProps = getCustomProperties();
	        	if (moreProps != null && moreProps.size() > 0) {
	        		// For a handler named out the prefix is gg.handler.out.format.
	        		final String propPrefix = "gg.handler." + getName() + ".format.";
	        		logger.debug("Apply custom properties to formatter; current values: " + propPrefix 
	        			   + " = " + formatter.toString());	// Before
	                logger.debug("Additional custom properties to apply: " + Convert.mapToString(moreProps));
	        		PropertyWrapper p = new PropertyWrapper(formatter, PropertyWrapper.TypeCheck.STRICT);
	        		p.setProperties(moreProps, propPrefix);
	        		logger.debug("After apply custom properties to formatter: " + formatter.toString()); 
	        	}
	            // Custom properties are applied before init, so init sees the overridden values.
	            formatter.init(conf, metaData);
	        }
	        // The visitor keeps the writer the target returns at this moment, so the target must
	        // supply its writer by init time. Built even when no formatter is set.
	        formatVisitor = new FormatVisitor(conf, metaData, formatter, getTarget().getWriter());

	        if (logger.isDebugEnabled()) {
	            logger.debug("initialize, target=" + getTarget() + ", formatter: " 
	                   + (formatter != null ? formatter.getClass().getSimpleName() : "[null]")
	                   + ", metaData: " + metaData.hashCode() );
	        }
	        if (logger.isTraceEnabled()) {
	            logger.trace(logSummary("end retryInitialization"));
	        }
		}

		protected void setUseHeaders(HeadersAndFooters onOff) {
			this.useHeaders = onOff;
		}
		
		protected void setUseFooters(HeadersAndFooters onOff) {
			this.useFooters = onOff;
		}

	    /**
	     * Writes a pending footer (once-only, or running after a header), closes the target, then calls super#destroy().
	     */
		@Override
		public void destroy() {

	        if (logger.isDebugEnabled()) {
	            logger.trace("Destroying FormattedOutputHandler (#" + count + " of " + counter + "), " + getDescription());
	        }

	        // A second destroy returns here without closing the target or decrementing the counter
	        // again.
	        if (getState() == DataSourceListener.State.DESTROYED) {
	            logger.warn("FileHandler (" + counter.getCount() + ") already closed, attempt to close again.");
	            if (logger.isTraceEnabled()) {
	                DsTestUtils.logStackTrace(logger, counter);
	            }
	            return;
	        }

	        // A pending ONCE_ONLY footer, or a RUNNING footer closing a header written since the
	        // last footer, is written here; ONCE_ONLY_COMPLETE means it was already emitted.
	        // Requires a formatter.
	        if (useFooters == HeadersAndFooters.ONCE_ONLY || (useFooters == HeadersAndFooters.RUNNING && !doNextHeader)) {
	        	if (getFormat().useFooter()) {
	        		generateFooter(true);
	        	}
	        }

	        // May throw a null-ptr exception here if the handler was never initialized.
	        getTarget().close();

	        // The base class is destroyed after the target is closed; the instance counter is
	        // decremented last.
	        super.destroy();

	        counter.decrement();
	    }

	    /**
	     * Starts a new messages, by formatting the transaction begin event, and adding the message to the writer.
	     * If operation mode is set, then the event is skipped.
	     */
	    @Override
	    public GGDataSource.Status transactionBegin(DsEvent e, DsTransaction tx) {
	        GGDataSource.Status ret = super.transactionBegin(e, tx);
	        // The header is written before the begin event, so it opens the same message as the
	        // transaction.
	        if (!isOperationMode()) {
	            boolean includedHeader = generateHeader(); 
	            if (logger.isTraceEnabled()) {
		            logger.trace("transactionBegin: (header? " + includedHeader + ")" + logMsg(tx));
		            logger.trace("transactionBegin: formatVisitor visits transaction: " + logMsg(tx));
	            }
	            tx.accept(formatVisitor);
	        }
	        else {
	            if (logger.isTraceEnabled()) {
	                logger.trace("transactionBegin: in \"operation\" mode, SKIP tx begin event: " + logMsg(tx));
	            }
	        }
	        return ret;
	    }

	    /**
	     * In operation mode, formats the operation and delivers it as a complete message.
	     */
	    @Override
	    public GGDataSource.Status operationAdded(DsEvent e, DsTransaction tx, DsOperation op) {
	        GGDataSource.Status retVal = super.operationAdded(e, tx, op);
	        // Counted in both modes; only operation mode delivers per operation.
	        ++numOp;
	        if (isOperationMode()) {
	            boolean includedHeader = generateHeader();
	            if (logger.isTraceEnabled()) {
		            logger.trace("operationAdded: (header? " + includedHeader + "): " + logMsg(tx,op));
		            logger.trace("operationAdded: formatVisitor visits operation: " + logMsg(tx,op));
	            }
	            // In operation mode no begin event was visited, so the visitor is told the
	            // enclosing transaction here.
	            formatVisitor.setCurrentTx(tx);
	            op.accept(formatVisitor);
	            // The footer is written before delivery so it goes out in the same message as the
	            // operation.
	            boolean includedFooter = generateFooter();
	            if (logger.isTraceEnabled()) {
		            logger.trace("operationAdded: format completed (footer? " + includedFooter + ") => deliverMessage: " + logMsg(tx,op));
	            }
	            if (deliverMessage()) {
	            	++numOpSent;
	            }
	            else {
	                // The operation stays counted in numOp even when delivery fails.
	                retVal = GGDataSource.Status.ABEND;
	                if (logger.isDebugEnabled()) {
		                logger.debug("Operation can't be delivered: " + logMsg(tx,op));
	                }
	            }
	            assert(getFormat().isOperationMode()) : "Formatter must be in operation mode if visiting tx one operation at a time.";
	        }
	        else {
	            if (logger.isTraceEnabled()) {
	                logger.trace("operationAdded: in \"transaction\" mode, SKIP add operation event: " + logMsg(tx,op));
	            }
	        }
	        return retVal;
	    }

	    /**
	     * Terminates the message and delivers it.
	     */
	    @Override
	    public GGDataSource.Status transactionCommit(DsEvent e, DsTransaction tx) {
	        GGDataSource.Status retVal = super.transactionCommit(e, tx);
	        // Counts commits in both modes, including transactions whose message later fails to
	        // deliver.
	        ++numTx;
	        if (!isOperationMode()) {
	            if (logger.isTraceEnabled()) {
		            logger.trace("transactionCommit, formatVisitor visits transaction: " + logMsg(tx));
	            }
	            // The visitor sees the transaction a second time; it also saw it at begin.
	            tx.accept(formatVisitor);
	            boolean includedFooter = generateFooter();
	            if (logger.isTraceEnabled()) {
		            logger.trace("transactionCommit: (footer? " + includedFooter + ") => deliverMessage: " + logMsg(tx));
	            }
	            if (deliverMessage()) {
	            	++numTxSent;
		            if (logger.isTraceEnabled()) {
		                logger.trace("transactionCommit: MESSAGE SENT:" + logMsg(tx));
		            }
	            }
	            else {
	                logger.warn("transactionCommit: message not sent. " + logMsg(tx));
	                retVal = GGDataSource.Status.ABEND;
	                if (logger.isDebugEnabled()) {
		                logger.debug("Transaction can't be delivered: " + logMsg(tx));
	                }
	            }
	        }
	        else {
	            if (logger.isTraceEnabled()) {
	                logger.trace("transactionCommit: in \"operation\" mode, SKIP transaction event: " + logMsg(tx));
	            }
	        }
	        return retVal;
	    }

	    /**
	     * Reports status, including how many messages are sent.
	     */
	    public String reportStatus() {

	        if (logger.isTraceEnabled()) {
	        	logger.trace(logSummary("FormattedOutputHandler is reporting status"));
	        }

	        final String MSG_OPS = "  Processing on OPERATION events.%n  Number of operations processed: %d";
	        final String MSG_TXS = "  Processing on TRANSACTION events.%n  Number of transactions processed: %d";

	        String status = String.format("Total Transactions received: %d %nTotal Operations   received: %d %n",
	                numTx, numOp);

	        String mode;
	        if (formatVisitor!=null) {
	            // Sent counts are shown only after initialization has built the visitor.
	            mode = isOperationMode() ? String.format(MSG_OPS, numOpSent) : String.format(MSG_TXS, numTxSent);
	        }
	        else 
	            mode="";

	        return status+mode;
	    }
	    
	    @Override
	    public String toString() {
	        if (logger.isTraceEnabled()) {
	        	logger.trace("invoked toString() on FormattedOutputHandler, which calls getDescription()");
	        }
	    	return getDescription();		// Just returns description.
	    }

	    /**
	     * Logs the rollback event; no output is produced.
	     */
	    @Override
	    public GGDataSource.Status transactionRollback(DsEvent e, DsTransaction tx) {
	        GGDataSource.Status ret = super.transactionRollback(e, tx);
	        if (!isOperationMode()) {
	            if (logger.isTraceEnabled()) {
		            logger.trace("transactionRollback: " + logMsg(tx));
	            }
	        }
	        else {
	            if (logger.isTraceEnabled()) {
	                logger.trace("transactionRollback: in \"operation\" mode, SKIP transaction event: " + logMsg(tx));
	            }
	        }
	        return ret;
	    }

	    /**
	     * Processes a change in meta data (ie. table DDL).
	     */
	    @Override
	    public GGDataSource.Status metaDataChanged(DsEvent e, DsMetaData meta) {
	        GGDataSource.Status ret = super.metaDataChanged(e, meta);
	        return ret;
	    }

	    
	    final public long getTotalNumOps()   { return numOp; }
	    final public long getTotalNumTx() { return numTx; }
	    final public long getNumOpsSent() { return numOpSent; }
	    final public long getNumTxSent() { return numTxSent; }

	    public boolean isSendDisabled() {
	        return disableSendingMessages; 
	    }

	    public void setSendDisabled(boolean flag) {
	        disableSendingMessages = flag;
	    }


	    /**
	     * If the formatter supports headers AND headers are enabled through setUseHeaders (hence doNexHeader is set) then formats the event into the writer.
	     * @return true, if header is added, false indicates this method did nothing
	     */
	    protected boolean generateHeader() {
	        // Writes only if a header is pending and the formatter supports headers; otherwise no
	        // state changes.
	        boolean doInclude = doNextHeader && getFormat().useHeader();
	        if (doInclude) {
	            getFormat().header(getWriter());
	            switch(useHeaders) {
	            	case ON: 
	            			doNextHeader = true; 
	            			doNextFooter = true;
	            			break;
	            	case OFF: 
	            			doNextHeader = false; 
	            			doNextFooter = false;
	            			break;
	            	// Switches the policy to its terminal state; doNextFooter is left untouched,
	            	// so this header does not arm a footer.
	            	case ONCE_ONLY: 
	            			useHeaders = HeadersAndFooters.ONCE_ONLY_COMPLETE; 
	            			doNextHeader = false;
	            			break;
	            	// Leaves doNextFooter as it is; only a later footer re-arms the header.
	            	case RUNNING: 
	            			doNextHeader = false; 
	            			break;
	            	case ONCE_ONLY_COMPLETE: 
	            			doNextHeader = false; 
	            			doNextFooter = false;
	            			break;
	            }
	        }
	        return doInclude;
	    } 


	    protected boolean generateFooter(boolean force) {
	    	// The argument replaces the pending flag outright, so passing false suppresses even a
	    	// footer that was already pending.
	    	doNextFooter = force;
	    	return generateFooter();
	    }
	    
	    /**
	     * If the formatter supports footers AND footers are enabled through setUseFooters (hence doNextFooter is set) then formats the event into the writer.
	     * @return true, if footer is added, false indicates this method did nothing
	     */
	    protected boolean generateFooter() {
	        // Writes only if a footer is pending and the formatter supports footers; otherwise no
	        // state changes.
	        boolean doInclude = doNextFooter && getFormat().useFooter();
	        if (doInclude) {
	            getFormat().footer(getWriter());
	            switch(useFooters) {
	        	case ON: 
	        			doNextHeader = true; 
	        			doNextFooter = true;
	        			break;
	        	case OFF: 
	        			doNextHeader = false; 
	        			doNextFooter = false;
	        			break;
	        	case ONCE_ONLY: 
	        			useFooters = HeadersAndFooters.ONCE_ONLY_COMPLETE; 
	        			doNextHeader = false;
	        			doNextFooter = false;
	        			break;
	        	// The footer re-arms the header, so output alternates header, messages, footer,
	        	// header, and so on.
	        	case RUNNING: 
	            		doNextHeader = true; 
	            		doNextFooter = false;
	        			break;
	        	case ONCE_ONLY_COMPLETE: 
	        			doNextFooter = false;
	        			doNextHeader = false; 
	        			break;	            
	        	}
	        }
	        return doInclude;
	    } 


	    /**
	     * Tolerates a null formatter, so it can be used from the constructor.
	     */
	    private String logSummary(String prefixStr) {
	        return (prefixStr==null ? "" : prefixStr + " ") + "FormattedOutputHandler #" + count + " (" + counter + "), "
	               + "formatter=" + (formatter==null ? "(not set yet)" : formatter.getClass().getSimpleName() )
	               ;
	    }

	    protected String logMsg(DsTransaction tx) {
	        // Requires a formatter, since its mode is read here.
	        return "handler '" + getName() + "' processing TX in mode='" + formatter.getMode() + "', "
	               + "tranID=" + tx.getTranID() + ",  "
	               + "numTx=" + numTx + ", numOp=" + numOp
	               ;
	    }

	    protected String logMsg(DsTransaction tx, DsOperation op) {
	        return "handler '" + getName() + "' processing Op in mode='" + formatter.getMode() + "', "
	               + "tranID=" + tx.getTranID() + ",  "
	               + "seqno=" + op.getPositionSeqno() + ",  "
	               + "rba=" + op.getPositionRba() + ",  "
	               + "numTx=" + numTx + ", numOp=" + numOp
	                          ;
	    }


	}	// class FormattedOutputHandler

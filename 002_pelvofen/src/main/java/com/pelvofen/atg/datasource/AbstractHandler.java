package com.pelvofen.atg.datasource;

import com.pelvofen.atg.datasource.meta.ColumnName;
import com.pelvofen.atg.datasource.meta.DsMetaData;
import com.pelvofen.atg.datasource.meta.TableName;
import com.pelvofen.atg.util.Config;
import com.pelvofen.atg.util.ConfigClassPath;
import com.pelvofen.atg.util.ConfigException;
import com.pelvofen.atg.util.Convert;
import com.pelvofen.atg.util.InstanceCounter;
import com.pelvofen.atg.util.PropertyWrapper;
import com.pelvofen.atg.util.Util;
import com.pelvofen.atg.util.retry.RetryPolicy;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The AbstractHandler is the super class of all event handlers.
 * Custom handlers should extend this class. A few methods should be overridden
 * if behaviour different from the default behaviour is needed. Documentation of these
 * methods (setters, getters and event-methods) is detailed in the interface,
 * see {@link DataSourceListener}.
 *
 */
public class AbstractHandler implements DataSourceListener {

	private final Logger logger = LoggerFactory.getLogger(AbstractHandler.class);
	
	// count of all instances
	private static final InstanceCounter counter = new InstanceCounter(AbstractHandler.class);

	// count of objects created (and sequence number of this instance).
	final int count;

	// instance fields
	private DsConfiguration dataSourceConfig;

    private DsMetaData dataSourceMetData;

    private final ArrayList<DsEventFilter> filters = new ArrayList<DsEventFilter>();
    
    /**
     * Value returned by getName() until setName() is called.
     */
    public static final String NAME_UNSET = "";
    private String handlerName = NAME_UNSET; 

    private final CustomProperties customProperties;

    private State state;

    private TxOpMode txMode;
    
    private static enum TxState {
    	/** a state where the transaction is new. */ 
		NEW,
    	/** a state where the transaction is ready for operation */ 
    	READY, 
		/** a state where the transaction is destroyed */
		DESTROYED
	
    }; 

	/**
	 * Two independent policies: this one is for events at runtime, the next one for startup.
	 */
	private final RetryPolicy retryPolicy = new RetryPolicy(0);
	private final RetryPolicy startupRetryPolicy = new RetryPolicy(0);

    private String dateParserOpt = null;
    private String dateFormatOpt = null;

    /**
     * Captured at construction. nanoTime is only meaningful for elapsed-time differences, not as a
     * clock time.
     */
    private final long startTime_ns = System.nanoTime();

    /**
	 * AbstractHandler constructor, defaults to operation mode
	 */
	public AbstractHandler() {
		this(TxOpMode.op);
	}

	/**
	 * Constructor with initialisation of the currentState to "New"
	 */
	public AbstractHandler(TxOpMode m) {
		// Set before counting, so the mode is fixed even if the rest of construction fails.
		txMode=m;
		counter.increment();
		// Read right after this instance is counted. destroy() decrements the same shared counter.
		count = counter.getCount();
        if (logger.isDebugEnabled()) {
		    logger.trace("Construct AbstractHandler (#" + count + " of " + counter +"), of type: "+this.getClass().getSimpleName());
        }
		state = State.NEW;
		// Built last and given this handler. Its Config is created lazily from the data source
		// properties, so reading custom properties before init() throws ConfigException.
		customProperties = new CustomProperties(this);
	}

	
	/* ******************************************************************************************* *
	 * ********************* 				Initialization									 ********* *	
	 * ******************************************************************************************* */
	
	/**
     * Perform initialization of the handler.
     * Stores the configuration and metadata, applies the configured date format and parser,
     * applies the custom properties to the filters and initializes them.
     * Finally the handler state is set to READY.
     *
	 * @param conf the dataSource configuration
	 * @param metaData the dataSource metadata
	 */
    @Override
	public void init(DsConfiguration conf, DsMetaData metaData) {
    	logger.trace("init listener (#" + count +"of " + counter +"), handlerName='"+handlerName+"'");
    	this.dataSourceConfig = conf;
        this.dataSourceMetData = metaData;


		// Date options are pushed into the configuration only here. Setting them after init()
		// changes the getters but not the configuration.
		if (this.dateFormatOpt != null) {
		    this.dataSourceConfig.setDateFormat(this.dateFormatOpt);
		}
			
		if (this.dateParserOpt != null) {
			this.dataSourceConfig.setDateParser(this.dateParserOpt);
		}


		// The first call builds and caches the Config. Any property file or Properties set after
		// this point no longer affect what is returned.
		Map<Object, Object> moreProps = this.getCustomProperties();
        if (logger.isTraceEnabled()) {
            logger.trace("Loading custom properties to apply to filters ("+ getFilters().size()+"): " + moreProps);
        }
		if (moreProps != null && moreProps.size() > 0 && getFilters() != null) {
			PropertyWrapper p;
			String propPrefix;
			for (DsEventFilter f : getFilters()) {
				// Properties under this prefix go to every filter, e.g. handler name "h1" gives
				// "gg.handler.h1.filter.".
				propPrefix = "gg.handler." + this.getName() + ".filter.";
				logger.debug("Apply custom properties to filter: " + propPrefix + " = " + f);
				p = new PropertyWrapper(f, PropertyWrapper.TypeCheck.STRICT);
				p.setProperties(moreProps, propPrefix);
			}
		}
		if (getFilters() != null) {
			// Runs only after every filter has received its properties, so each init() sees its
			// final settings.
			for (DsEventFilter f : getFilters()) {
				logger.debug("invoke init() on filter: " + f);
				f.init(conf);
			}
		}

		logger.info("Setting " + "handler=" + this.getName()+ ": retry policy defaults. " + "Startup policy: " + startupRetryPolicy
				+ "; " + "Runtime policy:" + retryPolicy);
		/*
		 * Update the state of the handler
		 */
		setState(State.READY);
	}
    	
	/* ******************************************************************************************* *
	 * ********************* 			 		Transaction Mode							 ********* *	
	 * ******************************************************************************************* */
	@Override
	public boolean isOperationMode() {
		return txMode.isOperationMode();
	}

	@Override
	public void setMode(String op_OR_tx) {
		txMode = TxOpMode.find (op_OR_tx);
	}
	
	protected final TxOpMode getMode() { return txMode; }
	
	/* ******************************************************************************************* *	
	 * ********************* 			Property setters/getters							 ********* *	
	 * ******************************************************************************************* */

	private static class ColumnNameFactory extends Util.Factory<ColumnName> {
		public static final ColumnNameFactory instance = new ColumnNameFactory();
		@Override
		public ColumnName create(Object... args) {
			String s = args != null && args.length > 0 ? args[0].toString() : null;
			ColumnName c = (s != null ? new ColumnName(s) : null);
			if (c == null) {
				throw new ConfigException ("Unable to create column name from value: '"+s+"'");
			}
			return c;
		}
	}
	
	private static class TableNameFactory extends Util.Factory<TableName> {
		public static final TableNameFactory instance = new TableNameFactory();
		@Override
		public TableName create(Object... args) {
			String s = args != null && args.length > 0 ? args[0].toString() : null;
			TableName t = (s != null ? new TableName(s) : null);
			if (t == null) {
				throw new ConfigException ("Unable to create table name from value: '"+s+"'");
			}
			return t;
		}
	}
	
	/**
	 * Stays null until one of the setters runs, and getExcludeCols() returns null until then.
	 */
	private HashMap<TableName, TreeSet<ColumnName>> excludeCols = null;  

	@Override
	public void setExcludeCols (String tableColumnMap) {
		if (excludeCols==null) 
			excludeCols = new HashMap<TableName, TreeSet<ColumnName>> ();
		// Each call adds into the existing map; earlier entries are kept unless a table is named
		// again.
		Convert.stringToMap (tableColumnMap, excludeCols, TableNameFactory.instance, ColumnNameFactory.instance);
		if (logger.isDebugEnabled()) {
			logger.debug ("excludeCols: given string ("+tableColumnMap+"), created map: "+Convert.mapToString(excludeCols));
		}
	}
	
	@Override
	public void setExcludeCols (Map<TableName, TreeSet<ColumnName>> tableColumnMap) {
		if (excludeCols==null) 
			excludeCols = new HashMap<TableName, TreeSet<ColumnName>>();
		
		// Each column set is copied, so later changes to the caller's sets do not reach this map.
		// A table already present gets its set replaced.
		for (Map.Entry<TableName, TreeSet<ColumnName>> entry : tableColumnMap.entrySet()) {
			TreeSet<ColumnName> list = new TreeSet<ColumnName> ();
			for (ColumnName c : entry.getValue())
				list.add (c);
			excludeCols.put (entry.getKey(), list);
		}
		assert (excludeCols.size() >= tableColumnMap.size()) : 
			"excludeCols column-list mapping size does not change when copying the map";
	}
	
	protected Map<TableName, TreeSet<ColumnName>> getExcludeCols () {
		return excludeCols;
	}
	
	/**
	 * Set only by the base event methods. Subclasses that override them must call super or these
	 * stay stale or null.
	 */
	protected DsTransaction currentTx = null;
	protected DsOperation currentOp = null;
	
	/**
	 *  __WARNING__: to get the current transaction from custom handlers 
	 *  you need to call {@link #getCurrentTx()} from the event methods 
	 *  (e.g. {@link #operationAdded(DsEvent, DsTransaction, DsOperation)}.
	 * @return the "current transaction" or <code>null</code> if this is not set.
	 */
	public final DsTransaction getCurrentTx() {
		// Returns null with a warning rather than throwing, so callers must handle null.
		if (currentTx == null) {
    		logger.warn("No current transaction set, unable to get current transaction. "
    				+ "Custom handlers must call \"super.{event}\" when handling events (for methods "
    				+ "operationAdded, beginTransaction, commitTransaction, etc.)");
		}
		return currentTx; 
	}
	
	/**
	 *  __WARNING__: to get the current operation from custom handlers 
	 *  you need to call {@link #getCurrentOp()} from the event methods 
	 *  (e.g. {@link #operationAdded(DsEvent, DsTransaction, DsOperation)}.
	 * @return the "current operation" or <code>null</code> if this is not set.
	 */
	public final DsOperation getCurrentOp() {
		if (currentOp == null) {
    		logger.warn("No current operation set, unable to get current operation. "
    				+ "Custom handlers must call \"super.{event}\" when handling events (for methods "
    				+ "operationAdded, beginTransaction, commitTransaction, etc.)");
		}
		return currentOp; 
	}
	
	@Override 
	public final void setName(String n) {
		// A null name is rejected; leave the name unset instead.
		if (n==null)
			throw new ConfigException ("Handler name can not be set to null ("+ this.getClass().getSimpleName()+").");
		// A second name replaces the first, with only a warning.
		if (!handlerName.equals(NAME_UNSET)) {
			logger.warn("Resetting handler's name. Previous value: '"+handlerName+"', new value: '"+n+"'");
		}
		handlerName = n;
	}
	
	@Override
	public final String getName() {
		return handlerName;
	}
	
	/**
	 * supports listing several filter with comma
	 * separator.<br>e.g. <code>setFilter("filter1,filter2")</code>
	 * @param filterClassName the filter class name or a list of filter class names separated by commas 
	 *    For example: "MyFilter" or "MyFilter,MyOtherFilter"
	 */
	public void setFilter(String filterClassName) {
		// Appends to the filters already present; it never clears them. The cast throws
		// ClassCastException if the class is not a DsEventFilter.
		List<String> filterList = Convert.stringToArray(filterClassName);
		logger.debug("Adding " + filterList.size() + " filters to handler: " + filterClassName);
		for (String f : filterList) {
			this.addFilter ( (DsEventFilter) Util.newInstance(f));
		}
	}
	
	public void addFilter(DsEventFilter filter) {
		// Duplicates are detected with equals() and skipped with a warning.
		if (!filters.contains(filter)) {
			logger.info ("Adding filter #" + (getFilters().size()+1) + " to handler: " + filter);
			filters.add (filter);
		}
		else { 
			logger.warn ("Attempt to add the same filter to the handler more than once (ignoring): " + filter);
		}
	}
	
	
	public boolean removeFilter(DsEventFilter filter) {
		return filters.remove (filter);
	}
	
	public void clearFilters() {
		filters.clear();
	}
	
	@Override
	public List<DsEventFilter> getFilters () {
		// Returns the live list, so a caller's changes alter the filters this handler uses.
		return filters;
	}
	
	@Override
	public String getDescription(){
		return getName() + "(" + this.getClass().getSimpleName() + ")"
				+ (filters.size() > 0?" (filters: " + this.filters.size()+")":"");
	}
	
	public String getDateFormat() {
		return dateFormatOpt;
	}
	
	public String getDateParser() {
		return dateParserOpt;
	}
	
	public void setDateFormat(String fmt) {
		this.dateFormatOpt = fmt;
	}
	
	public void setDateParser(String parser) {
		this.dateParserOpt = parser;
	}
	
	/**
	 * getConfig returns the dataSource config instance given at initialization
	 * 
	 * @return DsConfiguration DataSource Config interface implementation instance
	 */
	@Override
	public DsConfiguration getConfig(){
		return this.dataSourceConfig;
	}
	
	/**
	 * getMetaData returns the dataSource metadata instance given at initialization
	 * 
	 * @return DsMetaData DataSource Meta interface implementation instance
	 */	
	public final DsMetaData getMetaData(){
		return this.dataSourceMetData;
	}

	/**  
	 * check that the state of the handler (as returned by {@link #getState()}) allows to receive events. 
	 * In particular, the state must be set to READY in order to allow receiving events. see {@link #setState(State)}
	 * @throws {@link ConfigException} if the state is not READY. 
	 */	
	protected void checkState() {
		// Fails before init() and again after destroy(), because both leave the state other than
		// READY.
		if (!state.isReady()) {
			String msg = "Event handler in invalid state to receive events (state="+state+", should be "+State.READY +"), handler="+this.getDescription(); 
			logger.warn(msg);
			throw new ConfigException (msg);
		}
	}
	
	@Override
	public GGDataSource.Status transactionBegin(DsEvent e, DsTransaction tx) {
		// The current transaction is recorded before the state check, so it is updated even when
		// checkState() then throws.
		currentTx = tx;
		// A new transaction drops the previous operation. Commit and rollback leave the last
		// operation in place.
		currentOp = null;
		if (logger.isDebugEnabled()) logger.debug("Event: handler="+this.getName()+", transactionBegin (" + " "+e+" ) "+ tx);
        this.checkState();
        return GGDataSource.Status.OK;
    }

    @Override
	public GGDataSource.Status operationAdded(DsEvent e, DsTransaction tx, DsOperation op) {
        currentTx = tx;
        currentOp = op;
		// tx and op are read here only when trace logging is on.
		if (logger.isTraceEnabled()) logger.trace("Event: handler="+this.getName()+", operationAdded (xid='" + tx.getTranID() + "'"
                + ", ops=" + tx.size() + ", event=("+e+") position=" + op.getPosition() + ")");
        this.checkState();
        return GGDataSource.Status.OK;
    }

    @Override
	public GGDataSource.Status transactionCommit(DsEvent e, DsTransaction tx) {
        currentTx = tx;
		if (logger.isDebugEnabled()) logger.debug("Event: handler="+this.getName()+", transactionCommit ( " + e +" ) "+tx);
        this.checkState();
        return GGDataSource.Status.OK;
    }

    @Override
	public GGDataSource.Status transactionRollback(DsEvent e, DsTransaction tx) {
        currentTx = tx;
		if (logger.isDebugEnabled()) logger.debug("Event: handler="+this.getName()+", transactionRollback ( "+e+" ) "+tx);
        this.checkState();
        return GGDataSource.Status.OK;
    }

    @Override
	public GGDataSource.Status metaDataChanged(DsEvent e, DsMetaData meta) {
		if (logger.isDebugEnabled()) {
			logger.debug("Handler '"+ this.getName()+ "' received metadata change-event ("+e+") on tables: "+
			Convert.listToString(meta.getTableNames()));
			if (logger.isTraceEnabled()) logger.debug("Full metadata for event ("+e+"): ======= "+ meta+"\n=========");
		}
        this.checkState();
        return GGDataSource.Status.OK;
    }

	@Override
	public void destroy () {
		currentOp = null;
		currentTx = null;
        if (logger.isDebugEnabled()) logger.debug("Destroying handler (#" + count + " of " + counter+"), "+this.getDescription());
		logger.debug("Destroying " + filters.size() + " + event filters");
		for (DsEventFilter f : filters) {
			logger.debug(" => Destroying event filter: " + f);
			f.destroy();
		}
		// After this, every event method throws through checkState().
		setState(State.DESTROYED);
		counter.decrement();
	}

	/**
	 *  Handlers must implement {@link #reportStatus()}, which returns a message about the 
	 *  status of the current handler. The message should include useful information 
	 *  like the number of events processed, the current position (or time), etc. 
	 *  
	 *  <br>The status message can be used for monitoring and/or logging purposes
	 *  
	 */
	@Override
	public String reportStatus() {
		// Subclasses must override this. toString() delegates here, so it also throws unless this
		// is overridden.
		logger.error("Method \"reportStatus\" not implemented for handler: "+this.getClass().getSimpleName());
		throw new UnsupportedOperationException ("Method \"reportStatus\" not implemented in handler: "+ this.getClass().getSimpleName());
	}
	
	@Override
	public String toString() {
		if(logger.isTraceEnabled()) 
			logger.trace("invoked toString() on AbstractHandler, which calls reportStatus(): "+Util.getStackTrace());
		// The status message doubles as the string form, so logging a handler calls
		// reportStatus().
		return reportStatus();
	}

	/* ******************************************************************************************* *
	 * ********************* 			 		State setters/getters 		 				 ********* *	
	 * ******************************************************************************************* */
	
	@Override
	public final State getState() {
		return state;
	}

	/**
	 * setState is the simple setter of the state
	 * 
	 * @param s the new state
	 */
	@Override
	public final void setState(State s) {
        // Repeating the current state is ignored with a warning, not an error.
        if (state == s) {
            logger.warn("Duplicate request to set handler state to:  " + s);
            return;
        }
        state = s;
    }


	/* ******************************************************************************************* *
	 * ********************	 		Property "retry" setters/getters 		 		 ********* *	
	 * ******************************************************************************************* */
	
	/**
	 * setRetryEnabled gives the ability to the user to set the retry for an handler
	 * 
	 * @param enabled
	 */
	public final void setRetryEnabled(boolean enabled) {
		logger.info("Setting " + "handler='" + this.getName() + "', retry-enabled: " + enabled);
		retryPolicy.setRetryEnabled(enabled);
	}
	
	public final boolean isRetryEnabled() {
		return retryPolicy.isRetryEnabled();
	}
	
	protected RetryPolicy getRetryPolicy() { return retryPolicy; }
	protected RetryPolicy getStartupRetryPolicy() { return startupRetryPolicy; }
	
	/**
	 * The delay is given as text; the log line shows the millisecond value RetryPolicy derived
	 * from it.
	 */
	public final void setRetryDelay(String time) {
		retryPolicy.setRetryDelay(time);
		logger.info("Setting " + "handler=" + this.getName() + ", retry-init-delay: " + time + " " + "("
				+ retryPolicy.getRetryDelayMS() + "ms)");
	}
	
	/**
	 * getRetryDelay returns the retry delay in ms (milliseconds)
	 * 
	 * @return long ms to wait before the next retry
	 */
	public final long getRetryDelay() {
		return retryPolicy.getRetryDelayMS();
	}
	
	public final void setRetryExpDelay(String expDelay) {
		logger.info("Setting " + "handler=" + this.getName() + ", retry-exp-delay: " + expDelay);
		retryPolicy.setExponentialDelay(expDelay);
	}
	
	public final int getRetryExpDelay() {
		return retryPolicy.getExponentialDelay();
	}
	
	/**
	 * setRetryExceptionPolicy sets the exception policy of the runtime retry policy
	 * 
	 * @param s
	 */
	public final void setRetryExceptionPolicy(String s) {
		retryPolicy.setExceptionPolicy(s);
	}
	
	/**
	 * setStartupRetryExceptionPolicy sets the exception policy of the startup retry policy
	 * 
	 * @param s
	 */
	public final void setStartupRetryExceptionPolicy(String s) {
		startupRetryPolicy.setExceptionPolicy(s);
	}
	
	public final void setStartupMaxRetry(int count) {
		startupRetryPolicy.setMaxRetry(count);
	}

	public final void setStartupRetryDelay(String s) {
		startupRetryPolicy.setRetryDelay(s);
	}

	public final void setMaxRetry(int retryTimes) {
		logger.info("Setting " + "handler=" + this.getName() + ", max retry: " + retryTimes);
		retryPolicy.setMaxRetry(retryTimes);
	}
	
	public final int getMaxRetry() {
		return retryPolicy.getMaxRetry();
	}
	
	public final void setRetryAtStartup(boolean b) {
		logger.info("Setting " + "handler=" + this.getName() + ", retry-at-startup: " + b);
		startupRetryPolicy.setRetryEnabled(b);
	}

	public final boolean isRetryAtStartupEnabled() {
		return startupRetryPolicy.isRetryEnabled();
	}

	public final long getStartTimeNS() {
		return startTime_ns;
	}
	
	

	/* ******************************************************************************************* *
	 * ********************* 		Add/get/set custom property files and properties 	 ********* *	
	 * ******************************************************************************************* */
	
	private static class CustomProperties {
		private String fname = null;
		private Properties props = null;

        private Config customProps = null;
		private final AbstractHandler handler;
		
		CustomProperties (AbstractHandler h) {
			handler = h;
		}
		public void setProperties (Properties p) {
			props = p;
		}
		public void setFile (String f) {
			// A null or blank file name means no file; only the data source properties and any
			// explicit Properties are used.
			fname = (f != null && ! f.trim().equals("")) ? f : null;
		}
		public Config getConfig () {
			if (customProps != null) 
				return customProps;
			// Layering order: data source properties as defaults, then the file if one is named,
			// then explicitly set Properties loaded last.
			customProps = (fname == null ? 
					new Config(handler.getDefaultProperties()) : new Config(fname, handler.getDefaultProperties()));
			if (props != null) {
				customProps.loadFromProperties (props);
			}
			return customProps;
		}
		public Properties getProperties () {
			return getConfig().getProperties();
		}
	}
	
	/**
	 * Same as setDefaultProperties(); both name the custom properties file.
	 */
	public final void setProperties (String filename) {
		setDefaultProperties(filename);
	}
	
	public final void setDefaultProperties(String filename){
		logger.info("Setting handler="+this.getName()+", custom properties file: '"+filename+ "'");
		customProperties.setFile(filename);
	}
	
	public final void setCustomProperties(Properties p) {
		customProperties.setProperties (p);
	}
	
	public final Properties getCustomProperties(){
		return customProperties.getProperties();
	}

	private final Properties getDefaultProperties() {
        Properties p=null;
        // Needs the configuration from init().
        if (this.dataSourceConfig == null){
            throw new ConfigException("The default properties were not intialized before getting the custom properties." );
        }
        Config c = new Config(this.dataSourceConfig.getProperties());
        p = c.getProperties();
        return p;
	}
	
	/**
	 * Set the classpath variable
	 */ 
    public void setClasspath(String classpath) throws IOException {
    	ConfigClassPath.addToClassPath (classpath);
    }


    @Override
    public void groupStart(GGTranID id, int flags) {
        if (logger.isTraceEnabled()) logger.trace("call to groupStart(" + id + ", " + flags + ")");
    }


    @Override
    public void groupEnd(GGTranID id, int flags) {
        if (logger.isTraceEnabled()) logger.trace("call to groupEnd(" + id + ", " + flags + ")");
    }


    @Override
    public int groupPrepare(GGTranID id) {
        if (logger.isTraceEnabled()) logger.trace("call to groupPrepare(" + id + ")");
        // Always reports 0. The group callbacks in this class only trace.
        return 0;
    }


	@Override
	public void groupCommit(GGTranID id, boolean onePhase) {
		if (logger.isTraceEnabled()) {
			logger.trace ("call to groupCommit(" + id + ", " + onePhase + ")," 
					+ "  transaction: "+ id+", " 
			    	 + "SeqNo=" + id.getSeqNo() + ", " + "RBA=" + id.getRBA()  );
		}
	}

	@Override
	public void groupRollback(GGTranID id) {
		if (logger.isTraceEnabled())
			logger.trace ("call to groupRollback(" + id + ")");
	}
	
	/* ******************************************************************************************* *
	 * ********************	 		Properties for MaxGroupSize 	 				 ********* *	
	 * ******************************************************************************************* */
	
	private String maxGroupSize = "-1";

	private String minGroupSize = "-1";
	
	public void 	setMaxGroupSize (String maxSize) {
		maxGroupSize = maxSize;
	}

	public void 	setMinGroupSize (String minSize) {
		minGroupSize = minSize;
	}
	
	public String 	getMaxGroupSize() {
		return maxGroupSize;
	}

	public String 	getMinGroupSize () {
		return minGroupSize;
	}

}

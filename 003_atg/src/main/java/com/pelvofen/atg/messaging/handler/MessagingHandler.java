/*
 * Defines the settings and counters that a messaging handler exposes on top of the data-source
 * listener callbacks: connection, destination, delivery and credential settings, each with a
 * getter and usually an isSet test. LegacyProperties holds the older gg.jmshandler.* configuration
 * key strings. MsgHelper is a reusable implementation that a handler builds around itself. It
 * keeps each setting in a nullable field, so isSet reports whether a value was given, while some
 * getters fall back to defaults. It also owns the lifecycle listener list, forwarding init and
 * destroy to it, and throws UnsupportedOperationException for the transaction, state and event
 * methods the containing handler has to supply itself.
 */
package com.pelvofen.atg.messaging.handler;

import com.pelvofen.atg.datasource.AbstractHandler;
import com.pelvofen.atg.datasource.DataSourceListener;
import com.pelvofen.atg.datasource.DsConfiguration;
import com.pelvofen.atg.datasource.DsEvent;
import com.pelvofen.atg.datasource.DsEventFilter;
import com.pelvofen.atg.datasource.DsOperation;
import com.pelvofen.atg.datasource.DsTransaction;
import com.pelvofen.atg.datasource.GGDataSource;
import com.pelvofen.atg.datasource.GGTranID;
import com.pelvofen.atg.datasource.conf.PropertyOption;
import com.pelvofen.atg.datasource.meta.ColumnName;
import com.pelvofen.atg.datasource.meta.DsMetaData;
import com.pelvofen.atg.datasource.meta.TableName;
import com.pelvofen.atg.util.Convert;
import com.pelvofen.atg.util.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A handler that is shared amongst the various messaging handlers.  In effect, it simply captures shared logic between handlers.  Some methods
 * are public but are not intended to be called externally (e.g. {@link #reportStatus()}).
 * 
 */
public interface MessagingHandler extends DataSourceListener {

	/**
	 * Each message property constant holds its own name as its value, so the constant and the key
	 * string read the same in headers.
	 */
	public static final String GG_TX_READ_TIMESTAMP  = "GG_TX_READ_TIMESTAMP";
	public static final String GG_TX_TIMESTAMP_STR   = "GG_TX_TIMESTAMP_STR";
	
	/**
	 * Identifier and transaction-indicator property names, defined in the same name-equals-value
	 * way as the constants around them.
	 */
	public static final String GG_XID           = "GG_XID";
	public static final String GG_ID            = "GG_ID";
	public static final String GG_TXIND         = "GG_TXIND";
	
	/** Names of message properties */
	public static final String GG_OPTYPE        = "GG_OPTYPE";
	public static final String GG_OBJNAME       = "GG_OBJNAME";
	public static final String GG_TABLE         = "GG_TABLE";
	public static final String GG_SCHEMA        = "GG_SCHEMA";

	/** Initializes each registered {@link GGMessageLifeCycleListener} with the configuration and metadata */
	public void init(DsConfiguration conf, DsMetaData metaData);
	/**
	 * In MsgHelper, listeners are appended with no duplicate check, and init and destroy visit
	 * them in the order they were added.
	 */
	public void addMessageLifeCycleListener(GGMessageLifeCycleListener gg);
	/** Returns the registered lifecycle listeners */
	public ArrayList<GGMessageLifeCycleListener> getLifeCycleListeners();
	/** Takes string, converts to array, and adds an instance of each named class as a lifecycle listener */
	public void setCustom(String messageLifeCycleListenerList);

	/** Returns the current transaction */
	public DsTransaction getCurrentTx();
	/**
	 * MsgHelper throws UnsupportedOperationException here, as it does for getCurrentTx and
	 * getMetaData; the per-operation state lives in the containing handler.
	 */
	public DsOperation getCurrentOp();
	public DsMetaData getMetaData();
	/** When set to true, it stops transactions from being processed */
	public boolean isSendDisabled();
	public void setSendDisabled(boolean flag);
	/** Number of messages sent */
	public long getNumMessagesSent();
	/** Number of bytes processed */
	public long getBytesProcessed();
	/** Number of bytes sent */
	public long getBytesSent();
	/** The URL to set **/
	public void setConnectionUrl(String connectUrl);
	/**
	 * Each isSet method reports whether a value was supplied at all (a non-null field in
	 * MsgHelper), which the getter alone cannot show when it returns a default.
	 */
	public String getConnectionUrl();
	public boolean isSetConnectionUrl();
	public boolean isSetConnectionFactoryJndiName();

	/** Same as {@link #setConnectionFactoryJndiName(String)} */
	public void setConnectionFactory(String name);

	/** Same as {@link #getConnectionFactoryJndiName()} */
	public String getConnectionFactory() ;

	/** The JNDI name of the connection factory **/
	public void setConnectionFactoryJndiName(String name);
	public String getConnectionFactoryJndiName();

	/** The destination for the handler, i.e. target of publish/subscribe */
	public void setDestination(String name);
	public String getDestination();
	public boolean isSetDestination();

	
	/** The physical destination, as opposed to the logical destination. */
	public void setPhysicalDestination(String physicalDestination);
	public String getPhysicalDestination();
	public boolean isSetPhysicalDestination();
	
	/**
	 * Should the delivery mode be persistent or not.
	 * 
	 * @param persistent
	 *            The persistent to set.
	 */
	public void setPersistent(boolean persistent);
	/**
	 * MsgHelper returns true while the flag has never been set, so persistent delivery is the
	 * default.
	 */
	public boolean isPersistent() ;
	public boolean isSetPersistent();
	
	/** Default of 4. */
	public void setPriority(int priority);
	/**
	 * MsgHelper returns 4 when no priority was set, and isSetPriority stays false in that case.
	 */
	public int getPriority() ;
	public boolean isSetPriority();
	
	/**
	 * topic or queue.
	 * 
	 * @param queueOrTopic
	 */
	public void setQueueOrTopic(String queueOrTopic);
	
	/** Destination type, i.e. queue or topic. Same as {@link #setQueueOrTopic(String)} **/
	public void setDestinationType(String queueOrTopic);
	public boolean isSetDestinationType();
	/**
	 * May return null when no destination type was configured.
	 */
	public PropertyOption.MsgQueueOrTopic getDestinationType() ;

	/** Session mode used when creating a session **/
	public void setSessionMode(final String mode);
	public String getSessionMode();
	public boolean isSetSessionMode();
	
	/**
	 *  sets the time to live
	 *
	 * @param timeToLive time string; empty or null means 0ms.
	 */
	public void setTimeToLive(String timeToLive);
	/**
	 * MsgHelper returns 0 when no time to live was set.
	 */
	public long getTimeToLive();
	public boolean isSetTimeToLive();
	
 	
	/** Determins if method of instantiation is JNDI or direct class access */
	public void setUseJndi(boolean useJndi);
	/**
	 * In MsgHelper the flag is a Boolean unboxed on return, so calling this before setUseJndi
	 * raises NullPointerException; check isSetUseJndi first.
	 */
	public boolean isUseJndi();
	public boolean isSetUseJndi();
	
	/** User name of connection for JMS server */
	public void setUser(String user);
	public String getUser();
	public boolean isSetUser();
	/** User password of connection for JMS server */
	public void setPassword(String password);
	public boolean isSetPassword();
	public String getPassword();

	/** Produces status report on the configuration settings in hander */
	public String reportStatus();
	//------------------------------------------------------
	//End Interface
	//------------------------------------------------------
	
	static class LegacyProperties {
		/**
		 * Configuration keys under the gg.jmshandler. prefix, one for each handler setting,
		 * including the connection factory class and local transaction options.
		 */
		public static final String PROP_USE_JNDI                = "gg.jmshandler.usejndi";
		public static final String PROP_CONNECTION_FACTORY_CLASS = "gg.jmshandler.connection.factoryclass";  //ConnectionFactory className;
		public static final String PROP_CONNECTION_URL          = "gg.jmshandler.connection.url";
		public static final String PROP_CONNECTION_USER         = "gg.jmshandler.user";
		public static final String PROP_CONNECTION_PASSWORD     = "gg.jmshandler.password";
		public static final String PROP_CF                      = "gg.jmshandler.connectionfactory";
		public static final String PROP_QORT                    = "gg.jmshandler.queueortopic";
		public static final String PROP_DN                      = "gg.jmshandler.destination";
		public static final String PROP_DN_PHYSICAL              = "gg.jmshandler.physicalDestination";
		public static final String PROP_SESSIONMODE             = "gg.jmshandler.sessionmode";
		public static final String PROP_PERSIST                 = "gg.jmshandler.persistent";
		public static final String PROP_PRIORITY                = "gg.jmshandler.priority";
		public static final String PROP_TIMETOLIVE              = "gg.jmshandler.timetolive";
		public static final String PROP_USE_LOCAL_TX            = "gg.jmshandler.localtx";
	}

	
	/** Implementation of commonly shared behavior.  Methods that belong to the containing handler
	 *     throw {@link UnsupportedOperationException}.
	 */
	public static class MsgHelper implements MessagingHandler {
		/**
		 * The logger is named after the MessagingHandler interface, not MsgHelper, so helper log
		 * lines appear under the interface's category.
		 */
		private static final Logger logger = LoggerFactory.getLogger(MessagingHandler.class);
		
		/**
		 * Shared message for every method that the containing handler, not this helper, is
		 * expected to implement.
		 */
		private static String errMsg = "Method implemented in containing class (incorrect API usage).";
		/**
		 * The owning handler; only its name is read here, to label log messages.
		 */
		private final AbstractHandler handler;
		/**
		 * The list itself is returned by getLifeCycleListeners, so callers share and can change
		 * the same instance that init and destroy iterate.
		 */
		private final ArrayList<GGMessageLifeCycleListener> lifeCycleListeners = new ArrayList<GGMessageLifeCycleListener>();
		
		/**
		 * Every setting starts as null, meaning not configured; the isSet methods test exactly
		 * this, and setting null returns a field to unset.
		 */
		private String connectUrl = null;
		private Boolean useJndi = null;
		private String connectFactoryJndiName = null;
		private String connectionFactoryClass = null;
		private String destination = null;
		private String physicalDestination = null;
		private PropertyOption.MsgQueueOrTopic destinationType = null;
		private String userName = null;
		private String password = null;

		/**
		 * Stored in milliseconds after Convert.parseTime has parsed the text.
		 */
		private Long timeToLiveMS = null;
		private static final int defaultPriority = 4;
		private Integer priority = null;
		
		/**
		 * Package-private, unlike the other settings, so same-package code can read these fields
		 * without the getters.
		 */
		String  sessionMode = null;
		Boolean persistent = null; //default = persistent.

		/**
		 * No null check; a null handler only shows up later, when a logging setter calls getName.
		 */
		public MsgHelper(final AbstractHandler h) {
			this.handler = h; 
		}
		
		/**
		 * Listeners added after this call are not initialized by it, so register them all before
		 * init.
		 */
		public void init(DsConfiguration conf, DsMetaData metaData) {
			for (GGMessageLifeCycleListener l : lifeCycleListeners) {
				l.init(conf, metaData);
			}
		}

		/**
		 * A null value leaves the existing property untouched; otherwise the value is stored via
		 * toString, e.g. key "p" with Integer 5 becomes "5" and the old value is logged at debug.
		 * The assert only runs when assertions are enabled.
		 */
		public void updateProp(final String key, final Object newVal, final Properties props) {
			if (newVal != null) {
				logger.debug("overriding property => key= " + key + "= (old) " + props.getProperty(key) + " => (new) " + newVal);
				props.setProperty(key, newVal.toString());
				assert newVal.toString().equals(props.getProperty(key)) : "key/value sucessfully put into property";
			}
		}
		

		public void addMessageLifeCycleListener(GGMessageLifeCycleListener l) {
			lifeCycleListeners.add(l);
		}
		/** Returns the registered lifecycle listeners */
		public ArrayList<GGMessageLifeCycleListener> getLifeCycleListeners() {
			return lifeCycleListeners;
		}
		/** Takes string, converts to array, and adds an instance of each named class as a lifecycle listener */
		public void setCustom(String messageLifeCycleListenerList) {
			// Each name in the converted list is instantiated and cast; a class that is not a
			// GGMessageLifeCycleListener fails the cast with ClassCastException, and listeners
			// created before it stay registered.
			final ArrayList<String> list = Convert.stringToArray(messageLifeCycleListenerList);
			for (String className : list) {
				final GGMessageLifeCycleListener l = (GGMessageLifeCycleListener) Util.newInstance(className);
				setCustom(l);
			}
		}
		/**
		 * Same effect as addMessageLifeCycleListener; appends without checking for duplicates.
		 */
		private void setCustom(GGMessageLifeCycleListener l) {
			lifeCycleListeners.add(l);
		}
		
		//-- Implemented methods from interface -------------------------------------

		public DsTransaction getCurrentTx() {
			// The current transaction belongs to the containing handler, so calling this on the
			// helper throws.
			throw new UnsupportedOperationException(errMsg);
		}
		public DsOperation getCurrentOp() {
			throw new UnsupportedOperationException(errMsg);
		}
		public DsMetaData getMetaData() {
			throw new UnsupportedOperationException(errMsg);
		}
		public boolean isSendDisabled() {
			throw new UnsupportedOperationException(errMsg);
		}
		public void setSendDisabled(boolean flag) {
			throw new UnsupportedOperationException(errMsg);
		}
		public long getNumMessagesSent() {
			throw new UnsupportedOperationException(errMsg);
		}
		public long getBytesProcessed() {
			throw new UnsupportedOperationException(errMsg);
		}
		public long getBytesSent() {
			throw new UnsupportedOperationException(errMsg);
		}
		/**
		 * Stored without validation; passing null makes isSetConnectionUrl false again.
		 */
		public void setConnectionUrl(String url) {
			this.connectUrl = url;
		}
		public String getConnectionUrl() {
			return connectUrl; 
		}
		public boolean isSetConnectionUrl() {
			return connectUrl != null;
		}
		public boolean isSetConnectionFactoryJndiName() {
			return connectFactoryJndiName != null;
		}

		/**
		 * Alias that logs and then delegates, so the overwrite warning in
		 * setConnectionFactoryJndiName also applies here.
		 */
		public void setConnectionFactory(String value) {
			logger.debug("in handler '" + getName() + "', set ConnectionFactory => set ConnectionFactory Jndi Name: \"" + value + "\"");
			this.setConnectionFactoryJndiName(value);
		}

		public String getConnectionFactory() {
			return getConnectionFactoryJndiName();
		}

		/**
		 * A second call logs a warning but still replaces the earlier name; null clears it.
		 */
		public void setConnectionFactoryJndiName(String cfName) {
			logger.debug("in handler '" + getName() + "', set ConnectionFactory Jndi Name: \"" + cfName + "\"");
			if (this.connectFactoryJndiName != null) {
				logger.warn("in handler '" + getName() + "', Resetting connectionFactory JNDI name from '" + connectFactoryJndiName + "' to '" + cfName + "'");
			}
			connectFactoryJndiName = cfName;
		}
		
		public String getConnectionFactoryJndiName() {
			return this.connectFactoryJndiName;
		}
		
 		/**
 		 * Used for direct class instantiation instead of a JNDI lookup; setting it does not change
 		 * the useJndi flag.
 		 */
 		public void setConnectionFactoryClass(String className) {
			logger.info("in handler '" + getName() + "', Setting ConnectionFactoryClass to explicitly instantiate (not using JNDI): " + className);
 			connectionFactoryClass = className;
 		}

 		public String getConnectionFactoryClass() {
 			return connectionFactoryClass;
 		}

 		/**
 		 * Protected and not declared on the interface, so only the helper and its subclasses can
 		 * ask it.
 		 */
 		protected boolean isSetConnectionFactoryClass() {
 			return connectionFactoryClass != null;
 		}

		/** Sets the destination. */
		public void setDestination(String dest) {
			logger.debug("Setting destination: " + dest);
			this.destination = dest;
		}
		public String getDestination() {
			return destination;
		}
		public boolean isSetDestination() {
			return destination != null;
		}

		
		public void setPhysicalDestination(String destination) {
			physicalDestination = destination;
		}
		public String getPhysicalDestination() {
			return physicalDestination;
		}
		public boolean isSetPhysicalDestination() {
			return physicalDestination != null;
		}
		
		
		public void setPersistent(boolean b) {
			this.persistent = b;
		}
		public boolean isPersistent() {
			// Example: never set gives true; setPersistent(false) gives false and makes
			// isSetPersistent true.
			return persistent == null ? true : this.persistent;
		}
		public boolean isSetPersistent() {
			return persistent != null;
		}
		
		public void setPriority(int priority) {
			this.priority = priority;
		}
		public int getPriority() {
			// Unboxes only when the field is non-null, so an unset priority returns the default 4
			// rather than throwing.
			return this.priority == null ? defaultPriority : priority;
		}
		public boolean isSetPriority() {
			return priority != null;
		}

 		/** value such as "queue" or "topic" */
		public void setQueueOrTopic(String queueOrTopic) {
 			// Both destination-type setters store the same result from MsgQueueOrTopic.getOption;
 			// how unknown text maps is decided there.
 			destinationType = PropertyOption.MsgQueueOrTopic.getOption(queueOrTopic);
 		}
		public void setDestinationType(String queueOrTopic) {
			  destinationType = PropertyOption.MsgQueueOrTopic.getOption(queueOrTopic);
		}
		public boolean isSetDestinationType() {
			return destinationType != null;
		}
		public PropertyOption.MsgQueueOrTopic getDestinationType() {
			return destinationType;
		}

		public void setSessionMode(String mode) {
			this.sessionMode = mode;
		}
		public String getSessionMode() {
			return this.sessionMode;
		}
		public boolean isSetSessionMode() {
			return this.sessionMode != null;
		}

		
		/** Set the time that a message can live; null or blank means "0ms". */
		public void setTimeToLive(String ms) {
			// Null, "" or "   " are replaced by "0ms" before parsing, so a blank value still
			// counts as set and gives a time to live of 0.
			final String timeToLiveStr = ms == null || ms.trim().equals("") ? "0ms" : ms;
			timeToLiveMS = Convert.parseTime(timeToLiveStr);
		}
		public long getTimeToLive() {
			return timeToLiveMS == null ?  0 : timeToLiveMS;
		}
		public boolean isSetTimeToLive() {
			return timeToLiveMS != null; 
		}
		
		/** Determins whether or not to use JNDI lookups or use specific classes as bean lookup */
		public void setUseJndi(boolean b) {
			// Logged at info with the handler name taken from the wrapped handler.
			logger.info("in handler '" + getName() + "', Setting whether or not to use JNDI'=" + b);
	 		this.useJndi = b;
		}
		public boolean isUseJndi() {
			// Throws NullPointerException if setUseJndi was never called, because null cannot be
			// unboxed.
			return this.useJndi;
		}
		public boolean isSetUseJndi() {
			return this.useJndi != null;
		}

		
		/** User name of connection for JMS server */
		public void setUser(String user) {
			// The user name is logged at info; the password setter below does not log its value.
			logger.info("Setting connection user in handler: " + user);
			this.userName = user; 
		}
		public String getUser() {
			return userName;
		}
		public boolean isSetUser() {
			return userName != null;
		}

		/** User password of connection for JMS server */
		public void setPassword(String pass) {
			// Stored as given, with no trimming or check for blank values.
			password = pass;
		}
		public boolean isSetPassword() {
			return this.password != null;
		}
		public String getPassword() {
			return this.password;
		}
		
		//-- Class Specific --------------------
		public String reportStatus() {
			// The status report comes from the containing handler, which owns the counters this
			// helper does not keep.
			throw new UnsupportedOperationException(errMsg);
		}
		
		public DataSourceListener.State getState() {
			throw new UnsupportedOperationException(errMsg);
		}
		
		public void setState(DataSourceListener.State state) {
			throw new UnsupportedOperationException(errMsg);
		}
		public DsConfiguration getConfig() {
			throw new UnsupportedOperationException(errMsg);
		}
		/**
		 * Listeners are destroyed in registration order; nothing catches exceptions, so one that
		 * throws stops the rest from being destroyed.
		 */
		public void destroy() {
			for (GGMessageLifeCycleListener l : lifeCycleListeners) {
				l.destroy();
			}
		}
		public List<DsEventFilter> getFilters() {
			throw new UnsupportedOperationException(errMsg);
		}
		public void setExcludeCols(String tableColumnMap) {
			throw new UnsupportedOperationException(errMsg);
		}
		public void setExcludeCols(Map<TableName, TreeSet<ColumnName>> tableColumnMap) {
			throw new UnsupportedOperationException(errMsg);
		}
		public boolean isOperationMode() {
			throw new UnsupportedOperationException(errMsg);
		}
		public void setMode(String op_OR_tx) {
			throw new UnsupportedOperationException(errMsg);
		}
		
		/**
		 * The group and transaction callbacks below all throw; the data source's events have to
		 * reach the containing handler, not this helper.
		 */
		public void groupStart(GGTranID id, int flags) {
			throw new UnsupportedOperationException(errMsg);
		}
		public void groupEnd(GGTranID id, int flags) {
			throw new UnsupportedOperationException(errMsg);
		}
		public int groupPrepare(GGTranID id) {
			throw new UnsupportedOperationException(errMsg);
		}
		public void groupCommit(GGTranID id, boolean onePhase) {
			throw new UnsupportedOperationException(errMsg);
		}
		public void groupRollback(GGTranID id) {
			throw new UnsupportedOperationException(errMsg);
		}
		public GGDataSource.Status transactionBegin(DsEvent event, DsTransaction transaction) {
			throw new UnsupportedOperationException(errMsg);
		}
		public GGDataSource.Status operationAdded(DsEvent event, DsTransaction transaction, DsOperation operation) {
			throw new UnsupportedOperationException(errMsg);
		}
		public GGDataSource.Status transactionCommit(DsEvent event, DsTransaction transaction) {
			throw new UnsupportedOperationException(errMsg);
		}
		public GGDataSource.Status transactionRollback(DsEvent event, DsTransaction transaction) {
			throw new UnsupportedOperationException(errMsg);
		}
		public GGDataSource.Status metaDataChanged(DsEvent event, DsMetaData meta) {
			throw new UnsupportedOperationException(errMsg);
		}

		public String getDescription() {
			throw new UnsupportedOperationException(errMsg);
		}
		public void setName(String name) {
			throw new UnsupportedOperationException(errMsg);
		}
		/**
		 * Delegates to the wrapped handler; the logging setters call this, so they need a non-null
		 * handler.
		 */
		public String getName() {
			return this.handler.getName();
		}
	}
}

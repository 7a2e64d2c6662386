package com.pelvofen.atg.messaging;

import com.pelvofen.atg.datasource.conf.PropertyOption;
import com.pelvofen.atg.util.ConfigException;
import com.pelvofen.atg.util.Convert;
import com.pelvofen.atg.util.Util;

import java.io.Closeable;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.QueueConnectionFactory;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicConnectionFactory;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameClassPair;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** sends text and map messages to a JMS queue or topic.
 * this object is configured via initialize(Properties)
 */
public class JMSSender {
    
    private static final Logger logger = LoggerFactory.getLogger(JMSSender.class);
    
    /** system property to print JNDI InitialContext after initialization. */
    public static final String PRINT_INITIAL_CONTEXT = "com.pelvofen.atg.messaging.printInitialContext";
    /**
     * This is read once when the class loads, so changing the system property later has no effect.
     */
    private static final boolean printInitialContext = Boolean.getBoolean(PRINT_INITIAL_CONTEXT);

    private static final String MSG_ERROR_DESTINATION_TYPE_UNSET = 
        "Could not initialize JMS delivery: destination type (queue or topic) is not set";
    private static final String MSG_ERROR_DESTINATION_NAME_UNSET =
        "Could not initialize JMS delivery: destination name (the name of the queue or topic) is not set";
    
    /** property name for using JNDI lookup for connection factory and destination */
    public static final String PROP_USE_JNDI = "gg.jmshandler.usejndi";

    /**  property name for JMS connection factory class name */
    public static final String PROP_CONNECTION_FACTORY_CLASS = "gg.jmshandler.connection.factoryclass";
    /** property name for JMS connection URL 
     */
    public static final String PROP_CONNECTION_URL = "gg.jmshandler.connection.url";
    /** property name for username with which to connect to JMS server, can be null indicating 
     * connection without username/password */
    public static final String PROP_CONNECTION_USER = "gg.jmshandler.user";
    /** property name for password with which to connect to JMS server, may be null
     */
    public static final String PROP_CONNECTION_PASSWORD = "gg.jmshandler.password";
    /**  property name for JMS connection factory */
    public static final String PROP_CF = "gg.jmshandler.connectionfactory";
    /** property name, value is a value from PropertyOption.MsgQueueOrTopic */
    public static final String PROP_QORT = "gg.jmshandler.queueortopic";
    /** for logical destinations (lookup in jndi context), property name for the destination */
    public static final String PROP_DN = "gg.jmshandler.destination";
    /** for physical destinations (do not lookup destination in jndi context but create it), 
     * property name for the destination 
     */
    public static final String PROP_DN_PHYSICAL = "gg.jmshandler.physicalDestination";
    /** property name for the session mode; potential values
     * are in PropertyOption.MsgSessionMode
     */
    public static final String PROP_SESSIONMODE = "gg.jmshandler.sessionmode";
    /**  property name for persistent flag,value is a value recognized by PropertyOption.BooleanOption */
    public static final String PROP_PERSIST = "gg.jmshandler.persistent";
    /** property name, value for priority must be 0-9 */
    public static final String PROP_PRIORITY = "gg.jmshandler.priority";
    /** property name, value in milliseconds */
    public static final String PROP_TIMETOLIVE = "gg.jmshandler.timetolive";
    /** property name, value true to use transactions (default), false to not use JMS transactions */
    public static final String PROP_USE_LOCAL_TX = "gg.jmshandler.localtx";

    // JNDI name used when no connection factory name is configured
    protected static final String DEFAULT_CONNECTION_FACTORY_NAME = "ConnectionFactory";
    
    private Properties props = null;

    private InitialContext _iniCtx = null;
    private PropertyOption.MsgQueueOrTopic destType = null;
    private ConnectionFactory _cf = null;
    private Destination _dest = null;
    private Connection _con = null;
    private Session _session = null;
    private MessageProducer _producer = null;
    private String _destName;
    private String _destNamePhysical;
    private boolean isDestNamePhysical = false;
    private int priority;
    private long timeToLive;
    private PropertyOption.MsgDeliveryMode deliveryMode;
    private int deliveryMode_val; 
    private boolean useLocalTx = true;
    private boolean initialized = false;
    
	/**
	 * Constructor
	 * 
	 */
	public JMSSender() {
      initialized = false;
	}
	
    private String getProp(String key) {
      return getProp(key, props);
    }
    
    private String getProp(String key, String defaultValue) {
      return getProp(key, defaultValue, props);
    }
    
    private static String getProp(String key, Properties p) {
      return getProp(key, null, p);
    }
    
    /**
     * A null properties object means initialize has not supplied any. Every lookup then fails with
     * ConfigException.
     */
    protected static String getProp(String key, String defVal, Properties p) {
        if(p == null) {
          throw new ConfigException("No properties set for JMS delivery (initialize must be called before properties can be set).");
        }
        String s = 
          (defVal != null) ? 
              p.getProperty(key, defVal) 
            : p.getProperty(key);
        // A blank or whitespace-only value becomes null, and the default applies only when the key
        // is absent. So a key set to "  " yields null, not defVal. For the queue-or-topic key,
        // this means a blank value fails at the destination-type check instead of falling back to
        // "queue".
        s = (s == null || s.trim().equals("")) ? null : s.trim();
        logger.debug("initializing JMS property: " + key + " = '" + maskValue(key, s) + "'");
        return s;      
    }
    
    /** get the value of a property, may be null if the property is not set. 
     * Supports both gg.jms.* (version 2) and gg.jmshandler.* (version 1) variants
     * of the same property. <p>If the *new* version of the property is set (gg.jms.[name]) then it's
     * used, else the deprecated variant is used *if it is set*. If the property is set using the
     * deprecated key (gg.jmshandler.[name]) *and* the new property is also set,
     * then a warning is logged (at debug level only) and the new version of the property *only* is used.
     * <p>For example, if <code>gg.jmshandler.myprop=hello</code> and
     * <code>gg.jms.myprop=world</code> are set in properties object p, then
     * the value returned by this method for key "gg.jmshandler.myprop" will be 
     * "world".
     *
     * @param key the full key E.g. "gg.jmshandler.user", beginning with 
     * "gg.jmshandler." followed by the property short name that doesn't change
     * between v1 and v2 of ogg/jms  
     * @param defVal default value if key isn't set
     * @param p properties (note: keys are case-insensitive)
     * @return value of property, or null if unset or blank. 
     */
    protected static String getProp2(String key, String defVal, Properties p) {
      if(p == null) {
        throw new ConfigException("No properties set for JMS delivery (initialize must be called before properties can be set).");
      }
      String prefixL = "gg.jmshandler.";
      String prefixS = "gg.jms.";
      int lenL = prefixL.length();
      String longKey = key;
      // new-style key, derived from the deprecated key
      String shortKey = 
        (!longKey.toLowerCase().contains("gg.jmshandler")) ? 
            null
          : prefixS + longKey.substring(lenL, longKey.length()).trim();
      
      boolean hasShortKey = (shortKey != null) ?  containsKey(shortKey, p) : false;
      logger.debug("using short key (" + hasShortKey + ") for key='" + longKey 
                   + "', shortKey='" + shortKey + "'");
      // The conflict warning is emitted only when debug logging is enabled, even though it logs at
      // warn level.
      if(hasShortKey && containsKey(longKey, p)) { 
        if(logger.isDebugEnabled()) {
        logger.warn("Ignoring deprecated property for key='" + longKey 
                    + "' (value='" + maskValue(longKey, getPropertyCaseInsensitive(longKey, p)) + "'), "
                    + "using property with key='" + shortKey 
                    + "' (value='" + maskValue(shortKey, getPropertyCaseInsensitive(shortKey, p)) + "')");
        }
      }
      
      // The new-style key wins whenever it is present with any value, even a blank one.
      String useKey = (hasShortKey) ? shortKey : longKey;
      String s = 
        (defVal != null) ? 
            getPropertyCaseInsensitive(useKey, p, defVal)
          : getPropertyCaseInsensitive(useKey, p);
      s = (s == null || s.trim().equals("")) ? null : s.trim();
      logger.debug("initializing JMS property: " + useKey + " = '" + maskValue(useKey, s) + "'");
      return s;
      
    } // getProp2
    
    private static boolean containsKey(String key, Properties p) {
      boolean ret = getPropertyCaseInsensitive(key, p) != null;
      return ret;
    }
    
    private static String getPropertyCaseInsensitive(String key, Properties p) {
      return getPropertyCaseInsensitive(key, p, null);
    }
    /** like properties.getProperty(pkey, defVal), but performs case-insensitive search.
     * properties can contain upper-case and lower-case keys.
     * If a property with key is found, but the case doesn't match, a warning is logged (at debug level only).
     * If a property with key is found, and the case matches (or there are no case-typos), then
     * no warning messages should be logged.
     */
    private static String getPropertyCaseInsensitive(String key, Properties p, String defVal) {
      String ret = defVal;
      // The map is masked before it is turned into a string, so secrets never reach the debug log.
      String s = Convert.mapToString(maskSecrets(p));
      logger.debug("=== contains key='" + key + "'? => " + s);
      // entrySet covers only this table's own entries, so values held in a Properties defaults
      // chain are not found here, unlike with getProperty.
      Set<Map.Entry<Object, Object>> set = p.entrySet();
      for(Map.Entry<Object, Object> e : set) {
        // Keys are compared ignoring case. If several keys differ only in case, the first one met
        // in the table's iteration order wins.
        if(! key.toLowerCase().equals(e.getKey().toString().toLowerCase())) {
          continue;
        }
        ret = e.getValue().toString();
        if( ! key.equals(e.getKey().toString())) {
          if( logger.isDebugEnabled() ) {
          logger.warn("Property for key '" + key + "' found using case-insensitive "
                      + "search for key '" + e.getKey() + "'."
                      + " Using case-insensitive properties may not be supported in future releases.");
          }
        }
        break;
      }
      logger.debug("properties contain key = '" + key + "'? => " + maskValue(key, ret));
      return ret;
    } // getPropertyCaseInsensitive

    /** true if the key names a secret whose value must not be logged */
    private static boolean isSecretKey(Object key) {
      String k = String.valueOf(key).toLowerCase();
      // The match ignores case and includes JNDI keys such as java.naming.security.credentials.
      return k.contains("password") || k.contains("credentials");
    }

    /** value for logging, masked if the key names a secret */
    private static String maskValue(Object key, Object value) {
      // Each character becomes '*', so the length is kept: "abc" is logged as "***". A null value
      // is logged as "null".
      return (value != null && isSecretKey(key)) ? value.toString().replaceAll(".", "*") : String.valueOf(value);
    }

    /** copy of the map for logging, with secret values masked */
    private static Properties maskSecrets(Map<?, ?> map) {
      if(map == null) {
        return null;
      }
      Properties masked = new Properties();
      for(Map.Entry<?, ?> e : map.entrySet()) {
        masked.put(e.getKey(), isSecretKey(e.getKey()) ? maskValue(e.getKey(), e.getValue()) : e.getValue());
      }
      return masked;
    }
    
    public boolean getUseLocalTX( ){
      return this.useLocalTx;
    }
    
    public void setUseLocalTX(boolean b) {
      useLocalTx = b;
    }
    
    protected boolean isInitialized() {
      return initialized;
    }
    
    private static InitialContext getInitialContext(Properties p) throws Exception {
      // Only the exact word "false" (any case) disables JNDI. An unset, blank or any other value
      // enables it.
      boolean useJndi = !"false".equalsIgnoreCase(getProp(PROP_USE_JNDI, p));
    
      logger.info(useJndi 
          ? "Using JNDI to lookup connection factory and destination " 
          : "NOT using JNDI: the connection factory and destination will be explicitly created.");
      InitialContext ctx = null;
      if(useJndi) {
        // copy all the properties for constructing the InitialContext
        Properties initCtxProps = new Properties();
        // Every handler property, not only JNDI keys, goes into the JNDI environment. putAll
        // copies the table entries but not any Properties defaults chain.
        initCtxProps.putAll(p);
        
        logger.debug("Creating JNDI InitialContext...");
        try {
          ctx = new InitialContext(initCtxProps);
          logger.info("Created JNDI InitialContext (" + ctx.getClass().getName() + "): " + ctx);
        } catch (Exception initCtxEx) {
          // retry via reflection; if that fails too, the original exception is rethrown
          logger.warn("Unable to create InitialContext: " 
                      + initCtxEx.getMessage() + " (" + initCtxEx + ")", initCtxEx);
          logger.warn("Attempting to manually instantiate InitialContext, using properties: " + maskSecrets(initCtxProps));            
          // The copied properties are passed unchanged as the JNDI environment.
          Object[] args = {initCtxProps};
          // Hashtable.class selects the InitialContext(Hashtable) constructor.
          Class[] argTypes = {Hashtable.class}; 
          try {
            ctx = (InitialContext) Util.newInstance("javax.naming.InitialContext", args, argTypes);
            logger.warn("Manual instantiation of InitialContext was successful. Continuing...");
          } catch (Exception e) {
            if(logger.isDebugEnabled()) {
              logger.warn("==== Unsurprisingly, can't explicitly create initial context. Ignoring this exception: " 
                        + e.getLocalizedMessage() + " (" + e + ")", e);
              logger.warn("==== Ignoring previous exception (" + e + ")");              
            }
            // The reflective attempt's own exception is only logged, and only at debug level. The
            // caller sees the first failure.
            throw initCtxEx;
          }
        }
        // ctx is non-null here, because every failure path above has thrown.
        if(logger.isDebugEnabled() || printInitialContext) {
          printInitialContext(ctx);
        }
      } // if(useJndi)
      return ctx;
    } // getInitialContext(Properties)
  
  
  /** returns a connection factory, either via JNDI lookup if initCtx is non-null, or explicit creation instantiating
   * the connection factory class and passing the connection URL to the constructor. 
   * @param initCtx initial context is the result from {@link #getInitialContext(Properties)} 
   * @throws ConfigException if a required property is missing
   * @throws NamingException problem resolving the JNDI name
   */
  private static ConnectionFactory getConnectionFactory(InitialContext initCtx, Properties p) throws ConfigException, NamingException
  {
    Object cfObj = null;
    String msg = "";
    
    if(logger.isDebugEnabled()) {
      logger.debug("Attempting to create a connection factory, using default properties: " + maskSecrets(p));
    }
  
    if(initCtx != null) {
      String cfName = getProp(PROP_CF, p);
      if( cfName == null ) {
        // With JNDI and no configured name, the factory is looked up under "ConnectionFactory".
        cfName = DEFAULT_CONNECTION_FACTORY_NAME;
        logger.warn("Using JNDI, and the connection factory is not set. Using default value for connection factory name: '"
              + DEFAULT_CONNECTION_FACTORY_NAME + "'");
      }
      cfObj = initCtx.lookup(cfName);
      msg += "JNDI lookup for connection factory '" + cfName + "' returned: "; 
      msg += (cfObj == null) ? "(object not found)" : cfObj.getClass().getName();
    } else {
      logger.warn("Not using JNDI to lookup connection factory. "
          + "Attempting to create the connection factory explicitly from a class name and a URL.");
      String connectionFactoryClassName = getProp(PROP_CONNECTION_FACTORY_CLASS, p);
      if( connectionFactoryClassName == null ) {
        throw new ConfigException("Connection factory class name is not set (" 
            + PROP_CONNECTION_FACTORY_CLASS + ").");  
      }

      String connectionUrl = getProp(PROP_CONNECTION_URL, p);
      if(connectionUrl == null) {
        throw new ConfigException("Connection URL is not set (" + PROP_CONNECTION_URL + ").");  
      }
      
      Object[] ctorParams = {connectionUrl};
      Class[] ctorTypes = {String.class};
      // The factory class must have a public constructor that takes a single String, the
      // connection URL.
      cfObj = Util.newInstance(connectionFactoryClassName, ctorParams, ctorTypes);
      msg += "Created connection factory: '" + connectionFactoryClassName 
          + "' (class: " + cfObj.getClass().getName() + ")";
    }
  
    if(cfObj instanceof TopicConnectionFactory) {
      msg += " (a type of TopicConnectionFactory)";
    }
    if(cfObj instanceof QueueConnectionFactory) {
      msg += " (a type of QueueConnectionFactory)";
    }
    
    logger.info(msg);
    // A looked-up object that is not a ConnectionFactory fails here with ClassCastException. A
    // null lookup result is logged above and returned as is.
    return (ConnectionFactory) cfObj;
  } // getConnectionFactory
  
  
  public void initialize(Properties initprops) throws Exception {
      
      // Props are stored before anything can fail, so the lazy re-initialization in the get and
      // send methods reuses them after a failed attempt or a cleanup. The flag is cleared so that
      // a half-built state is never reported as ready.
      props = initprops;
      initialized = false;
      
      String deliveryModeStr = getProp(PROP_PERSIST, props);
      String priorityStr = getProp(PROP_PRIORITY, props);
      String timeToLiveStr = getProp(PROP_TIMETOLIVE, props);
      String connUser = getProp(PROP_CONNECTION_USER, props);
      String connPasswd = getProp(PROP_CONNECTION_PASSWORD, props);
      String queueOrTopic = getProp(PROP_QORT, "queue");
      // The current field value is the default, so setUseLocalTX before initialize applies only
      // when the property is unset. Boolean.parseBoolean treats every value except "true" (any
      // case) as false.
      String localTxStr = getProp(PROP_USE_LOCAL_TX, ""+this.useLocalTx);
      boolean localTx = Boolean.parseBoolean(localTxStr);
      logger.debug("localTx was set by handler to : " + useLocalTx + ", " 
          + " the global setting was: " + localTxStr + "... Using: " + localTx);
      
      this.useLocalTx = localTx;
      
      String sessionModeStr = getProp(PROP_SESSIONMODE, PropertyOption.MsgSessionMode.auto.toString());
      
      PropertyOption.MsgSessionMode mm = PropertyOption.MsgSessionMode.getOption(sessionModeStr);
      int sessionMode = mm.getValue();
      
      _destName = getProp(PROP_DN, props);
      _destNamePhysical = getProp(PROP_DN_PHYSICAL, props);
      // This is true only when just the physical name is set.
      isDestNamePhysical = (_destName == null) && (_destNamePhysical != null);
      
      if(logger.isDebugEnabled()) {
        if(connUser != null) {
          logger.debug("connecting with user: \"{}\", password: {}", connUser, 
              ((connPasswd == null) ? "<unset>" : connPasswd.replaceAll(".", "*"))); 
        } else {
          logger.debug("user/password is unset.");
        }
      }
      
      if(! useLocalTx) {
        logger.warn("Local JMS transactions have been disabled.");
      } else {
        logger.info("Local JMS transactions enabled.");
      }
      
      try {
          
          if(queueOrTopic == null) {
              throw new ConfigException(MSG_ERROR_DESTINATION_TYPE_UNSET);
          }
          if(_destName == null && _destNamePhysical == null) {
            throw new ConfigException(MSG_ERROR_DESTINATION_NAME_UNSET);
          }
          
          // The value must match an enum constant name exactly. An unknown name throws
          // IllegalArgumentException, which goes through the cleanup path below.
          destType = PropertyOption.MsgQueueOrTopic.valueOf(queueOrTopic);
    
          _iniCtx = getInitialContext(props);
          _cf = getConnectionFactory(_iniCtx, props);
          
          // Without a user, the no-argument form is used. With a user, the password may be null.
          _con = (connUser != null) ? 
                   _cf.createConnection(connUser, connPasswd)
                 : _cf.createConnection();
  
          // When transacted is true, JMS ignores the acknowledge mode. Sends then take effect only
          // on commit.
          _session = _con.createSession(useLocalTx, sessionMode);
          // When a physical name is set, it is always created on the session, whether or not JNDI
          // is in use and whether or not a logical name is also set. Only a logical name with JNDI
          // is looked up. Without JNDI, the logical name is passed to createQueue/createTopic as a
          // provider-specific name.
          if((_iniCtx != null) && (_destNamePhysical == null)) {
              // look up destination
              _dest = (Destination) _iniCtx.lookup(_destName);
          } else if(_destNamePhysical != null) {
              logger.info("Creating physical destination (not JNDI lookup) (" + destType 
                  + ") " + _destNamePhysical);
              
              _dest = destType.isQueue() ? 
                             (Destination) _session.createQueue(_destNamePhysical)
                             : (Destination) _session.createTopic(_destNamePhysical);
          } else {
              logger.info("Lookup JNDI destination (" +  destType + "): " + _destName);
              _dest = destType.isQueue() ? 
                  (Destination) _session.createQueue(_destName)
                  : (Destination) _session.createTopic(_destName);
          }
          logger.info("Created '" + destType + "'," 
              + " class: '" + _dest.getClass().getName() + "' " 
              + ( _dest instanceof Queue ? "(type queue)"
                  : _dest instanceof Topic ? "(type topic)" 
                   : "(neither queue, nor topic)" ));
          _producer = _session.createProducer(_dest);
          
          // The producer's defaults are read first, so any of persistence, priority or
          // time-to-live that is not configured keeps the provider's default. If reading fails,
          // these fields keep whatever they held before this call.
          int old_deliveryMode = -1;
          String old_priority = "(unset)";
          String old_timeToLive = "(unset)";
          
          try {
              old_deliveryMode = _producer.getDeliveryMode();
              deliveryMode = PropertyOption.MsgDeliveryMode.getOption(old_deliveryMode);
              timeToLive = _producer.getTimeToLive();
              priority = _producer.getPriority();
              
              old_priority = "" + priority;
              old_timeToLive = "" + timeToLive;
              
              logger.info("Default delivery mode on producer is (value=" + old_deliveryMode + "): " + deliveryMode);
              logger.info("Default priority on producer is (value): " + priority);
              logger.info("Default time-To-Live on producer is (value): " + timeToLive);                
          } catch(JMSException ignore) {
              logger.warn("Unable to get default message producer settings. " + ignore.getLocalizedMessage(), ignore);
          }
          
          // An unrecognised or unset persistence value leaves the producer's default delivery mode
          // in place.
          if(PropertyOption.BooleanOption.isValid(deliveryModeStr)) {
              deliveryMode = PropertyOption.BooleanOption.find(deliveryModeStr).isTrue() 
                      ? PropertyOption.MsgDeliveryMode.PERSISTENT 
                              : PropertyOption.MsgDeliveryMode.NON_PERSISTENT;
              logger.info("Setting delivery mode on producer: " + deliveryMode);            
          }
          // The int form is cached and passed to every send, overriding the producer's settings
          // per message.
          deliveryMode_val = deliveryMode.getValue();
  
          if(priorityStr != null) {
              // A non-numeric value throws NumberFormatException, which triggers cleanup. The 0-9
              // range is not checked here.
              priority = Integer.parseInt(priorityStr);
              logger.info("Setting priority on producer: " + priority + " (was: " + old_priority + ")");
          }
  
  
          if(timeToLiveStr != null) {
              logger.debug("Setting time-to-live on producer, parsing string: '" + timeToLiveStr + "'");
              // The value is in milliseconds, and in JMS 0 means messages never expire.
              timeToLive = Long.parseLong(timeToLiveStr);
              logger.info("Setting time-to-live on producer: " + timeToLive + " (was: " + old_timeToLive + ")");
          }
          
          // This is set only as the last step, so any exception above leaves the sender
          // uninitialized.
          initialized = true;
      } catch(Exception e) {
          assert ! initialized : "JMS Sender was not initialized.";
          logger.warn("Unable to initialize JMS delivery: " + e);
          // Anything partially created (context, connection, session, producer) is released before
          // the exception is rethrown.
          cleanUpOnJMSException();
          throw e;
      }
      assert initialized : "JMS Sender is initialized.";
  }

    private static void printInitialContext(InitialContext ctx) {
      logger.info("InitialContext: {");
      try {  
        logger.info("  getEnvironment: { " + maskSecrets(ctx.getEnvironment()) + "}");
        logger.info("  list : { ");
          NamingEnumeration<NameClassPair> e = ctx.list("");
          while(e.hasMore()) {
              NameClassPair key = e.next();
              logger.info("    NameClassPair: " + key + ", name: " + key.getName() 
                  + ", className: " + key.getClassName());                
          }
          logger.info("  }");
        } catch (Exception e) {
          logger.info("  exceptions: { " + e.getLocalizedMessage() + " (" + e + ") }");
        } finally {
          logger.info("} (end of InitialContext)");
      }
    }
  
    /**
     * Resources are closed in reverse order of creation: producer, session, connection, then
     * context. Each close is guarded separately, so one failure does not stop the rest. Clearing
     * initialized makes the next get or send call re-run initialize with the same stored props.
     */
    private void cleanUpOnJMSException() {
        closer(_producer); 
        _producer = null;
        
        closer(_session); 
        _session = null;
        
        closer(_con); 
        _con = null;
        
        _cf=null;
        _dest = null;
        
        closer(_iniCtx); 
        _iniCtx  = null;
        
        initialized = false;
    }

    /**
     * Close failures and unknown types are logged and swallowed, so cleanup always runs to the
     * end.
     */
    private void closer(Object obj) {
      if(obj == null ) {
        return;
      }
      try {
        // Specific JMS and JNDI types are checked before Closeable. Objects that match none of
        // them are reported as unexpected.
        if( obj instanceof Session) {
          ((Session)obj).close();
        } else if( obj instanceof MessageProducer) {
          ((MessageProducer)obj).close();
        } else if( obj instanceof Context) {
          ((Context)obj).close();
        } else if( obj instanceof Connection ) {
          ((Connection) obj).close();
        } else if( obj instanceof Closeable) { 
          ((Closeable) obj).close();
        } else {
          throw new Exception("Unexpected type of object to close, " + obj);
        }
      } catch(Exception e) {
        logger.warn("Exception closing object \"" + obj + "\": " + e);
      }
      
    } // closer

    /** creates a text message, does *not* send it to the destination.
     * <p>properties contains time message created, and length of time it took to create the message (creation, not send).
     * call {@link #sendTextMessage(TextMessage)} to send the message.
     *
     * @param text text body of message
     * @return a text message,
     * @throws Exception if creating the message fails; the connection is then cleaned up, subsequent
     * calls will re-initialize the sender.
     */
    public TextMessage getTextMessage(String text) throws Exception {
      // This initializes lazily with the stored props. If initialize was never called, props is
      // null and this throws ConfigException.
      if(! initialized) {
        initialize(props);
      }
      
      TextMessage message = null;
      try {
        if(logger.isDebugEnabled()) {
        logger.debug("Creating JMS Text Message, contents length: " + text.length());
        }
        // GG_JMS_TIMESTAMP uses the wall clock. The duration uses nanoTime divided by 1,000,000,
        // so 2,500,000 ns is recorded as 2 ms, and anything under 1 ms as 0.
        long jmsTs = System.currentTimeMillis();
        long tsStart = System.nanoTime();
        message = _session.createTextMessage(text);
        long msgCreateTime = (System.nanoTime() - tsStart)/ 1000000;
        message.setLongProperty("GG_JMS_TIMESTAMP", jmsTs);
        message.setLongProperty("GG_JMS_MSG_CREATE_DURATION", msgCreateTime);
                
        return message;
      } catch(Exception e) {
          logger.warn("Problem creating JMS Text Message: " + e);
          // Any failure here, including a null text, tears down the connection. The next call then
          // reconnects.
          cleanUpOnJMSException();
          throw e;
      } 
    }
    
  /**
   * This method is used to send a text message to the destination
   * 
   * @param textMsg
   *            : messages to send out
   * @throws Exception
   */
  public void sendTextMessage(String textMsg) throws Exception
  {
    TextMessage m = getTextMessage(textMsg);
    sendTextMessage(m);
  }
  
  /** sends a text message
   * @param textMsg message to send. Calling code may modify message prior to sending
   * to add properties, for example
   */
  public void sendTextMessage(TextMessage textMsg) throws Exception {
      boolean sent = false;
      try {
              
          if(! initialized ) {
            initialize(props);
          }
          if(logger.isDebugEnabled()) {
              logger.debug("Request to send message. Sending message to " + destType + ", "
                          + "content length: " + textMsg.getText().length() + ", "
                          + "destination name='" + _destName + "', "
                          + "destination name (physical)='" + _destNamePhysical + "', "
                          + "type=" + destType + ", "
                          + "deliveryMode=" + deliveryMode + " (" + deliveryMode_val + "), "
                          + "priority=" + priority + ", "
                          + "timeToLive=" + timeToLive);
              if(logger.isTraceEnabled()) {
                logger.trace("Message content: " + textMsg.getText());
              }
          }
          // The explicit delivery mode, priority and time-to-live override the producer's defaults
          // for this message.
          _producer.send(textMsg, deliveryMode_val, priority, timeToLive);
          sent = true;
      } catch (Exception jmse) {
          logger.warn("Problem sending JMS Text Message: " + jmse, jmse);
          // A failed send discards the session, so uncommitted messages of a transacted session
          // are lost with it. The next call builds a new connection.
          cleanUpOnJMSException();
          throw jmse;
      }
      assert sent : "if no exception thrown, message was sent";
      
      // This is reached only after a successful send, so sent is always true here.
      if(! sent) {
        throw new Exception("Could not send JMS TextMessage to destination='" + getDestName() + "'");
      }
  } // sendTextMessage(TextMessage)
  
    /**
     * The logical name is preferred for messages and logs, even when the physical name is the one
     * actually used.
     */
    private String getDestName() {
      return
         _destName != null ?
            _destName
          : _destNamePhysical;
    }
    
    /** return a new map message that the caller should populate with values.
     * once populated, to send the message pass it to {@link #sendMapMessage(MapMessage) }
     * @throws Exception if an error occurs, the connection is cleaned up.
     */
    public MapMessage getMapMessage() throws Exception {
        MapMessage msg = null;
        try {
        if( ! initialized) {
          initialize(props);
        }
        if(logger.isDebugEnabled()) {
          logger.debug("Create MapMessage, " + destType + ": " + getDestName());
        }
        msg = _session.createMapMessage();
        return msg;
        }
        catch(Exception e) {
            logger.warn("Problem creating JMS MapMessage: " + e.getLocalizedMessage(), e);
            cleanUpOnJMSException();
            throw e;   
        }
        
    }

      /** sends a map message
       * @param message message to send. Calling code may modify message prior to sending
       * to add properties, for example
       */
      public void sendMapMessage(MapMessage message) throws Exception {
          boolean sent = false;
          try {
                  
              if(! initialized ) {
                initialize(props);
              }
              if(logger.isDebugEnabled()) {
                  logger.debug("Request to send MapMessage. Sending message to " + destType + ", "
                              + "destination name='" + _destName + "', "
                              + " (physical? '" + _destNamePhysical + "'), "
                              + "type=" + destType + ", "
                              + "deliveryMode=" + deliveryMode + " (" + deliveryMode_val + ")"
                              + "priority=" + priority + ", "
                              + "timeToLive=" + timeToLive);
                  if(logger.isTraceEnabled()) {
                    logger.trace("MapMessage content: " + message);
                  }
              }
              // Map messages go out with the same cached delivery mode, priority and time-to-live
              // as text messages.
              _producer.send(message, deliveryMode_val, priority, timeToLive);
              sent = true;
          } catch (Exception e) {
              logger.warn("Problem sending JMS Text Message: " + e, e);
              // Cleanup here also discards the session, so the next call reconnects.
              cleanUpOnJMSException();
              throw e;
          }
          assert sent : "if no exception thrown, message was sent";
          
          if(! sent) {
            throw new Exception("Could not send JMS text message.");
          }
      } // sendMapMessage
  
    /**
     * Commit session; does nothing if local transactions are disabled.
     *  
     * @throws JMSException
     *             if commit fails
     */
    public void commit() throws javax.jms.JMSException {
      // With local transactions off, commit does nothing, even if the sender was never
      // initialized.
      if( ! useLocalTx) {
        if( logger.isDebugEnabled() ) {
          logger.debug("local transactions not enabled, ignoring commit");
        }
        return;
      }
        // Unlike a failed send, a failed commit keeps the session open, so the caller can still
        // roll back.
        try {
            _session.commit();
        } catch (javax.jms.JMSException ex) {
            logger.warn("Unable to commit JMS transaction on " + destType + ""
                    + " : " + getDestName() + ". " + ex.getLocalizedMessage());
            throw ex;
        }
    }
    
    /**
     * Rollback session; does nothing if local transactions are disabled.
     * 
     * @throws JMSException
     *             rollback fails
     */
    public void rollback() throws javax.jms.JMSException {
        
      if(! useLocalTx ) {
        if( logger.isDebugEnabled() ) {
            logger.debug("Local transactions not enabled, ignoring rollback on " + destType + " \"" + getDestName() + "\"");
        }
        return;
      }

      try {
          if( logger.isDebugEnabled() ) {
            logger.debug("Rolling back jms local transaction on " + destType + " \"" + getDestName() + "\", "
                       + "session: " + _session);
          }
        // The session must exist, so this needs a prior successful initialize.
        _session.rollback();
      } catch (javax.jms.JMSException ex) {
        if( logger.isDebugEnabled() ) {
          logger.debug("Unable to rollback JMS transaction on "
                     + destType + " : " + getDestName() + ". " + ex.getLocalizedMessage());
        }
        throw ex;
      }
      
    } // rollback
    


    /**
     * The sender stays reusable. A later get or send call re-initializes it from the stored props.
     */
    public void destroy()
    {
       cleanUpOnJMSException();
    }

    
    /**
     * The values shown are the cached ones that sends use, not values re-read from the producer.
     */
    public String toString() {
      String s = 
            super.toString() + ": " + destType
          + ", dest='" + getDestName() + "', " 
          + "deliveryMode=" + deliveryMode + " (" + deliveryMode_val + ")"
          + "priority=" + priority + ", "
          + "ttl=" + timeToLive
          ; 
      return s;
    }
} // class JMSSender

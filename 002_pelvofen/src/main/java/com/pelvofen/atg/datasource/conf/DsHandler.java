package com.pelvofen.atg.datasource.conf;

import com.pelvofen.atg.datasource.DataSourceConfig;
import com.pelvofen.atg.datasource.DataSourceListener;
import com.pelvofen.atg.util.ConfigException;
import com.pelvofen.atg.util.Convert;
import com.pelvofen.atg.util.PropertyWrapper;
import com.pelvofen.atg.util.Util;

import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A class representing an AdapterHandler for a Target,
 * mainly used during the configuration/initialization
 * stage to hold any option handler properties before
 * being instantiated.
 */
public class DsHandler {

    private static final Logger logger = LoggerFactory.getLogger(DsHandler.class);

    /**
     * Filled with the handler key and then the listener class name. The exception message is
     * appended after it.
     */
    private static final String MSG_UNABLE_TO_SET_PROPERTY_ON_HANDLER_1S_2S = "Unable to set property on handler '%s' (%s).";

    private Handler handler;
    private String listenerClassName;
    private DataSourceListener listener;
    private final String key;
    private final Map<String,Object> props;
    private PropertyWrapper propSetter;
    private boolean isInitialized = false;
    private final Properties originalProperties;


    public DsHandler(String key, DataSourceConfig config) {
        // Handler settings are read from the full property set of the configuration.
        this(key, config.getProperties());
    }

    DsHandler(String key, Properties properties) {

        this.key = key;
        this.originalProperties = properties;
        // The handler prefix pattern is filled with the key and then the property name, in that
        // order.
        String handlerType = getPropertyValueForKey(key, "type", properties);
        if (handlerType == null) {
            // no explicit type: the key itself names the handler type
            handlerType = key;
        }
        // Property collection does not depend on the type. The "type" entry itself is excluded
        // from the map.
        this.props = getAllPropertyValuesForKey(key, properties);
        // The match is exact and case-sensitive against the enum constant names. For example,
        // "JMS" is not valid and becomes a custom handler with class name "JMS".
        if (Handler.isValid(handlerType)) {
            // valueOf is reached only after isValid, so it cannot throw IllegalArgumentException
            // here.
            handler = Handler.valueOf(handlerType);
            listenerClassName = handler.getHandlerClassName();
        } else {
            // Any unknown type is taken as the listener's class name.
            handler = Handler.custom;
            listenerClassName = handlerType;
        }
        logger.trace("Created handler: "
                     + key
                     + ", type="
                     + handler
                     + ", class="
                     + listenerClassName
                     + ", props="
                     + props);
	}


    public String getKey() {
        return key;
    }


    @Override
    public String toString() {
        return "DsHandler(key=" + key +
               ", handler(enum)=" + handler +
               ", class=" + listenerClassName +
               ", lsnr=" + listener + ")";
    }


    public boolean isDataSourceListenerSet() {
        return listener != null;
    }


    public void setDataSourceListener(DataSourceListener lsnr) {
        // A null or identical listener is ignored. A listener set after initialization gets
        // neither its name nor its properties applied; initListener only logs a warning.
        if (lsnr != null && lsnr != listener) {
            listener = lsnr;
            initListener();
        }
    }


    /**
     * Create the {@code DataSourceListener} instance
     * from the (optionally) provided classname in the
     * "type" parameter, or by the internal handler
     * value (enumerated type {@link Handler}, which
     * are mapped to their internalclasses and reflectively
     * instantiated).
     * 
     * @throws ConfigException 
     */
    public DataSourceListener getDataSourceListener() throws ConfigException {

        // If the listener isn't yet set, then it's a new handler, and determine what kind it is ...
        if (listener == null) {
            // Listener creation happens once. Later calls reuse the stored listener.
            Object obj = Util.newInstance(listenerClassName);
            if (obj instanceof DataSourceListener) {
                listener = (DataSourceListener) obj;
            } else if (obj != null) {
                // If the listener is NOT an instance of DataSourceListener,
                // then perhaps it's a legacy handler -- wrap it to support
                // with the conventional interface.
                logger.info("Attempting to apply adapter to legacy handler: "
                        + obj.getClass().getName());

                // note: the adapter requires the original classname and properties
                Object[] args = {listenerClassName, originalProperties};
                Class<?>[] argTypes = {String.class, Properties.class};
                // The legacy adapter receives the class name and the complete original properties,
                // not the filtered handler map.
                listener = (DataSourceListener) Util.newInstance("com.pelvofen.atg.datasource.handler.JUserExitHandlerAdapter", args, argTypes);
            } else {
                // The listener stays null in this case.
                logger.warn("Unable to create handler: " + listenerClassName);
            }
        }
        // Setting the name and properties happens at most once per DsHandler.
        if (listener != null && !isInitialized) {
            initListener();
        }

        return listener;
    }

    /**
     * Initialize the handler -- set name, initialize properties, etc.
     */
    private void initListener() {
        if (!isInitialized) {
            // The flag is set before the work runs. If setting the properties fails, a later call
            // does not retry; it only logs the re-initialize warning.
            isInitialized = true;
            // With a null or empty key, the listener keeps its own name.
            if (key != null && !key.equals("")) {
                if (logger.isDebugEnabled()) {
                    logger.debug("setting key for handler: key='" + key + "'"
                            + ", was='" + listener.getName() + "'");
                }
                listener.setName(key);
            }

            try {
                // STRICT type checking makes a property value of the wrong type fail as a
                // RuntimeException.
                propSetter = new PropertyWrapper(listener,
                        PropertyWrapper.TypeCheck.STRICT);
                propSetter.setProperties(props);
            } catch (RuntimeException e) {
                String msg = String.format(MSG_UNABLE_TO_SET_PROPERTY_ON_HANDLER_1S_2S,
                        key,
                        listener.getClass().getName());
                msg += " " + e.getLocalizedMessage();
                logger.error(msg, e);
                // ConfigException is unchecked here, because initListener declares no exceptions.
                // It propagates out of both getDataSourceListener and setDataSourceListener.
                throw new ConfigException(msg, e);
            }
        } else {
            // called when isInitialized is true (not called first time)
            logger.warn("call to re-initialize handler: key=" + key
                    + ", listener="
                    + (listener != null ? listener.getName() : "(null)"));
            if (logger.isDebugEnabled()) {
                // The stack trace shows which caller tried to initialize a second time.
                logger.debug(Util.getStackTrace());
            }
        }
    }


    /**
     * For internal use, along with {@link #getHandlerClassname()}
     * (useful for logging/debugging).
     * 
     * @return The "type" of the handler (which is an Enumerated
     * type associated with format).
     */
	public Handler getHandlerType() {
		return handler;
	}


    /**
     * For internal use, along with {@link #getHandlerType()}
     * (useful for logging/debugging).
     *
     * @return The classname for the {@code DataSourceListener}
     * object associated with the handler.
     */
	public String getHandlerClassname() {
		return listenerClassName;
	}
	
	
	/**
	 * Returns the handler properties as a string. This method is 
	 * intended to be used with debug mode or for logging.
	 * 
	 * @return the handler properties as a string
	 */
	public String getPropertiesAsString() {
		return Convert.mapToString(props);
	}


	private static String getPropertyValueForKey(String key, String prop, Properties properties) {
		String fullKey = getPropertyKey(key, prop);
		String value = properties.getProperty(fullKey);
		return value;
	}


	private static String getPropertyKey(String key, String prop) {
		String tmpPrefix = PropertyOption.Prop.HANDLER.getKey() + ".%s";
		String fullKey = String.format(tmpPrefix, key, prop);
		return fullKey;
	}


	private static Map<String, Object> getAllPropertyValuesForKey(String key, Properties properties) {

		// An empty property name yields the bare prefix that every property of this handler starts
		// with.
		String key_prefix = getPropertyKey(key, "");
		// A TreeMap keeps handler properties in name order, which gives stable logging output.
		Map<String,Object> allPropsForKey = new TreeMap<>();

		// 'properties' doesn't include base properties from Java/JVM, so we can iterate over it
		@SuppressWarnings("rawtypes")
		Set entrySet = properties.entrySet();

		for (Object o : entrySet) {
			@SuppressWarnings("unchecked")
			java.util.Map.Entry<String, String> entry = (Map.Entry<String,String>) o;
			String tmpKey = entry.getKey();
			String tmpVal = entry.getValue();
			// Any name beginning with "type" is skipped, not only "type" itself.
			if (tmpKey.startsWith(key_prefix) && !tmpKey.startsWith(key_prefix + "type")) {
				// Strips the leading handler prefix, leaving the bare property name that is set on
				// the listener.
				String noPrefixKey = tmpKey.replaceFirst(key_prefix, "");
				// Names containing a dot are left out of the listener's properties. They stay in
				// the original properties for nested objects.
				if (noPrefixKey.contains(".")) {
					logger.debug("Not setting property on handler: " + noPrefixKey + " " +
								 "(handler properties do not contain \".\" in their names). " +
								 "However, this property might be used to configure nested objects in handler, such as the formatter or filter.");
				} else {
					allPropsForKey.put(noPrefixKey, tmpVal);
				}
			}
		}
		return allPropsForKey;
	}


	/**
	 * Known handler type names, which can be given as a handler's
	 * {@code type} in the properties/configuration file. Any other
	 * type is taken as the classname of a custom handler.
	 */
	public enum Handler {

		// map to existing known handler types
		jms("com.pelvofen.atg.messaging.handler.JMSHandler",
						"JMS delivery, for sending formatted text messages (alias for handler type \"jms_text\")"),

		jms_text("com.pelvofen.atg.messaging.handler.JMSHandler",
						"JMS delivery, for sending formatted text messages (XML, CSV, fixed-length, text, ...)"),

		jms_map("com.pelvofen.atg.messaging.handler.JmsMapMsgHandler",
						"JMS delivery, sending Map Messages (key/value pairs, where the key is the column name and the value is the column data)"),

		wmq("com.pelvofen.atg.messaging.wmq.WebSphereMqHandler",
						"Native WebSphere MQ Java API (formerly MQ Series), for sending formatted text messages (XML, CSV, fixed-length, text, ...)", Status.deprecated),

		aq("com.pelvofen.atg.messaging.handler.JMSHandler", 
						"Oracle AQ JMS text messages"),

		aq_map("com.pelvofen.atg.messaging.handler.JmsMapMsgHandler", 
						"Oracle AQ JMS (map messages)"),

		pause("com.pelvofen.atg.datasource.handler.ControlHandler",
						"Explicitly pauses (sleeps) during processing, to control data flow."),

		control("com.pelvofen.atg.datasource.handler.ControlHandler",
						"Utility handler for performing \"control\" functions (e.g., periodically pausing, forcing specific return codes, error conditions, etc."),

		script("com.pelvofen.atg.datasource.handler.ScriptHandler",
						"Run shell scripts as part of data processing (by default, \"bash\"; for Un*x only)", Status.internal),

		singlefile("com.pelvofen.atg.datasource.handler.FileOutputHandler", 
						"Write formatted text output to a single file, optionally appending (by default, overwrites at startup)"),

		file("com.pelvofen.atg.datasource.handler.FileOutputHandler", 
						"Write formatted text output to a single file, optionally appending (alias for 'singlefile')"),

		rollingfile("com.pelvofen.atg.datasource.handler.RollingFileHandler", 
						"Write formatted text output to a \"rolling file\", which may rollover periodically or at a certain file size"),

		coherence("com.pelvofen.atg.coh.handler.CoherenceHandler",
						"Update a Coherence cache"),

		log("com.pelvofen.atg.datasource.handler.ConsoleHandler$Log",
						"Test utility handler, writes formatted text output to the logfile", Status.internal),

		stdout("com.pelvofen.atg.datasource.handler.ConsoleHandler$Stdout",
						"Test utility handler, writes formatted text output to stdout", Status.internal),

		stderr("com.pelvofen.atg.datasource.handler.ConsoleHandler$Stderr",
						"Test utility handler, writes formatted text output to stderr", Status.internal),

		/**
		 * legacy has no class name of its own. Selecting it by type leaves listenerClassName null.
		 */
		legacy(null, "Specify custom handler (by classname; implements the legacy JUserExitHandler interface) [deprecated]", Status.deprecated),
		legacyjms("com.pelvofen.atg.ue.LegacyJMSHandler", 
						"Legacy JMS handler (implements JUserExitHandler) [deprecated]", Status.deprecated),
		/**
		 * Assigned to every unknown type. Its class name is null; the type string is used as the
		 * class name instead.
		 */
		custom(null, "Specify a custom handler (by classname; implements DataSourceListner, extends AbstractHandler)", Status.internal), // means use the specified handler type (classname)
		
		;

		// class to handle this handler type
		private final String handlerClassName;
		// short & succinct description of the type of handler (qualitative)
		private final String description;

		public enum Status {
			deprecated,
			internal,
			published
		}
		private final Status status;
		
		Handler() {
			this(null, "(no description)");
		}
		Handler(String className, String desc, Status statusValue) {
			handlerClassName = className;
			description = desc;
			status = statusValue;
		}
		Handler(String className, String desc) {
			// Status defaults to published when none is given.
			this(className, desc, Status.published);
		}

		@Override
		public String toString() {
			// All constant names are already lowercase, so this equals name() and round-trips
			// through valueOf.
			return name().toLowerCase();
		}

		public String getDescription() {
			return description;
		}

		public String getHandlerClassName() {
			return handlerClassName;
		}

		public static boolean isValid(String s) {
			boolean isFound = false;
			// Null and empty strings are never valid, so a missing type cannot reach valueOf.
			if (s != null && !"".equals(s)) {
				for (Handler h : Handler.values()) {
					if (h.name().equals(s)) {
						isFound = true;
						break;
					}
				}
			}
			return isFound;
		}
		
		
		public boolean isDeprecated() {
			return status == Status.deprecated;
		}

		
		public boolean isPublished() {
			return status == Status.published;
		}

		public boolean isInternal() {
			return status == Status.internal;
		}
		
		public String getStatus() {
			// Every constructor sets status, so this does not return null.
			return status.toString();
		}
		
		
	}


}

package com.pelvofen.atg.datasource;

import com.pelvofen.atg.datasource.conf.DsHandler;
import com.pelvofen.atg.datasource.conf.DsSource;
import com.pelvofen.atg.datasource.conf.MetaDataSrc;
import com.pelvofen.atg.datasource.conf.PropertyOption;
import com.pelvofen.atg.datasource.conf.SyncAndCheckpointConfig;
import com.pelvofen.atg.format.DateFormatAdapter;
import com.pelvofen.atg.format.GGDateFormat;
import com.pelvofen.atg.util.Config;
import com.pelvofen.atg.util.ConfigClassPath;
import com.pelvofen.atg.util.ConfigException;
import com.pelvofen.atg.util.Convert;
import com.pelvofen.atg.util.InstanceCounter;
import com.pelvofen.atg.util.Units;
import com.pelvofen.atg.util.Util;
import com.pelvofen.atg.util.VersionInfo;

import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.text.Format;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.Formatter;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>Configuration class used by the DataSource, providing access to the properties of the DataSource
 * configuration (properties file), from which the services of the datasource get their configuration information.</p>
 * <p>Parameters are set with the syntax "key=value" (set via {@link #setProperty(String, String)}).
 *	Parameters include references to data &amp; metadata directories, sources, handlers and buffering settings.</p>
 */
public class DataSourceConfig implements DsConfiguration {

	
	/**
	 * Counts constructions. Only the Properties and file constructors increment it, so a chained
	 * constructor counts once.
	 */
	private static final InstanceCounter counter = new InstanceCounter(DataSourceConfig.class);
	private static final Logger logger = LoggerFactory.getLogger(DataSourceConfig.class);

	
	private static final String MSG_CONFIG_FILE_NOT_FOUND_1s = "Configuration file \"%s\" not found.";
	private static final String MSG_CONFIG_FILE_UNABLE_TO_READ_1s = "Configuration file \"%s\" unable to be read from file system.";
	private static final String MSG_ENV_VAR_IS_DEPRECATED_1s_2s = 
		"Using the system environmental variable \"%1$s\" is deprecated. Ignoring the setting: %1$s=\"%2$s\"";
	private static final String MSG_UPDATE_GG_HOME_WITH_SYSTEM_PROPERTY_1s_2s_3s_4s = 
			"Overriding GoldenGate 'home' directory from property file (%s=%s); using the System Property instead: %s=%s";
	
	private static final String MSG_OPTION_NOT_VALID_HANDLER = "Option is not valid handler: %s. Valid values are: { %s }";
	
	private static final String MSG_INCORRECT_CASE_FOR_KEY = 
		"Invalid key '%1$s' (incorrect case) given for property '%2$s' while setting value '%3$s'." +
		"  Keys are case-sensitive. The correct syntax to use is: %2$s=%3$s";

	/** Default standard datetime format:  yyyy-MM-dd HH:mm:ss.SSS */
	private static String DEFAULT_STANDARD_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";
	/** Oracle-style trail datetime format: yyyy-MM-dd:HH:mm:ss.SSS */
	private static String DEFAULT_TRAIL_DATE_FORMAT_ORACLE = "yyyy-MM-dd:HH:mm:ss.SSS";

	public static final String DEFAULT_REPORT_FORMAT = "/com/pelvofen/atg/datasource/${datasource}_report.vm";
	private static final String DEFAULT_SYNCPOINT_TIMER = "0sec";
	private static final String DEFAULT_SYNCPOINT_OP_COUNT = "0";
	private static final String DEFAULT_RETRY_EXCEPTION_POLICY = "{ java.lang.Exception, 0, 0ms, false }";

	public static final String GG_HOME_PROPERTY = "gg.home";
	public static final String DEFAULT_VELOCITY_PROPERTIES = "/gg-velocity.properties";
	
	private boolean deprecationCheck = true;
	
	
	/*
	 * Default Values set *before* loading properties files and config file, which override defaults
	 * (note: values must conform to Prop syntax)
	 */
	public final static Object[][] defaultPropertyValues = {
		{	PropertyOption.Prop.SOURCE, 					DsSource.Sources.userexit.name() 	},
		{	PropertyOption.Prop.GG_HOME, 					Util.getSystemProperty(GG_HOME_PROPERTY, ".") 	},	
		{	PropertyOption.Prop.DIRDAT, 					"dirdat"				 		}, // see @gg.home/dirdat
		{	PropertyOption.Prop.DIRDEF, 					"dirdef"						}, // see @gg.home/dirdef
		{	PropertyOption.Prop.DIRPRM, 					"dirprm"						}, // see @gg.home/dirprm
		{	PropertyOption.Prop.TARGET_FORMAT, 				"com.pelvofen.atg.datasource.format.GenericXmlFormatter"},

		{	PropertyOption.Prop.VELOCITY_PROPERTIES, 		DEFAULT_VELOCITY_PROPERTIES		},
		{	PropertyOption.Prop.OUTFILE, 					"output.xml"					},

		{	PropertyOption.Prop.METADATA_SRC, 				MetaDataSrc.userexit.name()		},
		{	PropertyOption.Prop.REPORT_FORMAT, 				DEFAULT_REPORT_FORMAT			},
		{	PropertyOption.Prop.REPORT_SCHEDULE, 			"24 hr"							},

		// dates, times etc
		{	PropertyOption.Prop.DATE_FORMAT, 				PropertyOption.DateFormatOption.none	},
		{	PropertyOption.Prop.DATE_PARSER,				PropertyOption.DateParserOption.none	},
		// Trail & flow control
		{	PropertyOption.Prop.BROKEN_TRAIL, 				PropertyOption.BooleanOption.FALSE.name()		},
		{	PropertyOption.Prop.SYNCPOINT_TIMER_IMPL, 		PropertyOption.SyncPointTimerOption.poll.name() 			},
		{	PropertyOption.Prop.CHECKPOINT_MODE, 			PropertyOption.CheckPointOption.java2cuserexit.name()		},

		{	PropertyOption.Prop.SYNCPOINT_TIMER, 			DEFAULT_SYNCPOINT_TIMER 		},
		{	PropertyOption.Prop.SYNCPOINT_OP_COUNT, 		DEFAULT_SYNCPOINT_OP_COUNT 		},
		{	PropertyOption.Prop.TOKEN_STORE_IMPL, 			PropertyOption.TokenStoreImpl.userexit.name()		},
		{	PropertyOption.Prop.RETRY_EXCEPTION_POLICY, 	DEFAULT_RETRY_EXCEPTION_POLICY	},
		{	PropertyOption.Prop.AUTO_COMMIT, 				PropertyOption.BooleanOption.TRUE.name()		},
		{	PropertyOption.Prop.BUFFER_OPS, 				Integer.toString(0)	},

		// handling property updates / configuration settings refresh
		{PropertyOption.Prop.PROPERTY_UPDATE_MAX_BUFFER, Integer.toString(1073741823)},
		{PropertyOption.Prop.PROPERTY_UPDATES_APPLY_INTERVAL, PropertyOption.ApplyPropertyUpdates.none},

		// JMS
		{	PropertyOption.Prop.JMS_MESSAGE_ID, 			PropertyOption.MsgIdType.time	},		
		{	PropertyOption.Prop.JMS_LOCAL_TX, 				PropertyOption.BooleanOption.TRUE.name() },		
			
		{	PropertyOption.Prop.JMS_MESSAGE_RECEIVE_TIMEOUT,	3000	}, 	// 3000 ms

	};
	

	/*
	 * Property defaults
	 */
	private final Properties defaultProperties = getNewDefaultProperties();

	public static String GGS_USEREXIT_CONF = "GGS_USEREXIT_CONF";
	public static String GGS_JAVAUSEREXIT_CONF = "GGS_JAVAUSEREXIT_CONF";
	public static String GGS_CONF = "com.pelvofen.atg.conf";
	public static String GGUE_PROPERTIES = "GGUE_PROPERTIES";
	public static String GG_USEREXIT_PROPFILE = "GG_USEREXIT_PROPFILE";

	private final Config config;

	private ArrayList<DsHandler> handlers = null;

	private DateFmt dateReformat;

	// init lazily

	private PropertyOption.MsgIdType msgIdType = null;
	private String msgIdHeaderKey = null; // sometimes an id is also held by a header field; this key is for the header field

	private RequestPropertyUpdate updater;
	
	/** <b>thread safety:</b> init-only; immutable after init */
	private final boolean fetchPropertiesAtStartup;

	// Init lazily
	private SyncAndCheckpointConfig syncAndCheckpointImpl = null;
	private PropertyOption.ApplyPropertyUpdates applyPropertyUpdates = null;
	
	final boolean warnOnNoHandlers;

	private VersionInfo versionInfo;
	
	
	/**
	 * Constructs a default DataSource Configuration instance, 
	 * with the checkpoint mode set to external and without a token store.
	 */
	public DataSourceConfig() {
		// This chains to the Properties constructor and then replaces the java2cuserexit
		// checkpoint and userexit token store defaults. The previous values are returned only for
		// logging.
		this(new Properties());
		String oldchk = setProperty(PropertyOption.Prop.CHECKPOINT_MODE, PropertyOption.CheckPointOption.external.name());
		String oldtkn = setProperty(PropertyOption.Prop.TOKEN_STORE_IMPL, PropertyOption.TokenStoreImpl.none.name());		
        logger.debug("Setting default checkpoint mode, " + PropertyOption.Prop.CHECKPOINT_MODE + "=" + 
        		PropertyOption.CheckPointOption.external.name() + " (was: " + oldchk + ")");
        logger.debug("Setting default token store, " + PropertyOption.Prop.TOKEN_STORE_IMPL + "=" + 
        		PropertyOption.TokenStoreImpl.none.name() + " (was: " + oldtkn + ")");
	}
	
	
	/**
	 * Creates a default DataSource Configuration & sets these properties.
	 * @param args
	 */
	public DataSourceConfig(String[][] args) {
		this();
		// Each row holds the key at index 0 and the value at index 1. Rows are applied after the
		// overrides in this(), so they may override those too. A row with fewer than two elements
		// throws ArrayIndexOutOfBoundsException.
		for (String[] s: args) {
			logger.debug("Setting default property: " + s[0] + "='" + s[1] + "'");
			setProperty(s[0], s[1]);
		}
	}
	

	/**
	 * Constructs a DataSource Configuration Instance with the specified Properties, 
	 * which are set (overriding defaults, and logged with debug/info messages as the case may be as the properties are set).
	 * @param prps Datasource Configuration (properties) to be set in the config instance
	 */
	public DataSourceConfig(Properties prps) {
		counter.increment();
		
		logger.trace("Construct DataSourceConfig (instance: " + counter + 
				") with properties (size=" + prps.size() + ")");
		
		// Field initializers have already run here, so config starts from this instance's own
		// defaultProperties.
		this.config = new Config(defaultProperties);
		logger.info("Initializing with default properties: " + this.config);

		// warnOnNoHandlers is final, so each constructor assigns it. Only construction from a
		// properties file warns about an empty handler list; the other constructors log that at
		// debug level.
		this.warnOnNoHandlers = false;
		
		// Every supplied entry goes through setProperty(String, String), so the letter-case check
		// and the "%s" key rewrite apply here too. propertyNames() also walks any defaults chained
		// into prps, and each key is cast to String.
		for (Enumeration e = prps.propertyNames(); e.hasMoreElements();) {
			
			int i = 0;
			String key = (String) e.nextElement();
			String value = prps.getProperty(key);
			logger.debug("set additional property: key='" + key + "', value='" + value + "'? " +
					(value==null ? "value null, do not set property" : ""));
			// Properties.getProperty returns null for a value that is not a String, so such
			// entries are skipped instead of stored.
			if (value != null) {
				String s = setProperty(key, value);
				if (s != null) {
					logger.info("Overriding default property: key='" + key + "', value='" + value + "' (was: '" + s + "'");
				} else {
					logger.debug("Setting property: key='" + key + "', value='" + value + "'");
				}
			}
		}

		// init lazy vars
		this.fetchPropertiesAtStartup = getBoolProperty(PropertyOption.Prop.PROPERTY_UPDATES_AT_STARTUP);
		// Derived settings are read only after every property is set, so they reflect overrides.
		// fetchPropertiesAtStartup stays fixed from here on, while the date setters rebuild
		// dateReformat.
		this.dateReformat = new DateFmt(getProperty(PropertyOption.Prop.DATE_PARSER), getProperty(PropertyOption.Prop.DATE_FORMAT));
		
	}

	/**
	 * Constructs a default Configuration instance, using the specified properties.
	 * @param c Configuration to be used
	 */
	public DataSourceConfig(Config c) {
		this(c.getProperties());
	}

	/**
	 * Constructs a Configuration from the specified data/properties source
	 * {@link Config}
	 * @param props
	 */
	public DataSourceConfig(Reader props) {
		this(new Config(props).getProperties());
	}

	
	/**
	 * <p>Constructs a DataSource Configuration with a Configuration File (.properties file, see {@link Config}) as input.</p>
	 * <p>The properties file to load is chosen from the given file name, overridden (in this order) by the
	 * environmental variable and system property GGS_USEREXIT_CONF, the deprecated GGUE_PROPERTIES / ggue.properties settings,
	 * the environmental variable and system property GGS_JAVAUSEREXIT_CONF and the system property com.pelvofen.atg.conf;
	 * the last one set wins. The parameter, installation and additional classpath directories are then added to the classpath.</p>
	 * 
	 * @param propertiesFileName  
	 * @throws ConfigException Exception loading the Configuration from the specified file (errors importing, file not found, etc.)
	 * @see Config
	 */
	public DataSourceConfig(String propertiesFileName) throws ConfigException {
		counter.increment();
		
		if (logger.isDebugEnabled()) {
			logger.debug("Constructing DataSourceConfig (" + counter + ") with properties file, \"" + propertiesFileName + "\"");
		}
		this.warnOnNoHandlers = true;
		
		// Setup Properties (support them from file or from environment)
		if (logger.isTraceEnabled()) {
			logger.trace("================ Environment ===============");
			for (Map.Entry<String, String> entry : System.getenv().entrySet()) {
				logger.trace("  " + entry.getKey() + "=" + entry.getValue());				
			}				
			logger.trace("================ /Environment ===============");
		}
		
		
		// get property file name preference
		Tuple[] options = new Tuple[] {
				new Tuple(propertiesFileName, "Default properties file"),
				new Tuple(	GGS_USEREXIT_CONF, System.getenv(GGS_USEREXIT_CONF), "Environmental variable (set to file path)"	),
				new Tuple(	GGS_USEREXIT_CONF, Util.getSystemProperty(GGS_USEREXIT_CONF), "Java system property (set to file path)"	),

				new Tuple(	GGUE_PROPERTIES, System.getenv(GGUE_PROPERTIES), "Environmental variable [deprecated] (set to file path)"	),
				new Tuple(	"ggue.properties", Util.getSystemProperty("ggue.properties"), "Java system property [deprecated] (set to classpath resource)"	),

				// loaded as a classpath resource
				new Tuple(	GGS_JAVAUSEREXIT_CONF, System.getenv(GGS_JAVAUSEREXIT_CONF), "Environmental variable (set to classpath resource)"	),
				new Tuple(	GGS_JAVAUSEREXIT_CONF, Util.getSystemProperty(GGS_JAVAUSEREXIT_CONF), "Java system property (set to classpath resource)"	),

				// loaded as a classpath resource
				new Tuple(	GGS_CONF, Util.getSystemProperty(GGS_CONF), "Java system property (set to classpath resource)"	),

		};
		
		// The candidates are scanned in array order and every non-blank one replaces the previous
		// choice, so the last one set wins. For example, with both the GGS_USEREXIT_CONF
		// environment variable and the com.pelvofen.atg.conf system property set, the system
		// property is used. If no candidate is set, the constructor argument stays selected even
		// when it is itself null or blank.
		Tuple result = options[0];
		for (int x=0; x<options.length; x++) {
			Tuple opt = options[x];
			if (opt.isSet()) {
				if (logger.isDebugEnabled()) {
					logger.debug("Found property file " + opt + " => " + 
							(result.isDefault() ? "Setting property file" : "Overriding previous setting: " + result));
				}
				result = opt;
			} else {
				logger.debug("Option not set: " + opt + " => " + result);
			}
		}
			
		// if the config is given as a file path, read it with a FileReader
		if (GGS_USEREXIT_CONF.equals(result.key)) {
			// Only a winner keyed GGS_USEREXIT_CONF (environment variable or system property) is
			// opened here as a file path. Every other winner, including the constructor argument,
			// is handed to Config by name in the else branch. A missing or unreadable file becomes
			// a ConfigException that carries the path and the original cause.
			File file = new File(result.value);
			try {
				logger.debug("Loading shared properties (for Java & CUSEREXIT): " + file.getCanonicalPath());
				FileReader freader = new FileReader(file);
				config = new Config(freader, defaultProperties);
				logger.debug("Loaded shared properties (for Java & CUSEREXIT): " + config);
				
			} catch (FileNotFoundException ex) {
				throw new ConfigException(String.format(MSG_CONFIG_FILE_NOT_FOUND_1s, file.getPath())
						+ " " + ex.getLocalizedMessage(), ex);
			} catch (IOException ioe) {
				throw new ConfigException(String.format(MSG_CONFIG_FILE_UNABLE_TO_READ_1s, file.getPath())
						+ " " + ioe.getLocalizedMessage(), ioe);
			}
		} else {
			// get the other properties
			config = new Config(result.value, defaultProperties);
			
		}
	  logger.info("Loading configuration from properties file: " + result);
		
	  // deprecationCheck starts true and is never changed in this class, so this check always
	  // runs. The GG_USEREXIT_PROPFILE value is only reported, never used to choose the file.
	  if (deprecationCheck) {
		  String s = System.getenv(GG_USEREXIT_PROPFILE);
		  if (s != null) {
			  logger.warn(String.format(MSG_ENV_VAR_IS_DEPRECATED_1s_2s, GG_USEREXIT_PROPFILE, s));
		  }
	  }
	  
		if (logger.isDebugEnabled()) {
			logger.debug("Default properties: " + Convert.mapToString(defaultProperties));
		}
		
		
		// add paths
		Tuple[] cpEntries = new Tuple[] {
				new Tuple (PropertyOption.Prop.DIRPRM.getKey(), getPrmDirectory().getPath(), "GoldenGate Parameter Directory"),
				new Tuple (PropertyOption.Prop.GG_HOME.getKey(), getInstallDir(), "GoldenGate Installation Directory"),
				new Tuple (PropertyOption.Prop.CLASSPATH.getKey(), getProperty(PropertyOption.Prop.CLASSPATH),
						"Additional runtime classpath setting"),
		};
		
		// Entries are added in array order: parameter directory, installation directory, then the
		// extra classpath. They use the values just loaded from the file. The first IOException
		// aborts construction, so later entries are not added.
		for (Tuple cp: cpEntries) {
			try {
				if (cp.value != null) {
					logger.info("Adding to classpath, " + cp.key + "=" + cp.value + " (" + cp.desc + ")");
					ConfigClassPath.addToClassPath(cp.value);
				} else {
					logger.debug("Not adding to classpath, " + cp.key + "=[unset] (" + cp.desc + ")");
				}
			} catch (java.io.IOException ioe) {
				String msg = "Unable to add to classpath, " + cp.key + "=" + cp.value + " (" + cp.desc + ") => " + 
						ioe.getLocalizedMessage();
				logger.warn(msg);
				throw new ConfigException(msg, ioe);
			}
		}

		// init lazy vars
		this.fetchPropertiesAtStartup = getBoolProperty(PropertyOption.Prop.PROPERTY_UPDATES_AT_STARTUP);
		// Same as in the Properties constructor: derived settings are read after loading, so the
		// file's DATE_PARSER and DATE_FORMAT take effect.
		this.dateReformat = new DateFmt(getProperty(PropertyOption.Prop.DATE_PARSER), getProperty(PropertyOption.Prop.DATE_FORMAT));
	}
	
	
	/**
	 * Initialize the key-value mapping for the newly instantiated (default) property set,
	 * mapping keys from {@link PropertyOption.Prop} to their defaults as specified in {@link #defaultPropertyValues}.
	 * @return
	 */
	private static Properties getNewDefaultProperties() {
		// A fresh Properties object per call, so each instance gets its own defaults built from
		// the shared static table.
		Properties p = new Properties();
		for (int i = 0; i < defaultPropertyValues.length; i++) {
			Object[] s = defaultPropertyValues[i];
			String key = getPropKey(s[0].toString());
			// Values go through toString(), so enum constants and numbers are stored as text. For
			// example, BooleanOption.TRUE.name() is stored as "TRUE" and 3000 as "3000".
			String value = s[1].toString();
			p.setProperty(key, value);
		}
		return p;
	}

	
	/**
	 * Sets the application version info (a warning is logged if it was already set).
	 */
	public synchronized void setVersionInfo(VersionInfo v) {
		logger.debug("Setting version info: (was=" + this.versionInfo + "): " + v);
		// A value cached by a getVersionInfo() fallback also counts as set. Calling this after
		// such a fallback therefore logs the reset warning.
		if (versionInfo != null){
			logger.warn("Resetting application version info, (old): '" + versionInfo + "', (new):" + v);
		}
		this.versionInfo = v;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public synchronized VersionInfo getVersionInfo() {
 	logger.debug("Get version info: " + this.versionInfo);
		// Falls back to VersionInfo.getVersion() and caches the result. The caller's stack trace
		// is logged to show where the version was read before being set.
		if (versionInfo == null) {
			this.versionInfo = VersionInfo.getVersion();
			logger.debug("Version info (default): " + this.versionInfo);
			String stacktr = Util.getStackTrace();
			logger.debug("Version info not set at location: " + stacktr);
		}
		return this.versionInfo;
	}
	
	protected final String setProperty(PropertyOption.Prop p, String value) {
		String old = null;
		try {
			String key = getPropKey(p.getKey());
			old = config.setProperty(key, value);
		} catch (ConfigException ex) {
			// ConfigException is unchecked, since methods without a throws clause throw it. It is
			// logged with the property's valid options and rethrown unchanged.
			logger.warn(ex.getLocalizedMessage() + 
					" (Valid options for property '" + p.getKey() + "' are: " + 
					(p.getOptions() == null ? "<unconstrained>" : p.getOptions()) + ")", ex);
			throw ex;
		}
		return old;
	}

	/**
	 * Low-level method for resetting the value of the specified property; a key matching a known property
	 * only when ignoring case is rejected.
	 * @param key
	 * @param value
	 * @return the previous value
	 * @throws ConfigException
	 */
	@Override
	public final String setProperty(String key, String value) throws ConfigException {
		logger.debug("Setting property: " + key + ", value='" + value + "'");
		
		PropertyOption.Prop knownProperty = null;
		// The loop does not stop at an exact match. A key that equals a known key only when case
		// is ignored is always rejected with ConfigException, instead of being stored as a new
		// generic property. Keys that match nothing are stored as generic properties.
		for (PropertyOption.Prop p: PropertyOption.Prop.values()) {
			if (key.equals(p.getKey())) {
				knownProperty = p;
			} else if (key.equalsIgnoreCase(p.getKey())) {
				knownProperty = p;
				String msg = String.format(MSG_INCORRECT_CASE_FOR_KEY, key, p.getKey(), value)
					+ (p.getOptions() == null ? ""
							: "  (Valid options for property '" + p.getKey() + "' are: " + p.getOptions() + ")");
				logger.error(msg);
				throw new ConfigException(msg);
			}
		}

		String oldValue;
		if (knownProperty != null) {
			logger.debug("setting known property: '" + knownProperty + "', value='" + value + "'");
			oldValue = setProperty(knownProperty, value);
		} else {
			logger.debug("setting generic string property: '" + key + "', value='" + value + "'");
			// Reset the key for ones without format specifiers
			String newKey = getPropKey(key);
			oldValue = config.setProperty(newKey, value);
		}
		return oldValue;
	}
	

	/**
	 * Helper method for changing keys that have a String.format(String, Object) format specification (e.g. %s), as set in
	 * PropertyOptions.Prop, to a formatted String (not a specifier) -- where the %s represents the unnamed or default handler.
	 * For instance, the key "gg.handler.%s.mode" becomes "gg.handler.default.mode". For all other keys, no changes are made
	 * @param key Replacement key for property
	 * @return
	 */
	private static String getPropKey(String key) {
		// The key goes through String.format with the single argument "default", so it must hold
		// no other format specifier. Keys without "%s" are returned unchanged and never formatted.
		String newKey = key;
		if (key.contains("%s")) {
			newKey = String.format(key, "default");
		}
		return newKey;
	}
	
	/**
	 * Returns the property for the specified key, as stored in the Java Properties map
	 * @param p Property option identifying the key @see PropertyOption.Prop#getKey()
	 * @return
	 */
	public final String getProperty(PropertyOption.Prop p) {
		String tmpkey = p.getKey();
		String key = getPropKey(tmpkey);
		String val = config.getProperty(key);
		if (logger.isTraceEnabled()) {
			logger.trace("getProperty:  " + key + 
					(!key.equals(tmpkey) ? "(" + tmpkey + ")" : "") + "='" + val + "'");
		}
		return val;
	}

	/**
	 * Returns the property for the specified resource, falling back to the "default" resource if unset
	 * 
	 * @param p Property option identifying the key @see PropertyOption.Prop#getKey()
	 * @param name Name of the resource 
	 * @return
	 */
	public final String getProperty(PropertyOption.Prop p, String name) {
		// The lookup has two steps. With key "gg.handler.%s.mode" and name "h1",
		// "gg.handler.h1.mode" is read first, and "gg.handler.default.mode" only if that is unset.
		// A key without "%s" ignores name and reads the same entry twice.
		String key = p.getKey();	
		String keyStr = String.format(key, name);
		String val = config.getProperty(keyStr);
		if (logger.isTraceEnabled()) {
			logger.trace("getProperty (for key=" + key + ", name=" + name + "): " +
					keyStr + "='" + val + "'");
		}
		if (val == null) {
			keyStr = String.format(key, "default");
			val = config.getProperty(keyStr);
			if (val != null && logger.isTraceEnabled()) {
				logger.trace("getProperty default (for key=" + key + ", name=" + name + "): " +
						keyStr + "='" + val + "'");
			}
		}
		return val;
	}
	
	
	/**
	 * Returns the Properties of the Datasource Configuration.
	 * @return
	 */
	@Override
	public Properties getProperties() {
		return config.getProperties();
	}

	
	/**
	 * Returns the Properties containing all default (initialized) values.
	 * Clients are responsible for not modifying the values of the returned properties.
	 * @return
	 */
	public final Properties getDefaultProperties() {
		return defaultProperties;
	}
	
	protected final String getDefaultProperty(PropertyOption.Prop p) {
		String val = defaultProperties.getProperty(getPropKey(p.getKey()));
		return val;
	}
	
	
	/**
	 * Gets the token store configured via
	 * {@link PropertyOption.Prop#TOKEN_STORE_IMPL}
	 * @return
	 */
	public synchronized TokenStore getTokenStore() {
		String store = getProperty(PropertyOption.Prop.TOKEN_STORE_IMPL);
		PropertyOption.TokenStoreImpl t = PropertyOption.TokenStoreImpl.getOption(store);
		TokenStore tokenStore = t.getTokenStore();
		return tokenStore;
	}

	/**
	 * Get the implementation of the higher level APIs for handling checkpointing.
	 * 
	 * @return
	 */
	@Override
	public synchronized GGConfig getGGConfigMgr() {
		return getSyncChkptConf().getGGConfigMgr();
	}

	/**
	 * Returns whether auto-commit is enabled.
	 * 
	 * @return the boolean value of the {@link PropertyOption.Prop#AUTO_COMMIT} property
	 */
	@Override
	public synchronized boolean isAutoCommit() {
		String autoCommit = getProperty(PropertyOption.Prop.AUTO_COMMIT);
		// Boolean.parseBoolean ignores case, so the default "TRUE" is true. Anything else,
		// including null, is false.
		boolean b = Boolean.parseBoolean(autoCommit);
		return b;
	}
	
	public synchronized void setAutoCommit(boolean b) {
		String old = setProperty(PropertyOption.Prop.AUTO_COMMIT, Boolean.toString(b));
		logger.debug("set autocommit: '" + b + "' (was:'" + old + "')");
	}

	public synchronized void setCheckPointMode(PropertyOption.CheckPointOption c) {
		String old = setProperty(PropertyOption.Prop.CHECKPOINT_MODE, c.name());
		logger.debug("set checkpointmode: '" + c + "' (was:'" + old + "')"); 
	}

	/**
	 * Sets whether to buffer operations prior to passing them to the downstream consumer.
	 * @param doBuffer {@code true} to buffer all operations within a transaction (-1), {@code false} to disable buffering (0)
	 */
	public synchronized void setBufferOps(boolean doBuffer) {
		int numOpsToBuffer = doBuffer ? -1 : 0;
		logger.debug("enable operations buffering in tx: '" + doBuffer + 
				" (num ops to buffer: " + numOpsToBuffer + ")");
		setBufferOps(numOpsToBuffer);
	}
	
	/**
	 * Sets the number of operations to buffer prior to
	 * passing these to the downstream consumer.
	 * @param numOpsToBuffer	The number of operations to buffer, 0 to turn off buffering;
	 * any negative number is stored as -1, buffering all operations within a transaction.
	 */
	@Override
	public synchronized void setBufferOps(int numOpsToBuffer) {
		// Any negative count is normalised to -1, so isBufferTxEnabled() needs only a sign test.
		// For example, -5 is stored as "-1"; the default is 0, meaning no buffering.
		numOpsToBuffer = (numOpsToBuffer >= 0) ? 
				numOpsToBuffer : -1;
		String old = setProperty(PropertyOption.Prop.BUFFER_OPS, Integer.toString(numOpsToBuffer));
		logger.debug("set num operations to buffer: '" + numOpsToBuffer + "' (was:'" + old + "')"); 
	}

	@Override
	public synchronized int getBufferOps() {
		return getIntProperty(PropertyOption.Prop.BUFFER_OPS);
	}

	@Override
	public synchronized boolean isBufferTxEnabled() {
		return getIntProperty(PropertyOption.Prop.BUFFER_OPS) < 0;
	}

	public synchronized int getMaxPropertyUpdateBufferSize() {
		return getIntProperty(PropertyOption.Prop.PROPERTY_UPDATE_MAX_BUFFER);
	}

	public synchronized boolean isPropertyUpdateOnTx() {
		setApplyPropertyUpdatesPolicy();
		return applyPropertyUpdates == PropertyOption.ApplyPropertyUpdates.tx;
	}
	public synchronized boolean isPropertyUpdateOnOp() {
		setApplyPropertyUpdatesPolicy();
		return applyPropertyUpdates == PropertyOption.ApplyPropertyUpdates.op;
	}
	public synchronized boolean isPropertyUpdateEnabled() {
		return !isPropertyUpdateDisabled();
	}
	
	public synchronized boolean isPropertyUpdateDisabled() {
		setApplyPropertyUpdatesPolicy();
		return (applyPropertyUpdates == null || applyPropertyUpdates == PropertyOption.ApplyPropertyUpdates.none);
	}
	
	private final void setApplyPropertyUpdatesPolicy() {
		// Resolved once and cached, so later changes to PROPERTY_UPDATES_APPLY_INTERVAL are not
		// seen by the isPropertyUpdate* methods. All callers are synchronized on this object.
		if (applyPropertyUpdates == null) {
			String s = getProperty(PropertyOption.Prop.PROPERTY_UPDATES_APPLY_INTERVAL);
			this.applyPropertyUpdates = PropertyOption.ApplyPropertyUpdates.valueOf(s);
			logger.debug("Setting frequency of configuration updates on handlers: " + applyPropertyUpdates);
			if (applyPropertyUpdates == null) {
				throw new ConfigException("Invalid value for setting frequency for applying configuration changes to handlers. Valid values are: " + 
						PropertyOption.Prop.PROPERTY_UPDATES_APPLY_INTERVAL.getOptions());
			}
		}
	}
	
	public int getIntProperty(PropertyOption.Prop p) {
		String num = getProperty(p);
		// An unset or empty value reads as 0. Anything else must parse as a plain int, so " 5" or
		// "1.5" raises ConfigException.
		if (num == null || num.equals("")) {
			return 0;
		}
		int i = 0;
		try {
			i = Integer.parseInt(num);
		} catch (NumberFormatException e) {
			logger.error("Unable to parse string for " + p.getName() + 
					", " + p.getKey() + "=\"" + num + "\".");
			throw new ConfigException("Could not parse integer from string: " + 
						"input='" + num + "', " + e.getLocalizedMessage(), e);
		}
		return i;
	}
	

	/**
	 * Returns the property (from this Configuration) that maps to associated Boolean-ish option. Returns false (rather than error) 
	 * if the property is set to empty or null.
	 * 
	 * @param p Boolean property 
	 * @return the Java boolean value of the property
	 * @see PropertyOption.BooleanOption
	 */
	public final boolean getBoolProperty(PropertyOption.Prop p) {
		String str = getProperty(p);
		// An unset or empty value reads as false instead of failing. Other text is matched through
		// BooleanOption.find.
		if (str == null || str.equals("")) {
			return false;
		}
		PropertyOption.BooleanOption bool = PropertyOption.BooleanOption.find(str);
		boolean b = bool.getBoolean();
		return b;
	}
	
	
	private synchronized SyncAndCheckpointConfig getSyncChkptConf() {
		// Created lazily with this configuration, so it sees the properties set by then.
		// synchronized, and the field is never reset, so only one instance is ever created.
		if (syncAndCheckpointImpl == null) {
			syncAndCheckpointImpl = new SyncAndCheckpointConfig(this);
		}
		return syncAndCheckpointImpl;
	}
	
	
	
	/**
	 * Gets the DataSource timer-based syncpointing interval.
	 * @return time in milliseconds
	 */
	public synchronized long getSyncpointTime() {
		logger.trace("getSyncpointTime: " + getSyncChkptConf());
		return getSyncChkptConf().getSyncpointTime();
	}
	
	/**
	 * Gets the DataSource operation count controlling the number of operations between syncpoints.
	 * @return the syncpoint operation count
	 */
	public int getSyncpointOpCount() {
		logger.trace("getSyncpointOpCount: " + getSyncChkptConf());
		return getSyncChkptConf().getSyncpointOpCount();
	}
	
	
	@Override
	public String getTrailPrefix() {
		String prefix = getProperty(PropertyOption.Prop.TRAIL_PREFIX);
		logger.debug("get trail prefix, " + prefix);
		return prefix;
	}
	
	@Override
	public void setTrailPrefix(String newVal) {
		String old = setProperty(PropertyOption.Prop.TRAIL_PREFIX, newVal);
		logger.debug("set trail prefix: '" + newVal + "' (was:'" + old + "')");
	}
	
	
	@Override
	public final java.io.File getDefDirectory() {
		File dir = getGGDirDirRelativeToInstallDir(PropertyOption.Prop.DIRDEF);
		return dir;
	}
	@Override
	public final java.io.File getPrmDirectory() {
		File dir = getGGDirDirRelativeToInstallDir(PropertyOption.Prop.DIRPRM);
		return dir;
	}
	@Override
	public final java.io.File getDataDirectory() {
		File dirDat = getGGDirDirRelativeToInstallDir(PropertyOption.Prop.DIRDAT);	
		return dirDat;
	}
	@Override
	public void setDataDirectory(File newDir) {
		String old = setProperty(PropertyOption.Prop.DIRDAT, newDir.getPath());
		logger.debug("set dataDirectory: '" + newDir + "' (was:'" + old + "')");
	}
	
	/**
	 * Returns the specified standard subdirectory; relative paths are resolved against the GoldenGate installation directory.
	 * @param dirDIR
	 * @return the directory, or null if the property is unset or blank
	 */
	private File getGGDirDirRelativeToInstallDir(PropertyOption.Prop dirDIR) {
		String dirName = getProperty(dirDIR);
		// An unset or blank value yields null. A relative name is resolved against
		// getInstallDir(): with install dir /opt/gg and "dirdef" the result is /opt/gg/dirdef. An
		// absolute name is used as is.
		File dir = dirName == null || dirName.trim().length() == 0 ? null : new File(dirName);
		if (dir != null && !dir.isAbsolute()) {
			String ggInstallDir = getInstallDir();
			dir = new File(ggInstallDir, dirName);
		}
		return dir;
	}
	
	

	/**
	 * Datasource configuration property value indicating whether or not the DataSource can skip missing trail files.
	 * @return {@code true} if it is allowed to have a broken transaction trail.
	 * @throws IllegalArgumentException	if property value does not map to a known value
	 */
	public boolean isBrokenTrail() throws IllegalArgumentException {
		String str = getProperty(PropertyOption.Prop.BROKEN_TRAIL);
		if (logger.isDebugEnabled()) {
			logger.debug("get property (as boolean): " + 
					PropertyOption.Prop.BROKEN_TRAIL + "='" + str + "'");
		}
		PropertyOption.BrokenTrailOption b = PropertyOption.BrokenTrailOption.parseOption(str);
		if (logger.isDebugEnabled()) {
			logger.debug("get property (as boolean): " + 
					PropertyOption.Prop.BROKEN_TRAIL + "='" + b + "' " + 
					"(allowBrokenTrail? " + b.allowBrokenTrail() + ")");
		}
		return b.allowBrokenTrail();
	}
	/**
	 * Datasource configuration property value indicating whether or not the DataSource can skip missing trail files.
	 * @return the parsed broken trail option
	 * @throws IllegalArgumentException	if property value does not map to a known value
	 */
	public PropertyOption.BrokenTrailOption getBrokenTrailOption() throws IllegalArgumentException {
		String str = getProperty(PropertyOption.Prop.BROKEN_TRAIL);
		if (logger.isDebugEnabled()) {
			logger.debug("get property: " + 
					PropertyOption.Prop.BROKEN_TRAIL + "='" + str + "'");
		}
		PropertyOption.BrokenTrailOption b = PropertyOption.BrokenTrailOption.parseOption(str);
		return b;
	}
	
	
	@Override
	public void setFormatterClass(String fmtClass) {
		String old = setProperty(PropertyOption.Prop.TARGET_FORMAT, fmtClass);
		logger.debug("set formatter: '" + fmtClass + "' (was:'" + old + "')");
	}
	
	@Override
	public String getFormatterClass() {
		String fmt = getProperty(PropertyOption.Prop.TARGET_FORMAT);
		if (fmt == null) {
			String msg = "Target formatter unset ('" + PropertyOption.Prop.TARGET_FORMAT + "')";
			logger.warn(msg);
			throw new ConfigException(msg);
		}
		return fmt;
	}


	/**
	 * <p>Returns the source definitions file: the file specified by the SOURCEDEFS property, 
	 * resolved against the DIRDEF directory if relative.</p> 
	 * @return source definitions file.
	 * @see PropertyOption.Prop#DIRDEF
	 * @see PropertyOption.Prop#SOURCEDEFS
	 */
	@Override
	public File getSourceDefsFile() {
		File defs = getFileFromStandardGGDir(PropertyOption.Prop.DIRDEF, PropertyOption.Prop.SOURCEDEFS);
		if (logger.isDebugEnabled()) {
			logger.debug(String.format("getSourceDefsFile: %s (%s='%s' [installDir: '%s'], %s='%s', %s='%s')", 
					defs, PropertyOption.Prop.GG_HOME, getProperty(PropertyOption.Prop.GG_HOME), getInstallDir(),
					PropertyOption.Prop.DIRDEF, getProperty(PropertyOption.Prop.DIRDEF),
					PropertyOption.Prop.SOURCEDEFS, getProperty(PropertyOption.Prop.SOURCEDEFS)));
		}
		return defs;
	}
	
	@Override
	public void setSourceDefsFile(String newVal) {
		String old = setProperty(PropertyOption.Prop.SOURCEDEFS, newVal);
		File sFile = getSourceDefsFile();
		logger.debug("setSourceDefsFile: '" + newVal + "' (full: " + sFile + "), was: '" + old + "'");
	}

	
	/**
	 * Returns the resource for the report template; the default template is resolved with the name of the first data source.
	 * @return
	 */
	public String getReportTemplate() {
		String reportTemplatefile = getProperty(PropertyOption.Prop.REPORT_FORMAT);

		String ret = reportTemplatefile;
		logger.debug("getReportTemplate: " + reportTemplatefile);
		// Only the exact default resource gets ${datasource} substitution; a user-set template is
		// returned as given. With SOURCE userexit the default becomes
		// /com/pelvofen/atg/datasource/userexit_report.vm. With no sources, "default" is
		// substituted.
		if (reportTemplatefile.equals(DEFAULT_REPORT_FORMAT)) {
			List<DsSource.Sources> list = getSources();
			logger.debug("getting default template for dataSource(s): " + Convert.listToString(list));
			String n;
			n = list.size() > 0 ? list.get(0).name() : "default";
			ret = reportTemplatefile.replace("${datasource}", n);
		}
		if (logger.isDebugEnabled()) {
			if (!reportTemplatefile.equals(ret)) {
				logger.debug("getReportTemplate: " + reportTemplatefile + " =>" + ret);
			}
		} 

		return ret;
	}
	
	/**
	 * Sets the report template resource.
	 * @param resource
	 */
	public void setReportTemplate(String resource) {
		String old = setProperty(PropertyOption.Prop.REPORT_FORMAT, resource);
		logger.debug("setReportTemplate: " + resource + " (was: " + old + ")");
	}
	
	
	/**
	 * Gets the frequency with which reports are output.
	 * @return
	 */
	@Override
	public String getReportSchedule() {
		String sched = getProperty(PropertyOption.Prop.REPORT_SCHEDULE);
		if (logger.isDebugEnabled()) {
			logger.debug("getting reporting frequency: '" + sched + "'");
		}
		return sched;
	}
	
	

	/**
	 * Returns the base GoldenGate installation directory; the system property gg.home overrides the properties file setting.
	 * @return
	 */
	@Override
	public final String getInstallDir() {
		// A non-blank gg.home system property always wins over the GG_HOME property and is re-read
		// on every call. A differing non-blank file value triggers the warning on each call. The
		// GG_HOME default was itself taken from this system property, or ".", when the class was
		// loaded.
		String sysprop = Util.getSystemProperty(GG_HOME_PROPERTY);
		String fileprop = getProperty(PropertyOption.Prop.GG_HOME);
		String ggdir = fileprop;
		if (sysprop != null && sysprop.trim().length() > 0) {
			logger.debug("Using the system property to set GG home directory: " + GG_HOME_PROPERTY + "=" + sysprop);
			ggdir = sysprop;
			if (fileprop != null && fileprop.trim().length() > 0 &&
					!fileprop.equals(sysprop)) {
				logger.warn(String.format(MSG_UPDATE_GG_HOME_WITH_SYSTEM_PROPERTY_1s_2s_3s_4s, 
						PropertyOption.Prop.GG_HOME, fileprop, GG_HOME_PROPERTY, ggdir));
			}
		} 
		logger.debug("GG 'home' dir: properties file (" + PropertyOption.Prop.GG_HOME + "='" + fileprop + "'), "
				+ "system property (" + GG_HOME_PROPERTY + "='" + sysprop + "'), "
				+ "using: " + ggdir);
		return ggdir;
	}


	@Override
	public void setGGInstallDir(String newVal) {
		String old = setProperty(PropertyOption.Prop.GG_HOME, newVal);
		logger.debug("set gg install dir : '" + newVal + "', was: '" + old + "'");
	}


	public File getFile(PropertyOption.Prop p) {
		String fname = getProperty(p);
		if (fname == null) {
			// The path is used as given. Unlike the standard directories, it is not resolved
			// against the installation directory.
			throw  new ConfigException(config, "Property not specified for path: " + p);
		}
		File f = new File(fname);
		return f;
	}
	
	private File getFileFromStandardGGDir(PropertyOption.Prop dirProp, PropertyOption.Prop fileprop) {
		String filename = getProperty(fileprop);
		if (filename == null) {
			throw  new ConfigException(config, "Property not specified for file: " + fileprop);
		}
		File dir = getGGDirDirRelativeToInstallDir(dirProp);
		File retFile = new File (filename);
		// A relative file name is placed under the resolved standard directory. For example,
		// "a.def" with DIRDEF resolving to /opt/gg/dirdef gives /opt/gg/dirdef/a.def. An absolute
		// name ignores the directory.
		if (!retFile.isAbsolute()) {
			retFile = new File(dir.getPath(), retFile.getPath());
		}
		return retFile;
	}
	

	@Override
	public void setMetaDataSource(String newVal) {
		if (!PropertyOption.Prop.METADATA_SRC.isValid(newVal)) {
			throw new ConfigException("Invalid source for metadata: '" + newVal + "', " +
					"valid values are: " + Arrays.toString(MetaDataSrc.values()));
		}
		String old = setProperty(PropertyOption.Prop.METADATA_SRC, MetaDataSrc.valueOf(newVal).toString());
		logger.debug("set metadata source: '" + newVal + "' (was:'" + old + "')");
	}
	
	public void setMetaDataSource(MetaDataSrc newVal) {
		String old = setProperty(PropertyOption.Prop.METADATA_SRC, newVal.toString());
		logger.debug("set metadata source: '" + newVal + "' (was:'" + old + "')");
	}

	@Override
	public MetaDataSrc getMetaDataSource() {
		String s = getProperty(PropertyOption.Prop.METADATA_SRC);
		// An unset value falls back to dynamic. Any other value must be an exact MetaDataSrc
		// constant name, or valueOf throws IllegalArgumentException.
		return s == null ? MetaDataSrc.dynamic : MetaDataSrc.valueOf(s);
	}
	
	@Override
	public boolean isMetaDataFrom(MetaDataSrc m) {
		return m == getMetaDataSource();
	}
	
	@Override
	public boolean isMetaDataFromSourceDefs() {
		return isMetaDataFrom(MetaDataSrc.sourcedefs);
	}
	
	
	/**
	 * Gets the Data Source Types (as defined by the sources enumeration {@link DsSource.Sources})
	 * @return
	 */
	@Override
	public List<DsSource.Sources> getSources() {
		List<String> tmplist;
		List<DsSource.Sources> sources = new ArrayList<DsSource.Sources>();
		tmplist = com.pelvofen.atg.util.Convert.stringToArray(getProperty(PropertyOption.Prop.SOURCE));
		for (String s: tmplist) {
			// Names must match DsSource.Sources constants exactly; an unknown name throws
			// IllegalArgumentException. An empty result is only warned about and still returned.
			DsSource.Sources enumVal = DsSource.Sources.valueOf(s);
			sources.add(enumVal);
		}
		if (sources.isEmpty()) {
			String msg = "No data sources defined ('" + PropertyOption.Prop.SOURCE + "')";
			logger.warn(msg);
		}

		return sources;
	}

	
	/**
	 * Gets the list of Handlers for output.
	 * ({@see com.pelvofen.atg.datasource.conf.DsHandler}). 
	 * @return the ordered list of handlers for output of the datasource
	 */
	@Override
	public List<String> getHandlerList() {
		ArrayList<String> targets = Convert.stringToArray(getProperty(PropertyOption.Prop.HANDLER_LIST));

		if (targets.isEmpty()) {
			String msg = "No handlers set ('" + PropertyOption.Prop.HANDLER_LIST + "')";
			if (warnOnNoHandlers) {
				logger.warn(msg);					
			} else {
				logger.debug("(Debug message only) " + msg);
			}
		}
		return targets;
	}

	
	/**
	 * Sets the handler list for the DataSource in the configuration.
	 * @param list list of handler names or class names
	 * @return the previous handler list
	 * @throws ConfigException if invalid handler name(s) are specified
	 */
	public String setHandlers(String list) {
		String oldValue = null;
		String errMsg = "Option is not valid handler: ";
		
		ArrayList<String> targs = com.pelvofen.atg.util.Convert.stringToArray(list);
		boolean err = false;
		// Every name is checked before anything is stored, so one invalid entry rejects the whole
		// list and leaves HANDLER_LIST unchanged. A name passes if it is a known handler option or
		// a class name.
		for (String t: targs) {
			// valid if it is a known handler option or a class name
			if (!PropertyOption.Prop.HANDLER.isValid(t) && !PropertyOption.isClass(t)) {
				err = true;
				errMsg += t + " ";
				String options = 
					PropertyOption.Prop.HANDLER.getOptions() != null ? PropertyOption.Prop.HANDLER.getOptions().toString()
							: "(any)";
				logger.warn(String.format(MSG_OPTION_NOT_VALID_HANDLER, t, options));
				
			}
		}
		
		
		if (!err) {
			oldValue = setProperty(PropertyOption.Prop.HANDLER_LIST, list);
			return oldValue;			
		} else {
			errMsg += "; valid values are: "	
				+ PropertyOption.Prop.HANDLER.getOptions() ;

			throw new ConfigException(errMsg);
		}
	}
	

	/**
	 * Gets the list of Handler properties that define the order and property settings of each handler.
	 * {@see com.pelvofen.atg.datasource.conf.DsHandler}
	 * @return the list of handlers, created on first use
	 */
	public List<DsHandler> getHandlers() {
		// Built once from HANDLER_LIST and reused until resetHandlerList() sets the cache back to
		// null.
		if (handlers == null) {
			handlers = new ArrayList<DsHandler>();
			List<String> targets = getHandlerList();
			for (String key : targets) {
				DsHandler handler = new DsHandler(key, this);
				handlers.add(handler);
			}
		}
		return handlers;
	}
	
	
	@Override
	public String resetHandlerList() {
		// reset list of handlers in this properties configuration
		String oldValue = setProperty(PropertyOption.Prop.HANDLER_LIST, null);
		// clear any lazily instantiated handlers, for recreation
		handlers = null;
		return oldValue;
	}


	
	@Override
	public String getInputFilename() {
		String f = getProperty(PropertyOption.Prop.INFILE);
		return f;
	}


	@Override
	public String getOutputFilename() {
		String file = getProperty(PropertyOption.Prop.OUTFILE);
		if (file == null) {
			String msg = "Target outputfile unset ('" + PropertyOption.Prop.OUTFILE + "')";
			logger.warn(msg);
			throw new ConfigException(msg);
		}
		return file;
	}

	@Override
	public void setOutputFilename(String newFile) {
		String oldFile = setProperty(PropertyOption.Prop.OUTFILE, newFile);
		logger.debug("set outputfile: '" + newFile + "' (was:'" + oldFile + "')");
	}

	
	/**
	 * Gets the Date formatting instance.
	 * @return
	 */
	@Override
	public synchronized GGDateFormat getDateFormatter() {
		if (logger.isDebugEnabled()) {
			logger.debug("retrieve dataReformatter (no further settings should be made): " + dateReformat);
		}
		return dateReformat.dateFormatter;
	}

	/**
	 * Whether or not Date formatting should be performed.
	 * @return
	 */
	@Override
	public boolean useFormattedDateColumn() {
		if (logger.isTraceEnabled()) {
			logger.debug("retrieve dataReformatter.doReformat option (no further settings should be made): " + dateReformat);
		}
		return dateReformat.doReformat;
	}

	
	@Override
	public void setDateParser(String opt) {
		setProperty(PropertyOption.Prop.DATE_PARSER, opt);
		// The pair is rebuilt from both current options after each change. A formatter already
		// returned by getDateFormatter() keeps the old settings.
		this.dateReformat = new DateFmt(getProperty(PropertyOption.Prop.DATE_PARSER), getProperty(PropertyOption.Prop.DATE_FORMAT));
		if (logger.isDebugEnabled()) {
			logger.debug("setting dataReformatter property for parser: '" + opt + "' => " + dateReformat);
		}
	}
	
	@Override
	public void setDateFormat(String opt) {
		setProperty(PropertyOption.Prop.DATE_FORMAT, opt);
		this.dateReformat = new DateFmt(getProperty(PropertyOption.Prop.DATE_PARSER), getProperty(PropertyOption.Prop.DATE_FORMAT));
		if (logger.isDebugEnabled()) {
			logger.debug("setting dataReformatter property for format: '" + opt + "' => " + dateReformat);
		}
	}
	
	public void setParserOpt(PropertyOption.DateParserOption opt) {
		setDateParser(opt.name());
	}
	
	public void setFormatOpt(PropertyOption.DateFormatOption opt) {
		setDateFormat(opt.name());
	}

	
	/**
	 * Indicates whether or not this is NOP (test) mode, where no data is sent to the target.
	 * @return
	 */
	@Override
	public boolean isNopMode() {
		String fakeIt = getProperty(PropertyOption.Prop.NOP);
		// An unset value is false. The test-mode banner is logged on every call that finds the
		// mode enabled.
		boolean b = Boolean.parseBoolean(fakeIt);
		
		if (b) {
			logger.info("================================================================================");
			logger.info("=== TEST MODE ENABLED (" + PropertyOption.Prop.NOP + "=" + b + 
					"): no data will be sent to target ========");				
			logger.info("================================================================================");

		}
		return b;
	}
	
	/**
	 * Returns a formatted/output string representation of the active properties
	 * @return
	 */
	public final String logActiveProperties() {
		boolean verbose = false;
		return logActiveProperties(verbose);
	}
	
	/**
	 * Returns a formatted/output string representation of the active properties
	 * @return
	 */
	public final String logActiveProperties(boolean verbose) {
		Map<?,?> defaultProps = getDefaultProperties();
		Map<?,?> effectiveProps = getProperties();
		StringBuilder out = new StringBuilder();
		Formatter fmt = new Formatter(out);
		String HR = "# ===================================================================";
		Map<String, String> sorted_defaults = new TreeMap<String, String>();
		TreeMap[] sorted_props = new TreeMap[] {
				new TreeMap<String, String>(),
				new TreeMap<String, String>(),
				new TreeMap<String, String>(),
				new TreeMap<String, String>(),
		};
		
		if (verbose) {
			fmt.format("%n%s%n", HR);
			fmt.format("# Default properties (properties that have been overridden are noted): %n");
			fmt.format("%s%n", HR);
			for (Map.Entry entry: defaultProps.entrySet()) {
				String key = entry.getKey().toString();
				String val = entry.getValue().toString();
				// A default is marked as overridden only when the effective properties hold the
				// key with a different value.
				String comment = (effectiveProps.containsKey(key) && !val.equals(effectiveProps.get(key))) ? 
						" # overridden by: " + effectiveProps.get(key) : "";
				// The value is padded to 15 characters and the line is then trimmed, so an entry
				// without a comment has no trailing spaces. For example, "a=b" with an empty
				// comment trims back to "a=b".
				String str = String.format("%s=%-15s%10s", key, val, comment);
				sorted_defaults.put(key, str.trim());
			}
			for (Map.Entry entry: sorted_defaults.entrySet()) {
				fmt.format("%s%n", entry.getValue());
			}
		}
		fmt.format("%s%n", HR);
		fmt.format("# Property settings: %n");
		fmt.format("%s%n", HR);
		for (Map.Entry entry: effectiveProps.entrySet()) {
			String key = entry.getKey().toString();
			String val = entry.getValue().toString();
			String comment = (defaultProps.containsKey(key) && 
					!val.equals(defaultProps.get(key))) ? " # overrides default: " + 
							defaultProps.get(key) : "";
			String str = String.format("%s=%-15s%10s", key, val, comment);
			// Four groups, each sorted by key, are printed in this order: handler list keys,
			// gg.handler.* keys, other gg.* keys, then all others. The gg. test must stay after
			// the two handler tests or it would capture their keys.
			if (key.startsWith("gg.handlerlist")) {
				sorted_props[0].put(key, str.trim());
			} else if (key.startsWith("gg.handler.")) {
				sorted_props[1].put(key, str.trim());
			} else if (key.startsWith("gg.")) {
				sorted_props[2].put(key, str.trim());
			} else {
				sorted_props[3].put(key, str.trim());
			}
		}
		for (TreeMap<String, String> map: sorted_props) {
			for (Map.Entry e: map.entrySet()) {
				fmt.format("%s%n", e.getValue());
			}
			fmt.format("%n");
		}
		fmt.format("%s%n", HR);
		String ret = out.toString();
		return ret;
		
	}

	@Override
	public String toString() {
		return this.config.toString();
	}

	/**
	 * Only the constructor-argument candidate has a null key, which isDefault() relies on. A
	 * candidate counts as set only if its value is non-blank, so an empty environment variable is
	 * ignored.
	 */
	private static final class Tuple {
		final String key;
		final String value;
		final String desc;
		private static final int KEY = 0;
		private static final int VALUE = 1;
		private static final int DESC = 2;
		public Tuple(String[] p) {
			this(p[KEY], p[VALUE], p[DESC]);
		}
		public Tuple(String f, String d) {
			this(null, f, d);
		}
		public Tuple(String k, String f, String d) {
			this.key = k;
			this.value = f;
			this.desc = d;
		}
		public boolean isDefault() {
			return key == null;
		}
		public boolean isSet() {
			return value != null && value.trim().length() > 0;
		}
		@Override
		public String toString() {
			return (key != null ? key + "=" : "(default) ") +
					"'" + value + "' (" + desc + ")";
		}
	}

	// lazy instantiation
	private synchronized void inittMsgIdType() {
		// Resolved once; later changes to JMS_MESSAGE_ID are not seen.
		if (msgIdType == null) {
			String s = getProperty(PropertyOption.Prop.JMS_MESSAGE_ID);
			msgIdType = PropertyOption.MsgIdType.lookup(s);
			// For header and custom, the raw property value itself is kept as msgIdHeaderKey. For
			// every other type it stays null.
			if (msgIdType == PropertyOption.MsgIdType.header) {
				msgIdHeaderKey = s;
			} else if (msgIdType == PropertyOption.MsgIdType.custom) {
				msgIdHeaderKey = s;
                logger.info("Using custom message ID generator: " + msgIdHeaderKey);
			}
			logger.debug("initializing: " + PropertyOption.Prop.JMS_MESSAGE_ID
					+ ",  type=" + msgIdType + ", header=" + msgIdHeaderKey);
		}
	}
	
	@Override
	public PropertyOption.MsgIdType getMsgIdType() {
		inittMsgIdType();
		return msgIdType;
	}

	@Override
	public String getMsgIdHeaderKey() {
		inittMsgIdType();
		return msgIdHeaderKey;
	}

	@Override
	public long getMsgReceiveTimeout() {
		String s = getProperty(PropertyOption.Prop.JMS_MESSAGE_RECEIVE_TIMEOUT);
		// Units.TIME.ms is passed as the unit. The default table sets this property to 3000, noted
		// there as 3000 ms.
		long val = Convert.parseTime(s, Units.TIME.ms);
		return val;
	}

	
	public boolean fetchPropertiesAtStartup() {
		return fetchPropertiesAtStartup;
	}
	
	public void addPropertyChangeListener( PropertyChangeListener listener ) {
		config.addPropertyChangeListener(listener);
	}

	public void removePropertyChangeListener( PropertyChangeListener listener ) {
		config.removePropertyChangeListener(listener);
	}

	public void setPropertyRefresh(RequestPropertyUpdate updater) {
		logger.debug("setting PropertyRefresh: " + updater);
		this.updater = updater;
	}

	@Override
	public void refreshProperties() {
		if (logger.isDebugEnabled()) {
			logger.debug("Request to refresh properties: " + new Date());
		}
		// Without a registered updater, a refresh request does nothing beyond the debug log.
		if (updater == null) {
			logger.debug("property updater is unset; live property update is disabled");
		} else {
			updater.requestUpdate("request update");
		}
	}
	

	/**
	 * Date parser/formatter pair built from the date parser and date format options.
	 */
	static class DateFmt {

		/** ready to go after DateParser and DateFormatter are set in constructor */
		private final GGDateFormat dateFormatter;
		private final PropertyOption.DateParserOption parserOpt;
		private final PropertyOption.DateFormatOption formatOpt;
		private final boolean doReformat;
		
		public DateFmt(String parserOptStr, String formatOptStr) {
			logger.debug("Initializing the date parsing formatter");
			
			// temp setters
			Format format = null;
			Format parser = null;

			// The format option is resolved first because the effective parser option depends on
			// it.
			formatOpt = PropertyOption.DateFormatOption.getOption(formatOptStr);
			parserOpt = getDefaultDateParserOption(PropertyOption.DateParserOption.getOption(parserOptStr), formatOpt);
			
			// Parser choice. none gives no parser. custom instantiates the option string itself as
			// a class, which must be a Format. pattern uses the option string as the date pattern.
			// trail uses the trail date parser only when the format is standard or none.
			switch (parserOpt) {
			case none:
				parser = null;
				format = null;
				break;
			case custom:
				parser = (Format) Util.newInstance(parserOptStr);
				break;
			case pattern:
				parser = DateFormatAdapter.getInstance(parserOptStr);
				break;
			case trail:
				if (formatOpt == PropertyOption.DateFormatOption.standard || 
					formatOpt == PropertyOption.DateFormatOption.none) {
					parser = GGDateFormat.getInstanceTrailDateParser();
				} else {
					// Trail parser with a pattern or custom format: input is parsed with
					// DEFAULT_TRAIL_DATE_FORMAT_ORACLE rather than the trail parser.
					parser = DateFormatAdapter.getInstance(DEFAULT_TRAIL_DATE_FORMAT_ORACLE);
					
				}
				break;
			default:
				logger.warn("Unknown option for date parser: " + parserOpt +  ".");
				parser = null;
				break;
			}

			logger.debug("selected date parser: " + parser);
			
			// Formatter choice. custom and pattern again use the option string itself, as a class
			// name or as a FastDateFormat pattern. standard means DEFAULT_STANDARD_DATE_FORMAT
			// unless the parser is trail. The format value set in the parser switch is always
			// overwritten here.
			switch (formatOpt) {
			case none:
				format = null;
				break;
			case custom:
				format = (Format) Util.newInstance(formatOptStr);
				break;
			case pattern:
				format = FastDateFormat.getInstance(formatOptStr);
				break;
			case standard:
				// with the trail parser no separate formatter is used
				if (parserOpt == PropertyOption.DateParserOption.trail) {
					format = null;
				} else {
					format = FastDateFormat.getInstance(DEFAULT_STANDARD_DATE_FORMAT);
				}
				break;
			default :
				logger.warn("Unknown option for Date Formatter set in configuration file: " + formatOpt +  ".");
				format = null;
				break;
			}
			
			logger.debug("selected date formatter: " + format);
			
			dateFormatter = GGDateFormat.getInstance(parser, format);
			logger.debug("initialized date parser/formatter: " + dateFormatter);
			
			// This uses the options after defaulting, so reformatting is off only when both are
			// none. For example, parser none with format standard still reformats, through the
			// formatter alone.
			doReformat = !(parserOpt == PropertyOption.DateParserOption.none && formatOpt == PropertyOption.DateFormatOption.none);
		}
		
		
	  	/**
	  	 * Parser none is promoted to trail when the format option is anything other than none or
	  	 * standard. For example, parser none with a pattern format ends up as parser trail, and
	  	 * the switch above then parses with DEFAULT_TRAIL_DATE_FORMAT_ORACLE.
	  	 */
	  	private static PropertyOption.DateParserOption getDefaultDateParserOption(PropertyOption.DateParserOption default_OverridenByConfig, PropertyOption.DateFormatOption formatType) {
    		PropertyOption.DateParserOption tmpP = default_OverridenByConfig;
    		if (tmpP == PropertyOption.DateParserOption.none && 
    				formatType != PropertyOption.DateFormatOption.none && formatType != PropertyOption.DateFormatOption.standard) {
    				// reformatting requires a parser; use the trail parser
	    			tmpP = PropertyOption.DateParserOption.trail;
	    			logger.debug("Using formatter: "+ formatType + ", resetting parser from 'none'" + 
	    					", to basic parser '" + tmpP + "', " + "to support reformatting of dates. ");
	    	}
	    	return tmpP;
		}
		
		/**
		 * Whether or not dates are reformatted (a parser or a formatter is set).
		 * @return
		 */
		public boolean doReformat() {
			return doReformat;
		}
		
		/**
		 * Parses and reformats the given date string.
		 * @return the reformatted date
		 */
		protected String doReformatDate(String dateStr) {
			String retVal = dateFormatter.parseAndFormat(dateStr);
			return retVal;
		}
		
		@Override
		public String toString() {
			return "ReformatDate (" + doReformat + ") { " +
					"parserOpt=" + parserOpt + 
					", formatOpt=" + formatOpt +  
					", dateFormatter=" + dateFormatter +  
					" }";
		}
		
	}

}

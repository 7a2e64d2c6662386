package com.pelvofen.atg.messaging.util;

import com.pelvofen.atg.util.GGException;
import com.pelvofen.atg.util.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;
import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.json.Json;
import javax.json.stream.JsonParser;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A simple utility to send or receive one or more messages on a JMS destination.
 *
 * Enable using the following:
 *
 * <pre>
    public void main(String argv[]) {
        String[] args = { "-s", "-f", "myfile.txt", "-d", "jms/queue/QueueJMX", "-p", "msg.properties", "-n", "100" };
        JMSUtil s = new JMSUtil(args);
        s.run();
    }
 * </pre>
 */
public class JMSUtil implements Callable<Object> {

	private static final Logger logger = LoggerFactory.getLogger(JMSUtil.class);
	/**
	 * Read once at class load, so changing the log level later does not affect the guarded debug
	 * calls.
	 */
	private static final boolean isDebug = logger.isDebugEnabled();

    private static final String UNABLE_TO_CREATE_PRODUCER_1S =   "Unable to create message producer for destination='%s'";
    private static final String UNABLE_TO_CREATE_CF_1S_2S = "Unable to create connection (ConnectionFactory=\"%s\"): %s";

    /** Define if we are sending or receiving on the destination */
    public static enum Property {
    	PRODUCER, CONSUMER;

    	public boolean isProducer() {
    		return this == PRODUCER;
    	}

    	public boolean isConsumer() {
    		return this == CONSUMER;
    	}
    }

    public static final Property Consumer = Property.CONSUMER;
    public static final Property Producer = Property.PRODUCER;

	/** Default file to load for configuring the JMS connection */
    public static final String PROPERTIES_DEFAULT = "msg.properties";

    private boolean verbose = false;
	private int msgToProcess = 1;

	private static class Stats {
		public Stats() { }
		private int totalProcessed = 0;
		private int totalSent = 0;
		private int totalReceived = 0;
		public synchronized int getTotalProcessed() {
			return this.totalProcessed;
		}
		public synchronized int getTotalSent() {
			return this.totalSent;
		}
		public synchronized int getTotalReceived() {
			return this.totalReceived;
		}
		public synchronized void addTotalSent(int n) {
			// The processed count is always the sum of sent and received. Both are updated under
			// the same lock.
			this.totalSent += n;
			this.totalProcessed += n;
		}
		public synchronized void addTotalReceived(int n) {
			this.totalReceived += n;
			this.totalProcessed += n;
		}
	};

	private Stats stats = new Stats();

	// message body settings
    private String msgStr = null;
    private String msgFileName = null;
    private String charset = null;

    private Message msg = null;
    private MessageProducer sender = null;
    private MessageConsumer recvr = null;
    private Destination dest = null;
    private String destName = null;
    private String destNameDefault = "dynamicQueues/testQueue";
    private String connectionFactoryName = null;
    private String connectionFactoryNameDefault = "ConnectionFactory";

    private Session session;
    private Context jndiContext;
    private Connection connection = null;
    private ConnectionFactory connectionFactory;
    private PropertiesFile props;
    private Map<String, Object> jmsProperties = new TreeMap<String,Object>();
    private final HashMap<String, String> ctxProps = new HashMap<String, String>();

    private boolean initComplete = false;

    private ExecutorService pool;
    private int poolSize = 2;

    private long printInterval = 10L;

    // Time the application started at, and first message processed
    private long appStartTime_ns = System.nanoTime();
    private long firstMsgStartTime_ns = 0L;

	/**
	 * Its placeholders match the format test in init(), so the default body is numbered per
	 * message.
	 */
	private static final String DEFAULT_MSG = "Test message #%d of #%d, sent: %s";
	public static final String EOL = System.getProperty("line.separator");

	// Should the message be formated using the %d,%s format?
	private boolean fmtMsg = false;

    private MsgPrinter printer = new MsgPrinter();

    /** Indicate if we're sending or receiving messages */
    private Property direction;

	/** Usage message, logged when the help option is given. */
    private static final String USAGE_MSG =
    	    " Usage: java " + JMSUtil.class.getName()
            + " [-f file] [-n num] [-m 'message body'] [-p {"+PROPERTIES_DEFAULT+"}]"
            + EOL
            + "   Send/receive JMS messages, using properties to set JMS/JNDI configuration."
            + EOL
            + "   Define the message body as a property, in a file, or command line option."
            + EOL
            + "   Options: " + EOL
            + "     -s                -  send messages."
            + EOL
            + "     -r                -  receive messages."
            + EOL
            + "     -n num            -  send the message 'num' times (default=1)."
            + EOL
            + "     -f file           -  use the file contents as the message body."
            + EOL
            + "     -m 'message body' -  give the message to send as a command line argument."
            + EOL
            + "     -p properties_file  -  properties file (default='"+PROPERTIES_DEFAULT+"')"
            + EOL
            + "     -v                -  verbose; print out message before it is sent"
            + EOL
            + "     -h                -  print a help message and exit."
            ;

	/** Default constructor, does nothing */
    public JMSUtil() {
    	this(new String[] {});
    }

	/** Create object and set the direction */
    public JMSUtil(Property opt) {
    	this(new String[] {});
    	this.direction = opt;
    }

    /**
     * Construct a new object that will process the parameters passed as command line arguments.
     *
     * @param args command line parameters
     *
     */
    public JMSUtil(String[] args) {
        // A value option at the end of args makes args[++arg] throw
        // ArrayIndexOutOfBoundsException. That is handled by the RuntimeException branch below.
        int arg = 0; // using as loop iterator and value passed to methods
        try {
            for (arg = 0; arg < args.length; arg++) {
                String opt = args[arg];

                // second char is option name, return * if the argument is not an option
                char opt_c = (opt.length() >= 2) && (opt.charAt(0) == '-') ? opt.charAt(1) : '*';

                // Only the second character selects the option, so "-send" acts as "-s". A lone
                // "-" or a non-option word reaches the default branch and is rejected.
                switch(opt_c) {
                case 'd':
                    // use the next param as destination name if given
                    destName = args[++arg];
                	break;
                case 'f':
                    // use the next param as a file to be used as the message input
                    msgFileName = args[++arg];
                	logger.info("Reading message body from file: {}", msgFileName);
                    // The file is read at parse time. '-f' after '-m' is ignored, while '-m' after
                    // '-f' replaces the file contents with a warning.
                    if (msgStr == null) {
                        msgStr = readFileAsString(msgFileName);
                    } else {
                    	logger.warn("message already set; ignoring option to use file: {}", msgFileName);
                    }
                	break;
                case 'h':
                	// write out the usage message, and stop
                	logger.info(USAGE_MSG);
                	// Throwing is how '-h' stops construction, so no object is returned.
                	throw new RuntimeException("Usage message printed; exiting...");
                case 'm':
                    // use the next param as the string to send
                    if (msgStr != null)
                        logger.warn("overriding existing message.");
                    msgStr = args[++arg];
                	break;
                // After '-n', printInterval is 10 raised to (digits of the count - 2), but never
                // below 10. So 100 gives 10, 12345 gives 1000, and 1 or 0 give 10. This keeps
                // progress logging to roughly a hundred lines at most.
                case 'n':
                    // use the next param as the number of messages to process
                    msgToProcess = Integer.valueOf(args[++arg]);
                    // set the number of messages we expect to see
                    printInterval = (long)Math.pow(10.0D, Math.max(1,(new BigDecimal(msgToProcess).precision() - 2)));
                    break;
                case 'r':
                    // switch indicating we are receiving messages
                	direction = Consumer;
                	break;
                case 's':
                    // switch indicating we are sending messages
                	direction = Producer;
                	break;
                case 'p':
                    // use the next param as a property filename
                    String fname = args[++arg];
                	logger.info("Using properties file: {} (default: {})", fname, PROPERTIES_DEFAULT);
                	props = new PropertiesFile(fname);
                	break;
                case 'v':
                    // set the verbosity setting
                    verbose = true;
                	break;
                default:
                	logger.error("Unexpected argument: '{}'", opt);
                	throw new IllegalArgumentException("Unexpected argument: '"+opt+"'");

                }

            }
        } catch(RuntimeException ex) {
        	// Log that something went wrong, close the channel, and re-throw any runtime exception we find (e.g. NullPointerException, ArrayIndexOutOfBoundsException)
        	logger.warn(ex.getMessage());
        	// No connection exists yet during option parsing. close() is a no-op here and runs
        	// only for symmetry with init().
        	close();
        	throw ex;
        } catch(IOException ex) {
        	// Log that something went wrong, close the channel, and re-throw an exception encapsulating an I/O problem
        	logger.warn(ex.getMessage());
        	close();
        	throw new GGException("Unable to initialize JMS utility: "+ex.getMessage(),ex);
        }
    }

    /**
     * Initialize the JMS context, creating references to the JNDI context,
     * connection, session, destination, and the consumer or producer.
     * This method may be invoked more than once, and will only initialize
     * once.
     *
     * @return JMSUtil the current object, which will be ready for use
     * @throws GGException in the event of any checked exception during initialization
     */
    public JMSUtil init() {

    	// only initialize once
    	if (initComplete)
    		return this;

        try {
        	//
        	// Build the properties object to pass in to the InitialContext() constructor
        	// by starting with the default property file, then set those properties
        	// required for setting up the context, which includes the URL to the JMS server,
        	// and the Factory string to use.

	        if (props == null) {
	        	logger.info("Looking for default properties file: {}", PROPERTIES_DEFAULT);
	        	// Create a properties object (for connecting to JMS), if one wasn't set in the command line.
	        	props = new PropertiesFile(PROPERTIES_DEFAULT,false);
	        }

	        // Set the context properties we need to connect from the local variables.
            for (Entry<String, String> newEntry : getCtxProperties().entrySet()) {
            	// Context properties given through setCtxProperty replace same-named entries from
            	// the file. The properties object is changed in place.
            	String key = newEntry.getKey();
            	String value = newEntry.getValue();
            	String infoMsg = " => setting property: "+key+"="+value;
            	if (props.contains(key))
            		infoMsg += " (was: "+props.getProperty(key, "(unset)")+")";
            	props.setProperty(key, value);
            	if (isDebug)
            		logger.debug("{} => verify: {}={}",infoMsg,key,props.getProperty(key));
            }

            // reset the message for this context; test message is default message
            msgStr = select(msgStr, props.getProperty("gg.jms.msg"), readFileAsString(props.getProperty("gg.jms.msg.file")), DEFAULT_MSG );
            // The message was chosen just above in this order: a setter or command-line value,
            // then the "gg.jms.msg" property, then the file named by "gg.jms.msg.file", then
            // DEFAULT_MSG. The file is read even when an earlier value wins, so a failure reading
            // it aborts init. Below, the body counts as formatted only if it holds %d, %d and %s
            // in that order. It is then filled with the message index, the total and the current
            // date. Because '.' does not match line terminators, a body with a newline is always
            // sent unchanged, and that includes every body read from a file.
            fmtMsg = msgStr.matches(".*%d.*%d.*%s.*");
            if (isDebug)
            	logger.debug("Message {}: [{}]", (fmtMsg ? "(formatted)" : "(constant)"), msgStr);

            // Set the context variables we'll need each time we send a message
            connectionFactoryName = select(connectionFactoryName, props.getProperty("gg.jms.connectionFactory", connectionFactoryName), connectionFactoryNameDefault);
            destName = select(destName, props.getProperty("gg.jms.destination", destName), destNameDefault);

            if (isDebug) {
            	logger.debug("Using message body: [{}...]", msgStr.substring(0, Math.min(msgStr.length(), 40)));
            }

	        // Set up the initial naming context to allow the JMS resources to be located
        	jndiContext = getInitialContext();

        	// Create the JMS resources we will need
            if (direction == null)
            	throw new UnsupportedOperationException("Specify 'producer' or 'consumer' before configuring JMS.");
        	// The direction was checked just above, so no connection is opened without it. The
        	// order matters: the session needs the connection, and the consumer or producer needs
        	// both the session and the destination.
        	createConnection();
        	createSession();
        	lookupDestination();
        	if (direction.isConsumer())
        		createConsumer();
        	if (direction.isProducer())
        		createProducer();

        	// Set only after every step succeeds, so a failed init runs again on the next call.
        	initComplete = true;
        } catch(RuntimeException ex) {
        	// Log that something went wrong, close the channel, and re-throw any runtime exception we find (e.g. NullPointerException, ArrayIndexOutOfBoundsException)
        	logger.error(ex.getMessage(), ex);
        	close();
        	throw ex;
        } catch(Exception ex) {
        	// Log that something went wrong, close the channel, and re-throw an exception encapsulating the problem
        	logger.error(ex.getMessage(), ex);
        	close();
        	throw new GGException("Unable to initialize JMS utility: "+ex.getMessage(),ex);
        } finally {
        	logger.debug("Initialization complete: {}",initComplete);
        }

        return this;
    }



	/**
	 * Performs the JNDI lookup for the target destination name, creating a {@link Destination} reference to it.
	 * @return reference to {@code this} updated object
	 * @throws RuntimeException if there is any problem looking up the destination name
	 */
	public JMSUtil lookupDestination() {
		// bail out early if there is already a destination defined
		if (dest != null)
			return this;

		// The destination is looked up once. A later setDestination does not change it. Requires
		// jndiContext, so init() or an equivalent setup must run first.
		try {
	        // Set up the target destination for the message (by looking up the target destination name)
        	dest = (Destination)jndiContext.lookup(destName);
		} catch (NamingException ex) {
			// Wrapped as unchecked so callers such as init() need no NamingException handling.
			throw new RuntimeException("Unable to lookup JMS destination \""+destName+"\": "+ex.getMessage(), ex);
		} finally {
			logger.debug("JMS destination lookup: \"{}\" => {}", destName, dest);
		}

		return this;
	}

    /**
     * Return the first non-null string value passed, or null if all values are null.
     * @param opts array of strings
     * @return the first non-null string, or null if none are non-null
     */
    private String select(String... opts) {
        for (String s : opts) {
            if (s != null)
                return s;
        }
        return null;
    }

    /**
     * Create the connection using the configured connection factory name.
     */
    public JMSUtil createConnection () {
    	return createConnection(connectionFactoryName);
    }

    /**
     * Assuming the Naming Context has been created, connect to the given connection factory name.
     *
     * @param cfName JNDI name of the connection factory
     */
    public JMSUtil createConnection(String cfName) {

        try {
            // Create the connection factory
        	logger.info("Create connection, given factory name: \"{}\", context: ", cfName, jndiContext);
            // There is no guard against an existing connection. Each call replaces the factory and
            // the connection.
            connectionFactory = (ConnectionFactory)jndiContext.lookup(cfName);

            // Create a JMS connection
            connection = connectionFactory.createConnection();
            return this;

        } catch (javax.naming.NamingException ex) {
            String errMsg = "Unable to create connection (ConnectionFactory=\"%s\"): %s";
	    	String err = String.format(errMsg, cfName, ex.getMessage());
	        logger.warn(err, ex);
	        // Closes whatever connection is current before rethrowing as unchecked.
	        close();
	        throw new RuntimeException(err, ex);
        } catch (javax.jms.JMSException ex) {
            String errMsg = "Unable to create connection (ConnectionFactory=\"%s\"): %s";
	    	String err = String.format(errMsg, cfName, ex.getMessage());
	        logger.warn(err, ex);
	        close();
	        throw new RuntimeException(err, ex);
        }

    }

    /**
     * Create a new session from the previously created connection.
     */
    public JMSUtil createSession() {
    	return(createSession(Session.AUTO_ACKNOWLEDGE));
    }

    /**
     * Create a new session from the previously created connection.
     */
	public JMSUtil createSession(int sessionAckMode) {
		// Create a session only if we don't already have one.
		if (session != null) {
			return this;
		}

		// The session is non-transacted, so sends are not grouped and the acknowledge mode
		// applies. The default AUTO_ACKNOWLEDGE acknowledges each message as receive() returns.
		try {
			// Create session
			session = connection.createSession(false,sessionAckMode);

		} catch (JMSException ex) {
			throw new RuntimeException("Unable to create JMS session: " + ex.getMessage(), ex);
		} finally {
			logger.debug("Created JMS session: {}",session);
		}

		return this;
	}

	public JMSUtil createConsumer() {
		// Only create one consumer
		if (recvr != null)
			return this;

		try {
			// Create consumer and set the direction of usage for the object
			setConsumer();
			recvr = session.createConsumer(dest);
			// A JMS connection delivers nothing to consumers until it is started. The producer
			// path never calls start(), because sending works on a stopped connection.
			connection.start();
		} catch(JMSException ex) {
			logger.warn(ex.getMessage());
			throw new RuntimeException("Unable to create consumer for destination=\"" + dest + "\"",ex);
		}

		return this;
	}

	public JMSUtil createProducer() {
		// Only create one producer
		if (sender != null)
			return this;

		try {
			// Create producer and set the direction of usage for the object
			setProducer();
			sender = session.createProducer(dest);
			// One TextMessage is created per producer and reused for every send. call() only
			// replaces its text.
			msg = session.createTextMessage();
			// Properties are copied onto the message only here, so setProperties or
			// setPropertiesFromJson after the producer exists have no effect on what is sent.
			applyJMSProperties(msg, jmsProperties);
		} catch(JMSException ex) {
			logger.warn(ex.getMessage());
			String err = String.format(UNABLE_TO_CREATE_PRODUCER_1S, dest);
			throw new RuntimeException(err, ex);
		}

		return this;
	}


	public JMSUtil createMessage() {
		return createProducer();
	}

     /**
     * Get the intial JNDI context, using properties from file. The <em>props</em> object
     * must not be null before calling this method.
     *
     * @return Context representing the JNDI context
     * @throws NamingException in the case the context cannot be created
     */
	private InitialContext getInitialContext() throws NamingException {
		// Create the context using the base properties from the file

        if (isDebug) logger.debug("=========== Default properties for context:\n{}",printContext(props));
        InitialContext ic = new InitialContext(props.getProperties());
        if (isDebug) logger.debug("=========== JNDI Context:\n{}",printContext(ic));

        return ic;
	}

	/**
	 * Print the context object to string
	 * @param ctx PropertiesFile object to iterate over and printout
	 * @return string contain the values of the context
	 */
	private String printContext(PropertiesFile ctx) {
		return printContext(ctx.getProperties());
	}

	/**
	 * Print the context object to string
	 * @param ctx the Context object to iterate over and printout
	 * @return string contain the values of the context
	 */
	public String printContext(Context ctx) {
		String ret = "";
		try {
			Hashtable<?, ?> e = ctx.getEnvironment();
			for (Entry<?,?> val : e.entrySet())
				ret += "  => entry: "+val.getKey()+"="+val.getValue() + "\n";
		} catch (NamingException ex) {
			logger.error("Unable to printout context: "+ex.getMessage(),ex);
		}
		return ret;
	}
	public String printContext(Properties ctx) {
		String ret = "";
		for (Entry<?,?> val : ctx.entrySet())
			ret += "  => entry: "+val.getKey()+"="+val.getValue() + "\n";
		return ret;
	}

	public JMSUtil setCtxProperty(String key, String val) {
		logger.debug("Setting new context property: key=\"{}\", value=\"{}\"", key, val);
		// Applied to the properties only during init(). Setting a key after init has no effect,
		// and the last value for a key wins.
		this.ctxProps.put(key, val);
		return this;
	}

	private HashMap<String, String> getCtxProperties() {
		return ctxProps;
	}

	/** Sets the JNDI factory initial class property name */
	public JMSUtil setNamingFactoryInitial(String val) {
		logger.debug("Setting {}, value=\"{}\"", "java.naming.factory.initial", val);
		setCtxProperty("java.naming.factory.initial",val);
		return this;
	}

	/** Sets the JNDI provider URL property */
	public JMSUtil setNamingProviderUrl(String val) {
		logger.debug("Setting {}, value=\"{}\"", "java.naming.provider.url", val);
		setCtxProperty("java.naming.provider.url",val);
		return this;
	}

	/** Use the file contents as the JMS message */
	public JMSUtil setFile(String fName) throws IOException {
		// Unlike '-f', this always replaces any message already set. Read errors propagate to the
		// caller.
		File tmpf = new File(fName);
		this.msgFileName = fName;
		logger.debug("Resolving file path: {}", tmpf.getAbsolutePath());
		// Read the message in from the file
		this.msgStr = readFileAsString(msgFileName);
		return this;
	}

	/** The message body to set */
	public JMSUtil setMessage(String message) {
		this.msgStr = message;
		return this;
	}

	/** Set the JNDI destination name to send/receive messages on */
	public JMSUtil setDestination(String destinationName) {
		this.destName = destinationName;
		return this;
	}


	/** Set the name of the connection factory to use */
	public JMSUtil setConnectionFactory(String cf) {
		this.connectionFactoryName = cf;
		return this;
	}

	/** Set the character set used when loading the properties file */
	public JMSUtil setCharset(String cs) {
		// Only affects a later setPropertiesFile call.
		this.charset = cs;
		return this;
	}

	/**
	 * Set the number of worker threads to process messages with
	 * @param sz size of the thread pool to create
	 * @return reference to the updated object
	 */
	public JMSUtil setPoolSize(int sz) {
		this.poolSize = sz;
		return this;
	}

	/**
	 * Set the verbosity of the consumer or producer
	 * @param b TRUE to print every line we read or write in full, FALSE to turn this feature off
	 */
	public JMSUtil setVerbose(boolean b) {
		this.verbose = b;
		return this;
	}

	/** Set the number of messages to process */
	public JMSUtil setNumber(int num) {
		// The progress interval follows the same rule as '-n': 100 gives 10, 12345 gives 1000, and
		// anything under 1000 gives 10.
		this.msgToProcess = num;
		// set the number of messages we expect to see
		this.printInterval = (long)Math.pow(10.0D, Math.max(1,(new BigDecimal(msgToProcess).precision() - 2)));
		return this;
	}

	/** Return the number of messages sent or received  */
	public synchronized int getTotalProcessed() {
		return this.stats.getTotalProcessed();
	}

	/** Return the number of messages sent */
	public synchronized int getTotalSent() {
		return this.stats.getTotalSent();
	}

	/** Return the number of messages received  */
	public synchronized int getTotalReceived() {
		return this.stats.getTotalReceived();
	}


	/**
	 * Parse the JSON object and use the key/values to set JMS properties on the message we send.
	 * @param jsonData JSON object holding the key/value pairs to include when sending the message
	 * @return reference to self
	 */
	public JMSUtil setPropertiesFromJson(String jsonData) {
		logger.debug("set JMS properties from JSON: {}", jsonData);
		return setProperties(convertJsonToMap(jsonData));
	}

	/**
	 * Set the properties to use as key/value pairs when sending the JMS message
	 * @param p Map of the key/value pairs to include when sending the message
	 * @return reference to self
	 */
	public JMSUtil setProperties(Map<String,Object> p) {
		// add to the list of existing properties
		this.jmsProperties.putAll(p);
		return this;
	}

	/** Add the given properties to the JMS message as string properties */
	private static void applyJMSProperties(Message m, Map<String,Object> map) throws JMSException {
		logger.debug("Set JMS properties using map (msg={})=> {}", m, map);
		for (Entry<String, Object> val : map.entrySet()) {
			String k = val.getKey();
			Object v = val.getValue();
			// Every value is sent as a string property via toString(). A null value is sent as the
			// text "[null]".
			m.setStringProperty(k, (v==null ? "[null]" : v.toString()));
		}
	}

	/**
	 * Load the properties from a file
	 * @param fName name of the properties file to load
	 * @return updated reference to properties file information
	 */
	public JMSUtil setPropertiesFile(String fName) throws FileNotFoundException, IOException {
		logger.debug("Using properties file: {} (default: {})",fName, PROPERTIES_DEFAULT);
		if (props != null)
			logger.warn("ignoring existing properties file");
		// Replaces any properties loaded earlier, including those from '-p', and uses the charset
		// set before this call.
		props = new PropertiesFile(fName, this.charset);
		return this;
	}

	/**
	 * Resolve the file name, and return it as a buffered reader. This can be used
	 * like either of these cases:
	 * <ol>
	 * <li> To simply get the reader,  returning it to the caller and letting them handle iterating on it and closing it
	 * <li> Use the convenience method readFileAsString
	 * </ol>
	 *
	 * @param fName File to resolve using the file name given
	 * @param chrSet character set (currently unused)
	 * @return BufferedReader wrapping the file, caller should close this; null if the file name is null
	 * @throws IOException in the case of File or I/O errors
	 */
	private static BufferedReader loadFile(String fName, String chrSet) throws IOException, FileNotFoundException {
		// A null name yields null, which lets select() fall through to the next choice.
		if (fName == null)
			return null;

		File file = Util.loadFileResource(fName, true);
		logger.info("Reading file: {}",file.getAbsolutePath());
    	// FileReader decodes with the platform default encoding. chrSet is not applied.
    	BufferedReader in = new BufferedReader(new FileReader(file));
    	return in;
    }

	/**
	 * Load the character data from the file, without specifying a character set
	 */
	private static BufferedReader loadFile(String fName) throws IOException, FileNotFoundException {
		return loadFile(fName, null);
	}

	/**
	 * Read the contents of the file into a string for returning. The actual content is not parsed in any way, it is
	 * just converted to a string.
	 *
	 * @param fName the name of the file to read and attempt to return as a string, or NULL which results in a NULL return value
	 * @return the contents of the file, or NULL if the file name is NULL
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	private String readFileAsString(String fName) throws IOException, FileNotFoundException {
        BufferedReader in = loadFile(fName);
        if (in == null)
        	return null;
        logger.debug("Reading file, converting to string: \"{}\"", fName);
        try {
            StringBuilder buf = new StringBuilder(200);
            // Every line gets "\n" whatever its original terminator, so CRLF becomes LF and a
            // non-empty file always ends with a newline. An empty file yields "", not null, and ""
            // still wins in select().
            for (String s = in.readLine(); s != null; s = in.readLine()) {
            	buf.append(s).append("\n");
            }
            return buf.toString();
        } finally {
            in.close();
        }
	}

    /**
     * Close the connections to the queue
     */
    private void close() {
        try {
            if (connection != null) {
                connection.close();
            }
        } catch (JMSException e) {
        	logger.warn("[Ignoring] Exception: " + e.toString(),e);
        } finally {
        	// Cleared even if close() failed, so a repeated close() does nothing. Closing a JMS
        	// connection also closes its sessions, producers and consumers.
        	connection = null;
        	session = null;
        	sender = null;
        	recvr = null;
        	initComplete = false;
        }
    }

    /**
     * Log the milli-second and second elapsed time since start_ns
     *
     * @param start_ns start time to measure from until now
     */
    private long logElapsedTime(long start_ns, String output_msg) {
    	long duration_ns = System.nanoTime() - start_ns;
    	long sec = TimeUnit.NANOSECONDS.toSeconds(duration_ns);
    	long ms = TimeUnit.NANOSECONDS.toMillis(duration_ns);
    	logger.info("Elapsed time {}: {} seconds ( == {} ms)",new Object[]{output_msg,sec,ms});
    	// Returns at least 1 so the result can be used as a divisor. A run of 0.4 s reports 1
    	// second.
    	return sec==0 ? 1 : sec;
    }

    /**
     * Prints every message in verbose mode. Otherwise it prints the first ten, the last one and
     * every printInterval-th one. printInterval is at least 10, so the modulo never divides by
     * zero.
     */
    private boolean shouldPrint(int i) {
    	return this.verbose || i <= 10 || i==this.msgToProcess || i%this.printInterval == 0;
    }

	/**
	 * Convert a JSON string as key/value pairs into a map.
	 * @param jsonData JSON to process
	 */
	private Map<String,Object> convertJsonToMap(String jsonData) {
		TreeMap<String,Object> map = new TreeMap<String,Object>();
		JsonParser parser = Json.createParser(new StringReader(jsonData));
		String key = null;

		while(parser.hasNext()) {
			JsonParser.Event event = parser.next();

			switch(event) {
                case START_ARRAY:
                case END_ARRAY:
                case START_OBJECT:
                case END_OBJECT:
                case VALUE_FALSE:
                case VALUE_NULL:
                case VALUE_TRUE:
                	if (isDebug) {
                		logger.debug("Parse json (ignore): event="+event.toString());
                	}
                	break;
                // Keys are never cleared, so a value inside an array is stored under the last key
                // seen. Nested objects are flattened into one map, and a later duplicate key
                // replaces the earlier value.
                case KEY_NAME:
                	key = parser.getString();
                    if (isDebug) {
                    	logger.debug("event=["+event.toString()+"] key=["+key+"]");
                    }
                    break;
                // Only string and number values are kept, both stored as their JSON text:
                // {"a":"x","b":1.50,"c":true} gives {a=x, b=1.50}. Booleans and nulls are dropped.
                case VALUE_STRING:
                case VALUE_NUMBER:
                	// Get the value and put it in the list
                    String value = parser.getString();
                    if (isDebug) {
                    	logger.debug("  event=["+event.toString()+"] value=["+value+"]");
                	}
                    // A value seen before any key, such as a top-level array of strings, is
                    // rejected.
                    if (key==null) {
                    	throw new IllegalArgumentException("Expecting key for value: key=["+key+"], value=["+value+"]");
                    }
                	// Store the key/value pair just read from the string
                	map.put(key,value);
                    break;
                default:
                	if (isDebug) {
                    	logger.debug("  event=[(unknown)"+event.toString()+"]");
                	}
                	break;
            }
		}

		return map;
	}

	/**
	 * Receive or send a message, until we have processed msgToProcess messages.
	 */
	@Override
	public Object call() throws JMSException {
		long elapsedSecs = 0L;
		// Reset here, so "from startup" measures from the start of this call rather than from
		// construction.
		this.appStartTime_ns = System.nanoTime();

		try {
			firstMsgStartTime_ns = System.nanoTime();
			for (int i = 1; i <= msgToProcess; i++) {

				// receive() has no timeout and blocks until a message arrives or the consumer is
				// closed.
				if (direction.isConsumer()) {
					// block waiting for a message
					msg = recvr.receive();
					stats.addTotalReceived(1);
					if (shouldPrint(i))
						printer.printMessage(msg, i, verbose);
				}
				if (direction.isProducer()) {
					// The formatted text is built per message from the same template, so index and
					// date differ between sends.
					String m = (fmtMsg ? String.format(msgStr, i, msgToProcess, new Date()) : msgStr);
					((TextMessage) msg).setText(m);

					// printout the message being sent if verbose
					if (shouldPrint(i))
						logger.info("Sending message [" + i + (!verbose ? "]" : "] => " + m));

					sender.send(msg);
					stats.addTotalSent(1);
				}
			}
		} catch (JMSException e) {
			logger.error("JMS exception: " + e.toString(), e);
			throw e;
		} finally {
			// close the connection
			close();

            // The connection is already closed at this point, whether the loop finished or failed.
            elapsedSecs = logElapsedTime(appStartTime_ns,"from startup");
            if (firstMsgStartTime_ns > 0)
            	elapsedSecs = logElapsedTime(firstMsgStartTime_ns,"from first message");

    		// The rate uses the requested count, not the stats, and integer division: 100 messages
    		// in 3 s logs 33 msg/sec.
    		logger.info("Processed {} msg in {} seconds => {}msg/sec",new Object[]{msgToProcess,elapsedSecs,(msgToProcess/elapsedSecs)});
		}

		return elapsedSecs;

    }

	/**
	 * Used to allow method chaining. An instance of the JMSUtil object that enable
	 * chaining of commands states, like in the following example:
	 *
	 * <pre>
	 * int sentCnt = JMSUtil.newProducer()
	 *     .setMessage("Hello, world!")
	 *     .setNumber(10)
	 *     .send()
	 *     .getTotalSent();
	 * </pre>
	 *
	 * @return new object of type {@link JMSUtil} that can process
	 *      command statements
	 */
	public static JMSUtil create() {
		return new JMSUtil();
	}

	/**
	 * Create a new object with the given direction.
	 *
	 * @param opt producer or consumer
	 *
	 */
	public static JMSUtil create(Property opt) {
		return new JMSUtil(opt);
	}

	/** Create a new instance of a JMS producer */
	public static JMSUtil newProducer() {
		return create(Producer);
	}

	/** Create a new instance of JMS consumer */
	public static JMSUtil newConsumer() {
		return create(Consumer);
	}

	/** Set the context producer/consumer object, returning a reference to the updated object to allow chained commands */
	public JMSUtil setMsgContext(Property m) {
		this.direction = m;
		return this;
	}

	/** Switch to a producer, perhaps later configured to handle sending messages */
	public JMSUtil setProducer() {
		this.direction = Producer;
		return this;
	}

	/** Switch to a consumer, perhaps later configured to handle receiving messages */
	public JMSUtil setConsumer() {
		this.direction = Consumer;
		return this;
	}

	/** Set the message body and send it */
	public JMSUtil send(String m) {
		// The body is read by call() at send time, but whether it is formatted was fixed during
		// init(), so a body set after init keeps that earlier decision.
		return this.setMessage(m).send();
	}

	/**
	 * Send messages, defaulting to a producer if no direction is set yet.
	 * Fails if the direction is currently set to consumer.
	 */
	public JMSUtil send() {
		// The direction must be settled before init(), because init() creates either a consumer or
		// a producer from it.
		if (direction == null ) {
			direction = Producer;
		} else if (direction.isProducer()) {
			// fine, continue
		} else {
			throw new IllegalArgumentException("Must select 'producer' to send messages, and 'consumer' to receive messages.");
		}
		return run();
	}

	/**
	 * Receive messages, defaulting to a consumer if no direction is set yet.
	 * Fails if the direction is currently set to producer.
	 *
	 * @see #setNumber(int)
	 * @see #run()
	 */
	public JMSUtil receive() {
		// Same rule as send(), mirrored for consumers.
		if (direction==null) {
			direction = Consumer;
		} else if (direction.isConsumer()) {
			// fine, continue
		} else {
			throw new IllegalArgumentException("Must select 'producer' to send messages, and 'consumer' to receive messages.");
		}
		return run();
	}

	/**
	 * Initialize (if needed) and then call this object, performing its {@link Callable} operation.
	 * @return reference to this object
	 */
	public JMSUtil run() {
        Exception e = null;
        String errMsg = null;

        try {

           	// Initialize all of the JMS resources we need
            init();

            Callable<Object> c = this;
            // Only this one task is submitted, so at most one worker runs whatever poolSize is.
            pool = Executors.newFixedThreadPool(poolSize);
            Future<Object> result = pool.submit(c);
            // Waits at most 60 seconds. A consumer blocked in receive() or a long send run ends
            // here as a TimeoutException; the finally block then stops the task.
            Object res = result.get(60, TimeUnit.SECONDS);
            if (result.isDone()) {
            	logger.info("Job complete:"+c+"[object: "+res+"]");
            } else {
            	logger.warn("Job is NOT complete:"+c+"[object: "+res+"]");
            }


        } catch (InterruptedException ex) {
            errMsg = "Interrupted while processing: " + ex.getMessage();
            e = ex;
        } catch (ExecutionException ex) {
            errMsg = "Exception during execution: " + ex.getMessage();
            e = ex;
        } catch (TimeoutException ex) {
            errMsg = "Timeout during execution: " + ex.getMessage();
            e = ex;
        } finally {
            if (pool != null) pool.shutdownNow();
            // Checked failures are rethrown as GGException. A JMSException from call() arrives
            // wrapped in ExecutionException. Runtime exceptions from init() propagate directly.
            if (e != null) {
                logger.error(errMsg,e);
                throw new GGException(errMsg,e);
            }
        }
        return this;
	}

	/** Return a synchronously updated toString() representation of the object */
	@Override
	public synchronized String toString() {
		int r = getTotalReceived();
		int s = getTotalSent();
		int p = getTotalProcessed();
		return "JMS "+direction+": received="+r+"/sent="+s+"/total="+p;
	}

	/**
	 * Implemented to allow running the class as a JMS sender or receiver of messages, from the command line
	 *
     * @param args command line parameters
	 */
	public static void main(String[] args) {
        JMSUtil s = new JMSUtil(args);
        s.run();
	}





}

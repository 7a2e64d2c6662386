package com.pelvofen.atg.datasource.conf;

import com.pelvofen.atg.datasource.MsgIdFactory;
import com.pelvofen.atg.datasource.TokenStore;
import com.pelvofen.atg.datasource.TokenStoreFactory;
import com.pelvofen.atg.messaging.id.JmsMsgIdFactory;
import com.pelvofen.atg.util.ConfigException;
import com.pelvofen.atg.util.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.jms.DeliveryMode;
import javax.jms.Message;
import javax.jms.Session;

/**
 * The properties of the data source configuration (their keys and valid values), and the
 * enumerated options that some of these properties take.
 */
public final class PropertyOption {

	private PropertyOption() {
	}

	/**
	 * Known properties. A key holding "%s" (the handler key) is filled with a handler name;
	 * properties without options take any value.
	 */
	public enum Prop {
		SOURCE("gg.source", names(DsSource.Sources.values())),
		GG_HOME("gg.home"),
		DIRDAT("gg.dirdat"),
		DIRDEF("gg.dirdef"),
		DIRPRM("gg.dirprm"),
		CLASSPATH("gg.classpath"),
		SOURCEDEFS("gg.sourcedefs"),
		TRAIL_PREFIX("gg.trail.prefix"),
		INFILE("gg.infile"),
		OUTFILE("gg.outfile"),
		TARGET_FORMAT("gg.format"),
		VELOCITY_PROPERTIES("gg.velocity.properties"),
		METADATA_SRC("gg.metadata.source", names(MetaDataSrc.values())),
		REPORT_FORMAT("gg.report.format"),
		REPORT_SCHEDULE("gg.report.time"),
		DATE_FORMAT("gg.date.format"),
		DATE_PARSER("gg.date.parser"),
		BROKEN_TRAIL("gg.brokentrail", names(BrokenTrailOption.values())),
		SYNCPOINT_TIMER_IMPL("gg.syncpoint.timer.impl", names(SyncPointTimerOption.values())),
		SYNCPOINT_TIMER("gg.syncpoint.timer"),
		SYNCPOINT_OP_COUNT("gg.syncpoint.opcount"),
		CHECKPOINT_MODE("gg.checkpoint.mode", names(CheckPointOption.values())),
		UE_DISABLE_CHECKPOINT_FILE("gg.checkpoint.disable", names(BooleanOption.values())),
		TOKEN_STORE_IMPL("gg.tokenstore", names(TokenStoreImpl.values())),
		RETRY_EXCEPTION_POLICY("gg.retry.policy"),
		AUTO_COMMIT("gg.autocommit", names(BooleanOption.values())),
		BUFFER_OPS("gg.bufferops"),
		NOP("gg.nop", names(BooleanOption.values())),
		PROPERTY_UPDATE_MAX_BUFFER("gg.property.update.maxbuffer"),
		PROPERTY_UPDATES_APPLY_INTERVAL("gg.property.update.apply", names(ApplyPropertyUpdates.values())),
		PROPERTY_UPDATES_AT_STARTUP("gg.property.update.startup", names(BooleanOption.values())),
		HANDLER_LIST("gg.handlerlist"),
		HANDLER("gg.handler.%s", names(DsHandler.Handler.values())),
		JDBC_URL("gg.jdbc.url"),
		JDBC_USER("gg.jdbc.user"),
		JDBC_PASSWORD("gg.jdbc.password"),
		JMS_URL("gg.jms.url"),
		JMS_USER("gg.jms.user"),
		JMS_PASSWORD("gg.jms.password"),
		JMS_USE_JNDI("gg.jms.usejndi", names(BooleanOption.values())),
		JMS_CONNECTION_FACTORY_NAME("gg.jms.connectionfactory"),
		JMS_CONNECTION_FACTORY_CLASS("gg.jms.connectionfactoryclass"),
		JMS_DESTINATION("gg.jms.destination"),
		JMS_QUEUE_OR_TOPIC("gg.jms.queueortopic", names(MsgQueueOrTopic.values())),
		JMS_DURABLE("gg.jms.durable"),
		JMS_SESSION_MODE("gg.jms.sessionmode", names(MsgSessionMode.values())),
		JMS_LOCAL_TX("gg.jms.localtx", names(BooleanOption.values())),
		JMS_PREFETCH("gg.jms.prefetch", names(BooleanOption.values())),
		JMS_PERSISTENT("gg.jms.persistent", names(BooleanOption.values())),
		JMS_PRIORITY("gg.jms.priority"),
		JMS_TIME_TO_LIVE("gg.jms.timetolive"),
		JMS_RETRY_TIMES("gg.jms.retry.times"),
		JMS_RETRY_INIT_DELAY("gg.jms.retry.initdelay"),
		JMS_RETRY_EXP_DELAY("gg.jms.retry.expdelay"),
		JMS_MESSAGE_ID("gg.jms.id"),
		JMS_MESSAGE_RECEIVE_TIMEOUT("gg.jms.receivetimeout");

		private final String key;
		private final List<String> options;

		Prop(String key) {
			this(key, null);
		}

		Prop(String key, List<String> options) {
			this.key = key;
			this.options = options;
		}

		public String getKey() {
			return key;
		}

		public String getName() {
			return name();
		}

		/** @return the valid values, or null where any value is allowed */
		public Collection<String> getOptions() {
			return options;
		}

		/** A value is valid if it is exactly one of the options, or if any value is allowed. */
		public boolean isValid(String value) {
			return options == null || options.contains(value);
		}

		/** The key, so that messages and the default table print the property as it is written. */
		@Override
		public String toString() {
			return key;
		}
	}

	public enum BooleanOption {
		TRUE(true), FALSE(false);

		private final boolean value;

		BooleanOption(boolean b) {
			value = b;
		}

		public boolean getBoolean() {
			return value;
		}

		public boolean isTrue() {
			return value;
		}

		public static boolean isValid(String s) {
			return s != null && lookup(s, values()) != null;
		}

		/** @throws ConfigException if the text is neither true nor false */
		public static BooleanOption find(String s) {
			BooleanOption b = s == null ? null : lookup(s, values());
			if (b == null) {
				throw new ConfigException("Not a boolean value: '" + s + "' (valid: " + names(values()) + ")");
			}
			return b;
		}
	}

	/** Whether (and how) a transaction left open by a missing trail file may be passed over. */
	public enum BrokenTrailOption {
		/** broken trails are an error */
		FALSE(false, false),
		/** allowed: the open transaction is rolled back */
		TRUE(true, false),
		/** allowed: the open transaction is rolled back */
		rollback(true, false),
		/** allowed: the operation is added to the open transaction */
		ignore(true, true);

		private final boolean allow;
		private final boolean addToOpenTx;

		BrokenTrailOption(boolean allow, boolean addToOpenTx) {
			this.allow = allow;
			this.addToOpenTx = addToOpenTx;
		}

		public boolean allowBrokenTrail() {
			return allow;
		}

		public boolean allowRollback() {
			return allow && !addToOpenTx;
		}

		public boolean ignoreAndContinue() {
			return allow && addToOpenTx;
		}

		public static String descOptions() {
			return String.join(", ", names(values()));
		}

		/** An unset value means broken trails are not allowed. */
		public static BrokenTrailOption parseOption(String s) throws IllegalArgumentException {
			if (s == null || s.trim().length() == 0) {
				return FALSE;
			}
			BrokenTrailOption b = lookup(s, values());
			if (b == null) {
				throw new IllegalArgumentException("Invalid broken trail option: '" + s + "' (valid: " + descOptions() + ")");
			}
			return b;
		}
	}

	public enum SyncPointTimerOption {
		poll, on_event
	}

	/** Who keeps the checkpoints; any other value of the property names a Java class. */
	public enum CheckPointOption {
		unset, none, external, java, java2cuserexit;

		public static String getDefaultImpl() {
			return "com.pelvofen.atg.datasource.DefaultGGConfig";
		}
	}

	public enum TokenStoreImpl {
		/** tokens are fetched from the host through the user exit */
		userexit,
		/** tokens are kept in memory */
		none;

		public static TokenStoreImpl getOption(String s) {
			TokenStoreImpl t = s == null ? null : lookup(s, values());
			if (t == null) {
				throw new ConfigException("Invalid token store: '" + s + "' (valid: " + names(values()) + ")");
			}
			return t;
		}

		public TokenStore getTokenStore() {
			if (this == userexit) {
				return (TokenStore) Util.newInstance("com.pelvofen.atg.datasource.UserExitTokenStore");
			}
			return TokenStoreFactory.getTokenStore();
		}
	}

	/**
	 * How the JMS message id is made. Besides these names, the property may hold a JMS header
	 * name (the header kind) or a class name (the custom kind).
	 */
	public enum MsgIdType {
		time, header, custom, gg, activemq, websphere, value;

		/** @throws ConfigException if the value names no kind, header nor class */
		public static MsgIdType lookup(String s) {
			if (s == null || s.trim().length() == 0) {
				return time;
			}
			MsgIdType t = PropertyOption.lookup(s, values());
			if (t != null) {
				return t;
			}
			if (PropertyOption.lookup(s, JmsMsgIdFactory.HeaderType.values()) != null) {
				return header;
			}
			if (isClass(s)) {
				return custom;
			}
			throw new ConfigException("Invalid message id type: '" + s + "' (valid: " + names(values())
					+ ", a JMS header " + Arrays.toString(JmsMsgIdFactory.HeaderType.values()) + " or a class name)");
		}

		public MsgIdFactory<Message> getFactory() {
			return getFactory(null);
		}

		/** @param headerName the JMS header for the header kind; "header" alone means the GG_ID header */
		public MsgIdFactory<Message> getFactory(String headerName) {
			switch (this) {
			case header:
				return headerName == null || name().equals(headerName)
						? new JmsMsgIdFactory() : new JmsMsgIdFactory(headerName);
			case custom:
				return (MsgIdFactory<Message>) Util.newInstance(headerName);
			case gg:
				return new JmsMsgIdFactory.GGHeaderMsgIdFactory();
			case activemq:
				return new JmsMsgIdFactory.ActiveMqMsgIdFactory();
			case websphere:
				return new JmsMsgIdFactory.WebSphereMqMsgIdFactory();
			case value:
				return new JmsMsgIdFactory.ValueMsgIdFactory();
			default:
				return new JmsMsgIdFactory.TimeMsgIdFactory();
			}
		}
	}

	/** When handlers take property updates. */
	public enum ApplyPropertyUpdates {
		none, tx, op
	}

	/** Date parser: none, the trail's own format, a pattern, or a Format class. */
	public enum DateParserOption {
		none, trail, pattern, custom;

		public static DateParserOption getOption(String s) {
			if (s == null || s.trim().length() == 0) {
				return none;
			}
			DateParserOption o = lookup(s, new DateParserOption[] { none, trail });
			return o != null ? o : isClass(s) ? custom : pattern;
		}
	}

	/** Date format: none, the standard format, a pattern, or a Format class. */
	public enum DateFormatOption {
		none, standard, pattern, custom;

		public static DateFormatOption getOption(String s) {
			if (s == null || s.trim().length() == 0) {
				return none;
			}
			DateFormatOption o = lookup(s, new DateFormatOption[] { none, standard });
			return o != null ? o : isClass(s) ? custom : pattern;
		}
	}

	/** JMS session acknowledge modes, valued as in {@link Session}. */
	public enum MsgSessionMode {
		transacted(Session.SESSION_TRANSACTED),
		auto(Session.AUTO_ACKNOWLEDGE),
		client(Session.CLIENT_ACKNOWLEDGE),
		dupsok(Session.DUPS_OK_ACKNOWLEDGE);

		private final int value;

		MsgSessionMode(int v) {
			value = v;
		}

		public int getValue() {
			return value;
		}

		public static MsgSessionMode getOption(int v) {
			for (MsgSessionMode m : values()) {
				if (m.value == v) {
					return m;
				}
			}
			throw new ConfigException("Invalid JMS session mode: " + v);
		}

		public static MsgSessionMode getOption(String s) {
			MsgSessionMode m = s == null ? null : lookup(s, values());
			if (m == null) {
				throw new ConfigException("Invalid JMS session mode: '" + s + "' (valid: " + names(values()) + ")");
			}
			return m;
		}
	}

	public enum MsgQueueOrTopic {
		queue, topic;

		public boolean isQueue() {
			return this == queue;
		}

		/** @return the destination type, or null if the text is neither */
		public static MsgQueueOrTopic getOption(String s) {
			return s == null ? null : lookup(s, values());
		}

		/** Unset means queue. */
		public static boolean isQueue(String s) {
			return s == null || getOption(s) != topic;
		}
	}

	/** JMS delivery modes, valued as in {@link DeliveryMode}. */
	public enum MsgDeliveryMode {
		PERSISTENT(DeliveryMode.PERSISTENT), NON_PERSISTENT(DeliveryMode.NON_PERSISTENT);

		private final int value;

		MsgDeliveryMode(int v) {
			value = v;
		}

		public int getValue() {
			return value;
		}

		public static MsgDeliveryMode getOption(int v) {
			return v == DeliveryMode.NON_PERSISTENT ? NON_PERSISTENT : PERSISTENT;
		}
	}

	/** @return true if the text names a class that can be loaded */
	public static boolean isClass(String s) {
		if (s == null || s.indexOf('.') < 0) {
			return false;
		}
		try {
			Class.forName(s.trim(), false, Thread.currentThread().getContextClassLoader());
			return true;
		} catch (ClassNotFoundException | LinkageError e) {
			return false;
		}
	}

	/**
	 * Finds the option whose name or printed form is the given text, ignoring case.
	 * @throws IllegalArgumentException if none matches
	 */
	public static Enum getOption(String s, Enum[] options) {
		Enum e = s == null ? null : lookup(s, options);
		if (e == null) {
			throw new IllegalArgumentException("Invalid option: '" + s + "' (valid: " + Arrays.toString(options) + ")");
		}
		return e;
	}

	private static <E extends Enum> E lookup(String s, E[] options) {
		String v = s.trim();
		for (E e : options) {
			if (e.name().equalsIgnoreCase(v) || e.toString().equalsIgnoreCase(v)) {
				return e;
			}
		}
		return null;
	}

	private static List<String> names(Enum[] values) {
		List<String> l = new ArrayList<String>(values.length);
		for (Enum e : values) {
			l.add(e.name());
		}
		return l;
	}
}

/*
 * Adds the settings every messaging handler shares to a formatted output handler. Destination,
 * destination type, user, password and the message life cycle listeners are handed to one
 * MsgHelper, which the constructor builds. Time to live, priority and persistence are kept here in
 * nullable fields, so the isSet methods can tell a configured value from a default. Byte and
 * message counts are read from the MessageTarget that the subclass returns from getTarget.
 * reportStatus turns those counts, plus the transaction and operation totals, into a text report
 * of rates.
 */
package com.pelvofen.atg.messaging.handler;

import com.pelvofen.atg.datasource.DsConfiguration;
import com.pelvofen.atg.datasource.conf.PropertyOption;
import com.pelvofen.atg.datasource.format.DsFormatter;
import com.pelvofen.atg.datasource.handler.FormattedOutputHandler;
import com.pelvofen.atg.datasource.meta.DsMetaData;
import com.pelvofen.atg.util.ConfigException;
import com.pelvofen.atg.util.Convert;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base handler class that has all the functionality for common Properties.
 *
 */
@SuppressWarnings("deprecation")
public abstract class FormattedMessageHandler extends FormattedOutputHandler implements MessagingHandler {
	private static final Logger logger = LoggerFactory.getLogger(FormattedMessageHandler.class);

	// encapsulate the common properties and methods used by the messaging handlers
	/**
	 * @see com.pelvofen.atg.messaging.handler.MessagingHandler.MsgHelper
	 */
	protected final MsgHelper msgH;

	// ------------------------ Handler parameter fields and members
	// -------------------------------
	//// Time to Live (messages expiration setting)
	private String timeToLiveStr = null;
	/**
	 * Stays null until setTimeToLive is called; getTimeToLive then reports 0.
	 */
	private Long timeToLiveMS = null;

	//// Priority settings for messages
	private static final int defaultPriority = 4;
	/**
	 * Null means no priority was configured; getPriority then falls back to defaultPriority, which
	 * is 4.
	 */
	private Integer priority = null;

	//// persistence setting for messages
	private Boolean persistent = null;
	// ------------------------ End Handler parameter fields and members
	// -------------------------------

	/**
	 * Creates a messaging handler with default formatter.
	 */
	protected FormattedMessageHandler() {
		this(null);
	}

	/**
	 * Creates a messaging handler instance with specified formatter.
	 *
	 * @param f
	 *            supplied formatter for handler.
	 */
	protected FormattedMessageHandler(DsFormatter f) {
		super(f);
		// The helper is given this handler, so it can only be built once super(f) has returned.
		msgH = new MsgHelper(this);
	}

	@Override
	public void init(DsConfiguration conf, DsMetaData metaData) {
		super.init(conf, metaData);
		// The parent is initialised first, and then the helper gets the same configuration and
		// metadata.
		msgH.init(conf, metaData);
	}

	@Override
	public abstract MessageTarget getTarget();

	@Override
	public void addMessageLifeCycleListener(GGMessageLifeCycleListener listener) {
		msgH.addMessageLifeCycleListener(listener);
	}

	@Override
	public ArrayList<GGMessageLifeCycleListener> getLifeCycleListeners() {
		return msgH.getLifeCycleListeners();
	}

	@Override
	public void setCustom(String messageLifeCycleListenerList) {
		msgH.setCustom(messageLifeCycleListenerList);
	}

	@Override
	public long getNumMessagesSent() {
		// This and the two byte counters go through getTarget, so the subclass must return a
		// non-null target before the counters or reportStatus are used.
		return getTarget().getTotalSent();
	}

	/**
	 * Get the total bytes of the data payload received by the message target.
	 *
	 * @return the totalProcessed
	 */
	@Override
	public long getBytesProcessed() {
		return getTarget().getBytesProcessed();
	}

	/**
	 * @return the totalSent
	 */
	@Override
	public long getBytesSent() {
		return getTarget().getBytesSent();
	}

	@Override
	public final void setDestination(String dest) {
		msgH.setDestination(dest);
	}

	@Override
	public boolean isSetDestination() {
		return msgH.isSetDestination();
	}

	@Override
	public final String getDestination() {
		return msgH.getDestination();
	}

	@Override
	public void setPhysicalDestination(String destination) {
		msgH.setPhysicalDestination(destination);
	}

	@Override
	public String getPhysicalDestination() {
		return msgH.getPhysicalDestination();
	}

	@Override
	public boolean isSetPhysicalDestination() {
		return msgH.isSetPhysicalDestination();
	}

	@Override
	public final void setPersistent(boolean persist) {
		logger.info("in handler " + getName() + ", setting persistent=" + persist);
		this.persistent = persist;
	}

	@Override
	public boolean isSetPersistent() {
		return this.persistent != null;
	}

	@Override
	public boolean isPersistent() {
		// An unset value counts as persistent, yet isSetPersistent still returns false.
		return this.persistent == null ? true : this.persistent;
	}

	@Override
	public final void setPriority(int prio) {
		logger.info("Setting priority in handler: " + prio);
		this.priority = prio;
	}

	@Override
	public final int getPriority() {
		return priority == null ? defaultPriority : priority;
	}

	@Override
	public boolean isSetPriority() {
		return priority != null;
	}

	@Override
	final public void setQueueOrTopic(String queueOrTopic) {
		// Shares the validation in setDestinationType.
		setDestinationType(queueOrTopic);
	}

	@Override
	public final void setDestinationType(String type) {
		logger.info("In handler '" + getName() + "', Setting destination type (queue/topic): " + type);
		try {
			// The returned constant is thrown away, because the call only validates. The value
			// must match a constant name exactly, case included. A null value raises an exception
			// that is caught below, so it also becomes a ConfigException.
			PropertyOption.MsgQueueOrTopic.valueOf(type);
		} catch (Exception e) {
			String msg = "Destination type must be a 'queue' or 'topic'. The given value was '" + type + "'. "
					+ e.getLocalizedMessage();
			logger.error(msg, e);
			throw new ConfigException(msg, e); // Invalid type specified
		}

		// Reached only when the value names a valid constant.
		msgH.setDestinationType(type);
	}

	@Override
	public boolean isSetDestinationType() {
		return msgH.isSetDestinationType();
	}

	@Override
	public final PropertyOption.MsgQueueOrTopic getDestinationType() {
		return msgH.getDestinationType();
	}

	@Override
	public void setConnectionFactory(String factoryName) {
		// The connection factory name is stored as the JNDI name kept by the parent class.
		setConnectionFactoryJndiName(factoryName);
	}

	@Override
	public String getConnectionFactory() {
		return getConnectionFactoryJndiName();
	}

	@Override
	public void setTimeToLive(String ms) {
		// A null, empty or whitespace-only value becomes "0ms", so parseTime always receives text.
		// A non-blank value is stored without trimming.
		this.timeToLiveStr = ((ms == null) || ms.trim().equals("")) ? "0ms" : ms;
		this.timeToLiveMS = Convert.parseTime(timeToLiveStr);
	}

	@Override
	public final long getTimeToLive() {
		return this.timeToLiveMS == null ? 0L : this.timeToLiveMS;
	}

	@Override
	public final boolean isSetTimeToLive() {
		return this.timeToLiveMS != null;
	}

	@Override
	public final void setUser(String user) {
		msgH.setUser(user);
	}

	@Override
	public final String getUser() {
		return msgH.getUser();
	}

	@Override
	public boolean isSetUser() {
		return msgH.isSetUser();
	}

	@Override
	public final void setPassword(String pass) {
		msgH.setPassword(pass);
	}

	@Override
	public boolean isSetPassword() {
		return msgH.isSetPassword();
	}

	@Override
	public final String getPassword() {
		return msgH.getPassword();
	}

	@Override
	public String reportStatus() {
		// Dividing by 1,048,576 converts bytes to MB, so 1,048,576 bytes gives 1.0000 MB.
		double mbProcessed = getBytesProcessed() / (1024.0 * 1024.0);
		double mbSent = getBytesSent() / (1024.0 * 1024.0);
		long nanoDuration = System.nanoTime() - getStartTimeNS();

		// For example, 2,500,000,000 ns gives 2500 ms and therefore 2 seconds, so each MB figure
		// is halved to get its rate.
		long duration = nanoDuration / 1000000; // in milliseconds
		// Integer division truncates, so the rates are per whole elapsed second, counting at least one.
		long seconds = Math.max(1L, duration / 1000);
		String time = Convert.formatElapsedTime(duration);

		// The elapsed time text is joined straight into the format string. %n gives the platform
		// line separator, so each metric appears on its own line.
		String status = String.format("Elapsed time: " + time + "%n"
				+ "Total bytes received: %d ( %.4f MB, %.4f MB/sec )%n" + "Total bytes sent:     %d ( %.4f MB, %.4f MB/sec )%n"
				+ "Total Tx's  received: %d %n" + "Total Op's  received: %d %n" + "Total Msg's sent: %d %n",
				getBytesProcessed(), mbProcessed, (mbProcessed / seconds), getBytesSent(), mbSent, (mbSent / seconds),
				getTotalNumTx(), getTotalNumOps(), getNumMessagesSent());

		return status;
	}

	@Override
	public void destroy() {
		// Only the helper is released here; the parent's destroy is not called.
		msgH.destroy();
	}
}

/*
 * Turns each replicated data operation into a JMS MapMessage and sends it through a JMSSender, one
 * message per operation. In operation mode operationAdded builds and sends the message as each
 * operation arrives; in transaction mode transactionCommit sends every operation of the committed
 * transaction in order, and a failed send turns the status into ABEND. init must run first: it
 * merges connection settings held by the shared MsgHelper into a Properties set and creates the
 * sender, after which groupPrepare and groupRollback commit or roll back through that sender.
 * sendMessage writes header properties from the operation and one map entry per column, then
 * notifies lifecycle listeners around the actual send. Byte, operation, transaction and message
 * counters feed reportStatus.
 */
package com.pelvofen.atg.messaging.handler;

import com.pelvofen.atg.datasource.AbstractHandler;
import com.pelvofen.atg.datasource.DsColumnComposite;
import com.pelvofen.atg.datasource.DsColumnValue;
import com.pelvofen.atg.datasource.DsConfiguration;
import com.pelvofen.atg.datasource.DsEvent;
import com.pelvofen.atg.datasource.DsEventFilter;
import com.pelvofen.atg.datasource.DsOperation;
import com.pelvofen.atg.datasource.DsTransaction;
import com.pelvofen.atg.datasource.GGDataSource;
import com.pelvofen.atg.datasource.GGTranID;
import com.pelvofen.atg.datasource.TxOpMode;
import com.pelvofen.atg.datasource.adapt.Op;
import com.pelvofen.atg.datasource.adapt.Tx;
import com.pelvofen.atg.datasource.conf.PropertyOption;
import com.pelvofen.atg.datasource.filter.TableFilter;
import com.pelvofen.atg.datasource.meta.ColumnMetaData;
import com.pelvofen.atg.datasource.meta.DsMetaData;
import com.pelvofen.atg.datasource.meta.TableMetaData;
import com.pelvofen.atg.messaging.JMSSender;
import com.pelvofen.atg.util.ConfigException;
import com.pelvofen.atg.util.Convert;
import com.pelvofen.atg.util.InstanceCounter;

import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;

import javax.jms.JMSException;
import javax.jms.MapMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JmsMapMsgHandler extends AbstractHandler implements MessagingHandler {

	private static final Logger logger = LoggerFactory.getLogger(JmsMapMsgHandler.class);

	/**
	 * Most setters, getters and isSet checks below only delegate to this helper, and init reads
	 * them back when it builds the sender properties.
	 */
	protected final MsgHelper msgH; //holds general JMSConnection properties

	/**
	 * bytesProcessed grows for every operation built, even when nothing is sent; bytesSent grows
	 * only after a successful send. Both are estimates summed in sendMessage, not the size on the
	 * wire.
	 */
	private long bytesSent = 0;
	private long bytesProcessed = 0;

	// JMS stuff
	private JMSSender jmssender = null;
	/**
	 * Taken from the configuration in init; when true no sender is created and doSend stays false.
	 */
	private boolean no_op = false;
	/**
	 * numOps counts every added operation and numTx every commit, whatever the mode; numMsgSent
	 * counts only messages handed to the sender.
	 */
	private long numOps = 0, numTx = 0, numMsgSent = 0;
	/**
	 * Start of the elapsed time shown by reportStatus.
	 */
	private final Date startTime = new Date();

	/**
	 * Incremented per constructed handler and decremented in destroy; its text appears in trace
	 * logs.
	 */
	private static final InstanceCounter counter = new InstanceCounter(1, JmsMapMsgHandler.class);

	/**
	 * In sendMessage this replaces a column whose after value is SQL NULL; while it is null the
	 * entry is null and counted as 2 bytes.
	 */
	private String nullChar = null; //user can choose to override sending a column value
	/**
	 * Sent for a missing column and counted by its length, so the default adds an empty string and
	 * 0 bytes.
	 */
	private String missingChar = ""; //user can choose to override sending a column value
	/**
	 * When non-empty, it is prefixed to the after value and the result is sent as a string,
	 * skipping typed conversion; "P" and "42" give "P42", counted as 3 bytes.
	 */
	private String presentChar = null; //user can choose to override sending a column value
	/**
	 * True makes setMsgParseColumn send every value as its string; false converts by the column's
	 * JDBC type code.
	 */
	private boolean useStringValues = true;

	/**
	 * Checked by doSend on each write and send, so bytes are still counted while sending is
	 * disabled.
	 */
	private boolean disableSendingMessages = false;

	private final ArrayList<GGMessageLifeCycleListener> lifeCycleListeners = new ArrayList<>();

	/*
	 * local optional props
	 */
	// whether the system is using (JMS) local Transactions
	private Boolean useLocalTx = null;

	/**
	 * Starts in operation mode; the mode can change later, which is why init applies it to table
	 * filters again. MsgHelper receives the handler itself.
	 */
	public JmsMapMsgHandler() {
		super(TxOpMode.op);
		counter.increment();
		if (logger.isTraceEnabled()) {
			logger.trace(counter + ", mapped jms handler");
		}
		msgH = new MsgHelper(this);
	}

	@Override
	public void init(DsConfiguration conf, DsMetaData metaData) {
		// Runs first so that configuration, metadata and filters are in place for the steps below.
		super.init(conf, metaData);
		for (DsEventFilter f : getFilters()) {	// table filters take the final mode (mode may be set after them)
			if (f instanceof TableFilter) {
				((TableFilter) f).setMode(getMode());
			}
		}

		// pass meta information to Message Lifecycle Listeners
		for (GGMessageLifeCycleListener m : getLifeCycleListeners()) {
			// Listeners receive configuration and metadata before any message is built.
			m.init(conf, metaData);
		}

		// Properties from the external file are used as a whole when non-empty; otherwise the
		// inline configuration properties are used. The chosen set goes to each updateProp call
		// and to the sender.
		Properties moreProps = getCustomProperties();
		if ((moreProps != null) && (moreProps.size() > 0)) {
			logger.info("Loading additional properties from external properties file (" + moreProps.size() + " entries)");
		} else {
			moreProps = conf.getProperties();
			logger.info("Using existing JMS properties set inline config file");
		}

		// Must be read before the sender check below, since nop mode means no sender is built.
		no_op = conf.isNopMode();

		// Each setting is passed only when it was set explicitly on this handler; unset ones pass
		// null, and MsgHelper decides what moreProps then holds for them.
		msgH.updateProp("gg.jmshandler.timetolive",
				isSetTimeToLive() ? getTimeToLive() : null, moreProps);
		msgH.updateProp("gg.jmshandler.priority", isSetPriority() ? getPriority() : null, moreProps);
		msgH.updateProp("gg.jmshandler.destination", isSetDestination() ? getDestination() : null, moreProps);
		msgH.updateProp("gg.jmshandler.physicalDestination", isSetPhysicalDestination() ? getPhysicalDestination() : null, moreProps);
		msgH.updateProp("gg.jmshandler.queueortopic", isSetDestinationType() ? getDestinationType() : null, moreProps);
		msgH.updateProp("gg.jmshandler.sessionmode", isSetSessionMode() ? getSessionMode() : null, moreProps);
		msgH.updateProp("gg.jmshandler.user", isSetUser() ? getUser() : null, moreProps);
		msgH.updateProp("gg.jmshandler.password", isSetPassword() ? getPassword() : null, moreProps);

		msgH.updateProp("gg.jmshandler.persistent", isSetPersistent() ? isPersistent() : null, moreProps);
		// Uses the Boolean field of this class rather than MsgHelper; setLocalTX is what sets it.
		msgH.updateProp("gg.jmshandler.localtx", isSetLocalTX() ? useLocalTx : null, moreProps);

		msgH.updateProp("gg.jmshandler.connection.url", isSetConnectionUrl() ? getConnectionUrl() : null, moreProps);

		msgH.updateProp("gg.jmshandler.connectionfactory", isSetConnectionFactoryJndiName() ? getConnectionFactoryJndiName() : null, moreProps);
		msgH.updateProp("gg.jmshandler.usejndi", isSetUseJndi() ? isUseJndi() : null, moreProps);
		msgH.updateProp("gg.jmshandler.connection.factoryclass",
				isSetConnectionFactoryClass() ? getConnectionFactoryClass() : null, moreProps);

		// The sender is built once: a repeated init keeps the existing one, and nop mode never
		// builds it. A failure surfaces as ConfigException from initJmsSender.
		if ((jmssender == null) && (!no_op)) {
			jmssender = initJmsSender(moreProps);
		}
	}

	/**
	 * True only when sending isn't disabled, a sender exists and nop mode is off. When false,
	 * sendMessage works with a null message, so every write to it is guarded by this check.
	 */
	private final boolean doSend() {
		final boolean doSend = !disableSendingMessages && ((jmssender != null) && (!no_op));
		return doSend;
	}

	public boolean isSendDisabled() {
		return disableSendingMessages;
	}

	/**
	 * 
	 * if enabled, will disable sending messages to the JMS destination.
	 * By default, this is disabled.
	 * 
	 * @param flag
	 */
	public void setSendDisabled(boolean flag) {
		// Read by doSend, so the change applies from the next value written or message sent.
		disableSendingMessages = flag;
	}

	/**
	 * If NULL column values are found, this String will be used instead.
	 * default is NULL
	 */
	public void setNullChar(final String n) {
		nullChar = n;
	}

	/**
	 * If missing column values are found, this String will be used instead.
	 * default is ""
	 */
	public void setMissingChar(final String n) {
		missingChar = n;
	}

	/**
	 * If present column values are found, this String will be prepended to
	 * the value. default is to send the value
	 */
	public void setPresentChar(final String n) {
		presentChar = n;
	}

	/**
	 * Sets the name of the destination queue or topic.
	 */
	public void setDestination(final String queueOrTopicName) {
		msgH.setDestination(queueOrTopicName);
	}

	/**
	 * Sets the physical destination.
	 */
	public void setPhysicalDestination(final String destination) {
		msgH.setPhysicalDestination(destination);
	}

	/**
	 * @param listOfTables
	 */
	public void setIncludeTables(String listOfTables) {
		// Applies the mode known now; init sets the final mode on all table filters again. Each
		// call adds another filter instead of replacing an earlier one.
		final TableFilter filter = new TableFilter();
		filter.setInclude(listOfTables);
		filter.setMode(getMode());
		super.addFilter(filter);
	}

	/**
	 * @param listOfTables
	 */
	public void setExcludeTables(String listOfTables) {
		final TableFilter filter = new TableFilter();
		filter.setExclude(listOfTables);
		filter.setMode(getMode());
		super.addFilter(filter);
	}

	/**
	 * default: true, will send message values as String
	 * 
	 * @param useTypedData
	 */
	public void setStringValues(boolean useTypedData) {
		// True sends all column values as strings; false lets setMsgParseColumn convert them by
		// type.
		this.useStringValues = useTypedData;
	}

	@Override
	public GGDataSource.Status transactionBegin(DsEvent e, DsTransaction tx) {
		GGDataSource.Status retVal = super.transactionBegin(e, tx);

		return retVal;
	}

	@Override
	public GGDataSource.Status operationAdded(DsEvent e, DsTransaction tx, DsOperation op) {
		final boolean isDebugEnabled = logger.isDebugEnabled();

		final boolean isOpMode = getMode().isOperationMode();
		// The superclass handles the operation first; its status is kept unless the send fails.
		GGDataSource.Status retVal = super.operationAdded(e, tx, op);

		/*
		 * only need to send if in op mode, otherwise message will be sent at
		 * TX-commit.
		 */
		numOps++;

		// In transaction mode nothing is sent here; transactionCommit sends the whole transaction
		// later.
		if (isOpMode) {
			TableMetaData tMeta = getMetaData().getTableMetaData(op.getTableName());
			// Any exception inside sendMessage, a listener's included, makes the status ABEND.
			if (!sendMessage(op, tMeta)) {
				retVal = GGDataSource.Status.ABEND;
				if (isDebugEnabled) {
					logger.debug("Operation can't be delivered, set return status to ABEND (" + retVal + ")");
				}
			}
		}

		if (isDebugEnabled) {
			logger.debug("operation 'add' event, status='" + retVal + "'" + " (op count #" + numOps + ", mode=" + getMode()
					+ " (opMode? " + isOpMode + "): " + op.toString());
		}

		return retVal;
	}

	@Override
	public GGDataSource.Status transactionCommit(DsEvent e, DsTransaction tx) {
		final boolean isDebugEnabled = logger.isDebugEnabled();

		final GGDataSource.Status retVal = super.transactionCommit(e, tx);

		numTx++;
		// Operations are sent in transaction order. The first failed send returns ABEND at once,
		// so later operations aren't sent and the superclass status is dropped.
		if (getMode().isTransactionMode()) {
			if (isDebugEnabled) {
				logger.debug("commit tx, id=" + tx.getTranID() + " (tx count #" + numTx + "), " + "mode=" + getMode()
						+ " (TX mode)" + ", sending TX ( " + tx.getSize() + " ops)");
			}

			for (DsOperation op : tx) {
				TableMetaData tMeta = this.getMetaData().getTableMetaData(op.getTableName());
				if (sendMessage(op, tMeta)) {
					if (isDebugEnabled) {
						logger.debug("  in TX mode, sent tx op: " + op);
					}
				} else {
					if (isDebugEnabled) {
						logger.debug("Transaction's operation can't be delivered: " + op);
					}
					return GGDataSource.Status.ABEND;
				}
			}

		}
		else if (isDebugEnabled) {
			logger.debug("commit tx, id=" + tx.getTranID() + " (tx count #" + numTx + "), " + "mode=" + getMode()
					+ " (not TX mode)" + ", NOT sending TX ( " + tx.getSize() + " ops)");
		}

		return retVal;
	}

	@Override
	public void groupStart(GGTranID id, int flags) {
		super.groupStart(id, flags);
	}

	@Override
	public void groupEnd(GGTranID id, int flags) {
		super.groupEnd(id, flags);
	}

	@Override
	public int groupPrepare(GGTranID id) {
		// Returns 0 when the sender commits or no sender exists, and -1 when the commit throws.
		super.groupPrepare(id);

		int ret = 0;
		try {
			if (jmssender != null) { jmssender.commit(); }
		}
		catch (JMSException ex) {
			logger.warn("Unable to commit JMS transaction: " + id + ", SeqNo=" + id.getSeqNo() + ", RBA=" + id.getRBA()
					+ ". " + ex.getLocalizedMessage());
			ret = -1;
		}

		return ret;
	}

	@Override
	public void groupCommit(GGTranID id, boolean onePhase) {
		super.groupCommit(id, onePhase);
	}

	@Override
	public void groupRollback(GGTranID id) {
		// Rolls back after the superclass; a failure is only logged and the rollback call returns
		// normally.
		super.groupRollback(id);
		try {
			if (jmssender != null) { jmssender.rollback(); }
		}
		catch (JMSException ex) {
			logger.warn("Unable to rollback JMS transaction: " + id + ", SeqNo=" + id.getSeqNo() + ", RBA="
					+ id.getRBA() + "  (ignoring)");
		}

	}

	@Override
	public void destroy() {
		logger.trace("destroy handler + " + counter);
		// The sender is released before the superclass cleanup, then the instance counter drops.
		if (jmssender != null) { jmssender.destroy(); }
		super.destroy();
		counter.decrement();
	}

	@Override
	public String getDescription() {
		return ("JMS MapMessage handler  (" + getMode().getDescription() + "), filters="
				+ Convert.listToString(getFilters()));
	}

	/*
	 * ------------------------------------- 
	 * MapMessage-specific methods
	 */
	private void setMsg(MapMessage msg, String name, Object value) throws JMSException {
		// The value is logged even when nothing is sent; the write happens only if doSend allows,
		// so msg may be null here.
		if (logger.isDebugEnabled()) {
			logger.debug("  " + name + ": " + value);
		}
		if (doSend()) {
			msg.setObject(name, value);
		}
	}

	/**
	 * @param msg
	 * @param cName
	 * @param col
	 * @param cmeta
	 * @return message size, increased by value size (No meta size included)
	 * @throws JMSException
	 */
	private long setMsgParseColumn(MapMessage msg, String cName, DsColumnValue col, ColumnMetaData cmeta) throws JMSException {
		final boolean isDebugEnabled = logger.isDebugEnabled();
		long sz = 0;
		// sendMessage handles null and missing columns itself, so calls from there never throw at
		// these checks.
		if (col.isValueNull()) {

			throw new UnsupportedOperationException("Column value is set to SQL NULL");
		}
		if (col.isMissing()) {
			throw new UnsupportedOperationException("Column value is MISSING");
		}

		// String mode sends the raw value and counts its length, so "12345" counts 5.
		if (useStringValues) {
			setMsg(msg, cName, col.getValue());
			sz += col.getValue().length();
		}
		else {
			if (isDebugEnabled) {
				logger.debug("Parse column data: colName=" + cName + "(type=" + cmeta.getDataType() + "): " + col);
			}

			// The type code decides both the Java type put into the map and the size estimate.
			// Codes parsed with Integer.parseInt count 4, those parsed to Double count 8, the
			// boolean code counts 2, and string groups count the value's length. A value that
			// doesn't parse throws NumberFormatException, which sendMessage turns into a failed
			// send.
			switch (cmeta.getDataType().getJDBCType()) {

			case 4:
			case 5:
			case -6:
			case -7:
				final int tmp = Integer.parseInt(col.getValue());
				setMsg(msg, cName, tmp);
				sz += 4;
				break;

			case 3:
			case 2:
				setMsg(msg, cName, Double.parseDouble(col.getValue()));
				sz += 8;
				break;

			case 1:
			case 12:
				setMsg(msg, cName, col.getValue());
				sz += col.getValue().length();
				break;

			case 91:
			case 92:
			case 93:
				setMsg(msg, cName, col.getValue());
				sz += col.getValue().length();
				break;

			case 6:
			case 7:
			case 8:
				setMsg(msg, cName, Double.parseDouble(col.getValue()));
				sz += 8;
				break;

			case 0: // Null type, pass the column's string value as we won't
					// get a null value in the column even if it's null
				logger.warn("using NULL value in MapMessage, colName=" + cName + ", col=" + col + ", meta=" + cmeta);
				setMsg(msg, cName, col.getValue());
				sz += 2;
				break;

			case 16:
				// Boolean.parseBoolean never throws: any text other than "true", ignoring case,
				// gives false.
				setMsg(msg, cName, Boolean.parseBoolean(col.getValue()));
				sz += 2;
				break;

			default:
				if (isDebugEnabled) {
					logger.debug("setting MapMessage value to generic string value for data type: colName=" + cName + ", col=" + col + ", meta=" + cmeta);
				}
				// Codes not listed fall back to the string value and its length.
				setMsg(msg, cName, col.getValue());
				sz += col.getValue().length();
			}
		}
		return sz;
	}

	/**
	 * @param msg
	 *            Message for which JMS metadata should be set
	 * @param op
	 *            Operation providing the metadata
	 * @return bytes size of message (no value related data)
	 * @throws JMSException
	 */
	private int setMsgMeta(MapMessage msg, DsOperation op) throws JMSException {
		if (logger.isDebugEnabled()) {
			logger.debug("MapMessage " + " JMSType=" + op.getTableName().getOriginalName() + "{ ");
		}

		// Header values are read even when nothing is sent, so the size below is computed in nop
		// mode too.
		final String op_GG_ID = op.getPosition();
		final String op_GG_XID = op.getTranID().getPosition();
		final String op_GG_OPTYPE = op.getSqlType();
		final String op_GG_OBJNAME = op.getTableName().getFullName();
		final String op_GG_TABLE = op.getTableName().getShortName();
		final String op_GG_SCHEMA = op.getTableName().getSchemaName();
		final int op_txState = op.getTxState().getState();
		final long op_readTime = op.getReadTime().getTime();
		final String op_timeStampStr = op.getTimestampAsString();

		if (doSend()) {
			// JMSType carries the table's original name; positions, SQL type, names, state and
			// times become message properties.
			msg.setJMSType(op.getTableName().getOriginalName());
			msg.setLongProperty("GG_TX_READ_TIMESTAMP", op_readTime);
			msg.setStringProperty("GG_TX_TIMESTAMP_STR", op_timeStampStr);
			msg.setIntProperty("GG_TXIND", op_txState);
			msg.setStringProperty("GG_XID", op_GG_XID);
			msg.setStringProperty("GG_ID", op_GG_ID);

			msg.setStringProperty("GG_OPTYPE", op_GG_OPTYPE);
			msg.setStringProperty("GG_OBJNAME", op_GG_OBJNAME);
			msg.setStringProperty("GG_TABLE", op_GG_TABLE);
			msg.setStringProperty("GG_SCHEMA", op_GG_SCHEMA);
		}

		// Sum of string lengths plus 8 for the long read time and 4 for the int state. An original
		// name of 6, a 26-character timestamp, positions of 20 and 20, "INSERT" (6), full, short
		// and schema names of 12, 6 and 5 give 6+8+4+26+20+20+6+12+6+5 = 113.
		final int msgLength = op.getTableName().getOriginalName().length()
				+ 8 /* op_readTime is long */
				+ 4 /* op_txState is int */
				+ op_timeStampStr.length()
				+ op_GG_XID.length()
				+ op_GG_ID.length()
				+ op_GG_OPTYPE.length()
				+ op_GG_OBJNAME.length()
				+ op_GG_TABLE.length()
				+ op_GG_SCHEMA.length();

		return msgLength;
	}

	/**
	 * Builds a MapMessage from an operation's columns based on operation and
	 * column metadata, and sends it. Also handles NULL and Missing columns.
	 * 
	 * @param op
	 *            Operation holding record data
	 * @param tmeta
	 *            Table metadata of the operation
	 * @return boolean indicating success/failure
	 */

	private boolean sendMessage(DsOperation op, TableMetaData tmeta) {
		long msgLength = 0;
		try {
			// With sending off, msg is null and the rest still runs to count bytes; setMsgMeta and
			// setMsg skip writes through the same doSend check.
			final MapMessage msg = doSend() ? jmssender.getMapMessage() : null;
			// The header size returned here isn't added to msgLength, so the byte totals cover
			// column values only.
			setMsgMeta(msg, op);

			DsColumnComposite colObj;

			// Column names come from table metadata by index, so the operation's columns are
			// matched to the table's by position.
			for (int c = 0; c < op.getNumColumns(); c++) {
				final String cName = tmeta.getColumnName(c);
				colObj = (DsColumnComposite) op.getColumn(c);
				// A missing column still gets a map entry, holding missingChar.
				if (colObj.isMissing()) {
					setMsg(msg, cName, missingChar);
					msgLength += missingChar.length();

				}
				else {
					// A column that isn't missing but has no after value gets no entry and adds no
					// bytes.
					if (colObj.hasAfterValue()) {
						final DsColumnValue colVal = (DsColumnValue) colObj.getAfter();

						if (colVal.isValueNull()) {
							setMsg(msg, cName, nullChar);
							msgLength += (nullChar == null ? 2 : nullChar.length());
						}
						else {
							// normal column
							// if a character has been specified in
							// presentChar, it is prefixed to the value,
							// else the actual value will be used.
							if ((presentChar != null) && (presentChar.length() > 0)) {
								final String val = presentChar + colVal.getAfterValue();
								setMsg(msg, cName, val);
								msgLength += val.length();
							}
							else {
								final ColumnMetaData cmeta = tmeta.getColumnMetaData(c);
								msgLength += setMsgParseColumn(msg, cName, colVal, cmeta);
							}
						}
					}
				}
			} // end col loop
			// Counted before delivery, so bytesProcessed includes operations whose send later
			// fails.
			bytesProcessed += msgLength;

			if (logger.isDebugEnabled()) {
				logger.debug("}  do send msg? " + doSend() + " (msg bytes=" + msgLength + ", total processed=" + bytesProcessed + ")?");
			}

			// Listeners run around the send, each receiving a fresh GGMessage wrapping the same
			// message. An exception from preDeliver stops the send; one from postDeliver comes
			// after the message left, yet still makes this return false and skips the counters.
			if (doSend()) {
				this.fireMessageLifeCycleListnersPreDeliver(new GGMessage(msg), this.currentTx, this.getMetaData(), op, tmeta);
				jmssender.sendMapMessage(msg);
				this.fireMessageLifeCycleListnersPostDeliver(new GGMessage(msg), this.currentTx, this.getMetaData(), op, tmeta);
				
				numMsgSent++;
				bytesSent += msgLength;
			}

		} // try
		catch (Exception e) {
			// Every exception, checked or not, is logged and turned into false, which both callers
			// map to ABEND.
			logger.error("Problem sending JMS message: " + e + ".  Operation: " + op, e);

			return false;
		}

		if (!doSend() && logger.isTraceEnabled()) {
			logger.trace("Not sending JMS MapMessage (nop=" + no_op + ", " + "jmssender=" + jmssender + "): " + op);
		}
		// Finishing without sending, in nop mode or with sending disabled, still counts as
		// success.
		return true;
	}

	protected void fireMessageLifeCycleListnersPreDeliver(GGMessage msg, DsTransaction tx, DsMetaData meta, DsOperation op,
			TableMetaData tmeta) {

		for (GGMessageLifeCycleListener custom : this.getLifeCycleListeners()) {
			// Each listener gets new Tx and Op adapters built with the current configuration.
			custom.preDeliver(msg, new Tx(tx, meta, this.getConfig()), new Op(op, tmeta, this.getConfig()), meta);
		}
	}

	protected void fireMessageLifeCycleListnersPostDeliver(GGMessage msg, DsTransaction tx, DsMetaData meta, DsOperation op, TableMetaData tmeta) {

		for (GGMessageLifeCycleListener custom : this.getLifeCycleListeners()) {
			custom.postDeliver(msg, new Tx(tx, meta, this.getConfig()), new Op(op, tmeta, this.getConfig()), meta);
		}
	}

	public MessageTarget getTarget() {
		// This handler offers no message target; every call throws.
		throw new UnsupportedOperationException("Formatted message target not supported for MapMessages.");
	}

	@Override
	public void addMessageLifeCycleListener(GGMessageLifeCycleListener listener) {
		// Listeners are stored in MsgHelper, which also backs getLifeCycleListeners and so the
		// listeners used by init and the send path.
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
		return numMsgSent;
	}

	@Override
	public long getBytesProcessed() {
		return bytesProcessed;
	}

	@Override
	public long getBytesSent() {
		return bytesSent;
	}

	@Override
	public void setConnectionUrl(String url) {
		msgH.setConnectionUrl(url);
	}

	@Override
	public void setConnectionFactoryJndiName(String factoryName) {
		msgH.setConnectionFactoryJndiName(factoryName);
	}

	@Override
	public String getDestination() {
		return msgH.getDestination();
	}

	@Override
	public String getPhysicalDestination() {
		return msgH.getPhysicalDestination();
	}

	@Override
	public void setPersistent(final boolean b) {
		msgH.setPersistent(b);
	}

	@Override
	public void setPriority(int p) {
		msgH.setPriority(p);
	}

	@Override
	public int getPriority() {
		return msgH.getPriority();
	}

	@Override
	public void setQueueOrTopic(String queueOrTopic) {
		// Alias that goes through the same validation.
		setDestinationType(queueOrTopic);
	}

	@Override
	public void setDestinationType(String queueOrTopic) {
		logger.info("In handler '" + getName() + "', " + "Setting destination type (queue/topic): " + queueOrTopic);
		try {
			// valueOf only checks the name: it must match an enum constant exactly, case included,
			// and null fails as well. Either failure becomes ConfigException and nothing is stored
			// in MsgHelper.
			PropertyOption.MsgQueueOrTopic.valueOf(queueOrTopic);

		} catch (Exception e) {
			String msg = "Destination type must be a 'queue' or 'topic'. The given value was '" + queueOrTopic + "'. "
					+ e.getLocalizedMessage();
			logger.error(msg, e);
			throw new ConfigException(msg, e);
		}

		msgH.setDestinationType(queueOrTopic);
	}

	@Override
	public PropertyOption.MsgQueueOrTopic getDestinationType() {
		return msgH.getDestinationType();
	}

	@Override
	public void setSessionMode(final String s) {
		msgH.setSessionMode(s);
	}

	@Override
	public void setTimeToLive(final String ms) {
		msgH.setTimeToLive(ms);
	}

	@Override
	public long getTimeToLive() {
		return msgH.getTimeToLive();
	}

	@Override
	public void setUseJndi(boolean b) {
		msgH.setUseJndi(b);
	}

	@Override
	public void setUser(String user) {
		msgH.setUser(user);
	}

	@Override
	public String getUser() {
		return msgH.getUser();
	}

	@Override
	public void setPassword(String pass) {
		msgH.setPassword(pass);
	}

	@Override
	public String getPassword() {
		return msgH.getPassword();
	}

	public void setConnectionFactoryClass(String c) {
		msgH.setConnectionFactoryClass(c);

	}

	public String getConnectionFactoryClass() {
		return msgH.getConnectionFactoryClass();
	}

	public boolean isSetConnectionFactoryClass() {
		return msgH.isSetConnectionFactoryClass();
	}

	/**
	 * @param b
	 */
	public void setLocalTX(final boolean b) {
		logger.info("Use JMS local transactions when sending messages? " + b);
		// Kept here, not in MsgHelper; init passes it on under the localtx key.
		useLocalTx = b;
	}

	protected boolean isSetLocalTX() {
		return (useLocalTx != null);
	}

	private static JMSSender initJmsSender(Properties props) {

		JMSSender j = null;
		logger.info("Initializing JMS User Exit Handler");
		try {
			j = new JMSSender();
			// Any exception from creation or initialize is logged and rethrown as ConfigException,
			// so init fails rather than keeping a null sender.
			j.initialize(props);

		}
		catch (Exception e) {
			logger.error("Problem initializing JMS", e);

			throw new ConfigException("Couldn't initialize JMS", e);
		}

		logger.info("Initialized JMS connection.");
		return j;
	}

	// reports how many messages were sent so far.
	@Override
	public String reportStatus() {
		// Converts bytes to megabytes at 1,048,576 bytes per MB.
		final double mbProcessed = bytesProcessed / 1048576.0;
		final double mbSent = bytesSent / 1048576.0;

		// Each unit is a total, not a remainder. Example: 3,725,500 ms gives seconds 3725, millis
		// 500, min 62 and hr 1, printed as "1 hr 62min 3725sec (500 ms)". The MB/sec rates divide
		// by whole seconds, counting at least one.
		final long duration = new Date().getTime() - startTime.getTime();
		final long seconds = (duration / 1000);
		final long millis = (duration) - (seconds * 1000);
		final long min = (seconds / 60);
		final long hr = (min / 60);

		final String time = (hr > 0 ? hr + " hr " : "") + (min > 0 ? min + "min " : "") + seconds + "sec (" + millis + " ms)";

		final String status = String.format("Elapsed time: " + time + "%n" + "Total bytes received: %d ( %.4f MB, %.4f MB/sec )%n"
				+ "Total bytes sent:     %d ( %.4f MB, %.4f MB/sec )%n" + "Total Tx's  sent: %d %n" + "Total Op's  sent: %d %n"
				+ "Total Msg's sent: %d %n",

				bytesProcessed, mbProcessed, (mbProcessed / Math.max(1L, seconds)),

				bytesSent, mbSent, (mbSent / Math.max(1L, seconds)),

				numTx,

				numOps,

				numMsgSent);

		return status;
	}

	@Override
	public boolean isSetConnectionUrl() {
		return msgH.isSetConnectionUrl();
	}

	@Override
	public boolean isSetConnectionFactoryJndiName() {
		return msgH.isSetConnectionFactoryJndiName();
	}

	@Override
	public void setConnectionFactory(String factoryName) {
		// Alias for the JNDI factory name setter; getConnectionFactory reads the same value.
		setConnectionFactoryJndiName(factoryName);
	}

	@Override
	public String getConnectionFactory() {
		return getConnectionFactoryJndiName();
	}

	@Override
	public String getConnectionFactoryJndiName() {
		return msgH.getConnectionFactoryJndiName();
	}

	@Override
	public boolean isSetDestination() {
		return msgH.isSetDestination();
	}

	@Override
	public boolean isSetPhysicalDestination() {
		return msgH.isSetPhysicalDestination();
	}

	@Override
	public boolean isPersistent() {
		return msgH.isPersistent();
	}

	@Override
	public boolean isSetPersistent() {
		return msgH.isSetPersistent();
	}

	@Override
	public boolean isSetPriority() {
		return msgH.isSetPriority();
	}

	@Override
	public boolean isSetDestinationType() {
		return msgH.isSetDestinationType();
	}

	@Override
	public String getSessionMode() {
		return msgH.getSessionMode();
	}

	@Override
	public boolean isSetSessionMode() {
		return msgH.isSetSessionMode();
	}

	@Override
	public boolean isSetTimeToLive() {
		return msgH.isSetTimeToLive();
	}

	@Override
	public boolean isSetUseJndi() {
		return msgH.isSetUseJndi();
	}

	@Override
	public boolean isSetUser() {
		return msgH.isSetUser();
	}

	@Override
	public boolean isSetPassword() {
		return msgH.isSetPassword();
	}

	@Override
	public String getConnectionUrl() {
		return msgH.getConnectionUrl();
	}

	@Override
	public boolean isUseJndi() {
		return msgH.isUseJndi();
	}
}

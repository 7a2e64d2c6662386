package com.pelvofen.atg.datasource;

import com.pelvofen.atg.datasource.meta.DsMetaData;
import com.pelvofen.atg.datasource.meta.TableMetaData;
import com.pelvofen.atg.datasource.meta.TableName;
import com.pelvofen.atg.format.DateFormatAdapter;
import com.pelvofen.atg.format.GGDateFormat;
import com.pelvofen.atg.util.Config;
import com.pelvofen.atg.util.Convert;
import com.pelvofen.atg.util.InstanceCounter;
import com.pelvofen.atg.util.PropertyWrapper;
import com.pelvofen.atg.util.Units;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.Format;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractDataSource implements GGDataSource {
    /** Logger to record events */
    private static final Logger logger = LoggerFactory.getLogger(AbstractDataSource.class);

    /** DON'T CHECK LOGGER FOR TRACE/DEBUG EVERYWHERE, INITIALIZE HERE */
    private static final boolean isTraceEnabled = logger.isTraceEnabled();

    private static final boolean isDebugEnabled = logger.isDebugEnabled();

    /** Datasource somewhat local instance counter */
    private static final InstanceCounter counter = new InstanceCounter(AbstractDataSource.class);

    /**
     * Format arguments: the queue capacity first, then the remaining capacity.
     */
    private static final String MSG_PROPERTY_CHANGE_BUFFER_ALMOST_FULL_1d_2d = "Number of configuration changes approaching maximum queue capacity (%d). "
            + "When queue capacity is reached, new updates will block until changes are applied (remaining capacity = %d).";

    /** default date format pattern */
    private static final String DEFAULT_DATE_FORMAT_PATTERN = "yyyy-MM-dd HH:mm:ss.SSS";

    /** formatter for default date format */
    private static final FastDateFormat DEFAULT_DATE_FORMATTER;
    static {
        DEFAULT_DATE_FORMATTER = FastDateFormat.getInstance(DEFAULT_DATE_FORMAT_PATTERN);
    }

    /** The name of this datasource. */
    private final String defaultDataSourceName = Convert.toCamelCase(getClass().getSimpleName(), 9);

    /**
     * Per-instance number taken from the shared counter just after this instance's increment. It
     * is used in toString.
     */
    protected final int count; // DataSource number

    // The meta data associated with this data source.
    private final DsMetaData metaData;

    private final DataSourceConfig dataSourceConfig;

    /** Event manager which collects stats and delivers event notification. */
    private final DsEventManager eventMgr = new DsEventManager();

    private static final String EOL = Config.EOL; // system independent EOL/newline

    /** Number of operations to keep buffered in a transaction (-1 = all) */
    private int opBufferSz = 0;

    /** If true, allow waiting/no-waiting for property update */
    private final boolean blockingEnabled;

    /** Statistics/report Generation for operation/transaction processing */
    protected final DataSourceStats stats;

    /** Keep track of active transactions (most sources only have one at a time) */
    private final ActiveTxns activeTxns = new ActiveTxns();

    /**
     * Flag to indicate if all handlers are processing operations in
     * 'operation-mode' or not (transaction is in mode)
     */
    private boolean allHandlersInOperationMode = true;

    /**
     * Flag to notify caller only once that we are buffering transactions fully
     * since not all handlers are processing in 'operation mode'. Subsequent
     * processing will not issue additional warnings.
     */
    private boolean opModeWarningDelivered = false;

    /**
     * Whether to re-format date columns
     */
    private Boolean reformatDateColumn = null;

    /**
     * Used until setTimestampFormat is called with a non-null pattern.
     */
    private Format timestampFormat = DEFAULT_DATE_FORMATTER;

    private String dateParserFormatString = DEFAULT_DATE_FORMAT_PATTERN;

    /**
     * Built from the default pattern and rebuilt whenever setDateParser gets a non-null pattern.
     */
    private Format dateParser = DateFormatAdapter.getInstance(dateParserFormatString);

    /**
     * Formatter used to re-format date columns.
     */
    private final GGDateFormat dateColumnFormatter;

    /**
     * Bounded queue of pending property changes. The listener fills it asynchronously and it is
     * drained at apply points.
     */
    private final BlockingQueue<PropertyChangeEvent> configQueue;

    private final boolean autoPropertyUpdateEnabled;

    protected final Reporter reporter;

    /** The initial maximum property update buffer size */
    private final int initialMaxPropertyUpdateBufferSize;

    /** Indicates if grouping of transactions in the data source is on or not */
    protected boolean isGroupingOn = false;

    @SuppressWarnings("boxing")
    public AbstractDataSource(final DataSourceConfig conf, final DsMetaData meta)
    {
        counter.increment();
        this.count = counter.getCount();

        this.stats = new DataSourceStats(conf, this);
        this.metaData = meta;

        this.dataSourceConfig = conf;

        this.opBufferSz = conf.getBufferOps();
        
        if (conf.isBufferTxEnabled()) {
            logger.info("Buffer all operations within the transaction? " + conf.isBufferTxEnabled() + " (operations to buffer: "
                    + ((this.opBufferSz == -1) ? "(all)" : this.opBufferSz) + ")");
        }

        // Configure formatting for date transformation
        dateColumnFormatter = conf.getDateFormatter();

        // Blocking waits for property updates are possible only when properties are fetched at
        // startup.
        this.blockingEnabled = conf.fetchPropertiesAtStartup();
        this.initialMaxPropertyUpdateBufferSize = conf.getMaxPropertyUpdateBufferSize();
        // LinkedBlockingQueue rejects a capacity below 1 with IllegalArgumentException, so the
        // configured maximum must be positive.
        this.configQueue = new LinkedBlockingQueue<>(this.initialMaxPropertyUpdateBufferSize);
        logger.debug("adding PropertyChangeListener to Config instance: hash=" + conf.hashCode());
        // The listener holds only the queue and its capacity, not this data source.
        conf.addPropertyChangeListener(new ConfigChangeListener(this.configQueue, this.initialMaxPropertyUpdateBufferSize));

        this.autoPropertyUpdateEnabled = conf.isPropertyUpdateEnabled();

        this.reporter = new Reporter(conf.getReportSchedule(), true);

    }

    @Override
    public void start() {
        if (logger.isDebugEnabled()) {
            logger.debug("Starting datasource: " + this.getName()); //$NON-NLS-1$
        }

        // ensure datasource in sync with config/property repository
        if (logger.isDebugEnabled()) {
            logger.debug("===> Request to refresh properties......");
        }
        // The refresh comes before the queued changes are drained below. The drain therefore sees
        // whatever has been queued by that point, before stats and reporting start.
        this.getConfig().refreshProperties();

        if (logger.isDebugEnabled()) {
            logger.debug("===> Done requesting to refresh properties");
        }

        // start datasource/handler processing
        final List<DataSourceListener> handlers = this.getDataSourceListeners();

        logger.info("Ready to process data from data-source, using (" + handlers.size() + ") handlers : " + Convert.listToString(handlers)); //$NON-NLS-1$
        for (final DataSourceListener lsn : handlers) {
            logger.info("  handler: " + lsn.getDescription());
        }

        // Updates are applied at the commit point, use this to "sync-up"
        // as necessary.
        logger.debug("Apply any queued configuration changes, as necessary...");
        applyQueuedConfigurationChanges();

        // Start stats gathering
        this.stats.start();

        // Start status report generation
        this.reporter.startReporting(this);

        // Static field: every instance shares it, and the last one started sets it.
        isGroupingOn = eventMgr.isGroupingOn();

        logger.info("Starting: " + this.getName()); //$NON-NLS-1$

    }

    @Override
    public String getName() {
        return this.defaultDataSourceName;
    }

    @Override
    public DsConfiguration getConfig() {
        return this.dataSourceConfig;
    }

    /**
     * Configure the date parser.
     *
     * @param fmt
     */
    public void setDateParser(final String fmt) {
        if (isDebugEnabled) {
            logger.debug("Setting date parser for UserExitDataSource:  " + fmt + " (default=" + DEFAULT_DATE_FORMAT_PATTERN + ")");
        }
        // null keeps the current parser and pattern.
        if (fmt == null) {
            return;
        }
        this.dateParserFormatString = fmt;
        this.dateParser = DateFormatAdapter.getInstance(this.dateParserFormatString);
    }

    /**
     * Configure user-defined timestamp format
     *
     * @param fmt
     */
    public void setTimestampFormat(final String fmt) {
        if (isDebugEnabled) {
            logger.debug("Setting date format for UserExitDataSource:  " + fmt + " (default=" + DEFAULT_DATE_FORMAT_PATTERN + ")");
        }
        if (fmt == null) {
            return;
        }
        // Only the output format changes here. Parsing still uses dateParser. An invalid pattern
        // makes FastDateFormat.getInstance throw IllegalArgumentException.
        timestampFormat = FastDateFormat.getInstance(fmt);

    }

    /**
     * Format the date/time using the configured format.
     *
     * @param d
     *            time to format
     * @return value
     */
    public String formatTimestamp(final Date d) {
        return this.timestampFormat.format(d);
    }

    /**
     * Parse dates using the configured format.
     *
     * @param dateString
     * @return parsed date
     */
    public Date parseTimestamp(final String dateString) throws InvalidTransactionState {
        Date date = null;

        try {
            if (isDebugEnabled) {
                logger.debug("parsing date/time='" + dateString + "', assuming format='" + this.dateParserFormatString + "'");
            }
            // parseObject(String) throws ParseException when no date can be read from the start of
            // the string. That is turned into InvalidTransactionState below.
            date = (Date) this.dateParser.parseObject(dateString);
        }
        catch (final java.text.ParseException e) {
            logger.warn("Could not parse date '" + dateString + "':  " + e);

            throw new InvalidTransactionState("Could not parse date from string (date='" + dateString + "', " + "parser='" + this.dateParserFormatString + "'). " + e.getLocalizedMessage(), e);
        }

        return date;
    }

    /**
     * Check whether date formatting needs to be done.
     *
     * @return true if date column needs to be formatted; false otherwise
     */
    protected final boolean isFormattedDate() {
        // Read from config on first use and cached. Later config changes are not seen.
        if (this.reformatDateColumn == null) {
            this.reformatDateColumn = getConfig().useFormattedDateColumn();
        }
        return this.reformatDateColumn;
    }

    protected GGDateFormat getColumnDateFormatter() {
        return this.dateColumnFormatter;
    }

    /**
     * Accepts a string with a date to be formatted according to the configured
     * format.
     * 
     * @param dateStr
     * @return formatted date string
     * @throws InvalidTransactionState
     */
    protected String doReformatDate(final String dateStr) {
        String retVal = null;

        try {
            // Parses and re-formats with the same formatter, so the output follows that
            // formatter's pattern.
            final Object obj = this.dateColumnFormatter.parseObject(dateStr);
            retVal = this.dateColumnFormatter.format(obj);
        }
        catch (final ParseException ex) {
            logger.error("Unable to parse input string, " + ex + ". " + "Original string=\"" + dateStr + "\"");
            // Thrown without a throws clause on this method, so InvalidTransactionState is
            // unchecked.
            throw new InvalidTransactionState("Could not parse date from string: (input='" + dateStr + "', " + "parser='" + this.dateColumnFormatter + "'). " + ex.getLocalizedMessage(), ex);
        }

        return retVal;
    }

    /**
     * Retrieve any changes to configuration properties (if enabled).
     * 
     * @param doBlock
     * @return list of pending property changes (possibly empty)
     */
    @SuppressWarnings("boxing")
    public List<PropertyChangeEvent> getPropertyChanges(final boolean doBlock) {
        int time = 5;
        TimeUnit unit = TimeUnit.SECONDS;
        final List<PropertyChangeEvent> list = new ArrayList<>();
        try {
            // drainTo never waits. It moves every event queued at this moment into list.
            final int num = this.configQueue.drainTo(list);
            if (isDebugEnabled) {
                logger.debug("attempted to drain property update queue, elements=" + num + " (list=" + Convert.listToString(list) + ")");
            }
            // Waits only when blocking was enabled at construction, the caller asked for it, and
            // nothing was drained. At most one event is added, after up to 5 seconds.
            if (this.blockingEnabled && doBlock) {
                if (num <= 0) {
                    // wait for property update
                    logger.debug("Nothing in queue presently, block until message received: 5 " + unit);

                    // blocking receive
                    final PropertyChangeEvent pe = this.configQueue.poll(time, unit);
                    if (pe != null) {
                        list.add(pe);
                    }
                    else {
                        logger.warn("Did not receive property update within " + time + " " + unit + ", aborting.");
                    }
                }
            }

        }
        catch (final java.lang.InterruptedException ex) {
            // On interrupt, whatever was drained is still returned.
            logger.warn("Did not receive property update within " + time + " " + unit + ", aborting. " + ex.getMessage(), ex);
        }

        return list;
    }

    /**
     * Apply queued configuration changes (without blocking)
     */
    protected void applyQueuedConfigurationChanges() {
        if (this.autoPropertyUpdateEnabled) {
            // This entry point never blocks, and it does nothing unless automatic property updates
            // are enabled.
            applyQueuedConfigurationChanges(false /* dont' block */);
        }
    }

    /**
     * Figure out needed changes to properties and apply new values
     */
    private void applyQueuedConfigurationChanges(final boolean block) {
        if (isTraceEnabled) {
            logger.trace("begin applyQueuedConfigurationChanges(block={})", block);
        }
        Properties newProps = null;
        final List<PropertyChangeEvent> list = getPropertyChanges(block);
        if (list == null) {
            logger.warn("Unable to apply configuration changes.  Unable to get list of changes.");
            if (isTraceEnabled) {
                logger.trace("end applyQueuedConfigurationChanges(block={})", block);
            }
            return;
        }
        if (isTraceEnabled) {
            logger.trace("applyQueuedConfigurationChanges: {} property update changes pending", list.size());
        }

        // Apply the new changes
        int i = 0;
        for (final java.beans.PropertyChangeEvent e : list) {
            final String key = e.getPropertyName();
            final Object valObj = e.getNewValue();
            final Object oldObj = e.getOldValue();
            // A null value is treated as "", so a change between null and "" counts as no change
            // and is ignored.
            final String val = (valObj == null) ? "" : valObj.toString();
            final String old = (oldObj == null) ? "" : oldObj.toString();

            // Only reconfigure on Key difference
            final boolean ignore = val.equals(old);

            logger.info("Received property update ({} of {}), key={}, value='{}  (was: '{}'){}", ++i, list.size(), key, val, old, ((ignore) ? " [Ignoring]" : ""));
            if (!ignore) {
                if (newProps == null) {
                    newProps = new Properties();
                }
                // When one batch holds several events for the same key, the last one wins.
                newProps.setProperty(key, val);
            }
        }

        // If any updated properties, apply them to a delivery handler (based on
        // name of delivery handler)
        // Example: gg.handler.<HANDLER_NAME>.key=value
        if (newProps != null) {
            final List<DataSourceListener> handlers = this.eventMgr.getDataSourceListeners();
            for (final DataSourceListener h : handlers) {
                // Every handler gets the whole set of changed properties, together with a
                // "gg.handler.<name>" prefix built from its own name.
                final String propPrefix = "gg.handler." + h.getName();
                logger.info("Property update for handler: " + propPrefix + ", properties: " + newProps);
                // STRICT type checking is applied while the values are written to the handler.
                final PropertyWrapper apply = new PropertyWrapper(h, PropertyWrapper.TypeCheck.STRICT);
                apply.setProperties(newProps, propPrefix);
            }
        }

        if (isTraceEnabled) {
            logger.debug("end applyQueuedConfigurationChanges(block=" + block + ")");
        }
    }



    /**
     * Register the transaction as active (only one may be active) and
     * propagate the begin event.
     * 
     * Event delivery methods below only need to pass on the transaction
     * reference to the consumer.
     *
     * @return status returned by the delivery handlers
     */
    public final synchronized Status fireTransactionBegin(final DsTransaction tx) {

        if (isTraceEnabled) {
            logger.trace("fireTransactionBegin: tx=" + tx.getTranID());
        }

        this.activeTxns.addLast(tx);

        // Propagate event to delivery handlers
        return this.eventMgr.fireTransactionBegin(tx, getMetaData());
    }

    public final synchronized Status fireOperationAdded(final DsTransaction tx, final DsOperation op) {
        if (isTraceEnabled) {
            logger.trace("fireOperationAdded(tx=" + tx.getTranID() + "): op=" + op.getTranID());
        }
        // We do not support multiple concurrent transactions
        this.activeTxns.checkMultipleTransactions();

        final DsMetaData dbMeta = getMetaData();

        // Propagate event to delivery handlers
        final Status status = this.eventMgr.fireOperationAdded(tx, op, dbMeta);

        // Pruning runs after the handlers have received the operation, so every handler sees it
        // before it can be dropped.
        pruneTxBuffer();

        return status;
    }

    public final synchronized Status fireTransactionCommit(final DsTransaction tx) {

        // removeFirst throws unless exactly one transaction is open. So this warning fires only
        // when the committed tx is a different object from the one that began.
        final DsTransaction oldestTx = this.activeTxns.removeFirst();
        if (oldestTx != tx) {
            logger.warn("Multiple concurrent transactions found; transactions committed out of order");
        }

        if (isTraceEnabled) {
            logger.trace("fireTransactionCommit: tx=" + tx.getTranID());
        }
        // Mark transaction as committed
        tx.setCommitted();

        // Propagate event to delivery handlers
        final Status status = this.eventMgr.fireTransactionCommit(tx, getMetaData());

        return status;
    }

    /**
     * Rollback the active transaction
     *
     * @param tx transaction being rolled back (may be null)
     * @return combined status of the handler rollback and the group rollback
     */
    public final synchronized Status fireRollback(final DsTransaction tx) {

        if (isTraceEnabled) {
            logger.trace("fireRollback: txn=" + ((tx != null) ? tx.getTranID() : " (unset)"));
        }

        this.activeTxns.checkMultipleTransactions();

        // Propagate event to delivery handlers
        final Status status1 = this.eventMgr.fireRollback(tx, getMetaData());

        // Propagate the group rollback for the transaction id
        final Status status2 = fireGroupRollback((tx != null) ? tx.getTranID() : null);

        if (isDebugEnabled) {
            logger.debug("fireRollback on tx=" + ((tx != null) ? tx.getTranID() : tx)
                    + ": propogated event w/ status: " + status1 + ", executed rollback w/ status: " + status2);

        }

        // Reset current transaction we'll need to redeliver or abort
        this.activeTxns.reset();

        // Combined result: OK only if both are OK. Otherwise the handler status wins when it is
        // not OK, and the group status is returned only when the handler status was OK. Example:
        // OK then ERROR gives ERROR from the group rollback.
        Status finalStatus = Status.UNKNOWN;
        if (status1 == Status.OK && status2 == Status.OK) {
            finalStatus = Status.OK;
            if (isDebugEnabled) {
                logger.debug("returning status ok: " + finalStatus);
            }
        }
        else if (status1 != Status.OK && status2 != Status.OK) {
            finalStatus = status1; // both are bad, just return handler status
            if (isDebugEnabled) {
                logger.debug("all status not ok, returning handler status " + finalStatus + " (rollback status: " + status2);
            }
        }
        else {
            finalStatus = (status1 != Status.OK) ? status1 : status2;
            if (isDebugEnabled) {
                logger.debug("some status was not ok... returning handler status " + finalStatus);
            }
        }

        return finalStatus;
    }

    public final synchronized Status fireGroupBegin(GGTranID id, int flags) {

        if (isTraceEnabled) {
            logger.trace("fireGroupBegin(" + flags + "): " + id);
        }

        this.activeTxns.checkMultipleTransactions();

        // Propagate event to delivery handlers
        final Status status = this.eventMgr.fireGroupStart(id, flags);

        return status;

    }

    public final synchronized Status fireGroupEnd(final GGTranID id, final int flags) {

        if (isTraceEnabled) {
            logger.trace("fireGroupEnd(" + flags + "): " + id);
        }

        this.activeTxns.checkMultipleTransactions();

        // Propagate event to delivery handlers
        final Status status = this.eventMgr.fireGroupEnd(id, flags);

        return status;

    }

    public final synchronized Status fireGroupPrepare(final GGTranID id) {
        if (isTraceEnabled) {
            logger.trace("fireGroupPrepare: " + id);
        }

        this.activeTxns.checkMultipleTransactions();

        // Propagate event to delivery handlers
        final Status status = this.eventMgr.fireGroupPrepare(id);

        return status;
    }

    public final synchronized Status fireGroupCommit(final GGTranID id, final boolean onePhase) {
 
        if (isTraceEnabled) {
            logger.trace("fireGroupCommit(onePhase=" + onePhase + "): " + id);
        }
        
        this.activeTxns.checkMultipleTransactions();

        // Propagate event to delivery handlers
        final Status status = this.eventMgr.fireGroupCommit(id, onePhase);

        return status;
    }

    /**
     * Propagate a group rollback for the given transaction id
     *
     * @param id transaction id (may be null)
     * @return status returned by the delivery handlers
     */
    private final synchronized Status fireGroupRollback(final GGTranID id) {

        if (isTraceEnabled) {
            logger.trace("fireGroupRollback: " + id);
        }

        this.activeTxns.checkMultipleTransactions();

        // Propagate event to delivery handlers
        final Status status = this.eventMgr.fireGroupRollback(id);

        return status;
    }

    /**
     * Indicate that some or all of the meta-data associated with a particular
     * table changed.
     *
     * @param newTableMetaData
     * @param allMetaData
     */
    public final synchronized Status fireMetaDataChanged(final TableMetaData newTableMetaData,
            final DsMetaData allMetaData) {

        // Reference comparison, not content comparison. The same object means the caller changed
        // tables in place.
        if (this.metaData == allMetaData) {
            // It is not recommend to do this as some handlers use generic
            // database and others use
            // a handler specific event. If possible, modify the metadata in
            // place (so this reference
            // isn't impacted). If it must change, then:
            //
            // 1) Create a new object reference
            // 2) Iterate the old metadata and populate all TableMetaData in the
            // new metadata obj
            // 3) Modify the TableMetaData[s] that need changing (they're all
            // references and shouldn't need changes)
            // 4) Call this method with originating TableMetaData and the new
            // metadata
            if (isTraceEnabled) {
                logger.trace("Metadata updated (reference unchanged)");
            }
        }
        else {
            // Datasource should provide a fully-populated DsMetaData instance -
            // not something
            // it should have to infer from 1 table (the one that changed, which
            // is passed as newTableMetaData)
            logger.error("Completely new Metadata received, ====== old metadata: "
                    + this.metaData.getSchemaNames() + "====== new metadata: " + allMetaData.getSchemaNames());
            // Tables are copied into the existing metaData object, whose reference never changes.
            // Handlers that were given it at init therefore see the updates. Tables missing from
            // allMetaData are left untouched.
            for (final Map.Entry<TableName, TableMetaData> t : allMetaData.getTableMetaData()) {
                if (isDebugEnabled) {
                    if (this.metaData.getTableMetaData(t.getKey()) != null) {
                        logger.debug("overwriting metadata for table: " + t.getKey());
                    }
                }
                // Just overwriting existing data (assumption is caller has
                // updated tables they know about)
                this.metaData.setTableMetaData(t.getValue());
            }
        }

        // Propagate event to delivery handlers
        final Status status = this.eventMgr.fireMetaDataChanged(allMetaData, newTableMetaData);

        return status;
    }

    @Override
    public void addDataSourceListener(final DataSourceListener lsnr) {

        // Checked only when assertions are enabled.
        assert (this.metaData != null) : "Metadata can not be null";

        // Initialize it unless listener already initialized
        if (!lsnr.getState().isReady()) {
            if (isDebugEnabled) {
                logger.debug("Initializing '" + lsnr.getClass().getSimpleName() + "' for dataSource: " + this.getName());
            }
            lsnr.init(this.dataSourceConfig, this.metaData);
        }
        else {
            logger.warn("Re-initializing Handler  '" + lsnr.getName() + "'  (" + lsnr.getClass().getSimpleName() + ") for dataSource: " + this.getName());
        }

        this.eventMgr.addDataSourceListener(lsnr);

        final boolean inOpMode = lsnr.isOperationMode();
        if (!inOpMode) {

            logger.warn("Handler '" + lsnr.getName() + "' is processing operations in 'transaction mode', "
                    + "requiring buffering of all operations in the transaction.  "
                    + "If there are large transactions, use 'operation mode', to avoid running out of memory.");
        }

        // Set indicator if not already switched to 'transaction' mode
        this.allHandlersInOperationMode = this.allHandlersInOperationMode && inOpMode;
    }

    @Override
    public void removeDataSourceListener(final DataSourceListener lsnr) {

        // verify listener destroyed before we blow it out the door
        if (lsnr.getState() != DataSourceListener.State.DESTROYED) {
            logger.warn("Handler '" + lsnr.getName() + "' not properly destroyed, state set to: " + lsnr.getState());
        }
        // The listener is removed even if it was not destroyed.
        this.eventMgr.removeDataSourceListener(lsnr);

    }

    @Override
    public final List<DataSourceListener> getDataSourceListeners() {
        return this.eventMgr.getDataSourceListeners();
    }

    @Override
    public final DsMetaData getMetaData() {
        return this.metaData;
    }

    @Override
    public void close() {
        if (isDebugEnabled) {
            logger.debug("AbstractDataSource closing: " + counter);
        }
        if (this.activeTxns.size() > 0) {
            logger.warn("closing datasource with " + activeTxns.size() + " open transactions: " + this.activeTxns.toString());
            // Open transactions are logged and dropped, never committed.
            this.activeTxns.close();
        }

        for (final DataSourceListener lsn : getDataSourceListeners()) {
            // Listeners are destroyed before the counter is decremented and before the final
            // report.
            lsn.destroy();
        }

        counter.decrement();
        this.reporter.stopReporting();
        this.reporter.scheduler.shutdownNow();

        logger.info("Status report at shutdown: \n" + getStatusReport());

        // just in-case
        System.gc();
        getMemoryStatus("Shutdown");
    }

    public static InstanceCounter getCounter() {
        return counter;
    }

    /**
     * Trims the current transaction's operation list after each operation has been delivered. With
     * opBufferSz -1 everything is kept, with 0 the list is emptied, and with a positive value only
     * the newest opBufferSz operations are kept. Nothing is pruned while any handler works in
     * transaction mode, because that handler needs the whole transaction at commit.
     */
    protected void pruneTxBuffer() {
        if (!this.allHandlersInOperationMode) {

            // The warning is skipped when opBufferSz is -1, because then everything would be
            // buffered anyway. It is issued at most once per instance.
            if (this.opBufferSz != -1 && !this.opModeWarningDelivered) {
                logger.warn("Not pruning operations from tx after processing, buffering all operations. Not all handlers are in 'operation mode'.");
                this.opModeWarningDelivered = true; // only let warning be
                // delivered one time
            }
            if (isDebugEnabled) {

                final DsTransaction currTx = getCurrentTx();
                logger.debug("unable to prune operation buffer, not all handlers are in 'operation mode': " + currTx.getSize()
                        + " ops in tx=" + currTx.getTranID().getString());
            }
            return; // not all handlers in `operation` delivery mode
        }
        else if (this.opBufferSz == -1) {
            if (isTraceEnabled) {
                final DsTransaction currTx = getCurrentTx();
                logger.trace("Buffering operations in tx (not pruning): size={}, ops in tx={}", currTx.getSize(), currTx
                        .getTranID().getString());
            }
            return; // buffer everything
        }
        else if (this.opBufferSz == 0) {
            // Buffer enabled but no ops should be buffered; wipe the list of
            // operations.

            final DsTransaction currTx = getCurrentTx();
            assert (currTx != null) : "current transaction can not be null."; // tx
            int oldSz = 0;
            if (isTraceEnabled) {
                oldSz = currTx.size(); // capture old size to report at end
            }
            // Clearing acts on the list that getOperations returns, so it empties the
            // transaction's buffered operations in place.
            final List<DsOperation> list = currTx.getOperations();
            assert (list != null) : "current list of operations in transaction can not be null.";
            list.clear();
            if (isTraceEnabled) {
                logger.trace("prune operation buffer: txSize was={}, new={}, buffer={}", oldSz, currTx.size(),
                        this.opBufferSz);
            }
        }
        else if (this.opBufferSz > 0) {
            final DsTransaction currTx = getCurrentTx();
            final List<DsOperation> list = currTx.getOperations();
            // Example: 7 buffered operations with opBufferSz 3 gives numRm 4, so indices 3, 2, 1
            // and 0 are removed and the last 3 remain. When the list is no longer than opBufferSz,
            // numRm is zero or negative and nothing is removed.
            final int numRm = list.size() - this.opBufferSz;

            if (isTraceEnabled) {
                logger.trace("prune operation buffer: txSize={}, to buffer={}", list.size(), this.opBufferSz);
            }
            // remove the oldest operations, keeping the last opBufferSz
            for (int pos = numRm - 1; pos >= 0; pos--) {
                if (isTraceEnabled) {
                    logger.trace(" remove op from tx as index={} (of {})", pos, list.size());
                }
                list.remove(pos);
            }

        }
        else {
            // Reached only for opBufferSz below -1. With assertions enabled this fails; without
            // them nothing is pruned.
            assert (this.opBufferSz == -1) : "buffering ops in tx, opBufferSz=-1";
        }

    }

    /**
     * Log the memory status maintained by {@link DataSourceStats}
     * 
     * @param when
     *            context/words to use for when, e.g. "Starting" or "Shutdown"
     */
    protected String getMemoryStatus(final String when) {
        final String info = this.stats.getMemoryStatus();
        final String status = "Memory at " + when + " : " + info;
        logger.info(status);
        return info;
    }

    private static int getStatusReportCount_debug = 0;

    @Override
    public String getStatusReport() {
        if (isDebugEnabled) {
            logger.debug(" [" + (++getStatusReportCount_debug) + "] getStatusReport: " + new Date());
        }
        this.stats.start();
        this.stats.update();
        final String status = this.stats.getStatus();
        getMemoryStatus("Status");
        return status;
    }

    @Override
    public String getVersion() {
        final String tmp = getConfig().getVersionInfo().toString();
        if (isDebugEnabled) {
            logger.debug(" getVersion => ===>[" + tmp + "]<===");
        }
        return tmp;
    }

    @Override
    public String toString() {
        final String s = getName() + "(" + this.count + ")";
        return s;
    }

    protected final DsTransaction getCurrentTx() {
        if (logger.isTraceEnabled()) {
            logger.trace("AbstractDataSource: getCurrentTx: activeTxns size is: " + this.activeTxns.size());
        }
        // Returns null when no transaction is open.
        return this.activeTxns.getLast();
    }

    /**
     * Support for holding active transactions. Note that we do not support multiple active.
     *
     */
    private static class ActiveTxns {
        /**
         * Invariant: current is null exactly when list is empty, and otherwise it is the same
         * object as list.getLast().
         */
        private DsTransaction current = null;
        private LinkedList<DsTransaction> list = new LinkedList<>();

        public ActiveTxns() {
        }

        /**
         * Add a transaction to the list, currently not supporting multiple active transactions so abort
         * if there are other active tx's.
         *
         * @param tx Most recently active transaction
         */
        public void addLast(final DsTransaction tx) {
            // Checked both before and after adding. A second begin without a commit or rollback in
            // between therefore throws instead of queueing.
            checkMultipleTransactions();
            this.current = tx;
            this.list.add(this.current);
            checkMultipleTransactions();
        }

        /**
         * Get the last added item
         *
         * @return last added item
         */
        public DsTransaction getLast() {
            final DsTransaction tmp = (this.list.isEmpty()) ? null : this.list.getLast();

            return tmp;
        }

        public DsTransaction removeFirst() {
            // We do not support multiple open transactions yet
            checkMultipleTransactions();

            // LinkedList.removeFirst throws NoSuchElementException if no transaction is open. If
            // any transaction is still left after the removal, the commit is rejected by the
            // exception below.
            final DsTransaction tmp = this.list.removeFirst();
            this.current = (this.list.isEmpty()) ? null : this.list.getLast();
            if (this.list.size() > 0 || this.current != null) {
                throw new ConcurrentTransactionException("Concurrent Transactions open; after commit, remaining open TX's: " + this.list.size()
                        + " (should be 0). Current Tx should be null: " + this.current);
            }
            checkMultipleTransactions();
            return tmp;
        }

        public void reset() {
            if (logger.isDebugEnabled()) {
                // log open transactions we're about to abandon
                logger.debug("reset in progress...abandoning open transactions (size=" + this.list.size() + ")");
                for (final DsTransaction t : this.list) {

                    logger.debug("  ...won't commit open transaction: " + t);
                }

            }
            this.list.clear();
            this.current = null;
        }

        public void close() {
            for (final DsTransaction t : this.list) {

                logger.warn("can't commit transaction: " + t);
            }

            this.list.clear();
            this.current = null;
        }

        public int size() {
            return this.list.size();
        }

        /**
         * Enforces the single-transaction rule. current must be null exactly when the list is
         * empty, and otherwise it must be the last element. A mismatch, or more than one open
         * transaction, throws ConcurrentTransactionException.
         */
        protected void checkMultipleTransactions() throws ConcurrentTransactionException {
            if (this.list.size() == 0) {
                assert (this.current == null) : "invalid transaction state";
            }
            else if (this.list.size() > 0) {
                assert (this.current != null) : "invalid transaction state";
            }
            if (this.list.size() >= 1 && this.list.getLast() != this.current) {
                logger.warn("last active tx: " + this.list.getLast());
                logger.warn("current tx: " + this.current);
                logger.warn("number tx active (" + this.list.size() + "): " + this.list);
                throw new ConcurrentTransactionException("Concurrent Transactions open (" + this.list.size() + " tx open)");
            }
            else if (this.list.size() > 1) {
                logger.warn("number tx active (" + this.list.size() + "): " + this.list);

                throw new ConcurrentTransactionException("Multiple transaction open (" + this.list.size() + " tx open)");
            }
        }

        @Override
        public String toString() {
            // Dereferences current, so it needs at least one open transaction. close() calls it
            // only when size() is above zero.
            return "Current TX: " + this.current.getTranID() + " (begin="
                    + this.current.getTransactionBeginTime() + ")" + " open TX's: " + this.list.size();

        }
    }

    /**
     * Notification when a property is updated.
     * Note: changes happen asynchronously, so check your synchronization for the update queue.
     *
     *
     */
    private static class ConfigChangeListener implements PropertyChangeListener {

        private final BlockingQueue<PropertyChangeEvent> q;
        final int capacity;

        public ConfigChangeListener(final BlockingQueue<PropertyChangeEvent> q,
                final int capacity)
        {
            this.q = q;
            this.capacity = capacity;
        }

        @Override
        public void propertyChange(final PropertyChangeEvent evt) {

            // Locks the queue, so the remaining-capacity check and the add are not interleaved
            // with another listener call.
            synchronized (this.q) {
                if (isDebugEnabled) {
                    logger.debug("propertyChange to add to queue (len=" + this.q.size() + "):  " + evt);
                }
                // Warns when 10 or fewer slots remain.
                if (this.q.remainingCapacity() <= 10) {
                    logger.warn(String.format(
                            MSG_PROPERTY_CHANGE_BUFFER_ALMOST_FULL_1d_2d, this.capacity, this.q.remainingCapacity()));
                }
                try {
                    this.q.put(evt);
                }
                catch (final InterruptedException ex) {
                    Thread.currentThread().interrupt();
                    logger.warn("Interrupted while queueing property update: " + evt, ex);
                }
                if (isDebugEnabled) {
                    logger.debug("(done!) propertyChange to add to queue (len=" + this.q.size() + "):  " + evt);
                }
            }
        }

    }

    /**
     * Implementation of {@link GGDataSource}'s suspend method. Subclasses must override this method because
     * currently this throws UnsupportedOperationException.
     */
    @Override
    public void suspend() {
        // Subclasses that support suspend must override this.
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Implementation of {@link GGDataSource}'s resume method. Subclasses must override this method because
     * currently this throws UnsupportedOperationException.
     */
    @Override
    public void resume() {
        // Subclasses that support resume must override this.
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Generates status/stats report at a configured time interval (at least
     * once per second).
     */
    static protected class Reporter {

        private static final Logger logger2 = LoggerFactory.getLogger(Reporter.class);

        // A daemon thread, so that reporting does not keep the JVM running once the program is done.
        final private ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1, r -> {
            final Thread t = new Thread(r, "status-report");
            t.setDaemon(true);
            return t;
        });

        // when to run report
        final long reportAt_secs;
        // run report at startup
        final boolean runReportAtStartup;
        private ScheduledFuture<?> reportHandle = null;

        public Reporter(final String report_interval, final boolean runAtStart) {

            this.runReportAtStartup = runAtStart;

            // Converted to whole seconds by truncation and never below 1. Example: 1500 ms gives 1
            // s, and 500 ms gives 0, which is raised to 1.
            final long interval_secs = (Convert.parseTime(report_interval, Units.TIME.second)) / 1000; // milliseconds to seconds
            this.reportAt_secs = ((interval_secs < 1) ? 1 : interval_secs);

            if (logger2.isDebugEnabled()) {
                logger2.debug("Create reporter: schedule: " + this.reportAt_secs + " secs ( "
                        + Convert.formatElapsedTime(this.reportAt_secs * 1000) + ")");
            }
        }

        @Override
        public String toString() {
            final String s = "Reporter: schedule: " + this.reportAt_secs + " seconds " + "("
                    + Convert.formatElapsedTime(this.reportAt_secs * 1000) + ") " + "runReportAtStartup=" + this.runReportAtStartup;
            return s;
        }

        public synchronized void startReporting(final AbstractDataSource ds) {
            if (logger2.isDebugEnabled()) {
                logger2.debug("Start reporting: " + toString());
            }

            // Calling this a second time is a no-op while a schedule is active.
            if (this.reportHandle != null) {
                logger2.info("Start reporting (reporter was already started): " + toString());
                return;
            }
            // The flag is checked only here, when reporting starts.
            if (DataSourceStats.disableStatusReport) {
                logger2.warn("Status reporting has been disabled.");
                return;
            }

            // The startup report runs synchronously on the caller's thread, before the schedule
            // exists.
            if (this.runReportAtStartup) {
                final String s = ds.getStatusReport();
                logger2.info("Status report: " + new Date() + "\n" + s);
            }

            final Runnable thisThread = new Runnable() {

                @Override
                public void run() {
                    final String s = ds.getStatusReport();
                    logger2.info("Status report: " + new Date() + "\n" + s);

                }
            };

            // The first scheduled report comes one interval after start and then repeats at a
            // fixed rate.
            this.reportHandle = this.scheduler.scheduleAtFixedRate(thisThread, this.reportAt_secs, this.reportAt_secs,
                    TimeUnit.SECONDS);

        }

        public synchronized void stopReporting() {
            logger2.debug("Stop reporting: " + toString());
            if (this.reportHandle != null) {
                // Passing true interrupts a report that is in progress.
                this.reportHandle.cancel(true);
                this.reportHandle = null;
            }
        }
    }

}

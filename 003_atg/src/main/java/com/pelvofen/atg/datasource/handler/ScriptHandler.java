package com.pelvofen.atg.datasource.handler;

import com.pelvofen.atg.datasource.DsConfiguration;
import com.pelvofen.atg.datasource.DsEvent;
import com.pelvofen.atg.datasource.DsOperation;
import com.pelvofen.atg.datasource.DsTransaction;
import com.pelvofen.atg.datasource.GGDataSource;
import com.pelvofen.atg.datasource.GGTranID;
import com.pelvofen.atg.datasource.meta.ColumnMetaData;
import com.pelvofen.atg.datasource.meta.DsMetaData;
import com.pelvofen.atg.datasource.meta.TableMetaData;
import com.pelvofen.atg.messaging.handler.FormattedMessageHandler;
import com.pelvofen.atg.messaging.handler.GGMessage;
import com.pelvofen.atg.messaging.handler.MessageTarget;
import com.pelvofen.atg.util.ConfigException;
import com.pelvofen.atg.util.Convert;
import com.pelvofen.atg.util.GGException;
import com.pelvofen.atg.util.RunScript;
import com.pelvofen.atg.util.Util;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ScriptHandler is a message handler that hands off processed messages to a
 * custom script (e.g. a shell script or ruby script). This handler does not
 * support any type of JMS or JNDI configuration option. For each GoldenGate
 * event data is written to standard input of the launched script process.
 */
public class ScriptHandler extends FormattedMessageHandler {

    /**
     * Logger for ScriptHandler.
     */
    private static final Logger logger = LoggerFactory.getLogger(ScriptHandler.class);

    private static final String INIT = "init";
    private static final String TXBEGIN = "txbegin";
    private static final String OP = "op";
    private static final String TXCOMMIT = "txcommit";
    private static final String TXROLLBACK = "txrollback";
    private static final String META = "meta";
    private static final String REPORT = "report";
    private static final String DESTROY = "destroy";

    private static final String DEFAULT_BASH_SHELL_LAUNCHER_RESOURCE_NAME = "/bash-launcher.sh";

    private final String shebang = "#!";
    private String shell = "/bin/bash"; // shell program, a full path is
    // recommended.
    private String scriptName;
    private String description; // description of custom handler.
    private String scriptSuffix;
    private String scriptPrefix;
    private String scriptContent;

    private File scriptTempFile;
    private String defaultBashShellLauncher;
    private File launcherShell = null;
    private String arguments;
    private boolean traceEnabled = false;

    // end-of-transmission character passed to the launcher script
    private static final String EOT = "\u0004";

    private RunGGScript processTx;

    /**
     * GG Script handler constructor.
     */
    public ScriptHandler() {
        this.defaultBashShellLauncher = Util.loadResourceAsString(DEFAULT_BASH_SHELL_LAUNCHER_RESOURCE_NAME);

        this.setFormat("line_format_op.vm");
        this.getFormat().setOperationMode(true);
    }

    /**
     * Initializes the handler, writes the launcher script, starts the script
     * process and sends the configuration properties to the standard input of
     * the process via the 'RunScript' helper class.
     *
     * @param conf
     *            the datasource configuration
     * @param metaData
     *            meta data store.
     */
    @Override
    public void init(DsConfiguration conf, DsMetaData metaData) {
        super.init(conf, metaData);

        logger.trace("init script handler: {}", scriptName);

        if (scriptName == null) {
            throw new ConfigException("Script name is unset. A script to run must be specified.");
        }

        writeLauncherScript();

        try {
            logger.info("launching script...");
            setupProcesses();
            logger.info("script running...");
        } catch (IOException e) {
            String msg = "Could not launch custom script, \"" + scriptName + "\"" + e.getLocalizedMessage();
            logger.error(msg);
            throw new ConfigException(msg, e);
        }
        processTx.start();

        processTx.event(INIT);

        processTx.send(Convert.mapToString(conf.getProperties(), "\n") + "\n");

        processTx.eot();
    }

    /**
     * There is no valid connection url for this handler.
     *
     * @throws UnsupportedOperationException
     *             always.
     */
    @Override
    public String getConnectionUrl() {
        throw new UnsupportedOperationException("Operation not implemented.");
    }

    @Override
    public boolean isSetConnectionUrl() {
        throw new UnsupportedOperationException("Operation not implemented.");
    }

    @Override
    public boolean isSetConnectionFactoryJndiName() {
        throw new UnsupportedOperationException("Operation not implemented.");
    }

    @Override
    public void setConnectionFactory(String factoryName) {
        throw new UnsupportedOperationException("Operation not implemented.");
    }

    @Override
    public String getConnectionFactory() {
        throw new UnsupportedOperationException("Operation not implemented.");
    }

    @Override
    public void setConnectionFactoryJndiName(String factoryName) {
        throw new UnsupportedOperationException("Operation not implemented.");
    }

    @Override
    public String getConnectionFactoryJndiName() {
        throw new UnsupportedOperationException("Operation not implemented.");
    }

    @Override
    public String getSessionMode() {
        throw new UnsupportedOperationException("Operation not implemented.");
    }

    @Override
    public boolean isSetSessionMode() {
        throw new UnsupportedOperationException("Operation not implemented.");
    }

    @Override
    public boolean isUseJndi() {
        throw new UnsupportedOperationException("Operation not implemented.");
    }

    @Override
    public boolean isSetUseJndi() {
        throw new UnsupportedOperationException("Operation not implemented.");
    }

    private static class PositionEvent {
        public final long seqNo;
        public final long rba;

        public PositionEvent(long seqno, long rba) {
            super();
            this.seqNo = seqno;
            this.rba = rba;
        }
    }

    /**
     * Class for running scripts.
     *
     */
    private static class RunGGScript extends RunScript {

        /**
         * Logger used in RunGGScript
         */
        private static final Logger logger = LoggerFactory.getLogger(RunGGScript.class);
        private PositionEvent lastPosition = null;

        /**
         * Construct a RunScript to run the script described by the arguments.
         *
         * @param cmd
         *            array of arguments already tokenized.
         * @param info
         *            description of what the script does, used for error reporting.
         * @throws IOException
         *             if the script cannot be started.
         */
        public RunGGScript(ArrayList<String> cmd, String info) throws IOException {
            this(cmd.toArray(new String[0]), info);
        }

        /**
         * Construct a RunScript to run the script described by the arguments.
         *
         * @param cmd
         *            array of arguments already tokenized.
         * @param info
         *            description of what the script does, used for error reporting.
         * @throws IOException
         *             if the script cannot be started.
         */
        public RunGGScript(String[] cmd, String info) throws IOException {
            super(cmd, info);
            logger.trace("init RunGGScript: {} => {}", Convert.arrayToString(cmd), info);
            lastPosition = new PositionEvent(0, 0);
        }

        public void setPosition(long seqno, long rba) {
            this.lastPosition = new PositionEvent(seqno, rba);
        }

        public void event(String event_id, long seqno, long rba) {
            setPosition(seqno, rba);
            send(event_id);
            send(lastPosition.seqNo);
            send(lastPosition.rba);
        }

        public void event(String event_id) {
            if (logger.isDebugEnabled()) {
                logger.debug("preparing to send... (" + this.getDescription() + "): event=" + event_id + ", using last position: seqno="
                             + lastPosition.seqNo + ", rba=" + lastPosition.rba);
            }

            event(event_id, lastPosition.seqNo, lastPosition.rba);
        }
    }

    private void setupProcesses() throws IOException {

        ArrayList<String> cmd = Convert.stringToArray(arguments, ",");
        if (this.traceEnabled) {
            cmd.add(0, "-debug");
        }
        cmd.add(0, launcherShell.getAbsolutePath());
        cmd.add(0, shell);

        logger.info("Run script: {}", Convert.listToString(cmd));
        processTx = new RunGGScript(cmd, scriptName);
    }

    private void writeLauncherScript() {
        try {
            if (logger.isDebugEnabled()) {
                String tmpLauncherShell = "prefix=" + scriptPrefix + "-launcher, suffix=" + scriptSuffix;
                logger.debug("create temp file to run script: {}", tmpLauncherShell);
            }
            launcherShell = File.createTempFile(scriptPrefix + "-launcher", "." + scriptSuffix);
            scriptTempFile = File.createTempFile(this.scriptPrefix + "-script", "." + this.scriptSuffix);

            // Clean up temp files on exit
            launcherShell.deleteOnExit();
            scriptTempFile.deleteOnExit();

            // set execute bit
            try {
                launcherShell.setExecutable(true);
                scriptTempFile.setExecutable(true);
            } catch (Throwable t) {
                logger.debug("Unable to set executable: {} => {}", launcherShell, t);
            }

            logger.info("Loading custom script: {}", this.scriptName);
            scriptContent = Util.loadResourceAsString(this.scriptName);
            logger.info("Creating temp script file: {}", scriptTempFile);
            Util.writeFile(scriptTempFile, scriptContent);

            String outStr = String.format(this.defaultBashShellLauncher,
                                          this.shebang + this.shell,
                                          new Date().toString(),
                                          ManagementFactory.getRuntimeMXBean().getName(),
                                          scriptTempFile.getCanonicalPath(),
                                          INIT,
                                          TXBEGIN,
                                          OP,
                                          TXCOMMIT,
                                          TXROLLBACK,
                                          META,
                                          REPORT,
                                          DESTROY,
                                          EOT,
                                          GGDataSource.Status.OK.getCode(),
                                          GGDataSource.Status.ABEND.getCode(),
                                          GGDataSource.Status.REDO.getCode(),
                                          GGDataSource.Status.ABORT.getCode());
            if (logger.isTraceEnabled()) {
                logger.trace("Launcher script: =====>"+outStr);
            }
            logger.info("Creating temp launcher script file: {}", launcherShell);
            Util.writeFile(launcherShell, outStr);
        } catch (IOException ex) {
            String msg = "Unable to create temporary file to execute script: " + ex.getLocalizedMessage();
            logger.warn(msg);
            throw new GGException(msg, ex);
        }
    }

    protected String getDefaultBashShellLauncher() {
        return defaultBashShellLauncher;
    }

    /**
     * Target that passes the formatted records to the running script.
     */
    protected final MessageTarget target = new MessageTarget(this) {

        /**
         * Sends the formatted text to the standard input of the script process,
         * notifying any message life cycle listeners before and after delivery.
         *
         * @param txt
         *            the formatted record to send.
         */
        @Override
        public boolean send(String txt) throws Exception {
            if (logger.isDebugEnabled()) {
                logger.debug("MessageTarget send data: (len={}) [{}....]", txt.length(), txt.substring(0, Math.min(20, txt.length())));
            }
            GGMessage<String> ggMsg = null;
            if (handler.getLifeCycleListeners().size() > 0) {
                ggMsg = new GGMessage<String>(txt);
                super.fireMessageLifeCycleListnersPreDeliver(ggMsg);
            }

            processTx.send(txt);

            if (handler.getLifeCycleListeners().size() > 0) {
                super.fireMessageLifeCycleListnersPostDeliver(ggMsg);
            }

            return true;
        }
    };

    @Override
    public MessageTarget getTarget() {
        return target;
    }

    public void setArgs(String args) {
        this.arguments = args;
    }

    public void setTrace(boolean b) {
        this.traceEnabled = b;
    }

    @Override
    public String getDescription() {
        return description;
    }

    /**
     * Sets the script to run. The script is loaded as a resource when the
     * handler is initialized.
     *
     * @param name
     *            the script resource name.
     */
    public void setScript(String name) {
        logger.debug("setting script name: {}", name);
        this.scriptName = name;
        this.description = "Script handler:  " + scriptName;

        // derive the temp file prefix and suffix from the script name:
        // drop a leading '/', replace remaining '/' with '_' and split at the last dot.
        // For example: '/path/to/script.rb' -> prefix 'path_to_script', suffix 'rb'

        if (name.substring(0, 1).equals("/")) {
            name = name.substring(1);
        }

        if (name.contains("/")) {
            name = name.replaceAll("/", "_");
        }
        int dot = name.lastIndexOf(".");

        if (dot > 0) {
            this.scriptPrefix = name.substring(0, dot);
            this.scriptSuffix = name.substring(dot + 1);
        } else {
            this.scriptPrefix = name;
            this.scriptSuffix = "";
        }
    }

    protected String getScriptPrefix() {
        return scriptPrefix;
    }

    protected String getScriptSuffix() {
        return scriptSuffix;
    }

    /**
     * Sets the program that executes the script.
     *
     * For example, if the script's language is Ruby, then the shell property will
     * likely be the path to the ruby executable. On most systems, the ruby exec
     * could be found with "which ruby" and if it's value was
     * '/usr/bin/local/ruby1.9', it would most likely be advisable to set the shell
     * property to '/usr/bin/local/ruby1.9'. If only setting "ruby" the system
     * running the handler would need to find that executable with the system path,
     * the path under which the handler is running. The same goes for using relative
     * path names.
     *
     * @param name
     *            the shell program.
     */
    public void setShell(String name) {
        logger.debug("setting Shell: " + name);
        this.shell = name;
    }

    public String getShell() {
        logger.debug("get Shell: " + this.shell);
        return this.shell;
    }

    public String getScript() {
        return this.scriptName;
    }

    @Override
    public GGDataSource.Status transactionBegin(DsEvent e, DsTransaction tx) {
        GGTranID tid = tx.getTranID();
        logger.debug("on transactionBegin.... tx id={}", tid);
        processTx.event(TXBEGIN, tid.getSeqNo(), tid.getRBA());
        GGDataSource.Status retVal = super.transactionBegin(e, tx);
        processTx.eot();
        return retVal;
    }

    @Override
    public GGDataSource.Status operationAdded(DsEvent e, DsTransaction tx, DsOperation op) {
        long seqno = op.getPositionSeqno();
        long rba = op.getPositionRba();
        logger.debug("on operationAdded.... op seqno={}, rba={}", seqno, rba);
        processTx.event(OP, seqno, rba);
        GGDataSource.Status retVal = super.operationAdded(e, tx, op);
        processTx.eot();
        return retVal;
    }

    @Override
    public GGDataSource.Status transactionCommit(DsEvent e, DsTransaction tx) {
        GGTranID tid = tx.getTranID();
        logger.debug("on transaction.... tx id={}", tid);
        processTx.event(TXCOMMIT, tid.getSeqNo(), tid.getRBA());
        GGDataSource.Status retVal = super.transactionCommit(e, tx);
        processTx.eot();
        return retVal;
    }

    @Override
    public GGDataSource.Status transactionRollback(DsEvent e, DsTransaction tx) {
        logger.info("on rollback.... tx id=" + tx.getTranID());
        processTx.event(TXROLLBACK, tx.getTranID().getSeqNo(), tx.getTranID().getRBA());
        GGDataSource.Status retVal = super.transactionRollback(e, tx);
        processTx.eot();
        return retVal;
    }

    @Override
    public GGDataSource.Status metaDataChanged(DsEvent e, DsMetaData meta) {
        logger.debug("on metaDataChanged.... event={}", e);
        processTx.event(META);
        GGDataSource.Status retVal = super.metaDataChanged(e, meta);

        TableMetaData src = (TableMetaData) e.getEventSource();
        String t = src.getTableName().getOriginalName();
        String s = "meta:table:" + t + ":" + src.getNumColumns() + "\n";
        for (ColumnMetaData m : src.getColumnMetaData()) {
            s += "meta:col:" + t + ":" + m.getColumnName() + ":" + m.getDataType().toString() + "\n";
        }
        processTx.send(s);
        processTx.eot();
        return retVal;
    }

    @Override
    public void destroy() {
        logger.debug("destroying handler: " + this.getDescription());

        processTx.event(DESTROY);
        processTx.eot();
        processTx.destroy();
        super.destroy();
    }

    @Override
    public String reportStatus() {
        String str = super.reportStatus();
        logger.debug("run report: {}", processTx.getDescription());
        processTx.event(REPORT);
        processTx.send(str);
        processTx.eot();
        return str;
    }

    @Override
    public void groupStart(GGTranID id, int flags) {
        logger.trace("call to groupStart({}, {})", id, flags);
        super.groupStart(id, flags);
    }

    @Override
    public void groupEnd(GGTranID id, int flags) {
        logger.trace("call to groupEnd({}, {})", id, flags);
        super.groupEnd(id, flags);

    }

    @Override
    public int groupPrepare(GGTranID id) {
        logger.trace("call to groupPrepare({})", id);
        return super.groupPrepare(id);
    }

    @Override
    public void groupCommit(GGTranID id, boolean onePhase) {
        logger.trace("call to groupCommit({})", id, onePhase);
        super.groupCommit(id, onePhase);
    }

    @Override
    public void groupRollback(GGTranID id) {
        logger.trace("call to groupRollback({})", id);
        super.groupRollback(id);
    }

    @Override
    public void setConnectionUrl(String url) {
        throw new UnsupportedOperationException("Unsupported operation.");
    }

    @Override
    public void setSessionMode(String mode) {
        throw new UnsupportedOperationException("Unsupported operation.");
    }

    @Override
    public void setUseJndi(boolean b) {
        throw new UnsupportedOperationException("Unsupported operation.");
    }
}

/*
 * Builds a gg.Console whose actions are chosen by command-line options, which args4j parses into
 * this object's annotated fields. getConsole runs init lazily; init parses args, adds at most one
 * action by priority (usage, property list, JMS consumer, JMS producer), falls back to printing
 * version info, and hands the leftover positional arguments to the console. main creates a factory
 * and runs its console with the raw arguments. The parser lives in a static field guarded by
 * parserLock, and the -opts handler and the static printUsage methods share it.
 */
package com.pelvofen.atg.testutil;

import com.pelvofen.atg.datasource.DataSourceConfig;
import com.pelvofen.atg.datasource.DataSourceLauncher;
import com.pelvofen.atg.datasource.Usage;
import com.pelvofen.atg.datasource.UserExitDataSource;
import com.pelvofen.atg.datasource.testutil.DefgenMetaDataMock;
import com.pelvofen.atg.datasource.testutil.SampleData;
import com.pelvofen.atg.messaging.util.MsgRecv;
import com.pelvofen.atg.util.Config;
import com.pelvofen.atg.util.ConfigException;
import com.pelvofen.atg.util.Convert;
import com.pelvofen.atg.util.VersionInfo;

import gg.Console;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.kohsuke.args4j.Argument;
import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;
import org.kohsuke.args4j.Option;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConsoleFactory {


    private static final Logger logger = LoggerFactory.getLogger(ConsoleFactory.class);

    private final Console c;
    final String[] args;
    /**
     * Set only after init returns, so an init that throws ConfigException leaves it false, and the
     * next getConsole call parses again.
     */
    boolean initDone = false;

    public static abstract class ConsoleAction {
        public abstract void execute(String[] args);
    }

    /**
     * Collects the positional arguments, which init passes to the console through setArgs.
     */
    @Argument
    private List<String> arguments = new ArrayList<String>();

    @Option(name = "-consumer", usage = "receive JMS messages (specify properties via \"-conf {file})\"")
    private boolean jmsConsumer;

    @Option(name = "-usage", aliases = "-help", usage = "print usage")
    private boolean printUsage = false;

    @Option(name = "-verbose", usage = "verbose output")
    private boolean verbose = false;

    @Option(name = "-vverbose", usage = "very verbose output")
    private boolean vverbose = false;

    @Option(name = "-url", usage = "URL to resource (depends on other options)", metaVar = "<url>")
    private String url = "file://C:/JNDI";

    @Option(name = "-wait", usage = "Amount of time to pause/wait, eg: 10s or 10000 (by default, milliseconds)", metaVar = "<time>")
    private String waitTime = null;

    @Option(name = "-o", usage = "output messages to the screen")
    private boolean doOutput = false;

    @Option(name = "-producer", usage = "generate transactions, operations (specify properties file via \"-conf {file})\"")
    private boolean jmsProducer = false;

    @Option(name = "-conf", usage = "use the given config (properties) file", metaVar = "<config_file>")
    private String configFile;

    @Option(name = "-showProperties", aliases = { "-props", "-properties" }, usage = "print out a list of properties used for configuration")
    private boolean printProperties = false;

    @Option(name = "-defs", usage = "source-definitions file")
    private String sourceDefsFile = null;

    @Option(name = "-tx", usage = "number of transactions to use")
    private int numTx = 2;

    /**
     * Zero means the producer uses one operation per table in the sample metadata.
     */
    @Option(name = "-op", usage = "number of operations to use")
    private int numOp = 0;

    /**
     * args4j calls this handler while parsing; it uses the static parser that init assigns just
     * before parseArgument, so the tokens that follow are not parsed as options.
     */
    @Option(name = "-opts", usage = "stop processing options")
    public void stopArgs(boolean b) {
        parser.stopOptionParsing();
    }

    /**
     * Static so the static printUsage methods can reach it; calling them before any init
     * dereferences null.
     */
    private static CmdLineParser parser;
    private static final Object parserLock = new Object();

    public ConsoleFactory(String[] args) {
        this.args = args;
        c = new Console();
    }

    private void addAction(ConsoleAction a) {
        c.addAction(a);
    }

    public Console getConsole() {
        if (!initDone) {
            init();
            initDone = true;
        }
        return c;
    }

    protected void init() {
        synchronized (parserLock) {
            parser = new CmdLineParser(this);
            try {
                parser.parseArgument(args);
            } catch (CmdLineException e) {
                // Takes the text between the first and the last double quote of the args4j
                // message, e.g. a message like "-foo" is not a valid option yields -foo.
                final int start = e.getMessage().indexOf('"') + 1;
                final int end = e.getMessage().lastIndexOf('"');
                final String wrongArgument = e.getMessage().substring(start, end);

                final String msg = "Unknown argument: " + wrongArgument;
                printUsage(msg);
                // The ConfigException propagates out of getConsole after usage has been printed to
                // stderr.
                throw new ConfigException(msg, e);
            }
        }

        // Only the first matching option adds an action; -vverbose on its own also selects the
        // property list.
        if (printUsage) {
            setPrintUsage();
        } else if (printProperties || vverbose) {
            setPrintProperties();
        } else if (jmsConsumer) {
            // The consumer's properties file is read now, so a load failure comes out of
            // getConsole as a ConfigException before the console runs.
            addAction(new JmsConsumerAction(configFile, doOutput));
        } else if (jmsProducer) {
            setJmsProducer();
        }

        // default
        if (c.getActionCount() == 0) {
            setPrintVersionInfo();
        }

        c.setArgs(arguments);
    }

    private void setPrintVersionInfo() {
        addAction(new ConsoleAction() {

            public void execute(String[] args) {
                final VersionInfo version = VersionInfo.getVersion();
                logger.info(version.toString());
                System.out.println(version.toString());

            }
        });
    }

    public void setPrintUsage() {
        addAction(new ConsoleAction() {

            public void execute(String[] args) {
                final String s = "Usage (options given: " + Convert.arrayToString(args) + "): ";

                logger.info(s);
                System.out.println(s);
                printUsage();
            };
        });
    }

    public void setJmsProducer() {
        addAction(new ConsoleAction() {
            public void execute(String[] args) {
                final ArrayList<String> s = new ArrayList<String>();
                // The action ignores its arguments: args is replaced by an empty array before it
                // is printed.
                args = s.toArray(new String[] {});
                final String tmp = "Run JMS Producer... " + Convert.arrayToString(args);

                logger.info(tmp);
                System.out.println(tmp);

                final String[] ctx = new String[] {};
                // The previous value is saved so that the finally block below can restore it after
                // the run.
                final String old = System.getProperty(DataSourceConfig.GGS_CONF);
                if (configFile != null) {
                    logger.info("Overriding default conf file, using: " + configFile + " (was: " + old + ")");
                    System.setProperty(DataSourceConfig.GGS_CONF, configFile);
                }
                SampleData sampleData = null;
                try {
                    // System.setProperty comes before the launcher is built, so the launcher reads
                    // the overriding conf file.
                    final DataSourceLauncher launcher = new DataSourceLauncher(ctx);
                    launcher.getConfig();
                    try {
                        // Without -defs, the built-in PETSTORE source definitions are used.
                        sampleData = sourceDefsFile != null ? new SampleData(sourceDefsFile) : new SampleData(
                                        DefgenMetaDataMock.SourceDefs.PETSTORE);
                        // A positive -op is used as given; otherwise the count equals the number
                        // of table names in the metadata.
                        sampleData.setNumOperations(numOp > 0 ? numOp : sampleData.getMeta().getTableNames().size());
                        sampleData.setNumTransactions(numTx);
                        sampleData.processSampleTransactions((UserExitDataSource) launcher.getDataSource());
                    } catch (FileNotFoundException ex) {
                        logger.error("Unable to run sample data: " + ex.getLocalizedMessage() + ". (Details: " + ex + ")");
                    } catch (Exception e) {
                        logger.error("Problem running sample data: " + e.getLocalizedMessage() + ". (Details: " + e + ")");
                    } finally {
                        // Shutdown happens on success and failure. Failures are logged and not rethrown.
                        launcher.shutdown();
                    }
                } finally {
                    // restore the previous conf property
                    // System.setProperty rejects null values, so a previously unset property is
                    // restored as "".
                    System.setProperty(DataSourceConfig.GGS_CONF, (old == null ? "" : old));
                }
            };
        });
    }

    /**
     * Reads its properties file in the constructor so a bad path fails early. execute builds the
     * argument list for MsgRecv.main as -p file, then -v when output is on, then the console's
     * arguments. Example: conf "jms.properties", output true and args ["x"] give ["-p",
     * "jms.properties", "-v", "x"].
     */
    private static class JmsConsumerAction extends ConsoleAction {

        final Config conf;
        final String fileName;
        final boolean output;

        public JmsConsumerAction(String conf, boolean output) {
            try {
                this.fileName = conf;
                this.conf = new Config(new File(conf), new Properties());
            } catch (IOException ex) {
                throw new ConfigException("Unable to load properties file for JMS consumer", ex);
            }
            this.output = output;
        }

        public void execute(String[] args) {
            final ArrayList<String> s = new ArrayList<String>();
            s.add("-p");
            s.add(fileName);
            if (output)
                s.add("-v");
            s.addAll(Arrays.asList(args));
            args = s.toArray(new String[] {});
            final String tmp = "Run JMS consumer:  args=\"" + Convert.arrayToString(args) + "\"";

            logger.info(tmp);
            System.out.println(tmp);
            MsgRecv.main(args);
        }
    }

    private void setPrintProperties() {
        addAction(new ConsoleAction() {

            public void execute(String[] args) {
                // The -verbose flag makes Usage load each handler class and list its settable
                // properties.
                final Usage usage = new Usage(verbose);
                final String tmp = usage.getUsageMessage();

                logger.info(tmp);
                System.out.println(tmp);
            };
        });
    }

    static String[] removeFirst(final String[] args) {
        return removeFirst(args, 1);
    }

    static String[] removeFirst(final String[] args, final int num) {
        // Copies args from index num on, e.g. ["a","b","c"] with num 1 gives ["b","c"]; when num
        // is at least the length, the result is empty and the loop does not run.
        final String[] nargs = (args.length - num) > 0 ? new String[args.length - num] : new String[] {};
        int a = 0;
        int b = num;
        while (b < args.length)
            nargs[a++] = args[b++];
        return nargs;
    }

    public static void printUsage() {
        printUsage(null);
    }

    public static void printUsage(String errMsg) {
        // The lock keeps another thread's init from replacing the parser while usage is printed.
        synchronized (parserLock) {
            if (errMsg != null)
                logger.error(errMsg);
            parser.printUsage(System.err);
        }
    }

    public static void main(String[] args) throws CmdLineException {
        final ConsoleFactory consoleFact = new ConsoleFactory(args);
        final Console c = consoleFact.getConsole();
        // The console gets the raw arguments here, in addition to the leftover positional
        // arguments that init passed through setArgs.
        c.run(args);
    }
}

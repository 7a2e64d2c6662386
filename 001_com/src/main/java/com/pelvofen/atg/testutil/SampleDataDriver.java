/*
 * Command-line driver that pushes generated sample transactions into a data source started from a
 * fixed Spring context. doMain parses args4j options into the fields and may take the iteration
 * count from the first positional argument. It then runs exactly one generator: the quick test
 * through UserExitMain and DsTestUtils, a SampleData run over a source-defs file, or the
 * SampleData run in runBiggerTest. Each generator ends by printing the data source's status
 * report, and the launcher-based runs shut their launcher down in a finally block.
 */
package com.pelvofen.atg.testutil;

import com.pelvofen.atg.datasource.DataSourceLauncher;
import com.pelvofen.atg.datasource.UserExitDataSource;
import com.pelvofen.atg.datasource.UserExitMain;
import com.pelvofen.atg.datasource.test.DsTestUtils;
import com.pelvofen.atg.datasource.testutil.SampleData;
import com.pelvofen.atg.util.Convert;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import org.kohsuke.args4j.Argument;
import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;
import org.kohsuke.args4j.ExampleMode;
import org.kohsuke.args4j.Option;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Test driver that generates sample data.
 * <p>
 * Can be configured via command-line arguments (via args4j). For example:
 * <ul>
 * <li>use 'before' values in the sample data: <code>-b</code>
 * <li>use hard-coded timestamps with one-second increments:
 * <code>-hardtime</code>
 * <li>use a source-defs file for the generated data: <code>-defs {file}</code>
 * </ul>
 */
public class SampleDataDriver {

    private static final Logger logger = LoggerFactory.getLogger(SampleDataDriver.class);

    @Option(name = "-q", usage = "quick test (flag): if specified, use hardcoded input data.\n" +
                    " Number of iterations may also be specified (-n).")
    private boolean quickTest = false;

    @Option(name = "-b", usage = "use 'before' values in sample data (default=false)")
    private boolean useBefores = false;

    @Option(name = "-hardtime", usage = "use hard-coded timestamps with 1-second increments, rather than current dates (default=false)")
    private boolean hardCodedTime = false;

    @Option(name = "-unique", usage = "use unique data rather than caching records for re-use (default=false)")
    private boolean uniqueRecords = false;

    /**
     * Defaults to true and the flag can only set it true, so without -q or -defs doMain always
     * runs runBiggerTest.
     */
    @Option(name = "-big", usage = "run a larger set of test data.")
    private boolean bigger = true;

    @Option(name = "-defs", usage = "use a source-def file for generating dummy input (experimental)", metaVar = "< file>")
    private File defs;

    @Option(name = "-h", usage = "print help message and exit")
    private boolean printHelp = false;

    /**
     * Can be overridden by the first positional argument in doMain.
     */
    @Option(name = "-n", usage = "number of iterations of sample input to generate (is not necessarily # of tx's or # of op's)", metaVar = "<N>")
    private int numIterations = 1;

    @Option(name = "-ops", usage = "number of operations per tx (if supported by the data generator)", metaVar = "<N>")
    private int numOperations = 3;

    @Argument
    private List<String> arguments = new ArrayList<String>();

    /**
     * The only context passed to both DataSourceLauncher and UserExitMain.main.
     */
    static final String defaultContext = "config/ggue-context.xml";

    public void usage(CmdLineParser parser) {
        // Prints the command line, every option, an example with all options, and two sample
        // invocations, all to stderr.
        System.err.println("java -cp {classpath} " + this.getClass().getName() + " [options...] arguments...");
        // print the list of available options
        parser.printUsage(System.err);
        System.err.println();

        // print option sample. This is useful some time
        System.err.println("  Example syntax (with options): java " + this.getClass().getName() + " " +
                        parser.printExample(ExampleMode.ALL));
        System.err.println("  Sample usage: \n" +
                        "   java -cp ggue.jar:mysample.jar "+this.getClass().getName()+" -n 2 -b dirdef/tcust.def \n" +
                        "   java -cp ggue.jar:mysample.jar "+this.getClass().getName()+" -n 2 -q \n");
    }

    protected void runBiggerTest() {

        logger.info("Run fixed-size larger column test");

        final DsTestUtils util = new DsTestUtils(logger, this);
        // Turns off hard-coded timestamps for DsTestUtils only; SampleData gets the -hardtime
        // setting separately below.
        util.setHardCodedTimestamps(false);

        // Each iteration becomes one transaction in this run.
        final int numTransactions = numIterations;
        final int numColumns = 10;
        final int colSize = 20;
        // The launcher is started before the try, so if startup fails there is no launcher to shut
        // down.
        final DataSourceLauncher launcher = new DataSourceLauncher(new String[] { defaultContext });
        final UserExitDataSource dataSource = (UserExitDataSource) launcher.getDataSource();

        final SampleData tst = new SampleData();

        tst.setNumTransactions(numTransactions);
        tst.setNumOperations(numOperations);

        try {

            tst.setUseFixedTimestamps(hardCodedTime);
            tst.setUniqueRecords(uniqueRecords);
            tst.setUseBefores(useBefores);
            System.out.println("datasource: " + dataSource);
            tst.processSampleTransactions(dataSource);

            System.out.println("===============================");
            System.out.println(dataSource.getStatusReport());
            System.out.println("===============================");

        } finally {
            // Runs whether processing succeeds or throws, and any exception still propagates to
            // the caller.
            launcher.shutdown();
        }
    }

    protected void runQuickTest() {
        logger.info("Run quick test with default source-defs");
        // Passing 0 selects the three-element generator argument array below.
        runQuickTest(0);
    }

    protected void runQuickTest(int cols) {

        logger.info("Run quick test with column size= " + cols);

        // Starts the data source and stores it in UserExitMain's static fields; a startup failure
        // leaves this method as a GGException.
        UserExitMain.main(new String[] { defaultContext });

        UserExitDataSource ds = UserExitMain.getDataSource();

        // A non-positive count skips generation and only prints the status report, e.g. the
        // positional argument "false" gives 0.
        if(numIterations > 0) {
            if(cols == 0) {
                DsTestUtils.generateSampleData(ds, new long[] { 0, 0, numIterations });
            } else {
                // A non-zero cols value only adds the fixed fourth element 50000; the value of
                // cols itself is not used.
                DsTestUtils.generateSampleData(ds, new long[] { 0, 0, numIterations, 50000 });
            }
        }

        System.out.println("===============================");
        System.out.println(ds.getStatusReport());
        System.out.println("===============================");
    }

    public void generateSampleDataFromSoureDefs() {
        logger.info("Run quick test with default sample data from default sourcedefs");
        generateSampleDataFromSoureDefs(null);
    }

    public void generateSampleDataFromSoureDefs(String defsFile) {
        logger.info("Run quick test with sample data from sourcedefs:" + defsFile);

        // Started before the try, like runBiggerTest, so a startup failure skips the finally
        // block.
        final DataSourceLauncher launcher = new DataSourceLauncher(new String[] { defaultContext });
        final UserExitDataSource dataSource = (UserExitDataSource) launcher.getDataSource();

        final int numTransactions = numIterations;
        try {

            final SampleData tst =
                defsFile == null ? new SampleData() : new SampleData(defsFile);

            tst.setUseFixedTimestamps(hardCodedTime);
            tst.setUniqueRecords(uniqueRecords);
            tst.setUseBefores(useBefores);
            tst.setNumTransactions(numTransactions);
            tst.setNumOperations(numOperations);

            tst.processSampleTransactions(dataSource);

            System.out.println("===============================");
            System.out.println(dataSource.getStatusReport());
            System.out.println("===============================");

        } catch (FileNotFoundException ex) {
            // Prints the error and returns; the finally block still shuts the launcher down.
            System.out.println("Could not load sourcedefs file: " + ex);
            return;

        } finally {
            launcher.shutdown();
        }
    }

    public void doMain(String[] args) {

        logger.debug("main program: "+Convert.arrayToString(args));
        // The parser binds the annotated fields of this instance, so parsing overwrites their
        // defaults.
        final CmdLineParser parser = new CmdLineParser(this);
        // parse the arguments.
        try {
            // if you have a wrongly formatted option, it throws an exception, so
            // use a try block so that you can handle any errors
            parser.parseArgument(args);

            System.out.println("===============================");
            // The echo comes before the positional override below, so the printed iteration count
            // can differ from the one used.
            System.out.println("Run with the following options: \n" +
                            " * iterations:    : " + numIterations + "\n" +
                            " * operations:    : " + numOperations + "\n" +
                            " * quickTest?     : " + quickTest + "\n" +
                            " * uniqueRecords? : " + uniqueRecords + "\n" +
                            " * hardCodedTime? : " + hardCodedTime + "\n" +
                            " * useBefores?    : " + useBefores + "\n" +
                            " * defs file:     : " + defs + "\n" +
                            " * printHelp?     : " + printHelp + "\n");

            if(printHelp) {
                // Help is shown after the echo, and nothing is run.
                usage(parser);
                return;
            }

            // the first extra argument overrides the number of iterations
            if(!arguments.isEmpty()) {
                try {
                    System.out.println("==reading additional args: "+arguments.get(0));
                    numIterations = Integer.parseInt(arguments.get(0));
                } catch(Exception e) {
                    // A value that is not a number gives 1 for "true" (case-insensitive, trimmed,
                    // e.g. " TRUE ") and 0 otherwise; usage is printed, but the run still
                    // continues.
                    numIterations = "true".equalsIgnoreCase(arguments.get(0).trim()) ? 1 : 0;
                    System.out.println("Can not parse number of iterations: "+arguments.get(0) +", using n="+numIterations);
                    usage(parser);
                }
            }
        } catch(CmdLineException e) {
            // if there's a problem in the command line,
            // you'll get this exception. this will report
            // an error message.
            System.err.println("Exception: " + e);
            usage(parser);
            return;
        }

        // Priority is -q, then -defs, then the bigger test; the no-argument source-defs run is
        // reached only when bigger is false.
        if(quickTest) {
            runQuickTest();
        } else if(defs != null) {
            // The absolute path is passed on, so a relative -defs path is resolved against the
            // working directory.
            generateSampleDataFromSoureDefs(defs.getAbsolutePath());
        }
        else if(bigger) {
            runBiggerTest();
        } else {
            generateSampleDataFromSoureDefs();
        }
    }

    public static void main(String[] args) {
        System.out.println("Using Context: "+defaultContext);
        System.out.println("Command line args (" + args.length + "): "+ Convert.arrayToString(args) + ")");
        // A fresh instance per run, so every option starts from its field default.
        new SampleDataDriver().doMain(args);
    }

}

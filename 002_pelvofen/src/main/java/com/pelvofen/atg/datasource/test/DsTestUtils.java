package com.pelvofen.atg.datasource.test;

import com.pelvofen.atg.datasource.AbstractHandler;
import com.pelvofen.atg.datasource.DataSourceConfig;
import com.pelvofen.atg.datasource.DataSourceListener;
import com.pelvofen.atg.datasource.DsColumn;
import com.pelvofen.atg.datasource.DsColumnAfterValue;
import com.pelvofen.atg.datasource.DsColumnBeforeValue;
import com.pelvofen.atg.datasource.DsColumnComposite;
import com.pelvofen.atg.datasource.DsConfiguration;
import com.pelvofen.atg.datasource.DsEvent;
import com.pelvofen.atg.datasource.DsOperation;
import com.pelvofen.atg.datasource.DsRecord;
import com.pelvofen.atg.datasource.DsTransaction;
import com.pelvofen.atg.datasource.GGDataSource;
import com.pelvofen.atg.datasource.GGTranID;
import com.pelvofen.atg.datasource.TxState;
import com.pelvofen.atg.datasource.UserExitDataSource;
import com.pelvofen.atg.datasource.conf.DsHandler;
import com.pelvofen.atg.datasource.conf.MetaDataSrc;
import com.pelvofen.atg.datasource.meta.ColumnMetaData;
import com.pelvofen.atg.datasource.meta.DsMetaData;
import com.pelvofen.atg.datasource.meta.DsType;
import com.pelvofen.atg.datasource.meta.TableMetaData;
import com.pelvofen.atg.datasource.meta.TableName;
import com.pelvofen.atg.util.Convert;
import com.pelvofen.atg.util.GGException;
import com.pelvofen.atg.util.SettableClock;
import com.pelvofen.atg.util.Util;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A wrapper for useful utility methods for testing the generic data source toolkit.
 * <p>
 * <br>
 * Includes methods to 
 * <ul><li>create mock test DataSource listeners,</li>
 * <br><li>create mock test DsConfigurations,</li>
 * <br><li>generate mock test data for DataSource testing (DsTransactions, 
 * <br>operations, etc),</li>
 * <br><li>compare output to expected results, </li>
 * <br><li>etc.</li></ul></p>
 *
 */
public class DsTestUtils { 

    private static final Logger classLog = LoggerFactory.getLogger(DsTestUtils.class);
    private static final String thisClassName = DsTestUtils.class.getSimpleName();
    
    private final Logger instanceLog;
    
    public static final boolean DELETE_ON_EXIT = true; // temp file gets deleted when JVM exits
    public static final boolean NO_DELETE_ON_EXIT = false; // temp file stays permanently
    
    /** 
     * System property indicating that the temporary output file that is created 
     * should be left in the original build directory
     */
    public static final String PROPERTY_SAVE_TEMP_FILE = "com.pelvofen.atg.datasource.test.DsTestUtils.saveTempFile"; 
    
    /**
     * BUILD_DIR, DELETE_ON_EXIT_DEFAULT and SYSOUT read their system properties once, at class
     * load. Setting the properties afterwards has no effect.
     */
    public static final String PROPERTY_BUILD_DIR = "buildDir";
    
    /**
     * Build directory. 
     * If a "buildDir" system property is defined, then that property is used 
     * as the build dir, otherwise the default current directory (".") is used.
     */
    public static final String BUILD_DIR = System.getProperty(PROPERTY_BUILD_DIR, ".");
    /**
     * Should generated temporary output files be deleted on exit? 
     * Uses default value (which is to delete output file on exit unless the "saveTempFile"
     * system property has been defined).
     * @see DsTestUtils#PROPERTY_SAVE_TEMP_FILE
     * @see DsTestUtils#DELETE_ON_EXIT
     * @see DsTestUtils#NO_DELETE_ON_EXIT
     */
    public static final boolean DELETE_ON_EXIT_DEFAULT = !Boolean.getBoolean(PROPERTY_SAVE_TEMP_FILE);
    /**
     * System property: is stdout logging enabled? Default: false
     */
    public static final String PROPERTY_LOG_STDOUT = "com.pelvofen.atg.datasource.test.DsTestUtils.stdout";
    /**
     * if SYSOUT, output is sent to system.out via {@link DsTestUtils#output(String) output(String)} method
     */
    private static final boolean SYSOUT = Boolean.getBoolean(PROPERTY_LOG_STDOUT);
    
    public static final String defaultConfigFile = "/com/pelvofen/atg/datasource/DsTestUtils.properties";
    public static final String defaultDateFormat = "yyyy-MM-dd HH:mm:ss.SSS";
    private static final DateTimeFormatter defaultDateParser = DateTimeFormat.forPattern(defaultDateFormat);
    /**
     * FastDateFormat is thread-safe, unlike SimpleDateFormat, so one static instance can be
     * shared.
     */
    private static final FastDateFormat defaultDateFormatter = FastDateFormat.getInstance(defaultDateFormat);

    private SettableClock clock = new SettableClock(SettableClock.NOW);
    
    /**
     * Static, so the "Cumulative" time in output is measured from class load, not from instance
     * creation.
     */
    private static final long startTime = System.nanoTime();
    /**
     * Origin of the "Split" time. It is reset on every output call, so the first split is measured
     * from construction.
     */
    private long sinceLastOutput_nano = System.nanoTime();
    
    private DataSourceConfig config;
    
    private final String className;

    /**
     * All three are charsets every Java platform must support. The isSupported check still filters
     * what goes into charsets.
     */
    private String[] charsetsToTest = { "US-ASCII", "ISO-8859-1", "UTF-8" };
    /**
     * TreeMap keeps the charsets sorted by name.
     */
    private Map<String,Charset> charsets = new TreeMap<>();
    
    /** instance counter, settable via {@link DsTestUtils#setCounter(int) setCounter} */
    private int counter = 1;
    /** class-wide counter to assist with creating unique filenames */
    private static int clsCounter = 1;
    
    /**
     * If false, {@link DsTestUtils#createTestTransactions(int...) createTestTransactions}
     * uses hard-coded timestamps from the test clock; if true, the current date is used.
     * @see DsTestUtils#setHardCodedTimestamps(boolean)
     */
    private boolean liveDates = false;

    
    public DsTestUtils() {
        this(new DataSourceConfig(defaultConfigFile), classLog, null);
    }
    public DsTestUtils(String configFileName) {
        this(new DataSourceConfig(configFileName), classLog, null);
    }
    public DsTestUtils(Object testClass) {
        this(new DataSourceConfig(defaultConfigFile), classLog, testClass);
    }
    public DsTestUtils(Logger lgr, Object cls) {
        this(new DataSourceConfig(defaultConfigFile), lgr, cls);
    }
    public DsTestUtils(Logger lgr, Class cls) {
        this(new DataSourceConfig(defaultConfigFile), lgr, cls);
    }
    public DsTestUtils(DataSourceConfig c) {
        this(c, classLog, null);
    }
    public DsTestUtils(DataSourceConfig c, Logger l, Object cls) {
        this.instanceLog = l;
        // className must be set before the output-filename rewrite below, which reads it through
        // getClassName.
        this.className = (cls == null) ? null
                : (cls instanceof Class) ? ((Class)cls).getSimpleName()
                : (cls instanceof String) ? (String)cls : cls.getClass().getSimpleName();
        this.config = c;
        instanceLog.trace("setup config: "+config.toString());
        
        // If we've specified an output filename, it should be a reasonably meaningful
        // filename, unless it gets completely clobbered by the handler output redirect
        String tmpOut = config.getOutputFilename(); // for specifying in config object
        // Splits at the first dot. "output.xls" with class FooTest becomes "output-FooTest.xls",
        // and "a.b.xml" splits as "a" + ".b.xml". With no class name the filename is left
        // unchanged.
        if (tmpOut != null) {   // if overwriting output =~ /output.xls/ with output-xxx.xls
            int dot = tmpOut.indexOf('.');
            if (dot < 0) {
                dot = tmpOut.length(); // no extension
            }
            String prefix = tmpOut.substring(0, dot);
            String suffix = tmpOut.substring(dot);
            String tmpNew = getOutputFilename(prefix, suffix);
            config.setOutputFilename(tmpNew);
        }
        
        for (String cname : charsetsToTest) {
            if (Charset.isSupported(cname)) {
                Charset charset = Charset.forName(cname);
                charsets.put(cname, charset);
            }
        }

        // The test clock starts at construction time; createTestTransactions later resets it.
        clock.setTime(new Date());
    }
    
            
    /**
     * Create a simple handler for use during development and testing.
     * <p>Handler is a placeholder/mock listener that simply tracks how many
     *    times various event methods were invoked. 
     */
    public DataSourceListener getTestHandler() {
        // Start with AbstractHandler, then override any methods that we want to debug.
        DataSourceListener tmp = new AbstractHandler() {
            // Counters belong to each handler instance. Every call to getTestHandler returns a new
            // handler with all counts at zero.
            private int txBegin = 0;
            private int txCommit = 0;
            private int txEnd = 0;
            private int txRollback = 0;
            private int opAdd = 0;
            private int metaEvt = 0;
            private int destroyEvt = 0;
            private int initEvt = 0;
            
            // The base class is initialized before the call is counted.
            public void init(DsConfiguration conf, DsMetaData metaData) { super.init(conf, metaData); initEvt++; }
            public void destroy() {super.destroy(); destroyEvt++; }
            public GGDataSource.Status transactionBegin(DsEvent e, DsTransaction tx) { txBegin++; return super.transactionBegin(e, tx); }
            public GGDataSource.Status operationAdded(DsEvent e, DsTransaction tx, DsOperation op) { opAdd++; return super.operationAdded(e, tx, op);}
            public GGDataSource.Status transactionCommit(DsEvent e, DsTransaction tx) { txCommit++; return super.transactionCommit(e, tx);}
            public GGDataSource.Status transactionRollback(DsEvent e, DsTransaction tx) { txRollback++; return super.transactionRollback(e, tx); }
            public GGDataSource.Status metaDataChanged(DsEvent e, DsMetaData meta) { metaEvt++; return super.metaDataChanged(e, meta);}
            public String reportStatus() { return new StringBuilder()
                .append("(txBegin=").append(txBegin).append(", ")
                .append(" txCommit").append("=").append(txCommit).append(", ")
                .append(" txEnd").append("=").append(txEnd).append(", ")
                .append(" txRollback").append("=").append(txRollback).append(", ")
                .append(" opAdd").append("=").append(opAdd).append(", ")
                .append(" metaEvt").append("=").append(metaEvt).append(", ")
                .append(" destroyEvt").append("=").append(destroyEvt).append(", ")
                .append(" initEvt").append("=").append(initEvt).append(") ").toString(); 
            }
            
            @Override
            public String getDescription() { return "Mock test handler: "+super.getDescription(); };
        };
        return tmp;
    }
    
    
    
    /**
     * Returns a default mock initialized configuration for use in testing
     */
    public DataSourceConfig basicConfig () {          
        // Same as default, provide overrides and save to separate output file        
        String[][] defaults = {
            {"gg.home", "../sample-data/basic-tcust/"}
        };
        
        DataSourceConfig cfg = new DataSourceConfig(defaults);
        cfg.setHandlers("stdout, log, file");
        
        // Only a name is built here; getUniqueFilename(".xml") creates no file.
        String fName = this.getOutputFilename("output-tcust-" + this.getUniqueFilename(".xml"));
        cfg.setOutputFilename( fName );
        
        cfg.setMetaDataSource(MetaDataSrc.sourcedefs); // tcust.def
        cfg.setSourceDefsFile("tcust.def");
        
        cfg.setTrailPrefix("tt");
        
        return cfg;        
    }
    
    /**
     * Returns a default configuration for use in testing with "petstore" example
     */
    public DataSourceConfig petstoreConfig () { 
        DataSourceConfig cfg = new DataSourceConfig();

        cfg.setGGInstallDir("../sample-data/petstore/");
        cfg.setHandlers( DsHandler.Handler.file.toString() );
        
        cfg.setOutputFilename(getOutputFilename("output-petstore-" + getUniqueFilename(".xml")));

        cfg.setMetaDataSource( MetaDataSrc.sourcedefs);
        cfg.setSourceDefsFile("petstore.def");
        cfg.setTrailPrefix("pt");

        return cfg;
    }
    
    public static Properties getPropertiesFromString(String propString){ 
        return Util.getPropertiesFromString(propString);
    }
    
    /**
     * Abbreviated report of long strings. Set to 200 chars by default.
     * Useful for adding to output logs (when the full string is a bit too long,
     * but enough to identify uniquely).
     */
    public static String getSummary(StringWriter result){
        return getSummary(result.toString());
    }
    public static String getSummary(String result) {
        return getSummary(result, 200);
    }
    public static String getSummary(String str, int maxLen) { 
        // str must not be null. Example: a 500-char string gives "(len=500)[" + the summary of up
        // to 200 chars + "]".
        String s = "(len="+str.length()+")["+Convert.getSummary(str, maxLen)+"]";
        return s;
    }
    
    
    /** A unique identifier for a temp output file. */
    public File getUniqueFilename(String suffix, boolean deleteOnExit) throws IOException { 
        return getUniqueFilename("output-", suffix, deleteOnExit);
    }
    /** A unique identifier for a temp output file. */
    public static File getUniqueFilename(String prefix, String suffix, boolean deleteOnExit) throws IOException { 
        return getUniqueFilename(prefix, suffix, new File(BUILD_DIR), deleteOnExit);
    }
    /** A unique identifier for a temp output file. */
    public static File getUniqueFilename(String prefix, String suffix, File parentDir, boolean deleteOnExit) throws IOException { 
        classLog.debug("Creating temp file (deleteOnExit={}): prefix: '{}', suffix: '{}' parentDir: '{}'", new Object[]{deleteOnExit, prefix, suffix, parentDir});
        // createTempFile adds random digits between the prefix and the suffix, giving for example
        // "output-3-testWrite-<digits>.xml" in parentDir. The file is created on disk; a null
        // suffix gives ".tmp".
        File outfile = File.createTempFile(getUniqueFilename(prefix, "-"), suffix, parentDir);
        if (deleteOnExit) {
            // Deletion happens only at normal JVM termination, not if the process is killed.
            outfile.deleteOnExit();
        }
        return outfile;
    }
    
    /**
     * Return the path of the generated temporary file, in UNIX path delimiters 
     * (forward slashes '/' instead of using the platform specific separator character). 
     */
    public static String getUniqueFilenamePath(String prefix, String suffix, boolean deleteOnExit) throws IOException { 
        return getPath(getUniqueFilename(prefix, suffix, deleteOnExit));
    }
    
    /** Pathname using forward slashes. */
    public static String getPath(File file) {
        String s = file.getPath();
        // Conversion happens only where the platform separator is a backslash; elsewhere the path
        // is returned as is.
        if (File.separatorChar == '\\') {
            s = s.replace('\\', '/'); // unix style separators
        }
        return s;
        
    }
    public static int getCountInc() {
        // Returns the value before incrementing, so the first call yields 1.
        return clsCounter++;
    }
    
    /**
     * Unlike the File-returning overloads, this only builds a name. No file is created.
     */
    public static String getUniqueFilename(String prefix, String suffix) { 
        return getUniqueName(prefix) + suffix;
    }
    public static String getUniqueFilename(String suffix) { 
        return getUniqueName("output-") + suffix;
    }

    /**
     * Compare two files; returns the remainder of the actual file's contents
     * from where it differs from the expected file, or an empty string if equal.
     */
    public static String fileDiff(File expectedFile, File actualFile) {
        boolean equal = false;
        String diff = "";
        String expectedFilename = expectedFile.getPath();
        String actualFilename = actualFile.getPath();
        try {
            // The byte comparison runs first. Both files are read into strings only on a mismatch,
            // to compute the difference.
            equal = FileUtils.contentEquals(expectedFile, actualFile);
            if (!equal) {
                // Decoded with the platform default charset, so results can vary between machines.
                String s1 = FileUtils.readFileToString(expectedFile);
                String s2 = FileUtils.readFileToString(actualFile);
                // Returns the remainder of the actual content starting at the first differing
                // character.
                diff = StringUtils.difference(s1, s2);
                if (classLog.isDebugEnabled()) {
                    classLog.debug("files not equal, diff: " + diff);
                }
            }
            return diff;
        } catch (IOException ioe) {
            String msg = "Unable to compare files for equality: expected=" + expectedFilename + ", actual="
                    + actualFilename + ". " + ioe.getLocalizedMessage();
            classLog.warn(msg);
            // GGException must be unchecked, because this method declares no throws clause.
            throw new GGException(msg, ioe);
        }
    }

    public static String readFileToString(File fname) throws IOException {
        String s = FileUtils.readFileToString(fname);
        return s;
    }

    public static String readFileToString(String fname) throws GGException {
        try {
            return FileUtils.readFileToString(loadFileResource(fname));
        } catch (IOException e) {
            throw new GGException("IOException reading a file into a string", e);
        }
    }

    public String fileDiff(String expectedFilename, File actualFile) {
        File expectedFile = loadFileResource(expectedFilename);
        return fileDiff(expectedFile, actualFile);
    }

    public String fileDiff(String expectedFilename, String actualFilename) {
        String diff = "";
        File expectedFile = loadFileResource(expectedFilename);
        File actualFile = loadFileResource(actualFilename);
        diff = fileDiff(expectedFile, actualFile);
        return diff;
    }

    public static File loadFileResource(String fname) throws GGException {
        return Util.loadFileResource(fname);
    }

    public void setCounter(int c) {
        counter = c;
    }

    private static String getUniqueName(String prefix) {
        // A null argument resolves to the (String, String) overload, the most specific one. This
        // call therefore does not go through the Object overload.
        return getUniqueName(prefix, null);
    }
    private static String getUniqueName(String prefix, Object cls) {
        String className = (cls == null) ? null
                : (cls instanceof Class) ? ((Class)cls).getSimpleName()
                : (cls instanceof String) ? (String)cls : cls.getClass().getSimpleName();
        return getUniqueName(prefix, className);
    }
    /**
     * Return a unique string for a temp file.<br>
     * Format:  "${prefix}${count}-${className}-${methodName}"
     */
    private static String getUniqueName(String prefix, String className) {
        // Builds "${prefix}${count}-${methodName}", with "${className}-" before the method name
        // when a class name is given. Example: prefix "output-", counter 7, no class, called from
        // testWrite gives "output-7-testWrite". The counter is class-wide, so names stay distinct
        // across instances.
        String unique = Integer.toString(DsTestUtils.getCountInc());
        // Get name of method name:
        StackTraceElement[] stack = new Exception().getStackTrace();
        String methodName = "test";
        String defaultM = null;
        // Starts at 1 to skip this frame. The loop stops at the first frame whose method name
        // starts with "test" or ends in "test" or "Test". If none matches, methodName is left as
        // the outermost frame's name.
        for (int i=1; i < stack.length; i++) {
            methodName = stack[i].getMethodName();
            // Frames named "get" plus an uppercase letter are skipped for the fallback, so helpers
            // such as getUniqueName, getUniqueFilename and getOutputFilename are never used as the
            // name.
            if (defaultM == null && ! methodName.matches("^get[A-Z].*$")) {
                defaultM = methodName;
            }
            if (methodName.matches("^test.*$") || methodName.matches("^.*[tT]est$")) {
                break; // this looks like a test method...let's deduce a filename from its name
            }
        }
        // Only a fallthrough ending in "main" is replaced, by the first non-getter frame or by
        // "test". Any other outermost name (for example a thread's run) is kept as it stands.
        if (methodName.equals("main")) {
            methodName = (defaultM != null) ? defaultM : "test";
        }
        if (className != null) {
            methodName = className + "-" + methodName;
        }
        return prefix + unique + "-" + methodName;
    }
    
    /**
     * Final because the constructor calls it; an override would run before a subclass finished
     * initializing.
     */
    public final String getOutputFilename(String fileExtension) {
        return getOutputFilename("output", fileExtension);
    }
    /**
     * Example: prefix "output", extension ".xml", class FooTest gives "output-FooTest.xml". With
     * no class name the result is "output.xml".
     */
    public final String getOutputFilename(String prefix, String fileExtension) {
        return prefix + getClassName("-", "") + fileExtension;
    }
    
    private String getClassName(String prefix, String suffix) {
        return (className != null) ? prefix + className + suffix : "";
    }
    /** if SYSOUT, output is sent to system.out */
    public void output(String msg) {
        // Example: "====FooTest: msg (Split: ..., Cumulative: ...)". The "FooTest: " part is
        // omitted when no class name was given.
        msg = "===="+getClassName("", ": ") + msg + getElapsed();
        if (SYSOUT) { System.out.println(msg); }
        instanceLog.info(msg);
    } 

    /** if SYSOUT, output is sent to system.out */
    public void output() {
        String clsName = thisClassName;
        String methodName = "output";
        StackTraceElement[] stack = new Exception().getStackTrace();
        // Reports the first caller frame outside DsTestUtils. If none is found, it logs
        // "DsTestUtils: output".
        for (int i=1; i < stack.length; i++) {
            String tmp = stack[i].getClassName();
            // Strips the package. For a class in the default package lastIndexOf gives -1, so the
            // whole name is kept.
            tmp = tmp.substring(tmp.lastIndexOf('.') + 1);
            if (!tmp.equals(thisClassName)) {
                clsName = tmp;
                methodName = stack[i].getMethodName();
                break;
            }
        }
        String msg = "===="+clsName+": "+methodName + getElapsed();
        if (SYSOUT) { System.out.println(msg); }
        instanceLog.info(msg);
    } 
    
    private String getElapsed() {
        long now_nano = System.nanoTime();
        long elapsed_ms = Convert.toMillis(now_nano - sinceLastOutput_nano);
        long totalElapsed_ms = Convert.toMillis(now_nano - startTime);
        // Updating the split origin here means each output call reports time since the previous
        // one on this instance.
        sinceLastOutput_nano = now_nano;
        String elapsed = " (Split: " + Convert.formatElapsedTime(elapsed_ms) + 
            ", Cumulative: "+Convert.formatElapsedTime(totalElapsed_ms)+")";
        return elapsed;
        
    }

    public Properties getProperties() { return config.getProperties(); }
    public DataSourceConfig getDefaultConfig() { return config; }

    public static void logStackTrace(Logger mylog, Object msg) {
        mylog.warn(msg + "\n" + getStackTrace());
    }
    private static String getStackTrace() {
        StackTraceElement[] stack = new Exception().getStackTrace();
        StringBuilder s = new StringBuilder();
        for (StackTraceElement frame : stack) {
            String cName = frame.getClassName();
            // Keeps only the project's own frames and drops this utility's frames, so the trace
            // starts at the caller.
            if (cName.contains("com.pelvofen") && !cName.contains("DsTestUtils")) {
                s.append("  ====>").append(frame.toString()).append("\n");
            }
        }
        return s.toString();
    }

    /**
     * ============ generate record data for test use... ============
     */

    public void setDateFormat(String fmt) { clock.setDateFormat(fmt);
    }    
    public Date parseDate(String s) { 
        return clock.parseDate(s);
    }
    public Date getTime() {
        return clock.getTime();
    }
    public String getTimeAsStr() {
        return format(getTime());
    }
    public void setHardCodedTimestamps(boolean b) {
        // The flag is inverted: true means use the fixed test-clock timestamps, false means use
        // the current date.
        liveDates = !b;
    }
    public void setTime(Date d) {
        clock.setTime(d);
    }
    public void setTime(String s) {
        clock.setTime(parseDate(s));
    }
    public Date setTime(int field, int amount) {
        return clock.setTime(field, amount);
    }    
    public String format(Date d) {
        return clock.format(d);
    }
    
    public DsColumn getColumnWithBeforeValue() {
        return getColumnWithBeforeValue(null);
    }
    public DsColumn getColumnWithBeforeValue(String seedValue) {
        // Seed "x" gives "Current Value: x" and "Before Value: x". Without a seed the values are
        // "Current Value" and "Before Value".
        seedValue = (seedValue != null) ?  ": "+seedValue : "";
        String currentValStr = "Current Value"+seedValue;
        // getBytes without a charset uses the platform default encoding.
        byte[] currentValBinary = currentValStr.getBytes();
        boolean hasCurrentValue = true;
        String beforeValStr = "Before Value"+seedValue;
        byte[] beforeValBinary = beforeValStr.getBytes();
        boolean hasBeforeValue = true;
        
        DsColumnAfterValue afterVal = new DsColumnAfterValue(currentValStr, currentValBinary);
        DsColumn beforeVal = new DsColumnBeforeValue(beforeValStr, beforeValBinary);
        
        DsColumn result = new DsColumnComposite(afterVal);
        result.add(beforeVal);
        
        // These checks run only when assertions are enabled with -ea.
        assert (result.getBefore() != null) : "composite was constructed with 'after', and 'before' was added";
        assert (result.getAfter() != null) : "composite was constructed with 'after', and 'before' was added";
        
        return result;    
    }
    public DsColumn getColumnWithoutBeforeValue() {
       String currentValStr = "Current Value";
        byte[] currentValBinary = currentValStr.getBytes();
        boolean hasCurrentValue = true;
        DsColumnAfterValue colValue = new DsColumnAfterValue(currentValStr, currentValBinary);
        DsColumn result = new DsColumnComposite(colValue);
        return result;
    }

    public DsOperation getOperationWholeTX() {
        String tableName = "TestSchema.TestTable";
        String txTimeAsStr = format(getTime());
        long seqno_pos = 1234;
        long rba_pos = 1000;
        DsRecord rec;
        ColData cData = new ColData();
        
        DsColumn[] cols = new DsColumn[2];
        for (int i=0; i < cols.length; i++) {
            // The first column takes ColData's defaults ("after val"). Each next column comes from
            // getNext, so the second is "value for TestCo01".
            cols[i] = new DsColumnComposite(new DsColumnAfterValue(cData.valStr, cData.valBin));
            cData = cData.getNext();
        }
        rec = new DsRecord(cols);
        
        TableName name = new TableName(tableName);
        DsOperation.OpType type = DsOperation.OpType.DO_INSERT;
        
        long usedRba = rba_pos;
        rba_pos++;
        DsOperation result = new DsOperation(name, type, txTimeAsStr, seqno_pos, usedRba, rec, TxState.WHOLE);
        
        return result;
    }

    static class ColData {
        int index = 0;
        String name = "TestCol";
        String valStr = "after val";
        byte[] valBin = valStr.getBytes();
        ColData before = null;
        
        public ColData() {
        }
        public ColData(int i, String nm, String val) {
            this(i, nm, val, null);
        }
        public ColData(int i, String nm, String val, String beforeVal) {
            this.index = i;
            this.name = nm;
            this.valStr = val;
            this.valBin = valStr.getBytes();
            // Only the top-level ColData can hold a before value; the nested one is built without
            // one.
            this.before = (beforeVal != null) ? new ColData(i, nm, beforeVal) : null;
        }
        
        public boolean hasBefore() { return before != null; }
        public ColData getNext() {
            int tmpIndex = this.index+1;
            // Zero-pads indexes below 10: 1 becomes "01", 10 stays "10".
            String tmpIndexStr = (tmpIndex < 10) ? "0"+tmpIndex : ""+tmpIndex;
            // Drops the last character of the name and appends the two-digit index, so "TestCol"
            // at index 0 becomes "TestCo01". The name must not be empty, or substring throws.
            String tmpColName = this.name.substring(0, this.name.length() - 1) + tmpIndexStr;
            return new ColData(tmpIndex, tmpColName, "value for "+tmpColName);
        }
    }
    
    /**
     * A quick method for sending a DataSource updates to a DataSourceListener, 
     * useful for debugging off-the-grid and directly isolating updates.
     */
    public static void generateSampleData(UserExitDataSource dataSource) { 
        generateSampleData(dataSource, 2345, 1111, 1);
    }
    /**
     * 
     * A quick method for sending a DataSource updates to a DataSourceListener, 
     * useful for debugging off-the-grid and directly isolating updates.
     * 
     * @param dataSource UserExitDataSource
     * @param args long[] .. optional. First element is the initial seqno (at least 1,
     *        so that the GGTranID isn't considered bad). If 2 elements, includes 
     *        both seqno and the initial rba. If 3 elements, also includes the number 
     *        of iterations. A 4th element sets the generated column size.
     */
    public static void generateSampleData(UserExitDataSource dataSource, long... args) {
        String tableName = "Schema.SomeTable";
        long seqno_pos = (args.length > 0) ? args[0] : 1234;
        long rba_pos = (args.length > 1) ? args[1] :  1000;
        long iterations = (args.length > 2) ? args[2] : 1;
        // A non-positive or missing fourth argument leaves values unpadded, keeps the fixed
        // timestamp and uses a column size of 20.
        int genColsize = (args.length > 3) ?  (int) args[3] : -1;

        // Clamped to at least 1 so the resulting transaction ID is not treated as bad. Example: a
        // seqno of 0 or -5 becomes 1.
        seqno_pos = Math.max(seqno_pos, 1L); // avoid negative numbers or bad sequence ID #s
        rba_pos = Math.max(rba_pos, 1L);
        
        // Create simple descriptor data for a table:
        SimpleDateFormat simpleDate = new SimpleDateFormat(defaultDateFormat);
        String txTimeAsString = "2008-12-31 12:34:56.000";
        int colSz = 20;
        // A positive column size also switches the timestamp to the current time, so such runs are
        // not reproducible.
        if (genColsize > 0) {
            txTimeAsString = defaultDateFormatter.format(new Date());
            colSz = genColsize;
        }

        for (int i=0; i < iterations; i++) { 
            // The before values point at the previous position and are taken before any rollover.
            // Defaults (2345, 1111) give "before val 2344:1110" and "after val 2345:1111".
            long last_rba = rba_pos-1;
            long last_seq = seqno_pos-1;
            // Rollover is checked only at the start of an iteration. One iteration's three
            // operations can therefore run past 9999 before seqno is bumped and rba restarts at 0,
            // which is below the clamp minimum of 1.
            if (rba_pos > 9999) {
                seqno_pos++;
                rba_pos = 0;                
            }
            // Create dummy data for 2 columns:
            int colIndex = 0;
            String colNameA = "TestColA";
            String colNameB = "TestColB";
            char[] tmpData = new char[colSz]; Arrays.fill(tmpData, 'a'); String bufData = new String(tmpData);
            String currentValueStr = "after val "+seqno_pos+":"+rba_pos+"";
            currentValueStr = (genColsize > 0) ? currentValueStr + "... data: "+bufData : currentValueStr;
            byte[] currentValueBinary = currentValueStr.getBytes();
            String beforeValueStr = "before val "+last_seq+":"+last_rba+"";
            beforeValueStr = (genColsize > 0) ? beforeValueStr + "... data: "+bufData : beforeValueStr;
            byte[] beforeValueBinary = beforeValueStr.getBytes();
            boolean hasCurrentValue = true;
            boolean hasBeforeValue = true;
            ArrayList<DsColumn> columns = new ArrayList<DsColumn>();
            
            boolean usingPseudoKey = false;
            
            DsType t = DsType.getDsType(
                    DsType.GGType.GG_ASCII_V, 
                    DsType.GGSubType.GG_SUBTYPE_DEFAULT, 
                    (short)20, 20);
            java.util.ArrayList<ColumnMetaData> allColMeta = new java.util.ArrayList<ColumnMetaData>();
            allColMeta.add(new ColumnMetaData(
                colNameA,                       // col name
                0,                              // col index
                colNameA.length(),              // col name len
                (short) t.getGGDataType().getValue(),        // native data type
                (short) t.getGGDataType().getValue(),        // GG data type
                (short) t.getGGDataSubType().getValue(),     // GG sub-type
                (short) 1,                             // is nullable
                (short) 1,                             // is part of PK
                (short) 0,                             // key column index
                colSz,                  // col len
                (long) colSz,                  // binary len
                colSz,                  // precision
                (short) 0,                             // scale
                (short) 0));                         // source or target
            allColMeta.add(new ColumnMetaData(
                colNameB,                       // col name
                1,                              // col index
                colNameB.length(),              // col name len
                (short) t.getGGDataType().getValue(),        // native data type
                (short) t.getGGDataType().getValue(),        // GG data type
                (short) t.getGGDataSubType().getValue(),     // GG sub-type
                (short) 1,                             // is nullable
                (short) 1,                             // is part of PK
                (short) 0,                             // key column index
                colSz,                  // col len
                (long) colSz,                  // binary len
                colSz,                  // precision
                (short) 0,                             // scale
                (short) 0));                         // source or target

            // register the table's column metadata with the data source:
            dataSource.newTableMetaData(tableName, usingPseudoKey, allColMeta);
            colIndex = 0;
            columns.add(dataSource.createColumnValue(colIndex,
                colNameA,
                currentValueStr, 
                currentValueBinary, 
                beforeValueStr, 
                beforeValueBinary, 
                hasCurrentValue, 
                hasBeforeValue ));
            colIndex = 1;
            columns.add(dataSource.createColumnValue(colIndex,
                    colNameB,
                    currentValueStr, 
                    currentValueBinary, 
                    beforeValueStr, 
                    beforeValueBinary, 
                    hasCurrentValue, 
                    hasBeforeValue ));
            int io_type = 10; // IO type (transaction record type)
 
            short tx_start_0 = 0;
            short tx_middle_1 = 1;
            short tx_end_2 = 2;
            short tx_whole_3 = 3;
        
            // All three operations carry the same columns and values. They differ only in the
            // tx-position flag (start, middle, end) and in consecutive rbas from the
            // post-increment.
            dataSource.createOperation(
                    tableName, 
                    io_type,
                    txTimeAsString,  // timestamp
                    seqno_pos, 
                    rba_pos++, 
                    tx_start_0, // tx_start_0, tx_middle_1, tx_end_2, tx_whole_3
                    columns); // dynamic data columns for the record
            
            dataSource.createOperation(
                    tableName, 
                    io_type,
                    txTimeAsString,  // timestamp
                    seqno_pos, 
                    rba_pos++, 
                    tx_middle_1, // tx_start_0, tx_middle_1, tx_end_2, tx_whole_3
                    columns); // dynamic data columns for the record

            dataSource.createOperation(
                    tableName, 
                    io_type,
                    txTimeAsString,  // timestamp
                    seqno_pos, 
                    rba_pos++, 
                    tx_end_2, // tx_start_0, tx_middle_1, tx_end_2, tx_whole_3
                    columns); // dynamic data columns for the record
        }
        
        String s = dataSource.getStatusReport();
        classLog.info("========== report: \n"+s+"==========================="+"\n");
        
        // Header:
        s += "Number of handlers: "+dataSource.getDataSourceListeners().size();
        for (DataSourceListener lsn : dataSource.getDataSourceListeners()) {
            s += "=================================";
            s += lsn;
            s += "---------------------------------";
        }
    }
    
    
    
    /**
     * Create some test dummy data
     */
    public Map<DsMetaData, List<DsTransaction>> createTestTransactions(){
        // The no-arg call passes 1 transaction of 4 operations. The 3/5/10/20 defaults below apply
        // only when the varargs form gets fewer arguments, for example createTestTransactions(2)
        // gives 2 transactions of 5 operations and 10 columns.
        return createTestTransactions(1, 4);
    }
    
    /**
     * Create some test dummy data
     */
    public Map<DsMetaData, List<DsTransaction>> createTestTransactions(int...args){
        instanceLog.debug("createTestTransactions"); 
        // Set up parameters:
        int numTxs = (args.length > 0) ? args[0] : 3;
        int numOps = (args.length > 1) ? args[1] : 5;
        int numCols = (args.length > 2) ? args[2] : 10;
        int colBufSz = (args.length > 3) ? args[3] : 20;
        boolean useDefaultColBufSz = true;
        // Padding is applied only when a fourth argument is given, even if that argument equals
        // the default of 20.
        if (args.length > 3) { useDefaultColBufSz = false; } //else leave it alone (default value)
        
        instanceLog.debug("createTestTransactions: numTx="+numTxs+", nunOps="+numOps+", numCols="+numCols+", colSize="+colBufSz);

        // Create dummy data for long columns:
        char[] tmpData = new char[colBufSz]; Arrays.fill(tmpData, 'a'); String bufData = new String(tmpData);

        // Starting positions. Both are pre-incremented before use, so these exact values are never
        // emitted.
        long seqno = 9999;
        long rba = 49999;
        
        int count = 0;
        Map<DsMetaData, List<DsTransaction>> map = new TreeMap<DsMetaData, List<DsTransaction>>();
        List<DsTransaction> txList = new ArrayList<DsTransaction>();

        ArrayList<ColumnMetaData> allColMeta = new ArrayList<ColumnMetaData>();
        int cmetacount = 0; // column metadata count
        for (; cmetacount < numCols; cmetacount++) {
            allColMeta.add(cmetacount, new ColumnMetaData("column"+cmetacount, cmetacount));
        }
        
        // Default table names are A, B, A, B, etc.
        TableName tNameA = new TableName("myschema.sampleTableAAA");
        TableName tNameB = new TableName("myschema.sampleTableBBB");        
        TableMetaData tMetaA = new TableMetaData(tNameA, allColMeta);
        TableMetaData tMetaB = new TableMetaData(tNameB, allColMeta);

        DsMetaData meta = new DsMetaData();
        meta.setTableMetaData(tMetaA);
        meta.setTableMetaData(tMetaB);
         
        // Reset clock back to starting time in case this test case is invoked more than once:
        Date startDate = liveDates ? new Date() : parseDate("2007-04-10 15:23:28.387");
        // Hard-coded mode always restarts at the same instant, so repeated calls produce the same
        // timestamps.
        setTime(startDate);
        
        GGTranID id = null;
        // Create test Transactions:
        for (int t=0; t < numTxs; t++) { 
            // seqno and rba are pre-incremented, so the first transaction's id is (10000, 50000).
            // Every later id takes the next value of both counters.
            id = GGTranID.getID(++seqno, ++rba);
            // Every transaction carries the start date, not the per-record timestamps.
            DsTransaction tx = new DsTransaction(id, startDate);

            // For each Transaction, create recs:
            for (int recNum=0; recNum < numOps; recNum++) {
                instanceLog.debug(" creating record "+id);
                DsColumn[] cols = new DsColumn[numCols]; 
                // create recs w/ x number of columns:
                for (int colIndex = 0; colIndex < numCols; colIndex++) {
                    // Example for the first column: "000000: col 000/010 , rec (0000,0001)/0004".
                    // count runs across all transactions and columns.
                    String dummyData = String.format("%06d: col %03d/%03d , rec (%04d,%04d)/%04d", count++, colIndex, numCols, recNum, recNum+1, numOps);
                    // optionally pad columns with bulk data
                    dummyData += (useDefaultColBufSz) ? "" : "... etc: " + bufData;
                    DsColumn col = getColumnWithBeforeValue(dummyData);
                    cols[colIndex] = col;
                    
                    // Set up differing column metadata:
                    DsColumn afterCol = col.getAfter();
                    DsColumn beforeCol = col.getBefore();
                    int strLen = afterCol.getValue().length();
                    ColumnMetaData cmeta = allColMeta.get(colIndex);
                    // A column's metadata length only grows: the entry is replaced when a value is
                    // longer than the current length. Only column 0 is marked as part of the key.
                    if (strLen > cmeta.getColumnLength()) {
                        DsType dsType = DsType.getDsType(DsType.GGType.GG_ASCII_V, DsType.GGSubType.GG_SUBTYPE_DEFAULT,(short)0, 0 );                        
                        String colName = "column"+colIndex;
                        long max_name_length = colName.length();
                        short native_data_type = (short) dsType.getJDBCType();
                        short gg_data_type = (short) dsType.getGGDataType().getValue();
                        short gg_sub_data_type = (short) dsType.getGGDataSubType().getValue();
                        short is_nullable = 0;
                        short is_part_of_key = (short) ((colIndex == 0) ? 1 : 0);
                        short key_column_index = 0;
                        long length =  (long) strLen;
                        long binary_length = (long) strLen; 
                        long precision = (long) 0;
                        short scale = 0;
                        short source_or_target = 0;
                        
                        allColMeta.set(colIndex, 
                                new ColumnMetaData(
                                    colName, // col name
                                    colIndex,       // col index
                                    max_name_length,        //max_name_length
                                    native_data_type,        // native data type
                                    gg_data_type,        // GG data type
                                    gg_sub_data_type,     // GG sub-type
                                    is_nullable,             // is nullable
                                    is_part_of_key, // is part of PK
                                    key_column_index, // key column index
                                    length, // col len
                                    binary_length,      // binary len
                                    precision,                             // precision
                                    scale,
                                    source_or_target));
                        
                    }
                }
                
                String timeStamp = "";
                // The clock moves once per loop pass, not once per operation, so an A/B pair
                // shares one timestamp.
                if (!liveDates) {
                    // Hard-coded timestamps: advance the test clock by 1s per record
                    timeStamp = getTimeAsStr();
                    setTime(Calendar.SECOND, 1);
                }
                else { 
                    timeStamp = format(new Date()); 
                }
                
                // The first operation of each transaction reuses the transaction's id. Every later
                // operation, table B ones included, gets a fresh id. Example, numOps=4:
                // A(10000,50000), B(10001,50001), A(10002,50002), B(10003,50003).
                if (recNum > 0) { id = GGTranID.getID(++seqno, ++rba); } // new id for each record after the first
                
                DsRecord recA = new DsRecord(cols);
                DsOperation opA = new DsOperation(tNameA, DsOperation.OpType.DO_INSERT, 
                        timeStamp, id.getSeqNo(), id.getRBA(), recA);
                tx.addOperation(opA);

                // Alternate operations between table A and table B:
                if (recNum < (numOps-1)) {
                    recNum++;
                    id = GGTranID.getID(++seqno, ++rba);
                    DsRecord recB = new DsRecord(cols);
                    DsOperation opB = new DsOperation(tNameB, DsOperation.OpType.DO_INSERT, 
                            timeStamp, id.getSeqNo(), id.getRBA(), recB);
                    tx.addOperation(opB);
                }
            }

            // Each transaction is committed before it is added to the list returned to the caller.
            tx.setCommitted();
            txList.add(tx);
        }

        // Add updates to mapping:
        map.put(meta, txList);
 
        meta.close();
        
        return map;
    }
    
    public static void main(String[] args) {
        Date ts = new Date();
        classLog.info("now: : "+ts);

        DsTestUtils util = ((args.length > 0) ? new DsTestUtils(args[0]) : new DsTestUtils());
        classLog.info("current test time: "+util.getTime());
        
        DsColumn col1 = util.getColumnWithBeforeValue();
        classLog.info("column w/ before value: "+col1);

        ts = util.setTime(Calendar.MINUTE, 2);
        classLog.info("current test time: "+util.format(ts));
        DsColumn col2 = util.getColumnWithoutBeforeValue();
        classLog.info("column w/ after value:  "+col2);
        
        ts = util.setTime(Calendar.MINUTE, 2);
        classLog.info("current test time: "+util.format(ts));
        DsOperation op1 = util.getOperationWholeTX();
        classLog.info("operation whole tx: "+op1);
    }

}

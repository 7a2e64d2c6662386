/*
 * Starts each user-exit program through its main in-process, and the launcher in a child JVM, with
 * a file handler configured to write XML, then checks what was printed, logged or written. Before
 * each test a run.properties in a temp folder is put on the context class loader; after it, the
 * loader is put back and the conf system property cleared. stdout and logged swap System.out or
 * attach a log handler around a runnable and undo it in finally; other test classes use them too.
 * operationsWritten counts the operations in the XML the handler wrote.
 */
package com.pelvofen.atg.testutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.pelvofen.atg.datasource.DataSourceConfig;
import com.pelvofen.atg.datasource.DataSourceLauncher;
import com.pelvofen.atg.datasource.UserExitMain;
import com.pelvofen.atg.datasource.test.DsTestUtils;
import com.pelvofen.atg.ggjava.Main;
import com.pelvofen.atg.util.JUL;
import com.pelvofen.atg.util.VersionInfo;
import com.pelvofen.atg.util.crypt.KryptoUtil;

import gg.Console;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The user-exit programs, each started through its main as the README starts it. */
public class ProgramsTest {

    /**
     * Holds run.properties, the handler's out.xml and any files a test adds.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The context class loader from before the test, put back by restore.
     */
    private ClassLoader loader;
    /**
     * The handler's output file; its absolute path is written into run.properties.
     */
    private File out;

    /** A configuration file in a folder on the classpath, as the README's config dir. */
    @Before
    public void configOnClasspath() throws Exception {
        out = new File(tmp.getRoot(), "out.xml");
        // File handler x writing XML to out, with checkpoint and token store set to none.
        FileUtils.writeStringToFile(new File(tmp.getRoot(), "run.properties"),
                "gg.handlerlist=x\ngg.handler.x.type=file\ngg.handler.x.format=xml\n"
                + "gg.handler.x.file=" + out.getAbsolutePath() + "\ngg.checkpoint.mode=none\ngg.tokenstore=none\n",
                StandardCharsets.UTF_8);
        loader = Thread.currentThread().getContextClassLoader();
        // The child loader keeps the old loader as parent, so "run.properties" resolves by name
        // from the temp folder and everything else resolves as before.
        Thread.currentThread().setContextClassLoader(
                new URLClassLoader(new URL[] { tmp.getRoot().toURI().toURL() }, loader));
    }

    @After
    public void restore() {
        Thread.currentThread().setContextClassLoader(loader);
        // Some tests set the conf property themselves, others through the programs; clearing it
        // keeps the next test independent.
        System.clearProperty(DataSourceConfig.GGS_CONF);
    }

    /** What the given code prints to stdout; the JMS tool tests use it too. */
    public static String stdout(ThrowingRunnable r) throws Exception {
        PrintStream old = System.out;
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // Autoflush is on and the bytes are decoded as UTF-8 below, matching the stream's
        // encoding.
        System.setOut(new PrintStream(b, true, "UTF-8"));
        try {
            r.run();
        } finally {
            // Restored even when the code throws; the exception then propagates and the captured
            // text is dropped.
            System.setOut(old);
        }
        return b.toString("UTF-8");
    }

    public interface ThrowingRunnable {
        void run() throws Exception;
    }

    /** What the given code logs under the logger name at the level; the handler tests use it too. */
    public static String logged(String name, Level level, ThrowingRunnable r) throws Exception {
        StringBuilder sb = new StringBuilder();
        // Collects only the raw message of each record, unformatted and one per line.
        Handler h = new Handler() {
            @Override
            public void publish(LogRecord rec) {
                sb.append(rec.getMessage()).append('\n');
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        Logger l = Logger.getLogger(name);
        l.addHandler(h);
        // Lets records at the given level through this logger; setLevel(null) afterwards makes it
        // inherit its parent's level again.
        l.setLevel(level);
        try {
            r.run();
        } finally {
            l.removeHandler(h);
            l.setLevel(null);
        }
        return sb.toString();
    }

    private int operationsWritten() throws Exception {
        // Splitting on "<operation " yields one piece more than there are elements: two operations
        // give three pieces and a count of 2, and a file with none gives 0.
        return FileUtils.readFileToString(out, StandardCharsets.UTF_8).split("<operation ").length - 1;
    }

    @Test
    public void consolePrintsVersionAndProperties() throws Exception {
        // from /app.properties
        String version = stdout(() -> Console.main(new String[0]));
        assertTrue(version, version.contains("Change-data capture adapters: files, JMS and caches, 1.0\n")
                && version.contains("Built with Java 17  (class version: 61.0)"));
        assertEquals("Change-data capture adapters: files, JMS and caches", stdout(() -> VersionInfo.main(new String[0])).trim());
        String props = stdout(() -> Console.main(new String[] { "-props" }));
        assertTrue(props, props.contains("gg.handlerlist") && props.contains("Default properties") && props.contains("Handlers:"));
    }

    @Test
    public void consoleProducerSendsSampleTransactionsToTheHandlers() throws Exception {
        // Three transactions of two operations give six; the later count of one shows each run
        // replaces out.xml rather than appending to it.
        Console.main(new String[] { "-producer", "-conf", "run.properties", "-tx", "3", "-op", "2" });
        assertEquals(6, operationsWritten());
        String xml = FileUtils.readFileToString(out, StandardCharsets.UTF_8);
        assertTrue(xml, xml.contains("table='PETSTORE.CATEGORY' type='INSERT'"));

        File defs = tmp.newFile("shop.def");
        // A source-defs file for one table of two columns; with -defs the producer makes its
        // operations for that table instead of the sample tables.
        FileUtils.writeStringToFile(defs, "Definition for table SHOP.CUSTOMER\nRecord length: 20\nSyskey: 0\nColumns: 2\n"
                + "CUST_ID 134 10 0 0 0 0 0 8 8 0 0 0 0 0 1 0 1 0\nNAME 64 10 10 0 0 1 0 10 10 0 0 0 0 0 1 0 0 0\n"
                + "End of definition\n", StandardCharsets.UTF_8);
        Console.main(new String[] { "-producer", "-conf", "run.properties", "-defs", defs.getPath(), "-tx", "1" });
        assertEquals(1, operationsWritten());
        assertTrue(FileUtils.readFileToString(out, StandardCharsets.UTF_8).contains("SHOP.CUSTOMER"));

        // a -conf that is not there fails the run and leaves the conf property as it was
        System.setProperty(DataSourceConfig.GGS_CONF, "run.properties");
        // A -conf that cannot be found makes main throw, and the property set just before must
        // still be in place afterwards.
        assertThrows(Exception.class, () -> Console.main(new String[] { "-producer", "-conf", "missing.properties" }));
        assertEquals("run.properties", System.getProperty(DataSourceConfig.GGS_CONF));
    }

    @Test
    public void sampleDataDriverQuickTestStartsTheUserExit() throws Exception {
        System.setProperty(DataSourceConfig.GGS_CONF, "run.properties");
        try {
            // -q runs a quick test through the user exit, which reports three operations received
            // and sent.
            String s = stdout(() -> SampleDataDriver.main(new String[] { "-q" }));
            assertTrue(s, s.contains("operations: received=3, sent=3"));
        } finally {
            // Stops the user exit the driver started, even when the assertion fails; the written
            // file is checked only after this.
            UserExitMain.shutdown();
        }
        assertEquals(3, operationsWritten());
        assertTrue(FileUtils.readFileToString(out, StandardCharsets.UTF_8).contains("<col name='TESTCOLB' index='1'>"));
    }

    @Test
    public void dsTestUtilsLogsSampleColumnsAndOperations() throws Exception {
        String log = logged(DsTestUtils.class.getName(), Level.INFO, () -> DsTestUtils.main(new String[0]));
        assertTrue(log, log.contains("column w/ before value: \"Current Value\" [before=\"Before Value\"]"));
        assertTrue(log, log.contains("operation whole tx: INSERT on TESTSCHEMA.TESTTABLE [W] [columns: 2]"));
    }

    @Test
    public void mainPrintsTheCurrentDate() throws Exception {
        // Strips the "Main: " prefix and parses the rest in the Date.toString layout with a US
        // locale, so day and month names parse whatever the default locale is.
        String printed = stdout(() -> Main.main(new String[0])).trim().substring("Main: ".length());
        Date date = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US).parse(printed);
        assertTrue(printed, Math.abs(System.currentTimeMillis() - date.getTime()) < 60000);
    }

    @Test
    public void sampleDataDriverHardTimeAdvancesOneSecondPerTransaction() throws Exception {
        System.setProperty(DataSourceConfig.GGS_CONF, "run.properties");
        stdout(() -> SampleDataDriver.main(new String[] { "-hardtime", "-n", "2", "-ops", "1" }));
        String xml = FileUtils.readFileToString(out, StandardCharsets.UTF_8);
        // With -hardtime the two transactions carry fixed timestamps exactly one second apart.
        assertTrue(xml, xml.contains("ts='2008-12-31 12:34:56.000'") && xml.contains("ts='2008-12-31 12:34:57.000'"));
    }

    @Test
    public void launcherLogsTheActivePropertiesAndSendsTheSampleTestDataItIsAskedFor() throws Exception {
        // The launcher runs in its own JVM so its system properties and main start as from the
        // command line; the temp folder leads the classpath so run.properties is found, and stderr
        // is merged into the output read below.
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-D" + DataSourceLauncher.TEST_DATA_PROPERTY + "=2",
                "-D" + DataSourceConfig.GGS_CONF + "=run.properties", "-cp", tmp.getRoot() + File.pathSeparator
                + System.getProperty("java.class.path"), DataSourceLauncher.class.getName()).redirectErrorStream(true).start();
        // Reads all output before waitFor, so the child cannot block on a full pipe.
        String log = new String(p.getInputStream().readAllBytes());
        assertEquals(log, 0, p.waitFor());
        // The active-properties log marks each setting that overrides a default.
        assertTrue(log, log.contains("\ngg.checkpoint.mode=none            # overrides default: java2cuserexit\n"));
        assertEquals(6, operationsWritten());
    }

    @Test
    public void classpathSettingReachesTheClassLoader() throws Exception {
        File extra = tmp.newFolder("extra");
        FileUtils.writeStringToFile(new File(extra, "extra.vm"), "x", StandardCharsets.UTF_8);
        FileUtils.writeStringToFile(new File(tmp.getRoot(), "cp.properties"),
                "gg.classpath=" + extra.getAbsolutePath() + "\n", StandardCharsets.UTF_8);
        // Only constructing the config is needed: its gg.classpath folder must then be visible
        // through the context class loader.
        new DataSourceConfig("cp.properties");
        assertTrue(Thread.currentThread().getContextClassLoader().getResource("extra.vm") != null);
    }

    @Test
    public void kryptoUtilDecryptsWhatItEncrypted() throws Exception {
        // A path in the temp folder; the test does not create the file before the encrypt run.
        String key = new File(tmp.getRoot(), "k.key").getPath();
        String enc = stdout(() -> KryptoUtil.main(new String[] { "-keyfile", key, "-encrypt", "secret" }));
        // The cipher text follows the last "result: ", whose eight characters are skipped.
        String cipher = enc.substring(enc.lastIndexOf("result: ") + 8).trim();
        String dec = stdout(() -> KryptoUtil.main(new String[] { "-keyfile", key, "-decrypt", cipher }));
        assertTrue(dec, dec.contains("Clear text: secret"));
    }

    @Test
    public void julWritesTheLogUnderItsDirectory() throws Exception {
        File dir = tmp.newFolder("dirrpt");
        System.setProperty("gg.log.dir", dir.getPath());
        try {
            // Configures logging to write under gg.log.dir, which must be set before this call.
            new JUL();
            Logger.getLogger("com.pelvofen.test").info("logged to file");
            assertTrue(FileUtils.readFileToString(new File(dir, "ggjava_info_0.log.0"), StandardCharsets.UTF_8)
                    .contains("logged to file"));
        } finally {
            System.clearProperty("gg.log.dir");
            // Rereads the logging configuration, dropping the file logging that JUL set up.
            LogManager.getLogManager().readConfiguration();
        }
    }
}

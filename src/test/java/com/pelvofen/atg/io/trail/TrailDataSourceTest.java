/*
 * Runs the trail data source over the test trail in src/test/resources/trail and checks what a
 * tx2xml file handler writes. The first two tests go through DataSourceLauncher, which finds its
 * properties file through a system property that launch() sets and clears. The rest use
 * TrailDataSourceFactory directly on modified copies of the trail: a truncated file, four
 * rewritten files, or an empty directory. props() holds the settings every test shares.
 */
package com.pelvofen.atg.io.trail;

import static org.junit.Assert.*;

import com.pelvofen.atg.datasource.DataSourceConfig;
import com.pelvofen.atg.datasource.DataSourceLauncher;
import com.pelvofen.atg.datasource.conf.DsSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.NoSuchElementException;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The trail data source (SOURCE=trail) on the test trail of two transactions. */
public class TrailDataSourceTest {
    /**
     * A relative path, so the tests expect the project directory as the working directory.
     */
    static final File HOME = new File("src/test/resources/trail");

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Only the trail directory comes from home; the source definitions always come from HOME, so
     * trail copies in temporary folders still use the real definitions file.
     */
    private static Properties props(File home, File out) {
        Properties p = new Properties();
        p.setProperty("gg.source", "trail");
        p.setProperty("gg.dirdat", new File(home, "dirdat").getAbsolutePath());
        p.setProperty("gg.trail.prefix", "tr");
        p.setProperty("gg.metadata.source", "sourcedefs");
        p.setProperty("gg.sourcedefs", new File(HOME, "dirdef/trail.def").getAbsolutePath());
        p.setProperty("gg.handlerlist", "xmlout");
        p.setProperty("gg.handler.xmlout.type", "file");
        p.setProperty("gg.handler.xmlout.format", "tx2xml");
        p.setProperty("gg.handler.xmlout.file", out.getAbsolutePath());
        p.setProperty("gg.checkpoint.mode", "none");
        p.setProperty("gg.tokenstore", "none");
        return p;
    }

    private TrailDataSourceFactory factory(File home, File out) {
        return new TrailDataSourceFactory(new DataSourceConfig(props(home, out)));
    }

    /**
     * Counts occurrences by splitting; limit -1 keeps trailing empty pieces, so a match at the
     * very end still counts. For example, "a<t b<t " split on "<t " gives 3 pieces, which is a
     * count of 2. The part is read as a regular expression.
     */
    private static int count(String s, String part) {
        return s.split(part, -1).length - 1;
    }

    /** Runs the launcher on the test trail with the given contexts (added to the default one). */
    private File launch(String... contexts) throws Exception {
        // The launcher reads its configuration from a file, so the shared properties are stored to
        // a temporary file first.
        File out = new File(tmp.getRoot(), "trail.xml");
        File conf = new File(tmp.getRoot(), "trail.properties");
        try (FileWriter w = new FileWriter(conf)) {
            props(HOME, out).store(w, null);
        }
        System.setProperty(DataSourceConfig.GGS_USEREXIT_CONF, conf.getPath());
        try {
            DataSourceLauncher launcher = new DataSourceLauncher(contexts);
            // The file is read only after shutdown has returned.
            assertTrue(launcher.getDataSource(DsSource.Sources.trail) instanceof TrailDataSource);
            launcher.shutdown();
        } finally {
            // Cleared in finally so a failed launch does not leave the conf path set for later
            // tests.
            System.clearProperty(DataSourceConfig.GGS_USEREXIT_CONF);
        }
        return out;
    }

    @Test
    public void launcherFeedsTheTrailAsTwoTransactionsIntoAnXmlFile() throws Exception {
        String xml = FileUtils.readFileToString(launch(), "UTF-8");
        assertEquals(xml, 2, count(xml, "<transaction "));
        // The two transactions hold 3 and 2 operations, five in all, which matches the five
        // DataOperation records the dump test counts.
        assertTrue(xml, xml.contains("ops='3'") && xml.contains("ops='2'"));
        assertTrue(xml, xml.contains("type='UPDATE_FIELDCOMP'"));
        assertTrue(xml, xml.contains("<col name='AMOUNT' index='2'>\n   <before><![CDATA[10.50]]></before>\n   <after><![CDATA[12.00]]></after>"));
        assertTrue(xml, xml.contains("type='DELETE'"));
    }

    @Test
    public void dumpContextPrintsEveryRecord() throws Exception {
        // Standard output is redirected to a buffer for the dump and restored in finally, even if
        // the launch throws.
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        try {
            launch("/com/pelvofen/atg/io/trail/trail-dump-context.xml");
        } finally {
            System.setOut(out);
        }
        String s = buf.toString();
        assertEquals(s, 5, count(s, "=== class com.pelvofen.atg.trail.tao.DataOperation ==="));
        assertTrue(s, s.contains("Before Image:\nTransaction: Last Compression: Field Compressed\n0000 0001 3100 0200 0531 302E 3530"));
        assertTrue(s, s.contains("*** TOTAL: 5 records 519 bytes."));
        // milliseconds, then microseconds, three digits each
        assertTrue(s, s.contains("IO Time     :   2024-01-15 10:05:00.000.000\n"));
    }

    @Test
    public void truncatedRecordEndsReadingAfterTheLastWholeTransaction() throws Exception {
        File home = tmp.newFolder();
        byte[] bytes = Files.readAllBytes(new File(HOME, "dirdat/tr000000").toPath());
        // Dropping the last 19 bytes leaves the final record incomplete; the output must still
        // hold the first transaction with all three of its operations.
        FileUtils.writeByteArrayToFile(new File(home, "dirdat/tr000000"), Arrays.copyOf(bytes, bytes.length - 19));
        File out = new File(home, "out.xml");
        TrailDataSourceFactory f = factory(home, out);
        f.getDataSource();
        f.shutdown();
        String xml = FileUtils.readFileToString(out, "UTF-8");
        assertEquals(xml, 1, count(xml, "<transaction "));
        assertEquals(xml, 3, count(xml, "<operation "));
    }

    @Test
    public void trailFilesAreReadInNameOrder() throws Exception {
        File home = tmp.newFolder();
        byte[] bytes = Files.readAllBytes(new File(HOME, "dirdat/tr000000").toPath());
        // ISO-8859-1 maps each byte to one character and back unchanged, so replace() alters only
        // the text "bob". Each replacement, such as "bo0", is three characters long, so record
        // lengths and offsets stay the same.
        String tx = new String(Arrays.copyOfRange(bytes, 341, bytes.length), "ISO-8859-1");
        // Writes tr000000 through tr000003, each holding the same bytes apart from its own bo0 to
        // bo3 marker.
        for (int i = 0; i < 4; i++) {
            FileUtils.writeByteArrayToFile(new File(home, "dirdat/tr00000" + i), tx.replace("bob", "bo" + i).getBytes("ISO-8859-1"));
        }
        File out = new File(home, "out.xml");
        TrailDataSourceFactory f = factory(home, out);
        f.getDataSource();
        f.shutdown();
        String xml = FileUtils.readFileToString(out, "UTF-8");
        // (?s) lets "." match across newlines; the pattern requires bo0, bo1, bo2 and bo3 to
        // appear in that order, with the two quoted ids between them.
        assertTrue(xml, xml.matches("(?s).*bo0.*'00000000010000000000'.*bo1.*bo2.*'00000000030000000000'.*bo3.*"));
    }

    @Test(expected = NoSuchElementException.class)
    public void missingTrailDirectoryFailsStart() throws Exception {
        // The fresh folder has no dirdat directory, and the test expects NoSuchElementException
        // from getDataSource.
        factory(tmp.newFolder(), new File(tmp.getRoot(), "out.xml")).getDataSource();
    }
}

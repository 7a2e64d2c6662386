package com.pelvofen.atg.io.trail;

import static org.junit.Assert.*;

import com.pelvofen.atg.datasource.DataSourceConfig;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.NoSuchElementException;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The trail data source, built by its factory, on the test trail (two transactions). */
public class TrailDataSourceTest {
    static final File HOME = new File("src/test/resources/trail");

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private TrailDataSourceFactory factory(File home, File out) {
        Properties p = new Properties();
        p.setProperty("gg.source", "trail");
        p.setProperty("gg.home", home.getPath());
        p.setProperty("gg.trail.prefix", "tr");
        p.setProperty("gg.metadata.source", "sourcedefs");
        p.setProperty("gg.sourcedefs", new File(HOME, "dirdef/trail.def").getAbsolutePath());
        p.setProperty("gg.handlerlist", "xmlout");
        p.setProperty("gg.handler.xmlout.type", "file");
        p.setProperty("gg.handler.xmlout.format", "tx2xml");
        p.setProperty("gg.handler.xmlout.file", out.getPath());
        p.setProperty("gg.checkpoint.mode", "none");
        p.setProperty("gg.tokenstore", "none");
        return new TrailDataSourceFactory(new DataSourceConfig(p));
    }

    private static int count(String s, String part) {
        return s.split(part, -1).length - 1;
    }

    @Test
    public void truncatedRecordEndsReadingAfterTheLastWholeTransaction() throws Exception {
        File home = tmp.newFolder();
        byte[] bytes = Files.readAllBytes(new File(HOME, "dirdat/tr000000").toPath());
        FileUtils.writeByteArrayToFile(new File(home, "dirdat/tr000000"), Arrays.copyOf(bytes, bytes.length - 19));
        File out = new File(home, "out.xml");
        TrailDataSourceFactory f = factory(home, out);
        f.getDataSource();
        f.shutdown();
        String xml = FileUtils.readFileToString(out, "UTF-8");
        assertEquals(xml, 1, count(xml, "<transaction "));
        assertEquals(xml, 3, count(xml, "<operation "));
    }

    @Test(expected = NoSuchElementException.class)
    public void missingTrailDirectoryFailsStart() throws Exception {
        factory(tmp.newFolder(), new File(tmp.getRoot(), "out.xml")).getDataSource();
    }

    @Test
    public void dumpPrintsEveryRecord() throws Exception {
        TrailDataSourceFactory f = factory(HOME, tmp.newFile());
        TrailDataSource ds = (TrailDataSource) f.getDataSource();
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        try {
            ds.dump();
        } finally {
            System.setOut(out);
            f.shutdown();
        }
        String s = buf.toString();
        assertEquals(s, 5, count(s, "=== class com.pelvofen.atg.trail.tao.DataOperation ==="));
        assertTrue(s, s.contains("Before Image:\nTransaction: Last Compression: Field Compressed\n0000 0001 3100 0200 0531 302E 3530"));
        assertTrue(s, s.contains("*** TOTAL: 5 records 519 bytes."));
    }
}

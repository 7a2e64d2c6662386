package com.pelvofen.atg.datasource.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The rolling file handler rolls by size and by time; every file it writes, rolled or last, holds
 * its own header and footer.
 */
public class RollingFileHandlerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void rollsBySizeWithHeaderAndFooterInEveryFile() throws Exception {
        File dir = tmp.getRoot();
        // each transaction of 4 operations is about 1.7 KB of tx2xml
        HandlerRun.run(HandlerRun.props("gg.handlerlist=roll", "gg.handler.roll.type=rollingfile",
                "gg.handler.roll.format=tx2xml", "gg.handler.roll.file=" + new File(dir, "orders.xml"),
                "gg.handler.roll.rolloverSize=2KB"), 5, 4);

        String[] names = dir.list();
        Arrays.sort(names);
        assertEquals(Arrays.asList("orders-00000001.xml", "orders-00000002.xml", "orders.xml"), Arrays.asList(names));
        for (String n : names) {
            String s = FileUtils.readFileToString(new File(dir, n), StandardCharsets.UTF_8);
            assertTrue(n + ":\n" + s, s.startsWith("<?xml version='1.0' encoding='UTF-8'?>\n<transaction"));
            assertTrue(n + ":\n" + s, s.endsWith("</transaction>\n<!-- end -->\n"));
        }
    }

    @Test
    public void rollsByTime() throws Exception {
        File dir = tmp.getRoot();
        // the pause handler holds each commit for 400 ms, so each later transaction finds the file
        // older than 300 ms and rolls it: at least one file per transaction (more on a slow
        // machine), and every operation is in one of them
        HandlerRun.run(HandlerRun.props("gg.handlerlist=wait,roll", "gg.handler.wait.type=pause",
                "gg.handler.wait.txPause=400ms", "gg.handler.roll.type=rollingfile", "gg.handler.roll.format=csv",
                "gg.handler.roll.file=" + new File(dir, "orders.csv"), "gg.handler.roll.rolloverTime=300ms"), 3, 2);

        String[] names = dir.list();
        assertTrue(Arrays.toString(names), names.length >= 3);
        int lines = 0;
        for (String n : names) {
            lines += FileUtils.readLines(new File(dir, n), StandardCharsets.UTF_8).size();
        }
        assertEquals(6, lines);
    }
}

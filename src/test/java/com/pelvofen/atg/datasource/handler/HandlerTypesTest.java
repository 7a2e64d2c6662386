/*
 * Checks handler types selected by gg.handler.h.type: stdout, log, pause, control, script, file
 * with bad settings, and custom classes given by name. Each test builds a single-handler property
 * set with handler() and drives sample transactions through HandlerRun. It then checks one visible
 * effect: captured stdout or log text, elapsed time, a thrown exception, lines a script wrote to a
 * file, or the static buffer of the Collecting class.
 */
package com.pelvofen.atg.datasource.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.pelvofen.atg.datasource.AbstractHandler;
import com.pelvofen.atg.datasource.DsEvent;
import com.pelvofen.atg.datasource.DsOperation;
import com.pelvofen.atg.datasource.DsTransaction;
import com.pelvofen.atg.datasource.GGDataSource;
import com.pelvofen.atg.testutil.ProgramsTest;
import com.pelvofen.atg.util.ConfigException;
import com.pelvofen.atg.util.GGException;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Console, log, pause, control, script and custom-class handlers, each configured by type.
 */
public class HandlerTypesTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Fills the two fixed entries, the handler list and the type, first, then prefixes each
     * setting with gg.handler.h.; for example, handler("pause", "opPause=100ms") adds
     * gg.handler.h.opPause=100ms as the third pair.
     */
    private static Properties handler(String type, String... settings) {
        String[] kv = new String[settings.length + 2];
        kv[0] = "gg.handlerlist=h";
        kv[1] = "gg.handler.h.type=" + type;
        for (int i = 0; i < settings.length; i++) {
            kv[i + 2] = "gg.handler.h." + settings[i];
        }
        return HandlerRun.props(kv);
    }

    @Test
    public void stdoutPrintsFormattedOperations() throws Exception {
        // Two operations in one transaction are enough to reach the ITEM insert, the second sample
        // operation, which is the line checked here.
        String o = ProgramsTest.stdout(() -> HandlerRun.run(handler("stdout", "format=csv"), 1, 2));
        assertTrue(o, o.contains("I,PETSTORE.ITEM,\"ITEMID-1\""));
    }

    @Test
    public void logHandlersWriteToTheLog() throws Exception {
        // Each run's log is captured under its own logger name and the two texts are joined, so
        // each of the three checks below can match text from either run.
        String log = logged(ConsoleHandler.class.getName(), Level.INFO, handler("log", "format=csv"))
                + logged(LoggerHandler.class.getName(), Level.INFO, handler(LoggerHandler.class.getName()));
        assertTrue(log, log.contains("msg(39): I,PETSTORE.CATEGORY,\"CATID-0\",\"NAME-0\""));
        assertTrue(log, log.contains("Operation Added event occurred: xid='00000000010000001000', #2"));
        assertTrue(log, log.contains("Transaction Commit event occurred:  #0"));
    }

    @Test
    public void pauseHoldsEachOperation() {
        // Three operations held 100 ms each must take at least 300 ms; dividing the nanosecond
        // difference by 1,000,000 gives milliseconds. Only this lower bound is checked, never an
        // upper bound.
        long start = System.nanoTime();
        HandlerRun.run(handler("pause", "opPause=100ms"), 1, 3);
        assertTrue((System.nanoTime() - start) / 1000000 >= 300);
    }

    @Test
    public void controlFailsAfterTheGivenOperations() {
        // Two transactions of four operations each: the fifth operation is the first of the second
        // transaction, so one transaction has been sent when the failure is forced, hence
        // tx_sent=1 in the message.
        GGException e = assertThrows(GGException.class, () -> HandlerRun.run(handler("control", "failAfter=5 ops"), 2, 4));
        assertTrue(e.getMessage(), e.getMessage().startsWith("Forcing failure, after 5 operations (tx_sent=1"));
    }

    @Test
    public void scriptReceivesEveryEvent() throws Exception {
        File events = new File(tmp.getRoot(), "events.txt");
        HandlerRun.run(handler("script", "script=script_events.sh", "args=" + events), 1, 2);
        List<String> lines = FileUtils.readLines(events, StandardCharsets.UTF_8);
        assertTrue(lines.get(0), lines.get(0).startsWith("init 0 0 gg."));
        assertEquals("meta 0 0 meta:table:PETSTORE.CATEGORY:2", lines.get(1));
        // subList(5, 10) takes indexes 5 through 9: transaction begin, the two operations, the
        // commit and destroy.
        assertEquals(java.util.Arrays.asList(
                "txbegin 1 1000 ",
                "op 1 1000 INSERT|PETSTORE.CATEGORY|00000000010000001000|CATID=CATID-0|NAME=NAME-0",
                "op 1 1001 INSERT|PETSTORE.ITEM|00000000010000001001|ITEMID=ITEMID-1|PRODUCTID=PRODUCTI-1|LISTPRICE=1001|STATUS=-1",
                "txcommit 1 1000 ",
                "destroy 1 1000 "), lines.subList(5, 10));
    }

    @Test
    public void scriptAnsweringAbendStopsTheLauncher() throws Exception {
        File events = new File(tmp.getRoot(), "events.txt");
        // With ",stop" added to the arguments, the last line the script wrote is the first insert,
        // so no later event reached it.
        HandlerRun.run(handler("script", "script=script_events.sh", "args=" + events + ",stop"), 1, 2);
        List<String> lines = FileUtils.readLines(events, StandardCharsets.UTF_8);
        assertTrue(lines.toString(), lines.get(lines.size() - 1).startsWith("op 1 1000 INSERT|PETSTORE.CATEGORY|"));
    }

    /** A custom handler given by class name, with a property of its own. */
    public static class Collecting extends AbstractHandler {
        /**
         * Static so the test can read what the handler instance built from the class name
         * recorded; customClassIsBuiltAndConfigured clears it before each run.
         */
        static final StringBuilder seen = new StringBuilder();
        private String tag = "";

        /**
         * Receives the value of gg.handler.h.tag; the test expects this value ahead of each table
         * name.
         */
        public void setTag(String t) {
            tag = t;
        }

        @Override
        public GGDataSource.Status operationAdded(DsEvent e, DsTransaction tx, DsOperation op) {
            // Records the tag, the table name and ';' for each operation, then leaves the returned
            // status to the base class.
            seen.append(tag).append(op.getTableName()).append(';');
            return super.operationAdded(e, tx, op);
        }

        @Override
        public String reportStatus() {
            return seen.toString();
        }
    }

    @Test
    public void customClassIsBuiltAndConfigured() {
        // The buffer is static, so it keeps text from any earlier run unless it is cleared here.
        Collecting.seen.setLength(0);
        HandlerRun.run(handler(Collecting.class.getName(), "tag=x:"), 1, 2);
        assertEquals("x:PETSTORE.CATEGORY;x:PETSTORE.ITEM;", Collecting.seen.toString());
    }

    @Test
    public void badFormatterOrPropertyIsAClearError() {
        // Both cases must fail with ConfigException, and the message must name the handler or the
        // property together with the value as it was given.
        ConfigException e = assertThrows(ConfigException.class,
                () -> HandlerRun.run(handler("file", "format=cvs", "file=" + tmp.getRoot() + "/x"), 1, 1));
        assertTrue(e.getMessage(), e.getMessage().contains("Unable to set property on handler 'h'")
                && e.getMessage().contains("format:=\"cvs\""));
        e = assertThrows(ConfigException.class, () -> HandlerRun.run(
                handler("file", "format=csv", "rolloverSize=1MB", "file=" + tmp.getRoot() + "/x"), 1, 1));
        assertTrue(e.getMessage(), e.getMessage().contains("rolloverSize:=\"1MB\""));
    }

    /** Runs the properties and returns what was logged under the logger name at the level. */
    private static String logged(String name, Level level, Properties p) throws Exception {
        // A run of one transaction of two operations, matching the ids the log checks expect.
        return ProgramsTest.logged(name, level, () -> HandlerRun.run(p, 1, 2));
    }
}

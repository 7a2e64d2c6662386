/*
 * Tests JMS capture against an embedded broker that is started once for the class. start() writes
 * a properties file, points the conf system property at it and calls VamMain.main. The test then
 * pulls records through the returned VamCallback in the host's order: getRecord, then acknowledge
 * or rollback, then stop(). Each test uses its own queue names, so messages left on one queue
 * never reach another test. messageIdKinds skips VamMain and calls JmsMsgIdFactory directly on a
 * message it builds.
 */
package com.pelvofen.atg.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.pelvofen.atg.datasource.DataSourceConfig;
import com.pelvofen.atg.datasource.InvalidMsgIdException;
import com.pelvofen.atg.messaging.id.JmsMsgIdFactory;
import com.pelvofen.atg.util.ConfigException;
import com.pelvofen.atg.util.GGException;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import javax.jms.Message;

import org.apache.activemq.command.ActiveMQTextMessage;
import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * JMS capture: VamMain with default-vam-jms-context.xml, driven through its callback as the host
 * drives it (getRecord, acknowledge, rollback, close, shutdown), on an embedded broker.
 */
public class JmsCaptureTest {

    /**
     * One broker for all tests; its queues outlive a stop and restart of VamMain within a test,
     * which the redelivery checks rely on.
     */
    @ClassRule
    public static final TestBroker BROKER = new TestBroker();

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Runs after every test, passed or failed, so the conf path from start() never leaks into
     * another test.
     */
    @After
    public void clearConf() {
        System.clearProperty(DataSourceConfig.GGS_USEREXIT_CONF);
    }

    /** Starts VamMain on the test broker with the context's settings plus the given ones. */
    private VamCallback start(String... settings) throws Exception {
        File f = new File(tmp.getRoot(), "vam.properties");
        // The file is rewritten on every start, so a restart within a test gets the same settings;
        // extra settings follow the fixed lines, one per line.
        FileUtils.writeStringToFile(f, "gg.source=jms\ngg.jms.url=" + TestBroker.URL + "\ngg.jms.receivetimeout=1000\n"
                + "gg.metadata.source=dynamic\ngg.checkpoint.mode=none\ngg.tokenstore=none\n" + String.join("\n", settings) + "\n",
                StandardCharsets.UTF_8);
        System.setProperty(DataSourceConfig.GGS_USEREXIT_CONF, f.getPath());
        VamMain.main(new String[0]);
        return VamMain.getCallback();
    }

    /** The host's end of a run: close the callback (its control thread closes the data source), then shut down. */
    private static void stop(VamCallback cb) throws InterruptedException {
        cb.close();
        // A fixed 300 ms wait, not a join, gives the control thread time to close the data source
        // before shutdown.
        Thread.sleep(300);
        VamMain.shutdown();
    }

    private static TestBroker.MessageMaker text(String s) {
        // Builds the message from the broker session at send time.
        return session -> session.createTextMessage(s);
    }

    /** Local transactions (TransAckManager): ack commits, rollback and restart redeliver. */
    @Test
    public void transactedCaptureOverSeveralTransactions() throws Exception {
        // Trace: m1 is acknowledged; m2 is rolled back and so delivered again, then acknowledged;
        // m3 is received but not acknowledged before stop, so after the restart it comes again,
        // and once it is acknowledged the queue is empty and getRecord returns null.
        TestBroker.send("capTx", text("m1"), text("m2"), text("m3"));
        VamCallback cb = start("gg.jms.destination=capTx");
        assertEquals("m1", cb.getRecord().getText());
        cb.acknowledge();
        assertEquals("m2", cb.getRecord().getText());
        cb.rollback();
        assertEquals("m2", cb.getRecord().getText());
        cb.acknowledge();
        assertEquals("m3", cb.getRecord().getText());
        stop(cb);

        cb = start("gg.jms.destination=capTx");
        assertEquals("m3", cb.getRecord().getText());
        cb.acknowledge();
        assertNull(cb.getRecord());
        stop(cb);
    }

    /** With the transaction manager switched off, capture still gets a consumer, which acknowledges on receipt. */
    @Test
    public void captureWithTheTransactionManagerDisabled() throws Exception {
        TestBroker.send("capNoTx", text("n1"), text("n2"));
        // Set before start so capture sees it, and cleared in finally so other tests run with
        // transactions.
        System.setProperty("com.pelvofen.atg.jms.disableTx", "true");
        try {
            VamCallback cb = start("gg.jms.destination=capNoTx");
            assertEquals("n1", cb.getRecord().getText());
            cb.acknowledge();
            assertEquals("n2", cb.getRecord().getText());
            stop(cb);
        } finally {
            System.clearProperty("com.pelvofen.atg.jms.disableTx");
        }
    }

    /** Session acknowledgement (SessionAckManager, client mode): an unacknowledged message comes back after restart. */
    @Test
    public void sessionAcknowledgedCapture() throws Exception {
        TestBroker.send("capSession", text("s1"), text("s2"));
        // Local transactions are off and the session is in client mode; s2 is not acknowledged
        // before stop, so the restart delivers it again.
        VamCallback cb = start("gg.jms.destination=capSession", "gg.jms.localtx=false", "gg.jms.sessionmode=client");
        assertEquals("s1", cb.getRecord().getText());
        cb.acknowledge();
        assertEquals("s2", cb.getRecord().getText());
        stop(cb);

        cb = start("gg.jms.destination=capSession", "gg.jms.localtx=false", "gg.jms.sessionmode=client");
        assertEquals("s2", cb.getRecord().getText());
        cb.acknowledge();
        assertNull(cb.getRecord());
        stop(cb);
    }

    /** The header id kind takes the GG_ID property; a message without it, or not a text message, is refused. */
    @Test
    public void headerIdsAndRefusedMessages() throws Exception {
        // The first message carries GG_ID 42; the second has no GG_ID, so the header id kind must
        // refuse it.
        TestBroker.send("capIds", session -> {
            Message m = session.createTextMessage("with id");
            m.setStringProperty("GG_ID", "42");
            return m;
        }, text("without id"));
        VamCallback cb = start("gg.jms.destination=capIds", "gg.jms.id=header");
        try {
            assertEquals("42", cb.getRecord().getID());
            cb.acknowledge();
            // The message without GG_ID must make getRecord throw a GGException caused by
            // InvalidMsgIdException.
            refused(cb, InvalidMsgIdException.class);
        } finally {
            stop(cb);
        }
        // A bytes message on its own queue, read with the default id kind, must be refused with a
        // ClassCastException as the cause.
        TestBroker.send("capBytes", session -> session.createBytesMessage());
        cb = start("gg.jms.destination=capBytes");
        try {
            refused(cb, ClassCastException.class);
        } finally {
            stop(cb);
        }
    }

    /**
     * Passes only if getRecord throws a GGException whose cause is of the given type; a normal
     * return counts as the message being accepted and fails the test.
     */
    private static void refused(VamCallback cb, Class<? extends Exception> cause) {
        try {
            cb.getRecord();
            fail("message accepted");
        } catch (GGException e) {
            assertTrue(e.toString(), cause.isInstance(e.getCause()));
        }
    }

    /** gg.jms.id selects the id factory: a JMS header, the GG_ID header, a factory class, time. */
    @Test
    public void messageIdKinds() throws Exception {
        ActiveMQTextMessage m = new ActiveMQTextMessage();
        m.setJMSMessageID("ID:host-61616-1449780355832-0:1:2:0:2");
        m.setJMSCorrelationID("corr-1");
        m.setStringProperty("GG_ID", "42");
        assertEquals("corr-1", id("JMSCorrelationID", m));
        assertEquals("42", id("header", m));
        // The factory class named here builds its id from the JMSMessageID set above; the check
        // compares the whole id string.
        assertEquals("061616.1449780355832.000000.000001.000002.000000.0000000000000000002",
                id(JmsMsgIdFactory.ActiveMqMsgIdFactory.class.getName(), m));
        // Two time ids taken one after the other must strictly increase.
        assertTrue(Long.parseLong(id("time", m)) < Long.parseLong(id("time", m)));
        try {
            // An unknown kind must fail with ConfigException, and the message must name the kind.
            id("nonsense", m);
            fail("unknown id kind accepted");
        } catch (ConfigException expected) {
            assertTrue(expected.getMessage().contains("nonsense"));
        }
    }

    /**
     * The config holds only gg.jms.id, so the factory is chosen by that setting alone; the id for
     * the message is returned as a string.
     */
    private static String id(String kind, Message m) {
        Properties p = new Properties();
        p.setProperty("gg.jms.id", kind);
        return JmsMsgIdFactory.getFactory(new DataSourceConfig(p)).getNext(m).getID().toString();
    }
}

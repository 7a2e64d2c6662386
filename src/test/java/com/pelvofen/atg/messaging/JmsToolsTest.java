/*
 * Runs the JMS command-line tools, the gg.Console producer with each JMS handler type, the JMS
 * data target and JMSSender against one embedded broker, then reads what arrived through
 * TestBroker.receive or a topic subscriber. Printed output is captured with ProgramsTest.stdout
 * and matched by substring. TestBroker.receive consumes the messages it returns, so a later read
 * of the same queue sees only what was sent after it. Tests that replace the thread's context
 * class loader or set the conf system property put them back in finally, so later tests see the
 * old values.
 */
package com.pelvofen.atg.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.pelvofen.atg.datasource.DataSourceConfig;
import com.pelvofen.atg.datasource.DsTransaction;
import com.pelvofen.atg.datasource.GGTranID;
import com.pelvofen.atg.datasource.factory.UserExitDataSourceFactory;
import com.pelvofen.atg.messaging.id.WebSphereMqMsgId;
import com.pelvofen.atg.messaging.util.JMSUtil;
import com.pelvofen.atg.messaging.util.MsgRecv;
import com.pelvofen.atg.messaging.util.MsgSend;
import com.pelvofen.atg.util.ConfigException;

import gg.Console;

import java.io.File;
import java.io.StringReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Properties;

import javax.jms.Connection;
import javax.jms.DeliveryMode;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.command.ActiveMQTopic;
import org.apache.commons.io.FileUtils;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static com.pelvofen.atg.testutil.ProgramsTest.stdout;

/** The JMS tools, the JMS handlers and JMSDataTarget, each started as the README starts it, on an embedded broker. */
public class JmsToolsTest {

    /** JNDI settings of the tools (a resource, as JMSUtil reads its -p file from the classpath) */
    private static final String PROPS = "jms-test.properties";

    /**
     * Static and a class rule, so one broker is started before the first test and stopped after
     * the last; every test shares its queues.
     */
    @ClassRule
    public static final TestBroker BROKER = new TestBroker();

    /**
     * A fresh folder per test; the producer test puts it on the classpath so Console can load the
     * properties files written there by name.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Turns the classpath resource into a file-system path for the tools that take -p or -conf as
     * a path; JMSUtil below is given the bare resource name instead, as it looks its file up on
     * the classpath.
     */
    private static String propsFile() throws Exception {
        return new File(JmsToolsTest.class.getResource("/" + PROPS).toURI()).getPath();
    }

    @Test
    public void msgSendMessagesAreReadByMsgRecvAndTheConsoleConsumer() throws Exception {
        String p = propsFile();
        // Sends three texts; the -m pattern's two %d get the message number and the count, so the
        // second text reads "tool 2 of 3 at ...".
        MsgSend.main(new String[] { "-p", p, "-n", "3", "-m", "tool %d of %d at %s" });
        // With -n 2, MsgRecv takes only the first two messages and leaves the third on the queue
        // for the Console consumer below.
        String out = stdout(() -> MsgRecv.main(new String[] { "-p", p, "-n", "2", "-v" }));
        assertTrue(out, out.contains("Text message [2] => [tool 2 of 3 at ") && out.contains("Received 2 msg"));
        // The consumer reads one message, which can only be the third one left by MsgRecv.
        out = stdout(() -> Console.main(new String[] { "-consumer", "-conf", p, "-o", "-opts", "-n", "1" }));
        assertTrue(out, out.contains("Text message [1] => [tool 3 of 3 at "));
        // -i 0: no progress lines after the tenth message, and all are sent
        MsgSend.main(new String[] { "-p", p, "-n", "12", "-i", "0", "-m", "x" });
        // Asks for 13 so that the count proves exactly 12 arrived: receive waits 300 ms per
        // message and would return a 13th if there were one.
        assertEquals(12, TestBroker.receive("toolsQueue", 13).size());
    }

    @Test
    public void jmsUtilSendsAndReceives() throws Exception {
        JMSUtil.main(new String[] { "-s", "-p", PROPS, "-n", "2", "-m", "util %d of %d at %s" });
        // -r receives what the -s run sent; both numbered texts must appear in the verbose output.
        String out = stdout(() -> JMSUtil.main(new String[] { "-r", "-p", PROPS, "-n", "2", "-v" }));
        assertTrue(out, out.contains("Text message [1] => [util 1 of 2 at ") && out.contains("Text message [2] => [util 2 of 2 at "));
    }

    @Test
    public void webSphereMqMsgIdPrintsTheConvertedIds() throws Exception {
        // With no arguments the tool converts an id of its own and prints the result; only the
        // printed result is checked.
        assertTrue(stdout(() -> WebSphereMqMsgId.main(new String[0])).contains("Converted to: 08860036547387339462-AMQ_LOCALQM_____"));
        // An argument the tool cannot convert, such as "ID:x", is printed back unchanged.
        String out = stdout(() -> WebSphereMqMsgId.main(new String[] { "ID:414d51204c4f43414c514d2020202020c6364559c00047c9", "ID:x" }));
        assertTrue(out, out.contains("Converted to: 14282679520027756489-AMQ_LOCALQM_____") && out.contains("Converted to: ID:x"));
    }

    /** gg.Console -producer: each handler type sends one message per operation, with the GG_* properties; with mode=tx a table filter passes whole transactions. */
    @Test
    public void producerHandlersDeliverOneMessagePerOperation() throws Exception {
        // JNDI settings shared by the jms and jms_map handlers and by the tx config; the aq types
        // connect without JNDI.
        String jndi = "java.naming.factory.initial=org.apache.activemq.jndi.ActiveMQInitialContextFactory\n"
                + "java.naming.provider.url=" + TestBroker.URL + "\n";
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        // The new loader's parent is the old one, so resources resolve as before, with the temp
        // folder added; the old loader is put back in finally.
        Thread.currentThread().setContextClassLoader(new URLClassLoader(new URL[] { tmp.getRoot().toURI().toURL() }, loader));
        try {
            // Map types must deliver MapMessage and get no format; the other types use xml format
            // and deliver TextMessage.
            for (String type : new String[] { "jms", "jms_map", "aq", "aq_map" }) {
                String h = "gg.handlerlist=h\ngg.checkpoint.mode=none\ngg.tokenstore=none\ngg.handler.h.type=" + type
                        + "\ngg.handler.h.destination=q_" + type + "\n" + (type.endsWith("map") ? "" : "gg.handler.h.format=xml\n");
                // aq types build their connection from AQConnectionFactory and the broker URL; jms
                // types bind the queue through the ActiveMQ JNDI "queue.name=physical name" entry.
                h += type.startsWith("aq") ? "gg.handler.h.useJndi=false\ngg.handler.h.connectionUrl=" + TestBroker.URL
                        + "\ngg.handler.h.connectionFactoryClass=com.pelvofen.atg.messaging.aq.AQConnectionFactory\n"
                        : jndi + "queue.q_" + type + "=q_" + type + "\n";
                FileUtils.writeStringToFile(new File(tmp.getRoot(), type + ".properties"), h, StandardCharsets.UTF_8);
                // One transaction of two operations, so two messages are expected for each type.
                Console.main(new String[] { "-producer", "-conf", type + ".properties", "-tx", "1", "-op", "2" });

                // Asks for three so that a stray third message fails the size check.
                List<Message> l = TestBroker.receive("q_" + type, 3);
                assertEquals(type, 2, l.size());
                // Maps the first message to its JMS type, or to null for anything else, so a wrong
                // type fails with a readable expected and actual value.
                assertEquals(type, type.endsWith("map") ? MapMessage.class : TextMessage.class,
                        l.get(0) instanceof MapMessage ? MapMessage.class : l.get(0) instanceof TextMessage ? TextMessage.class : null);
                // GG_OBJNAME carries the schema-qualified name, while GG_TABLE of the second
                // operation carries the bare table name.
                assertEquals("INSERT", l.get(0).getStringProperty("GG_OPTYPE"));
                assertEquals("PETSTORE.CATEGORY", l.get(0).getStringProperty("GG_OBJNAME"));
                assertEquals("ITEM", l.get(1).getStringProperty("GG_TABLE"));
            }
            // mode=tx: the table filter passes whole transactions, only the second one holds PRODUCT
            FileUtils.writeStringToFile(new File(tmp.getRoot(), "tx.properties"), "gg.handlerlist=h\ngg.checkpoint.mode=none\n"
                    + "gg.tokenstore=none\ngg.handler.h.type=jms_map\ngg.handler.h.destination=q_tx\ngg.handler.h.mode=tx\n"
                    + "gg.handler.h.includeTables=PETSTORE.PRODUCT\n" + jndi + "queue.q_tx=q_tx\n", StandardCharsets.UTF_8);
            // Two transactions of three operations each: only the second holds PRODUCT, and
            // mode=tx passes it whole, so three messages arrive.
            Console.main(new String[] { "-producer", "-conf", "tx.properties", "-tx", "2", "-op", "3" });
            // Asks for up to seven, more than the six operations produced, so any leak from the
            // first transaction would show in the count.
            List<Message> l = TestBroker.receive("q_tx", 7);
            assertEquals(3, l.size());
            assertEquals("PRODUCT", l.get(0).getStringProperty("GG_TABLE"));
        } finally {
            Thread.currentThread().setContextClassLoader(loader);
            // Clears the conf property the producer runs may have set, so it does not leak into
            // later tests.
            System.clearProperty(DataSourceConfig.GGS_CONF);
        }
    }

    @Test
    public void unknownDestinationIsReportedByTheHandler() throws Exception {
        Properties p = new Properties();
        // The destination has no queue.* entry in these JNDI settings, so looking it up must fail.
        p.load(new StringReader("gg.handlerlist=h\ngg.handler.h.type=jms\ngg.handler.h.destination=noSuchQueue\n"
                + "gg.checkpoint.mode=none\ngg.tokenstore=none\njava.naming.provider.url=" + TestBroker.URL + "\n"
                + "java.naming.factory.initial=org.apache.activemq.jndi.ActiveMQInitialContextFactory\n"));
        UserExitDataSourceFactory f = new UserExitDataSourceFactory(new DataSourceConfig(p));
        try {
            // The handler is built here; its JNDI failure surfaces as a ConfigException that
            // carries the NameNotFoundException text.
            f.getDataSource();
            fail("unknown destination accepted");
        } catch (ConfigException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("javax.naming.NameNotFoundException: noSuchQueue"));
        } finally {
            // Runs even after the failed getDataSource, releasing whatever the factory opened.
            f.shutdown();
        }
    }

    @Test
    public void dataTargetSendsEachTransactionThroughJmsClient() throws Exception {
        JMSDataSourceConfig conf = new JMSDataSourceConfig();
        // No JNDI: the factory class and URL given here create the connection directly.
        conf.setProperty("gg.jms.usejndi", "false");
        conf.setProperty("gg.jms.connectionfactoryclass", "org.apache.activemq.ActiveMQConnectionFactory");
        conf.setProperty("gg.jms.url", TestBroker.URL);
        conf.setProperty("gg.jms.destination", "targetQueue");
        JMSDataTargetFactory f = new JMSDataTargetFactory(conf);
        // An empty transaction; the target sends its toString as the text body, as the last
        // assertion checks.
        DsTransaction tx = new DsTransaction(GGTranID.getID(1, 100));
        f.getDataTarget().save(tx);
        // Shut down before reading, since receive expects the sender to have finished and
        // committed.
        f.shutdown();
        List<Message> l = TestBroker.receive("targetQueue", 2);
        assertEquals(1, l.size());
        assertEquals(tx.toString(), ((TextMessage) l.get(0)).getText());
    }

    /** JMSSender, under the handlers and JmsClient: local transactions, delivery mode, queue or topic. */
    @Test
    public void senderRules() throws Exception {
        Properties p = new Properties();
        p.setProperty(JMSSender.PROP_USE_JNDI, "false");
        p.setProperty(JMSSender.PROP_CONNECTION_FACTORY_CLASS, "org.apache.activemq.ActiveMQConnectionFactory");
        p.setProperty(JMSSender.PROP_CONNECTION_URL, TestBroker.URL);
        p.setProperty(JMSSender.PROP_DN, "rulesQueue");
        JMSSender s = new JMSSender();
        s.initialize(p);
        s.sendTextMessage("a");
        // With the defaults the sender works in a local transaction, so nothing is on the queue
        // until commit.
        assertTrue("sent before commit", TestBroker.receive("rulesQueue", 1).isEmpty());
        s.commit();
        // Persistent delivery is the default when no persist setting is given.
        assertEquals(DeliveryMode.PERSISTENT, TestBroker.receive("rulesQueue", 1).get(0).getJMSDeliveryMode());
        s.destroy();

        // The same sender is initialized again after destroy, now for a topic without local
        // transactions, non-persistent and at priority 7.
        p.setProperty(JMSSender.PROP_QORT, "topic");
        p.setProperty(JMSSender.PROP_DN, "rulesTopic");
        p.setProperty(JMSSender.PROP_USE_LOCAL_TX, "false");
        p.setProperty(JMSSender.PROP_PERSIST, "false");
        p.setProperty(JMSSender.PROP_PRIORITY, "7");
        // A topic delivers only to subscribers present at send time, so the subscriber is started
        // before the sender sends.
        Connection c = new ActiveMQConnectionFactory(TestBroker.URL).createConnection();
        try {
            c.start();
            MessageConsumer sub = c.createSession(false, Session.AUTO_ACKNOWLEDGE).createConsumer(new ActiveMQTopic("rulesTopic"));
            s.initialize(p);
            // Without a local transaction the message goes out with no commit.
            s.sendTextMessage("b");
            Message m = sub.receive(2000);
            assertEquals("b", ((TextMessage) m).getText());
            assertEquals(DeliveryMode.NON_PERSISTENT, m.getJMSDeliveryMode());
            assertEquals(7, m.getJMSPriority());
        } finally {
            s.destroy();
            c.close();
        }
        // An unknown session mode is rejected by initialize, and the ConfigException names the
        // value.
        p.setProperty(JMSSender.PROP_SESSIONMODE, "bogus");
        try {
            s.initialize(p);
            fail("unknown session mode accepted");
        } catch (ConfigException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains("bogus"));
        }
    }
}

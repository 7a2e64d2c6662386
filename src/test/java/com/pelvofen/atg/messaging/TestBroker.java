package com.pelvofen.atg.messaging;

import java.util.ArrayList;
import java.util.List;

import javax.jms.Connection;
import javax.jms.Message;
import javax.jms.MessageProducer;
import javax.jms.MessageConsumer;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.command.ActiveMQQueue;
import org.junit.rules.ExternalResource;

/**
 * An embedded in-memory broker "jmstest" (vm://jmstest), started and stopped around a test class as
 * its {@code @ClassRule}, and a plain client to read its queues.
 */
final class TestBroker extends ExternalResource {

    static final String URL = "vm://jmstest?create=false";

    private BrokerService broker;

    @Override
    protected void before() throws Exception {
        broker = new BrokerService();
        broker.setBrokerName("jmstest");
        broker.setPersistent(false);
        broker.setUseJmx(false);
        broker.start();
    }

    @Override
    protected void after() {
        try {
            broker.stop();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Sends messages made by the given maker to a queue. */
    static void send(String queue, MessageMaker... makers) throws Exception {
        Connection c = new ActiveMQConnectionFactory(URL).createConnection();
        try {
            Session s = c.createSession(false, Session.AUTO_ACKNOWLEDGE);
            MessageProducer p = s.createProducer(new ActiveMQQueue(queue));
            for (MessageMaker m : makers) {
                p.send(m.make(s));
            }
        } finally {
            c.close();
        }
    }

    interface MessageMaker {
        Message make(Session s) throws Exception;
    }

    /** Receives up to n messages from a queue, waiting at most 300 ms for each (senders have committed before). */
    static List<Message> receive(String queue, int n) throws Exception {
        List<Message> l = new ArrayList<Message>();
        Connection c = new ActiveMQConnectionFactory(URL).createConnection();
        try {
            c.start();
            MessageConsumer mc = c.createSession(false, Session.AUTO_ACKNOWLEDGE).createConsumer(new ActiveMQQueue(queue));
            for (Message m; l.size() < n && (m = mc.receive(300)) != null;) {
                l.add(m);
            }
        } finally {
            c.close();
        }
        return l;
    }
}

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

/** An embedded in-memory broker "jmstest" (vm://jmstest), and a plain client to read its queues. */
final class TestBroker {

    static final String URL = "vm://jmstest?create=false";

    private TestBroker() {
    }

    static BrokerService start() throws Exception {
        BrokerService b = new BrokerService();
        b.setBrokerName("jmstest");
        b.setPersistent(false);
        b.setUseJmx(false);
        b.start();
        return b;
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

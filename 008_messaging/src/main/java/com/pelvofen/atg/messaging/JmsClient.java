package com.pelvofen.atg.messaging;

import com.pelvofen.atg.datasource.conf.PropertyOption;
import com.pelvofen.atg.util.ConfigException;
import com.pelvofen.atg.util.GGException;

import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends text messages for {@link JMSDataTarget} through a {@link JMSSender}, set up from the
 * data source's gg.jms.* properties (each message is committed when local transactions are on).
 */
public class JmsClient {
    private static final Logger logger = LoggerFactory.getLogger(JmsClient.class);

    /** gg.jms.* property and the JMSSender key it sets */
    private static final Object[][] KEYS = {
        { PropertyOption.Prop.JMS_URL, JMSSender.PROP_CONNECTION_URL },
        { PropertyOption.Prop.JMS_USER, JMSSender.PROP_CONNECTION_USER },
        { PropertyOption.Prop.JMS_PASSWORD, JMSSender.PROP_CONNECTION_PASSWORD },
        { PropertyOption.Prop.JMS_USE_JNDI, JMSSender.PROP_USE_JNDI },
        { PropertyOption.Prop.JMS_CONNECTION_FACTORY_NAME, JMSSender.PROP_CF },
        { PropertyOption.Prop.JMS_CONNECTION_FACTORY_CLASS, JMSSender.PROP_CONNECTION_FACTORY_CLASS },
        { PropertyOption.Prop.JMS_DESTINATION, JMSSender.PROP_DN },
        { PropertyOption.Prop.JMS_QUEUE_OR_TOPIC, JMSSender.PROP_QORT },
        { PropertyOption.Prop.JMS_SESSION_MODE, JMSSender.PROP_SESSIONMODE },
        { PropertyOption.Prop.JMS_LOCAL_TX, JMSSender.PROP_USE_LOCAL_TX },
        { PropertyOption.Prop.JMS_PERSISTENT, JMSSender.PROP_PERSIST },
        { PropertyOption.Prop.JMS_PRIORITY, JMSSender.PROP_PRIORITY },
        { PropertyOption.Prop.JMS_TIME_TO_LIVE, JMSSender.PROP_TIMETOLIVE },
    };

    private final JMSSender sender = new JMSSender();

    /**
     * Connects to the configured destination.
     * @throws ConfigException if the sender cannot be initialized
     */
    public JmsClient(JMSDataSourceConfig conf) {
        Properties p = new Properties();
        Properties all = conf.getProperties();
        for (String k : all.stringPropertyNames()) {
            p.setProperty(k, all.getProperty(k));
        }
        for (Object[] k : KEYS) {
            String v = conf.getProperty((PropertyOption.Prop) k[0]);
            if (v != null) {
                p.setProperty((String) k[1], v);
            }
        }
        try {
            sender.initialize(p);
        } catch (Exception e) {
            throw new ConfigException("Unable to initialize JMS client: " + e, e);
        }
        logger.info("JMS client ready: " + sender);
    }

    /** Sends one text message and commits it. */
    public void sendText(String text) {
        try {
            sender.sendTextMessage(text);
            sender.commit();
        } catch (Exception e) {
            throw new GGException("Unable to send JMS text message: " + e, e);
        }
    }
}

package com.pelvofen.atg.messaging.aq;

import com.pelvofen.atg.util.GGException;

import java.util.Properties;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.JMSException;

import oracle.jms.AQjmsFactory;

/**
 * A ConnectionFactory wrapper for creating connections
 * to Oracle AQ through oracle.jms.AQjmsFactory.
 */
public class AQConnectionFactory implements ConnectionFactory {
    
    private final String url;
    private final Properties props;
    private final ConnectionFactory cf;

    /**
     * create a connection factory which interfaces
     * with Oracle AQ.
     * 
     * @param jdbcUrl the oracle-specific jdbc url needed for connecting to AQ
     */
    public AQConnectionFactory(final String jdbcUrl) {
        // An empty Properties object means no extra driver settings.
        this(jdbcUrl, new Properties());
    }

    /**
     * create a connection factory which interfaces
     * with Oracle AQ.
     * 
     * @param jdbcUrl the oracle-specific jdbc url needed for connecting to AQ
     * @param p additional properties to pass to AQ driver when creating
     *        a factory
     * @throws GGException if an error occurs creating the connection factory.
     */
    public AQConnectionFactory(final String jdbcUrl, final Properties p) throws GGException {
        this.url = jdbcUrl;
        this.props = p;
        // Any exception from the driver is wrapped, keeping it as the cause and naming the URL.
        try {
            this.cf = AQjmsFactory.getConnectionFactory(url, props);
        } catch (Exception e) {
            throw new GGException("Unable to create Oracle AQ connection factory (\""+url+"\"). "+e, e);
        }
        // A null factory is rejected as well, so cf is never null once construction succeeds.
        if (cf == null) throw new GGException("Unable to create Oracle AQ connection factory (\""+url+"\").");
    }


    @Override
    public Connection createConnection() throws JMSException { return cf.createConnection(); }

    @Override
    public Connection createConnection(String user, String pass)
            throws JMSException { return cf.createConnection(user,pass); }

    
}

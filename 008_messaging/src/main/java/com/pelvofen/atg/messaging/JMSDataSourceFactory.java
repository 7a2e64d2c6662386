/*
 * Builds the single JMSDataSource for this factory and wires it to a VAM bridge. The connection
 * factory, destination and transaction manager are set on the factory first, then copied into the
 * data source inside createDataSource. Values set after creation do not reach the existing source.
 * The VamJNI is built around the data source, and its client is handed back to the data source, so
 * the two reference each other.
 */
package com.pelvofen.atg.messaging;

import com.pelvofen.atg.datasource.GGDataSource;
import com.pelvofen.atg.datasource.factory.DataSourceFactory;
import com.pelvofen.atg.util.ConfigException;
import com.pelvofen.atg.util.InstanceCounter;

import javax.jms.ConnectionFactory;
import javax.jms.Destination;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jms.connection.JmsTransactionManager;

/**
 * JMSDataSourceFactory creates JMSDataSource and links with the corresponding VamImpl instance.
 */
public class JMSDataSourceFactory extends DataSourceFactory {
    private static final Logger logger = LoggerFactory.getLogger(JMSDataSourceFactory.class);
    private static final InstanceCounter counter = new InstanceCounter(1, JMSDataSourceFactory.class);

    /**
     * Set once by createDataSource; once it is non-null, a second creation is refused.
     */
    private JMSDataSource dataSource;
    private VamJNI vamImpl;

    private Destination destination;
    private JmsTransactionManager jmsTransactionManager;
    private ConnectionFactory connectionFactory;

    public JMSDataSourceFactory(JMSDataSourceConfig conf) {
        super(conf);
        counter.increment();
        logger.debug("constructing: " + counter);
    }
    
    private JMSDataSourceConfig getJmsConf() {
        return (JMSDataSourceConfig) getConfig();
    }

    /**
     * Valid only after createDataSource, because vamImpl is null until then.
     */
    public VamCallback getVamCallback() {
        return this.vamImpl.getVamCallback();
    }

    protected GGDataSource createDataSource() {
        if (dataSource != null) {
            // A second call throws instead of returning the existing instance.
            throw new ConfigException("Instance already created, " + counter);
        }

        logger.debug("JMSDataSourceFactory createDataSource: creating new JMSDataSource");
        dataSource = new JMSDataSource(getJmsConf(), getMetaData());

        // The VAM bridge takes the data source at construction, so the data source must exist
        // first and setVam can only follow.
        vamImpl = new VamJNI(dataSource);
        logger.debug("JMSDataSourceFactory createDataSource: created vamImpl:" + vamImpl);
        
        dataSource.setVam(vamImpl.getVamClient());

        logger.debug("JMSDataSourceFactory createDataSource: setting txManager:" + jmsTransactionManager);
        // Any of these three values may still be null if its setter was not called before
        // creation; each is passed on as it stands.
        dataSource.setTransactionManager( jmsTransactionManager );
        
        logger.debug("JMSDataSourceFactory createDataSource: setting destination:" + destination);
        dataSource.setDestination( destination );

        logger.debug("JMSDataSourceFactory createDataSource: setting connectionFactory:" + connectionFactory);
        dataSource.setConnectionFactory( connectionFactory );

        return dataSource;
    }

    public void setConnectionFactory(ConnectionFactory cf) {
        logger.debug("setting JMSDataSourceFactory connectionFactory = " + cf);
        this.connectionFactory = cf;
    }

    public void setDestination(Destination destination) {
        logger.debug("setting JMSDataSourceFactory destination: " + destination);
        this.destination = destination;
    }

    public void setTransactionManager(JmsTransactionManager txManager) {
        logger.debug("setting JMSDataSourceFactory transaction manager: "+ txManager);
        this.jmsTransactionManager = txManager;
    }

    @Override
    public void shutdown() {
        logger.debug("shutting down: " + counter);
        super.shutdown();
        // Decrements only after super.shutdown, undoing the increment made in the constructor.
        counter.decrement();
    }
}

/*
 * Sends each saved transaction as a JMS text message whose body is the transaction's string form.
 * The sender is injected by setSender and must be set before save is called. Start, close and the
 * status report only log or return text.
 */
package com.pelvofen.atg.messaging;

import com.pelvofen.atg.datasource.DsTransaction;
import com.pelvofen.atg.datasource.GGDataTarget;
import com.pelvofen.atg.datasource.meta.DsMetaData;
import com.pelvofen.atg.util.InstanceCounter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JMSDataTarget implements GGDataTarget {
    private static final Logger logger = LoggerFactory.getLogger(JMSDataTarget.class);
    private static final InstanceCounter counter = new InstanceCounter(1, JMSDataTarget.class);

    private JmsClient sender;
    private JMSDataSourceConfig config;
    private DsMetaData metaData;
    
    public JMSDataTarget(JMSDataSourceConfig config) {
        // Supplies an empty metadata object when none is given.
        this(config,new DsMetaData());
    }
    public JMSDataTarget(JMSDataSourceConfig config, DsMetaData meta) {
        counter.increment();
        this.config = config;
        this.metaData = meta;
    }

    protected void setSender(JmsClient client) {
        this.sender = client;
    }

    /**
     * If setSender has not been called yet, sender is null and this throws a NullPointerException.
     */
    public void save(DsTransaction tx) {
        String txStr = tx.toString();
        logger.debug("Sending msg via JMS: " + txStr );
        this.sender.sendText(txStr);
    }

    public String getStatusReport() {
        logger.debug("get status.");
        return "======= Data Source ==========\n"
                + this.toString();
    }

    public void close() {
        logger.info("Close JMSDataSource, " + getName());
        // Only decrements the instance counter; nothing is released from the sender here.
        counter.decrement();
    }

    public void start() {
        logger.info("JMS data source ready to process data.");
    }

    public void suspend() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void resume() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * The name is the text of the class-wide instance counter, shared by every instance, not a
     * per-instance id.
     */
    public String getName() {
        return counter.toString();
    }
	public DsMetaData getMetaData() {
		return this.metaData;
	}    

}

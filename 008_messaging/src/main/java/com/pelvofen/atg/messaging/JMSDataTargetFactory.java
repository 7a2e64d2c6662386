/*
 * Lazily creates one JMSDataTarget per factory and gives it a JmsClient built from the same
 * config. Later calls to createDataTarget return that same instance.
 */
package com.pelvofen.atg.messaging;

import com.pelvofen.atg.datasource.GGDataTarget;
import com.pelvofen.atg.datasource.factory.DataTargetFactory;
import com.pelvofen.atg.datasource.meta.DsMetaData;
import com.pelvofen.atg.util.InstanceCounter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JMSDataTargetFactory creates a single JMSDataTarget instance.
 */
public class JMSDataTargetFactory extends DataTargetFactory {
    private static final Logger logger = LoggerFactory.getLogger(JMSDataTargetFactory.class);
    private static final InstanceCounter counter = new InstanceCounter(1, JMSDataTargetFactory.class);

    private JMSDataTarget dataTarget;
    private DsMetaData metaData;

    public JMSDataTargetFactory(JMSDataSourceConfig conf) {
        super(conf);
        counter.increment();
    }

    private JMSDataSourceConfig getJmsConf() {
        return (JMSDataSourceConfig) getConfig();
    }

    @Override
    protected void initDataTarget() {
        super.initDataTarget();
    }  

    protected GGDataTarget createDataTarget() {
        if (dataTarget == null) {
            dataTarget = new JMSDataTarget(getJmsConf(),getMetaData());
            // The sender is attached right after construction and before the target is returned,
            // so save never finds it unset for targets made here.
            dataTarget.setSender(new JmsClient(getJmsConf()));
        }
        return dataTarget;
    }

    @Override
    public void shutdown() {
        // Decrements the instance counter before handing shutdown to the parent.
        counter.decrement();
        super.shutdown();
    }
}

/*
 * Creates the trail data source, passing on the configuration and metadata held by the factory
 * base class. Each factory instance builds at most one TrailDataSource; a second
 * createDataSource() call throws ConfigException.
 */
package com.pelvofen.atg.io.trail;

import com.pelvofen.atg.datasource.DsConfiguration;
import com.pelvofen.atg.datasource.GGDataSource;
import com.pelvofen.atg.datasource.factory.DataSourceFactory;
import com.pelvofen.atg.util.ConfigException;
import com.pelvofen.atg.util.InstanceCounter;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Source Factory that produces a TrailDataSource.
 *
 */
public class TrailDataSourceFactory extends DataSourceFactory{

    private static final Logger logger = LoggerFactory.getLogger(TrailDataSourceFactory.class);
    private static final InstanceCounter counter = new InstanceCounter(1, TrailDataSourceFactory.class);
    private File sourceDefsFile;

    public TrailDataSourceFactory(DsConfiguration config)
    {
        super(config);
        counter.increment();
        sourceDefsFile = config.getSourceDefsFile();
        logger.debug("constructing: " + counter);
    }

    /**
     * Holds the instance already built so the one-instance rule can be enforced; shutdown does not
     * clear it.
     */
    TrailDataSource dataSource = null;

     @Override
    protected GGDataSource createDataSource() {
        if (dataSource != null) {
            throw new ConfigException("Instance already created, "+counter);
        }
        dataSource = new TrailDataSource(getConfig(), getMetaData());
        logger.info("Created "+dataSource);
        return dataSource;
    }

    @Override
    public void shutdown() {
        super.shutdown();
        logger.debug("shutting down: " + counter);
        // Balances the increment made in the constructor.
        counter.decrement();
    }


    
}

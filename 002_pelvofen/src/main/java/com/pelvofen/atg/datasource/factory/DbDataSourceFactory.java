/*
 * Builds a database-backed data source. The base class creates the metadata from the
 * configuration, and createDataSource wraps that config and metadata in a DbDataSource, which the
 * base getDataSource then starts.
 */
package com.pelvofen.atg.datasource.factory;

import com.pelvofen.atg.datasource.DataSourceConfig;
import com.pelvofen.atg.datasource.DbDataSource;
import com.pelvofen.atg.datasource.GGDataSource;
import com.pelvofen.atg.datasource.meta.DbDataSourceMetaData;
import com.pelvofen.atg.util.InstanceCounter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DbDataSourceFactory extends DataSourceFactory {
	
    private static final Logger logger = LoggerFactory.getLogger(DbDataSourceFactory.class);
    private static final InstanceCounter 
    	counter = new InstanceCounter(1, DbDataSourceFactory.class);
	private DbDataSourceMetaData meta;
	
	public DbDataSourceFactory(DataSourceConfig conf) {
		super(conf);
		// Counts instances of this subclass apart from the base counter, after the base
		// constructor has built the metadata.
		counter.increment();
		logger.debug("constructing: " + counter);
	}
	@Override
	protected GGDataSource createDataSource() {
		// Passes the factory's own metadata so the base class's single-metadata assertion holds.
		DbDataSource dataSource = new DbDataSource(getConfig(), getMetaData());
		return dataSource;
	}
	public void shutdown() {
		// The base shutdown closes the data source and metadata before this class's counter drops.
		super.shutdown();
		logger.debug("shutting down: " + counter);
		counter.decrement();
	}
}

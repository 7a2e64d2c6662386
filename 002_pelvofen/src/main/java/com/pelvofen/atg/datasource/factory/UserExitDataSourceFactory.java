package com.pelvofen.atg.datasource.factory;

import com.pelvofen.atg.datasource.DataSourceConfig;
import com.pelvofen.atg.datasource.DsConfiguration;
import com.pelvofen.atg.datasource.GGDataSource;
import com.pelvofen.atg.datasource.UserExitDataSource;
import com.pelvofen.atg.util.ConfigException;
import com.pelvofen.atg.util.InstanceCounter;
import com.pelvofen.atg.util.Util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * User Exit data source factory to instantiate a User Exit Data Source.
 * 
 *
 */
public class UserExitDataSourceFactory extends DataSourceFactory {

	private static final Logger logger = LoggerFactory.getLogger(UserExitDataSourceFactory.class);
	
	/**
	 * Held in a static field, so only one User Exit data source can exist per class loader at a
	 * time. Shutdown clears it so a later factory can create another.
	 */
	private static UserExitDataSource dataSource;
	
	private final static InstanceCounter counter = new InstanceCounter(1, UserExitDataSourceFactory.class);
	
	/** True when this factory created the instance held in {@link #dataSource}. */
	private boolean ownsDataSource;
	
	/**
	 * Constructor specifying the configuration.
	 * 
	 * @param conf
	 *           Configuration.
	 * @throws ConfigException
	 */
	public UserExitDataSourceFactory(DsConfiguration conf) throws ConfigException {
		super(conf);
		counter.increment();
		logger.debug("constructing: " + counter);
	}

	/* (non-Javadoc)
	 * @see com.pelvofen.atg.datasource.factory.DataSourceFactory#createDataSource()
	 */
	@Override
	protected GGDataSource createDataSource() {
		// A second create before shutdown fails with ConfigException instead of replacing the live
		// instance.
		if (dataSource != null) {
			logger.warn("Instance already created (DataSource #"+counter+") => "+Util.getStackTrace());
			throw new ConfigException("Instance already created (DataSource #"+counter+")");
		}

		/* check for correct factory/adapter state on create */
		checkState(DsState.UNSET);
		
		DataSourceConfig config = getConfig();
		dataSource = new UserExitDataSource(config, getMetaData());
		ownsDataSource = true;
		
		return dataSource;
	}
	
	/* (non-Javadoc)
	 * @see com.pelvofen.atg.datasource.factory.DataSourceFactory#shutdown()
	 */
	@Override
	public void shutdown() {
		checkState(DsState.STARTED, CheckStateAction.WARN_ONLY);

		logger.debug("shutting down: " + counter);
		super.shutdown();
		// Cleared after super.shutdown, by the factory that created it, so the next
		// createDataSource call passes the single-instance check.
		if (ownsDataSource) {
			dataSource = null;
			ownsDataSource = false;
		}
		counter.decrement();
	}

}

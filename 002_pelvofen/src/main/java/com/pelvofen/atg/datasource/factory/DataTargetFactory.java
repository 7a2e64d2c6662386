package com.pelvofen.atg.datasource.factory;

import com.pelvofen.atg.datasource.DataSourceConfig;
import com.pelvofen.atg.datasource.DsConfiguration;
import com.pelvofen.atg.datasource.GGDataTarget;
import com.pelvofen.atg.datasource.conf.MetaDataSrc;
import com.pelvofen.atg.datasource.conf.PropertyOption;
import com.pelvofen.atg.datasource.meta.DbDataSourceMetaData;
import com.pelvofen.atg.datasource.meta.DefgenDataSourceMetaData;
import com.pelvofen.atg.datasource.meta.DsMetaData;
import com.pelvofen.atg.util.ConfigException;
import com.pelvofen.atg.util.InstanceCounter;

import java.io.File;
import java.io.FileNotFoundException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract class to help with initialization of DataTarget instances.
 * <p>This requires creating the DataTarget and its metadata.</p>
 */
public abstract class DataTargetFactory  {

    private static final Logger logger = LoggerFactory.getLogger(DataTargetFactory.class);
    /**
     * Shared by all target factories: incremented on each construction and decremented on each
     * shutdown.
     */
    private static final InstanceCounter 
    	counter = new InstanceCounter(1, DataTargetFactory.class);
    
	private DataSourceConfig dataSourceConfig;
	private DsMetaData dataSourceMetaData;
	private GGDataTarget dataTarget = null;
	/**
	 * Lifecycle: UNSET -> CREATED -> INITIALIZED -> SHUTDOWN. There is no STARTED state, because
	 * targets are not started here.
	 */
	enum  DsState {UNSET, CREATED, INITIALIZED, SHUTDOWN} 
    private DsState dsState = DsState.UNSET;

	/**
	 * Creates the meta-data selected by the configuration. Meta-data will be closed when {@link #shutdown()} is called.
	 * 
	 * @param c DsConfiguration containing properties used to initialize meta-data.
	 */
    protected DataTargetFactory(DsConfiguration c) throws ConfigException {
    	
    	counter.increment();
    	
    	dataSourceConfig = (DataSourceConfig)c;
    	dataSourceMetaData = initMetaData(dataSourceConfig);
    }
    
    enum CheckStateAction {WARN_ONLY, THROW_UP};
	private void checkState(DsState expected) {
		checkState(expected, CheckStateAction.THROW_UP);
	}
	
	/**
	 * A state mismatch is always logged; only THROW_UP throws ConfigException.
	 */
	private void checkState(DsState expected, CheckStateAction response) {
		if (this.dsState != expected) {
			String msg = "DataTarget not properly initialized, state is '" + 
					this.dsState + "' (expected '" + expected + "'), " + 
					"dataTarget=" + (dataTarget == null ? null : dataTarget.getName());
			logger.error(msg);
			if (response == CheckStateAction.THROW_UP)
				throw new ConfigException(msg);
		}
	}
    

    /**
     * Create the DataTarget instance and initialize it.
     * This is a final implementation requiring subclasses to provide DataTarget instances.
     *
     * @return Instantiated DataTarget ready to use.
     */
    @SuppressWarnings("hiding")
	final public GGDataTarget getDataTarget() {
    	
    	// The cached target is returned only while INITIALIZED. After shutdown the reference is
    	// kept, so this check throws.
    	if (this.dataTarget != null) {
			checkState(DsState.INITIALIZED);
    		return dataTarget; // <-- Already instantiated
    	}
    	
    	checkState(DsState.UNSET);
    	
    	this.dataTarget = createDataTarget();
    	this.dsState = DsState.CREATED;

    	initDataTarget();
    	
    	return this.dataTarget;
    }
    protected abstract GGDataTarget createDataTarget();
    /**
     * An override must still end in INITIALIZED, because the cached path of getDataTarget requires
     * that state.
     */
    protected void initDataTarget() {
    	checkState(DsState.CREATED, dataTarget == null ? CheckStateAction.THROW_UP : CheckStateAction.WARN_ONLY);
    	this.dsState = DsState.INITIALIZED;
    }
    
    /**
     * This is implemented on behalf of subclasses for getting the instantiated DataSourceConfig.
     * 
     * @return DataSourceConfig instance passed to the constructor.
     */
    final protected DataSourceConfig getConfig() {
    	return this.dataSourceConfig;
    }
    
    /**
     * Returns the meta-data created when this factory was constructed.
     * 
     * @return The instantiated meta-data.
     */
    final public DsMetaData getMetaData() {
    	return dataSourceMetaData;
    }
    
    /**
     * Called to initialize meta-data, chosen by the configured meta-data source.
     * 
     * @return MetaData that contains data-definition information.
     * @throws ConfigException
     */
    private static final DsMetaData initMetaData(DataSourceConfig conf) throws ConfigException {

    	DsMetaData dsMeta = null;
    	
    	try {
    		
    		final MetaDataSrc metaSrc = conf.getMetaDataSource();

    		switch (metaSrc) {
    		
    		case sourcedefs:
    		
    			final File file = conf.getSourceDefsFile();
    			
    			try {
    				dsMeta = new DefgenDataSourceMetaData(file);
    			} catch (FileNotFoundException e) {

    				final String msg = "Sourcedef file not found: '" + file.getAbsolutePath() + "'" + e.getLocalizedMessage();
    				logger.error(msg);

    				throw new ConfigException(msg, e);
    			}
    			
    			break;

    		case jdbc:
    			
    			final String url  = conf.getProperty(PropertyOption.Prop.JDBC_URL);
    			final String user = conf.getProperty(PropertyOption.Prop.JDBC_USER);
    			final String pass = conf.getProperty(PropertyOption.Prop.JDBC_PASSWORD);
    			
    			dsMeta = new DbDataSourceMetaData(url, user, pass);
    			
    			break;
    			
    		default:

    			logger.warn("Unknown metadata source ( " + metaSrc + "), using default.");
    			
    			dsMeta = new DsMetaData();
    			
    			break;
    		}

    		return dsMeta;
    		
    	} catch (final ConfigException ex) {
    		
    		// Logs, then rethrows the same exception.
    		logger.warn("Could not initialize factory, " + ex.getLocalizedMessage());
    		
    		throw ex;
    	}
    }
    
	/**
	 * Clean-up any resources that were created.
	 */
	public void shutdown() {
		// Only warns, then closes anyway.
		if (this.dsState != DsState.INITIALIZED) 
			logger.warn("DataTarget (" + this.getClass().getSimpleName() 
					+ " #" + counter.getCount() + ") was not initialized by factory before closed.");
    	this.dsState = DsState.SHUTDOWN;
		if (this.dataTarget != null) {
			assert(dataSourceMetaData == this.dataTarget.getMetaData()) : "Only one metaData instance should exist";
			this.dataTarget.close();
		}
		// Meta-data is closed even if no target was created, since the constructor built it.
		dataSourceMetaData.close();
		counter.decrement();
	}
}

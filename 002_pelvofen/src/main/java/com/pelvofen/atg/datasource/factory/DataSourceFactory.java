package com.pelvofen.atg.datasource.factory;

import com.pelvofen.atg.datasource.DataSourceConfig;
import com.pelvofen.atg.datasource.DataSourceListener;
import com.pelvofen.atg.datasource.DsConfiguration;
import com.pelvofen.atg.datasource.GGDataSource;
import com.pelvofen.atg.datasource.conf.DsHandler;
import com.pelvofen.atg.datasource.conf.MetaDataSrc;
import com.pelvofen.atg.datasource.conf.PropertyOption;
import com.pelvofen.atg.datasource.meta.DbDataSourceMetaData;
import com.pelvofen.atg.datasource.meta.DefgenDataSourceMetaData;
import com.pelvofen.atg.datasource.meta.DsMetaData;
import com.pelvofen.atg.datasource.meta.UserExitDataSourceMetaData;
import com.pelvofen.atg.util.ConfigException;
import com.pelvofen.atg.util.InstanceCounter;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract class to help with initialization of DataSource instances.
 * <p>Handles initialization of; ConfigManager, Handlers, and Datasource instances.</p>
 */
public abstract class DataSourceFactory  {

    private static final Logger logger = LoggerFactory.getLogger(DataSourceFactory.class);

	/**
	 * Static counter shared by all factories of this class. It is incremented in the constructor
	 * and decremented in shutdown.
	 */
	private static final InstanceCounter counter = new InstanceCounter(DataSourceFactory.class);
	private final int count;
	
	private final DataSourceConfig dataSourceConfig;
	private final DsMetaData dataSourceMetaData;
	private GGDataSource dataSource = null;
    
    private List<DataSourceListener>  handlerList = null;

    /**
     * Lifecycle: UNSET -> CREATED -> INITIALIZED -> STARTED -> SHUTDOWN, advanced only by
     * getDataSource and shutdown.
     */
    protected enum  DsState {UNSET, CREATED, INITIALIZED, STARTED, SHUTDOWN} 
    private DsState dsState = DsState.UNSET;
    
    protected enum CheckStateAction {WARN_ONLY, THROW_UP};


	/**
	 * Creates the meta-data selected by the configuration. Meta-data will be closed when {@link #shutdown()} is called.
	 * 
	 * @param c DsConfiguration containing properties used to initialize meta-data.
	 */
    protected DataSourceFactory(DsConfiguration c) throws ConfigException {
    	
    	counter.increment();
    	
    	// count keeps this instance's number for log messages; the counter itself keeps changing
    	// as factories come and go.
    	count = counter.getCount();
    	
    	if (logger.isDebugEnabled())
    		logger.debug("creating base factory for " + this.getClass().getSimpleName() + ", instance #" 
    	+ count + " from class: " + counter);
    	
    	// c must be a DataSourceConfig, or the cast throws ClassCastException. Meta-data is built
    	// here, before any data source, so getMetaData works before getDataSource.
    	dataSourceConfig = (DataSourceConfig)c;
    	dataSourceMetaData = initMetaData(dataSourceConfig);
    }
    
 	protected void checkState(DsState expected) {
 		checkState(expected, CheckStateAction.THROW_UP);
 	}
 	
 	/**
 	 * A state mismatch is always logged as an error; it throws ConfigException only for THROW_UP.
 	 */
 	protected void checkState(DsState expected, CheckStateAction action) {
		if (this.dsState != expected) {
			String msg = "DataSource not properly initialized, state is '" + 
					this.dsState + "' (expected '" + expected + "'), " + 
					"datasource=" + (dataSource == null ? dataSource : dataSource.getName());
			logger.error(msg);
			if (action == CheckStateAction.THROW_UP)
				throw new ConfigException(msg);
		}
 	}
    

    /**
     * Create the DataSource instance, load the metadata, and register the DataSourceListeners.
     * This is a final implementation requiring subclasses to provide DataSource instances.
     *
     * @return Instantiated DataSource ready to use.
     */
    @SuppressWarnings("hiding")
	final public GGDataSource getDataSource() {
    	
    	// Later calls return the same instance, but only in STARTED; any other state throws.
    	if (this.dataSource != null) {
			checkState(DsState.STARTED);
    		assert(dataSourceMetaData == this.dataSource.getMetaData()) : "Only one metaData instance should exist";
    		return dataSource; // <-- Already instantiated
    	}
    	
    	// Creation is allowed only from UNSET, so a factory that has been shut down cannot build a
    	// new data source.
    	checkState(DsState.UNSET);
    	
    	this.dataSource = createDataSource();
    	// The state becomes CREATED before the null check. After a null result, later calls fail
    	// in checkState(UNSET).
    	this.dsState = DsState.CREATED;

    	if (this.dataSource == null)
    		throw new ConfigException("Datasource unable to be created.");
    	
    	// Subclasses must build the data source with getMetaData(), so the factory and the data
    	// source share one meta-data instance that shutdown closes once.
    	assert(dataSourceMetaData == this.dataSource.getMetaData()) : "Only one metaData instance should exist";
    	
    	// Adds DataSourceListeners in reverse order
    	int i = 0;
    	// The cached handler list itself is reversed. For example, handlers [A, B, C] are added as
    	// C, B, A, and later getHandlers calls return the reversed list.
    	List<DataSourceListener> tmpList = getHandlers();
    	Collections.reverse(tmpList);
    	
    	for (DataSourceListener lsnr : tmpList)	{
    		if (logger.isDebugEnabled())
    			logger.debug("adding listener " + (++i) + " to " + this.dataSource.getName() + " (in factory #" + count + " of " + counter +  "): " + lsnr.getName());
    		
    		this.dataSource.addDataSourceListener(lsnr);
    	}
    	
    	// The check after start throws if the state changed during start, for example if shutdown
    	// ran meanwhile.
    	this.dsState = DsState.INITIALIZED;
    	this.dataSource.start();
    	this.checkState(DsState.INITIALIZED);
    	this.dsState = DsState.STARTED;
    	
    	return this.dataSource;
    }
    protected abstract GGDataSource createDataSource();
    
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
    public final DsMetaData getMetaData() {
    	
    	if (logger.isDebugEnabled())
    		logger.debug("getting metadata from factory for " + this.getClass().getSimpleName() + ", instance #" 
    	+ count + " from class: " + counter + ", meta: " + dataSourceMetaData);
    	
    	return dataSourceMetaData;
    }
    
    /**
     * Called to initialize meta-data used by the DataSource, chosen by the configured meta-data source.
     * 
     * @return MetaData that contains data-definition information.
     * @throws ConfigException
     */
    private final DsMetaData initMetaData(DataSourceConfig conf) throws ConfigException {

    	DsMetaData dsMeta = null;
    	
    	try {
    		
    		final MetaDataSrc metaSrc = conf.getMetaDataSource();

    		// sourcedefs loads all definitions now, jdbc loads from the database as needed, and
    		// userexit and dynamic start empty.
    		switch (metaSrc) {
    		
    		case sourcedefs:
    		
    			final File file = conf.getSourceDefsFile();
    			
    			logger.debug("Creating metadata from sourcedef's file. Loading all sourcedef metadata from: " + file);
    			
    			try {
    				dsMeta = new DefgenDataSourceMetaData(file);
    			} catch (FileNotFoundException e) {

    				final String msg = "Sourcedef file not found: '" + file.getAbsolutePath() + "'" + e.getLocalizedMessage();
    				logger.error(msg);

    				throw new ConfigException(msg, e);
    			}
    			
    			break;

    		case jdbc:
    			
    			logger.debug("Creating JDBC metadata. Metadata will be loaded from the database as needed.");
    			
    			final String url  = conf.getProperty(PropertyOption.Prop.JDBC_URL);
    			final String user = conf.getProperty(PropertyOption.Prop.JDBC_USER);
    			final String pass = conf.getProperty(PropertyOption.Prop.JDBC_PASSWORD);
    			
    			dsMeta = new DbDataSourceMetaData(url, user, pass);
    			
    			break;
    			
    		case userexit:

    			logger.debug("Creating userexit (empty) metadata. Metadata will be dynamically added as it arrives.");
    			
    			dsMeta = new UserExitDataSourceMetaData();
    			
    			break;

    		case dynamic:

    			logger.debug("Creating dynamic (empty) metadata. Metadata will be dynamically added as it arrives.");
    			
    			dsMeta = new DsMetaData();
    			
    			break;

    		default:

    			logger.warn("Unknown metadata source ( " + metaSrc + "), using default.");
    			
    			dsMeta = new DsMetaData();
    			
    			break;
    		}

    		return dsMeta;
    		
    	} catch (final ConfigException ex) {
    		
    		// Only ConfigException is logged here before being rethrown unchanged; other
    		// exceptions pass without this log.
    		logger.warn("Could not initialize factory, " + ex.getLocalizedMessage());
    		
    		throw ex;
    	}
    }
            
    /**
     * Returns the instantiated DataSourceListeners needed by the DataSource.
     * Lazy instantiation at runtime allow the all the implementations to be
     * created on the classpath, but which are used depends on runtime
     * configuration.
     * 
     * @return List of DataSourceListeners.
     */
    final protected List<DataSourceListener> getHandlers() throws ConfigException {
        
    	// The list is built once and cached, and the same list object is returned on every later
    	// call.
    	if(handlerList != null) {
    		return handlerList;
    	}
    	
            
        handlerList = new ArrayList<DataSourceListener>();

        List<DsHandler> targets = dataSourceConfig.getHandlers();
        for(DsHandler h : targets) {
            // A handler with no listener gets one built from its class name. The listener is
            // stored back on the DsHandler, so the handler keeps that instance.
            DataSourceListener lsn = h.getDataSourceListener();
            if(lsn == null) {
                h.setDataSourceListener(getCustomHandler(h.getHandlerClassname()));
                lsn = h.getDataSourceListener();
            }
            if (lsn != null) {
                handlerList.add(h.getDataSourceListener());
            }
            else {
                // Any handler still without a listener aborts with ConfigException.
                String msg = "No handler created for '" + h + "'.";
                logger.warn(msg);
                throw new ConfigException("Unable to create handler, " + h);
            }
        }
        return handlerList;
    }

    
    /**
     * Returns an instantiation of a DataSourceListener from the classname.
     * 
     * @param className Classname of listener to instantiate. Must be on classpath and have no-args constructor.
     * @return Instantiated handler
     * @throws ConfigException
     */
    private final DataSourceListener getCustomHandler(String className) throws ConfigException {
    	
        // The three reflection failures become ConfigException with the cause kept; any other
        // exception propagates unchanged.
        DataSourceListener lsnr = null;
        try {
            lsnr = loadListener(className);            
        } catch (InstantiationException ex) {

            String msg = "Could not create Handler, '" + className + "'.";
            logger.warn(msg);
            throw new ConfigException(msg, ex);
        } catch (IllegalAccessException ex) {

            String msg = "No permission to create Handler, '" + className + "'.";
            logger.warn(msg);
            throw new ConfigException(msg, ex);
        } catch (ClassNotFoundException ex) {

            String msg = "Handler not found, '" + className + "'.";
            logger.warn(msg);
            throw new ConfigException(msg, ex);
        }
        
        return lsnr;
    }
    
    /**
     * Instantiates a DataSourceListener.
	 * 
	 * @param className classname of the handler
	 * @return Instantiated DataSourceListener
	 * @throws ClassNotFoundException Class must be on classpath of the runtime
	 * @throws InstantiationException Class could not be instantiated. Check for no-args constructor.
	 * @throws IllegalAccessException Security manager error. Check permissions.
	 */
	protected DataSourceListener loadListener(final String className) throws ClassNotFoundException, InstantiationException, IllegalAccessException {
		// The class needs an accessible no-arg constructor and must implement DataSourceListener,
		// or the cast throws ClassCastException. Subclasses may override this method.
		DataSourceListener h = (DataSourceListener)Class.forName(className).newInstance();
		return h;
	}
    
    
	/**
	 * Clean-up any resources that were created.
	 */
	public void shutdown() {
		
		if (logger.isDebugEnabled())
			logger.debug("shutdown base factory for " + this.getClass().getSimpleName()  
					+ ", instance #" + count + " from class: " + counter);

		// Shutdown proceeds in any state; this check only logs.
		if (this.dsState != DsState.STARTED)
			logger.warn("Factory (" + this.getClass().getSimpleName() + ", instance #" + count + ") had not finished initialization before shutdown.");
		
    	// SHUTDOWN is set first, so a later getDataSource throws instead of building a new data
    	// source.
    	this.dsState = DsState.SHUTDOWN;
    	
		if (this.dataSource != null) {
			assert(dataSourceMetaData == this.dataSource.getMetaData()) : "Only one metaData instance should exist";
			// The data source is closed before the meta-data it shares.
			this.dataSource.close();
			this.dataSource = null;
		} else {
			logger.warn(counter.toString() + " (instance #" + count + ") " +
					"dataSource can't be closed, was already null");
		}
		
		if (dataSourceMetaData != null)
			dataSourceMetaData.close();
		
		// Matches the increment in the constructor; each shutdown call decrements once.
		counter.decrement();
	}
}

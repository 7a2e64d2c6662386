package com.pelvofen.atg.datasource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PropertyUpdater {
    private static final Logger logger = LoggerFactory.getLogger(PropertyUpdater.class);

    private DsConfiguration dsConfig;
    /**
     * Null until setKey is called.
     */
    private String key;

    public PropertyUpdater(DsConfiguration conf) {
	dsConfig = conf;
    }

    public void setKey(String key) {
	logger.info("set key: '" + key + "'");
	this.key = key;
    }

    /**
     * Sets the configured key to the given value in the configuration.
     *
     * @param input new property value
     * @return the given value
     */
    public String reportChange(String input) {

	logger.info("========> received message (propertyUpdate): key='" + key + ", value='" + input + "'");
        System.out.println("====>received message: key='" + key + ", value='" + input + "'");

	// Needs the configuration to be a DataSourceConfig, otherwise ClassCastException. Returns the
	// previous value, which is only logged.
	String old = ((DataSourceConfig) dsConfig).setProperty(key, input);
        logger.info("=======> updated (propertyUpdate): key=" + key + ", value=" + input + ", (was: " + old + ")");

        // Returns the new value, not the previous one.
        return input;
    }
}

/*
 * Builds an XML data source from the configured input file. The constructor opens that file once
 * as a buffered reader, and each createDataSource call hands that same reader to a new
 * XMLDataSource along with the config and metadata. A missing file fails construction with a
 * ConfigException. The static counter is shared by all instances of this factory: construction
 * increments it, and shutdown decrements it after the base factory has shut down.
 */
package com.pelvofen.atg.datasource.factory;

import com.pelvofen.atg.datasource.DataSourceConfig;
import com.pelvofen.atg.datasource.GGDataSource;
import com.pelvofen.atg.datasource.XMLDataSource;
import com.pelvofen.atg.util.ConfigException;
import com.pelvofen.atg.util.InstanceCounter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.Reader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * XML data source factory. Creates an {@link XMLDataSource XMLDataSource}.
 * 
 */
public class XMLDataSourceFactory extends DataSourceFactory {
	private static final Logger logger = LoggerFactory.getLogger(XMLDataSourceFactory.class);
	
	private final static InstanceCounter counter = new InstanceCounter(1, XMLDataSourceFactory.class);
	
	private final Reader xmlInput;
	
	public XMLDataSourceFactory(DataSourceConfig conf) {
		super(conf);
		// super(conf) must run first because getInputFileAsReader reads the filename through
		// getConfig.
		xmlInput = getInputFileAsReader();
		counter.increment();
		logger.debug("constructing: " + counter);
	}
	
	private Reader getInputFileAsReader() {
		File f = new File(getConfig().getInputFilename());
		BufferedReader buf = null;
		
		logger.debug("get input filename: {}", f.getAbsolutePath());
		try {
			buf = new BufferedReader(new FileReader(f));
		} catch (FileNotFoundException e) {
			// Logs the absolute-path attempt's failure, then rethrows as a ConfigException so
			// construction stops with no reader.
			logger.warn("Could not find file, \"{}\": {}", f, e);			
			throw new ConfigException("Input file not found, "+f+": "+e);
		}
		return buf;
	}

	@Override
	protected GGDataSource createDataSource() {
		XMLDataSource dataSource = new XMLDataSource(xmlInput, getConfig(), getMetaData());
		return dataSource;
	}

	@Override
	public void shutdown() {
		super.shutdown();
		logger.debug("shutting down: " + counter);
		counter.decrement();
	}
}

package com.pelvofen.atg.messaging.util;

import com.pelvofen.atg.util.GGException;
import com.pelvofen.atg.util.Util;

import java.io.BufferedReader;
import java.io.Reader;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@code PropertiesFile} object provides convenience ways to handle java.util.Properties
 * and maintains state (e.g. fileName, charset name, and Properties object).
 * <p>
 * Use when property files need to be repeatedly loaded and accessed,
 * possibly with different character set encodings.
 * </p>
 */

  class PropertiesFile {
	private final static Logger       logger = LoggerFactory.getLogger(PropertiesFile.class);

	/**
	 * Captured once at construction, so later logger level changes do not affect getProperty(key,
	 * default).
	 */
	private final boolean isDebug = logger.isDebugEnabled();
	
	private final String fileName;
	private String charSetName;
	private final boolean exceptionOnError; // if true, a GGException is thrown when the file can't be loaded
	private Properties    properties;
	
	/**
	 * With no file name the instance starts with empty in-memory properties and never reads a
	 * file.
	 */
	PropertiesFile() { this(null, null, false); }
	/**
	 * A file name alone makes the file required.
	 */
	PropertiesFile(String fname) { this(fname, null, true); }
	PropertiesFile(String fname, boolean requireFile) { this(fname, null, requireFile); }
	PropertiesFile(String fname, String charset) { this(fname, charset, true); }
	PropertiesFile(String fname, String charset, boolean requireFile) {
		fileName = fname;
		charSetName = charset;
		// null marks the file as not yet loaded. Without a name, an empty set counts as already
		// loaded.
		properties = (fname == null) ? new Properties() : null;
		exceptionOnError = requireFile;		
	}

	/** 
	 * Attempts to load and return the property file using the configured (or default) character set.
	 * If an error occurs, a GGException is thrown or an empty set of properties returned.
	 * 
	 * @return Properties object (possibly empty).
	 */
	public Properties load() { return internalLoad(charSetName); }
	  
	/** 
	 * Loads the given file in the given character set, unless it is already loaded.
	 * If an error occurs, a GGException is thrown or an empty set of properties returned.
	 * 
	 * @param updatedCharSetName a Character Set Name to use (e.g. 'UTF-8', 'UTF-32', etc.). Ignored if null.
	 * @return Properties object (possibly empty).
	 */
	public Properties load(String updatedCharSetName) { 
	  // A null charset falls back to the configured one.
	  return (updatedCharSetName != null) ? internalLoad(updatedCharSetName) : load(); 
	}
	
	private Properties internalLoad(String chsName) {
	  // After the first load, or an empty result from an ignored failure, the cached set is
	  // returned. A later charset has no effect.
	  if (properties != null) return properties;  // return file already loaded
	  
	  Reader reader = null;  
	  
	  try {
	      // try and load file from possible sources
	      logger.debug("File={}, charset={}, exceptionOnError={})",  
	          fileName, 
	          (chsName==null) ? "(default)" : chsName, 
	          exceptionOnError);
	      
	      reader = Util.loadResourceAsReader(fileName, chsName);
	      // Assigned before loading. If load throws for a required file, the set is reset to null,
	      // so the next call retries.
	      properties = new Properties();
		  properties.load(new BufferedReader(reader));
		} 
		catch (Exception e) {
		  logger.debug("Exception while loading file (ignore? {}): {}", !exceptionOnError, e);
          if (exceptionOnError) {
            properties = null;
            // GGException must be unchecked, since this method declares no throws. It is rethrown
            // as is to avoid wrapping it twice.
            if (e instanceof GGException) throw (GGException) e;
		    throw new GGException("Error reading property file, \"" + fileName + "\". ", e);
          }
          logger.debug("Ignoring exception: {}", e);
          // When the file is optional, a failure leaves an empty set that is cached like a loaded
          // file.
          properties = new Properties();
		}
		finally {
			// Errors from closing the reader are ignored so they cannot hide the load result.
			if (reader != null) try {reader.close();} catch (Exception ignore) {}
		}
		
		if (properties == null)
		  throw new GGException("Unable to load properties file, \"" + fileName + 
		      "\" (exceptionOnError=" + exceptionOnError + ")");
		
		return properties;		
	}

	/** 
	 * Gets and returns the property file.
	 * If the file can not be loaded and exceptionOnError is set, a GGException is thrown.
	 * <p>May return an empty (non-null) set of properties if no properties file given or
	 * <code>exceptionOnError</code> was set to false.
	 * </p>
	 * @return Properties object (possibly empty).
	 */
	public Properties getProperties() { return load(); }

	
	/** 
	 * Gets a property using given key.
	 * If the file can not be loaded and exceptionOnError is set, a GGException is thrown.
	 * <p>Returns null if property can't be found.
	 * </p>
	 * @param key a property key
	 * @return value
	 */
	public String getProperty(String key) { 
      String val = getProperties().getProperty(key);
      if (val == null) logger.warn("property not found: " + key);
	  return getProperties().getProperty(key); 
	}

	/** 
	 * Gets a property using given key, returning default value if not found.
	 * If the file can not be loaded and exceptionOnError is set, a GGException is thrown.
	 * 
	 * @param key a property key
	 * @param defaultValue value to return if property can't be found
	 * 
	 * @return value
	 */
	public String getProperty(String key, String defaultValue) { 
      String val = getProperties().getProperty(key, defaultValue);
	  // The warning is logged only when debug was enabled at construction, even though it is
	  // logged at warn level.
	  if (isDebug && (! getProperties().containsKey(key)))
	      logger.warn("property not found: " + key + " (returning default value: " + defaultValue + ")");
      return val; 
	}

	/** 
	 * Sets, or adds, the property in this PropertiesFile.
	 * If the file can not be loaded and exceptionOnError is set, a GGException is thrown.
	 * 
	 * @return any old value, or null if none.
	 */
	public String setProperty(String key, String value) { 
	  // Properties.setProperty returns the previous value as an Object.
	  Object previous = getProperties().setProperty(key, value);
	  return (previous == null) ? null : previous.toString(); 
	}


	/** 
	 * Tests if some key in this {@code Properties} table maps to the specified object.
	 * Delegates to the java Properties object.
	 * 
	 * @param key possible value
	 * @return true if the object is a value in this Properties table
	 */
	public boolean contains(Object key) { return getProperties().contains(key); }
  	  
  }

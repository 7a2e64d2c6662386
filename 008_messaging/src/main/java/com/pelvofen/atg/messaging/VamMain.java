/*
 * Starts the messaging setup from the command line: main cleans its arguments, loads the Spring
 * context through a DataSourceLauncher, and keeps the data source and callback in static fields
 * for the static getters. The getters return null, and shutdown requires main to have run first,
 * because main is what sets these fields.
 */
package com.pelvofen.atg.messaging;

import com.pelvofen.atg.datasource.DataSourceLauncher;
import com.pelvofen.atg.util.Convert;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;


public class VamMain 
{
	static private final Logger logger = LoggerFactory.getLogger(VamMain.class);
    private static JMSDataSource dataSource;	
    private static DataSourceLauncher launcher;
    private static VamCallback jni;
    
    public static final String[] defaultContext = new String[]{"-o", "/com/pelvofen/atg/messaging/default-vam-jms-context.xml"};
    
    static {
    	logger.debug("VamMain default context: " + Convert.arrayToString(defaultContext));
    }
    
    public VamMain() {
    	logger.debug("Create VAM main program.");
    }
    
    public static JMSDataSource getDataSource() {
    	if(logger.isTraceEnabled()) {
    		logger.trace("call getDataSource");
    	}
    	return dataSource;
    }
    
    public static VamCallbackJNI getCallback() {
    	if(logger.isTraceEnabled()) {logger.trace("call getCallback, return VamCallbackJNI: " + (jni == null ? "(null)" : jni.getClass().getSimpleName()));}
    	// The cast requires the factory's callback to be a VamCallbackJNI or null.
    	return (VamCallbackJNI)jni;
    }
    
	public static void shutdown() {
    	if(logger.isTraceEnabled()) {
    		logger.trace("Shutdown called...");
    	}
    	launcher.shutdown();
    }
  
    public static void main (String[] args) {
    	if(logger.isTraceEnabled()) {
    		logger.trace("Call VamMain:main, args: " + Convert.arrayToString(args));
    	}

		ArrayList<String>trimmedArgs = new ArrayList<String>();
    	for (String s : args) {
			String s2 = s.trim();
			// Blank arguments are dropped, so {" ", ""} leaves the list empty and the default
			// context {-o, default-vam-jms-context.xml} is used, while {" -o ", "a.xml"} becomes
			// {-o, a.xml}.
			if(s2.length() > 0) {
				trimmedArgs.add(s2);
			}
    	}



    	String[] ctxFiles = trimmedArgs.isEmpty() ? defaultContext : trimmedArgs.toArray(new String[0]);	    	
 	
      logger.info(new StringBuilder()
    	.append("Starting main: ").append(VamMain.class)
    	.append(", with arguments [length=").append(trimmedArgs.size()).append("]: ")
    	.append("{").append(Convert.listToString(trimmedArgs)).append("}  ")
    	.append("=> using context(s): ").append(Convert.arrayToString(ctxFiles))
    	.toString());
      

      launcher = new DataSourceLauncher(ctxFiles);
      // The launcher's data source must be a JMSDataSource or this cast fails.
      dataSource = (JMSDataSource) launcher.getDataSource();	
      
      // The context must define a bean named jmsDataSourceFactory of this type.
      JMSDataSourceFactory fact = (JMSDataSourceFactory)launcher.getContext().getBean("jmsDataSourceFactory");
      jni = fact.getVamCallback();
    }
    

}

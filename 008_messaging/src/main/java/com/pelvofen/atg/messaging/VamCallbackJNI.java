/*
 * Adds debug logging around each VamCallback operation and, when the vam.file system property is
 * true, writes every delivered message to a local file, adding its text when trace logging is on.
 */
package com.pelvofen.atg.messaging;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VamCallbackJNI extends VamCallback {

	private static final Logger logger = LoggerFactory.getLogger(VamCallbackJNI.class);

	private static final boolean debugEnabled = logger.isDebugEnabled();
	private static final boolean traceEnabled = logger.isTraceEnabled();

	
	/**
	 * Set with -Dcom.pelvofen.atg.messaging.vam.file=true and read once at class load.
	 */
	public static final Boolean writeDebugFile = Boolean
			.getBoolean("com.pelvofen.atg.messaging.vam.file");

	/**
	 * Null when the flag is off or the file could not be opened; every write checks for null
	 * first.
	 */
	private final PrintWriter testFile;
	private final String testFileName = "out-test-delivered.txt";

	public VamCallbackJNI (MsgBuffer m, final JMSDataSource ds) {
		super(m, ds);

		PrintWriter f = null;
		if (writeDebugFile) {
			try {
				// Opened relative to the working directory and truncated on each construction.
				f = new PrintWriter(new FileWriter(testFileName));
			} catch (IOException e) {
				logger.warn("Couldn't open test output file: " + e);
			}
		}
		this.testFile = f;
	}


	@Override
	public Msg getRecord() {
 		if(debugEnabled) {logger.debug("VamCallbackJNI calling getRecord...");}
		Msg m = super.getRecord();

		if (traceEnabled) {	logger.trace("VamCallbackJNI getRecord: " + m);	}		
		// Null results from a failed receive are not written.
		if (testFile != null && m != null) {
			testFile.println(m);
			if (traceEnabled) { testFile.println(m.getText());}
			// Flushed after each message so the file stays current even if close never runs.
			testFile.flush();			
		}

		return m;		
	}
 
	@Override
	public boolean acknowledge() {
		if(debugEnabled) {logger.debug("VamCallbackJNI calling acknowledge");}
		boolean b = super.acknowledge();
		
		if(debugEnabled) {logger.debug("VamCallbackJNI acknowledged, returning: " + b);}
		return b;	
	}
	  
  @Override
  public boolean acknowledge(String id) {
	  if(debugEnabled) {logger.debug("VamCallbackJNI calling acknowledge: id="+ id);}
	  return super.acknowledge(id);
  }

  @Override
  public void rollback() {
	  if(debugEnabled) {logger.debug("VamCallbackJNI calling rollback");}
	  super.rollback();
  }


  @Override
  public void close() {
	  if(debugEnabled) { logger.debug("VamCallbackJNI calling shutdown"); }
	  // The file is closed right after the close command is queued, not once the data source has
	  // finished closing.
	  super.close();
	  if (testFile != null) { testFile.close(); }
  }
  
  
}

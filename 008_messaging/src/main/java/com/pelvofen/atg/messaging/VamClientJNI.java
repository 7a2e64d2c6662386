/*
 * Receives messages through processRecord and puts each onto the shared MsgBuffer, first echoing
 * it to a debug file when the vam.file system property is true.
 */
package com.pelvofen.atg.messaging;

import com.pelvofen.atg.datasource.DsConfiguration;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VamClientJNI implements VamClient {

	private static final Logger logger = LoggerFactory.getLogger(VamClientJNI.class);

	private final MsgBuffer buf;

	public static final Boolean writeDebugFile = Boolean.getBoolean("com.pelvofen.atg.messaging.vam.file");

	private final PrintWriter testFile;
	/**
	 * Differs from the file name used in VamCallbackJNI, so received and delivered messages land
	 * in separate files.
	 */
	private final String testFileName = "out-test-received-buffered.txt";
	
	public VamClientJNI (MsgBuffer m, DsConfiguration config) {
    logger.debug("create VAM client JNI interface");
		this.buf = m;
		
		PrintWriter f = null;
		if(writeDebugFile) {
			try { 
				f = new PrintWriter(new FileWriter(testFileName)); 
			} catch(IOException e) { 
				logger.warn("Couldn't open test output file: " + e); 
			}
		}
		testFile = f;
	}

	
	@Override
	public synchronized void processRecord(Msg m) {
		if(logger.isDebugEnabled()) {
			logger.debug("put msg onto buffer: " + m);
		}
		if(testFile != null) {
			testFile.println(m);
			if(logger.isTraceEnabled()){ testFile.println(m.getText());}
			testFile.flush();
		}

		buf.put(m);
	}

}

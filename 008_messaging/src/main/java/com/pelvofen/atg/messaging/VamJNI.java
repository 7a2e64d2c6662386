/*
 * Wires one message path: a MsgBuffer of depth 1 shared by a VamClientJNI that fills it and a
 * callback that drains it. System properties read at construction choose that callback, and a GUI
 * callback is added when one is asked for.
 */
package com.pelvofen.atg.messaging;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VamJNI {

	private final static Logger logger = LoggerFactory.getLogger(VamJNI.class);

	final int depth = 1;
	
	private final VamClient vamClient;
	private final VamCallback vamCallback;
	
	private final VamCallback vamCallbackGUI;
	
	public static final String USE_GUI_PROPERTY = "com.pelvofen.atg.messaging.vam.gui";
	public static final String USE_JNI_PROPERTY = "com.pelvofen.atg.messaging.vam.jni";
	public static final String USE_INFILE_PROPERTY = "com.pelvofen.atg.messaging.vam.infile";
	static final String inputFile = System.getProperty(USE_INFILE_PROPERTY);


	private final boolean useGUI = Boolean.getBoolean(USE_GUI_PROPERTY);
	/**
	 * True unless the jni property is set to something other than true, and false whenever an
	 * input file is named.
	 */
	private final boolean useJNI = Boolean.parseBoolean(System.getProperty(USE_JNI_PROPERTY, "true")) && (inputFile == null);

	private final JMSDataSource dataSource;
	private final MsgBuffer msgBuffer;
	

	public VamJNI(JMSDataSource ds) {
		this(ds, false);
	}
	
	protected VamJNI(JMSDataSource ds, boolean debugUseOnlyGUI) {
		logger.debug("Creating JniVam: setting JMSDataSource: " + ds);

		msgBuffer = new MsgBuffer(depth);
		dataSource = ds;
		
		vamClient = new VamClientJNI(msgBuffer, dataSource.getConfig());

		logger.debug("[MsgBuffer] Construct MsgBuffer (" +
				"debug=" + debugUseOnlyGUI +
				", useGUI=" + useGUI + 
				", useJNI=" + useJNI +
				", useFile=" + inputFile +
				"), buffer_depth=" + depth); 
		
		// Made when either the gui property or the debug flag is set.
		vamCallbackGUI = (!useGUI && !debugUseOnlyGUI) ? null : new VamMock.VamCallbackGUI(msgBuffer, dataSource);
		// Example: with an infile set, useJNI is false and the console mock is used; with the
		// debug flag and no infile, the main callback is null.
		vamCallback = (useJNI && !debugUseOnlyGUI) ? new VamCallbackJNI(msgBuffer, dataSource) : ((inputFile != null) ? new VamMock.VamCallbackConsole(msgBuffer, dataSource) : null);
		
		logger.info("Using vam callback: " + vamCallback);
		if(vamCallbackGUI != null) { logger.info("Using vam callback GUI: " + vamCallbackGUI); }
	}


	public VamClient getVamClient() {
		return vamClient;
	}

	public VamCallback getVamCallback() {
		return vamCallback;
	}

}

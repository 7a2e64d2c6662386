/*
 * Serves messages from a MsgBuffer to a caller and maps its acknowledge, rollback and close calls
 * onto the data source's transaction methods. With prefetch, getRecord reads what is already
 * buffered; without it, each call first asks the data source to receive one message. A control
 * thread started in the constructor waits on a small queue and runs dataSource.close when close
 * queues the close command, so shutdown happens off the caller's thread.
 */
package com.pelvofen.atg.messaging;

import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class VamCallback {

	private static final Logger logger = LoggerFactory.getLogger(VamCallback.class);
	private static final boolean debugEnabled = logger.isDebugEnabled();
	private static final boolean traceEnabled = logger.isTraceEnabled();

	
	private static final String CTRL_CLOSE = "close";
	/**
	 * Holds at most 10 commands; put blocks while the queue is full.
	 */
	private final LinkedBlockingQueue<String> vam_control = new LinkedBlockingQueue<String>(10);
	private final Thread vamControlThread;
	private final MsgBuffer buf;

	protected final JMSDataSource dataSource;

	private final boolean usePrefetch;
	
	public VamCallback (MsgBuffer m, final JMSDataSource ds) {
		this.buf = m;
		this.dataSource = ds;
		this.usePrefetch = ds.isPrefetchEnabled();
		logger.debug("initializing VamCallbackJNI " + (usePrefetch ? "(prefetching messages)" : "(pulling msgs on demand)"));
		
		this.vamControlThread =  new Thread() {
			@Override
			public void run() {
				logger.info("Started: JniVam control thread...");
				String s = "";
		
				// Runs until the close command is taken; an interrupt is logged and the wait
				// resumes, so only close ends the thread.
				while(!s.equals(CTRL_CLOSE)) {
					try {
						s = vam_control.take();
						if(s.equals(CTRL_CLOSE)) {
							logger.warn("closing callback in progress...");
							dataSource.close();
						} else {
							logger.info("received VAM control message: " + s);
						}
					} catch (InterruptedException ex) {
						logger.warn("control threads interrupted...." + ex);
					}
				}
				logger.debug("Completed: JniVam control thread exiting....");
			}
		};
		
		vamControlThread.start();

	}

	public Msg getRecord() {
		Msg m = null;

		if(usePrefetch) {
			logger.debug("VamCallback.getRecord... prefetching ENABLED");
			m = buf.getText();
		} else {
			if (traceEnabled) {logger.trace("VamCallback.getRecord: try to receive JMS message: dataSource=" + dataSource.hashCode()); }
			boolean success = dataSource.receiveMessage();
			
			if(debugEnabled) {logger.debug("JMS message received? " + success);}
			// Null tells the caller that no message was received.
			m = (success) ? buf.getText() : null;					
		}
		logger.debug("VamCallback.getRecord, get text from buffer");
		return m;
	}
  
  
  public synchronized boolean acknowledge() {
	  // Commits only when the buffer reports pending acknowledgements; the method returns true in
	  // both branches.
	  int pendingAcks = buf.acknowledge();


	  if(pendingAcks > 0)	{
		  if(debugEnabled) {logger.debug("(try) attempting to call commit on the dataSource: " + dataSource + " => pending msg acknowlegements to commit: " + pendingAcks );}
		  dataSource.commitTx();
		  if(debugEnabled) {logger.debug("(done) acknowledge:  committed source JMS transaction (" + pendingAcks + ")");}
	  } else {
		  logger.debug("there shouldn't be anything to acknowlege, no messages pending commit. Ignoring VAM ack callback: " + dataSource);
	  }
	  
	  return true;
  }
  
  /**
   * The id is ignored; this behaves exactly as acknowledge() with no argument.
   */
  public synchronized boolean acknowledge(String id) {
	  if (traceEnabled) {logger.trace("acknowlege( id = " + id + ") (ignoring ID)");}

	  return acknowledge();
  }

  public void rollback() {
	  logger.info("rollback source transacation");
	  dataSource.rollbackTx();
  }

  public void close() {
	  logger.info("close callback: Shutdown request from VAM");
	  try {
		// Returns once the command is queued; the data source is closed later on the control
		// thread.
		vam_control.put(CTRL_CLOSE);
	} catch (InterruptedException ex) {
		logger.warn("Unable to tell JMS consumer to shutdown. " + ex.getMessage());
	}

  }
  
}

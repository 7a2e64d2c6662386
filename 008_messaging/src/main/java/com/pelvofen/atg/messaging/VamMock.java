/*
 * Wraps VamCallback's record retrieval and acknowledgement with logging, and adds two manual
 * drivers for exercising a consumer. VamCallbackGUI opens a Swing window whose buttons call
 * getRecord and acknowledge on fresh threads and call close directly. VamCallbackConsole starts a
 * daemon thread that waits five seconds and then does one of two things. When the autoConsume
 * system property is true, it gets and acknowledges messages forever; otherwise it reads one
 * command per line from standard input or from the file named by the infile property. Both system
 * properties are read once, when the class loads.
 */
package com.pelvofen.atg.messaging;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Scanner;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Mock JMS Consumer which:
 * extends VamCallback, and provides a GUI for testing the JMS Consumer.
 * NOTE:
 *  use VamCallbackConsole if running on a unix system not running X or
 *  in a non-interactive mode. (otherwise, VamCallbackGUI will display a debug GUI.)
 *  
 */
public class VamMock extends VamCallback {
    private final static Logger logger = LoggerFactory.getLogger(VamMock.class);

    /**
     * System property for setting the file to read commands from to control the consumer.
     * NOTE: use "stdin" to read from standard input (i.e. -Dcom.pelvofen.atg.messaging.vam.infile=stdin)
     */
    final static String inputFile = System.getProperty("com.pelvofen.atg.messaging.vam.infile");
    /**
     * if this is set to "true" (via System.setProperty), then all messages
     * will automatically be consumed and acknowledged.
     */
    final static boolean autoProcess = Boolean.getBoolean("com.pelvofen.atg.autoConsume");
    
    /**
     * Adds no state of its own; the buffer and data source go straight to VamCallback.
     */
    VamMock(MsgBuffer m, JMSDataSource ds) {
        super(m, ds);
    }
    
    @Override
    public Msg getRecord() {
        logger.info("(try)... getRecord()");
        final Msg m = super.getRecord();
        logger.info("Passing message to VAM (ignoring): "+m);
        logger.info("(done): getRecord() => waiting for acknowlegement");
        return m;
    }
    @Override
    public boolean acknowledge(final String groupID) {
        logger.info("======= attempting to ack message: ");
        logger.info("(try)... acknowledge()");
        final boolean ack = super.acknowledge("[default]");
        logger.info("result: "+ack);
        logger.info("(done) acknowledge()");
        return ack;
    }
    @Override
    public void close() {
        logger.info("======= shutdown VAM.... ");
        super.close();
    }
    
    /**
     * for testing -- uses a GUI to show what is going on.
     */
    protected static class VamCallbackGUI extends VamMock {
        /**
         * Shadows VamMock's logger, so messages from the window are logged under this nested
         * class.
         */
        private final static Logger logger = LoggerFactory.getLogger(VamCallbackGUI.class);
        final JButton b_getMessage = new JButton("Get Message");
        final JButton b_ackMessage = new JButton("Ack Message");
        final JButton b_shutdown = new JButton("Shutdown");
        final int depth = 1;
        
        /**
         * Building an instance shows the window at once, so a display must be available; on a
         * headless system the console variant is the one to use.
         */
        VamCallbackGUI(MsgBuffer m, JMSDataSource ds) {
            super(m, ds);
            logger.warn("setting up debugging VamCallbackGUI");
            initGUI();
        }
        
        private final void initGUI() {
            b_getMessage.addActionListener(new ActionListener(){
                public void actionPerformed(ActionEvent e) {
                    logger.info("==== getting message: ");
                    // Retrieval runs on its own thread rather than the Swing event thread, so a
                    // slow getRecord does not freeze the buttons; repeated clicks start
                    // overlapping threads.
                    Thread t = new Thread() {
                        public void run() {
                            getRecord();
                        }
                    };
                    t.start();
                }
            });
            b_ackMessage.addActionListener(new ActionListener(){
                public void actionPerformed(ActionEvent e) {
                    Thread t = new Thread() {
                        public void run() {
                            acknowledge("[default]");
                        }
                    };
                    t.start();
                }
            });
            b_shutdown.addActionListener(new ActionListener(){
                public void actionPerformed(ActionEvent e) {
                    // Unlike get and ack, close runs directly on the Swing event thread.
                    close();
                }
            });
            JPanel p = new JPanel(new FlowLayout());
            p.add(b_getMessage);
            p.add(b_ackMessage);
            p.add(b_shutdown);
            // The window title carries the runtime class name, which distinguishes subclasses.
            JFrame f = new JFrame("Message Getter ("+this.getClass().getSimpleName()+")");
            f.add(p);
            f.pack();
            f.setLocationByPlatform(true);
            f.setVisible(true);
            logger.info("Displaying debug UI");
        }
    }

    /**
     * for testing on command line
     */
    protected static class VamCallbackConsole extends VamCallback {
        /**
         * True only when the property is exactly "stdin"; any other value is used as a file path.
         */
        private boolean useStdIn = ("stdin".equals(inputFile));
    
        /**
         * The consumer thread starts before the constructor returns, so commands can begin
         * arriving about five seconds after construction.
         */
        public VamCallbackConsole(MsgBuffer m, JMSDataSource ds) {
            super(m, ds);
            logger.warn("setting up debugging VamCallbackConsole, using input from: '"+VamMock.inputFile+"' (using stdin? "+useStdIn+")");
            initConsumer();
        }
        
        /** 
         * @return true to continue processing commands
         */
        protected boolean process(String str) {
            System.out.println("====> "+str);
            boolean ret = true;
            if ("end".equals(str)) {
                ret = false;
            }
            else if ("ack".equals(str)) {
                // These super calls go to VamCallback directly, because this class extends
                // VamCallback rather than VamMock, so VamMock's logging wrappers are bypassed.
                super.acknowledge("[default]");
            }
            else if ("get".equals(str)) {
                final Msg m = super.getRecord();
                if (logger.isDebugEnabled()) {
                    logger.debug("received msg? "+(m != null)+" => "+m);
                }
            }
            else if ("close".equals(str)) {
                super.close();
            }
            return ret;
        }
        
        /**
         * Acknowledges only when a message was actually returned, so an empty poll leads to no
         * acknowledgement.
         */
        protected void autoProcess() {
            final Msg m = super.getRecord();
            if (logger.isDebugEnabled()) {
                logger.debug("received msg? "+(m != null)+" => "+m);
            }
            if (m != null) {
                super.acknowledge("[default]");
            }
        }
        
        private void initConsumer() {
            final Thread t = new Thread() {
                public void run() {
                    consume();
                }
            };
            // As a daemon, the thread does not keep the JVM running once the other threads finish.
            t.setDaemon(true);
            t.start();
        }

        private void consume() {
            try {
                logger.info("Before starting consuming msgs, sleep 5 sec..");
                // If the sleep is interrupted, the interruption is only logged and reading starts
                // early.
                Thread.sleep(5000);
                logger.debug("  ...end sleep 5 sec");
            } catch (InterruptedException ex) {
                logger.debug("interuppted while sleeping: "+ex);
            }
            logger.info("Ready to read input... use 'end' or EOF to quit. Commands: ack, get, close");
            System.out.println("Ready to read... use 'end' or EOF to quit. Commands: ack, get, close");
            // This loop never exits, so in auto mode the command input is never opened or read.
            if (autoProcess) {
                logger.warn("Automatically consume messages...");
                do {
                    autoProcess();
                } while(true);
            }
            logger.info("consume messages based on input from "+inputFile);
            logger.info("...file: "+new File(inputFile).getAbsolutePath());
            try {
                boolean doContinue = true;
                // A missing file raises FileNotFoundException, an IOException, which the catch
                // below prints; no command is then run.
                Scanner in = useStdIn ? new Scanner(System.in) : new Scanner(new FileReader(inputFile));
                // hasNext looks for a token while nextLine takes the whole line, so input that has
                // only whitespace left ends the loop.
                while (doContinue && in.hasNext()) {
                    System.out.println("...reading...");
                    String str = in.nextLine();
                    doContinue = this.process(str);
                    if (! doContinue) { System.out.println("...'end' command received..."); }
                }
                // doContinue is still true only when the input ran out before an "end" command.
                if (doContinue) { System.out.println("...eof..."); }
                // Closing the Scanner also closes its source, which is System.in in stdin mode.
                in.close();
            } catch (IOException e) {
                System.out.println("Exception: "+e);
            }
        }
        
    }


    
}

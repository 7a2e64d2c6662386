/*
 * Runs an external program as a child process and feeds it lines of input. The constructor
 * resolves the first command element with Util.loadFileResource, tries to mark it executable,
 * swaps in its canonical path and starts the process straight away. start() then launches two
 * reader threads that copy stdout lines to info and stderr lines to warn, plus a third thread that
 * waits for the process to exit. The expected order of calls is construct, start, any number of
 * send calls, eot, destroy and then exitValue.
 */
package com.pelvofen.atg.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RunScript {
    private static final Logger logger = LoggerFactory.getLogger(RunScript.class);
    private final Process proc;
    private final Thread mainThread;
    private PrintWriter stdin;
    private BufferedReader stdout;
    private BufferedReader stderr;
    private int retVal = 0;
    private final String desc;
    private final String[] cmd;
    
    private final Thread printOut;
    private final Thread printErr;
    /**
     * A single end-of-transmission control character, which eot() writes as a line of its own.
     */
    private static final String EOT = "\004";
    /**
     * Always false, so sendDebug never wraps the logged input in the DEBUG markers.
     */
    private final boolean debugWrapOutputStringWithMarkers = false;
    private static final String DEBUG_PREFIX = "[DEBUG] ";
    private static final String DEBUG_POSTFIX = "[/DEBUG] ";
    
    public RunScript(String cmd) throws IOException {
        this(new String[]{cmd});
    }
    
    public RunScript(String[] cmd) throws IOException {
            this(cmd, "Run " + Convert.arrayToString(cmd));
    }

    public RunScript(String[] command, String description) throws IOException {
        String origProg = command[0];
        // Copies the command so that replacing cmd[0] with the canonical path leaves the caller's
        // array unchanged.
        cmd = Arrays.copyOf(command, command.length);
        
        // If this is a resource, copy it out of the jar and give it execute permission
        File prog = Util.loadFileResource(cmd[0], true);
        // If the executable bit cannot be set, this is only logged and exec still goes ahead.
        try {
            if (!prog.canExecute())
                prog.setExecutable(true);
        } catch (Exception e) {
            logger.warn("Unable to set executable: \"" + prog + "\". " + e.getMessage());
        }

        cmd[0] = prog.getCanonicalPath();
   
        desc = description;
        logger.debug("Original prog name: " + origProg + ", canonical: " + cmd[0]);
        logger.info("Exec program (" + desc + "): " + Convert.arrayToString(cmd));
        // The child starts here, in the constructor, but its output is not read until start()
        // launches the reader threads.
        proc = Runtime.getRuntime().exec(cmd);
        stdin = new PrintWriter(proc.getOutputStream());
        stdout = new BufferedReader(new InputStreamReader(proc.getInputStream()));
        stderr = new BufferedReader(new InputStreamReader(proc.getErrorStream()));
        
        printErr = new Thread(desc + "-stderr") {
            public void run() {
                logger.info("thread dump stderr starting... {}", desc);
                try {
                    // Reads until readLine returns null, which happens once the process closes
                    // stderr.
                    for (String s=stderr.readLine(); s!=null; s=stderr.readLine()) {
                        logger.warn(s);
                    }
                } catch (IOException e) {
                    String msg = "Exception thrown while processing (" + desc + "): " + e.getLocalizedMessage();
                    logger.warn(msg);
                    // The exception is thrown on the reader thread, so it ends only that thread.
                    throw new GGException(msg, e);
                }
                logger.info("dump stderr thread ending... " + desc);
            }
        };
        
        printOut = new Thread(desc + "-stdout") {
            public void run() {
                logger.info("dump stdout thread starting... " + desc);
                try {
                    for (String s=stdout.readLine(); s!=null; s=stdout.readLine()) {
                        logger.info(s);
                    }
                } catch (IOException e) {
                    String msg = "Exception thrown while processing (" + desc + "): " + e.getLocalizedMessage();
                    logger.warn(msg);
                    throw new GGException(msg, e);
                }
                logger.info("dump stdout thread ending... " + desc);
            }
        };
        
        mainThread = new Thread(new Main(proc, desc));
    }
    
    /**
     * Call this once only, because starting a Thread a second time throws
     * IllegalThreadStateException.
     */
    public void start()  {
        printErr.start();
        printOut.start();
        mainThread.start();
    }
    
    public String getDescription() { return desc; }
    
    private static class Main implements Runnable {
        private static final Logger logger = LoggerFactory.getLogger(Main.class);
        private final String desc;
        private final Process proc;
        public Main(Process proc, String desc) {
            this.desc = desc;
            this.proc = proc;
        }
        
        public void run() {
            logger.info("main script thread running: " + desc + "");
                
            try {
                logger.info("main script thread, waiting to finish: " + desc + "");
                // Blocks until the process exits, which lets destroy() join this thread as a way
                // of waiting for the exit.
                proc.waitFor();
                logger.info("thread finished running... finished gracefully: " + desc + "");
            } catch (InterruptedException ex) {
                logger.warn("thread ending... did not finish gracefully: " + desc + "; " + ex.getLocalizedMessage(), ex);

            }
        }
            
    }
    

    /**
     * At trace level the whole input is logged; otherwise only its first 30 characters are, so a
     * 50-character input logs characters 0 to 29 with len=50.
     */
    private void sendDebug(final String input) {

        final int strlen = input.length();
        if (logger.isTraceEnabled()) {
            logger.trace("sending...(" + desc + "): [full-content (len="
                    + strlen + "): " + (debugWrapOutputStringWithMarkers ? DEBUG_PREFIX : "") + input
                    + (debugWrapOutputStringWithMarkers ? DEBUG_POSTFIX : "") + "]");
        } else {
            logger.debug("sending...(" + desc + "): [summary (len="
                    + strlen + "): " + (debugWrapOutputStringWithMarkers ? DEBUG_PREFIX : "")
                    + input.substring(0, Math.min(strlen, 30))
                    + (debugWrapOutputStringWithMarkers ? DEBUG_POSTFIX : "") + "]");
        }
    }
    
    /**
     * The PrintWriter does not auto-flush, so a sent line may stay buffered until eot() or
     * destroy() flushes it.
     */
    public void send(String input) {
        if (logger.isDebugEnabled())
            sendDebug(input);
        stdin.println(input);
    }
    
    public void send(long input) {
        if (logger.isDebugEnabled())
            sendDebug(""+input);
        stdin.println(input);
    }
    
    /**
     * The flush here also pushes out every line buffered by earlier send calls.
     */
    public void eot() {
        logger.debug("sending... (" + desc + "): EOT=u" + EOT.codePointAt(0));
        stdin.println(EOT);
        stdin.flush();
    }
    
    /**
     * Closing stdin first lets a program that reads to end of input finish, so the join on the
     * waiter thread can return. The process is destroyed and its exit code read even if the join
     * is interrupted.
     */
    public void destroy() {
        logger.debug("destroying... (" + desc + ")");
        try {
            stdin.flush();
            stdin.close();
            mainThread.join();
        } catch (InterruptedException ex) {
            logger.warn("exception while destroying process... (" + desc + "):" + ex.getLocalizedMessage());
        }
        proc.destroy();
        retVal = proc.exitValue();
    }

    /**
     * Stays 0 until destroy() has run.
     */
    public int exitValue() { return retVal; }

}

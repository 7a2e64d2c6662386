/*
 * A ScheduledJob that, when the system property com.pelvofen.atg.testCase is nonzero, logs its
 * message after a delay and arms a Testable target. Callers poll isReadyToCrash with their own
 * test case to decide whether to force a failure. When test mode is off, both delays given to
 * ScheduledJob are 0, so the job is never scheduled. The properties are read once, when the class
 * loads.
 */
package com.pelvofen.atg.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Function to help test various time delayed failure modes automatically.
 */
public class TimeBombTester extends ScheduledJob implements Testable {

    private static final Logger logger = LoggerFactory.getLogger(TimeBombTester.class);
    
    public static final Integer runTestCase;
    public static final Integer defaultDelay;
    public static final boolean testModeEnabled;
    public final int testCase;
    private final String msg;
    private final Testable target;

    static {
        // A value of 0 turns test mode off; the delay defaults to 5 seconds.
        runTestCase = Integer.getInteger("com.pelvofen.atg.testCase", 0);
        defaultDelay = Integer.getInteger("com.pelvofen.atg.testDelay", 5);
        testModeEnabled = (runTestCase!=0);
        if (testModeEnabled)
           logger.warn("====Running in TEST MODE!!! A crash will be forced. ===> TESTCASE: " + runTestCase);
    }

    public TimeBombTester(String time, String msg, Testable t) {
        // The parsed time is divided by 1000 with integer truncation before being used as the
        // delay in seconds.
        super(!testModeEnabled?0:Convert.parseTime(time, Units.TIME.second)/1000, 0);
        this.testCase = runTestCase;
        this.msg = msg;
        this.target = t;
        if (testModeEnabled)
            logger.warn("Test mode enabled, will attempt to crash after: " + time);
    }
    
    public TimeBombTester(String msg) {
        this(defaultDelay, msg);
    }

    /**
     * Schedule a "crash". The target is a Testable set up for the configured test case.
     * @param secs
     * @param msg
     */
    public TimeBombTester(int secs, String msg) {
        super(!testModeEnabled?0:secs, 0);
        this.testCase = runTestCase;
        this.msg = msg;
        // The target is tied to the test case read at class load.
        this.target = new ReadyToCrash(testCase);
        if (testModeEnabled)
            logger.warn("Test mode enabled, will attempt to crash after: " + secs + " seconds");
    }

    @Override
    public void setReadyToCrash(boolean b) {
        target.setReadyToCrash(b);
    }
    
    @Override
    public boolean isReadyToCrash(int testCase) {
        return target.isReadyToCrash(testCase);
    }
    
    @Override
    public void execute() {
        logger.warn(msg);
        // Outside test mode this job is never scheduled, so the check only guards against a direct
        // call.
        if (testModeEnabled) {
            target.setReadyToCrash(true);
        }
    }
    
    private static class ReadyToCrash implements Testable {

        /**
         * volatile because the scheduler thread writes the flag while other threads read it.
         */
        private volatile Boolean ready = Boolean.FALSE;
        private final int testC;

        public ReadyToCrash(int testC) {
            this.testC = testC;
        }

        @Override
        public void setReadyToCrash(boolean b) {
            ready = b;
        }

        @Override
        public boolean isReadyToCrash(int test) {
            // With testC 3 armed, isReadyToCrash(3) is true and isReadyToCrash(4) is false. A
            // testC of -1 matches any test case.
            return ready && (testC == test || testC == -1);
        }
    }

    public static ScheduledJob getTimeBomb(int delaySecs, String msg) {
        return new TimeBombTester(delaySecs, msg);
    }

    public static class TimeBombException extends GGException {
        public TimeBombException(String msg) {
            super(msg);
        }
    }
}

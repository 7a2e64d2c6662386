package com.pelvofen.atg.util;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A class with conveniences for scheduling tasks on a regular basis.
 */
public abstract class ScheduledJob {
    private static final Logger logger = LoggerFactory.getLogger(ScheduledJob.class);
   
    /**
     * One daemon thread, so runs of the same job never overlap and a job does not keep the JVM running.
     */
    private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1, r -> {
        final Thread t = Executors.defaultThreadFactory().newThread(r);
        t.setDaemon(true);
        return t;
    });
    private final ScheduledFuture<?> future;
    private long initDelay;
    private long period;
    /**
     * Written only by the scheduler thread.
     */
    private long count;


    /**
     * @param initialDelay_secs the number of seconds to wait before starting the job. If both this and the period are 0, the job is never scheduled
     * @param repeat_period the number of seconds between executions of the job. 0 will only run the job once
     */
    public ScheduledJob(long initialDelay_secs, long repeat_period) {
        initDelay = initialDelay_secs;
        period = repeat_period;
        
        Runnable task = new Runnable() {
            @Override
            public void run() { 
                count++;
                if (logger.isDebugEnabled()) {
                    logger.debug("ScheduledJob executing... count = " + count);
                }
                // Runs on the scheduler thread. With a repeating schedule, an exception thrown
                // here cancels all later runs.
                execute();
            }
        };
        // Both zero means never run. A period of 0 means one run after the delay. Anything else
        // repeats. Scheduling happens inside this constructor, so a short delay can run execute()
        // before a subclass constructor has finished.
        if (period == 0 && initDelay == 0)
            future = null;
        else if (period == 0) {
            future = scheduler.schedule(task, initDelay, TimeUnit.SECONDS);
            scheduler.shutdown();
        }
        else
            future = scheduler.scheduleAtFixedRate(task, initDelay, period, TimeUnit.SECONDS);
    }
    
    /**
     * This is the method that must be implemented to do the work.
     */
    public abstract void execute();
    
}

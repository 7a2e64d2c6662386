/*
 * Holds one retry policy whose four settings may each be left unset. Each getter then falls back
 * to a parent entry, and the chain ends at an immutable built-in entry with fixed defaults.
 * isContinueRetry compares the attempt number with the effective maximum. When asked to pause, it
 * sleeps either a constant delay or an exponentially growing one, capped at one day, before
 * returning its decision. equals and hashCode use the effective values, so entries with different
 * explicit settings but the same results compare equal.
 */
package com.pelvofen.atg.util.retry;

import com.pelvofen.atg.util.Convert;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class defining a retry policy.
 */
public class PolicyEntry {
    private final static Logger logger = LoggerFactory.getLogger(PolicyEntry.class);

    public final static int DEFAULT_RETRY_ATTEMPTS = 10; // retry up to 10 times
    public final static int DEFAULT_RETRY_EXPONENTIAL_DELAY = 1;
    public final static long DEFAULT_RETRY_DELAY_MS = 0L;
    public final static boolean DEFAULT_RETRY_ENABLED = true;
    /**
     * 24 hours in milliseconds: 86,400,000.
     */
    public final static long MAX_SLEEP_PERIOD = 24L*60*60*1000;
    
    // unset values fall back to the defaults entry
    private Boolean retryEnabled = null; // default is true
    /**
     * A null value in any of these fields means the value is inherited from defaults.
     */
    private Integer maxRetry = null; // default is 10 (so 11 attempts)
    private Integer exponentialDelay = null; // default is 1 (only initial failure time is applied)
    private Long retryDelayMS = null; // default is zero (0)

    /**
     * Consulted for every unset field. It is null only in DEFAULT_SETTINGS, whose fields are all
     * set, so the getters never reach it there.
     */
    private final PolicyEntry defaults;

    /**
     * A private tag type, so only this class can reach the constructor that builds an entry
     * without a parent.
     */
    private enum CONSTANT { singleton };
    
    /**
     * The instance initializer assigns the fields through super directly, which bypasses the
     * overridden setters below that throw on every call.
     */
    private static final PolicyEntry DEFAULT_SETTINGS = new PolicyEntry(CONSTANT.singleton){
        {
            // initial values
            super.retryEnabled = PolicyEntry.DEFAULT_RETRY_ENABLED;
            super.maxRetry = PolicyEntry.DEFAULT_RETRY_ATTEMPTS;
            super.exponentialDelay = PolicyEntry.DEFAULT_RETRY_EXPONENTIAL_DELAY;
            super.retryDelayMS = PolicyEntry.DEFAULT_RETRY_DELAY_MS;
        }
        // guard against accidentally modifying static members
        @Override
        public  final void setRetryEnabled(boolean enabled) {
            disable();
        }

        @Override
        public final void setMaxRetry(int maxRetry) {
            disable();
        }

        @Override
        public final void setExponentialDelay(int expDelay) {
            disable();
        }

        @Override
        public final void setRetryDelayMS(long ms) {
            disable();
        }

        private final void disable() {
                throw new UnsupportedOperationException("Default policy entry is immutable and can not be changed.");
        }
    };
    
    private PolicyEntry(CONSTANT constant){
        // special constructor for initializing DEFAULT_SETTINGS entry
        this.defaults = null;
    }
    
    public PolicyEntry(){
        this(DEFAULT_SETTINGS);
    }
    
    /**
     * A null argument falls back to DEFAULT_SETTINGS, so every fallback chain ends at that entry.
     */
    public PolicyEntry(PolicyEntry defaultSettings){
        // init property defaults
        this.defaults = (defaultSettings != null) ? defaultSettings : DEFAULT_SETTINGS;
    }
    
    
    public boolean isContinueRetry(int attempt, boolean pause) {
        boolean retry = false;

        // With the default maximum of 10, attempts 1 through 10 return true and attempt 11 returns
        // false.
        if (isRetryEnabled()
                && attempt <= getMaxRetry()) {
            retry = true;
            logger.info("Continue to retry: total attempts=" + attempt +
                    "; " + this);
            if( pause && getRetryDelayMS() > 0L){
                long sleep_ms = 0L;
                if( getExponentialDelay() == 1){
                    // constant delay
                    sleep_ms = getRetryDelayMS();
                }else{
                    // use the exponential value, based on the number of previous attempts
                    sleep_ms = (long)(Math.pow(getExponentialDelay(), attempt) * getRetryDelayMS());
                }
                
                // A negative product is treated as the cap. A huge double casts to at most
                // Long.MAX_VALUE, so the sleep never exceeds 86,400,000 ms.
                long actualSleep = Math.min(MAX_SLEEP_PERIOD, (sleep_ms < 0L) ? MAX_SLEEP_PERIOD : sleep_ms);
                
                logger.info("Continue to retry: total attempts=" + attempt +
                        "; " + " ...sleeping before next retry: " +
                        Convert.formatElapsedTime(actualSleep) +
                        ((actualSleep >= MAX_SLEEP_PERIOD)? " (limiting max sleep period to 24hrs). " : ". ")
                        + this);
                try {
                    Thread.sleep(actualSleep);
                } catch (InterruptedException ignore) {
                    // restore the interrupt status and stop retrying
                    Thread.currentThread().interrupt();
                    retry = false;
                }
            } else{
                logger.info("Continue to retry: total attempts=" + attempt +
                        "; " + this);
            }
        } else {
            logger.info("Do not continue to retry: total attempts=" + attempt + ". " + this);
        }

        return retry;
    }
    
    @Override
    public String toString() {
        String s = "Retry policy: enableRetry=" + isRetryEnabled() +
                ", numRetry=" + getMaxRetry() +
                ", exponentialDelay=" +
                    ((getExponentialDelay() == 1) ? "no" : "*" + getExponentialDelay()) +
                ", retryDelayMS=" + getRetryDelayMS();
        
        return s;
    }

    /** Entries are equal when their effective settings are. */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof PolicyEntry)) {
            return false;
        }
        PolicyEntry other = (PolicyEntry) obj;
        return isRetryEnabled() == other.isRetryEnabled() && getMaxRetry() == other.getMaxRetry()
                && getExponentialDelay() == other.getExponentialDelay() && getRetryDelayMS() == other.getRetryDelayMS();
    }

    @Override
    public int hashCode() {
        return Objects.hash(isRetryEnabled(), getMaxRetry(), getExponentialDelay(), getRetryDelayMS());
    }

    public void setRetryEnabled(boolean enabled) {
        this.retryEnabled = enabled;
    }

    public void setMaxRetry(int maxRetry) {
        this.maxRetry = maxRetry;
    }
    
    public void setExponentialDelay(int expDelay){
        this.exponentialDelay = expDelay;
    }
    
    public void setRetryDelayMS(long ms){
        this.retryDelayMS = ms;
    }

    /**
     * Each getter uses the local value when it is set and otherwise asks the parent, recursing up
     * to DEFAULT_SETTINGS.
     */
    public boolean isRetryEnabled() {
        return (retryEnabled != null) ? retryEnabled : defaults.isRetryEnabled();
    }

    public int getMaxRetry() {
        return (maxRetry != null) ? maxRetry : defaults.getMaxRetry();
    }
    
    public int getExponentialDelay(){
        return (exponentialDelay != null) ? exponentialDelay : defaults.getExponentialDelay();
    }
    
    public long getRetryDelayMS(){
        return (retryDelayMS != null) ? retryDelayMS : defaults.getRetryDelayMS();
    }
}

package com.pelvofen.atg.util.retry;

import com.pelvofen.atg.util.Config;
import com.pelvofen.atg.util.ConfigException;
import com.pelvofen.atg.util.Convert;
import com.pelvofen.atg.util.PropertyWrapper;
import com.pelvofen.atg.util.Util;

import java.io.Reader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class implements a retry policy on an action-by-action basis,
 * allowing different policies (number of retry attempts, delay between each
 * retry, whether the retry interval should be increased each time, 
 * and which exceptions should trigger a retry) for different component 
 * types. 
 */
public class RetryPolicy {

    private static final Logger logger = LoggerFactory.getLogger(RetryPolicy.class);

    /**
     * All of the top-level getters and setters act on this entry. Exception entries are created
     * from it while the exception list is parsed, so any delay or exponential delay they leave out
     * comes from what it holds at that moment.
     */
    private final PolicyEntry defaultPolicy = new PolicyEntry();

    /**
     * This policy map holds a list of exception policies by class, in order of
     * priority.  When a exception is checked to determine whether to continue retrying, 
     * the first policy that matches is applied.  If no exception policies match
     * the exception to be checked (or if no policies are set for the exception),
     * the default policy is applied.
     */
    private final LinkedHashMap<ClassMatch, PolicyEntry> exceptionPolicyMap = new LinkedHashMap<>();

    /**
     * By default, exceptions of type java.lang.Exception are not retried
     * (0 retries, no delay, no exponential delay).
     */
    public static final String DEFAULT_EXCEPTION_POLICY = " { java.lang.Exception, 0, 0ms, false} ";

    /**
     * Creates a retry manager according to the default configuration.
     */
    public RetryPolicy() {
        // Delegates to the Config constructor, so the default exception policy is installed here
        // as well. Only the int constructor skips it.
        this(new Config());
    }  
    
    /**
     * Creates a retry manager according to the configuration file given.
     * 
     * @param filename Filename of the file holding the configuration for
     * retry configuration. The default configuration is used wherever specific
     * values are not given in this configuration.
     */
    public RetryPolicy(String filename) {
        this(new Config(filename, new Properties()));
    }  

    /**
     * Creates a retry manager according to the given configuration.
     * 
     * @param props Properties that define the retry configuration. The default
     * configuration is used wherever specific
     * values are not given in this configuration.
     */
    public RetryPolicy(Reader props) {
        this(new Config(props));
    }
    
    /**
     * Creates a retry manager according to the given configuration.
     * 
     * @param props Properties that define the retry configuration. The default
     * configuration is used wherever specific
     * values are not given in this configuration.
     */
    public RetryPolicy(Properties props) {
        this(new Config(props));
    }

    /**
     * Creates a retry manager according to the given configuration.
     * 
     * @param config Configuration that defines the retry configuration. The default
     * configuration is used wherever specific
     * values are not given in this configuration.
     */
    public RetryPolicy(Config config) {

        // set default exception policy
        setExceptionPolicy(DEFAULT_EXCEPTION_POLICY);

        // The default exception list is installed before the configuration is applied, so anything
        // the configuration sets afterwards takes precedence. setExceptionPolicy clears the map
        // rather than adding to it.
        PropertyWrapper p = new PropertyWrapper(this);
        p.setProperties(config.getProperties());
    }
    
    /**
     * Creates a retry manager with the given maximum retry count;
     * no exception policies are set.
     * 
     * @param attempts Maximum number of retry attempts
     */
    public RetryPolicy(int attempts) {
        // No exception entries are added here, so every exception is judged by the default policy
        // with this retry count. With the default list installed, any non-null Exception would
        // instead match the java.lang.Exception entry and get 0 retries.
        defaultPolicy.setMaxRetry(attempts);
    }

    public boolean isRetryEnabled() {
        return defaultPolicy.isRetryEnabled();
    }

    public void setRetryEnabled(boolean enableRetry) {
        defaultPolicy.setRetryEnabled(enableRetry);
    }

    public int getMaxRetry() {
        return defaultPolicy.getMaxRetry();
    }

    public void setMaxRetry(int numRetry) {
        defaultPolicy.setMaxRetry(numRetry);
    }

    public int getExponentialDelay() {
        return defaultPolicy.getExponentialDelay();
    }

    public void setExponentialDelay(int exponentialDelay) {
        // Values of 0 or below are stored as 1, the same as false.
        defaultPolicy.setExponentialDelay(exponentialDelay > 0? exponentialDelay : 1);
    }

    public void setExponentialDelay(String exponentialDelay) {
        // Accepts true (2), false (1) or a positive integer. Anything else throws ConfigException,
        // e.g. "-2" or "yes".
        defaultPolicy.setExponentialDelay(parseExponentialDelay(exponentialDelay));
    }
    
    
    /**
     * Gets the amount of time (in
     * milliseconds) between each retry attempt.
     */
    public long getRetryDelayMS() {
        return defaultPolicy.getRetryDelayMS();
    }

    public void setRetryDelay(String retryDelay) {
        // Accepts a time string such as 0ms or 30s; the result is held in milliseconds.
        defaultPolicy.setRetryDelayMS(Convert.parseTime(retryDelay));
    }

    /**
     * Sets the exceptions to retry for, replacing any previously set exception policies.
     * <p/>
     * The given string is split into policy entries delimited by brackets
     * ('[', ']', '{', '}'); each entry is a list of two to four elements:
     * <ul>
     * <li>The exception class name (fully qualified, e.g. java.lang.Exception).
     * With the '@' symbol in front of the class name, the root cause of the
     * exception is matched instead of the top-level exception.</li>
     * <li>The maximum number of retry attempts, as an integer.</li>
     * <li>Optionally, the delay between each attempt, e.g. 0ms or 30s,
     * parsed via Convert.parseTime.</li>
     * <li>Optionally, the exponential delay: true (same as 2), false (same as 1),
     * or an integer multiplier (values below 1 are treated as 1).</li>
     * </ul>
     * Example:
     * <pre>
     *    { java.lang.Exception, 0, 0ms, false}
     * </pre>
     * @param exceptionList List of exception policies
     * @throws ConfigException Thrown if an entry could not be parsed
     */
    public final void setExceptionPolicy(String exceptionList) {
        logger.debug("setExceptionPolicy, given string: \"" + exceptionList + "\"");
        // Each bracketed group becomes one entry; the commas inside it are split later, per entry.
        ArrayList<String> policyList = Convert.stringToArray(exceptionList, "[{}]");
        setExceptionPolicy(policyList);
    }

    private void setExceptionPolicy(ArrayList<String> policyList) {
        logger.debug("setExceptionPolicy, given list: " + Convert.listToString(policyList, "; "));

        // Replaces rather than merges. A ConfigException part way through leaves the map holding
        // only the entries parsed before the failing one.
        exceptionPolicyMap.clear();
        
        String errMsg = "Retry policy for exceptions must contain at least two elements: exception class name, and number of retry attempts. ";
        
        for(int i = 0; i < policyList.size(); i++) {
            String entryStr = policyList.get(i).trim();
            
            // parse exception policy: [Exception Class, Attempts, delay, exp (1||2)]
            ArrayList<String> exSpec = Convert.stringToArray(entryStr);
            // One element, or more than four, is rejected before any class lookup.
            if(exSpec.size() < 2 || exSpec.size() > 4) {
                String s = errMsg + "Given input length: " + exSpec.size() + "; value: " + Convert.listToString(exSpec);
                logger.error(s);
                throw new ConfigException(s);
            }

            // Elements left out of the entry take their values from the default policy passed
            // here.
            PolicyEntry exceptionPolicy = new PolicyEntry(defaultPolicy);
                        
            try {
                ClassMatch.MatchType matchType = ClassMatch.MatchType.TOP_LEVEL;
                String exClassName = exSpec.get(0);
                // A leading '@' selects the root cause. "@java.io.IOException" looks up
                // java.io.IOException and compares it with Util.getCause of the thrown exception.
                if(exSpec.get(0).startsWith("@")) {
                    matchType = ClassMatch.MatchType.ROOT_CAUSE;
                    exClassName = exSpec.get(0).substring(1);
                }
                // The class must be loadable here; an unknown name becomes a ConfigException
                // below.
                Class exClass = Class.forName(exClassName);
                
                exceptionPolicy.setMaxRetry(Integer.parseInt(exSpec.get(1)));

                // Optionally, parse the retry delay for this entry.
                if(exSpec.size() > 2) {
                    exceptionPolicy.setRetryDelayMS(Convert.parseTime(exSpec.get(2)));
                }
                
                // Optionally, parse the exponential delay for this entry.
                if(exSpec.size() > 3) {
                    exceptionPolicy.setExponentialDelay(parseExponentialDelay(exSpec.get(3)));
                }
                
                // Insertion order is the matching priority, so narrower classes must come before
                // broader ones such as java.lang.Exception. ClassMatch keeps Object identity for
                // equals and hashCode, so a repeated class name adds a second key that the earlier
                // entry always shadows.
                exceptionPolicyMap.put(new ClassMatch(exClass, matchType), exceptionPolicy);
            }
            catch (ClassNotFoundException cnfe) {
                String s = errMsg + "Class not found: " + cnfe.getLocalizedMessage();
                logger.error(s);
                throw new ConfigException(s);
            }
            catch(NumberFormatException nfe){
                String s = errMsg + nfe.getLocalizedMessage();
                throw new ConfigException(s);
            }
            catch (ConfigException ce) {
                // Errors from Convert.parseTime or parseExponentialDelay are rethrown with the
                // format hint prepended.
                String s = errMsg + ce.getLocalizedMessage();
                throw new ConfigException(s);
            }
        }
    }   
    
    /**
     * Gets the policy entries by exception class, in priority order.
     * @return Map entries containing the exception class (key) 
     * with the exception specific retry policy (value)
     */
    protected LinkedHashMap<ClassMatch, PolicyEntry> getExceptionPolicy() {
        // Returns the live map; changes made by callers alter matching for this policy.
        return exceptionPolicyMap;
    }
    

    /**
     * Parses the exponential delay value (true/false or an integer) into an integer.
     * @param exponentialDelayStr String representing the exponential delay
     * @return An integer representing the value
     * @throws ConfigException Thrown if the string is neither an integer nor true/false
     */
    private int parseExponentialDelay(String exponentialDelayStr) 
            throws NumberFormatException, ConfigException {
        
        int exponentialDelay = 1;

        // Null is treated as an empty string, which fails the true/false check below with
        // ConfigException.
        String str = (exponentialDelayStr == null? "" : exponentialDelayStr.trim());
        // A leading digit selects integer parsing with a floor of 1: "3" gives 3 and "0" gives 1.
        // A value too large for int throws NumberFormatException. A leading sign, as in "-2",
        // falls through to boolean parsing and is rejected.
        if(str.length() >= 1 && Character.isDigit(str.charAt(0))) {
            exponentialDelay = Math.max(1, Integer.parseInt(str));
        }
        else {
            // Else: boolean parsing.
            exponentialDelay = (Boolean.parseBoolean(str)? 2 : 1);

            // Check for invalid values (otherwise 'false' is same as a repeat of 1).
            if(!str.equalsIgnoreCase("true") && !str.equalsIgnoreCase("false")) {
                String s = "Exponential delay string could not be parsed: \"" + str + "\".";
                logger.error(s);
                throw new ConfigException(s);
            }
        }

        logger.trace("parsed exponential delay (given=\"" + exponentialDelayStr + "\"): " + exponentialDelay);
        return exponentialDelay;
    }


    /**
     * Class containing the values used for matching exceptions.
     * Matching can be done either against the top-level exception or the
     * root cause; matching any exception in the stack trace is not supported
     * and falls back to the top-level exception.
     */
    protected static class ClassMatch {
        
        /** Exception class to match. */
        protected Class cls;
        
        /** Type of match, i.e. how to check/match the exception */
        protected MatchType match;
        
        /** Possible types of matches, i.e. which exceptions to check against the exception policy.*/
        protected static enum MatchType {
            /** Root cause of the exception, which is typically wrapped among other exceptions */
            ROOT_CAUSE("root exception"), 
            /** Top level exception that is received in the caught exception */
            TOP_LEVEL("top-level exception"), 
            /** Match against any exception in the stacktrace */
            IN_STACK_TRACE("exception in stack");
            
            private final String desc;
            
            private MatchType(String description) {
                this.desc = description;
            }
            
            protected String getDesc() {
                return desc;
            }
        };
        
        ClassMatch(Class cls, MatchType matchType) {
            this.cls = cls;
            this.match = matchType;
        }
        
        @Override
        public String toString() {
            return "[" + cls.getSimpleName() +"/" + match.name() +"]";
        }
    }
    
    /**
     * Checks whether to retry given an exception.  The first exception policy
     * that matches the exception is applied; if the exception does not
     * match a policy in the policy map, the default retry policy is applied.
     * <p/>
     * <b>Note:</b> this method is not synchronized.
     * 
     * @param attempt The number of times the component tried this action, starting with 1
     * @param exception Exception that was thrown for the attempted operation.
     * @param pause Whether to pause the current thread for the repeat interval, if retry should continue
     * @return True if retry should continue, otherwise false
     */
    public boolean isContinueRetry(int attempt, Exception exception, boolean pause) {
        // The root cause may be null. Only ROOT_CAUSE entries use it, and a null never matches.
        Throwable rootCause = Util.getCause(exception);
        if (logger.isDebugEnabled()) {
            logger.debug("Checking if should continue retrying " 
                    + (isRetryEnabled()? "(retry enabled);" : ": No, retry is Disabled.")
                    + " Condition=(attempt=" + attempt
                    + ", exception=" + (exception == null? "null" : exception.getClass())
                    + ", root cause=" + (rootCause == null? "null" : rootCause.getClass()) + ")");
        }

        // If retry is disabled, then there is no need to retry.
        if(!isRetryEnabled()) {
            // Checked before the exception entries, so no entry can turn retry back on.
            return false;
        }

        boolean retry = false;

        boolean exceptionClassFound = false;

        // Check if a exception policy exists for this exception; otherwise, assume default (retry on exception, default policy re: attempts, interval, etc.)
        for (Map.Entry<ClassMatch, PolicyEntry> e : exceptionPolicyMap.entrySet()) {

            Class clazz = e.getKey().cls;
            ClassMatch.MatchType match = e.getKey().match;
            PolicyEntry p = e.getValue();

            if (logger.isTraceEnabled()) {
                logger.trace("Checking if policy applies... Condition=(attempt=" + attempt 
                        + ", " + "match type=" + match + "); "                       
                        + "Check policy=(" + clazz + ", " + p + ")");
            }
            Throwable exToCompare = null;

            // setExceptionPolicy only creates TOP_LEVEL and ROOT_CAUSE entries.
            switch(match) {
            case TOP_LEVEL :
                exToCompare = exception;
                break;
            case IN_STACK_TRACE :
                logger.warn("Matching any exception in stacktrace is unsupported. Matching top-level exception.");
                exToCompare = exception;
                break;
            case ROOT_CAUSE :
                exToCompare = rootCause;
                break;
            }
            // isInstance accepts subclasses and rejects null, so a null exception matches no entry
            // and falls through to the default policy.
            if (clazz.isInstance(exToCompare)) {
                if (logger.isDebugEnabled()) {
                    logger.debug("    ==> " + match.getDesc() + " matches retry policy: " + clazz.getCanonicalName());
                }
                exceptionClassFound = true;

                // The first match decides. Later entries are never consulted, even for a broader
                // class.
                retry = p.isContinueRetry(attempt, pause);

                // Return the first matching entry!
                return retry;
            }
            else {
                if (logger.isTraceEnabled()) {
                    logger.trace("    ==> policy does not match exception: " + clazz.getCanonicalName());
                }
            }
        }

        // Reached only when no entry matched, e.g. for a null exception or an empty map. While the
        // java.lang.Exception entry is present, every non-null Exception matches it instead.
        if(!exceptionClassFound) {
            // Default policy (max retry, delay interval, etc.) is used if the exception is not found.
            retry = isContinueRetry(attempt, pause);
        }

        return retry;
    }

    /**
     * Checks whether to retry based on the default policy.
     * <br><br>
     * This policy checks the number of retries with the number of retries allowed, and the wait time
     * between each attempt. 
     * See also {@link #isContinueRetry(int, java.lang.Exception, boolean) }.
     * 
     * @param attempt The number of times the caller tried this action, starting with 1
     * @param pause True if the thread should pause for the repeat interval /exponential backoff for repeats specified in the policy, otherwise false
     * @return True if retry should continue, otherwise false
     * @throws IllegalArgumentException Thrown if attempt is less than 1
     */
    public boolean isContinueRetry(int attempt, boolean pause) {
        
        if(logger.isTraceEnabled()) {
            logger.trace("Checking if should continue retrying " 
                    + (isRetryEnabled()? "(retry enabled);" : ": No, retry is Disabled.")
                    + " Condition=(attempt=" + attempt
                    + ", exception=[none]); " + defaultPolicy);
        }

        // Attempts start at 1.
        if (attempt < 1) {
            // Within this class this check sits on the default path only; a matching exception
            // entry is handed the attempt count directly.
            throw new IllegalArgumentException("Total attempt count for an action must be greater than or equal to 1");
        }

        boolean retry = defaultPolicy.isContinueRetry(attempt, pause);
                
        return retry;
    }

    @Override
    public String toString() {
        String s = defaultPolicy.toString();
        String exPolicies = Convert.mapToString(exceptionPolicyMap, "\n ");
        if(exPolicies.length() > 0) {
            // Exception entries follow the default policy, one per line, in priority order.
            s += "\n " + exPolicies;
        }
        return s;
    }

    @Override
    public int hashCode() {
        int hash = 5;
        // Uses the same two fields that equals compares.
        hash = 19 * hash + (this.defaultPolicy != null ? this.defaultPolicy.hashCode() : 0);
        for (Map.Entry<ClassMatch, PolicyEntry> e : this.exceptionPolicyMap.entrySet()) {
            hash = 19 * hash + Objects.hash(e.getKey().cls, e.getKey().match, e.getValue());
        }
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final RetryPolicy other = (RetryPolicy) obj;
        if (this.defaultPolicy != other.defaultPolicy && (false == this.defaultPolicy.equals(other.defaultPolicy))) {
            return false;
        }
        if (false == samePolicies(this.exceptionPolicyMap, other.exceptionPolicyMap)) {
            return false;
        }
        return true;
    }

    private static boolean samePolicies(Map<ClassMatch, PolicyEntry> a, Map<ClassMatch, PolicyEntry> b) {
        if (a.size() != b.size()) {
            return false;
        }
        Iterator<Map.Entry<ClassMatch, PolicyEntry>> it = b.entrySet().iterator();
        for (Map.Entry<ClassMatch, PolicyEntry> e : a.entrySet()) {
            Map.Entry<ClassMatch, PolicyEntry> o = it.next();
            if (e.getKey().cls != o.getKey().cls || e.getKey().match != o.getKey().match
                    || !e.getValue().equals(o.getValue())) {
                return false;
            }
        }
        return true;
    }


}

package com.pelvofen.atg.util.retry;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for a generic action that may need to be retried.
 * The action is automatically retried for a configurable number of
 * times.
 */
public abstract class RetryAction {
    private final static Logger logger = LoggerFactory.getLogger(RetryAction.class);

    private int attemptCount = 0;
    private RetryPolicy policy;

    public RetryAction() {
        policy = new RetryPolicy(); // use default policy
    }

    public RetryAction(RetryPolicy p) {
        policy = p;
    }

    /**
     * Executes an action defined by subclasses of this base class.
     * This base classes allows for retrying the action (w/pause).
     * Any exception raised by {@link #action()} is thrown if the
     * number of retry attempts has exceeded the predefined limit.
     * @throws Exception
     * @return the overall success value of the last call to {@link #action()}
     */
    public boolean execute() throws Exception {
        boolean keepTrying = true; // whether to keep trying (retry)
        boolean success = false; // success value

        while (keepTrying) {
            final boolean doPause = true; // whether the execution should pause before retrying

            attemptCount++;

            try {
                success = action();
                // call to the policy decision whether to retry or not
                // If successful, don't pause, otherwise pause if needed
                keepTrying = success ? false : policy.isContinueRetry(getAttemptCount(), doPause);
            } catch (Exception temporaryCondition) {
                // need to catch exceptions resulting from a temporary situation (e.g. racing condition on a server)
                // when no more retries, fail right away, don't wait...
                keepTrying = policy.isContinueRetry(getAttemptCount(), temporaryCondition, doPause);
                if (!keepTrying) {
                    throw temporaryCondition;
                }
            }
        }

        return success;
    }

    /**
     * <p> Generic action for the subclasses to define, delegated to by {@link #execute()}</p>
     * @return success/failure of the action. Throws an exception or error if an error occured.
     * @throws Exception
     */
    abstract protected boolean action() throws Exception;

    public int getAttemptCount() {
        return attemptCount;
    }

    @Override
    public String toString() {
        return "RetryAction(" + getClass().getSimpleName() + "): attempts=" +
                attemptCount + ", policy: " + policy;
    }

    @Override
    public int hashCode() {
        int hash = 5;
        hash = 67 * hash + this.attemptCount;
        hash = 67 * hash + (this.policy != null ? this.policy.hashCode() : 0);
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
        final RetryAction other = (RetryAction) obj;
        if (this.attemptCount != other.attemptCount) {
            return false;
        }
        if (this.policy != other.policy && (this.policy == null || !this.policy.equals(other.policy))) {
            return false;
        }
        return true;
    }
}

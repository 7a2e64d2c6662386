/*
 * Defines an unchecked exception, so callers need not declare it, carrying a message and
 * optionally a cause.
 */
package com.pelvofen.atg.datasource;

public class ConcurrentTransactionException extends RuntimeException {
	public ConcurrentTransactionException (String what) {
		super(what);
	}

	/**
	 * Passing the cause keeps the underlying failure's stack trace attached.
	 */
	public ConcurrentTransactionException (String what, Throwable cause) {
		super(what, cause);
	}

}

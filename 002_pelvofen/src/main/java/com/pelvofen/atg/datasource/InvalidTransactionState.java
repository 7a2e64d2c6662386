package com.pelvofen.atg.datasource;

/**
 * An exception indicating an an attempt was made to put a Transaction in a in invalid state.
 * <p></p>
 *
 */
public class InvalidTransactionState extends RuntimeException {

    /**
     * Unchecked, so setCommitted() can throw it without declaring it.
     */
    public InvalidTransactionState(String what) {
        super(what);
    }

    public InvalidTransactionState(String what, Throwable cause) {
        super(what, cause);
    }
}

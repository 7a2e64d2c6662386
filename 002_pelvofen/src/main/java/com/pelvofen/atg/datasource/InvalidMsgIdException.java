/*
 * Exception reporting an invalid message ID; each constructor passes its message, and optionally
 * its cause, straight to GGException.
 */
package com.pelvofen.atg.datasource;

import com.pelvofen.atg.util.GGException;

/**
 * An exception indicating an invalid message ID.
 *
 */
public class InvalidMsgIdException extends GGException {
    private static final long serialVersionUID = 1L;


    public InvalidMsgIdException(String msg) {
        super(msg);
    }

    public InvalidMsgIdException(String msg, Exception cause) {
        super(msg, cause);
    }
}

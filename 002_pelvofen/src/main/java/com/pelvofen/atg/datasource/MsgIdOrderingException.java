package com.pelvofen.atg.datasource;

import com.pelvofen.atg.util.GGException;

/**
 * An exception indicating message IDs out of order.
 *
 */
public class MsgIdOrderingException extends GGException {
    /**
     * Fixed serial version for serialized instances.
     */
    private static final long serialVersionUID = 1L;


    public MsgIdOrderingException(String msg) {
        super(msg);
    }

    public MsgIdOrderingException(String msg, Exception cause) {
        super(msg, cause);
    }
}

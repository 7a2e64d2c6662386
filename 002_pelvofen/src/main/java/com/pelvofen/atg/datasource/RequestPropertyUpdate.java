/*
 * Holds one method, requestUpdate, which logs at debug level a sent flag that stays false.
 */
package com.pelvofen.atg.datasource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RequestPropertyUpdate {

    private static final Logger logger = LoggerFactory.getLogger(RequestPropertyUpdate.class);

    public void requestUpdate(String input) {
        boolean sent = false;

        logger.debug("sent message? " + sent);

    }
}

package com.pelvofen.atg.messaging;

/**
 * Placeholder for a generator of message identifiers, for when the
 * JMS message ID is not sufficient.
 */
public class MsgIdProvider {

}

package com.pelvofen.atg.datasource;

/**
 * Creates message identifiers.
 *
 */
public interface MsgIdFactory<E> {
    /**
     * Produces an ID for the given element of type E.
     */
    MsgId getNext(E e);
}

package com.pelvofen.atg.datasource;

/**
 * A message identifier.
 *
 */
public interface MsgId {
    /**
     * Returns Object, so callers must know the concrete ID type to use it.
     */
    Object getID();
}

package com.pelvofen.atg.io.trail;

/**
 * Unchecked, so callers of readNextRecord need not declare it.
 */
public class TrailException extends RuntimeException {

    public TrailException(String m) { super(m); }
    public TrailException(String m,Exception cause)
    { super(m,cause);}

    @Override
    public String toString() {
        return super.toString();
    }
}

/*
 * Lets a component be armed to crash and checked per test case.
 */
package com.pelvofen.atg.util;

public interface Testable {
    public void setReadyToCrash(boolean ready);

    boolean isReadyToCrash(int testCase);
}

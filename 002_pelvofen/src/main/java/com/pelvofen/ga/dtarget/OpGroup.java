/*
 * Holds no state; isMax always returns false and getPart returns 0.
 */
package com.pelvofen.ga.dtarget;

/**
 * 
 * Only a stub.
 * 
 */
public class OpGroup {

  public boolean isMax() {
    return false;
  }

  public int getPart() {
    return 0;
  }

}

package com.pelvofen.atg.util;

/**
 * A simple functor encapsulating an action to be executed.
 */
public abstract interface Command
{
  /**
   * Runs the action. No result or status is returned to the caller.
   */
  public abstract void execute();
}

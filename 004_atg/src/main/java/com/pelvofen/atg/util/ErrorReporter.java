package com.pelvofen.atg.util;

/**
 * One callback that reports a failure with a suggestion, its cause and an exit flag.
 */
public interface ErrorReporter
{
  /***
   * Reports an error.
   * @param suggestion
   * @param cause
   * @param exit
   */
  public void error(String suggestion, Exception cause, boolean exit);
}

/*
 * Counts live instances of a class through increment and decrement calls and warns, through that
 * class's own logger, once the count exceeds a limit. With debug logging on, it also keeps stack
 * traces of recent creations so that a warning can show where earlier instances came from. A limit
 * of -1, which the one-argument constructor uses, turns the check off.
 */
package com.pelvofen.atg.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InstanceCounter
{
  private int count = 0; 
  private int maxAllowed = 0;
  private final Logger logger;
  private final String clsName;
  /**
   * Holds the trace of the last creation within the limit, followed by each creation past it; it
   * is built only when debug is enabled and a limit is set.
   */
  private String prevStackTrace = "";

  public InstanceCounter(Class c) {
    this(-1, c);
  }

  public InstanceCounter(int max, Class c) {
    this.logger = LoggerFactory.getLogger(c);
    this.maxAllowed = max;
    this.clsName = c.getSimpleName();
    this.count = 0;
  }

  public final void increment() {
    ++count;
  	if (logger.isDebugEnabled()) {
  	  logger.debug("Constructing instance of " + clsName + " (#" + count + ")");
  	}
    // With a limit of 1, the first increment leaves count at 1 and stores its trace; the second
    // makes count 2, warns, logs the first trace and appends the second.
    if ((maxAllowed != -1) && (count > maxAllowed) ) {
      String warnMsg = ("More than " + maxAllowed + " instances created (" + count + "): " + clsName);
      if (logger.isDebugEnabled()) {
        warnMsg += " => " + Util.getStackTrace().replace("\n", ", ");
      }
      logger.warn(warnMsg);
      if (logger.isDebugEnabled()) {
        logger.debug("==>  " + prevStackTrace);
        prevStackTrace = prevStackTrace + "\n    ==> instance (" + count + " of max=" + maxAllowed + "): " + clsName + " => " + Util.getStackTrace().replace("\n", ", ");
      }
    } else {
      if (logger.isDebugEnabled()) {
        if (maxAllowed != -1) {
          prevStackTrace = "Previous Incarnations(s) =>  \n   ==> instance (" + count + " of max=" + maxAllowed + "): " + clsName + " => " + Util.getStackTrace().replace("\n", ", ");
        }
      }
    }
  }

  public final void decrement() {
    if (logger.isDebugEnabled()) {
      logger.debug("Destructing instance of " + clsName + " (#" + getCount() + ")");
    }
    // The check runs before the decrement, so a warning needs count already negative: going from 0
    // to -1 logs nothing, while -1 to -2 warns.
    if (count < 0) {
      String warnMsg = ("Decrementing instance count below zero (" + count + "): " + clsName);
      if (logger.isDebugEnabled()) {
        warnMsg += " => " + Util.getStackTrace().replace("\n", ", ");
      }
      logger.warn(warnMsg);
    }
    --count;
  }

  public String toString() {
    return "#"+count+" of class="+clsName;
  }

  public int getCount() {
    return count;
  }
}

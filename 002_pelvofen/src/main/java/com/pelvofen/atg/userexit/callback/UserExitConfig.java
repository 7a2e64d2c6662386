/*
 * Implements GGConfig with native methods only, so each property and checkpoint position set here
 * goes to native code rather than a Java field.
 */
package com.pelvofen.atg.userexit.callback;

import com.pelvofen.atg.datasource.GGConfig;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserExitConfig implements GGConfig {

  private static final Logger logger = LoggerFactory.getLogger(UserExitConfig.class);

  @Override
  public native void setProperty(String key, String value);

  @Override
  public native int setCheckpoint(long sequenceNumber, long rba, boolean isApplied);
}

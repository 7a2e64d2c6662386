/*
 * Checkpoint holder that makes no native calls: setCheckpoint stores seqno and rba and reports 0,
 * while setProperty only logs at debug level and keeps nothing.
 */
package com.pelvofen.atg.datasource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultGGConfig implements GGConfig {

  private static final Logger logger = LoggerFactory.getLogger(DefaultGGConfig.class);

  /**
   * Both stay -1 until the first setCheckpoint call.
   */
  private long seqno = -1;
  private long rba   = -1;

  @Override
  public void setProperty(String key, String value) {
    if (logger.isDebugEnabled())
      logger.debug("setting property: key=\"" + key + "\", value=\"" + value + "\"");
  }

  @Override
  public int setCheckpoint(long seqno, long rba, boolean adpLag) {
    // The adpLag flag is ignored.
    this.seqno = seqno;
    this.rba   = rba;
    if (logger.isDebugEnabled())
      logger.debug("set checkpoint: seqno=" + seqno + ", rba=" + rba);
    return 0;
  }

  @Override
  public String toString() {
    return "Default config manager (no native calls)";
  }

} // DefaultGGConfig

/*
 * Unchecked exception that can carry the Config in use when configuration failed. Only the two
 * constructors taking a Config attach one; the others leave it null. The property lookups and both
 * list methods read that Config when it is present, and otherwise answer null, false or an "empty"
 * message.
 */
package com.pelvofen.atg.util;

import java.io.PrintStream;
import java.io.PrintWriter;

/**
 * Exception class for cases of improper configuration or other configuration problems.
 */
public class ConfigException extends RuntimeException {
  /**
   * Stays null unless a Config-taking constructor set it; every accessor below checks it.
   */
  private Config config = null;

  public ConfigException(String msg) {
    super(msg);
  }

  public ConfigException(String msg, Exception cause) {
    super(msg, cause);
  }

  public ConfigException(Config cfg, String msg) {
    super(msg);
    this.config = cfg;
  }

  public ConfigException(Exception cause) {
    super(cause);
  }

  /**
   * Constructor.
   *
   * @param cfg    The Configuration object
   * @param msg     Log message
   * @param cause  Underlying exception
   */
  public ConfigException(Config cfg,
                         String msg,
                         Exception cause) {
    super(msg, cause);
    this.config = cfg;
  }

  Config getConfig() {
    return this.config;
  }

  public String getProperty(String property) {
    // Gives null both when no Config is attached and when the property is absent, so
    // propertyExists cannot tell these apart.
    return (config != null ? config.getProperty(property) : null);
  }

  public boolean propertyExists(String property) {
    return (getProperty(property) != null);
  }

  public void list(PrintStream out) {
    if(config != null)
      config.list(out);
    else
      out.println("Configuration is empty.");
  }

  public void list(PrintWriter out) {
    if(config != null)
      config.list(out);
    else
      out.println("Configuration is empty.");
  }

}

/*
 * Configures java.util.logging from system properties. The static fields read the level, process
 * name, log directory and file rotation settings, and the constructor turns them into a logging
 * properties set and loads it into the global LogManager. Levels may be given in names such as
 * debug or warn; they are translated to java.util.logging names, and getNormalLogLevel maps them
 * back for the header comment. Output goes both to the console and to rotating files.
 */
package com.pelvofen.atg.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Properties;
import java.util.logging.LogManager;

public class JUL extends Properties {
  protected final static String logLevel = System.getProperty("gg.log.level", "info");
  /**
   * The static fields depend on textual initialization order, so each derived value is declared
   * after the ones it reads. With the default "info", the converted level is "INFO" and the normal
   * one is "info".
   */
  protected final static String logLevel_JUL = getConvertedLogLevel(logLevel);
  protected final static String logLevel_normal = getNormalLogLevel(logLevel_JUL);
  protected final static String procName = System.getProperty("GROUPNAME", "ggjava");
  protected final static String logDebug = System.getProperty("gg.log.debug", "false");
  protected final static String logDir = System.getProperty("gg.log.dir", "dirrpt");
  protected final static String fileCount = System.getProperty("gg.log.file.count", "5");
  protected final static String fileSize = System.getProperty("gg.log.file.size", "52428800");
  /**
   * Uses the level as typed, not the converted one, so with the defaults this becomes
   * dirrpt/ggjava_info_%u.log, where %u is FileHandler's unique number.
   */
  protected final static String output = logDir + "/" + procName + "_" + logLevel + "_%u.log";

  /**
   * The root logger logs at INFO and the org hierarchy at WARNING whatever the settings; only the
   * com.pelvofen hierarchy and both handlers follow the configured level.
   */
  protected static String[][] properties = {
    {"handlers","java.util.logging.FileHandler,java.util.logging.ConsoleHandler"},
    {".level","INFO"},
    {"org.level","WARNING"},
    {"com.pelvofen.level",logLevel_JUL},
    {"java.util.logging.ConsoleHandler.formatter","java.util.logging.SimpleFormatter"},
    {"java.util.logging.ConsoleHandler.level",logLevel_JUL},
    {"java.util.logging.FileHandler.formatter","java.util.logging.SimpleFormatter"},
    {"java.util.logging.FileHandler.level",logLevel_JUL},
    {"java.util.logging.FileHandler.pattern",output},
    {"java.util.logging.FileHandler.limit",fileSize}, // 50 M for 1 log by default
    {"java.util.logging.FileHandler.count",fileCount},
  };

  /**
   * Matches case-insensitively; a name without a mapping is returned upper-cased, so "fine"
   * becomes "FINE" and is left to LogManager to accept or reject.
   */
  public static String getConvertedLogLevel(String level) {
    String s = level.toUpperCase();
    if (s.equals("NONE")) {
      return "OFF";
    } else if (s.equals("ERROR")) {
      return "SEVERE";
    } else if (s.equals("WARN")) {
      return "WARNING";
    } else if (s.equals("DEFAULT")) {
      return "INFO";
    } else if (s.equals("DEBUG")) {
      return "FINER";
    } else if (s.equals("TRACE")) {
      return "FINEST";
    }
    return s;
  }

  /**
   * Reverses getConvertedLogLevel for the levels it produces: "debug" goes to "FINER" and back to
   * "debug", while "default" comes back as "info". Other names are returned lower-cased.
   */
  public static String getNormalLogLevel(String level) {
    String s = level.toLowerCase();
    if (s.equals("off")) {
      return "none";
    } else if (s.equals("severe")) {
      return "error";
    } else if (s.equals("warning")) {
      return "warn";
    } else if (s.equals("info")) {
      return "info";
    } else if (s.equals("finer")) {
      return "debug";
    } else if (s.equals("finest")) {
      return "trace";
    }
    return s;
  }

  public JUL() throws IOException {
    super();
    try {
      Properties p = new Properties();
      for (String[] s : properties) {
        // Collected into a separate Properties object; the one this instance extends stays empty.
        p.setProperty(s[0], s[1]);
      }

      // The settings are written with store and read back as a stream because readConfiguration
      // takes an InputStream; the header comment records the process, the levels, the time and the
      // file pattern.
      ByteArrayOutputStream bOut = new ByteArrayOutputStream(200);
      p.store(bOut, "Logging properties generated: " + procName + " [" + logLevel_normal + " (" + logLevel_JUL + ")]" + "[" + new Date()  + "] " + output);
      ByteArrayInputStream bIn = new ByteArrayInputStream(bOut.toByteArray());

      // Setting gg.log.debug to true prints the generated settings to standard output.
      if ("true".equalsIgnoreCase(logDebug)) {
        System.out.println("=====logging configuration===============");
        p.list(System.out);
        System.out.println("=========================================");
      }

      // Replaces the LogManager's configuration, which affects every logger in the JVM.
      LogManager.getLogManager().readConfiguration(bIn);

    } catch (IOException e) {
      System.out.println("=====logging configuration exception======");
      e.printStackTrace();
      System.out.println("=========================================");
      // The failure is printed to standard output and then rethrown to the caller.
      throw e;
    }
  }

  public static void main(String[] args) {
    System.out.println("props: ");
  }


}

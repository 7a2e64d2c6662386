/*
 * Formats java.util.logging records as one text: a timestamp in the "yyyy-MM-dd HH:mm:ss.SSS"
 * pattern, the source class or else the logger name, the source method when known, then the level
 * and message, followed by the thrown exception's stack trace when there is one.
 */
package com.pelvofen.atg.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.Format;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

import org.apache.commons.lang.time.FastDateFormat;

public class LogFormatter extends Formatter {
  private int initialCapacity = 100;
  /**
   * A single Date is reused for every record; format overwrites its time on each call.
   */
  private Date dat = new Date();
  private static final String DEFAULT_DATE_FORMAT_PATTERN = "yyyy-MM-dd HH:mm:ss.SSS";

  private static final FastDateFormat DEFAULT_DATE_FORMATTER = FastDateFormat.getInstance(DEFAULT_DATE_FORMAT_PATTERN);
  private Format timestampFormat = DEFAULT_DATE_FORMATTER;


  /**
   * Sets only the builder's starting size; longer messages still fit because the builder grows.
   */
  public void setMsgSize(int initCapacity) {
    this.initialCapacity = initCapacity;
  }

  @Override
  public String format(LogRecord rec) {
    StringBuilder sb = new StringBuilder(initialCapacity);

    dat.setTime(rec.getMillis());
    sb.append(timestampFormat.format(dat));
    sb.append(" ");
    sb.append((rec.getSourceClassName() != null ? rec.getSourceClassName() : rec.getLoggerName()));
    // Without a method name, a single space separates the class from the level, as in "Foo INFO:
    // text".
    sb.append((rec.getSourceMethodName() != null ? " " + rec.getSourceMethodName() + " " : " "));
    String message = formatMessage(rec);
    sb.append(rec.getLevel().getLocalizedName());
    sb.append(": ");
    sb.append(message);
    // The stack trace follows the message directly; an exception while printing it is swallowed
    // and the record is returned without the trace.
    if (rec.getThrown() != null) {
      try {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        rec.getThrown().printStackTrace(pw);
        pw.close();
        sb.append(sw.toString());
      } catch (Exception ex) {
      }
    }
    return sb.toString();
  }
}

/*
 * Turns each format name into a new, preconfigured formatter, and checks whether a string names
 * one. getFormatter builds a fresh instance on every call and sets the delimiter, header/footer or
 * transaction/operation mode that each case needs. It returns the instance as a DsFormatter.
 * isValid only compares names and creates nothing.
 */
package com.pelvofen.atg.datasource.format;

import com.pelvofen.atg.datasource.TxOpMode;
import com.pelvofen.atg.util.ConfigException;
import com.pelvofen.atg.util.Convert;

/**
 * The standard formatters.
 */
public enum FormatType {

  /**
   * These constant names are the accepted format strings: isValid compares them exactly, so
   * renaming one changes what configuration accepts.
   */
  xml, tx2xml, xml2, minxml, csv, fixed, text, logdump;

  /**
   * Get the formatter.
   *
   * @return An instance of a standard formatter
   */
  public DsFormatter getFormatter() {
    DsFormatter ret = null;
    // Declared final and left unassigned, so each case must assign it exactly once; the default
    // branch throws, so any path reaching the assert has a value.
    final DsFormatterAdapter adapter;
    switch (this) {
      case csv:
        // csv and fixed both use FixedFormatter and differ only in the fixed-length flag and the
        // delimiter (a comma versus an empty string).
        final FixedFormatter f = new FixedFormatter();
        f.setFixedLength(false);
        f.setDelim(",");
        adapter = f;
        FormatTypeUtil.logger.debug("getting formatter 'csv' (FixedFormatter, delim=\",\")"
            + f);
        break;

      case fixed:
        final FixedFormatter f2 = new FixedFormatter();
        f2.setFixedLength(true);
        f2.setDelim("");
        adapter = f2;
        FormatTypeUtil.logger.debug("getting formatter 'fixed' (FixedFormatter, delim=\"\")"
            + f2);
        break;

      case xml:
        final GenericXmlFormatter f3 = new GenericXmlFormatter(TxOpMode.op);
        f3.setUseFooter(false);
        f3.setUseHeader(false);
        adapter = f3;
        FormatTypeUtil.logger.debug("getting formatter 'xml' (GenericXmlFormatter, mode=op; header=false, footer=false)"
            + f3);
        break;

      case tx2xml:
        // tx mode makes GenericXmlFormatter.formatTx write the operations inside the transaction
        // element, and the header and footer add the XML declaration and an end comment.
        final GenericXmlFormatter f4 = new GenericXmlFormatter(TxOpMode.tx);
        f4.setUseFooter(true);
        f4.setUseHeader(true);
        adapter = f4;
        FormatTypeUtil.logger.debug("getting formatter 'tx2xml' (GenericXmlFormatter, mode=tx; header=true, footer=true)"
            + f4);
        break;

      case minxml:
        final MinXmlFormatter f5 = new MinXmlFormatter();
        adapter = f5;
        FormatTypeUtil.logger.debug("getting formatter 'minxml' (MinXmlFormatter): "
            + f5);
        break;

      case xml2:
        final XmlMessageFormatter f6 = new XmlMessageFormatter(TxOpMode.op);
        adapter = f6;
        FormatTypeUtil.logger.debug("getting formatter 'xml2' (XmlMessageFormatter, mode=op)"
            + f6);
        break;

      case text:
        final SimpleTextFormatter f7 = new SimpleTextFormatter();
        f7.setMode(TxOpMode.op);
        adapter = f7;
        FormatTypeUtil.logger.debug("getting formatter 'text' (SimpleTextFormatter, mode=op)"
            + f7);
        break;

      case logdump:
        final LogdumpFormatter f8 = new LogdumpFormatter();
        f8.setMode(TxOpMode.op);
        adapter = f8;
        FormatTypeUtil.logger.debug("getting formatter 'logdump' (LogdumpFormatter, mode=op)"
            + f8);
        break;

      default:
        FormatTypeUtil.logger.warn("No predefined formatter for \"" + this
            + "\"");
        throw new ConfigException("Unknown format type; valid values are: "
            + Convert.arrayToString(FormatType.values()));
    }
    // Checked only when the JVM runs with assertions enabled.
    assert adapter != null : "formatter returned from enum cannot be null";
    // The cast succeeds only if the chosen adapter also implements DsFormatter; otherwise it
    // throws ClassCastException.
    ret = (DsFormatter) adapter;
    return ret;
  }

  /**
   * Check if String is a defined format type.
   *
   * @param name
   *          - The name of a format to search for in the list of valid enum
   *          values.
   * @return True if the name matches a possible format type.
   */
  public static boolean isValid(final String name) {
    boolean isFound = false;

    // Null and empty names return false without scanning. Otherwise the match is case-sensitive,
    // so "csv" is valid and "CSV" is not, and unlike valueOf nothing is thrown.
    if (name == null || "".equals(name)) {
      isFound = false;
    } else {
      for (final FormatType f : FormatType.values()) {
        if (f.name().equals(name)) {
          isFound = true;
          break;
        }
      }
    }

    return isFound;
  }

}

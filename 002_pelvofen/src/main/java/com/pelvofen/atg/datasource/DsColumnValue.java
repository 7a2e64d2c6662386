/*
 * Shared base for before and after column leaves. The constructor fixes a string form, a SQL-null
 * flag, the raw bytes and their Base64 text, and the getters return those fixed values. Whether
 * binary input yields Base64 text is set once per JVM from a system property read at class load.
 * Composite-only operations such as add, remove and isMissing throw UnsupportedOperationException,
 * and getChild returns null because a leaf has no children.
 */
package com.pelvofen.atg.datasource;

import com.pelvofen.atg.util.Convert;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class DsColumnValue implements DsColumn {

  private static final Logger logger = LoggerFactory.getLogger(DsColumnValue.class);
  /**
   * Read once at class initialization, so raising the logger to trace level later does not turn on
   * the constructor's trace output.
   */
  private static final boolean isTraceEnabled = logger.isTraceEnabled();

  private static final String SQL_NULL_STRING     = "NULL";
  private static final Object SQL_NULL = new Object()
  {
      @Override
    public String toString()
    {
      return getNullString();
    }
  };

  // Property for enabling/disabling values for columns with binary data type.
  private static final String PROP_BINARY_COLUMNS = "com.pelvofen.atg.binaryColumns";

  private static final String PROP_BINARY_COLUMNS_DISABLE = "disable";
  private static final String PROP_BINARY_COLUMNS_ENABLE  = "enable";

  private final String   strValue;
  private final boolean  isSqlNull;        // SQL NULL as oppossed to a java "null"
  private final byte[]   binaryValue;
  private final String   base64Value;

  /**
   * Any property value other than "disable", in any letter case, enables Base64 encoding; an unset
   * property counts as "enable".
   */
  private static final boolean enableBinaryColumns =
          ( ! System.getProperty(PROP_BINARY_COLUMNS, PROP_BINARY_COLUMNS_ENABLE)
                    .equalsIgnoreCase(PROP_BINARY_COLUMNS_DISABLE) );

  static {
    logger.debug("Binary column values: " + PROP_BINARY_COLUMNS + "=" + System.getProperty(PROP_BINARY_COLUMNS)
                + " (options: " + PROP_BINARY_COLUMNS_DISABLE + ", " + PROP_BINARY_COLUMNS_ENABLE + " [default])");
    if (!enableBinaryColumns)
      logger.warn("Columns with binary values will be ignored, and set to the empty string (\"\") ("
                + PROP_BINARY_COLUMNS + "=" + PROP_BINARY_COLUMNS_DISABLE + ")");
  }

  /*
   * Null can be any value indicating that this column appears in a record image
   * (before or after it's effect on the database object record) but has a null value.
   *
   * This is different than a "missing" column - any column that does not have a 'before'
   * or 'after' (or both) values, and is not a composite of these two values.
   */
  protected DsColumnValue(String stringValue, byte[] binaryValue) {
    this.binaryValue = binaryValue;
    // With binary columns disabled the Base64 text is always empty, even when bytes are supplied.
    this.base64Value = ( (binaryValue != null && enableBinaryColumns)
                                    ? Convert.base64encode(binaryValue)
                                    : "" );
    // Worked cases: a non-null string is kept as is; a null string with bytes takes the Base64
    // text, which is empty when binary columns are disabled; a null string with no bytes gives the
    // text "NULL".
    this.strValue = (stringValue != null)
                            ? stringValue
                            : ( (stringValue == null && binaryValue != null)
                                      ? base64Value
                                      : SQL_NULL_STRING);
    // Only input with neither a string nor bytes counts as SQL NULL, so a null string that comes
    // with bytes is not null.
    this.isSqlNull = (stringValue == null && binaryValue == null);

    if (isTraceEnabled) {
      logger.trace(new StringBuilder()
        .append("Create column: stringValue(isNull=")
        .append(isSqlNull)
        .append(", ")
        .append("len=")
        .append(stringValue != null ? stringValue.length() : "[null]")
        .append(")")
        .append("=")
        .append(stringValue != null ? ("\"" + stringValue + "\"") : "[null]")
        .toString()
      );
      logger.trace(new StringBuilder()
        .append("  => Create column: binaryValue(len=")
        .append(binaryValue != null ? binaryValue.length : "[null]")
        .append(")")
        .append("=Base64[")
        .append(binaryValue != null ? ("\"" + base64Value + "\"") : "null")
        .append("]")
        .toString()
      );
    }
  }

  public static String getNullString() {
    return SQL_NULL_STRING;
  }

  @Override
  public boolean isValueNull() {
    return isSqlNull;
  }

  @Override
  public boolean hasBinaryValue() {
    return binaryValue != null;
  }

  @Override
  public byte[] getBinary() {
    return binaryValue;
  }

  @Override
  public String getBase64() {
    return base64Value;
  }

  @Override
  public String toString() {
    String s = strValue;
    return s;
  }

  @Override
  public void add(DsColumn c) {
    throw new UnsupportedOperationException(
            "Column value can not be added to existing column value");
  }

  @Override
  public void remove(DsColumn c) {
    throw new UnsupportedOperationException(
            "Column value can not be added to existing column value");
  }

  @Override
  public DsColumn getChild(DsColumn.BeforeAfter image) {
    return null;
  }

  @Override
  public String getValue() {
    return strValue == null ? SQL_NULL_STRING : strValue;
  }

  @Override
  public String getBeforeValue() {
    return getValue();
  }

  @Override
  public String getAfterValue() {
    return getValue();
  }

  /**
   * Both default to false; each subclass overrides the one for its own image to return true.
   */
  @Override
  public boolean hasBeforeValue() {
    return false;
  }

  @Override
  public boolean hasAfterValue() {
    return false;
  }

  @Override
  public boolean isMissing() {
      throw new UnsupportedOperationException(
              "Only the column composite (containing both the before and after image) can be queried for " +
              "isMissing, not the column value itself.");
  }

  @Override
  public boolean equals(Object obj) {
    // Equality goes by the string form alone, so leaves with the same text but different bytes
    // compare equal here; the subclasses add the class check.
    if ( !(obj instanceof DsColumnValue) )
      return false;

    if (this == obj)
      return true;

    DsColumnValue rhs = (DsColumnValue) obj;
    boolean ret = strValue.equals(rhs.strValue);
    return ret;
  }

  @Override
  public int hashCode() {
    int hash = 5;
    // Hashes only strValue, matching what equals compares.
    hash = 17 * hash + (this.strValue != null ? this.strValue.hashCode() : 0);
    return hash;
  }

  @Override
  abstract public BeforeAfter getBeforeOrAfter();

  @Override
  abstract public DsColumn getBefore();

  @Override
  abstract public DsColumn getAfter();
} // DsColumnValue

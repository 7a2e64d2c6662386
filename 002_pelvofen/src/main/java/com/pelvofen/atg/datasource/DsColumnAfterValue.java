/*
 * Leaf column value for the 'after' image. It reports AFTER, answers after-side queries with its
 * own value, and throws UnsupportedOperationException for any before-side request or for
 * isChanged, which only the DsColumnComposite holding both images can answer.
 */
package com.pelvofen.atg.datasource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DsColumnAfterValue extends DsColumnValue {

  private static final Logger logger = LoggerFactory.getLogger(DsColumnAfterValue.class);

  /**
   * Derives the binary form from the string with the platform default charset, so a value built
   * here always has a binary value; a null string throws NullPointerException at this call.
   */
  public DsColumnAfterValue(String str) {
    this(str, str.getBytes());
  }

  public DsColumnAfterValue(String str, byte[] bin) {
    super(str, bin);
  }

  @Override
  public String toString() {
    String s = super.toString();
    return s;
  }

  @Override
  public BeforeAfter getBeforeOrAfter() {
    return DsColumn.BeforeAfter.AFTER;
  }

  @Override
  public String getAfterValue() {
    return getValue();
  }

  @Override
  public String getBeforeValue() {
    logger.warn("Requesting \"before\" value from column \"after\" image ("
            + this.getClass().getSimpleName() + "): " + this);
    throw new UnsupportedOperationException("ColumnValue can only contain a before XOR after value.");
  }

  @Override
  public boolean hasAfterValue() {
    return true;
  }

  @Override
  public boolean isMissing() {
    return false;
  }

  @Override
  public boolean equals(Object obj) {
    // Requiring the same subclass keeps an after value unequal to a before value with identical
    // text; past that check, DsColumnValue compares only the string values.
    if ( !(obj instanceof DsColumnAfterValue) )
      return false;

    DsColumnAfterValue rhs = (DsColumnAfterValue) obj;

    if (this == obj)
      return true;

    boolean ret = super.equals(obj);
    return ret;
  }

  @Override
  public int hashCode() {
    return super.hashCode();
  }

  @Override
  public DsColumn getBefore() {
    logger.warn("Requesting \"before\" value from DsColumnAfterValue: " + this);
    throw new UnsupportedOperationException("Unsupported operation, can't get BEFORE column value from AFTER image.");
  }

  @Override
  public DsColumn getAfter() {
    return this;
  }

  @Override
  public boolean isChanged() {
    throw new UnsupportedOperationException(
            "Unsupported operation, can not test if just the 'AFTER' value has changed; the column value containing " +
            "both the 'before' and 'after' must be tested.");
  }
}

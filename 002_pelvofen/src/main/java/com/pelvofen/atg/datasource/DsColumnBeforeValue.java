/*
 * Leaf column value for the 'before' image, the mirror of DsColumnAfterValue. It reports BEFORE
 * and returns itself from getBefore, and it throws UnsupportedOperationException for after-side
 * requests and for isChanged, which needs the composite holding both images.
 */
package com.pelvofen.atg.datasource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DsColumnBeforeValue extends DsColumnValue {

  private static final Logger logger = LoggerFactory.getLogger(DsColumnBeforeValue.class);

  /**
   * Derives the binary form from the string with the platform default charset, so a value built
   * here always has a binary value; a null string throws NullPointerException at this call.
   */
  public DsColumnBeforeValue(String str) {
    this(str, str.getBytes());
  }

  public DsColumnBeforeValue(String str, byte[] bin) {
    super(str, bin);
  }

  @Override
  public String toString() {
    String s = super.toString();
    return s;
  }

  @Override
  public BeforeAfter getBeforeOrAfter() {
    return DsColumn.BeforeAfter.BEFORE;
  }

  @Override
  public String getBeforeValue() {
    return getValue();
  }

  @Override
  public String getAfterValue() {
    logger.warn("Requesting \"after\" value from column \"before\" image ("
            + this.getClass().getSimpleName() + "): " + this);
    throw new UnsupportedOperationException("ColumnValue can only contain a before XOR after value.");
  }

  @Override
  public boolean hasBeforeValue() {
    return true;
  }

  @Override
  public boolean isMissing() {
    return false;
  }

  @Override
  public boolean equals(Object obj) {
    // Requiring the same subclass keeps a before value unequal to an after value with identical
    // text; past that check, DsColumnValue compares only the string values.
    if ( !(obj instanceof DsColumnBeforeValue) )
      return false;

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
    return this;
  }

  @Override
  public DsColumn getAfter() {
    logger.warn("Requesting \"after\" value from DsColumnBeforeValue: " + this);
    throw new UnsupportedOperationException("Unsupported operation, can't get AFTER column value from BEFORE image.");
  }

  @Override
  public boolean isChanged() {
    throw new UnsupportedOperationException(
            "Unsupported operation, can not test if just the 'BEFORE' value has changed; the column value containing "
                    + "both the 'before' and 'after' must be tested.");
  }
}

/*
 * Pairs at most one before value and one after value for a column, placing each added leaf by its
 * own BEFORE/AFTER tag and replacing any earlier leaf on that side. Value-level queries such as
 * getValue, isValueNull or getBinary throw, because only the leaves carry values. Callers read
 * through getBefore, getAfter, getChild or the before/after string getters. isChanged is computed
 * lazily and cached, and each add or remove clears that cache.
 */
package com.pelvofen.atg.datasource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An 'after' value with the 'before' value, if any.
 *
 */
public class DsColumnComposite implements DsColumn {

  private static final Logger logger = LoggerFactory.getLogger(DsColumnComposite.class);

  private DsColumnBeforeValue before = null;
  private DsColumnAfterValue  after  = null;
  /**
   * Cached result of isChanged; null means it has not been computed since the last add or remove.
   */
  private Boolean isChanged = null;

  // A number of methods do not, or can not, apply to the column composite.
  private final static String MSG_COMPOSITE_NO_VALUE =
          "Only the 'before' or 'after' value can be checked for a the presence of a value. The column " +
                  "composite does not have its own 'value' (the 'composite' contains both the 'before' and 'after' values.)";
  private final static String MSG_COMPOSITE_LEAF_NODES_ONLY =
          "This method must be invoked on the column 'before' or 'after' value; it can not " +
                  "be invoked on the column composite value (the 'composite' contains both the 'before' " +
                  "and 'after' values).";
  private final static String MSG_COMPOSITE_CALL_GETVALUE_ON_LEAF_NODES =
          "The column 'value' can only be retrieved from the 'before' or 'after' value. The column " +
                  "composite does not have its own 'value' (the 'composite' contains both the 'before' and " +
                  "'after' values.)";

  public DsColumnComposite() {
  }

  public DsColumnComposite(DsColumnAfterValue after) {
    internalAddColumn(after);
  }

  public DsColumnComposite(DsColumnAfterValue after, DsColumnBeforeValue before) {
    internalAddColumn(after);
    internalAddColumn(before);
  }

  @Override
  public final void add(DsColumn c) {
    internalAddColumn(c);
  }

  /**
   * The leaf's tag picks the slot, and the cast requires a BEFORE tag to come from a
   * DsColumnBeforeValue and an AFTER tag from a DsColumnAfterValue. Passing a composite throws
   * UnsupportedOperationException from its getBeforeOrAfter, so composites cannot be nested.
   */
  private final void internalAddColumn(DsColumn c) {
    DsColumn prev = null;
    DsColumn.BeforeAfter beforeOrAfter = c.getBeforeOrAfter();
    // Cleared before the slot changes so that a stale isChanged result is never returned.
    isChanged = null;
    if (beforeOrAfter == DsColumn.BeforeAfter.BEFORE) {
      prev   = before;
      before = (DsColumnBeforeValue) c;
    }
    else if (beforeOrAfter == DsColumn.BeforeAfter.AFTER) {
      prev  = after;
      after = (DsColumnAfterValue) c;
    }
    else {
      // Reached only when the leaf's tag is null.
      logger.error("Adding column value, and Before/After indicator is unset: before/After=\""
              + c.getBeforeOrAfter() + "\", old value: " + prev + ", new value: " + c);
      throw new UnsupportedOperationException("Only column before/after values accepted.");
    }

    if (prev != null && logger.isDebugEnabled())
      logger.debug("Replaced column \"" + c.getBeforeOrAfter()
              + "\" value, old value: " + prev + ", new value: " + c);

  }

  @Override
  public void remove(DsColumn c) {
    assert (c.getBeforeOrAfter() != null)
            : "Type of column (before/after) is unset.";

    isChanged = null;
    // The slot is chosen by the tag of c alone, not by identity: removing any AFTER leaf clears
    // the stored after value even if it is a different object.
    if (c.getBeforeOrAfter() == DsColumn.BeforeAfter.BEFORE)
      before = null;
    else
      after = null;
  }

  @Override
  public DsColumn getChild(DsColumn.BeforeAfter image) {
    assert (image != null)
            : "Type of column (before/after) is unset.";

    // With assertions disabled, a null image falls through to the after slot.
    return ( (image == DsColumn.BeforeAfter.BEFORE) ? before : after );
  }


  @Override
  public String getAfterValue() {
    // An absent side reads as the empty string rather than null, so a composite with neither side
    // prints as two quote marks in toString.
    return after != null ? after.getValue() : "";
  }

  @Override
  public String getBeforeValue() {
    return before != null ? before.getValue() : "";
  }

  @Override
  public boolean hasBeforeValue() {
    return (before != null);
  }

  @Override
  public boolean hasAfterValue() {
    return (after != null);
  }

  @Override
  public String toString() {
    String afterStr  = getAfterValue();
    String beforeStr = ((hasBeforeValue()) ? " [before=\"" + getBeforeValue() + "\"]" : "");
    String s = "\"" + afterStr + "\"" + beforeStr;
    return s;
  }


  @Override
  public boolean equals(Object obj) {
    if ( !(obj instanceof DsColumnComposite) )
      return false;

    if (this == obj)
      return true;

    DsColumnComposite rhs = (DsColumnComposite) obj;
    boolean ret = false;
    // Each side matches when both are null or when their leaves are equal, which for leaves means
    // the same class and the same string value.
    boolean beforesEqual = (before == rhs.before) || (before != null && before.equals(rhs.before));
    boolean aftersEqual  = beforesEqual
                            && ((after == rhs.after) || (after != null && after.equals(rhs.after)));
    ret = beforesEqual && aftersEqual;

    return ret;
  }

  @Override
  public int hashCode() {
    // Uses the same two fields as equals, so equal composites hash alike.
    int hash = 7;
    hash = 97 * hash + (this.before != null ? this.before.hashCode() : 0);
    hash = 97 * hash + (this.after  != null ? this.after.hashCode() : 0);
    return hash;
  }

  @Override
  public String getValue() {
    throw new UnsupportedOperationException(MSG_COMPOSITE_CALL_GETVALUE_ON_LEAF_NODES);
  }

  @Override
  public BeforeAfter getBeforeOrAfter() {
    throw new UnsupportedOperationException(MSG_COMPOSITE_LEAF_NODES_ONLY);
  }

  @Override
  public DsColumn getBefore() {
    return before;
  }

  @Override
  public DsColumn getAfter() {
    return after;
  }

  @Override
  public boolean isMissing() {
    return (after == null && before == null);
  }

  @Override
  public boolean isValueNull() {
    throw new UnsupportedOperationException(MSG_COMPOSITE_NO_VALUE);
  }

  @Override
  public boolean hasBinaryValue() {
    throw new UnsupportedOperationException(MSG_COMPOSITE_NO_VALUE);
  }

  @Override
  public byte[] getBinary() {
    throw new UnsupportedOperationException(MSG_COMPOSITE_NO_VALUE);
  }

  @Override
  public String getBase64() {
    throw new UnsupportedOperationException(MSG_COMPOSITE_LEAF_NODES_ONLY);
  }

  @Override
  public boolean isChanged() {
    // The result is computed once and cached.
    if (isChanged != null)
      return isChanged;

    // Worked cases: neither side present gives false; only one side present gives true; before "a"
    // and after "b" give true; two SQL NULL leaves both read "NULL" and give false.
    if (isMissing()) {
      assert (before == null && after == null)
              : "isMissing(), both 'before' and 'after' are null";
      isChanged = false;
    }
    else if ((before == null && after != null) || (after == null && before != null)) {
      assert (!isMissing())
              : "either 'before' or 'after' are not null, column not 'missing'";
      isChanged = true;
    } else {
      assert (before != null && after != null)
              : "both 'before' and 'after' values are non-null";
      isChanged = !getAfterValue().equals(getBeforeValue());
    }

    return isChanged;
  }
} // DsColumnComposite

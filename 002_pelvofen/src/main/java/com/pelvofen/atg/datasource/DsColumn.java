package com.pelvofen.atg.datasource;

/**
 * Data source column. Contains both 'before' and 'after' values, as well as one of either,
 * if the column was just part of one or the other.
 *
 */
public interface DsColumn {
  /**
   * Tells which image a leaf column value belongs to. A composite holds one of each.
   */
  static enum BeforeAfter {BEFORE, AFTER};

  String getBeforeValue();

  String getAfterValue();

  BeforeAfter getBeforeOrAfter();

  /**
   * Null can be any value indicating that this column appears in a record image
   * (before or after it's effect on the database object record) but has a null value.
   *
   * This is different than a "missing" column - any column that does not have a 'before'
   * or 'after' (or both) values, and is not a composite of these two values.
   */
  boolean isValueNull();

  byte[] getBinary();

  boolean hasBinaryValue();

  String getBase64();

  String getValue();

  DsColumn getBefore();

  DsColumn getAfter();

  boolean isChanged();

  /**
   * Returns true if the column does not have any values, 'before' or 'after'.
   * Note that if the column has a value, it could be a NULL value, but still a value.
   * This is different than a column with a null 'after' value - which indicates the column
   * was set to NULL, and the column has a value (null).
   */
  boolean isMissing();

  boolean hasBeforeValue();

  boolean hasAfterValue();

  /**
   * The composite uses add and remove to place or clear a before or after value. Leaf values throw
   * UnsupportedOperationException.
   */
  void add(DsColumn c);

  void remove(DsColumn c);

  /**
   * Returns the before or after child of a composite. Leaf values return null.
   */
  DsColumn getChild(DsColumn.BeforeAfter b);

} // DsColumn

/*
 * Declares static native hooks that read or write one column's value, chosen either by index or by
 * name, with their bodies supplied by native code.
 */
package com.pelvofen.atg.ue.callback;

public class UECallback
{
  public static native void updateColumnValueByIndex(int columnIndex, String columnValue)
    throws ColumnInvalidException;

  public static native void updateColumnValueByName(String columnName, String columnValue)
    throws ColumnInvalidException;

  /**
   * Getters may also fail with ColumnMissingException, while setters declare only
   * ColumnInvalidException.
   */
  public static native String getColumnValueByIndex(int columnIndex)
    throws ColumnMissingException, ColumnInvalidException;

  public static native String getColumnValueByName(String columnName)
    throws ColumnMissingException, ColumnInvalidException;
}

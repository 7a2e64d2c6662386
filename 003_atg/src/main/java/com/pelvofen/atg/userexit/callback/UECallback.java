/*
 * Native column hooks that mirror the ue.callback UECallback and reuse its exceptions, but every
 * column call also takes a short image argument and updates take an explicit length; it adds
 * lookups for token values and category-scoped environment values.
 */
package com.pelvofen.atg.userexit.callback;

import com.pelvofen.atg.ue.callback.ColumnInvalidException;
import com.pelvofen.atg.ue.callback.ColumnMissingException;

public class UECallback
{
  /**
   * Length travels separately from columnValue, so nothing in Java ties it to the string's size.
   */
  public static native void updateColumnValueByIndex(int columnIndex, String columnValue, short image,
                                                  int length)
    throws ColumnInvalidException;
  public static native void updateColumnValueByName(String columnName, String columnValue, short image,
                                                  int length)
    throws ColumnInvalidException;
  public static native String getColumnValueByIndex(int columnIndex, short image)
    throws ColumnMissingException, ColumnInvalidException;

  public static native String getColumnValueByName(String columnName, short image)
    throws ColumnMissingException, ColumnInvalidException;
  /**
   * Unlike the column methods, the token and environment lookups declare no checked exceptions.
   */
  public static native String getTokenValue(String tokenName);
  public static native String getEnvValue(String category, String name);

}

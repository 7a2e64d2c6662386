/*
 * Checked exception declared only by the native column getters in both UECallback classes, next to
 * ColumnInvalidException; the update methods never declare it.
 */
package com.pelvofen.atg.ue.callback;

public class ColumnMissingException extends Exception
{
  public ColumnMissingException()
  {
  }

  public ColumnMissingException(String message)
  {
    super(message);
  }

  public ColumnMissingException(Throwable cause)
  {
    super(cause);
  }

  public ColumnMissingException(String message, Throwable cause)
  {
    super(message, cause);
  }
}

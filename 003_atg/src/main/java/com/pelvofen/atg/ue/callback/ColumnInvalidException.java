/*
 * Checked exception that the native column callbacks in both UECallback classes declare for their
 * update and read methods.
 */
package com.pelvofen.atg.ue.callback;

public class ColumnInvalidException extends Exception
{
  public ColumnInvalidException()
  {
  }

  public ColumnInvalidException(String message)
  {
    super(message);
  }

  public ColumnInvalidException(Throwable cause) {
    super(cause);
  }

  public ColumnInvalidException(String message, Throwable cause)
  {
    super(message, cause);
  }
}

package com.pelvofen.atg.datasource.format;

import java.io.PrintWriter;

/**
 * Formatted Target (internal).
 */
public interface FormattedTarget {
  /**
   * Get the print writer.
   *
   * @return The PrintWriter that the FormattedTarget is writing to.
   */
  PrintWriter getWriter();

  /**
   * Deliver.
   *
   * @return True if the output was successfully delivered.
   * @throws Exception
   *           e
   */
  boolean deliver() throws Exception;

  /**
   * Close the target.
   */
  void close();
}

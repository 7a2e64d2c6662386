/*
 * Holds the shared SLF4J logger that FormatType writes to while building formatters.
 */
package com.pelvofen.atg.datasource.format;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class for FormatType
 */
class FormatTypeUtil {
  protected static final Logger logger = LoggerFactory.getLogger(FormatTypeUtil.class);
}

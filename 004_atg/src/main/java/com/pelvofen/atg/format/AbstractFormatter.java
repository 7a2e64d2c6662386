/*
 * Base for java.text.Format subclasses: the final format and parseObject methods check arguments
 * and manage ParsePosition state, then hand off to the overridable checkArgument, formatInternal
 * and parseInternal hooks. By default these hooks pass values through as strings. The one-argument
 * parseObject calls the two-argument form and turns an index left at zero into a ParseException,
 * which is logged and rethrown. Any other exception is wrapped in GGException.
 */
package com.pelvofen.atg.format;

import com.pelvofen.atg.util.GGException;

import java.text.FieldPosition;
import java.text.Format;
import java.text.ParseException;
import java.text.ParsePosition;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractFormatter
  extends Format
{
  private static final Logger logger = LoggerFactory.getLogger(AbstractFormatter.class);
  
  protected AbstractFormatter() {}
  
  public final StringBuffer format(Object object, StringBuffer stringBuffer, FieldPosition fieldPosition)
  {
    if (stringBuffer == null) {
      throw new NullPointerException("stringBuffer == null");
    }
    if (fieldPosition == null) {
      throw new NullPointerException("fieldPosition == null");
    }
    // A null object appends nothing and returns the buffer unchanged, skipping checkArgument.
    if (object == null) {
      return stringBuffer;
    }
    checkArgument(object);
    return stringBuffer.append(formatInternal(object));
  }
  
  protected void checkArgument(Object object)
    throws IllegalArgumentException
  {}
  
  protected String formatInternal(Object object)
  {
    return object.toString();
  }
  
  protected Object parseInternal(String src)
    throws ParseException
  {
    return src;
  }
  
  public final Object parseObject(String src)
    throws ParseException
  {
    ParsePosition pos = new ParsePosition(0);
    Object result = null;
    try {
      result = parseObject(src, pos);
      
      // An index still at 0 means nothing was consumed. Null or blank input sets the index to -1,
      // not 0, so those cases return null without an exception.
      if (pos.getIndex() == 0) {
        throw new ParseException("Unable to parse string, \"" + src + "\".", pos.getErrorIndex());
      }
      
      return result;
    }
    catch (ParseException px) {
      logger.warn(px.toString());
      throw px;
    } catch (Exception ex) {
      throw new GGException("Unable to parse string, \"" + src + "\".", ex);
    }
  }
  
  public final Object parseObject(String src, ParsePosition pos)
  {
    if (pos == null) {
      throw new NullPointerException("parsePosition == null");
    }
    // A position that already carries an error is left as it is and yields null.
    if (pos.getErrorIndex() != -1) {
      return null;
    }
    int startIndex = pos.getIndex();
    if (startIndex < 0) {
      pos.setErrorIndex(startIndex);
      return null;
    }
    if (src == null) {
      pos.setIndex(-1);
      pos.setErrorIndex(-1);
      return null;
    }
    int srcLength = src.length();
    if ((srcLength <= 0) || (src.trim().length() <= 0)) {
      pos.setIndex(-1);
      pos.setErrorIndex(-1);
      return null;
    }
    if (startIndex >= srcLength) {
      pos.setErrorIndex(startIndex);
      return null;
    }
    try {
      // parseInternal receives the whole remainder from startIndex, and on success the index jumps
      // to the end; for example, "abc" from index 1 parses "bc" and sets the index to 3.
      Object result = parseInternal(src.substring(startIndex));
      pos.setIndex(srcLength);
      pos.setErrorIndex(-1);
      return result;
    } catch (ParseException px) {
      pos.setErrorIndex(px.getErrorOffset());
      return null;
    }
  }
}

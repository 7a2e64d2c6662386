/*
 * Adapts a Joda-Time DateTimeFormatter to the AbstractFormatter hooks, parsing text into
 * java.util.Date and printing Date values; it is built either from a pattern string or from a
 * ready formatter.
 */
package com.pelvofen.atg.format;

import java.text.ParseException;
import java.util.Date;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class DateFormatAdapter
  extends AbstractFormatter
{
  private static final long serialVersionUID = 1L;
  private final DateTimeFormatter parser;
  private final String formatPattern;
  
  public static DateFormatAdapter getInstance(String pattern)
  {
    DateFormatAdapter adapter = new DateFormatAdapter(pattern);
    return adapter;
  }
  
  public static DateFormatAdapter getInstance(DateTimeFormatter parser)
  {
    DateFormatAdapter adapter = new DateFormatAdapter(parser);
    return adapter;
  }
  
  protected DateFormatAdapter(DateTimeFormatter parser)
  {
    this.formatPattern = null;
    this.parser = parser;
  }
  
  protected DateFormatAdapter(String formatPattern)
  {
    this.formatPattern = formatPattern;
    parser = DateTimeFormat.forPattern(formatPattern);
  }
  
  protected Object parseInternal(String source)
    throws ParseException
  {
    try
    {
      // parseDateTime throws on text it cannot match. Any such failure becomes a ParseException
      // with error offset 1, which parseObject records as the error index.
      Object ret = parser.parseDateTime(source).toDate();
      return ret;
    } catch (Exception ex) {
      throw new ParseException(ex.getLocalizedMessage(), 1);
    }
  }
  
  protected String formatInternal(Object obj)
  {
    // checkArgument is not overridden here, so a non-Date argument fails this cast with
    // ClassCastException.
    DateTime d = new DateTime((Date)obj);
    return parser.print(d);
  }
  
  public String toString()
  {
    // formatPattern is null when the adapter is built from a formatter, which gives
    // "(format=null)".
    return parser.toString() + "(format=" + formatPattern + ")";
  }
}

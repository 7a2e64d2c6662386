package com.pelvofen.atg.format;

import com.pelvofen.atg.util.GGException;

import java.text.Format;
import java.text.ParseException;

import org.apache.commons.lang.time.FastDateFormat;

/**
 * This abstracts the date parsing and formatting. It gives users a way to parse and format Date values. 
 * <p>
 * You may override the way parsing and formating is done through the factory methods. The getInstance(pattern) method takes a pattern parameter, which both the parser and formatter use. The getInstance() without args uses the default pattern "yyyy-MM-dd HH:mm:ss.SSS" to parse and format. You may also provide your own parser/formatter through the getInstance(parser, formatter) static factory method. 
 * <p>
 * Lastly, a trail date parser is available, which handles how trail dates are written and read. The 11th 'time' character is the redundant ':' this method will return ':' back to ' ' to prepare the date string for parsing.
 * 
 *
 */
public class GGDateFormat
  extends AbstractFormatter
{
  private static final long serialVersionUID = 1L;
  private final Format parser;
  private final Format format;
  private static final String defaultFmt = "yyyy-MM-dd HH:mm:ss.SSS";
  
  GGDateFormat()
  {
    // Joda parses and FastDateFormat formats with the same pattern, so parseAndFormat writes back
    // the layout it accepted.
    parser = new DateFormatAdapter("yyyy-MM-dd HH:mm:ss.SSS");
    format = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss.SSS");
  }
  
  GGDateFormat(String fmtStr) {
    parser = new DateFormatAdapter(fmtStr);
    format = FastDateFormat.getInstance(fmtStr);
  }
  
  private GGDateFormat(Format parser, Format format)
  {
    this.parser = parser;
    this.format = format;
  }
  
  public String toString()
  {
    return "formatter: " + (format == null ? "none" : format) + ", " + "parser: " + (parser == null ? "none" : parser);
  }
  
  protected String formatInternal(Object decodedObject)
  {
    // With no formatter, the value's toString is used.
    return format == null ? decodedObject.toString() : format.format(decodedObject);
  }
  
  protected Object parseInternal(String src)
    throws ParseException
  {
    // With no parser, the string passes through unchanged.
    Object date = parser == null ? src : parser.parseObject(src);
    return date;
  }
  
  public final String parseAndFormat(String src) throws GGException {
    try {
      // This calls the parser directly and skips the null, blank and position checks in
      // AbstractFormatter.parseObject.
      Object instance = parser == null ? src : parser.parseObject(src);
      String ret = format == null ? instance.toString() : format.format(instance);
      return ret;
    }
    catch (ParseException e) {
      throw new GGException("Unable to parse and format value=" + src + ", using formatter=(" + 
        toString() + ")", e);
    }
  }
  
  /**
   * Any type is accepted here; a wrong type only fails later, inside the formatter.
   */
  protected void checkArgument(Object object)
    throws IllegalArgumentException
  {}
  
  public static GGDateFormat getInstance(String pattern)
  {
    GGDateFormat ret = new GGDateFormat(pattern);
    return ret;
  }
  
  public static GGDateFormat getInstance() {
    GGDateFormat ret = new GGDateFormat();
    return ret;
  }
  
  public static GGDateFormat getInstance(Format parser, Format format) {
    GGDateFormat ret = new GGDateFormat(parser, format);
    return ret;
  }
  
  public static GGDateFormat getInstanceTrailDateParser()
  {
    // One instance serves as both parser and formatter. The result stays the rewritten string and
    // is never converted to a Date.
    AbstractFormatter fmt = new TrailDateParser();
    GGDateFormat df = new GGDateFormat(fmt, fmt);
    return df;
  }
  



  /**
   * This class only normalizes the separator and does not validate the date itself.
   */
  protected static class TrailDateParser
    extends AbstractFormatter
  {
    protected static final int colonOffset = 10;
    


    protected static final char colonDelim = ':';
    


    protected static final char replaceChar = ' ';
    

    private static final long serialVersionUID = 1L;
    
    protected TrailDateParser() {}
    

    protected Object parseInternal(String src)
      throws ParseException
    {
      String ret = src;
      // Strings of 10 characters or fewer, or without ':' at index 10, come back unchanged. For
      // example, yyyy-MM-dd:HH:mm:ss becomes yyyy-MM-dd HH:mm:ss.
      if ((src.length() > 10) && (src.charAt(10) == ':')) {
        ret = src.substring(0, 10) + ' ' + src.substring(11);
      }
      return ret;
    }
    
    protected String formatInternal(Object obj) {
      return obj.toString();
    }
    
    public String toString() {
      return "parse/format trail dates: replace charAt(10) => ':' to ' ')";
    }
  }
}

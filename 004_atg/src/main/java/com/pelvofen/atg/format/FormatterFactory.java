/*
 * Static entry points that forward to GGDateFormat's factories for a custom pattern, the default
 * pattern, or separately supplied parser and formatter Format objects.
 */
package com.pelvofen.atg.format;

import java.text.Format;

public class FormatterFactory
{
  public static GGDateFormat getDateInstance(String pattern)
  {
    GGDateFormat gdf = GGDateFormat.getInstance(pattern);
    return gdf;
  }
  
  public static GGDateFormat getDateInstance() {
    GGDateFormat gdf = GGDateFormat.getInstance();
    return gdf;
  }
  
  public static GGDateFormat getDateInstance(Format parser, Format formatter) {
    GGDateFormat gdf = GGDateFormat.getInstance(parser, formatter);
    return gdf;
  }
}

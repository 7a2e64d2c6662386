/*
 * Keeps a date together with its text form so that either one can be given and the other produced.
 * Built from a Date, the text is formatted at once, with the "yyyy-MM-dd HH:mm:ss.SSS" pattern or
 * a given Format. Built from a string, the Date is parsed on the first getDate call, with the
 * given parser or one for the default pattern, and then cached. toString, equals and hashCode use
 * the text alone.
 */
package com.pelvofen.atg.util;

import com.pelvofen.atg.format.DateFormatAdapter;

import java.text.Format;
import java.text.ParseException;
import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;
import org.joda.time.format.DateTimeFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * DateString conversion utility to go from/to java.util.Date
 * You can load the original date string and as well as the date.
 */
public class DateString
{
	private static final Logger logger = LoggerFactory.getLogger(DateString.class);
	private static final String DEFAULT_DATE_FORMAT_PATTERN = "yyyy-MM-dd HH:mm:ss.SSS";
	private static final FastDateFormat DEFAULT_DATE_FORMATTER = FastDateFormat.getInstance(DEFAULT_DATE_FORMAT_PATTERN);
	/**
	 * Only getDate reads this, when the object was built from a string; the Date-based
	 * constructors leave it null because the date is already known.
	 */
	final Format defaultParser;
	
	private static final boolean isLenient = false;
	
	private Date date;
	private final String dateStr;
	final boolean LOG_DATE_PARSING = false;

	public DateString(Date d) { 
		this(d, DEFAULT_DATE_FORMATTER);
	}
	public DateString(Date d, Format customFormat) { 
		this.date = d;
		// The text is fixed here and never recomputed, so later toString and equals results
		// reflect the format chosen at construction.
		this.dateStr = getStringfromDate(d, customFormat);
	    this.defaultParser = null;
	}
  public DateString(String dateStr) {
    this.dateStr = dateStr;
    this.date = null;
    // Wraps a Joda-Time formatter for the default pattern with DateFormatAdapter so that
    // getDateFromString can use it as a java.text.Format.
    this.defaultParser = DateFormatAdapter.getInstance(DateTimeFormat.forPattern(DEFAULT_DATE_FORMAT_PATTERN));
  }
  public DateString(String dateStr, Format parser) {
		this.dateStr = dateStr;
		this.date = null;
		this.defaultParser = parser;
	}

	public DateString(Date d, String sameDateAsString) {
		this.date = d;
		this.dateStr = sameDateAsString;
    this.defaultParser = null;
  }

	private static final String getStringfromDate(Date d, Format formatter)
	{
		String str = formatter.format(d);
		return (str);
	}
	
	private final Format getDefaultParser() {
		return defaultParser;
	}
	
	private final Date getDateFromString(String str) {
		return getDateFromString(str, getDefaultParser());
	}	

	//we may require a version of this method that looks at the String format and infers the format to use..
	private final Date getDateFromString(String str, Format formatter) {
		Date d = null;
		try
		{
			// The cast needs parseObject to return a Date; a ParseException is logged and rethrown
			// as ConfigException, with the original kept as the cause.
			d = (Date) formatter.parseObject(str);
		}
		catch (ParseException e)
		{
			logger.warn("Could not parse timestamp '" + str + "': " + e.getLocalizedMessage());
			throw new ConfigException("Could not parse timestamp '" + str + "': " + e.getLocalizedMessage(), e);
		}
		return (d);
	}

	@Override
	public String toString() {
		assert(dateStr != null);
		return (dateStr);
	}
	
  public String getString() {
    return toString();
  }

	public Date getDate() {
		// After one successful parse, date is non-null, so later calls return the cached value
		// without parsing again.
		if (date == null) {
			date = getDateFromString(dateStr);
		}
		return (date);
	}

	@Override
  public boolean equals(Object obj)
  {
    if ((obj instanceof DateString) == false) return false;
    if (this == obj) return true;

    DateString rhs =  (DateString) obj; 

    // Only the text counts, so the same instant formatted two ways is unequal, and equal text
    // means equal objects even if their Dates differ.
    boolean eq = dateStr.equals(rhs.dateStr);
    return eq;
  }

	@Override
  public int hashCode()
  {
    int hash = 3;
    // Hashes the text alone to stay consistent with equals: 41 * 3 = 123 plus the string's hash,
    // or just 123 when the text is null.
    hash = 41 * hash + (this.dateStr != null ? this.dateStr.hashCode() : 0);
    return hash;
  }
}

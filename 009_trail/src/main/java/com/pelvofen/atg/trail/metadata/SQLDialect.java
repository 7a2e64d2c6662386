package com.pelvofen.atg.trail.metadata;

import java.util.Date;
import java.util.List;

/** 
 * Basic SQL dialect types.
 *
 */
public interface SQLDialect {

	/** Returns a string representation of the given Datetime value, using
	 * the given SQL syntax
	 * @param d The Date to convert to a String
	 * @return A String containing the specified Date that is specific to this
	 *          dialect's implementation
	 */
	public String getDateValue(Date d);

	/** Returns a string representation of the given Number value, using
	 * the given SQL syntax, and constraining the value to the given precision
	 * and scale.
	 * @param n The Number to convert to a String
	 * @param precision The number of digits in the generated value
	 * @param scale The number of fractional digits in the generated value
	 * @return A String containing the specified Number that is specific to this
	 *          dialect's implementation
	 */
	public String getNumberValue(Number n, int precision, int scale);

	/** Returns a string representation of the given String value, using
	 * the given SQL syntax. 
	 * @param s The String to convert to a String
	 * @return A String containing the specified String that is specific to this
	 *          dialect's implementation
	 */
	public String getStringValue(String s);

	/**
	 * Returns a string representation of the null value
	 */
	public String getNullValue();

	/**
	 * Returns a List of String objects containing valid JDBC Driver classes for this Dialect
	 * @return A List of String objects containing valid JDBC Driver classes for this Dialect
	 */
	public List getJdbcDrivers();

	/**
	 * Returns the default JDBC Driver for this Dialect
	 * @return The default JDBC Driver for this Dialect
	 */
	public String getDefaultJdbcDriver();

	/**
	 * Returns an example Connection URL, without password
	 * @return An example Connection URL, without password 
	 */
	public String getExampleConnectionUrl();
	
	/**
	 * Returns the user facing name of this dialect
	 * @return The user facing name of this dialect
	 */
	public String getName();
	
	/**
	 * Returns a descriptive or help text String for this dialect
	 * @return A descriptive or help text String for this dialect
	 */
	public String getDescription();
	
}

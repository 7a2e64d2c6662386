package com.pelvofen.atg.trail.metadata.dialects;

import com.pelvofen.atg.trail.metadata.SQLDialect;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * A default SQLDialect that can be used for any JDBC Provider.
 * <p>
 * The DefaultDialect returns string values directly from the Trail.  Systems utilizing this dialect must understand the differences
 * between that documented string format and their expected data format.
 * <p>
 * Registering a new SQL dateabase dialect only requires implementing the SQLDialect interface, which should be registered
 * with the {@link com.pelvofen.atg.trail.metadata.DialectManager DialectManager}.
 * <p>
 * This default dialect can be retrieved as so:
 * <pre>
 *   DialectManager.getDialect(null);
 * </pre>
 * 
 *
 */
public class DefaultDialect implements SQLDialect {

    /**
     * One formatter is shared by every DefaultDialect instance and subclass. It produces
     * month/day/year with a 24-hour clock and milliseconds.
     */
    private static SimpleDateFormat _sdf = new SimpleDateFormat("MM/dd/yyy HH:mm:ss.SSS");
    /**
     * This single formatter is reconfigured on each getNumberValue call. It uses the root
     * locale, so the decimal separator is always a period, whatever the default locale.
     */
    private static NumberFormat _df = DecimalFormat.getInstance(Locale.ROOT);
    static {
        // Without this the formatter would insert grouping separators, e.g. 1234567 as
        // "1,234,567", which is not a usable SQL number literal.
        _df.setGroupingUsed(false);
    }

    /**
     * Returns a string representation of the given Datetime value.
     * @param d The Date to convert to a String
     * @return A String containing the formatted Date string
     */
    public String getDateValue(Date d) {
        return "'" + _sdf.format(d) + "'";
    }

    /** Returns a string representation of the given Number value. 
     * The generated number will conform to the supplied scale.  
     * @param n The Number to convert to a String
     * @param precision The number of digits of the column; a value with more keeps them all
     * @param scale The number of fractional digits in the generated value
     * @return A String containing the formatted Number string
     */
    public String getNumberValue(Number n, int precision, int scale) {
        // No integer digit is dropped, even beyond precision: a value too large for its column is
        // refused by the database, not stored as another number. With scale 2, 12345.678 formats
        // as "12345.68", the fraction rounded half-even.
        _df.setMaximumIntegerDigits(Integer.MAX_VALUE);
        _df.setMaximumFractionDigits(scale);
        return _df.format(n);
    }

    /**
     * Returns a string representation of the String value, enclosed in single quotes.
     * @param s The String to convert to a String
     * @return A String containing the formatted String string
     */
    public String getStringValue(String s) {
        // A null s becomes the word null inside quotes, not the NULL returned by getNullValue().
        // Each quote inside the value is doubled, so the value stays one literal.
        return "'" + String.valueOf(s).replace("'", "''") + "'";
    }

    /**
     * Returns the String value indicating a NULL value
     * @return The String value indicating a NULL value
     */
    public String getNullValue() {
        return "NULL";
    }

    /**
     * Return a List of drivers that should work with this SQLDialect. The values in the returned List are string values 
     * specifying a full JDBC driver class name that supports this dialect.
     * 
     * @return All possible JDBC drivers for this dialect
     */
    public List getJdbcDrivers() {
        List retList = new ArrayList();
        // The list always holds exactly one entry. A subclass that overrides only
        // getDefaultJdbcDriver() changes this list as well.
        retList.add(getDefaultJdbcDriver());
        return retList;
    }
    /**
     * Return a default JDBC driver that should work with this SQLDialect. The value is the full JDBC driver class name.
     * 
     * @return The default JDBC driver that will work with this dialect
     */
    public String getDefaultJdbcDriver() {        
        return "some.jdbc.SomeDriver";
    }
    /**
     * Return a JDBC connection string that should work with this SQLDialect
     * @return The default JDBC connection string for this dialect
     */
    public String getExampleConnectionUrl() {
        return "jdbc:[db]:[dbdetail]:/[host]:[port]:[db]";
    }

    /**
     * Return the user facing name of this dialect.
     * @return The user facing name of this dialect
     */
    public String getName() {
        return "Default";
    }

    /**
     * Return the associated help text or description for this dialect.
     * @return The associated help text or description for this dialect.
     */
    public String getDescription() {
        return "Use for generic databases";
    }

    public String toString() {
        // Converting a dialect to a string yields its user-facing name.
        return getName();
    }
}

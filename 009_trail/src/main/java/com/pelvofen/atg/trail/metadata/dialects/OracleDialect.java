package com.pelvofen.atg.trail.metadata.dialects;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** Oracle implementation of the {@link com.pelvofen.atg.trail.metadata.SQLDialect} interface.
 * 
 * Returns values in SQL string appropriate for Oracle formats.
 * 
 * This dialect provides an example implementation of a how DialectManager can be extended to support additional systems.
 * 
 *
 */

public class OracleDialect extends DefaultDialect {

    /**
     * Unlike DefaultDialect's shared format, this one is per instance. hh plus a gives a 12-hour
     * clock with an AM/PM marker, and MMM gives the English month abbreviation that Mon reads,
     * whatever the default locale.
     */
    private SimpleDateFormat _osdf = new SimpleDateFormat("dd-MMM-yyyy hh:mm:ss a", Locale.ENGLISH);

    /** Returns a string representation of the given Datetime value, using
     * the Oracle syntax.
     * @param d The Date to convert to a String
     * @return A String containing the specified Date with Oracle SQL syntax
     */
    public String getDateValue(Date d) {
        // The Oracle mask in the second argument must match _osdf's pattern field for field, or
        // TO_DATE will misread the value.
        return "TO_DATE('" + _osdf.format(d) + "', 'dd-Mon-yyyy HH:MI:SS AM')";
    }
    public List getJdbcDrivers() {
        List retList = new ArrayList();
        retList.add(getDefaultJdbcDriver());
        return retList;
    }
    public String getDefaultJdbcDriver() {
        return "oracle.jdbc.OracleDriver";
    }
    public String getExampleConnectionUrl() {
        return "jdbc:oracle:thin:@localhost:1521:oracle";
    }
    public String getName() {
        return "Oracle";
    }
    public String getDescription() {
        return "Use for Oracle databases";
    }
}

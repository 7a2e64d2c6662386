package com.pelvofen.atg.datasource.adapt;

import com.pelvofen.atg.datasource.DsColumn;
import com.pelvofen.atg.datasource.DsColumnValue;
import com.pelvofen.atg.datasource.DsConfiguration;
import com.pelvofen.atg.datasource.meta.ColumnMetaData;
import com.pelvofen.atg.datasource.meta.DsType;
import com.pelvofen.atg.format.GGDateFormat;
import com.pelvofen.atg.util.DateString;

import java.math.BigDecimal;
import java.sql.Types;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link com.pelvofen.atg.datasource.DsColumn} wrapper which combines a column
 * with its {@link com.pelvofen.atg.datasource.meta.ColumnMetaData} and, optionally,
 * a {@link com.pelvofen.atg.datasource.DsConfiguration} specifying date formatting.
 * Column values can also be retrieved as Java objects based on the column data type.
 */
public class Col
    implements DsColumn, DsAdapter<DsColumn>
{
    private static final Logger logger = LoggerFactory.getLogger(Col.class);

    /**
     * Log levels are read once at class load, so changing the logger level at runtime does not
     * change Col's trace or debug output.
     */
    private static final boolean isTraceEnabled = logger.isTraceEnabled();
    private static final boolean isDebugEnabled = logger.isDebugEnabled();

    private final DsColumn col;
    private final ColumnMetaData meta;
    private final DsConfiguration conf;

    // User-defined date formatting
    private final GGDateFormat dateFormatter;

    private Object afterObject = null;
    private Object beforeObject = null;

    /**
     * Create a column wrapper without a formatter specified to format date values.
     * See {@link #Col(com.pelvofen.atg.datasource.DsColumn, com.pelvofen.atg.datasource.meta.ColumnMetaData, com.pelvofen.atg.datasource.DsConfiguration)}.
     */
    private Col(final DsColumn c, final ColumnMetaData m)
    {
        this(c, m, null);
    }

    /**
     * Create a column wrapper, which allows users to get column values in a
     * formatted manner.  If no formatter is desired, simply set <code>conf</code>
     * to <code>null</code>; the column wrapper only provides formatting for date values.
     *
     * @param c column with values
     * @param m metadata column description
     * @param conf user configuration which specifies date formatting
     */
    public Col(final DsColumn c, final ColumnMetaData m, final DsConfiguration conf)
    {
        this.col = c;
        this.meta = m;
        this.conf = conf;
        // Dates are reformatted only when conf is non-null and asks for formatted date columns.
        // Otherwise values pass through unchanged.
        this.dateFormatter =
            conf != null && conf.useFormattedDateColumn() ? conf.getDateFormatter() : null;
        if (isTraceEnabled)
        {
            logger.trace("Create Col(" + c + ", " + m + "date=" +
                    m.getDataType().isDateTime() + "), using date formatter=" + this.dateFormatter);
        }
    }

    private boolean isColumnDate()
    {
        boolean isDate = this.meta.getDataType().isDateTime();
        if (isDate && isTraceEnabled)
        {
            logger.trace("Col is date?  " + isDate + ":  " + this.col);
        }
        return isDate;
    }

    /**
     *
     * @see DsColumn#getValue
     */
    public String getValue()
    {
        // getValue and hasValue refer to the after image.
        return this.getAfterValue();
    }

    /**
     * @see DsColumn#getBase64()
     */
    public String getBase64()
    {
        return getAfter().getBase64();
    }

    public DsColumn getBefore()
    {
        return col.getBefore();
    }

    public boolean isBeforeNull()
    {
        // An absent before image counts as not null; isNull treats the after image the same way.
        return col.getBefore() != null ? col.getBefore().isValueNull() : false;
    }

    /**
     * This represents the NULL value on the after-image.
     *
     * @see com.pelvofen.atg.datasource.DsColumn#isValueNull()
     */
    public boolean isNull()
    {
        return col.getAfter() != null ? col.getAfter().isValueNull() : false;
    }

    public boolean isMissing()
    {
        return this.col.isMissing();
    }

    /**
     * @see DsColumn#hasValue()
     */
    public boolean hasValue()
    {
        return this.hasAfterValue();
    }

    public ColumnMetaData getMeta()
    {
        return this.meta;
    }

    public String getName()
    {
        return this.meta.getColumnName();
    }

    public int getIndex()
    {
        return this.meta.getIndex();
    }

    public String getOriginalName()
    {
        return this.meta.getOriginalColumnName();
    }

    public DsType getDataType()
    {
        return this.meta.getDataType();
    }

    //
    // Datasource implementation methods
    //

    /**
     * {@inheritDoc}
     */
    public String getBeforeValue()
    {
        if (isTraceEnabled)
        {
            logger.trace("getBeforeValue(): this={" + this + "}, col.toString={" + this.col.toString() +
                "}, col.getBeforeValue()={" + col.getBeforeValue() + "}");
        }
        final String s;
        // The formatter is checked first, so no metadata lookup happens when formatting is off.
        // Absent and SQL NULL values are passed through unchanged rather than parsed.
        if (this.dateFormatter != null
                && col.hasBeforeValue() && !col.getBefore().isValueNull()
                && isColumnDate())
        {
            String tmp = col.getBeforeValue();
            s = dateFormatter.parseAndFormat(tmp);

            if (isTraceEnabled)
            {
                logger.trace("getBeforeValue(): reformat String to Date, formatter=(" + this.dateFormatter + "): [" +
                    tmp + "] => [" + s + "]");
            }
        }
        else
        {
            // Use the before value unchanged.
            s = col.getBeforeValue();
        }
        return s;
    }

    /**
     * {@inheritDoc}
     */
    public String getAfterValue()
    {
        if (isTraceEnabled)
        {
            logger.trace("getAfterValue(): this={" + this + "}, col.toString={" + this.col.toString() +
                "}, col.getAfterValue()={" + col.getAfterValue() + "}");
        }
        final String s;
        if (this.dateFormatter != null
                && col.hasAfterValue() && !col.getAfter().isValueNull()
                && isColumnDate())
        {
            String tmp = col.getAfterValue();
            s = dateFormatter.parseAndFormat(tmp);

            if (isTraceEnabled)
            {
                logger.trace("getAfterValue(): reformat String to Date, formatter=(" + this.dateFormatter + "): [" +
                    tmp + "] => [" + s + "]");
            }
        }
        else
        {
            // Use the after value unchanged.
            s = col.getAfterValue();
        }
        return s;
    }

    public DsColumn getAfter()
    {
        return col.getAfter();
    }

    public boolean isValueNull()
    {
        return col.isValueNull();
    }

    /**
     * {@inheritDoc}
     */
    public boolean hasBinaryValue()
    {
        return this.col.hasBinaryValue();
    }

    /**
     * Gets the binary representation of the column value if
     * the value has a binary representation.
     */
    public byte[] getBinary()
    {
        return this.col.getBinary();
    }

    public BeforeAfter getBeforeOrAfter()
    {
        return col.getBeforeOrAfter();
    }

    public boolean hasAfterValue()
    {
        return col.hasAfterValue();
    }

    public boolean hasBeforeValue()
    {
        return col.hasBeforeValue();
    }

    public boolean hasBefore()
    {
        // hasBefore and hasAfter report whether a value is present, the same as hasBeforeValue and
        // hasAfterValue.
        return col.hasBeforeValue();
    }

    public boolean hasAfter()
    {
        return col.hasAfterValue();
    }

    public void add(DsColumn c)
    {
        // A Col wraps one column; child changes and getChild are not supported.
        throw new UnsupportedOperationException("'add' column not supported.");
    }

    public void remove(DsColumn c)
    {
        throw new UnsupportedOperationException("'remove' column not supported.");
    }

    public DsColumn getChild(BeforeAfter beforeOrAfter)
    {
        throw new UnsupportedOperationException("Can not 'getChild' on column value, use getBefore() or getAfter().");
    }

    public String toString()
    {
        return col.toString();
    }

    public boolean equals(Object o)
    {
        if (o == this)
        {
            return true;
        }
        if (!(o instanceof Col))
        {
            return false;
        }
        DsColumn otherCol = ((Col) o).col;
        return col.equals(otherCol);
    }

    public int hashCode()
    {
        return col.hashCode();
    }

    public DsColumn getData()
    {
        return this.col;
    }

    /**
     * @see DsColumn#isChanged()
     */
    public boolean isChanged()
    {
        return this.col.isChanged();
    }

    /**
     * Returns the after-value as a Java object, based on the column
     * metadata data type.  The result is cached.
     */
    public Object getAfterObject()
    {
        // Only a non-null result is cached. A SQL NULL or missing value throws from
        // getObjectAsType again on every call.
        if (afterObject != null)
        {
            return afterObject;
        }

        afterObject = DsType.getObject(this.col.getAfterValue(), meta.getDataType());
        // Converts the raw after value, so the date formatter used by getAfterValue does not apply
        // here.
        afterObject = getObjectAsType((DsColumnValue) this.col.getAfter(), meta);
        if (isTraceEnabled)
        {
            logger.trace("get after value as data type: " + this.getDataType() + " => " + afterObject.getClass() +
                ": " + afterObject);
        }
        return afterObject;
    }

    /**
     * Returns the before-value as a Java object, based on the column
     * metadata data type.  The result is cached.
     */
    public Object getBeforeObject()
    {
        if (beforeObject != null)
        {
            return beforeObject;
        }

        // The before image must be a DsColumnValue, or the cast throws ClassCastException.
        beforeObject = getObjectAsType((DsColumnValue) this.col.getBefore(), meta);
        if (isTraceEnabled)
        {
            logger.trace("get before value as data type: " + this.getDataType() + " => " + beforeObject.getClass() +
                ": " + beforeObject);
        }
        return beforeObject;
    }

    /**
     * Returns a {@link com.pelvofen.atg.datasource.DsColumnValue} as a Java object, based on the
     * JDBC type of the column metadata.  Throws UnsupportedOperationException if the value
     * is SQL NULL or missing.
     */
    private static Object getObjectAsType(final DsColumnValue col, final ColumnMetaData meta)
    {
        boolean useStringValues = false;
        String cName = meta.getColumnName();

        // SQL NULL is checked before MISSING, so a value that is both reports SQL NULL.
        if (col.isValueNull())
        {
            throw new UnsupportedOperationException("Column value is set to SQL NULL");
        }

        if (col.isMissing())
        {
            throw new UnsupportedOperationException("Column value is MISSING");
        }

        if (isTraceEnabled)
        {
            logger.debug("Parse column data: colName=" + cName + "(" +
                "type=" + meta.getDataType() + "): " + col);
        }

        Object ret;
        switch (meta.getDataType().getJDBCType())
        {
            case Types.BIT:
            case Types.TINYINT:
            case Types.INTEGER:
            case Types.SMALLINT:
                // Parsed as Integer, so non-numeric text throws NumberFormatException. A BIT value
                // "1" becomes Integer 1, not Boolean.
                ret = new Integer(col.getValue());
                break;

            case Types.NULL:
                if (logger.isInfoEnabled())
                {
                    logger.warn("using NULL value in column, colName=" + cName + ", col=" + col + ", meta=" + meta);
                }
                ret = col.getValue();
                break;

            case Types.CHAR:
            case Types.VARCHAR:
                ret = col.getValue();
                break;

            case Types.NUMERIC:
            case Types.DECIMAL:
                // Converted to BigDecimal, so every significant digit is kept.
                ret = new BigDecimal(col.getValue());
                break;

            case Types.FLOAT:
            case Types.REAL:
            case Types.DOUBLE:
                ret = new Double(col.getValue());
                break;

            case Types.BOOLEAN:
                // Only "true", ignoring case, gives true; "1" or "Y" give false.
                ret = Boolean.valueOf(col.getValue());
                break;

            // DATE and TIME convert the same way as TIMESTAMP. The braces only scope ds and d,
            // which the TIMESTAMP case declares again.
            case Types.DATE:
            case Types.TIME:
            {
                DateString ds = new DateString(col.getValue());
                Date d = ds.getDate();
                ret = d;
                break;
            }

            case Types.TIMESTAMP:
                DateString ds = new DateString(col.getValue());
                Date d = ds.getDate();
                ret = d;
                break;

            // Every other JDBC type, such as BIGINT or BINARY, is returned as the string value.
            default:
                if (isDebugEnabled)
                {
                    logger.debug("getting value as generic string value for data type: colName=[" + cName + "], meta=[" + meta + "], col=[" + col + "]");
                }
                ret = col.getValue();
                break;
        }

        return ret;
    }
}

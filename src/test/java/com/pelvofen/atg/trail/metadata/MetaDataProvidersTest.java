/*
 * Checks that two metadata providers, one reading a source-defs file and one reading an H2
 * in-memory database built from a SQL script, report the PETSTORE tables and the ORDERS columns
 * through MetaDataStorage. It also checks that the source-defs SQL dialect writes string, number
 * and date literals the same way under a German default locale.
 */
package com.pelvofen.atg.trail.metadata;

import static org.junit.Assert.*;

import com.pelvofen.atg.trail.metadata.providers.JDBCMetaDataProvider;
import com.pelvofen.atg.trail.metadata.providers.SourceDefsMetaDataProvider;
import com.pelvofen.atg.trail.tao.MetaDataImage;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

import org.junit.Test;

/** Tables and columns of the test source defs and of an H2 database, through MetaDataStorage. */
public class MetaDataProvidersTest {
    /**
     * The INIT script builds the schema when H2 opens the in-memory database; the script path is
     * relative to the working directory.
     */
    static final String H2_URL = "jdbc:h2:mem:petstore;INIT=RUNSCRIPT FROM 'src/test/resources/trail/petstore.sql'";

    @Test
    public void sourceDefsGiveTablesAndColumns() {
        SourceDefsMetaDataProvider p = new SourceDefsMetaDataProvider("src/test/resources/trail/dirdef/trail.def");
        assertEquals(Arrays.asList("PETSTORE"), p.getContainers());
        assertEquals(Arrays.asList("ITEMS", "ORDERS"), p.getItems("PETSTORE"));
        // retrieve fills an image named only by schema and table with its columns from the
        // provider.
        MetaDataImage orders = new MetaDataStorage(p).retrieve(new MetaDataImage("PETSTORE.ORDERS"));
        assertEquals(3, orders.getColumns().size());
        assertEquals("ID", orders.getColumn(0).getName());
        assertTrue(orders.getColumn(0).isPk());
        assertEquals("VARCHAR", orders.getColumn("CUSTOMER").getSQLTypeName());
        assertEquals(2, orders.getColumn("AMOUNT").getFraction());
        assertFalse(orders.getColumn("AMOUNT").isPk());
    }

    /** The dialect's literals, made while the default locale writes decimal commas and German months. */
    @Test
    public void dialectWritesLiteralsTheDatabaseReads() {
        Locale locale = Locale.getDefault();
        // A German locale would write a decimal comma and German month names, so the expected
        // literals prove the dialect does not use the default locale.
        Locale.setDefault(Locale.GERMANY);
        try {
            SQLDialect d = new SourceDefsMetaDataProvider("src/test/resources/trail/dirdef/trail.def").getSQLDialect();
            assertEquals("'O''Brien'", d.getStringValue("O'Brien"));
            // The fraction is rounded to two places: .678 becomes .68.
            assertEquals("12345.68", d.getNumberValue(new BigDecimal("12345.678"), 3, 2));
            // 13:05 is written on the 12-hour clock as 01:05 PM, matching the HH:MI AM mask in the
            // same literal.
            assertEquals("TO_DATE('17-Dec-2026 01:05:00 PM', 'dd-Mon-yyyy HH:MI:SS AM')",
                    d.getDateValue(new GregorianCalendar(2026, Calendar.DECEMBER, 17, 13, 5).getTime()));
        } finally {
            // Restores the JVM-wide default locale even when an assertion fails.
            Locale.setDefault(locale);
        }
    }

    @Test
    public void jdbcGivesTablesAndColumns() {
        JDBCMetaDataProvider p = new JDBCMetaDataProvider("org.h2.Driver", H2_URL, "sa", "");
        // containsAll, because the schema may list more than these two tables.
        assertTrue(p.getItems("PETSTORE").containsAll(Arrays.asList("ORDERS", "ITEMS")));
        MetaDataStorage store = new MetaDataStorage(p);
        MetaDataImage orders = store.retrieve(new MetaDataImage("PETSTORE.ORDERS"));
        assertEquals(Arrays.asList("ID", "CUSTOMER", "AMOUNT"),
                Arrays.asList(orders.getColumn(0).getName(), orders.getColumn(1).getName(), orders.getColumn(2).getName()));
        assertTrue(orders.getColumn("ID").isPk());
        assertEquals("DECIMAL", orders.getColumn("AMOUNT").getSQLTypeName());
        assertEquals(2, orders.getColumn("AMOUNT").getFraction());
        MetaDataImage items = store.retrieve(new MetaDataImage("PETSTORE.ITEMS"));
        assertTrue(items.getColumn("NAME").isUnique());
        assertFalse(items.getColumn("QTY").isUnique());
        // Both images retrieved through this store are kept in it.
        assertEquals(2, store.getImages().size());
    }

    @Test
    public void jdbcMainListsSchemaTables() {
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // Captures stdout and restores it in finally, so a failing main does not leave output
        // redirected.
        System.setOut(new PrintStream(buf, true));
        try {
            JDBCMetaDataProvider.main(new String[] {"org.h2.Driver", H2_URL, "sa", ""});
        } finally {
            System.setOut(out);
        }
        assertTrue(buf.toString(), buf.toString().contains("Container: PETSTORE\n  Item: ITEMS\n  Item: ORDERS\n"));
    }
}

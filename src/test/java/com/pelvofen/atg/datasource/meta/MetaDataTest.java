package com.pelvofen.atg.datasource.meta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.TreeSet;

import org.junit.Test;

/** Table names and table metadata, as the data sources key and look them up. */
public class MetaDataTest {

    @Test
    public void tableNamesParseQualifiersAndCompareIgnoringCase() {
        TableName full = new TableName("cat.Sales.Orders");
        assertEquals("CAT", full.getCatalogName());
        assertEquals("SALES", full.getSchemaName());
        assertEquals("ORDERS", full.getShortName());
        assertEquals("Orders", full.getOriginalShortName());
        assertEquals("cat.Sales.Orders", full.getOriginalName());

        TableName plain = new TableName("orders");
        assertFalse(plain.hasSchemaName());
        assertEquals("", plain.getSchemaName());
        assertEquals(new TableName("SALES.ORDERS"), new TableName("sales.orders"));
        assertFalse(plain.equals(null));

        TreeSet<TableName> set = new TreeSet<>(Arrays.asList(
                new TableName("b.x"), new TableName("a.y"), new TableName("A.Y")));
        assertEquals(2, set.size());
        assertEquals("A.Y", set.first().getFullName());
    }

    @Test
    public void tableMetaDataFindsColumnsByIndexAndNameAndKeys() {
        ArrayList<ColumnMetaData> cols = new ArrayList<>();
        cols.add(new ColumnMetaData("ID", 0, true));
        cols.add(new ColumnMetaData("Name", 1, false));
        cols.add(new ColumnMetaData("Price", 2, false));
        TableMetaData t = new TableMetaData(new TableName("shop.item"), cols);

        assertEquals(3, t.getNumColumns());
        assertEquals("PRICE", t.getColumnName(2));
        assertEquals(1, t.getColumnMetaData(new ColumnName("name")).getIndex());
        assertNull(t.getColumnMetaData(new ColumnName("missing")));
        assertEquals(1, t.getNumKeyColumns());
        assertEquals("ID", t.getKeyColumns().get(0).getColumnName());
        assertTrue(t.equals(new TableMetaData(new TableName("SHOP.ITEM"), cols)));
    }
}

package com.pelvofen.atg.datasource.handler;

import static org.junit.Assert.assertEquals;

import com.pelvofen.atg.datasource.testutil.SampleData;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Table and change filters on a file handler pass and drop the operations they should.
 */
public class FilterTest {

    private static final String PKG = "com.pelvofen.atg.datasource.filter.";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Runs the data through a csv file handler with the settings; returns "type,table" per line. */
    private List<String> passed(SampleData data, String... settings) throws Exception {
        File out = new File(tmp.getRoot(), "out.csv");
        List<String> kv = new ArrayList<String>(Arrays.asList("gg.handlerlist=out", "gg.handler.out.type=file",
                "gg.handler.out.format=csv", "gg.handler.out.file=" + out));
        for (String s : settings) {
            kv.add("gg.handler.out." + s);
        }
        HandlerRun.run(HandlerRun.props(kv.toArray(new String[0])), data);
        List<String> ops = new ArrayList<String>();
        for (String line : FileUtils.readLines(out, StandardCharsets.UTF_8)) {
            ops.add(line.substring(0, line.indexOf(',', 2)));
        }
        return ops;
    }

    /** One transaction of inserts then updates over the four petstore tables. */
    private static SampleData petstore() {
        SampleData d = new SampleData();
        d.setNumOperations(8);
        return d;
    }

    @Test
    public void tableFiltersMatchShortAndFullNames() throws Exception {
        assertEquals(Arrays.asList("I,PETSTORE.CATEGORY", "I,PETSTORE.ORDERS", "U,PETSTORE.CATEGORY", "U,PETSTORE.ORDERS"),
                passed(petstore(), "filter=" + PKG + "TableFilter", "filter.include=CATEGORY,PETSTORE.ORDERS"));
        assertEquals(Arrays.asList("I,PETSTORE.CATEGORY", "I,PETSTORE.ORDERS", "I,PETSTORE.PRODUCT",
                "U,PETSTORE.CATEGORY", "U,PETSTORE.ORDERS", "U,PETSTORE.PRODUCT"),
                passed(petstore(), "filter=" + PKG + "TableFilter", "filter.exclude=PETSTORE.ITEM"));
        assertEquals(Arrays.asList("I,PETSTORE.PRODUCT", "U,PETSTORE.PRODUCT"),
                passed(petstore(), "includeTables=PRODUCT"));
        assertEquals(Arrays.asList("I,PETSTORE.ORDERS", "I,PETSTORE.PRODUCT", "U,PETSTORE.ORDERS", "U,PETSTORE.PRODUCT"),
                passed(petstore(), "excludeTables=PETSTORE.CATEGORY,ITEM"));
    }

    @Test
    public void tableFiltersTakeTheTransactionModeSetAfterThem() throws Exception {
        SampleData data = new SampleData();
        data.setNumTransactions(4);
        data.setNumOperations(1);
        assertEquals(Arrays.asList("I,PETSTORE.ITEM"), passed(data, "mode=tx", "includeTables=ITEM"));
    }

    @Test
    public void changeFiltersDropRepeatedChangesOnATable() throws Exception {
        // CATEGORY alone, so its insert, update, delete, insert, update, delete follow each other
        String defs = IOUtils.toString(getClass().getResourceAsStream(
                "/com/pelvofen/atg/datasource/testutil/petstore.def"), StandardCharsets.UTF_8);
        File file = new File(tmp.getRoot(), "category.def");
        FileUtils.writeStringToFile(file, defs.substring(0, defs.indexOf("End of definition") + 17), StandardCharsets.UTF_8);
        SampleData data = new SampleData(file.getPath());
        data.setNumOperations(6);

        // each operation's NAME differs from the one before it; the delete has no after image
        assertEquals(Arrays.asList("I,PETSTORE.CATEGORY", "U,PETSTORE.CATEGORY", "D,PETSTORE.CATEGORY",
                "I,PETSTORE.CATEGORY", "U,PETSTORE.CATEGORY", "D,PETSTORE.CATEGORY"),
                passed(data, "filter=" + PKG + "ChangeFilter", "filter.compare=PETSTORE.CATEGORY(NAME)"));
        // each update keeps the CATID of the insert just before it
        assertEquals(Arrays.asList("I,PETSTORE.CATEGORY", "D,PETSTORE.CATEGORY", "I,PETSTORE.CATEGORY", "D,PETSTORE.CATEGORY"),
                passed(data, "filter=" + PKG + "ChangeFilter", "filter.compare=PETSTORE.CATEGORY(CATID)"));
        // an update right after an insert is dropped
        assertEquals(Arrays.asList("I,PETSTORE.CATEGORY", "D,PETSTORE.CATEGORY", "I,PETSTORE.CATEGORY", "D,PETSTORE.CATEGORY"),
                passed(data, "filter=" + PKG + "ChangeColumnFilter"));
    }
}

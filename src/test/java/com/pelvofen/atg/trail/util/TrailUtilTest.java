/*
 * Reads the test trail record by record and transaction by transaction, checking the begin and end
 * flags, the before and after images, and the error raised at the end of the trail. Each test
 * opens its own stream, so both start at the first record.
 */
package com.pelvofen.atg.trail.util;

import static org.junit.Assert.*;

import com.pelvofen.atg.trail.exceptions.GGException;
import com.pelvofen.atg.trail.io.TrailInputStream;
import com.pelvofen.atg.trail.tao.DataImage;
import com.pelvofen.atg.trail.tao.DataOperation;

import java.io.File;

import org.junit.Test;

/** Record parsing rules on the test trail: two transactions of 3 and 2 operations. */
public class TrailUtilTest {
    /**
     * The stream is opened on this file's folder with the "tr" file prefix.
     */
    static final File TRAIL = new File("src/test/resources/trail/dirdat/tr000000");

    private static String value(DataImage img, int col) {
        // Decodes the column bytes with the platform default charset.
        return new String(img.getColumn(col).getBytes());
    }

    @Test
    public void readsImagesAndTransactionIndicators() throws Exception {
        TrailInputStream in = new TrailInputStream(TRAIL.getParent(), "tr");
        // Records one and four begin a transaction and records three and five end one, giving
        // transactions of three and two records.
        boolean[] begins = {true, false, false, true, false};
        boolean[] ends = {false, false, true, false, true};
        DataOperation[] ops = new DataOperation[5];
        for (int i = 0; i < 5; i++) {
            ops[i] = (DataOperation) TrailUtil.readRecord(in);
            assertEquals("begins " + i, begins[i], ops[i].beginsTransaction());
            assertEquals("ends " + i, ends[i], ops[i].endsTransaction());
        }
        // The first record has only an after image and the fourth only a before image.
        assertNull(ops[0].getBeforeImage());
        assertEquals("alice", value(ops[0].getAfterImage(), 1));
        assertEquals("PETSTORE.ITEMS", ops[1].getMetaData().getUnparsedTablePath());
        // the update's before-image chunk and after-image chunk make one record
        assertEquals(181, ops[2].getStartPosition());
        assertEquals("10.50", value(ops[2].getBeforeImage(), 2));
        assertEquals("12.00", value(ops[2].getAfterImage(), 2));
        // The update's after image has no column 1.
        assertNull(ops[2].getAfterImage().getColumn(1));
        assertNull(ops[3].getAfterImage());
        assertEquals("dog food", value(ops[3].getBeforeImage(), 2));
        try {
            // A sixth read finds no record and throws a GGException of type END_OF_TRAIL.
            TrailUtil.readRecord(in);
            fail("read past the end");
        } catch (GGException e) {
            assertEquals(GGException.END_OF_TRAIL, e.getType());
        }
    }

    @Test
    public void readTransactionStopsAtTheRecordThatEndsIt() throws Exception {
        TrailInputStream in = new TrailInputStream(TRAIL.getParent(), "tr");
        // Each call reads records up to the one that ends a transaction, so the two calls return
        // three and two records.
        assertEquals(3, TrailUtil.readTransaction(in).getRecords().size());
        assertEquals(2, TrailUtil.readTransaction(in).getRecords().size());
    }
}

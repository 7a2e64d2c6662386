/*
 * Builds a user-exit data source from plain properties with two cache handlers: c1 of type
 * coherence, whose update plug is Recorder, and c2 named by the CacheUpdateHandler class. It then
 * runs nine sample operations through the source and checks that each listener counted one
 * transaction with nine operations. Finally it checks that Recorder saw all nine in order, ending
 * with the delete.
 */
package com.pelvofen.atg.coh.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelvofen.atg.cache.handler.CacheUpdate;
import com.pelvofen.atg.cache.handler.CacheUpdateHandler;
import com.pelvofen.atg.datasource.DataSourceConfig;
import com.pelvofen.atg.datasource.DataSourceListener;
import com.pelvofen.atg.datasource.UserExitDataSource;
import com.pelvofen.atg.datasource.adapt.Op;
import com.pelvofen.atg.datasource.adapt.Tx;
import com.pelvofen.atg.datasource.factory.UserExitDataSourceFactory;
import com.pelvofen.atg.datasource.testutil.SampleData;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.Test;

public class CacheHandlersTest {

    /** The plug a user sets on the coherence handler; records what reaches it. */
    public static class Recorder implements CacheUpdate {
        /**
         * Static and never cleared, so the counts asserted below hold only while this test is the
         * only code adding to it in the JVM.
         */
        static final List<String> seen = new ArrayList<String>();

        public void update(Tx currentTx, Op currentOp) {
            seen.add(currentOp.getOpType() + " " + currentOp.getTableName());
        }
    }

    @Test
    public void handlersHandEachSampleOperationToTheirCacheUpdate() {
        Properties p = new Properties();
        p.setProperty("gg.handlerlist", "c1,c2");
        p.setProperty("gg.handler.c1.type", "coherence");
        p.setProperty("gg.handler.c1.update", Recorder.class.getName());
        p.setProperty("gg.handler.c2.type", CacheUpdateHandler.class.getName());
        // Mode none keeps the factory off the user-exit checkpoint manager, which
        // DataSourceRulesTest shows is chosen when no mode is set.
        p.setProperty("gg.checkpoint.mode", "none");
        p.setProperty("gg.tokenstore", "none");
        UserExitDataSourceFactory factory = new UserExitDataSourceFactory(new DataSourceConfig(p));
        UserExitDataSource ds = (UserExitDataSource) factory.getDataSource();
        // four petstore tables: 4 inserts, 4 updates, then the delete of the first table's row
        SampleData data = new SampleData();
        data.setNumOperations(9);
        data.processSampleTransactions(ds);
        for (DataSourceListener l : ds.getDataSourceListeners()) {
            // All nine operations arrive as one transaction, and every registered listener must
            // report those same totals.
            assertTrue(l.reportStatus(), l.reportStatus().endsWith("transactions=1, operations=9"));
        }
        factory.shutdown();

        assertEquals(9, Recorder.seen.size());
        // Index 8 is the ninth operation: after four inserts and four updates comes the delete on
        // the first table, CATEGORY.
        assertEquals("DELETE PETSTORE.CATEGORY", Recorder.seen.get(8));
    }
}

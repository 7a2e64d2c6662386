package com.pelvofen.atg.coh.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pelvofen.atg.cache.handler.CacheUpdateHandler;
import com.pelvofen.atg.datasource.DataSourceConfig;
import com.pelvofen.atg.datasource.DataSourceListener;
import com.pelvofen.atg.datasource.UserExitDataSource;
import com.pelvofen.atg.datasource.factory.UserExitDataSourceFactory;
import com.pelvofen.atg.datasource.testutil.SampleData;
import com.tangosol.net.CacheFactory;

import java.util.Map;
import java.util.Properties;

import org.junit.Test;

public class CacheHandlersTest {

    @Test
    public void handlersPutEachSampleOperationIntoTheCache() {
        Properties p = new Properties();
        p.setProperty("gg.handlerlist", "c1,c2");
        p.setProperty("gg.handler.c1.type", "coherence");
        p.setProperty("gg.handler.c1.update", NamedCacheUpdate.class.getName());
        p.setProperty("gg.handler.c2.type", CacheUpdateHandler.class.getName());
        p.setProperty("gg.handler.c2.update", NamedCacheUpdate.class.getName());
        p.setProperty("gg.checkpoint.mode", "none");
        p.setProperty("gg.tokenstore", "none");
        UserExitDataSourceFactory factory = new UserExitDataSourceFactory(new DataSourceConfig(p));
        UserExitDataSource ds = (UserExitDataSource) factory.getDataSource();
        // four petstore tables: 4 inserts, 4 updates, then the delete of the first table's row
        SampleData data = new SampleData();
        data.setNumOperations(9);
        data.processSampleTransactions(ds);
        for (DataSourceListener l : ds.getDataSourceListeners()) {
            assertTrue(l.reportStatus(), l.reportStatus().endsWith("transactions=1, operations=9"));
        }
        factory.shutdown();

        // keyed by the key column value; the update raised the inserted price 1001 to 1002
        assertNull(CacheFactory.getCache("PETSTORE.CATEGORY").get("CATID-0"));
        Map<?, ?> item = (Map<?, ?>) CacheFactory.getCache("PETSTORE.ITEM").get("ITEMID-1");
        assertEquals("1002", item.get("LISTPRICE"));
    }
}

/*
 * Checks how DataSourceConfig settings steer the user-exit data source: which checkpoint manager
 * and metadata source a config yields, and how the broken-trail option handles a second begin that
 * arrives before any end. It also checks that the retry policy matches an exception by its root
 * cause. config builds each DataSourceConfig from key=value strings with the token store off.
 * factory creates a factory and shuts it down only so its metadata can be inspected. brokenTrail
 * runs three operations through an XML file handler and counts the operations written.
 */
package com.pelvofen.atg.datasource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.pelvofen.atg.datasource.factory.UserExitDataSourceFactory;
import com.pelvofen.atg.datasource.meta.ColumnMetaData;
import com.pelvofen.atg.datasource.meta.DefgenDataSourceMetaData;
import com.pelvofen.atg.datasource.meta.DsMetaData;
import com.pelvofen.atg.datasource.meta.UserExitDataSourceMetaData;
import com.pelvofen.atg.userexit.callback.UserExitConfig;
import com.pelvofen.atg.util.retry.RetryPolicy;

import java.io.File;
import java.net.ConnectException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The rules the user-exit data source runs by: checkpoint mode, metadata source, broken trails, stats. */
public class DataSourceRulesTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static DataSourceConfig config(String... keyValues) {
        Properties p = new Properties();
        p.setProperty("gg.tokenstore", "none");
        for (String kv : keyValues) {
            // Splits at the first '=', so a value may hold further '=' characters; an argument
            // without '=' makes indexOf return -1 and substring throw.
            p.setProperty(kv.substring(0, kv.indexOf('=')), kv.substring(kv.indexOf('=') + 1));
        }
        return new DataSourceConfig(p);
    }

    @Test
    public void checkpointModeSelectsTheCheckpointManager() {
        // With no mode set the user-exit manager is used, while "java" or the DefaultGGConfig
        // class name both give DefaultGGConfig.
        assertTrue(config().getGGConfigMgr() instanceof UserExitConfig);
        assertTrue(config("gg.checkpoint.mode=java").getGGConfigMgr() instanceof DefaultGGConfig);
        assertTrue(config("gg.checkpoint.mode=" + DefaultGGConfig.class.getName()).getGGConfigMgr() instanceof DefaultGGConfig);
        // gg.checkpoint.disable overrides mode java with a manager of neither kind, whose
        // setCheckpoint returns 0 here.
        GGConfig none = config("gg.checkpoint.mode=java", "gg.checkpoint.disable=true").getGGConfigMgr();
        assertTrue(!(none instanceof DefaultGGConfig) && !(none instanceof UserExitConfig));
        assertEquals(0, none.setCheckpoint(1, 2, false));
    }

    @Test
    public void metadataSourceSelectsTheMetadata() throws Exception {
        File defs = tmp.newFile("t.def");
        // A one-table definitions file for S.T with a single column ID, read by the factory
        // because gg.metadata.source is sourcedefs.
        FileUtils.writeStringToFile(defs, "Definition for table S.T\nRecord length: 10\nSyskey: 0\nColumns: 1\n"
                + "ID 134 10 0 0 0 0 0 8 8 0 0 0 0 0 1 0 1 0\nEnd of definition\n", StandardCharsets.UTF_8);
        DsMetaData fromDefs = factory(config("gg.checkpoint.mode=none", "gg.metadata.source=sourcedefs",
                "gg.sourcedefs=" + defs.getAbsolutePath())).getMetaData();
        assertTrue(fromDefs instanceof DefgenDataSourceMetaData);
        assertEquals("S.T", fromDefs.getTableName(0).getFullName());
        // Without gg.metadata.source the metadata comes from the user exit itself; an unknown
        // source name fails only once getMetaDataSource is called.
        assertTrue(factory(config("gg.checkpoint.mode=none")).getMetaData() instanceof UserExitDataSourceMetaData);
        assertThrows(IllegalArgumentException.class, () -> config("gg.metadata.source=cloud").getMetaDataSource());
    }

    private static UserExitDataSourceFactory factory(DataSourceConfig c) {
        UserExitDataSourceFactory f = new UserExitDataSourceFactory(c);
        // Shut down right after construction; the metadata is read afterwards, so these checks
        // rely on it still being available after shutdown.
        f.shutdown();
        return f;
    }

    /** Sends begin, begin, end operations, as a trail with a missing file does, and counts the operations written. */
    private int brokenTrail(String option) throws Exception {
        File out = new File(tmp.getRoot(), option + ".xml");
        UserExitDataSourceFactory f = new UserExitDataSourceFactory(config("gg.checkpoint.mode=none",
                "gg.brokentrail=" + option, "gg.handlerlist=f", "gg.handler.f.type=file",
                "gg.handler.f.format=xml", "gg.handler.f.mode=tx", "gg.handler.f.file=" + out.getAbsolutePath()));
        try {
            UserExitDataSource ds = (UserExitDataSource) f.getDataSource();
            ArrayList<ColumnMetaData> cols = new ArrayList<>();
            cols.add(new ColumnMetaData("ID", 0, true));
            ds.newTableMetaData("S.T", false, cols);
            for (int i = 0; i < 3; i++) {
                ds.createColumnValue(0, "ID", "" + i, null, null, null, true, false, 0, 1);
                // Op type 5 is an insert; the last argument is the transaction indicator (first 0,
                // last 2), so the trace is i=0 begins, i=1 begins again before any end, and i=2
                // ends.
                ds.createOperation("S.T", 5, "2010-01-01 00:00:00.000", 1, 100 + i, (short) (i < 2 ? 0 : 2));
            }
        } finally {
            f.shutdown();
        }
        // Counts operation elements by splitting on "<operation ": n occurrences give n+1 pieces,
        // hence the minus one.
        return FileUtils.readFileToString(out, StandardCharsets.UTF_8).split("<operation ").length - 1;
    }

    @Test
    public void brokenTrailOptionDecidesAboutASecondBegin() throws Exception {
        // FALSE rejects the second begin with ConcurrentTransactionException, rollback leaves 2 of
        // the 3 operations written, and ignore keeps all 3.
        assertThrows(ConcurrentTransactionException.class, () -> brokenTrail("FALSE"));
        assertEquals(2, brokenTrail("rollback"));
        assertEquals(3, brokenTrail("ignore"));
    }

    /** An '@' entry of the retry policy matches the end of the exception's cause chain. */
    @Test
    public void retryPolicyMatchesTheRootCause() {
        RetryPolicy p = new RetryPolicy(0);
        p.setRetryEnabled(true);
        p.setExceptionPolicy("{@java.net.ConnectException, 3}");
        // The ConnectException sits two causes below the thrown RuntimeException, yet the '@'
        // entry still matches it.
        assertTrue(p.isContinueRetry(1, new RuntimeException(new IllegalStateException(new ConnectException())), false));
    }
}

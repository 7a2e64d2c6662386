package com.pelvofen.atg.datasource.handler;

import com.pelvofen.atg.datasource.DataSourceConfig;
import com.pelvofen.atg.datasource.UserExitDataSource;
import com.pelvofen.atg.datasource.factory.UserExitDataSourceFactory;
import com.pelvofen.atg.datasource.testutil.SampleData;

import java.util.Properties;

/**
 * Runs sample transactions through the user-exit data source into the handlers that a set of
 * properties configures, as {@code gg.Console -producer} does.
 */
final class HandlerRun {

    private HandlerRun() {
    }

    /** Properties from "key=value" pairs, without native checkpointing or token store. */
    static Properties props(String... keyValues) {
        Properties p = new Properties();
        p.setProperty("gg.checkpoint.mode", "none");
        p.setProperty("gg.tokenstore", "none");
        for (String kv : keyValues) {
            int i = kv.indexOf('=');
            p.setProperty(kv.substring(0, i), kv.substring(i + 1));
        }
        return p;
    }

    /** Sends tx transactions of ops operations over the built-in petstore tables. */
    static void run(Properties p, int tx, int ops) {
        SampleData data = new SampleData();
        data.setNumTransactions(tx);
        data.setNumOperations(ops);
        run(p, data);
    }

    static void run(Properties p, SampleData data) {
        UserExitDataSourceFactory factory = new UserExitDataSourceFactory(new DataSourceConfig(p));
        try {
            data.processSampleTransactions((UserExitDataSource) factory.getDataSource());
        } finally {
            factory.shutdown();
        }
    }
}

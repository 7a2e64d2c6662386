/*
 * Drives a UserExitDataSource with synthetic traffic built from source-definitions metadata, taken
 * either from a bundled resource or from a file. processSampleTransactions first registers every
 * table's metadata. Then, for each transaction, it calls beginTx and, for each operation, sends
 * every column value before the createOperation call. The table and the operation type rotate on a
 * running counter that spans transactions. The setters change the counts, timestamps, value reuse
 * and before images, and they are read when processSampleTransactions runs.
 */
package com.pelvofen.atg.datasource.testutil;

import com.pelvofen.atg.datasource.DsOperation;
import com.pelvofen.atg.datasource.TxState;
import com.pelvofen.atg.datasource.UserExitDataSource;
import com.pelvofen.atg.datasource.meta.ColumnMetaData;
import com.pelvofen.atg.datasource.meta.DefgenDataSourceMetaData;
import com.pelvofen.atg.datasource.meta.DsMetaData;
import com.pelvofen.atg.datasource.meta.TableMetaData;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Plays the host for a {@link UserExitDataSource}: sends the metadata of each table of a set of
 * source definitions, then transactions of sample operations (inserts, updates and deletes in
 * turn, over the tables in turn), the way the capture process calls the user exit.
 */
public class SampleData {

    private static final Logger logger = LoggerFactory.getLogger(SampleData.class);

    private static final FastDateFormat DATE_FORMAT = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss.SSS");
    /**
     * This is the base for reproducible timestamps: transaction tx is stamped FIXED_TIME plus tx
     * seconds.
     */
    private static final long FIXED_TIME = java.sql.Timestamp.valueOf("2008-12-31 12:34:56").getTime();
    /**
     * The rotation order for operation types is insert, then update, then delete.
     */
    private static final DsOperation.OpType[] OP_TYPES = {
        DsOperation.OpType.DO_INSERT, DsOperation.OpType.DO_UPDATE, DsOperation.OpType.DO_DELETE };

    private final DsMetaData meta;
    private int numTransactions = 1;
    private int numOperations = 3;
    private boolean useFixedTimestamps = false;
    private boolean uniqueRecords = false;
    private boolean useBefores = false;

    /** Sample data from the built-in petstore definitions. */
    public SampleData() {
        this(DefgenMetaDataMock.SourceDefs.PETSTORE);
    }

    public SampleData(DefgenMetaDataMock.SourceDefs defs) {
        this.meta = new DefgenMetaDataMock(defs);
    }

    /** Sample data for the tables of a source-defs file. */
    public SampleData(String sourceDefsFile) throws FileNotFoundException {
        this.meta = new DefgenDataSourceMetaData(new File(sourceDefsFile));
    }

    public DsMetaData getMeta() {
        return meta;
    }

    public void setNumTransactions(int n) {
        this.numTransactions = n;
    }

    public void setNumOperations(int n) {
        this.numOperations = n;
    }

    public void setUseFixedTimestamps(boolean b) {
        this.useFixedTimestamps = b;
    }

    /** When set, every operation gets values of its own; otherwise each table repeats its values. */
    public void setUniqueRecords(boolean b) {
        this.uniqueRecords = b;
    }

    /** When set, updates carry before images as well. */
    public void setUseBefores(boolean b) {
        this.useBefores = b;
    }

    /**
     * Sends the metadata of every table, then the transactions, to the data source.
     */
    public void processSampleTransactions(UserExitDataSource ds) {
        final List<TableMetaData> tables = new ArrayList<TableMetaData>();
        // The table order is whatever getTableMetaData yields, and that order decides which table
        // receives the first operation.
        for (java.util.Map.Entry<?, TableMetaData> e : meta.getTableMetaData()) {
            TableMetaData t = e.getValue();
            ds.newTableMetaData(t.getTableName().getOriginalName(), false,
                    new ArrayList<ColumnMetaData>(t.getColumnMetaData()));
            tables.add(t);
        }
        // Besides skipping useless work, this guard prevents the n % tables.size() below from
        // dividing by zero.
        if (tables.isEmpty()) {
            logger.warn("No tables in the source definitions, no sample data sent");
            return;
        }
        logger.info("Sending " + numTransactions + " transaction(s) of " + numOperations
                + " operation(s) over " + tables.size() + " table(s)");
        // seqno stays 1 for every operation, while rba rises by one per operation from 1000 across
        // all transactions.
        long seqno = 1;
        long rba = 1000;
        int n = 0;
        for (int tx = 0; tx < numTransactions; tx++) {
            ds.beginTx();
            // The timestamp is taken once per transaction, so all of its operations share it.
            String timestamp = DATE_FORMAT.format(useFixedTimestamps ? new Date(FIXED_TIME + tx * 1000L) : new Date());
            for (int op = 0; op < numOperations; op++, n++) {
                // With 2 tables, n=0..5 gives T0 insert, T1 insert, T0 update, T1 update, T0
                // delete, T1 delete, and n=6 starts over with T0 insert.
                TableMetaData table = tables.get(n % tables.size());
                DsOperation.OpType type = OP_TYPES[(n / tables.size()) % OP_TYPES.length];
                // A one-operation transaction is WHOLE; otherwise the states run BEGIN, MIDDLE...,
                // END. For example, 3 operations give BEGIN, MIDDLE, END.
                TxState state = numOperations == 1 ? TxState.WHOLE
                        : op == 0 ? TxState.BEGIN : op == numOperations - 1 ? TxState.END : TxState.MIDDLE;
                // Without uniqueRecords the record number equals the table's position, so each
                // table always reuses the same key values and its update and delete hit the row it
                // inserted.
                sendColumns(ds, table, type, uniqueRecords ? n : n % tables.size());
                ds.createOperation(table.getTableName().getOriginalName(), type.getValue(), timestamp,
                        seqno, rba++, state.getState());
            }
        }
    }

    private void sendColumns(UserExitDataSource ds, TableMetaData table, DsOperation.OpType type, int recordNum) {
        // An insert carries only an after image and a delete only a before image; an update
        // carries an after image, plus a before image when useBefores is set.
        final boolean hasAfter = type != DsOperation.OpType.DO_DELETE;
        final boolean hasBefore = type == DsOperation.OpType.DO_DELETE
                || (useBefores && type == DsOperation.OpType.DO_UPDATE);
        final int numCols = table.getNumColumns();
        int count = 0;
        for (ColumnMetaData col : table.getColumnMetaData()) {
            // Version 1 makes an update's non-key after values differ from the before values. Both
            // images are always built, and the two flags say which ones count.
            String after = value(col, recordNum, type == DsOperation.OpType.DO_UPDATE ? 1 : 0);
            String before = value(col, recordNum, 0);
            // Each value travels with its running position and the table's column count.
            ds.createColumnValue(col.getIndex(), col.getColumnName(),
                    after, after.getBytes(StandardCharsets.UTF_8),
                    before, before.getBytes(StandardCharsets.UTF_8),
                    hasAfter, hasBefore, count++, numCols);
        }
    }

    /** A value that fits the column's type; key columns keep their value over an update. */
    private static String value(ColumnMetaData col, int recordNum, int version) {
        // Key columns ignore the version, so a row keeps the same identity through its insert,
        // update and delete.
        int v = col.isKeyCol() ? recordNum : recordNum + version;
        if (col.getDataType().isDateTime()) {
            // The day stays within 1..28 and the minute within 0..59, so the date is always valid.
            // For example, v=30 gives "2010-01-03 10:30:00".
            return String.format("2010-01-%02d 10:%02d:00", 1 + v % 28, v % 60);
        }
        if (col.getDataType().getGGDataType().getJDBCType() == java.sql.Types.NUMERIC) {
            // Numeric columns get 1000 plus v; for example, v=5 gives "1005".
            return Integer.toString(1000 + v);
        }
        String num = "-" + v;
        String name = col.getColumnName();
        long max = col.getColumnLength();
        // The name is cut so that name plus suffix fits the column length. For example,
        // "DESCRIPTION" with length 8 and v=12 keeps 5 characters, giving "DESCR-12". A length of
        // zero or less keeps the whole name.
        int keep = max > 0 ? (int) Math.max(0, Math.min(name.length(), max - num.length())) : name.length();
        return name.substring(0, keep) + num;
    }
}

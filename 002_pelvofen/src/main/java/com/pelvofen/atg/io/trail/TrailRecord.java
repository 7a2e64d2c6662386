package com.pelvofen.atg.io.trail;

import com.pelvofen.atg.datasource.DsColumnAfterValue;
import com.pelvofen.atg.datasource.DsColumnBeforeValue;
import com.pelvofen.atg.datasource.DsColumnComposite;
import com.pelvofen.atg.datasource.DsOperation.OpType;
import com.pelvofen.atg.datasource.DsRecord;
import com.pelvofen.atg.datasource.GGTranID;
import com.pelvofen.atg.datasource.TxState;
import com.pelvofen.atg.datasource.meta.DsMetaData;
import com.pelvofen.atg.datasource.meta.TableMetaData;
import com.pelvofen.atg.datasource.meta.TableName;
import com.pelvofen.atg.trail.exceptions.GGException;
import com.pelvofen.atg.trail.io.GGInputStream;
import com.pelvofen.atg.trail.tao.DataImage;
import com.pelvofen.atg.trail.tao.DataImageColumn;
import com.pelvofen.atg.trail.tao.DataOperation;
import com.pelvofen.atg.trail.tao.Record;
import com.pelvofen.atg.trail.util.TrailUtil;
import com.pelvofen.atg.util.DateString;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A record read from trail files by {@link TrailUtil#readRecord}, as a DsRecord: one column per
 * table column (from the metadata, else up to the highest column index read) holding the after
 * and before values the images carry, decoded as UTF-8 text.
 */
public class TrailRecord extends DsRecord {

    private static final Logger logger = LoggerFactory.getLogger(TrailRecord.class);

    private Record record;
    private long seqNo;

    public TrailRecord() {
        super();
    }

    /**
     * Reads the next record from the first file of the list that still has bytes left (the
     * streams keep their own positions between calls).
     * @return the record's transaction state; UNKNOWN for records that are no data operation
     * @throws BufferUnderflowException when every file has been read to its end
     * @throws GGException for a record that does not frame correctly, e.g. a truncated one
     */
    public TxState loadRecord(ArrayList<FileInputStream> fList, DsMetaData dbMeta) throws GGException, IOException {
        int i = 0;
        while (i < fList.size() && fList.get(i).getChannel().position() >= fList.get(i).getChannel().size()) {
            i++;
        }
        if (i == fList.size()) {
            throw new BufferUnderflowException();
        }
        seqNo = i;
        record = TrailUtil.readRecord(new FileStream(fList.get(i), i));
        logger.debug("read {}", record.getClass().getSimpleName());
        if (!(record instanceof DataOperation)) {
            return TxState.UNKNOWN;
        }
        DataOperation op = (DataOperation) record;
        DataImage after = op.getAfterImage();
        DataImage before = op.getBeforeImage();
        TableMetaData tmd = dbMeta == null ? null : dbMeta.getTableMetaData(getTableName());
        int numCols = tmd != null ? tmd.getNumColumns() : Math.max(maxIndex(after), maxIndex(before)) + 1;
        for (int c = 0; c < numCols; c++) {
            DsColumnComposite col = new DsColumnComposite();
            DataImageColumn a = after == null ? null : after.getColumn(c);
            DataImageColumn b = before == null ? null : before.getColumn(c);
            if (a != null) col.add(new DsColumnAfterValue(text(a), a.getBytes()));
            if (b != null) col.add(new DsColumnBeforeValue(text(b), b.getBytes()));
            addColumnComposite(col);
        }
        boolean begins = op.beginsTransaction(), ends = op.endsTransaction();
        return begins ? (ends ? TxState.WHOLE : TxState.BEGIN) : (ends ? TxState.END : TxState.MIDDLE);
    }

    private static int maxIndex(DataImage img) {
        int max = -1;
        if (img != null && img.getColumns() != null) {
            for (Object o : img.getColumns()) max = Math.max(max, ((DataImageColumn) o).getIndex());
        }
        return max;
    }

    private static String text(DataImageColumn col) {
        return new String(col.getBytes(), StandardCharsets.UTF_8);
    }

    /** Position of the file in the list read from. */
    public long getSeqNo() {
        return seqNo;
    }

    /** Byte position of the record in its file. */
    public long getRba() {
        return record.getStartPosition();
    }

    public GGTranID getTranID() {
        return GGTranID.getID(getSeqNo(), getRba());
    }

    /** The header's I/O time. */
    public DateString getAuditTimestamp() {
        return new DateString(TrailUtil.headerTimestampToDate(record.getBytes(), 0));
    }

    public TableName getTableName() {
        return new TableName(TrailUtil.getUnparsedTablePath(record.getBytes()).trim());
    }

    /** The header's I/O type as operation type, e.g. 5 is an insert. */
    public OpType getOpType() {
        return OpType.getOpType(TrailUtil.getIOType(record.getBytes(), 0) & 0xff);
    }

    @Override
    public String toString() {
        return (record == null ? "(not loaded)" : record.getTypeName() + " " + getTableName() + " at " + getTranID()) + "\n" + super.toString();
    }

    /** One trail file as the GGInputStream that TrailUtil reads. */
    private static final class FileStream extends GGInputStream {
        private final FileInputStream in;
        private final String name;

        FileStream(FileInputStream in, int index) {
            this.in = in;
            this.name = "trail file #" + index;
        }

        @Override public int read() throws IOException { return in.read(); }
        @Override public int read(byte[] b, int off, int len) throws IOException { return in.readNBytes(b, off, len); }
        @Override public long getPosition() throws IOException { return in.getChannel().position(); }
        @Override public long getFullPosition() throws IOException { return getPosition(); }
        @Override public String getFileName() { return name; }
        @Override public void gotoFileAndPosition(String fileName, long position) throws IOException { in.getChannel().position(position); }
        @Override public long getCurrentSize() throws IOException { return in.getChannel().size(); }
        @Override public long getFullSize() throws IOException { return getCurrentSize(); }
        @Override public long gotoFirst() throws IOException { in.getChannel().position(0); return 0; }
        @Override public long gotoLast() throws IOException { long end = getCurrentSize(); in.getChannel().position(end); return end; }
        @Override public String toString() {
            try {
                return name + ":" + getPosition() + "/" + getCurrentSize();
            } catch (IOException e) {
                return name;
            }
        }
    }
}

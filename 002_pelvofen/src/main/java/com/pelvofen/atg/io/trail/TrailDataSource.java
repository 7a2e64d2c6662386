/*
 * Reads change records from a directory of trail files and replays them as transaction events on
 * the data source. The constructor only captures the directory and file prefix. init() opens every
 * matching file in name order, and start() then runs readTrail(), which keeps calling getRecord()
 * until it yields null. Each getRecord() hands the open file list to Util.readNextRecord, which
 * loads one record and fires begin, operation and commit events according to where that record
 * sits in its transaction. A buffer underflow there becomes EndOfTrailException, so end of trail
 * reaches the caller as null. Util also holds lower-level helpers that frame raw records between G
 * and Z tokens, join continuation pieces, classify records by IO type and print a record stream
 * for dump().
 */
package com.pelvofen.atg.io.trail;

import com.pelvofen.atg.datasource.AbstractDataSource;
import com.pelvofen.atg.datasource.ConcurrentTransactionException;
import com.pelvofen.atg.datasource.DataSourceConfig;
import com.pelvofen.atg.datasource.DsOperation;
import com.pelvofen.atg.datasource.DsRecord;
import com.pelvofen.atg.datasource.DsTransaction;
import com.pelvofen.atg.datasource.TxState;
import com.pelvofen.atg.datasource.conf.PropertyOption;
import com.pelvofen.atg.datasource.meta.DsMetaData;
import com.pelvofen.atg.trail.exceptions.GGException;
import com.pelvofen.atg.trail.io.GGInputStream;
import com.pelvofen.atg.trail.io.TrailInputStream;
import com.pelvofen.atg.trail.tao.DataOperation;
import com.pelvofen.atg.trail.tao.Record;
import com.pelvofen.atg.trail.tao.RecoveryOperation;
import com.pelvofen.atg.trail.util.TrailUtil;
import com.pelvofen.atg.util.ConfigException;
import com.pelvofen.atg.util.InstanceCounter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Transaction Data Source based on reading Oracle Golden Gate Trail Files.
 * - reads trail files
 * - parses the bits into records and operations
 *
 */
public class TrailDataSource extends AbstractDataSource {

    private static final Logger logger = LoggerFactory.getLogger(TrailDataSource.class);
    /**
     * Shared by all instances: each constructor increments it and close() decrements it, so log
     * lines and toString show the running count.
     */
    private static final InstanceCounter counter = new InstanceCounter(1, TrailDataSource.class);
    /**
     * Set once from the configuration and not checked until init() calls getPath on it.
     */
    private File dataDir;
    /**
     * A null prefix is accepted here and rejected only when init() runs.
     */
    private String trailPrefix;


    /**
     * Required constructor that creates a TransactionDataSource.
     * <p>Configuration inputs from the DataSourceConfig are:
     * DataDirectory - the directory to find input data files
     * TrailPrefix - the prefix of the trail file names
     * @param conf injected configuration / parameters
     * @param meta metadata provided from the Metadata Provider
     */
    public TrailDataSource(DataSourceConfig conf,
            DsMetaData meta) {
        super(conf, meta);
        counter.increment();
        logger.debug("Creating TrailDataSource: "+counter);
        // Only settings are copied; no file is opened until init(), so a fresh instance has null
        // streams and close() still works on it.
        dataDir = conf.getDataDirectory();
        trailPrefix = conf.getTrailPrefix();

        logger.info("TrailDataSource created, using "
                + " datdaDir=" + dataDir
                + ", trailPrefix: " + trailPrefix
                );
    }

    /**
     * Open every trail file in the data directory that matches the trail prefix.
     * @param dataDir the directory holding the trail files
     * @param trailPrefix the prefix of the trail file names
     * @return the opened trail files
     */
    private static final ArrayList<FileInputStream> loadFilesAsFIS(File dataDir, String trailPrefix) {

        // listFiles returns null when the directory is missing or unreadable, and that becomes a
        // ConfigException. An existing directory with no matching names gives an empty array and
        // then an empty list.
        File[] trailFiles = dataDir.listFiles(new TrailNameFilter(trailPrefix));
        if (trailFiles == null) {
            throw new ConfigException("Can't list data directory: '" + dataDir + "'");
        }
        // Sorting by path puts the files in sequence order, e.g. aa000001 before aa000002, because
        // the names share one prefix and a fixed-width number.
        Arrays.sort(trailFiles);
        ArrayList<FileInputStream> fileList = new ArrayList<FileInputStream>();
        for (File f : trailFiles) {
            try {
                logger.debug("Including trail: "+f.getAbsolutePath());
                fileList.add(new FileInputStream(f));
            } catch (FileNotFoundException ex) {
                logger.warn("can't read trail file '" + f.getAbsolutePath() + "', " + ex);
                // Streams already opened are closed before throwing, so a failure on the third
                // file does not leave the first two open.
                closeAll(fileList);
                throw new ConfigException("Can't open trail file: '" + f.getAbsolutePath() + "', " + ex);
            }
        }
        return fileList;
    }

    /**
     * Tolerates null so close() can run before init(). A stream that fails to close is logged and
     * the remaining ones are still closed.
     */
    private static void closeAll(ArrayList<FileInputStream> streams) {
        if (streams == null) {
            return;
        }
        for (FileInputStream s : streams) {
            try {
                s.close();
            } catch (IOException ex) {
                logger.warn("trail file had problems closing: " + ex);
            }
        }
    }
    private SequenceInputStream sequence;
    /**
     * Opened by init() over the same directory and prefix; in this class only dump() reads from
     * it.
     */
    private TrailInputStream trailInputStream;
    /**
     * Filled by init() in name order and passed to readNextRecord on every getRecord() call, so
     * its order is the order in which records are read.
     */
    private ArrayList<FileInputStream> fList;

    /**
     * Access point to the invididual trail files
     */
    public InputStream getInputStream() {
        return sequence;
    }

    public void dump() {
        // trailInputStream is set only by init(), so this needs init() to have run.
        Util.blockAndPrintRecords(trailInputStream);
    }

    @Override
    public String toString() {
        String s = getName()
                + ", trail=\"" + trailPrefix + "\""
                + ", dir=\"" + dataDir + "\""
                + ", of " + counter + "  (DataSources created: "+
                AbstractDataSource.getCounter().getCount()+")";
        return s;
    }

    @Override
    public void close() {
        logger.debug("TrailDataSource closing, "+counter);
        // The trail stream is closed first, then each file in fList. Close failures are only
        // logged, so the counter is still decremented and super.close() still runs.
        if (trailInputStream != null) {
            try {
                trailInputStream.close();
            } catch (IOException ex) {
                logger.warn("InputStream had problems closing: " + ex);
                ex.printStackTrace();
            }
        }
        closeAll(fList);
        counter.decrement();
        super.close();
    }

    /**
     * get a short status report describing this data source
     * @return a String
     */
    @Override
    public String getStatusReport() {
        logger.debug("get status.");
        return "======= Data Source ==========\n" + toString();
    }

    public void readTrail() {

        DsRecord sampleRec = null;
        // getRecord returns null both at end of trail and after any read or transaction error.
        // Either way the loop ends, after a warning in the error case. The events themselves fire
        // inside readNextRecord; the loop body only traces.
        while ((sampleRec = getRecord()) != null) {
            if (logger.isTraceEnabled()) {
                String rec = sampleRec.toString();
                logger.trace("==================\n" + rec + "==================" + "\n");
            }
        }
    }

     /**
     * Get a record from the Oracle Golden Gate trail.
     * <p> Pre-condition:
     * - init() has opened the trail files
     * @return a structured record for interpretation, or null at the end of the trail or on error
     */
    public DsRecord getRecord() {
        // dsrec is assigned only when readNextRecord returns normally, so every exception path
        // leaves it null and the method returns null.
        DsRecord dsrec = null;
        try {

        dsrec = Util.readNextRecord(fList,getMetaData(),this);
        logger.trace("=== read dsrec: " + dsrec);
        }

        catch (EndOfTrailException eot) {
            logger.debug("at end of trail, " +eot);
            dsrec = null;
        }
        catch (TrailException te) {
            logger.warn("trail exception." + te);
        }

        catch (Exception e) {
            logger.warn("at end of trail file.");
        }
        return dsrec;
    }




    /**
     * Subclass of TrailException, so readNextRecord declares one type while getRecord can still
     * tell end of trail apart.
     */
    static class EndOfTrailException extends TrailException {
        public EndOfTrailException(String m) { super(m); }
        public EndOfTrailException(String m,Exception cause)
        { super(m,cause);}

        private static final long serialVersionUID = 1L;
    }

    /*
     * Various utility functions
     */
    static class Util {

        private Util() {
        }

        /**
         * BEGIN and WHOLE start a new DsTransaction and throw if one is already current. MIDDLE
         * and END add to the current one, and END and WHOLE then commit it. Every exception is
         * rethrown as TrailException, with BufferUnderflowException mapped to the
         * EndOfTrailException subtype.
         */
        public static DsRecord readNextRecord(ArrayList<FileInputStream> fList, DsMetaData dbMeta, TrailDataSource dataSource) throws TrailException {

            TrailRecord dsrec = null;
            try {

                ByteOrder.nativeOrder();

                // An empty list means init() found no matching files. Returning null here reaches
                // readTrail the same way as end of trail.
                if ( fList.size() < 1) {
                    System.out.println("no input files to read.");
                    return null;
                }

                dsrec = new TrailRecord();
                // loadRecord reads from fList and reports the record's place in its transaction.
                // Running out of bytes surfaces as the BufferUnderflowException caught below.
                TxState txState = dsrec.loadRecord(fList,dbMeta);

                DsTransaction tx = null;
                DsOperation op = null;

          switch ( txState ) {

                case BEGIN:
                    logger.debug("BEGIN TX: "+dsrec);
                    tx = dataSource.getCurrentTx();
                    // A transaction still open means a BEGIN arrived before the previous END. The
                    // catch below wraps this exception as TrailException, so getRecord logs it and
                    // returns null.
                    if (tx!=null) {
                        String msg = "Multiple Begin-Transaction Operations received before a commit.";
                        logger.warn(msg);
                        throw new ConcurrentTransactionException(msg);
                    }
                    // The transaction id and audit timestamp come from this first record, which
                    // also becomes the transaction's first operation.
                    tx = new DsTransaction(dsrec.getTranID(),dsrec.getAuditTimestamp().getDate());
                    dataSource.fireTransactionBegin(tx);
                    op = new DsOperation(dsrec.getTableName(),dsrec.getOpType(),dsrec.getAuditTimestamp().getString(),dsrec.getSeqNo(),dsrec.getRba(),dsrec);
                    tx.addOperation(op);
                    dataSource.fireOperationAdded(tx, op);

                      break;

                case MIDDLE:
                    logger.debug("MIDDLE TX: "+dsrec);
                    // Relies on a transaction opened by an earlier BEGIN. With none current, tx is
                    // null and addOperation fails, which reaches the caller as TrailException.
                    tx = dataSource.getCurrentTx();
                    op = new DsOperation(dsrec.getTableName(),dsrec.getOpType(),dsrec.getAuditTimestamp().getString(),dsrec.getSeqNo(),dsrec.getRba(),dsrec);
                    tx.addOperation(op);
                    dataSource.fireOperationAdded(tx, op);

                      break;

                case END:
                    logger.debug("END TX: "+dsrec);
                    tx = dataSource.getCurrentTx();
                    op = new DsOperation(dsrec.getTableName(),dsrec.getOpType(),dsrec.getAuditTimestamp().getString(),dsrec.getSeqNo(),dsrec.getRba(),dsrec);
                    tx.addOperation(op);
                    dataSource.fireOperationAdded(tx, op);

                    // The commit fires after the final operation is added, so listeners see the
                    // complete transaction.
                    dataSource.fireTransactionCommit(tx);

                      break;

                // One record that forms a whole transaction: begin, one operation and commit in a
                // single call, with the same open-transaction check as BEGIN.
                case WHOLE:
                    logger.debug("WHOLE TX: "+dsrec);
                    tx = dataSource.getCurrentTx();
                    if (tx!=null) {
                        String msg = "Multiple Begin-Transaction Operations received before a commit.";
                        logger.warn(msg);
                        throw new ConcurrentTransactionException(msg);
                    }
                    tx = new DsTransaction(dsrec.getTranID(),dsrec.getAuditTimestamp().getDate());
                    dataSource.fireTransactionBegin(tx);

                    op = new DsOperation(dsrec.getTableName(),dsrec.getOpType(),dsrec.getAuditTimestamp().getString(),dsrec.getSeqNo(),dsrec.getRba(),dsrec);
                    tx.addOperation(op);
                    dataSource.fireOperationAdded(tx, op);

                    dataSource.fireTransactionCommit(tx);

                      break;

                  // Other states fire no events, but the record is still returned, so readTrail
                  // keeps reading.
                  default:
                      break;

          }

            

            return dsrec;


            } catch (BufferUnderflowException bue) {
                // Running past the loaded bytes is how end of trail is detected. The distinct
                // subtype lets getRecord log it at debug level rather than as a warning.
                throw new EndOfTrailException("End of Trail Exception: "+bue.getLocalizedMessage(),bue);
           } catch (Exception e) {
               throw new TrailException("Trail Exception: "+e.getLocalizedMessage(),e);
           }

        }

        /**
         * Each physical record starts with a 4-byte token whose first byte is 71 and whose bytes
         * 2-3 hold the big-endian total length. It ends with byte 90 four bytes before its end,
         * followed by the same length in its last two bytes. Pieces flagged as incomplete are
         * followed by further pieces, which are appended until one is complete. The method returns
         * null when the token read returns -2, and throws GGException for short reads, bad tokens,
         * mismatched lengths or an unrecognised IO type.
         */
        static Record readRecord(GGInputStream in) throws com.pelvofen.atg.trail.exceptions.GGException {

        int numRead = -1;
        byte[] allRecordBytes = null;
        byte[] record = null;
        Record o = null;

        boolean finished = false;
        try {
            long startPos = in.getPosition();
        
            while(!finished) {
                byte[] recToken = new byte[4];
                // Any count other than 4 or -2, including -1 or a partial token, is reported as
                // END_OF_TRAIL.
                numRead = in.read(recToken);
                if (numRead != 4 && numRead != -2) {
                    numRead = -1;
                    throw new com.pelvofen.atg.trail.exceptions.GGException(com.pelvofen.atg.trail.exceptions.GGException.END_OF_TRAIL ,"End of Trail when waiting for record on " + in);
                }
                if (numRead == -2) {
                    return null;
                }
                // 71 = 'G', record start token
                if (recToken[0] != 71) {

                    numRead = -1;
                    throw new com.pelvofen.atg.trail.exceptions.GGException(com.pelvofen.atg.trail.exceptions.GGException.INVALID_RECORD ,"Expected Record to begin with 71[G] token on " + in);
                
                }
                int len = TrailUtil.bytesToBigEndianShort(recToken,2);
                record = new byte[len];
                // The body is read after the 4 token bytes, so for len 100 it fills record[4..99]
                // with 96 bytes. The token is copied into record[0..3] afterwards, giving a buffer
                // that holds the full physical record.
                numRead = in.read(record, 4, len - 4);
                if (numRead != len - 4) {
                    numRead = -1;
                    throw new com.pelvofen.atg.trail.exceptions.GGException(com.pelvofen.atg.trail.exceptions.GGException.INVALID_RECORD ,"Not enough bytes for record on " + in);
                
                }
                // 90 = 'Z', record end token
                if(record[record.length - 4] != 90) {

                    numRead = -1;
                    throw new com.pelvofen.atg.trail.exceptions.GGException(com.pelvofen.atg.trail.exceptions.GGException.INVALID_RECORD ,"Expected Record to end with 90[Z] token on " + in);
                
                }
                // The trailing length must equal the leading one, e.g. both 100. A mismatch means
                // the framing has lost step with the stream.
                int endLen = TrailUtil.bytesToBigEndianShort(record,record.length - 2);
                if(len != endLen) {
                    throw new com.pelvofen.atg.trail.exceptions.GGException(com.pelvofen.atg.trail.exceptions.GGException.INVALID_RECORD ,"Mismatched lengths (" + len + " <> " + endLen + ") on " + in);
                
                }
                record[0] = recToken[0];
                record[1] = recToken[1];
                record[2] = recToken[2];
                record[3] = recToken[3];
            
                if (allRecordBytes == null ) {
                    allRecordBytes = record;
                }
                else {
                    // Pieces are concatenated whole, each keeping its own token and trailer, and
                    // the IO type is then read at offset 0 of the first piece.
                    allRecordBytes = byteJoin(allRecordBytes,record);
                }
            
                finished = true;
                if(TrailUtil.isReadForwardRecordIncomplete(record)) {
                    finished = false;
                }
            }
        
            if(isDataOperation(allRecordBytes)) {
                o = new DataOperation(allRecordBytes);
            }
            else {
                if(isRecoveryOperation(allRecordBytes)) {
                    o = new RecoveryOperation(allRecordBytes);
                }
            }
            if (o == null) {
                throw new com.pelvofen.atg.trail.exceptions.GGException(com.pelvofen.atg.trail.exceptions.GGException.INVALID_RECORD ,"Unrecognized record type on " + in);
            }
            // After the read the position is one past the record, so subtracting 1 makes the end
            // position inclusive.
            long endPos = in.getPosition() - 1;
            o.setStartPosition(startPos);
            o.setEndPosition(endPos);
            o.setTrailName(in.getFileName());
            return o;
        }
        catch(IOException ioe) {
            throw new com.pelvofen.atg.trail.exceptions.GGException(com.pelvofen.atg.trail.exceptions.GGException.IO_ISSUE ,ioe);
        }
    }

    public static byte[] byteJoin(byte[] first, byte[] second) {
        byte retBytes[] = new byte[first.length + second.length];
        for(int i=0;i<first.length;i++) {
            retBytes[i] = first[i];
        }
        for(int i=0;i<second.length;i++) {
            retBytes[first.length + i] = second[i];
        }
        return retBytes;
    }

       /**
        * An exception is treated as end of input. Each time byteCount passes a million bytes,
        * progress is printed and byteCount is reset, while bytes keeps the grand total.
        */
       public static void blockAndPrintRecords(GGInputStream fis) {
        int count = 0;
        long bytes = 0;
        long byteCount = 0;

        long start = new java.util.Date().getTime();
        Record rec = null;
        try {
            while ((rec = TrailUtil.readRecord(fis)) != null) {
                System.out.println("=========================== "+rec.getClass()+" ============");
                System.out.println(rec.toString());
                System.out.println("=========================== ============= ============");
                int recBytes = rec.getBytes().length;
                bytes += recBytes;
                byteCount += recBytes;
                if (byteCount > 1e6) {
                    byteCount = 0;
                    long mid = new java.util.Date().getTime();
                    long midTime = mid - start;
                    System.out.println("Record: " + count + " bytes so far: " + bytes + " in " + (midTime));
                }
                count++;
            }
        } catch (Exception e) {
            System.out.println("Expect end of file: " + e);
        }
        long end = new java.util.Date().getTime();
        long time = end - start;
        System.out.println("\n*** TOTAL: " + count + " records " + bytes + " bytes.");
        // Skipped when the run took no measurable milliseconds, so nothing divides by zero. Rates
        // are scaled to per second, e.g. 500 records in 250 ms prints 2000 records/s.
        if (time > 0) {
            System.out.println("\n*** RATE: " + (count * 1000) / time + " records/s " + (bytes * 1000) / time + " bytes/s");
        }

    }

    /**
     * All field offsets are relative to offset + 8. Values are printed as ASCII and hex or as
     * numbers, two fields per line.
     */
    public static String headerToString(byte bytes[], int offset) {
        String hdr = "GoldenGate Data Header:\n";
        int hdrOff = offset + 8;
        hdr += "Hdr-Ind     :   " + TrailUtil.bytesToAsciiAndHex(bytes, hdrOff + 0, 1) + "   ";
        hdr += "Partition   :   " + TrailUtil.bytesToAsciiAndHex(bytes, hdrOff + 1, 1) + "\n";
        hdr += "UndoFlag    :   " + TrailUtil.bytesToAsciiAndHex(bytes, hdrOff + 2, 1) + "   ";
        hdr += "BeforeAfter :   " + TrailUtil.bytesToAsciiAndHex(bytes, hdrOff + 3, 1) + "\n";
        hdr += "Reclength   :   " + TrailUtil.bytesToShortAndHex(bytes, hdrOff + 4, 2) + "   ";
        hdr += "IO Time     :   " + TrailUtil.bytesContainingJulianLongToString(bytes, hdrOff + 8, 8) + "\n";
        hdr += "IOType      :   " + TrailUtil.bytesToShortAndHex(bytes, hdrOff + 6, 1) + "   ";
        hdr += "OrigNode    :   " + TrailUtil.bytesToShortAndHex(bytes, hdrOff + 7, 1) + "\n";
        hdr += "TransInd    :   " + TrailUtil.bytesToAsciiAndHex(bytes, hdrOff + 28, 1) + "   ";
        hdr += "FormatType  :   " + TrailUtil.bytesToAsciiAndHex(bytes, hdrOff + 29, 1) + "\n";
        hdr += "SysKeyLen   :   " + TrailUtil.bytesToShortAndHex(bytes, hdrOff + 30, 1) + "   ";
        hdr += "Incomplete  :   " + TrailUtil.bytesToAsciiAndHex(bytes, hdrOff + 31, 1) + "\n";
        hdr += "AuditRBA    :   " + TrailUtil.bytesToLongString(bytes, hdrOff + 24, 4) + "   ";
        hdr += "AuditPos    :   " + TrailUtil.bytesToLongString(bytes, hdrOff + 16, 8) + "\n";
        hdr += "Continued   :   " + TrailUtil.bytesToAsciiAndHex(bytes, hdrOff + 32, 1) + "   ";
        hdr += "RecCount    :   " + TrailUtil.bytesToShortAndHex(bytes, hdrOff + 33, 1) + "\n";
        return hdr;
    }

    /**
     * Reads the same 8-byte field that headerToString prints as IO Time, starting at offset + 16.
     */
    public static Date headerTimestampToDate(byte bytes[], int offset) {
        int hdrOff = offset + 8;
        Date date = TrailUtil.bytesContainingJulianLongToDate(bytes, hdrOff + 8, 8);
        return date;
    }

    public static boolean isDataOperation(byte bytes[])
     {
         byte ioType = TrailUtil.getIOType(bytes,0);

         if ((ioType == 3) ||
             (ioType == 5) ||
             (ioType == 100) ||
             (ioType == 10) ||
             (ioType == 11) ||
             (ioType == 15) ||
             (ioType == 115))
     {
        return true;
        }
        else
        {
        return false;
        }
         }

    /**
     * The constants are negative because Java bytes are signed; they match raw type bytes 150, 151
     * and 152.
     */
    public static boolean isRecoveryOperation(byte bytes[])
    {
    byte ioType = TrailUtil.getIOType(bytes,0);

    if ((ioType == -104) ||
        (ioType == -106) ||
        (ioType == -105))
    {
       return true;
    }
    else
    {
       return false;
       }
    }

   }

        public static Date julianLongToDate(long julianLong) {
            if(logger.isTraceEnabled()) {
                logger.trace("julianLongToDate: " + julianLong);
            }
            // Dividing by 1000 first drops the sub-millisecond digits, so the input is taken as
            // microseconds. The rest is split into milliseconds, seconds, minutes, hours and whole
            // days.
            julianLong = julianLong/((long) 1000);

            long milli = julianLong%((long) 1000);
            julianLong = julianLong/((long) 1000);
            long secs = julianLong%((long) 60);
            julianLong = julianLong/((long) 60);
            long mins = julianLong%((long) 60);
            julianLong = julianLong/((long) 60);
            long hours = julianLong%((long) 24);
            julianLong = julianLong/((long) 24);
        
            // The 12 added hours shift from the noon start of the Julian day count to midnight.
            // Example: an input of exactly 2440588 days in microseconds, 210866803200000000,
            // leaves 0 days and 0 hours, giving 12 hours = 43,200,000 ms after the Unix epoch.
            long daysSince1_1_4713BC_to_1_1_1970 = ((long) 2440588);

            julianLong -= daysSince1_1_4713BC_to_1_1_1970;
            julianLong *= 24;
            julianLong += (hours + 12);
            julianLong *= 60;
            julianLong += mins;
            julianLong *= 60;
            julianLong += secs;
            julianLong *= 1000;
            julianLong += milli;

            Date d = new Date(julianLong);
            if(logger.isTraceEnabled()) {
                logger.trace("new Date(" + julianLong + "): " + d);
            }
            return d;
        }


    // Opens the trail input stream and the matching trail files.
    public void init() {

        // Checked first, so a missing prefix fails with ConfigException before any stream is
        // opened.
        if (trailPrefix == null) {
            String msg = "Trail prefix not set in properties; directory='" + dataDir + "', " + PropertyOption.Prop.TRAIL_PREFIX.getKey() + "=" + trailPrefix;
            logger.error(msg);
            throw new ConfigException("Trail prefix not set in properties: "+ PropertyOption.Prop.TRAIL_PREFIX.getKey());
        }
        String dataDirStr = this.dataDir.getPath();
        // The trail stream is created before the file list. If loadFilesAsFIS then throws, this
        // stream stays assigned and close() still releases it.
        this.trailInputStream = new TrailInputStream(dataDirStr, trailPrefix);
            
        this.fList = loadFilesAsFIS(dataDir, trailPrefix);

    }


    @Override
    public void start() {
        super.start();
        // Runs synchronously: start() returns only after readTrail reaches end of trail or an
        // error.
        init();
        readTrail();
    }

    @Override
    public void suspend() {
        // Suspend and resume always throw, so this source can only be started and closed.
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void resume() {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}

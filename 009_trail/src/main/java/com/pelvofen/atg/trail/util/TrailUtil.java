package com.pelvofen.atg.trail.util;

import com.pelvofen.atg.trail.exceptions.GGException;
import com.pelvofen.atg.trail.io.GGInputStream;
import com.pelvofen.atg.trail.tao.DataOperation;
import com.pelvofen.atg.trail.tao.HeartBeat;
import com.pelvofen.atg.trail.tao.MetaDataDefinition;
import com.pelvofen.atg.trail.tao.MetaDataOperation;
import com.pelvofen.atg.trail.tao.Record;
import com.pelvofen.atg.trail.tao.RecoveryOperation;
import com.pelvofen.atg.trail.tao.Transaction;
import com.pelvofen.atg.trail.tao.TxOperation;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.Iterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TrailUtil {
  private static final Logger logger = LoggerFactory.getLogger(TrailUtil.class);

  /**
   * len must be at most 8; with 8 bytes a set top bit yields a negative value. E.g. 0x01 0x00
   * gives 256.
   */
  private static long getLongFromBytes( byte[] bytes, int offset, int len ) {
    long value = 0;

    // most significant byte first (big endian)
    for ( int i=offset; i< offset+len; i++ ) {
      value = value << 8;
      value |= (bytes[i] & 0xff);
    }
    return value;
  }

  /**
   * Builds an id from three header fields (the header starts at byte 8): IO time (8 bytes at 16),
   * audit RBA (4 bytes at 32) and audit position (8 bytes at 24). Chunks of one logical record
   * carry the same id, which _gotoPrevRecord uses to step back over them together.
   */
  public static String getRecordIdentifier( byte[] bytes ) {

      return getLongFromBytes( bytes, 16, 8 ) + "-" +
             getLongFromBytes( bytes, 32, 4 ) + "-" +
             getLongFromBytes( bytes, 24, 8 );

  }



  public static boolean isPartial(byte[] bytes) {
    return isPartial(bytes, 0);
  }

  public static boolean isContinued(byte[] bytes) {
    return isContinued(bytes, 0);
  }

  /**
   * Byte 39 is the header's Incomplete flag (header offset 31); only the value 1 counts.
   */
  public static boolean isPartial(byte[] bytes, int offset) {
    boolean partial = bytes[39+offset] == 1;
    return partial;
  }

  /**
   * Byte 40 is the header's Continued flag (header offset 32).
   */
  public static boolean isContinued(byte[] bytes, int offset) {
    boolean cont = bytes[40+offset] == 1;
    return cont;
  }

  private static boolean isHeartBeat(byte[] bytes) {
    return false;
  }

  private static boolean isTxOperation(byte[] bytes) {
    return false;
  }

  private static boolean isRecoveryOperation(byte[] bytes) {
    // Recovery Operation types 0x98, 0x96, 0x97

    byte ioType = getIOType(bytes, 0);

    if (
     (ioType == (byte) 0x98) ||
     (ioType == (byte) 0x96) ||
     (ioType == (byte) 0x97)
    ) {
      return true;
    } else {
      return false;
    }
  }

  private static boolean isMetaDataDefinition(byte[] bytes) {
    return false;
  }

  private static boolean isMetaDataOperation(byte[] bytes) {
    return false;
  }

  private static boolean isDataOperation(byte[] bytes) {
    byte ioType = getIOType(bytes, 0);

    if (
     (ioType == 0x03) || (ioType == 0x05) || (ioType == 0x64) ||
     (ioType == 0x0A) || (ioType == 0x0B) || (ioType == 0x0F) ||
     (ioType == 0x73)
    ) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Byte 14 is the header's IOType field (header offset 6). The codes isDataOperation accepts are
   * exactly those getDataOperationType maps to a known type.
   */
  public static byte getIOType(byte[] bytes, int offset) {
    byte ioType = bytes[14+offset];
    return ioType;
  }


  /**
   * Byte 11 is the header's BeforeAfter field; 0x42 marks a before-image. An offset past the array
   * gives false rather than an exception.
   */
  public static boolean isBeforeImage(byte[] bytes, int offset) {
    if ((11+offset)>= bytes.length) {
      return false;
    }
    byte bfrAftr = bytes[11+offset];

    if (bfrAftr == (byte) 0x42) {
      return true;
    } else {
      return false;
    }
  }

  public static boolean isAfterImage(byte[] bytes, int offset) {
    if ((11+offset)>= bytes.length) {
      return false;
    }

    byte bfrAftr = bytes[11+offset];

    if (bfrAftr == (byte) 0x41) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * This method will check to see if the Data Operation record is an Update Before Image
   * @param bytes - Byte array
   * @return boolean - True if Incomplete Update Before Image
   */
  public static boolean isUpdateBeforeImage(byte[] bytes) {
    if (
     isDataOperation(bytes) &&
     getDataOperationType(bytes) == Record.RType.RT_UPDATE
    ) {
      return isBeforeImage(bytes, 0);
    } else {
      return false;
    }
  }

  public static boolean isReadForwardRecordIncomplete(byte bytes[]) {
    return isPartial(bytes) || isContinued(bytes) || isUpdateBeforeImage(bytes);
  }

  public static boolean isReadBackwardRecordIncomplete(byte bytes[]) {
    return isPartial(bytes) || isContinued(bytes) || isUpdateBeforeImage(bytes);
  }

  public static boolean isUncompressed(byte[] bytes, int offset) {
    return getIOType(bytes, offset)== (byte) 0x0A;
  }

  public static boolean isByteCompressed(byte[] bytes, int offset) {
    return getIOType(bytes, offset)== (byte) 0x0B;
  }

  public static boolean isFieldCompressed(byte[] bytes, int offset) {
    byte ioType = getIOType(bytes, offset);
    return (ioType== (byte) 0x0F) || (ioType== (byte) 0x03) || (ioType== (byte) 0x05);
  }

  public static boolean isFieldCompressedPK(byte[] bytes, int offset) {
    return getIOType(bytes, offset)== (byte) 0x73;
  }

  /**
   * No Compression (Raw Uncompressed)
   * Compression (Compressed but Without a Key)
   * Primary Key (Compressed Primary Key) (DB2/400 only)
   * Optimized Primary Key (Compressed Primary Key) (Byte Compressed)
   * @param bytes - Bytes to be inspected
   * @param offset - offset at which to inspect
   * @return (int) 0, 1, 2, 3, or -1 if not Data Op or Invalid IO Type
   */
  public static int getDataOperationFieldCompression(byte[] bytes, int offset) {
    byte ioType = getIOType(bytes, offset);
    if ( (ioType == (byte) 0x0F) ||
       (ioType == (byte) 0x03) || (ioType== (byte) 0x05 ) ||
       (ioType == (byte) 0x74) ) {
      return 1;
    } else if (ioType == (byte) 0x0A) {
      return 0;
    } else if (ioType == (byte) 0x73) {
      return 2;
    } else if (ioType == (byte) 0x0B) {
      return 3;
    } else {
      return -1;
    }
  }

  public static boolean isLob(byte[] bytes, int offset) {
    byte ioType = getIOType(bytes, offset);
    return ioType== (byte) 0x74;
  }

  /**
   * As identified in the TXINDICATOR field
   * @param bytes the trail rec bytes
   * @param offset - offset
   * @return int representing the Tx Type
   *     0x00 is Normal
   *     0x01 is Beginning
   *     0x02 is Middle
   *     0x03 is End
   */
  public static int getDataOperationTxType(byte[] bytes, int offset) {
    // Byte 36 is the header's TransInd field (header offset 28).
    byte txType = bytes[36 + offset];
    return txType;
  }

  public static int getDataOperationTxType(byte[] bytes) {
    return (getDataOperationTxType(bytes, 0));
  }

  /**
   * Will find the location within the trail record of the actual data.
   *
   * @param bytes - Bytes to be inspected
   * @param offset - offset at which to inspect
   * @return int that represents the index location of the first data byte
   */
  public static int getDataPosition(byte[] bytes, int offset) {
    // Data follows the header, whose length is the unsigned short at offset+6; e.g. a header
    // length of 50 puts data at offset+58.
    int headerLen = bytesToBigEndianShort(bytes, 6+offset);
    int dataPos = offset + 8 + headerLen;

    return dataPos;
  }

  public static Record.RType getDataOperationType(byte[] bytes) {
    byte ioType = getIOType(bytes, 0);

    if (ioType == 3) {
      return Record.RType.RT_DELETE;
    } else if (ioType == 5) {
      return Record.RType.RT_INSERT;
    } else if (ioType == 100) {
      return Record.RType.RT_TRUNCATE;
    } else if (
     (ioType == 10) || (ioType == 11) || (ioType == 15) || (ioType == 115)
    ) {
      return Record.RType.RT_UPDATE;
    } else {
      return Record.RType.RT_UNDEFINED;
    }
  }

  private static byte[] byteJoin(byte[] first, byte[] second) {
    byte[] retBytes = new byte[first.length + second.length];
    for (int i=0; i<first.length; i++) {
      retBytes[i] = first[i];
    }

    for (int i=0; i<second.length; i++) {
      retBytes[first.length + i] = second[i];
    }

    return retBytes;
  }

  /**
   * The table name begins 34 bytes into the header (header at offset+8) and runs to the header's
   * end less one byte. For example, a header length of 50 gives 15 bytes from offset+42. Decoding
   * uses the platform default charset.
   */
  public static String getUnparsedTablePath(byte[] bytes, int offset) {
    int headerLen = bytesToBigEndianShort(bytes, offset+4+2);


    int tableStart = offset + 8 + 34;
    int tableLen = headerLen - 34 - 1;

    String tableName = new String(bytes, tableStart, tableLen);
    return tableName;
  }

  public static String getUnparsedTablePath(byte[] bytes) {
    return getUnparsedTablePath(bytes, 0);
  }


  /**
   * Reads one logical record. Chunks are read and concatenated whole, each with its own G token
   * and Z trailer, while the latest chunk is partial, continued or an update before-image. An
   * update's before-image is therefore always joined with the chunk that follows it. Type and
   * positions describe the whole group.
   */
  public static Record readRecord(GGInputStream in) throws GGException {
    logger.debug("Read Record");
    Record nextRecord = null;

    byte[] allRecordBytes = null;
    byte[] record = null;

    boolean finished = false;

    try {
      long startPos = in.getPosition();


      while (!finished) {
        byte[] recToken = new byte[4];
        int numRead = in.read(recToken);

        // A count of -2 marks a clean end of trail and makes this return null, even if chunks were
        // already gathered; any other short read is an error.
        if ( (numRead == 4) || (numRead == -2)) {
          // we are ok to continue
        } else {
          numRead = -1;
          throw new GGException(GGException.END_OF_TRAIL,
           "End of Trail when waiting for record on " + in);
        }

        if (numRead == -2) {
          // supposed to be at the end of the trail
          return null;
        }

        if (recToken[0] != 0x47 /* G */) {
          numRead = -1;
          throw new GGException(GGException.INVALID_RECORD,
           "Expected Record to begin with 71[G] token on " + in);
        }

        // The token length counts the whole chunk, token and trailer included; e.g. 0x01 0x2C
        // gives 300 bytes, 296 still to read. A chunk is at most 65535 bytes.
        int len = bytesToBigEndianShort(recToken, 2);

        //Subtract four because we have read in the first four length bytes.
        record = new byte[len];

        // The first four slots are left free here and filled from recToken below, so the array
        // holds the chunk exactly as it sits in the trail.
        numRead = in.read(record, 4, len-4);

        if (numRead == len-4) {
          // we have a record
        } else {
          numRead = -1;
          throw new GGException(GGException.INVALID_RECORD,
           "Not enough bytes for record on " + in);
        }

        if ( record[record.length-4] != 0x5A /* Z */) {
          numRead = -1;
          throw new GGException(GGException.INVALID_RECORD,
           "Expected Record to end with 90[Z] token on " + in);
        }

        // The trailer repeats the length; a mismatch means the read is out of step with chunk
        // boundaries.
        int endLen = bytesToBigEndianShort(record, record.length-2);

        if (len != endLen) {
          throw new GGException(GGException.INVALID_RECORD,
           "Mismatched lengths (" + len + " <> " + endLen + ") on " + in);
        }

        //finish up the record by putting in the first four bytes back in as we
        // jumped over them as we were sizing stuff with the len.
        record[0] = recToken[0];
        record[1] = recToken[1];
        record[2] = recToken[2];
        record[3] = recToken[3];

        if (allRecordBytes == null) {
          allRecordBytes = record;
        } else {
          allRecordBytes = byteJoin(allRecordBytes, record);
        }

        finished = true;

        if (isReadForwardRecordIncomplete(record)) {
          finished = false;
        }
      }
      // should only reach here once for entire read.  Any sub record gets merged into allRecordBytes

      if (isDataOperation(allRecordBytes)) {
        nextRecord = new DataOperation(allRecordBytes);
      } else if (isRecoveryOperation(allRecordBytes)) {
        nextRecord = new RecoveryOperation(allRecordBytes);
      } else if (isHeartBeat(allRecordBytes)) {
        nextRecord = new HeartBeat(allRecordBytes);
      } else if (isTxOperation(allRecordBytes)) {
        nextRecord = new TxOperation(allRecordBytes);
      } else if (isMetaDataDefinition(allRecordBytes)) {
        nextRecord = new MetaDataDefinition(allRecordBytes);
      } else if (isMetaDataOperation(allRecordBytes)) {
        nextRecord = new MetaDataOperation(allRecordBytes);
      } else {
        throw new GGException(GGException.INVALID_RECORD,
         "Unsupported IO type " + getIOType(allRecordBytes, 0) + " on " + in);
      }

      // End position is inclusive: the last byte of the last chunk read.
      long endPos = in.getPosition() - 1;

      nextRecord.setStartPosition(startPos);
      nextRecord.setEndPosition(endPos);
      nextRecord.setTrailName(in.getFileName());

      return nextRecord;
    } catch (IOException ioe) {
      throw new GGException(GGException.IO_ISSUE, ioe);
    }
  }

  public static Transaction readTransaction(GGInputStream in) throws GGException {
    logger.debug("Read Transaction");
    Transaction nextTx = new Transaction();
    Record nextRecord = null;

    // OK, we have a cursor on the first record of the
    // transaction.
    do {
      nextRecord = readRecord(in);
      if (nextRecord == null) {
        break;
      }
      nextTx.addRecord(nextRecord);
    } while (!nextRecord.endsTransaction());

    return nextTx;
  }

  private static void _gotoEnd(GGInputStream in) throws GGException {
    logger.debug("Goto Beginning");
    try {
      in.gotoLast();
    } catch (IOException ioe) {
      logger.error("Exception in gotoEnd: " + ioe);
      throw new GGException(GGException.IO_ISSUE, ioe);
    }
  }

  private static void _gotoBeginning(GGInputStream in) throws GGException {
    logger.debug("Goto Beginning");
    try {
      in.gotoFirst();
    } catch (IOException ioe) {
      logger.error("Exception in gotoBeginning: " + ioe);
      throw new GGException(GGException.IO_ISSUE, ioe);
    }
  }

  /**
   * From the end, one backward step lands on the start of the last logical record.
   */
  public static void gotoLastRecord(GGInputStream in) throws GGException {
    logger.debug("Goto Last Record");

    _gotoEnd(in);
    // prev rec in from end always returns the last rec
    _gotoPrevRecord(in);
  }

  /**
   * After readRecord the stream sits just past the record read, so the first step returns to that
   * record's start and the second reaches the one before it.
   */
  public static void gotoPrevRecord(GGInputStream in) throws GGException {
    logger.debug("Goto Prev Record");

    // Actually go back two records to ensure we get correct prev rec
    for (int i=0; i<2; i++) {
      _gotoPrevRecord(in);
    }
  }

  /**
   * Steps back over every physical chunk that shares the record id of the chunk just before the
   * current position, leaving the stream at the start of the first such chunk. Each chunk ends
   * with a four-byte trailer (Z, info, length), so the length there gives the distance back to the
   * chunk's start. Returns true when a backward skip moved nothing, which is taken as the start of
   * the stream.
   */
  private static boolean _gotoPrevRecord(GGInputStream in) throws GGException {
    logger.debug("_Goto Prev Record");

    // Step backwards over all chunks sharing the same record id;
    // returns true when the beginning of the stream was reached.


    boolean sameRecord = true;

    boolean bof = false;
    String recId = null;

    try {
      while (sameRecord && !bof) {

        if (in.skip(-4) == 0) {
          bof = true;
        }

        if (!bof) {
          byte[] recToken = new byte[4];
          int numRead = in.read(recToken);

          if (numRead != 4) {
            throw new GGException(GGException.IO_ISSUE,
             "End of Stream when waiting for record");
          }

          if (recToken[0] != 0x5A /* Z */) {
            throw new GGException(GGException.INVALID_RECORD,
             "Expected End Marker to begin with 90[Z] token");
          }

          int len = bytesToBigEndianShort(recToken, 2);
          if (in.skip(-len) == 0) {
            bof = true;
          }

          if (!bof) {
            byte[] testBytes = new byte[len];
            // Reading the chunk returns the position to where it was before the skip, so when the
            // id differs the stream is left just past that older chunk, at the start of the group.
            in.read(testBytes);

            String newRecId = getRecordIdentifier( testBytes );

            // The first chunk seen always matches because recId starts null.
            if (recId == null || recId.equals(newRecId)) {
              if (in.skip(-len) == 0) {
                bof = true;
              }
              recId = newRecId;
            } else {
              sameRecord = false;
            }
          }
        }
      }
    } catch (IOException ioe) {
      logger.error("Exception in prev record: "+ ioe);
      throw new GGException(GGException.IO_ISSUE, ioe);
    }

    return bof;
  }

  /**
   * Moves over exactly one physical chunk, unlike the backward moves, which step over all chunks
   * sharing an id.
   */
  public static void gotoNextRecord(GGInputStream in) throws GGException {
    logger.debug("Goto Next Record");
    try {
      byte[] recToken = new byte[4];
      int numRead = in.read(recToken);

      if (numRead != 4) {
        throw new GGException(GGException.IO_ISSUE,
         "End of Stream when waiting for record");
      }

      if (recToken[0] != 0x47 /* G */) {
        throw new GGException(GGException.INVALID_RECORD,
         "Expected Begin Marker to begin with 71[G] token");
      }

      int len = bytesToBigEndianShort(recToken, 2);


      in.skip(len-4);
    } catch (IOException ioe) {
      logger.error("Exception in next record: "+ ioe);
      throw new GGException(GGException.IO_ISSUE, ioe);
    }
  }

  /**
   * Goto the first record in the configured Data Source.
   * This is a very low level routine in that it will just
   * go to the very first byte of content.
   *
   * @param in InputStream
   * @throws GGException if couldn't go to first record
   */
  public static void gotoFirstRecord(GGInputStream in) throws GGException {
    logger.debug("Goto First Record");

    _gotoBeginning(in);
  }

  public static void gotoLastTransaction(GGInputStream in) throws GGException {
    logger.debug("Goto Last Transaction");
    _gotoEnd(in);
    _gotoPrevTransaction(in);
  }

  /**
   * Leaves the stream at the start of the nearest earlier record that begins a transaction, or at
   * the start of the stream. Each readRecord moves forward over one record, so one step back
   * afterwards returns to it and two steps reach the record before it.
   */
  private static void _gotoPrevTransaction(GGInputStream in) throws GGException {
    logger.debug("_Goto Prev Transaction");

    // Step back record by record until a record that begins a
    // transaction is found or the beginning of the stream is reached.

    boolean found = false;


    _gotoPrevRecord(in);

    do {
      Record rec = readRecord(in);

      if (rec == null) {
        break;
      }

      if (rec.beginsTransaction()) {
        // the record we just read was a tx
        found = true;
        // Go back to it.
        _gotoPrevRecord(in);
      } else {
        // Go back over the record just read and the one before it.
        if (_gotoPrevRecord(in)) {
          found = true;
        }
        if (_gotoPrevRecord(in)) {
          found = true;
        }
      }
    } while (!found);
  }


  /**
   * Called right after a whole transaction was read, the first call returns to that transaction's
   * start and the second to the start of the one before.
   */
  public static void gotoPrevTransaction(GGInputStream in) throws GGException {
    logger.debug("_Goto Prev Transaction");


    _gotoPrevTransaction(in);
    _gotoPrevTransaction(in);

  }

  /**
   * Reads forward until a record begins a transaction, then steps back so the next read returns
   * that record. If the stream already sits at such a record, it ends up there again.
   */
  public static void gotoNextTransaction(GGInputStream in) throws GGException {
    logger.debug("Goto Next Transaction");

    boolean found = false;

    do {
      Record rec = readRecord(in);

      if (rec == null) {
        break;
      }

      if (rec.beginsTransaction()) {
        // Go back to it.
        found = true;
        _gotoPrevRecord(in);
      }
    } while (!found);
  }

  /**
   * Goes to the first byte of the stream; the first record there is taken as a transaction start.
   */
  public static void gotoFirstTransaction(GGInputStream in) throws GGException {
    logger.debug("Goto First Transaction");

    gotoFirstRecord(in);
  }


  public static void writeRecord(OutputStream out, Record rec)
   throws GGException {
    try {
    out.write(rec.getBytes());
    } catch (IOException ioe) {
      throw new GGException(GGException.IO_ISSUE, ioe);
    }
  }

  public static void writeTransaction(OutputStream out, Transaction tx)
   throws GGException {
    Iterator it = tx.getRecords().iterator();
    while (it.hasNext()) {
      Record rec = (Record) it.next();
      writeRecord(out, rec);
    }
  }

  /**
   * Unsigned big-endian 16-bit value, 0 to 65535; e.g. 0x01 0x2C gives 300.
   */
  public static int bytesToBigEndianShort(byte[] bytes, int startPos) {
    return ((bytes[startPos] & 0XFF) * 256) + (bytes[startPos + 1] & 0XFF);
  }

  public static String bytesToHex(byte[] bytes, int offset, int len) {
    String hex = "";

    for (int i=offset; i<offset+len; i++) {
      String tmpHex = Integer.toHexString(bytes[i]&0xFF).toUpperCase();
      if (tmpHex.length()==1) {
        tmpHex = "0"+tmpHex;
      }
      hex += tmpHex;
    }
    return hex;
  }

  public static String bytesToAscii(byte[] bytes, int offset, int len) {
    String str = "";
    for (int i=offset; i<offset+len; i++) {
      // Bytes below 32 print as '.'; every other byte is decoded on its own.
      if ((bytes[i]&0xFF) < 32) {
        str += ".";
      } else {
        str += new String(bytes, i, 1);
      }
    }
    return str;
  }

  public static String bytesToAsciiAndHex(byte[] bytes, int offset, int len) {
    return pad(bytesToAscii(bytes, offset, len) + "  (x" + bytesToHex(bytes, offset, len) + ")", 15, " ");
  }

  public static String bytesToShortAndHex(byte[] bytes, int offset, int len) {
    int shortVal = 0;
    // Lengths other than 1 or 2 show 0 as the value, with the hex still printed.
    if (len==1) {
      shortVal = (bytes[offset]&0xFF);
    } else if (len==2) {
      shortVal = bytesToBigEndianShort(bytes, offset);
    }
    return pad(shortVal + "  (x" + bytesToHex(bytes, offset, len) + ")", 15, " ");
  }

  public static long bytesToLong(byte[] bytes, int offset, int len) {
    long value = 0;

    // most significant byte first (big endian)
    for (int i=offset; i< offset+len; i++) {
      value = value << 8;
      value |= (bytes[i] & 0xff);
    }
    return value;
  }

  public static String bytesToLongString(byte[] bytes, int offset, int len) {
    return pad(String.valueOf(bytesToLong(bytes, offset, len)), 15, " ");
  }

  /**
   *
   * @param bytes - bytes to convert
   * @param offset - offset in bytes
   * @param len - bytes to make the long from
   * @param fraction - the number of decimal places, 0 returns a Long, > 0 returns Double
   * @return - Object that is Long or Double depending on how the fraction was set.
   */
  public static Number bytesToNumber(byte[] bytes, int offset, int len, int fraction) {

    // E.g. value 12345 with fraction 2 gives 123.45 as a Double; a fraction of 0 or less returns
    // the raw Long.
    long value = bytesToLong(bytes, offset, len);

    // We then need to place the decimal point
    if (fraction > 0) {
      double doubleValue = ((value * 1.0) / ( Math.pow(10.0, fraction * 1.0) ));
      return new Double(doubleValue);
    } else {
      return new Long(value);
    }
  }

  /**
   *
   * @param bytes - bytes to convert
   * @param offset - offset in bytes
   * @param len - bytes to make the long from
   * @param fraction - the number of decimal places, 0 returns a Long, > 0 returns Double
   * @return - Object that is Long or Double depending on how the fraction was set.
   */
  public static Number bytesInDPIEEFPToNumber(byte[] bytes, int offset, int len, int fraction) {

    // The bytes are the bit pattern of an IEEE 754 double, so len should be 8; fewer bytes fill
    // only the low-order bits. With fraction 0 the double is truncated toward zero.
    long value = bytesToLong(bytes, offset, len);

    double doubleValue = Double.longBitsToDouble(value);

    if (fraction == 0) {
      return new Long( (long) doubleValue);
    } else {
      return new Double(doubleValue);
    }
  }

  /**
   * A 26-character value keeps its first 23 characters, up to milliseconds. Other lengths than 23,
   * 19 or 10, and parse failures, give null.
   */
  public Date bytesContainingAsciiDateToDate(byte[] bytes, int offset, int len) {
    // expects bytes to be e.g. '2004-09-14 11:26:00.500'
    String dateString = bytesToAscii(bytes, offset, len);
    if (dateString == null) {
      return null;
    } else if (dateString.length() == 26 ) {
      dateString = dateString.substring(0, 23);
    }

    try {
      if(dateString.length() == 23) {
        return TrailConst.SDF_23.parse(dateString);
      } else if (dateString.length() == 19) {
        return TrailConst.SDF_19.parse(dateString);
      } else if (dateString.length() == 10) {
        return TrailConst.SDF_10.parse(dateString);
      } else {
        return null;
      }
    } catch (Exception e) {
      logger.error("Couldn't parse Date: " + dateString, e);
      return null;
    }
  }

  /**
   * Converts microseconds since the Julian day epoch, which falls at noon, to milliseconds since
   * 1970-01-01 UTC. Day 2440588 begins at noon on 1970-01-01, hence the extra 12 hours: a day
   * count of 2440588 with no remainder gives 43,200,000 ms. Sub-millisecond digits are dropped.
   */
  public static Date bytesContainingJulianLongToDate(byte[] bytes, int offset, int len) {
    // expects bytes to be Julian Longs

    // long [ microseconds since 1/1/4713 BC ]
    long julianLong = bytesToLong(bytes, offset, len);

    // We know micro is micro
    julianLong = julianLong/1000;
    long milli = julianLong%1000;

    julianLong = julianLong/1000;
    long secs = julianLong%60;

    julianLong = julianLong/60;
    long mins = julianLong%60;

    julianLong = julianLong/60;
    long hours = julianLong%24;

    julianLong = julianLong/24;

    //Now we know julianLong is the julianDay
    long daysSince1_1_4713BC_to_1_1_1970 = 2440588L;

    julianLong = julianLong - daysSince1_1_4713BC_to_1_1_1970;
    julianLong = julianLong*24 + hours + 12;
    julianLong = julianLong*60 + mins;
    julianLong = julianLong*60 + secs;
    julianLong = julianLong*1000 + milli;

    return new Date(julianLong);
  }

  public static String bytesContainingJulianLongToString(byte[] bytes, int offset, int len) {
    // expects bytes to be Julian Longs

    // long [ microseconds since 1/1/4713 BC ]
    long julianLong = bytesToLong(bytes, offset, len);

    long micro = julianLong%1000;

    return TrailConst.SDF_JULIAN_TS.format( bytesContainingJulianLongToDate(bytes, offset, len) ) + "." + String.format("%03d", micro);
  }

  public static String tokenToString( byte[] bytes, int offset) {
    String tokenString = "TokenID ";
    tokenString += bytesToAscii(bytes, offset, 1);

    tokenString += ", Info " + (bytes[offset+1] & 0xFF);

    tokenString += ", Length " + bytesToBigEndianShort(bytes, offset+2);

    return tokenString;
  }

  /**
   * Only pads; a longer string is returned unchanged.
   */
  private static String pad(String str, int len, String padWith) {
    if (str.length() < len) {
      for (int i=str.length(); i<len; i++) {
        str += padWith;
      }
    }
    return str;
  }

  public static String headerToString(byte[] bytes, int offset) {
    String hdr = "GoldenGate Data Header:\n";

    // The header begins eight bytes after the record start, so the byte tests above read these
    // fields at offset+8 beyond the header offsets listed here.
    int hdrOff = offset+8;

    hdr += "Hdr-Ind     :   "+ bytesToAsciiAndHex(bytes, hdrOff+0, 1) + "   ";
    hdr += "Partition   :   "+ bytesToAsciiAndHex(bytes, hdrOff+1, 1) + "\n";

    hdr += "UndoFlag    :   "+ bytesToAsciiAndHex(bytes, hdrOff+2, 1)+ "   ";
    hdr += "BeforeAfter :   "+ bytesToAsciiAndHex(bytes, hdrOff+3, 1) + "\n";

    hdr += "Reclength   :   "+ bytesToShortAndHex(bytes, hdrOff+4, 2) + "   ";
    hdr += "IO Time     :   "+ bytesContainingJulianLongToString(bytes, hdrOff+8, 8) + "\n";

    hdr += "IOType      :   "+ bytesToShortAndHex(bytes, hdrOff+6, 1) + "   ";
    hdr += "OrigNode    :   "+ bytesToShortAndHex(bytes, hdrOff+7, 1) + "\n";

    hdr += "TransInd    :   "+ bytesToAsciiAndHex(bytes, hdrOff+28, 1)+  "   ";
    hdr += "FormatType  :   " + bytesToAsciiAndHex(bytes, hdrOff+29, 1) + "\n" ;

    hdr += "SysKeyLen   :   "+ bytesToShortAndHex(bytes, hdrOff+30, 1) + "   ";
    hdr += "Incomplete  :   "+ bytesToAsciiAndHex(bytes, hdrOff+31, 1) + "\n";

    hdr += "AuditRBA    :   "+ bytesToLongString(bytes, hdrOff+24, 4) +"   ";
    hdr += "AuditPos    :   "+ bytesToLongString(bytes, hdrOff+16, 8) + "\n";

    hdr += "Continued   :   "+ bytesToAsciiAndHex(bytes, hdrOff+32, 1)+ "   ";
    hdr += "RecCount    :   "+ bytesToShortAndHex(bytes, hdrOff+33, 1) + "\n";

    return hdr;
  }

  public static Date headerTimestampToDate(byte[] bytes, int offset) {
    int hdrOff = offset+8;

    return bytesContainingJulianLongToDate(bytes, hdrOff+8, 8);
  }
}

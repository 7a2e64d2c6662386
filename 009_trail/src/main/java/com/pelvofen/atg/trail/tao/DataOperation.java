/*
 * Represents an insert, update, delete or truncate record and decodes its raw trail bytes when
 * they are first needed. The buffer may hold several consecutive records, which _populateImage
 * walks using each record's length field. It gathers ordinary columns and appends LOB chunks to
 * one column across partial or continued records. Before and after images, table metadata,
 * transaction indicator and origin timestamp are each parsed on first access and then cached in
 * fields. toString parses every record again on its own to build a readable dump, without touching
 * the cached images.
 */
package com.pelvofen.atg.trail.tao;

import com.pelvofen.atg.trail.util.TrailUtil;

import java.util.Date;

public class DataOperation extends Record
{
    private static final int TX_UNKNOWN = 0;
    private static final int TX_FIRST = 0;
    private static final int TX_MIDDLE = 1;
    private static final int TX_LAST = 2;
    private static final int TX_ENTIRE = 3;
    
    private static String[] _txNames =
        {
            "First",
            "Middle",
            "Last",
            "Entire"
        };

    private int _txIndicator = TX_UNKNOWN;
    
    DataImage _beforeImage = null;
    DataImage _afterImage =  null;
    MetaDataImage _metaData = null;
    
    /**
     * Set after the first image parse, even when there are no bytes, so parsing happens at most
     * once per object.
     */
    boolean populatedImages = false; 
    
    /**
     * Only the four data-change record types are accepted; any other type throws
     * IllegalArgumentException.
     */
    public DataOperation(Record.RType type)
    {
        super(type);
        
        if ((type != Record.RType.RT_INSERT) &&
            (type != Record.RType.RT_UPDATE) &&
            (type != Record.RType.RT_DELETE) &&
            (type != Record.RType.RT_TRUNCATE))
        {
            throw new IllegalArgumentException("Invalid type for DataOperation");
        }
    }
    
    public DataOperation(byte[] byteRep) 
    {
        super(byteRep);
        setType(TrailUtil.getDataOperationType(byteRep));
    }
    
    /**
     * Copies first[foff, foff+flen) followed by second[soff, soff+slen) into a new array; e.g. an
     * existing 4-byte value plus a 10-byte chunk gives 14 bytes. first may be null when flen is 0.
     */
    private byte[] lobJoin(byte[] first, int foff, int flen, byte[] second, int soff, int slen)
    {
        if ((second == null) || (slen < 0) || (soff < 0) || (soff > second.length - slen))
            throw new IllegalArgumentException("LOB data exceeds record bounds");
        
        byte[] retBytes = new byte[flen + slen];
        
        int rind = 0;
        if (first != null) {
            for(int i = foff; i < foff + flen; i++) retBytes[rind++] = first[i];
        }
        for(int i = soff; i < soff + slen; i++) retBytes[rind++] = second[i];
        
        return retBytes;
    }
    
    private int _populateImage(DataImage img, byte[] bytes, int curPos)
    {
        return(_populateImage(img, bytes, curPos, false));
    }
    
    /**
     * Parses one image starting at curPos and returns the position just past the last record it
     * read. Only uncompressed and field-compressed images are decoded; for any other type, no
     * columns are added and curPos comes back unchanged. Unless justOne is set, it keeps reading
     * the following records while the current one is flagged partial or continued, so a row split
     * across records ends up in one image.
     */
    private int _populateImage(DataImage img, byte[] bytes, int curPos, boolean justOne)
    {
        img.setFieldCompressionType(TrailUtil.getDataOperationFieldCompression(bytes, curPos));
        
        if ((img.getFieldCompressionType() == DataImage.FIELDS_COMPRESSED) ||
            (img.getFieldCompressionType() == DataImage.FIELDS_UNCOMPRESSED)) {
            boolean finished = false;
            while(!finished) {
                int dataPos = TrailUtil.getDataPosition(bytes, curPos);
                int dataLen = TrailUtil.bytesToBigEndianShort(bytes, dataPos+2);
                boolean moreData = true;
                // Skips the 4 bytes that hold the data token and its length, so dataPos points at
                // the payload, which spans dataLen bytes.
                dataPos += 4;

                int startDataPos = dataPos;
                if (TrailUtil.isLob(bytes, curPos)) {
                    // A LOB chunk has a 4-byte column index, then 12 unread bytes, then a 4-byte
                    // chunk size, then the chunk data.
                    int colIndex = (int)TrailUtil.bytesToLong(bytes, dataPos, 4);
                    dataPos += 16;
                    int dataSize = (int)TrailUtil.bytesToLong(bytes, dataPos, 4);
                    dataPos += 4;
                    DataImageColumn column = img.getColumn(colIndex);
                    // The first chunk for a column not yet seen creates that column with a null
                    // value and marks the whole image as LOB only; later chunks find the column
                    // and are appended to it.
                    if (column == null) {
                        column = img.addColumn(colIndex, null);
                        img.setLobOnly();
                    }
                    if (column != null) {
                        byte[] currBytes = column.getBytes();
                        if (// There is a column already 
                            (currBytes != null) && 
                            // It looks like it's a LOB in indeterminate format
                            (currBytes.length == 4) && 
                            (currBytes[0] == -1) &&
                            (currBytes[1] == -1)) {
                            
                            // Clear the indeterminate marker bytes; the first
                            // one only when data is coming in
                            if (dataSize > 0)
                                currBytes[0] = 0x00;
                            currBytes[1] = 0x00;
                        }
                        
                        // Appends this chunk to what the column already holds, so chunks from
                        // successive continued records build up in order.
                        byte[] newBytes = lobJoin(currBytes, 0, currBytes == null ? 0 : currBytes.length,
                                                  bytes, dataPos, dataSize);
                        column.setValue(newBytes);
                    }
                }
                else {
                    // A non-LOB payload is a run of entries, each a 2-byte index, a 2-byte length
                    // and the data; e.g. 00 03 00 02 41 42 adds column 3 with two bytes and moves
                    // dataPos forward by 6.
                    while(dataPos < startDataPos + dataLen) {
                        int colIndex = TrailUtil.bytesToBigEndianShort(bytes, dataPos);
                        dataPos += 2;
                        int colLen = TrailUtil.bytesToBigEndianShort(bytes, dataPos);
                        dataPos += 2;

                        // Rejects a length that would read past the end of the buffer, before any
                        // copying.
                        if ((colLen < 0) || (dataPos < 0) || (dataPos > bytes.length - colLen))
                            throw new IllegalArgumentException("Column data exceeds record bounds");
                        
                        byte[] colData = new byte[colLen];
                        for(int i = 0; i < colLen; i++)
                            colData[i] = bytes[dataPos + i];
                        img.addColumn(colIndex, colData);
                        
                        dataPos += colLen;
                    }
                }
                
                // The 2 bytes after the record's first two hold its total length, which is used to
                // step to the next record.
                int nextRecOffset = TrailUtil.bytesToBigEndianShort(bytes, curPos + 2);
                
                finished = (true);
                
                if ((!justOne) && (TrailUtil.isPartial(bytes, curPos) || TrailUtil.isContinued(bytes, curPos)))
                    finished = false;
                
                // A step of zero or less would revisit the same record forever, so it is rejected
                // whenever more records are expected.
                if (!finished && nextRecOffset <= 0)
                    throw new IllegalArgumentException("Invalid record length");
                
                curPos += nextRecOffset;
            }
        }
        
        return(curPos);
    }
    
    /**
     * A flagged before image starts at offset 0. The after image is checked wherever parsing of
     * the before image stopped, which is offset 0 when there is no before image.
     */
    private void _getImages()
    {
        if (!populatedImages) {
            if (getBytes() != null) {
                byte[] record = getBytes();
                int curPos = 0;
                
                if (TrailUtil.isBeforeImage(record, curPos)) {
                    _beforeImage = new DataImage(this, TrailUtil.getDataOperationTxType(record, curPos));
                    curPos = _populateImage(_beforeImage, record, curPos);
                }
                if (TrailUtil.isAfterImage(record, curPos)) {
                    _afterImage = new DataImage(this, TrailUtil.getDataOperationTxType(record, curPos));
                    curPos = _populateImage(_afterImage, record, curPos);
                    _afterImage.setBefore(false);
                }
            }

            populatedImages = true;
        }
    }
    
    public DataImage getAfterImage()
    {
        _getImages();
        return(_afterImage);
    }
    
    /**
     * If this is set before any getter has run on an operation built from bytes, the first
     * getAfterImage or getBeforeImage call parses the bytes and replaces it whenever the record
     * holds an after image.
     */
    public void setAfterImage(DataImage image)
    {
        _afterImage = image;
    }

    public DataImage getBeforeImage()
    {
        _getImages();
        return(_beforeImage);
    }
    
    public void setBeforeImage(DataImage image)
    {
        _beforeImage = image;
    }
    
    /**
     * Built once from the unparsed table path in the bytes; for an operation without bytes it
     * stays null until setMetaData is called.
     */
    public MetaDataImage getMetaData()
    {
        if (_metaData == null) {
            if (getBytes() != null)
                _metaData = new MetaDataImage(TrailUtil.getUnparsedTablePath(getBytes()));
        }
            
        return _metaData;
    }
    
    public void setMetaData(MetaDataImage data)
    {
        _metaData = data;
    }
    
    public int getTxIndicator()
    {
        if (_txIndicator == TX_UNKNOWN) {
            byte[] bytes = getBytes();
            if (bytes != null) {
                // Compare the first record's length against the buffer length.
                int firstRecInd = TrailUtil.getDataOperationTxType(bytes, 0);
                int firstRecLen = TrailUtil.bytesToBigEndianShort(bytes, 2);
                if (bytes.length == firstRecLen) {
                    // Only one record in the buffer
                    _txIndicator = firstRecInd;
                }
                else {
                    // Pull the TX indicator off the last record...
                    int lastRecPos = bytes.length - TrailUtil.bytesToBigEndianShort(bytes, bytes.length - 2);
                    // The last record's start is the buffer length minus the length stored in the
                    // buffer's final 2 bytes; e.g. a 300-byte buffer ending in 120 puts the last
                    // record at 180.
                    int lastRecInd = TrailUtil.getDataOperationTxType(bytes, lastRecPos);
                    
                    // Combines the two ends of a multi-record buffer. First followed by Last gives
                    // Entire (3), and First followed by Middle gives Middle. In any other case the
                    // last record's indicator wins, e.g. Middle followed by Last gives Last.
                    if ((firstRecInd == TX_FIRST) &&
                        (lastRecInd == TX_LAST))
                        _txIndicator = TX_ENTIRE;
                    else if ((firstRecInd == TX_FIRST) && (lastRecInd == TX_MIDDLE))
                        _txIndicator = TX_MIDDLE;
                    else
                        _txIndicator = lastRecInd;
                }
            }
        }

        return _txIndicator;
    }
    
    public String getTxIndicatorName()
    {
        return getTxIndicatorName(getTxIndicator());
    }
    
    /**
     * Indexes the name array directly with the indicator, so ind must be 0 to 3.
     */
    public static String getTxIndicatorName(int ind)
    {
        return(_txNames[ind]);
    }
    
    public void setTxIndicator(int indicator)
    {
        _txIndicator = indicator;
    }
    
    @Override
    public boolean endsTransaction()
    {
        int txInd = getTxIndicator();
        return ((txInd == TX_ENTIRE) || (txInd == TX_LAST));
    }

    @Override
    public boolean beginsTransaction()
    {
        int txInd = getTxIndicator();
        return ((txInd == TX_ENTIRE) || (txInd == TX_FIRST));
    }

    @Override
    public Date getOriginTs()
    {
        // Reads the timestamp from the header of the first record, at offset 0, and caches it in
        // the superclass.
        if (super.getOriginTs() == null)
            super.setOriginTs(TrailUtil.headerTimestampToDate(getBytes(), 0));
        return super.getOriginTs();
    }
    
    @Override
    public String toString()
    {
        // Walks every record in the buffer by its length, printing its start, header and data
        // tokens, then the header, then its images. Each image is parsed with justOne set into a
        // new DataImage, so the dump shows each record's own chunk. Requires non-null bytes and
        // metadata.
        String dumpStr = "";
        
        byte[] bytes = getBytes();
        int offset = 0;
        boolean more = true;
        
        while(more) {
            // Walk through all present DataOperations
            
            // Dump the record's start, header and data tokens
            dumpStr += TrailUtil.tokenToString(bytes, offset) + "\n";
            int recLen = TrailUtil.bytesToBigEndianShort(bytes, offset+2);
            
            dumpStr += TrailUtil.tokenToString(bytes, offset + 4) + "\n";
            int headerLen = TrailUtil.bytesToBigEndianShort(bytes,offset+6);
            dumpStr += TrailUtil.headerToString(bytes, offset) + "\n";
            
            // The data token follows the 4-byte start token, the 4-byte header token and headerLen
            // bytes of header.
            int dataOffset = offset + headerLen + 8;
            dumpStr += TrailUtil.tokenToString(bytes, dataOffset) + "\n";
            
            dumpStr += "\nName: " + getMetaData().getUnparsedTablePath();
            dumpStr += "   Type: " + getTypeName() + "\n";
            DataImage img = null;
            if (TrailUtil.isBeforeImage(bytes, offset)) {
                img = new DataImage(this, TrailUtil.getDataOperationTxType(bytes, offset));
                _populateImage(img, bytes, offset, true);
                dumpStr += "\nBefore Image:\n" + img;
            }
            if (TrailUtil.isAfterImage(bytes, offset)) {
                img = new DataImage(this, TrailUtil.getDataOperationTxType(bytes, offset));
                img.setBefore(false);
                _populateImage(img, bytes, offset, true);
                dumpStr += "\nAfter Image:\n" + img;
            }
            
            // After stepping past the record, its end token is the 4 bytes just before the new
            // offset.
            offset += recLen;
            
            // Token at the end of the record
            dumpStr += TrailUtil.tokenToString(bytes, offset - 4) + "\n";
            if (offset >= bytes.length)
                more = false;
            else
                dumpStr += "\n";
        }

        return(dumpStr);
    }
}

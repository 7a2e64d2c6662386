/*
 * Holds one row image of a data operation: a list of indexed columns, plus the transaction
 * indicator and field compression type read for that image. DataOperation creates images while
 * parsing, sets their compression and LOB state, and adds columns one at a time. Callers then look
 * up columns by index. toString renders the columns as a hex and ASCII dump, followed by a table
 * of each column's index and length. Each image keeps a reference to its owning operation and a
 * before/after flag, which starts as before.
 */
package com.pelvofen.atg.trail.tao;

import com.pelvofen.atg.trail.util.TrailUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DataImage extends TrailObject 
{
    /**
     * Created by the first addColumn call; stays null for an image with no columns, and getColumns
     * returns that null as is.
     */
    private List  _columns           = null;
    private int   _txIndicator;
    /**
     * Set when a LOB chunk creates a new column; toString then reports the compression as LOB
     * instead of the field compression name.
     */
    private boolean _lobOnly = false;
    private boolean before = true;
    private DataOperation parent = null;
    
    public final static int FIELDS_UNKNOWN         = -1;
    public final static int FIELDS_UNCOMPRESSED    = 0;
    public final static int FIELDS_COMPRESSED      = 1;
    public final static int FIELDS_PKCOMPRESSED    = 2;
    public final static int FIELDS_BYTECOMPRESSED  = 3;
    /**
     * Indexed by the FIELDS_ constants 0 to 3, so this order must match their values.
     */
    private static String[] _fieldCompressionNames =
        {
            "Uncompressed",
            "Field Compressed",
            "Field PK Compressed",
            "Byte Compressed"
        };
    
    private int _fieldCompressionType = FIELDS_UNKNOWN;
    
    public DataImage(DataOperation parent, int txIndicator)
    {
        super(null);
        
        _txIndicator = txIndicator;
        this.parent = parent;
    }
    
    /**
     * No transaction indicator is known for an image built from raw bytes, so it starts at -1
     * until setTxIndicator is called.
     */
    public DataImage(DataOperation parent, byte[] byteRep)
    {
        super(byteRep);
        
        _txIndicator = -1;
        this.parent = parent;
    }
    
    public boolean isBefore() {
        return before;
    }

    public void setBefore(boolean before) {
        this.before = before;
    }

    public DataOperation getParent()
    {
        return parent;
    }
    
    /**
     * An image has no byte form of its own; its data is held by its columns.
     */
    @Override
    protected byte[] getByteRep()
    {
        return null;
    }
    
    public void setLobOnly()
    {
        _lobOnly = true;
    }

    /**
     * Appends without checking for an existing index, so a repeated index gives two entries and
     * getColumn finds the earlier one.
     */
    public DataImageColumn addColumn(int index, Object value)
    {
        DataImageColumn newColumn = new DataImageColumn(this, index, value);
        if (_columns == null)
            _columns = new ArrayList();
        _columns.add(newColumn);
        
        return(newColumn);
    }
    
    public void addColumn(DataImageColumn newColumn)
    {
        if (_columns == null)
            _columns = new ArrayList();
        _columns.add(newColumn);
    }
    
    public List getColumns()
    {
        return(_columns);
    }
    
    /**
     * Scans in insertion order and returns the first column whose index matches; returns null when
     * none match or no column was added.
     */
    public DataImageColumn getColumn(int columnIndex)
    {
        if (_columns == null)
            return null;
        
        Iterator it = _columns.iterator();
        while(it.hasNext()) {
            DataImageColumn col = (DataImageColumn)it.next();
            if (col.getIndex() == columnIndex)
                return col;
        }

        return null;
    }
    
    public void setColumns(List _columns) 
    {
        this._columns = _columns;
    }

    public int getTxIndicator() 
    {
        return _txIndicator;
    }
    
    public void setTxIndicator(int indicator)
    {
        _txIndicator = indicator;
    }
    
    public int getFieldCompressionType()
    {
        return(_fieldCompressionType);
    }
    
    public void setFieldCompressionType(int compressionType)
    {
        _fieldCompressionType = compressionType;
    }
    
    /**
     * Precondition: the compression type must be 0 to 3, because it is used directly as an array
     * index and the default FIELDS_UNKNOWN is -1.
     */
    public String getFieldCompressionTypeName()
    {
        return(_fieldCompressionNames[_fieldCompressionType]);
    }

    @Override
    public String toString()
    {
        StringBuilder retStr = new StringBuilder();
        
        retStr.append("Transaction: ").append(DataOperation.getTxIndicatorName(_txIndicator));
        retStr.append(" Compression: ").append(_lobOnly ? "LOB" : getFieldCompressionTypeName()).append("\n");
        
        String hex = "";
        String ascii = "";
        String columns = "";
        // An image with no columns still prints its header line and an empty dump.
        Iterator it = (_columns == null) ? new ArrayList().iterator() : _columns.iterator();
        while (it.hasNext()) {
            DataImageColumn dic = (DataImageColumn)it.next();
            int index = dic.getIndex();
            int len = dic.getBytes().length;
            // Each column is shown as a 2-byte big-endian index and a 2-byte length, then its
            // data; e.g. index 300 gives the bytes 0x01 0x2C.
            byte[] indexLenBytes = new byte[4];
            indexLenBytes[0] = (byte)(index / 256);
            indexLenBytes[1] = (byte)(index % 256);
            indexLenBytes[2] = (byte)(len / 256);
            indexLenBytes[3] = (byte)(len % 256);
            
            String indexHex = TrailUtil.bytesToHex(indexLenBytes, 0, 2);
            String lenHex = TrailUtil.bytesToHex(indexLenBytes, 2, 2);
            
            columns += new StringBuilder().append(index).append(" (x").append(indexHex).append(")  ").append(len).append(" (x").append(lenHex).append(")\n").toString();
            hex += indexHex;
            hex += lenHex;
            hex += TrailUtil.bytesToHex(dic.getBytes(), 0, len);
            
            ascii += TrailUtil.bytesToAscii(indexLenBytes, 0, 2);
            ascii += TrailUtil.bytesToAscii(indexLenBytes, 2, 2);
            ascii += TrailUtil.bytesToAscii(dic.getBytes(), 0, len);
        }
        int newLineCounter = 0;
        int hexCount = 0;
        int asciiCount = 0;
        String hexLine = "";
        String asciiLine = "";
        // Puts a space after every 4 hex digits and ends a line after every 40 hex digits (20
        // bytes); it takes one ASCII character per two hex digits, matching one ASCII character
        // per byte.
        for(int i = 0; i < hex.length(); i++) {
            hexLine += hex.charAt(i);
            if (++hexCount == 4) {
                hexLine += " ";
                hexCount = 0;
            }
            if (++asciiCount == 2) {
                asciiLine += ascii.charAt(i / 2);
                asciiCount = 0;
            }
            if (++newLineCounter == 40) {
                retStr.append(hexLine).append(" | ").append(asciiLine).append("\n");
                newLineCounter = 0;
                hexLine = "";
                asciiLine = "";
            }
        }
        if (newLineCounter != 0) {
            // A full line is 40 digits plus 10 spaces, or 50 characters, so padding a short last
            // line to 50 keeps its " | " aligned with the lines above.
            if (hexLine.length() < 50) {
                // Pad it out...
                for(int i = hexLine.length(); i < 50; i++)
                    hexLine += " ";
            }
            retStr.append(hexLine).append(" | ").append(asciiLine).append("\n");
        }
        
        retStr.append("\n").append(columns);
        
        return retStr.toString();
    }
}

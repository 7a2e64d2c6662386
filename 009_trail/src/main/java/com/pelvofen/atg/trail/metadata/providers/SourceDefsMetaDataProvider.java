/*
 * Loads table definitions from a text file once, in the constructor, into a sorted map keyed by
 * table path, and then answers metadata requests and container and item listings from that map
 * alone. The constructor reads the file line by line. A start-marker line opens a new image, and
 * the columns line sets the expected column count and turns on column mode. The end marker turns
 * column mode off and keeps the image only if the counted column lines match that count. Each
 * column line is split into a name and integers, read by position through the index constants. Any
 * exception while loading is logged, and definitions stored before it stay available.
 */
package com.pelvofen.atg.trail.metadata.providers;

import com.pelvofen.atg.trail.metadata.MetaDataProvider;
import com.pelvofen.atg.trail.metadata.SQLDialect;
import com.pelvofen.atg.trail.metadata.dialects.OracleDialect;
import com.pelvofen.atg.trail.tao.MetaDataImage;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This provider reads a Source Definitions file from the GoldenGate Server Component and interprets it for you
 *
 */
public class SourceDefsMetaDataProvider implements MetaDataProvider {
    
    private static final Logger logger = LoggerFactory.getLogger(SourceDefsMetaDataProvider.class);
    
    
    
    /**
     * Keyed by the text after the start marker; the TreeMap makes getContainers and getItems
     * return results in key order, and a repeated table definition replaces the earlier one.
     */
    Map _loadedDefs = new TreeMap();

    
    private static final String START_DEF = "Definition for table";
    private static final String COLUMNS = "Columns:";
    private static final String END_DEF = "End of definition";

    /**
     * Positions of the integers that follow the column name on a column line; addColumn reads
     * Data_Type, Scale, Null, Internal_Length, Key_Column and Sub_Data_Type.
     */
    private static final int Data_Type = 0;
    private static final int External_Length = 1;
    private static final int Fetch_Offset = 2;
    private static final int Scale = 3;
    private static final int Level = 4;
    private static final int Null = 5;
    private static final int Bump_if_Odd = 6;
    private static final int Internal_Length = 7;
    private static final int Binary_Length = 8;
    private static final int Table_Length = 9;
    private static final int Most_Significant_DT = 10;
    private static final int Least_Significant_DT = 11;
    private static final int High_Precision = 12;
    private static final int Low_Precision = 13;
    private static final int Elementary_Item = 14;
    private static final int Occurs = 15;
    private static final int Key_Column = 16;
    private static final int Sub_Data_Type = 17;
    
    
    /**
     * @param fileName A fully qualified file name pointing at a Server Component source defs file.
     */
    public SourceDefsMetaDataProvider(String fileName) {
        logger.debug("Loading Source Defs Directory from: " + fileName);
        try {
            File f = new File(fileName);
            FileReader fr = new FileReader(f);
            BufferedReader br = new BufferedReader(fr);
            try {
            String line = null;
            MetaDataImage mdi = null;
            boolean colMode = false;
            int numCols = 0;
            int colCount = 0;
            while ((line = br.readLine()) != null) {
                if (line.startsWith(START_DEF)) {
                    mdi = createMetaDataImage(line);
                    // colCount restarts per table, but numCols keeps its value until the next
                    // columns line.
                    colCount = 0;
                } else if (line.startsWith(COLUMNS) ) {
                    numCols = getNumber(line,COLUMNS);
                    colMode = true;
                } else if (line.startsWith(END_DEF)) {
                    colMode = false;
                    // A mismatch drops the whole table; for example, "Columns: 5" followed by four
                    // column lines logs a warning and stores nothing.
                    if (colCount != numCols) {
                        logger.warn("Incorrect Column Count in Source Defs" + fileName + mdi.getUnparsedTablePath() + " " + colCount + "<>" + numCols);
                    } else {
                        _loadedDefs.put(mdi.getUnparsedTablePath(), mdi);
                        logger.info("Created MetaDataImage: " + mdi.getUnparsedTablePath());
                    }
                } else if (colMode) {
                    addColumn(mdi, line);
                    colCount++;
                }
            }
            } finally {
                br.close();
            }
        } catch (Throwable t) {
            logger.error("Error loading source defs:" + fileName,t);
        }
    }

    private MetaDataImage createMetaDataImage(String line) {
        MetaDataImage mdi = null;
        // "Definition for table  S.T" becomes the key "S.T", with surrounding blanks trimmed.
        String table = line.substring(START_DEF.length()).trim();
        mdi = new MetaDataImage(table);
        return mdi;
    }


    private int getNumber(String line, String ignoreChars) {
        int num = 0;
        String numString = line.substring(ignoreChars.length()).trim();
        // A remainder that is not an integer throws NumberFormatException, which ends loading
        // through the constructor's catch.
        return Integer.parseInt(numString);
    }

    private void addColumn(MetaDataImage mdi, String line) {
        //Replace Tabs
        while (line.indexOf("\t") != -1) {
            line = line.replace('\t',' ');
        }
        //Replace dual spaces
        while (line.indexOf("  ") != -1) {
            line = line.replaceAll("  ", " ");
        }
        StringTokenizer st = new StringTokenizer(line," ");
        String colName = null;
        if (st.hasMoreTokens()) {
            colName = st.nextToken();
        }
        int index = 0;
        // Each token after the name must be an integer, and at most 30 fit; positions not present
        // stay zero, so a short line reads as not nullable and not a key.
        int[] numArray = new int[30];
        while (st.hasMoreTokens()) {
            numArray[(index++)] = Integer.parseInt(st.nextToken());
            
        }
        
        int sqlType = Types.OTHER;
        // Codes not listed stay Types.OTHER; code 64 gives DOUBLE when Sub_Data_Type is 2 or 3,
        // otherwise VARCHAR.
        switch (numArray[Data_Type]) {
            case 0 : sqlType = Types.CHAR; break;
            case 64 : if (numArray[Sub_Data_Type] == 2 || numArray[Sub_Data_Type] == 3) {
                sqlType = Types.DOUBLE;
            } else {
                sqlType = Types.VARCHAR; 
            } break;
            case 130 : sqlType = Types.DECIMAL; break;
            case 131 : sqlType = Types.DECIMAL; break;
            case 132 : sqlType = Types.DECIMAL; break;
            case 133 : sqlType = Types.DECIMAL; break;
            case 134 : sqlType = Types.DECIMAL; break;
            case 135 : sqlType = Types.DECIMAL; break;
            case 141 : sqlType = Types.DOUBLE; break;
            case 192 : sqlType = Types.TIMESTAMP; break;
        }
        int size =numArray[Internal_Length]; 
        int fraction = numArray[Scale];
        // Only the exact value 1 sets these flags; a key column is also marked unique and
        // registered as a primary key.
        boolean nullable = numArray[Null] == 1 ? true : false;
        boolean pk = numArray[Key_Column] == 1 ? true : false;
        boolean unique = pk;

        mdi.addColumn(colName, sqlType, size, fraction, pk, nullable, unique);
        if (pk) {
            mdi.addPrimaryKey(colName);
        }
    }



    public MetaDataImage requestMetaData(MetaDataImage attributes) {
        // Matches only on the unparsed table path, ignoring catalog, schema and table attributes;
        // an unknown path returns null.
        return (MetaDataImage) _loadedDefs.get(attributes.getUnparsedTablePath());
    }

    public SQLDialect getSQLDialect() {
        // Returns a new instance on each call.
        return new OracleDialect(); 
    }
    
    public List getContainers() {
        List results = new ArrayList();
        Iterator it = _loadedDefs.keySet().iterator();
        while( it.hasNext() ) {
            String keyValue = (String) it.next();
            // The container is the text before the last dot, so key "A.B.T" gives container "A.B".
            int dotIndex = keyValue.lastIndexOf(".");
            String pre = keyValue.substring(0,dotIndex);
            if (!results.contains(pre)) {
                results.add(pre);
            }
        }
        return results;
    }
    
    public List getItems(String containerName) {
        List results = new ArrayList();
        Iterator it = _loadedDefs.keySet().iterator();
        while (it.hasNext()) {
            String keyValue = (String) it.next();
            // The added dot keeps container "A" from matching keys under "AB"; container "A" with
            // key "A.B.T" yields item "B.T".
            if (keyValue.startsWith(containerName + ".")) {
                String post = keyValue.substring(containerName.length() + 1);
                if (!results.contains(post)) {
                    results.add(post);
                }
            }
        }
        
        return results;
    }

}

package com.pelvofen.atg.datasource;

import com.pelvofen.atg.datasource.meta.DsMetaData;
import com.pelvofen.atg.util.InstanceCounter;

import java.io.IOException;
import java.io.Reader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Data source holding a reader for XML input.
 */
public class XMLDataSource extends AbstractDataSource {

    private static final Logger logger = LoggerFactory.getLogger(XMLDataSource.class);

    // Count instances of this class.
    private static final InstanceCounter counter = new InstanceCounter(1, XMLDataSource.class);
    
    private Reader xmlInput;
    
    /** Creates a new instance of XMLDataSource
     * @param input reader for the XML input
     */
    public XMLDataSource(Reader input, DataSourceConfig conf, DsMetaData meta) {
        super(conf, meta);
        // Each instance is counted here and uncounted in close. An instance that is never closed
        // stays counted, and closing twice decrements twice.
        counter.increment();
        this.xmlInput = input;
    }
    
    /**
     * Closes the DataSource and the XML input.
     */
    public void close() {
        // The superclass closes first and the reader last. An IOException from the reader is
        // logged as a warning and not rethrown.
        super.close();
        logger.debug("Closing, " + getName());
        counter.decrement();
        try {
            this.xmlInput.close();
        }
        catch (IOException ioe) {
            logger.warn("exception closing input stream, " + ioe);
        }
    }
    
    /**
     * 
     * @return String value with image of the XMLDataSource
     */
    public String toString() {
        return "XmlDataSource[ " + super.toString() + "]";
    }
    
    /**
     * Not supported for XmlDataSource.
     */
    public void start() {
        // start, suspend and resume always throw UnsupportedOperationException for this source.
        throw new UnsupportedOperationException("Not supported yet.");
    }
    
    /**
     * Not supported for XmlDataSource.
     */
    public void suspend() {
        throw new UnsupportedOperationException("Not supported yet.");
    }
    
    /**
     * Not supported for XmlDataSource.
     */
    public void resume() {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}

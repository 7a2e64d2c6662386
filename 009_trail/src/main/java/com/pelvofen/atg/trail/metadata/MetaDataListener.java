package com.pelvofen.atg.trail.metadata;

import com.pelvofen.atg.trail.tao.MetaDataImage;

/**
 * Events that occur on MetaDataStorage
 *
 */
public interface MetaDataListener {
    /**
     * The given MetaData was added to storage.
     * 
     * @param mdi The new MetaData that was added
     */
    public void added(MetaDataImage mdi);
    /**
     * The given MetaData was updated in storage.
     * 
     * @param mdi The updated MetaData
     */
    public void updated(MetaDataImage mdi);
    /**
     * The given MetaData was deleted from storage.
     * 
     * @param mdi The MetaData that was deleted
     */
    public void deleted(MetaDataImage mdi);
}

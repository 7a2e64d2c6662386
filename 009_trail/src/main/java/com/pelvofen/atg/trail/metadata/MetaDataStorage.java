package com.pelvofen.atg.trail.metadata;

import com.pelvofen.atg.trail.tao.MetaDataImage;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Storage for previously accessed remote MetaData.  When information for a particular metadata entry is requested,
 * the local store is queried for that metadata image.  If the metadata image does not exist (Cache MISS), a 
 * {@link MetaDataProvider} may provide the metadata, which is then added to the store.
 * <p>
 * Future requests will then obtain all needed metadata from the local store, rather than connecting to a remote source.
 *
 */
public class MetaDataStorage {
    private static final Logger logger = LoggerFactory.getLogger(MetaDataStorage.class);
    
    private List _listeners = new ArrayList();
    /**
     * Images are keyed by unparsed table path and kept in sorted key order, so getImages() lists
     * them ordered by that path.
     */
    private SortedMap _metaData = new TreeMap();
    private MetaDataProvider _provider = null;
    /**
     * This holds a cached copy of the map's values for getImages(). Null means it must be rebuilt,
     * and every store() resets it.
     */
    private List _images = null;

    /**
     * Create a storage area for MetaData.
     */
    public MetaDataStorage() {
    }
    /**
     * Create a storage area for MetaData, using the given provider to retrieve it if unavailable from cache.
     * 
     * @param provider  a provider to which requests to retrieve metadata will be made if data is not already available
     */
    public MetaDataStorage(MetaDataProvider provider) {
        if (provider != null) {
            logger.debug("MetaData storage created with " + provider.getClass().getName() + " provider");
        }
        _provider = provider;
    }
    
    /**
     * Add a MetaDataListener to the listener list
     * 
     * @param mdl a callback listener to add to the notification list.
     */
    public void addListener(MetaDataListener mdl) {
        // Duplicates are not checked, so a listener added twice is notified twice.
        _listeners.add(mdl);
    }
    
    private static final int FIRE_ADDED = 1;
    private static final int FIRE_UPDATED = 2;
    private static final int FIRE_DELETED = 3;
    
    
    /**
     * Listeners run synchronously, in registration order, on the caller's thread. An exception
     * from one skips the rest and propagates out of store().
     */
    private void _fireListeners(MetaDataImage mdi, int mode) {
        Iterator it = _listeners.iterator();
        while (it.hasNext()) {
            MetaDataListener mdl = (MetaDataListener) it.next();
            if (mode == FIRE_ADDED) {
                mdl.added(mdi);
            } else if (mode == FIRE_UPDATED) {
                mdl.updated(mdi);
            } else if (mode == FIRE_DELETED) {
                mdl.deleted(mdi);
            }
        }
    }
    
    /**
     * The unparsed table path is the only identity. Two images with the same path replace each
     * other, whatever their other attributes. A null path cannot be looked up in the TreeMap and
     * throws NullPointerException.
     */
    private String _getKey(MetaDataImage meta) {
        return meta.getUnparsedTablePath();
    }
    
    /**
     * Return metadata for the given description. Typically, the CatalogName, SchemaName and TableName should be specified 
     * for retrieved metadata, but clients may specify other combinations of attributes depending on the
     * requirements of a specific {@link MetaDataProvider} used to satisfy the request.  Any attribute set on the returned metadata
     * shall be set on this metadata if necessary.  All other attributes may be ignored.
     * 
     * @param attributes attributes to match retrieved metadata
     * @return metadata matching the given attributes
     */
    public MetaDataImage retrieve(MetaDataImage attributes) { 
        logger.debug("Retrieve MetaData: " + attributes);
        String key = _getKey(attributes);
        MetaDataImage meta = (MetaDataImage) _metaData.get(key);
        // Only a miss goes to the provider, so a cached image is returned even after
        // setProvider(). With no provider, a miss returns null.
        if (meta == null && _provider != null) {
            logger.debug("MetaData: " + meta + " not in store, requesting...");
            // A null result is not cached, so every later retrieve for the same key asks the
            // provider again.
            meta = _provider.requestMetaData(attributes);
            if (meta != null) {
                logger.debug("...obtained MetaData from provider:\n" + meta);
                // Images fetched from the provider go through store() too, so listeners see them
                // as added.
                store(meta);
            } else {
                logger.info("MetaData: '" + meta + "' not in store, could not retrieve MetaData from provider");
            }
        }
        return meta;
    }
    /**
     * Add the given metadata into the local store.  If metadata with the same key exists, it will be overwritten.
     * 
     * @param meta the metadata image to add
     */
    public void store(MetaDataImage meta) {
        // Replacing an image under an existing key is reported to listeners as updated, not added.
        Object previous = _metaData.put(_getKey(meta), meta);
        // The snapshot is cleared before listeners run, so a listener calling getImages() already
        // sees the new image.
        _invalidateImages();
        _fireListeners(meta, previous != null ? FIRE_UPDATED : FIRE_ADDED);
        logger.debug("Stored MetaData: " + meta);
    }
    /**
     * Set the remote MetaData provider to the new provider.  All future requests for metadata that is not in the local store
     * will satisfied through the new remote source.  Already cached metadata will not be replaced.
     * 
     * @param provider the provider to receive future requests
     */
    public void setProvider(MetaDataProvider provider) {
        _provider = provider;
    }
    /**
     * Return the provider being used to retrieve any cache miss metadata.
     * 
     * @return the provider satisfying future requests, or null if no provider is assigned
     */
    public MetaDataProvider getProvider() {
        return _provider;
    }
    
    private void _invalidateImages() {
        _images = null;
    }
    /**
     * Return all cached images
     * 
     * @return a list of all cached images
     */
    public List getImages() {
        // The list is rebuilt lazily after a store(). Until the next store() the same list
        // instance is returned, so changes a caller makes to it are seen by later callers.
        if (_images == null) {
            _images = new ArrayList();
            Iterator it = _metaData.entrySet().iterator();
            while (it.hasNext()) {
                _images.add(((Map.Entry)it.next()).getValue());
            }
        }
        
        return _images;
    }


}

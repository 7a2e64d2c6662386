package com.pelvofen.atg.trail.metadata;

import com.pelvofen.atg.trail.tao.MetaDataImage;

import java.util.List;

/**
 * Source of remote MetaData to be consumed by the {@link MetaDataStorage}.  
 * MetaDataProvider implementations may retrieve metadata from any source, and may utilize attributes from the supplied MetaDataImage, 
 * but must provide a MetaDataImage for the supplied MetaData attributes or return null.
 *
 */
public interface MetaDataProvider {
    /** Get MetaData for the specified attributes.
     * 
     * @param attributes The desired MetaData to return.  Only attributes relevant to querying the metadata source
     *              are required, other attributes are ignored.
     * @return The MetaDataImage of the requested metadata or 
     *              <tt>null</tt> if MetaData could not be retrieved.
     */
    public MetaDataImage requestMetaData(MetaDataImage attributes);
    /**
     * Return the SQLDialect to be used when creating metadata for this MetaDataProvider.  All returned metadata will use the 
     * same dialect.
     * 
     * @return the SQLDialect for the metadata that this provider returns
     */
    public SQLDialect getSQLDialect();
    
    /**
     * Return the top level list of containers from this provider.
     *
     * @return a List of Containers
     */
    public List getContainers();
    /**
     * Return the list of items within the given container of this provider.
     * 
     * @param containerName The container to get the list of items from
     * @return a List of Items
     */
    public List getItems(String containerName);
}

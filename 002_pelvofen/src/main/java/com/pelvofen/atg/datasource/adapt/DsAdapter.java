package com.pelvofen.atg.datasource.adapt;

/**
 * Adapter interface for classes which wrap internal data; gives access to the wrapped data.
 */
public interface DsAdapter<E>
{
    /**
     * ListAdapterIterator stores this value back into the list on set and add.
     */
    public E getData();
}

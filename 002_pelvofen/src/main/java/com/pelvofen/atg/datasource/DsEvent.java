/*
 * Base for event objects that carry a description, optional metadata and integer flags. Each
 * subclass defines passes(filter), which decides whether a given filter lets the event through.
 */
package com.pelvofen.atg.datasource;

import com.pelvofen.atg.datasource.meta.DsMetaData;

import java.util.EventObject;
import java.util.List;

public abstract class DsEvent extends EventObject {

    private  final String desc;
    private  final DsMetaData meta;
    final int flags;

    /**
     * Events built through this constructor carry no metadata, while the metadata constructor
     * fixes flags at 0.
     */
    public DsEvent(Object eventSource, String desc, int flags) {
        this(eventSource, desc, null, flags);
    }

    public DsEvent(Object eventSource, String desc, DsMetaData metaData) {
        this(eventSource, desc, metaData, 0);
    }

    private DsEvent(Object eventSource, String desc, DsMetaData metaData, int flags) {
        super(eventSource);
        this.desc = desc;
        this.meta = metaData;
        this.flags = flags;
    }

    /**
     * Stops at the first filter that rejects the event; an empty list lets every event pass.
     */
    public boolean passes(List<DsEventFilter> filterList) {
        for (DsEventFilter filter : filterList)
            if ( ! passes(filter))
                return false;
        return true;
    }

    public abstract boolean passes(DsEventFilter filter);

    public Object getEventSource() {
        return getSource();
    }

    public DsMetaData getMetaData() {
        return meta;
    }

    @Override
    public String toString() {
        return desc;
    }

}

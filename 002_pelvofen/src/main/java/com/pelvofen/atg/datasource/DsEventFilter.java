/*
 * Filter contract: init receives the configuration, three doProcess overloads accept or reject
 * transactions, operations and table metadata, plus a destroy hook.
 */
package com.pelvofen.atg.datasource;

import com.pelvofen.atg.datasource.meta.DsMetaData;
import com.pelvofen.atg.datasource.meta.TableMetaData;

public interface DsEventFilter {

	public void init(DsConfiguration conf);

    public boolean doProcess(DsTransaction tx, DsMetaData metaData);

    public boolean doProcess(DsOperation op, DsMetaData metaData);

    public boolean doProcess(TableMetaData tbl, DsMetaData meta);

	public void destroy();

}

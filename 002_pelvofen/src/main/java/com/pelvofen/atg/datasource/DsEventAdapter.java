/*
 * Accept-all filter: init and destroy do nothing and every doProcess overload returns true, so a
 * subclass that overrides one overload still lets the other kinds of events through.
 */
package com.pelvofen.atg.datasource;

import com.pelvofen.atg.datasource.meta.DsMetaData;
import com.pelvofen.atg.datasource.meta.TableMetaData;

public class DsEventAdapter implements DsEventFilter
{
        @Override
	public void init(DsConfiguration conf) {}

        @Override
	public boolean doProcess(DsTransaction tx, DsMetaData metaData) {
            return true;
        }

        @Override
	public boolean doProcess(DsOperation op, DsMetaData metaData) {
            return true;
        }

        @Override
	public boolean doProcess(TableMetaData tbl, DsMetaData meta) {
            return true;
        }

        @Override
	public void destroy() {}

}

/*
 * Names the four metadata sources a configuration can select, each tied to a property label and
 * the metadata class for that source; DataSourceFactory switches on the chosen constant to build
 * the matching metadata.
 */
package com.pelvofen.atg.datasource.conf;

import com.pelvofen.atg.datasource.meta.DbDataSourceMetaData;
import com.pelvofen.atg.datasource.meta.DefgenDataSourceMetaData;
import com.pelvofen.atg.datasource.meta.DsMetaData;
import com.pelvofen.atg.datasource.meta.UserExitDataSourceMetaData;

public enum MetaDataSrc {
	sourcedefs("SourceDefs", DefgenDataSourceMetaData.class), jdbc(
			"JdbcMetaData", DbDataSourceMetaData.class), userexit(
			"UserExitMetaData", UserExitDataSourceMetaData.class), dynamic(
			"MetaData", DsMetaData.class);

	private MetaDataSrc(final String propName, final Class metaDataprovider) {
		this.printName = propName;
		this.provider = metaDataprovider;
	}

	/**
	 * Returns the constant name, e.g. "jdbc", rather than printName.
	 */
	public String toString() {
		return name();
	}

	private String printName;
	private Class provider;
}

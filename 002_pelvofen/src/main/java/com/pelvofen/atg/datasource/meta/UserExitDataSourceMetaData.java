package com.pelvofen.atg.datasource.meta;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The default metadata source: empty at start, and filled as the host sends the metadata of
 * each table (see {@code UserExitDataSource.newTableMetaData}).
 */
public class UserExitDataSourceMetaData extends DsMetaData {

    private static final Logger logger = LoggerFactory.getLogger(UserExitDataSourceMetaData.class);

    public UserExitDataSourceMetaData() {
        logger.debug("created empty user-exit metadata; tables are added as the host sends them");
    }
}

/*
 * Wraps a data source whose JDBC URL, user and password are read from its DbDataSourceMetaData on
 * every call. A shared counter tracks live instances: the constructor raises it and close lowers
 * it. start only logs, while suspend and resume throw UnsupportedOperationException.
 */
package com.pelvofen.atg.datasource;

import com.pelvofen.atg.datasource.meta.DbDataSourceMetaData;
import com.pelvofen.atg.datasource.meta.DsMetaData;
import com.pelvofen.atg.util.InstanceCounter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * DB data source; the JDBC connection settings come from its data source metadata.
 */
public class DbDataSource extends AbstractDataSource {

  private static final Logger logger   = LoggerFactory.getLogger(DbDataSource.class);
  /**
   * Shared by all instances; each construction raises it and each close call lowers it, so calling
   * close twice lowers it twice.
   */
  private static final InstanceCounter counter = new InstanceCounter(1, DbDataSource.class);

  public DbDataSource(DataSourceConfig conf, DsMetaData meta) {
    super(conf, meta);
    counter.increment();
  }

  /**
   * Casts the inherited metadata, so a DbDataSource built with any other DsMetaData type fails
   * here with ClassCastException on the first getter call.
   */
  private DbDataSourceMetaData getMyMeta() {
    return (DbDataSourceMetaData) super.getMetaData();
  }

  public String getJdbcURL() {
    return getMyMeta().getJdbcURL();
  }

  public String getDbUser() {
    return getMyMeta().getDbUser();
  }

  public String getDbPassword() {
    return getMyMeta().getDbPassword();
  }

  @Override
  public void close() {
    super.close();
    logger.debug("Closing the DbDataSource, " + getName());
    counter.decrement();
  }

  @Override
  public void start() {
    logger.info("DB data source ready to process data.");
  }

  @Override
  public void suspend() {
    throw new UnsupportedOperationException("Not supported yet.");
  }

  @Override
  public void resume() {
    throw new UnsupportedOperationException("Not supported yet.");
  }
}

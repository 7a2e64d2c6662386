package com.pelvofen.atg.datasource.format;

import com.pelvofen.atg.datasource.DsConfiguration;
import com.pelvofen.atg.datasource.DsOperation;
import com.pelvofen.atg.datasource.DsTransaction;
import com.pelvofen.atg.datasource.meta.DsMetaData;
import com.pelvofen.atg.datasource.meta.TableMetaData;
import com.pelvofen.atg.datasource.meta.TableName;
import com.pelvofen.atg.util.ConfigException;
import com.pelvofen.atg.util.Convert;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A mapping of tables to formatters, to make it possible to produce different
 * record structures for different sets of tables. The mapping may only be used
 * in operation mode. This implementation chooses the formatter for a single
 * table: it will not generate a single formatted record for operations on
 * multiple tables.
 */
public class FormatSelectionByTableName extends FormatSelectionStrategyAdapter implements FormatSelectionStrategy {
  private static final Logger logger = LoggerFactory.getLogger(FormatSelectionByTableName.class);

  /**
   * Stays null until a map is supplied. init and getFormatter both throw while it is null, so the
   * no-arg constructor needs setMap(Map) before init.
   */
  private Map<TableName, DsFormatter> map = null;
  private boolean isInitialized = false; // Flag that's set when object's method
                                         // "init" is called.
  private DsFormatter defaultFmt = null;

  /**
   * No map can be specified from properties files, so it must be empty.
   */
  public FormatSelectionByTableName() {
  }

  /**
   * Use a map semantically iff it has been populated. The map contains the
   * full, qualified table name and the formatter that will be used for said
   * table.
   * 
   * @param mapping
   *            - ala: {table=formatter}
   * @param defaultFormatter
   *            - default
   */
  public FormatSelectionByTableName(Map<TableName, DsFormatter> mapping, DsFormatter defaultFormatter) {
    map = mapping;
    defaultFmt = defaultFormatter;
  }

  /**
   * Initialize mapping.
   * 
   * @param config
   *            - user-provided properties
   * @param metaData
   *            - metadata
   * @see com.pelvofen.atg.datasource.format.FormatSelectionStrategyAdapter#init(com.pelvofen.atg.datasource.DsConfiguration,
   *      com.pelvofen.atg.datasource.meta.DsMetaData)
   */
  @Override
  public void init(DsConfiguration config, DsMetaData metaData) {
    super.init(config, metaData);

    // The default is initialized before the map check, so it is initialized even when init then
    // throws.
    if (defaultFmt != null) {
      defaultFmt.init(config, metaData);
    }
    if (map == null) {
      String msg = "Mapping of tablenames to formatters has not been set, can not initialize formatters for '"
          + getClass().getName() + "'";
      logger.error(msg);
      throw new ConfigException(msg);
    }
    // Set before the mapped formatters are initialized, so an exception from one of them leaves
    // this flag true.
    isInitialized = true;

    for (Map.Entry<TableName, DsFormatter> entry : map.entrySet()) {
      // Each entry is initialized with the config and metadata stored by super.init. A formatter
      // mapped to several tables is initialized once per entry.
      entry.getValue().init(getConfig(), getMetaData());
    }
  }

  /**
   * Mapping is ala {table=formatter}. Not supported; always throws.
   * 
   * @param mapping
   *            a string list containing the table name and the corresponding
   *            formatter
   */
  public void setMap(String mapping) {
    // The parsed result is discarded; this method always throws.
    Convert.stringToArray(mapping, ",");
    throw new UnsupportedOperationException("Converting a string to a map not yet implemented.");
  }

  /**
   * Allows a user to dynamically reset the format-mapping; resetting the map
   * will not affect the default formatter.
   * 
   * @param mapping
   *            map of tablenames to formatters
   */
  public void setMap(Map<TableName, DsFormatter> mapping) {
    // Replacing the map after init is only logged, not refused. This call does not initialize the
    // new map's formatters.
    if (isInitialized) {
      logger.error(new StringBuilder("Formatters have already been initialized ("//
          + map.entrySet().size() + " entries in current map). "//
          + "Resetting the map to use new formatters ("//
          + mapping.entrySet().size() + " entries in new map). ").toString());
    }
    map = mapping;
  }

  public Map<TableName, DsFormatter> getMap() {
    return map;
  }

  /**
   * Retrieve mapping of DsTable to a DsFormatter. Return that, or if not found,
   * attempt to return the default. If the default had not been previously set,
   * then throw an exception.
   * 
   * @param tx
   *            transaction of the operation
   * @param op
   *            original captured operation
   * @param tMeta
   *            metadata
   * @return mapping of table to formatter.
   * @throws ConfigException
   *             if map is not set, or no formatter is found.
   */
  public DsFormatter getFormatter(DsTransaction tx, DsOperation op, TableMetaData tMeta) {
    if (map == null) {
      String msg = "Mapping has not been set for " + getClass().getName();
      logger.error(msg);
      throw new ConfigException(msg);
    }
    // Lookup uses the operation's TableName as the key; a miss falls back to the default below.
    DsFormatter formatter = map.get(op.getTableName());
    // An uninitialized selector still returns a formatter; only an error is logged.
    if (!isInitialized) {
      logger.error("Formatter has not been initialized: "
          + (formatter == null ? null : formatter.getClass().getSimpleName()) + " (" + formatter + ")");
    }
    if (formatter == null) {
      formatter = getDefault();
      logger.debug("Mapping not found for tableName: " + op.getTableName() + ".  Using default formatter: " + formatter);
      if (formatter == null) {
        String msg = "No mapping found for tableName: " + op.getTableName()
            + ", and default formatter is unset. Unable to format operation. (Using format proxy: " + getClass().getName()
            + ")";
        logger.error(msg);
        throw new ConfigException(msg);
      }
    }

    return formatter;
  }

  /**
   * Operations in one transaction may belong to different tables, so a formatter cannot be chosen
   * per transaction; this always throws.
   */
  public DsFormatter getFormatter(@SuppressWarnings("unused") DsTransaction tx,
      @SuppressWarnings("unused") DsMetaData cDb) {
    throw new UnsupportedOperationException(
        "A formatter may only be selected from an operation (not a transaction); the formatter must be in 'operation mode'.");
  }

  /**
   * Retrieve all formatters. Not supported.
   * 
   * @return never returns normally
   * @throws UnsupportedOperationException
   *             always
   */
  public List<DsFormatter> getFormatters() throws UnsupportedOperationException {
    throw new UnsupportedOperationException("Unable to return the list of all available formatters.");
  }

  /**
   * Get default formatter.
   * 
   * @return default formatter to use if no mapping found
   */
  public DsFormatter getDefault() {
    return defaultFmt;
  }

  /**
   * Set default formatter, if no mapping found.
   * 
   * @param defaultFormatter
   *            - default formatter to use
   */
  public void setDefault(DsFormatter defaultFormatter) {
    defaultFmt = defaultFormatter;
  }
}

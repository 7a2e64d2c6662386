package com.pelvofen.atg.datasource;

import com.pelvofen.atg.datasource.conf.DsSource;
import com.pelvofen.atg.datasource.conf.MetaDataSrc;
import com.pelvofen.atg.datasource.conf.PropertyOption;
import com.pelvofen.atg.format.GGDateFormat;
import com.pelvofen.atg.util.VersionInfo;

import java.io.File;
import java.util.List;
import java.util.Properties;

/**
 * Settings for a data source: source definitions, metadata source, directories, formatter,
 * handlers, operation buffering, date handling, message options and raw properties.
 */
public interface DsConfiguration
{
  /**
   * Passed to setBufferOps to buffer every operation instead of a fixed count per block.
   */
  final static int BUFFER_ALL = -1;

  /*
   * The source-defs file describes one or possibly many sources,
   *  i.e. multiple tables (n:m source tables to one target file).
   */
  public File getSourceDefsFile();

  /**
   * Takes a file name. getSourceDefsFile returns the result as a File.
   */
  public void setSourceDefsFile(String filename);

  /**
   * The metadata source is set as a string and read back as a MetaDataSrc.
   */
  public void setMetaDataSource(String src);

  public MetaDataSrc getMetaDataSource();

  public boolean isMetaDataFrom(MetaDataSrc src);

  public boolean isMetaDataFromSourceDefs();

  /**
   *  Where generic GoldenGate files are expected to be found, such as cfg/Manager.properties.
   */
  public String getInstallDir();

  /**
   * Sets the install directory path.
   */
  public void setGGInstallDir(String dirPortablePath);

  public String getFormatterClass();

  /**
   * The formatter is named by class, as getFormatterClass returns it.
   */
  public void setFormatterClass(String formatterName);

  public void setTrailPrefix( String prefix);
  public String getTrailPrefix();

  public File getDataDirectory();

  public void setDataDirectory(File defFile);

  /**
   * Get the default directory for GoldenGate DEF files.
   */
	public File getDefDirectory();

  /**
   * Get the default directory for DataSource PRM files.
   */
  public File getPrmDirectory();

  /***
   * Get the name of the file containing source records/operations flowing into the datasource.
   * @return String name of the input file.
   */
  public String getInputFilename();

  /**
   * Get the name of the file containing the output of the datasource.
   * @return The file name String.
   */
  public String getOutputFilename();

  /**
   * Sets the name that getOutputFilename returns.
   */
  void setOutputFilename(String path);

  /**
   * Returns the list of configured handlers.
   */
  public List<String> getHandlerList();

  /**
   * Get the list of configured sources.
   */
  public List<DsSource.Sources> getSources();

  /**
   * Get the GoldenGate configuration object. This can be used to
      * set the GoldenGate processing position.
   */
  public GGConfig getGGConfigMgr();

  /**
   * Whether auto-commit mode is enabled.
   */
  public boolean isAutoCommit();

  /**
   * Sets how many operations are buffered per block; BUFFER_ALL buffers all operations.
   */
  public void setBufferOps(int maxOperationsPerBlock);

  /**
   * Returns the maximum number of operations per block, or BUFFER_ALL.
   */
  public int getBufferOps();

  public boolean isBufferTxEnabled();

  public String resetHandlerList();

	public GGDateFormat getDateFormatter();

	public boolean useFormattedDateColumn();

  /**
   * Sets the date parser for the input file, overriding the underlying API.
   * @param className
   */
	public void setDateParser(String className);

  /**
   * Sets the preferred format for the output file, overriding the underlying API.
   * @param className
   */
	public void setDateFormat(String className);

  public PropertyOption.MsgIdType getMsgIdType();

  public String getMsgIdHeaderKey();

  public String getReportSchedule();

  /**
   * Normally blocking receive() call for message brokers. If non-zero, this is a receive call that times out after this many milliseconds.
   */
  public long getMsgReceiveTimeout();

  /**
   * Modify the java.util.Properties object.  To be called if a property is set from the command line,
   * rather than from a property file.
   *
   * @param propKey Logical property key value, may refer to a sub-parameter with dotted notation.
   * @param propValue New property value.
   *
   * @return Previous property value, null if not previously set.
   */
  public String setProperty(String propKey, String propValue );

  /**
   * Return the Java Properties.
   * @return Properties
   */
  public Properties getProperties();

  /**
   *
   * Returns whether the application is running in "No Processing" mode.  In this mode, only
   * logging, initialization of resources & connections, and shutdown of the same will occur.
   *
   * @return true if in NOP mode, false otherwise.
   */
  public boolean isNopMode();

  /**
   * Reload properties associated with this instance.
   */
  public void refreshProperties();

  /**
   * Return the VersionInfo object.
   * @return VersionInfo
   */
  public VersionInfo getVersionInfo();

} // DsConfiguration

package com.pelvofen.atg.datasource;

import com.pelvofen.atg.datasource.conf.DsSource;
import com.pelvofen.atg.datasource.test.DsTestUtils;
import com.pelvofen.atg.util.ConfigClassPath;
import com.pelvofen.atg.util.ConfigException;
import com.pelvofen.atg.util.Convert;
import com.pelvofen.atg.util.Util;
import com.pelvofen.atg.util.VersionInfo;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.beans.factory.xml.XmlBeanDefinitionReader;
import org.springframework.context.support.AbstractApplicationContext;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.core.io.ClassPathResource;

/**
 * 
 * GG Main program launcher
 */
public class DataSourceLauncher {
  private static final Logger logger = LoggerFactory.getLogger(DataSourceLauncher.class);
  
  /**
   * Set the number of sample test data objects.
   * <p>
   * This can be set by passing the property
   * {@value #TEST_DATA_PROPERTY}=[ true | false | sample-count ]
   * <ul>
   * <li>false (or not set) == don't use sample test data.
   * <li>true == 1 sample of test data
   * <li>[numeric] == set the count of "samples" to test with.
   * </ul>
   * 
   * @see DsTestUtils
   * @see UserExitDataSource
   */
  static final int testData;
  public final static String TEST_DATA_PROPERTY = "com.pelvofen.atg.testData";
  static {
    logger.trace("Loading main program launcher");
    // MDC values are thread-local, so this "proc" tag is set only on the thread that loads this
    // class. Log lines from other threads do not carry it.
    MDC.put("proc", "extract");
    String testDataValue = System.getProperty(TEST_DATA_PROPERTY);
    int sampleSize = 0;
    try {
      // A numeric value is used as-is, so "0" or a negative number turns test data off.
      // Integer.parseInt does not trim, so " 3" fails here and goes to the true/false check below.
      sampleSize = testDataValue == null ? 0 : Integer.parseInt(testDataValue);
    } catch (Exception e) {
      logger.debug("sample test data size is not an integer ["+TEST_DATA_PROPERTY+"=" + testDataValue + "], check to see if it is true/false");
      // Fallback for non-integers: only "true" (any case, surrounding blanks ignored) gives 1, and
      // anything else gives 0. For example, "TRUE " gives 1, "yes" gives 0, and " 3" gives 0.
      sampleSize = (testDataValue == null) ? 0
          : "true".equalsIgnoreCase(testDataValue.trim()) ? 1 : 0;
    }
    // Read once when the class loads. Setting the property after that has no effect.
    testData = sampleSize;
    if( testData > 0 ){
      String s = "==== Use sample test data, iterations="+testData+" (testData=" + testDataValue + ")  ====";
      System.out.println(s);
      logger.info(s);
    } 
  }
  
  /** The default contexts for this application. Used 
   *  unless the option -o is given on the command line. */
  protected final static String[] DEFAULT_CONTEXTS = new String[] { "/com/pelvofen/atg/datasource/DataSource-context.xml" };
  protected final static List<String> DEFAULT_CONTEXT_LIST = Arrays.asList(DEFAULT_CONTEXTS);
  private final GenericApplicationContext context;
  private final String[] contextFiles;

  private DsConfiguration config = null;
  private GGDataSource dataSource = null;
  private DsSource.Sources srcType = null;

  
  public DataSourceLauncher(String[] args) {
    // Must run before makeContext, because context files are loaded as class-path resources and
    // gg.home is added to the class path here.
    initGGInstallDir();

    contextFiles = getContextFiles(args);
    String contextFilesAsStr = Convert.arrayToString(contextFiles);
    logger.debug("Application context: " + contextFilesAsStr);

    context = makeContext(contextFiles);
    logger.debug("===> Finished Loading context from: " + contextFilesAsStr);

    VersionInfo v = null;
    try {
      // A missing "versionInfo" bean makes getBean throw. The catch turns that into the default
      // version below.
      v = (VersionInfo) context.getBean("versionInfo");
    } catch (Exception e) {
      logger.debug("Version info not defined in context:  " + e);
    }
    if (v == null){
      v = VersionInfo.getVersion();
      logger.debug("Using default version info: " + v);
    }
        
    String vInfo = new StringBuilder().append("\n***********************************************************************\n")
        .append(v.toString()).append("\n").append("***********************************************************************")
        .toString();
    logger.info(vInfo);
    
    DataSourceConfig c = (DataSourceConfig) context.getBean("dataSourceConfig");
    logger.trace("===> Received DsConfiguration from *context*: " + c.hashCode());
    List<DsSource.Sources> configSrcList = c.getSources();
    logger.debug("sources defined: " + Convert.listToString(configSrcList));
    // With no configured source the launcher falls back to userexit. With several, only the first
    // is used.
    this.srcType = configSrcList.size() > 0 ? configSrcList.get(0) : DsSource.Sources.userexit;
    if (configSrcList.size() > 1){
      logger.warn("More than one source of input is not supported, only using first data source: " + this.srcType
          + ". Given: " + Convert.listToString(configSrcList));
    }
    
    dataSource = (GGDataSource) context.getBean(this.srcType.getInstanceName());
    if (dataSource == null) {
      String s = String.format("Could not get data source '%s' from context: %s", this.srcType, contextFilesAsStr);
      logger.warn(s);
      throw new ConfigException(s);
    }
    config = dataSource.getConfig();
    logger.trace("===> Received DsConfiguration from DataSource: " + config.hashCode());

    // The cast assumes the data source's configuration is a DataSourceConfig. Any other type
    // throws ClassCastException here.
    logger.info("\n" + ((DataSourceConfig) this.config).logActiveProperties(logger.isDebugEnabled()));
  }

  /**
   * Get the spring context that was configured by the input arguments 
   * or the default contexts.
   * @return the spring context
   */
  public AbstractApplicationContext getContext() {
    return context;
  }

  /**
   * Get the Context files used to configure spring. 
   * This is derived from the input arguments and/or the default contexts. 
   * @return the context files
   */
  public String[] getContextFiles() {
    return this.contextFiles;
  }

  /**
   * Get the default set of context files. 
   * @return the default contexts
   */
  public static List<String> getDefaultContextFiles() {
    return DEFAULT_CONTEXT_LIST;
  }

  /**
   * Create the Context files used to configure spring. 
   * This is derived from the input arguments and/or the default contexts. 
   * @return the context files
   */
  protected final static String[] getContextFiles(String[] args) {
    logger.debug("Launching application with arguments: " + Convert.arrayToString(args));
    boolean override_default = false;
    List<String> ctx = new ArrayList<>();
    // start with the default context; "-o" clears it
    for (int i = 0; i < DEFAULT_CONTEXTS.length; i++) {
      ctx.add(DEFAULT_CONTEXTS[i]);
    }
    for (String s1 : args) {
      // The pattern matches runs of one or more spaces, so a single argument "-o a.xml b.xml"
      // yields three tokens. A leading space yields an empty first token, which checkArgs rejects
      // because it does not end in ".xml".
      String[] s2 = s1.split("  *");
      for (String arg : s2) {
        if ("-o".equals(arg)) {
          logger.debug("parsing ctx arguments, option (-o) => ignoring all previous ctx files: " + Convert.listToString(ctx));
          override_default = true;
          // The list is cleared at that point, dropping earlier arguments as well as the defaults.
          // For example, "x.xml -o y.xml" gives [y.xml].
          ctx.clear();
        } else if ("-a".equals(arg)) {
          // The defaults are already in the list, so "-a" changes nothing.
          logger.debug("parsing ctx arguments, option (-a) => appending to default ctx files.");
        } else {
          logger.debug("parsing ctx arguments, adding context to list => " + arg);
          ctx.add(arg);
        }
      }
    }
    logger.debug("Context list (override default context(s)? "+override_default+"): " + Convert.listToString(ctx));

    String[] files = ctx.toArray(new String[0]);
    // Runs only after all tokens are gathered, so every bad name is reported in one message. An
    // empty list, such as from "-o" alone, passes this check.
    checkArgs(files);
    return files;
  }

  /**
   * Create the spring context from the given XML context files
   * (loaded from the classpath), and register its shutdown hook.
   * @return the spring context
   */
  private final static GenericApplicationContext makeContext(String[] args) {
    GenericApplicationContext ctx = new GenericApplicationContext();
    XmlBeanDefinitionReader xmlReader = new XmlBeanDefinitionReader(ctx);

    logger.debug("Loading spring context: " + ctx);
    for (String xmlCtxFile : args) {
      logger.debug("...Loading context: " + xmlCtxFile);
      // Files are resolved on the class path, not the file system, and are loaded in list order.
      xmlReader.loadBeanDefinitions(new ClassPathResource(xmlCtxFile));
    }
    // Bean definitions from all files must be registered before refresh, which creates the
    // context's beans.
    ctx.refresh();
    // Closes the context when the JVM exits, even if shutdown() is never called.
    ctx.registerShutdownHook();
    return ctx;
  }

  /**
   * Verify that the provided argumens are XML context files.
   * If not, throw a {@link ConfigException}) 
   * @param args
   */
  private static void checkArgs(String[] args) {
    String errMsg = null;
    for (String f : args) {
      if (!f.endsWith(".xml")) {
        errMsg = (errMsg == null) ? "Expected XML Context file required. Received: " + f : errMsg + ", " + f;
      }
    }
    if (errMsg != null) {
      logger.error(errMsg);
      throw new ConfigException(errMsg);
    }
  }

  /**
   * Get the "named" (by source type) data source bean from the configured Spring
   * context(s) - {@link #getContext()}, and verify that the configured source
   * type matches the input request.
   * 
   * @param key of the requested data source
   * @return the current data source
   * @exception ConfigException if the requested type does not exist.
   */
  public GGDataSource getDataSource(DsSource.Sources key) {
    // The key must match the one source chosen in the constructor. Any other key throws, even if
    // such a bean exists in the context.
    if (this.srcType != key) {
      throw new ConfigException("Datasource type '" + key + "' does not exist; datasource is: " + this.dataSource);
    }
    return this.dataSource;
  }

  /**
   * Get the data source provided for this context. 
   * @return the datasource
   */
  public GGDataSource getDataSource() {
    return dataSource;
  }

  /**
   * Get the configuration for this context. 
   * @return the context configuration
   */
  public DsConfiguration getConfig() {
    return config;
  }
  
  /**
   * Shutdown this context.
   */
  public void shutdown() {
    context.close();
    logger.debug("Shutdown main program launcher");
  }
  
  /**
   * Generate test data for the context.
   * @param sampleSize the number of hard-coded test patterns to generate
   * @see DsTestUtils
   */
  public void generateTestData(int sampleSize) {
    if (this.srcType == DsSource.Sources.userexit) {
      // Only the userexit source gets generated data. Every other type just logs a warning.
      DsTestUtils.generateSampleData((UserExitDataSource) this.dataSource, 0L, 0L, sampleSize);
    } else {
      logger.warn("===> mock data not supported for dataSource type: " + srcType + ", " + dataSource);
    }
  }
  
  /**
   * Generate test data for this context.
   * @see DsTestUtils
   */
  public void generateTestData() {
    generateTestData(1);
  }
  
  /**
   * Run the data source application.
   * @param args as xml files that refer to defined DataSource Spring contexts.
   *        The default contexts are used unless the option -o is given.
   */
  public static void main(String[] args) {

    logger.trace("Starting main: " + DataSourceLauncher.class);
    DataSourceLauncher launcher = new DataSourceLauncher(args);
    // main builds the launcher, sends the sample test data if asked, and closes the context again.
    if (testData > 0) {
      launcher.generateTestData(testData);
    }
    launcher.shutdown();
  }

  /**
   * Read the OGG directory from the property gg.home (default "."),
   * warn if it is not a directory, and add it to the classpath.
   * @return the OGG directory
   */
  private final String initGGInstallDir() {
    // shouldn't be null.
    String ggdir = Util.getSystemProperty("gg.home", ".");
    logger.debug("GoldenGate 'home' directory set to: gg.home=" + ggdir);
    try {
      File gg = new File(ggdir);
      // A path that is not a directory only logs a warning. It is still added to the class path
      // below.
      if (!gg.isDirectory()) {
        logger.warn("GoldenGate 'home' directory: gg.home='" + ggdir + "' is not a directory");
      }
    } catch (Exception e) {
      logger.warn("GoldenGate 'home' directory: gg.home='" + ggdir + "', " + e);
    }
    try {
      // Unlike the directory check, failing to add the path is fatal and is rethrown as
      // ConfigException.
      ConfigClassPath.addToClassPath(ggdir);
      return ggdir;
    } catch (IOException ioe) {
      String msg = "Unable to add GoldenGate Directory to CLASSPATH: \"" + ggdir + "\", " + ioe;
      logger.warn(msg);
      throw new ConfigException(msg, ioe);
    }
  }
}

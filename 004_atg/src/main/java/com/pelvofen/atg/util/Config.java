package com.pelvofen.atg.util;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringReader;
import java.net.URL;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import org.apache.velocity.exception.ResourceNotFoundException;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** <p>Configuration held in a property list, which can be loaded from a stream. Each key and its corresponding value in the property list
 * is a string.</p>
 *
 */

public final class Config
{


  // =================================================================================================================
  // CLASS VARIABLES
  // =================================================================================================================


  // =====Logging==================================================================================================
  private static final Logger logger = LoggerFactory.getLogger(Config.class);
  // ====Translations==============================================================================================


  private static final String MSG_CAN_NOT_FIND_RESOURCE_1s = "Can not find resource: \"%s\".";
  private static final String MSG_UNABLE_TO_LOAD_RESOURCE_1s = "Unable to load resource: \"%s\".";
  private static final String MSG_CONFIG_FILE_CAN_NOT_BE_READ_1s = "Config file can't be read: \"%s\".";
  private static final String MSG_INPUT_CAN_NOT_BE_READ_1s = "Input for properties can't be read: \"%s\".";
  private static final String MSG_KEY_NOT_UNIQUE_CASE_1s_2s_3s_4s = 
  "Using ambiguous property key '%1$s'; " +
  "two keys differ only by case (upper-case/lower-case). " +
  "Key values must be unique, and keys which differ only by whitespace or upper-/lower-case are not considered unique. " +
  "Given key='%1$s', value='%2$s'; existing key='%3$s' value='%4$s'.";
 // =====member Variables================================================================================================================
 private final Props propsFile;
  public static final String NL = "\n";
  public static final String CR = "\n";
  public static final String R = "\r";
  public static final String CRLF = "\r\n";
  public static final String EOL = System.getProperty("line.separator");
  private final PropertyChangeSupport pcs;

  // =================================================================================================================
  // Constructors
  // =================================================================================================================
  public Config()
  {
    propsFile = new Props();
    pcs = new PropertyChangeSupport(this);
	
  }


  public Config(Properties defaultValues)
  {
	  propsFile = new Props(defaultValues);
	  pcs = new PropertyChangeSupport(this);
	  // print() is called only for its logging; the returned text is discarded.
	  if (logger.isTraceEnabled()) print();

  }

  public Config(String propertiesFileResourceName, Properties defaultValues)
  {
	  logger.debug("attempt to load resource, \"" + propertiesFileResourceName + "\", classpath=" + Util.getSystemClasspath());
	  propsFile = new Props(propertiesFileResourceName, defaultValues);
	  pcs = new PropertyChangeSupport(this);
	  if (logger.isTraceEnabled()) print();
  }


  public Config(Reader  propertiesInputReader)
  {
    propsFile = new Props(propertiesInputReader);
    pcs = new PropertyChangeSupport(this);
    if (logger.isTraceEnabled()) print();
  }
 
  public Config(Reader  propertiesInputReader, Properties defaultValues)
  {
    propsFile = new Props(propertiesInputReader, defaultValues);
    pcs = new PropertyChangeSupport(this);
    if (logger.isTraceEnabled()) print();
  }

  public Config( File propertiesFile, Properties defaultValues) throws FileNotFoundException
  {
    // The FileReader is opened before delegation, so a missing file throws FileNotFoundException;
    // Props closes it after reading.
    this(new FileReader(propertiesFile), defaultValues);
  }


  // =================================================================================================================
  // CLASS METHODS
  // =================================================================================================================




  private static final Properties copyInto(Properties source, Properties target) {
      // propertyNames includes keys from the source's default chain, so the target receives a
      // flattened copy; the target's setProperty applies its own rules, e.g. TrimmedProperties
      // trims and rejects case-only duplicates.
      Enumeration<?> e = source.propertyNames();
      while (e.hasMoreElements()) {
          String key = e.nextElement().toString();
          String val = source.getProperty(key);
          target.setProperty(key, val);
      }
       // Runs only at trace level; trimming can merge keys or shorten values, so a mismatch is
       // logged as a warning, not treated as an error.
       if (logger.isTraceEnabled()) {
          int s = source.size();
          int slen= source.toString().length();
          int t = target.size();
          int tlen = target.toString().length();
          if (s != t || tlen != slen) {
            logger.warn("after copying properties, size is different: " 
              + "original properties=" + source.size() + " (string-length: " + source.toString().length() + "), "
              + "copied properties=" + target.size() + " (string-length: " + target.toString().length() + ")"
              + "; probably due to white-space in property file.");
          }
     }
      
      return target;
  }

  /** return property list. */
  public Properties getProperties () {return propsFile.getProps();}

  /**
  * Searches for the property with the specified key in this property list. If the key is not found
  * in this property list, the default property list, and its defaults, recursively, are then checked.
  * The method returns the default value argument if the property is not found.
  *
  * @param key the property key.
  * @param defaultValue a default value.
  * @return the value in this property list with the specified key value.
  */
  public String getProperty(String key, String defaultValue) {
    String s = propsFile.getProps().getProperty(key, defaultValue);
    // Values loaded from a file keep trailing whitespace in the table, so the result is trimmed
    // here; null passes through unchanged.
    return s == null ? s : s.trim();
  }
  /**
   * Searches for the property with the specified key in this property list.
   * If the key is not found in this property list, the default property list,
   * and its defaults, recursively, are then checked. The method returns
   * <code>null</code> if the property is not found.
   *
   * @param   key   the property key.
   * @return  the value in this property list with the specified key value.
   */
  public String getProperty(String key) {
    String s = propsFile.getProps().getProperty(key);
    // Trimmed for the same reason as above; null means the key is absent.
    return s == null ? s : s.trim();
  }

  /**
   * Add a property change listener.
   *
   * @param  listener the property change listener to be added.
   */
  public void addPropertyChangeListener(PropertyChangeListener listener) {
    pcs.addPropertyChangeListener(listener);
    logger.trace("added PropertyChangeListener (pcs=" + pcs.hashCode() + "), listeners=" + pcs.getPropertyChangeListeners().length);
  }

  /**
   * Remove a property change listener.
   *
   * @param  listener the property change listener to be removed.
   */
  public void removePropertyChangeListener(PropertyChangeListener listener) {
    pcs.removePropertyChangeListener(listener);
    logger.trace("removed PropertyChangeListener (pcs=" + pcs.hashCode() + "), listeners=" + pcs.getPropertyChangeListeners().length);
  }

  public String setProperty(String key, String value) {

    // A null value removes the key, since the table cannot hold null. A non-null value goes
    // through TrimmedProperties.setProperty, which trims it and throws ConfigException for a
    // case-only duplicate key, in which case no event fires.
    Object oldValue = value == null? propsFile.getProps().remove(key) : propsFile.getProps().setProperty(key,value);
    if (logger.isTraceEnabled()) {
      int num = pcs.getPropertyChangeListeners().length;
      logger.trace("Setting property (firing ChangeEvent, " + num + " lsnrs  [hash=" + this.hashCode() + "]), " + "key='" + key + "', val='" + value + "' (was='" + oldValue + "')");
    }

    // The key is the event's property name; PropertyChangeSupport fires nothing when old and new
    // values are equal and non-null. The lines map is not updated, so print() keeps showing the
    // loaded entries.
    pcs.firePropertyChange(key, oldValue, value);
    // The previous value is returned as stored, so a value loaded from a file may still carry
    // whitespace the getters would trim.
    return (String) oldValue;
  }

  /**
   * Hash code based on the underlying property list.
   *
   * @return the hash code of this configuration.
   * @see java.util.Map#hashCode
   */
  public int hashCode() {
     int hash = 3;
     // Hash and equals use only the table, so line order never affects equality.
     hash = 53 * hash + (this.propsFile.getProps() != null ?   this.propsFile.getProps().hashCode() : 0);
     return hash;
  }

  /**
   * Compares the specified <code>Object</code> with this
   * <code>Config</code> for equality, by comparing the underlying property lists.
   *
   * @param obj an object to be compared for equality with this <tt>Config</tt>
   * @return <code>true</code> if the specified <code>Object</code> is equal to this <code>Config</code> object.
   * @see java.util.Map#equals
   * @see java.util.Map#hashCode
   */
  public boolean equals(Object obj) {
    if (obj == null || getClass() != obj.getClass()) return false;
    final Config other = (Config) obj;
    final Properties thisProps = propsFile.getProps();
    final Properties otherProps = other.propsFile.getProps();
    return ((thisProps == otherProps) || (thisProps != null && thisProps.equals(otherProps)));

  }

  public final void loadFromProperties(Properties p) {
    // Every given entry is appended as new lines after the existing ones, sorted by dot count then
    // name; a key already present is overwritten in the table but gets an additional line entry.
    propsFile.putAll(p);
  }

  /**
   * Prints property list to the specified stream.
   *
   * @param out out-strean
   */
  public void list (PrintStream out) {
    this.propsFile.getProps().
      list(out);
  }

  /**
   * Prints property list to the specified writer.
   *
   * @param out out-strean
   */
  public void list (PrintWriter out) {
      this.propsFile.getProps().list(out);
  }

  // =================================================================================================================
  // DISPLAY METHODS
  // =================================================================================================================

  public String toString() {
    return propsFile.getProps().toString();
  }

  public final String print () {
     String s = propsFile.print();
     return s;
  }




  // =================================================================================================================
  // INNER CLASS and INTERFACES
  // =================================================================================================================
 /** internal helper class to manage property file. */
  protected static class Props {

	
    /**
     * Both are filled together by PropertyDecorator; lines keeps insertion order for print() while
     * props serves lookups.
     */
    private final Properties props = new TrimmedProperties();
    private final TreeMap<KeyLine, String> lines = new TreeMap<KeyLine, String>();


    public Props() {}

    /**
     * Inserts all the mappings from the specified map to this map and also to the lines.
     * @param defaultValues
     */
    public Props(Properties defaultValues) {
      this();
      PropertyDecorator inserter = new PropertyDecorator( defaultValues, lines,props);
      inserter.appendRemaining();
    }

    //=================================================================================================================
    // Constructors
    //=================================================================================================================

    public Props(URL url, Properties defaultValues) throws ConfigException {

      this();
      InputStream in =null;
      try {
        /*
         *  IMPORTANT: The properties are inserted by using a custom decorator that checks
         *   for duplicates and adds missing properties from the specified default-properties.
         */
        PropertyDecorator inserter = new PropertyDecorator(defaultValues, lines, props );
        in = url.openStream();
        inserter.load(in);
        in.close();
        inserter.appendRemaining(); // ensure correct order if not all the vals get set.
      } catch (IOException ioe) {
        String msg = String.format(MSG_CONFIG_FILE_CAN_NOT_BE_READ_1s, url) + " " + ioe.getLocalizedMessage();
        logger.warn(msg);
        throw new ConfigException(msg, ioe);
      } finally {
        try {
          if (in != null) in.close();
        } catch (IOException ioe) {
          logger.warn("Exception while closing input URL for properties, reading properties from '" + url + "', "+ ioe.getLocalizedMessage());
        }
      }
    }

    /** resource file, typically located on the classpath. */
    public Props(String fileName, Properties defaultValues) throws ConfigException {
      this();
      PropertyDecorator inserter = new PropertyDecorator(defaultValues, lines, props);
	
      InputStream input = null;
      try {
        ClasspathResourceLoader loader = new ClasspathResourceLoader();
        input = loader.getResourceStream(fileName);
        inserter.load(input);
        input.close();
        // Cleared after closing so finally does not close the stream a second time.
        input = null;
        inserter.appendRemaining(); // ensure correct order if not all the vals get set.
      } catch (ResourceNotFoundException ex) {
        String msg = String.format(MSG_CAN_NOT_FIND_RESOURCE_1s,  fileName) + " " + ex.getLocalizedMessage();
        logger.warn(msg, ex);
        throw new ConfigException(msg, ex);
      } catch (IOException ex) {
        String msg = String.format(MSG_INPUT_CAN_NOT_BE_READ_1s,  ex.getLocalizedMessage());
        logger.warn(msg, ex);
        throw new ConfigException(msg, ex);
      } catch (Exception ex) {
        String msg = String.format(MSG_UNABLE_TO_LOAD_RESOURCE_1s,  fileName) + " " + ex.getLocalizedMessage();
        logger.warn(msg, ex);
        throw new ConfigException(msg, ex);
      } finally {
        try {
          if (input != null) input.close();
        } catch (IOException e) {
          logger.warn(e.getLocalizedMessage(), e);
        }
      }
    }

    public Props(java.io.Reader input) throws ConfigException {
      this(input, new Properties());
    }

    public Props(java.io.Reader input, Properties defaultValues) throws ConfigException {
      this();
      BufferedReader inBuf = null;
      try {
        inBuf = new BufferedReader(input);
        StringBuffer all = new StringBuffer();
        String s = "";
        // readLine strips "\n", "\r" and "\r\n", so rejoining with "\n" normalises line endings
        // before parsing.
        while ((s = inBuf.readLine()) != null) {
          all.append(s + NL);
        }
        // Closing the BufferedReader also closes the caller's Reader; clearing the reference keeps
        // finally from closing it again.
        inBuf.close(); inBuf = null;

        PropertyDecorator inserter = new PropertyDecorator(defaultValues, lines, props);
        String str = all.toString();
        inserter.load(new StringReader(str));
        inserter.appendRemaining(); // ensure correct order if not all the vals get set.

      } catch (IOException ioe) {
        String msg = String.format(MSG_INPUT_CAN_NOT_BE_READ_1s,  ioe.getLocalizedMessage());
        logger.warn(msg);
        throw new ConfigException(msg, ioe);
      } finally {
        try {
          if (inBuf != null) inBuf.close();
        } catch (IOException ioe) {
          logger.warn("Exception while closing stream, reading properties from Reader, " + ioe.getLocalizedMessage());
        }
      }
    }
    //=================================================================================================================
    // Accessors
    //=================================================================================================================
    public Properties getProps() {return props;}
    public String toString()    {return props.toString();}

    /**
     * @return the lines
     */
    public TreeMap<KeyLine, String> getLines() { return lines;}

    //=================================================================================================================
    // Utility Methods
    //=================================================================================================================
    public void putAll(Properties values) {

      PropertyDecorator inserter = new PropertyDecorator(values, lines, props);
      inserter.appendRemaining();
    }

    /**
     * Rebuilds "key=value" text from the lines map in line order and logs a warning when an
     * entry's line number differs from its position.
     */
    public final String print() {
		    String res = "";
		    int i = 0;
		    logger.debug("=====property dump: begin (" + getLines().size() + " lines) ===========");
		    TreeMap<KeyLine, String> m = getLines();
		    for (Map.Entry<KeyLine, String> option : m.entrySet()) {
		      KeyLine key = option.getKey();
		      String line = option.getValue();
		      res += key.key + "=" + line + CR;
		      if (key.line.intValue() != i) {
		        logger.warn("line numbers off: (i=" + i + ", num=" + key.line+ "): " +  key.key + "=" + line);
		      }
		      i++;
		      if (logger.isDebugEnabled()) {
		        logger.debug(String.format("line[%1$3d][%2$3d]: ", key.line,i)  + key.key + "=" + line);
		      }
		    }
		    logger.debug("=====property dump: end ===========");
		    return res;
    }
  } // class Props -----------------------------------

  /** piggyback class, to hold key/line-number references. */
  protected static final class KeyLine implements Comparable<KeyLine> {
    final Integer line;
    final String key;

    public KeyLine(int lineNumber, String keyName) {
      this.line = lineNumber;
      this.key = keyName;
    }

    /**
     * Orders by line number first and uses the key only to break ties, so iterating the lines map
     * yields entries in insertion order, not by key.
     */
    public int compareTo(final KeyLine other) {
      int diff = line.compareTo(other.line);
      diff = diff != 0? diff : key.compareTo(other.key);
      return diff;
    }
  }

  private static class PropertyDecorator extends Properties {

    private static final long serialVersionUID = 1L;
    private final Properties copy;
    private final TreeMap<KeyLine, String> lines; // the line numbers of the property file
    private final Properties props; // delegate

    public PropertyDecorator(TreeMap<KeyLine, String> lines, Properties props) {
      super();
      this.copy = new Properties();
      this.props = props;
      this.lines = lines;
    }
    public PropertyDecorator(Properties defaultProps, TreeMap<KeyLine, String> lines, Properties props) {
      // Defaults are copied into a TrimmedProperties, so they are trimmed and a case-only key
      // conflict among them throws ConfigException here, before any input is read.
      this.copy = Config.copyInto(defaultProps, new TrimmedProperties());
      this.props = props;
      this.lines = lines;
    }

    /**
     * Properties.load hands every parsed entry to put, so overriding it captures the file's
     * entries in file order. A key found in the file is dropped from the defaults copy, so
     * appendRemaining adds only defaults the file did not set.
     */
    @Override
    public Object put(Object key, Object val) {
      if (copy.containsKey(key)) {
        if (logger.isTraceEnabled()) 
          logger.trace("removing key from defaults (found in file):  " + key + "=" + val);
        copy.remove(key);
      }
      this.putInternal(key.toString(), val.toString());
      return super.put(key, val);
    }

    private final void putInternal(String k, String v) {

      // Entries reach the shared table through put, not setProperty, so file values are stored as
      // parsed, trailing whitespace included, and skip the case-only duplicate check;
      // TrimmedProperties.getProperty trims on read.
      this.props.put(k,v);
      // The next line number is the count of entries so far, giving 0, 1, 2, ... in insertion
      // order. A key repeated in the file gets a second line entry while the table keeps only its
      // last value.
      int i = lines.size();
      if (logger.isTraceEnabled()) {
        logger.trace("putting key/value into nested props: [#" + i + "]:  " + k + "=" + v);
      }
      lines.put(new KeyLine(i, k),  v);
    }

    public void appendRemaining() {
      if (logger.isTraceEnabled()) {
        logger.trace("append remaining keys to internal properties file (unsorted)  [size=" + copy.size() +"]: " + Convert.mapToString(copy));
      }

      // Nothing to append when the file set every default or no defaults were given.
      if (copy.size() == 0) return;
      
      // Remaining defaults are appended after the file's entries, sorted by dot count then name,
      // so print() lists them in a stable order rather than Hashtable order.
      TreeMap<String, String> map = newPropertyMap(copy);
      if (logger.isTraceEnabled()) {
        logger.trace("append remaining keys to internal properties file (sorted) [size=" + copy.size() +"]: " + Convert.mapToString(map));
      }
      for (Map.Entry<String, String> e : map.entrySet()) {
        putInternal(e.getKey(), e.getValue());
      }
    }

    /**
     * Example: keys "b.c", "a", "a.b.c", "a.x" sort as "a", "a.x", "b.c", "a.b.c". Keys are
     * trimmed first; two keys that become equal after trimming collapse to one entry, the later
     * one in iteration winning.
     */
    private final static TreeMap<String, String> newPropertyMap(Properties p) {
      // sort by number of dots in the key, then alphabetically
      Comparator<String> comparator = new Comparator<String>() {
        public int compare(String s1, String s2) {
           int d1 = 0, d2 = 0;
           for (final char c : s1.toCharArray()) {
            if (c == '.') d1++;
          }
          for (final char c : s2.toCharArray()) {
            if (c == '.') d2++;
          }
          Integer one = d1, two = d2;
          int diff = one.compareTo(two);
          diff = diff == 0 ? s1.compareTo(s2) : diff;
          return diff;
        }
      };

      TreeMap<String, String> m = new TreeMap<String, String>(comparator);
      for (Map.Entry<?, ?> option : p.entrySet()) {
         String key =   option.getKey().toString().trim();
         String value = option.getValue().toString().trim();
         m.put(key, value);
      }
      return m;
    }
  } // class PropertyDecorator ------------------------------------------------------------

  /** properties that trim keys and values and reject keys differing only by case. */
  protected static class TrimmedProperties extends Properties {
    private static final long serialVersionUID = 1L;


    public TrimmedProperties() {
      super();
    }

    @Override
    public String getProperty(String origKey) {
      // A null key is rejected with ConfigException before trim() would raise
      // NullPointerException.
      if (origKey == null) {
        logger.error("Using null values for keys in properties is not supported (key='" + origKey + "').");
        throw new ConfigException("Invalid key for property; the key can not be null.");
      }
      String key = origKey.trim();
      String origVal = super.getProperty(key);
      String val = origVal == null ? origVal : origVal.trim();
      if (!origKey.equals(key)) {
        logger.warn("Ignoring extra whitespace on property key='" + origKey + "'. Using key='" + key + "'");
      }
      if (origVal != null && !origVal.equals(val)) {
        logger.warn("Ignoring extra whitespace in property value for key='" + key + "', value='" + origVal + "'. Using value='" + val + "'.");
      }

      // warn if there are duplicates:
      String s = findKey(key, this, false);
      if (s != null) logger.warn("Found duplicate key, given key='" + key + "'; pre-existing key='" + s + "'");

      return val;
    }

    /**
     * Check to see if the specified key is already mapped
     * via a different case in the property file, and throw a ConfigException if it is.
     * For example, if the specified key (trimmed) is `test.param1' and the
     * property contains `Test.param1', the specified key would not be allowed
     * because it differs only in case from the existing `Test.param1' key.
     */
    @Override
    public Object setProperty(String origKey, String origVal) throws ConfigException {
      if (origKey == null) {
        logger.error("Using null values for keys in properties is not supported (key='" + origKey + "', value='" + origVal + "').");
        throw new ConfigException("Invalid key for property; the key can not be null.");
      }
      // Keys and values are stored trimmed, so " a " and "a" address the same entry.
      String key =  (origKey == null) ? origKey : origKey.trim();
      String val = (origVal == null) ? origVal : origVal.trim();
      if (logger.isTraceEnabled()) {
        logger.trace("Setting trimmed property (not firing change event), key='" + key + "' (was: '" + origKey + "'), val='" + val + "' (was: '" + origVal + "')");
      }
      // With doWarn set, findKey logs every case-only match; any match rejects the new key before
      // the table is changed.
      String badPrevKey = findKey(key, this, true);

      // Looked up only to report the conflicting entry's value in the message.
      String badPrevVal = (badPrevKey == null) ? null : this.getProperty(badPrevKey);
      if (badPrevKey != null) {
        String msg =
          String.format(
            MSG_KEY_NOT_UNIQUE_CASE_1s_2s_3s_4s,
            origKey,
            origVal,
            badPrevKey,
            badPrevVal
          );
        throw new ConfigException(msg);
      } else {
        Object oldVal = super.setProperty(key, val);
        if (((oldVal != null) && (badPrevVal != null) && (!oldVal.equals(badPrevVal)))  || (oldVal == null) &&  (badPrevVal != null)) {
          logger.warn("getProperty returned different result than setProperty: " +
            "getProperty('" + key + "') => '" + badPrevVal + "'; old value" +
            "setProperty('" + key + "', value) => '" + oldVal + "'.");
        }
        return oldVal;
      }
    }

    public synchronized void load(InputStream input) throws IOException {
      super.load(input);
    }

    /**
     * Finds the first <code>key</code> which is equal to <code>key</code> when the strings are considered
     * without their case (upper/lower). Note that case means Java-case and not dependent on local language rules.
     * To use local language rules, use <code>keys.toLowerCase()</code>.
     *
     * @return the matching key or <code>null</code> if no such key was found. If a key is found and
     * doWarn equal <code>true</code> a warning message will be logged.
     */
    private static final String findKey(final String key, final Properties props, final boolean doWarn) {
      String found = null;
      // With doWarn the scan runs over a snapshot copy; both paths see keys from the default
      // chain, since propertyNames includes them.
      Properties copy = doWarn ? copyInto(props, new Properties()) : props;
      Enumeration<?> e = copy.propertyNames();
      while (e.hasMoreElements()) {
        String tmp = e.nextElement().toString();
        if (tmp.equals(key)) continue; // identical keys are allowed, as they would override each other.
        // equalsIgnoreCase compares char by char and ignores locale. Only the first case-only
        // match is returned, while with doWarn every match is logged.
        if (!tmp.equalsIgnoreCase(key)) continue;
        if (found == null) found = tmp;
        if (doWarn) {
          String m =
            String.format(
              MSG_KEY_NOT_UNIQUE_CASE_1s_2s_3s_4s,
              key, copy.getProperty(key),
              tmp, copy.getProperty(tmp)
            );
          logger.warn(m);
        }
      }
      return found;
    }
  } // class TrimmedProperties ----------------------------------------
} // class Config --------------------------------------------------------------

/*
 * Loads application build properties from /app.properties through Config into one shared instance,
 * which is created when the class initialises. Each KEY maps to a property name that is used both
 * to read Config and to index a sorted map. The accessors and toString read that map back. The
 * values are fixed once loaded, because put is only called from the constructor.
 */
package com.pelvofen.atg.util;

import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Version info based on default app.properties. It contains build information such
 * as java version, class version, and the version number of the application.
 */
public class VersionInfo {

    private static final Logger logger = LoggerFactory.getLogger(VersionInfo.class);

    private static final String defaultModulePropertyFile = "/app.properties";
        
    public enum KEY {
        APP_VERSION, APP_DESCRIPTION, APP_COPYRIGHT,
        APP_JAVA_VERSION("app.java.version"), APP_JAVA_CLASS_VERSION, APP_MODULE_NAME;

        private String key = null;

        KEY() {
        }

        KEY(String keyName) {
            key = keyName;
        }

        public String key() {
            // Without an explicit name, the key is the enum name in lower case with underscores
            // turned into dots, so APP_VERSION becomes app.version. APP_JAVA_VERSION's explicit
            // name equals the derived one.
            return (key != null) ? key : name().toLowerCase().replaceAll("_", ".");
        }

        @Override
        public String toString() {return key();}
    }
    
    /**
     * Must be declared before version, because the VersionInfo constructor passes defaultProps to
     * Config during static initialisation and would otherwise receive null.
     */
    private static final Properties defaultProps = new Properties();
    /**
     * Eager singleton, built once with the default property file.
     */
    private static final VersionInfo version = new VersionInfo();
    private final String modulePropertyFile;
    private Map<String, String> propMap = new TreeMap<String, String>();

    private VersionInfo() {
        this(defaultModulePropertyFile);
        logger.debug("Created a default VersionInfo instance with the default property file: " + defaultModulePropertyFile);
    }

    private VersionInfo(String propsFileName) {
        logger.debug("Creating VersionInfo instance the property file: " + propsFileName + " => " + Util.getStackTrace());
            
        modulePropertyFile = propsFileName;
        Config c = new Config(modulePropertyFile, defaultProps);
        // Every KEY is stored, including any whose value Config returns as null.
        for (KEY k : KEY.values()) {
            logger.debug("...setting versionInfo property: " + k + "=" + c.getProperty(k.key()));
            put(k, c.getProperty(k.key()));
            logger.trace("   verify: versionInfo property: " + k + "=" + get(k));
        }
    }

    private void put(KEY key, String value) {
        propMap.put(key.key(), value);
    }

    private String get(KEY key) {
        String s = propMap.get(key.key());
        return s;
    }

    public static VersionInfo getVersion() {
        // The assert is only checked when assertions are enabled.
        assert version != null : "versionInfo instance must have been created";
        return version;
    }

    public String getVersionNumber() {
        return get(KEY.APP_VERSION);
    }

    public String getDescription() {
        return get(KEY.APP_DESCRIPTION);
    }

    public String getBuildInfo() {
        String s = "Built with Java " + get(KEY.APP_JAVA_VERSION) + "  (class version: " + get(KEY.APP_JAVA_CLASS_VERSION) + ")";
        return s;
    }

    @Override
    public String toString() {
        // String concatenation prints a missing value as the text null.
        return get(KEY.APP_DESCRIPTION) + ", " + get(KEY.APP_VERSION)
                + "\n" + get(KEY.APP_COPYRIGHT)
                + "\n" + getBuildInfo();
    }

    /**
     * Prints only the description.
     */
    public static void main(String[] args) {
        System.out.println(getVersion().getDescription());
    }
}

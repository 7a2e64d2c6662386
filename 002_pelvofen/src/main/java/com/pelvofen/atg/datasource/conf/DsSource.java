/*
 * Maps each data source kind to its implementing class, given either as a Class or as a fully
 * qualified class name, and resolves class names back to a kind. Kinds built from a Class store
 * that class's simple name as their class name. getInstanceName derives a short camel-cased label
 * from that name, and findSourceType matches a full or short class name against each kind's stored
 * name.
 */
package com.pelvofen.atg.datasource.conf;

import com.pelvofen.atg.datasource.DbDataSource;
import com.pelvofen.atg.datasource.UserExitDataSource;
import com.pelvofen.atg.datasource.XMLDataSource;
import com.pelvofen.atg.datasource.format.DsFormatter;
import com.pelvofen.atg.io.trail.TrailDataSource;
import com.pelvofen.atg.util.Convert;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DsSource {
    
    private static final Logger logger = LoggerFactory.getLogger(DsSource.class);


    public enum Sources {
        jdbc(DbDataSource.class),
        jms("com.pelvofen.atg.messaging.JMSDataSource"),
        trail(TrailDataSource.class),
        userexit(UserExitDataSource.class),
        file(XMLDataSource.class);


        // This constructor allows any formatter for any type of datasource to be used
        Sources(String dsClassName, DsFormatter fmt) {
            this(null, dsClassName, fmt);
        }

        private DsFormatter format;
        private String formatClassName;
        /**
         * Null for kinds declared only by name, such as jms; getInstanceName then falls back to
         * dataSourceClassName.
         */
        private Class dataSourceClass;
        private String dataSourceClassName;

        Sources(Class dsClass, DsFormatter fmt) {
            this(dsClass, dsClass.getSimpleName(), fmt);
        }

        Sources(Class dsClass) {
            this(dsClass, dsClass.getSimpleName(), null);
        }

        Sources(String clsName) {
            this(null, clsName, null);
        }

        /**
         * Every other constructor delegates here, passing null for whatever it lacks (class,
         * formatter or both).
         */
        Sources(Class dsClass, String className, DsFormatter format) {
            this.dataSourceClass = dsClass;
            this.dataSourceClassName = className;
            this.format = format;
        }

        @Override
        public String toString() {
            return getInstanceName();
        }

        public String getInstanceName() {
            // The jms name is fully qualified. Everything up to the last dot is removed, so
            // "com.pelvofen.atg.messaging.JMSDataSource" becomes "JMSDataSource". With no dot,
            // index is 0 and the whole name is kept.
            String fullName = dataSourceClass == null ? dataSourceClassName : dataSourceClass.getSimpleName();
            int index = fullName.lastIndexOf(".") + 1;
            String clsName = fullName.substring(index > 0 ? index : 0); // remove package name
            String camelCased = Convert.toCamelCase(clsName, 9);
            return camelCased; 
        }

        public DsFormatter getFormatter() {
            return format;
        }

        public Class getDataSourceClass() {
            return dataSourceClass;
        }

        public String getDataSourceClassName() {
            return dataSourceClassName;
        }

        public String getFormatClassName() {
            return formatClassName;
        }

        /**
         * Returns the first kind in declaration order whose stored name equals clsName, or equals
         * the part of clsName after its last dot; null if none match. For example
         * "x.y.DbDataSource" matches jdbc through its short name, but "x.JMSDataSource" does not
         * match jms, whose stored name is fully qualified.
         */
        public static Sources findSourceType(String clsName) {
            Sources ret = null;
            for (Sources s : values()) {
                if (s.getDataSourceClassName().equals(clsName)) {
                    ret = s;
                } else {
                    // remove package name (anything up to last dot)
                    int nameStart = clsName.lastIndexOf('.') + 1;
                    // A nameStart of 0 means clsName has no dot, so the exact comparison above
                    // already covered it.
                    if (nameStart > 0) {
                        String shortName = clsName.substring(nameStart);
                        if (shortName.equals(s.getDataSourceClassName())) {
                            ret = s;
                        }
                    }
                }
                if (ret != null) {
                    break;
                }
            }
            return ret;
        }

    }
}

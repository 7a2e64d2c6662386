/*
 * Builds a plain-text usage message in the constructor from three sections: the
 * PropertyOption.Prop entries with their names, keys and options, the default properties of a
 * fresh DataSourceConfig, and the DsHandler.Handler list. getUsageMessage joins the sections with
 * blank lines, and main prints the non-verbose form. In verbose mode each handler class is loaded
 * by reflection so that its settable property names can be added under it.
 */
package com.pelvofen.atg.datasource;

import com.pelvofen.atg.datasource.conf.DsHandler;
import com.pelvofen.atg.datasource.conf.PropertyOption;
import com.pelvofen.atg.util.Config;
import com.pelvofen.atg.util.PropertyWrapper;
import com.pelvofen.atg.util.Util;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generates usage message that lists properties, valid values, default
 * properties and the available handlers.
 */
public class Usage {

    private static final Logger logger = LoggerFactory.getLogger(Usage.class);
    private String msg;
    private String defaultProps;
    /**
     * Starts as "" because the constructor builds this field only with +=.
     */
    private String handlerUsage = "";
    private final boolean verbose;

    public Usage() {
        this(false);
    }

    public Usage(boolean verboseOutput) {
        verbose = verboseOutput;
        msg = "Valid properties for property file:"+ Config.EOL;
        for(PropertyOption.Prop p : PropertyOption.Prop.values()) {
            msg += "   " + p.getName() + ":  " + p.getKey();
            // Options are added only when non-null, so a property without options shows just its
            // name and key.
            if(p.getOptions() != null)
                msg += "     " + p.getOptions();
            msg += Config.EOL;
        }

        defaultProps = "Default properties: " + Config.EOL;
        for(Map.Entry e : new DataSourceConfig().getDefaultProperties().entrySet())
            defaultProps += "  " + e.getKey() + ":  " + e.getValue() + Config.EOL;

        handlerUsage += "Handlers: ";
        for(DsHandler.Handler h : DsHandler.Handler.values()) {
            String clsName = h.getHandlerClassName();
            String desc = h.getDescription();
            String info = desc != null ? desc : "";
            if(!h.isPublished())
                info += " ("+h.getStatus()+")";
            // Class inspection runs only in verbose mode and only for handlers that have a class
            // name.
            if(clsName != null && verbose) {

                logger.info("Generating verbose usage for handler: "+clsName+" => "+info);
                info += " (" + clsName + ")";
                try {
                    Class objClass = Util.loadClass(clsName);
                    PropertyWrapper p = new PropertyWrapper(objClass);
                    Map<String,Object> map = p.getSettableProperties();
                    // Puts each property name on its own line, indented nine spaces under its
                    // handler.
                    String sep = Config.EOL + "         ";
                    for(Map.Entry<String,Object> e : map.entrySet()) {
                        logger.info("  "+clsName+" => "+e.getKey());
                        info += sep + e.getKey();
                    }
                } catch(Exception e) {
                    logger.warn("Unable to load handler class to inspect properties to generate usage message: \""+clsName+"\".  "+e.getLocalizedMessage()+" => "+e);
                } catch(Throwable e) {
                    logger.warn("Unable to load handler class to inspect properties to generate usage message: \""+clsName+"\".  "+e.getLocalizedMessage()+" => "+e);
                }
            }
            // Only published handlers reach the output, so the status suffix added above never
            // appears, even though verbose mode still inspects the classes of unpublished
            // handlers.
            if(h.isPublished())
                handlerUsage += Config.EOL + "   " + h + " => " + info;
        }
        handlerUsage += Config.EOL;

    }

    public String getUsageMessage() {
        // The extra EOL between sections leaves a blank line, since each section already ends with
        // EOL.
        return msg + Config.EOL + defaultProps + Config.EOL + handlerUsage;
    }

    public static void main(String[] args) {
        System.out.println(new Usage().getUsageMessage());
    }

}

package com.pelvofen.atg.util.template;

import com.pelvofen.atg.util.Config;
import com.pelvofen.atg.util.ConfigException;
import com.pelvofen.atg.util.Convert;
import com.pelvofen.atg.util.template.velocity.NullTool;
import com.pelvofen.atg.util.template.velocity.SLF4JLogChute;

import java.io.PrintWriter;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.exception.ParseErrorException;
import org.apache.velocity.exception.ResourceNotFoundException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Template language engine using Velocity (vm) templates.
 */
public class VelocityLang extends TemplateLanguage {
    
    private static final Logger logger = LoggerFactory.getLogger(VelocityLang.class);
    
    /** Velocity engine.  The velocity engine is not used directly; instead the template is used. */
    private final VelocityEngine engine = new VelocityEngine();
    
    private static String MSG_VELOCITY_ENGINE_COULD_NOT_BE_CONFIGURED = "Velocity Engine could not be configured.";
    
    /** Configuration property for the default Velocity Properties filename.  Defaults to VELOCITY_PROPERTIES_DEFAULT */
    public static final String VELOCITY_PROPERTIES_KEY = "gg.velocity.properties";
    
    /** Path to the default Velocity properties (resource), if the property gg.velocity.properties is not explicitly set. */
    public static final String VELOCITY_PROPERTIES_DEFAULT = "/gg-velocity.properties";
    
    /** Velocity context. */
    private VelocityContext ctx = new VelocityContext();
    
    /**
     * Null until init succeeds; apply checks it to reject use before init.
     */
    private Template tp;
    
    private Properties defaultEngineProps = new Properties();

    /**
     * Each row must be a key/value pair. These are the defaults underneath the properties file.
     * The file loader is listed before the classpath loader and resolves paths relative to the
     * working directory.
     */
    private  String[][] engineProps = {                   
        { "resource.loader", "file, class" },

        { "file.resource.loader.description ", "Velocity File Resource Loader" },
        { "file.resource.loader.class", "org.apache.velocity.runtime.resource.loader.FileResourceLoader" },
        { "file.resource.loader.path", "." },
        { "file.resource.loader.cache", "true" },
        { "file.resource.loader.modificationCheckInterval", "0" },

        { "class.resource.loader.description", "Velocity Classpath Resource Loader"},
        { "class.resource.loader.class", "org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader"}, 
        { "class.resource.loader.cache", "true" }, 
        { "class.resource.loader.modificationCheckInterval", "0" },

        /* Force Velocity to throw an exception if a variable cannot be resolved, e.g. typo or missing variable; these are otherwise ignored by Velocity (silently replaced with empty string). */ 
        { "runtime.references.strict", "true" },
        { "velocimacro.arguments.strict", "true" },

        /* Send Velocity logging to SLF4J. */
        { "runtime.log.logsystem.class", SLF4JLogChute.class.getName() },
        { "runtime.log.logsystem.slf4j.logger", VelocityLang.class.getName() }
    };

    public VelocityLang(String templateFile) {
        super(templateFile);

        // Set default properties.
        for(String[] s : engineProps) {
            // Asserts run only with -ea. Without it, a row with fewer than two elements fails at
            // s[1] with ArrayIndexOutOfBoundsException, and extra elements are ignored.
            assert (s.length == 2) : "setting velocity engine properties must have key/value pair: " + s;
            defaultEngineProps.setProperty(s[0], s[1]);
        }
    }
    
    /**
     * Initializes the velocity template language engine and loads the template.
     * @param props Properties used to initialize the template engine. 
     */
    @Override
    public void init(Properties props) {
        try {            
            // When the property is absent, the resource /gg-velocity.properties is used.
            String velocity_properties = props.getProperty(VELOCITY_PROPERTIES_KEY, VELOCITY_PROPERTIES_DEFAULT);
            logger.debug("Velocity properties file loaded: " + VELOCITY_PROPERTIES_KEY + "=" + velocity_properties);            
          
            // Use the default filename unless explicitly set
            Config defaultProps = new Config(velocity_properties, defaultEngineProps);

            // Override any properties explicitly set.
            for(Map.Entry<Object,Object> entry : props.entrySet()) {
                // Every entry of props is passed on, including gg.velocity.properties itself and
                // any unrelated keys.
                String key = entry.getKey().toString();
                Object obj = entry.getValue();
                String value = (obj != null? obj.toString() : "");
                
                String old = defaultProps.setProperty(key, value);
                if(old != null) {
                    logger.info("Overriding velocity property (from file:\"" + velocity_properties + "\"): " 
                            + key + "=" + value + " (original: \"" + old + "\")");
                }
            }
            
            Properties p = defaultProps.getProperties();
            logger.debug("Velocity Template properties: " + Convert.mapToString(p));
            
            // Velocity requires the engine to be initialised before getTemplate. The template is
            // then located through the configured loaders.
            engine.init(p);
            
            this.tp = engine.getTemplate(this.getTemplateName());
        }
        catch(Exception e) {
            // Any failure leaves tp unchanged, so after a failed first init, apply still reports
            // the engine as uninitialised.
            throw new ConfigException(MSG_VELOCITY_ENGINE_COULD_NOT_BE_CONFIGURED + " " + e.getLocalizedMessage(), e);
        }
        
        // The context is replaced only after a successful init, so variables put before init are
        // discarded. The name null is then reserved for NullTool.
        ctx = new VelocityContext();
        
        // Make the NullTool available to templates as $null.
        ctx.put("null", new NullTool());
    }  

    @Override
    public String toString() { 
        return this.getClass().getSimpleName() + ", template=" + getTemplateName() + ", context: {" + Convert.arrayToString(ctx.getKeys()) + "}";
    }

    /**
     * Insert a variable into the template language's context used by the transformation.
     * @param ref Variable name
     * @param val Variable value
     */
    @Override
    public void put(String ref, Object val) {
        ctx.put(ref, val);
    }
    @Override
    public Object get(String key) {
        return ctx.get(key);
    }

    /**
     * Removes a variable from the template language's context used by the transformation.
     * @param ref Variable name
     * @return Variable value
     */
    @Override
    public Object remove(String ref) {
        return ctx.remove(ref);
    }

    /**
     * Performs the transformation of the given variables and writes the
     * result to the given writer. If an exception occurs 
     * through calling the user methods, it is rethrown as a MethodInvocationException.
     * @param output Printwriter on which to print the output message.
     * @throws ConfigException Thrown if the template could not be initialized or applied.
     */
    @Override
    public void apply(PrintWriter output) throws ConfigException {
        if (tp == null ) {
            String msg = "Could not format transaction using template: " + getTemplateName() 
                    + "; template language engine not initialized.  (The 'init' method must be called before using the template.)";
            logger.error(msg);
            throw new ConfigException(msg);
        }
        
        try{
            // With strict references enabled, an undefined variable in the template throws instead
            // of rendering as empty text; it arrives below as Velocity's
            // MethodInvocationException.
            tp.merge(ctx, output);
        }
        catch(ResourceNotFoundException ex) {
            logger.error("Resource not found.  Could not format transaction using template: " + getTemplateName() + ", " + ex.getLocalizedMessage());
            throw new ConfigException(ex); 
        }
        catch(ParseErrorException ex) {
            logger.error("Parsing exception.  Could not format transaction using template: " + getTemplateName() + ", " + ex.getLocalizedMessage());
            throw new ConfigException(ex); 
        }
        catch(org.apache.velocity.exception.MethodInvocationException ex ) {
            String msg = "Could not format transaction using template: \"" + getTemplateName() + "\". " + ex.getLocalizedMessage();
            logger.error(msg);
            throw new com.pelvofen.atg.util.template.MethodInvocationException(msg, ex); 
        }
        catch(Exception ex) {
            logger.error("Could not format transaction using template: " + getTemplateName() + ", " + ex.getLocalizedMessage());
            throw new ConfigException(ex); 
        }        
    }

    /**
     * Returns an iterator of the context associated with the template language lifetime.
     * @return  Iterator of the context associated with the template variable lifetime.
     */
    @Override
    public Iterator<ContextEntry> iterator() {
        // Each call returns a new iterator over the keys as they stand now.
        return new VelocityContextIterator(ctx);
    }

    private class VelocityContextIterator implements Iterator<ContextEntry> {

        final VelocityContext ctx;
        final Object[] keys;
        int cnt = 0;
        
        public VelocityContextIterator(VelocityContext c) {
            ctx = c;
            // Keys are taken once here. Entries added later are not returned, and removals such as
            // those from clear() do not disturb the iteration.
            keys = ctx.getKeys();
            cnt = 0;
        } 
        
        @Override
        public boolean hasNext() {
            return cnt < keys.length;
        }

        @Override
        public ContextEntry next() {
            if(hasNext()) {
                // Keys are cast to String; put only accepts String names.
                String key = (String) keys[cnt];
                Object val = ctx.get(key);
                ContextEntry c = new ContextEntry(key, val);
                cnt++;
                return c;
            }
            else {
                // Past the end this returns null rather than throwing NoSuchElementException;
                // for-each loops stop at hasNext first.
                return null;
            }
        }

        @Override
        public void remove() {
            // Removes the entry last returned by next().
            if (cnt > 0) {
                String key = (String) keys[cnt - 1];
                ctx.remove(key);
            }
        }
    }
}

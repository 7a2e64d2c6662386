package com.pelvofen.atg.util.template;

import com.pelvofen.atg.util.ConfigException;

import java.io.BufferedWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Iterator;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract class for a template language, allowing Golden Gate templates to be written
 * in any such method.  Most templates are expected to be Velocity templates,
 * but other template languages are supported.
 */
public abstract class TemplateLanguage implements Iterable<TemplateLanguage.ContextEntry> {
    private static final Logger logger = LoggerFactory.getLogger(TemplateLanguage.class);
    
    private final String templateFilename;

    /** Internal string buffer. */
    private final StringWriter dataBuffer = new StringWriter();
            
    /** Writer to the internal string buffer. */
    private final PrintWriter writer = new PrintWriter(new BufferedWriter(dataBuffer));
    
    /**
     * Set only by close. Once true, getWriter throws and the internal buffer cannot be reached
     * again.
     */
    private boolean closed = false;
    
    /**
     * Switched on by the first getWriter call and never reset; getString refuses to run while it
     * is false.
     */
    private boolean useInternalWriter = false;

    /**
     * Struct used to return the template context.
     */
    public class ContextEntry {
        private String ref;
        private Object val;
        
        public ContextEntry(String ref, Object val) {
            this.ref = ref;
            this.val = val;
        }
        
        public String getKey() {
            return this.ref;
        }
        
        public Object getValue() {
            return this.val; 
        }
        
        @Override
        public String toString() {
            return "key:" + this.ref + ", value:" + val.getClass().getSimpleName();
        }
    }

    /**
     * Constructor takes the template filename, the name required by the
     * underlying template engine.
     * @param pathToTemplateFile Path to the template file.
     */
    public TemplateLanguage(String pathToTemplateFile) {
        this.templateFilename = pathToTemplateFile;
    }

    /**
     * Initializes the template language engine.
     * @param props Properties used to initialize the template engine.
     */
    public abstract void init(Properties props);

    /**
     * @return Name of the template file.
     */
    public String getTemplateName() {
        return templateFilename;
    }

    /**
     * Gets the writer used to send the result to an internal buffer.
     * 
     * @return Writer to an internal buffer; use method getString to retrieve
     * the data written to this writer.
     * @throws ConfigException Thrown if the stream was closed
     */
    public PrintWriter getWriter() {
        if (!useInternalWriter) {
            useInternalWriter = true;
        }
        // The flag above is set before this check, so a call after close still marks the buffer as
        // in use before throwing.
        if (closed) {
            throw new ConfigException("Internal PrintWriter buffer has been closed; the stream can no longer be written to nor retreived.  (Do not call close() until shutdown.)");
        }
        return writer;
    }
    
    /**
     * Insert a variable into the template language's context used by the transformation.
     * @param ref Variable name
     * @param val Variable value
     */
    public abstract void put(String ref, Object val);
    
    /**
     * Gets a variable from the template language's context used by the transformation.
     * @param key Variable name
     * @return Variable value
     */
    public abstract Object get(String key);
    
    /**
     * Removes a variable from the template language's context used by the transformation.
     * @param ref Variable name
     * @return Variable value
     */
    public abstract Object remove(String ref);
    
    /**
     * Removes all variables from the context used for the transformation.
     */
    public void clear() {
        // Iterates through iterator(), which throws in this class unless a subclass overrides it.
        // Removing entries during the loop relies on the subclass iterator tolerating removals.
        for(ContextEntry c : this) {
            logger.debug("removing entry from TemplateLanguage context: " + c);
            remove(c.getKey());
        }
            
    }

    /**
     * Performs the transformation of the given variables and writes the
     * result to the given writer.
     * @param output Printwriter on which to print the output message.
     * @throws ConfigException Thrown if the template could not be initialized or applied.
     */
    public abstract void apply(PrintWriter output) throws ConfigException;

    /**
     * Performs the transformation of the given variables, writing the result
     * to the internal buffer.
     * @throws ConfigException Thrown if the template could not be initialized or applied.
     */
    public void apply() throws ConfigException {
        // Calling getWriter switches this instance into internal-buffer mode, which getString
        // requires.
        PrintWriter w = getWriter();
        assert (w != null) : "Printwriter for template engine can't be null: '" + templateFilename + "'";
        apply(getWriter());
    }

    /**
     * @return Returns the result of formatting the data
     * @throws ConfigException If the template result could not be created because
     *   the internal writer was never requested; in that case use
     *   method apply and supply the external writer.
     */
    public String getString() {
        if (!useInternalWriter) {
            throw new ConfigException("The template engine is not managing its own internal string buffer; unable to generate result for template: " + templateFilename);
        }
        // The writer wraps a BufferedWriter. Without flushing, recent output could still sit there
        // instead of in dataBuffer.
        writer.flush();
        StringBuffer msg = dataBuffer.getBuffer();
        
        // Get a copy of the string and clear the buffer.
        String s = msg.toString();
        // Clearing makes each call return only the output written since the previous call. Two
        // apply calls with no getString in between come back concatenated.
        msg.setLength(0);
        return s;
    }
    
    /**
     * Closes and cleans up resources used by the template language.
     */
    public void close() {
        if(writer != null){
            // Closing the PrintWriter closes the chain down to the StringWriter.
            writer.close();
        }
        closed = true;
    }
    
    @Override
    public String toString() { 
        return this.getClass().getSimpleName();
    }

    @Override
    protected void finalize() {
        // Last-resort cleanup for instances whose close was never called.
        if (!closed) {
            close();
        }
    }

    /**
     * Returns a iterator of the context associated with the template language lifetime.
     * @return Iterator of the context associated with the template variable lifetime.
     */
    @Override
    public Iterator<ContextEntry> iterator() {
        // Subclasses must override this for clear() to work.
        throw new UnsupportedOperationException("Context iterator not implemented for Template Language " 
                + this.getClass().getSimpleName());
    }
}

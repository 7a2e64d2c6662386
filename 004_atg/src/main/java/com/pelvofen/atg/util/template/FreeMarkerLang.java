/*
 * Stands in as the FreeMarker engine behind the TemplateLanguage interface.
 * TemplateLanguageType.getEngine returns it for ".ftl" filenames, and the constructor stores the
 * template path through the superclass. Every engine operation, however, throws
 * UnsupportedOperationException.
 */
package com.pelvofen.atg.util.template;

import com.pelvofen.atg.util.ConfigException;

import java.io.PrintWriter;
import java.util.Properties;

/**
 * Template language engine for FreeMarker (ftl) templates; not supported.
 */
public class FreeMarkerLang extends TemplateLanguage {
    public FreeMarkerLang(String templateFile) {
        super(templateFile);
    }
    
    /**
     * Because init throws, an ".ftl" template fails on the first setup call, before any context
     * variables are put or any output is produced.
     */
    @Override
    public void init(Properties props) {
        throw new UnsupportedOperationException("FreeMarker templates not supported.");
    }

    @Override
    public void put(String ref, Object val) {
        throw new UnsupportedOperationException("FreeMarker templates not supported.");
    }
    @Override
    public Object get(String key) {
        throw new UnsupportedOperationException("FreeMarker templates not supported.");
    }

   @Override
    public Object remove(String ref) {
        throw new UnsupportedOperationException("FreeMarker templates not supported.");
    }

    @Override
    public void apply(PrintWriter output) throws ConfigException {
        throw new UnsupportedOperationException("FreeMarker templates not supported.");
    }
}

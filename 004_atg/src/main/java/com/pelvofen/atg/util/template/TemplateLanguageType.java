package com.pelvofen.atg.util.template;

/**
 * Definitions of different types of template language engines that can be used by formatters.
 * Each type is associated with an extension.  If a file with this extension is specified by the user,
 * the associated template engine will be used.
 */
public enum TemplateLanguageType {
    
    /** All Velocity templates must use this extension. */
    VELOCITY(".vm", VelocityLang.class), 
    
    /** All FreeMarker templates must use this extension. */
    FREEMARKER(".ftl", FreeMarkerLang.class);

    private final String extension;
    
    private final Class engineType;
    
    TemplateLanguageType(String extension, Class engineClass) {
        this.extension = extension;
        this.engineType = engineClass;
    }
    
    public boolean isValid(String filename) {
        // The suffix match is case-sensitive, so "a.VM" is not valid; null is never valid.
        return (filename != null) && (filename.endsWith(extension));
    }
    
    public String getDesc() {
        return name() + " (extension " + extension + ")";
    }

    public static boolean isValidTemplate(String filename) {
        boolean ret = false;
       for(TemplateLanguageType t : TemplateLanguageType.values()) {
            // Stops at the first type whose extension matches.
            ret = t.isValid(filename);
            if(ret) return ret;
        }
        return ret;
    }

    public static TemplateLanguage getEngine(String filename) {
        // Chosen by extension alone. A .ftl file gets a FreeMarkerLang, so the failure shows up
        // when init is called, not here.
        if(VELOCITY.isValid(filename)) {
            return new VelocityLang(filename);
        }
        else if(FREEMARKER.isValid(filename)) {
            return new FreeMarkerLang(filename);
        }
        throw new UnsupportedOperationException("Unable to find template engine for markup file : " + filename);        
    }
}

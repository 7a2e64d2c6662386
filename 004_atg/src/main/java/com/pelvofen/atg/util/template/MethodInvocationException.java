/*
 * Reports template method-call failures as a GGException. VelocityLang.apply wraps Velocity's own
 * MethodInvocationException in this type, with a message naming the template.
 */
package com.pelvofen.atg.util.template;

import com.pelvofen.atg.util.GGException;

/**
 * Exception class for method invocation.
 */
public class MethodInvocationException extends GGException {

    private static final long serialVersionUID = 1L;
    
    public MethodInvocationException(String msg) {
        super(msg);
    }
    
    public MethodInvocationException(String msg, Exception cause) {
        super(msg, cause);
    }  
}

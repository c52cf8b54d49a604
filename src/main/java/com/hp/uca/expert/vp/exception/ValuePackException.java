package com.hp.uca.expert.vp.exception;

import com.hp.uca.common.exception.UcaException;

/**
 * Value pack exception.
 * 
 */
public class ValuePackException extends UcaException
{
    /**
     * The serial version unique identifier.
     */
    private static final long serialVersionUID = 5208329446750928412L;
    
    /**
     * Instantiates a new value pack exception.
     * 
     * @param message
     *            the message
     * @param cause
     *            the cause
     */
    public ValuePackException(String message, Throwable cause)
    {
        super(message, cause);
    }
    
}
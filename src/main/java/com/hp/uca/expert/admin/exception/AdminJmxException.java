package com.hp.uca.expert.admin.exception;

import com.hp.uca.common.exception.UcaException;

/**
 * JMX exception.
 * 
 */
public class AdminJmxException extends UcaException
{
    /**
     * The serial version unique identifier.
     */
    private static final long serialVersionUID = -881838916294788763L;
    
    /**
     * Instantiates a new jMX exception.
     */
    public AdminJmxException()
    {
        super();
    }
    
    /**
     * Instantiates a new jMX exception.
     * 
     * @param message
     *            the message
     */
    public AdminJmxException(String message)
    {
        super(message);
    }
    
    /**
     * Instantiates a new jMX exception.
     * 
     * @param cause
     *            the cause
     */
    public AdminJmxException(Throwable cause)
    {
        // Wraps a cause only; the message then comes from the superclass handling of the cause.
        super(cause);
    }
    
    /**
     * Instantiates a new jMX exception.
     * 
     * @param message
     *            the message
     * @param cause
     *            the cause
     */
    public AdminJmxException(String message, Throwable cause)
    {
        super(message, cause);
    }
    
}

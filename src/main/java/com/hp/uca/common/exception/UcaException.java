package com.hp.uca.common.exception;

/**
 * Base of the checked exceptions of the UCA tools.
 * 
 */
public class UcaException extends Exception
{
    /**
     * The serial version unique identifier.
     */
    private static final long serialVersionUID = 3417702581637415873L;
    
    /**
     * Instantiates a new UCA exception.
     */
    public UcaException()
    {
        super();
    }
    
    /**
     * Instantiates a new UCA exception.
     * 
     * @param message
     *            the message
     */
    public UcaException(String message)
    {
        super(message);
    }
    
    /**
     * Instantiates a new UCA exception.
     * 
     * @param cause
     *            the cause
     */
    public UcaException(Throwable cause)
    {
        super(cause);
    }
    
    /**
     * Instantiates a new UCA exception.
     * 
     * @param message
     *            the message
     * @param cause
     *            the cause
     */
    public UcaException(String message, Throwable cause)
    {
        super(message, cause);
    }
    
}

package com.hp.uca.expert.admin.exception;

import com.hp.uca.common.exception.UcaException;

/**
 * Admin exception: an invalid command line.
 * 
 */
public class AdminException extends UcaException
{
    /**
     * The serial version unique identifier.
     */
    private static final long serialVersionUID = -6011432079981446562L;
    
    /**
     * Instantiates a new admin exception.
     * 
     * @param message
     *            the message
     */
    public AdminException(String message)
    {
        super(message);
    }
    
}

package com.hp.uca.expert.alarm.exception;

import com.hp.uca.common.exception.UcaException;

/**
 * Alarm exception.
 * 
 */
public class AlarmException extends UcaException
{
    /**
     * The serial version unique identifier.
     */
    private static final long serialVersionUID = -2637151394029811457L;
    
    /**
     * Instantiates a new alarm exception.
     * 
     * @param message
     *            the message
     * @param cause
     *            the cause
     */
    public AlarmException(String message, Throwable cause)
    {
        super(message, cause);
    }
    
}

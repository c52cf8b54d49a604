package com.hp.uca.expert.jms;

import com.hp.uca.common.exception.UcaException;

/**
 * Alarm sender exception.
 * 
 *
 */
public class AlarmProducerException extends UcaException {

	/**
	 * The serialVersionUID must stay fixed so that serialized instances remain compatible.
	 */
	private static final long serialVersionUID = -879826493614129920L;
	
	/**
	 * Instantiates a new alarm exception.
	 * 
	 * @param message
	 *            the message
	 */
	public AlarmProducerException(final String message) {
		super(message);
	}

	/**
	 * Instantiates a new alarm exception.
	 * 
	 * @param message
	 *            the message
	 * @param t the underlying Throwable
	 */
	public AlarmProducerException(final String message, final Throwable t) {
		super(message, t);
	}


}

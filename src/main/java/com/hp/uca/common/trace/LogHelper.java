package com.hp.uca.common.trace;

import org.slf4j.Logger;

/**
 * Trace helpers shared by the UCA tools.
 */
public final class LogHelper{

	/**
	 * No instance.
	 */
	private LogHelper(){
	}

	/**
	 * Trace the entry in a method, at debug level.
	 * @param log The logger of the calling class
	 * @param method The method name
	 */
	public static void enter(Logger log, String method){
		log.debug("Entering " + method);
	}

	/**
	 * Trace the exit of a method, at debug level.
	 * @param log The logger of the calling class
	 * @param method The method name
	 */
	public static void exit(Logger log, String method){
		log.debug("Exiting " + method);
	}

	/**
	 * Log a message at error level, and the exception with its stack trace at debug level.
	 * @param log The logger of the calling class
	 * @param message The message
	 * @param e The exception
	 */
	public static void logErrorDebug(Logger log, String message, Throwable e){
		log.error(message);
		log.debug(message, e);
	}
}

package com.hp.uca.expert.jmxbean;

import java.rmi.UnmarshalException;

/**
 * Server management interface of UCA EBC, registered as uca_ebc:name=Server.
 */
public interface ServerJMXMXBean{

	/**
	 * @return the status of the server
	 */
	String serverShow();

	/**
	 * Stop or restart the server.
	 * @param restart true to restart, false to stop
	 * @throws UnmarshalException when the reply is lost as the server goes down
	 */
	void serverStop(boolean restart) throws UnmarshalException;

	/**
	 * Reload the log4j configuration file.
	 */
	void reloadLog4jConfigurationFile();
}

package com.hp.uca.expert.jmxbean;

/**
 * Alarm dispatcher figures of UCA EBC, registered as uca_ebc:name=Dispatcher.
 */
public interface DispatcherJMXMXBean{

	/**
	 * @return the number of events received
	 */
	long getQueue_TotalObjects();

	/**
	 * @return the number of events received per second
	 */
	double getDispatcherRate();
}

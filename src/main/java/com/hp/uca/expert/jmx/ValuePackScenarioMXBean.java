package com.hp.uca.expert.jmx;

/**
 * A selection of value packs and scenarios that an admin command applies to.
 */
public interface ValuePackScenarioMXBean{

	/**
	 * What a selection holds.
	 */
	enum Contain{
		/** Nothing given: applies to all value packs. */
		VP_ALL,
		/** A value pack name and version. */
		VP_ONLY,
		/** A value pack name and version, and a scenario. */
		VP_SC_FULL,
		/** Any other partial combination. */
		VP_BAD
	}

	/**
	 * @return what the selection holds
	 */
	Contain getContain();

	/**
	 * @return the value pack name, or null
	 */
	String getVpName();

	/**
	 * @return the value pack version, or null
	 */
	String getVpVersion();

	/**
	 * @return the scenario name, or null
	 */
	String getScenario();
}

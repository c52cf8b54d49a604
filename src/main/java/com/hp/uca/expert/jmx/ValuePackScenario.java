package com.hp.uca.expert.jmx;

/**
 * A selection of value packs and scenarios, built from the raw option values.
 */
public class ValuePackScenario implements ValuePackScenarioMXBean{

	/**
	 * Value pack name, or null.
	 */
	private final String vpName;

	/**
	 * Value pack version, or null.
	 */
	private final String vpVersion;

	/**
	 * Scenario name, or null.
	 */
	private final String scenario;

	/**
	 * Constructor.
	 * @param vpName The value pack name, or null
	 * @param vpVersion The value pack version, or null
	 * @param scenario The scenario name, or null
	 */
	public ValuePackScenario(String vpName, String vpVersion, String scenario){
		this.vpName = vpName;
		this.vpVersion = vpVersion;
		this.scenario = scenario;
	}

	/**
	 * @return VP_ALL when nothing is given, VP_ONLY for name and version, VP_SC_FULL for name,
	 * version and scenario, VP_BAD for any other combination
	 */
	public Contain getContain(){
		if(vpName == null && vpVersion == null && scenario == null){
			return Contain.VP_ALL;
		}
		if(vpName == null || vpVersion == null){
			return Contain.VP_BAD;
		}
		return (scenario == null) ? Contain.VP_ONLY : Contain.VP_SC_FULL;
	}

	/**
	 * @return the value pack name, or null
	 */
	public String getVpName(){
		return vpName;
	}

	/**
	 * @return the value pack version, or null
	 */
	public String getVpVersion(){
		return vpVersion;
	}

	/**
	 * @return the scenario name, or null
	 */
	public String getScenario(){
		return scenario;
	}

	/**
	 * @return the selection as the log lines print it, followed by a space
	 */
	@Override
	public String toString(){
		switch(getContain()){
		case VP_ALL:
			return "all value packs ";
		case VP_ONLY:
			return "value pack " + vpName + " " + vpVersion + " ";
		default:
			return "value pack " + vpName + " " + vpVersion + " scenario " + scenario + " ";
		}
	}
}

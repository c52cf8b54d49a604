package com.hp.uca.expert.jmxbean;

/**
 * Value pack management interface of UCA EBC, registered as uca_ebc:name=ValuePackManager.
 * A null value pack name and version select every value pack, a null scenario every scenario of
 * the selected value packs. Each operation returns a status line.
 */
public interface ValuePackManagerJMXMXBean{

	/**
	 * @return the loaded value packs, their state and their scenarios
	 */
	String display();

	/**
	 * @return the audit of every value pack and scenario, one line each
	 */
	String displayAudit();

	/**
	 * @param vpName The value pack name
	 * @param vpVersion The value pack version
	 * @return status
	 */
	String startValuePack(String vpName, String vpVersion);

	/**
	 * @param vpName The value pack name
	 * @param vpVersion The value pack version
	 * @return status
	 */
	String stopValuePack(String vpName, String vpVersion);

	/**
	 * @param vpName The value pack name
	 * @param vpVersion The value pack version
	 * @return status
	 */
	String undeployValuePack(String vpName, String vpVersion);

	/**
	 * @param vpName The value pack name
	 * @param vpVersion The value pack version
	 * @param scenario The scenario name
	 * @param enable true to enable, false to disable
	 * @return status
	 */
	String setEngineLogging(String vpName, String vpVersion, String scenario, boolean enable);

	/**
	 * @param vpName The value pack name
	 * @param vpVersion The value pack version
	 * @param scenario The scenario name
	 * @param rule The rules file, empty for all of them
	 * @return status
	 */
	String reloadScenarioSession(String vpName, String vpVersion, String scenario, String rule);

	/**
	 * @param vpName The value pack name
	 * @param vpVersion The value pack version
	 * @param scenario The scenario name
	 * @param confFileName The configuration file or keyword, empty for all of them
	 * @return status
	 */
	String reloadConfigurationFile(String vpName, String vpVersion, String scenario, String confFileName);

	/**
	 * @param vpName The value pack name
	 * @param vpVersion The value pack version
	 * @param scenario The scenario name
	 * @return status
	 */
	String retractScenarioSession(String vpName, String vpVersion, String scenario);

	/**
	 * @param vpName The value pack name
	 * @param vpVersion The value pack version
	 * @param scenario The scenario name
	 * @return status, with the working memory
	 */
	String dumpScenarioSession(String vpName, String vpVersion, String scenario);
}

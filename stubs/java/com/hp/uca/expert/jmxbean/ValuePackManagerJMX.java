/*
 * STAND-IN, not the product: part of the small server of stubs/ that answers uca-ebc-admin in place
 * of the real event-correlation server, which no registry serves. It runs no rules: it keeps the
 * value packs deployed under deploy/, their state, and for each scenario its engine logging flag,
 * its reload count and its working memory (the identifiers of the alarms it received).
 */
package com.hp.uca.expert.jmxbean;

import com.hp.uca.common.properties.RootDirectory;
import com.hp.uca.expert.vp.exception.ValuePackException;
import com.hp.uca.expert.vp.file.ValuePackFileAccess;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in value pack manager.
 */
public class ValuePackManagerJMX implements ValuePackManagerJMXMXBean{

	/**
	 * static LOGGER
	 */
	private static final Logger LOG = LoggerFactory.getLogger(ValuePackManagerJMX.class);

	/**
	 * Keywords of -conf that name every configuration file whose name holds them.
	 */
	private static final List<String> CONF_KEYWORDS = Arrays.asList("filter", "mapper", "specific", "template");

	/**
	 * Line separator of the multi-line answers.
	 */
	private static final String NEWLINE = String.format("%n");

	/**
	 * Loaded value packs, by "name version".
	 */
	private final Map<String, ValuePack> valuePacks = new TreeMap<String, ValuePack>();

	/**
	 * A loaded value pack.
	 */
	private static final class ValuePack{
		/** Name and version. */
		private final String label;
		/** Its scenarios, by name. */
		private final Map<String, Scenario> scenarios = new TreeMap<String, Scenario>();
		/** Started or stopped. */
		private boolean started;

		/**
		 * @param label name and version
		 */
		private ValuePack(String label){
			this.label = label;
		}
	}

	/**
	 * A scenario: a subfolder of the deployed value pack.
	 */
	private static final class Scenario{
		/** Value pack name and version, and scenario name. */
		private final String label;
		/** Its folder. */
		private final File dir;
		/** The identifiers of the alarms it received. */
		private final List<String> workingMemory = new ArrayList<String>();
		/** Engine logging on or off. */
		private boolean engineLogging;
		/** How often its rules or configuration were reloaded. */
		private int reloads;

		/**
		 * @param label value pack and scenario
		 * @param dir its folder
		 */
		private Scenario(String label, File dir){
			this.label = label;
			this.dir = dir;
		}
	}

	/**
	 * Load, as started, every value pack under deploy/.
	 */
	public synchronized void loadDeployed(){
		final File[] names = new File(RootDirectory.getInstance().getRootDirectory(), "deploy").listFiles(File::isDirectory);
		for(File name : (names == null) ? new File[0] : names){
			for(File version : name.listFiles(File::isDirectory)){
				load(name.getName(), version.getName()).started = true;
			}
		}
		LOG.info(valuePacks.size() + " value packs loaded from deploy");
	}

	/**
	 * Unload every value pack.
	 */
	public synchronized void unloadAll(){
		valuePacks.clear();
	}

	/**
	 * @return the number of started value packs
	 */
	public synchronized long countStarted(){
		return valuePacks.values().stream().filter(vp -> vp.started).count();
	}

	/**
	 * Add an alarm to the working memory of every scenario of every started value pack.
	 * @param identifier The alarm identifier
	 */
	public synchronized void receive(String identifier){
		for(ValuePack vp : valuePacks.values()){
			if(vp.started){
				vp.scenarios.values().forEach(sc -> sc.workingMemory.add(identifier));
			}
		}
	}

	/**
	 * Load a deployed value pack, stopped.
	 * @param name The value pack name
	 * @param version The value pack version
	 * @return the value pack
	 */
	private ValuePack load(String name, String version){
		final ValuePack vp = new ValuePack(name + " " + version);
		for(File dir : ValuePackFileAccess.getDeployDirectory(name, version).listFiles(File::isDirectory)){
			vp.scenarios.put(dir.getName(), new Scenario(vp.label + " " + dir.getName(), dir));
		}
		valuePacks.put(vp.label, vp);
		return vp;
	}

	@Override
	public synchronized String display(){
		if(valuePacks.isEmpty()){
			return "No value pack loaded";
		}
		return valuePacks.values().stream().map(vp -> "Value pack " + vp.label + (vp.started ? " started" : " stopped")
				+ ", scenarios: " + String.join(", ", vp.scenarios.keySet())).collect(Collectors.joining(NEWLINE));
	}

	@Override
	public synchronized String displayAudit(){
		final List<String> lines = new ArrayList<String>();
		for(ValuePack vp : valuePacks.values()){
			for(Scenario sc : vp.scenarios.values()){
				lines.add(sc.label + ": " + (vp.started ? "started" : "stopped") + ", engine logging "
						+ (sc.engineLogging ? "on" : "off") + ", working memory " + sc.workingMemory.size()
						+ " facts, reloaded " + sc.reloads + " times");
			}
		}
		return lines.isEmpty() ? "No value pack loaded" : String.join(NEWLINE, lines);
	}

	@Override
	public synchronized String startValuePack(String vpName, String vpVersion){
		return setStarted(vpName, vpVersion, true);
	}

	@Override
	public synchronized String stopValuePack(String vpName, String vpVersion){
		return setStarted(vpName, vpVersion, false);
	}

	/**
	 * Start or stop a deployed value pack, loading it first when it is not loaded.
	 * @param vpName The value pack name
	 * @param vpVersion The value pack version
	 * @param started true to start, false to stop
	 * @return status
	 */
	private String setStarted(String vpName, String vpVersion, boolean started){
		if(!ValuePackFileAccess.getDeployDirectory(vpName, vpVersion).isDirectory()){
			return "ERROR: value pack " + vpName + " " + vpVersion + " is not deployed";
		}
		ValuePack vp = valuePacks.get(vpName + " " + vpVersion);
		if(vp == null){
			vp = load(vpName, vpVersion);
		}
		vp.started = started;
		return (started ? "started, " : "stopped, ") + vp.scenarios.size() + " scenarios";
	}

	@Override
	public synchronized String undeployValuePack(String vpName, String vpVersion){
		try{
			ValuePackFileAccess.undeployValuePack(vpName, vpVersion);
		}catch(ValuePackException e){
			return "ERROR: " + e.getMessage();
		}
		valuePacks.remove(vpName + " " + vpVersion);
		return "value pack " + vpName + " " + vpVersion + " stopped, archived and removed from deploy";
	}

	@Override
	public synchronized String setEngineLogging(String vpName, String vpVersion, String scenario, final boolean enable){
		return apply(vpName, vpVersion, scenario, scenarios -> {
			scenarios.forEach(sc -> sc.engineLogging = enable);
			return "engine logging " + (enable ? "enabled" : "disabled") + " for " + scenarios.size() + " scenarios";
		});
	}

	@Override
	public synchronized String reloadScenarioSession(String vpName, String vpVersion, String scenario, String rule){
		return reload(vpName, vpVersion, scenario, rule, false, "rules");
	}

	@Override
	public synchronized String reloadConfigurationFile(String vpName, String vpVersion, String scenario, String confFileName){
		return reload(vpName, vpVersion, scenario, confFileName, true, "configuration");
	}

	/**
	 * Reload files of the selected scenarios; every scenario must hold the named file.
	 * @param vpName The value pack name
	 * @param vpVersion The value pack version
	 * @param scenario The scenario name
	 * @param file The file name, empty for all files
	 * @param keywords true when the keywords of -conf name files
	 * @param kind What the files are, for the status
	 * @return status
	 */
	private String reload(String vpName, String vpVersion, String scenario, final String file, final boolean keywords,
			final String kind){
		return apply(vpName, vpVersion, scenario, scenarios -> {
			final boolean keyword = keywords && CONF_KEYWORDS.contains(file);
			for(Scenario sc : scenarios){
				if(!file.isEmpty() && sc.dir.list((dir, name) -> name.equals(file) || (keyword && name.contains(file))).length == 0){
					throw new IllegalArgumentException("no " + kind + " file " + file + " in scenario " + sc.label);
				}
			}
			scenarios.forEach(sc -> sc.reloads++);
			return "reloaded " + (file.isEmpty() ? "all " + kind + " files" : kind + " file " + file) + " of "
					+ scenarios.size() + " scenarios";
		});
	}

	@Override
	public synchronized String retractScenarioSession(String vpName, String vpVersion, String scenario){
		return apply(vpName, vpVersion, scenario, scenarios -> {
			int facts = 0;
			for(Scenario sc : scenarios){
				facts += sc.workingMemory.size();
				sc.workingMemory.clear();
			}
			return "retracted " + facts + " facts from " + scenarios.size() + " scenarios";
		});
	}

	@Override
	public synchronized String dumpScenarioSession(String vpName, String vpVersion, String scenario){
		return apply(vpName, vpVersion, scenario, scenarios -> "working memory of " + scenarios.size() + " scenarios"
				+ scenarios.stream().map(sc -> NEWLINE + sc.label + ": " + sc.workingMemory).collect(Collectors.joining()));
	}

	/**
	 * Apply an action to the selected scenarios: all of them when name and version are null, else
	 * those of that value pack; only the named one when the scenario is not null.
	 * @param vpName The value pack name
	 * @param vpVersion The value pack version
	 * @param scenario The scenario name
	 * @param action The action, which throws IllegalArgumentException to refuse
	 * @return its status, or an error status
	 */
	private String apply(String vpName, String vpVersion, String scenario, Function<List<Scenario>, String> action){
		final List<ValuePack> selected = new ArrayList<ValuePack>(valuePacks.values());
		if(vpName != null || vpVersion != null){
			final ValuePack vp = valuePacks.get(vpName + " " + vpVersion);
			if(vp == null){
				return "ERROR: unknown value pack " + vpName + " " + vpVersion;
			}
			selected.retainAll(Arrays.asList(vp));
		}
		final List<Scenario> scenarios = new ArrayList<Scenario>();
		for(ValuePack vp : selected){
			vp.scenarios.values().stream().filter(sc -> scenario == null || sc.dir.getName().equals(scenario))
					.forEach(scenarios::add);
		}
		if(scenario != null && scenarios.isEmpty()){
			return "ERROR: unknown scenario " + scenario;
		}
		try{
			return action.apply(scenarios);
		}catch(IllegalArgumentException e){
			return "ERROR: " + e.getMessage();
		}
	}
}

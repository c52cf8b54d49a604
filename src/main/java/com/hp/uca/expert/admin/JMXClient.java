package com.hp.uca.expert.admin;

import com.hp.uca.common.properties.RootDirectory;
import com.hp.uca.common.trace.LogHelper;
import com.hp.uca.expert.admin.exception.AdminJmxException;
import com.hp.uca.expert.jmx.ValuePackScenario;
import com.hp.uca.expert.jmxbean.DispatcherJMXMXBean;
import com.hp.uca.expert.jmxbean.ServerJMXMXBean;
import com.hp.uca.expert.jmxbean.ValuePackManagerJMXMXBean;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.rmi.UnmarshalException;

import javax.management.InstanceNotFoundException;
import javax.management.JMX;
import javax.management.MBeanServerConnection;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JMX client to the UCA-EBC.
 */
public class JMXClient{

	/**
	 * Empty string ("");
	 */
	private static final String EMPTY_STRING = "";

	/**
	 * Updating engine logging
	 */
	private static final String UPDATING_ENGINE_LOGGING = "Updating engine logging: ";

	/**
	 * Displaying Audit
	 */
	private static final String DISPLAYING_AUDIT = "Displaying audit";

	/**
	 * Dumping Session
	 */
	private static final String DUMPING_SESSION_FOR = "Dumping Session for :";

	/**
	 * Retracting data for
	 */
	private static final String RETRACTING_DATA_FOR = "Retracting data for :";

	/**
	 * Reloading
	 */
	private static final String RELOADING = "Reloading :";
	
	/**
	 * Requesting Server Stop
	 */
	private static final String SERVERSTOP = "Requesting Server Stop";
    
	/**
	 * Requesting Server Restart
	 */
	private static final String SERVERRESTART = "Requesting Server Restart";
	
	/**
	 * Error closing JMX connection
	 */
	private static final String ERROR_CLOSING_JMX_CONNECTION = "Error closing JMX connection: ";

	/**
	 * Cannot retrieve performances information. 
	 */
	private static final String CANNOT_RETRIEVE_PERFORMANCES_INFORMATION = "Cannot retrieve performances information. ";

	/**
	 * Cannot find Dispatcher JMX bean.
	 */
	private static final String CANNOT_FIND_DISPATCHER_JMX_BEAN = "Cannot find Dispatcher JMX bean ";

	/**
	 * Cannot perform operation.
	 */
	private static final String CANNOT_PERFORM_OPERATION = "Cannot perform operation. ";

	/**
	 * Invalid remote object name.
	 */
	private static final String INVALID_REMOTE_OBJECT_NAME = "Invalid remote object name. ";

	/**
	 * Cannot build remote object name.
	 */
	private static final String CANNOT_BUILD_REMOTE_OBJECT_NAME = "Cannot build remote object name. ";

	/**
	 * Invalid JMX URL
	 */
	private static final String INVALID_JMX_URL = "Invalid JMX URL: ";

	/**
	 * Unable to connect through JMX
	 */
	private static final String UNABLE_TO_CONNECT_THROUGH_JMX = "Unable to connect through JMX...";

	/**
	 * Property file name.
	 */
	private static final String PROPERTYFILE = "uca-ebc.properties";

	/**
	 * Unable to find the resource file: 
	 */
	private static final String UNABLE_TO_FIND_THE_RESOURCE_FILE = "Unable to find the resource file: ";

	/**
	 * JMX URL
	 */
	private static final String JMX_URL = "uca.ebc.jmx.url";

	/**
	 * JMX URL default value
	 */
	private static final String JMX_URL_DEFAULT_VALUE = "service:jmx:rmi://localhost/jndi/rmi://localhost:1100/uca-ebc";

	/**
	 * static LOGGER
	 */
	private static final Logger log = LoggerFactory.getLogger(JMXClient.class);

	/**
	 * Set by serverStop and serverRestart, and read only in close, to silence the close error that
	 * follows a stop request.
	 */
	private boolean didAServerstop=false;
	
	/**
	 * Assigned in connect. close still closes it when getMBeanServerConnection failed after the
	 * connector opened.
	 */
	public JMXConnector jmxConnector = null;
	
	/**
	 * Non-null only after connect completed, which is all isConnected checks. The init*MBean
	 * proxies are built on it.
	 */
	public MBeanServerConnection mbsc = null;
	
	private PropertiesConfiguration properties;

	/**
	 * Must be set through setVps before any value pack or scenario operation, because those call
	 * getVps() without a null check.
	 */
	private ValuePackScenario vps;

	/**
	 * Initialize the JMXClient.
	 * Read the configuration property.
	 * @throws AdminJmxException AdminJmx exception
	 */
	public JMXClient() throws AdminJmxException{
		try {
			log.debug("Loading property file : " + RootDirectory.getInstance().getConfigurationDirectory() + 
                    File.separator + PROPERTYFILE);
	
			// Throws ConfigurationException when the file cannot be loaded. The caller's exception
			// names only the file, while the log gets the full path.
			properties = new PropertiesConfiguration(RootDirectory.getInstance().getConfigurationDirectory() + 
			                    File.separator + PROPERTYFILE);
		}catch (ConfigurationException e) {
			final File file = new File(RootDirectory.getInstance().getConfigurationDirectory() + 
				                    File.separator + PROPERTYFILE);
			LogHelper.logErrorDebug(log, UNABLE_TO_FIND_THE_RESOURCE_FILE + file.getAbsolutePath(), e);
			throw new AdminJmxException(UNABLE_TO_FIND_THE_RESOURCE_FILE + PROPERTYFILE, e);
		}
	}
	
	/**
	 * Display UCA EBC Performances.
	 * @throws AdminJmxException If an admin exception occurs.
	 */
	public void displayPerformances() throws AdminJmxException{
		// Building the proxy does not contact the server. A missing MBean shows up only on the
		// first attribute read below.
		DispatcherJMXMXBean mbeanProxy = initDispatcherMBean();
		try{
			final long nbEvents = mbeanProxy.getQueue_TotalObjects();
			log.info("Number of received events: " + nbEvents);
			final double rate = mbeanProxy.getDispatcherRate();
			log.info("Event rate (per second): " + rate);
		}catch (Exception e){
			log.debug(CANNOT_RETRIEVE_PERFORMANCES_INFORMATION, e);
			// Proxy calls wrap JMX failures, so a missing MBean is recognised by its cause and
			// logged as a short message without a stack trace.
			if (e.getCause() instanceof InstanceNotFoundException){
				log.error(CANNOT_FIND_DISPATCHER_JMX_BEAN);
			}else{
				log.error(CANNOT_RETRIEVE_PERFORMANCES_INFORMATION, e);
			}
		}
	}

	/**
	 * Display UCA EBC Audit.
	 * @throws AdminJmxException If an admin exception occurs.
	 */
	public void displayAudit() throws AdminJmxException{
		ValuePackManagerJMXMXBean vpManager = initValuePackMBean();		
		log.info(DISPLAYING_AUDIT);
		log.info(EMPTY_STRING);
		// %n is the platform line separator. Audit text is split only where the server used the
		// same separator, and split drops trailing empty lines.
		String newline = String.format("%n");
		for(String s : vpManager.displayAudit().split(newline)){
			log.info(s);
		}
	}
	/**
	 * Display UCA EBC Value Packs.
	 * @throws AdminJmxException If an admin exception occurs.
	 */
	public void displayValuePacks() throws AdminJmxException{
		ValuePackManagerJMXMXBean mbeanProxy = initValuePackMBean();
		try{
			log.info(mbeanProxy.display());
		}catch (Exception e){
			log.debug(CANNOT_PERFORM_OPERATION, e);
			if (e.getCause() instanceof InstanceNotFoundException){
				log.error(CANNOT_FIND_DISPATCHER_JMX_BEAN);
			}else{
				log.error(CANNOT_PERFORM_OPERATION, e);
			}
		}
	}

	/**
	 * Start value pack.
	 * @throws AdminJmxException If an admin exception occurs.
	 */
	public void runStartValuePack() throws AdminJmxException{
		ValuePackManagerJMXMXBean mbeanProxy = initValuePackMBean();
		log.info("Starting "+ getVps().toString());
		final String res = mbeanProxy.startValuePack(getVps().getVpName(), getVps().getVpVersion());
		log.info("Status: " + vps.toString() + res);
	}

	/**
	 * Stop a value pack.
	 * @throws AdminJmxException If an admin exception occurs.
	 */
	public void runStopValuePack() throws AdminJmxException{
		ValuePackManagerJMXMXBean mbeanProxy = initValuePackMBean();
		log.info("Stopping "+ getVps().toString());
		final String res = mbeanProxy.stopValuePack(getVps().getVpName(), getVps().getVpVersion());
		log.info("Status: " + res);
	}

	/**
	 * Undeploy a value pack.
	 * @throws AdminJmxException If an admin exception occurs.
	 */
	public void runUndeployValuePack() throws AdminJmxException{
		ValuePackManagerJMXMXBean mbeanProxy = initValuePackMBean();
		log.info("Undeploying "+ getVps().toString());
		final String res = mbeanProxy.undeployValuePack(getVps().getVpName(), getVps().getVpVersion());
		log.info("Status: " + res);
	}

	/**
	 * Set engine logging.
	 * @param enable true to enable, false to disable
	 * @throws AdminJmxException If an admin exception occurs.
	 */
	public void setEngineLogging(boolean enable) throws AdminJmxException{
		ValuePackManagerJMXMXBean vpManager = initValuePackMBean();
		log.info(UPDATING_ENGINE_LOGGING + getVps().toString());
		final String res = vpManager.setEngineLogging(getVps().getVpName(), getVps().getVpVersion(),
				getVps().getScenario(), enable);
		log.info("Status: " + res);
	}
	
	/**
	 * Reload log4j configuration.
	 * @throws AdminJmxException If an admin exception occurs.
	 */
	public void reloadLog4J() throws AdminJmxException{
		ServerJMXMXBean server = initServerMBean();
		log.info(RELOADING+" Log4j configuration");
		server.reloadLog4jConfigurationFile();
	}
	/**
	 * Force Server Stop.
	 * @throws AdminJmxException If an admin exception occurs.
	 */
	public void serverStop() throws AdminJmxException{
		ServerJMXMXBean server = initServerMBean();
		log.info(SERVERSTOP);
        try{
        // The flag is set before the call so that it stays set even when the call fails.
        didAServerstop = true;
        // Restart uses the same call with true. An UnmarshalException from this call is ignored,
        // and the request is treated as sent.
        server.serverStop(false);
        }catch (UnmarshalException e){
        	// NOTHING
        }
	}
	/**
	 * Check server status
	 * @throws AdminJmxException If an admin exception occurs.
	 */
	public void serverShow() throws AdminJmxException{
		ServerJMXMXBean server = initServerMBean();
		final String status = server.serverShow();
        if (status != null){
        	log.info(status);
        }else{
        	log.info("Server is not Running");
        }
	}
	/**
	 * Force Server Restart.
	 * @throws AdminJmxException If an admin exception occurs.
	 */
	public void serverRestart() throws AdminJmxException{
		ServerJMXMXBean server = initServerMBean();
		log.info(SERVERRESTART);
        try {
		  // The flag is set before the call, as in serverStop, so the close error is not logged
		  // after a restart.
		  didAServerstop = true;
		  server.serverStop(true);
        }catch (UnmarshalException e){
        	// NOTHING
        }
	}

	/**
	 * Reload a scenario rule.
	 * @param rule The rule name
	 * @throws AdminJmxException If an admin exception occurs.
	 */
	public void reloadScenario(String rule) throws AdminJmxException{
		ValuePackManagerJMXMXBean vpManager = initValuePackMBean();
		// rule must not be null. An empty rule is only logged as "all rules" and is passed to the
		// server unchanged.
		if(rule.compareTo(EMPTY_STRING) == 0){
			log.info(RELOADING + getVps().toString() + " all rules");
		}else{
			log.info(RELOADING + getVps().toString() + " rule: " + rule);
		}
		final String res = vpManager.reloadScenarioSession(getVps().getVpName(), getVps().getVpVersion(),
				getVps().getScenario(), rule);
		log.info("Status: " + res);
	}

	/**
	 * Get the String translation of a configuration file name.
	 * @param confFileName The configuration file name
	 * @return A string
	 */
	private static String confFileToString(String confFileName){
		// Only the log text depends on this. The server receives confFileName as given. Checks run
		// in order and the first match wins, so "mapper_filter.xml" reads as "all filter files". A
		// null name throws NullPointerException here.
		if(EMPTY_STRING.compareTo(confFileName) == 0){
			return "all configuration files";
		}else if (confFileName.contains("filter")){
			return "all filter files";
		}else if (confFileName.contains("mapper")){
			return "all mappers files";
		}else if (confFileName.contains("specific")){
			return "all specific files";
		}else if (confFileName.contains("template")){
			return "all template files";
		}
		return "configuration file: " + confFileName;
	}

	/**
	 * Reload a scenario configuration file.
	 * @param confFileName The configuration file name
	 * @throws AdminJmxException If an admin exception occurs.
	 */
	public void reloadConfiguration(String confFileName) throws AdminJmxException{
		ValuePackManagerJMXMXBean vpManager = initValuePackMBean();
		log.info(RELOADING + getVps().toString() + " " + confFileToString(confFileName));
		final String res = vpManager.reloadConfigurationFile(getVps().getVpName(), getVps().getVpVersion(),
				getVps().getScenario(), confFileName);
		log.info("Status: " + res);
	}

	/**
	 * Retract all.
	 * @throws AdminJmxException If an admin exception occurs.
	 */
	public void retractAll() throws AdminJmxException{
		ValuePackManagerJMXMXBean vpManager = initValuePackMBean();
		log.info(RETRACTING_DATA_FOR + getVps().toString());
		final String res = vpManager.retractScenarioSession(getVps().getVpName(), getVps().getVpVersion(), getVps().getScenario());
		log.info("Status: " + res);
	}

	/**
	 * Dump session.
	 * @throws AdminJmxException If an admin exception occurs.
	 */
	public void dumpSession() throws AdminJmxException{
		ValuePackManagerJMXMXBean vpManager = initValuePackMBean();
		log.info(DUMPING_SESSION_FOR + getVps().toString());
		final String res = vpManager.dumpScenarioSession(getVps().getVpName(), getVps().getVpVersion(), getVps().getScenario());
		log.info("Status: " + res);
	}

	/**
	 * Connect.
	 * JMX Connection used.
	 * @throws AdminJmxException If an admin exception occurs.
	 */
	public void connect() throws AdminJmxException{
		JMXServiceURL url = null;
		String urlProp = null;
		try{
			// Falls back to the local default URL when the property is absent.
			urlProp = getProperties().getString(JMX_URL, JMX_URL_DEFAULT_VALUE);
			url = new JMXServiceURL(urlProp);
		}catch (MalformedURLException e){
			LogHelper.logErrorDebug(log, INVALID_JMX_URL + urlProp, e);
			// The bad URL is logged but is not part of the exception message, and the cause is not
			// attached.
			throw new AdminJmxException(INVALID_JMX_URL);
		}
		try{
			// No environment map is passed, so no credentials are sent. If this throws,
			// jmxConnector and mbsc keep their previous values.
			jmxConnector = JMXConnectorFactory.connect(url, null);
			// Get an MBeanServerConnection on the remote VM.
			mbsc = jmxConnector.getMBeanServerConnection();
		}catch (final IOException e){
			// The IOException is not attached as the cause, so the reason for the failure is lost.
			throw new AdminJmxException(UNABLE_TO_CONNECT_THROUGH_JMX);
		}
	}

	/**
	 * @return True if is connected
	 */
	public boolean isConnected(){
		// Says only that connect once succeeded. It does not check that the link is still alive,
		// and close does not clear mbsc.
		return mbsc != null;
	}

	/**
	 * Close connection.
	 * @throws IOException 
	 */
	public void close() throws IOException{
		try{
			if(jmxConnector != null){
				jmxConnector.close();
			}
		}catch(IOException e){
			// After a stop or restart request, a failed close is expected and is not logged. Any
			// other close failure is logged.
			if(!this.didAServerstop){
				LogHelper.logErrorDebug(log, ERROR_CLOSING_JMX_CONNECTION, e);
			}
		}
	}

	/**
	 * Initialize the ServerJMX MBean.
	 * @return MBean
	 * @throws AdminJmxException If an admin exception occurs.
	 */
	private ServerJMXMXBean initServerMBean() throws AdminJmxException{
		ObjectName mbeanName = null;
		try{
			// The names used here must match the names the server registers its MBeans under. A
			// mismatch surfaces as InstanceNotFoundException on the first call.
			mbeanName = new ObjectName("uca_ebc:name=Server");
		}catch (MalformedObjectNameException e){
			LogHelper.logErrorDebug(log, INVALID_REMOTE_OBJECT_NAME, e);
			throw new AdminJmxException(INVALID_REMOTE_OBJECT_NAME);
		}catch (final NullPointerException e){
			LogHelper.logErrorDebug(log, CANNOT_BUILD_REMOTE_OBJECT_NAME, e);
			throw new AdminJmxException(CANNOT_BUILD_REMOTE_OBJECT_NAME);
		}
		// The true flag makes the proxy also implement NotificationEmitter. mbsc must already be
		// set by connect.
		return JMX.newMBeanProxy(mbsc, mbeanName,
				ServerJMXMXBean.class, true);
	}
	
	/**
	 * Initialize the DispatcherJMX MBean.
	 * @return MBean
	 * @throws AdminJmxException If an admin exception occurs.
	 */
	private DispatcherJMXMXBean initDispatcherMBean() throws AdminJmxException{
		ObjectName mbeanName = null;
		try{
			mbeanName = new ObjectName("uca_ebc:name=Dispatcher");
		}catch (MalformedObjectNameException e){
			LogHelper.logErrorDebug(log, INVALID_REMOTE_OBJECT_NAME, e);
			throw new AdminJmxException(INVALID_REMOTE_OBJECT_NAME);
		}catch (final NullPointerException e){
			LogHelper.logErrorDebug(log, CANNOT_BUILD_REMOTE_OBJECT_NAME, e);
			throw new AdminJmxException(CANNOT_BUILD_REMOTE_OBJECT_NAME);
		}
		return JMX.newMBeanProxy(mbsc, mbeanName,
				DispatcherJMXMXBean.class, true);
	}

	/**
	 * Initialize the ValuePackJMX MBean.
	 * @return MBean
	 * @throws AdminJmxException If an admin exception occurs.
	 */
	private ValuePackManagerJMXMXBean initValuePackMBean() throws AdminJmxException{
		ObjectName mbeanName = null;
		try{
			// Every value pack, scenario and audit operation goes through this one MBean name.
			mbeanName = new ObjectName("uca_ebc:name=ValuePackManager");
		}catch (final MalformedObjectNameException e){
			LogHelper.logErrorDebug(log, INVALID_REMOTE_OBJECT_NAME, e);
			throw new AdminJmxException(INVALID_REMOTE_OBJECT_NAME);
		}catch (final NullPointerException e){
			LogHelper.logErrorDebug(log, CANNOT_BUILD_REMOTE_OBJECT_NAME, e);
			throw new AdminJmxException(CANNOT_BUILD_REMOTE_OBJECT_NAME);
		}
		return JMX.newMBeanProxy(mbsc, mbeanName,
				ValuePackManagerJMXMXBean.class, true);
	}

	/**
	 * @return Properties
	 */
	private PropertiesConfiguration getProperties(){
		return properties;
	}

	/**
	 * @return value pack scenario
	 */
	protected ValuePackScenario getVps(){
		return vps;
	}
	
	/**
	 * Set the value pack scenario
	 * @param vps value pack scenario
	 */
	protected void setVps(ValuePackScenario vps){
		this.vps = vps;
	}
}

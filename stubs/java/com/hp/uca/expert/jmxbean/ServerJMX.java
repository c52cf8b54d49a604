/*
 * STAND-IN, not the product: a small server in place of the real event-correlation server, which
 * no registry serves, so that uca-ebc-admin and uca-ebc-injector have something to talk to. Started
 * by stubs/uca-ebc-server, or in-process by the tests. It serves the three MXBeans on the JMX URL of
 * uca-ebc.properties and runs an ActiveMQ broker on its java.naming.provider.url, whose alarms topic
 * it reads.
 */
package com.hp.uca.expert.jmxbean;

import com.hp.uca.common.properties.RootDirectory;

import java.io.File;
import java.net.URI;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.Date;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.jms.Connection;
import javax.jms.Session;
import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.log4j.PropertyConfigurator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in server.
 */
public class ServerJMX implements ServerJMXMXBean{

	/**
	 * static LOGGER
	 */
	private static final Logger LOG = LoggerFactory.getLogger(ServerJMX.class);

	/**
	 * How long a stop request waits, so that its reply leaves before the connector closes.
	 */
	private static final long STOP_DELAY = 200;

	/**
	 * Start date.
	 */
	private final Date started = new Date();

	/**
	 * Counted down when the server has stopped.
	 */
	private final CountDownLatch stopped = new CountDownLatch(1);

	/**
	 * The value pack manager.
	 */
	private final ValuePackManagerJMX valuePackManager = new ValuePackManagerJMX();

	/**
	 * The dispatcher.
	 */
	private final DispatcherJMX dispatcher;

	/**
	 * The RMI registry of the JMX URL.
	 */
	private Registry registry;

	/**
	 * The JMX connector server.
	 */
	private JMXConnectorServer connector;

	/**
	 * The broker.
	 */
	private BrokerService broker;

	/**
	 * The subscriber's connection to the alarms topic.
	 */
	private Connection subscriber;

	/**
	 * @throws Exception when the dispatcher cannot be built
	 */
	private ServerJMX() throws Exception{
		dispatcher = new DispatcherJMX(valuePackManager);
	}

	/**
	 * Start the server and return when it has stopped.
	 * @param args not used: the root directory comes from RootDirectory
	 * @throws Exception when it cannot start
	 */
	public static void main(String[] args) throws Exception{
		start().stopped.await();
	}

	/**
	 * Start a server on the settings of the configuration directory.
	 * @return the running server
	 * @throws Exception when it cannot start
	 */
	public static ServerJMX start() throws Exception{
		final ServerJMX server = new ServerJMX();
		final PropertiesConfiguration properties = new PropertiesConfiguration(
				RootDirectory.getInstance().getConfigurationDirectory() + File.separator + "uca-ebc.properties");
		final JMXServiceURL url = new JMXServiceURL(properties.getString("uca.ebc.jmx.url",
				"service:jmx:rmi://localhost/jndi/rmi://localhost:1100/uca-ebc"));
		// The URL path is /jndi/ followed by the registry's URL.
		server.registry = LocateRegistry.createRegistry(URI.create(url.getURLPath().substring("/jndi/".length())).getPort());
		final MBeanServer mbeanServer = MBeanServerFactory.newMBeanServer();
		mbeanServer.registerMBean(server, new ObjectName("uca_ebc:name=Server"));
		mbeanServer.registerMBean(server.dispatcher, new ObjectName("uca_ebc:name=Dispatcher"));
		mbeanServer.registerMBean(server.valuePackManager, new ObjectName("uca_ebc:name=ValuePackManager"));
		server.connector = JMXConnectorServerFactory.newJMXConnectorServer(url, null, mbeanServer);
		server.connector.start();

		final String brokerUrl = properties.getString("java.naming.provider.url", "tcp://localhost:61666");
		server.broker = new BrokerService();
		server.broker.setPersistent(false);
		server.broker.setUseJmx(false);
		server.broker.addConnector(brokerUrl);
		server.broker.start();
		server.subscriber = new ActiveMQConnectionFactory(brokerUrl).createConnection();
		final Session session = server.subscriber.createSession(false, Session.AUTO_ACKNOWLEDGE);
		session.createConsumer(session.createTopic(properties.getString("topic.uca-ebc-alarms", "topic.uca-ebc-alarms")))
				.setMessageListener(server.dispatcher);
		server.subscriber.start();

		server.valuePackManager.loadDeployed();
		LOG.info("Server stand-in ready on " + url + " and " + brokerUrl);
		return server;
	}

	/**
	 * Stop serving: connector server, registry, subscriber and broker.
	 */
	public void stop(){
		try{
			connector.stop();
			UnicastRemoteObject.unexportObject(registry, true);
			subscriber.close();
			broker.stop();
			broker.waitUntilStopped();
		}catch(Exception e){
			LOG.error("Error while stopping: " + e);
		}
		LOG.info("Server stand-in stopped");
		stopped.countDown();
	}

	/**
	 * @param millis how long to wait
	 * @return true when the server has stopped within that time
	 * @throws InterruptedException when interrupted
	 */
	public boolean awaitStop(long millis) throws InterruptedException{
		return stopped.await(millis, TimeUnit.MILLISECONDS);
	}

	/**
	 * @return the dispatcher
	 */
	public DispatcherJMX getDispatcher(){
		return dispatcher;
	}

	/**
	 * @return the value pack manager
	 */
	public ValuePackManagerJMX getValuePackManager(){
		return valuePackManager;
	}

	@Override
	public String serverShow(){
		return "Server is running since " + started + ", " + valuePackManager.countStarted()
				+ " value packs started";
	}

	/**
	 * Restart: unload the value packs and load deploy/ again; or stop, once this call has answered.
	 * @param restart true to restart, false to stop
	 */
	@Override
	public void serverStop(boolean restart){
		if(restart){
			LOG.info("Restarting the server stand-in");
			valuePackManager.unloadAll();
			valuePackManager.loadDeployed();
			return;
		}
		LOG.info("Stopping the server stand-in");
		new Thread(() -> {
			try{
				Thread.sleep(STOP_DELAY);
			}catch(InterruptedException e){
				Thread.currentThread().interrupt();
			}
			stop();
		}).start();
	}

	@Override
	public void reloadLog4jConfigurationFile(){
		final String file = RootDirectory.getInstance().getConfigurationDirectory() + File.separator + "log4j.properties";
		PropertyConfigurator.configure(file);
		LOG.info("Log4j configuration reloaded from " + file);
	}
}

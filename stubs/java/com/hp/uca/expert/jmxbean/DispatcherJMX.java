/*
 * STAND-IN, not the product: part of the small server of stubs/ that answers uca-ebc-admin in place
 * of the real event-correlation server. It subscribes to the alarms topic, counts the alarms it
 * receives and hands their identifiers to the value pack manager.
 */
package com.hp.uca.expert.jmxbean;

import com.hp.uca.expert.x733alarm.AlarmAttributeValueChangeInterface;
import com.hp.uca.expert.x733alarm.AlarmCreationInterface;
import com.hp.uca.expert.x733alarm.AlarmDeletionInterface;
import com.hp.uca.expert.x733alarm.Alarms;

import java.io.StringReader;
import java.util.concurrent.atomic.AtomicLong;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.TextMessage;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in alarm dispatcher.
 */
public class DispatcherJMX implements DispatcherJMXMXBean, MessageListener{

	/**
	 * static LOGGER
	 */
	private static final Logger LOG = LoggerFactory.getLogger(DispatcherJMX.class);

	/**
	 * Start time, in milliseconds.
	 */
	private final long start = System.currentTimeMillis();

	/**
	 * Number of alarms received.
	 */
	private final AtomicLong total = new AtomicLong();

	/**
	 * Reads the alarms documents.
	 */
	private final JAXBContext context;

	/**
	 * Where the alarms go.
	 */
	private final ValuePackManagerJMX valuePackManager;

	/**
	 * @param valuePackManager where the alarms go
	 * @throws JAXBException when the alarms classes cannot be bound
	 */
	public DispatcherJMX(ValuePackManagerJMX valuePackManager) throws JAXBException{
		this.valuePackManager = valuePackManager;
		this.context = JAXBContext.newInstance(Alarms.class);
	}

	@Override
	public long getQueue_TotalObjects(){
		return total.get();
	}

	@Override
	public double getDispatcherRate(){
		return total.get() * 1000.0 / Math.max(1, System.currentTimeMillis() - start);
	}

	/**
	 * Read a message as an alarms document, count its alarms and hand them on; drop anything else.
	 * @param message The message
	 */
	@Override
	public void onMessage(Message message){
		try{
			final Alarms alarms = (Alarms) context.createUnmarshaller()
					.unmarshal(new StringReader(((TextMessage) message).getText()));
			for(Object alarm : alarms.getAlarmDeletionInterfaceOrAlarmAttributeValueChangeInterfaceOrAlarmCreationInterface()){
				total.incrementAndGet();
				valuePackManager.receive(identifier(alarm));
			}
		}catch(JMSException | JAXBException | ClassCastException e){
			LOG.warn("Dropped a message that is not an alarms document: " + e);
		}
	}

	/**
	 * @param alarm An alarm of an alarms document
	 * @return its identifier
	 */
	private static String identifier(Object alarm){
		if(alarm instanceof AlarmCreationInterface){
			return ((AlarmCreationInterface) alarm).getIdentifier();
		}
		if(alarm instanceof AlarmDeletionInterface){
			return ((AlarmDeletionInterface) alarm).getIdentifier();
		}
		return ((AlarmAttributeValueChangeInterface) alarm).getIdentifier();
	}
}

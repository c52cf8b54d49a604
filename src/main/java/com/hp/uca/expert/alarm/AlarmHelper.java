package com.hp.uca.expert.alarm;

import com.hp.uca.expert.alarm.exception.AlarmException;
import com.hp.uca.expert.x733alarm.Alarms;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

/**
 * Reads and writes alarms files.
 */
public final class AlarmHelper{

	/**
	 * Binding of the alarms classes, built on first use: random mode marshals a buffer at a time.
	 */
	private static JAXBContext context;

	/**
	 * No instance.
	 */
	private AlarmHelper(){
	}

	/**
	 * @return the binding of the alarms classes
	 * @throws JAXBException when they cannot be bound
	 */
	private static synchronized JAXBContext getContext() throws JAXBException{
		if(context == null){
			context = JAXBContext.newInstance(Alarms.class);
		}
		return context;
	}

	/**
	 * Unmarshal an alarms file.
	 * @param file The file
	 * @return the alarms it holds
	 * @throws AlarmException when it is not an alarms document
	 */
	public static Alarms loadFromFile(File file) throws AlarmException{
		try{
			return (Alarms) getContext().createUnmarshaller().unmarshal(file);
		}catch(JAXBException | ClassCastException e){
			throw new AlarmException("Cannot read alarms from " + file, e);
		}
	}

	/**
	 * Marshal alarms to XML text.
	 * @param alarms The alarms
	 * @return the XML text
	 * @throws AlarmException when they cannot be marshalled
	 */
	public static StringBuffer toStringBuffer(Alarms alarms) throws AlarmException{
		try{
			final Marshaller marshaller = getContext().createMarshaller();
			marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
			final StringWriter writer = new StringWriter();
			marshaller.marshal(alarms, writer);
			return writer.getBuffer();
		}catch(JAXBException e){
			throw new AlarmException("Cannot write alarms", e);
		}
	}

	/**
	 * @param file The alarms file
	 * @return the text of the file
	 */
	public static StringBuffer getAlarmsFromFile(File file){
		try{
			return new StringBuffer(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
		}catch(IOException e){
			throw new UncheckedIOException(e);
		}
	}
}

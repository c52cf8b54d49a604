/*
 * Command-line tool that publishes alarm XML to a JMS topic. main parses options with commons-cli,
 * reads broker settings from a properties file, and opens one connection, session and producer
 * held in static fields. It then either sends each listed file as one text message or, in random
 * mode, builds buffers of generated creation alarms and sends each buffer as one message. The
 * connection is closed in a finally block after sending, and failures reach main as
 * AlarmProducerException and are logged, not rethrown. openConnection must run before either send
 * method, since both use the static session and producer.
 */
package com.hp.uca.expert.jms;

import com.hp.uca.expert.alarm.AlarmHelper;
import com.hp.uca.expert.alarm.exception.AlarmException;
import com.hp.uca.expert.x733alarm.AlarmCreationInterface;
import com.hp.uca.expert.x733alarm.Alarms;
import com.hp.uca.expert.x733alarm.PerceivedSeverity;

import java.io.File;
import java.util.GregorianCalendar;
import java.util.Properties;
import java.util.Random;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.OptionGroup;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;
import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class AlarmProducer {

	private final static String PROPERTYFILE         = "uca-ebc.properties";
	private final static String UCA_EBC_ALARMS_TOPIC = "uca-ebc-alarms";
	private final static String UCA_EBC_INJECTOR     = "uca-ebc-injector -h | [-i instance] -f <Filename> [-r --buffer-size <Size> --number <Number> --delay <Delay>]";
	private final static String UCA_EBC_INJECTOR_HEADER = "The uca-ebc-injector is a tool for injecting alarms comming from the specified XML file to UCA-EBC. When the -random option is set, the first alarm found in the file is injected, the timming and sizing options (--delay, --buffer-size, --number) are taken into account and the alarm severity for these alarms is randomly generated.\nOptions:";
	private final static String UCA_EBC_INJECTOR_FOOTER = "Examples: \nuca-ebc-injector -file /tmp/Alarms.xml\nuca-ebc-injector -file /tmp/Alarms.xml --random --number 10 --delay 5000 (random mode)";

	private final static Logger LOG = LoggerFactory.getLogger(AlarmProducer.class);
	/**
	 * Rebuilt by initCLIOption and passed to the help printers there.
	 */
	private static Options options   = null;

	private static Random generator               = new Random();
    /**
     * Set by openConnection and read by sendFile and sendStringBuffer, which throw
     * NullPointerException if called before it.
     */
    private static Session session                = null;
    private static MessageProducer producer       = null;
    /**
     * Only the connection is closed explicitly; under JMS, closing a connection also closes the
     * sessions and producers created from it.
     */
    private static Connection connection          = null;
    
    
    // Fields
    // Instance
    private final static String O_INSTANCE = "i";
    
    private final static String D_INSTANCE = "the UCA-EBC instance this command must apply to (This option must be the first option of the command line)";
    
    private final static String A_INSTANCE = "instance";
    
    // Help
    private final static String O_HELP    = "h";
    private final static String L_HELP    = "help";
    
    private final static String D_HELP    = "print this command usage";
    
    
    // --file
    private final static String O_FILE    = "f";
    private final static String L_FILE    = "file";

    private final static String D_FILE   = "file containing alarms to send";
    
    private final static String A_FILE = "Filename";

    // --random
    private final static String O_RANDOM        = "r";
    private final static String L_RANDOM        = "random";
    
    private final static String D_RANDOM        = "send random alarms (sequencial ID, random severity) based on the alarm provided (-file option)";
    
    // --delay
    private final static String L_DELAY         = "delay";
    private final static String D_DELAY         = "delay (in milliseconds) between 2 alarms buffers (default=0)";
    private final static String A_DELAY         = "Delay";
    
    // --buffer-size
    private final static String L_BUFFER_SIZE   = "buffer-size";
    private final static String D_BUFFER_SIZE   = "in random mode, number of alarms per alarm buffer (default=1)";
    private final static String A_BUFFER_SIZE   = "Size";
    
    // --number
    private final static String L_NUMBER_OF_TIMES = "number";
    private final static String D_NUMBER_OF_TIMES = "in random mode, number of buffers to be sent (default=1)";
    private final static String A_NUMBER_OF_TIMES = "Number";
    
    
    /**
     * The values 0 to 5 cover the whole range of generator.nextInt(6) in generateSeverity, so each
     * draw maps to one severity.
     */
    private final static int PERCEIVEDSEVERITY_INDETERMINATE  = 5;
    private final static int PERCEIVEDSEVERITY_WARNING        = 4;
    private final static int PERCEIVEDSEVERITY_MINOR          = 3;
    private final static int PERCEIVEDSEVERITY_MAJOR          = 2;
    private final static int PERCEIVEDSEVERITY_CRITICAL       = 1;
    private final static int PERCEIVEDSEVERITY_CLEAR          = 0;
    
    //Broker JNDI parameters
    private final static String JNDI_NAMING_FACTORY_INITIAL = "java.naming.factory.initial";
    private final static String JNDI_NAMING_FACTORY_INITIAL_DEFAULT_VALUE = "org.apache.activemq.jndi.ActiveMQInitialContextFactory";
    private final static String JNDI_NAMING_PROVIDER_URL = "java.naming.provider.url";
    private final static String JNDI_NAMING_PROVIDER_URL_DEFAULT_VALUE = "tcp://localhost:61666";

    /**
     * Passed into the JNDI environment. With the ActiveMQ context factory, a key of the form
     * topic.<name> binds the JNDI name <name> to a topic whose physical name is the value, and
     * that binding is what lets openConnection look up uca-ebc-alarms.
     */
    private final static String ALARM_BROKER_MQ_TOPIC  = "topic.uca-ebc-alarms";
    private final static String ALARM_BROKER_MQ_TOPIC_DEFAULT_VALUE  = "topic.uca-ebc-alarms";


    /**
     * Unused private constructor
     */
    private AlarmProducer()
    {

    }
    
    /**
     * Main method.
     * 
     * @param args
     *            the command line arguments
     */
    public static void main(final String[] args) {
        try {
        	// Init command line argument options
        	CommandLine line = initCLIOption(args);
        
        	//Load configuration
        	final PropertiesConfiguration configuration = new PropertiesConfiguration(PROPERTYFILE);
        	Properties properties = new Properties();

        	properties.setProperty(JNDI_NAMING_FACTORY_INITIAL, 
        			configuration.getString(JNDI_NAMING_FACTORY_INITIAL, JNDI_NAMING_FACTORY_INITIAL_DEFAULT_VALUE));
        	properties.setProperty(JNDI_NAMING_PROVIDER_URL, 
        			configuration.getString(JNDI_NAMING_PROVIDER_URL, JNDI_NAMING_PROVIDER_URL_DEFAULT_VALUE));
        	properties.setProperty(ALARM_BROKER_MQ_TOPIC, 
        			configuration.getString(ALARM_BROKER_MQ_TOPIC, ALARM_BROKER_MQ_TOPIC_DEFAULT_VALUE));


        	// open connection
        	openConnection(properties);
        	
        	// The inner try closes the connection whether sending succeeds or throws; it is
        	// reached only after openConnection returned normally.
        	try {
        	if (!line.hasOption(O_RANDOM)) {
        		runSendFiles(line);
        	} else {
        		runRandomMode(line);
        	}
        	
        	} finally {
        	// close connection
        	closeConnection();
        	}


        } catch (AlarmProducerException e) {
        	// The stack trace is logged only at debug level, and error level shows just the
        	// message.
        	LOG.debug("uca-ebc-injector error ", e);
        	LOG.error("uca-ebc-injector error: " + e.getMessage());
        } catch (ConfigurationException e) {
        	LOG.debug("uca-ebc-injector error ", e);
        	LOG.error("uca-ebc-injector error: " + e.getMessage());
        }
    }

    /**
     * Runs the sender in random mode
     * @throws AlarmProducerException
     */
	private static void runRandomMode(final CommandLine line) throws AlarmProducerException {
		// Load the alarms from file
		final String alarmFile = line.getOptionValue(O_FILE);
		// Readability is checked first, so a missing file gives a clear AlarmProducerException
		// instead of a parse failure.
		final File f = new File(alarmFile);
		if (!f.canRead()) {
			throw new AlarmProducerException("Could not read alarm file " + alarmFile);
		}
		try {
			Alarms alarms = AlarmHelper.loadFromFile(f);
			if (alarms == null
					|| alarms.getAlarmDeletionInterfaceOrAlarmAttributeValueChangeInterfaceOrAlarmCreationInterface().isEmpty()) {
				throw new AlarmProducerException ("No alarm defined in alarm file " + alarmFile);
			}
			// The first entry is only checked for presence, and the cast assumes it is a creation
			// alarm. The alarms actually sent below are new objects carrying just an identifier, a
			// random severity and a raised time.
			AlarmCreationInterface alarm = (AlarmCreationInterface) alarms.getAlarmDeletionInterfaceOrAlarmAttributeValueChangeInterfaceOrAlarmCreationInterface().get(0);
			if (alarm == null) {
				throw new AlarmProducerException ("No alarm defined in alarm file " + alarmFile);
			}
			
			// Get # of times
			int nbTime = 1;
			
			// Without these options the run sends one buffer of one alarm with no delay. A
			// non-numeric value throws NumberFormatException, which is not among the exceptions
			// main catches.
			if (line.hasOption(L_NUMBER_OF_TIMES)) {
				nbTime = Integer.parseInt(line.getOptionValue(L_NUMBER_OF_TIMES));
			}
			
			// Get buffer size
			int bufferSize = 1;
			
			if (line.hasOption(L_BUFFER_SIZE)) {
				bufferSize = Integer.parseInt(line.getOptionValue(L_BUFFER_SIZE));
			}
			
			// Get delay
			long delay = 0;
			
			if (line.hasOption(L_DELAY)) {
				delay = Long.parseLong(line.getOptionValue(L_DELAY));
			}
			
			// # of times we need to send a message
			int alarmID = 1;
			// For example, --number 2 --buffer-size 3 sends two messages holding IDs 1-3 and 4-6,
			// because alarmID is not reset between buffers. A number of zero or less sends
			// nothing, and a buffer size of zero sends empty buffers.
			for (int i = 0; i < nbTime; i++) {
				Alarms alarmBuffer = new Alarms();
				for (int n = 0; n < bufferSize; n++) {
					alarm = new AlarmCreationInterface();
					alarm.setIdentifier(String.valueOf(alarmID));
					alarm.setPerceivedSeverity(generateSeverity());
					try {
						// If the factory cannot be created, the alarm has no raised time.
						alarm.setAlarmRaisedTime(DatatypeFactory.newInstance().newXMLGregorianCalendar(new GregorianCalendar()));
					} catch (DatatypeConfigurationException e) {
						LOG.warn("Cannot set event time");
					}
					
					alarmBuffer.getAlarmDeletionInterfaceOrAlarmAttributeValueChangeInterfaceOrAlarmCreationInterface().add(alarm);
					alarmID++;
				}
				// Send the message
				sendStringBuffer(AlarmHelper.toStringBuffer(alarmBuffer));

				// The sleep follows every buffer, including the last, so a run lasts at least
				// number times delay milliseconds. An interrupt ends the run quietly, skipping the
				// remaining buffers, and main's finally still closes the connection.
				if (delay > 0) {
					try {
						Thread.sleep(delay);
					} catch (InterruptedException e) {
						return;
					}
				}
			}
			
		} catch (AlarmException e) {
			// Only AlarmException from loading or serializing is wrapped here, and the message
			// names the file.
			throw new AlarmProducerException ("Error parsing alarm file " + alarmFile, e);
		}	
	}
    
	private static PerceivedSeverity generateSeverity() {
		// nextInt(6) returns 0 to 5 uniformly, so each of the six severities comes up about one
		// time in six. The default branch is reached only if the constants stop covering that
		// range.
		switch (generator.nextInt(6)) {
		case PERCEIVEDSEVERITY_CLEAR:
			return PerceivedSeverity.CLEAR;
		case PERCEIVEDSEVERITY_CRITICAL:
			return PerceivedSeverity.CRITICAL;
		case PERCEIVEDSEVERITY_INDETERMINATE: 
			return PerceivedSeverity.INDETERMINATE;
		case PERCEIVEDSEVERITY_MAJOR: 
			return PerceivedSeverity.MAJOR;
		case PERCEIVEDSEVERITY_MINOR: 
			return PerceivedSeverity.MINOR;
		case PERCEIVEDSEVERITY_WARNING:
			return PerceivedSeverity.WARNING;
		default:
			return PerceivedSeverity.INDETERMINATE;
		}
	}

	/**
     * Runs the sender in default mode: send XML files which contain a list of alarms
     * @throws AlarmProducerException
     */
	private static void runSendFiles(CommandLine line) throws AlarmProducerException {
		// Get the list of files to be sent
		String[] files = line.getOptionValues(O_FILE);

		// The same --delay option spaces files in this mode.
		long delay = 0;

		if (line.hasOption(L_DELAY)) {
			delay = Long.parseLong(line.getOptionValue(L_DELAY));
		}

		// files is non-null because initCLIOption requires -f. Since -f takes several values,
		// several files go out in one run, each as its own message, in command-line order.
		// Unreadable files are logged and skipped without a delay.
		for (String file : files) {
			if (new File(file).canRead()) {
				sendFile(file);

				// The pause follows each sent file, including the last one.
				if (delay > 0) {
					try {
						Thread.sleep(delay);
					} catch (InterruptedException e) {
						return;
					}
				}
			} else {
				LOG.warn("Could not read " + file + " ignoring it");
			}
		}
	}
    
    
    /**
     * Method initializing the command line option
     * 
     * @param args CLI input
     * 
     * @return line a CommandLine objects
     * @throws AlarmProducerException
     */
    static private CommandLine initCLIOption(final String[] args) throws AlarmProducerException
    {
        CommandLine line = null;
        final CommandLineParser parser = new PosixParser();
        
        // Help and file share one OptionGroup, so commons-cli rejects a command line that selects
        // both with a ParseException, handled below.
        OptionGroup group = new OptionGroup();
        group.isRequired();
        
        // init options
        options = new Options();
        
        // --help option
        options.addOption(O_HELP, L_HELP, false, D_HELP);
        
        // --h help option
       	OptionBuilder.withDescription(D_HELP);
        // OptionBuilder keeps its settings in static state until create() builds the option and
        // resets it. Each chain of with calls must therefore end in create before the next option
        // begins.
        OptionBuilder.withLongOpt(L_HELP);
        group.addOption(OptionBuilder.create(O_HELP));
        
        
        // -file option
        OptionBuilder.withArgName(A_FILE);
        // hasArgs lets several values follow -f; runSendFiles reads them with getOptionValues.
        OptionBuilder.hasArgs();
        OptionBuilder.withDescription(D_FILE);
        OptionBuilder.isRequired();
        OptionBuilder.withLongOpt(L_FILE);
        group.addOption(OptionBuilder.create(O_FILE));
        
        group.isRequired();
        
        options.addOptionGroup(group);
        
        // -instance option
        options.addOption(
            OptionBuilder.withArgName(A_INSTANCE)
                .hasArgs()
                .withDescription(D_INSTANCE)
                .create(O_INSTANCE));
        
        // -random option
        options.addOption(O_RANDOM, L_RANDOM, false, D_RANDOM);

        // -delay option
        options.addOption(OptionBuilder.withLongOpt(L_DELAY)
        		.withDescription(D_DELAY)
        		.hasArg()
        		.withArgName(A_DELAY).create());
        
        // --buffer-size option
        options.addOption(OptionBuilder.withLongOpt(L_BUFFER_SIZE)
        		.withDescription(D_BUFFER_SIZE)
        		.hasArg()
        		.withArgName(A_BUFFER_SIZE).create());		

        // --number option
        options.addOption(OptionBuilder.withLongOpt(L_NUMBER_OF_TIMES)
        		.withDescription(D_NUMBER_OF_TIMES)
        		.hasArg()
        		.withArgName(A_NUMBER_OF_TIMES).create());
        
        
        try
        {
            // parse the command line arguments
            line = parser.parse(options, args);
            // Help is tested before the file check, so -h prints the full usage with header and
            // footer. It then ends the JVM with status -1 before any connection is opened.
            if (line.hasOption(O_HELP))
            {
                createHelpFormatter().printHelp(UCA_EBC_INJECTOR,
                		UCA_EBC_INJECTOR_HEADER, options, UCA_EBC_INJECTOR_FOOTER);
                System.exit(-1);
            }
            // Check mandatory options
            if (!line.hasOption(O_FILE)) {
                // A successful parse is not relied on to guarantee -f, so presence is checked
                // here, with the short usage printed before throwing.
                createHelpFormatter().printHelp(UCA_EBC_INJECTOR,
                		options);
                throw new AlarmProducerException("Invalid command usage: the --file option is mandatory");
            }
        }
        catch (ParseException e)
        {
            // Parse errors are logged and usage is printed, then the error is rethrown wrapped.
            // main logs it again and stops before connecting.
            LOG.error("Invalid command usage:" + e.getMessage());
            createHelpFormatter().printHelp(UCA_EBC_INJECTOR,
            		options);
            throw new AlarmProducerException("Invalid command usage:" + e.getMessage(), e);
        }
        
        return line;
    }
    
    /**
     * Creates the help formatter.
     * @return the help formatter
     */
    private static HelpFormatter createHelpFormatter()
    {
        HelpFormatter formatter = new HelpFormatter();
        // Help text wraps at 80 columns.
        formatter.setWidth(80);
        return formatter;
    }

    /**
     * open JMS connection
     * @throws AlarmProducerException
     */
    private static void openConnection(final Properties properties) throws AlarmProducerException {
		// Instantiates the JNDI API
        Context jndiContext = null;

        // Get the administered objects.
        ConnectionFactory connectionFactory = null;
        Destination destination = null;

        try {
        	// The properties choose the context factory and provider URL, and a failure here stops
        	// before any lookup.
        	jndiContext = new InitialContext(properties);
        } catch (NamingException e) {
        	throw new AlarmProducerException("Could not create JNDI API context", e);
        }

        try {
        	// The destination is looked up by the constant JNDI name uca-ebc-alarms. The
        	// configured topic value only changes which physical topic that name is bound to.
        	connectionFactory = (ConnectionFactory) jndiContext.lookup("ConnectionFactory");        
        	destination = (Destination) jndiContext.lookup(UCA_EBC_ALARMS_TOPIC);
        } catch (NamingException e) {
        	throw new AlarmProducerException("JNDI API lookup failed", e);
        }
        // Establish a (physical) connection
        try {
            connection = connectionFactory.createConnection();
            // The session is non-transacted with AUTO_ACKNOWLEDGE, so each send goes out on its
            // own without a commit.
            session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
            producer = session.createProducer(destination);
        } catch (JMSException e) {
        	throw new AlarmProducerException("Cannot create JMS connection to UCA EBC Alarms JMS topic", e);
        }
    }
    
    /**
     * close JMS connection
     * @throws AlarmProducerException
     */
    private static void closeConnection() throws AlarmProducerException {
    	// connection is still null if openConnection never reached createConnection.
    	if (connection != null) {
            try {
				connection.close();
			} catch (JMSException e) {
	        	// This runs from main's finally block, so an exception thrown here replaces any
	        	// exception raised while sending.
	        	throw new AlarmProducerException("Cannot close JMS connection to UCA EBC Alarms JMS topic", e);
			}
    	}
    }

    /**
     * Send alarms from a file to the JMS destination.
     */
    private static void sendFile(final String filename) throws AlarmProducerException {
        // Send alarm message
        try {
        	TextMessage message = session.createTextMessage();
        	
        	// All alarms of the file go into one text message, whose text is the toString of the
        	// object returned by AlarmHelper.getAlarmsFromFile.
        	message.setText(AlarmHelper.getAlarmsFromFile(new File(filename)).toString());
        	
        	// The whole payload is logged at debug level, one entry per message.
        	LOG.debug("Sending message: " + message.getText());
        	producer.send(message);
        } catch (JMSException e) {
        	throw new AlarmProducerException("JMS error sending message", e);
        }
    }
    
    /**
     * Send an alarm buffer to the JMS destination.
     */
    private static void sendStringBuffer(StringBuffer buffer) throws AlarmProducerException {
        // Send alarm message
        try {
        	TextMessage message = session.createTextMessage();
        	// One message carries a whole buffer, so --buffer-size alarms travel together in each
        	// send.
        	message.setText(buffer.toString());
        	
        	LOG.debug("Sending message: " + message.getText());
        	producer.send(message);
        } catch (JMSException e) {
        	throw new AlarmProducerException("JMS error sending message", e);
        }
    }
}

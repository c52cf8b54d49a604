package com.hp.uca.expert.admin;

import com.hp.uca.common.trace.LogHelper;
import com.hp.uca.expert.admin.exception.AdminException;
import com.hp.uca.expert.admin.exception.AdminJmxException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Main application of the UCA EBC administration module.
 */
public class Admin{
	/**
	 * Cannot close UCA EBC JMX connector.
	 */
	private static final String CANNOT_CLOSE_UCA_EBC_JMX_CONNECTOR = "Cannot close connection to UCA EBC JMX service.";

	/**
	 * Cannot connect to UCA EBC JMX connector.
	 */
	private static final String CANNOT_CONNECT_TO_UCA_EBC_JMX_CONNECTOR = "Cannot connect to UCA EBC JMX service. Please make sure that UCA EBC is started.";

	/**
	 * Default LOGGER.
	 */
	private static final Logger LOG = LoggerFactory.getLogger(Admin.class);

	/**
	 * Admin.
	 */
	private static Admin admin = null;

	/**
	 * The command line application.
	 */
	private static AdminCL adminCL;

	/**
	 * Constructor.
	 * @param args The command line arguments
	 */
	private Admin(String[] args){
		// All of the admin work runs inside this constructor, so creating an Admin runs one
		// command and releases its connection before returning.
		LogHelper.enter(LOG, "Admin");
		try{
			adminCL = new AdminCL(args.clone());
			adminCL.run();
		}catch(AdminException e){
			/* Nothing to do. */
		}catch(AdminJmxException e){
			// Only a fixed hint is logged here; the JMX exception itself is dropped.
			LOG.error(CANNOT_CONNECT_TO_UCA_EBC_JMX_CONNECTOR);
		}
		/* Clean up */
		try{
			// Runs after success and after either caught failure. The null check covers the
			// AdminCL constructor throwing before adminCL was ever assigned.
			if(adminCL != null){ adminCL.clean(); }
		}catch(AdminJmxException e){
			LogHelper.logErrorDebug(LOG,CANNOT_CLOSE_UCA_EBC_JMX_CONNECTOR, e);
		}
		LogHelper.exit(LOG, "Admin");
	}

	/**
	 * Main Launcher.
	 * @param args Commands
	 */
	public static void main(String[] args){
		LogHelper.enter(LOG, "main");
		// main returns only after the command has run and cleanup has finished.
		admin = new Admin(args.clone());
		LogHelper.exit(LOG, "main");
	}

	/**
	 * @return Admin
	 */
	public static Admin getAdmin(){
		return admin;
	}
}

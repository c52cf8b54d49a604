package com.hp.uca.common.properties;

import java.io.File;

/**
 * The root directory of the installation, or of the instance that a command applies to.
 * It holds conf/, valuepacks/, deploy/ and archive/.
 */
public final class RootDirectory{

	/**
	 * System property that names the root directory; the start scripts set it.
	 */
	public static final String ROOT_DIRECTORY_PROPERTY = "uca.ebc.root";

	/**
	 * Configuration directory name.
	 */
	private static final String CONF = "conf";

	/**
	 * The instance.
	 */
	private static final RootDirectory INSTANCE = new RootDirectory();

	/**
	 * Singleton.
	 */
	private RootDirectory(){
	}

	/**
	 * @return the instance
	 */
	public static RootDirectory getInstance(){
		return INSTANCE;
	}

	/**
	 * @return the root directory: the system property, or the current directory when it is absent
	 */
	public File getRootDirectory(){
		return new File(System.getProperty(ROOT_DIRECTORY_PROPERTY, "."));
	}

	/**
	 * @return the configuration directory, conf under the root directory
	 */
	public String getConfigurationDirectory(){
		return new File(getRootDirectory(), CONF).getPath();
	}
}

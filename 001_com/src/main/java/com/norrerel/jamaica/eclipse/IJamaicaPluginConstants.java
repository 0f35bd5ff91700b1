package com.norrerel.jamaica.eclipse;

import java.io.File;

/**
 * This interface contains constants used by the jamaica plugin:
 * configuration file locations, launch group and launch configuration
 * type ids, and status codes.
 */
public interface IJamaicaPluginConstants {

	/**
	 * JamaicaConfiguration appends this to jamaica home, so the leading separator does not make it
	 * a root path.
	 */
	public final static String JAMAICA_CONF_SYSTEM = File.separator + "etc" +  File.separator + "jamaica.conf";
	/**
	 * Read once, from user.home, when the interface is initialized. This file wins over the system
	 * file when it exists.
	 */
	public final static String JAMAICA_CONF_USER = System.getProperty("user.home") + File.separator + ".jamaica" + File.separator + "jamaica.conf";

	/**
	 * Jamaica Builder Launch Group ID
	 */
	public static final String JAMAICA_BUILDER_LAUNCH_GROUP_ID = "com.norrerel.jamaica.eclipse.launching.builderLaunchGroup"; //$NON-NLS-1$

	/**
	 * id for the JamaicaLaunchConfigurationType
	 */
	public static final String JAMAICA_BUILDER_LAUNCHCONFIG_TYPE_ID = "com.norrerel.jamaica.eclipse.launching.jamaicaBuilder"; //$NON-NLS-1$


	/**
	 * Jamaica Target Launch Group ID
	 */
	public static final String JAMAICA_TARGETSITE_LAUNCH_GROUP_ID = "com.norrerel.jamaica.eclipse.launching.targetSiteLaunchGroup"; //$NON-NLS-1$

	/**
	 * id for the JamaicaTargetSiteLaunchConfigurationType
	 */
	public static final String JAMAICA_TARGETSITE_LAUNCHCONFIG_TYPE_ID = "com.norrerel.jamaica.eclipse.launching.jamaicaTargetSite"; //$NON-NLS-1$


	/**
	 * Status code indicating an unexpected internal error.
	 */
	public static final int INTERNAL_ERROR = 120;
}

package com.norrerel.jamaica.eclipse.launching;

import org.eclipse.jdt.debug.ui.launchConfigurations.JavaMainTab;
import org.eclipse.jdt.launching.IJavaLaunchConfigurationConstants;

/**
 * Attribute keys reused from JDT, so the Java main tab and this launcher read and write the same
 * values.
 */
public class IBuilderLaunchConfigurationConstants {

	// relevant constants taken over from the JDT launching and main tab,
	// followed by the Builder specific ones
	public static final String ATTR_PROJECT_NAME		= IJavaLaunchConfigurationConstants.ATTR_PROJECT_NAME;
	public static final String ATTR_MAIN_TYPE_NAME		= IJavaLaunchConfigurationConstants.ATTR_MAIN_TYPE_NAME;
	public static final String ATTR_INCLUDE_EXTERNAL_JARS= JavaMainTab.ATTR_INCLUDE_EXTERNAL_JARS;
	public static final String ATTR_CONSIDER_INHERITED_MAIN = JavaMainTab.ATTR_CONSIDER_INHERITED_MAIN;

	/**
	 * The value under this key is the suffix that selects target-specific options for the Builder
	 * configuration file.
	 */
	public static final String ATTR_TARGET 		= "target";
	public static final String ATTR_CLASSPATH 	= "classpath";
	public static final String ATTR_BOOTCLASSPATH = "Xbootclasspath";
}

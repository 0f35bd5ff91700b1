package com.norrerel.jamaica.eclipse.launching;

import org.eclipse.jdt.debug.ui.launchConfigurations.JavaMainTab;

/**
 * Attribute keys: project and main class under the keys the Builder's screens write, the others
 * reused from the JDT main tab.
 */
public class IBuilderLaunchConfigurationConstants {

	// project and main class as the Builder's screens store them, constants taken over
	// from the JDT main tab, followed by the Builder specific ones
	public static final String ATTR_PROJECT_NAME		= "@projectName";
	public static final String ATTR_MAIN_TYPE_NAME		= "@mainClassName";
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

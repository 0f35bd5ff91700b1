/*
 * Holds the localized texts used while probing distributions, validating tool options and logging.
 * The static block binds all of them once, when the class is first loaded.
 */
package com.norrerel.jamaica.eclipse.launcher;

import org.eclipse.osgi.util.NLS;

/**
 * NLS fills each public static String from com/norrerel/jamaica/eclipse/launcher/messages.properties,
 * matched by field name. Every field needs a key of the same name there.
 */
public class Messages extends NLS {
	/**
	 * NLS resolves this base name to messages.properties beside this class and to its locale
	 * variants.
	 */
	private static final String BUNDLE_NAME = "com.norrerel.jamaica.eclipse.launcher.messages"; //$NON-NLS-1$
	/**
	 * Keys ending in ___1__ are used as MessageFormat patterns, with the install directory as
	 * their only argument.
	 */
	public static String JamaicaDistribution_Could_not_determine_the_version_string_for_distribution___1__;
	public static String JamaicaDistribution_Getting_distribution_information_for___1__;
	public static String LauncherPlugin_Could_not_determine_the_Eclipse_version;
	public static String LauncherPlugin_generic_error_message;
	public static String JamaicaDistribution_Detecting_available_targets;
	public static String JamaicaDistribution_Detecting_available_VMs;
	public static String JamaicaDistribution_Detecting_available_tools;
	public static String JamaicaDistribution_Detecting_host_target;
	public static String JamaicaDistribution_Detecting_version;
	public static String JamaicaDistribution_Distribution___1___will_not_work_properly_as_a_JRE___;
	public static String JamaicaDistribution_Distribution_does_not_contain_the_declared_host_target;
	public static String JamaicaDistribution_Distribution_has_no_vms;
	public static String JamaicaDistribution_Unknown;
	public static String JamaicaVMDistribution_Not_a_valid_distro;
	public static String JarExportedOptions_Unsupported_tool_type;
	public static String JarExportedOptions_Unknown_option;
	public static String JarExportedOptions_Validation_failed;
	public static String BoxiOptions_Default___1;
	public static String BoxiOptions_Unknown_option;
	public static String BoxiOptions_Unsupported_tool_type;


	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	/**
	 * Private because the class only carries static fields.
	 */
	private Messages() {
	}
}

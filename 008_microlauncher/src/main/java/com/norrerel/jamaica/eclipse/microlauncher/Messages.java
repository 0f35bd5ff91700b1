/*
 * Holds the localized user-facing strings used by the distribution scanner and the plug-in. They
 * are loaded once into public static fields when the class is first used.
 */
package com.norrerel.jamaica.eclipse.microlauncher;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	/**
	 * Base name of the properties bundle; each public static String field below is filled from the
	 * key with the same name.
	 */
	private static final String BUNDLE_NAME = "com.norrerel.jamaica.eclipse.microlauncher.messages"; //$NON-NLS-1$
	
	public static String JamaicaDistribution_Could_not_determine_the_version_string_for_distribution___1__;
	public static String JamaicaDistribution_Getting_distribution_information_for___1__;
	public static String MicroLauncherPlugin_Could_not_determine_the_Eclipse_version;
	public static String MicroLauncherPlugin_generic_error_message;
	public static String JamaicaDistribution_Detecting_available_targets;
	public static String JamaicaDistribution_Detecting_available_emulators;
	public static String JamaicaDistribution_Detecting_host_target;
	public static String JamaicaDistribution_Detecting_version;
	public static String JamaicaDistribution_Distribution___1___will_not_work_properly_as_a_JRE___;
	public static String JamaicaDistribution_Distribution_does_not_contain_the_declared_host_target;
	public static String JamaicaDistribution_Unknown;
	public static String JamaicaDistribution_Not_a_valid_distro;

	
	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	/**
	 * Private so that no instances are made; only the static fields are used.
	 */
	private Messages() {
	}
}

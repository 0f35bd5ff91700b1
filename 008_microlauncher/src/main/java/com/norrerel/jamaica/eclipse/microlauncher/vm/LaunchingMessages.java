/*
 * Holds localized UI and error strings. NLS.initializeMessages fills each public static field from
 * the properties bundle named by BUNDLE_NAME when the class is first loaded, so every field name
 * must match a key in that bundle.
 */
package com.norrerel.jamaica.eclipse.microlauncher.vm;

import org.eclipse.osgi.util.NLS;

public class LaunchingMessages extends NLS {
	
	/**
	 * Base name of the launchingMessages properties file in this package.
	 */
	private static final String BUNDLE_NAME = "com.norrerel.jamaica.eclipse.microlauncher.vm.launchingMessages"; //$NON-NLS-1$

	public static String common_Constructing_command_line;
	public static String common_Launching_JamaicaVM;
	public static String common_Starting_JamaicaVM;
	public static String common_JamaicaVM;
	public static String JamaicaVMDebugRunner__at_;
	public static String JamaicaVMDebugRunner_Could_not_connect_to_VM;
	public static String JamaicaVMDebugRunner_Could_not_find_a_free_socket_for_the_debugger;
	public static String JamaicaVMDebugRunner_Could_not_find_an_appropriate_debug_connector;
	public static String JamaicaVMDebugRunner_Establishing_debug_connection;
	public static String JamaicaVMDebugRunner_Finding_free_socket;
	public static String JamaicaVMDebugRunner_Launching_JamaicaVM_in_debug_mode;
	public static String JamaicaVMDebugRunner_Listening_Connector;
	public static String JamaicaVMLaunchConfigurationTab_Associated_Jamaica_distribution_is_unavailable__;
	public static String JamaicaVMLaunchConfigurationTab_executableGroup_name;
	public static String JamaicaVMLaunchConfigurationTab_The_VM_is_not_available_in_the_selected_Jamaica_distribution__;
	/**
	 * Format pattern that EmulatorRunner fills with two arguments: the VM type name and the VM
	 * install name.
	 */
	public static String JamaicaVMRunner_JamaicaVM_executable___1___not_found_for_VM___2__;
	public static String JamaicaVMRunner_Working_directory_does_not_exist;
	public static String JamaicaVMType___1__is_not_a_valid_Jamaica_distribution;
	public static String JamaicaVMType_Ok;
	
	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, LaunchingMessages.class);
	}

	/**
	 * The private constructor keeps the class a static holder with no instances.
	 */
	private LaunchingMessages() {
	}
}

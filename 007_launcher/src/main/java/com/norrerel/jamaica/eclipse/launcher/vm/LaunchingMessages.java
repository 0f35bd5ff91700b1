/*
 * Supplies the user-visible texts for launching and validating JamaicaVM installs as public static
 * String fields, which NLS fills from a properties bundle when the class is first loaded; each
 * field name must match a key in that bundle.
 */
package com.norrerel.jamaica.eclipse.launcher.vm;

import org.eclipse.osgi.util.NLS;

/**
 * Externalized Strings
 * 
 */
public class LaunchingMessages extends NLS {

    /** The bundle name. */
    private static final String BUNDLE_NAME = "com.norrerel.jamaica.eclipse.launcher.vm.launchingMessages";//$NON-NLS-1$

    public static String common_Constructing_command_line;

    public static String common_JamaicaVM;

    public static String common_Launching_JamaicaVM;

    public static String common_Starting_JamaicaVM;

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
     * A MessageFormat pattern; the runner passes the VM type name, or the raw configured type
     * string, as the first argument and the VM install's name as the second.
     */
    public static String JamaicaVMRunner_JamaicaVM_executable___1___not_found_for_VM___2__;

    public static String JamaicaVMRunner_Working_directory_does_not_exist;

    /**
     * A MessageFormat pattern whose single argument is the normalized install path that failed
     * validation.
     */
    public static String JamaicaVMType___1__is_not_a_valid_Jamaica_distribution;

    public static String JamaicaVMType_Ok;

    static {
        // Runs once on class initialization, so the fields are already set on first access from
        // any caller.
        NLS.initializeMessages(BUNDLE_NAME, LaunchingMessages.class);
    }

    /**
     * Default private constructor to prevent instantiation
     */
    private LaunchingMessages() {

    }

}

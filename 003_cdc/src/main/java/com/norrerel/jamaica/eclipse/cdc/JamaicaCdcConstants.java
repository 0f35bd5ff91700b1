package com.norrerel.jamaica.eclipse.cdc;

import org.eclipse.core.runtime.QualifiedName;

/**
 * Constants for the Jamaica-Xlet-Emulator plugin.
 */
public interface JamaicaCdcConstants {
	/**
	 * Identifier for xlet nature (value <code>"com.norrerel.jamaica.eclipse.cdc.xletnature"</code>).
	 */
	String XLET_NATURE_ID =
		EmulatorPlugin.PLUGIN_ID + ".xletnature";
	
	/**
	 * Identifier for the VM configuration launcher.
	 */
	String XLET_LAUNCH_CONFIG_ID = 
		EmulatorPlugin.PLUGIN_ID + ".runConfiguration.XletLaunchConfigurationType";

    /**
     * Session property key used to mark the Xlet project.
     */
    QualifiedName PROJECT_CDC_XLET =
            new QualifiedName("XletProjectDecorator", "isxlet"); //$NON-NLS-1$ //$NON-NLS-2$
}

/*
 * Holds localized texts that NLS loads from the messages bundle into the static fields whose names
 * match the keys; EmulatorPlugin.log uses CDCPlugin_generic_error_message.
 */
package com.norrerel.jamaica.eclipse.cdc;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	private static final String BUNDLE_NAME = "com.norrerel.jamaica.eclipse.cdc.messages"; //$NON-NLS-1$

  public static String CDCPlugin_generic_error_message;

  static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	private Messages() {
	}
}

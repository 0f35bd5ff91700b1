/*
 * Supplies localized message strings for the launcher preference page, loaded from a properties
 * bundle through the Eclipse NLS mechanism.
 */
package com.norrerel.jamaica.eclipse.launcher.preferences;

import org.eclipse.osgi.util.NLS;

public class PreferencesMessages extends NLS {

	private static final String BUNDLE_NAME= "com.norrerel.jamaica.eclipse.launcher.preferences.preferencesMessages"; //$NON-NLS-1$

	private PreferencesMessages() {
		// Do not instantiate
	}
	public static String LauncherPreferencePage_redirect_text;
	static {
		// Runs once when the class loads, filling each public static String field whose name
		// matches a bundle key.
		NLS.initializeMessages(BUNDLE_NAME, PreferencesMessages.class);
	}
}

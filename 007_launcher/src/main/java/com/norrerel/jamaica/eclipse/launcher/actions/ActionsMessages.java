/*
 * Supplies localized message strings for the launcher actions, loaded from a properties bundle
 * through the Eclipse NLS mechanism.
 */
package com.norrerel.jamaica.eclipse.launcher.actions;

import org.eclipse.osgi.util.NLS;

public class ActionsMessages extends NLS {

	private static final String BUNDLE_NAME= "com.norrerel.jamaica.eclipse.launcher.actions.actionsMessages"; //$NON-NLS-1$

	private ActionsMessages() {
		// Do not instantiate
	}
	public static String AddJamaicaClassesDelegate_No_suitable_developer_build_found;
	static {
		// Runs once when the class loads, filling each public static String field whose name
		// matches a bundle key.
		NLS.initializeMessages(BUNDLE_NAME, ActionsMessages.class);
	}
}

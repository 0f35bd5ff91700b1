/*
 * Fills the public static string field from the messages bundle at class initialisation.
 * AntLaunchUtils formats that field with a target name and a build file name.
 */
package com.norrerel.jamaica.eclipse.ant_editor.ant_launching;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	private static final String BUNDLE_NAME = "com.norrerel.jamaica.eclipse.ant_editor.ant_launching.messages"; //$NON-NLS-1$

	public static String AntLaunchUtils_new_jamaica_build_file_name_format;

	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	private Messages() {
	}
}

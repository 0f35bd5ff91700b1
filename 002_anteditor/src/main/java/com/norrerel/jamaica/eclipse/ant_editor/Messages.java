/*
 * Localized messages, copied by NLS from the messages bundle into the public static fields when
 * the class initializes.
 */
package com.norrerel.jamaica.eclipse.ant_editor;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {

	private static final String BUNDLE_NAME = "com.norrerel.jamaica.eclipse.ant_editor.messages"; //$NON-NLS-1$

	public static String AntEditorPlugin_generic_error_message;
	
	static {
        // initialize resource bundle
        NLS.initializeMessages(BUNDLE_NAME, Messages.class);
    }
	
    private Messages () {
    }
}

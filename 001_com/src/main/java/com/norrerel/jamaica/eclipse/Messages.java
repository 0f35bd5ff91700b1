/*
 * Returns localized strings by key from one resource bundle, which is loaded when the class
 * initializes; callers use only the static getString.
 */
package com.norrerel.jamaica.eclipse;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages {

	private static final String RESOURCE_BUNDLE = "com.norrerel.jamaica.eclipse.messages"; //$NON-NLS-1$

	/**
	 * If the bundle cannot be found here, the class fails to initialize.
	 */
	private static ResourceBundle fgResourceBundle = ResourceBundle
			.getBundle(RESOURCE_BUNDLE);

	private Messages() {
	}

	public static String getString(String key) {
		try {
			return fgResourceBundle.getString(key);
		} catch (MissingResourceException e) {
			// A missing key yields "!key!" instead of throwing, e.g. "!JamaicaPlugin.1!".
			return '!' + key + '!';
		}
	}
}

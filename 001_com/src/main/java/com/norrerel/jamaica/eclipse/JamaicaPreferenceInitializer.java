package com.norrerel.jamaica.eclipse;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;

/**
 * Sets the plugin's default preferences: the current AbstractUIPlugin no longer calls
 * JamaicaPlugin.initializeDefaultPreferences itself.
 */
public class JamaicaPreferenceInitializer extends AbstractPreferenceInitializer {

	public void initializeDefaultPreferences() {
		JamaicaPlugin.getDefault().initializeDefaultPreferences(JamaicaPlugin.getDefault().getPreferenceStore());
	}
}

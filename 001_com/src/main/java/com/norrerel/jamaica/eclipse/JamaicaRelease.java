package com.norrerel.jamaica.eclipse;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Properties;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

/**
 * Provides utility methods related to the current jamaica release connected to the plugin.
 * 
 * 
 *
 */
public class JamaicaRelease {

	private JamaicaRelease() {}

	/**
	 * @return an ArrayList containing all jamaica targets supported by current
	 *  release
	 */
	public static ArrayList getTargets() {
		// The host target always sits at index 0, taken from XnewTarget.host or defaulting to
		// "host". getDefaultsMap relies on this.
		ArrayList targets = new ArrayList(2);
		Properties configuration = JamaicaConfiguration.getProperties();
		targets.add(0, configuration.getProperty("XnewTarget.host", "host"));
		for(Enumeration keys = configuration.keys();keys.hasMoreElements();){
			String key = (String) keys.nextElement();
			int pos = key.indexOf('.');
			// The target is the text after the first dot, e.g. "heap.linux" gives "linux". Keys
			// without a dot or ending in "host" are skipped, and duplicates are added once. The
			// order after index 0 follows Hashtable enumeration, not file order.
			if (pos != -1 && !key.endsWith("host")  && !targets.contains(key.substring(pos + 1)))
			{
				  targets.add(key.substring(pos +1));
			}
		}
		targets.trimToSize();
		return targets;
	}
	/**
	 * @return an String Array containing all jamaica targets supported by current
	 *  release
	 */
	public static String[] getTargetsAsString() {
		ArrayList targets = getTargets();
		String[] targetsAsString = new String[targets.size()];
		for(int i=0; i < targetsAsString.length;i++){
			targetsAsString[i] = targets.get(i).toString();
		}
		return targetsAsString;
	}

	/**
	 * @return the release Jamaica Home, as contained in jamaica-preferences
	 */
	public static IPath getJamaicaHome() {
		String jamaicaHomePreferenceValue = JamaicaPlugin
				.getPreferenceString("jamaicaHome");
		// An unset preference yields an empty path.
		return new Path(jamaicaHomePreferenceValue).removeTrailingSeparator();
	}

	public static String getVersionString()
	{
		String version = "";
		// Returns "" when not configured or when the field cannot be read. Read errors are logged.
		if (JamaicaPlugin.isConfigured())
		{
			Class c;
			try {
				c = Class.forName("com.norrerel.jamaica.eclipse.options.BuilderOptions");
			
				Field f = c.getField("VERSION_STRING");
				version = (String)f.get(null);
			} catch (Exception e) {
				JamaicaPlugin.log(e);
				e.printStackTrace();
			} 
		}
		return version;
	}
}

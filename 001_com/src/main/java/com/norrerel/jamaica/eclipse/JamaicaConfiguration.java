package com.norrerel.jamaica.eclipse;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

/**
 * This class tries to get the configuration parameters from
 * a config file and pass it to the configuration dialog
 * 
 *
 */
public class JamaicaConfiguration {

	/**
	 * Cached by the first getProperties call, even when empty or partly loaded, and never
	 * reloaded.
	 */
	private static Properties configuration = null;

	/**
	 * get the configuration-file: the user's file if it exists,
	 * otherwise the one below jamaica home
	 */
	public static IPath getConfigurationFile() {
		// Evaluated even when the user file wins. It needs the started plugin for the preference
		// lookup.
		IPath jamaicaHome = JamaicaRelease.getJamaicaHome();
		if (new File(IJamaicaPluginConstants.JAMAICA_CONF_USER).exists()) {
			return new Path(IJamaicaPluginConstants.JAMAICA_CONF_USER);
		}
		// With home /usr/local/jamaica this gives /usr/local/jamaica/etc/jamaica.conf.
		return jamaicaHome.append( new Path(IJamaicaPluginConstants.JAMAICA_CONF_SYSTEM));

	}


	/**
	 * @return the properties read from the configuration file
	 */
	public static Properties getProperties() {
		if (configuration != null)
			return configuration;

		File configurationFile = getConfigurationFile().toFile();
		FileInputStream cfgInputStream = null;
		try {
			cfgInputStream = new FileInputStream(configurationFile);
		} catch (FileNotFoundException e) {
			String title = Messages.getString("JamaicaConfiguration.0"); //$NON-NLS-1$
			String message = MessageFormat.format(Messages.getString("JamaicaConfiguration.1"), //$NON-NLS-1$
					new String[]{configurationFile.toString()});
			Throwable t=e;
			JamaicaPlugin.errorDialog(title, message, t);
		}
		
		// Cached even after a failed open, so a missing file is reported once and later calls
		// return the empty set.
		configuration = new Properties();

		// a missing file was already reported; keep the configuration empty
		if (cfgInputStream == null)
			return configuration;

		try {
			configuration.load(cfgInputStream);
			cfgInputStream.close();
		} catch (IOException e) {
			try { cfgInputStream.close(); } catch (IOException ignored) { }
			String title = Messages.getString("JamaicaConfiguration.2"); //$NON-NLS-1$
			String message = MessageFormat.format(Messages.getString("JamaicaConfiguration.3"), //$NON-NLS-1$
					new String[]{configurationFile.toString()});
			Throwable t=e;
			JamaicaPlugin.errorDialog(title, message, t);
		}
		return configuration;
	}

	/**
	 * @return: a map representing the internal properties per target
	 * read from configuration file
	 */
	public static Map getDefaultsMap(String target)
  {
		Map map = new Hashtable();
		for (Enumeration keys = getProperties().propertyNames(); keys.hasMoreElements();)
		{
      String key = (String) keys.nextElement();
			// && binds tighter than ||. A key matches when it ends with the target, e.g.
			// "heap.linux" for "linux". For "global", keys without a dot or starting with one also
			// match, e.g. "heap".
			if (key.endsWith(target) || target.equals("global") && key.indexOf(".") < 1)
      {
        // The field is set here because getProperties ran in the loop header.
        String value = configuration.getProperty(key).trim();
        map.put(key, value);
        // Each matched key gets a companion key+"_state": "on" for a non-empty trimmed value, else
        // "off".
        if (value.length() > 0)
        {
          map.put(key + "_state", "on");
        }
        else
        {
          map.put(key + "_state", "off");
        }
      }
		}
		// Overwrites any "target" key. Index 0 always exists because getTargets adds the host
		// target first.
		map.put("target", JamaicaRelease.getTargetsAsString()[0]);
		return map;
	}
}

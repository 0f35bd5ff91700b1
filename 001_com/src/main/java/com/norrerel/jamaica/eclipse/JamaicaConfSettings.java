package com.norrerel.jamaica.eclipse;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;

/**
 * Holds the key/value pairs read from jamaica.conf. If the file cannot be opened or read, an error
 * dialog is shown and the properties stay empty instead of construction failing.
 */
public class JamaicaConfSettings
{
	private Properties jamaicaConf;
	
	public JamaicaConfSettings ()
	{
		jamaicaConf = new Properties();
	
		/* Try to load the settings from the jamaica.conf
		 * file placed in the etc directory of the Jamaica home.
		 */
		String jamaicaHome = JamaicaPlugin.getDefault().getPreferenceStore().getString("jamaicaHome");
		String confPath = jamaicaHome;
		// Adds a separator only when JamaicaHome lacks a trailing one, so "/opt/jamaica" and
		// "/opt/jamaica/" both give "/opt/jamaica/etc/jamaica.conf".
		if (!confPath.endsWith(File.separator))
			confPath += File.separator + "etc" + File.separator + "jamaica.conf";
		else
			confPath += "etc" + File.separator + "jamaica.conf";
		
		FileInputStream config = null;
		
		// check if the config file can be found in the home directory
		File homeConfig = new File(System.getProperty("user.home") + File.separator +
                                               ".jamaica" + File.separator + "jamaica.conf");
		// A jamaica.conf under ~/.jamaica takes precedence over the one in the Jamaica home.
		if (homeConfig.exists())
			confPath = (System.getProperty("user.home") + File.separator + ".jamaica" +
				    File.separator + "jamaica.conf");
		
		try
		{
			// try to open the jamaica.conf file
			config = new FileInputStream(confPath);
		}
		catch (FileNotFoundException fnfex)
		{
			System.err.println("Jamacia Plugin: Error loading " +
						((confPath.equals(""))?"jamaica.conf":confPath));
			MessageDialog.openError(
					null,"Jamaica Builder",
					JamaicaPlugin.getResourceString("ErrorMessage_OpeningConfigFile"));
		}
		
		// config is null only when opening failed and the error was already reported.
		if (config != null)
		{
			try
			{
				// try to load the properties
				jamaicaConf.load(config);
			}
			catch (IOException ioex)
			{
				System.err.println("Jamacia Plugin: Error loading properties from " +
						confPath);
				MessageDialog.openError(
						null,"Jamaica Builder",
						JamaicaPlugin.getResourceString("ErrorMessage_LoadingPropertyFile"));
			}
			finally
			{
				// close the file stream
				try
				{
					config.close();
				}
				catch (IOException closeEx)
				{
				}
			}
		}
	}
	
	public String getAttribute(String key)
	{
		// Missing keys yield "" rather than null, and values come back without surrounding
		// whitespace.
		return jamaicaConf.getProperty(key, "").trim();
	}
	
	public Map getDefaultsMap()
	{
		Map settings = new Hashtable();
		
		Enumeration keys = jamaicaConf.propertyNames();
		while (keys.hasMoreElements())
		{
			String key = (String)keys.nextElement();
			String value = jamaicaConf.getProperty(key).trim();
			settings.put(key, value);
			// Each key gets a companion "<key>_state" entry, e.g. "heap=  " gives heap="" and
			// heap_state="off".
			if (value.length() > 0)
				settings.put(key + "_state", "on");
			else
				settings.put(key + "_state", "off");
		}
		
		// by default the configurations compile for the host system
		settings.put("target", "host");
		
		return settings;
	}
}

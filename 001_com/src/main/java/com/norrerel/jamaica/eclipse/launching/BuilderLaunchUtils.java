package com.norrerel.jamaica.eclipse.launching;

import com.norrerel.jamaica.eclipse.JamaicaPlugin;
import com.norrerel.jamaica.eclipse.JamaicaRelease;
import com.norrerel.jamaica.eclipse.Messages;
import com.norrerel.jamaica.eclipse.ui.OptionSelectionControls;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Platform;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;

public class BuilderLaunchUtils {

	/**
	 * Tried in this order, and the first one that exists as a file under bin is used. This means
	 * the .exe names take precedence over the plain ones.
	 */
	private static final String BUILDER_BINARY_CANDIDATES[] = {
		"Builder.exe",
		"Builder",
		"jamaica_bin.exe",
		"jamaica_bin"
	};
	
	
	private static String getProject(ILaunchConfiguration configuration)
		throws CoreException
	{
		return configuration.getAttribute(
				IBuilderLaunchConfigurationConstants.ATTR_PROJECT_NAME, (String) null);
	}
	
	private static String getMainType(ILaunchConfiguration configuration)
		throws CoreException
	{
		return configuration.getAttribute(
				IBuilderLaunchConfigurationConstants.ATTR_MAIN_TYPE_NAME, (String) null);
	}
	
	private static String getTarget(ILaunchConfiguration configuration)
		throws CoreException
	{
		return configuration.getAttribute(
				IBuilderLaunchConfigurationConstants.ATTR_TARGET, (String) null);
	}
	
	public static IPath getProjectPath(ILaunchConfiguration configuration)
	throws CoreException
	{
		String project = getProject(configuration);
		return ResourcesPlugin
			.getWorkspace()
			.getRoot()
			.getProject(project)
			.getLocation()
			.removeTrailingSeparator();
	}

	/**
	 * This method searches the Builder executable in the bin directory of JAMAICA_HOME,
	 * checking the known binary names in turn.
	 * @param jamaicaHome the JAMAICA_HOME path
	 * @return a string describing the location of the Builder executable, <code>null</code> if the executable is not found
	 */
	public static String findBuilderExecutable(IPath jamaicaHome)
	{
		for (int i = 0; i < BUILDER_BINARY_CANDIDATES.length; i++) {
			IPath location = jamaicaHome.append(File.separator + "bin" + File.separator + BUILDER_BINARY_CANDIDATES[i]);
			if ( location.toFile().isFile() )
				return location.toOSString();
		}
		// Returned when none of the candidate names exists under bin.
		return null;
	}
	
	/**
	 * Creates the command line arguments for the Builder: the program name and
	 * the configuration file to be used.
	 * @param configFile the configuration to be used
	 * @return the command line arguments
	 */
	public static String getBuilderArguments(IPath configFile)
	{
		// The path is quoted so that a path containing spaces stays one argument. For example:
		// -Xprogramname=jamaica -configuration="/ws/proj/MyApp.conf".
		return new StringBuffer("-Xprogramname=jamaica -configuration=\"").append(configFile.toOSString()).append("\"").toString();
	}
	
	/**
	 * Creates the temporary configuration properties file for the Builder
	 * @param configuration the launch configuration
	 * @return the path to the temporary property file
	 */
	public static IPath createTemporaryBuilderConfFile(ILaunchConfiguration configuration)
	throws CoreException
	{
		Map options = null;
		IPath confFile;
		FileOutputStream fostream;
		Properties tmpConfProperties = new Properties();
		try {
			options = configuration.getAttributes();
		} catch (CoreException e) {
			JamaicaPlugin.log(e);
		}
		Hashtable relevantOptions = filterOptions(options, getTarget(configuration));
		tmpConfProperties.putAll(relevantOptions);
		tmpConfProperties.put("main", getMainType(configuration));
		confFile = getProjectPath(configuration);
		// The file is named after the launch configuration and placed in the project root. A
		// configuration "MyApp" gives <project>/MyApp.conf, which is rewritten on every launch.
		confFile = confFile.append(File.separator + configuration.getName()).addFileExtension("conf");
		fostream = null;
		try {
			fostream = new FileOutputStream(confFile.toOSString());
		} catch (FileNotFoundException e) {
			JamaicaPlugin.log(e);
			System.err.println(Messages.getString("BuilderLaunchUtils.8") + (confFile == null ? "File is null" : confFile.toOSString()));
			throw new CoreException(JamaicaPlugin.newErrorStatus(Messages.getString("BuilderLaunchUtils.8") + confFile.toOSString(), e));
		}
		try {
			// If the file could not be opened, a CoreException has already been thrown above.
			if (fostream != null) {
				tmpConfProperties.store(fostream, (new StringBuffer("Jamaica Builder Configuration for ")).append(getMainType(configuration)).toString());
				fostream.close();
			}
		} catch (IOException e) {
			JamaicaPlugin.log(e);
			System.err.println(Messages.getString("BuilderLaunchUtils.11") + confFile);
		}
		return confFile;
	}
	
	/**
	 * Adds the environment variables specific to the Builder. On platforms other than
	 * Windows LD_LIBRARY_PATH is set to the lib directory of the first target.
	 * @param config the launch configuration to modify
	 */
	public static void addEnvironmentVariables(ILaunchConfigurationWorkingCopy config)
	{
		Hashtable environment = new Hashtable();
		// Only on platforms other than Windows. The library path always uses the first entry of
		// the target list.
		if( !Platform.getOS().equals("win32") )
			environment.put("LD_LIBRARY_PATH", JamaicaRelease.getJamaicaHome().toOSString()
					+ File.separator + "target" + File.separator + JamaicaRelease.getTargets()
							.get(0) + File.separator + "lib");
		config.setAttribute(ILaunchManager.ATTR_ENVIRONMENT_VARIABLES, environment);
		// The variables are added to the inherited environment instead of replacing it.
		config.setAttribute(ILaunchManager.ATTR_APPEND_ENVIRONMENT_VARIABLES, true);
	}
	
	/**
	 * A key is kept if it has no dot (global) or ends with the target name, and it is neither a
	 * "_state" companion nor starts with "@". It is written only when a companion "<key>_state"
	 * exists. ON keeps the key's own value. GLOBAL takes the value of the part before the first
	 * dot, but only if that global option is ON and non-empty. For example, "heap.linux" set to
	 * GLOBAL with "heap"="2M" set to ON gives heap.linux=2M.
	 */
	private static Hashtable filterOptions(Map map, String target)
	{
		Hashtable options = new Hashtable();
		String key = "";
		String value = "";
		String state = "";
		for(Iterator itr = map.keySet().iterator(); itr.hasNext();)
		{
			key = (String)itr.next();
			if((key.indexOf(".") < 0 || key.endsWith(target)) && !key.endsWith("_state") && !key.startsWith("@"))
			{
				value = (String)map.get(key);
				if(map.containsKey(key + "_state"))
				{
					state = (String)map.get(key + "_state");
					if(state.equals(OptionSelectionControls.ON_STATE))
						options.put(key, value);
					else
					if(state.equals(OptionSelectionControls.GLOBAL_STATE))
					{
						String globalKey = key.substring(0, key.indexOf('.'));
						String globalValue = (String)map.get(globalKey);
						String globalState = (String)map.get(globalKey + "_state");
						if(globalState.equals(OptionSelectionControls.ON_STATE) && globalValue.length() > 0)
							options.put(key, globalValue);
					}
				}
			}
		}

		return options;
	}
	
	/**
	 * Merges the current attributes of the configuration into the given attributes
	 * and sets the result on the configuration.
	 * @param config the launch configuration to modify
	 * @param newAttributes the attributes to add
	 */
	public static void addAttributes(ILaunchConfigurationWorkingCopy config, Map newAttributes)
	{
		Map currentAttributes = null;
		try {
			currentAttributes = config.getAttributes();
		} 
		catch (CoreException e) {
			JamaicaPlugin.log(e);
			e.printStackTrace();
		}
		// The current attributes are put last, so on a clash the configuration's existing value
		// wins over the new one.
		newAttributes.putAll(currentAttributes);
		config.setAttributes(newAttributes);
	}
}

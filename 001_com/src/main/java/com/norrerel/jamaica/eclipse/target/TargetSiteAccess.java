package com.norrerel.jamaica.eclipse.target;

import com.norrerel.jamaica.eclipse.JamaicaPlugin;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationType;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.equinox.security.storage.EncodingUtils;
import org.eclipse.equinox.security.storage.ISecurePreferences;
import org.eclipse.equinox.security.storage.SecurePreferencesFactory;
import org.eclipse.equinox.security.storage.StorageException;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.debug.ui.launchConfigurations.JavaMainTab;
import org.eclipse.jdt.internal.launching.RuntimeClasspathEntry;
import org.eclipse.jdt.launching.IJavaLaunchConfigurationConstants;
import org.eclipse.jdt.launching.IVMInstall;
import org.eclipse.jdt.launching.JavaRuntime;
import org.osgi.framework.Bundle;

public class TargetSiteAccess {

	/*
	 * If this value is true, there already exists a program with the same
	 * name on the target host.
	 */
	public static boolean PROGRAM_ON_TARGET_EXISTS = false;

	public static int BUILDER_INSTANCES = 0;
	public static int TARGET_INSTANCES = 0;

	private IDownload[] downloadTypes;
	private IRemoteExecution[] remoteExecutionTypes;

	public static final String NONE = "none";
	public static final String VAR_HOST = "%h";
	public static final String VAR_USERNAME = "%u";
	public static final String VAR_PASSWORD = "%p";
	public static final String VAR_ARGUMENTS = "%a";
	public static final String VAR_PATH_PROGRAM = "%f";
	public static final String VAR_REMOTE_DIR = "%d";
	public static final String VAR_PROGRAMNAME = "%b";

	private static ILaunchConfigurationWorkingCopy currentConfig;


	public TargetSiteAccess() {

		downloadTypes = new IDownload[] { new FTPDownloadUtil(), new ScriptDownload() };
		remoteExecutionTypes = new IRemoteExecution[] { new TelnetRemoteExecutionUtil(), new ScriptRemoteExecution() };
	}

	public static void setCurrentConfig(ILaunchConfigurationWorkingCopy config) {
		currentConfig = config;
	}

	public static ILaunchConfigurationWorkingCopy getCurrentConfig() {
		return currentConfig;
	}

	/**
	 * Returns an array containing the names of all supported download types
	 * plus none.
	 * 
	 * @return A non-empty array containing the supported download types
	 */
	public String[] getDownloadTypes() {
		String downLoadTypes[] = new String[downloadTypes.length + 1];

		for (int i = 0; i < downLoadTypes.length - 1; i++)
			downLoadTypes[i] = downloadTypes[i].getName();

		downLoadTypes[downloadTypes.length] = NONE;

		return downLoadTypes;
	}

	/**
	 * Returns an array containing the names of all supported remote execution
	 * types plus none.
	 * 
	 * @return A non-empty array containing the supported remote execution types
	 */
	public String[] getRemoteExecutionTypes() {
		String remoteExecutionTypes[] = new String[this.remoteExecutionTypes.length + 1];

		for (int i = 0; i < remoteExecutionTypes.length - 1; i++)
			remoteExecutionTypes[i] = this.remoteExecutionTypes[i].getName();

		remoteExecutionTypes[this.remoteExecutionTypes.length] = NONE;

		return remoteExecutionTypes;
	}
	
	/**
	 * Launches an external program and waits until it has terminated.
	 * 
	 * @return The exit value of the launched process, or -1 on error.
	 */
	public static int launchUserScript(String configName, String pathToExecutable, String programArgs) {
		int exitValue = -1;

		if (pathToExecutable.length() > 0) {

			ILaunchManager manager = DebugPlugin.getDefault().getLaunchManager();
			ILaunchConfigurationType locatorType = manager.getLaunchConfigurationType("org.eclipse.ui.externaltools.ProgramLaunchConfigurationType");
			ILaunchConfigurationWorkingCopy workingCopy = null;
			try {
				workingCopy = locatorType.newInstance(null, manager.generateLaunchConfigurationName(configName));
			} catch (CoreException e) {
				System.err.println("Jamaica Plugin: Error creating working copy of launch configuration");
				return exitValue;
			}

			// Set the tool program
			workingCopy.setAttribute("org.eclipse.ui.externaltools.ATTR_LOCATION", pathToExecutable);

			// Optional program arguments
			if (programArgs != null)
				workingCopy.setAttribute("org.eclipse.ui.externaltools.ATTR_TOOL_ARGUMENTS", programArgs);

			ILaunch launch;
			try {
				launch = workingCopy.launch(ILaunchManager.RUN_MODE, null);
				while (!launch.isTerminated())
					Thread.sleep(500);

				exitValue = launch.getProcesses()[0].getExitValue();
			} catch (CoreException e) {
				e.printStackTrace();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		else {
			System.err.println("Jamaica Plugin: Error executing user script '" + pathToExecutable + "'.");
		}

		return exitValue;
	}


	/**
	 * This method provides a functionality to launch Java applications from
	 * outside of Jamaica. It just needs the parameters passed as Strings to
	 * build a new launch configuration, which can be used to launch Java
	 * applications.
	 * 
	 * You need to pass the name and the type of the program as well as the
	 * program arguments in one string.
	 * 
	 * @param programName
	 *            The name of the Java application to launch.
	 * @param programType
	 *            The type of the Java application to launch.
	 * @param programArgs
	 *            The program args (exactly as you would pass them to a normal
	 *            program.
	 * @return Returns the exit value of the launched process.
	 */		
	public static int launchJavaApplication(String programName, String programType, String programArgs) {
		ILaunchManager manager = DebugPlugin.getDefault().getLaunchManager();
		ILaunchConfigurationType locatorType = manager.getLaunchConfigurationType(IJavaLaunchConfigurationConstants.ID_JAVA_APPLICATION);
		ILaunchConfigurationWorkingCopy workingCopy = null;
		try {
			workingCopy = locatorType.newInstance(null, programName);
		}
		catch (CoreException e) {
			e.printStackTrace();
		}

		// Set the VM, if a standard JRE is installed
		IVMInstall[] vms = JavaRuntime.getVMInstallType("org.eclipse.jdt.internal.debug.ui.launcher.StandardVMType").getVMInstalls();

		if (vms.length < 1) {
			System.err.println("Jamaica Plugin: Standard JRE not found. Using default JRE");
		}
		else {
			workingCopy.setAttribute(IJavaLaunchConfigurationConstants.ATTR_VM_INSTALL_NAME, vms[0].getName());
			workingCopy.setAttribute(IJavaLaunchConfigurationConstants.ATTR_VM_INSTALL_TYPE, vms[0].getVMInstallType().getId());
		}

		/*
		 * Set the classpath. The necessary classes are in jamaica.jar and
		 * commons-net.
		 */
		Bundle bundle = JamaicaPlugin.getDefault().getBundle();
		URL url = bundle.getEntry("/");
		String tempPath = ".";
		String tempJamaicaJar = "jamaica.jar";
		String tempCommonsNetPath = ".";
		String tempCommonsNetJar = "commons-net-3.11.1.jar";
		try {
			// Files of the installed bundle; a bundle installed as a jar gives extracted copies
			tempPath = FileLocator.toFileURL(bundle.getEntry(tempJamaicaJar)).getPath();
			tempCommonsNetPath = FileLocator.toFileURL(bundle.getEntry(tempCommonsNetJar)).getPath();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		// All Java stuff must be set here
		List entries = new ArrayList();

		// Add jamaica.jar to the classpath list
		IClasspathEntry jamaicaEntry = JavaCore.newLibraryEntry(new Path(tempPath), null, null, false);
		RuntimeClasspathEntry jamaicaRuntimeEntry = new RuntimeClasspathEntry(jamaicaEntry);
		String memento = "";
		try {
			memento = jamaicaRuntimeEntry.getMemento();
		}
		catch (CoreException e) {
			e.printStackTrace();
		}
		entries.add(memento);

		// Add commons-net.jar to classpath
		IClasspathEntry commonsNetEntry = JavaCore.newLibraryEntry(new Path(tempCommonsNetPath), null, null, false);
		RuntimeClasspathEntry commonsNetRuntimeEntry = new RuntimeClasspathEntry(commonsNetEntry);
		memento = "";
		try {
			memento = commonsNetRuntimeEntry.getMemento();
		}
		catch (CoreException e) {
			e.printStackTrace();
		}
		entries.add(memento);

		// Add the JRE libraries
		RuntimeClasspathEntry rtJRE = new RuntimeClasspathEntry(JavaRuntime.getJREVariableEntry());
		try {
			memento = rtJRE.getMemento();
		}
		catch (CoreException e) {
			e.printStackTrace();
		}
		entries.add(memento);

		workingCopy.setAttribute(IJavaLaunchConfigurationConstants.ATTR_DEFAULT_CLASSPATH, false);
		workingCopy.setAttribute(IJavaLaunchConfigurationConstants.ATTR_CLASSPATH, entries);

		// Set the main class
		workingCopy.setAttribute(IJavaLaunchConfigurationConstants.ATTR_MAIN_TYPE_NAME, programType);


		// Needed for the classpath
		workingCopy.setAttribute(JavaMainTab.ATTR_INCLUDE_EXTERNAL_JARS, true);

		// Optional program arguments
		workingCopy.setAttribute(IJavaLaunchConfigurationConstants.ATTR_PROGRAM_ARGUMENTS, programArgs);

		ILaunch launch;
		int exitValue = -1;
		try {
			launch = workingCopy.launch(ILaunchManager.RUN_MODE, null);

			// Waiting till the launch is finished
			while (!launch.isTerminated())
				Thread.sleep(500);

			exitValue = launch.getProcesses()[0].getExitValue();
		}
		catch (CoreException e) {
			e.printStackTrace();
		}
		catch (InterruptedException e) {
			e.printStackTrace();
		}
		return exitValue;
	}


	/**
	 * Returns the path to the built program on the host system from the launch
	 * configuration.
	 * 
	 * @param configuration
	 *            The launch configuration containing the attributes.
	 * @return The path the program was built to.
	 */
	public static String getPathBuiltApplication(ILaunchConfiguration configuration) {
		String projectName = "";
		String commonDirectory = "";
		String localDirectory = "";
		String commonDirectoryState = "";
		String localDirectoryState = "";
		String programName = "";

		if (configuration != null) {
			try {
				commonDirectory = configuration.getAttribute("destination", "");
				projectName = configuration.getAttribute("target", "");
				localDirectory = configuration.getAttribute("destination." + projectName, "");

				commonDirectoryState = configuration.getAttribute("destination_state", "off");
				localDirectoryState = configuration.getAttribute("destination." + projectName + "_state", "off");

				programName = configuration.getAttribute("@programName", "");
			}
			catch (CoreException e) {
				System.err.println("Jamaica Plugin: Error getting attribute target");
			}

			String pathProgram = "";

			if (commonDirectory.length() > 0 && commonDirectoryState.equals("on") && !localDirectoryState.equals("on"))
				pathProgram = commonDirectory;
			else if (localDirectory.length() > 0 && localDirectoryState.equals("on"))
				pathProgram = localDirectory;
			else
				pathProgram = System.getProperty("user.dir") + File.separator + programName;

			// Append .exe at executable host system, if we have Windows and .exe not already appended.
			if ((projectName.equals("host") || projectName.startsWith("mingw")) 
					&& JamaicaPlugin.getDefault().getPreferenceStore().getString("OS").equals("Windows")
					&& !programName.endsWith(".exe"))
					pathProgram += ".exe";

			return pathProgram;
		}
		else
			return  null;
	}

	/**
	 * Returns the password of a user on a target host from the secure storage.
	 * A configuration that still holds its password as an attribute keeps
	 * using that one, so callers give this as the attribute's default.
	 * 
	 * @param host The target host.
	 * @param user The user on the host.
	 * @param defaultValue Returned when the secure storage has no password.
	 * @return The password.
	 */
	public static String getPassword(String host, String user, String defaultValue) {
		try {
			return passwordNode(host, user).get("password", defaultValue);
		} catch (StorageException e) {
			e.printStackTrace();
			return defaultValue;
		}
	}

	/**
	 * Keeps the password of a user on a target host in the secure storage,
	 * encrypted, instead of in the launch configuration file.
	 * 
	 * @param host The target host.
	 * @param user The user on the host.
	 * @param password The password.
	 */
	public static void setPassword(String host, String user, String password) {
		ISecurePreferences node = passwordNode(host, user);
		try {
			if (!password.equals(node.get("password", null))) {
				node.put("password", password, true);
				node.flush();
			}
		} catch (StorageException | IOException e) {
			e.printStackTrace();
		}
	}

	private static ISecurePreferences passwordNode(String host, String user) {
		return SecurePreferencesFactory.getDefault().node(JamaicaPlugin.PLUGIN_ID)
			.node(EncodingUtils.encodeSlashes(user + "@" + host));
	}

	/**
	 * Replace all occurrences of
	 * <code>from</code> with <code>to</code> in <code>string</code>
	 * 
	 * @param string
	 * @param from
	 * @param to
	 * @return Returns a String with replaced variables
	 */
	public static String replaceSubstring(String string, String from, String to) {
		int curPos = 0;
		int nextPos = 0;
		StringBuffer sb = new StringBuffer();

		nextPos = string.indexOf(from, curPos);
		while (nextPos >= 0) {
			sb.append(string.substring(curPos, nextPos));
			sb.append(to);
			curPos = nextPos + from.length();
			nextPos = string.indexOf(from, curPos);
		}
		// Append the rest
		sb.append(string.substring(curPos));
		return sb.toString();

	}
}

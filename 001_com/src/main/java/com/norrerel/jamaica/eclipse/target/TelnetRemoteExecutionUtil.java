/*
 * Telnet remote execution type that starts the telnet client classes as a separate Java launch and
 * returns that process's exit value. The configuration's interactive flag decides between an
 * interactive session, given host, port, user, password and auto-login as arguments, and a one-off
 * remote run, given arguments generated from the configuration.
 */
package com.norrerel.jamaica.eclipse.target;

import com.norrerel.jamaica.eclipse.ui.RemoteExecutionType;
import com.norrerel.jamaica.eclipse.ui.TelnetComposite;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;

public class TelnetRemoteExecutionUtil implements IRemoteExecution {

	public static final String ID = "Telnet";

	/**
	 * Fully qualified class names, passed as the main type of the Java launch.
	 */
	public static final String TELNET_REMOTE_EXECUTION = "com.norrerel.jamaica.eclipse.target.TelnetRemoteExecution";
	public static final String TELNET_INTERACTIVE = "com.norrerel.jamaica.eclipse.target.TelnetInteractive";

	public static final String ATTR_VERBOSE = "remoteExecutionVerbose";

	/**
	 * Telnets a Jamaica application to the target host and executes it.
	 * 
	 * @return The exit value of the launched process.
	 */
	public int launch(ILaunchConfiguration configuration) {

		boolean interactive = false;
		String programName = "";
		try {
			interactive = configuration.getAttribute(TelnetComposite.ATTR_INTERACTIVE, false);
			programName = configuration.getAttribute("programName", "");
		} catch (CoreException e) {
			e.printStackTrace();
		}

		// Both paths block inside launchJavaApplication until the launched process ends.
		if (interactive)
			return TargetSiteAccess.launchJavaApplication("Interactive Telnet Session", TELNET_INTERACTIVE, getInteractiveArguments(configuration));
		else {
			String programArgs = RemoteExecutionType.generateArguments(configuration);
			return TargetSiteAccess.launchJavaApplication("Telnet Remote Execution " + "'" + programName + "'", TELNET_REMOTE_EXECUTION, programArgs);
		}
	}

	/**
	 * Builds a space-separated argument line in which every position is filled, such as "board 23
	 * <nil> <nil> false" for host "board" with no user or password.
	 */
	private String getInteractiveArguments(ILaunchConfiguration configuration) {
		String host = "<nil>";
		String port = "23";
		String username = "<nil>";
		String password = "<nil>";
		boolean autoLogin = false;
		try {
			host = configuration.getAttribute("remoteExecutionHost", "<nil>");
			port = configuration.getAttribute(TelnetComposite.ATTR_PORT, "23");
			username = configuration.getAttribute("remoteExecutionUername", "<nil>");
			// A password still stored in the configuration wins; otherwise the secure storage is
			// used, falling back to "<nil>".
			password = configuration.getAttribute("remoteExecutionPassword", TargetSiteAccess.getPassword(host, username, "<nil>"));
			autoLogin = configuration.getAttribute(TelnetComposite.ATTR_INTERACTIVE_AUTOLOGIN, false);
		} catch (CoreException e) {
			e.printStackTrace();
		}

		// Empty attributes are turned back into placeholders so the positions of later arguments
		// do not shift.
		if (host.length() < 1)
			host = "<nil>";

		if (port.length() < 1)
			port = "23";

		if (username.length() < 1)
			username = "<nil>";

		if (password.length() < 1)
			password = "<nil>";

		return host + " " + port + " " + username + " " + password + " " + (autoLogin ? "true" : "false");
	}

	public String getName() {
		return ID;
	}
}

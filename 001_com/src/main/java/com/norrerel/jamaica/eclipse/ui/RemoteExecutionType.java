/*
 * Base for remote execution types in the launch configuration UI: subclasses build their controls
 * and move values between them and an ILaunchConfiguration. The static generateArguments turns the
 * stored attributes into an argument string. That string is either a fixed Telnet parameter list
 * or the argument part of a user script command, with the % placeholders listed in VARIABLES_INFO
 * substituted.
 */
package com.norrerel.jamaica.eclipse.ui;

import com.norrerel.jamaica.eclipse.target.ScriptRemoteExecution;
import com.norrerel.jamaica.eclipse.target.TargetSiteAccess;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.swt.widgets.Composite;

public abstract class RemoteExecutionType {
	
	public static final String ATTR_TYPE="remoteExecutionType";
	public static final String ATTR_HOST="remoteExecutionHost";
	public static final String ATTR_USERNAME="remoteExecutionUername";
	public static final String ATTR_PASSWORD="remoteExecutionPassword";
	public static final String ATTR_ARGUMENTS="remoteExecutionArguments";
	public static final String VARIABLES_INFO = 
		" %h   Host\n" +			
		" %u   Username\n" +			
		" %p   Password\n" +			
		" %a   Arguments\n" +		
		" %f   Absolute path of application (on host)\n" +		
		" %d   Remote directory\n" +		
		" %b   Name of application (on target)\n";		
		
	
	/**
	 * Written in place of missing values so that no position in the space-separated Telnet line is
	 * empty.
	 */
	public static final String NILARG="<nil>";

	public abstract Composite createControl(Composite parent);
	
	public abstract String getTypeTitle();
	
	public abstract void performApply(ILaunchConfigurationWorkingCopy config);
	
	public abstract void setDefaults(ILaunchConfigurationWorkingCopy config);

	public abstract void initializeFrom(ILaunchConfiguration config);
	protected abstract void updateLaunchConfigurationDialog();

	protected abstract void setControlsEnabled(boolean enable);
	protected abstract void setControlsEnabled(boolean enable, boolean includingChoice);
	
	protected abstract void initControls();
	protected abstract void validate();
	
	public static String generateArguments(ILaunchConfiguration config) {
		
		String
		host="", port="", username="", password="", arguments=NILARG,
		directory="", progName="", loadCmd="",  pathBuiltApplication="", scriptCmd="";
		boolean deleteOnExit=false, verbose=false;
		String type="";
		
		
		// Get the command line options from launchConfig
		try {
			host= config.getAttribute(ATTR_HOST, NILARG);
			port= config.getAttribute(TelnetComposite.ATTR_PORT, "23");
			username= config.getAttribute(ATTR_USERNAME, NILARG);
			// The stored-password lookup uses the host read just before, which may already be
			// NILARG.
			password= config.getAttribute(ATTR_PASSWORD, TargetSiteAccess.getPassword(host, username, NILARG));
			arguments= config.getAttribute(ATTR_ARGUMENTS, "");
			directory= config.getAttribute("remoteDirectory", ".");
			progName= config.getAttribute("programName", NILARG);
			loadCmd= config.getAttribute(TelnetComposite.ATTR_LOAD_COMMAND, NILARG);
			pathBuiltApplication=config.getAttribute("pathBuiltApplication", "");
			scriptCmd=config.getAttribute("scriptRemoteExecutionCommand", "");
			deleteOnExit=config.getAttribute(TelnetComposite.ATTR_DELETE_ON_EXIT, false);
			verbose=config.getAttribute("remoteExecutionVerbose", false);
			type=config.getAttribute(RemoteExecutionType.ATTR_TYPE, "");
		} catch (CoreException e) {e.printStackTrace();}
		
		// Empty values become NILARG and an empty port becomes "23"; arguments is not normalized,
		// so %a can expand to nothing. If reading failed part way, later attributes keep their
		// initial values and type stays "", so neither branch below builds a command.
		if (host.length()<1) host=NILARG;
		if (port.length()<1) port="23";
		if (username.length()<1) username=NILARG;
		if (password.length()<1) password=NILARG;
		if (directory.length()<1) directory=NILARG;
		if (progName.length()<1) progName=NILARG;
		if (loadCmd.length()<1) loadCmd=NILARG;
		if (pathBuiltApplication.length()<1) pathBuiltApplication=NILARG;

		
		// compute argument string
		String cmdLine="";
		
		// Example: host "board", empty port, user "root", empty password, directory ".", program
		// "app", verbose off, delete on exit on and no load command give "board 23 root <nil> .
		// app false true <nil>".
		if (type.equals("Telnet")){
			cmdLine=host + " " 
			+ port + " " 
			+ username + " " 
			+ password + " " 
			+ directory + " " 
			+ progName + " " 
			+ verbose + " " 
			+ deleteOnExit + " "
			+ loadCmd;
		} else if (type.equals(ScriptRemoteExecution.ID) ) {
			// Keeps everything from the first space on, leading space included, so "run.sh %h %b"
			// becomes " %h %b". A command with no space, or one starting with a space, yields no
			// arguments.
			if ( scriptCmd.indexOf(' ') > 0 )
				cmdLine=scriptCmd.substring(scriptCmd.indexOf(' '));
		}

		// Substitution runs after the per-type line is built, so it applies to the script
		// arguments; in the Telnet line placeholders appear only if the stored values contain
		// them.
		cmdLine=TargetSiteAccess.replaceSubstring(cmdLine, "%h", host);
		cmdLine=TargetSiteAccess.replaceSubstring(cmdLine, "%u", username);
		cmdLine=TargetSiteAccess.replaceSubstring(cmdLine, "%p", password);
		cmdLine=TargetSiteAccess.replaceSubstring(cmdLine, "%a", arguments);
		cmdLine=TargetSiteAccess.replaceSubstring(cmdLine, "%f", pathBuiltApplication);
		cmdLine=TargetSiteAccess.replaceSubstring(cmdLine, "%d", directory);
		cmdLine=TargetSiteAccess.replaceSubstring(cmdLine, "%b", progName);

		return cmdLine;
	}

	
	
}

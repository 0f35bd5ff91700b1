/*
 * Runs a user-supplied remote-execution script. launch reads the scriptRemoteExecutionCommand
 * attribute and cuts it at the first space to get the script path. If that file exists, it runs
 * through TargetSiteAccess.launchUserScript with arguments from
 * RemoteExecutionType.generateArguments. Otherwise an error dialog is shown and -1 is returned.
 */
package com.norrerel.jamaica.eclipse.target;

import com.norrerel.jamaica.eclipse.JamaicaPlugin;
import com.norrerel.jamaica.eclipse.ui.RemoteExecutionType;

import java.io.File;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class ScriptRemoteExecution implements IRemoteExecution {
	/**
	 * The same "Command" name as ScriptDownload, but used for the remote-execution type.
	 */
	public static String ID = "Command"; //$NON-NLS-1$

	public ScriptRemoteExecution() {
		super();
	}

	public int launch(ILaunchConfiguration configuration) {
		String remoteExecutionCommand = null;
		// Stays -1 unless the script is started.
		int exitVal = -1;
		
		try {
			remoteExecutionCommand = configuration.getAttribute("scriptRemoteExecutionCommand", (String)null); //$NON-NLS-1$
			
			if(remoteExecutionCommand != null && remoteExecutionCommand.indexOf(' ') > 0) {
				// Only the script path is kept: "/opt/run.sh arg" becomes "/opt/run.sh". A leading
				// space leaves the text whole, because the check is indexOf > 0.
				remoteExecutionCommand = remoteExecutionCommand.substring(0, remoteExecutionCommand.indexOf(' '));
			}
		} catch (CoreException e) {
			e.printStackTrace();
		}
		
		// A null, empty or missing path, including the null left behind by a CoreException, goes
		// to the error dialog.
		if(remoteExecutionCommand != null && !remoteExecutionCommand.equals("") && (new File(remoteExecutionCommand)).exists()) { //$NON-NLS-1$
			exitVal = 
				TargetSiteAccess.launchUserScript("JamaicaVM Target Site: User Script Remote Execution", //$NON-NLS-1$ 
												  remoteExecutionCommand, 
												  RemoteExecutionType.generateArguments(configuration));
		}
		else {
			// The message ends with the path that was checked, which can be "null".
			showErrorDialog(JamaicaPlugin.getResourceString("ErrorMessage_UserScriptDoesNotExist") + remoteExecutionCommand); //$NON-NLS-1$
		}
		
		return exitVal;
	}

	public String getName() {
		return ID;
	}

	/**
	 * The dialog is posted to the UI thread through asyncExec. Its parent Shell is disposed in
	 * finally.
	 */
	public void showErrorDialog(final String errorMessage) {
		Display.getDefault().asyncExec(new Runnable() {
			public void run() {
				Shell shell = new Shell();
				try {
					MessageDialog.openError(shell, "JamaicaVM Builder", errorMessage); //$NON-NLS-1$
				} finally {
					shell.dispose();
				}
			}			
		});
	}
}

/*
 * Runs a user-supplied download script. launch reads the scriptDownloadCommand attribute and keeps
 * only the text before the first space as the script path. If that file exists, it runs through
 * TargetSiteAccess.launchUserScript with arguments from DownloadType.generateArguments and launch
 * returns the script's result. Otherwise an error dialog is shown and -1 is returned.
 */
package com.norrerel.jamaica.eclipse.target;

import com.norrerel.jamaica.eclipse.JamaicaPlugin;
import com.norrerel.jamaica.eclipse.ui.DownloadType;

import java.io.File;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class ScriptDownload implements IDownload {
	public static String ID = "Command"; //$NON-NLS-1$

	public ScriptDownload() {
		super();
	}

	public int launch(ILaunchConfiguration configuration) {
		String downloadCommand = null;
		
		try {
			downloadCommand = configuration.getAttribute("scriptDownloadCommand", (String)null); //$NON-NLS-1$
			// strip arguments following the script path
			if(downloadCommand != null && downloadCommand.indexOf(' ') > 0) {
				// For example, "/opt/dl.sh -v" becomes "/opt/dl.sh". Because the check is indexOf
				// > 0, a command that starts with a space is left whole.
				downloadCommand = downloadCommand.substring(0, downloadCommand.indexOf(' '));
			}
		} catch (CoreException e) {
			e.printStackTrace();
		}
		
		// A CoreException leaves the command null, which leads to the error branch, where "null"
		// is appended to the message.
		if(downloadCommand != null && !downloadCommand.equals("") && (new File(downloadCommand)).exists()) { //$NON-NLS-1$
			// setup program arguments
			String programArguments = DownloadType.generateArguments(configuration);

			return TargetSiteAccess.launchUserScript("JamaicaVM Target Site: User Script Download", downloadCommand, programArguments); //$NON-NLS-1$
		}
		else {
			showErrorDialog(JamaicaPlugin.getResourceString("ErrorMessage_UserScriptDoesNotExist") + downloadCommand); //$NON-NLS-1$
		}
		
		return -1;
	}

	public String getName() {
		return ID;
	}

	/**
	 * asyncExec shows the dialog on the UI thread without blocking launch. The temporary Shell is
	 * disposed in finally.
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

/*
 * Runs a user-written expect script for remote execution. The flow matches ExpectDownload:
 * commands come from the launch configuration with <br> turned into newlines, placeholders are
 * filled from the remoteExecution* attributes plus %a for the program arguments, and the script is
 * written to .expect.tmp in the user home through ExpectDownload.openOwnerOnly. The script is
 * handed with the preferred expect binary to TargetSiteAccess.launchUserScript and deleted
 * afterwards. The return value is 1 when no commands are configured, -1 on failure, and otherwise
 * launchUserScript's result.
 */
package com.norrerel.jamaica.eclipse.target;

import com.norrerel.jamaica.eclipse.JamaicaPlugin;
import com.norrerel.jamaica.eclipse.ui.ExpectRemoteExecutionComposite;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class ExpectRemoteExecution implements IRemoteExecution {
	/**
	 * Name returned by getName.
	 */
	public static String ID = "Expect"; //$NON-NLS-1$
	
	public ExpectRemoteExecution() {
		super();
	}
	
	public String getName() {
		return ID;
	}

	public int launch(ILaunchConfiguration configuration) {
		// read expect binary from preferences
		String expectBinary = 
			JamaicaPlugin.getDefault().getPreferenceStore().
				getString("ExpectBinary"); //$NON-NLS-1$
		
		// the commands to be passed to expect
		String expectCommands = null;
		// Doubles as the error result: the early returns below pass it back while it is still -1.
		int exitVal = -1;
		
		try {
			expectCommands = configuration.getAttribute(ExpectRemoteExecutionComposite.ATTR_EXPECT_COMMANDS, (String)null);

			// A missing commands attribute returns 1, not -1.
			if(expectCommands == null) {
				return 1;			
			}
			
			// replace <br> by \n
			expectCommands = TargetSiteAccess.replaceSubstring(expectCommands, "<br>", "\n"); //$NON-NLS-1$ //$NON-NLS-2$
		} catch (CoreException e) {
			e.printStackTrace();
			// exitVal is still -1 here.
			return exitVal;
		}
				
		// create tmp script file and return its path
		String pathTmpScript = createTmpScript(expectCommands, configuration);
		// createTmpScript has already deleted any partial file when it returns null.
		if(pathTmpScript == null) {
			return exitVal;
		}
		
		// Empty commands and a missing expect binary both end in the not-found dialog. In either
		// case the script file is still deleted below.
		if(!expectCommands.equals("") && expectCommands != null && (new File(expectBinary).isFile())) { //$NON-NLS-1$
			exitVal = 
				TargetSiteAccess.launchUserScript("JamaciaVM Target Site: Expect", //$NON-NLS-1$ 
												  expectBinary, 
												  "\"" + pathTmpScript + "\""); //$NON-NLS-1$ //$NON-NLS-2$
		}
		else {
			showErrorDialog(JamaicaPlugin.getResourceString("ErrorMessage_ExpectNotFound") + expectBinary); //$NON-NLS-1$
			exitVal = -1;
		}
		
		// delete tmp script file
		File tmpScript = new File(pathTmpScript);
		// The script contains the password in plain text, so it is deleted whether or not expect
		// ran.
		tmpScript.delete();
		
		return exitVal;
	}

	/**
	 * Returns the path of the written script, or null if writing failed.
	 */
	private String createTmpScript(String expectCommands, ILaunchConfiguration configuration) {
		String host = ""; //$NON-NLS-1$
		String user = ""; //$NON-NLS-1$
		String password = ""; //$NON-NLS-1$
		String arguments = ""; //$NON-NLS-1$
		String remoteDirectory = ""; //$NON-NLS-1$
		String programName = ""; //$NON-NLS-1$
		String pathBuiltApplication = ""; //$NON-NLS-1$
		
		// A CoreException keeps the values already read and leaves the rest at their defaults, so
		// their placeholders become empty text.
		try {
			host = configuration.getAttribute("remoteExecutionHost", ""); //$NON-NLS-1$ //$NON-NLS-2$
			user = configuration.getAttribute("remoteExecutionUername", ""); //$NON-NLS-1$ //$NON-NLS-2$
			// The default comes from TargetSiteAccess.getPassword, which is called even when the
			// attribute is present.
			password = configuration.getAttribute("remoteExecutionPassword", TargetSiteAccess.getPassword(host, user, "")); //$NON-NLS-1$ //$NON-NLS-2$
			arguments = configuration.getAttribute("remoteExecutionArguments", ""); //$NON-NLS-1$ //$NON-NLS-2$
			// The remote directory defaults to "." while the other attributes default to empty
			// text.
			remoteDirectory = configuration.getAttribute("remoteDirectory", "."); //$NON-NLS-1$ //$NON-NLS-2$
			programName = configuration.getAttribute("programName", ""); //$NON-NLS-1$ //$NON-NLS-2$
			pathBuiltApplication = configuration.getAttribute("pathBuiltApplication", ""); //$NON-NLS-1$ //$NON-NLS-2$
		} catch (CoreException e) {
			e.printStackTrace();
		}
		
		// The chain runs h, u, p, a, f, d, b, each step working on the previous result. As a
		// result, arguments such as "%d/log" come out with the remote directory substituted,
		// because %d is replaced after %a.
		String expectScript = 
			TargetSiteAccess.replaceSubstring(
					TargetSiteAccess.replaceSubstring(
							TargetSiteAccess.replaceSubstring(
									TargetSiteAccess.replaceSubstring(
											TargetSiteAccess.replaceSubstring(
													TargetSiteAccess.replaceSubstring(
															TargetSiteAccess.replaceSubstring(expectCommands, 
																							  "%h", host), //$NON-NLS-1$
											 								  "%u", user), //$NON-NLS-1$
									 								  "%p", password), //$NON-NLS-1$
									  						  "%a", arguments), //$NON-NLS-1$
							  					  "%f", pathBuiltApplication), //$NON-NLS-1$
							  					  "%d", remoteDirectory), //$NON-NLS-1$
							  					  "%b", programName); //$NON-NLS-1$

		String pathTmpScript;
		// use user home as directory for tmp script
		String userHome = System.getProperty("user.home"); //$NON-NLS-1$
		// Joins home and file name with exactly one separator.
		if(userHome.endsWith(File.separator)) {
			pathTmpScript = 
				userHome + ".expect.tmp"; //$NON-NLS-1$
		}
		else {
			pathTmpScript = 
				userHome + File.separator + ".expect.tmp"; //$NON-NLS-1$
		}
		
        BufferedWriter out = null;
        try {
            // Reuses the owner-only file creation from ExpectDownload.
            out = ExpectDownload.openOwnerOnly(pathTmpScript);
            out.write(expectScript);
            out.close();
            // Setting out to null after close tells the catch block there is no open writer left
            // to close.
            out = null;
        } catch (IOException e) {
        	e.printStackTrace();
        	if(out != null) {
        		try {
        			out.close();
        		} catch (IOException e2) {
        			e2.printStackTrace();
        		}
        	}
        	// Removes any partial script so no credentials are left on disk. The null return
        	// aborts launch.
        	new File(pathTmpScript).delete();
        	return null;
        }   				
		
		return pathTmpScript;
	}

	/**
	 * Posts the error dialog to the UI thread through asyncExec. Its temporary parent Shell is
	 * disposed in finally.
	 */
	public void showErrorDialog(final String errorMessage) {
		Display.getDefault().asyncExec(new Runnable() {
			public void run() {
				Shell shell = new Shell();
				try {
					MessageDialog.openError(shell, "JamaicaVM Target Site", errorMessage); //$NON-NLS-1$
				} finally {
					shell.dispose();
				}
			}			
		});
	}
}

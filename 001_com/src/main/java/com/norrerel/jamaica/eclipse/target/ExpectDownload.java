/*
 * Runs a user-written expect script for the download step. launch reads the expect binary path
 * from the plugin preferences and the command text from the launch configuration, and turns each
 * <br> marker into a newline. createTmpScript then fills the %h, %u, %p, %f, %d and %b
 * placeholders from the configuration and writes the script to .expect.tmp in the user home
 * through openOwnerOnly. The quoted script path goes with the binary to
 * TargetSiteAccess.launchUserScript, and the file is deleted afterwards. ExpectRemoteExecution
 * calls openOwnerOnly and writes to the same file name.
 */
package com.norrerel.jamaica.eclipse.target;

import com.norrerel.jamaica.eclipse.JamaicaPlugin;
import com.norrerel.jamaica.eclipse.ui.ExpectDownloadComposite;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class ExpectDownload implements IRemoteExecution {
	/**
	 * Name returned by getName.
	 */
	public static String ID = "ExpectDownload"; //$NON-NLS-1$
	
	public ExpectDownload() {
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
		
		// the lines to be passed to expect
		String expectCommands = null;

		// Stays -1 unless expect is actually started, so every failure path below reports -1.
		int exitVal = -1;
		
		try {
			expectCommands = configuration.getAttribute(ExpectDownloadComposite.ATTR_EXPECT_COMMANDS, (String)null);
			
			// A configuration with no commands attribute returns 1, which differs from the -1 used
			// for errors.
			if(expectCommands == null) {
				return 1;			
			}
			
			// replace <br> by \n
			expectCommands = TargetSiteAccess.replaceSubstring(expectCommands, "<br>", "\n"); //$NON-NLS-1$ //$NON-NLS-2$
		} catch (CoreException e) {
			e.printStackTrace();
			return -1;
		}
				
		// create tmp script file and return its path
		String pathTmpScript = createTmpScript(expectCommands, configuration);
		// A null path means the script could not be written and createTmpScript has already
		// removed any partial file, so there is nothing to delete here.
		if(pathTmpScript == null) {
			return -1;
		}
		
		// The script file already exists at this point, so both branches fall through to the
		// deletion below. Empty commands and a missing binary both lead to the same not-found
		// message.
		if(expectCommands != null && !expectCommands.equals("") && (new File(expectBinary).isFile())) { //$NON-NLS-1$
			exitVal = 
				TargetSiteAccess.launchUserScript("JamaciaVM Target Site: Expect", //$NON-NLS-1$ 
												  expectBinary, 
												  "\"" + pathTmpScript + "\""); //$NON-NLS-1$ //$NON-NLS-2$
		}
		else {
			// The dialog is posted asynchronously, so launch returns -1 without waiting for the
			// user.
			showErrorDialog(JamaicaPlugin.getResourceString("ErrorMessage_ExpectNotFound") + expectBinary); //$NON-NLS-1$
			exitVal = -1;
		}
		
		// delete tmp script file
		File tmpScript = new File(pathTmpScript);
		// Deleting on both branches keeps the file holding the substituted password from outliving
		// the launch. The boolean result of delete is ignored.
		tmpScript.delete();
		
		return exitVal;
	}

	/**
	 * Creates the file anew, readable and writable by its owner only, as the script holds the
	 * password, and opens a writer on it.
	 */
	static BufferedWriter openOwnerOnly(String path) throws IOException {
		File scriptFile = new File(path);
		// Removing any earlier file lets createNewFile build a fresh one that picks up the
		// permissions below. If the old file cannot be removed, createNewFile returns false and
		// the path is thrown as an IOException.
		scriptFile.delete();
		if(!scriptFile.createNewFile()) {
			throw new IOException(path);
		}
		// Access is first cleared for everyone and then granted to the owner alone. The results of
		// these calls are not checked.
		scriptFile.setReadable(false, false);
		scriptFile.setReadable(true, true);
		scriptFile.setWritable(false, false);
		scriptFile.setWritable(true, true);
		// The file already exists, so FileWriter reuses it and the owner-only permissions set
		// above stay in place.
		return new BufferedWriter(new FileWriter(scriptFile));
	}

	/**
	 * Returns the path of the written script, or null if writing failed.
	 */
	private String createTmpScript(String expectCommands, ILaunchConfiguration configuration) {
		String host = ""; //$NON-NLS-1$
		String user = ""; //$NON-NLS-1$
		String password = ""; //$NON-NLS-1$
		String remoteDirectory = ""; //$NON-NLS-1$
		String programName = ""; //$NON-NLS-1$
		String pathBuiltApplication = ""; //$NON-NLS-1$
		
		// If reading fails part-way, the values read so far are kept and the rest stay at their
		// initial defaults, so their placeholders become empty text.
		try {
			host = configuration.getAttribute("downloadHost", ""); //$NON-NLS-1$ //$NON-NLS-2$
			user = configuration.getAttribute("downloadUsername", ""); //$NON-NLS-1$ //$NON-NLS-2$
			// The stored password is looked up with TargetSiteAccess.getPassword before the
			// attribute is read, so that lookup runs even when the attribute is set.
			password = configuration.getAttribute("downloadPassword", TargetSiteAccess.getPassword(host, user, "")); //$NON-NLS-1$ //$NON-NLS-2$
			remoteDirectory = configuration.getAttribute("remoteDirectory", "."); //$NON-NLS-1$ //$NON-NLS-2$
			programName = configuration.getAttribute("programName", ""); //$NON-NLS-1$ //$NON-NLS-2$
			pathBuiltApplication = configuration.getAttribute("pathBuiltApplication", ""); //$NON-NLS-1$ //$NON-NLS-2$
		} catch (CoreException e) {
			e.printStackTrace();
		}
		
		// Each replacement runs on the output of the previous one, so text inserted for an earlier
		// placeholder is scanned again by the later ones. For example, a password "a%db" with
		// remote directory "/tmp" can come out as "a/tmpb".
		String expectScript = 
			TargetSiteAccess.replaceSubstring(
					TargetSiteAccess.replaceSubstring(
							TargetSiteAccess.replaceSubstring(
									TargetSiteAccess.replaceSubstring(
											TargetSiteAccess.replaceSubstring(
													TargetSiteAccess.replaceSubstring(expectCommands, 
																					  "%h", host), //$NON-NLS-1$
											  						  "%u", user), //$NON-NLS-1$
									  						  "%p", password), //$NON-NLS-1$
							  						  "%f", pathBuiltApplication), //$NON-NLS-1$
							  						  "%d", remoteDirectory), //$NON-NLS-1$
							  						  "%b", programName); //$NON-NLS-1$

		String pathTmpScript;
		// use user home as directory for tmp script
		String userHome = System.getProperty("user.home"); //$NON-NLS-1$
		// Avoids a doubled separator: both "/home/x/" and "/home/x" lead to "/home/x/.expect.tmp".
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
            out = openOwnerOnly(pathTmpScript);
            out.write(expectScript);
            out.close();
            // Clearing out after a successful close keeps the catch block from closing the writer
            // a second time. out is still set there only if write or close failed.
            out = null;
        } catch (IOException e) {
        	e.printStackTrace();
        	if(out != null) {
        		try {
        			out.close();
        		} catch (IOException ignored) {
        		}
        	}
        	// Removes any partial script, and the null return makes launch abort.
        	new File(pathTmpScript).delete();
        	return null;
        }   				
		
		return pathTmpScript;
	}

	/**
	 * asyncExec runs the dialog on the SWT UI thread. A temporary Shell serves as its parent and
	 * is disposed even if openError throws.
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

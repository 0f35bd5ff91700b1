/*
 * Starts the FTP upload as a separate Java application. launch reads programName only for the
 * launch title, builds the argument string with DownloadType.generateArguments, and passes it with
 * FTPDownload's class name to TargetSiteAccess.launchJavaApplication, whose result it returns.
 */
package com.norrerel.jamaica.eclipse.target;

import com.norrerel.jamaica.eclipse.ui.DownloadType;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;

public class FTPDownloadUtil implements IDownload {
	public static final String ID = "FTP"; //$NON-NLS-1$
	
	// Java application performing the FTP download
	public static final String FTP_DOWNLOAD = "com.norrerel.jamaica.eclipse.target.FTPDownload"; //$NON-NLS-1$

	public FTPDownloadUtil() {
		super();
	}

	public int launch(ILaunchConfiguration configuration) {
		String programName = ""; //$NON-NLS-1$
		
		// On a CoreException, programName stays empty and the launch still proceeds, with the
		// title "FTP Download ''".
		try {
			programName = configuration.getAttribute("programName", ""); //$NON-NLS-1$ //$NON-NLS-2$
		} catch (CoreException e) {
			e.printStackTrace();
		}
		
		// FTPDownload.main reads its values by position, so this string has to supply host, port,
		// user, password, remote directory, program name and local path in that order.
		String programArguments = DownloadType.generateArguments(configuration);
		
		// launch FTP download
		return 
			TargetSiteAccess.launchJavaApplication(
					"FTP Download '" + programName + "'", //$NON-NLS-1$ //$NON-NLS-2$
					FTP_DOWNLOAD, 
					programArguments);
	}

	public String getName() {
		return ID;
	}
}

package com.norrerel.jamaica.eclipse.target;

import org.eclipse.debug.core.ILaunchConfiguration;

/**
 * One implementation per download kind. getName returns that kind's ID, such as "FTP" or
 * "Command".
 */
public interface IDownload {
	/**
	 * Returns the download name
	 * @return The name of the download as a String
	 */
	public String getName();

	/**
	 * Launches the download as specified in the launch configuration
	 * @param configuration The launch configuration that determines how to execute the download
	 */
	public int launch(ILaunchConfiguration configuration);
}

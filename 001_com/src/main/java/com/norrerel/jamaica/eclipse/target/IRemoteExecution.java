package com.norrerel.jamaica.eclipse.target;

import org.eclipse.debug.core.ILaunchConfiguration;

/**
 * Implemented by the Expect and Command variants. launch returns an int, -1 on local setup errors
 * in these implementations.
 */
public interface IRemoteExecution {
	/**
	 * Returns the remote execution name
	 * @return The name of the remote execution as a String
	 */
	public String getName();
	
	/**
	 * Launches the remote execution as specified in the launch configuration
	 * @param configuration The launch configuration that determines how to execute the remote execution
	 */
	public int launch(ILaunchConfiguration configuration);
}

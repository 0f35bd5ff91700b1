package com.norrerel.jamaica.eclipse.launching;

import com.norrerel.jamaica.eclipse.JamaicaRelease;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.internal.ui.DebugUIPlugin;
import org.eclipse.core.externaltools.internal.launchConfigurations.ProgramLaunchDelegate;

/**
 * Runs the Builder as an external program. The location, arguments and working directory are
 * filled into a working copy, saved, and then handed to the program launch delegate.
 */
public class BuilderLaunchConfigurationDelegate extends ProgramLaunchDelegate {
	
	public void launch(ILaunchConfiguration configuration, String mode, ILaunch launch
			, IProgressMonitor monitor)
	throws CoreException
	{
		// save dirty editors and build before launching
		DebugUIPlugin.saveAndBuild();
		
		// The stored configuration stays unchanged until the save below.
		ILaunchConfigurationWorkingCopy wc = configuration.getWorkingCopy();

		// set builder path to the executable found below JAMAICA_HOME
		wc.setAttribute(
				"org.eclipse.ui.externaltools.ATTR_LOCATION",
				BuilderLaunchUtils.findBuilderExecutable(JamaicaRelease.getJamaicaHome()) );
	
		// create temporary configuration file and use it
		IPath tmpBuilderConfig = BuilderLaunchUtils.createTemporaryBuilderConfFile(configuration);
		wc.setAttribute("org.eclipse.ui.externaltools.ATTR_TOOL_ARGUMENTS",
				BuilderLaunchUtils.getBuilderArguments(tmpBuilderConfig));
		wc.setAttribute("@configurationFile", tmpBuilderConfig.toOSString());

		// set working directory to be the project's base path
		wc.setAttribute("org.eclipse.ui.externaltools.ATTR_WORKING_DIRECTORY",
				BuilderLaunchUtils.getProjectPath(configuration).toOSString());
		
		// makes sure that the wc is handled as a configuration parameter
		configuration = wc.doSave();
		
		// The saved configuration is passed on, so the external tool attributes set above are what
		// the program launch uses.
		super.launch(configuration, mode, launch, monitor);

		// BuildRunner waits for the builder in the background, then records where the built
		// application is.
		if (launch.getProcesses().length > 0)
			new Thread(new BuildRunner(launch.getProcesses()[0], monitor, configuration)).start();
	}
}

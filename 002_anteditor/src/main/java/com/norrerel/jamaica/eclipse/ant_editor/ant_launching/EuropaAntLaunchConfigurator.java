/*
 * Implements the AntLaunchConfigurator accessors for Ant launch configurations. Each setting is
 * read and written as a launch attribute whose key is fetched by class and field name, from
 * internal Ant UI and external tools constants, when the object is built. Getters take a saved
 * configuration and setters take a working copy, so nothing persists until the caller saves that
 * copy, as runAntTarget does with doSave. setSeparateJRE leaves the copy unchanged here.
 */
package com.norrerel.jamaica.eclipse.ant_editor.ant_launching;

import com.norrerel.jamaica.eclipse.ant_editor.AntEditorPlugin;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationType;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;

class EuropaAntLaunchConfigurator extends AntLaunchConfigurator {
	/**
	 * Resolves the type id and six attribute keys once, so every accessor below uses the cached
	 * string instead of looking it up again.
	 */
	public EuropaAntLaunchConfigurator() {
		// Ant launch configuration stuff
		idAntLaunchConfigurationType = (String) getFieldValue(
				"org.eclipse.ant.internal.ui.launchConfigurations.IAntLaunchConfigurationConstants", //$NON-NLS-1$
				"ID_ANT_LAUNCH_CONFIGURATION_TYPE"); //$NON-NLS-1$
		
		attrLocation = (String) getFieldValue(
				"org.eclipse.ui.externaltools.internal.model.IExternalToolConstants", //$NON-NLS-1$
				"ATTR_LOCATION"); //$NON-NLS-1$
		attrWorkingDirectory = (String) getFieldValue(
				"org.eclipse.ui.externaltools.internal.model.IExternalToolConstants", //$NON-NLS-1$
				"ATTR_WORKING_DIRECTORY"); //$NON-NLS-1$
		// The VM-install flag key comes from the internal Ant UI constants, while the target and
		// property keys come from the internal launch-configuration constants.
		attrDefaultVMInstall = (String) getFieldValue(
				"org.eclipse.ant.internal.ui.IAntUIConstants", //$NON-NLS-1$
				"ATTR_DEFAULT_VM_INSTALL"); //$NON-NLS-1$
		attrAntTargets = (String) getFieldValue(
				"org.eclipse.ant.internal.ui.launchConfigurations.IAntLaunchConfigurationConstants", //$NON-NLS-1$
				"ATTR_ANT_TARGETS"); //$NON-NLS-1$
		attrAntProperties = (String) getFieldValue(
				"org.eclipse.ant.internal.ui.launchConfigurations.IAntLaunchConfigurationConstants", //$NON-NLS-1$
				"ATTR_ANT_PROPERTIES"); //$NON-NLS-1$
		attrBuildScope = (String) getFieldValue(
				"org.eclipse.ui.externaltools.internal.model.IExternalToolConstants", //$NON-NLS-1$
				"ATTR_BUILD_SCOPE"); //$NON-NLS-1$
	}

	@Override
	public ILaunchConfiguration[] getAntLaunchConfigurations()
			throws CoreException {
		// Lists every stored configuration of the Ant type; runAntTarget then filters these by
		// location, target list and editor stamp.
		ILaunchManager manager = DebugPlugin.getDefault().getLaunchManager();
        ILaunchConfigurationType type = manager
				.getLaunchConfigurationType(idAntLaunchConfigurationType);
		return manager.getLaunchConfigurations(type);
	}

	@Override
	public Map<String, String> getAntProperties(ILaunchConfiguration launch)
			throws CoreException {
		// Returns null, not an empty map, when no properties were stored.
		return launch.getAttribute(attrAntProperties,
				(Map<String, String>) null);
	}

	@Override
	public List<String> getAntTargets(ILaunchConfiguration launch)
			throws CoreException {
		// A stored value of "build,deploy" splits into [build, deploy], and a single "build" gives
		// [build], which is the one-element list runAntTarget compares against.
		String targets = launch.getAttribute(attrAntTargets,
				(String) null);
		
		if (targets != null) {
			return Arrays.asList(targets.split(",")); //$NON-NLS-1$
		}
		
		// A missing attribute yields an empty list rather than null, so callers can compare or
		// iterate it without a null check.
		return Arrays.asList(new String[0]);
	}

	@Override
	public String getLocation(ILaunchConfiguration launch)
			throws CoreException {
		String result = null;
		
		// A null configuration gives null instead of throwing, as does one with no location set;
		// runAntTarget tests for null before calling equals.
		if (launch != null) {
			result = launch.getAttribute(attrLocation,
					(String) null);
		}

		return result;
	}

	@Override
	public String getWorkingDirectory(ILaunchConfiguration launch)
			throws CoreException {
		return launch.getAttribute(attrWorkingDirectory,
				(String) null);
	}

	@Override
	public ILaunchConfigurationWorkingCopy newAntLaunchConfiguration(String name)
			throws CoreException {
		ILaunchManager manager = DebugPlugin.getDefault().getLaunchManager();
        ILaunchConfigurationType type = manager
				.getLaunchConfigurationType(idAntLaunchConfigurationType);
		// A null container keeps the new configuration local to the workspace metadata.
		return type.newInstance(null, name);
	}

	@Override
	public void setAntProperties(ILaunchConfigurationWorkingCopy launch,
			Map<String, String> properties) {
		launch.setAttribute(attrAntProperties, properties);
	}

	@Override
	public void setAntTargets(ILaunchConfigurationWorkingCopy launch,
			List<String> targets) {
		// Passes the targets to AntEditorPlugin.join with a comma separator, the same character
		// getAntTargets splits on.
		launch.setAttribute(attrAntTargets, AntEditorPlugin.join(targets
				.toArray(), Arrays.asList(new String[] { "," }))); //$NON-NLS-1$
	}

	@Override
	public void setLocation(ILaunchConfigurationWorkingCopy launch,
			String location) {
		launch.setAttribute(attrLocation, location);
	}

	@Override
	public void setWorkingDirectory(ILaunchConfigurationWorkingCopy launch,
			String workDir) {
		launch.setAttribute(attrWorkingDirectory, workDir);
	}
	
	@Override
	public boolean getDefaultVMInstall(ILaunchConfiguration launch)
			throws CoreException {
		return launch.getAttribute(attrDefaultVMInstall, false);
	}

	@Override
	public void setDefaultVMInstall(
			ILaunchConfigurationWorkingCopy launch, boolean useDefaultVMInstall) {
        launch.setAttribute(attrDefaultVMInstall, useDefaultVMInstall);
	}

	@Override
	public String getBuildScope(ILaunchConfiguration launch)
			throws CoreException {
		return launch.getAttribute(attrBuildScope,
				(String) null);
	}

	@Override
	public void setBuildScope(ILaunchConfigurationWorkingCopy launch,
			String scope) {
        launch.setAttribute(attrBuildScope, scope);		
	}

	/**
	 * On this configurator a launch target keeps only the default VM install flag that
	 * runAntTarget sets just before this call.
	 */
	@Override
	public void setSeparateJRE(ILaunchConfigurationWorkingCopy launch) {
		// do nothing for the moment
	}
}

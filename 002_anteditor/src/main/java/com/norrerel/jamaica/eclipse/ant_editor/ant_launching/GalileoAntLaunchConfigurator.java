/*
 * Implements the same Ant launch accessors as its sibling, but takes the Ant type id and most
 * attribute keys from the public Ant UI launching constants. It also resolves three Java and debug
 * launch keys, which only setSeparateJRE uses. That method sets a remote Ant process factory and
 * picks the internal Ant runner class by the running Eclipse version. It also points the JRE
 * container at the workspace default VM. runAntTarget calls it only for launch targets, after
 * enabling the default VM install flag.
 */
package com.norrerel.jamaica.eclipse.ant_editor.ant_launching;

import com.norrerel.jamaica.eclipse.ant_editor.AntEditorPlugin;
import com.norrerel.jamaica.eclipse.launcher.LauncherPlugin;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationType;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.jdt.launching.IVMInstall;
import org.eclipse.jdt.launching.JavaRuntime;
import org.osgi.framework.Version;

class GalileoAntLaunchConfigurator extends AntLaunchConfigurator {

	/**
	 * Resolves the type id and nine attribute keys once; attrMainType, attrJreContainer and
	 * attrProcessFactoryId are read only by setSeparateJRE.
	 */
	public GalileoAntLaunchConfigurator() { 
		// Ant launch configuration stuff
		idAntLaunchConfigurationType = (String) getFieldValue(
				"org.eclipse.ant.ui.launching.IAntLaunchConfigurationConstants", //$NON-NLS-1$
				"ID_ANT_LAUNCH_CONFIGURATION_TYPE"); //$NON-NLS-1$
		
		attrLocation = (String) getFieldValue(
				"org.eclipse.ui.externaltools.internal.model.IExternalToolConstants", //$NON-NLS-1$
				"ATTR_LOCATION"); //$NON-NLS-1$
		attrWorkingDirectory = (String) getFieldValue(
				"org.eclipse.ui.externaltools.internal.model.IExternalToolConstants", //$NON-NLS-1$
				"ATTR_WORKING_DIRECTORY"); //$NON-NLS-1$
		attrDefaultVMInstall = (String) getFieldValue(
				"org.eclipse.ant.ui.launching.IAntLaunchConfigurationConstants", //$NON-NLS-1$
				"ATTR_DEFAULT_VM_INSTALL"); //$NON-NLS-1$
		attrAntTargets = (String) getFieldValue(
				"org.eclipse.ant.ui.launching.IAntLaunchConfigurationConstants", //$NON-NLS-1$
				"ATTR_ANT_TARGETS"); //$NON-NLS-1$
		attrAntProperties = (String) getFieldValue(
				"org.eclipse.ant.ui.launching.IAntLaunchConfigurationConstants", //$NON-NLS-1$
				"ATTR_ANT_PROPERTIES"); //$NON-NLS-1$
		attrBuildScope = (String) getFieldValue(
				"org.eclipse.ui.externaltools.internal.model.IExternalToolConstants", //$NON-NLS-1$
				"ATTR_BUILD_SCOPE"); //$NON-NLS-1$
		
		// Java launch configuration stuff
		attrMainType = (String) getFieldValue(
				"org.eclipse.jdt.launching.IJavaLaunchConfigurationConstants", //$NON-NLS-1$
				"ATTR_MAIN_TYPE_NAME"); //$NON-NLS-1$
		attrJreContainer = (String) getFieldValue(
				"org.eclipse.jdt.launching.IJavaLaunchConfigurationConstants", //$NON-NLS-1$
				"ATTR_JRE_CONTAINER_PATH"); //$NON-NLS-1$

		// The process factory key is read from DebugPlugin rather than from an Ant or Java
		// launching class.
		attrProcessFactoryId = (String) getFieldValue(
				"org.eclipse.debug.core.DebugPlugin", //$NON-NLS-1$
		        "ATTR_PROCESS_FACTORY_ID"); //$NON-NLS-1$
	}

	@Override
	public ILaunchConfiguration[] getAntLaunchConfigurations()
			throws CoreException {
		// Returns every stored configuration of the Ant type found through the public launching
		// constants, for runAntTarget to filter.
		ILaunchManager manager = DebugPlugin.getDefault().getLaunchManager();
        ILaunchConfigurationType type = manager
				.getLaunchConfigurationType(idAntLaunchConfigurationType);
		return manager.getLaunchConfigurations(type);
	}

	@Override
	public Map<String, String> getAntProperties(ILaunchConfiguration launch)
			throws CoreException {
		// Returns null when no property map was stored.
		return launch.getAttribute(attrAntProperties,
				(Map<String, String>) null);
	}

	@Override
	public List<String> getAntTargets(ILaunchConfiguration launch)
			throws CoreException {
		String targets = launch.getAttribute(attrAntTargets,
				(String) null);
		
		// Splits the stored comma-joined string, so "clean,build" becomes [clean, build].
		if (targets != null) {
			return Arrays.asList(targets.split(",")); //$NON-NLS-1$
		}
		
		// No stored targets gives an empty list, never null.
		return Arrays.asList(new String[0]);
	}

	@Override
	public String getLocation(ILaunchConfiguration launch)
			throws CoreException {
		String result = null;
		
		// Returns null both for a null configuration and for one without a location.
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
		// A null container keeps the configuration local to the workspace; it persists only once
		// the working copy is saved.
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
		// Joins the targets with a comma, the separator getAntTargets splits on.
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
		// Reads false when the flag was never written.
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
	 * Set Separate JRE to use the workspace default JRE.
	 * 
	 * <p> the process factory id to "org.eclipse.ant.ui.remoteAntProcessFactory"
	 * <p> the main type to the internal ant runner class matching the Eclipse version
	 * <p> the JRE container path to "&lt;JRE container&gt;/&lt;VM_type_id&gt;/&lt;VM_install_name&gt;"
	 * of the default workspace JRE
	 * 
	 * @param launch the generated launch configuration
	 */
	@Override
	public void setSeparateJRE(ILaunchConfigurationWorkingCopy launch) {
		final String antrunner_ecl35 = "org.eclipse.ant.internal.ui.antsupport.InternalAntRunner"; //$NON-NLS-1$
		final String antrunner_ecl36 = "org.eclipse.ant.internal.launching.remote.InternalAntRunner"; //$NON-NLS-1$
		
		String runnerClass = null;
		// A null version counts as 3.6 or later, so the newer runner class is chosen whenever the
		// version is unknown.
		final Version eclVer = LauncherPlugin.getEclipseVersion();
		
		/*
		 * determine the appropriate internal ant runner class
		 */
		if (eclVer == null ||
		    (eclVer.getMajor() > 3 ||
		     (eclVer.getMajor() == 3 && eclVer.getMinor() >= 6))) {
			//
			// starting from version 3.6 the internal ant runner has been
			// moved from org.eclipse.ant.internal.ui to
			// org.eclipse.ant.internal.launching
			//
			runnerClass = antrunner_ecl36;
		} else {
			// For version 3.5, major is 3 and minor is 5, so this branch picks antrunner_ecl35.
			// Version 3.6, 3.7 or any 4.x takes the first branch.
			runnerClass = antrunner_ecl35;
		}
		
		// These attributes land only on the working copy and take effect once runAntTarget saves
		// it.
		launch.setAttribute(attrProcessFactoryId,
		                    "org.eclipse.ant.ui.remoteAntProcessFactory"); //$NON-NLS-1$
		launch.setAttribute(attrMainType, runnerClass);
		
		// The container value joins the attrJreContainer string, the default VM's install-type id
		// and its name with slashes. For example, type id T and name N give attrJreContainer/T/N.
		IVMInstall defWspaceJre = JavaRuntime.getDefaultVMInstall();
		String defWspaceJreTypeId = defWspaceJre.getVMInstallType().getId();
		String jreContainerValue = attrJreContainer
				+ "/" + defWspaceJreTypeId + "/" + defWspaceJre.getName(); //$NON-NLS-1$ //$NON-NLS-2$
		launch.setAttribute(attrJreContainer, jreContainerValue);
	}
}

package com.norrerel.jamaica.eclipse.ant_editor.ant_launching;

import com.norrerel.jamaica.eclipse.ant_editor.AntEditorPlugin;
import com.norrerel.jamaica.eclipse.ant_editor.model.ExecChunk;
import com.norrerel.jamaica.eclipse.ant_editor.model.ProjectFile;
import com.norrerel.jamaica.eclipse.ant_editor.model.ToolChunk;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.jdt.core.IJavaProject;

/**
 * Static helper that reuses or creates an Ant launch configuration for one build file target,
 * fills it in, saves it and starts it.
 */
public class AntLaunchUtils {
	/**
	 * Runs an Ant target as if launched from a build file.
	 * 
	 * If a launch configuration runner for the specified build file and target
	 * name already exists then it will be used. Otherwise a new launch
	 * configuration will be created.
	 * 
	 * @param buildFile
	 *            the build file containing the Ant target
	 * @param antTargetName
	 *            the name of the Ant target to be run
	 * @throws CoreException
	 */
	public static void runAntTarget(IFile buildFile, String antTargetName)
			throws CoreException {

		AntLaunchConfigurator configurator = AntLaunchConfigurator.getInstance();

		ILaunchConfigurationWorkingCopy theAntLaunch = null;
		// build file location
		String buildFileLocation = AntEditorPlugin.resolve(buildFile.getLocation());

		// Try to find a matching existing launch configuration
		for (ILaunchConfiguration launch : configurator.getAntLaunchConfigurations()) {
			// A configuration is reused only if its location equals the resolved build file path,
			// its target list is exactly this one target, and it carries the editor stamp.
			// Configurations made by hand or running several targets are never picked.
			if (
					/*
					 * Check that a location is set
					 */
					configurator.getLocation(launch) != null && 
					/*
					 * Check for same build file
					 */
					configurator.getLocation(launch).equals(buildFileLocation) && 
					/*
					 * Check for same target
					 */
					Arrays.asList(new String[] { antTargetName }).equals(
							configurator.getAntTargets(launch)) && 
					/*
					 * Check for our configs
					 */
					configurator.isAntEditorLaunch(launch)) {
		        /*
		         * Found it
		         */
				theAntLaunch = launch.getWorkingCopy();
				// The first match wins, and any further matches are left untouched.
				break;
			}
		}

        /*
         * found no existing one so create a new one
         */
		if (theAntLaunch == null) {
			// The message pattern gets the target name as {0} and the build file name as {1}.
			theAntLaunch = configurator.newAntLaunchConfiguration(MessageFormat.format(
					Messages.AntLaunchUtils_new_jamaica_build_file_name_format,
					antTargetName, buildFile.getName()));
		}

		/*
		 * set our own stamp on it
		 */
        configurator.setAntEditorProperty(theAntLaunch, true);
        
		// Built fresh on every run, so any properties stored in a reused configuration are
		// replaced by this map.
		Map<String, String> presetProps = new HashMap<String, String>();
		
		/*
		 * get the project
		 */
		ProjectFile projFile = ProjectFile.getInstance(buildFile);

        presetProps.put("jamaica",projFile.getProjectJRELocation());
        presetProps.put("eclipse.running", "true");

		/*
		 * decide whether it's a plain build target or a deploy/run target
		 */
		ExecChunk launchTarget = null;
		// A name found among tool chunks is a plain build. Otherwise it is looked up as an exec
		// chunk, and that chunk's tool chunk, if any, supplies the classpath. If neither lookup
		// matches, no classpath variables are added.
		ToolChunk buildTarget = projFile.getToolChunkManager().getTag(antTargetName);

		/*
		 * hey, it's a launch target
		 */
		if (buildTarget == null) {
			launchTarget = projFile.getExecChunkManager().getTag(antTargetName);

			if (launchTarget != null) {
				String buildTargetName = launchTarget.getToolChunkName();
				/*
				 * get the referenced build fragment (name)
				 */
				if (buildTargetName != null) {
					/*
					 * get the referenced build fragment
					 */
					buildTarget = projFile.getToolChunkManager().getTag(buildTargetName);
				}

			}
		}

		/*
		 * a build fragment is involved: pass in the project's classpath variables
		 */
		if (buildTarget != null) {
			IJavaProject jproject = projFile.getProject();
			String projectName = jproject.getElementName();

			/*
			 * get the classpath (abbreviated)
			 */
			AntEditorPlugin.StringClasspathDescriber projCp = AntEditorPlugin.getClasspath(projectName);

			/*
			 * prepare init code for toolchunk class
			 * 
			 *     feed in classpath variable values as "arbitrary" properties
			 */
			for (String e : projCp.variableLocations) {
				// A later variable with the same name overwrites an earlier entry, including
				// "jamaica" or "eclipse.running".
				presetProps.put(projCp.varName(e), projCp.varValue(e));
			}
		}

		/*
		 * set classpath init properties
		 */
		configurator.setAntProperties(theAntLaunch, presetProps);
        configurator.setLocation(theAntLaunch, buildFileLocation);
		/*
		 * use parent dir as working directory
		 */
        configurator.setWorkingDirectory
			(theAntLaunch,
			 AntEditorPlugin.resolve(buildFile.getLocation().removeLastSegments(1)));
		

		/*
		 * enable "Launch in background"
		 */
		configurator.setLaunchInBackground(theAntLaunch, true);

		/*
		 * disable the default VM install
		 */
		configurator.setDefaultVMInstall(theAntLaunch, false);

		/*
		 * set the Ant classpath provider
		 */
		configurator.setAntClasspathProvider(theAntLaunch);

		/*
		 * set Refresh Scope to "The Project ${project}"
		 */
        configurator.setRefreshScope(theAntLaunch,
				"${project}"); //$NON-NLS-1$

		/*
		 * set Build Scope to "The Project ${project}"
		 */
        configurator.setBuildScope(theAntLaunch,
				"${project}"); //$NON-NLS-1$

		/*
		 * set Launch Point target(s)
		 */

		ArrayList<String> targets = new ArrayList<String>();
		// Exactly one target is stored, which keeps the single-target comparison used in the
		// search above matching on the next run.
		targets.add(antTargetName);
        configurator.setAntTargets(theAntLaunch, targets);


		/*
		 * handle launch point specific initialisations
		 */
		if (launchTarget != null) {
			/*
			 * "Use the same JRE as the workspace" "Separate JRE"
			 * 
			 * Note: These hacks heavily depend on internal implementation
			 * details of the ant launch configuration.
			 */
            // enable the default VM install
            configurator.setDefaultVMInstall(theAntLaunch, true);
            // configure the separate JRE
            configurator.setSeparateJRE(theAntLaunch);
		}

		/*
		 * persistify
		 */
		final ILaunchConfiguration launch = theAntLaunch.doSave();

		/*
		 * launch
		 */
		AntEditorPlugin.getDefault().getWorkbench().getDisplay().asyncExec(
				new Runnable() {
					// The configuration is saved before this point. asyncExec returns at once, so
					// the launch starts later on the UI thread, after runAntTarget has returned.
					public void run() {
						DebugUITools.launch(launch, "run");
					}
                });
    }
}

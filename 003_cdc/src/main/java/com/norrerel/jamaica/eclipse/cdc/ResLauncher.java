/*
 * External editor launcher that opens the designer for a clicked file. It maps the file's absolute
 * location to workspace containers and passes the first match and its project to DesignerRunner.
 * When the location belongs to no container, it shows an error instead.
 */
package com.norrerel.jamaica.eclipse.cdc;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.IEditorLauncher;

public class ResLauncher implements IEditorLauncher {

	@Override
	public void open(IPath file) {
		IContainer resFile = null;
		IWorkspaceRoot workspaceRoot = ResourcesPlugin.getWorkspace().getRoot();
		IContainer[] containers = workspaceRoot.findContainersForLocationURI(file.toFile().toURI());
		if(containers.length > 0) {
			// When several containers match the location, only the first one is used.
			resFile = containers[0];
			IProject project = resFile.getProject();
			DesignerRunner.getInstance().openDesigner(project, resFile);
		} else {
			MessageDialog.openError(null, "Error", "Clicked res-file is part of no Eclipse project.");
		}
	}


}

package com.norrerel.jamaica.eclipse.launcher.vm;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectNature;

/**
 * The JamaicaVM project nature: marks Java projects whose JRE is a JamaicaVM (see
 * {@link JamaicaVMNatureJob}). It adds no builder.
 */
public class JamaicaVMNature implements IProjectNature {

	private IProject project;

	public void configure() {
	}

	public void deconfigure() {
	}

	public IProject getProject() {
		return project;
	}

	public void setProject(IProject project) {
		this.project = project;
	}
}

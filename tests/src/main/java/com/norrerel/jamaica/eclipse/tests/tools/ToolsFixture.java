/*
 * Static helpers for the tool tests: home() gives the distribution directory from LauncherFixture,
 * distribution() finds or sets up the distribution object for that path, and projectFile() makes a
 * fresh Java project on LauncherFixture's JRE holding one file.
 */
package com.norrerel.jamaica.eclipse.tests.tools;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.launching.JavaRuntime;

import com.norrerel.jamaica.eclipse.launcher.JamaicaVMDistribution;
import com.norrerel.jamaica.eclipse.tests.launcher.LauncherFixture;

/** The stand-in distribution (stubs/jamaicavm with the stand-in tools) as a JamaicaVM JRE. */
final class ToolsFixture {

	/**
	 * Only static helpers, so no instances.
	 */
	private ToolsFixture() {
	}

	static File home() {
		return LauncherFixture.distribution();
	}

	static JamaicaVMDistribution distribution() {
		return JamaicaVMDistribution.findOrSetup(home().getPath());
	}

	/** A Java project on the JamaicaVM JRE holding one file of the given name and text. */
	static IFile projectFile(String project, String file, String text) throws CoreException {
		IProject p = ResourcesPlugin.getWorkspace().getRoot().getProject(project);
		// An old project of the same name is deleted, content included, so each call starts empty.
		if (p.exists())
			p.delete(true, true, null);
		// The project must be created and opened before its description can be read and changed.
		p.create(null);
		p.open(null);
		IProjectDescription description = p.getDescription();
		// The Java nature lets JavaCore.create treat the project as a Java project.
		description.setNatureIds(new String[] { JavaCore.NATURE_ID });
		p.setDescription(description, null);
		IJavaProject jp = JavaCore.create(p);
		// The project root serves as both the source folder and the output location, with the JRE
		// from LauncherFixture.jre() as the only library container.
		jp.setRawClasspath(new IClasspathEntry[] { JavaCore.newSourceEntry(p.getFullPath()),
				JavaCore.newContainerEntry(JavaRuntime.newJREContainerPath(LauncherFixture.jre())) }, p.getFullPath(), null);
		IFile f = p.getFile(file);
		// The text is written as UTF-8 bytes, and force=true lets the write go ahead even if the
		// workspace is out of sync with the disk.
		f.create(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), true, null);
		return f;
	}
}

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
import org.eclipse.jdt.launching.IVMInstall;
import org.eclipse.jdt.launching.IVMInstallType;
import org.eclipse.jdt.launching.JavaRuntime;
import org.eclipse.jdt.launching.VMStandin;

import com.norrerel.jamaica.eclipse.launcher.JamaicaVMDistribution;

/** The stand-in distribution (stubs/jamaicavm with the stand-in tools) as a JamaicaVM JRE. */
final class ToolsFixture {

	private ToolsFixture() {
	}

	static File home() {
		return new File(System.getProperty("jamaica.root"), "stubs/jamaicavm");
	}

	static JamaicaVMDistribution distribution() {
		return JamaicaVMDistribution.findOrSetup(home().getPath());
	}

	/** The JamaicaVM JRE on the stand-in distribution, added as Installed JREs > Add does. */
	static IVMInstall jre() throws CoreException {
		IVMInstallType type = JavaRuntime.getVMInstallType("com.norrerel.jamaica.eclipse.launcher.vm.JamaicaVMType");
		IVMInstall vm = type.findVMInstall("jamaica.test");
		if (vm == null) {
			VMStandin standin = new VMStandin(type, "jamaica.test");
			standin.setName("JamaicaVM stand-in");
			standin.setInstallLocation(home());
			vm = standin.convertToRealVM();
			JavaRuntime.saveVMConfiguration();
		}
		return vm;
	}

	/** A Java project on the JamaicaVM JRE holding one file of the given name and text. */
	static IFile projectFile(String project, String file, String text) throws CoreException {
		IProject p = ResourcesPlugin.getWorkspace().getRoot().getProject(project);
		if (p.exists())
			p.delete(true, true, null);
		p.create(null);
		p.open(null);
		IProjectDescription description = p.getDescription();
		description.setNatureIds(new String[] { JavaCore.NATURE_ID });
		p.setDescription(description, null);
		IJavaProject jp = JavaCore.create(p);
		jp.setRawClasspath(new IClasspathEntry[] { JavaCore.newSourceEntry(p.getFullPath()),
				JavaCore.newContainerEntry(JavaRuntime.newJREContainerPath(jre())) }, p.getFullPath(), null);
		IFile f = p.getFile(file);
		f.create(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), true, null);
		return f;
	}
}

package com.norrerel.jamaica.eclipse.tests.microlauncher;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.launching.IVMInstall;
import org.eclipse.jdt.launching.IVMInstallType;
import org.eclipse.jdt.launching.JavaRuntime;
import org.eclipse.jdt.launching.VMStandin;
import org.eclipse.swt.widgets.Display;

import com.norrerel.jamaica.eclipse.microlauncher.vm.EmulatorType;

/** Test helpers: the stand-in emulator as a JRE of the Xlet emulator type, and Java projects on it. */
public class Emulators {

	/** The stand-in distribution that stubs/emulator/build.sh makes. */
	public static File home() {
		return new File(System.getProperty("jamaica.root"), "stubs/emulator/target/emulator");
	}

	/** The JRE named name on the stand-in distribution, added as a user would in Installed JREs. */
	public static IVMInstall jre(String name) throws CoreException {
		IVMInstallType type = JavaRuntime.getVMInstallType(EmulatorType.JAMAICAVM_TYPE_ID);
		IVMInstall vm = type.findVMInstallByName(name);
		if (vm == null) {
			VMStandin standin = new VMStandin(type, name);
			standin.setName(name);
			standin.setInstallLocation(home());
			vm = standin.convertToRealVM();
			JavaRuntime.saveVMConfiguration();
		}
		return vm;
	}

	/** A Java project with src and bin whose JRE is vm (null: the workspace default). */
	public static IJavaProject project(String name, IVMInstall vm) throws CoreException {
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
		project.create(null);
		project.open(null);
		org.eclipse.core.resources.IProjectDescription d = project.getDescription();
		d.setNatureIds(new String[] { JavaCore.NATURE_ID });
		project.setDescription(d, null);
		IFolder src = project.getFolder("src");
		src.create(true, true, null);
		IJavaProject jp = JavaCore.create(project);
		jp.setRawClasspath(new IClasspathEntry[] { JavaCore.newSourceEntry(src.getFullPath()),
				JavaCore.newContainerEntry(vm == null ? JavaRuntime.newDefaultJREContainerPath() : JavaRuntime.newJREContainerPath(vm)) },
				project.getFolder("bin").getFullPath(), null);
		return jp;
	}

	/** Waits up to seconds for the condition, running the UI's events when called on the UI thread. */
	public static boolean waitFor(BooleanSupplier condition, int seconds) throws InterruptedException {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				return false;
			Display d = Display.getCurrent();
			if (d != null) {
				while (d.readAndDispatch()) {
				}
			}
			Thread.sleep(100);
		}
		return true;
	}
}

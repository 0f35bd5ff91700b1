package com.norrerel.jamaica.eclipse.tests.launcher;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.launching.IJavaLaunchConfigurationConstants;
import org.eclipse.jdt.launching.IVMInstall;
import org.eclipse.jdt.launching.IVMInstallType;
import org.eclipse.jdt.launching.JavaRuntime;
import org.eclipse.jdt.launching.VMStandin;
import org.eclipse.ui.console.TextConsole;

/** The stand-in distribution as a JamaicaVM JRE, and small Java projects on it. */
public final class LauncherFixture {

	static final String TYPE_ID = "com.norrerel.jamaica.eclipse.launcher.vm.JamaicaVMType";

	/** The program the launch tests run: line 4 is a breakpoint line. */
	static final String HELLO = "public class Hello {\n"
			+ "\tpublic static void main(String[] args) {\n"
			+ "\t\tString heap = System.getenv(\"JAMAICAVM_HEAPSIZE\");\n"
			+ "\t\tSystem.out.println(\"hello \" + heap);\n"
			+ "\t}\n}\n";

	private LauncherFixture() {
	}

	public static File distribution() {
		return new File(System.getProperty("jamaica.root"), "stubs/jamaicavm");
	}

	/** The JamaicaVM JRE on the stand-in distribution, added as Installed JREs > Add does. */
	public static IVMInstall jre() throws CoreException {
		IVMInstallType type = JavaRuntime.getVMInstallType(TYPE_ID);
		IVMInstall vm = type.findVMInstall("jamaica.test");
		if (vm == null) {
			VMStandin standin = new VMStandin(type, "jamaica.test");
			standin.setName("JamaicaVM stand-in");
			standin.setInstallLocation(distribution());
			vm = standin.convertToRealVM();
			JavaRuntime.saveVMConfiguration();
		}
		return vm;
	}

	/** A Java project on the given JRE holding Hello.java in src, built. */
	static IJavaProject project(String name, IVMInstall vm) throws CoreException {
		return project(name, vm, HELLO);
	}

	/** A Java project on the given JRE (the workspace default if null) holding Hello.java of the given text in src, built. */
	public static IJavaProject project(String name, IVMInstall vm, String hello) throws CoreException {
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
		if (project.exists())
			project.delete(true, true, null);
		project.create(null);
		project.open(null);
		IProjectDescription description = project.getDescription();
		description.setNatureIds(new String[] { JavaCore.NATURE_ID });
		project.setDescription(description, null);
		IJavaProject jp = JavaCore.create(project);
		IFolder src = project.getFolder("src");
		src.create(true, true, null);
		jp.setRawClasspath(new IClasspathEntry[] { JavaCore.newSourceEntry(src.getFullPath()),
				JavaCore.newContainerEntry(vm == null ? JavaRuntime.newDefaultJREContainerPath() : JavaRuntime.newJREContainerPath(vm)) }, project.getFolder("bin").getFullPath(),
				null);
		src.getFile("Hello.java").create(new ByteArrayInputStream(hello.getBytes(StandardCharsets.UTF_8)), true, null);
		project.build(IncrementalProjectBuilder.FULL_BUILD, null);
		return jp;
	}

	/** A Java Application launch configuration of Hello in the project. */
	static ILaunchConfigurationWorkingCopy config(IJavaProject jp) throws CoreException {
		ILaunchConfigurationWorkingCopy wc = DebugPlugin.getDefault().getLaunchManager()
				.getLaunchConfigurationType(IJavaLaunchConfigurationConstants.ID_JAVA_APPLICATION)
				.newInstance(null, jp.getElementName());
		wc.setAttribute(IJavaLaunchConfigurationConstants.ATTR_PROJECT_NAME, jp.getElementName());
		wc.setAttribute(IJavaLaunchConfigurationConstants.ATTR_MAIN_TYPE_NAME, "Hello");
		return wc;
	}

	/** Waits up to a minute for the launch to end; gives what its process wrote to the console. */
	static String output(ILaunch launch) throws InterruptedException {
		for (int i = 0; i < 600 && !launch.isTerminated(); i++)
			Thread.sleep(100);
		TextConsole console = null;
		for (int i = 0; i < 100 && (console == null || console.getDocument().getLength() == 0); i++) {
			Thread.sleep(100);
			console = (TextConsole) DebugUITools.getConsole(launch.getProcesses()[0]);
		}
		Thread.sleep(200);
		return console == null ? "" : console.getDocument().get();
	}
}

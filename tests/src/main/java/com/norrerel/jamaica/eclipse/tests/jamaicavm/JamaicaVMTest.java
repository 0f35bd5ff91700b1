/*
 * Integration tests for the JRE type registered under TYPE_ID, run in a workbench against the home
 * directory found under the jamaica.root system property. jre() finds or registers a VM install at
 * home(), project() creates and builds a Java project on that install, config() makes a Java
 * Application configuration for demo.Hello, and output() waits for a process to end and reads its
 * console. The launch tests call these in that order: JRE, project, configuration, launch, output.
 * The tests share the workspace and the registered VM, because jre() reuses any install already
 * located at home().
 */
package com.norrerel.jamaica.eclipse.tests.jamaicavm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.debug.core.DebugEvent;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.IDebugEventSetListener;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.debug.core.model.IStackFrame;
import org.eclipse.debug.core.model.IThread;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.debug.core.JDIDebugModel;
import org.eclipse.jdt.launching.IJavaLaunchConfigurationConstants;
import org.eclipse.jdt.launching.IVMInstall;
import org.eclipse.jdt.launching.IVMInstallType;
import org.eclipse.jdt.launching.JavaRuntime;
import org.eclipse.jdt.launching.VMStandin;
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.ui.console.TextConsole;
import org.junit.Test;

/** The older JamaicaVM JRE type on the stand-in home: added as a JRE, running and debugging a small program. */
public class JamaicaVMTest {

	/**
	 * JavaRuntime looks the type up by this identifier, and jre() asserts that the lookup found
	 * it.
	 */
	public static final String TYPE_ID = "com.norrerel.jamaica.eclipse.jamaicavm.JamaicaVMType";

	static final String HELLO = "package demo;\npublic class Hello {\n\tpublic static void main(String[] args) {\n"
			+ "\t\tString greeting = \"hello from \" + args[0];\n\t\tSystem.out.println(greeting);\n\t}\n}\n";

	/**
	 * When jamaica.root is unset, new File(null, child) resolves the path against the working
	 * directory instead.
	 */
	public static File home() {
		return new File(System.getProperty("jamaica.root"), "stubs/jamaica-home");
	}

	/** A JRE of the JamaicaVM type at the stand-in home, added as a user would through Installed JREs. */
	public static IVMInstall jre() throws Exception {
		// A null here means no type with this id is registered, and the assertion on the next line
		// fails the test.
		IVMInstallType type = JavaRuntime.getVMInstallType(TYPE_ID);
		assertNotNull("type registered", type);
		// Reusing an install already at home() means repeated calls and both launch tests share
		// one VM, and no duplicate entry is added.
		for (IVMInstall vm : type.getVMInstalls())
			if (home().equals(vm.getInstallLocation()))
				return vm;
		// System.nanoTime() gives each new install a fresh id, so it does not collide with an id
		// already used by the type.
		VMStandin standin = new VMStandin(type, "test-" + System.nanoTime());
		standin.setName("JamaicaVM stand-in");
		standin.setInstallLocation(home());
		// convertToRealVM adds the install to the type, and saveVMConfiguration persists the
		// workspace's JRE list with the new entry in it.
		IVMInstall vm = standin.convertToRealVM();
		JavaRuntime.saveVMConfiguration();
		return vm;
	}

	/** A Java project on the given JRE holding demo.Hello, built. */
	public static IJavaProject project(String name, IVMInstall vm) throws Exception {
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
		// An existing project is kept as it is and only rebuilt, so a second call with the same
		// name keeps its first classpath even if a different vm is passed.
		if (!project.exists()) {
			project.create(null);
			project.open(null);
			IProjectDescription d = project.getDescription();
			// Setting the Java nature through setDescription configures the project's Java
			// builder. The FULL_BUILD below needs that builder to produce bin/demo/Hello.class.
			d.setNatureIds(new String[] { JavaCore.NATURE_ID });
			project.setDescription(d, null);
			IFolder src = project.getFolder("src");
			src.create(true, true, null);
			src.getFolder("demo").create(true, true, null);
			src.getFolder("demo").getFile("Hello.java").create(new ByteArrayInputStream(HELLO.getBytes(StandardCharsets.UTF_8)), true, null);
			IJavaProject jp = JavaCore.create(project);
			// With src as the only source folder and the vm's JRE container as the only library,
			// Hello compiles against that install's classes into bin.
			jp.setRawClasspath(new IClasspathEntry[] { JavaCore.newSourceEntry(src.getFullPath()),
					JavaCore.newContainerEntry(JavaRuntime.newJREContainerPath(vm)) }, project.getFullPath().append("bin"), null);
		}
		// The build runs on every call, and the class-file assertion that follows fails fast on a
		// compile error, before any launch is attempted.
		project.build(IncrementalProjectBuilder.FULL_BUILD, null);
		assertTrue("compiled", project.getFile("bin/demo/Hello.class").exists());
		return JavaCore.create(project);
	}

	static ILaunchConfigurationWorkingCopy config(IJavaProject project) throws Exception {
		ILaunchManager m = DebugPlugin.getDefault().getLaunchManager();
		// newInstance(null, …) creates an unsaved working copy with no container, and the nanoTime
		// suffix keeps configuration names apart across calls.
		ILaunchConfigurationWorkingCopy wc = m.getLaunchConfigurationType(IJavaLaunchConfigurationConstants.ID_JAVA_APPLICATION)
				.newInstance(null, "Hello " + System.nanoTime());
		wc.setAttribute(IJavaLaunchConfigurationConstants.ATTR_PROJECT_NAME, project.getElementName());
		wc.setAttribute(IJavaLaunchConfigurationConstants.ATTR_MAIN_TYPE_NAME, "demo.Hello");
		// This value becomes args[0], so the expected output is "hello from jamaica".
		wc.setAttribute(IJavaLaunchConfigurationConstants.ATTR_PROGRAM_ARGUMENTS, "jamaica");
		return wc;
	}

	/** Waits up to a minute for the process to end; gives what it wrote to its console. */
	public static String output(IProcess process) throws InterruptedException {
		// 600 polls of 100 ms give one minute. A process still running after that is not killed,
		// and the method goes on to read whatever its console holds.
		for (int i = 0; i < 600 && !process.isTerminated(); i++)
			Thread.sleep(100);
		TextConsole console = null;
		// Up to 100 polls of 100 ms wait for the process console to exist and to hold some text.
		for (int i = 0; i < 100 && (console == null || console.getDocument().getLength() == 0); i++) {
			Thread.sleep(100);
			console = (TextConsole) DebugUITools.getConsole(process);
		}
		// An empty string means no console was found for the process.
		if (console == null)
			return "";
		// the console is filled asynchronously: wait until its text stays the same for a second
		String text = console.getDocument().get();
		// The loop ends after two 500 ms samples in a row with no change, which is one second of
		// stable text, or after 20 samples (10 s). For example, with texts A, A, A, the counter
		// same reaches 1 and then 2, and the loop stops.
		for (int same = 0, i = 0; same < 2 && i < 20; i++) {
			Thread.sleep(500);
			String now = console.getDocument().get();
			same = now.equals(text) ? same + 1 : 0;
			text = now;
		}
		return text;
	}

	@Test
	public void validatesHomeAndFindsLibrary() throws Exception {
		IVMInstallType type = JavaRuntime.getVMInstallType(TYPE_ID);
		// The home directory itself must validate with severity OK.
		assertEquals(IStatus.OK, type.validateInstallLocation(home()).getSeverity());
		// Installed JREs > Add lists the types by name: no other type goes by this one's
		assertEquals(1, Arrays.stream(JavaRuntime.getVMInstallTypes()).filter(t -> t.getName().equals(type.getName())).count());
		// A subdirectory of home must be rejected with ERROR, and its message must mention
		// "jamaicavm".
		IStatus notHome = type.validateInstallLocation(new File(home(), "etc"));
		assertEquals(IStatus.ERROR, notHome.getSeverity());
		assertTrue(notHome.getMessage(), notHome.getMessage().contains("jamaicavm"));
		// The first default library must be classes/jamaica-classes.jar under home, compared as an
		// OS path.
		assertEquals(new File(home(), "classes/jamaica-classes.jar").getPath(),
				type.getDefaultLibraryLocations(home())[0].getSystemLibraryPath().toOSString());
	}

	@Test
	public void runsProgramOnTheJre() throws Exception {
		IVMInstall vm = jre();
		ILaunch launch = config(project("vmrun", vm)).launch(ILaunchManager.RUN_MODE, null);
		// The process of interest is the first one the launch reports.
		IProcess process = launch.getProcesses()[0];
		String output = output(process);
		// Checking the command-line prefix proves the launch used bin/jamaicavm under home. The
		// command line is the assertion message, so it is printed on failure.
		assertTrue(process.getAttribute(IProcess.ATTR_CMDLINE),
				process.getAttribute(IProcess.ATTR_CMDLINE).startsWith(new File(home(), "bin/jamaicavm").getPath()));
		// The console text is the failure message here, so a non-zero exit shows what the program
		// printed.
		assertEquals(output, 0, process.getExitValue());
		assertEquals("hello from jamaica", output.trim());
	}

	@Test
	public void debugStopsAtBreakpoint() throws Exception {
		IVMInstall vm = jre();
		IJavaProject project = project("vmdebug", vm);
		IResource hello = project.getProject().getFile("src/demo/Hello.java");
		JDIDebugModel.createLineBreakpoint(hello, "demo.Hello", 5, -1, -1, 0, true, null);
		// The queue carries threads from the debug event thread to the test thread. Its capacity
		// of 4 only matters if more than four breakpoint suspends arrive.
		BlockingQueue<IThread> suspended = new ArrayBlockingQueue<>(4);
		// The listener keeps only SUSPEND events with detail BREAKPOINT whose source is a thread;
		// it ignores steps, client requests and events from targets.
		IDebugEventSetListener listener = events -> {
			for (DebugEvent e : events)
				if (e.getKind() == DebugEvent.SUSPEND && e.getDetail() == DebugEvent.BREAKPOINT && e.getSource() instanceof IThread)
					suspended.add((IThread) e.getSource());
		};
		// The listener is registered before the launch, so a suspend that comes right after the
		// launch is not missed.
		DebugPlugin.getDefault().addDebugEventListener(listener);
		ILaunch launch = null;
		try {
			launch = config(project).launch(ILaunchManager.DEBUG_MODE, null);
			// The test waits 60 seconds for a suspend. A null result means the breakpoint was
			// never hit.
			IThread thread = suspended.poll(60, TimeUnit.SECONDS);
			assertNotNull("stopped at the breakpoint", thread);
			IStackFrame frame = thread.getTopStackFrame();
			assertEquals(5, frame.getLineNumber());
			assertTrue(launch.getDebugTarget().getName(), launch.getDebugTarget().getName().contains("demo.Hello"));
			// Resuming lets main finish, so output() can return and the greeting appears in the
			// console.
			thread.resume();
			assertTrue(output(launch.getProcesses()[0]).contains("hello from jamaica"));
		} finally {
			// The finally block runs even when an assertion fails. It unregisters the listener and
			// ends a launch that is still running, so no debug VM keeps running after the test.
			DebugPlugin.getDefault().removeDebugEventListener(listener);
			if (launch != null && !launch.isTerminated())
				launch.terminate();
		}
	}
}

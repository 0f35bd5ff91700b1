/*
 * Runs and debugs a generated Xlet on an emulator JRE, using a launch configuration filled in by
 * driving the Emulator Main tab and the JRE tab on a throwaway shell. project() creates and fully
 * builds one shared project with the Xlet source the first time it is called, and keeps the file
 * in a static field so every later test reuses it. configuration() turns that project into an
 * unsaved working copy, and each launching test then changes the copy and launches it. Tests poll
 * the Console text through output() and terminate their launch in a finally block, so no emulator
 * is left running for the next test.
 */
package com.norrerel.jamaica.eclipse.tests.cdc;

import static com.norrerel.jamaica.eclipse.tests.com.UiDriver.button;
import static com.norrerel.jamaica.eclipse.tests.com.UiDriver.find;
import static com.norrerel.jamaica.eclipse.tests.com.UiDriver.launchDialog;
import static com.norrerel.jamaica.eclipse.tests.com.UiDriver.press;
import static com.norrerel.jamaica.eclipse.tests.com.UiDriver.shell;
import static com.norrerel.jamaica.eclipse.tests.com.UiDriver.ui;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationType;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.debug.core.model.IThread;
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.debug.ui.IDebugUIConstants;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.search.IJavaSearchScope;
import org.eclipse.jdt.core.search.SearchEngine;
import org.eclipse.jdt.debug.core.IJavaLineBreakpoint;
import org.eclipse.jdt.debug.core.JDIDebugModel;
import org.eclipse.jdt.launching.IJavaLaunchConfigurationConstants;
import org.eclipse.jdt.launching.IVMInstall;
import org.eclipse.jdt.launching.JavaRuntime;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.console.TextConsole;
import org.junit.Test;

import com.norrerel.jamaica.eclipse.cdc.IOUtil;
import com.norrerel.jamaica.eclipse.cdc.JamaicaCdcConstants;
import com.norrerel.jamaica.eclipse.cdc.runConfiguration.EmulatorTab;
import com.norrerel.jamaica.eclipse.cdc.runConfiguration.XletSearchEngine;
import com.norrerel.jamaica.eclipse.microlauncher.vm.EmulatorLaunchConfigurationTab;
import com.norrerel.jamaica.eclipse.tests.microlauncher.Emulators;

/** An Xlet launch configuration made through its tabs runs and debugs the Xlet on the stand-in emulator. */
public class XletLaunchTest {

	/**
	 * The generated Hello.java, or null until project() has made it; once set, later calls skip
	 * creating and building and only rebuild the project handle from it.
	 */
	private static IFile xlet;

	/** A project on the emulator JRE holding the Xlet demo.Hello made from the bundle's template, built. */
	private static synchronized IJavaProject project() throws Exception {
		// Looked up on every call, although only the first call, which creates the project, uses
		// it.
		IVMInstall vm = Emulators.jre("Emulator");
		// The method is synchronized on the class, so with this null check two callers cannot both
		// create and build the project.
		if (xlet == null) {
			IJavaProject jp = Emulators.project("XletLaunch", vm);
			// The package folder has to exist before Hello.java can be created inside it.
			jp.getProject().getFolder("src/demo").create(true, true, null);
			// The template's two placeholders become the package demo and the class Hello, which
			// the search and the breakpoint tests later expect by name.
			String code = new IOUtil().resourceToString("templates/src/xlet.template")
					.replace("<packageName>", "demo").replace("<className>", "Hello");
			xlet = jp.getProject().getFile("src/demo/Hello.java");
			xlet.create(new ByteArrayInputStream(code.getBytes(StandardCharsets.UTF_8)), true, null);
			// A full build produces the class files and problem markers before anything searches,
			// launches or checks for errors.
			jp.getProject().build(IncrementalProjectBuilder.FULL_BUILD, null);
			// Depth 2 is IResource.DEPTH_INFINITE, so problem markers on every file in the project
			// are collected.
			IMarker[] problems = jp.getProject().findMarkers(IMarker.PROBLEM, true, 2);
			// Warnings and info markers pass and only errors fail; a marker without a severity is
			// read as 0 and passes, and the marker's message becomes the assertion text.
			for (IMarker m : problems)
				assertTrue(String.valueOf(m.getAttribute(IMarker.MESSAGE)), m.getAttribute(IMarker.SEVERITY, 0) != IMarker.SEVERITY_ERROR);
		}
		// Returns a fresh handle on the cached file's project, so every call yields the same built
		// project.
		return JavaCore.create(xlet.getProject());
	}

	/** The configuration as the Emulator Main tab and the JRE tab's emulator area set it up. */
	private static ILaunchConfigurationWorkingCopy configuration(IJavaProject jp) throws Throwable {
		ILaunchManager manager = DebugPlugin.getDefault().getLaunchManager();
		ILaunchConfigurationType type = manager.getLaunchConfigurationType(JamaicaCdcConstants.XLET_LAUNCH_CONFIG_ID);
		// A null container keeps the configuration in workspace metadata; the copy is never saved
		// and is launched straight from memory.
		ILaunchConfigurationWorkingCopy wc = type.newInstance(null, "Hello Xlet");
		// as the JRE tab stores the Alternate JRE: with a trailing '/'
		wc.setAttribute(IJavaLaunchConfigurationConstants.ATTR_JRE_CONTAINER_PATH,
				JavaRuntime.newJREContainerPath(Emulators.jre("Emulator")).addTrailingSeparator().toPortableString());
		// Anything thrown inside the UI runnable, including a failed assertion, is stored here and
		// rethrown unchanged on the test thread once syncExec returns.
		Throwable[] error = new Throwable[1];
		// The tabs create SWT widgets, so this must run on the display thread.
		Display.getDefault().syncExec(() -> {
			Shell shell = new Shell();
			try {
				EmulatorTab main = new EmulatorTab();
				main.createControl(new ScrolledComposite(shell, SWT.V_SCROLL));
				// The defaults go in first and the project name after them, so initializeFrom sees
				// the project; performApply then writes the tab's own values back into the copy.
				main.setDefaults(wc);
				wc.setAttribute(IJavaLaunchConfigurationConstants.ATTR_PROJECT_NAME, jp.getElementName());
				main.initializeFrom(wc);
				main.performApply(wc);
				// The JRE tab reads the configuration after the Main tab has applied it, and it
				// must report itself valid before its apply runs; otherwise its error message
				// fails the test.
				EmulatorLaunchConfigurationTab jre = new EmulatorLaunchConfigurationTab();
				jre.createControl(shell);
				jre.initializeFrom(wc);
				assertTrue(jre.getErrorMessage(), jre.isValid(wc));
				jre.performApply(wc);
			} catch (Throwable e) {
				error[0] = e;
			} finally {
				// The shell is disposed even when a tab throws, so no stray window stays on the
				// display.
				shell.dispose();
			}
		});
		if (error[0] != null)
			throw error[0];
		// the 2.6.4 layout: no main class, the AMS directories
		assertTrue(wc.getAttribute(EmulatorLaunchConfigurationTab.ATTR_IS_264_OR_NEWER, false));
		// These two are set after both tabs have applied, so neither tab can overwrite them; the
		// run test checks that the emulator echoes them back.
		wc.setAttribute(EmulatorLaunchConfigurationTab.ATTR_START_ARGS, "{\"greeting\":\"hi\"}");
		wc.setAttribute(EmulatorLaunchConfigurationTab.ATTR_IS_DAEMON, true);
		return wc;
	}

	@Test
	public void xletRunsOnTheEmulatorWithTheTabSettings() throws Throwable {
		IJavaProject jp = project();
		// what the Xlet class Browse button offers
		IType[] xlets = new XletSearchEngine().searchXlet(null,
				SearchEngine.createJavaSearchScope(new IJavaElement[] { jp }, IJavaSearchScope.SOURCES), true);
		// Exactly one Xlet must be found in the project's sources; the types are compared as the
		// printed array of their qualified names.
		assertEquals("[demo.Hello]", Arrays.toString(Arrays.stream(xlets).map(IType::getFullyQualifiedName).toArray()));
		// The working copy is launched without being saved.
		ILaunch launch = configuration(jp).launch(ILaunchManager.RUN_MODE, null);
		try {
			// The console text is the failure message, so a launch that never prints the greeting
			// shows what it did print.
			assertTrue(output(launch), Emulators.waitFor(() -> output(launch).contains("Hello started"), 30));
			// The emulator echoes each setting it received, so these three checks confirm that the
			// values from configuration() reach the launched process.
			assertTrue(output(launch), output(launch).contains("emulator: START_ARGS={\"greeting\":\"hi\"}"));
			assertTrue(output(launch), output(launch).contains("emulator: IS_264_OR_NEWER=true"));
			assertTrue(output(launch), output(launch).contains("emulator: DAEMON=true"));
		} finally {
			launch.terminate();
		}
	}

	@Test
	public void xletRunsWithTheVariablesOfTheEnvironmentTab() throws Throwable {
		ILaunchConfigurationWorkingCopy wc = configuration(project());
		// the Java under the emulator reports this variable when it starts
		wc.setAttribute(ILaunchManager.ATTR_ENVIRONMENT_VARIABLES, Map.of("JAVA_TOOL_OPTIONS", "-Dxlet.env=tab"));
		ILaunch launch = wc.launch(ILaunchManager.RUN_MODE, null);
		try {
			assertTrue(output(launch), Emulators.waitFor(() -> output(launch).contains("Hello started"), 30));
			assertTrue(output(launch), output(launch).contains("Picked up JAVA_TOOL_OPTIONS: -Dxlet.env=tab"));
		} finally {
			launch.terminate();
		}
	}

	@Test
	public void browseWithNoProjectListsTheXletsOfAllProjects() throws Throwable {
		// Called only so that the project with an Xlet exists in the workspace before the dialog
		// searches it.
		project();
		// The configuration is saved with no attributes, so its project is empty; it must be saved
		// before the launch dialog can select it.
		ILaunchConfiguration saved = DebugPlugin.getDefault().getLaunchManager()
				.getLaunchConfigurationType(JamaicaCdcConstants.XLET_LAUNCH_CONFIG_ID).newInstance(null, "No project").doSave();
		Shell dialog = launchDialog(saved, IDebugUIConstants.ID_RUN_LAUNCH_GROUP);
		assertNotNull("launch dialog", dialog);
		try {
			// the Emulator Main tab's Browse for the Xlet class, its project field empty
			press(ui(() -> find(dialog, Button.class).stream().filter(b -> b.getText().equals("Browse")).toList().get(1)));
			Shell types = shell(t -> t.equals("Select a xlet type"), 20);
			assertNotNull("Xlet type dialog", types);
			String listed = "";
			// The type list fills in after the dialog opens, so it is read up to 50 times with 100
			// ms sleeps in between (about 5 seconds); the sleep runs only after a read that
			// missed.
			for (int i = 0; i < 50 && !listed.contains("demo.Hello in /XletLaunch/"); i++, Thread.sleep(100))
				listed = ui(() -> Arrays.toString(Arrays.stream(find(types, Table.class).get(0).getItems()).map(TableItem::getText).toArray()));
			assertTrue(listed, listed.contains("demo.Hello in /XletLaunch/"));
			press(ui(() -> button(types, "Cancel")));
		} finally {
			press(ui(() -> button(dialog, "Close")));
			// Closing can prompt to save changes; answering No leaves the saved configuration as
			// it was before it is deleted.
			Shell save = shell(t -> t.equals("Save Changes"), 5);
			if (save != null)
				press(ui(() -> button(save, "No")));
			saved.delete();
		}
	}

	@Test
	public void debugLaunchStopsAtABreakpointInTheXlet() throws Throwable {
		IJavaProject jp = project();
		int line = Arrays.asList(new String(xlet.getContents().readAllBytes(), StandardCharsets.UTF_8).split("\n"))
				.indexOf("\t\tSystem.out.println(\"Hello started\");") + 1;
		// -1 and -1 give no character range, 0 gives no hit count, and true registers the
		// breakpoint with the breakpoint manager so the debug launch installs it.
		IJavaLineBreakpoint bp = JDIDebugModel.createLineBreakpoint(xlet, "demo.Hello", line, -1, -1, 0, true, null);
		ILaunch launch = configuration(jp).launch(ILaunchManager.DEBUG_MODE, null);
		try {
			// The console text serves only as the failure message; waiting ends when some thread
			// stops at this breakpoint.
			assertTrue(output(launch), Emulators.waitFor(() -> suspendedAt(launch, bp), 60));
			assertEquals(line, bp.getLineNumber());
			// The breakpoint sits on the println itself, so while suspended there the greeting
			// must not have been printed yet.
			assertTrue(!output(launch).contains("Hello started"));
		} finally {
			launch.terminate();
			// The breakpoint is removed after terminating, so it cannot stop later debug launches.
			bp.delete();
		}
	}

	@Test
	public void missingEmulatorExecutableFailsTheLaunch() throws Throwable {
		ILaunchConfigurationWorkingCopy wc = configuration(project());
		// Points the configuration at an alternate emulator binary name that does not exist.
		wc.setAttribute(IJavaLaunchConfigurationConstants.ATTR_VM_INSTALL_TYPE_SPECIFIC_ATTRS_MAP,
				Map.of(EmulatorLaunchConfigurationTab.VM_TYPE_ATTRIBUTE, "ALTERNATE",
						EmulatorLaunchConfigurationTab.VM_BINARY_NAME_ATTRIBUTE, "emulator_missing_bin"));
		try {
			wc.launch(ILaunchManager.RUN_MODE, null);
			fail("launched without an emulator executable");
		} catch (CoreException e) {
			// The launch must fail with this exact status code rather than start a process.
			assertEquals(150, e.getStatus().getCode());
		}
	}

	/**
	 * True only when the debug target exists and one of its threads is suspended with this
	 * breakpoint among those it stopped at; a missing target or a CoreException while reading
	 * threads counts as not there yet, so the caller keeps polling.
	 */
	private static boolean suspendedAt(ILaunch launch, IJavaLineBreakpoint bp) {
		try {
			if (launch.getDebugTarget() == null)
				return false;
			for (IThread t : launch.getDebugTarget().getThreads())
				if (t.isSuspended() && Arrays.asList(t.getBreakpoints()).contains(bp))
					return true;
		} catch (CoreException e) {
			// not yet
		}
		return false;
	}

	/** What the Console view shows of the launch's processes. */
	static String output(ILaunch launch) {
		StringBuilder out = new StringBuilder();
		Display.getDefault().syncExec(() -> {
			for (IProcess p : launch.getProcesses())
				if (DebugUITools.getConsole(p) instanceof TextConsole console)
					out.append(console.getDocument().get());
		});
		return out.toString();
	}
}

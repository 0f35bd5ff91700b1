/*
 * Runs a Java application on the fixture JRE with the VM flavour taken from the
 * install-type-specific attributes map, and checks the tab that edits that flavour. The first test
 * launches with VM_SLIM and checks the process command line, the console output and the exit
 * value. The second test builds the tab in a throwaway shell and initializes it from two
 * configurations in turn. It then reads one radio label and applies the tab back to the first
 * configuration, which shows that the tab writes its current choice rather than the one that
 * configuration held.
 */
package com.norrerel.jamaica.eclipse.tests.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.Map;

import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.launching.IJavaLaunchConfigurationConstants;
import org.eclipse.jdt.launching.JavaRuntime;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.Test;

import com.norrerel.jamaica.eclipse.launcher.vm.JamaicaVMLaunchConfigurationTab;

/** Run a Java application on a JamaicaVM JRE with the VM flavour of the JRE tab's JamaicaVM area. */
public class RunOnJamaicaVMTest {

	@Test
	public void chosenVMRunsTheProgramAndItsOutputReachesTheConsole() throws Exception {
		IJavaProject jp = LauncherFixture.project("RunOnJamaicaVM", LauncherFixture.jre());
		ILaunchConfigurationWorkingCopy wc = LauncherFixture.config(jp);
		// singletonMap replaces the whole map attribute, so VM_TYPE is the only type-specific
		// attribute this launch carries.
		wc.setAttribute(IJavaLaunchConfigurationConstants.ATTR_VM_INSTALL_TYPE_SPECIFIC_ATTRS_MAP,
				Collections.singletonMap("com.norrerel.jamaica.eclipse.launcher.vm.VM_TYPE", "VM_SLIM"));
		ILaunch launch = wc.launch(ILaunchManager.RUN_MODE, null);
		String out = LauncherFixture.output(launch);
		IProcess process = launch.getProcesses()[0];
		// The command line is the failure message, so a failed match shows what was actually run;
		// the trailing space checks that the binary name ends there.
		assertTrue(process.getAttribute(IProcess.ATTR_CMDLINE),
				process.getAttribute(IProcess.ATTR_CMDLINE).contains("/target/linux-x86_64/bin/jamaicavm_slim_bin "));
		assertEquals("hello null", out.trim());
		assertEquals(0, process.getExitValue());
	}

	@Test
	public void theTabShowsEachConfigurationsVMOnceAndAppliesIt() throws Exception {
		IJavaProject jp = LauncherFixture.project("RunOnJamaicaVMTab", LauncherFixture.jre());
		// Both configurations pin the JRE container path through config below; they differ only in
		// VM_TYPE.
		ILaunchConfigurationWorkingCopy slim = config(jp, "VM_SLIM"), precompiled = config(jp, "VM_DEFAULT");
		String[] label = new String[1];
		Display.getDefault().syncExec(() -> {
			Shell shell = new Shell();
			try {
				JamaicaVMLaunchConfigurationTab tab = new JamaicaVMLaunchConfigurationTab();
				tab.createControl(shell);
				tab.initializeFrom(slim);
				// The second initializeFrom replaces the state from the first, so the tab now
				// holds VM_DEFAULT.
				tab.initializeFrom(precompiled);
				label[0] = button(shell, "Interpreted").getText();
				// Applying after initializing from precompiled writes VM_DEFAULT into slim,
				// overwriting its VM_SLIM; the assertion below expects exactly that.
				tab.performApply(slim);
			} finally {
				// Disposing in finally closes the shell even when the button lookup returns null
				// and getText throws.
				shell.dispose();
			}
		});
		assertEquals("Interpreted (jamaicavm_slim_bin)", label[0]);
		assertEquals("VM_DEFAULT", slim.getAttribute(IJavaLaunchConfigurationConstants.ATTR_VM_INSTALL_TYPE_SPECIFIC_ATTRS_MAP,
				(Map<String, String>) null).get("com.norrerel.jamaica.eclipse.launcher.vm.VM_TYPE"));
	}

	private static ILaunchConfigurationWorkingCopy config(IJavaProject jp, String vmType) throws Exception {
		ILaunchConfigurationWorkingCopy wc = LauncherFixture.config(jp);
		wc.setAttribute(IJavaLaunchConfigurationConstants.ATTR_JRE_CONTAINER_PATH,
				JavaRuntime.newJREContainerPath(LauncherFixture.jre()).toPortableString());
		wc.setAttribute(IJavaLaunchConfigurationConstants.ATTR_VM_INSTALL_TYPE_SPECIFIC_ATTRS_MAP,
				Collections.singletonMap("com.norrerel.jamaica.eclipse.launcher.vm.VM_TYPE", vmType));
		return wc;
	}

	/**
	 * A button matches only if its text starts with the label followed by a space, so
	 * "Interpreted" matches "Interpreted (jamaicavm_slim_bin)". The search is depth-first and
	 * returns the first match, or null.
	 */
	private static Button button(Control control, String label) {
		if (control instanceof Button && ((Button) control).getText().startsWith(label + " "))
			return (Button) control;
		if (control instanceof Composite)
			for (Control child : ((Composite) control).getChildren()) {
				Button found = button(child, label);
				if (found != null)
					return found;
			}
		return null;
	}
}

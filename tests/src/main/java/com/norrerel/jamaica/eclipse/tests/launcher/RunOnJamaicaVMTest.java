package com.norrerel.jamaica.eclipse.tests.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.launching.IJavaLaunchConfigurationConstants;
import org.junit.Test;

/** Run a Java application on a JamaicaVM JRE with the VM flavour of the JRE tab's JamaicaVM area. */
public class RunOnJamaicaVMTest {

	@Test
	public void chosenVMRunsTheProgramAndItsOutputReachesTheConsole() throws Exception {
		IJavaProject jp = LauncherFixture.project("RunOnJamaicaVM", LauncherFixture.jre());
		ILaunchConfigurationWorkingCopy wc = LauncherFixture.config(jp);
		wc.setAttribute(IJavaLaunchConfigurationConstants.ATTR_VM_INSTALL_TYPE_SPECIFIC_ATTRS_MAP,
				Collections.singletonMap("com.norrerel.jamaica.eclipse.launcher.vm.VM_TYPE", "VM_SLIM"));
		ILaunch launch = wc.launch(ILaunchManager.RUN_MODE, null);
		String out = LauncherFixture.output(launch);
		IProcess process = launch.getProcesses()[0];
		assertTrue(process.getAttribute(IProcess.ATTR_CMDLINE),
				process.getAttribute(IProcess.ATTR_CMDLINE).contains("/target/linux-x86_64/bin/jamaicavm_slim_bin "));
		assertEquals("hello null", out.trim());
		assertEquals(0, process.getExitValue());
	}
}

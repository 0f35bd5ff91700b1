/*
 * Checks how the JRE type validates install directories, and what the distribution object reports
 * for the fixture directory: one host target, a version, the paths of three VM binaries, and the
 * first default library. A subdirectory without target directories must be rejected with an error
 * naming that cause.
 */
package com.norrerel.jamaica.eclipse.tests.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jdt.launching.IVMInstallType;
import org.eclipse.jdt.launching.JavaRuntime;
import org.eclipse.jdt.launching.LibraryLocation;
import org.junit.Test;

import com.norrerel.jamaica.eclipse.core.AbstractJamaicaDistribution.VMType;
import com.norrerel.jamaica.eclipse.launcher.JamaicaVMDistribution;
import com.norrerel.jamaica.eclipse.launcher.LauncherPlugin;

/** Installed JREs > Add > JamaicaVM: validating a directory. */
public class JamaicaVMTypeTest {

	@Test
	public void distributionValidatesAndDescribesItself() {
		IVMInstallType type = JavaRuntime.getVMInstallType(LauncherFixture.TYPE_ID);
		File dir = LauncherFixture.distribution();
		// The status message is the assertion message, so a rejection shows its reason.
		IStatus status = type.validateInstallLocation(dir);
		assertEquals(status.getMessage(), IStatus.OK, status.getSeverity());

		// The path is normalized before the lookup, so it matches the form findOrSetup keys
		// distributions by.
		JamaicaVMDistribution dist = JamaicaVMDistribution.findOrSetup(LauncherPlugin.normalize(dir.getAbsolutePath()));
		assertEquals("[linux-x86_64]", dist.getAvailableTargets().toString());
		assertEquals("linux-x86_64", dist.getHostTarget());
		assertEquals("17.0-1", dist.getVersion());
		// Each VMType maps to its own binary under the host target's bin directory.
		assertTrue(dist.getVM(VMType.VM_DEFAULT).endsWith("/target/linux-x86_64/bin/jamaicavm_bin"));
		assertTrue(dist.getVM(VMType.VM_SLIM).endsWith("/jamaicavm_slim_bin"));
		assertTrue(dist.getVM(VMType.VM_DEBUG_INTERFACE).endsWith("/jamaicavmdi_slim_bin"));
		LibraryLocation[] libs = type.getDefaultLibraryLocations(dir);
		// The first default library must be java.base.jar in the host target's modules directory.
		assertTrue(libs[0].getSystemLibraryPath().toString().endsWith("/target/linux-x86_64/modules/java.base.jar"));
	}

	@Test
	public void directoryWithoutTargetsIsRejected() {
		// doc is a subdirectory without target directories, so validation must fail with the "No
		// target directory" message.
		File notADistribution = new File(LauncherFixture.distribution(), "doc");
		IStatus status = JavaRuntime.getVMInstallType(LauncherFixture.TYPE_ID).validateInstallLocation(notADistribution);
		assertEquals(IStatus.ERROR, status.getSeverity());
		assertTrue(status.getMessage(), status.getMessage().contains("No target directory"));
	}
}

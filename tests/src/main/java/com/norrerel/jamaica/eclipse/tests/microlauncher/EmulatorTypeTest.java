package com.norrerel.jamaica.eclipse.tests.microlauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jdt.launching.IVMInstall;
import org.eclipse.jdt.launching.IVMInstallType;
import org.eclipse.jdt.launching.JavaRuntime;
import org.eclipse.jdt.launching.LibraryLocation;
import org.eclipse.jdt.launching.environments.IExecutionEnvironment;
import org.eclipse.jdt.launching.environments.IExecutionEnvironmentsManager;
import org.junit.Test;

import com.norrerel.jamaica.eclipse.microlauncher.JamaicaDistribution;
import com.norrerel.jamaica.eclipse.microlauncher.MicroLauncherPlugin;
import com.norrerel.jamaica.eclipse.microlauncher.vm.EmulatorType;

/** Jobs 1 and 2: the Xlet emulator JRE type in Installed JREs, and its execution environments. */
public class EmulatorTypeTest {

	@Test
	public void emulatorDirectoryIsValidatedAddedAndRemoved() throws Exception {
		IVMInstallType type = JavaRuntime.getVMInstallType(EmulatorType.JAMAICAVM_TYPE_ID);
		assertNotNull(type);
		File home = Emulators.home();
		assertTrue(type.validateInstallLocation(home).getMessage(), type.validateInstallLocation(home).isOK());
		List<String> libs = new ArrayList<>();
		for (LibraryLocation l : type.getDefaultLibraryLocations(home))
			libs.add(l.getSystemLibraryPath().lastSegment());
		assertEquals("[rt.jar, codename1.jar]", libs.toString());

		File empty = Files.createTempDirectory("noemulator").toFile();
		IStatus invalid = type.validateInstallLocation(empty);
		assertEquals(IStatus.ERROR, invalid.getSeverity());
		assertTrue(invalid.getMessage(), invalid.getMessage().contains("No target directory"));

		String path = MicroLauncherPlugin.normalize(home.getAbsolutePath());
		IVMInstall vm = Emulators.jre("Emulator added");
		assertEquals("Emulator added", JamaicaDistribution.distributions.get(path).getName());
		assertEquals("2.6.4", JamaicaDistribution.distributions.get(path).getVersion().replaceAll(".* ", ""));
		type.disposeVMInstall(vm.getId());
		assertFalse(JamaicaDistribution.distributions.containsKey(path));
	}

	@Test
	public void emulatorMatchesTheCarEnvironmentsOfItsVersion() throws Exception {
		IVMInstall vm = Emulators.jre("Emulator");
		IExecutionEnvironmentsManager manager = JavaRuntime.getExecutionEnvironmentsManager();
		for (String id : new String[] { "JamaicaCAR", "JamaicaCAR-2.4", "JamaicaCAR-2.6" }) {
			IExecutionEnvironment env = manager.getEnvironment(id);
			assertNotNull(id, env);
			assertTrue(id, List.of(env.getCompatibleVMs()).contains(vm));
			assertEquals(id, id.equals("JamaicaCAR-2.6"), env.isStrictlyCompatible(vm));
		}
	}
}

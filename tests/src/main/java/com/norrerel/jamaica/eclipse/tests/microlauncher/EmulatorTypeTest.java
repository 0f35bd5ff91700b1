/*
 * Tests the emulator JRE type through the JDT launching API. The first test validates a prebuilt
 * distribution directory, reads its default libraries and rejects an empty directory. It also
 * checks that adding a JRE registers the distribution under its normalized path in
 * JamaicaDistribution.distributions, and that disposing the JRE removes it. The second test checks
 * which CAR execution environments accept the emulator. The third builds a minimal distribution by
 * hand, with an emulator that rejects every option, and checks when validation fails and what
 * version and environments result.
 */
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
import org.eclipse.jdt.launching.VMStandin;
import org.eclipse.jdt.launching.environments.CompatibleEnvironment;
import org.eclipse.jdt.launching.environments.IExecutionEnvironment;
import org.eclipse.jdt.launching.environments.IExecutionEnvironmentsManager;
import org.junit.Test;

import com.norrerel.jamaica.eclipse.microlauncher.JamaicaDistribution;
import com.norrerel.jamaica.eclipse.microlauncher.MicroLauncherPlugin;
import com.norrerel.jamaica.eclipse.microlauncher.analyzer.JamaicaCARExecutionEnvironmentAnalyzer;
import com.norrerel.jamaica.eclipse.microlauncher.vm.EmulatorType;

/** Jobs 1 and 2: the Xlet emulator JRE type in Installed JREs, and its execution environments. */
public class EmulatorTypeTest {

	@Test
	public void emulatorDirectoryIsValidatedAddedAndRemoved() throws Exception {
		IVMInstallType type = JavaRuntime.getVMInstallType(EmulatorType.JAMAICAVM_TYPE_ID);
		assertNotNull(type);
		File home = Emulators.home();
		// The status message doubles as the assertion message, so a failure shows why validation
		// refused the directory.
		assertTrue(type.validateInstallLocation(home).getMessage(), type.validateInstallLocation(home).isOK());
		List<String> libs = new ArrayList<>();
		for (LibraryLocation l : type.getDefaultLibraryLocations(home))
			libs.add(l.getSystemLibraryPath().lastSegment());
		// Only the last path segment of each library is compared, in the order the type returns
		// them.
		assertEquals("[rt.jar, codename1.jar]", libs.toString());

		File empty = Files.createTempDirectory("noemulator").toFile();
		IStatus invalid = type.validateInstallLocation(empty);
		assertEquals(IStatus.ERROR, invalid.getSeverity());
		assertTrue(invalid.getMessage(), invalid.getMessage().contains("No target directory"));

		// The key is normalized the same way as the registry keys, so the lookups below find the
		// entry added by Emulators.jre.
		String path = MicroLauncherPlugin.normalize(home.getAbsolutePath());
		IVMInstall vm = Emulators.jre("Emulator added");
		assertEquals("Emulator added", JamaicaDistribution.distributions.get(path).getName());
		// replaceAll drops everything up to the last space, keeping only the trailing token; for
		// example "Emulator 2.6.4" becomes "2.6.4".
		assertEquals("2.6.4", JamaicaDistribution.distributions.get(path).getVersion().replaceAll(".* ", ""));
		// Disposing the JRE through its type must also remove the distribution from the registry.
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
			// All three environment ids must list the emulator among their compatible VMs.
			assertTrue(id, List.of(env.getCompatibleVMs()).contains(vm));
			// The expected strictness is the boolean id.equals("JamaicaCAR-2.6"), so only the
			// environment matching the distribution's 2.6 version may report strict compatibility.
			assertEquals(id, id.equals("JamaicaCAR-2.6"), env.isStrictlyCompatible(vm));
		}
	}

	@Test
	public void emulatorWithoutVersionOptionIsOnlyJamaicaCarAndIncompleteOneIsRefused() throws Exception {
		// Builds the bin and lib layout under target/linux-x86_64 in a fresh temporary directory.
		File home = Files.createTempDirectory("oldemulator").toFile();
		File bin = new File(home, "target/linux-x86_64/bin");
		File lib = new File(home, "target/linux-x86_64/lib");
		bin.mkdirs();
		lib.mkdirs();
		File emulator = new File(bin, "emulator_bin");
		// The script answers any argument with an "unknown option" line, so the distribution
		// cannot report a version.
		Files.writeString(emulator.toPath(), "#!/bin/sh\necho \"unknown option '$1'\"\n");
		emulator.setExecutable(true);
		Files.writeString(new File(lib, "rt.jar").toPath(), "");
		Files.writeString(new File(lib, "lwuit.jar").toPath(), "");
		IVMInstallType type = JavaRuntime.getVMInstallType(EmulatorType.JAMAICAVM_TYPE_ID);
		// no theme: not usable as a JRE
		IStatus incomplete = type.validateInstallLocation(home);
		assertEquals(IStatus.ERROR, incomplete.getSeverity());
		// With rt.jar and lwuit.jar present but no theme.jar, validation returns ERROR with a
		// message about not working properly.
		assertTrue(incomplete.getMessage(), incomplete.getMessage().contains("will not work properly"));

		Files.writeString(new File(lib, "theme.jar").toPath(), "");
		// Adding an empty theme.jar is enough to turn the ERROR into OK.
		assertTrue(type.validateInstallLocation(home).isOK());
		// Without a version answer from the emulator, the distribution's version comes out as
		// "1.0.0".
		assertEquals("1.0.0", JamaicaDistribution.findOrSetupDistribution(MicroLauncherPlugin.normalize(home.getAbsolutePath())).getVersion());
		VMStandin vm = new VMStandin(type, "old");
		vm.setInstallLocation(home);
		List<String> envs = new ArrayList<>();
		// Calls the analyzer directly with a null monitor and records each environment id, marking
		// strict matches.
		for (CompatibleEnvironment e : new JamaicaCARExecutionEnvironmentAnalyzer().analyze(vm, null))
			envs.add(e.getCompatibleEnvironment().getId() + (e.isStrictlyCompatbile() ? " strict" : ""));
		// Only the base JamaicaCAR environment is offered, and it is strict; no versioned
		// environment appears.
		assertEquals("[JamaicaCAR strict]", envs.toString());
	}
}

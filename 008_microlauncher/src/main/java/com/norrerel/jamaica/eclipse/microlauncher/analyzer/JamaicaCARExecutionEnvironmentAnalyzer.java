/*
 * Works out which Jamaica CAR execution environments a VM install satisfies, for Eclipse's
 * execution-environment matching. Only installs of the Xlet emulator type are checked. Their
 * distribution is found from the install path, and its major and minor version decide which of the
 * three registered environments are returned. The newest one is marked strictly compatible and the
 * older ones are marked only compatible.
 */
package com.norrerel.jamaica.eclipse.microlauncher.analyzer;

import com.norrerel.jamaica.eclipse.microlauncher.JamaicaDistribution;

import java.util.ArrayList;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jdt.launching.IVMInstall;
import org.eclipse.jdt.launching.JavaRuntime;
import org.eclipse.jdt.launching.environments.CompatibleEnvironment;
import org.eclipse.jdt.launching.environments.IExecutionEnvironment;
import org.eclipse.jdt.launching.environments.IExecutionEnvironmentAnalyzerDelegate;
import org.eclipse.jdt.launching.environments.IExecutionEnvironmentsManager;

public class JamaicaCARExecutionEnvironmentAnalyzer implements IExecutionEnvironmentAnalyzerDelegate {

	/**
	 * Environment ids looked up in the execution environments manager; an id with no registered
	 * environment gives null, which turns off every branch that needs it.
	 */
	private static final String JamaicaCAR = "JamaicaCAR"; //$NON-NLS-1$
	private static final String JamaicaCAR24 = "JamaicaCAR-2.4"; //$NON-NLS-1$
	private static final String JamaicaCAR26 = "JamaicaCAR-2.6"; //$NON-NLS-1$

	@Override
	public CompatibleEnvironment[] analyze(IVMInstall vm, IProgressMonitor monitor) throws CoreException {
		ArrayList<CompatibleEnvironment> result = new ArrayList<>();

		if (vm.getVMInstallType().getId().equals("com.norrerel.jamaica.eclipse.microlauncher.vm.JamaicaXletEmuType")) {
			// analyze generic Jamaica Xlet emulator
			String installPath = vm.getInstallLocation().getPath();
			JamaicaDistribution emulator = JamaicaDistribution.findOrSetupDistribution(installPath);
			IExecutionEnvironmentsManager manager = JavaRuntime.getExecutionEnvironmentsManager();
			IExecutionEnvironment env = manager.getEnvironment(JamaicaCAR);
			IExecutionEnvironment env24 = manager.getEnvironment(JamaicaCAR24);
			IExecutionEnvironment env26 = manager.getEnvironment(JamaicaCAR26);
			// For example, version 2.5 returns CAR non-strict and CAR-2.4 strict, while 2.6 or
			// later returns all three with CAR-2.6 strict; major versions other than 1 and 2, or a
			// missing environment in the matching branch, leave the list empty.
			if (emulator.getVersionMajor() == 1 && env != null) {
				//Only CAR compatible
				result.add(new CompatibleEnvironment(env, true));
			} else if (emulator.getVersionMajor() == 2 && emulator.getVersionMinor() <= 5 && env != null && env24 != null) {
				//CAR and CAR 2.4 compatible
				result.add(new CompatibleEnvironment(env, false));
				result.add(new CompatibleEnvironment(env24, true));
			} else if (emulator.getVersionMajor() == 2 && emulator.getVersionMinor() >= 6 && env != null && env24 != null && env26 != null) {
				//CAR, CAR 2.4 and CAR 2.6 compatible
				result.add(new CompatibleEnvironment(env, false));
				result.add(new CompatibleEnvironment(env24, false));
				result.add(new CompatibleEnvironment(env26, true));
			}
		}

		// Any other VM install type gets an empty array, never null.
		return result.toArray(new CompatibleEnvironment[0]);
	}
}

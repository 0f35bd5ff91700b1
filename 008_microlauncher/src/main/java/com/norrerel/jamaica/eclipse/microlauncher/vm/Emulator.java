/*
 * A VM install for the Xlet emulator that reports fixed Foundation Profile properties and gives a
 * run or debug runner depending on the launch mode.
 */
package com.norrerel.jamaica.eclipse.microlauncher.vm;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jdt.launching.AbstractVMInstall;
import org.eclipse.jdt.launching.IVMInstallType;
import org.eclipse.jdt.launching.IVMRunner;

public class Emulator extends AbstractVMInstall {

	public Emulator(IVMInstallType type, String id) {
		super(type, id);
	}

	@Override
	public Map<String, String> evaluateSystemProperties(String[] properties, IProgressMonitor monitor) throws CoreException {
		Map<String, String> map = new HashMap<>();

		map.put("java.specification.name", "Foundation Profile Specification");
		map.put("java.specification.version", "1.1");

		return map;
	}

	@Override
	public IVMRunner getVMRunner(String mode) {
		// Modes other than run and debug get null, so no runner exists for them.
		if ("run".equals(mode))
			return new EmulatorRunner(this);
		else if ("debug".equals(mode))
			return new EmulatorDebugRunner(this);
		return null;
	}

	@Override
	public String getJavaVersion() {
		return null;
	}
}

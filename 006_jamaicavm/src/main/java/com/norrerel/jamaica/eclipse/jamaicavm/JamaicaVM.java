/*
 * Describes one JamaicaVM installation to the JDT launching framework. It hands out a runner that
 * matches the launch mode, always reports Java version 1.4, and names the platform's executable,
 * which both the runner and JamaicaVMType look for under the install's bin directory.
 */
package com.norrerel.jamaica.eclipse.jamaicavm;

import org.eclipse.core.runtime.Platform;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.jdt.launching.AbstractVMInstall;
import org.eclipse.jdt.launching.IVMInstallType;
import org.eclipse.jdt.launching.IVMRunner;

public class JamaicaVM extends AbstractVMInstall {

	private static final String DEFAULT_VM_LINUX = "jamaicavm"; //$NON-NLS-1$
	private static final String DEFAULT_VM_WIN = "jamaicavm.exe"; //$NON-NLS-1$

	JamaicaVM(IVMInstallType type, String id) {
		super(type, id);
	}

	public IVMRunner getVMRunner(String mode) {
		if(ILaunchManager.RUN_MODE.equals(mode))
			return new JamaicaVMRunner(this);
		if(ILaunchManager.DEBUG_MODE.equals(mode))
			return new JamaicaVMDebugRunner(this);
		// Any mode other than run or debug gets no runner.
		return null;
	}

	public String getJavaVersion() {
		return "1.4"; //$NON-NLS-1$
	}

	public static String getDefaultVM() {
		return Platform.getOS().equals("win32") ? DEFAULT_VM_WIN : DEFAULT_VM_LINUX; //$NON-NLS-1$
	}
}

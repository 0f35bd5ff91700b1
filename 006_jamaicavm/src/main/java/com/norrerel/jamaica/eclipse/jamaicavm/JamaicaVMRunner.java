/*
 * Launches programs on a JamaicaVM through the standard JDT runner, changing only how the
 * executable is found and dropping boot class path options. constructProgramString first reads a
 * command name from the launch's VM-specific attributes. Without one, it uses
 * JamaicaVM.getDefaultVM under bin. With one, it tries that name under bin, then the same name
 * with .exe appended.
 */
package com.norrerel.jamaica.eclipse.jamaicavm;

import java.io.File;
import java.text.MessageFormat;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jdt.internal.launching.LaunchingMessages;
import org.eclipse.jdt.internal.launching.StandardVMRunner;
import org.eclipse.jdt.launching.IJavaLaunchConfigurationConstants;
import org.eclipse.jdt.launching.IVMInstall;
import org.eclipse.jdt.launching.VMRunnerConfiguration;

public class JamaicaVMRunner extends StandardVMRunner {
	public JamaicaVMRunner(IVMInstall vmInstance) {
		super(vmInstance);
	}
	/**
	 * Left empty so that no boot class path options are passed to the JamaicaVM executable.
	 */
	protected void addBootClassPathArguments(List arguments, VMRunnerConfiguration config) {
		// empty
	}
	
	protected String getPluginIdentifier() {
	    return "com.norrerel.jamaica.eclipse.jamaicavm";
	}
	
	protected String constructProgramString(VMRunnerConfiguration config) throws CoreException {
		
		String command = null;
		Map map = config.getVMSpecificAttributesMap();
		if (map != null) {
			command = (String) map.get(IJavaLaunchConfigurationConstants.ATTR_JAVA_COMMAND);
		}

		// With no command attribute, the default path is returned without checking that the file
		// exists; for example, install C:\jamaica on win32 gives C:\jamaica\bin\jamaicavm.exe.
		if (command == null) {
			File exe = new File(fVMInstance.getInstallLocation(), "bin"  //$NON-NLS-1$
					+ File.separator + JamaicaVM.getDefaultVM());
			if (exe == null) {
				abort(MessageFormat.format(LaunchingMessages.StandardVMRunner_Unable_to_locate_executable_for__0__1, new String[] { fVMInstance.getName() }), null, IJavaLaunchConfigurationConstants.ERR_INTERNAL_ERROR);
			}
			return exe.getAbsolutePath();
		} 
		
		String installLocation = fVMInstance.getInstallLocation().getAbsolutePath() + File.separatorChar;
		File exe = new File(installLocation + "bin" + File.separatorChar + command);
		if (fileExists(exe)) {
			return exe.getAbsolutePath();
		} else {
			// Lets a command given as jamaicavm match bin\jamaicavm.exe.
			exe = new File(exe.getAbsolutePath() + ".exe");
			if (fileExists(exe)) {
				return exe.getAbsolutePath();
			}
		}
		
		// Reached only when neither candidate file exists; abort reports this as a CoreException
		// naming the command and the VM.
		abort(MessageFormat.format(LaunchingMessages.StandardVMRunner_Specified_executable__0__does_not_exist_for__1__4, new String[] { command, fVMInstance.getName() }), null, IJavaLaunchConfigurationConstants.ERR_INTERNAL_ERROR);
		
		return null;
	}
}

/*
 * Starts a Jamaica VM or emulator executable as an external process for an Eclipse JDT launch. run
 * first gets the executable path from constructProgramString. That method takes the VM type from
 * the configuration's VM-specific attributes or, when none is set, from the launch mode and what
 * the distribution offers. run then builds the command line, execs it in the configured working
 * directory and registers the result with the launch as an IProcess. Each lookup finds the
 * distribution again from the normalized install location of myVMInstallInstance.
 */
package com.norrerel.jamaica.eclipse.microlauncher.vm;

import com.norrerel.jamaica.eclipse.core.AbstractJamaicaDistribution;
import com.norrerel.jamaica.eclipse.core.AbstractJamaicaDistribution.VMType;
import com.norrerel.jamaica.eclipse.microlauncher.JamaicaDistribution;
import com.norrerel.jamaica.eclipse.microlauncher.MicroLauncherPlugin;

import java.io.File;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.jdt.launching.AbstractVMRunner;
import org.eclipse.jdt.launching.IJavaLaunchConfigurationConstants;
import org.eclipse.jdt.launching.IVMInstall;
import org.eclipse.jdt.launching.VMRunnerConfiguration;

public class EmulatorRunner extends AbstractVMRunner {
	
	/**
	 * The VM install this runner launches for; its install location is the key used to look up the
	 * Jamaica distribution.
	 */
	protected IVMInstall myVMInstallInstance;
	
	public EmulatorRunner(IVMInstall vmInstance) {
		super();
		myVMInstallInstance = vmInstance;
	}
	
	public String getPluginIdentifier() {
		return "com.norrerel.jamaica.eclipse.microlauncher";
	}
	
	/**
	 * Looks the distribution up by the normalized absolute install path on every call; nothing is
	 * cached here.
	 */
	public JamaicaDistribution getJamaicaDist() {
		return JamaicaDistribution.findOrSetupDistribution(MicroLauncherPlugin.normalize(myVMInstallInstance.getInstallLocation().getAbsolutePath()));
	}
	
	
	/**
	 * Resolves the executable path. Without a VM_TYPE attribute, debug mode picks
	 * XLET_EMU_DEBUG_PROFILED if the distribution has it, else XLET_EMU_DEBUG; other modes pick
	 * XLET_EMU_DEFAULT. An explicit VM_TYPE must be a VMType constant name, because valueOf throws
	 * IllegalArgumentException otherwise. A CoreException is thrown when there is no distribution,
	 * no type or no command path.
	 */
	protected String constructProgramString(VMRunnerConfiguration config,
            String launchMode) throws CoreException {
		String command = null;
		String vmTypeString = null;
		String vmBinaryName = null;
		Map<String, Object> map = config.getVMSpecificAttributesMap();
		if (map != null) {
			vmTypeString = (String) map.get("com.norrerel.jamaica.eclipse.microlauncher.vm.VM_TYPE");
			// The binary name is read only for the ALTERNATE type; it is later resolved against
			// the host target's bin directory.
			if (AbstractJamaicaDistribution.VMType.ALTERNATE.name().equals(vmTypeString)) {
				vmBinaryName = (String) map.get("com.norrerel.jamaica.eclipse.microlauncher.vm.VM_BINARY_NAME");
			} 
		}
		
		VMType vmType = null;
		
		JamaicaDistribution dist = JamaicaDistribution.findOrSetupDistribution(MicroLauncherPlugin.normalize(myVMInstallInstance.getInstallLocation().getAbsolutePath()));
		if (dist != null) {
			//Determine which VM is used according to launch mode and availability
			if(vmTypeString == null) {
				if (ILaunchManager.DEBUG_MODE.equals(launchMode)) {
					if(dist.getVM(VMType.XLET_EMU_DEBUG_PROFILED) != null){
						vmType = VMType.XLET_EMU_DEBUG_PROFILED;
					} else if(dist.getVM(VMType.XLET_EMU_DEBUG) != null){
						vmType = VMType.XLET_EMU_DEBUG;
					}
				} else {
					if (dist.getVM(VMType.XLET_EMU_DEFAULT) != null) {
						vmType = VMType.XLET_EMU_DEFAULT;
					}
				}
			} else {
				vmType = VMType.valueOf(vmTypeString);
			}
			
			//ensure alternate executable exists
			if (vmType != null) {
				if(!vmType.equals(VMType.ALTERNATE)){
					command = dist.getVM(vmType);
				} else {
					// For example, a bin directory ".../bin" and the name "myvm" give
					// ".../bin/myvm". The file must exist, otherwise command stays null and the
					// CoreException below is thrown.
					String exePath = MicroLauncherPlugin.normalize(dist.getTargetBinDirectory(dist.getHostTarget()) + "/" + vmBinaryName);
					if(new File(exePath).exists()){
						command = exePath;
					}
				}
			}
			
			if (command != null) {
				return command;
				}
		}
		// The message receives the chosen type name, or null when no type was chosen, plus the VM
		// install name.
		throw new CoreException(new Status(IStatus.ERROR, getPluginIdentifier(), IJavaLaunchConfigurationConstants.ERR_INTERNAL_ERROR,
				MessageFormat.format(LaunchingMessages.JamaicaVMRunner_JamaicaVM_executable___1___not_found_for_VM___2__, vmType == null ? null : vmType.name(), myVMInstallInstance.getName()),
				null));
		}
	
	/**
	 * Returns without creating a process if cancelled before exec or if exec returns null; if
	 * cancellation is seen after exec, the started process is destroyed.
	 */
	public void run(VMRunnerConfiguration config, ILaunch launch,
			   IProgressMonitor monitor) throws CoreException {
		IProgressMonitor progressMonitor = monitor;
		// Called only for its find-or-setup effect; the returned distribution is not used here.
		JamaicaDistribution.findOrSetupDistribution(MicroLauncherPlugin.normalize(myVMInstallInstance.getInstallLocation().getAbsolutePath()));
		if (progressMonitor == null) {
			progressMonitor = new NullProgressMonitor();
		}
		SubProgressMonitor subMonitor = new SubProgressMonitor(progressMonitor, 1);
		subMonitor.beginTask(LaunchingMessages.common_Launching_JamaicaVM, 2);
		subMonitor.subTask(LaunchingMessages.common_Constructing_command_line);
		
		String program = constructProgramString(config, launch.getLaunchMode());
		/*
		 * Arguments look like that:
		 * 
		 * [program] [extra args] -classpath [classpath] [classname] [arguments]
		 * 
		 * The emulator gets neither classpath nor class name.
		 */
		ArrayList<String> arguments = new ArrayList<String>();
		arguments.add(program);
		
		String[] allVMArgs = combineVmArgs(config, myVMInstallInstance);
		addArguments(allVMArgs, arguments);
						
		String[] cp = config.getClassPath();
		// A path containing "emulator" gets only VM arguments and program arguments, for example
		// ["/x/emulator", "-v", "a"]. Any other executable also gets -classpath, when the
		// classpath is non-empty, and the main class name.
		if (program.contains("emulator")){
			//do nothing
		} else {
			if (cp.length > 0) {
				arguments.add("-classpath");
				arguments.add(convertClasspath(cp));
			}
			arguments.add(config.getClassToLaunch());
		}
		String[] programArgs = config.getProgramArguments();		
		addArguments(programArgs, arguments);
		
		String[] cmdLine = new String[arguments.size()];
        arguments.toArray(cmdLine);
		
		// Checked after the command is built but before exec, so cancelling here starts nothing.
		if (progressMonitor.isCanceled()) {
			return;
		}
		
		subMonitor.subTask(LaunchingMessages.common_Starting_JamaicaVM);

		Process p= null;
		// This is null when the configuration names no directory; it is passed to exec as is.
		File workingDir = getWorkingDir(config);
		p = exec(cmdLine, workingDir, config.getEnvironment());
		if (p == null) {
			return;
		}
		if (progressMonitor.isCanceled()) {
			p.destroy();
			return;
		}		
			
		// The process label is the executable plus a timestamp; ATTR_CMDLINE records the whole
		// command joined by spaces.
		IProcess process = newProcess(launch, p, renderProcessLabel(cmdLine), getDefaultProcessMap());
		process.setAttribute(IProcess.ATTR_CMDLINE, join(cmdLine, ' '));
		subMonitor.worked(1);
		subMonitor.done();
	}
	
	/**
	 * Returns the flag specified by name in the Jamaica-specific attributes of the 
	 * provided configuration. If the attribute has not been specified, then the 
	 * defaultValue is returned.
	 * 
	 * @param config The launch configuration for the VM.
	 * @param name The name of the flag using the key provided in JamaicaLaunchConfigurationConstants
	 * @param defaultValue Default value for the flag, taken from another source.
	 * @return the value of the flag, or defaultValue if it is not set
	 */
	protected boolean getJamaicaSpecificFlag(VMRunnerConfiguration config,
			String name, boolean defaultValue) {
		// A present value goes through Boolean.parseBoolean, so any string other than a
		// case-insensitive "true" gives false rather than defaultValue. Values must be Strings or
		// the cast throws ClassCastException.
		Map<?, ?> jamaicaSpecificAttributes = config.getVMSpecificAttributesMap();
		boolean flag = defaultValue;
		if (jamaicaSpecificAttributes != null && jamaicaSpecificAttributes.get(name) != null) {
			flag = Boolean.parseBoolean((String) jamaicaSpecificAttributes.get(name));
		}
		return flag;
	}

	protected void addArguments(String[] array, List<String> list) {
		for (String item : array) {
			list.add(item);
		}
	}

	/**
	 * Appends the delimiter after every element, then drops the last character: ["a","b"] with ':'
	 * gives "a:b:" and then "a:b". An empty array gives "".
	 */
	protected String join(String[] array, char delimiter) {
		StringBuffer buffer = new StringBuffer();
		for (String element : array) {
			buffer.append(element);
			buffer.append(delimiter);
		}
		if (buffer.length() 
			> 0) {
			buffer.deleteCharAt(buffer.length() - 1);
		}
		return buffer.toString();
	}

	/**
	 * Uses the platform path separator, ':' on Unix and ';' on Windows.
	 */
	protected String convertClasspath(String[] cp) {
		return join(cp, File.pathSeparatorChar);
	}

	/**
	 * A null path returns null; a path that is not an existing directory makes abort throw a
	 * CoreException.
	 */
	protected File getWorkingDir(VMRunnerConfiguration config) throws CoreException {
		String path= config.getWorkingDirectory();
		if (path == null) {
			return null;
		}
		File dir= new File(path);
		if (!dir.isDirectory()) {
			abort(LaunchingMessages.JamaicaVMRunner_Working_directory_does_not_exist, null, IJavaLaunchConfigurationConstants.ERR_WORKING_DIRECTORY_DOES_NOT_EXIST);
		}
		return dir;
	}
	/**
	 * cmdLine[0] is the executable; the timestamp is medium-style date and time in the default
	 * locale.
	 */
	protected String renderProcessLabel(String[] cmdLine) {
		String format= "{0} ({1})"; 
		String timestamp= DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM).format(new Date(System.currentTimeMillis()));
		return MessageFormat.format(format, cmdLine[0], timestamp);
	}

}

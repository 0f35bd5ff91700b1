package com.norrerel.jamaica.eclipse.jamaicavm;

import com.norrerel.jamaica.eclipse.JamaicaPlugin;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.jdt.launching.IJavaLaunchConfigurationConstants;
import org.eclipse.jdt.launching.IVMInstall;
import org.eclipse.jdt.launching.VMRunnerConfiguration;

/**
 * Responsible for running the Jamaica VM in the Java launcher UI.
 */
public class JamaicaVMRunner extends JavaVMRunner {
	
	public JamaicaVMRunner(IVMInstall vm) {
		super(vm);
	}
	
	/**
	 * Builds the command line in a fixed order: program, boot class path, class path, VM
	 * arguments, main class, then program arguments. The main class must stay between the VM
	 * arguments and the program arguments. Cancellation is checked only before the command is
	 * built and before the process is started.
	 */
	@Override	
	public void run(VMRunnerConfiguration config, ILaunch launch,
			IProgressMonitor monitor) throws CoreException {
	
		if (monitor == null) {
			monitor = new NullProgressMonitor();
		}
		if (monitor.isCanceled()) {
			return;
		}
		
		// Set up the progess monitor
		monitor = new SubProgressMonitor(monitor, 1);
		monitor.beginTask(JamaicaPlugin.getResourceString(
				"JamaicaVMRunner.Launching_virtual_machine..._1"), 2);
		monitor.subTask(JamaicaPlugin.getResourceString(
				"JamaicaVMRunner.Constructing_command_line..._2"));
		// Working directory
		File workingDir = getWorkingDir(config);

		// Program command first, then the options
		StringBuffer fixupCommand = constructProgramString(getJDKLocation(), config);

		// Convert the program string buffer into the command string array
		List cmdLine = new ArrayList();
		cmdLine.add(fixupCommand.toString());

		// A null boot class path adds no option, but an empty array still adds "-Xbootclasspath:"
		// with an empty value. For example, {"a.jar","b.jar"} on Unix gives
		// "-Xbootclasspath:a.jar:b.jar".
		String[] bcp = config.getBootClassPath();
		if (bcp != null) {
			if (bcp.length > 0) {
				cmdLine.add(new StringBuffer("-Xbootclasspath:")
						.append(convertClassPath(bcp)).toString());
			} else {
				cmdLine.add("-Xbootclasspath:");
			}
		}
		
		//Add in the class path from the launch config
        String[] cp = config.getClassPath();
        // An empty class path adds neither "-classpath" nor its value, so the pair is always added
        // together.
        if (cp.length > 0) {
            cmdLine.add("-classpath"); //$NON-NLS-1$
            cmdLine.add(convertClassPath(cp));
        } 
        
        //add vm arguments.
        addArguments(config.getVMArguments(), cmdLine);
                
        // append main method
        cmdLine.add(config.getClassToLaunch());
        
        //append program arguments.
        addArguments(config.getProgramArguments(), cmdLine);
		
		String[] cmdLineArray = new String[cmdLine.size()];
		cmdLine.toArray(cmdLineArray);
		
		// A cancel here returns before any process is started.
		if (monitor.isCanceled()) {
			return;
		}
		monitor.worked(1);
		monitor.subTask(JamaicaPlugin.getResourceString(
				"JamaicaVMRunner.Starting_virtual_machine..._3"));
		Process p = exec(cmdLineArray, workingDir); 
		// If no process is returned, nothing is registered with the launch, but the progress still
		// completes.
		if (p != null) {
            IProcess process = DebugPlugin.newProcess(launch, p, renderProcessLabel(cmdLineArray),getDefaultProcessMap());
            process.setAttribute(IProcess.ATTR_CMDLINE, renderCommandLine(cmdLineArray));
        }
		monitor.worked(1);
		monitor.done();		
	}
	
	/**
	 * Construct the command string that will be used to execute the Jamaica
	 * VM
	 * @param jdkLocation the path to a valid JRE (or JDK)
	 * @param config the VM run configuration
	 * @return the command representing the exec path
	 */
	protected StringBuffer constructProgramString(
			String jdkLocation, VMRunnerConfiguration config) {
		
		// Search for a custom command used to launch the VM
		String customCmdAttribute = null;
		Map attrs = config.getVMSpecificAttributesMap();
		if (attrs != null) {
            customCmdAttribute = (String)attrs.get(IJavaLaunchConfigurationConstants.ATTR_JAVA_COMMAND);
        }
        
		/* Use the custom command if one is given; otherwise use jamaicavm
		   (or jamaicavm.cmd on Windows) from the bin directory, falling
		   back to jamaicavm when that file does not exist */
		
		StringBuffer program = new StringBuffer();
		program.append(jdkLocation).append(File.separator).append("bin") //$NON-NLS-1$
				.append(File.separator);
		
		// Marks where the command name starts so the fallback replaces only the name and keeps the
		// ".../bin/" prefix.
		int tpos = program.length();

		if (customCmdAttribute == null) {
			String jvmCmd = "jamaicavm";
			// The "OS" preference decides the ".cmd" suffix, not the operating system the
			// workbench runs on.
			if (JamaicaPlugin.getDefault().getPreferenceStore().getString("OS").equals("Windows")) {
				jvmCmd = "jamaicavm.cmd";
			}
			program.append(jvmCmd);
			/* check for this file before leaving it on the list */
			if (!(new File(program.toString()).exists())) {
				// For example, a missing "/opt/j/bin/jamaicavm.cmd" becomes
				// "/opt/j/bin/jamaicavm". Only the default name is checked for existence.
				program.replace(tpos, program.length(), "jamaicavm");
			}
		}else{
			// A custom command is always resolved inside the bin directory and is not checked for
			// existence.
			program.append(customCmdAttribute);
		}
		
		return program;
	}
	
	/**
	 * Extract a string representing the class path for the specified classes
	 * @param classList the list of class paths
	 * @return the class path string
	 */
	protected String convertClassPath(String[] classList) {
		// The separator goes before every entry but the first. For example, {"a","b"} gives "a:b"
		// on Unix, and an empty array gives "".
		int count = 0;
		StringBuffer path= new StringBuffer();
		for (int i= 0; i < classList.length; i++) {
			if (count > 0) {
				path.append(File.pathSeparator);
			}
			path.append(classList[i]);
			count++;
		}
		return path.toString();
	}
}

/*
 * Launches a Jamaica program for debugging through a proxy process and attaches the Eclipse Java
 * debugger to that proxy. run builds two command lines: the VM is told to listen on one free port,
 * and the proxy, started from the installation's bin/jamaicavm, connects to "localhost:" plus that
 * port while listening on a second free port. Both processes are registered with the launch. A JDI
 * socket-attach connector, found by getConnector and given the proxy port by specifyArguments,
 * then attaches. A cancellation seen after a process has started destroys every process started so
 * far.
 */
package com.norrerel.jamaica.eclipse.jamaicavm;

import com.sun.jdi.VirtualMachine;
import com.sun.jdi.connect.AttachingConnector;
import com.sun.jdi.connect.Connector;
import com.sun.jdi.connect.IllegalConnectorArgumentsException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.IStatusHandler;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.jdi.Bootstrap;
import org.eclipse.jdt.debug.core.JDIDebugModel;
import org.eclipse.jdt.launching.IJavaLaunchConfigurationConstants;
import org.eclipse.jdt.launching.IVMInstall;
import org.eclipse.jdt.launching.SocketUtil;
import org.eclipse.jdt.launching.VMRunnerConfiguration;

/**
 * Builds on JamaicaVMRunner for the working directory, program string, class path conversion,
 * exec, labels and the fVMInstance field.
 */
public class JamaicaVMDebugRunner extends JamaicaVMRunner
{

	/**
	 * Constructor
	 * 
	 * @param vmInstance the Jamaica VM
	 */
	public JamaicaVMDebugRunner(IVMInstall vmInstance) 
	{
		super(vmInstance);
	}

	/**
	 * Launches the debugger VM
	 * 
	 * @param config the VM configuration
	 * @param launch the Jamaica VM launch
	 * @param monitor a progress monitor
	 */
	public void run(VMRunnerConfiguration config, ILaunch launch, IProgressMonitor monitor) throws CoreException
	{
		// A null monitor is replaced so that the later progress and cancel calls need no null
		// checks.
		if (monitor == null) 
		{
			monitor = new NullProgressMonitor();
		} 
		
		if (monitor.isCanceled()) 
		{
			return;
		}
		// The sub monitor uses one unit of the caller's monitor and splits it into five steps, one
		// worked call per launch stage.
		IProgressMonitor subMonitor =  new SubProgressMonitor(monitor, 1);
		subMonitor.beginTask(Messages.getString("JamaicaDebugVMRunner.Launching_virtual_machine..._1"), 5); //$NON-NLS-1$
		subMonitor.subTask(Messages.getString("JamaicaDebugVMRunner.Finding_free_socket..._2")); //$NON-NLS-1$
		
		File workingPath = getWorkingDir(config);
		// Two ports are needed: port is where the VM waits for the debugger, and proxyPort is
		// where the proxy waits for Eclipse.
		int port = SocketUtil.findFreePort();
		int proxyPort = SocketUtil.findFreePort();
		
		// SocketUtil reports -1 when no free port is found; abort is relied on to end the launch
		// here.
		if (port == -1 || proxyPort == -1) 
		{
			abort(Messages.getString("JamaicaDebugVMRunner.Could_not_find_a_free_socket_for_the_debugger_1"), null, IJavaLaunchConfigurationConstants.ERR_NO_SOCKET_AVAILABLE); //$NON-NLS-1$
		}		
		subMonitor.worked(1);
		subMonitor.subTask(Messages.getString("JamaicaDebugVMRunner.Constructing_command_line..._3")); //$NON-NLS-1$ 
		
		String jamaicaHome = fVMInstance.getInstallLocation().getAbsolutePath();
		String vmPath = this.constructProgramString(config);
		// the proxy is started through the jamaicavm executable of the installation
		StringBuffer proxyPath = new StringBuffer(jamaicaHome);
		proxyPath.append(File.separator);
		proxyPath.append("bin");
		proxyPath.append(File.separator);
		proxyPath.append("jamaicavm");
		ArrayList argumentList = new ArrayList();
		// The program string from constructProgramString comes first, so it is the executable of
		// the command.
		argumentList.add(vmPath);
		
		// add the boot class path
		String[] bootClasspath = config.getBootClassPath();
		// an empty boot class path is still passed as an empty -Xbootclasspath:
		if (bootClasspath != null) 
		{
			if (bootClasspath.length > 0)
			{
				argumentList.add("-Xbootclasspath:" + this.convertClassPath(bootClasspath));				
			} 
			else
			{
				argumentList.add("-Xbootclasspath:");
			}
		}
				
		String[] classpath = config.getClassPath();
		// add the user class path
		if (classpath.length > 0)
		{
			argumentList.add("-classpath");
			argumentList.add(this.convertClassPath(classpath));
		}
		
		// Order matters: VM arguments, then -debug with the port, then the main class, then
		// program arguments. For example, port 5000 gives "-debug:5000" here and "localhost:5000"
		// for the proxy.
		this.addArguments(config.getVMArguments(), argumentList);
				
		argumentList.add("-debug:" + port);
		argumentList.add(config.getClassToLaunch());
		this.addArguments(config.getProgramArguments(), argumentList);
		String[] cmdLineArray = new String[argumentList.size()];
		argumentList.toArray(cmdLineArray);
		
		ArrayList proxyArgumentList = new ArrayList();
		proxyArgumentList.add(proxyPath.toString());
		proxyArgumentList.add("localhost:" + port);
		proxyArgumentList.add(Integer.toString(proxyPort));
		String[] proxyCmdLineArray = new String[proxyArgumentList.size()];
		proxyArgumentList.toArray(proxyCmdLineArray);
		
		if (monitor.isCanceled())
		{
			return;
		}		
		subMonitor.worked(1);
		subMonitor.subTask(Messages.getString("JamaicaDebugVMRunner.Starting_virtual_machine..._4")); //$NON-NLS-1$ 
		// If exec yields no process, the launch ends without an error.
		Process vmProcess = exec(cmdLineArray, workingPath);
		if (vmProcess == null) 
		{
			return;
		}
		
		if (monitor.isCanceled())
		{
			vmProcess.destroy();
			return;
		}
		
		// The proxy is started only after the VM, so it can reach the port the VM listens on.
		Process proxyProcess;
		subMonitor.worked(1);
		subMonitor.subTask(Messages.getString("JamaicaDebugVMRunner.Starting_proxy..._5")); //$NON-NLS-1$		
		proxyProcess = exec(proxyCmdLineArray, workingPath);
		
		if (proxyProcess == null)
		{
			vmProcess.destroy();
			return;
		}
		
		if (monitor.isCanceled())
		{
			vmProcess.destroy();
			proxyProcess.destroy();
			return;
		}
		
		// Only the VM process gets the default process map; the proxy is labelled "jamaicaProxy".
		IProcess process = DebugPlugin.newProcess(launch, vmProcess, renderProcessLabel(vmProcess, cmdLineArray, ""), getDefaultProcessMap());
		IProcess proxyIProcess = DebugPlugin.newProcess(launch, proxyProcess, renderProcessLabel(proxyProcess, new String[]{"jamaicaProxy"}, ""));
		
		// set the command line
		process.setAttribute(IProcess.ATTR_CMDLINE, renderCommandLine(cmdLineArray));
		proxyIProcess.setAttribute(IProcess.ATTR_CMDLINE, renderCommandLine(proxyCmdLineArray));		
		
		subMonitor.worked(1);
		subMonitor.subTask(Messages.getString("JamaicaDebugVMRunner.Establishing_debug_connection..._6")); //$NON-NLS-1$
		AttachingConnector connector = getConnector();
		if (connector == null) 
		{
			vmProcess.destroy();
			proxyProcess.destroy();
			abort(Messages.getString("JamaicaDebugVMRunner.Couldn__t_find_an_appropriate_debug_connector_2"), null, IJavaLaunchConfigurationConstants.ERR_CONNECTOR_NOT_AVAILABLE); //$NON-NLS-1$
		}
				
		// Because the port is set to proxyPort, the debugger attaches to the proxy and not
		// directly to the VM.
		Map arguments = connector.defaultArguments();
		specifyArguments(arguments, proxyPort);
		boolean retry;
		do 
		{
			retry = false;
			try 
			{
				if (monitor.isCanceled()) 
				{
					vmProcess.destroy();
					proxyProcess.destroy();
					return;
				}
				VirtualMachine vm;
				try
				{
					vm = connector.attach(arguments);
				}
				catch (IOException e)
				{
					if (monitor.isCanceled())
					{
						vmProcess.destroy();
						proxyProcess.destroy();
						return;
					}
					// One second attempt, for example when the proxy is not listening yet: it is
					// given time to start first. A second IOException goes to the outer handler.
					try {
						Thread.sleep(2000);
					} catch (InterruptedException ie) {
					}
					vm = connector.attach(arguments);
				}
				// The debug target is bound to the VM's IProcess, with terminate allowed and
				// disconnect not allowed.
				JDIDebugModel.newDebugTarget(launch, vm, renderDebugTarget(config.getClassToLaunch(), port), process, true, false);
				subMonitor.worked(1);
				subMonitor.done();				
				return;
			} 
			catch (IOException e) 
			{
				// After a failed attach, the VM's error output is used first and the proxy's
				// second; any non-empty text becomes the abort message.
				String errorMessage = process.getStreamsProxy().getErrorStreamMonitor().getContents();				
				if (errorMessage.length() == 0)
				{
					errorMessage = proxyIProcess.getStreamsProxy().getErrorStreamMonitor().getContents();
				}
				if (errorMessage.length() != 0)
				{
					abort(errorMessage, e, IJavaLaunchConfigurationConstants.ERR_VM_LAUNCH_ERROR); 										
				}
				else
				{
					// With no error output, a connect-timeout status goes to the registered status
					// handler; a Boolean true result loops back to attach again, and any other
					// result leaves retry false.
					IStatus status = new Status(IStatus.ERROR, "org.eclipse.jdt.launching", IJavaLaunchConfigurationConstants.ERR_VM_CONNECT_TIMEOUT, "", e); //$NON-NLS-1$ //$NON-NLS-2$
					IStatusHandler handler = DebugPlugin.getDefault().getStatusHandler(status);
					if (handler == null) 
					{
						throw new CoreException(status);
					} 
					else 
					{
						Object result = handler.handleStatus(status, this);
						if (result instanceof Boolean) 
						{
							retry = ((Boolean) result).booleanValue();
						}
					}
				}
			} 
			catch (IllegalConnectorArgumentsException e) 
			{
				// Bad connector arguments will not improve on a retry, so the loop is not
				// repeated.
				retry = false; 
				abort(Messages.getString("JamaicaDebugVMRunner.Couldn__t_connect_to_VM_5"), e, IJavaLaunchConfigurationConstants.ERR_CONNECTION_FAILED); //$NON-NLS-1$
			}
		} while (retry);
		
		// Reached when the status handler declines a retry; both processes are then destroyed.
		vmProcess.destroy();
		proxyProcess.destroy();
	}
	
	/**
	 * Returns an attaching connector for JDI
	 * 
	 * @return an attaching connector for JDI
	 */
	protected AttachingConnector getConnector() 
	{
		// Returns the first attaching connector named com.sun.jdi.SocketAttach, or null when the
		// JDI bootstrap offers none.
		List vmAcceptors= Bootstrap.virtualMachineManager().attachingConnectors();
		for (int i= 0; i < vmAcceptors.size(); i++) 
		{
			AttachingConnector connector = (AttachingConnector) vmAcceptors.get(i);
			if ("com.sun.jdi.SocketAttach".equals(connector.name())) 
			{
				return connector;
			}
		}
		return null;
	}

	/**
	 * Configures the given connector arguments for the given port.
	 * 
	 * @param arguments connector arguments
	 * @param port the port the connector should attach to
	 */
	protected void specifyArguments(Map arguments, int port) 
	{
		// The cast expects the map to hold an integer "port" argument, which the socket-attach
		// connector's default arguments include.
		Connector.IntegerArgument portArg = (Connector.IntegerArgument) arguments.get("port");
		portArg.setValue(port); 				
	}
	
}

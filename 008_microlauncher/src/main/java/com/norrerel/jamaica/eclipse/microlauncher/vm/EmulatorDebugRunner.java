/*
 * Runs the emulator under a debugger. run gets a free port and, from getConnector, a JDI socket
 * listening connector, then rewrites the configuration's VM arguments so they start with a JDWP
 * agent that connects back to that port. It starts listening before the parent runner launches the
 * process, and the one accepted connection becomes a debug target of the launch. On failure the
 * listener is stopped through stopListeningQuietly, and connection errors also terminate the
 * launch's processes.
 */
package com.norrerel.jamaica.eclipse.microlauncher.vm;

import com.sun.jdi.VirtualMachine;
import com.sun.jdi.connect.Connector;
import com.sun.jdi.connect.IllegalConnectorArgumentsException;
import com.sun.jdi.connect.ListeningConnector;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.jdi.Bootstrap;
import org.eclipse.jdt.debug.core.JDIDebugModel;
import org.eclipse.jdt.launching.IJavaLaunchConfigurationConstants;
import org.eclipse.jdt.launching.IVMInstall;
import org.eclipse.jdt.launching.SocketUtil;
import org.eclipse.jdt.launching.VMRunnerConfiguration;

/**
 * Debug-mode runner: listens on a free port, starts the emulator with a debug agent that connects
 * back to that port, and hands the accepted connection to the JDI debug model.
 */
public class EmulatorDebugRunner extends EmulatorRunner {

	public EmulatorDebugRunner(IVMInstall vmInstance) {
		super(vmInstance);
	}

	@Override
	public void run(VMRunnerConfiguration config, ILaunch launch, IProgressMonitor monitor) throws CoreException {
		if (monitor == null) {
			monitor = new NullProgressMonitor();
		}
		monitor.subTask(LaunchingMessages.JamaicaVMDebugRunner_Finding_free_socket);
		int port = SocketUtil.findFreePort();
		if (port == -1) {
			abort(LaunchingMessages.JamaicaVMDebugRunner_Could_not_find_a_free_socket_for_the_debugger, null, IJavaLaunchConfigurationConstants.ERR_NO_SOCKET_AVAILABLE);
		}
		ListeningConnector connector = getConnector();
		if (connector == null) {
			abort(LaunchingMessages.JamaicaVMDebugRunner_Could_not_find_an_appropriate_debug_connector, null, IJavaLaunchConfigurationConstants.ERR_CONNECTOR_NOT_AVAILABLE);
		}
		Map<String, Connector.Argument> arguments = connector.defaultArguments();
		((Connector.IntegerArgument) arguments.get("port")).setValue(port); //$NON-NLS-1$
		// The timeout of 30000 ms is set only when the connector offers that argument; it bounds
		// the accept below.
		Connector.Argument timeout = arguments.get("timeout"); //$NON-NLS-1$
		if (timeout != null) {
			timeout.setValue("30000"); //$NON-NLS-1$
		}

		// the debug agent goes before the other VM arguments and connects back to the listener
		String[] vmArgs = config.getVMArguments();
		String[] debugArgs = new String[vmArgs.length + 1];
		debugArgs[0] = "-agentlib:jdwp=transport=dt_socket,suspend=y,address=localhost:" + port; //$NON-NLS-1$
		System.arraycopy(vmArgs, 0, debugArgs, 1, vmArgs.length);
		// The configuration is changed in place, so it still carries the agent argument after the
		// call. Example: {"-Xmx64m"} with port 5005 becomes {"-agentlib:jdwp=...localhost:5005",
		// "-Xmx64m"}.
		config.setVMArguments(debugArgs);

		try {
			monitor.subTask(LaunchingMessages.JamaicaVMDebugRunner_Launching_JamaicaVM_in_debug_mode);
			// Listening starts before the launch because the agent, with suspend=y, connects back
			// as soon as the emulator starts.
			connector.startListening(arguments);
			super.run(config, launch, monitor);
			IProcess[] processes = launch.getProcesses();
			if (processes.length == 0) {
				connector.stopListening(arguments);
				return;
			}
			IProcess process = processes[processes.length - 1];
			monitor.subTask(LaunchingMessages.JamaicaVMDebugRunner_Establishing_debug_connection);
			// This blocks the calling thread until the agent connects or the timeout runs out, and
			// the monitor is not checked meanwhile.
			VirtualMachine vm = connector.accept(arguments);
			connector.stopListening(arguments);
			// The message is formatted with the VM install's name as argument 0 and the port as
			// argument 1.
			String label = MessageFormat.format(LaunchingMessages.JamaicaVMDebugRunner__at_,
					myVMInstallInstance.getName(), Integer.toString(port));
			// This overload allows terminating but not disconnecting, and it resumes the VM on
			// startup by default.
			JDIDebugModel.newDebugTarget(launch, vm, label, process, true, false);
		} catch (CoreException e) {
			// A CoreException, such as one from the parent runner, passes through unchanged once
			// the listener is stopped.
			stopListeningQuietly(connector, arguments);
			throw e;
		} catch (IOException | IllegalConnectorArgumentsException e) {
			stopListeningQuietly(connector, arguments);
			// A connection failure ends every process of the launch, so no emulator is left
			// suspended waiting for a debugger.
			for (IProcess p : launch.getProcesses()) {
				p.terminate();
			}
			abort(LaunchingMessages.JamaicaVMDebugRunner_Could_not_connect_to_VM, e, IJavaLaunchConfigurationConstants.ERR_CONNECTION_FAILED);
		}
	}

	/**
	 * Stops the connector listening, ignoring the case where it is not listening.
	 */
	private void stopListeningQuietly(ListeningConnector connector, Map<String, Connector.Argument> arguments) {
		try {
			connector.stopListening(arguments);
		} catch (IOException | IllegalConnectorArgumentsException ignored) {
			// not listening, or already stopped
		}
	}

	/**
	 * The JDI socket listening connector, or null if the virtual machine manager offers none.
	 */
	protected ListeningConnector getConnector() {
		// Returns the first connector with the socket-listen name.
		List<ListeningConnector> connectors = Bootstrap.virtualMachineManager().listeningConnectors();
		for (ListeningConnector connector : connectors) {
			if ("com.sun.jdi.SocketListen".equals(connector.name())) { //$NON-NLS-1$
				return connector;
			}
		}
		return null;
	}
}

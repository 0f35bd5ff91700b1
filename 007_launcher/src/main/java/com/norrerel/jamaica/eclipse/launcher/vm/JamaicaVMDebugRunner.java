/*
 * Starts the JamaicaVM under a debugger by reversing the usual roles. run picks a free local port
 * and opens a JDI socket listening connector on it, and only then lets the parent runner start the
 * VM. combineVmArgs prefixes the VM's arguments with a JDWP agent that connects back to that port,
 * and the port field is what run and combineVmArgs share. accept waits on a helper thread for that
 * connection while polling for cancellation or process exit, and the connected VirtualMachine
 * becomes a debug target of the launch.
 */
package com.norrerel.jamaica.eclipse.launcher.vm;

import java.io.IOException;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.jdi.Bootstrap;
import org.eclipse.jdt.debug.core.JDIDebugModel;
import org.eclipse.jdt.launching.IVMInstall;
import org.eclipse.jdt.launching.JavaRuntime;
import org.eclipse.jdt.launching.SocketUtil;
import org.eclipse.jdt.launching.VMRunnerConfiguration;

import com.sun.jdi.VirtualMachine;
import com.sun.jdi.connect.Connector;
import com.sun.jdi.connect.IllegalConnectorArgumentsException;
import com.sun.jdi.connect.ListeningConnector;

/**
 * Launches the {@link JamaicaVM} in debug mode: the debug-interface VM is started with a JDWP agent
 * that connects back to a listening connector on a free local port, and the connected VM becomes a
 * Java debug target of the launch.
 */
public class JamaicaVMDebugRunner extends JamaicaVMRunner {

    /** The port the debugger listens on for the launch in progress. */
    private int port = -1;

    public JamaicaVMDebugRunner(IVMInstall vmInstance) {
        super(vmInstance);
    }

    /**
     * The JDWP agent argument comes first, before the configured VM arguments.
     */
    @Override
    protected String[] combineVmArgs(VMRunnerConfiguration config, IVMInstall vmInstall) {
        // This reads the port field set by run, so before run it still holds -1. Example:
        // configured arguments {"-Xmx64m"} with port 5005 become
        // {"-agentlib:jdwp=...address=localhost:5005", "-Xmx64m"}.
        String[] vmArgs = super.combineVmArgs(config, vmInstall);
        String[] allArgs = new String[vmArgs.length + 1];
        // Without server=y the agent connects out to this address instead of listening. suspend=y
        // holds the VM before its main class runs until the debugger is attached.
        allArgs[0] = "-agentlib:jdwp=transport=dt_socket,suspend=y,address=localhost:" + port; //$NON-NLS-1$
        System.arraycopy(vmArgs, 0, allArgs, 1, vmArgs.length);
        return allArgs;
    }

    @Override
    public void run(VMRunnerConfiguration config, ILaunch launch, IProgressMonitor monitor) throws CoreException {
        if (monitor == null) {
            monitor = new NullProgressMonitor();
        }
        monitor.beginTask(LaunchingMessages.JamaicaVMDebugRunner_Launching_JamaicaVM_in_debug_mode, 4);
        monitor.subTask(LaunchingMessages.JamaicaVMDebugRunner_Finding_free_socket);
        port = SocketUtil.findFreePort();
        if (port == -1) {
            abort(LaunchingMessages.JamaicaVMDebugRunner_Could_not_find_a_free_socket_for_the_debugger, null, 117);
        }
        monitor.worked(1);

        ListeningConnector connector = null;
        // The loop does not stop at a match, so if several connectors had this name the last one
        // would be used.
        for (ListeningConnector c : Bootstrap.virtualMachineManager().listeningConnectors()) {
            if ("com.sun.jdi.SocketListen".equals(c.name())) { //$NON-NLS-1$
                connector = c;
            }
        }
        if (connector == null) {
            abort(LaunchingMessages.JamaicaVMDebugRunner_Could_not_find_an_appropriate_debug_connector, null, 118);
        }
        Map<String, Connector.Argument> args = connector.defaultArguments();
        args.get("port").setValue(Integer.toString(port)); //$NON-NLS-1$
        args.get("timeout").setValue(Integer.toString(JavaRuntime.getPreferences().getInt(JavaRuntime.PREF_CONNECT_TIMEOUT))); //$NON-NLS-1$
        try {
            // Listening must start before the VM is launched, because the agent connects back as
            // soon as the VM starts.
            connector.startListening(args);
            super.run(config, launch, monitor);
            IProcess[] processes = launch.getProcesses();
            // Returns without connecting when nothing was started or the user cancelled; the
            // finally block still stops the listener.
            if (processes.length == 0 || monitor.isCanceled()) {
                return;
            }
            IProcess process = processes[processes.length - 1];
            monitor.subTask(LaunchingMessages.JamaicaVMDebugRunner_Establishing_debug_connection);
            VirtualMachine vm = accept(connector, args, process, monitor);
            if (vm == null) {
                return;
            }
            // The name is the main class, the "at" message and localhost:port. The target allows
            // terminating but not disconnecting, and it resumes the VM only if the configuration
            // asks to resume on startup.
            JDIDebugModel.newDebugTarget(launch, vm, config.getClassToLaunch() + " " //$NON-NLS-1$
                    + LaunchingMessages.JamaicaVMDebugRunner__at_ + " localhost:" + port, //$NON-NLS-1$
                    process, true, false, config.isResumeOnStartup());
            monitor.worked(1);
        } catch (IOException | IllegalConnectorArgumentsException e) {
            abort(LaunchingMessages.JamaicaVMDebugRunner_Could_not_connect_to_VM, e, 119);
        } finally {
            try {
                // This stops the listener on every path, including the early returns and failures.
                // An exception here is ignored.
                connector.stopListening(args);
            } catch (Exception e) {
                // already stopped
            }
            monitor.done();
        }
    }

    /**
     * Waits for the started VM to connect, while it is alive and the launch is not cancelled. Gives
     * null when the launch was cancelled or the process ended first.
     */
    private VirtualMachine accept(final ListeningConnector connector, final Map<String, Connector.Argument> args,
            IProcess process, IProgressMonitor monitor) throws CoreException {
        // A one-element array lets the anonymous thread hand back either the VirtualMachine or the
        // exception that accept threw.
        final Object[] result = new Object[1];
        Thread acceptor = new Thread(LaunchingMessages.JamaicaVMDebugRunner_Listening_Connector) {
            public void run() {
                try {
                    result[0] = connector.accept(args);
                } catch (Exception e) {
                    result[0] = e;
                }
            }
        };
        // The thread is a daemon, so a thread still blocked in accept after this method gives up
        // does not keep the JVM alive.
        acceptor.setDaemon(true);
        acceptor.start();
        while (acceptor.isAlive()) {
            // This is checked every 100 ms, the join timeout below. On cancellation the launch is
            // terminated if the process still runs, and null is returned in either case.
            if (monitor.isCanceled() || process.isTerminated()) {
                if (!process.isTerminated()) {
                    process.getLaunch().terminate();
                }
                return null;
            }
            try {
                acceptor.join(100);
            } catch (InterruptedException e) {
                // check again
            }
        }
        if (result[0] instanceof VirtualMachine) {
            return (VirtualMachine) result[0];
        }
        // Otherwise the thread ended with an exception, which becomes the cause of error 119.
        abort(LaunchingMessages.JamaicaVMDebugRunner_Could_not_connect_to_VM, (Throwable) result[0], 119);
        return null;
    }
}

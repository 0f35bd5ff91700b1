package com.norrerel.jamaica.eclipse.launcher.vm;

import com.norrerel.jamaica.eclipse.core.AbstractJamaicaDistribution;
import com.norrerel.jamaica.eclipse.launcher.JamaicaVMDistribution;
import com.norrerel.jamaica.eclipse.launcher.LauncherPlugin;

import java.io.File;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.jdt.launching.AbstractVMRunner;
import org.eclipse.jdt.launching.IJavaLaunchConfigurationConstants;
import org.eclipse.jdt.launching.IVMInstall;
import org.eclipse.jdt.launching.VMRunnerConfiguration;

/**
 * <p>
 * Launches the {@link JamaicaVM} using either a slim or a debug VM executable.
 * </p>
 * <p>
 * Launch configuration (see
 * {@link AbstractVMRunner#run(org.eclipse.jdt.launching.VMRunnerConfiguration, org.eclipse.debug.core.ILaunch, org.eclipse.core.runtime.IProgressMonitor)}
 * allows specifying the type of VM executable to use.
 * </p>
 */
public class JamaicaVMRunner extends AbstractVMRunner {

    /**
     * The {@link IVMInstall} this runner is associated to.
     */
    protected IVMInstall myVMInstallInstance;

    /**
     * Creates a new {@link JamaicaVMRunner}.
     * 
     * @param vmInstance
     *            the {@link IVMInstall} this runner is asociated to
     */
    public JamaicaVMRunner(IVMInstall vmInstance) {
        myVMInstallInstance = vmInstance;
    }

    /**
     * Identifies this plugin.
     */
    @Override
    public String getPluginIdentifier() {
        return "com.norrerel.jamaica.eclipse.launcher";
    }

    /**
     * Constructs the path to the excutable VM of the associated {@link JamaicaVMDistribution} according to
     * the launch configuration and launch mode.
     * 
     * @param config
     *            body of the run configuration
     * @param launchMode
     *            "run", "debug" ...
     * @return the path to the executable binary
     * @throws CoreException
     */
    protected String constructProgramString(VMRunnerConfiguration config, String launchMode) throws CoreException {

        String command = null;
        String vmTypeString = null;
        String vmBinaryName = null;
        Map<?, ?> map = config.getVMSpecificAttributesMap();

        if (map != null) {
            // The binary name is read only for the ALTERNATE type; for every other type it stays
            // null and is never used.
            vmTypeString = (String) map.get("com.norrerel.jamaica.eclipse.launcher.vm.VM_TYPE");
            if (AbstractJamaicaDistribution.VMType.ALTERNATE.name().equals(vmTypeString)) {
                vmBinaryName = (String) map.get("com.norrerel.jamaica.eclipse.launcher.vm.VM_BINARY_NAME");
            }
        }

        AbstractJamaicaDistribution.VMType vmType = null;
        JamaicaVMDistribution dist = JamaicaVMDistribution.findOrSetup(LauncherPlugin.normalize(myVMInstallInstance
                .getInstallLocation().getAbsolutePath()));
        if (dist != null) {

            // With no type configured, debug mode uses the debug-interface VM. Other modes use the
            // default VM if the distribution has one, else the slim VM.
            if (vmTypeString == null) {
                if (ILaunchManager.DEBUG_MODE.equals(launchMode)) {
                    vmType = AbstractJamaicaDistribution.VMType.VM_DEBUG_INTERFACE;
                }
                else {
                    vmType = dist.getVM(AbstractJamaicaDistribution.VMType.VM_DEFAULT) != null ? AbstractJamaicaDistribution.VMType.VM_DEFAULT
                            : AbstractJamaicaDistribution.VMType.VM_SLIM;
                }
            }
            else {
                // Enum valueOf throws IllegalArgumentException for a stored name that is not a
                // VMType constant.
                vmType = AbstractJamaicaDistribution.VMType.valueOf(vmTypeString);
            }

            if (!vmType.equals(AbstractJamaicaDistribution.VMType.ALTERNATE)) {
                command = dist.getVM(vmType);
            }
            else {
                // An ALTERNATE binary is looked up in the host target's bin directory. If that
                // file does not exist, command stays null and the method aborts below.
                String exePath = LauncherPlugin.normalize(dist.getTargetBinDirectory(dist.getHostTarget()) + "/"
                        + vmBinaryName);
                if (new File(exePath).exists()) {
                    command = exePath;
                }
            }

            if (command != null) {
                return command;
            }
        }
        // Reached when no distribution is found or no executable resolves. abort throws
        // CoreException with code 150. The message shows the resolved type name, or the raw
        // configured string if no type was resolved.
        abort(
                MessageFormat.format(LaunchingMessages.JamaicaVMRunner_JamaicaVM_executable___1___not_found_for_VM___2__,
                        new Object[] {
                        vmType != null ? vmType.name() : vmTypeString,
                        myVMInstallInstance.getName() }), null,
                IJavaLaunchConfigurationConstants.ERR_INTERNAL_ERROR);
        // Never reached, because abort always throws.
        return null;
    }

    /**
     * Launches the Jamaica VM by executing the constructed command line.
     */
    @Override
    public void run(VMRunnerConfiguration config, ILaunch launch, IProgressMonitor monitor) throws CoreException {

        if (monitor == null) {
            monitor = new NullProgressMonitor();
        }
        // This launch takes one tick of the caller's monitor, split into two ticks: building the
        // command line and starting the process.
        IProgressMonitor subMonitor = new SubProgressMonitor(monitor, 1);
        subMonitor.beginTask(LaunchingMessages.common_Launching_JamaicaVM, 2);
        subMonitor.subTask(LaunchingMessages.common_Constructing_command_line);

        // Construct the program string.
        String program = constructProgramString(config, launch.getLaunchMode());
        ArrayList<String> arguments = new ArrayList<String>();
        // Argument order matters: executable, VM arguments, classpath, main class, then program
        // arguments. Anything after the main class goes to the program, not the VM.
        arguments.add(program);

        // add VM arguments
        String[] allVMArgs = combineVmArgs(config, myVMInstallInstance);
        addArguments(allVMArgs, arguments);

        // add classpath
        String[] cp = config.getClassPath();
        // -classpath is left out entirely for an empty classpath.
        if (cp.length > 0) {
            arguments.add("-classpath"); //$NON-NLS-1$
            arguments.add(convertClasspath(cp));
        }

        // add main class
        arguments.add(config.getClassToLaunch());
        // add program arguments
        String[] programArgs = config.getProgramArguments();
        addArguments(programArgs, arguments);

        String[] cmdLine =  new String[arguments.size()];
        arguments.toArray(cmdLine);

        ILaunchConfiguration lc = launch.getLaunchConfiguration();
        // Native variables are appended when there is no launch configuration or the attribute is
        // unset.
        boolean appendNativeEnvs = lc != null ? lc.getAttribute(ILaunchManager.ATTR_APPEND_ENVIRONMENT_VARIABLES,
                true) : true;
        String[] envp = mergeEnvironment(addJamaicaEnvironment(config.getEnvironment(), lc), appendNativeEnvs,
                myVMInstallInstance.getInstallLocation().toString());

        subMonitor.worked(1);

        // Cancelling here starts no process. After exec, cancelling destroys the started process
        // instead.
        if (monitor.isCanceled()) {
            return;
        }

        subMonitor.subTask(LaunchingMessages.common_Starting_JamaicaVM);

        Process p = null;
        File workingDir = getWorkingDir(config);
        p = exec(cmdLine, workingDir, envp);
        // With no process there is nothing to register with the launch.
        if (p == null) {
            return;
        }

        if (monitor.isCanceled()) {
            p.destroy();
            return;
        }

        IProcess process = newProcess(launch, p, renderProcessLabel(cmdLine), getDefaultProcessMap());
        // Arguments are joined with single spaces and no quoting, so an argument containing spaces
        // is not distinguishable in this attribute.
        process.setAttribute(IProcess.ATTR_CMDLINE, join(cmdLine, ' '));
        subMonitor.worked(1); // 2 ticks total

        subMonitor.done();

    }

    /**
     * Returns a {@link JamaicaVMDistribution} boolean specific attribute.
     * 
     * @param config
     * @param name
     * @param defaultValue
     * @return
     */
    protected boolean getJamaicaSpecificFlag(VMRunnerConfiguration config, String name, boolean defaultValue) {
        Map<?, ?> jamaicaSpecificAttributes = config.getVMSpecificAttributesMap();
        boolean flag = defaultValue;
        // An absent key keeps the default. Any value other than "true" (case-insensitive) gives
        // false. A non-String value throws ClassCastException.
        if (jamaicaSpecificAttributes != null && jamaicaSpecificAttributes.get(name) != null) {
            flag = Boolean.parseBoolean((String) jamaicaSpecificAttributes.get(name));
        }
        return flag;
    }

    /**
     * Adds the arguments to the list
     * 
     * @param args
     *            the additional arguments to add
     * @param list
     *            the list to add the arguments to
     */
    protected void addArguments(String[] args, List<String> list) {
        // args must not be null; the loop would throw NullPointerException.
        for (String curString : args) {
            list.add(curString);
        }
    }

    /**
     * Joins this array into a String where each entry is separated by the specified delimiter.
     * 
     * @param array
     *            the array to join
     * @param delimiter
     *            the delimiter to use
     * @return the joined string
     */
    protected String join(String[] array, char delimiter) {
        StringBuffer buffer = new StringBuffer();
        for (String s : array) {
            buffer.append(s);
            buffer.append(delimiter);
        }
        // Removes the trailing delimiter. For example, {"a","b"} with ':' becomes "a:b:" and then
        // "a:b". An empty array yields "".
        if (buffer.length() > 0) {
            buffer.deleteCharAt(buffer.length() - 1);
        }
        return buffer.toString();
    }

    /**
     * Converts the array of classpath elements to a single String using the OS specific path separator between each
     * element.
     * 
     * @param cp
     * @return classpath
     */
    protected String convertClasspath(String[] cp) {
        // File.pathSeparatorChar is ';' on Windows and ':' elsewhere.
        String cpstr = join(cp, File.pathSeparatorChar);
        return cpstr;
    }

    /**
     * Returns the working directory to use when launching the VM or <code>null</code> if unspecified
     * 
     * @param config
     * @return working directory or <code>null</code>
     * @throws CoreException
     */
    protected File getWorkingDir(VMRunnerConfiguration config) throws CoreException {
        String path = config.getWorkingDirectory();
        if (path == null) {
            return null;
        }
        File dir = new File(path);
        // A missing or non-directory path aborts with code 108. A null path returns null, so the
        // process starts in the current working directory.
        if (!dir.isDirectory()) {
            abort(LaunchingMessages.JamaicaVMRunner_Working_directory_does_not_exist, null,
                    IJavaLaunchConfigurationConstants.ERR_WORKING_DIRECTORY_DOES_NOT_EXIST);
        }
        return dir;
    }

    /**
     * Merges the native environment with the environment specified in the base configuration and returns an array of
     * strings representing the environment.
     * 
     * @return Environment as an array of strings.
     */
    protected String[] mergeEnvironment(String[] configEnvs, boolean appendNativeEnvs, String jamaica) {
        // The array is sized exactly: configured entries plus native entries plus one slot for
        // JAMAICA. Every slot is filled below.
        int numOfEnvs = configEnvs == null ? 0 : configEnvs.length;

        Map<String, String> nativeEnvs = null;
        if (appendNativeEnvs) {
            nativeEnvs = DebugPlugin.getDefault().getLaunchManager().getNativeEnvironmentCasePreserved();
            numOfEnvs += nativeEnvs == null ? 0 : nativeEnvs.size();
        }
        // one more slot for the JAMAICA variable
        numOfEnvs++;

        String[] envs = new String[numOfEnvs];

        int idx = 0;
        if (appendNativeEnvs && nativeEnvs != null) {
            for (String envName : nativeEnvs.keySet()) {
                // The match is case-sensitive on names starting with "Path", and entries are split
                // on ';' only. Segments containing both "jre" and "bin" are dropped, and a
                // trailing ';' remains. For example, "C:\x;C:\jre\bin" becomes "C:\x;". Empty
                // segments vanish because StringTokenizer skips them.
                if (envName.startsWith("Path")) {
                    // the path potentially needs filtering: Remove a bin directory within the
                    // jre that might get sneaked in
                    String s = nativeEnvs.get(envName);
                    StringTokenizer st = new StringTokenizer(s, ";");
                    StringBuilder sb = new StringBuilder("");
                    while (st.hasMoreTokens()) {
                        String tmp = st.nextToken();
                        if (!(tmp.contains("jre") && tmp.contains("bin"))) {
                            sb.append(tmp + ";");
                        }
                    }
                    s = sb.toString();
                    envs[idx++] = envName + '=' + s; //$NON-NLS-1$
                }
                else {
                    envs[idx++] = envName + '=' + nativeEnvs.get(envName);
                }

            }
        }
        if (configEnvs != null) {
            for (int i = 0; i < configEnvs.length; i++) {
                // Configured entries follow native ones. A name defined in both appears twice in
                // the array.
                envs[idx++] = configEnvs[i];
            }
        }

        // idx equals numOfEnvs - 1 here, so JAMAICA always takes the last slot.
        envs[idx] = "JAMAICA" + '=' + jamaica; //$NON-NLS-1$

        
        return envs;
    }

    /**
     * Appends the variables set in the launch configuration's JamaicaVM environment tab to the
     * configured ones, so they win over variables of the same name.
     */
    protected String[] addJamaicaEnvironment(String[] configEnvs, ILaunchConfiguration lc) throws CoreException {
        Map<String, String> jamaicaEnvs = lc == null ? null : lc.getAttribute(
                "com.norrerel.jamaica.eclipse.launcher.jamaicavm_map", (Map<String, String>) null); //$NON-NLS-1$
        if (jamaicaEnvs == null) {
            return configEnvs;
        }
        List<String> envs = new ArrayList<String>();
        if (configEnvs != null) {
            envs.addAll(Arrays.asList(configEnvs));
        }
        for (Map.Entry<String, String> entry : jamaicaEnvs.entrySet()) {
            envs.add(entry.getKey() + '=' + entry.getValue());
        }
        return envs.toArray(new String[0]);
    }

    /**
     * Renders a process label for the runtime process launched on {@link #run(VMRunnerConfiguration, ILaunch, IProgressMonitor)}.
     * <p>
     * The label is showing the command that was launched and the time of launch.
     * </p>
     * 
     * @param cmdLine
     *            the command line that launched the process.
     * @return the rendered label
     */
    protected String renderProcessLabel(String[] cmdLine) {
        String format = "{0} ({1})"; //$NON-NLS-1$
        String timestamp = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM).format(
                new Date(System.currentTimeMillis()));
        // cmdLine[0] is the VM executable, so the label shows the program path and the local
        // launch time.
        return MessageFormat.format(format, cmdLine[0], timestamp);
    }

}

package com.norrerel.jamaica.eclipse.cdc.runConfiguration;

import com.norrerel.jamaica.eclipse.microlauncher.vm.EmulatorLaunchConfigurationTab;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.jdt.launching.AbstractJavaLaunchConfigurationDelegate;
import org.eclipse.jdt.launching.IVMRunner;
import org.eclipse.jdt.launching.VMRunnerConfiguration;

/**
 * Runs an Xlet on the emulator JRE's runner. The runner gives the emulator no class path or class
 * name, so the Xlet's class path, its class (when set) and the settings of the Emulator Main tab go
 * to the emulator as arguments of one form, -NAME=value.
 */
public class XletLaunchConfigurationDelegate extends AbstractJavaLaunchConfigurationDelegate {

	/** The emulator settings, each passed as -NAME=value with NAME the last part of its key. */
	private static final String[] EMULATOR_SETTINGS = { EmulatorLaunchConfigurationTab.ATTR_START_ARGS,
			EmulatorLaunchConfigurationTab.ATTR_SECURE_CONF, EmulatorLaunchConfigurationTab.ATTR_FONT_PROP,
			EmulatorLaunchConfigurationTab.ATTR_XLET_INSTALL, EmulatorLaunchConfigurationTab.ATTR_XLET_EXTENSION,
			EmulatorLaunchConfigurationTab.ATTR_EXTENSION, EmulatorLaunchConfigurationTab.ATTR_VERBOSE_LEVEL,
			EmulatorLaunchConfigurationTab.ATTR_IS_DAEMON, EmulatorLaunchConfigurationTab.ATTR_AUTO_START_DAEMON,
			EmulatorLaunchConfigurationTab.ATTR_IS_264_OR_NEWER, EmulatorLaunchConfigurationTab.ATTR_THEME };

	@Override
	public void launch(ILaunchConfiguration configuration, String mode, ILaunch launch, IProgressMonitor monitor)
			throws CoreException {
		IVMRunner runner = getVMRunner(configuration, mode);
		String[] classpath = getClasspath(configuration);
		String mainType = getMainTypeName(configuration);

		VMRunnerConfiguration runConfig = new VMRunnerConfiguration(mainType == null ? "" : mainType, classpath); //$NON-NLS-1$
		runConfig.setProgramArguments(getEmulatorArguments(configuration, classpath, mainType));
		runConfig.setVMArguments(DebugPlugin.parseArguments(getVMArguments(configuration)));
		runConfig.setEnvironment(DebugPlugin.getDefault().getLaunchManager().getEnvironment(configuration));
		runConfig.setVMSpecificAttributesMap(getVMSpecificAttributesMap(configuration));
		File workingDir = verifyWorkingDirectory(configuration);
		if (workingDir != null) {
			runConfig.setWorkingDirectory(workingDir.getAbsolutePath());
		}

		if (monitor != null && monitor.isCanceled()) {
			return;
		}
		setDefaultSourceLocator(launch, configuration);
		runner.run(runConfig, launch, monitor);
	}

	/**
	 * -XLET_PATH=the class path, -XLET_CLASS=the Xlet class when one is set, then every emulator
	 * setting that has a value.
	 */
	protected String[] getEmulatorArguments(ILaunchConfiguration configuration, String[] classpath, String mainType)
			throws CoreException {
		List<String> args = new ArrayList<String>();
		args.add("-XLET_PATH=" + String.join(File.pathSeparator, classpath)); //$NON-NLS-1$
		if (mainType != null && !mainType.isEmpty()) {
			args.add("-XLET_CLASS=" + mainType); //$NON-NLS-1$
		}
		Map<String, Object> attributes = configuration.getAttributes();
		for (String key : EMULATOR_SETTINGS) {
			Object value = attributes.get(key);
			if (value != null && !value.toString().isEmpty()) {
				args.add("-" + key.substring(key.lastIndexOf('.') + 1) + "=" + value); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		return args.toArray(new String[0]);
	}
}

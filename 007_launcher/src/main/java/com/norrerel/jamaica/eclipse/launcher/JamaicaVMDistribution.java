/*
 * Describes a Jamaica installation root as a VM distribution by probing its directory layout. The
 * constructor runs four steps in a fixed order: targets and the host target first, then VM
 * binaries, then the version string, then the tools. Tool choice and option classes depend on the
 * parsed major and minor version. Construction throws IllegalArgumentException when the target
 * directory, the host target, any VM or the host target's classes jar is missing. Instances are
 * cached in a static map through findOrSetup, and the path getters build locations under
 * installDirectory/target/<target>.
 */
package com.norrerel.jamaica.eclipse.launcher;

import com.norrerel.jamaica.eclipse.core.AbstractJamaicaDistribution;
import com.norrerel.jamaica.eclipse.core.IToolOptions;
import com.norrerel.jamaica.eclipse.core.ToolType;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jdt.launching.JavaRuntime;

/**
 * Specialisation of a JamaicaDistribution that represents a Jamaica_Root directory
 * containing a VM
 */
@SuppressWarnings("restriction")
public class JamaicaVMDistribution extends AbstractJamaicaDistribution {
	/**
	 * Every entry of the target directory becomes an available target. The host target comes from
	 * the host key of etc/global.conf, or, only if that file is absent, from the target key of
	 * etc/jamaica.conf. An IOException while reading is logged, not thrown, and leaves hostTarget
	 * to the OS fallback.
	 */
	protected void initTargets(IProgressMonitor monitor) {
		monitor.subTask(Messages.JamaicaDistribution_Detecting_available_targets);
		availableTargets = new ArrayList<String>();
		
		File targetDir = new File(installDirectory + File.separator
				+ AbstractJamaicaDistribution.TARGET_DIRECTORY);
		if (!targetDir.isDirectory()) {
			throw new IllegalArgumentException(Messages.JamaicaVMDistribution_Not_a_valid_distro + " No target directory"); //$NON-NLS-1$
		}
		
		for (String target : targetDir.list()) {
			availableTargets.add(target);
		}
		monitor.worked(10);
		
		monitor.subTask(Messages.JamaicaDistribution_Detecting_host_target);
		// Determine hostTarget
		Properties rootJamaicaConf = new Properties();
		File globalConf = new File(installDirectory + File.separator
				+ "etc" + File.separator + "global.conf"); //$NON-NLS-1$ //$NON-NLS-2$
		if (globalConf.isFile()) {
			try (FileInputStream in = new FileInputStream(globalConf)) {
				rootJamaicaConf.load(in);
				hostTarget = rootJamaicaConf.getProperty("host"); //$NON-NLS-1$
			} catch (IOException ioe) {
				LauncherPlugin.log(ioe);
			}
		} else {
			File jamaicaConf = new File(installDirectory + File.separator
					+ "etc" + File.separator + "jamaica.conf"); //$NON-NLS-1$  //$NON-NLS-2$
			if (jamaicaConf.isFile()) {
				try (FileInputStream in = new FileInputStream(jamaicaConf)) {
					rootJamaicaConf.load(in);
					hostTarget = rootJamaicaConf.getProperty("target"); //$NON-NLS-1$
				} catch (IOException ioe) {
					LauncherPlugin.log(ioe);
				}
			}
		}
		if (hostTarget == null) {
			// As a last resort, guess the host target from the OS.
			hostTarget = Platform.getOS().equals(Platform.OS_WIN32) ? "windows-x86" //$NON-NLS-1$
					: "linux-x86_64"; //$NON-NLS-1$
		}
		// This check runs after the fallback, so a guessed host target such as linux-x86_64 still
		// fails if no target entry of that name was listed.
		if (!availableTargets.contains(hostTarget)) {
			throw new IllegalArgumentException(Messages.JamaicaDistribution_Distribution_does_not_contain_the_declared_host_target);
		}

		monitor.worked(5);
	}

	/**
	 * Needs hostTarget from initTargets. One bin directory is chosen, in this order: the host
	 * target's bin, else installDirectory/bin, else installDirectory itself. Every VMType is then
	 * tried there. The LinkedHashMap keeps the insertion order of VMType.values(), which
	 * initVersion relies on when it takes the first entry.
	 */
	protected void initVMs(IProgressMonitor monitor) {
		monitor.subTask(Messages.JamaicaDistribution_Detecting_available_VMs);
		
		availableVMs = new LinkedHashMap<VMType, String>();
		// The VMs live in the host target's bin directory, in the main bin
		// directory, or in the jamaica home itself
		String binDir = installDirectory;
		File targetBinDir = new File(installDirectory + File.separator
				+ AbstractJamaicaDistribution.TARGET_DIRECTORY + hostTarget
				+ File.separator + "bin");  //$NON-NLS-1$
		if (targetBinDir.isDirectory()) {
			binDir = targetBinDir.getAbsolutePath();
		} else {
			File mainBinDir = new File(installDirectory + File.separator
					+ "bin");  //$NON-NLS-1$
			if (mainBinDir.isDirectory()) {
				binDir = mainBinDir.getAbsolutePath();
			}
		}

		for (VMType vmtype : VMType.values()) {
			tryToRegisterVM(vmtype, binDir);
		}

		// An empty map means no VMType pattern matched a file in the chosen directory, so the
		// distribution is rejected here.
		if (availableVMs.isEmpty()) {
			throw new IllegalArgumentException(Messages.JamaicaDistribution_Distribution_has_no_vms); 
		}
		monitor.worked(10);
	}

	/**
	 * Must run after initVMs because the fallback reads availableVMs. It must also run before
	 * initTools, which reads the version segments and isDeveloperBuild set here.
	 */
	protected void initVersion(IProgressMonitor monitor) {
		monitor.subTask(Messages.JamaicaDistribution_Detecting_version); 
		
		// get the version string of this distribution
		Throwable buildInfoException = null;
		try {
			jamaicaVersion = getVersionFromBuildInfo(installDirectory);
		} catch(IOException ioe) {
			buildInfoException = ioe;
		}
		// The build info file wins. Only when reading it throws, or yields null, is the first
		// registered VM run with -version.
		if (buildInfoException != null || jamaicaVersion == null) {
			if (!availableVMs.isEmpty()) {
				// try to read the version string from the first available VM
				VMType vmt = availableVMs.keySet()
					.toArray(new VMType[0])[0];
				jamaicaVersion = getVersionFromBinary(vmt, "-version"); //$NON-NLS-1$
			}
		}
		// If both sources fail, the localized Unknown text becomes the version and the failure is
		// logged rather than thrown.
		if (jamaicaVersion == null) {
			jamaicaVersion = Messages.JamaicaDistribution_Unknown;
			LauncherPlugin.log(MessageFormat.format(
					Messages.JamaicaDistribution_Could_not_determine_the_version_string_for_distribution___1__,
					installDirectory)); 
		}
		parseVersionSegments();
		// A jconfigure.status file in the root marks a developer build, which decides whether
		// initTools adds the internal tools.
		isDeveloperBuild = new File(installDirectory + File.separator
				+ "jconfigure.status").isFile(); //$NON-NLS-1$
		
		monitor.worked(10);
	}

	/**
	 * The three base tools are always tried. For 6.3 a developer build adds only the two internal
	 * tools; 6.4 also adds the jar accelerator; 8.5 or later also adds the profile analyzer. A
	 * tool whose options fail to initialise is logged and skipped, and the loop goes on with the
	 * next tool.
	 */
	protected void initTools(IProgressMonitor monitor) {
		monitor.subTask(Messages.JamaicaDistribution_Detecting_available_tools);
		List<ToolType> tools = new ArrayList<ToolType>();
		tools.add(ToolType.JAMAICA);
		tools.add(ToolType.JAMAICAH);
		tools.add(ToolType.THREADMONITOR);
		if (getVersionMajor() >= 6) {
			if (isDeveloperBuild()) {
				tools.add(ToolType.JAMAICA_INTERNAL);
				tools.add(ToolType.JAMAICAH_INTERNAL);
			}
			// Major above 6 covers every later release regardless of minor, so for example 7.0
			// passes even though its minor is below 4.
			if (getVersionMajor() > 6 || (getVersionMajor() == 6 && getVersionMinor() >= 4)) {
				tools.add(ToolType.JARACCELERATOR);
			}
			if (getVersionMajor() > 8 || (getVersionMajor() == 8 && getVersionMinor() >= 5)) {
				tools.add(ToolType.PROFILE_ANALYZER);
			}
		}
		
		Exception e = null;
		for (ToolType tool : tools) {
			e = tryToRegisterTool(tool);
			if (e != null) {
				LauncherPlugin.log(new StringBuilder("In ").append(this).append(": ") //$NON-NLS-1$ //$NON-NLS-2$
						.append("Could not register tool: ") //$NON-NLS-1$
						.append(tool.toolname()).toString(), e); 
			}
		}
		monitor.worked(10);
	}
	
	/**
	 * The init order matters: VM detection needs the host target, the version fallback needs the
	 * VMs, and tool selection needs the version. The 45 units given to beginTask equal the sum of
	 * the worked calls in the four steps (15 + 10 + 10 + 10).
	 */
	public JamaicaVMDistribution(String installDirectory, IProgressMonitor monitor) {
		super();
		
		// creation of Jamaica VM distribution, so set the distribution
		// type to VM
		this.distroType = DistroType.VM;
		this.installDirectory = installDirectory;
		// The display name comes from the JDT VM install type registered under this id.
		this.name = JavaRuntime.getVMInstallType(
				"com.norrerel.jamaica.eclipse.launcher.vm.JamaicaVMType") //$NON-NLS-1$
				.getName();
		availableTools = new LinkedHashMap<ToolType, IToolOptions>();
		
		monitor.beginTask(MessageFormat.format(
				Messages.JamaicaDistribution_Getting_distribution_information_for___1__,
				installDirectory), 45); 
		initTargets(monitor);
		initVMs(monitor);
		initVersion(monitor);
		initTools(monitor);

		// Needs at least one VM and an existing classes jar for the host target. A distribution
		// that passed every init step can still be rejected here.
		if (!isWorkingBuild()) {
			throw new IllegalArgumentException(MessageFormat.format(
							Messages.JamaicaDistribution_Distribution___1___will_not_work_properly_as_a_JRE___,
							installDirectory));
		}
		
		// Finished
		monitor.done();
	}

	/**
	 * Keeps track of detected VM homes and their corresponding JamaicaDistribution
	 * objects, so that if different launch configurations work with the same VM,
	 * they get the java execution environment from the same JamaicaDistribution
	 * object, in order to avoid different configurations accidentally working
	 * with independent copies.
	 */
	public static Map<String, JamaicaVMDistribution> distributions 
		= new LinkedHashMap<String, JamaicaVMDistribution>();

	/**
	 * Find distribution at <code>jamaicadir</code> in the cache or create and initialise
	 * it.
	 *
	 * @param jamaicadir
	 *            Jamaica installation root directory or root target directory
	 * @return initialised JamaicaDistribution, or <code>null</code> if a valid
	 *         Jamaica distro could not be set up. Diagnostic information is
	 *         tracked in the <code>errDesc</code> parameter, if provided.
	 */
	public static JamaicaVMDistribution findOrSetup(String jamaicadir) {
		return findOrSetup(jamaicadir, null);
	}
	
	/**
	 * Delegates lookup and creation to the base class, with the static distributions map as cache,
	 * and casts the result back.
	 */
	public static JamaicaVMDistribution findOrSetup(String jamaicadir,
			StringBuilder errDesc) {
		return (JamaicaVMDistribution) AbstractJamaicaDistribution.findOrSetup(jamaicadir, errDesc,
				distributions, JamaicaVMDistribution.class);
	}

	/**
	 * Chooses the options class by version: ToolInfoOptions for 8.5 and later, JarExportedOptions
	 * for 6.0 to 8.4, BoxiOptions for 3.2 to 5.x, NullOptions before that. For example, 8.4 falls
	 * to the second branch because its minor is below 5. An exception from init is returned
	 * instead of thrown, and only an initialised tool is stored.
	 */
	protected Exception tryToRegisterTool(ToolType tool) {
		Exception retval = null;
		int major = getVersionMajor();
		int minor = getVersionMinor();

		IToolOptions toolOptions = null;
		if (major > 8 || (major == 8 && minor >= 5)) {
			toolOptions = new ToolInfoOptions();
		} else if (major >= 6) {
			toolOptions = new JarExportedOptions();
		} else if (major > 3 || (major == 3 && minor >= 2)) {
			toolOptions = new BoxiOptions();
		} else {
			// Jamaica prior to 3.2 gets no tool options
			toolOptions = new NullOptions();
		}
		try {
			toolOptions.init(this, tool);
			availableTools.put(tool, toolOptions);
		} catch (Exception e) {
			retval = e;
		}
		return retval;
	}

	/**
	 * Registers the first binary in <code>binDir</code> that matches the
	 * pattern of the given VM type.
	 */
	protected void tryToRegisterVM(final VMType type, String binDir) {
		// Only VMType constants whose name starts with VM can match, so other constants never
		// register a binary.
		final FilenameFilter vmBinaryFilter = new FilenameFilter() {
			public boolean accept(File dir, String name) {
				if (type.name().startsWith("VM") //$NON-NLS-1$
						&& type.getPattern().matcher(name)
								.matches()) {
					return true;
				}
				return false;
			}
		};
		String[] foundVmBinaries = null;
		File vmExeDir = new File(binDir);
		File chosenVmExe = null;
		if (vmExeDir.exists()) {
			foundVmBinaries = vmExeDir
					.list(vmBinaryFilter);
		}
		// File.list gives no defined order, so with several matching files the one chosen can
		// differ between file systems.
		if (foundVmBinaries != null && foundVmBinaries.length > 0) {
			chosenVmExe = new File(binDir + File.separator
					+ foundVmBinaries[0]);
		}
		// The normalised absolute path is stored, so later lookups in availableVMs get a
		// consistent form of the path.
		if (chosenVmExe != null && chosenVmExe.exists()) {
			this.availableVMs.put(type, 
					LauncherPlugin.normalize(chosenVmExe.getAbsolutePath()));
		}
	}
	/**
	 * Returns null for an unknown target. The path itself is not checked for existence, unlike in
	 * getClassesDirectory and getClassesJar.
	 */
	public String getTargetBinDirectory(String target) {
		if (availableTargets.contains(target)) {
			return LauncherPlugin.normalize(installDirectory + File.separator
					+ "target" + File.separator //$NON-NLS-1$
					+ target + File.separator + "bin"); //$NON-NLS-1$
		}
		return null;
	}
	@Override
	public String getClassesDirectory(String target) {
		String retval = null;
		if (availableTargets.contains(target)) {
			retval = LauncherPlugin.normalize(installDirectory + File.separator + "target" //$NON-NLS-1$
					+ File.separator + target + File.separator + "classes"); //$NON-NLS-1$
			// A missing classes directory yields null, the same as an unknown target.
			if (!fileExists(retval, true)) {
				retval = null;
			}
		}
		return retval;
	}
	/**
	 * The jar layout follows the major version: 1 to 5 use classes/jamaica-classes.jar, 6 to 8 use
	 * lib/rt.jar, 9 to 17 use modules/java.base.jar, and any other major, including 0 and 18 or
	 * above, uses lib/rt.jar. The result is null if the target is unknown or the file is missing,
	 * which makes isWorkingBuild fail for the host target.
	 */
	public String getClassesJar(String target) {
		String retval = null;
		if (availableTargets.contains(target)) {
			if (getVersionMajor() > 0 && getVersionMajor() < 6) {
				// major versions 1 to 5
				retval = LauncherPlugin.normalize(installDirectory + File.separator + "target" //$NON-NLS-1$
						+ File.separator + target + File.separator + "classes" //$NON-NLS-1$
						+ File.separator + "jamaica-classes.jar"); //$NON-NLS-1$
			} else if (getVersionMajor() > 5 && getVersionMajor() < 9) {
				// major versions 6 to 8
				retval = LauncherPlugin.normalize(installDirectory + File.separator + "target" //$NON-NLS-1$
						+ File.separator + target + File.separator + "lib" //$NON-NLS-1$
						+ File.separator + "rt.jar"); //$NON-NLS-1$
			} else if(getVersionMajor() > 8 && getVersionMajor() < 18) {
				// major versions 9 to 17
				retval = LauncherPlugin.normalize(installDirectory + File.separator + "target" //$NON-NLS-1$
						+ File.separator + target + File.separator + "modules" //$NON-NLS-1$
						+ File.separator + "java.base.jar"); //$NON-NLS-1$
			} else {
				// all other versions
				retval = LauncherPlugin.normalize(installDirectory + File.separator + "target" //$NON-NLS-1$
						+ File.separator + target + File.separator + "lib" //$NON-NLS-1$
						+ File.separator + "rt.jar"); //$NON-NLS-1$
			}
			if (!fileExists(retval, false)) {
				retval = null;
			}
		}
		return retval;
	}	
	
	/**
	 * Returns an empty array when the target is unknown or the folder is not a directory.
	 * Otherwise it returns the folder's names that occur in filterList, turned in place into
	 * normalised full paths; listed names with no file are simply absent.
	 */
	protected String[] getLibraryJARS(final String target,
			final File libFolder, final List<String> filterList) {
		String[] detectedJars = new String[0];
		
		if (!this.availableTargets.contains(target) || !libFolder.isDirectory())
			return detectedJars;
		
		detectedJars = libFolder
				.list(new FilenameFilter() {
					public boolean accept(File dir, String name) {
						return filterList.contains(name);
					}
				});
		
		for (int i = 0; i < detectedJars.length; i++) {
			detectedJars[i] = LauncherPlugin.normalize(libFolder
					+ File.separator + detectedJars[i]);
		}
		return detectedJars;
	}
	
	/**
	 * For major 9 and later, module jars come first in the result, followed by whichever of the
	 * five fixed lib jars exist.
	 */
	public String[] getAdditionalLibraryJARS(String target) {
		List<String> result = new ArrayList<String>();
		List<String> filterList = new ArrayList<String>();
		
		// collect the separated module JARs (major version 9 and later)
		if (getVersionMajor() > 8) {
			// ${installDirectory}/target/${target}/modules/*.jar
			File targetModuleFolder = new File(installDirectory
					+ File.separator + "target" + File.separator + target
					+ File.separator + "modules");  //$NON-NLS-1$
			// listFiles returns null for a missing folder, in which case no module names are
			// collected.
			File[] modules = targetModuleFolder.listFiles();
			if (modules != null) {
				for (File module : modules) {
					// java.base.jar is excluded because getClassesJar already returns it for
					// majors 9 to 17. For example, a modules folder holding java.base.jar and
					// a.jar contributes only a.jar.
					if (!module.isFile() || !module.getName().endsWith(".jar") ||
							module.getName().equals("java.base.jar"))
						continue;
					
					// keep modules other than java.base.jar
					filterList.add(module.getName());
				}
			}
			result.addAll(Arrays.asList(getLibraryJARS(target,
					targetModuleFolder, filterList)));
		}
		
		// collect the known library JARs
		// ${installDirectory}/target/${target}/lib/*.jar
		File targetLibFolder = new File(installDirectory
				+ File.separator + "target" + File.separator + target
				+ File.separator + "lib");  //$NON-NLS-1$
		filterList = Arrays.asList("resources.jar", "jsse.jar", "jce.jar",  //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$
				"charsets.jar", "jfr.jar");  //$NON-NLS-1$//$NON-NLS-2$
		result.addAll(Arrays.asList(getLibraryJARS(target,
				targetLibFolder, filterList)));
		
		return result.toArray(new String[0]);
	}
	
	/**
	 * Only the ten listed names in lib/ext are returned; any other jars there are ignored.
	 */
	public String[] getExtensionLibraryJARS(String target) {
		// ${installDirectory}/target/${target}/lib/ext/*.jar
		File targetExtensionFolder = new File(installDirectory
				+ File.separator + "target" + File.separator + target
				+ File.separator + "lib" + File.separator + "ext"); //$NON-NLS-1$  //$NON-NLS-2$
		List<String> filterList = Arrays.asList("localedata.jar",  //$NON-NLS-1$
				"sunec.jar", "sunjce_provider.jar", "nashorn.jar", //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$
				"jaccess.jar", "zipfs.jar", "jfxrt.jar",  //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$
				"cldrdata.jar", "dnsns.jar", "sunpkcs11.jar"); //$NON-NLS-1$//$NON-NLS-2$
		return getLibraryJARS(target, targetExtensionFolder, filterList);
	}
	
	public boolean isWorkingBuild() {
		if ((availableVMs.size() > 0) && getClassesJar(getHostTarget()) != null) {
			return true;
		}
		return false;
	}

	/**
	 * Null when BUILD_INFO does not exist under the root.
	 */
	public String getBuildInfoFile() {
		String retval = null;
		retval = LauncherPlugin.normalize(installDirectory + File.separator + BUILD_INFO);
		if (!fileExists(retval, false)) {
			retval = null;
		}
		return retval;
	}
	
	/**
	 * Takes the raw output from the base class and tries the build pattern before the older
	 * version pattern, using group 1 of the first full match. For example, JamaicaVM (Build 8.5-1)
	 * yields 8.5-1, and Jamaica Version 3.2 yields 3.2. Because matches needs the whole string and
	 * . stops at line breaks, output spanning several lines matches neither and gives null.
	 */
	@Override
	protected String getVersionFromBinary(VMType vmtype, String versionOption) {
		String result = null;
		String regexOld = ".*[Jj]amaica.*[Vv]ersion (\\d+[.]\\d+.*)"; //$NON-NLS-1$
		String regexNew = ".*[Jj]amaicaVM.*[Bb]uild (\\d+[.]\\d+.*)[)]"; //$NON-NLS-1$
		Pattern[] verPats = { Pattern.compile(regexNew), Pattern.compile(regexOld) };
		String versionOutput = super.getVersionFromBinary(vmtype, versionOption);
		if (versionOutput != null) {
			for (Pattern pat : verPats) {
				Matcher mat = pat.matcher(versionOutput);
				if (mat.matches()) {
					result = mat.group(1);
					break;
				}
			}
		}
		return result;
	}
}

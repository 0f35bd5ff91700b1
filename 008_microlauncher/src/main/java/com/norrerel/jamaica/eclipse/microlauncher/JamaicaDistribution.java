package com.norrerel.jamaica.eclipse.microlauncher;

import com.norrerel.jamaica.eclipse.core.AbstractJamaicaDistribution;
import com.norrerel.jamaica.eclipse.core.ToolType;

import java.io.File;
import java.io.FilenameFilter;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Platform;

/**
 * represents an individual Jamaica Micro Eclipse distribution
 * 
 */
public class JamaicaDistribution extends AbstractJamaicaDistribution {
	
	/**
	 * Binaries that reject -version are reported as version 1.0.0 instead of passing the error
	 * text on as a version; a null result is passed through unchanged.
	 */
	@Override
	protected String getVersionFromBinary(VMType vmtype, String versionOption) {
		final String noVersionOptionString = "unknown option '-version'"; //$NON-NLS-1$
		String result = super.getVersionFromBinary(vmtype, versionOption);
		if (result != null && result.contains(noVersionOptionString))
			// the binary does not support the version option, so call it 1.0.0
			result = "1.0.0"; //$NON-NLS-1$
		return result;
	}

	/**
	 * The scan runs in a fixed order: targets, then host target, then emulators, then version.
	 * Each step reads what the step before filled in. It throws IllegalArgumentException if there
	 * is no target directory, if the host target is missing, or if the build is not usable.
	 */
	public JamaicaDistribution(String installDirectory, final IProgressMonitor monitor) {
		// an emulator distribution is an unpacked CAR
		this.distroType = DistroType.CAR;
		this.installDirectory = installDirectory;
		this.availableTools = new LinkedHashMap<>();
		
		// Total of 45 matches the worked() calls below: 10+10+10+10+5.
		monitor.beginTask(MessageFormat.format(Messages.JamaicaDistribution_Getting_distribution_information_for___1__, installDirectory), 45);
		
		// first figure out what's available
		monitor.subTask(Messages.JamaicaDistribution_Detecting_available_targets);
		
		availableTargets = new ArrayList<String>();
		File targetDir = new File(installDirectory + File.separator + TARGET_DIRECTORY);
		if (targetDir.isDirectory()) {
			// Every entry counts as a target, plain files included, in whatever order the
			// filesystem lists them.
			for (String target:targetDir.list()) {
				availableTargets.add(target);
			}
		} else
			throw new IllegalArgumentException(Messages.JamaicaDistribution_Not_a_valid_distro+" No target directory"); //$NON-NLS-1$
		monitor.worked(10);
		
		// check to see which is the host target, if there is one in this distribution
		monitor.subTask(Messages.JamaicaDistribution_Detecting_host_target);
		// The first target in listing order with an emulator anywhere beneath it becomes the host.
		// With several such targets, which one wins depends on the filesystem.
		for (File curTarget:targetDir.listFiles()) {
			if(recurFileSearch(curTarget, VMType.XLET_EMU_DEFAULT.getPattern())) {
				hostTarget = curTarget.getName();
				break;
			}
		}
		if (hostTarget == null) {
			// no emulator found in any target, fall back to a default host target for the current platform
			hostTarget = (Platform.getOS().equals(Platform.OS_WIN32) ? "windows-x86" : "linux-x86_64"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		monitor.worked(10);
		
		// This also rejects the platform fallback above when that target directory is absent.
		if (! availableTargets.contains(hostTarget))
			throw new IllegalArgumentException(Messages.JamaicaDistribution_Distribution_does_not_contain_the_declared_host_target);
		
		monitor.subTask(Messages.JamaicaDistribution_Detecting_available_emulators);
		availableVMs = new LinkedHashMap<VMType, String>();
		// Not null here, because the host target was just checked against availableTargets.
		String binDir = getTargetBinDirectory(getHostTarget());
		for (VMType vmtype:VMType.values()) {
			tryToRegisterVM(vmtype, binDir);
		}
		monitor.worked(10);
		
		monitor.subTask(Messages.JamaicaDistribution_Detecting_version);
		
		this.jamaicaVersion = getVersionFromBinary(VMType.XLET_EMU_DEFAULT, "-version"); //$NON-NLS-1$
		if (this.jamaicaVersion == null) {
			this.jamaicaVersion = Messages.JamaicaDistribution_Unknown;
			MicroLauncherPlugin.log(MessageFormat.format(Messages.JamaicaDistribution_Could_not_determine_the_version_string_for_distribution___1__, installDirectory));
		}
		monitor.worked(10);
		
		// Runs after jamaicaVersion is set, so it also sees the Unknown placeholder when detection
		// failed.
		parseVersionSegments();
		monitor.worked(5);
		
		// Needs availableVMs filled in, so it must stay after emulator detection.
		if (!isWorkingBuild()) {
			throw new IllegalArgumentException(MessageFormat.format(Messages.JamaicaDistribution_Distribution___1___will_not_work_properly_as_a_JRE___, installDirectory));
		}
		
		monitor.done();
	}
	
	/**
	 * we keep a list of all the distributions in use, so that we don't
	 * have to go out and scan them from the filesystem repeatedly;
	 * 
	 * this map handles checking this list transparently
	 */
	public static Map<String, JamaicaDistribution> distributions =
		new LinkedHashMap<String, JamaicaDistribution>();
	
	/**
	 * if the distribution is already in the internal store, just return it,
	 * otherwise it constructs it from scratch
	 * 
	 * @param path the distribution directory
	 * @return the distribution for the given path
	 */
	public static JamaicaDistribution findOrSetupDistribution (String path)
	{		
		return findOrSetupDistribution(path, null);
	}
	
	/**
	 * this can be called from the UI thread without a progress monitor
	 * 
	 * @param path the distribution directory
	 * @param errDesc receives a description of any error, may be null
	 * @return the distribution for the given path
	 */
	public static JamaicaDistribution findOrSetupDistribution (String path, StringBuilder errDesc) {		
		return (JamaicaDistribution)findOrSetup(path, errDesc, distributions, JamaicaDistribution.class);
	}
	
	/*
	 * registers the first emulator binary in binDir matching the given
	 * type as a launch target
	 */
	protected void tryToRegisterVM(VMType type, String binDir) {

		// Only XLET_EMU types can match, so other VM types are never registered.
		FilenameFilter vmBinaryFilter = new FilenameFilter() {
			public boolean accept(File dir, String name) {
				if 
				(
						type.name().startsWith("XLET_EMU") //$NON-NLS-1$
						&&
						type.getPattern().matcher(name).matches()
				)
					return true;
				else return false;
			}
		};
		
		String[] foundVmBinaries = null;
		File vmExeDir = new File(binDir);
		File chosenVmExe = null;
		
		if (vmExeDir.exists())
			foundVmBinaries = vmExeDir.list(vmBinaryFilter);
		
		// list() order is unspecified, so when several binaries match, the chosen one depends on
		// the filesystem.
		if (foundVmBinaries != null && foundVmBinaries.length > 0)
			chosenVmExe = new File( binDir + File.separator + foundVmBinaries[0]);
		
		if (chosenVmExe != null && chosenVmExe.exists())
		{
			availableVMs.put(type, MicroLauncherPlugin.normalize( chosenVmExe.getAbsolutePath() ));
		}
	}
	
	/**
	 * An emulator distribution carries no developer tools, so none is registered.
	 */
	@Override
	protected Exception tryToRegisterTool(ToolType toolname) {
		return null;
	}

	/**
	 * Returns null for a target not found during the scan. The path is not checked for existence.
	 */
	public String getTargetBinDirectory(String target) {
		if (availableTargets.contains(target)) {
			return MicroLauncherPlugin.normalize(installDirectory + File.separator + TARGET_DIRECTORY + target + File.separator + "bin"); //$NON-NLS-1$
		} else
			return null;
	}
	
	/**
	 * Returns null when the build info file is absent.
	 */
	public String getBuildInfoFile () {
		
		String retval = null;
		
		retval = MicroLauncherPlugin.normalize(installDirectory + File.separator + BUILD_INFO);
		
		if (!fileExists(retval, false)) {
			retval = null;
		}
		
		return retval;
	}

	/**
	 * Returns null if the target is unknown or its classes directory does not exist.
	 */
	public String getClassesDirectory(String target) {
		String retval = null;
		
		if (availableTargets.contains(target)) {
			retval = MicroLauncherPlugin.normalize(installDirectory + File.separator + "target" + File.separator + target + File.separator + "classes"); //$NON-NLS-1$ //$NON-NLS-2$
			if (!fileExists(retval, true))
				retval = null;
		}
		return retval;
	}

	/**
	 * Prefers lib/rt.jar and falls back to classes/jamaica-classes.jar. Returns null if neither
	 * exists.
	 */
	public String getClassesJar(String target) {
		
		String retval = null;
		
		if (availableTargets.contains(target)) {
			retval = MicroLauncherPlugin.normalize(installDirectory + File.separator + "target" + File.separator + target + File.separator + "lib" + File.separator + "rt.jar"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
			
			if (!fileExists(retval, false))
			{
				retval = MicroLauncherPlugin.normalize(installDirectory + File.separator + "target" + File.separator + target + File.separator + "classes" + File.separator + "jamaica-classes.jar"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
				if (!fileExists(retval, false)) {
					retval = null;
				}
			}
		}
		
		return retval;
	}
	
	/**
	 * Tries lwuit.jar first, then lwuit-cdc.jar. Returns null if neither exists.
	 */
	public String getLwuitJar(String target) {
		
		String retval = null;
		
		if (availableTargets.contains(target)) {
			String[] lwuitFileNames = new String[] { "lwuit.jar", "lwuit-cdc.jar" }; //$NON-NLS-1$ //$NON-NLS-2$
			
			for (String fileName : lwuitFileNames) {
				retval = MicroLauncherPlugin.normalize(installDirectory + File.separator + "target" + File.separator + target + File.separator + "lib" + File.separator + fileName); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
				
				if (fileExists(retval, false)) {
					return retval;
				} else retval = null;
			}
		}
		
		return retval;
	}
	
	/**
	 * Tries codename1.jar first, then codename1-cdc.jar. Returns null if neither exists.
	 */
	public String getCodename1Jar(String target) {
		
		String retval = null;
		
		if (availableTargets.contains(target)) {
			String[] codename1FileNames = new String[] { "codename1.jar", "codename1-cdc.jar" }; //$NON-NLS-1$ //$NON-NLS-2$
			
			for (String fileName : codename1FileNames) {
				retval = MicroLauncherPlugin.normalize(installDirectory + File.separator + "target" + File.separator + target + File.separator + "lib" + File.separator + fileName); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
				
				if (fileExists(retval, false)) {
					return retval;
				} else retval = null;
			}
		}
		
		return retval;
	}
	
	public String getThemeJar(String target) {
		
		String retval = null;
		
		if (availableTargets.contains(target)) {
			retval = MicroLauncherPlugin.normalize(installDirectory + File.separator + "target" + File.separator + target + File.separator + "lib" + File.separator + "theme.jar"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
			
			if (!fileExists(retval, false)) {
				retval = null;
			}
		}
		
		return retval;
	}
	
	/**
	 * Never returns null: an empty list means an unknown target or no themes directory. Paths are
	 * absolute but not normalized, in listing order.
	 */
	public ArrayList<String> getThemeJars(String target) {
		
		ArrayList<String> themePaths = new ArrayList<String>();
		
		String themeDirPath = null;
		
		if (availableTargets.contains(target)) {
			themeDirPath = MicroLauncherPlugin.normalize(installDirectory + File.separator + "target" + File.separator + target + File.separator + "themes");  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			
			File themeDir = new File(themeDirPath);
			
			if (themeDir.exists() && themeDir.isDirectory()) {
				// everything in this directory whose name ends in .jar
				File[] jars = themeDir.listFiles();
				
				for (int i = 0; i < jars.length; i++) {
					if (jars[i].getName().endsWith(".jar")) //$NON-NLS-1$
						themePaths.add(jars[i].getAbsolutePath());
				}
			}
		}
		return themePaths;
	}

	/**
	 * Returns null, not an empty array, for an unknown target or a missing lib directory. It
	 * leaves out jars that the other getters already supply. For example, rt.jar, lwuit-cdc.jar
	 * and foo.jar yield only foo.jar.
	 */
	public String[] getAdditionalLibraryJARS(String target)
	{
		String[] jars = null;
		
		if (availableTargets.contains(target)) {
			File libs = new File(installDirectory + File.separator + "target" + File.separator + target + File.separator + "lib"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
			
			if (libs.isDirectory()) {
				jars = libs.list(new FilenameFilter(){
					public boolean accept(File dir, String name) {
						boolean retval = false;
						
						if (name.endsWith(".jar") && 
							!name.equals("theme.jar") && //$NON-NLS-1$
							!name.matches("lwuit(\\-cdc)?\\.jar") && //$NON-NLS-1$
							!name.equals("rt.jar") && //$NON-NLS-1$
							!name.matches("codename1(\\-cdc)?\\.jar")) //$NON-NLS-1$
						{
							retval = true;
						}
						return retval;
					}
					
				});
				
				for (int i = 0; i < jars.length; i++) {
					jars[i] = MicroLauncherPlugin.normalize(libs + File.separator + jars[i]);
				}
			}
		}
		
		return jars;
	}
	
	/**
	 * Usable means at least one emulator, a class library, LWUIT or Codename One, and a theme jar
	 * or a default theme, all for the host target.
	 */
	public boolean isWorkingBuild() {
		boolean retval = false;
		
		if (availableVMs.size() > 0 &&
			getClassesJar(getHostTarget()) != null &&
			(getLwuitJar(getHostTarget()) != null ||
				getCodename1Jar(getHostTarget()) != null) &&
			(getThemeJar(getHostTarget()) != null ||
					getDefaultTheme() != null))
			
			retval = true;
		
		return retval;
	}
	
	/**
	 * Takes the first name ending in default.jar in listing order, so a name like mydefault.jar
	 * also matches.
	 */
	public String getDefaultTheme () {
		String result = null;
		
		ArrayList<String> themes = getThemeJars(getHostTarget());
		
		for (String s : themes) {
			if (s.endsWith("default.jar")) { //$NON-NLS-1$
				result = s;
				break;
			}
		}
		
		return result;
	}

	/**
	 * Depth-first search that stops at the first hit. Only the bare file name is tested, and it
	 * must match the whole pattern.
	 */
	private boolean recurFileSearch(File startLocation, Pattern target) {
		boolean retval = false;
		
		if (startLocation != null && target != null && startLocation.exists()) {
			if (startLocation.isDirectory()) {
				for (File curFile:startLocation.listFiles()) {
					retval = recurFileSearch(curFile, target);
					if (retval) break;
				}
			} else if (startLocation.isFile()) {
				retval = target.matcher(startLocation.getName()).matches();
			}
		} else retval = false;
		
		return retval;
	}
}

/*
 * Describes one installed distribution directory: the constructor probes the file system once,
 * reporting progress, and stores what it finds, and the getters afterwards only return or derive
 * from that state. The version is read from doc/build.info, then from the Makefile, and otherwise
 * marked unknown; major and minor numbers are parsed from it. Targets come either from the target
 * directory or, failing that, from a flat bin/lib/doc layout, and the chosen cdc target decides
 * where VM executables are looked for. The jar and directory getters return a path only for a
 * target string found in availableTargets, and tool options are stored per class name through
 * setToolOptions.
 */
package com.norrerel.jamaica.eclipse.launcher;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Platform;

@SuppressWarnings({"nls", "restriction"})
public class JamaicaDistribution {

	// Each constant is registered in availableVMs only if its executable was found, so getVM
	// returns null for absent types.
	public static enum VMType {
		VM_DEFAULT, 
		VM_SLIM, 
		VM_DEBUG_INTERFACE, 
		CDC_EMULATOR, 
		CDC_DEBUG_EMULATOR;
	}
	// Paths relative to the distribution directory, joined with the platform separator;
	// TARGET_DIRECTORY keeps a trailing separator.
	public final static String ROOT_JAMAICA_CONF = "etc" + File.separator + "jamaica.conf"; 
	public final static String BUILD_INFO = "doc" + File.separator + "build.info";
	public final static String TARGET_DIRECTORY = "target" + File.separator;

	// Only the existence of this file in the distribution root matters; the shown code never reads
	// its content.
	public final static String DEVELOPER_BUILD_TRIGGER = "jconfigure.status";
	
	// Null until setName is called, in which case toString prints "null" for it.
	public String name;

	private String jamaicaVersion;
	// Both are -1 when the version string is the unknown marker.
	private int majorVersion, minorVersion;
	private boolean isDeveloperBuild = false;
	// Full target paths ending in a separator, or the bare distribution directory in the flat
	// layout; the path getters match callers' strings against these exactly.
	private List<String> availableTargets;
	// hostTarget holds only a name such as linux-x86, while cdcTarget holds a full path.
	private String hostTarget, cdcTarget;

	private String jamaicaDirectory;
	private Map<VMType, String> availableVMs;
	// Insertion-ordered, keyed by tool class name; a second setToolOptions with the same name
	// replaces the entry.
	private Map<String, IToolOptions> toolOptions;
	
	public JamaicaDistribution(String jamaicaDirectory, IProgressMonitor monitor) {
		super();
		this.jamaicaDirectory = jamaicaDirectory;
		
		toolOptions = new LinkedHashMap<String, IToolOptions>();
		
		// The target-directory path reports 10 + 5 + 10 + 10 + 10 = 45 units, matching this total.
		monitor.beginTask(MessageFormat.format(Messages.JamaicaDistribution_Getting_distribution_information_for___1__, jamaicaDirectory), 45);
		
		// retrieve build info from ${jamaica}/doc/build.info
		// and parse it to retrieve the Jamaica version string
		monitor.subTask(Messages.JamaicaDistribution_Detecting_version);
		// Either an exception or a file without a usable version line sends control to the
		// Makefile fallback.
		Throwable buildInfoException = null;
		Throwable makefileReaderException = null;
		try {
			jamaicaVersion = getVersionFromBuildInfo(jamaicaDirectory);
		} catch (IOException ioe) {
			buildInfoException = ioe;
		}
		
		if(buildInfoException != null || jamaicaVersion == null) {
			try {
				jamaicaVersion = getVersionFromMakefile(jamaicaDirectory);
			} catch (IOException ioe) {
				makefileReaderException = ioe;
			}
			
			if(makefileReaderException != null || jamaicaVersion == null) {
				// The unknown marker is kept as the version string so toString still has something
				// to print.
				jamaicaVersion = Messages.JamaicaDistribution_Unknown;
				LauncherPlugin.log(MessageFormat.format(Messages.JamaicaDistribution_Could_not_determine_the_version_string_for_distribution___1__, jamaicaDirectory));
			}
		}
		monitor.worked(10);
		
		// use that to determine the major and minor version of Jamaica
		if(jamaicaVersion != Messages.JamaicaDistribution_Unknown) {
			// For "6.2-1" the text before the first dot gives major 6; a string without a dot, or
			// with non-digits before it, makes substring or parseInt throw out of the constructor.
			majorVersion = Integer.parseInt(jamaicaVersion.substring(0, jamaicaVersion.indexOf('.')));
			
			// Scans the digits right after the first dot: for "6.2-1" verIdx stops at the '-'
			// (index 3), so minor is substring(2, 3) = 2.
			int verIdx = (jamaicaVersion.indexOf('.')+1);
			while(true) {
				if(verIdx >= jamaicaVersion.length() || !Character.isDigit(jamaicaVersion.charAt(verIdx))) break;
				verIdx++;
			}
			minorVersion = Integer.parseInt(jamaicaVersion.substring(jamaicaVersion.indexOf('.')+1, verIdx));
		} else {
			majorVersion = minorVersion = -1;
		}
	
		// check for developer build status
		isDeveloperBuild = (new File(jamaicaDirectory + File.separator + DEVELOPER_BUILD_TRIGGER)).exists();
		monitor.worked(5);
			
		// building the list of available targets is different depending on Jamaica version and build options
		monitor.subTask(Messages.JamaicaDistribution_Detecting_available_targets);
		availableTargets = new ArrayList<String>();
		File targetDir = new File(jamaicaDirectory + File.separator + TARGET_DIRECTORY);
		System.out.println(new StringBuilder("target dir exists ").append (targetDir.exists ()).toString ());
		if (targetDir.exists()) {
			// Every entry of the directory, file or subdirectory, becomes a target path with a
			// trailing separator.
			for(String target : targetDir.list())  {
				availableTargets.add(jamaicaDirectory + File.separator + "target" + File.separator + target + File.separator);
			}
			monitor.worked(10);
			
			monitor.subTask(Messages.JamaicaDistribution_Detecting_host_target);
			new Properties();
			
			// The host target is picked from the OS alone, then only checked against the found
			// targets, which logs but does not fail.
			hostTarget = Platform.getOS().equals(Platform.OS_WIN32) ? "windows-x86" : "linux-x86"; //$NON-NLS-1$ //$NON-NLS-2$
			// The name is then turned into a full path, e.g.
			// <dir>/target/linux-x86/.
			cdcTarget = (Platform.getOS().equals(Platform.OS_WIN32) ? "windows-x86" : "linux-x86"); //$NON-NLS-1$ //$NON-NLS-2$
			cdcTarget = jamaicaDirectory + File.separator + "target" + File.separator + cdcTarget + File.separator;
			monitor.worked(10);
			
			// The expected path is rebuilt in exactly the format used when filling
			// availableTargets, otherwise contains would never match.
			if(!availableTargets.contains(jamaicaDirectory + File.separator + "target" + File.separator + hostTarget + File.separator)) {
				LauncherPlugin.log(Messages.JamaicaDistribution_Distribution_does_not_contain_the_declared_host_target);
			}
			if(!availableTargets.contains(cdcTarget)) {
				LauncherPlugin.log(Messages.JamaicaDistribution_Distribution_does_not_seem_to_be_a_cdc_distribution);
			}
		} else {
			// try the other approach and assume it is always the host target
			System.out.println(new StringBuilder("jamaica dir ").append (jamaicaDirectory).toString ());
			File bindir = new File(jamaicaDirectory + File.separator + "bin" + File.separator);
			File libdir = new File(jamaicaDirectory + File.separator + "lib" + File.separator);
			File docdir = new File(jamaicaDirectory + File.separator + "doc" + File.separator);
			System.out.println (bindir.exists ());
			System.out.println (libdir.exists ());
			System.out.println (docdir.exists ());
			// All three directories must exist for the distribution root itself to be treated as
			// the single target.
			if (bindir.exists () && libdir.exists () && docdir.exists ()) {
				// Here cdcTarget has no trailing separator and hostTarget stays null.
				cdcTarget = jamaicaDirectory;
				availableTargets.add(cdcTarget);
				monitor.worked(10);
			} else {
				LauncherPlugin.log(Messages.JamaicaDistribution_Distribution_does_not_seem_to_be_a_cdc_distribution);
			}
		}
			
		// retrieve VM information
		monitor.subTask(Messages.JamaicaDistribution_Detecting_available_VMs);
		availableVMs = new LinkedHashMap<VMType, String>();
		
		// Major version 3 keeps executables in <dir>/bin; any other version, including unknown
		// (-1), looks in <cdcTarget>/bin.
		String binDir = jamaicaDirectory;
		if(majorVersion == 3) {
			binDir += File.separator + "bin";
		} else {
			binDir = this.cdcTarget + File.separator + "bin";
		}
		
		// Registration order fixes the order of getAvailableVMs: slim, default, debug interface,
		// emulator, debug emulator.
		tryToRegisterVM(VMType.VM_SLIM, "jamaicavm32_bin", binDir);
		tryToRegisterVM(VMType.VM_DEFAULT, "jamaicavm_bin", binDir);
		tryToRegisterVM(VMType.VM_DEBUG_INTERFACE, "jamaicavmdi32_bin", binDir);
		tryToRegisterVM(VMType.CDC_EMULATOR, "emulator_bin", binDir);
		tryToRegisterVM(VMType.CDC_DEBUG_EMULATOR, "emulator_debug_bin", binDir);
		monitor.worked(10);
		
		// check the CDC emulator
		String classesJar = getClassesJar(getCdcTarget());
		// Only logs: it warns when the emulator or classes jar is missing and either the jar path
		// is unknown or the full CDC check fails.
		if(!availableVMs.containsKey(VMType.CDC_EMULATOR) || classesJar == null || !((new File(classesJar)).exists())) {
			// classesJar == null is tested first, so isWorkingCdcBuild is reached only when the
			// cdc target is a known target.
			if(classesJar == null || !this.isWorkingCdcBuild())
				LauncherPlugin.log(MessageFormat.format(Messages.JamaicaDistribution_Distribution___1___will_not_work_properly_as_a_JRE___, jamaicaDirectory));
		}
		
		monitor.done();
	}

	// Takes the first line containing "Version" and a colon; "Version: 6.2-1" yields "6.2-1".
	// Lines without a colon are skipped, and null means no such line.
	private String getVersionFromBuildInfo(String jamaicaHome) throws FileNotFoundException, IOException {
		String version = null;
		String line = null;
		BufferedReader infoFileReader = new BufferedReader(new FileReader(jamaicaHome + File.separator + BUILD_INFO));
		try {

		while((line = infoFileReader.readLine()) != null) {
			if(!line.contains("Version"))
				continue;
			
			if(line.indexOf(':') >= 0) {
				int colonPos = line.indexOf(':');
				version = line.substring(colonPos+1).trim();
				break;
			}
		}
		
		} finally {
			// Closing in finally releases the file even when readLine throws.
			infoFileReader.close();
		}
		
		return version;
	}
	
	// Runs the VM executable with -version and JAMAICA set to the home directory; for a line
	// ending "Version 6.2 Release 1" the text after the marker and one space becomes "6.2-1". The
	// last matching line wins.
	private String getVersionFromVM(String jamaicaHome) throws IOException {
       String version = null;
       String line = null;
       
       String[] commands = new String[2];
       commands[0] = jamaicaHome+File.separator+"bin"+File.separator+"jamaicavm32_bin"; //$NON-NLS-1$ //$NON-NLS-2$
       commands[1] = "-version"; //$NON-NLS-1$
       
       ProcessBuilder processBuilder = new ProcessBuilder(commands);
       processBuilder.environment().put("JAMAICA", jamaicaHome); //$NON-NLS-1$
       Process vmProcess = processBuilder.start();
       
       BufferedReader reader = new BufferedReader(new InputStreamReader(vmProcess.getInputStream()));
       while((line = reader.readLine()) != null)
          { 
             int idx = line.indexOf("Jamaica Virtual Machine Version"); //$NON-NLS-1$
             if( idx > -1)
                version = line.substring(idx+"Jamaica Virtual Machine Version".length()+1).replaceAll(" Release ", "-"); //$NON-NLS-1$ //$NON-NLS-2$
          }
       
       reader.close();
       
		return version;
	}
	
	// "JAMAICA_VERSION = 3.4" followed by "JAMAICA_RELEASE = 2" gives "3.4-2"; reading stops at
	// the release line, and without one only the version value is returned.
	private String getVersionFromMakefile(String jamaicaHome) throws IOException {
		String version = null;
		
		File makefile = new File(jamaicaHome + File.separator + "Makefile");
		BufferedReader reader = new BufferedReader(new FileReader(makefile));
		try {
		
		String line = null;
		while((line = reader.readLine()) != null) {
			if(line.startsWith("JAMAICA_VERSION = ")) {
				version = line.substring("JAMAICA_VERSION = ".length()).trim();
			} else if(line.startsWith("JAMAICA_RELEASE = ")) {
				version += ('-' + line.substring("JAMAICA_RELEASE = ".length()).trim());
				break;
			}
		}
		} finally {
			reader.close();
		}
		
		return version;
	}
	
	// On Windows ".exe" is appended; an existing file is stored under its type as a normalized
	// absolute path.
	private void tryToRegisterVM(VMType type, String executable, String binDir){
		File vmExe = new File(binDir + File.separator + executable + (Platform.getOS().equals(Platform.OS_WIN32) ? ".exe" : ""));
		if(vmExe.exists()) {
			availableVMs.put(type, LauncherPlugin.normalize(vmExe.getAbsolutePath()));
		}
	}
	
	/**
	 * @return the availableTargets
	 */
	public List<String> getAvailableTargets () {
		return availableTargets;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	void setName(String name) {
		this.name = name;
	}
	
	/**
	 * @return the jamaicaDirectory
	 */
	public String getJamaicaDirectory() {
		return jamaicaDirectory;
	}

	/**
	 * @return the jamaicaVersion
	 */
	public String getJamaicaVersion() {
		return jamaicaVersion;
	}

	public int getJamaicaVersionMajor() {
		return majorVersion;
	}
	
	public int getJamaicaVersionMinor() {
		return minorVersion;
	}
	
	/**
	 * @return the isDeveloperBuild
	 */
	public boolean isDeveloperBuild() {
		return isDeveloperBuild;
	}
	
	/**
	 * @return the hostTarget
	 */
	public String getHostTarget() {
		return hostTarget;
	}

	public String getCdcTarget() {
		return cdcTarget;
	}
	/**
	 * @return the VM executable registered for the given type
	 */
	public String getVM(VMType type) {
		return availableVMs.get(type);
	}

	// The target must equal an entry of availableTargets exactly, trailing separator included;
	// anything else yields null.
	public String getClassesDirectory(String target) {
		if (availableTargets.contains(target)) {
			// target is one of the available targets in the distro
			return LauncherPlugin.normalize(target + File.separator + "classes");
		} else {
			return null;
		}
	}
	
	// Version 3 uses classes/jamaica-classes.jar directly below target. Version 6 and later
	// use lib/rt.jar directly below target, since target is already a full path. Other versions
	// also use lib/rt.jar directly below target.
	public String getClassesJar(String target) {
		// An unknown version (-1) also ends in the rt.jar branch.
		if (availableTargets.contains(target)) {
			// target is one of the available targets in the distro
			if(getJamaicaVersionMajor() == 3)
				return LauncherPlugin.normalize(
					target + File.separator + "classes" + File.separator + "jamaica-classes.jar");
			else if (getJamaicaVersionMajor() >= 6) {
				return LauncherPlugin.normalize(target + File.separator + "lib" + File.separator +
						"rt.jar");
			} else 
				return LauncherPlugin.normalize(
						target + File.separator + "lib" + File.separator + "rt.jar");
		} else {
			return null;
		}
	}
	
	public String getJSR217Jar(String target) {
		if (availableTargets.contains(target)) {
			return LauncherPlugin.normalize(target + File.separator + "lib" + File.separator + "jsr217.jar");
		} else {
			return null;
		}
	}
	
	public String getLwuitJar(String target) {
		if (availableTargets.contains(target)) {
			return LauncherPlugin.normalize(target + File.separator + "lib" + File.separator + "lwuit-cdc.jar");
		} else {
			return null;
		}
	}
	
	public String getThemeJar(String target) {
		if (availableTargets.contains(target)) {
			return LauncherPlugin.normalize(target + File.separator + "lib" + File.separator + "theme.jar");
		} else {
			return null;
		}
	}
	
	// Lists the lib directory's jars except the four that have their own getters, and returns them
	// as full normalized paths.
	public String[] getAdditionalLibraryJARS(String target) {
		if (availableTargets.contains(target)) {
			File libs = new File(target + File.separator + "lib");
			if(libs.isDirectory()) {
				String[] jars = libs.list(new FilenameFilter() {
					
					@Override
					public boolean accept(File dir, String name) {
						if(!name.endsWith(".jar"))
							return false;
						if(name.equals("theme.jar"))
							return false;
						if(name.equals("lwuit-cdc.jar"))
							return false;
						if(name.equals("jsr217.jar"))
							return false;
						if(name.equals("rt.jar"))
							return false;
						return true;
					}
				});
				
				// Overwrites the bare names from list in place with full paths.
				for(int i=0; i < jars.length; i++) {
					jars[i] = LauncherPlugin.normalize(libs + File.separator + jars[i]);
				}
				return jars;
			} else {
				LauncherPlugin.normalize(jamaicaDirectory + File.separator + "target" + File.separator + 
						target + File.separator + "lib" + File.separator + "theme.jar");
			}
		} 
		
		// An unknown target or a lib path that is not a directory both end here with null.
		return null;
	}
	
	public IToolOptions getToolOptions(String className) {
		return toolOptions.get(className);
	}
	
	public void setToolOptions(String className, IToolOptions options) {
		toolOptions.put(className, options);
	}
	
	// Names come out in the order they were first set.
	public List<String> getAvailableTools() {
		return new ArrayList<String>(toolOptions.keySet());
	}
	
	// Returns a copy of the found VM executables, so callers cannot change the map through it.
	public List<String> getAvailableVMs() {
		return new ArrayList<String>(availableVMs.values());
	}
	
	// True only when the emulator was registered and the classes, JSR 217, LWUIT and theme jars
	// all exist under the cdc target.
	public boolean isWorkingCdcBuild() {
		return (availableVMs.containsKey(VMType.CDC_EMULATOR)
			&& (new File(getClassesJar(getCdcTarget()))).exists()
			&& (new File(getJSR217Jar(getCdcTarget()))).exists()
			&& (new File(getLwuitJar(getCdcTarget()))).exists()
			&& (new File(getThemeJar(getCdcTarget()))).exists());
	}
	
	@Override
	public String toString() {
		// A distribution named "dist" at version "6.2-1" with the trigger file prints "dist 6.2-1
		// DEV".
		return MessageFormat.format("{0} {1}", name, jamaicaVersion) + (isDeveloperBuild ? " DEV" : "");
	}
}

/*
 * Models one installed Jamaica distribution: its version, targets, per-VMType executables and
 * per-tool option sets. Static helpers keep a path-keyed cache of distributions and a list of
 * tool-options contributors. findOrSetupDistribution builds a subclass by reflection, caches it,
 * then passes it to every registered contributor. addToolOptionsContributor works the other way,
 * feeding a new contributor every cached distribution. Both helpers hold the map's lock while
 * iterating. Version text is read from build.info, a Makefile or a VM binary's output, and
 * parseVersionSegments splits it into numbers.
 */
package com.norrerel.jamaica.eclipse.core;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;

@SuppressWarnings("restriction")
public abstract class AbstractJamaicaDistribution {
	
	/**
	 * Each constant pairs a UI label and tooltip with a file-name regex for the VM executable;
	 * "(32|_slim)" accepts either suffix, so VM_SLIM matches jamaicavm32_bin as well as
	 * jamaicavm_slim_bin.
	 */
	public enum VMType {
		VM_DEFAULT("Precompiled", "jamaicavm_bin", "Heavily-used classes are compiled, multicore if supported by the Jamaica configuration"),
		VM_SLIM("Interpreted", "jamaicavm(32|_slim)_bin", "Without compiled classes"),
		VM_SLIM_MC("Interpreted Multicore", "jamaicavmm(32|_slim)_bin", "Without compiled classes, supports multicore"),
		VM_PROFILING("Profiling", "jamaicavmp(32|_slim)_bin", "For creating Jamaica profiles"),
		VM_PROFILING_MC("Profiling Multicore", "jamaicavmpm(32|_slim)_bin", "For creating Jamaica profiles, supports multicore"),
		VM_DEBUG_INTERFACE("Debug Interface", "jamaicavmdi(32|_slim)_bin", "Contains the JVMTI interface for remote debugging"),
		VM_DEBUG_INTERFACE_MC("Debug Interface Multicore", "jamaicavmdim(32|_slim)_bin", "Contains the JVMTI interface for remote debugging, supports multicore"),
		VM_DEBUG("Debugging", "jamaicavmdb(32|_slim)_bin", "For debugging Jamaica itself"),
		VM_DEBUG_MC("Debugging Multicore", "jamaicavmdbm(32|_slim)_bin", "For debugging Jamaica itself, supports multicore"),

		XLET_EMU_DEFAULT("Interpreted", "emulator_bin", "Without compiled classes"),
		XLET_EMU_DEBUG("Debugging", "emulator_debug_bin", "Contains the JVMTI interface for remote debugging"),
		XLET_EMU_DEBUG_PROFILED("Debugging Profiled", "emulator_debug_profiled_bin", "Heavily-used classes are compiled, contains the JVMTI interface for remote debugging"),
		
		/**
		 * The empty regex means this constant's pattern consists of the platform extension alone.
		 */
		ALTERNATE("Alternate", "", "Use this for arbitrary VM executables");

		private final String desc;
		private final String regex;
		private final String tooltip;
		/**
		 * Computed once when the enum is initialised: ".exe" on win32, empty elsewhere.
		 */
		private static final String EXE_EXT = Platform.getOS().equals("win32") ? ".exe" : "";

		VMType(String desc, String regex, String tooltip) {
			this.desc = desc;
			this.regex = regex;
			this.tooltip = tooltip;
		}

		public String getDescription() {
			return desc;
		}

		public Pattern getPattern() {
			// A new Pattern is compiled on every call; the extension is quoted so its dot is
			// literal, e.g. VM_DEFAULT on win32 yields jamaicavm_bin followed by a literal ".exe".
			return Pattern.compile(regex+Pattern.quote(EXE_EXT));
		}

		public String getTooltipText() {
			return this.tooltip;
		}
	}
	
	/**
	 * Adds the given {@code IToolOptionsContributor} to the given list of contributors, and contributes the tool
	 * options of the currently loaded distributions to the new contributor.
	 */
	protected static <T extends AbstractJamaicaDistribution> void addToolOptionsContributor(
			IToolOptionsContributor contributor, List<IToolOptionsContributor> contributors,
			Map<String, T> distributions) {
		// The contributor is listed before the lock is taken, and then receives every distribution
		// already in the map.
		contributors.add(contributor);
		// hand all loaded jamaica distributions to the new tool options contributor
		synchronized (distributions) {
			for (T jd : distributions.values()) {
				contributor.contributeToolOptions(jd);
			}
		}
	}
	
	protected static void removeToolOptionsContributor(IToolOptionsContributor contributor,
			List<IToolOptionsContributor> contributors) {
		contributors.remove(contributor);
	}

	/**
	 * Finds or sets up the {@code AbstractJamaicaDistribution} asked for if possible and returns it, or returns
	 * {@code null} if the given {@code path} is not a valid Jamaica distribution.
	 * 
	 * @param <T> An implementation of {@code AbstractJamaicaDistribution}
	 * @param path Path to the desired Jamaica distribution to be loaded
	 * @param errDesc Optional message, returned to the caller, giving further information why the distribution could not
	 * 			be loaded
	 */
	protected static <T extends AbstractJamaicaDistribution> T findOrSetupDistribution(String path,
			StringBuilder errDesc, List<IToolOptionsContributor> toolOptionsContributors, 
			Map<String, T> distros, Class<T> clazz) {
		// Lookup, construction and insertion all happen under the map's lock, so two calls for the
		// same path cannot both construct an instance.
		synchronized (distros) {
			if (!distros.containsKey(path)) {
				T newDist = null;
				
				try {
					// The subclass must declare a public (String, IProgressMonitor) constructor,
					// because getConstructor finds only public constructors.
					Constructor<T> cons = clazz.getConstructor(String.class, IProgressMonitor.class);

					newDist = cons.newInstance(path, new NullProgressMonitor());
				}
				catch (InvocationTargetException ite) {
					// Failures thrown inside the constructor arrive wrapped, and only their
					// message goes to errDesc; any other reflection failure, such as a missing
					// constructor, yields null with no message.
					if (errDesc != null)
						errDesc.append(ite.getTargetException().getMessage());
				}
				catch (Exception e) {
				}
				
				// Only a successfully built distribution is cached, so a failed path is attempted
				// again on the next call.
				if (newDist != null) {
					distros.put(path, newDist);
					if (toolOptionsContributors != null) {
						for (IToolOptionsContributor toc : toolOptionsContributors) {
							toc.contributeToolOptions(newDist);
						}
					}
				}
			}
			
			return distros.get(path);
		}
	}

	
	
	/**
	 * These paths are relative to a distribution root and use the platform separator.
	 */
	public static final String ROOT_JAMAICA_CONF = "etc"+File.separator+"jamaica.conf";
	public static final String BUILD_INFO = "doc"+File.separator+"build.info";
	public static final String TARGET_DIRECTORY = "target"+File.separator;
	public static final String DEVELOPER_BUILD_TRIGGER = "jconfigure.status";
	
	public String name;
	protected String jamaicaVersion = null;
	/**
	 * -1 means "not determined"; parseVersionSegments rejects a distribution whose major or minor
	 * version stays -1.
	 */
	protected int majorVersion = -1;
	protected int minorVersion = -1;
	protected int releaseVersion = -1;
	protected boolean isDeveloperBuild = false;
	protected List<String> availableTargets;
	protected String hostTarget;
	protected String jamaicaDirectory;
	/**
	 * Filled by subclasses; getVM returns null for any type missing here.
	 */
	protected Map<VMType, String> availableVMs;
	protected Map<String, IToolOptions> toolOptions;
	
	
	
	/**
	 * Returns the trimmed text after the first colon on the first line containing both "Version"
	 * and a colon, e.g. "Version: 8.1" gives "8.1"; returns null if no line qualifies. The reader
	 * is closed even on error.
	 */
	protected String getVersionFromBuildInfo(String jamaicaHome) throws FileNotFoundException, IOException {
		String version = null;
		
		BufferedReader infoFileReader = new BufferedReader(new FileReader(jamaicaHome + File.separator + BUILD_INFO));
		try {
		String line = null;
		while ((line=infoFileReader.readLine())!=null)
		{
			if (line.contains("Version") && (line.indexOf(':')>=0))
			{
				int colonPos = line.indexOf(':');
				version = line.substring(colonPos+1).trim();
				break;
			}
		}
		} finally {
			infoFileReader.close();
		}
		return version;
	}
	
	/**
	 * Keeps the latest JAMAICA_VERSION value and stops at the first JAMAICA_RELEASE line,
	 * appending "-" and the release, e.g. 8.1 and 2 give "8.1-2"; returns null if neither line is
	 * found.
	 */
	protected String getVersionFromMakefile(String jamaicaHome) throws IOException {
		String version = null;
		
		File makefile = new File(jamaicaHome+File.separator+"Makefile");
		BufferedReader reader = new BufferedReader(new FileReader(makefile));
		try {
		String line = null;
		while ((line = reader.readLine()) != null) {
			if (line.startsWith("JAMAICA_VERSION = ")) {
				version = line.substring("JAMAICA_VERSION = ".length()).trim();
			} else if (line.startsWith("JAMAICA_RELEASE = ")) {
				version += '-'+line.substring("JAMAICA_RELEASE = ".length()).trim();
				break;
			}
		}
		} finally {
			reader.close();
		}
		
		return version;
	}
	
	/**
	 * Runs the VM registered for vmtype with a single option and returns all of its output;
	 * returns null when no VM is registered for that type or the process cannot be started.
	 */
	protected String getVersionFromBinary(VMType vmtype, String versionOption) {
		StringBuilder result = null;
		Scanner scanner = null;
		try {
			String vmPath = getVM(vmtype);
			if (vmPath == null) {
				return null;
			}
			ProcessBuilder pb = new ProcessBuilder(vmPath, versionOption);
			// Merges stderr into stdout so version text printed on either stream is captured.
			pb = pb.redirectErrorStream(true);
			Process p;

			p = pb.start();
			if (p != null) {
				InputStream is = p.getInputStream();
				result = new StringBuilder();
				scanner = new Scanner(is);
				while (scanner.hasNextLine()) {
					// nextLine drops line terminators, so multi-line output is joined with no
					// separator.
					result.append(scanner.nextLine());
				}
			}
		} catch (IOException e) {
		} finally {
			if (scanner != null) {
				scanner.close();
			}
		}
		return (result != null) ? result.toString() : null;
	}
	
	protected abstract void tryToRegisterVM(VMType vmType, String path);

	/**
	 * Determines whether the given filepath points to a valid file or directory, depending on whether
	 * {@code isDir} is {@code true} or not.
	 * 
	 * This method might be overridden to make a deeper examination, for example if
	 * individual elements on the filepath have a specific name.
	 * 
	 * @param filePath
	 * @param isDir
	 */
	protected boolean fileExists(String filePath, boolean isDir) {
		// A null path counts as nonexistent instead of throwing.
		if (filePath != null) {
			if (isDir) {
				return new File(filePath).isDirectory();
			}
			else {
				return new File(filePath).isFile();
			}
		}
		else {
			return false;
		}
	}
	
	public List<String> getAvailableTargets() {
		return availableTargets;
	}
	
	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public String getJamaicaDirectory() {
		return jamaicaDirectory;
	}
	
	public String getJamaicaVersion() {
		return jamaicaVersion;
	}
	
	public int getJamaicaVersionMajor() {
		return majorVersion;
	}
	
	public int getJamaicaVersionMinor() {
		return minorVersion;
	}
	
	public int getJamaicaVersionRelease() {
		return releaseVersion;
	}
	
	/**
	 * Parses jamaicaVersion from the front: digits before the first dot give major, the digits
	 * right after it give minor, and an optional further dot gives release. For "8.1.2-3" this
	 * yields 8, 1 and 2; "8.1" leaves release at -1. A version string without a dot makes
	 * substring throw, and a non-numeric major makes parseInt throw.
	 */
	@SuppressWarnings("nls")
	protected void parseVersionSegments() {
		// Split the version string into major, minor and optional release numbers
		if (!"Unknown".equalsIgnoreCase(jamaicaVersion)) {
			// mandatory
			majorVersion = Integer.parseInt(jamaicaVersion.substring(0, jamaicaVersion.indexOf('.')));
			int verIdx = jamaicaVersion.indexOf('.') + 1;
			while (verIdx < jamaicaVersion.length() && Character.isDigit(jamaicaVersion.charAt(verIdx))) {
				verIdx++;
			}
			// mandatory
			if (!jamaicaVersion.substring(jamaicaVersion.indexOf('.') + 1, verIdx).isEmpty())
				minorVersion = Integer.parseInt(jamaicaVersion.substring(jamaicaVersion.indexOf('.') + 1, verIdx));
			// optional
			if (verIdx < jamaicaVersion.length() && jamaicaVersion.charAt(verIdx) == '.') {
				// Scans the digits after the second dot; anything after them, such as "-3", is
				// ignored.
				int verIdx2 = verIdx + 1;
				while (verIdx2 < jamaicaVersion.length() && Character.isDigit(jamaicaVersion.charAt(verIdx2))) {
					verIdx2++;
				}
				if (!jamaicaVersion.substring(verIdx + 1, verIdx2).isEmpty())
					releaseVersion = Integer.parseInt(jamaicaVersion.substring(verIdx + 1, verIdx2));
			}
		} else {
			// "Unknown" in any letter case resets all parts, which then fails the check below.
			majorVersion = minorVersion = releaseVersion = -1;
		}
		// Major and minor are required; release may remain -1.
		if (getJamaicaVersionMajor() == -1 || getJamaicaVersionMinor() == -1) {
			throw new IllegalArgumentException("Not a valid Jamaica distribution: Unable to determine VM version"); //$NON-NLS-1$
		}
	}
	
	public boolean isDeveloperBuild() {
		return isDeveloperBuild;
	}
	
	public String getHostTarget() {
		return hostTarget;
	}
	
	public String getVM(VMType type) {
		return availableVMs.get(type);
	}
	
	public abstract String getTargetBinDirectory(String jamaicaHome);
	
	public abstract String getClassesDirectory(String jamaicaHome);
	public abstract String getBuildInfoFile();
	
	public abstract boolean isWorkingBuild();
	public abstract String getClassesJar(String jamaicaHome);
	
	
	public IToolOptions getToolOptions(String className) {
		return toolOptions.get(className);
	}
	
	public void setToolOptions(String className, IToolOptions options) {
		toolOptions.put(className, options);
	}
	
	public List<String> getAvailableTools() {
		// Returns a new list of the option keys, so callers cannot change the map through it.
		return new ArrayList<String>(toolOptions.keySet());
	}
	
	@SuppressWarnings("nls")
	@Override
	public String toString() {
		// For example, name "Jamaica", version "8.1" and a developer build give "Jamaica 8.1 DEV".
		return MessageFormat.format("{0} {1}", name, jamaicaVersion) + (isDeveloperBuild ? " DEV" : "");
	}


}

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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;

/**
 * An abstract Jamaica distribution consisting of a directory where one or more Jamaica
 * installations reside.
 *
 */
public abstract class AbstractJamaicaDistribution {

    /**
     * Each distribution can be of one of two "types".
     * These are either a Jamaica installation containing VM and other tools or a CAR.
     *
     */
    public enum DistroType {
        /** A Jamaica installation containing a VM and other tools */
        VM,
        /** An unpacked Jamaica CAR file */
        CAR,
    }

    /**
     * Helper called by classes extending this abstract class to check if a valid
     * distribution exists already and if not create a new one.
     *
     * @param path     The unique installation path of the distribution.
     * @param errDesc  If <code>errDesc</code> is not <code>null</code> then a meaningful error description
     *                 of the error's reasons will be set.
     * @param distros  The map containing all valid installations.
     * @param clazz    The extending distribution class type.
     * @return The existing or new distribution.
     */
    protected static <T extends AbstractJamaicaDistribution> T findOrSetup(String path, StringBuilder errDesc, Map<String, T> distros, Class<T> clazz) {
        // Locking on the map makes the lookup, construction and insertion one step, so two callers
        // asking for the same path cannot both construct and insert a distribution.
        synchronized (distros) {
            if (!distros.containsKey(path)) {
                T newDist = null;
                try {
                    // The extending class must declare a public constructor taking (String,
                    // IProgressMonitor). Without one, the lookup fails into the generic catch and
                    // null is returned.
                    Constructor<T> cons = clazz.getConstructor(String.class, IProgressMonitor.class);
                    newDist = (T) cons.newInstance(path, new NullProgressMonitor());
                } catch (InvocationTargetException ite) {
                    // Only exceptions thrown by the constructor itself reach errDesc. Reflection
                    // failures leave errDesc unchanged.
                    if (errDesc != null)
                        errDesc.append(ite.getTargetException().getMessage());
                } catch (Exception e) {
                    //we just return null if construction failed
                }
                // A failed construction is not cached, so the next call for the same path tries
                // again. The get below then returns null.
                if (newDist != null)
                    distros.put(path, newDist);
            }
            return distros.get(path);
        }
    }
    /**
     * Each VM flavour pairs a UI label and tooltip with a regular expression for its executable
     * file name.
     */
    public static enum VMType {
        VM_DEFAULT              ( "Precompiled",
                                  "jamaicavm_bin",
                                  "Heavily-used classes are compiled, multicore if supported by the Jamaica configuration"),

        VM_SLIM                 ( "Interpreted",
                                  "jamaicavm(32|_slim)_bin",
                                  "Without compiled classes"),

        VM_SLIM_MC              ( "Interpreted Multicore",
                                  "jamaicavmm(32|_slim)_bin",
                                  "Without compiled classes, supports multicore"),

        VM_PROFILING_COMP       ( "Profiling Precompiled",
                                  "jamaicavmp_bin",
                                  "For creating Jamaica profiles. Contains precompiled system classes."),

        VM_PROFILING            ( "Profiling",
                                  "jamaicavmp(32|_slim)_bin",
                                  "For creating Jamaica profiles"),

        VM_PROFILING_MC         ( "Profiling Multicore",
                                  "jamaicavmpm(32|_slim)_bin",
                                  "For creating Jamaica profiles, supports multicore"),

        VM_DEBUG_INTERFACE      ( "Debug Interface",
                                  "jamaicavm(di|t)(32|_slim)_bin",
                                  "Contains the JVMTI interface for remote debugging"),

        VM_DEBUG_INTERFACE_MC   ( "Debug Interface Multicore",
                                  "jamaicavm(dim|tm)(32|_slim)_bin",
                                  "Contains the JVMTI interface for remote debugging, supports multicore"),

        VM_DEBUG                ( "Debugging",
                                  "jamaicavm(db|d)(32|_slim)_bin",
                                  "For debugging Jamaica itself"),

        VM_DEBUG_MC             ( "Debugging Multicore",
                                  "jamaicavm(dbm|dm)(32|_slim)_bin",
                                  "For debugging Jamaica itself, supports multicore"),

        XLET_EMU_DEFAULT        ( "Interpreted",
                                  "emulator_bin",
                                  "Without compiled classes"),

        XLET_EMU_DEBUG          ( "Debugging",
                                  "emulator_debug_bin",
                                  "Contains the JVMTI interface for remote debugging"),

        XLET_EMU_DEBUG_PROFILED ( "Debugging Profiled",
                                  "emulator_debug_profiled_bin",
                                  "Heavily-used classes are compiled, contains the JVMTI interface for remote debugging"),

        ALTERNATE               ( "Alternate",
                                  "",
                                  "Use this for arbitrary VM executables");

        private final String desc;
        private final String regex;
        private final String tooltip;
        /**
         * This is read only in getPattern, never in the constructor. Enum constants are built
         * before the enum's static fields are initialized, so the constructor would see null here.
         */
        private static final String EXE_EXT =
                Platform.getOS().equals(Platform.OS_WIN32) ? ".exe" : "";

        private VMType(String desc, String regex, String tooltip) {
            this.desc = desc;
            this.regex = regex;
            this.tooltip = tooltip;
        }

        public String getDescription() {
            return desc;
        }

        public Pattern getPattern() {
            // A new Pattern is compiled on every call. The extension is quoted so its dot matches
            // literally, e.g. "jamaicavmp_bin\Q.exe\E" on Windows.
            return Pattern.compile(regex + Pattern.quote(EXE_EXT));
        }

        public String getTooltipText() {
            return tooltip;
        }
    }

    /** The unique name of the installation */
    public String name;

    /**
     * -1 means unknown until parseVersionSegments has run.
     */
    protected DistroType distroType = null;

    protected String jamaicaVersion = null;

    protected int majorVersion = -1;

    protected int minorVersion = -1;

    protected int releaseVersion = -1;

    protected boolean isDeveloperBuild = false;

    /** A List of strings representing available jamaica architecture targets */
    protected List<String> availableTargets;

    /**
     * The current user's platform target, which should exist as one entry of
     * availableTargets.
     */
    protected String hostTarget;

    /** The root directory of the distribution */
    protected String installDirectory;

    /** The available (from the VM) Jamaica VMs */
    protected Map<VMType, String> availableVMs;

    /** The available (developer) tools */
    protected Map<ToolType, IToolOptions> availableTools;

    /**
     * The path to the global root Jamaica configuration file, if it exists
     */
    public static final String ROOT_JAMAICA_CONF =
        "etc" + File.separator + "jamaica.conf";
    /**
     * The path to the build information file containing version strings.
     *
     */
    public static final String BUILD_INFO =
        "doc" + File.separator + "build.info";
    /**
     * The names of the target directory which resides in the VMs bin directory.
     */
    public static final String TARGET_DIRECTORY =
        "target" + File.separator;

    /**
     * Name of the file whose presence marks a developer build.
     *
     */
    public static final String DEVELOPER_BUILD_TRIGGER =
        "jconfigure.status";

    /**
     * Try to parse a version string matching 'Version: x.y.z' from the build information file.
     *
     * @param jamaicaHome The root directory of the Jamaica installation.
     * @return A version string if found it isn't checked for validity by this method.
     */
    protected String getVersionFromBuildInfo(String jamaicaHome) throws FileNotFoundException, IOException {
        String version = null;
        // The first line containing "Version" and a colon wins. Everything after the first colon
        // is trimmed and returned, e.g. "Version: 8.1.2" gives "8.1.2". Returns null if no line
        // matches.
        BufferedReader infoFileReader = new BufferedReader(new FileReader(jamaicaHome + File.separator + BUILD_INFO));
        try {
        String line = null;
        while ((line = infoFileReader.readLine()) != null) {
            if ((line.contains("Version")) &&
                (line.indexOf(':') >= 0)) {
                int colonPos = line.indexOf(':');
                version = line.substring(colonPos + 1).trim();
                break;
            }
        }
        } finally {
            infoFileReader.close();
        }
        return version;
    }

    protected String getVersionFromMakefile(String jamaicaHome) throws IOException {
        // Expects the version line before the release line, e.g. "JAMAICA_VERSION = 8.1" then
        // "JAMAICA_RELEASE = 3" gives "8.1-3". Without a release line the bare version is
        // returned, and without a version line null is returned.
        String versionKeyword = "JAMAICA_VERSION = ";
        String releaseKeyword = "JAMAICA_RELEASE = ";
        String version = null;
        File makefile = new File(jamaicaHome + File.separator + "Makefile");
        BufferedReader reader = new BufferedReader(new FileReader(makefile));
        try {
        String line = null;
        while ((line = reader.readLine()) != null) {
            if (line.startsWith(versionKeyword)) {
                version = line.substring(versionKeyword.length()).trim();
            }
            else if (line.startsWith(releaseKeyword)) {
                version = version + '-'
                    + line.substring(releaseKeyword.length()).trim();
                break;
            }
        }
        } finally {
            reader.close();
        }
        return version;
    }

    protected String getVersionFromBinary(VMType vmtype, String versionOption) {
        StringBuilder result = null;
        Scanner scanner = null;
        try {
            // Returns null when no executable is registered for this type or the process cannot be
            // started.
            String vmPath = this.getVM(vmtype);
            if (vmPath == null)
                return null;
            ProcessBuilder pb = new ProcessBuilder(vmPath, versionOption);
            // Merging stderr into stdout captures a version printed on either stream and keeps one
            // undrained pipe from blocking the process.
            pb = pb.redirectErrorStream(true);
            Process process = pb.start();
            if (process != null) {
                InputStream is = process.getInputStream();
                result = new StringBuilder();
                scanner = new Scanner(is);
                while (scanner.hasNextLine()) {
                    // Lines are joined with no separator, so multi-line output becomes one string.
                    result.append(scanner.nextLine());
                }
            }
        }
        catch (IOException ioe) {
            // just don't assign the result
        }
        finally {
            if (scanner != null)
                scanner.close();
        }
        return (result != null) ? result.toString() : null;
    }

    protected abstract void tryToRegisterVM(VMType type, String path);

    protected abstract Exception tryToRegisterTool(ToolType toolname);

    /**
     * A null path counts as not existing.
     */
    protected boolean fileExists(String filePath, boolean isDir) {
        if (filePath != null) {
            if (isDir)
                return new File(filePath).isDirectory();
            return new File(filePath).isFile();
        }
        return false;
    }

    public DistroType getType() {
        return distroType;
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

    /**
     * @return the installDirectory
     */
    public String getInstallDirectory() {
        return installDirectory;
    }

    public String getVersion() {
        return jamaicaVersion;
    }

    public int getVersionMajor() {
        return majorVersion;
    }

    public int getVersionMinor() {
        return minorVersion;
    }

    public int getVersionRelease() {
        return releaseVersion;
    }

    /**
     * Takes the first three digit runs as major, minor and release, e.g. "8.1-3" gives 8, 1, 3.
     * "8.1" leaves release at -1, and any further runs are ignored.
     */
    protected void parseVersionSegments() {
        if (jamaicaVersion != null) {
            Pattern pat = Pattern.compile("\\d+");
            Matcher mat = pat.matcher(jamaicaVersion);
            int i = 0; int num;
            while(mat.find()) {
                i++;
                // A digit run too large for an int makes parseInt throw NumberFormatException,
                // which is itself an IllegalArgumentException.
                num = Integer.parseInt(mat.group());
                if (i == 1) {
                    majorVersion = num;
                } else if (i == 2) {
                    minorVersion = num;
                } else if (i == 3) {
                    releaseVersion = num;
                }
            }
        }
        // This throws when jamaicaVersion is null or holds fewer than two numbers.
        if ((getVersionMajor() == -1) || (getVersionMinor() == -1))
            throw new IllegalArgumentException("Not a valid Jamaica distribution: Unable to determine VM version");
    }

    /**
     * Is this a developer build of Jamaica?
     *
     * @return true if it is a developer build, false otherwise.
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

    public String getVM(VMType type) {
        // Returns null for VM types that were never registered.
        return availableVMs.get(type);
    }

    public abstract String getTargetBinDirectory(String target);

    public abstract String getClassesDirectory(String name);

    public abstract String getBuildInfoFile();

    public abstract boolean isWorkingBuild();

    public abstract String getClassesJar(String name);

    public IToolOptions getToolOptions(ToolType tool) {
        return availableTools.get(tool);
    }

    public List<ToolType> getAvailableTools() {
        // The result is a copy, so changing the list does not touch the registered tools.
        return new ArrayList<ToolType>(availableTools.keySet());
    }

    @Override
    public String toString() {
        // E.g. "Jamaica 8.1-3 DEV". A null name or version prints as "null".
        return MessageFormat.format("{0} {1}", name, jamaicaVersion) +
                (isDeveloperBuild ? " DEV" : "");
    }
}

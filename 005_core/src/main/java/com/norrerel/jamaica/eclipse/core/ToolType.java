package com.norrerel.jamaica.eclipse.core;

/**
 * An enum of the tools we handle.
 * This is used for keeping reference data on them such as
 * their Ant XML tag and class name.
 *
 */
public enum ToolType {
    JAMAICA("com.norrerel.jamaica.tools.ant.JamaicaTask",
            "jamaicabuilder",
            "Jamaica Builder Tool"),
    JAMAICA_INTERNAL("com.norrerel.jamaica.tools.ant.InternalJamaicaTask",
                    "jamaicabuilder_jdk",
                    "Jamaica Builder Tool (internal)"),
    JARACCELERATOR("com.norrerel.jamaica.tools.ant.JarAcceleratorTask",
                   "jamaicajaraccelerator",
                   "Jamaica JAR Accelerator Tool"),
    JAMAICAH("com.norrerel.jamaica.tools.ant.JamaicahTask",
             "jamaicah",
             "Jamaica Header Tool"),
    JAMAICAH_INTERNAL("com.norrerel.jamaica.tools.ant.InternalJamaicahTask",
                      "jamaicah_jdk",
                      "Jamaica Header Tool (internal)"),
    JAMAICAVM("com.norrerel.jamaica.tools.ant.JamaicaVMTask",
              "jamaicavm",
              "JamaicaVM"),
    /**
     * These constants have no Ant class name, and some also lack a tag name. A lookup by class or
     * tag therefore never returns them, because equals against null is false.
     */
    JAMAICAVM_MULTICORE(null,
                        "jamaicavm_multicore",
                        "JamaicaVM Multicore Extension"),
    JAMAICAC("com.norrerel.jamaica.tools.ant.JamaicacTask",
             "jamaicac",
             "Jamaica Compiler Tool"),
    PROFILE_ANALYZER("com.norrerel.jamaica.tools.ant.ProfileAnalyzerTask",
                     "profileanalyzer",
                     "Jamaica Profile Analyzer Tool"),
    THREADMONITOR("com.norrerel.jamaica.tools.ant.ThreadMonitorTask",
                  "threadmonitor",
                  "ThreadMonitor"),
    DFA("com.norrerel.jamaica.tools.ant.VeriFluxTask",
        "veriflux",
        "VeriFlux DFA"),
    DFAAIT(null,
           null,
           "VeriFlux aiT"),
    JIT(null,
        null,
        "JamaicaVM JIT Extension"),

    /**
     * INVALID has all fields null. Its toString shows "null" for tool, tag and class.
     */
    INVALID(null,
            null,
            null);

    /**
     * Generate a nice looking help text describing all
     * tool types.
     */
    public static String showTools() {
        String retval = "";
        // One toString line per constant in declaration order. The printed ordinals change if
        // constants are reordered.
        for (ToolType tool : ToolType.values()) {
            retval += tool.toString() + "\n";
        }
        return retval;
    }

    private String classname;
    private String tagname;
    private String toolname;

    private ToolType(String classname, String tagname, String toolname) {
        this.classname = classname;
        this.tagname = tagname;
        this.toolname = toolname;
    }

    /**
     * @return The Ant class name of the ToolType.
     */
    public String classname() {
        return classname;
    }

    /**
     * @return The modern (v6.0+) Ant tag name of the ToolType.
     */
    public String tagname() {
        // Without a distribution the modern tag name is returned. The pre-6.0 names come only from
        // tagname(distro).
        return tagname(null);
    }

    /**
     * @return The human-readable tool name of the ToolType.
     */
    public String toolname() {
        return toolname;
    }

    /**
     * The easiest way to safely get an object from a String name.
     * @param tagname The Ant name of the jamaica tool.
     * @return A ToolType object matching the Ant name, or null if none was found.
     */
    public static ToolType valueOfTagname(String tagname) {
        if (tagname != null) {
            for (ToolType tool : ToolType.values()) {
                // Matches only the modern tag names, so the old names "jamaica" and "jamaica_jdk"
                // yield null. The first match in declaration order wins.
                if (tagname.equals(tool.tagname()))
                    return tool;
            }
            return null;
        }
        return null;
    }

    /**
     * The easiest way to safely get an object from a String name.
     * @param classname The Ant class name of the jamaica tool.
     * @return A ToolType object matching the Ant class name, or null if none was found.
     */
    public static ToolType valueOfClassname(String classname) {
        if (classname != null) {
            for (ToolType tool : ToolType.values()) {
                if (classname.equals(tool.classname()))
                    return tool;
            }
            return null;
        }
        return null;
    }

    /**
     * The easiest way to safely get an object from a String name.
     * @param toolname The human-readable tool name of the jamaica tool.
     * @return A ToolType object matching the readable tool name, or null if none was found.
     */
    public static ToolType valueOfToolname(String toolname) {
        if (toolname != null) {
            for (ToolType tool : ToolType.values()) {
                if (toolname.equals(tool.toolname()))
                    return tool;
            }
            return null;
        }
        return null;
    }

    public String toString() {
        return ordinal() + ": " +
                this.name() + " [ Tool=\"" + toolname() + "\"" +
                                ", Tag=\"" + tagname() + "\"" +
                                ", Class=\"" + classname() + "\" ]";
    }

    /**
     * A null type gives false here and in the two helpers below.
     */
    public static boolean isInternalType(ToolType type) {
        if ((type == ToolType.JAMAICA_INTERNAL) ||
            (type == ToolType.JAMAICAH_INTERNAL))
            return true;
        else
            return false;
    }

    public static boolean isJamaica(ToolType type) {
        if ((type == ToolType.JAMAICA) ||
            (type == ToolType.JAMAICA_INTERNAL))
            return true;
        else
            return false;
    }

    public static boolean isJamaicah(ToolType type) {
        if ((type == ToolType.JAMAICAH) ||
            (type == ToolType.JAMAICAH_INTERNAL))
            return true;
        else
            return false;
    }

    public String tagname(AbstractJamaicaDistribution distro) {
        String retval = tagname;
        if ((distro != null) && distro.getType().equals(AbstractJamaicaDistribution.DistroType.VM)) {
            // A major version still at -1, not yet parsed, also counts as before 6.0 and gets the
            // old tag names.
            if(distro.getVersionMajor() < 6) { // pre-6.0 VM distributions use the old tag names
                if (this.equals(JAMAICA))
                    retval = "jamaica";
                if (this.equals(JAMAICA_INTERNAL))
                    retval = "jamaica_jdk";
            }
        }
        return retval;
    }
}

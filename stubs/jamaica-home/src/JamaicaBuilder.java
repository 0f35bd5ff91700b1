/*
 * Stand-in for the distribution's builder (a plain stand-in, not the product).
 *   -configuration=FILE   reads the options (a properties file; "main", options globally as NAME and per target
 *                         as NAME.TARGET, whose TARGET is the target built for), and writes an executable for
 *                         "main" at "destination"
 *                         that runs it on this machine's Java with the option "classpath"
 *   -XcreateEclipsePlugin=gui -XeclipsePluginOutput=FILE
 *                         writes the plug-in's BuilderOptions.java (with VERSION_STRING) from the table below
 */
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipFile;

public class JamaicaBuilder {

    static final String VERSION = "2.6 Release 4 (stand-in)";

    /** The builder's options as the plug-in shows them: group, name, kind, range (Java source). */
    static final String[][] OPTIONS = {
        { "General", "verbose", "GLOBAL", "new IntegerRange(0, 5, 1)" },
        { "General", "XdefineProperty", "GLOBAL", "new ListRange(new StringRangeAssignment())" },
        { "Classes, files and paths", "classpath", "TARGET_OR_GLOBAL", "new ListRange(new OrRange(new StringRangeDirectory(false), new StringRangeFile(true, \".jar\")))" },
        { "Classes, files and paths", "destination", "TARGET_OR_GLOBAL", "new StringRangeFile(false)" },
        { "Classes, files and paths", "tmpdir", "TARGET_OR_GLOBAL", "new StringRangeDirectory(false)" },
        { "Compilation", "smart", "TARGET_OR_GLOBAL", "new BooleanRange(true, false)" },
        { "Memory and threads", "heapSize", "TARGET_OR_GLOBAL", "new IntegerRange(87040, Integer.MAX_VALUE, 1)" },
        { "Memory and threads", "numThreads", "TARGET_OR_GLOBAL", "new IntegerRange(1, Integer.MAX_VALUE, 1)" },
    };

    public static void main(String[] args) throws IOException {
        String configuration = null, plugin = null, output = null;
        for (String a : args) {
            if (a.startsWith("-configuration=")) configuration = unquote(a.substring(15));
            else if (a.startsWith("-XcreateEclipsePlugin=")) plugin = a.substring(22);
            else if (a.startsWith("-XeclipsePluginOutput=")) output = unquote(a.substring(22));
        }
        if (plugin != null) {
            if (!"gui".equals(plugin) || output == null) fail("only -XcreateEclipsePlugin=gui with -XeclipsePluginOutput is supported");
            Files.writeString(new File(output).toPath(), builderOptions());
            System.out.println("Jamaica Builder: wrote " + output);
            return;
        }
        if (configuration == null) fail("no -configuration given");
        Properties p = new Properties();
        try (FileInputStream in = new FileInputStream(configuration)) {
            p.load(in);
        }
        String target = "host";
        for (String k : p.stringPropertyNames()) if (k.indexOf('.') > 0) target = k.substring(k.indexOf('.') + 1);
        String main = p.getProperty("main");
        if (main == null || main.isEmpty()) fail("no main class given");
        List<String> classpath = new ArrayList<>();
        for (String e : option(p, "classpath", target, ".").split("[" + File.pathSeparator + "\\s]+"))
            if (!e.isEmpty()) classpath.add(new File(e).getAbsolutePath());
        if (!found(main, classpath)) fail("class " + main + " not found in classpath " + classpath);
        File destination = new File(option(p, "destination", target, main.substring(main.lastIndexOf('.') + 1).toLowerCase()));
        if (option(p, "verbose", target, "0").compareTo("0") > 0)
            System.out.println("Jamaica Builder " + VERSION + ": building " + main + " for " + target);
        String java = new File(System.getProperty("java.home"), "bin/java").getPath();
        Files.writeString(destination.getAbsoluteFile().toPath(), "#!/bin/sh\n# built by the stand-in Jamaica Builder for " + main + "\nexec '" + java
                + "' -cp '" + String.join(File.pathSeparator, classpath) + "' " + main + " \"$@\"\n");
        destination.setExecutable(true);
        System.out.println("Jamaica Builder: wrote " + destination.getAbsolutePath());
    }

    /** The option for the target, else the global one, else the default. */
    static String option(Properties p, String name, String target, String dflt) {
        String v = p.getProperty(name + "." + target);
        if (v == null || v.trim().isEmpty()) v = p.getProperty(name);
        return v == null || v.trim().isEmpty() ? dflt : v.trim();
    }

    static boolean found(String main, List<String> classpath) throws IOException {
        String entry = main.replace('.', '/') + ".class";
        for (String e : classpath) {
            File f = new File(e);
            if (f.isDirectory() && new File(f, entry).isFile()) return true;
            if (f.isFile()) try (ZipFile z = new ZipFile(f)) {
                if (z.getEntry(entry) != null) return true;
            }
        }
        return false;
    }

    static String builderOptions() {
        StringBuilder s = new StringBuilder("package com.norrerel.jamaica.eclipse.options;\n\n"
                + "import com.norrerel.jamaica.eclipse.Dependency;\nimport com.norrerel.jamaica.range.*;\n\nimport java.util.ArrayList;\n\n"
                + "/** Generated by the Jamaica Builder " + VERSION + " (-XcreateEclipsePlugin=gui). */\npublic class BuilderOptions\n{\n"
                + "    public static final String VERSION_STRING = \"" + VERSION + "\";\n\n"
                + "    public static ArrayList getGUIRepresentation() {\n        ArrayList groups = new ArrayList();\n        ArrayList options = null;\n");
        String group = null;
        for (String[] o : OPTIONS) {
            if (!o[0].equals(group)) {
                if (group != null) s.append("        groups.add(new OptionsGroup(\"").append(group).append("\", options));\n");
                s.append("        options = new ArrayList();\n");
                group = o[0];
            }
            s.append("        options.add(Option.newInstance(\"").append(o[1]).append("\", Option.").append(o[2]).append(", ").append(o[3])
                    .append(", Dependency.INDEPENDENT));\n");
        }
        s.append("        groups.add(new OptionsGroup(\"").append(group).append("\", options));\n        return groups;\n    }\n}\n");
        return s.toString();
    }

    static String unquote(String s) {
        return s.length() > 1 && s.startsWith("\"") && s.endsWith("\"") ? s.substring(1, s.length() - 1) : s;
    }

    static void fail(String message) {
        System.err.println("Jamaica Builder: " + message);
        System.exit(1);
    }
}

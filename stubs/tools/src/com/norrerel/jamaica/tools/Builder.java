// Stand-in for the distribution's builder (bin/jamaicabuilder_bin): checks its options and the
// application's main class, then writes as the "executable" a shell script that runs the
// application on this machine's Java with the given class path, heap size and properties.
package com.norrerel.jamaica.tools;

import com.norrerel.jamaica.tools.ant.ToolType;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class Builder {
	public static void main(String[] args) throws Exception {
		CommandLine cl = new CommandLine("jamaicabuilder", ToolType.BUILDER, "jamaica.conf", args);
		if (cl.arguments.size() != 1)
			cl.fail("expected the main class, got " + cl.arguments);
		String main = cl.arguments.get(0);
		String classpath = cl.options.getOrDefault("classpath", ".");
		List<URL> urls = new ArrayList<>();
		List<String> paths = new ArrayList<>();
		for (String entry : classpath.split(File.pathSeparator)) {
			urls.add(new File(entry).getAbsoluteFile().toURI().toURL());
			paths.add(new File(entry).getAbsoluteFile().toPath().normalize().toString());
		}
		try (URLClassLoader loader = new URLClassLoader(urls.toArray(new URL[0]), null)) {
			loader.loadClass(main).getMethod("main", String[].class);
		} catch (ReflectiveOperationException | LinkageError e) {
			cl.fail("main class " + main + " not found in " + classpath + ": " + e);
		}
		StringBuilder cmd = new StringBuilder("exec \"${JAVA_HOME:+$JAVA_HOME/bin/}java\"");
		if (cl.options.containsKey("heapSize"))
			cmd.append(" -Xmx").append(cl.options.get("heapSize"));
		for (String property : cl.elements("XdefineProperty"))
			if (!property.isEmpty())
				cmd.append(" '-D").append(property).append('\'');
		cmd.append(" -cp '").append(String.join(File.pathSeparator, paths))
				.append("' ").append(main).append(" \"$@\"\n");
		File out = new File(cl.options.getOrDefault("destination", main.substring(main.lastIndexOf('.') + 1)));
		Files.writeString(out.toPath(), "#!/bin/sh\n# built by the builder stand-in for " + cl.options.get("target") + "\n" + cmd);
		out.setExecutable(true);
		System.out.println("Wrote " + out);
	}
}

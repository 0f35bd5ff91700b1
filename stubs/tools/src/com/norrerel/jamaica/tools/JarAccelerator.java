// Stand-in for the distribution's JAR accelerator (bin/jamaicajaraccelerator_bin): reads the JAR,
// reports a line per entry and writes the result beside it (NAME-accelerated.jar, or -destination),
// with the target it was made for recorded in META-INF/ACCELERATED. No code is compiled.
package com.norrerel.jamaica.tools;

import com.norrerel.jamaica.tools.ant.ToolType;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;

public class JarAccelerator {
	public static void main(String[] args) throws Exception {
		CommandLine cl = new CommandLine("jamaicajaraccelerator", ToolType.JARACCELERATOR, "jaraccelerator.conf", args);
		if (cl.arguments.size() != 1)
			cl.fail("expected one JAR file, got " + cl.arguments.size());
		if (!cl.options.containsKey("target"))
			cl.fail("no -target given");
		File in = new File(cl.arguments.get(0));
		if (!in.isFile())
			cl.fail("JAR file not found: " + in);
		String base = in.getName().replaceFirst("\\.jar$", "");
		File out = new File(cl.options.getOrDefault("destination", new File(in.getAbsoluteFile().getParentFile(), base + "-accelerated.jar").getPath()));
		int classes = 0;
		try (JarFile jar = new JarFile(in); JarOutputStream os = new JarOutputStream(new FileOutputStream(out))) {
			for (Enumeration<JarEntry> e = jar.entries(); e.hasMoreElements();) {
				JarEntry entry = e.nextElement();
				boolean isClass = entry.getName().endsWith(".class");
				classes += isClass ? 1 : 0;
				System.out.println((isClass ? "Compiling " : "Copying ") + entry.getName());
				os.putNextEntry(new JarEntry(entry.getName()));
				jar.getInputStream(entry).transferTo(os);
				os.closeEntry();
			}
			os.putNextEntry(new JarEntry("META-INF/ACCELERATED"));
			os.write(("target=" + cl.options.get("target") + "\nclasses=" + classes + "\n").getBytes("UTF-8"));
			os.closeEntry();
		} catch (Exception e) {
			out.delete();
			cl.fail(in + ": " + e);
		}
		System.out.println("Wrote " + out + " (" + classes + " classes for " + cl.options.get("target") + ")");
	}
}

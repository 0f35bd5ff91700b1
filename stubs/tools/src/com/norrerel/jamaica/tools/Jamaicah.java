// Stand-in for the distribution's header tool (bin/jamaicah_bin): writes a C header with the JNI
// prototypes of the native methods of each class given.
package com.norrerel.jamaica.tools;

import com.norrerel.jamaica.tools.ant.ToolType;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class Jamaicah {
	public static void main(String[] args) throws Exception {
		CommandLine cl = new CommandLine("jamaicah", ToolType.JAMAICAH, "jamaicah.conf", args);
		if (cl.arguments.isEmpty())
			cl.fail("no classes given");
		List<URL> urls = new ArrayList<>();
		for (String entry : cl.options.getOrDefault("classpath", ".").split(File.pathSeparator))
			urls.add(new File(entry).getAbsoluteFile().toURI().toURL());
		File dir = new File(cl.options.getOrDefault("d", "."));
		try (URLClassLoader loader = new URLClassLoader(urls.toArray(new URL[0]))) {
			for (String name : cl.arguments) {
				Class<?> c;
				try {
					c = loader.loadClass(name);
				} catch (ClassNotFoundException e) {
					cl.fail("class not found: " + name);
					return;
				}
				// Only '_' and '.' are escaped here; JNI naming also escapes non-ASCII characters
				// and gives overloaded natives an argument-signature suffix.
				String mangled = name.replace("_", "_1").replace('.', '_');
				StringBuilder h = new StringBuilder("/* JNI header of " + name + ", written by the header tool stand-in */\n#include <jni.h>\n");
				for (Method m : c.getDeclaredMethods()) {
					if (!Modifier.isNative(m.getModifiers()))
						continue;
					h.append("JNIEXPORT ").append(type(m.getReturnType())).append(" JNICALL Java_").append(mangled).append('_')
							.append(m.getName().replace("_", "_1")).append("(JNIEnv *, ").append(Modifier.isStatic(m.getModifiers()) ? "jclass" : "jobject");
					for (Class<?> p : m.getParameterTypes())
						h.append(", ").append(type(p));
					h.append(");\n");
				}
				File out = new File(dir, mangled + ".h");
				Files.writeString(out.toPath(), h);
				System.out.println("Wrote " + out);
			}
		}
	}

	private static String type(Class<?> c) {
		// Arrays and Class become jobject here, where JNI uses jintArray, jclass and the like.
		return c == void.class ? "void" : c.isPrimitive() ? "j" + c.getName() : c == String.class ? "jstring" : "jobject";
	}
}

/*
 * Stand-in for the Xlet emulator's application manager (part of the stand-in emulator in stubs/emulator).
 * It takes the settings as -NAME=value arguments: XLET_PATH (the class path of the Xlets), XLET_CLASS
 * (the Xlet to start; without it every Xlet class found in the directories of XLET_PATH and XLET_INSTALL),
 * START_ARGS ({"name":"value",...}, handed to the Xlets as "name=value" strings), VERBOSE_LEVEL (0 to 5,
 * default 3; from 3 on it prints its settings and the life cycle). It loads each Xlet, calls initXlet and
 * startXlet, and calls destroyXlet when the process is ended; it exits when every Xlet has called
 * notifyDestroyed.
 */
package stub.emulator;

import java.io.File;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.tv.xlet.Xlet;
import javax.tv.xlet.XletContext;

public class XletRunner implements XletContext {

	private static final Map<String, String> settings = new LinkedHashMap<>();
	private static CountDownLatch running;
	private static int verbose = 3;

	private final String[] args;

	private XletRunner(String[] args) {
		this.args = args;
	}

	public static void main(String[] argv) throws Exception {
		for (String a : argv) {
			int eq = a.indexOf('=');
			if (a.startsWith("-") && eq > 1)
				settings.put(a.substring(1, eq), a.substring(eq + 1));
		}
		if (settings.containsKey("VERBOSE_LEVEL"))
			verbose = Integer.parseInt(settings.get("VERBOSE_LEVEL").trim());
		if (verbose >= 3)
			settings.forEach((k, v) -> System.out.println("emulator: " + k + "=" + v));

		List<File> path = new ArrayList<>();
		for (String p : settings.getOrDefault("XLET_PATH", "").split(File.pathSeparator))
			if (!p.isEmpty())
				path.add(new File(p));
		if (settings.containsKey("XLET_INSTALL"))
			path.add(new File(settings.get("XLET_INSTALL")));
		List<URL> urls = new ArrayList<>();
		for (File f : path)
			urls.add(f.toURI().toURL());
		ClassLoader loader = new URLClassLoader(urls.toArray(new URL[0]), XletRunner.class.getClassLoader());

		List<String> names = new ArrayList<>();
		if (settings.containsKey("XLET_CLASS"))
			names.add(settings.get("XLET_CLASS"));
		else
			for (File dir : path)
				names.addAll(findXlets(dir.toPath(), loader));
		if (names.isEmpty()) {
			System.err.println("emulator: no Xlet found in " + path);
			System.exit(1);
		}

		String[] startArgs = parseStartArgs(settings.getOrDefault("START_ARGS", ""));
		running = new CountDownLatch(names.size());
		List<Xlet> xlets = new ArrayList<>();
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			for (Xlet x : xlets) {
				try {
					x.destroyXlet(true);
				} catch (Exception e) {
					// ending anyway
				}
			}
		}));
		for (String name : names) {
			Xlet xlet = (Xlet) Class.forName(name, true, loader).getDeclaredConstructor().newInstance();
			xlet.initXlet(new XletRunner(startArgs));
			if (verbose >= 3)
				System.out.println("emulator: " + name + " initialized");
			xlet.startXlet();
			xlets.add(xlet);
			if (verbose >= 3)
				System.out.println("emulator: " + name + " active");
		}
		running.await();
		xlets.clear();
	}

	/** Concrete classes below dir that implement Xlet. */
	private static List<String> findXlets(Path dir, ClassLoader loader) throws Exception {
		List<String> found = new ArrayList<>();
		if (!Files.isDirectory(dir))
			return found;
		try (Stream<Path> files = Files.walk(dir)) {
			for (Path f : (Iterable<Path>) files::iterator) {
				String rel = dir.relativize(f).toString();
				if (!rel.endsWith(".class") || rel.contains("$"))
					continue;
				String name = rel.substring(0, rel.length() - 6).replace(File.separatorChar, '.');
				Class<?> c = Class.forName(name, false, loader);
				if (Xlet.class.isAssignableFrom(c) && !c.isInterface() && !Modifier.isAbstract(c.getModifiers()))
					found.add(name);
			}
		}
		return found;
	}

	/** {"a":"1","b":"2"} gives "a=1", "b=2". */
	private static String[] parseStartArgs(String json) {
		List<String> result = new ArrayList<>();
		Matcher m = Pattern.compile("\"([^\"]*)\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
		while (m.find())
			result.add(m.group(1) + "=" + m.group(2));
		return result.toArray(new String[0]);
	}

	@Override
	public void notifyDestroyed() {
		running.countDown();
	}

	@Override
	public Object getXletProperty(String key) {
		return ARGS.equals(key) ? args.clone() : null;
	}
}

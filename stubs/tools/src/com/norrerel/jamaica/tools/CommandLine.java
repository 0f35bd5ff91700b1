// Stand-in for the distribution's tools: reads a tool's command line (-name=value, -name value, or
// -name alone for a true/false option; an argument @FILE stands for the white-space separated
// arguments written in FILE) and checks every option against the tool's option description, its
// separators escaped by a backslash as in the configuration files; options not given take the
// target's defaults from target/<target>/etc/<tool>.conf.
package com.norrerel.jamaica.tools;

import com.norrerel.jamaica.tools.ant.ToolType;
import com.norrerel.optionsparser.util.PossiblyEscapedString;
import com.norrerel.optionsparser.util.ToolInformationSupplier;

import java.io.File;
import java.io.FileReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

class CommandLine {
	final String tool;
	final File home = new File(System.getProperty("jamaica.home", "."));
	final Map<String, String> options = new LinkedHashMap<>();
	final List<String> arguments = new ArrayList<>();
	private final ToolInformationSupplier info;

	CommandLine(String tool, ToolType type, String conf, String[] args) {
		this.tool = tool;
		try {
			info = new ToolInformationSupplier(CommandLine.class.getClassLoader(), type.getResource());
			List<String> expanded = new ArrayList<>();
			for (String arg : args) {
				if (!arg.startsWith("@"))
					expanded.add(arg);
				else
					for (String a : Files.readString(Path.of(arg.substring(1))).split("\\s+"))
						if (!a.isEmpty())
							expanded.add(a);
			}
			args = expanded.toArray(new String[0]);
			for (int i = 0; i < args.length; i++) {
				if (!args[i].startsWith("-")) {
					arguments.add(args[i]);
					continue;
				}
				int eq = args[i].indexOf('=');
				String name = args[i].substring(1, eq < 0 ? args[i].length() : eq);
				if (!info.getOptionNamesWithAliases().contains(name))
					fail("unknown option -" + name);
				String value = eq >= 0 ? args[i].substring(eq + 1)
						: "true".equals(allowed(name)) ? "true" : i + 1 < args.length ? args[++i] : "";
				List<String> errors = info.validate(name, new PossiblyEscapedString(value, true));
				if (!errors.isEmpty())
					fail("-" + name + ": " + String.join("; ", errors));
				for (String n : info.getOptionNames())
					if (info.getSyntaxTreeFor(n) == info.getSyntaxTreeFor(name))
						options.put(n, value);
			}
			if (options.containsKey("help")) {
				System.out.println("usage: " + tool + " [options]");
				for (String name : info.getOptionNames())
					System.out.println("  -" + name + " " + info.getParameterDescriptionFor(name) + "\t" + info.getDescriptionFor(name));
				System.exit(0);
			}
			String target = options.get("target");
			File global = new File(home, "etc/global.conf");
			if (target == null && global.isFile()) {
				Properties p = new Properties();
				try (FileReader r = new FileReader(global)) {
					p.load(r);
				}
				target = p.getProperty("host");
			}
			if (target != null && !new File(home, "target/" + target).isDirectory())
				fail("unknown target " + target);
			if (target != null)
				options.put("target", target);
			File defaults = new File(home, "target/" + target + "/etc/" + conf);
			if (target != null && defaults.isFile())
				info.loadPossiblyEscapedConfigValues(defaults.getPath()).forEach((n, v) -> options.putIfAbsent(n, v.getString()));
		} catch (Exception e) {
			fail(e.getMessage());
			throw new IllegalStateException(e);
		}
	}

	/** The elements of a list option's value, unescaped: an escaped separator stays inside its element. */
	List<String> elements(String name) {
		return options.containsKey(name) ? info.tokenizeAndValidate(name, new PossiblyEscapedString(options.get(name), true)) : List.of();
	}

	/** "true" for an option that takes true or false. */
	private String allowed(String name) {
		return String.valueOf(info.getAllowedValuesFor(name)).equals("[true, false]") ? "true" : null;
	}

	void fail(String message) {
		System.err.println(tool + ": " + message);
		System.exit(1);
	}
}

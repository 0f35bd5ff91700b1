// Stand-in for the distribution's profile analyzer (bin/profileanalyzer_bin): reads a profile
// (lines "COUNT METHOD", '#' comments) and prints its methods by count or by name with their share;
// writes the options file (-optionsFile, else profiled.opt): after a '#' line, the methods of most
// counts that together hold -percentageCompiled (else 30) percent of the profile, one a line.
package com.norrerel.jamaica.tools;

import com.norrerel.jamaica.tools.ant.ToolType;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class ProfileAnalyzer {
	public static void main(String[] args) throws Exception {
		CommandLine cl = new CommandLine("profileanalyzer", ToolType.PROFILEANALYZER, "profileanalyzer.conf", args);
		if (cl.arguments.size() != 1 || !new File(cl.arguments.get(0)).isFile())
			cl.fail("expected one profile file, got " + cl.arguments);
		List<String[]> methods = new ArrayList<>();
		long total = 0;
		for (String line : Files.readAllLines(new File(cl.arguments.get(0)).toPath())) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#"))
				continue;
			String[] entry = line.split("\\s+", 2);
			if (entry.length < 2 || !entry[0].matches("\\d+"))
				cl.fail("not a profile line: " + line);
			methods.add(entry);
			total += Long.parseLong(entry[0]);
		}
		int percent = Integer.parseInt(cl.options.getOrDefault("percentageCompiled", "30"));
		StringBuilder opt = new StringBuilder("# the methods holding " + percent + "% of the profile's " + total + " counts\n");
		methods.sort(Comparator.comparing((String[] e) -> -Long.parseLong(e[0])));
		long compiled = 0;
		for (String[] e : methods)
			if (compiled * 100 < percent * total) {
				compiled += Long.parseLong(e[0]);
				opt.append(e[1]).append('\n');
			}
		File options = new File(cl.options.getOrDefault("optionsFile", "profiled.opt"));
		Files.writeString(options.toPath(), opt);
		methods.sort("name".equals(cl.options.get("sort")) ? Comparator.comparing((String[] e) -> e[1])
				: Comparator.comparing((String[] e) -> -Long.parseLong(e[0])));
		int limit = Integer.parseInt(cl.options.getOrDefault("limit", String.valueOf(methods.size())));
		for (String[] e : methods.subList(0, Math.min(limit, methods.size())))
			System.out.printf("%10s %5.1f%% %s%n", e[0], 100.0 * Long.parseLong(e[0]) / total, e[1]);
		System.out.println("Wrote " + options);
	}
}

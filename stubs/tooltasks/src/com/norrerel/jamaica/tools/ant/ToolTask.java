// Stand-in: the Ant tasks of the distribution's tools jar (lib/JamaicaTools.jar), which the build
// files of the Jamaica build-file editor declare with <taskdef>. Each task takes the nested
// elements the editor writes (<option>, <env>, <envpropertyset>, <argumentfile>) and runs the
// distribution's stand-in tool executable (bin/<tool>_bin, see stubs/tools) on them. What the tool
// prints on its error stream is reported on Ant's warning stream as "** error|warning <tool>: msg".
package com.norrerel.jamaica.tools.ant;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.types.Environment;
import org.apache.tools.ant.types.PropertySet;

public abstract class ToolTask extends Task {

	/** One tool option; disabled ones are left out of the command line. */
	public static class Option {
		String name, value = "";
		boolean enabled = true;

		public void setName(String name) { this.name = name; }
		public void setValue(String value) { this.value = value; }
		public void setEnabled(boolean enabled) { this.enabled = enabled; }
		public void setAppend(boolean append) { }
		public void setEscape(boolean escape) { }
	}

	/** A file of further arguments, passed on as @file. */
	public static class ArgumentFile {
		String file;

		public void setFile(String file) { this.file = file; }
	}

	private final String tool;
	private final String executable;
	private String jamaica;
	private final List<Option> options = new ArrayList<>();
	private final List<ArgumentFile> argumentFiles = new ArrayList<>();
	private final List<Environment.Variable> env = new ArrayList<>();
	private final List<PropertySet> envPropertySets = new ArrayList<>();

	protected ToolTask(String tool, String executable) {
		this.tool = tool;
		this.executable = executable;
	}

	/** The distribution's installation directory. */
	public void setJamaica(String jamaica) { this.jamaica = jamaica; }
	// the developer-build tasks name the distribution's version and release
	public void setVersion(String version) { }
	public void setRelease(String release) { }

	public Option createOption() { Option o = new Option(); options.add(o); return o; }
	public ArgumentFile createArgumentfile() { ArgumentFile a = new ArgumentFile(); argumentFiles.add(a); return a; }
	public void addEnv(Environment.Variable var) { env.add(var); }
	public PropertySet createEnvpropertyset() { PropertySet p = new PropertySet(); p.setProject(getProject()); envPropertySets.add(p); return p; }

	/** The builder's main class, the accelerator's JAR and the analyzer's profile are arguments, not options. */
	protected boolean isArgument(String option) { return false; }

	@Override
	public void execute() throws BuildException {
		if (jamaica == null)
			throw new BuildException(getTaskName() + ": the attribute 'jamaica' is required");
		List<String> cmd = new ArrayList<>();
		cmd.add(new File(jamaica, "bin/" + executable).getPath());
		List<String> arguments = new ArrayList<>();
		for (Option o : options) {
			if (!o.enabled) continue;
			if (isArgument(o.name)) arguments.add(o.value);
			else cmd.add("-" + o.name + "=" + o.value);
		}
		for (ArgumentFile a : argumentFiles)
			cmd.add("@" + getProject().resolveFile(a.file).getPath());
		cmd.addAll(arguments);
		ProcessBuilder pb = new ProcessBuilder(cmd).directory(getProject().getBaseDir());
		Map<String, String> environment = pb.environment();
		for (Environment.Variable v : env) environment.put(v.getKey(), v.getValue());
		for (PropertySet p : envPropertySets)
			p.getProperties().forEach((k, v) -> environment.put(String.valueOf(k), String.valueOf(v)));
		log(String.join(" ", cmd), Project.MSG_VERBOSE);
		try {
			Process process = pb.start();
			List<String> errors = new ArrayList<>();
			Thread errReader = new Thread(() -> readLines(process.getErrorStream(), errors));
			errReader.start();
			List<String> out = new ArrayList<>();
			readLines(process.getInputStream(), out);
			for (String line : out) log(line, Project.MSG_INFO);
			int exit = process.waitFor();
			errReader.join();
			String kind = exit == 0 ? "warning" : "error";
			for (String line : errors) {
				String msg = line.startsWith(tool + ": ") ? line.substring(tool.length() + 2) : line;
				log(line.startsWith("** ") ? line : "** " + kind + " " + tool + ": " + msg, Project.MSG_WARN);
			}
			if (exit != 0)
				throw new BuildException(tool + " failed (exit code " + exit + ")");
		} catch (IOException | InterruptedException e) {
			throw new BuildException(tool + ": " + e.getMessage(), e);
		}
	}

	private static void readLines(java.io.InputStream in, List<String> lines) {
		try (BufferedReader r = new BufferedReader(new InputStreamReader(in))) {
			for (String l; (l = r.readLine()) != null;) lines.add(l);
		} catch (IOException e) {
			lines.add(e.getMessage());
		}
	}
}

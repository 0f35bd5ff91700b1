/*
 * Runs three targets of one build file through AntLaunchUtils.runAntTarget, as the editor's
 * buttons do, and checks their results on disk and in the console. The file is then rewritten with
 * an invalid heapSize, rebuilt, and the test expects an error marker of the editor's problem type
 * on it. The helper run notes the existing launches, starts the target, and polls the launch
 * manager until a new launch for that target has terminated. It then returns the text of that
 * launch's first process console.
 */
package com.norrerel.jamaica.eclipse.tests.anteditor;

import static com.norrerel.jamaica.eclipse.tests.anteditor.AntEditorFixture.*;
import static org.junit.Assert.*;

import com.norrerel.jamaica.eclipse.ant_editor.ant_launching.AntLaunchUtils;
import com.norrerel.jamaica.eclipse.ant_editor.editors.JamaicaAntEditor;
import com.norrerel.jamaica.eclipse.ant_editor.model.ProblemManager;

import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.console.TextConsole;
import org.eclipse.ui.ide.IDE;
import org.junit.Test;

/** Running a build file's targets through Ant launches, and the builder's problems as markers. */
public class RunTargetTest {

	@Test
	public void buildThenLaunchTheExecutableAndShowABadOptionAsMarker() throws Exception {
		IJavaProject jp = project("anteditor.run", jre());
		String bin = jp.getProject().getFolder("bin").getLocation().toOSString();
		// The argument file passes the project's bin folder as classpath; the build file refers to
		// it through argumentfile.
		write(jp, "extra.args", "-classpath=" + bin + "\n");
		// A profile with two entries, weighted 90 and 10, that the analyze target reads through
		// its useProfile option.
		write(jp, "app.prof", "90 Hello.main\n10 Hello.other\n");
		// With escape true, the backslash before the comma keeps "Ant,args" as one property value;
		// the launch output below checks exactly that text.
		IFile file = write(jp, "build_jamaica.xml", buildFile(
				"      <option append=\"false\" enabled=\"true\" escape=\"true\" name=\"XdefineProperty\" value=\"greeting=Ant\\,args\"/>\n"
						+ "      <argumentfile file=\"extra.args\"/>\n").replace("</project>", "  <target name=\"analyze\">\n"
						+ "    <profileanalyzer jamaica=\"${jamaica}\">\n"
						+ "      <option append=\"false\" enabled=\"true\" escape=\"false\" name=\"useProfile\" value=\"app.prof\"/>\n"
						+ "    </profileanalyzer>\n  </target>\n</project>"));
		JamaicaAntEditor editor = ui(() -> (JamaicaAntEditor) IDE.openEditor(page(), file, true));
		settle();

		run(file, "build_Hello");
		// The build target must leave an executable file named Hello in the project folder.
		assertTrue(jp.getProject().getFile("Hello").getLocation().toFile().canExecute());
		String out = run(file, "launch_Hello");
		assertTrue(out, out.contains("hello from Ant,args"));
		run(file, "analyze");
		// Line index 1, the second line of profiled.opt, must name Hello.main, the entry weighted
		// 90 in app.prof.
		assertEquals("Hello.main", Files.readAllLines(jp.getProject().getFile("profiled.opt").getLocation().toFile().toPath()).get(1));

		// Overwrites the same file, which is still open in the editor, with a heapSize value of
		// "lots".
		write(jp, "build_jamaica.xml", buildFile(
				"      <option append=\"false\" enabled=\"true\" escape=\"false\" name=\"heapSize\" value=\"lots\"/>\n"));
		settle();
		run(file, "build_Hello");
		settle();
		// includeSubtypes false and DEPTH_ZERO: only markers of exactly the JAMAICA_PROBLEM type
		// on this file are counted.
		IMarker[] markers = file.findMarkers(ProblemManager.JAMAICA_PROBLEM, false, IResource.DEPTH_ZERO);
		assertTrue(Arrays.toString(markers), Arrays.stream(markers)
				.anyMatch(m -> m.getAttribute(IMarker.MESSAGE, "").contains("heapSize") && m.getAttribute(IMarker.SEVERITY, 0) == IMarker.SEVERITY_ERROR));
		ui(() -> page().closeEditor(editor, false));
	}

	/** Runs the target as the editor's buttons do; gives its console once the launch has ended. */
	private static String run(IFile file, String target) throws Exception {
		// Launches from earlier calls are recorded so that they are never taken for this target's
		// launch.
		List<ILaunch> before = Arrays.asList(DebugPlugin.getDefault().getLaunchManager().getLaunches());
		ui(() -> {
			AntLaunchUtils.runAntTarget(file, target);
			return null;
		});
		ILaunch launch = null;
		// At most 240 rounds of 250 ms, about 60 seconds; the loop stops early once a matching
		// launch exists and has terminated.
		for (int i = 0; i < 240 && (launch == null || !launch.isTerminated()); i++) {
			ui(() -> Display.getDefault().readAndDispatch());
			Thread.sleep(250);
			for (ILaunch l : DebugPlugin.getDefault().getLaunchManager().getLaunches())
				if (!before.contains(l) && l.getLaunchConfiguration().getName().startsWith(target))
					launch = l;
		}
		// Reaching the round limit without a match, or with the launch still running, fails here.
		assertNotNull(launch);
		assertTrue(launch.isTerminated());
		settle();
		// Only the first process's console is read; a launch with no process fails here with an
		// index error.
		IProcess process = launch.getProcesses()[0];
		return ui(() -> ((TextConsole) DebugUITools.getConsole(process)).getDocument().get());
	}
}

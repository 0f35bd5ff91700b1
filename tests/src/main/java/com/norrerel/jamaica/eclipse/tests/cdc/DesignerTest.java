/*
 * Opens a .res file in the workbench and, separately, runs the open-designer command while a text
 * file is active. Each time, it checks that a child process of this JVM running designer.jar
 * appears, then ends that process. Both steps run inside one syncExec. Any Throwable is kept in
 * error and rethrown on the test thread, so the assertion's own failure is reported.
 */
package com.norrerel.jamaica.eclipse.tests.cdc;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.Optional;

import org.eclipse.core.resources.IFile;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.ide.IDE;
import org.junit.Test;

import com.norrerel.jamaica.eclipse.tests.microlauncher.Emulators;

/** A .res file opens in the distribution's designer; the command opens it on the active project. */
public class DesignerTest {

	@Test
	public void resFileAndCommandOpenTheDesigner() throws Throwable {
		IJavaProject jp = Emulators.project("Designer", Emulators.jre("Emulator"));
		IFile res = jp.getProject().getFile("theme.res");
		// Any content will do; the test only checks that a designer is started on this file's
		// path.
		res.create(new ByteArrayInputStream(new byte[] { 1, 2, 3 }), true, null);
		IFile notes = jp.getProject().getFile("notes.txt");
		notes.create(new ByteArrayInputStream("notes".getBytes()), true, null);
		String resPath = res.getLocation().toOSString();
		Throwable[] error = new Throwable[1];
		Display.getDefault().syncExec(() -> {
			try {
				IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
				IDE.openEditor(page, res);
				assertTrue(Emulators.waitFor(() -> designer(resPath).isPresent(), 20));
				// The process is destroyed so it does not outlive the test; the second check looks
				// for a different command-line ending, so it is not confused with this one.
				designer(resPath).get().destroy();

				IDE.openEditor(page, notes);
				PlatformUI.getWorkbench().getService(IHandlerService.class).executeCommand("com.norrerel.jamaica.eclipse.cdc.openDesigner", null);
				// Run from the command, the command line must end with designer.jar itself, which
				// means no file path follows it.
				assertTrue(Emulators.waitFor(() -> designer("designer.jar").isPresent(), 20));
				designer("designer.jar").get().destroy();
			} catch (Throwable e) {
				error[0] = e;
			}
		});
		if (error[0] != null)
			throw error[0];
	}

	/** The running designer process whose command line ends with the given text. */
	private static Optional<ProcessHandle> designer(String end) {
		// Only direct children of the test JVM count; a process whose command line is unavailable
		// is treated as an empty string and never matches.
		return ProcessHandle.current().children()
				.filter(p -> p.info().commandLine().orElse("").contains("designer.jar") && p.info().commandLine().orElse("").endsWith(end))
				.findFirst();
	}
}

/*
 * Checks the open-trace command: it must start the thread monitor of ToolsFixture's distribution
 * with the arguments -jar, the path of lib/JamaicaTrace.jar and the trace file's location, taking
 * the file first from the open editor and then from the Package Explorer selection. openTrace runs
 * the command through the handler service and finds the started process among this process's
 * children by its arguments.
 */
package com.norrerel.jamaica.eclipse.tests.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.jdt.ui.JavaUI;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.part.ISetSelectionTarget;
import org.junit.Test;

/** Open trace: the thread monitor of the project's distribution started on the edited or selected trace file. */
public class OpenTraceTest {

	private static final String COMMAND = "com.norrerel.jamaica.eclipse.launcher.openTrace";

	/** Runs the command as the menu does; gives the arguments of the thread monitor it started, which is then ended. */
	private static List<String> openTrace() throws Exception {
		final Exception[] failure = new Exception[1];
		// The command runs on the display thread, as from a menu; an exception it throws is kept
		// and rethrown here.
		PlatformUI.getWorkbench().getDisplay().syncExec(() -> {
			try {
				PlatformUI.getWorkbench().getService(IHandlerService.class).executeCommand(COMMAND, null);
			} catch (Exception e) {
				failure[0] = e;
			}
		});
		if (failure[0] != null)
			throw failure[0];
		String jar = new File(ToolsFixture.home(), "lib/JamaicaTrace.jar").getPath();
		// Polls the direct children up to 50 times at 100 ms, about 5 seconds; the first child
		// whose arguments hold the jar path is destroyed so no monitor outlives the test, and null
		// means none appeared.
		for (int i = 0; i < 50; i++) {
			for (ProcessHandle p : ProcessHandle.current().children().toList()) {
				// A process may not report its arguments; the empty array then makes it no match.
				List<String> args = Arrays.asList(p.info().arguments().orElse(new String[0]));
				if (args.contains(jar)) {
					p.destroy();
					return args;
				}
			}
			Thread.sleep(100);
		}
		return null;
	}

	@Test
	public void opensTheEditedOrSelectedTraceFile() throws Exception {
		IFile trace = ToolsFixture.projectFile("TraceProject", "app.trace", "0 main RUN\n5 worker RUN\n9 main WAIT\n");
		String jar = new File(ToolsFixture.home(), "lib/JamaicaTrace.jar").getPath();
		List<String> expected = Arrays.asList("-jar", jar, trace.getLocation().toOSString());

		PlatformUI.getWorkbench().getDisplay().syncExec(() -> {
			try {
				IDE.openEditor(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage(), trace,
						"org.eclipse.ui.DefaultTextEditor");
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		assertEquals(expected, openTrace());

		PlatformUI.getWorkbench().getDisplay().syncExec(() -> {
			try {
				IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
				// Editors close without saving, so the second run has no editor to take the file
				// from and must use the selection.
				page.closeAllEditors(false);
				ISetSelectionTarget explorer = (ISetSelectionTarget) page.showView(JavaUI.ID_PACKAGES);
				explorer.selectReveal(new StructuredSelection(trace));
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		List<String> selected = openTrace();
		assertNotNull("the thread monitor was started", selected);
		assertEquals(expected, selected);
	}
}

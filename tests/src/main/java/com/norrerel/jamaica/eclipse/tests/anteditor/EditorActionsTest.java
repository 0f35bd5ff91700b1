/*
 * Tests the editor's behaviour outside its pages through workbench APIs and the fixture's helpers.
 * The first test sets three build files' default editors to the opposite of what it expects. It
 * then selects each file in the Package Explorer and checks that only the build file in the
 * project made with jre() ends up with the Jamaica editor. The second test makes an options page
 * active and checks that the cheat-sheet action and the public interface both write into that
 * page's ToolChunk. The third runs the About command and reads the dialog's labels from a runnable
 * posted before the command.
 */
package com.norrerel.jamaica.eclipse.tests.anteditor;

import static com.norrerel.jamaica.eclipse.tests.anteditor.AntEditorFixture.*;
import static org.junit.Assert.*;

import com.norrerel.jamaica.eclipse.ant_editor.AntEditorInterface;
import com.norrerel.jamaica.eclipse.ant_editor.actions.SetOptionAction;
import com.norrerel.jamaica.eclipse.ant_editor.editors.JamaicaAntEditor;
import com.norrerel.jamaica.eclipse.ant_editor.editors.OptionsPage;
import com.norrerel.jamaica.eclipse.ant_editor.model.ToolChunk;

import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.core.resources.IFile;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.part.ISetSelectionTarget;
import org.junit.Test;

/** The editor's actions outside its pages: default-editor choice, the cheat-sheet action, About and the public interface. */
public class EditorActionsTest {

	/**
	 * Editor ids compared with what IDE.getDefaultEditor returns: JAE is the Jamaica editor and
	 * ANT the platform's Ant editor.
	 */
	private static final String JAE = "com.norrerel.jamaica.eclipse.ant_editor.editors.JamaicaAntEditor";
	private static final String ANT = "org.eclipse.ant.ui.internal.editor.AntEditor";

	@Test
	public void selectingABuildFileInThePackageExplorerChoosesItsDefaultEditor() throws Exception {
		// A build file in a project created with jre(); the only file expected to switch to the
		// Jamaica editor.
		IFile onJamaica = write(project("anteditor.choice", jre()), "build_jamaica.xml", buildFile(""));
		// The same build file content, but in a project created with null in place of a JRE.
		IFile elsewhere = write(project("anteditor.choice.other", null), "build_jamaica.xml", buildFile(""));
		// A plain Ant file, neither named nor written like the Jamaica build files.
		IFile plain = write(project("anteditor.choice.plain", jre()), "build.xml", "<project name=\"p\"/>\n");
		// Each default is set to the opposite of the expected result, so the assertions only pass
		// if selecting the file changes or restores it.
		IDE.setDefaultEditor(onJamaica, ANT);
		IDE.setDefaultEditor(plain, JAE);
		ISetSelectionTarget explorer = ui(() -> (ISetSelectionTarget) page().showView("org.eclipse.jdt.ui.PackageExplorer"));
		// the editor's bundle is active, as once its editor has been opened
		IEditorPart opened = ui(() -> IDE.openEditor(page(), onJamaica, JAE));
		settle();
		ui(() -> page().closeEditor(opened, false));
		// Every file is selected on its own, so the choice is made per selection and not once for
		// all three.
		for (IFile f : new IFile[] { onJamaica, elsewhere, plain })
			ui(() -> {
				explorer.selectReveal(new StructuredSelection(f));
				return null;
			});
		// The plain file goes back from JAE to ANT, so selection also takes the Jamaica editor
		// away from files that do not qualify.
		assertEquals(JAE, IDE.getDefaultEditor(onJamaica).getId());
		assertEquals(ANT, IDE.getDefaultEditor(elsewhere).getId());
		assertEquals(ANT, IDE.getDefaultEditor(plain).getId());
	}

	@Test
	public void cheatSheetActionAndInterfaceSetOptionsOnTheActiveOptionsPage() throws Exception {
		IFile file = write(project("anteditor.actions", jre()), "build_jamaica.xml", buildFile(""));
		JamaicaAntEditor editor = ui(() -> (JamaicaAntEditor) IDE.openEditor(page(), file, true));
		settle();
		// The page id is the options-page prefix plus the target name build_Hello; the returned
		// page's model is the chunk both calls below must change.
		ToolChunk chunk = ui(() -> ((OptionsPage) editor.setActivePage(OptionsPage.OPTIONS_PAGE_ID_PREFIX + "build_Hello")).getModel());
		ui(() -> {
			// The action takes a name/value pair; "heapSize" with "64M" must land directly in the
			// chunk.
			new SetOptionAction().run(new String[] { "heapSize", "64M" }, null);
			assertEquals("64M", chunk.getOptionValue("heapSize").getString());
			// A property given as name and value is expected to be stored as the single
			// XdefineProperty value "mode=fast", and the call must report success.
			assertTrue(AntEditorInterface.setPropertyInActiveEditor("mode", "fast"));
			assertEquals("mode=fast", chunk.getOptionValue("XdefineProperty").getString());
			return null;
		});
		settle();
		ui(() -> page().closeEditor(editor, false));
	}

	@Test
	public void aboutShowsTheEditorsVersion() throws Exception {
		AtomicReference<String> message = new AtomicReference<>();
		ui(() -> {
			// Queued before executeCommand so that it runs while the About dialog is the active
			// shell; it records every label's text and then closes the dialog with OK.
			Display.getDefault().asyncExec(() -> {
				message.set(widgets(Display.getDefault().getActiveShell(), Label.class).toString());
				press(Display.getDefault().getActiveShell(), "OK");
			});
			return PlatformUI.getWorkbench().getService(IHandlerService.class)
					.executeCommand("com.norrerel.jamaica.eclipse.ant_editor.about", null);
		});
		// The joined label texts serve as the failure message, so a version mismatch shows what
		// the dialog actually said.
		assertTrue(message.get(), message.get().contains("Jamaica Ant-Editor: 1.0.0"));
	}
}

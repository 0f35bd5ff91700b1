/*
 * Opens the build-file editor on a file from AntEditorFixture.buildFile and checks it through its
 * pages and the ProjectFile model behind it. The tests cover the overview, options and text pages;
 * a property change marking the editor dirty; saving and Save As writing the change; and going to
 * a marker. Two shorter tests check that new exec arguments keep the exec's env element, and that
 * an environment prefix added after the previous one was removed is saved alone. Each test uses
 * its own project, and settle after opening lets the editor's posted UI work and jobs finish.
 */
package com.norrerel.jamaica.eclipse.tests.anteditor;

import static com.norrerel.jamaica.eclipse.tests.anteditor.AntEditorFixture.*;
import static org.junit.Assert.*;

import com.norrerel.jamaica.eclipse.ant_editor.editors.JamaicaAntEditor;
import com.norrerel.jamaica.eclipse.ant_editor.editors.OptionsPage;
import com.norrerel.jamaica.eclipse.ant_editor.editors.OverviewPage;
import com.norrerel.jamaica.eclipse.ant_editor.model.ProjectFile;
import com.norrerel.jamaica.eclipse.ant_editor.model.ToolChunk;

import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.texteditor.ITextEditor;
import org.junit.Test;

/** The build-file editor opened on a build file: its pages, saving, and going to a marker. */
public class AntEditorTest {

	@Test
	public void opensOnItsPagesSavesTheModelAndGoesToTheOption() throws Exception {
		IJavaProject jp = project("anteditor.editor", null);
		IFile file = write(jp, "build_jamaica.xml", buildFile(""));
		// The editor must be the workspace default for build_jamaica.xml, compared by editor id.
		assertEquals("com.norrerel.jamaica.eclipse.ant_editor.editors.JamaicaAntEditor", IDE.getDefaultEditor(file).getId());
		JamaicaAntEditor editor = ui(() -> (JamaicaAntEditor) IDE.openEditor(page(), file, true));
		settle();
		ui(() -> {
			assertTrue(editor.findPage(OverviewPage.OVERVIEW_PAGE_ID) instanceof OverviewPage);
			// Each build target gets its own options page, whose id is the prefix plus the target
			// name.
			assertTrue(editor.findPage(OptionsPage.OPTIONS_PAGE_ID_PREFIX + "build_Hello") instanceof OptionsPage);
			// the source page is the Ant editor
			assertEquals("AntEditor", editor.findEditors(editor.getEditorInput())[0].getClass().getSimpleName());
			return null;
		});

		ProjectFile model = ProjectFile.getInstance(file);
		assertEquals("build_Hello", model.getDefaultTarget());
		ui(() -> {
			model.getPropertiesManager().setPropertyValue("greeting", "there");
			// A change made only in the model must mark the editor dirty, before any save.
			assertTrue(editor.isDirty());
			editor.doSave(null);
			return null;
		});
		assertTrue(read(file).contains("<property name=\"greeting\" value=\"there\"/>"));
		assertFalse(editor.isDirty());
		ui(() -> {
			model.getPropertiesManager().setPropertyValue("greeting", "again");
			// The watcher is registered before doSaveAs is called, so it can fill in the Save As
			// dialog while that dialog is open. It renames the field that shows the current file
			// name.
			whenShell("Save As", dialog -> {
				for (Text field : widgets(dialog, Text.class))
					if (field.getText().equals("build_jamaica.xml"))
						field.setText("copy.xml");
				press(dialog, "OK");
			});
			editor.doSaveAs();
			return null;
		});
		assertTrue(read(jp.getProject().getFile("copy.xml")).contains("<property name=\"greeting\" value=\"again\"/>"));
		// After Save As the editor works on the copy, and its tab shows the new name.
		assertEquals("copy.xml", editor.getPartName());

		IFile copy = jp.getProject().getFile("copy.xml");
		// (a marker of the editor's own type would be withdrawn by its problem manager)
		IMarker marker = copy.createMarker(IMarker.MARKER);
		// A location of the form target/option must bring up that target's options page. The
		// "elsewhere" location below matches no target and must fall back to the text editor.
		marker.setAttribute(IMarker.LOCATION, "build_Hello/main");
		ui(() -> {
			IDE.gotoMarker(editor, marker);
			assertEquals("build_Hello", editor.getActivePageInstance().getTitle());
			return null;
		});
		marker.setAttribute(IMarker.LOCATION, "elsewhere");
		ui(() -> {
			IDE.gotoMarker(editor, marker);
			assertTrue(editor.getActiveEditor() instanceof ITextEditor);
			return page().closeEditor(editor, false);
		});
	}

	@Test
	public void newLaunchArgumentsKeepTheOtherSettingsOfTheExec() throws Exception {
		IFile file = write(project("anteditor.execargs", null), "build_jamaica.xml", buildFile("").replace(
				"<exec executable=\"Hello\" resolveexecutable=\"true\"/>",
				"<exec executable=\"Hello\" resolveexecutable=\"true\"><env key=\"GREETING\" value=\"hi\"/></exec>"));
		JamaicaAntEditor editor = ui(() -> (JamaicaAntEditor) IDE.openEditor(page(), file, true));
		settle();
		ProjectFile model = ProjectFile.getInstance(file);
		ui(() -> {
			// The exec element of the build file already carries an env child, and setting the
			// arguments must keep it.
			model.getExecChunkManager().getTag("launch_Hello").setArgs(List.of("-v"));
			editor.doSave(null);
			return page().closeEditor(editor, false);
		});
		String text = read(file);
		assertTrue(text, text.contains("<env key=\"GREETING\" value=\"hi\"/>"));
		assertTrue(text, text.contains("<arg value=\"-v\"/>"));
	}

	@Test
	public void aPrefixAddedAfterTheLastWasRemovedIsSaved() throws Exception {
		IFile file = write(project("anteditor.envprop", null), "build_jamaica.xml", buildFile(""));
		JamaicaAntEditor editor = ui(() -> (JamaicaAntEditor) IDE.openEditor(page(), file, true));
		settle();
		ProjectFile model = ProjectFile.getInstance(file);
		ui(() -> {
			// as the Environment dialog adds and removes the prefixes of properties handed to the tool
			ToolChunk chunk = model.getToolChunkManager().getTag("build_Hello");
			// The add, remove and add-again steps must leave only the second prefix in the saved
			// file, with no trace of the first.
			chunk.setEnvPropPrefix("first.");
			chunk.removeEnvProp("first.");
			chunk.setEnvPropPrefix("second.");
			editor.doSave(null);
			return page().closeEditor(editor, false);
		});
		String text = read(file);
		assertTrue(text, text.contains("<propertyref prefix=\"second.\"/>"));
		assertFalse(text, text.contains("first."));
	}
}

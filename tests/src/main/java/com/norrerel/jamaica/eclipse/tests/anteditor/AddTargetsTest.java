/*
 * Drives the build-file editor's add-target dialogs through their widgets on the UI thread, using
 * the AntEditorFixture helpers. The first test opens the editor on a generated build file. It
 * shows that an empty name keeps the builder dialog open with an error and that Cancel adds
 * nothing. It then adds one target with each dialog, checks the option values in the model, saves,
 * and checks the written XML. The second test opens the JAR browser from a project that is not a
 * Java project and records the rows it lists. Both tests go through open, which shows a dialog
 * without blocking so it can be filled in and pressed.
 */
package com.norrerel.jamaica.eclipse.tests.anteditor;

import static com.norrerel.jamaica.eclipse.tests.anteditor.AntEditorFixture.*;
import static org.junit.Assert.*;

import com.norrerel.jamaica.eclipse.ant_editor.dialogs.AbstractAddTargetDialog;
import com.norrerel.jamaica.eclipse.ant_editor.dialogs.AddAcceleratorTargetDialog;
import com.norrerel.jamaica.eclipse.ant_editor.dialogs.AddBuilderTargetDialog;
import com.norrerel.jamaica.eclipse.ant_editor.dialogs.AddExecTargetDialog;
import com.norrerel.jamaica.eclipse.ant_editor.dialogs.AddProfileAnalyzerTargetDialog;
import com.norrerel.jamaica.eclipse.ant_editor.editors.JamaicaAntEditor;
import com.norrerel.jamaica.eclipse.ant_editor.model.ProjectFile;
import com.norrerel.jamaica.eclipse.ant_editor.model.ToolChunk;


import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.ide.IDE;
import org.junit.Test;

/** The Overview page's Build, Accelerate JAR, Analyze profile and Launch dialogs adding their targets. */
public class AddTargetsTest {

	@Test
	public void eachDialogAddsItsTargetAndCancelOrNoNameAddsNothing() throws Exception {
		IJavaProject jp = project("anteditor.addtargets", jre());
		// The JAR and profile paths are given relative to the workspace, while the assertions
		// below expect the file's absolute location as the option value.
		String jar = write(jp, "app.jar", "").getFullPath().makeRelative().toString();
		String prof = write(jp, "app.prof", "10 Hello.main\n").getFullPath().makeRelative().toString();
		IFile file = write(jp, "build_jamaica.xml", buildFile(""));
		JamaicaAntEditor editor = ui(() -> (JamaicaAntEditor) IDE.openEditor(page(), file, true));
		settle();
		ProjectFile model = ProjectFile.getInstance(file);

		ui(() -> {
			// no name: the dialog stays open and adds nothing; cancel adds nothing
			AbstractAddTargetDialog d = open(model, AddBuilderTargetDialog::new);
			assertTrue(widgets(d.getShell(), Label.class).stream().anyMatch(l -> "Name:".equals(l.getText())));
			// The text fields are filled in creation order, so this leaves the name empty, leaves
			// the second field (depends) as it is, and types Hello into the third.
			type(d.getShell(), "", null, "Hello");
			press(d.getShell(), "OK");
			assertEquals("Please specify a name.", d.getErrorMessage());
			// Only the name field is set here; the Hello typed earlier stays in place.
			type(d.getShell(), "build_cancelled");
			press(d.getShell(), "Cancel");
			assertFalse(model.getToolChunkManager().containsChunk("build_cancelled"));

			add(model, AddBuilderTargetDialog::new, "build_again", null, "Hello");
			ToolChunk build = model.getToolChunkManager().getTag("build_again");
			assertEquals("Hello", build.getOptionValue("main").getString());
			// The target option is never typed, so this value is the one the dialog fills in
			// itself.
			assertEquals("linux-x86_64", build.getOptionValue("target").getString());

			// The second field makes accelerate depend on build_again, and the saved XML is
			// checked for that depends attribute.
			add(model, AddAcceleratorTargetDialog::new, "accelerate", "build_again", jar);
			ToolChunk accelerate = model.getToolChunkManager().getTag("accelerate");
			assertEquals(jp.getProject().getFile("app.jar").getLocation().toOSString(), accelerate.getOptionValue("source").getString());

			add(model, AddProfileAnalyzerTargetDialog::new, "analyze", null, prof);
			ToolChunk analyze = model.getToolChunkManager().getTag("analyze");
			assertEquals(jp.getProject().getFile("app.prof").getLocation().toOSString(), analyze.getOptionValue("useProfile").getString());

			add(model, AddExecTargetDialog::new, "launch_again");
			// Only a name is typed, and the launch target refers to the build file's existing
			// build_Hello rather than the build_again target just added.
			assertEquals("build_Hello", model.getExecChunkManager().getTag("launch_again").getToolChunkName());
			return null;
		});
		settle();
		ui(() -> {
			editor.doSave(null);
			// Passing false closes the editor without a save prompt; it was already saved on the
			// line before.
			return page().closeEditor(editor, false);
		});
		String text = read(file);
		assertTrue(text.contains("<target depends=\"build_again\" name=\"accelerate\">"));
		assertTrue(text.contains("name=\"useProfile\""));
		// The launch target must begin with the availability check of the Hello executable.
		assertTrue(text.contains("name=\"launch_again\"><available file=\"Hello\""));
	}

	@Test
	public void browsingJarsOutsideAJavaProjectListsTheWorkspaceJars() throws Exception {
		IProject p = ResourcesPlugin.getWorkspace().getRoot().getProject("anteditor.plainproject");
		p.create(null);
		p.open(null);
		IFile file = p.getFile("build_jamaica.xml");
		file.create(new ByteArrayInputStream(buildFile("").getBytes(StandardCharsets.UTF_8)), true, null);
		p.getFile("app.jar").create(new ByteArrayInputStream(new byte[0]), true, null);
		// a jar in the workspace folder that no project holds
		File loose = p.getWorkspace().getRoot().getLocation().append("loose.jar").toFile();
		loose.createNewFile();
		ProjectFile model = ProjectFile.getInstance(file);
		List<String> listed = new ArrayList<>();
		ui(() -> {
			AbstractAddTargetDialog d = open(model, AddAcceleratorTargetDialog::new);
			// (the list fills in a job)
			whenShell("Select JAR file", s -> s.getDisplay().timerExec(1000, () -> {
				for (Table t : widgets(s, Table.class))
					for (TableItem i : t.getItems())
						listed.add(i.getText());
				press(s, "Cancel");
			}));
			press(d.getShell(), "Browse...");
			press(d.getShell(), "Cancel");
			return null;
		});
		// The file is deleted before the assertion, so a failing check still removes it from the
		// workspace folder.
		loose.delete();
		// Only the project's JAR is required in the list. The whole list is the failure message.
		assertTrue(listed.toString(), listed.contains("app.jar - /anteditor.plainproject/app.jar"));
	}

	private static AbstractAddTargetDialog open(ProjectFile model, Function2 dialog) {
		AbstractAddTargetDialog d = dialog.create(page().getWorkbenchWindow().getShell(), model);
		// Without this, open would not return until the dialog closed, and the test could not type
		// into it.
		d.setBlockOnOpen(false);
		d.open();
		return d;
	}

	/** Opens the dialog, fills its fields in order (name, depends, then its own) and presses OK. */
	private static void add(ProjectFile model, Function2 dialog, String... fields) {
		AbstractAddTargetDialog d = open(model, dialog);
		Shell shell = d.getShell();
		type(shell, fields);
		press(shell, "OK");
		// The dialog's own error text is the failure message. A disposed shell proves that OK
		// actually closed the dialog.
		assertNull(d.getErrorMessage(), d.getErrorMessage());
		assertTrue(shell.isDisposed());
	}

	/**
	 * This matches the dialogs' (Shell, ProjectFile) constructors, so those constructors can be
	 * passed as method references.
	 */
	interface Function2 {
		AbstractAddTargetDialog create(Shell shell, ProjectFile model);
	}
}

/*
 * Lets outside code push a property definition into the active Jamaica Ant editor. It walks from
 * window to page, editor, file input and options page, then edits the tool chunk that belongs to
 * that page.
 */
package com.norrerel.jamaica.eclipse.ant_editor;

import com.norrerel.jamaica.eclipse.ant_editor.editors.JamaicaAntEditor;
import com.norrerel.jamaica.eclipse.ant_editor.editors.OptionsPage;
import com.norrerel.jamaica.eclipse.ant_editor.model.ProjectFile;
import com.norrerel.jamaica.eclipse.ant_editor.model.ToolChunk;
import com.norrerel.jamaica.eclipse.core.PossiblyEscapedString;
import com.norrerel.jamaica.eclipse.core.ToolType;

import org.eclipse.core.resources.IFile;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.editor.IFormPage;

public class AntEditorInterface {
	
	/**
	 * Adds an XdefineProperty option name=value to the Jamaica tool shown on the
	 * options page of the active Jamaica Ant editor. Returns whether it was set.
	 */
	public static boolean setPropertyInActiveEditor (String name, String value) {
		// getActiveWorkbenchWindow returns null when called off the UI thread, and the next line
		// dereferences the result, so callers must run on the UI thread.
		IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		IWorkbenchPage page = window.getActivePage();
		IEditorPart editor = page.getActiveEditor();
		if (editor instanceof JamaicaAntEditor) {
			JamaicaAntEditor jamaicaEditor = (JamaicaAntEditor)editor;
			IEditorInput input = jamaicaEditor.getEditorInput();
			if (input instanceof IFileEditorInput) {
				IFile file = ((IFileEditorInput)input).getFile();
				ProjectFile pf = ProjectFile.getInstance(file);
				IFormPage formPage = jamaicaEditor.getActivePageInstance();
				if (formPage instanceof OptionsPage) {
					// The options page title is the key used to look up its tool chunk.
					ToolChunk tc = pf.getToolChunkManager().getTag(formPage.getTitle());
					if (ToolType.isJamaica(tc.getToolType())) {
						// The option's current escape state is reused, so the new value is stored
						// the same way as existing ones.
						boolean escState = tc.getOptionEscape("XdefineProperty");
						// For example, name "a" and value "b" give the option value "a=b".
						PossiblyEscapedString pes = new PossiblyEscapedString(String.format("%s=%s", name, value), escState);
						tc.setOption("XdefineProperty" ,pes, true, true);
						return true;
					}
				}
			}
		}
		// Reached whenever any check fails: not a Jamaica editor, not a file input, not the
		// options page, or not a Jamaica tool.
		return false;
	}
}

package com.norrerel.jamaica.eclipse.cdc;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.resources.IProject;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.handlers.HandlerUtil;
import org.eclipse.ui.part.FileEditorInput;

/**
 * Opens the designer on the project of the active editor's file, the project that
 * IsDesignerAvailableTester checks.
 */
public class OpenDesignerHandler extends AbstractHandler {

	@Override
	public Object execute(ExecutionEvent event) {
		IProject project = null;
		IEditorPart editor = HandlerUtil.getActiveEditor(event);
		if (editor != null && editor.getEditorInput() instanceof FileEditorInput) {
			project = ((FileEditorInput) editor.getEditorInput()).getFile().getProject();
		}
		DesignerRunner.getInstance().openDesigner(project);
		return null;
	}
}

/*
 * Sets one option of the Jamaica Ant editor from a cheat sheet: run(params, manager) looks up the
 * active editor and continues only if it is a JamaicaAntEditor showing its OptionsPage. It then
 * writes params[1] as the value of option params[0] into that page's ToolChunk model.
 */
package com.norrerel.jamaica.eclipse.ant_editor.actions;

import com.norrerel.jamaica.eclipse.ant_editor.editors.JamaicaAntEditor;
import com.norrerel.jamaica.eclipse.ant_editor.editors.OptionsPage;
import com.norrerel.jamaica.eclipse.ant_editor.model.ToolChunk;
import com.norrerel.jamaica.eclipse.core.PossiblyEscapedString;

import org.eclipse.jface.action.Action;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.cheatsheets.ICheatSheetAction;
import org.eclipse.ui.cheatsheets.ICheatSheetManager;
import org.eclipse.ui.forms.editor.IFormPage;

public class SetOptionAction extends Action implements ICheatSheetAction {
  
  /**
   * Intentionally empty; cheat sheets call the two-argument run instead.
   */
  @Override public void run() {
  }
  
  // ----------------------------------------------------------------------------
  
  public void run(String params[], ICheatSheetManager manager) {
    
    // --- Validate Active Editor
    OptionsPage op = null;
    {
      IWorkbench wb = PlatformUI.getWorkbench();
      IWorkbenchWindow window = wb.getActiveWorkbenchWindow();
      IWorkbenchPage page = window.getActivePage();
      IEditorPart editor = page.getActiveEditor();
      // Each check returns silently, so the action does nothing unless the options page of a
      // JamaicaAntEditor is in front.
      if (editor == null) return;
      if (!(editor instanceof JamaicaAntEditor)) return;
      JamaicaAntEditor jae = (JamaicaAntEditor) editor;
      IFormPage formpage = jae.getActivePageInstance();
      if (formpage == null) return;
      if (!(formpage instanceof OptionsPage)) return; 
      op = (OptionsPage) formpage;
    }
    
    // --- Set Option
    if (params[0] == null) return;
    // params[0] is the option name and params[1] its new value; the array must have at least two
    // elements.
    if (params[1] == null) return;
    ToolChunk tc = op.getModel();
    // Reuses the option's current escape flag, so only the value changes and not whether it is
    // escaped.
    boolean escState = tc.getOptionEscape(params[0]); 
    tc.setOption(params[0], new PossiblyEscapedString(params[1], escState));
  }
  
}

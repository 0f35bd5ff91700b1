/*
 * Adds an Ant target that executes the result of an existing Jamaica tool target. A combo lists
 * the tool targets of the JAMAICA and JAMAICA_INTERNAL types and preselects the first one. On OK
 * the dialog checks the name, its uniqueness and the combo selection, then asks the exec-chunk
 * manager to add the chunk. The superclass closes the dialog only after that call succeeds.
 */
package com.norrerel.jamaica.eclipse.ant_editor.dialogs;

import com.norrerel.jamaica.eclipse.ant_editor.AntEditorPlugin;
import com.norrerel.jamaica.eclipse.ant_editor.model.ModelException;
import com.norrerel.jamaica.eclipse.ant_editor.model.ProjectFile;
import com.norrerel.jamaica.eclipse.ant_editor.ui.ViewerFactory;
import com.norrerel.jamaica.eclipse.core.ToolType;

import java.text.MessageFormat;
import java.util.ArrayList;

import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class AddExecTargetDialog extends AbstractAddTargetDialog {
	
	private ComboViewer jamaicaTargetViewer;
	
	public AddExecTargetDialog(Shell parentShell, ProjectFile model) {
		super(parentShell, model);
	}
	
	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText(Messages.AddExecTargetDialog_window_title);
	}
	
	@Override
	protected void createTargetSpecificArea(Composite parent) {
		setTitle(Messages.AddExecTargetDialog_title);
		setMessage(Messages.AddExecTargetDialog_message);

		Group execTargetGroup = new Group(parent, SWT.NONE);
		execTargetGroup.setText(Messages.AddExecTargetDialog_Exec_target_settings);
		// Two columns: the label and the combo share one row.
		execTargetGroup.setLayout(new GridLayout(2, false));
		execTargetGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		
		Label selectTargetLabel = new Label(execTargetGroup, SWT.NONE);
		selectTargetLabel.setText(Messages.AddExecTargetDialog_Generate_for + ':');
		
		jamaicaTargetViewer = ViewerFactory.getToolTargetsViewer(execTargetGroup, model.getToolChunkManager(), ToolType.JAMAICA, ToolType.JAMAICA_INTERNAL);
		// Preselects the first tool target; if the model has none, the combo stays empty and OK is
		// refused later.
		jamaicaTargetViewer.getCombo().select(0);
		jamaicaTargetViewer.getCombo().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
	}
	
	@Override
	protected void okPressed() {
		String name = nameText.getText().trim();
		if("".equals(name)) {
			setErrorMessage(Messages.AddExecTargetDialog_Please_specify_a_name__);
			return;
		}
		
		if (targetNameUsed(name)) {
			setErrorMessage("Target name is already used");
			return;
		}
		
		String depends = dependsText.getText().trim();
		// A blank depends field is passed on as null.
		if("".equals(depends)) depends = null;
		
		IStructuredSelection selection = (IStructuredSelection) jamaicaTargetViewer.getSelection();
		// If no tool target is selected, no target is added and the dialog stays open.
		if(selection.isEmpty()) {
			setErrorMessage("Please select a tool target");
			return;
		}
		if(!selection.isEmpty()) {
			try {
				// The chunk gets the entered name, the optional depends, a new empty list and the
				// name of the chosen tool target.
				model.getExecChunkManager().addExecChunkForToolTarget(name, depends, new ArrayList<>(), (String) selection.getFirstElement());
			} catch (ModelException me) {
				AntEditorPlugin.log(me);
				// The failure is logged and shown with the target name, and the dialog stays open.
				setErrorMessage(MessageFormat.format(Messages.AddExecTargetDialog_Could_not_add_new_launch_application_target___1_____2, new Object[]{name, me.getMessage()}));
				return;
			}
		}
		super.okPressed();
	}
	
}

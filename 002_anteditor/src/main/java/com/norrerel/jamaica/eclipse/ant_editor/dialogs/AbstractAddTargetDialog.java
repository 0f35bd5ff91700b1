/*
 * Base for the dialogs that add an Ant target to a ProjectFile model. It builds the shared
 * target-name and depends fields, then calls createTargetSpecificArea so a subclass adds its own
 * widgets below them; subclasses read nameText and dependsText when validating. A Select button
 * offers every name known to the tool, exec and plain target chunk managers and writes the chosen
 * ones into the depends field as a comma-separated list. targetNameUsed checks the same three
 * managers, so a name counts as taken if any of them has a tag for it.
 */
package com.norrerel.jamaica.eclipse.ant_editor.dialogs;

import com.norrerel.jamaica.eclipse.ant_editor.AntEditorPlugin;
import com.norrerel.jamaica.eclipse.ant_editor.model.ProjectFile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.ListSelectionDialog;

public abstract class AbstractAddTargetDialog extends TitleAreaDialog {

	protected Text nameText;
	protected Text dependsText;
	/**
	 * Model shared with subclasses; its chunk managers supply the existing target names for the
	 * dependency list and for the name checks.
	 */
	protected ProjectFile model;
	
	
	public AbstractAddTargetDialog(Shell parentShell, ProjectFile model) {
		super(parentShell);
		this.model = model;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite dialogArea = new Composite(parent, SWT.NONE);
		dialogArea.setLayout(new GridLayout(1,false));
		dialogArea.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		// name & depends group
		Group nameAndDependsGroup = new Group(dialogArea, SWT.NONE);
		nameAndDependsGroup.setText(Messages.AbstractAddTargetDialog_Ant_target_settings);
		// Three columns per row: label, input and an optional button. Rows without a button need a
		// filler label to keep the grid aligned.
		nameAndDependsGroup.setLayout(new GridLayout(3,false));
		nameAndDependsGroup.setLayoutData(new GridData(SWT.FILL, SWT.DEFAULT, true, false));
		// name
		Label nameLabel = new Label(nameAndDependsGroup, SWT.NONE);
		nameLabel.setText(Messages.AbstractAddTargetDialog_Name+':');
		nameText = new Text(nameAndDependsGroup, SWT.SINGLE|SWT.BORDER);
		nameText.setLayoutData(new GridData(SWT.FILL, SWT.DEFAULT, true, false));
		// dummy label for alignment
		new Label(nameAndDependsGroup, SWT.NONE);
		// depends
		Label dependsLabel = new Label(nameAndDependsGroup, SWT.NONE);
		dependsLabel.setText(Messages.AbstractAddTargetDialog_Depends+':');
		dependsText = new Text(nameAndDependsGroup, SWT.SINGLE|SWT.BORDER);
		dependsText.setLayoutData(new GridData(SWT.FILL, SWT.DEFAULT, true, false));
		Button chooseDependsButton = new Button(nameAndDependsGroup, SWT.PUSH);
		chooseDependsButton.setText(Messages.AbstractAddTargetDialog_Select______);
		chooseDependsButton.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent se) {
				List<String> allChunks = new ArrayList<String>();
				// add all declared targets
				allChunks.addAll(AbstractAddTargetDialog.this.model.getToolChunkManager().getNames());
				allChunks.addAll(AbstractAddTargetDialog.this.model.getExecChunkManager().getNames());
				allChunks.addAll(AbstractAddTargetDialog.this.model.getPlainTargetChunkManager().getNames());
				ListSelectionDialog lsd = new ListSelectionDialog(AbstractAddTargetDialog.this.getShell(), allChunks, new ArrayContentProvider(), new LabelProvider(), Messages.AbstractAddTargetDialog_Select_Ant_target_dependencies);
				lsd.setTitle(Messages.AbstractAddTargetDialog_Change_dependencies);
				// The new selection replaces the field text rather than adding to it, and an empty
				// selection leaves the field as it was. Passing the single "," separator gives the
				// comma list that subclasses split again.
				if (lsd.open() == Window.OK) {
					Object[] result = lsd.getResult();
					if (result.length > 0) {
						AbstractAddTargetDialog.this.dependsText.setText(AntEditorPlugin.join(result, Arrays.asList(new String[]{","})));
					}
				}
			}
		});

		// Called last so that the subclass widgets sit under the name and depends group in the
		// one-column dialog area.
		createTargetSpecificArea(dialogArea);
		
		return dialogArea;
	}

	protected abstract void createTargetSpecificArea(Composite composite);
	
	/**
	 * Checks whether a target or chunk of this name already exists.
	 * @param targetName
	 * @return true if there is an existing target or chunk with the given name, false otherwise
	 */
	protected boolean targetNameUsed(String targetName) {
		if(this.model.getExecChunkManager().getTag(targetName) == null
			&& this.model.getToolChunkManager().getTag(targetName) == null
			&& this.model.getPlainTargetChunkManager().getTag(targetName) == null) {
			
			return false;
		}
		else return true;
	}
}

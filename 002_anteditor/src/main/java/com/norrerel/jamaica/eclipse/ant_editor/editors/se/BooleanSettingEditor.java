/*
 * Presents a boolean option as a read-only drop-down with the two entries true and false. Picking
 * an entry stores that text through setValue, and updateUI selects the entry that fits the
 * resolved value and enables or disables the combo according to the editor state.
 */
package com.norrerel.jamaica.eclipse.ant_editor.editors.se;

import com.norrerel.jamaica.eclipse.ant_editor.model.ToolChunk;
import com.norrerel.jamaica.eclipse.core.PossiblyEscapedString;

import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.widgets.FormToolkit;

public class BooleanSettingEditor extends AbstractSettingEditor {

	private Combo valueCombo;

	/**
	 * The order matters: the combo's selection index is used directly as an index into this array,
	 * so index 0 must be "true" and index 1 "false".
	 */
	private static final String[] values = new String[] { "true", "false" }; //$NON-NLS-1$ //$NON-NLS-2$

	public BooleanSettingEditor(String optionName, ToolChunk chunk) {
		super(optionName, chunk);
	}

	@Override
	protected void createInputArea(Composite parent, FormToolkit toolkit) {

		GridLayout gridLay = new GridLayout(1, false);
		gridLay.verticalSpacing = 10;
		gridLay.marginHeight = 10;
		gridLay.marginWidth = 10;

		parent.setLayout(gridLay);
		valueCombo = new Combo(parent, SWT.DROP_DOWN | SWT.READ_ONLY);
		valueCombo.setItems(BooleanSettingEditor.values);
		valueCombo.setLayoutData(GridDataFactory.fillDefaults().grab(true, false).span(1, 1).hint(450, -1).create());
		valueCombo.setFont(groupFont);

		valueCombo.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent se) {
				// The selection index maps back into values; the stored string carries the escape
				// setting from getEscape.
				setValue(new PossiblyEscapedString(values[valueCombo.getSelectionIndex()], getEscape()));

			}

		});

		invalidDecorator = new ControlDecoration(valueCombo, SWT.LEFT | SWT.CENTER, optionControls);

	}



	@Override
	public void updateUI() {
		super.updateUI();
		valueCombo.setEnabled(getState());
		// Boolean.parseBoolean accepts only "true", ignoring case, so "TRUE" selects entry 0,
		// while "yes", "1" or an empty value select "false".
		valueCombo.select(Boolean.parseBoolean(getValueResolved().getString()) ? 0 : 1);
	}

	@Override
	public void grabFocus() {
		super.grabFocus();
		valueCombo.setFocus();
	}
}

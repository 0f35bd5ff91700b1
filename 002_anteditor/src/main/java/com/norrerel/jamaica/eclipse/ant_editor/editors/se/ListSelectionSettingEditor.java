/*
 * Shows an option whose allowed values come from the tool options' editor arguments, either as a
 * check-box list when the arguments contain "multi" or as a read-only combo otherwise.
 * createInputArea fetches the arguments and separators, builds the choice list and picks the
 * viewer kind; updateUI fetches them again on each call and resets the viewer input only when the
 * list changed. The selection listeners turn the viewer state into a stored value, and updateUI
 * turns the resolved value back into a selection while isUpdatingUI is set, so the listeners
 * ignore the events this causes. The viewer kind is chosen only in createInputArea.
 */
package com.norrerel.jamaica.eclipse.ant_editor.editors.se;

import com.norrerel.jamaica.eclipse.ant_editor.model.ToolChunk;
import com.norrerel.jamaica.eclipse.ant_editor.ui.CheckboxListViewer;
import com.norrerel.jamaica.eclipse.core.IToolOptions;
import com.norrerel.jamaica.eclipse.core.PossiblyEscapedString;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * Setting editor for option values which are selected from a list. This editor
 * normally features only the following kinds of options:
 * <ul>
 * <li>some_option:a:b:c:d</li>
 * <li>some_option:multi:a:b:c:d</li>
 * </ul>
 *
 * In either case, the editor extracts a set of choices from
 * the supplied args and presents the user with a combo box or
 * a set of check boxes, permitting the user to choose from the
 * set of possible strings.  When the new value includes a set
 * of arguments, joins them with the supplied separator.
 */
public class ListSelectionSettingEditor
		extends AbstractSettingEditor {

	private StructuredViewer valueViewer;
	/**
	 * Sorted choices offered in the viewer; for multi options the first argument and every "all"
	 * and "none" entry are removed.
	 */
	private List<String> selectableValues;

	// Does this option allow multiple values (one of [a,b], [a], [b])
	private boolean isMulti;

	// The separator for multi-value options
	private List<String> separators;

	/**
	 * True for the length of updateUI; both selection listeners return at once while it is set.
	 */
	private Boolean isUpdatingUI = false;

	public ListSelectionSettingEditor(String optionName, ToolChunk chunk) {
		super(optionName, chunk);
	}

	@Override
	protected void createInputArea(Composite parent, FormToolkit toolkit) {

		GridLayout gridLay = new GridLayout(1, false);
		gridLay.verticalSpacing = 10;
		gridLay.marginHeight = 10;
		gridLay.marginWidth = 10;

		parent.setLayout(gridLay);
		GridData boxGridData = GridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, true).hint(450, -1)
				.create();

		IToolOptions toolOpts = this.model.getToolOptions();

		// Fetch the args
		List<String> args = toolOpts.getOptionEditorArgs(this.associatedOption);

		// Decided on how to handle
		this.isMulti = args.contains("multi"); //$NON-NLS-1$

		// List separators
		this.separators = toolOpts.getTupleSeparators(this.associatedOption);

		// Trim out some unwanted data
		this.selectableValues = new ArrayList<String>(this.isMulti ? args.subList(1, args.size()) : args);

		// Sort values
		Collections.sort(this.selectableValues);

		// Get rid of all/none for multi
		if (this.isMulti) {
			// For multi options the first argument is dropped before sorting, and each loop
			// repeats until remove finds no more copies, so duplicates go too. For example
			// ["multi","c","all","a","b"] ends as ["a","b","c"].
			while (this.selectableValues.remove("all")) { //$NON-NLS-1$
			}

			while (this.selectableValues.remove("none")) { //$NON-NLS-1$
			}

			// Set the UI size and construct a check-box array.
			boxGridData.heightHint = 140;
			valueViewer = new CheckboxListViewer(parent);
			this.valueViewer.addSelectionChangedListener(new ISelectionChangedListener() {
				@Override
				public void selectionChanged(SelectionChangedEvent event) {
					synchronized (ListSelectionSettingEditor.this.isUpdatingUI) {
						if (ListSelectionSettingEditor.this.isUpdatingUI) {
							return;
						}
					}

					IStructuredSelection selectedItems = (StructuredSelection) ListSelectionSettingEditor.this.valueViewer
							.getSelection();
					// Maps the selection to one of three values: nothing checked stores "none",
					// every choice checked stores "all", and anything in between joins the checked
					// names with the option's separators. For example, with choices a, b and c,
					// checking a and c stores the join of "a" and "c", while checking all three
					// stores "all" rather than a joined list.
					if (selectedItems.isEmpty()) {
						ListSelectionSettingEditor.this.setValue(new PossiblyEscapedString("none", //$NON-NLS-1$
								getEscape()));
					} else if (selectedItems.size() != ListSelectionSettingEditor.this.selectableValues.size()) {
						List<String> selectedList = selectedItems.toList();
						List<PossiblyEscapedString> pesList = new ArrayList<PossiblyEscapedString>();
						for (String selec : selectedList) {
							pesList.add(new PossiblyEscapedString(selec, getEscape()));
						}
						PossiblyEscapedString pes = toolOpts.join(pesList, ListSelectionSettingEditor.this.separators);
						ListSelectionSettingEditor.this.setValue(pes);
					} else {
						ListSelectionSettingEditor.this.setValue(new PossiblyEscapedString("all", getEscape())); //$NON-NLS-1$
					}
				}
			});
			Label buttonSeparator = new Label(parent, SWT.SEPARATOR | SWT.HORIZONTAL);
			buttonSeparator.setLayoutData(GridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false)
					.create());

			Composite buttonContainer = new Composite(parent, SWT.NONE);
			buttonContainer.setLayoutData(GridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, false)
					.create());
			buttonContainer.setLayout(new FillLayout());

			Button buttonSelAll = new Button(buttonContainer, SWT.PUSH);
			buttonSelAll.setText("Select all"); //$NON-NLS-1$
			buttonSelAll.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					ListSelectionSettingEditor.this.valueViewer.setSelection(new StructuredSelection(
							ListSelectionSettingEditor.this.selectableValues));
				}
			});

			Button buttonSelNone = new Button(buttonContainer, SWT.PUSH);
			buttonSelNone.setText("Select none"); //$NON-NLS-1$
			buttonSelNone.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					ListSelectionSettingEditor.this.valueViewer.setSelection(StructuredSelection.EMPTY);
				}
			});

		} else {
			// Set the UI size
			boxGridData.verticalAlignment = SWT.TOP;
			// Single-value options use a read-only combo, and the layout data is top-aligned
			// instead of getting a fixed height.
			valueViewer = new ComboViewer(parent, SWT.DROP_DOWN | SWT.READ_ONLY);
			this.valueViewer.addSelectionChangedListener(new ISelectionChangedListener() {
				@Override
				public void selectionChanged(SelectionChangedEvent event) {
					synchronized (ListSelectionSettingEditor.this.isUpdatingUI) {
						if (ListSelectionSettingEditor.this.isUpdatingUI) {
							return;
						}
					}

					// Fall back to the combo text if nothing is selected
					String newValue;
					// When the viewer has no selected element, the combo's own text is stored
					// instead.
					if ((newValue = (String) ((IStructuredSelection) ListSelectionSettingEditor.this.valueViewer
							.getSelection()).getFirstElement()) == null) {
						newValue = ((ComboViewer) ListSelectionSettingEditor.this.valueViewer).getCombo().getText();
					}
					ListSelectionSettingEditor.this.setValue(new PossiblyEscapedString(newValue, getEscape()));
				}
			});
		}

		// Both viewer kinds share this setup: the list of strings is the input, and each string is
		// shown as it is.
		this.valueViewer.setContentProvider(new ArrayContentProvider());
		this.valueViewer.setLabelProvider(new LabelProvider());
		this.valueViewer.setInput(this.selectableValues);
		this.valueViewer.getControl().setLayoutData(boxGridData);
		this.valueViewer.getControl().setFont(groupFont);

		invalidDecorator = new ControlDecoration(this.valueViewer.getControl(), SWT.LEFT | SWT.CENTER,
				optionControls);
	}

	@Override
	public void updateUI() {
		synchronized (this.isUpdatingUI) {
			// Set before super.updateUI and cleared only at the very end, so every setInput and
			// setSelection below runs with the listeners muted.
			this.isUpdatingUI = true;
		}

		super.updateUI();

		IToolOptions toolOpts = this.model.getToolOptions();
		List<String> args = toolOpts.getOptionEditorArgs(this.associatedOption);
		this.separators = toolOpts.getTupleSeparators(this.associatedOption);

		List<String> oldSelectableValues = this.selectableValues;
		// Unlike createInputArea, this method handles a null argument list, which yields an empty
		// choice list.
		if (args != null) {
			this.isMulti = args.contains("multi"); //$NON-NLS-1$
			this.selectableValues = new ArrayList<String>(this.isMulti ? args.subList(1, args.size()) : args);
			Collections.sort(this.selectableValues);

			// Get rid of all/none for multi
			if (this.isMulti) {
				while (this.selectableValues.remove("all")) { //$NON-NLS-1$
				}

				while (this.selectableValues.remove("none")) { //$NON-NLS-1$
				}
			}
		} else {
			this.selectableValues = Collections.emptyList();
		}

		// The input is reset only when the choices differ, so the viewer is not rebuilt on every
		// update; the control that held focus before setInput gets it back afterwards.
		if (!oldSelectableValues.equals(this.selectableValues)) {
			Control focusControl = this.valueViewer.getControl().getDisplay().getFocusControl();

			this.valueViewer.setInput(this.selectableValues);

			// If this just happened to update the UI, we need to revert to the
			// previous focus.
			if (focusControl != null) {
				focusControl.forceFocus();
			}
		}

		this.valueViewer.getControl().setEnabled(getState());

		PossiblyEscapedString optionValue = getValueResolved();

		if (this.isMulti) {
			// "all" and "none" are read as keywords. Any other value is split with the separators,
			// and only tokens that are current choices are checked, so unknown tokens are dropped
			// from the display: with a comma separator and choices a, b and c, the value "a,x"
			// checks only a.
			if (optionValue.getString().equals("all")) { //$NON-NLS-1$
				this.valueViewer.setSelection(new StructuredSelection(this.selectableValues));
			} else if (optionValue.getString().equals("none")) { //$NON-NLS-1$
				this.valueViewer.setSelection(StructuredSelection.EMPTY);
			} else {
				List<String> checkedElements = new ArrayList<String>();
				List<PossiblyEscapedString> tokens = toolOpts.split(optionValue, this.separators);
				for (PossiblyEscapedString token : tokens) {
					if (this.selectableValues.contains(token.getString())) {
						checkedElements.add(token.getString());
					}
				}

				this.valueViewer.setSelection(new StructuredSelection(checkedElements));
			}
		} else if (this.selectableValues.contains(optionValue.getString())) {
			this.valueViewer.setSelection(new StructuredSelection(optionValue.getString()));
		} else {
			this.valueViewer.setSelection(StructuredSelection.EMPTY);
		}

		synchronized (this.isUpdatingUI) {
			this.isUpdatingUI = false;
		}
	}

	@Override
	public void grabFocus() {
		super.grabFocus();
		// Focus goes to the viewer's control, whichever kind was created.
		valueViewer.getControl().setFocus();
	}

}

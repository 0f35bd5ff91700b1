/*
 * Builds the shared frame of an editor for one option of a ToolChunk: a toolbar of option actions
 * above an "Option value" group that each subclass fills through createInputArea. The constructor
 * snapshots the option's value, enabled flag and append flag from the model so resetValue can
 * restore them later. createControls must run before dispose or grabFocus, which throw otherwise,
 * while updateUI silently does nothing until then. Reads and writes in this class go through the
 * ToolChunk keyed by associatedOption: toolbar listeners write to the model, and updateUI pulls
 * the model back into the buttons and the invalid-value decorator. newSettingEditor picks the
 * subclass from the option's editor type and builds its controls.
 */
package com.norrerel.jamaica.eclipse.ant_editor.editors.se;

import com.norrerel.jamaica.eclipse.ant_editor.AntEditorPlugin;
import com.norrerel.jamaica.eclipse.ant_editor.dialogs.InfoPopUp;
import com.norrerel.jamaica.eclipse.ant_editor.editors.JamaicaAntEditor;
import com.norrerel.jamaica.eclipse.ant_editor.model.PropertiesManager;
import com.norrerel.jamaica.eclipse.ant_editor.model.ToolChunk;
import com.norrerel.jamaica.eclipse.core.IToolOptions;
import com.norrerel.jamaica.eclipse.core.PossiblyEscapedString;
import com.norrerel.jamaica.eclipse.launcher.JamaicaVMDistribution;

import java.text.MessageFormat;
import java.util.List;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.jface.resource.LocalResourceManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * Section part associated with a ToolChunk. Allows modification
 * of configuration options for the associated tool.
 */
public abstract class AbstractSettingEditor {

	/**
	 * Kept so a successful Remove can close the shell that hosts this editor.
	 */
	private Composite parentComposite;
	private Composite dialogArea;
	/**
	 * The group handed to createInputArea; subclasses place their value widgets inside it.
	 */
	protected Group optionControls;
	private ToolBar optionToolbar;
	private ToolItem enabledButton;
	private ToolItem appendButton;
	private ToolItem loadDefaultButton;
	private ToolItem showPropertiesButton;
	private ToolItem showDescriptionButton;
	private ToolItem removeButton;
	private ToolItem escapeButton;
	/**
	 * Stays null unless createInputArea sets it; when null, createControls gives it no image and
	 * updateUI skips all validity display.
	 */
	protected ControlDecoration invalidDecorator;
	/**
	 * These three snapshots are taken once in the constructor and read only by resetValue.
	 */
	private PossiblyEscapedString oldValue;
	private boolean oldEnabledState;
	private boolean oldAppendState;
	
	private FormToolkit theToolkit;
	protected LocalResourceManager jaeResMan;
	
	/**
	 * Set at the end of createControls; guards dispose, grabFocus and updateUI against use before
	 * the widgets exist.
	 */
	private boolean controlsCreated;
	protected String associatedOption;
	
	protected ToolChunk model;
	protected PropertiesManager propertiesManager;
	
	public static final int CONTROL_WIDTH = 300;
	public static final int LIST_HEIGHT = 80;
	
	
	public static final int OFFSET_SMALL = 0;
	public static final int OFFSET_NORMAL = 1;
	public static final int OFFSET_BIG = 2;
	protected Font groupFont;
	
	
	/**
	 * Touches only the model, not SWT, so an editor can be built before any parent composite is
	 * known.
	 */
	protected AbstractSettingEditor(String optionName, ToolChunk chunk) {
		this.jaeResMan = JamaicaAntEditor.getResourceManager();
		this.controlsCreated = false;
		this.groupFont = JamaicaAntEditor.getResourceManager().createFont(JamaicaAntEditor.FONT_GROUP);
		this.associatedOption = optionName;
		this.model = chunk;
		this.propertiesManager = model.getManager().getProjectFile().getPropertiesManager();

		// Snapshot of the model state before the user edits anything, which resetValue writes
		// back.
		this.oldValue = getValue();
		this.oldEnabledState = getState();
		this.oldAppendState = hasAppendSyntax();
	}
	
	/**
	 * Create the part of the UI mostly common to all widgets:
	 * On/Off button, append configuration button and reset to default button.
	 */
	public void createControls(Composite parent, FormToolkit toolkit) {
		this.parentComposite = parent;
		this.theToolkit = toolkit;
		
		// Container for the option's area
		this.dialogArea = new Composite(parentComposite, SWT.NONE);
		this.dialogArea.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		// Three columns, with the toolbar and the value group each spanning all three, so both
		// rows take the full width.
		GridLayout optionFrameGridLayout = new GridLayout(3, false);
		optionFrameGridLayout.verticalSpacing = 15;
		optionFrameGridLayout.marginHeight = 0;
		optionFrameGridLayout.marginWidth = 0;
		this.dialogArea.setLayout(optionFrameGridLayout);
		
		// Container for option On/Off button, option help, options, etc
		this.optionToolbar = new ToolBar(dialogArea, SWT.NONE);
		this.optionToolbar.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));
		
		// Create the group that will contain the option's value (list, options sub-group...)
		this.optionControls = new Group(dialogArea, SWT.NONE);
		this.optionControls.setText("Option value");
		this.optionControls.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 3, 1));
		
		// Tab traversal goes from the toolbar to the value group.
		this.dialogArea.setTabList(new Control[] {this.optionToolbar, this.optionControls});
		
		// Create the underlying custom controls
		createInputArea(this.optionControls, theToolkit);
		
		if (this.invalidDecorator != null) {
			this.invalidDecorator.setImage(this.jaeResMan.createImage(JamaicaAntEditor.PluginImage.IMG_OPTION_INVALID.getImgDesc()));
		}
		
		// Create the On/Off button and associated listener
		this.enabledButton = new ToolItem(this.optionToolbar, SWT.PUSH);
		// The label and icon reflect the model's current enabled state.
		setEnabledButton(getState());
		this.enabledButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent se) {
				// The toggle reads the state from the model rather than from the button, because a
				// SWT.PUSH item keeps no selection of its own.
				boolean newEnabledState = !getState();
				setState(newEnabledState);
				setEnabledButton(newEnabledState);
			}
		});
		this.enabledButton.setToolTipText(Messages.AbstractSettingEditor_use_button_tooltip);
		
		final IToolOptions to = this.model.getToolOptions();
		// Append option, if applicable (and supported by selected runtime version)
		if (to.getDefaultValue(this.associatedOption, to.unescape(this.model.getTargetValue())) != null) {
			if (to.isAppendable(this.associatedOption)
					&& (this.model.getDistribution() != null && (this.model.getDistribution().getVersionMajor() >= 6))) {
				this.appendButton = new ToolItem(optionToolbar, SWT.CHECK);
				this.appendButton.setText("Append");
				this.appendButton.setImage(this.jaeResMan.createImageWithDefault(JamaicaAntEditor.PluginImage.IMG_OPTION_APPEND.getImgDesc()));
				this.appendButton.setToolTipText(Messages.AbstractSettingEditor_append_button_tooltip);
				this.appendButton.setSelection(hasAppendSyntax());
				this.appendButton.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						setAppendSyntax(appendButton.getSelection());
					}
				});
			}
			
			// Default value, if available.
			this.loadDefaultButton = new ToolItem(this.optionToolbar, SWT.PUSH);
			this.loadDefaultButton.setText("Reset");
			this.loadDefaultButton.setImage(this.jaeResMan.createImageWithDefault(JamaicaAntEditor.PluginImage.IMG_OPTION_RESET.getImgDesc()));
			this.loadDefaultButton.setToolTipText(Messages.AbstractSettingEditor_default_button_tooltip);
			this.loadDefaultButton.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent se) {
					// The default is looked up again at click time, so it follows the target value
					// current at that moment.
					setValue(to.getDefaultValue(associatedOption, to.unescape(model.getTargetValue())));
				}
			});
		}
		
		// Check whether we can invoke the property editor or not
		this.showPropertiesButton = new ToolItem(this.optionToolbar, SWT.PUSH);
		this.showPropertiesButton.setText("Properties");
		this.showPropertiesButton.setImage(this.jaeResMan.createImageWithDefault(JamaicaAntEditor.PluginImage.IMG_OPTION_PROP_EDIT.getImgDesc()));
		// setEnabled true iff at least one property is defined in the option's value
		this.showPropertiesButton.setEnabled(PropertiesManager.extractProperties(getValue().getString()).size() > 0);
		this.showPropertiesButton.setToolTipText(Messages.AbstractSettingEditor_properties_button_tooltip);
		this.showPropertiesButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				InfoPopUp.showPropertyEditor(AbstractSettingEditor.this.dialogArea.getShell(), AbstractSettingEditor.this.model, AbstractSettingEditor.this.associatedOption);
			}
		});
		
		// Help button; the help popup is only shown for bound models
		this.showDescriptionButton = new ToolItem(this.optionToolbar, SWT.PUSH);
		this.showDescriptionButton.setText("Help");
		this.showDescriptionButton.setImage(this.jaeResMan.createImageWithDefault(JamaicaAntEditor.PluginImage.IMG_OPTION_HELP.getImgDesc()));
		this.showDescriptionButton.setToolTipText(Messages.AbstractSettingEditor_help_button_tooltip);
		this.showDescriptionButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// For an unbound model a click does nothing.
				if (AbstractSettingEditor.this.model.isBound()) {
					InfoPopUp.showOptionHelp(AbstractSettingEditor.this.dialogArea.getShell(), AbstractSettingEditor.this.model, AbstractSettingEditor.this.associatedOption);
				}
			}
		});
		
		// Remove button
		this.removeButton = new ToolItem(this.optionToolbar, SWT.PUSH);
		this.removeButton.setText("Remove");
		this.removeButton.setImage(this.jaeResMan.createImageWithDefault(JamaicaAntEditor.PluginImage.IMG_OPTION_REMOVE.getImgDesc()));
		this.removeButton.setToolTipText(Messages.AbstractSettingEditor_remove_button_tooltip);
		this.removeButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				boolean proceed = MessageDialog.openQuestion(AntEditorPlugin.getShell(), Messages.AbstractSettingEditor_Remove_option,
						MessageFormat.format(Messages.AbstractSettingEditor_Do_you_want_to_remove_the_option___1____, associatedOption)); 
				if (proceed) {
					try {
						// Command for model change
						boolean wasRemoved = model.removeOption(associatedOption);
						if (wasRemoved) {
							// Option was removed, so close this editor's shell.
							parentComposite.getShell().close();
						}
					} catch (Exception ex) {
						AntEditorPlugin.log(ex);
					}
				}
			}
		});
		
		// Escape toggle, only for VMs >= 8.5
		JamaicaVMDistribution dist = this.model.getDistribution();
		// Needs 8.5 or later: 8.5 and 9.0 pass, 8.4 and 7.9 do not, and a null distribution gets
		// no Escape button.
		if (dist != null && (dist.getVersionMajor() > 8 || (dist.getVersionMajor() == 8 && dist.getVersionMinor() >= 5))) {
			List<String> tupleSeps = to.getTupleSeparators(this.associatedOption);
			List<String> envSeps = to.getEnvVarSeparators(this.associatedOption);
			List<String> keyvalSeps = to.getKeyValueSeparators(this.associatedOption);
			// A null list and an empty list count the same; the button appears if any one of the
			// three separator kinds exists.
			if (!(tupleSeps == null || tupleSeps.size() == 0) 
					|| !(envSeps == null || envSeps.size() == 0) 
					|| !(keyvalSeps == null || keyvalSeps.size() == 0)) {
				this.escapeButton = new ToolItem(optionToolbar, SWT.CHECK);
				this.escapeButton.setText("Escape");
				this.escapeButton.setImage(this.jaeResMan.createImageWithDefault(JamaicaAntEditor.PluginImage.IMG_OPTION_ESCAPE.getImgDesc()));
				this.escapeButton.setToolTipText("Enable / Disable escaping of separators for this option.\n\n"
						+ "------<  This option supports:  >------"
						+ (tupleSeps != null && tupleSeps.size() > 0 ? "\n* Tuple Separators: " + tupleSeps : "")
						+ (keyvalSeps != null && keyvalSeps.size() > 0 ? "\n* Key-Value Separators: " + keyvalSeps : "")
						+ (envSeps != null && envSeps.size() > 0 ? "\n* Environment Separators: " + envSeps : ""));
				// The check state mirrors the model's escape flag; the listener writes it straight
				// back.
				this.escapeButton.setSelection(getEscape());
				this.escapeButton.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						setEscape(escapeButton.getSelection());
					}
				});
				
			}
		}
		
		this.optionToolbar.pack();
		this.optionControls.pack();
		this.dialogArea.pack();
		
		this.controlsCreated = true;
		
		// Focus is requested after the current event finishes, by which point controlsCreated is
		// true and grabFocus does not throw.
		Display.getCurrent().asyncExec(new Runnable() {
			
			@Override
			public void run() {
				grabFocus();
			}
		});
	}
	
	/**
	 * Only the label and icon change; the model is updated by the caller.
	 */
	protected void setEnabledButton(boolean selected) {
		if (selected) {
			this.enabledButton.setText("Enabled");
			this.enabledButton.setImage(this.jaeResMan.createImageWithDefault(JamaicaAntEditor.PluginImage.IMG_OPTION_ENABLED.getImgDesc()));
		} else {
			this.enabledButton.setText("Disabled");
			this.enabledButton.setImage(this.jaeResMan.createImageWithDefault(JamaicaAntEditor.PluginImage.IMG_OPTION_DISABLED.getImgDesc()));	
		}
	}
	
	/**
	 * Create area with controls for the underlying custom option controls.
	 */
	protected abstract void createInputArea(Composite parent, FormToolkit toolkit);
	
	/*
	 * Interface with model
	 */
	protected void setEscape(boolean escape) {
		// Keeps the literal string and replaces only its escape flag.
		this.model.setOption(this.associatedOption, new PossiblyEscapedString(getValue().getString(), escape));
	}
	
	protected void setState(boolean newState) {
		// Writes the current value back with a new enabled state.
		this.model.setOption(associatedOption, this.model.getOptionValue(this.associatedOption), newState);
	}
	
	/**
	 * Restore the initial state of this option
	 */
	public void resetValue() {
		// Writes value, enabled flag and append flag together, exactly as captured in the
		// constructor.
		this.model.setOption(this.associatedOption, this.oldValue, this.oldEnabledState, this.oldAppendState);
	}
	
	protected void setValue(PossiblyEscapedString newValue) {
		this.model.setOption(this.associatedOption, newValue);
	}
	
	protected void setAppendSyntax(boolean newAppendSyntax) {
		this.model.setAppendSyntax(this.associatedOption, newAppendSyntax);
	}
	
	/**
	 * Get the original value. Property references are kept literally.
	 */
	protected PossiblyEscapedString getValue() {
		return this.model.getOptionValue(associatedOption);
	}
	
	/**
	 * Get the resolved value. Property references are replaced
	 * according to the PropertiesManager.
	 */
	protected PossiblyEscapedString getValueResolved() {
		return this.model.getOptionValueResolved(associatedOption);
	}
	
	/**
	 * Should all separators be escaped for this option?
	 */
	protected boolean getEscape() {
		return this.model.getOptionEscape(this.associatedOption);
	}

	protected boolean getState() {
		return this.model.getOptionState(associatedOption);
	}
	
	protected boolean hasAppendSyntax() {
		return this.model.hasAppendSyntax(associatedOption);
	}
	
	protected boolean isValid() {
		return this.model.isValidOption(associatedOption);
	}
	
	/**
	 * Prefixes each error with "* " and joins them with the platform line separator, with no
	 * trailing separator; ["a", "b"] gives "* a", a separator, then "* b". A null list gives "".
	 */
	protected String getLastErrors() {
		String retval = "";
		List<String> errors = this.model.getOptionLastErrors(this.associatedOption);
		if (errors != null) {
			for (int i = 0; i < errors.size(); i++) {
				String err = errors.get(i);
				retval += "* " + err;
				if (i < errors.size() - 1)
					retval += System.lineSeparator();
			}
		} else {
			return retval;
		}
		
		return retval;
	}
	
	public void dispose() {
		// Calling this before createControls throws instead of disposing a null area.
		if (!this.controlsCreated)
			throw new IllegalStateException(Messages.AbstractSettingEditor_Controls_have_not_been_created_yet);
		this.dialogArea.dispose();
	}
	
	/*
	 * Refreshes the controls from the model data.
	 */
	public void updateUI() {
		// Before createControls there are no widgets to refresh, so this returns quietly.
		if (!this.controlsCreated) {
			return;
		}
		setEnabledButton(getState());
		this.showPropertiesButton.setEnabled(PropertiesManager.extractProperties(getValue().getString()).size() > 0);
		if (this.appendButton != null) {
			this.appendButton.setSelection(hasAppendSyntax());
		}
		if (this.escapeButton != null) {
			this.escapeButton.setSelection(getEscape());
		}
		
		if (this.invalidDecorator != null) {
			// When invalid, the decorator shows the wrapped error list, or a fallback text when
			// there are no errors.
			if (!isValid()) {
				String errStr = getLastErrors();
				if (errStr != null && errStr.length() > 0) {
					errStr = formatTooltipText(errStr, 80);
					this.invalidDecorator.setDescriptionText(errStr);
				} else {
					invalidDecorator.setDescriptionText("Invalid for unknown reasons. Please notify support@vendor.example about this.");
				}
				// Assumes the decorated control uses GridData; the 10-pixel indent makes room for
				// the decoration icon, and the relayout applies it.
				GridData gd = (GridData) this.invalidDecorator.getControl().getLayoutData();
				gd.horizontalIndent = 10;
				this.dialogArea.layout(true, true);
				this.invalidDecorator.show();
			} else {
				// When valid, the indent returns to 0 and the decorator is hidden after relayout.
				GridData gd = (GridData) this.invalidDecorator.getControl().getLayoutData();
				gd.horizontalIndent = 0;
				this.dialogArea.layout(true, true);
				this.invalidDecorator.hide();
			}
		}
	}
	
	// Wraps lines longer than maxlen by inserting line breaks at spaces
	protected String formatTooltipText(String text, int maxlen) {
		// Works on a copy of the text, line by line, splitting at the "\n" characters already
		// present.
		StringBuffer strbuf = new StringBuffer(text);
		int lstart = 0, lend = -1;
		int llength = 0;
		while (lstart < strbuf.length()) {
			// Get end of line
			lend = strbuf.indexOf("\n", lstart);
			// If last line then just use end of string
			if (lend < 0)
				lend = strbuf.length();
			// Count chars in line
			llength = lend - lstart;
			// Only lines longer than maxlen are touched; shorter ones are copied unchanged.
			if (llength > maxlen) {
				// Insert \n at next space after maxlen-spaced indexes
				int bcount = 0;
				int pos = -1;
				// Searches for spaces from lstart + maxlen onward within the line; a break is
				// inserted only when a space's absolute index exceeds (bcount + 1) * maxlen. For a
				// single 100-character line with maxlen 80 and spaces at 50 and 85, the search
				// starts at 80, finds 85, and inserts "\n" before that space, so the second line
				// begins with the space.
				while((pos = strbuf.indexOf(" ", lstart + maxlen)) > -1 && pos < lend) {
					// If this space is the next of maxlen-spaced indexes
					if (pos > (bcount + 1) * maxlen) {
						// Insert a newline
						strbuf.insert(pos, "\n");
						// Move start past the newline just inserted
						pos++;
						// Increase spacing multiplier
						bcount++;
					}
					lstart = pos + 1;
				}
			}
			// Continues at the character after the line's end as computed before any insertion.
			lstart = lend + 1;
		}

		return strbuf.toString();
	}
	
	/**
	 * The base version only checks the precondition and otherwise does nothing.
	 */
	public void grabFocus() {
		if (!this.controlsCreated)
			throw new IllegalStateException(Messages.AbstractSettingEditor_Controls_have_not_been_created_yet);
		
		// do nothing
	}
	
	/**
	 * Factory method for Setting Editors
	 */
	public static AbstractSettingEditor newSettingEditor(String optionName, ToolChunk chunk, Composite parent, FormToolkit toolkit) {
		AbstractSettingEditor ase = null;
		try {
			// A null editor type falls back to STRING, and any type without its own case also gets
			// a StringSettingEditor.
			IToolOptions.EditorType editorType = chunk.getToolOptions().getOptionEditorType(optionName);
			if (editorType == null) {
				editorType = IToolOptions.EditorType.STRING;
			}
			switch (editorType) {
			case AGENTLIB:
					ase = new AgentlibSettingEditor(optionName, chunk);
					break;
				case BOOLEAN:
					ase = new BooleanSettingEditor(optionName, chunk);
					break;
				case LIST_SELECTION:
					ase = new ListSelectionSettingEditor(optionName, chunk);
					break;
				case STRING_LIST:
					ase = new StringListSettingEditor(optionName, chunk);
					break;
				case STRING:
				default:
					ase = new StringSettingEditor(optionName, chunk);
					break;
				}
		} catch (Exception e) {
			AntEditorPlugin.log(e);
		}
		
		// The controls are built here, so a returned editor is ready for updateUI and dispose.
		ase.createControls(parent, toolkit);
		
		return ase;
	}
}

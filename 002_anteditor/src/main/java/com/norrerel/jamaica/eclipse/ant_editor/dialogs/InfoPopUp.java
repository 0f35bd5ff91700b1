package com.norrerel.jamaica.eclipse.ant_editor.dialogs;

import com.norrerel.jamaica.eclipse.ant_editor.model.PropertiesManager;
import com.norrerel.jamaica.eclipse.ant_editor.model.ToolChunk;
import com.norrerel.jamaica.eclipse.ant_editor.ui.ViewerFactory;
import com.norrerel.jamaica.eclipse.core.IToolOptions;
import com.norrerel.jamaica.eclipse.core.PossiblyEscapedString;

import org.eclipse.jface.dialogs.PopupDialog;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;

/**
 * A pop-up beside an option of a tool target: its description (help), or the table of the Ant
 * properties that its value refers to, whose values can be edited in place. The pop-up closes when
 * it loses the focus.
 */
public class InfoPopUp extends PopupDialog {

	private final ToolChunk model;
	private final String option;
	private final boolean propertyEditor;

	private InfoPopUp(Shell parent, ToolChunk model, String option, boolean propertyEditor) {
		super(parent, PopupDialog.INFOPOPUPRESIZE_SHELLSTYLE, true, false, false, false, false, option, null);
		this.model = model;
		this.option = option;
		this.propertyEditor = propertyEditor;
	}

	/**
	 * Shows the description of the option, as the target's tool options give it.
	 */
	public static InfoPopUp showOptionHelp(Shell parent, ToolChunk model, String option) {
		InfoPopUp popUp = new InfoPopUp(parent, model, option, false);
		popUp.open();
		return popUp;
	}

	/**
	 * Shows the Ant properties that the option's value refers to, with their values editable.
	 */
	public static InfoPopUp showPropertyEditor(Shell parent, ToolChunk model, String option) {
		InfoPopUp popUp = new InfoPopUp(parent, model, option, true);
		popUp.open();
		return popUp;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		if (propertyEditor) {
			PropertiesManager propMan = model.getManager().getProjectFile().getPropertiesManager();
			PossiblyEscapedString value = model.getOptionValue(option);
			TableViewer viewer = ViewerFactory.getPropertiesViewer(area, propMan);
			viewer.getTable().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
			viewer.setInput(PropertiesManager.extractProperties(value == null ? "" : value.getString())); //$NON-NLS-1$
			for (TableColumn col : viewer.getTable().getColumns()) {
				col.pack();
			}
		} else {
			IToolOptions to = model.getToolOptions();
			String description = to.getDescription(option, to.unescape(model.getTargetValue()));
			Text text = new Text(area, SWT.MULTI | SWT.READ_ONLY | SWT.WRAP | SWT.V_SCROLL);
			GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
			gd.widthHint = 400;
			text.setLayoutData(gd);
			text.setText(description != null ? description : Messages.ToolEnvironmentDialog___no_description_found__);
		}
		return area;
	}
}

/*
 * Builds an SWT group that shows one interactive Ant target of the edited project in a five-column
 * grid, with buttons to run or remove it. The constructor stores the target chunk and the editor,
 * and reaches the ProjectFile through the target's manager. It lays out the widgets and wires the
 * invoke and remove buttons straight to the launch utility and the project's chunk managers.
 * Filling the labels and texts with target data is left to the abstract updateUI, and the widget
 * fields are protected so subclasses can reach them. The constructor sets no text on idLabel,
 * auxLabel, statusLabel, cloneButton or auxButton.
 */
package com.norrerel.jamaica.eclipse.ant_editor.editors;

import com.norrerel.jamaica.eclipse.ant_editor.AntEditorPlugin;
import com.norrerel.jamaica.eclipse.ant_editor.ant_launching.AntLaunchUtils;
import com.norrerel.jamaica.eclipse.ant_editor.model.ExecChunk;
import com.norrerel.jamaica.eclipse.ant_editor.model.InteractiveTargetChunk;
import com.norrerel.jamaica.eclipse.ant_editor.model.ProjectFile;
import com.norrerel.jamaica.eclipse.ant_editor.model.ToolChunk;

import java.text.MessageFormat;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;

public abstract class OverviewTargetGroup extends Group {
	
	protected InteractiveTargetChunk antTarget;
	/**
	 * Taken from the target's own manager, so the invoke and remove handlers act on the project
	 * file that owns antTarget.
	 */
	protected ProjectFile projData;
	protected JamaicaAntEditor editor;
	
	// Widgets
	protected CLabel idLabel = null;
	protected CLabel auxLabel = null;
	protected CLabel appLabel = null;
	protected CLabel statusLabel = null;
	protected StyledText appNameText = null;
	protected StyledText auxText = null;
	protected Button cloneButton = null;
	protected Button auxButton = null;
	protected Button invokeButton = null;
	protected Button removeButton = null;
		
	// the group font
	protected Font groupFont = JamaicaAntEditor
		.getResourceManager().createFont(JamaicaAntEditor.FONT_GROUP);
	
	public OverviewTargetGroup(Composite parent, int style, 
			InteractiveTargetChunk itc, JamaicaAntEditor jae) {
		super(parent, style);
		antTarget = itc;
		editor = jae;
		// Needs a non-null itc whose manager is set; otherwise construction fails here with a
		// NullPointerException.
		projData = this.antTarget.getManager().getProjectFile();
		
		setSize(500, 100);
		// Field initializers run once super() returns, so groupFont already exists at this point.
		setFont(groupFont);
		setBackgroundMode(SWT.INHERIT_DEFAULT);

		// Five columns: row one holds idLabel, appLabel, appNameText spanning two columns, and
		// cloneButton (1+1+2+1 = 5). Because idLabel spans three rows, rows two and three each
		// need four more cells: auxLabel, auxText (2) and auxButton, then invokeButton,
		// statusLabel (2) and removeButton.
		GridLayout gridLayout = new GridLayout(5, false);
		gridLayout.horizontalSpacing = 2;
		gridLayout.verticalSpacing = 2;
		gridLayout.marginWidth = 2;
		gridLayout.marginHeight = 2;
		
		this.setLayout(gridLayout);
		GridData groupLayoutData = new GridData( SWT.FILL, SWT.TOP, true, false, 1, 1 );
		this.setLayoutData(groupLayoutData);
		
		idLabel = new CLabel(this, SWT.NONE);
		idLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, true, 1, 3));
		
		// GUI elements for Jamaica application information
		appLabel = new CLabel(this, SWT.NONE);
		appLabel.setFont(groupFont);
		GridData appLabelLayoutData = new GridData(SWT.FILL, SWT.FILL, false, true, 1, 1);
		appLabelLayoutData.heightHint = -1; // use default height
		appLabel.setLayoutData(appLabelLayoutData);
		appLabel.setText("Application:");
		
		appNameText = new StyledText(this, SWT.READ_ONLY |
				SWT.BORDER | SWT.SINGLE );
		GridData appNameTextLayoutData = new GridData( SWT.FILL, SWT.CENTER, true, true, 2, 1 );
		appNameTextLayoutData.heightHint = -1; // use default height
		appNameText.setLayoutData(appNameTextLayoutData);
		appNameText.setFont(groupFont);
		appNameText.setEditable(false);
		// With no caret, the read-only text shows no cursor when it is clicked.
		appNameText.setCaret(null);

		cloneButton = new Button(this, SWT.NONE);
		GridData cloneButtonLayoutData = new GridData( SWT.FILL, SWT.FILL, false, true, 1, 1 );
		cloneButtonLayoutData.heightHint = -1; // use default height
		cloneButton.setLayoutData(cloneButtonLayoutData);
		cloneButton.setFont(groupFont);
		
		// GUI elements for platform information
		auxLabel = new CLabel(this, SWT.NONE);
		auxLabel.setFont(groupFont);
		GridData platformLabelLayoutData = new GridData(SWT.FILL, SWT.FILL, false, true, 1, 1);
		platformLabelLayoutData.heightHint = -1; // use default height
		auxLabel.setLayoutData(platformLabelLayoutData);
		
		auxText = new StyledText(this, SWT.READ_ONLY | 
								 SWT.BORDER | SWT.SINGLE );
		auxText.setFont(groupFont);
		GridData platformNameTextLayoutData = new GridData( SWT.FILL, SWT.CENTER, true, true, 2, 1 );
		platformNameTextLayoutData.heightHint = -1; // use default height
		auxText.setLayoutData(platformNameTextLayoutData);
		auxText.setEditable(false);
		auxText.setCaret(null);
	
		auxButton = new Button(this, SWT.NONE);
		auxButton.setFont(groupFont);
		GridData editButtonLayoutData = new GridData( SWT.FILL, SWT.FILL, false, true, 1, 1 );
		editButtonLayoutData.heightHint = -1; // use default height
		auxButton.setLayoutData(editButtonLayoutData);
	
		invokeButton = new Button(this, SWT.NONE);
		invokeButton.setFont(groupFont);
		GridData invokeButtonLayoutData = new GridData( SWT.FILL, SWT.FILL, false, true, 1, 1 );
		invokeButtonLayoutData.heightHint = -1; // use default height
		invokeButton.setLayoutData(invokeButtonLayoutData);
		invokeButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent se) {
				try {
					String antTargetName = antTarget.getName();
					// True when the target is not an exec chunk at all, or is an exec chunk whose
					// executable is set, so clicking an exec chunk with a null executable does
					// nothing. The second operand runs only when the name is known to the exec
					// manager, so getTag always gets an existing name.
					boolean hasNonExecTarget =
							(!projData.getExecChunkManager().getNames().contains(antTargetName)) ||
							projData.getExecChunkManager().getTag(antTargetName).getExecutable() != null;
					if (hasNonExecTarget) {
						AntLaunchUtils.runAntTarget(projData.getFile(), antTargetName);
					}
				}
				catch(CoreException ce) {
					// Launch failures go only to the plugin log; the user sees no dialog.
					AntEditorPlugin.log(ce);
				}
			}
		});
		
		statusLabel = new CLabel(this, SWT.NONE);
		statusLabel.setFont(groupFont);
		GridData statusLabelLayoutData = new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1);
		statusLabelLayoutData.heightHint = -1; // use default height
		statusLabel.setLayoutData(statusLabelLayoutData);
		
		removeButton = new Button(this, SWT.NONE);
		removeButton.setFont(groupFont);
		GridData removeButtonLayoutData = new GridData( SWT.FILL, SWT.FILL, false, true, 1, 1 );
		removeButtonLayoutData.heightHint = -1; // use default height
		removeButton.setLayoutData(removeButtonLayoutData);
		removeButton.setText("Remove");
		removeButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent se) {
				String antTargetName = antTarget.getName();
				if (MessageDialog.openQuestion(getShell(), 
						Messages.OverviewPage_Remove_Ant_target__,
						MessageFormat
								.format(
										Messages.OverviewPage_Do_you_want_to_remove_the_Ant_target___1____,
										antTargetName))) {
					// Remove the selected Ant target. 
					// Depending on the type of the target, it is removed 
					// appropriately from the ant project model.
					if (antTarget instanceof ToolChunk) {
						// Removal goes by name through the manager for the chunk's type; any other
						// InteractiveTargetChunk subtype falls through both branches, so nothing
						// is removed even after confirmation.
						projData.getToolChunkManager()
									.removeToolChunk(antTargetName);
					}
					else if (antTarget instanceof ExecChunk) {
						projData.getExecChunkManager().removeExecChunk(
								antTargetName);
					}
				}
			}
		});
	}
	
	/**
	 * SWT blocks subclassing of its widgets by throwing from checkSubclass; this empty override
	 * lifts that check so Group can be extended.
	 */
	protected void checkSubclass() { }
	
	/**
	 * The constructor never calls this, so the widgets stay empty until it is called.
	 */
	public abstract void updateUI();

}

/*
 * Overview-page panel for an Ant target that invokes a tool. The constructor builds on the
 * controls of the base group: it sets the build-target icon, wires Clone to copy the target under
 * a new name, relabels the fields for the profile analyzer, wires Edit to switch to the target's
 * options page, and names the invoke button by tool type. updateUI then fills the title,
 * executable name, the log file or platform, and a status label that flags a target whose Ant task
 * is not bound; the constructor calls it once at the end.
 */
package com.norrerel.jamaica.eclipse.ant_editor.editors;

import com.norrerel.jamaica.eclipse.ant_editor.AntEditorPlugin;
import com.norrerel.jamaica.eclipse.ant_editor.model.ModelException;
import com.norrerel.jamaica.eclipse.ant_editor.model.ToolChunk;
import com.norrerel.jamaica.eclipse.core.IToolOptions;
import com.norrerel.jamaica.eclipse.core.PossiblyEscapedString;
import com.norrerel.jamaica.eclipse.core.ToolType;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.resource.LocalResourceManager;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Composite;

@SuppressWarnings("restriction")
public class OverviewBuildTargetGroup extends OverviewTargetGroup {
	
	/**
	 * Creates a new instance of this class using the given
	 * arguments.
	 * 
	 * @param parent the parent widget
	 * @param style the style to use
	 * @param toolChunk an Ant target representing a tool invocation
	 * @param jae the {@link JamaicaAntEditor} instance
	 */
	public OverviewBuildTargetGroup(Composite parent, int style, ToolChunk toolChunk,
			JamaicaAntEditor jae) {
		super(parent, style, toolChunk, jae);
		
		idLabel.setImage(JamaicaAntEditor.getResourceManager()
				.createImage(JamaicaAntEditor.PluginImage.IMG_OVERVIEW_PAGE_BUILD_TARGET.getImgDesc()));

		cloneButton.setText("Clone");
		cloneButton.addSelectionListener(new SelectionAdapter() {
			/* (non-Javadoc)
			 * @see org.eclipse.swt.events.SelectionAdapter#widgetSelected(org.eclipse.swt.events.SelectionEvent)
			 */
			@Override
			public void widgetSelected(SelectionEvent se) {
				String antTargetName = antTarget.getName();
				// The dialog is prefilled with the current name plus "_clone", so a target named
				// "build" proposes "build_clone"; the validator argument is null, so any text
				// entered reaches cloneToolChunk.
				InputDialog id = new InputDialog(getShell(),
						Messages.OverviewPage_Clone_target,
						Messages.OverviewPage_Name_of_cloned_Ant_target,
						antTargetName+"_clone", null);
				if (id.open() == org.eclipse.jface.window.Window.OK) {
					String newChunkName = id.getValue();
					try {
						// Cloning goes through the project's tool chunk manager by target name; a
						// ModelException is logged and shown in an error dialog whose details
						// carry the exception.
						projData.getToolChunkManager().cloneToolChunk(
								antTargetName, newChunkName);
					} catch (ModelException me) {
						AntEditorPlugin.log(me);
						ErrorDialog.openError(
								getShell(),
								Messages.OverviewPage_Cloning_failed,
								Messages.OverviewPage_Could_not_clone_Ant_target,
								new Status(
										IStatus.ERROR,
										"com.norrerel.jamaica.eclipse.ant_editor",
										1,
										Messages.OverviewPage___see_details__,
										me)); 
					}
				}  
			}
		});

		// The profile analyzer shows an option file and a log file; every other tool shows the
		// platform in the aux field.
		if (ToolType.PROFILE_ANALYZER.equals(toolChunk.getToolType())) {
			appLabel.setText("Option file:");
			auxLabel.setText("Log file:");
			
        } else {
			auxLabel.setText("Platform:");
        }
		
		auxButton.setText("Edit");
		auxButton.addSelectionListener(new SelectionAdapter() {
			/* (non-Javadoc)
			 * @see org.eclipse.swt.events.SelectionAdapter#widgetSelected(org.eclipse.swt.events.SelectionEvent)
			 */
			@Override
			public void widgetSelected(SelectionEvent se) {
				// The page id is the options-page prefix plus the target name, so the switch finds
				// a page only if this target's options page was registered under that same id.
				editor.setActivePage("com.norrerel.jamaica.eclipse.ant_editor.editors.OptionsPage_"+antTarget.getName());
			}
		});
		
		ToolChunk tc = (ToolChunk) antTarget;
		ToolType tt = tc.getToolType();
		
		// Jamaica tools get "Build", the jar accelerator gets "Accelerate", and all other tools
		// get "Start".
		if(ToolType.isJamaica(tt))
			invokeButton.setText("Build");
		else if (ToolType.JARACCELERATOR.equals(tt)) {
			invokeButton.setText("Accelerate");
        } else {
			invokeButton.setText("Start");
        }
		
		invokeButton.setToolTipText("Run the "+tt.toolname()+" with the currently set options.");
		
		// set the texts and images according to the context
		updateUI();
	}
	
	/* (non-Javadoc)
	 * @see com.norrerel.jamaica.eclipse.ant_editor.editors.OverviewTargetGroup#updateUI()
	 */
	@Override
	public void updateUI() {
		ToolChunk buildTarget = (ToolChunk) antTarget;
		IToolOptions toolOpts = buildTarget.getToolOptions();
		setText(buildTarget.getName());
		appNameText.setText(buildTarget.calcExecutableName() != null?
				buildTarget.calcExecutableName() : "<undefined>");
		
		if(ToolType.PROFILE_ANALYZER.equals(buildTarget.getToolType())) {						
			// The log file name is chosen in three steps: the analysisResults option value when
			// that option is set, otherwise the tool's default for that option, otherwise
			// "analysisResults.log"; an empty string counts as missing at each step, so a set
			// option with an empty value falls through to the default.
			String log = "";
			if(buildTarget.getOptionState("analysisResults")) {
				PossiblyEscapedString logOpt = buildTarget.getOptionValueResolved("analysisResults");
				log = toolOpts.unescape(logOpt);
			}
			
			if(log == null || log.length() < 1) {
				PossiblyEscapedString logOpt = buildTarget.getToolOptions().getDefaultValue("analysisResults", null);
				log = toolOpts.unescape(logOpt);
			}
			
			if(log == null || log.length() < 1)
				log = "analysisResults.log";
			
			auxText.setText(log);
        } else {
			auxText.setText(buildTarget.getTargetValue() != null?
					buildTarget.getTargetValue().getString(): "<undefined>");
        }
		
		// Unbound targets get a reddish label with an invalid-option icon; bound ones have every
		// status property reset, so the label clears when a target becomes bound on a later
		// update.
		if(!buildTarget.isBound()) {
			LocalResourceManager resMan = JamaicaAntEditor.getResourceManager();
			statusLabel.setBackground(resMan.createColor(new RGB(255,186,186)));
			statusLabel.setImage(resMan.createImage(JamaicaAntEditor.PluginImage.IMG_OPTION_INVALID.getImgDesc()));
			statusLabel.setText("Ant-task not found");
			statusLabel.setToolTipText("Check the Problems View of Eclipse to find out what's wrong!");			
		} else {
			statusLabel.setBackground((Color) null);
			statusLabel.setImage(null);
			statusLabel.setText("");
			statusLabel.setToolTipText("");
		}
	}
	
}

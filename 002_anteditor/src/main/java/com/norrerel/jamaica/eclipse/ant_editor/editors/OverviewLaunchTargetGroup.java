/*
 * Overview-page panel for an Ant target that launches an executable. It hides the clone button,
 * labels the aux field as arguments and lets the "..." button edit them in a dialog; updateUI
 * shows the executable and the arguments joined by spaces, and the constructor calls it once at
 * the end.
 */
package com.norrerel.jamaica.eclipse.ant_editor.editors;

import com.norrerel.jamaica.eclipse.ant_editor.AntEditorPlugin;
import com.norrerel.jamaica.eclipse.ant_editor.model.ExecChunk;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;

public class OverviewLaunchTargetGroup extends OverviewTargetGroup {

	public OverviewLaunchTargetGroup(Composite parent, int style, ExecChunk exeChunk, JamaicaAntEditor jae) {
		super(parent, style, exeChunk, jae);
		
		idLabel.setImage(JamaicaAntEditor.getResourceManager().
				createImage(JamaicaAntEditor.PluginImage.IMG_OVERVIEW_PAGE_LAUNCH_TARGET.getImgDesc()));
		
		cloneButton.setVisible(false);
		
		auxLabel.setText("Arguments:");
		auxButton.setText("...");
		auxButton.addSelectionListener(new SelectionAdapter() {
			/* (non-Javadoc)
			 * @see org.eclipse.swt.events.SelectionAdapter#widgetSelected(org.eclipse.swt.events.SelectionEvent)
			 */
			@Override
			public void widgetSelected(SelectionEvent se) {
				String antTargetName = antTarget.getName();
				// The exec chunk is looked up again by name in the project's manager at click
				// time.
				ExecChunk ec = projData.getExecChunkManager().
						getTag(antTargetName);
				List<String> curArgs = ec.getArgs();
				// A missing argument list shows an empty field; otherwise the arguments are joined
				// with single spaces.
				String curArgsString = curArgs == null? "" :
					AntEditorPlugin.join(curArgs.toArray(), Arrays.asList(" "));
				InputDialog id = new InputDialog(getShell(),
						Messages.OverviewPage_Change_arguments,
						Messages.OverviewPage_Specify_runtime_arguments,
						curArgsString, null);
				if (id.open() == org.eclipse.jface.window.Window.OK) {
					String newArgsString = id.getValue();
					List<String> newArgs = new ArrayList<String>();
					// The text is split on single spaces and empty tokens are dropped, so "-v
					// -Xmx" with two spaces becomes ["-v", "-Xmx"]; an argument containing a space
					// comes back as two.
					for(String token: newArgsString.split(" ")) {
						if(token != null && !token.isEmpty()) {
							newArgs.add(token);
						}
					}
					ec.setArgs(newArgs);
				}
			}
		});

		invokeButton.setText("Launch");
		
		updateUI();
	}

	/* (non-Javadoc)
	 * @see com.norrerel.jamaica.eclipse.ant_editor.editors.OverviewTargetGroup#updateUI()
	 */
	@Override
	public void updateUI() {
		
		ExecChunk launchTarget = (ExecChunk) antTarget;
		setText(launchTarget.getName());
		appNameText.setText(launchTarget.getExecutable() != null?
				launchTarget.getExecutable() : "<undefined>");
		List<String> args = launchTarget.getArgs();
		auxText.setText(args == null ? "" : AntEditorPlugin.join(args.toArray(),
				Arrays.asList(" ")));
		// Built after appNameText is set just above, so the tooltip names the current executable
		// or "<undefined>".
		invokeButton.setToolTipText("Launch the executable '" + appNameText.getText()
				+"' with the currently set arguments.");
		
	}

}

/*
 * Dialog that adds an Ant target running a JARACCELERATOR tool task on a chosen jar file. The user
 * picks a taskdef, whose distribution fills the target platform list, then types or browses for a
 * jar. okPressed checks name, dependencies, task, platform and jar in that order. It stops at the
 * first problem with an error message and leaves the dialog open. On success it builds the tool
 * options (target, source, classpath, tmpdir), hands them to the model's tool chunk manager and
 * only then closes the dialog.
 */
package com.norrerel.jamaica.eclipse.ant_editor.dialogs;

import com.norrerel.jamaica.eclipse.ant_editor.AntEditorPlugin;
import com.norrerel.jamaica.eclipse.ant_editor.model.ModelException;
import com.norrerel.jamaica.eclipse.ant_editor.model.ProjectFile;
import com.norrerel.jamaica.eclipse.ant_editor.model.TaskdefTag;
import com.norrerel.jamaica.eclipse.ant_editor.ui.ViewerFactory;
import com.norrerel.jamaica.eclipse.core.IToolOptions;
import com.norrerel.jamaica.eclipse.core.PossiblyEscapedString;
import com.norrerel.jamaica.eclipse.core.ToolType;
import com.norrerel.jamaica.eclipse.launcher.JamaicaVMDistribution;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.ElementListSelectionDialog;

public class AddAcceleratorTargetDialog extends AbstractAddTargetDialog {

	private TableViewer jamaicaTasksViewer;
	private ComboViewer targetViewer;
	private Text jarFileText;
	
	public AddAcceleratorTargetDialog(Shell parentShell, ProjectFile model) {
		super(parentShell, model);
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText(Messages.AddAcceleratorTargetDialog_window_title);
	}
	
	@Override
	protected void createTargetSpecificArea(Composite parent) {
		setTitle(Messages.AddAcceleratorTargetDialog_title);
		setMessage(Messages.AddAcceleratorTargetDialog_message);

		// "main" group
		Group builderTargetGroup = new Group(parent, SWT.NONE);
		builderTargetGroup.setText(Messages.AddAcceleratorTargetDialog_Jamaica_settings);
		builderTargetGroup.setLayout(new GridLayout(3,false));
		builderTargetGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		// selected jamaica tasks to add
		Label taskLabel = new Label(builderTargetGroup, SWT.NONE);
		taskLabel.setText(Messages.AddAcceleratorTargetDialog_Task+':');
		// Lists the model's taskdefs for ToolType.JARACCELERATOR; the listener refreshes the
		// platform combo whenever the chosen task changes.
		jamaicaTasksViewer = ViewerFactory.getTaskdefViewer(builderTargetGroup, model.getTaskdefManager(), ToolType.JARACCELERATOR);
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		gd.heightHint = 50;
		jamaicaTasksViewer.getTable().setLayoutData(gd);
		jamaicaTasksViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			public void selectionChanged(SelectionChangedEvent event) {
				handleTaskViewerSelection();
			}
		});
		// dummy label for alignment
		new Label(builderTargetGroup, SWT.NONE);

		Label targetLabel = new Label(builderTargetGroup, SWT.NONE);
		targetLabel.setText(Messages.AddAcceleratorTargetDialog_Target_platform+':');
		targetViewer = new ComboViewer(builderTargetGroup, SWT.SINGLE|SWT.BORDER|SWT.READ_ONLY);
		targetViewer.setContentProvider(new ArrayContentProvider());
		targetViewer.setLabelProvider(new LabelProvider());
		targetViewer.getCombo().setLayoutData(new GridData(SWT.FILL, SWT.DEFAULT, true, false));
		// dummy label for alignment
		new Label(builderTargetGroup, SWT.NONE);

		// jar to accelerate
		Label mainLabel = new Label(builderTargetGroup, SWT.NONE);
		mainLabel.setText(Messages.AddAcceleratorTargetDialog_Jar_file+':');
		mainLabel.setToolTipText("Enter absolute or relative paths here.\nRelative paths are resolved against the Eclipse Workspace directory.");
		jarFileText = new Text(builderTargetGroup, SWT.BORDER);
		jarFileText.setLayoutData(new GridData(SWT.FILL, SWT.DEFAULT, true, false));
		Button jarFileBrowseButton = new Button(builderTargetGroup, SWT.PUSH);
		jarFileBrowseButton.setText(Messages.AddAcceleratorTargetDialog_Browse______);
		jarFileBrowseButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				handleJarFileBrowse();
			}
		});
		
		// select first entry and do table viewer selection processing
		jamaicaTasksViewer.getTable().select(0);
		handleTaskViewerSelection();
	}
	
	/**
	 * Fills the platform combo from the distribution of the selected taskdef and preselects that
	 * distribution's host target. With no selection or no distribution, the combo keeps its
	 * previous content.
	 */
	private void handleTaskViewerSelection() {
		IStructuredSelection selection = (IStructuredSelection)jamaicaTasksViewer.getSelection();
		if(!selection.isEmpty()) {
			String taskdefName = (String)selection.getFirstElement();
			JamaicaVMDistribution dist = model.getTaskdefManager().getDistribution(taskdefName);
			if(dist != null) {
				targetViewer.setInput(dist.getAvailableTargets());
				targetViewer.setSelection(new StructuredSelection(dist.getHostTarget()));
			}
		}
	}
	
	@Override
	protected void okPressed() {
		// check target name
		final String targetName = nameText.getText().trim();
		// The name is trimmed first, so a name of blanks alone counts as missing.
		if("".equals(targetName)) {
			this.setErrorMessage(Messages.AddAcceleratorTargetDialog_target_name_missing);
			return;
		}
		// check if target is already in use
		if(this.targetNameUsed(targetName)) {
			this.setErrorMessage("Target name is already used. Please change.");
			return;
		}
		// check target depends
		String targetDepends = dependsText.getText().trim();
		// An empty field is passed on to addToolChunk as null.
		if("".equals(targetDepends)) {
			targetDepends = null;
		}
		else {
			// Each comma-separated name is first compared with the new name and then must exist in
			// one of the chunk managers. For example, with "init,compile" both init and compile
			// must already be targets.
			String[] tdeps = targetDepends.split(",");
			for(String tdep : tdeps) {
				if(tdep.equals(targetName)) {
					this.setErrorMessage("Target must not depend on itself: "+tdep);
					return;
				}
				if(!this.targetNameUsed(tdep)) {
					this.setErrorMessage("Target dependency must be an existing ant target: "+tdep);
					return;
				}
			}
		}
		
		// check Jamaica task
		String taskdefName = null;
		IStructuredSelection jamaicaTaskSelection = (IStructuredSelection)jamaicaTasksViewer.getSelection();
		if(!jamaicaTaskSelection.isEmpty()) {
			taskdefName = (String)jamaicaTaskSelection.getFirstElement();
			TaskdefTag task = model.getTaskdefManager().getTag(taskdefName);
			// Only a bound taskdef is accepted; an empty table means no task exists yet, which the
			// else branch reports.
			if (!task.isBound()) {
				this.setErrorMessage(Messages.AddAcceleratorTargetDialog_Select_task_that_is_bound_to_VM);
				return;
			}
		}
		else {
			this.setErrorMessage(Messages.AddAcceleratorTargetDialog_please_create_new_jamaica_task);
			return;
		}
		
		// check target
		String targetPlatform = null;
		IStructuredSelection targetSelection = (IStructuredSelection)targetViewer.getSelection();
		if(!targetSelection.isEmpty()) {
			targetPlatform = (String)targetSelection.getFirstElement();
		}
		else {
			this.setErrorMessage("Please select a target platform.");
			return;
		}
		
		// check jar file
		String jarFile = jarFileText.getText().trim(); 
		String jarFilePath = null;
		if("".equals(jarFile)) {
			this.setErrorMessage(Messages.AddAcceleratorTargetDialog_Please_specify_a_jar_file_name__);
			return;
		}
		IPath jarPath = new Path(jarFile);
		// A relative entry is looked up as a workspace member and replaced by its file system
		// location. For example, "proj/lib/app.jar" becomes the absolute path of that file inside
		// the project. A path with no matching member falls back to Path.EMPTY.
		if(!jarPath.isAbsolute()){
			// try to fix by resolving the relative path
			IWorkspaceRoot wsroot = ResourcesPlugin.getWorkspace().getRoot();
			IResource res = wsroot.findMember(jarPath);
			if (res != null) {
				jarPath = res.getLocation();
			}
			else {
				jarPath = Path.EMPTY;
			}
		}
		File f = jarPath.toFile();
		// Checked in order: existence, readability, then a case-sensitive ".jar" suffix. Only
		// after all three is the absolute path kept as the source option.
		if(f != null && f.exists()) {
			if(f.canRead()) {
				if(f.getName().endsWith(".jar")) {
					jarFilePath = f.getAbsolutePath();
				}
				else {
					this.setErrorMessage("JAR filename must have '.jar' extension.");
					return;
				}
			}
			else {
				this.setErrorMessage("JAR file must be readable.");
				return;
			}
		}
		else {
			this.setErrorMessage("JAR file must exist.");
			return;			
		}
		
		// Insertion-ordered, so the options reach addToolChunk as target, source, classpath,
		// tmpdir.
		Map<String,PossiblyEscapedString> options = new LinkedHashMap<String,PossiblyEscapedString>();
		
		options.put("target", PossiblyEscapedString.plain(targetPlatform));
		
		options.put("source", PossiblyEscapedString.plain(jarFilePath));

		// set classpath to project output location and lib root location
		AntEditorPlugin.StringClasspathDescriber scd = AntEditorPlugin.getClasspath(model.getFile().getProject().getName());
		// Classpath order: project output locations first, then libraries, then variable-based
		// locations.
		List<PossiblyEscapedString> cpItems = new ArrayList<PossiblyEscapedString>();
		for(String s : scd.outputLocations) {
			cpItems.add(PossiblyEscapedString.plain(s));
		}
		for(String s : scd.libraryLocations) {
			cpItems.add(PossiblyEscapedString.plain(s));
		}
		// Each variable-based entry stores its variable as a model property. It then rewrites the
		// first occurrence of the name into an Ant reference; for example, if varName gives LIBS,
		// "LIBS/x.jar" becomes "${LIBS}/x.jar". replaceFirst treats the name as a regex, and the
		// dollar sign and brace are escaped for the replacement string.
		if (!scd.variableLocations.isEmpty()) {
			for (String e : scd.variableLocations) {
				model.getPropertiesManager().setPropertyValue(scd.varName(e), scd.varValue(e));
				String modLoc = e.replaceFirst(scd.varName(e), "\\$\\{"+scd.varName(e)+"\\}");
				cpItems.add(PossiblyEscapedString.plain(modLoc));
			}
		}
		// Using the tool options to store or join the classpath items ensures we use the proper separators
		IToolOptions toolOpts = model.getTaskdefManager().getToolOptions(taskdefName);
		List<String> cpSeps = toolOpts.getTupleSeparators("classpath");
		options.put("classpath", toolOpts.join(cpItems, cpSeps)); // do not depend on platform
		
		// add default tmp directory according to selected platform
		PossiblyEscapedString tmpDefault = toolOpts.getDefaultValue("tmpdir", targetPlatform);
		options.put("tmpdir", (tmpDefault != null) ? tmpDefault : PossiblyEscapedString.plain("tmp"));
		
		try {
			// add new tool chunk with above declared options
			model.getToolChunkManager().addToolChunk(targetName, targetDepends, taskdefName, options);
		}
		catch (ModelException me) {
			// The error stays in the dialog and super.okPressed is skipped, so the user can
			// correct the input and retry.
			AntEditorPlugin.log(me);
			this.setErrorMessage(MessageFormat.format(Messages.AddAcceleratorTargetDialog_Could_not_add_new_Ant_target___1_____2, targetName, me.getMessage()));
			return;
		}
		
		super.okPressed();
	}
	
	/**
	 * Offers jar files found under the project's location, or under the workspace location if the
	 * model's project is not an existing Java project. Only files the workspace knows are listed,
	 * as IFiles, and the set removes duplicates.
	 */
	private void handleJarFileBrowse() {
		
		File searchFolder = null;
		IWorkspaceRoot wspaceRoot = ResourcesPlugin.getWorkspace().getRoot();
		IJavaProject jProj = AntEditorPlugin.getJavaProjectByName(model.getFile().getProject().getName());
		if(jProj != null && jProj.exists()) {
			searchFolder = jProj.getProject().getLocation().toFile();
		}
		else {
			searchFolder = wspaceRoot.getLocation().toFile();
		}
		Set<File> jars = AntEditorPlugin.findFile(searchFolder, Pattern.compile(".*[.]jar"));
		
		Set<IFile> wsJars = new HashSet<IFile>();
		for(File jar : jars) {
			IFile wsJar = wspaceRoot.getFileForLocation(new Path(jar.getAbsolutePath()));
			if(wsJar != null) {
				wsJars.add(wsJar);
			}
		}
		
		ElementListSelectionDialog elsd = new ElementListSelectionDialog(AntEditorPlugin.getShell(), new LabelProvider() {
			@Override
			public String getText(Object element) {
				String retval = null;
				if(element instanceof IFile) {
					IFile f = (IFile)element;
					retval = MessageFormat.format(Messages.AddAcceleratorTargetDialog_jar_list_format, f.getName(), f.getFullPath());
				}
				return retval;
			}
		});
		elsd.setTitle(Messages.AddAcceleratorTargetDialog_jar_list_title);
		elsd.setMessage(Messages.AddAcceleratorTargetDialog_jar_list_message+':');
		elsd.setElements(wsJars.toArray(new IFile[0]));
		
		// Cancel leaves the jar field unchanged.
		if (elsd.open() == Window.CANCEL) {
			return;
		}
		Object[] results = elsd.getResult();
		IFile file = (IFile) results[0];
		if (file != null) {
			// The leading separator is dropped to give a workspace-relative path, for example
			// "/proj/lib/app.jar" becomes "proj/lib/app.jar". okPressed resolves this path again
			// through findMember.
			String s = file.getFullPath().toOSString();
			if (s.startsWith(File.separator)) {
				s = s.substring(1, s.length());
			}
			this.jarFileText.setText(s);
		}
	}
}

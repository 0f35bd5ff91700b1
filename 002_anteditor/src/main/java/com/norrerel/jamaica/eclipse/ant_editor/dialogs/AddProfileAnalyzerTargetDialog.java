/*
 * Adds an Ant target that runs the profile analyzer on an existing .prof file.
 * createTargetSpecificArea builds a group with three controls: a task table, a percentage spinner
 * seeded from the distribution's default, and a file field. The file field's browse button calls
 * handleFileBrowse, which offers the .prof files found under the project or workspace. okPressed
 * checks the name, dependencies, task binding, percentage and file in that order. It stops at the
 * first problem with setErrorMessage and leaves the dialog open. Only a successful addToolChunk
 * call with the useProfile and percentageCompiled options reaches super.okPressed and closes it.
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
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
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
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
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
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.ElementListSelectionDialog;

/**
 * adds profile analyzer targets that use an existing profile file
 */
public class AddProfileAnalyzerTargetDialog extends AbstractAddTargetDialog {
 
	/**
	 * Lists taskdef names for the profile analyzer tool type. The first selected element is read
	 * as the String taskdef name passed to the model.
	 */
	private TableViewer jamaicaTasksViewer;
	/**
	 * Limited to 0..100. Its text becomes the percentageCompiled option.
	 */
	private Spinner percSpinner;
	/**
	 * Holds either an absolute file path or a workspace path relative to the workspace root, as
	 * filled in by handleFileBrowse.
	 */
	private Text fileText;

	public AddProfileAnalyzerTargetDialog(Shell parentShell, ProjectFile model) {
		super(parentShell, model);
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText(Messages.AddProfileAnalyzerTargetDialog_window_title);
	}

	@Override
	protected void createTargetSpecificArea(Composite parent) {
		setTitle(Messages.AddProfileAnalyzerTargetDialog_title);
		setMessage(Messages.AddProfileAnalyzerTargetDialog_message);
		Group toolTargetGroup = new Group(parent, SWT.NONE);
		toolTargetGroup.setText(Messages.AddProfileAnalyzerTargetDialog_tool_group_text);
		// Three columns per row: label, control, then a third cell. The empty labels created below
		// fill that third cell, so each following label starts a new row.
		toolTargetGroup.setLayout(new GridLayout(3, false));
		toolTargetGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true,
				true));

		Label taskLabel = new Label(toolTargetGroup, SWT.NONE);
		taskLabel.setText(Messages.AddAcceleratorTargetDialog_Task + ':');
		jamaicaTasksViewer = ViewerFactory.getTaskdefViewer(toolTargetGroup,
				model.getTaskdefManager(), ToolType.PROFILE_ANALYZER);
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		gd.heightHint = 50;
		jamaicaTasksViewer.getTable().setLayoutData(gd);
		jamaicaTasksViewer
				.addSelectionChangedListener(new ISelectionChangedListener() {
					public void selectionChanged(SelectionChangedEvent event) {
						handleTaskViewerSelection();
					}
				});
		
		new Label(toolTargetGroup, SWT.NONE);

		// Stays 30 when no distribution is found, when it gives no default, or when the unescaped
		// default is not an integer. If the default unescapes to "25", the spinner starts at 25
		// and the tooltip shows 25.
		int percDefVal = 30;
		JamaicaVMDistribution dist = JamaicaVMDistribution.findOrSetup(model.getProjectJRELocation());
		if (dist != null) {
			IToolOptions to = dist.getToolOptions(ToolType.PROFILE_ANALYZER);
			PossiblyEscapedString pes = to.getDefaultValue("percentageCompiled", dist.getHostTarget());
			if (pes != null) {
				try {
					percDefVal = Integer.parseInt(to.unescape(pes));
				} catch (NumberFormatException e) {
					;
				}
			}

		}
		Label percLabel = new Label(toolTargetGroup, SWT.NONE);
		percLabel.setText(Messages.AddProfileAnalyzerTargetDialog_percentageCompiled_label_text);
		percLabel.setToolTipText(Messages.bind(
				Messages.AddProfileAnalyzerTargetDialog_percentageCompiled_label_tooltip, 
				percDefVal));
		percSpinner = new Spinner(toolTargetGroup, SWT.BORDER);
		percSpinner.setMinimum(0);
		percSpinner.setMaximum(100);
		percSpinner.setSelection(percDefVal);
		percSpinner.setIncrement(1);
		percSpinner.setPageIncrement(10);
		percSpinner.setDigits(0);
		// Three characters are enough for the largest value, "100".
		percSpinner.setTextLimit(3);

		new Label(toolTargetGroup, SWT.NONE);
		
		Label fileLabel = new Label(toolTargetGroup, SWT.NONE);
		fileLabel
				.setText(Messages.AddProfileAnalyzerTargetDialog_file_label_text);
		fileLabel
				.setToolTipText(Messages.AddProfileAnalyzerTargetDialog_file_label_tooltip);
		fileText = new Text(toolTargetGroup, SWT.BORDER);
		fileText.setLayoutData(new GridData(SWT.FILL, SWT.DEFAULT, true, false));
		Button fileBrowseButton = new Button(toolTargetGroup, SWT.PUSH);
		fileBrowseButton
				.setText(Messages.AddAcceleratorTargetDialog_Browse______);
		fileBrowseButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				handleFileBrowse();
			}
		});
		// Preselects the first taskdef and runs the handler, so the dialog opens with a task
		// already chosen.
		jamaicaTasksViewer.getTable().select(0);
		handleTaskViewerSelection();
	}

	/**
	 * Looks up the distribution for the selected taskdef name. Does nothing when the selection is
	 * empty.
	 */
	private void handleTaskViewerSelection() {
		IStructuredSelection selection = (IStructuredSelection) jamaicaTasksViewer
				.getSelection();
		if (!selection.isEmpty()) {
			String taskdefName = (String) selection.getFirstElement();
			model.getTaskdefManager().getDistribution(taskdefName);
		}
	}

	@Override
	protected void okPressed() {
		String antTargetName = nameText.getText().trim();
		if ("".equals(antTargetName)) //$NON-NLS-1$
		{
			setErrorMessage(Messages.AddAcceleratorTargetDialog_target_name_missing);
			return;
		}
		if (targetNameUsed(antTargetName)) {
			setErrorMessage(Messages.AddAcceleratorTargetDialog_target_name_already_used);
			return;
		}
		String antTargetDepends = dependsText.getText().trim();
		if (!"".equals(antTargetDepends)) //$NON-NLS-1$
		{ // check validity of given dependencies
			// Entries are not trimmed after splitting. Each one must differ from the new target's
			// name and already be a known target. With name "compile", depends "init,compile"
			// fails on the self-dependency check.
			String[] tdeps = antTargetDepends.split(","); //$NON-NLS-1$
			for (String tdep : tdeps) {
				if (tdep.equals(antTargetName)) {
					setErrorMessage(Messages
							.bind(
									Messages.AddAcceleratorTargetDialog_target_selfdependency,
									tdep));
					return;
				}
				if (!targetNameUsed(tdep)) {
					setErrorMessage(Messages
							.bind(
									Messages.AddAcceleratorTargetDialog_target_dependency_must_exist,
									tdep));
					return;
				}
			}
		} else {
			// An empty depends field is passed to addToolChunk as null rather than "".
			antTargetDepends = null;
		}
		String taskdefName = null;
		IStructuredSelection jamaicaTaskSelection = (IStructuredSelection) jamaicaTasksViewer
				.getSelection();
		if (jamaicaTaskSelection.isEmpty()) {
			setErrorMessage(Messages.AddAcceleratorTargetDialog_please_create_new_jamaica_task);
			return;
		}
		taskdefName = (String) jamaicaTaskSelection.getFirstElement();
		
		TaskdefTag task = model.getTaskdefManager().getTag(taskdefName);
		if (task.isBound()==false) {
			setErrorMessage(Messages.AddAcceleratorTargetDialog_Select_task_that_is_bound_to_VM);
			return;
		}
		
		int percComp = percSpinner.getSelection();
		if (percComp < 0 || percComp > 100) {
			setErrorMessage(Messages.AddProfileAnalyzerTargetDialog_percentage_compiled_value_out_of_range);
			return;
		}
		String profFile = fileText.getText().trim();
		String profFilePath = null;
		if ("".equals(profFile)) { //$NON-NLS-1$
			setErrorMessage(Messages.AddProfileAnalyzerTargetDialog_missing_filename);
			return;
		}
		// A relative path is looked up as a workspace member and replaced by that member's file
		// system location. If no member matches, it becomes Path.EMPTY, so the existence check
		// below reports the error.
		IPath profPath = new Path(profFile);
		if (profPath.isAbsolute() == false) {
			IWorkspaceRoot wsroot = ResourcesPlugin.getWorkspace().getRoot();
			IResource res = wsroot.findMember(profPath);
			if (res != null) {
				profPath = res.getLocation();
			} else {
				profPath = Path.EMPTY;
			}
		}
		File f = profPath.toFile();
		if (f != null && f.exists()) {
			if (f.canRead() == false) {
				setErrorMessage(Messages.AddProfileAnalyzerTargetDialog_file_not_readable);
				return;
			}
			// The suffix test is case-sensitive: "run.prof" is accepted and "run.PROF" is
			// rejected. The absolute path is what gets stored.
			if (f.getName().endsWith(".prof")) { //$NON-NLS-1$
				profFilePath = f.getAbsolutePath();
			} else {
				setErrorMessage(Messages.AddProfileAnalyzerTargetDialog_file_has_wrong_extension);
				return;
			}
		} else {
			setErrorMessage(Messages.AddProfileAnalyzerTargetDialog_file_must_exist);
			return;
		}
		// Insertion order is kept, so useProfile reaches the tool chunk before percentageCompiled.
		Map<String, PossiblyEscapedString> options = new LinkedHashMap<String, PossiblyEscapedString>();
		options.put("useProfile", PossiblyEscapedString.plain(profFilePath)); //$NON-NLS-1$
		// The spinner text is used, which with zero digits is the plain integer, for example "30".
		options.put("percentageCompiled", PossiblyEscapedString.plain(percSpinner.getText())); //$NON-NLS-1$
		try {
			model.getToolChunkManager().addToolChunk(antTargetName,
					antTargetDepends, taskdefName, options);
		} catch (ModelException me) {
			// The ModelException is logged. Its message is shown together with the target name,
			// and the dialog stays open.
			AntEditorPlugin.log(me);
			// stay on current page and show the error
			setErrorMessage(MessageFormat
							.format(
									Messages.AddAcceleratorTargetDialog_Could_not_add_new_Ant_target___1_____2,
									antTargetName, me.getMessage()));
			return;
		}
		super.okPressed();
	}

	/**
	 * Searches the Java project's location if that project exists, otherwise the workspace
	 * location, for files matching ".*[.]prof". Only matches that map to workspace IFiles are
	 * kept; the set drops duplicates. The chosen file's workspace path goes into fileText, and
	 * okPressed later resolves it through the workspace root.
	 */
	private void handleFileBrowse() {

		File searchFolder = null;
		IWorkspaceRoot wspaceRoot = ResourcesPlugin.getWorkspace().getRoot();
		IJavaProject jProj = AntEditorPlugin.getJavaProjectByName(model
				.getFile().getProject().getName());
		if (jProj != null && jProj.exists()) {
			searchFolder = jProj.getProject().getLocation().toFile();
		} else {
			searchFolder = wspaceRoot.getLocation().toFile();
		}
		Set<File> profs = AntEditorPlugin.findFile(searchFolder, Pattern
				.compile(".*[.]prof")); //$NON-NLS-1$
		Set<IFile> wsProfs = new HashSet<IFile>();
		Iterator<File> jpi = profs.iterator();
		while (jpi.hasNext()) {
			File el = jpi.next();
			IFile wsProf = wspaceRoot.getFileForLocation(new Path(el
					.getAbsolutePath()));
			if (wsProf != null) {
				wsProfs.add(wsProf);
			}
		}
		ElementListSelectionDialog elsd = new ElementListSelectionDialog(
				AntEditorPlugin.getShell(), new LabelProvider()
				{
			@Override
			public String getText(Object element) {
				// Shows each IFile through the list format, with its name and workspace full path.
				// Any other element gets a null label.
				String retval = null;
				if (element instanceof IFile) {
					IFile f = (IFile) element;
					retval = MessageFormat
					.format(
							Messages.AddProfileAnalyzerTargetDialog_file_list_format,
							new Object[] {
									f.getName(),
									f
											.getFullPath() });
				}
				return retval;
			}

				});
		elsd.setTitle(Messages.AddProfileAnalyzerTargetDialog_file_list_title);
		elsd
				.setMessage(Messages.AddProfileAnalyzerTargetDialog_file_list_message
						+ ':');
		elsd.setElements(wsProfs.toArray(new IFile[0]));
		if (elsd.open() == Window.CANCEL) {
			return;
		}
		Object[] results = elsd.getResult();
		// assuming we have at least one result,
		// because dialog was opened with at least one result shown
		IFile file = (IFile) results[0];
		if (file != null) {
			String s = file.getFullPath().toOSString();
			// Dropping the leading separator makes the path relative. "/proj/run.prof" becomes
			// "proj/run.prof", which okPressed treats as not absolute and resolves as a workspace
			// member.
			if (s.startsWith(File.separator))
				s = s.substring(1, s.length());
			fileText.setText(s);
		}
	}

}

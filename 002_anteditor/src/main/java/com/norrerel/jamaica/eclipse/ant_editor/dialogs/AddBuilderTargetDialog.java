/*
 * Collects the settings for a new Ant target that runs a Jamaica builder task, and adds that
 * target to the build-file model. The dialog area has three parts: a taskdef table, a
 * target-platform combo and a main-class field. Picking a taskdef refills the combo from that
 * taskdef's VM distribution, and the browse button fills the main-class field from a search for
 * main methods. On OK the inputs are checked one after another, and any failure sets an error
 * message and keeps the dialog open. Otherwise an ordered option map is handed to the tool-chunk
 * manager, and only then does the superclass close the dialog.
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

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IJavaModel;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaConventions;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.search.IJavaSearchScope;
import org.eclipse.jdt.core.search.SearchEngine;
import org.eclipse.jdt.internal.debug.ui.launcher.MainMethodSearchEngine;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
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

public class AddBuilderTargetDialog extends AbstractAddTargetDialog {
	/**
	 * Lists taskdef names as strings, which the selection handlers cast to String.
	 */
	private TableViewer jamaicaTasksViewer;
	/**
	 * Holds the platform names of the selected taskdef's distribution, filled by
	 * handleTaskViewerSelection.
	 */
	private ComboViewer targetViewer;
	private Text mainClassText;

	public AddBuilderTargetDialog(Shell parentShell, ProjectFile model) {
		super(parentShell, model);
	}
	
	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText(Messages.AddBuilderTargetDialog_window_title);
	}
	
	@Override
	protected void createTargetSpecificArea(Composite parent) {
		setTitle(Messages.AddBuilderTargetDialog_title);
		setMessage(Messages.AddBuilderTargetDialog_message);
		
		Group builderTargetGroup = new Group(parent, SWT.NONE);
		builderTargetGroup.setText(Messages.AddBuilderTargetDialog_Jamaica_settings);
		// Three columns: label, control and a third slot that only the main-class row fills with
		// its browse button.
		builderTargetGroup.setLayout(new GridLayout(3, false));
		builderTargetGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		// taskdefs
		Label taskLabel = new Label(builderTargetGroup, SWT.NONE);
		taskLabel.setText(Messages.AddBuilderTargetDialog_Task + ':');

		// Offers only taskdefs of the JAMAICA and JAMAICA_INTERNAL tool types.
		jamaicaTasksViewer = ViewerFactory.getTaskdefViewer(builderTargetGroup, model.getTaskdefManager(), ToolType.JAMAICA, ToolType.JAMAICA_INTERNAL);
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		gd.heightHint = 50;
		jamaicaTasksViewer.getTable().setLayoutData(gd);
		jamaicaTasksViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			public void selectionChanged(SelectionChangedEvent event) {
				handleTaskViewerSelection();
			}
		});
		
		// Empty filler for the third column, so the next label starts a new grid row.
		new Label(builderTargetGroup, SWT.NONE);
		
		// target platforms
		Label targetLabel = new Label(builderTargetGroup, SWT.NONE);
		targetLabel.setText(Messages.AddBuilderTargetDialog_Target_platform + ':');
		
		targetViewer = new ComboViewer(builderTargetGroup, SWT.BORDER | SWT.READ_ONLY | SWT.DROP_DOWN);
		targetViewer.setContentProvider(new ArrayContentProvider());
		targetViewer.setLabelProvider(new LabelProvider());
		targetViewer.getCombo().setLayoutData(new GridData(SWT.FILL, SWT.DEFAULT, true, false));
		
		// Filler for the third column again, so the main-class label begins its own row.
		new Label(builderTargetGroup, SWT.NONE);

    Label mainLabel = new Label(builderTargetGroup, SWT.NONE);
		mainLabel.setText(Messages.AddBuilderTargetDialog_Main_class + ':');
		
		mainClassText = new Text(builderTargetGroup, SWT.BORDER);
		mainClassText.setLayoutData(new GridData(SWT.FILL, SWT.DEFAULT, true, false));
		
		Button mainClassBrowseButton = new Button(builderTargetGroup, SWT.PUSH);
		mainClassBrowseButton.setText(Messages.AddBuilderTargetDialog_Browse______);
		
		mainClassBrowseButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				handleMainClassBrowse();
			}
		});
		
		// make sure succeding combo is populated properly
		jamaicaTasksViewer.getTable().select(0);
		// Table.select does not notify selection listeners, so the handler is called directly. On
		// an empty table the selection stays empty and the combo gets no input.
		handleTaskViewerSelection();
	}

	/**
	 * Refills the platform combo for the chosen taskdef and preselects the distribution's host
	 * target. If nothing is selected or the taskdef has no distribution, the combo keeps whatever
	 * input it had.
	 */
	private void handleTaskViewerSelection() {
		IStructuredSelection selection = (IStructuredSelection) jamaicaTasksViewer.getSelection();
		if(!selection.isEmpty()) {
			String taskdefName = (String) selection.getFirstElement();
			JamaicaVMDistribution dist = model.getTaskdefManager().getDistribution(taskdefName);
			if(dist != null) {
				targetViewer.setInput(dist.getAvailableTargets());
				targetViewer.setSelection(new StructuredSelection(dist.getHostTarget()));
			}
		}
	}
	
	@Override
	protected void okPressed() {
		// Looked up before any check, but a null project only stops OK once a non-blank main class
		// is being validated.
		IJavaProject javaProject = AntEditorPlugin.getJavaProjectByName(model.getFile().getProject().getName());

		String name = nameText.getText().trim();
		if("".equals(name)) {
			setErrorMessage(Messages.AddBuilderTargetDialog_Please_specify_a_name__);
			return;
		}
		
		// Names must be unique among the model's targets; the check lives in the superclass.
		if (targetNameUsed(name)) {
			setErrorMessage("Target name is already used");
			return;
		}
		
		String depends = dependsText.getText().trim();
		// A blank depends field is passed on as null.
		if("".equals(depends)) depends = null;
		
		
		String taskdefName = null;
		IStructuredSelection jamaicaTaskSelection = (IStructuredSelection) jamaicaTasksViewer.getSelection();
		if(!jamaicaTaskSelection.isEmpty()) {
			taskdefName = (String) jamaicaTaskSelection.getFirstElement();
			TaskdefTag task = model.getTaskdefManager().getTag(taskdefName);
			// An unbound taskdef is refused even though it is listed in the table.
			if(!task.isBound()) {
				setErrorMessage(Messages.AddBuilderTargetDialog_Select_task_that_is_bound_to_VM);
				return;
			}
		}
		else {
			setErrorMessage(Messages.AddBuilderTargetDialog_please_create_new_jamaica_task);
			return;
		}
		
		// Stays null when the combo is empty, and is used that way for the target option and the
		// tmpdir default.
		String target = null;
		IStructuredSelection targetSelection = (IStructuredSelection) targetViewer.getSelection();
		if(!targetSelection.isEmpty()) {
			target = (String) targetSelection.getFirstElement();
		}
		
		IType mainClassType = null;
		String mainClass = mainClassText.getText().trim();
		if("".equals(mainClass)) {
			setErrorMessage(Messages.AddBuilderTargetDialog_Please_specify_a_main_class_name__);
			return;
		}
		else {
			if (javaProject == null) {
				setErrorMessage("The project of the build file is not a Java project.");
				return;
			}
			// Validating against the project's own source and compliance levels applies the name
			// rules of that Java level.
			String sourceLevel = javaProject.getOption(JavaCore.COMPILER_SOURCE, true);
			String complianceLevel = javaProject.getOption(JavaCore.COMPILER_COMPLIANCE, true);
						
			IStatus status = JavaConventions.validateJavaTypeName(mainClass, sourceLevel, complianceLevel);
			if (status.isOK()) {
				try {
					// The typed name must resolve to a type in the project's build path, otherwise
					// OK is refused.
					mainClassType = javaProject.findType(mainClass); 
					if (mainClassType == null) {
						setErrorMessage("Main class must exist.");
						return;
					}
				} catch (JavaModelException e) {
					setErrorMessage("Error while checking the existence of the main class.");
					return;
				}
			}
			else {
				setErrorMessage(status.getMessage());
				return;
			}
		}
		
		// taskdef attributes
		Map<String,PossiblyEscapedString> options = new LinkedHashMap<String,PossiblyEscapedString>();
		// LinkedHashMap keeps the put order: target, main, classpath, tmpdir, interpret.
		options.put("target", PossiblyEscapedString.plain(target)); //$NON-NLS-1$
		// The resolved type's fully qualified name is stored, not the raw text from the field.
		options.put("main", PossiblyEscapedString.plain(mainClassType.getFullyQualifiedName())); //$NON-NLS-1$
		
		// Splits the project's classpath into output folders, libraries and variable-based
		// entries, which are then added in that order.
		AntEditorPlugin.StringClasspathDescriber scd = AntEditorPlugin.getClasspath(model.getFile().getProject().getName());

		List<PossiblyEscapedString> cpItems = new ArrayList<PossiblyEscapedString>();
		
		// add Java source out locations to classpath
		for(String s : scd.outputLocations){
			cpItems.add(PossiblyEscapedString.plain(s));
		}
		
		// add libraries to classpath, classpath variables to properties and
		// correct classpath entries for them
		for(String s : scd.libraryLocations){
			cpItems.add(PossiblyEscapedString.plain(s));			
		}
	    if (!scd.variableLocations.isEmpty()) {
		 	for (String e: scd.variableLocations) {
				this.model.getPropertiesManager().setPropertyValue(scd.varName(e), scd.varValue(e));
				// Each variable becomes a build property, and its first occurrence in the path
				// becomes a property reference; for example, varName "LIB" turns "LIB/x.jar" into
				// "${LIB}/x.jar". The escaped replacement produces a literal "${". replaceFirst
				// treats the variable name as a regex.
				String modLoc = e
					.replaceFirst(scd.varName(e),"\\$\\{" + scd.varName(e) + "\\}");  //$NON-NLS-1$//$NON-NLS-2$
				cpItems.add(PossiblyEscapedString.plain(modLoc));
			}
	    }
		
		IToolOptions toolOpts = model.getTaskdefManager().getToolOptions(taskdefName);
		// The taskdef's tool options decide which separators join the classpath items into one
		// attribute value.
		List<String> cpSeps = toolOpts.getTupleSeparators("classpath"); //$NON-NLS-1$
		
		options.put("classpath", toolOpts.join(cpItems, cpSeps)); //$NON-NLS-1$
		
		// The tool's default tmpdir for the chosen platform is used when one exists; otherwise the
		// plain value "tmp" is used.
		PossiblyEscapedString tmpDefault = toolOpts.getDefaultValue("tmpdir", target); //$NON-NLS-1$
		options.put("tmpdir",  tmpDefault != null ? tmpDefault : PossiblyEscapedString.plain("tmp")); //$NON-NLS-1$ //$NON-NLS-2$
		
		options.put("interpret", PossiblyEscapedString.plain("true"));

		try {
			// If the model rejects the chunk, the error is logged and shown and the dialog stays
			// open. Only success reaches super.okPressed.
			model.getToolChunkManager().addToolChunk(name, depends, taskdefName, options);
		} catch (ModelException me) {
			AntEditorPlugin.log(me);
			setErrorMessage(MessageFormat.format(Messages.AddBuilderTargetDialog_Could_not_add_new_Ant_target___1_____2, new Object[]{name, me.getMessage()}));
			return;
		}
		super.okPressed();
	}
	
	/**
	 * Lets the user pick a main type and writes its dotted name into the main-class field. The
	 * search covers the build file's project if it exists; otherwise it covers every Java project
	 * in the workspace, and it falls back to an empty scope when that lookup fails.
	 */
	private void handleMainClassBrowse() {
		/*
		 * find the accessible
		 * Java projects - if we know which one
		 */
		IJavaElement[] elements = null;
		IJavaProject project = 
			AntEditorPlugin.getJavaProjectByName(this.model.getFile().getProject().getName());
		if(project != null && project.exists()){
			elements = new IJavaElement[] {
				project
			};
		}else{
			IJavaModel model = 
				JavaCore.create(
					ResourcesPlugin.getWorkspace().getRoot()
				);
			if(model != null){
				try {
					elements = model.getJavaProjects();
				} catch (JavaModelException e) {
					AntEditorPlugin.log(e);
				}
			}
		}
		if(elements == null){
			elements = new IJavaElement[0];
		}
		
		// Only source folders are searched, so types that come only from libraries are not
		// offered.
		int includeMask = IJavaSearchScope.SOURCES;
		IJavaSearchScope searchScope = 
			SearchEngine.createJavaSearchScope(elements, includeMask);
		MainMethodSearchEngine engine = new MainMethodSearchEngine();
		IType[] types =
			engine.searchMainMethods(
					new NullProgressMonitor(),
					searchScope,
					true
			);
		ElementListSelectionDialog elsd =
			new ElementListSelectionDialog(
						AntEditorPlugin.getShell(),
						new LabelProvider() {
							@Override
							public String getText(Object element) {
								// Shows each type as its dotted name together with its resource
								// path, through the message format.
								if(element instanceof IType){
									IType t = (IType) element;
									return MessageFormat.format(
										Messages.AddBuilderTargetDialog_main_type_format,
										t.getFullyQualifiedName('.'),
										t.getPath().toString()
									);
								}
								return null;
							}
						}
					);
		elsd.setTitle(Messages.AddBuilderTargetDialog_Select_a_main_type);
		elsd.setMessage(Messages.AddBuilderTargetDialog_Filter_types + ':');
		elsd.setElements(types);		
		// Cancelling leaves the main-class field as it was.
		if(elsd.open() == ElementListSelectionDialog.CANCEL){
			return;
		}
		Object[] results = elsd.getResult();
		 
		// Only the first selected element is used.
		IType type = (IType) results[0];
		if(type != null){
			mainClassText.setText(type.getFullyQualifiedName('.'));
		}
	}

}

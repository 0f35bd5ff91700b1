/*
 * Builds the common part of the builder main tab: project chooser, main class search, target combo
 * and a direct-execute checkbox. Most handlers write straight into the configuration returned by
 * JavaProjectTypes.getCurrentConfig() and then ask the BuilderTargetTab to refresh the dialog.
 * createControl must run before any getter or setter touches a widget. setClasspathText and
 * setDestinationText must be called before a main class is chosen, because the search handler
 * pushes the derived destination and classpath into those VisualOptions. Choosing a main class
 * also fills in the project, program name, destination and classpath, then renames and saves the
 * configuration as "<main class> for <target>".
 */
package com.norrerel.jamaica.eclipse.ui;

import com.norrerel.jamaica.eclipse.JavaProjectTypes;

import java.io.File;

import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.internal.ui.SWTFactory;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IJavaModel;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.search.IJavaSearchScope;
import org.eclipse.jdt.core.search.SearchEngine;
import org.eclipse.jdt.ui.JavaElementLabelProvider;
import org.eclipse.jdt.ui.JavaUI;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.ElementListSelectionDialog;
import org.eclipse.ui.dialogs.SelectionDialog;
import org.eclipse.ui.PlatformUI;

/**
 * Common controls of the main tabs: project, main class, target selection
 * and direct execution.
 */
public class GeneralMainComposite {
    // attributes
    public final static String ATTR_MAINCLASSNAME = "@mainClassName";

    /**
     * Set to the simple name of the chosen main type, which is also used as the output file name
     * in the destination.
     */
    public final static String ATTR_PROGRAMNAME = "@programName";

    public final static String ATTR_PROJECTNAME = "@projectName";

    /**
     * OS-specific file system location of the project, taken from the workspace.
     */
    public final static String ATTR_PROJECTPATH = "@projectPath";

    public final static String ATTR_DIRECTEXECUTE = "@directExecute";

    // targetSelection
    private Combo fTargetSelectionCombo;

    private Label fTargetSelectionLabel;

    // directExecute
    private Button fDirectExecuteCheck;

    // project
    private Label fProjLabel;

    private Text fProjText;

    private Button fProjButton;

    // mainClass
    private Label fMainLabel;

    private Text fMainText;

    private Button fSearchButton;

    private Composite composite;

    /**
     * Tab whose updateLaunchConfigurationDialog is called after every change this composite makes.
     */
    BuilderTargetTab visualTarget;

    /**
     * Supplied through setters; the search handler reloads their state and value from the
     * configuration after writing "destination" and "classpath".
     */
    private VisualOption classpathText, destinationText;

    // last project name set through setProjectText
    public static String projectName;

    /**
     * Only stores references; createControl builds the widgets inside parent.
     */
    public GeneralMainComposite(Composite parent, BuilderTargetTab visualTarget) {
	composite = parent;
	this.visualTarget = visualTarget;
    }

    public void createControl() {
	// Each labelled row is a two-column grid with the text field in the first column and its
	// button in the second. Empty labels added straight to composite act as spacing in the
	// parent's layout.
	Composite result = new Composite(composite, SWT.NONE);
	GridLayout layout = new GridLayout();
	layout.numColumns = 2;
	layout.marginHeight = 0;
	layout.marginWidth = 0;
	result.setLayout(layout);
	result.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

	fProjLabel = new Label(result, SWT.NONE);
	fProjLabel.setText("Project:");
	GridData gd = new GridData();
	gd.horizontalSpan = 2;
	fProjLabel.setLayoutData(gd);

	fProjText = new Text(result, SWT.SINGLE | SWT.BORDER);
	GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
	fProjText.setLayoutData(gridData);

	// Read-only, so the project name changes only through Browse, the main class search or
	// setProjectText.
	fProjText.setEditable(false);
	PlatformUI.getWorkbench().getHelpSystem().setHelp(fProjText, "com.norrerel.jamaica.eclipse.project");

	fProjButton = SWTFactory.createPushButton(result, "Browse...", null);
	fProjButton.addSelectionListener(new SelectionAdapter() {
	    public void widgetSelected(SelectionEvent evt) {
		handleProjectButtonSelected();
	    }
	});

	// blank label
	new Label(composite, SWT.NONE);
	new Label(composite, SWT.NONE);

	result = new Composite(composite, SWT.NONE);
	layout = new GridLayout();
	layout.numColumns = 2;
	layout.marginHeight = 0;
	layout.marginWidth = 0;
	result.setLayout(layout);
	result.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

	fMainLabel = new Label(result, SWT.NONE);
	fMainLabel.setText("Main Class:");
	gd = new GridData();
	gd.horizontalSpan = 2;
	fMainLabel.setLayoutData(gd);

	fMainText = new Text(result, SWT.SINGLE | SWT.BORDER);
	gridData = new GridData(GridData.FILL_HORIZONTAL);
	// Typed text is passed to the search dialog as its initial filter, but ATTR_MAINCLASSNAME is
	// written here only by the search handler.
	fMainText.setEditable(true);
	fMainText.setLayoutData(gridData);

	PlatformUI.getWorkbench().getHelpSystem().setHelp(fMainText, "com.norrerel.jamaica.eclipse.main");

	fSearchButton = SWTFactory.createPushButton(result, "Search...", null);
	fSearchButton.addSelectionListener(new SelectionAdapter() {
	    public void widgetSelected(SelectionEvent evt) {
		handleSearchButtonSelected();
	    }
	});

	// blank lines for spacing
	new Label(composite, SWT.NONE);
	new Label(composite, SWT.NONE);
	new Label(composite, SWT.NONE);
	new Label(composite, SWT.NONE);
	new Label(composite, SWT.NONE);

	result = new Composite(composite, SWT.NONE);
	layout = new GridLayout();
	layout.numColumns = 2;
	layout.marginHeight = 0;
	layout.marginWidth = 0;
	result.setLayout(layout);
	result.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

	PlatformUI.getWorkbench().getHelpSystem().setHelp(result, "com.norrerel.jamaica.eclipse.target");
	fTargetSelectionLabel = new Label(result, SWT.NONE);
	fTargetSelectionLabel.setText("Generate Code for Target: ");
	fTargetSelectionCombo = new Combo(result, SWT.DROP_DOWN | SWT.READ_ONLY);
	gd = new GridData(GridData.FILL_HORIZONTAL);
	fTargetSelectionCombo.setLayoutData(gd);
	// Filled once with the names from TargetsPage; a later change of selection may rename the
	// configuration.
	fillTargetSelectionCombo();
	fTargetSelectionCombo.addSelectionListener(
		 new SelectionAdapter() {
		public void widgetSelected(SelectionEvent evt) {
		    setLaunchConfigName();
		}
	    });

	new Label(composite, SWT.NONE);
	new Label(composite, SWT.NONE);

	fDirectExecuteCheck= new Button(composite, SWT.CHECK);
	fDirectExecuteCheck.setText("Download and execute application after build process");
	PlatformUI.getWorkbench().getHelpSystem().setHelp(fDirectExecuteCheck, "com.norrerel.jamaica.eclipse.directExecute");
	fDirectExecuteCheck.addSelectionListener(new SelectionAdapter() {
	    public void widgetSelected(SelectionEvent evt) {
		visualTarget.updateLaunchConfigurationDialog();
	    }
	});

	// blank line
	new Label(composite, SWT.NONE);
	new Label(composite, SWT.NONE);
	new Label(composite, SWT.NONE);
	new Label(composite, SWT.NONE);
	new Label(composite, SWT.NONE);

    }

    // /// target selection ////
    private void fillTargetSelectionCombo() {
	String[] targets = TargetsPage.getTargetNames();
	for (int i = 0; i < targets.length; i++) {
	    fTargetSelectionCombo.add(targets[i]);
	}
    }


    /**
     * Renames only when the stored "target" (default "host") differs from the combo and the
     * current name looks generated. A generated name ends with the old target or with ")" from a
     * unique-name suffix. Example: "app.Main for host" with the combo switched to "arm" becomes
     * "app.Main for arm", while a hand-chosen name like "MyBuild" is kept.
     */
    public void setLaunchConfigName() {
	String targetName = "host";
	try {
	    targetName = JavaProjectTypes.getCurrentConfig().getAttribute(
		    "target", "host");
	} catch (CoreException e) {
	    e.printStackTrace();
	}	
	// update the name of the launch config, if it is not done manually
		if (!targetName.equals(fTargetSelectionCombo.getText())) {
			if (JavaProjectTypes.getCurrentConfig().getName().endsWith(targetName)
			 || JavaProjectTypes.getCurrentConfig().getName().endsWith(")"))
			setLaunchConfigName(true);
		}
    }

    /**
     * Builds "<main class> for <combo target>", with "New_Application" when no main class is
     * stored. The launch manager makes the name unique before it is applied. Only when isNewConfig
     * is true is the dialog refreshed and the configuration saved.
     */
    public void setLaunchConfigName(boolean isNewConfig) {
	JavaProjectTypes.getCurrentConfig().getName();
	String mainClass = "";
	String selectedTargetName = fTargetSelectionCombo.getText();
	String newName = "";
	try {
	    mainClass = JavaProjectTypes.getCurrentConfig().getAttribute(
		    ATTR_MAINCLASSNAME, "New_Application");
	} catch (CoreException e) {
	    e.printStackTrace();
	}

	// Example: main class "com.x.Main" and target "host" give "com.x.Main for host". If that name
	// is taken, the launch manager returns a variant with a numeric suffix in parentheses.
	String launchName = mainClass + " for " + selectedTargetName;
	newName = DebugPlugin.getDefault().getLaunchManager()
		.generateUniqueLaunchConfigurationNameFrom(launchName);
	JavaProjectTypes.getCurrentConfig().rename(newName);

	if (isNewConfig)
	    try {
		visualTarget.updateLaunchConfigurationDialog();
		JavaProjectTypes.getCurrentConfig().doSave();
	    } catch (CoreException e) {
		e.printStackTrace();
	    }
    }

    private IWorkspaceRoot getWorkspaceRoot() {
	return ResourcesPlugin.getWorkspace().getRoot();
    }

    /**
     * An empty project field gives null. Otherwise this is a handle from the Java model that may
     * not exist, which is why the search handler also checks exists().
     */
    protected IJavaProject getJavaProject() {
	String projectName = fProjText.getText();
	if (projectName.length() < 1) {
	    return null;
	} else {
	    return getJavaModel().getJavaProject(projectName);
	}
    }

    private IJavaModel getJavaModel() {
	return JavaCore.create(getWorkspaceRoot());
    }

    /**
     * Lists every Java project in the workspace, or none if the model can't be read, and
     * preselects the current one when set. Returns the first chosen project, or null on cancel.
     */
    protected IJavaProject chooseJavaProject() {
	IJavaProject[] projects;
	try {
	    projects = JavaCore.create(getWorkspaceRoot()).getJavaProjects();
	} catch (JavaModelException e) {
	    projects = new IJavaProject[0];
	}

	ILabelProvider labelProvider = new JavaElementLabelProvider(
		JavaElementLabelProvider.SHOW_DEFAULT);
	ElementListSelectionDialog dialog = new ElementListSelectionDialog(
		composite.getShell(), labelProvider);
	dialog.setTitle("Project selection");
	dialog.setMessage("Choose a project to constrain the search for main "
		+ "types");
	dialog.setElements(projects);

	IJavaProject javaProject = getJavaProject();
	if (javaProject != null) {
	    dialog.setInitialSelections(new Object[] { javaProject });
	}
	if (dialog.open() == Window.OK) {
	    return (IJavaProject) dialog.getFirstResult();
	}
	return null;
    }

    /**
     * Show a dialog that lets the user select a project.
     */
    final void handleProjectButtonSelected() {
	IJavaProject project = chooseJavaProject();
	if (project == null) {
	    return;
	}
	String projectName = project.getElementName();
	fProjText.setText(projectName);
	JavaProjectTypes.getCurrentConfig().setAttribute(
		ATTR_PROJECTNAME, projectName);
	String destination = project.getProject().getLocation().toOSString();
	JavaProjectTypes.getCurrentConfig().setAttribute(
		ATTR_PROJECTPATH, destination);
	visualTarget.updateLaunchConfigurationDialog();
    }

    /*
     * Show a dialog that lists all main types
     */
    final void handleSearchButtonSelected() {
	// The search is limited to the current project if it exists, and otherwise covers the whole
	// workspace.
	IJavaProject project = getJavaProject();
	IJavaElement[] elements = (project != null && project.exists()) ? new IJavaElement[] { project }
		: null;
	IJavaSearchScope scope = null;
	if (elements == null)
	    scope = SearchEngine.createWorkspaceScope();
	else
	    scope = SearchEngine.createJavaSearchScope(elements, false);
	int flags = 8;
	Shell shell = composite.getShell();
	SelectionDialog dialog = JavaUI.createMainTypeDialog(shell,
		new ProgressMonitorDialog(shell), scope, flags, false,
		fMainText.getText());
	dialog.setTitle("Choose Main Class");
	dialog.setMessage("Choose a main type of your application");
	// Cancelling the dialog or getting no result leaves the text fields and the configuration
	// untouched.
	if (dialog.open() == Window.CANCEL)
	    return;
	Object[] results = dialog.getResult();
	if (results == null || results.length < 1)
	    return;
	IType type = (IType) results[0];
	if (type != null) {
	    JavaProjectTypes.getCurrentConfig().setAttribute(
		    ATTR_MAINCLASSNAME,
		    type.getFullyQualifiedName());
	    fMainText.setText(type.getFullyQualifiedName());
	    // The project is taken from the chosen type, so it replaces the project field even when
	    // the search ran over the whole workspace.
	    project = (IJavaProject)type.getJavaProject();
	    JavaProjectTypes.getCurrentConfig().setAttribute(
		    ATTR_PROJECTNAME, project.getElementName());
	    fProjText.setText(project.getElementName());
	    String projectPath = project.getProject().getLocation().toOSString();
	    JavaProjectTypes.getCurrentConfig().setAttribute(
		    ATTR_PROJECTPATH, projectPath);
	    String projectName = type.getElementName();
	    JavaProjectTypes.getCurrentConfig().setAttribute(ATTR_PROGRAMNAME,
	            projectName);
	    
	    // Example: project path "C:\ws\proj" and type "Main" give "C:/ws/proj/Main". If that path
	    // is an existing directory, the result is "C:/ws/proj/Main/Main" instead, so the output
	    // file goes inside it. Backslashes always become '/'.
	    String destination = projectPath + File.separator + projectName;
	    if (new File(destination).isDirectory())
		destination += File.separator + projectName;
	    destination =destination.replace('\\','/');

	    JavaProjectTypes.getCurrentConfig().setAttribute("destination", destination);
	    // The "_state" value "on" is written first so updateStateFromConfig turns the option on
	    // before its value is loaded.
	    JavaProjectTypes.getCurrentConfig().setAttribute("destination_state", "on");
	    destinationText.updateStateFromConfig(JavaProjectTypes.getCurrentConfig());
	    destinationText.updateValueFromConfig(JavaProjectTypes.getCurrentConfig(), true);
	    // set after that update, which applies the tab and so writes the classpath field's old value
	    JavaProjectTypes.getCurrentConfig().setAttribute("classpath", getBuildClasspath(project));
	    JavaProjectTypes.getCurrentConfig().setAttribute("classpath_state", "on");
	    classpathText.updateStateFromConfig(JavaProjectTypes.getCurrentConfig());
	    classpathText.updateValueFromConfig(JavaProjectTypes.getCurrentConfig(), true);
	    // Passing true also refreshes the dialog and saves the renamed configuration.
	    setLaunchConfigName(true);
	    visualTarget.updateLaunchConfigurationDialog();
	}
    }

    /**
     * Result is the project location, then the output folder without its first segment, then each
     * resolved entry, each preceded by the path separator. Example: location "/ws/proj", output
     * "/proj/bin" and an entry "/lib/a.jar" give "/ws/proj/bin:/lib/a.jar".
     */
    private String getBuildClasspath(IJavaElement resource) {
	IJavaProject project = (IJavaProject) resource.getJavaProject();
	String classPath = "";
	IClasspathEntry[] resolved = (IClasspathEntry[]) null;
	try {
	    // Unresolvable entries are skipped. On failure the result holds only the project location
	    // and output folder.
	    resolved = project.getResolvedClasspath(true);
	} catch (JavaModelException e) {
	    System.err
		    .println("JamaicaPlugin: Error getting the project build paths");
	    resolved = new IClasspathEntry[0];
	}
	for (int i = 0; i < resolved.length; i++) {
	    IClasspathEntry en = resolved[i];
	    // Each entry is preceded by the path separator, so the joined list can be appended
	    // directly after the output folder.
	    classPath += File.pathSeparator + en.getPath().toOSString();
	}
	String bin = "";
	try {
	    bin = project.getOutputLocation().toOSString();
	} catch (JavaModelException e) {
	    System.err
		    .println("Jamaica Plugin: Error retrieving project output "
			    + "location");
	}
	// Searching from index 1 skips the leading separator, so the first path segment, the project
	// name, is cut off. An output location with no second separator, such as "/proj", adds nothing
	// to the project location.
	int indx = bin.indexOf(File.separator, 1);
	if (indx > 1)
	    bin = bin.substring(indx);
	else
	    bin = "";
	String path = project.getProject().getLocation().toOSString();
	path += bin;
	path += classPath;
	return path;
    }

    public String getMainText() {
	return fMainText.getText();
    }

    public String getProjectText() {
	return fProjText.getText();
    }


    public void setMainText(String aText) {
	fMainText.setText(aText);
    }

    public void setProjectText(String aText) {
	fProjText.setText(aText);
	// Stored in a static field shared by every instance, so the last value set by any instance
	// wins.
	projectName = aText;
    }

    public void setClasspathText(VisualOption aText) {
	classpathText = aText;
    }

    public void setDestinationText(VisualOption aText) {
	destinationText = aText;
    }

    public String getTargetSelection() {
	return fTargetSelectionCombo.getText();
    }

    public void setTargetSelection(String target) {
	fTargetSelectionCombo.setText(target);
    }

    
    
    public void setDirectExecuteCheck(boolean aFlag) {
	fDirectExecuteCheck.setSelection(aFlag);
    }

    public boolean getDirectExecuteCheck() {
	return fDirectExecuteCheck.getSelection();
    }
}

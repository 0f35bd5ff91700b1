/*
 * Builds and validates the general settings for a Jamaica build file on one wizard page.
 * createControl creates the widgets and wires every text edit, checkbox, radio button and browse
 * button so that each ends in dialogChanged, then prefills the fields from the workbench
 * selection. Editing the project resolves the project's VM install to a JamaicaVMDistribution,
 * whose targets fill the target chooser with the host target preselected. dialogChanged runs its
 * checks in a fixed order, shows the first failure as the page error and marks the page
 * incomplete. Only when every check passes does it copy the widget values into the fields the
 * getters return, so most getters reflect the last fully valid state.
 */
package com.norrerel.jamaica.eclipse.ant_editor.wizards;

import com.norrerel.jamaica.eclipse.ant_editor.AntEditorPlugin;
import com.norrerel.jamaica.eclipse.launcher.JamaicaVMDistribution;

import java.text.MessageFormat;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IJavaModel;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IMethod;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaConventions;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.search.IJavaSearchScope;
import org.eclipse.jdt.core.search.SearchEngine;
import org.eclipse.jdt.internal.debug.ui.launcher.MainMethodSearchEngine;
import org.eclipse.jdt.launching.IVMInstall;
import org.eclipse.jdt.launching.JavaRuntime;
import org.eclipse.jdt.ui.JavaElementLabelProvider;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.ElementListSelectionDialog;

/**
 * Wizard page for the general settings of a Jamaica build file: the
 * file name, the project, the target platform, the main class and the
 * trace options. The file name must have no extension or the
 * extension "xml".
 */

public class GeneralSettingsWizardPage extends WizardPage {

	/**
	 * Row container with a five-column grid that lets a whole row of label, field and button be
	 * switched on or off with one call.
	 */
	static class DialogEntry extends Composite
	{
		public DialogEntry(Composite parent, int style)
		{
			super(parent,  style);
			this.setLayout(new GridLayout(5, false));
		}

		/**
		 * Passes the state on to every direct child as well, so the row's widgets change together;
		 * grandchildren are not visited.
		 */
		public void setEnabled(boolean enableState)
		{
			super.setEnabled(enableState);
			for (Control c : this.getChildren())
			{
				c.setEnabled(enableState);
			}
		}
	}

	/**
	 * Read only by initialize to prefill the project, main class and target.
	 */
	private IStructuredSelection selection;

	// widgets
	private Label activeDistributionLabel;
	/**
	 * Created in the trace options row but never read again after its text is set.
	 */
	private Label threadmonitorModeLabel;
	/**
	 * Read-only combo whose input is the distribution's list of targets; dialogChanged casts its
	 * selected element to String, and LabelProvider shows each element's toString.
	 */
	private ComboViewer targetChooser;

	// GUI elements
	private Text fileNameField;
	private Text projectField;
	private Text mainClassField;
	private Text destinationField;
	private Text tracePortField;

	/**
	 * Holds the mode radios and the port field and is enabled only while the trace checkbox is
	 * selected.
	 */
	private DialogEntry traceOptGroup;

	private Button createThreadMonitorAppButton;
	private Button createExecLaunchTargetButton;
	private Button threadmonitorModeBlockingButton;
	private Button threadmonitorModeNonBlockingButton;
	private Button noMainButton;

	private Button mainClassBrowse;

	// internal storage for dialog field contents
	private String fileName;
	private String project;
	private String mainClass;
	private String target;
	private String destination;
	private String tracePort;
	private boolean createExecLaunchTarget;
	private boolean createThreadMonitorApp;
	private boolean threadmonitorModeBlocking;
	/**
	 * Set directly by the checkbox listener, not by dialogChanged, so it always follows the
	 * checkbox.
	 */
	private boolean noMainClass;
	/**
	 * Also set by initialize and by the project listener whenever a distribution is found, even if
	 * validation later fails.
	 */
	private JamaicaVMDistribution distribution;

	/**
	 * Constructor for GeneralSettingsWizardPage.
	 *
	 * @param selection the current workbench selection
	 */
	public GeneralSettingsWizardPage(IStructuredSelection selection) {
		// Page name used by the wizard to identify the page.
		super("GeneralSettingsWizardPage"); //$NON-NLS-1$
		this.setTitle(Messages.GeneralSettingsWizardPage_title);
		this.setDescription(Messages.GeneralSettingsWizardPage_description);
		this.selection = selection;
	}

	/**
	 * @see IDialogPage#createControl(Composite)
	 */
	public void createControl(Composite parent) {
		Composite dialogComposite = new Composite(parent, SWT.NONE);

		GridLayout dialogCompositeLayout = new GridLayout();
		// Three columns: a label takes one and the file name field spans the other two, while each
		// group spans all three.
		dialogCompositeLayout.numColumns = 3;
		dialogCompositeLayout.makeColumnsEqualWidth = false;
		dialogCompositeLayout.verticalSpacing = 10;
		dialogComposite.setLayout(dialogCompositeLayout);

		Label fileNameLabel = new Label(dialogComposite, SWT.NONE);
		fileNameLabel.setText(Messages.GeneralSettingsWizardPage_File_name + ':');

		fileNameField = new Text(dialogComposite, SWT.BORDER);
		fileNameField.setLayoutData( new GridData(SWT.FILL, SWT.DEFAULT, true, false, 2, 1));
		fileNameField.addModifyListener(dialogChangedListener);

		Group projectGroup = new Group(dialogComposite, SWT.NONE);
		projectGroup.setText(Messages.GeneralSettingsWizardPage_Project_settings);
		projectGroup.setLayoutData( new GridData(SWT.FILL, SWT.DEFAULT, true, false, 3, 1));
		projectGroup.setLayout(new GridLayout(3, false));

		Label projectLabel = new Label(projectGroup, SWT.NONE);
		projectLabel.setText(Messages.GeneralSettingsWizardPage_Project + ':');

		projectField = new Text(projectGroup, SWT.BORDER);
		projectField.setLayoutData(
				new GridData(SWT.FILL, SWT.DEFAULT, true, false));
		projectField.addModifyListener(dialogChangedListener);

		Button projectBrowse = new Button(projectGroup, SWT.NONE);
		projectBrowse.setText(Messages.GeneralSettingsWizardPage_Browse______);
		projectBrowse.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				// The explicit dialogChanged covers a cancelled dialog; when a project is chosen,
				// setText has already run it through the modify listener.
				handleProjectBrowse();
				dialogChanged();
			}
		});

		Label distributionLabel = new Label(projectGroup, SWT.NONE);
		distributionLabel.setText(Messages.GeneralSettingsWizardPage_Project_JRE + ':');

		activeDistributionLabel = new Label(projectGroup, SWT.NONE);
		activeDistributionLabel.setLayoutData(
				new GridData(SWT.FILL, SWT.DEFAULT, true, false));

		Group jamaicaGroup = new Group(dialogComposite, SWT.NONE);
		jamaicaGroup.setText(Messages.GeneralSettingsWizardPage_Jamaica_settings);
		jamaicaGroup.setLayoutData(new GridData(SWT.FILL, SWT.DEFAULT, true, false, 3, 1));
		jamaicaGroup.setLayout(new GridLayout(2, false));

		Label targetLabel = new Label(jamaicaGroup, SWT.NONE);
		targetLabel.setText(Messages.GeneralSettingsWizardPage_Target_platform + ':');

		// READ_ONLY means only targets supplied by the distribution can be picked.
		targetChooser = new ComboViewer(jamaicaGroup, SWT.DROP_DOWN | SWT.READ_ONLY);
		targetChooser.getControl().setLayoutData(new GridData(SWT.FILL, SWT.DEFAULT, true, false));
		targetChooser.setLabelProvider(new LabelProvider());
		targetChooser.setContentProvider(new ArrayContentProvider());
		targetChooser.addSelectionChangedListener(new ISelectionChangedListener()
		{
			public void selectionChanged(SelectionChangedEvent event)
			{
				// The launch target checkbox must be synced before validation reads its selection.
				handleTargetChange();
				dialogChanged();
			}
		});

		Group applicationGroup = new Group(dialogComposite, SWT.NONE);
		applicationGroup.setText(Messages.GeneralSettingsWizardPage_Application_settings);
		applicationGroup.setLayoutData(new GridData(SWT.FILL, SWT.DEFAULT, true, false, 3, 1));
		applicationGroup.setLayout(new GridLayout(3, false));

		// Final because the no-main checkbox listener enables and disables this row.
		final DialogEntry mainClassEntry = new DialogEntry(applicationGroup, SWT.NONE);
		mainClassEntry.setLayoutData(new GridData(SWT.FILL, SWT.DEFAULT, true, false, 3, 1));

		Label mainClassLabel = new Label(mainClassEntry, SWT.NONE);
		mainClassLabel.setText(Messages.GeneralSettingsWizardPage_Main_class + ':');

		mainClassField = new Text(mainClassEntry, SWT.BORDER);
		mainClassField.setLayoutData(new GridData(SWT.FILL, SWT.DEFAULT, true, false, 3, 1));
		mainClassField.addModifyListener(dialogChangedListener);

		mainClassBrowse = new Button(mainClassEntry, SWT.PUSH);
		mainClassBrowse.setText(Messages.GeneralSettingsWizardPage_Browse______);
		mainClassBrowse.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				handleMainClassBrowse();
				dialogChanged();
			}
		});

		// Creation order sets grid order, so this checkbox sits between the main class row and the
		// destination row.
		noMainButton = new Button(applicationGroup, SWT.CHECK);
		final DialogEntry destinationEntry = new DialogEntry(applicationGroup, SWT.NONE);
		destinationEntry.setLayoutData(new GridData(SWT.FILL, SWT.DEFAULT, true, false, 3, 1));

		noMainButton.setText(Messages.GeneralSettingsWizardPage_No_Main_class_wanted + " " + Messages.GeneralSettingsWizardPage_configures_required_options__); //$NON-NLS-1$
		noMainButton.setLayoutData(new GridData(SWT.FILL, SWT.DEFAULT, true, false, 3, 1));
		noMainButton.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e)
			{
				// The main class row and the destination row are mutually exclusive: exactly one
				// is enabled at a time.
				noMainClass = noMainButton.getSelection();
				mainClassEntry.setEnabled(!noMainClass);
				destinationEntry.setEnabled( noMainClass);
				dialogChanged();
			}
		});

		Label destinationLabel = new Label(destinationEntry, SWT.NONE);
		destinationLabel.setText("      " + Messages.GeneralSettingsWizardPage_Vm_Name + ':'); //$NON-NLS-1$

		destinationField = new Text(destinationEntry, SWT.BORDER);
		destinationField.setLayoutData(new GridData(SWT.FILL, SWT.DEFAULT, true, false, 4, 1));
		destinationField.addModifyListener(dialogChangedListener);

		// The checkbox starts unselected, so the destination row starts disabled.
		destinationEntry.setEnabled(noMainButton.getSelection());


		Group optionsGroup = new Group(dialogComposite, SWT.NONE);
		optionsGroup.setText(Messages.GeneralSettingsWizardPage_Options);
		optionsGroup.setLayout(new GridLayout(3,false));
		optionsGroup.setLayoutData( new GridData(SWT.FILL, SWT.DEFAULT, true, false, 3, 1));

		createExecLaunchTargetButton = new Button(optionsGroup, SWT.CHECK);
		createExecLaunchTargetButton.setText(Messages.GeneralSettingsWizardPage_Create_launch_target);
		createExecLaunchTargetButton.setLayoutData(
				new GridData(SWT.FILL, SWT.DEFAULT, true, false, 3, 1));
		createExecLaunchTargetButton.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent se)
			{
				dialogChanged();
			}
		});

		new Label(optionsGroup, SWT.SEPARATOR | SWT.HORIZONTAL)
				.setLayoutData( new GridData(SWT.FILL, SWT.DEFAULT, true, false, 3, 1));
		createThreadMonitorAppButton = new Button(optionsGroup, SWT.CHECK);
		createThreadMonitorAppButton.setLayoutData(
				new GridData(SWT.DEFAULT, SWT.DEFAULT, true, false, 2, 1));
		createThreadMonitorAppButton.setText(Messages.GeneralSettingsWizardPage_Enable_JamaicaTrace);
		// This second setLayoutData replaces the one above, so the checkbox spans all three
		// columns.
		createThreadMonitorAppButton.setLayoutData(new GridData(SWT.FILL, SWT.DEFAULT, true, false, 3, 1));
		createThreadMonitorAppButton.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent se)
			{
				handleTraceInterfaceChange();
				dialogChanged();
			}
		});

		traceOptGroup = new DialogEntry(optionsGroup, SWT.NONE);
		traceOptGroup.setLayoutData(new GridData(SWT.FILL, SWT.DEFAULT, true, false, 3, 1));

		threadmonitorModeLabel = new Label(traceOptGroup, SWT.NONE);
		threadmonitorModeLabel.setText("      Mode:");
		threadmonitorModeBlockingButton = new Button(traceOptGroup, SWT.RADIO);
		threadmonitorModeBlockingButton.setText("Blocking");
		// Blocking is the default mode; because radios in one composite are exclusive, choosing
		// Non-Blocking deselects this button.
		threadmonitorModeBlockingButton.setSelection(true);
		threadmonitorModeBlockingButton.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent se)
			{
				dialogChanged();
			}
		});
		threadmonitorModeNonBlockingButton = new Button(traceOptGroup, SWT.RADIO);
		threadmonitorModeNonBlockingButton.setText("Non-Blocking");

		Label tmPortLabel = new Label(traceOptGroup, SWT.NONE);
		tmPortLabel.setText("      Port:");

		tracePortField = new Text(traceOptGroup, SWT.BORDER);
		// Default port; dialogChanged checks it only while tracing is enabled.
		tracePortField.setText("2468");
		// A width hint of 100 pixels keeps the port field narrow instead of stretching it.
		GridDataFactory.swtDefaults().hint(100, SWT.DEFAULT).applyTo(tracePortField);
		tracePortField.addModifyListener(dialogChangedListener);

		// Every widget must exist before initialize, because each setText there fires the modify
		// listener and so runs dialogChanged, which reads all fields. The enablement handlers then
		// sync the dependent rows, and the final dialogChanged validates the settled state.
		setControl(dialogComposite);

		initialize();
		handleTargetChange();
		handleTraceInterfaceChange();
		dialogChanged();
	}

	/**
	 * The launch target checkbox is enabled and checked when no distribution is known or the
	 * selected target equals the distribution's host target; otherwise it is unchecked and
	 * disabled. Returning to the host target checks it again, even if the user had unchecked it
	 * earlier.
	 */
	private void handleTargetChange()
	{
		if (this.distribution == null || this.distribution.getHostTarget().equals(((IStructuredSelection)this.targetChooser.getSelection()).getFirstElement()))
		{
			this.createExecLaunchTargetButton.setEnabled(true);
			this.createExecLaunchTargetButton.setSelection(true);
		}
		else
		{
			this.createExecLaunchTargetButton.setSelection(false);
			this.createExecLaunchTargetButton.setEnabled(false);
		}
	}

	/**
	 * The trace options row follows the trace checkbox.
	 */
	private void handleTraceInterfaceChange() {
		boolean tmInterfaceWanted = this.createThreadMonitorAppButton.getSelection();
		this.traceOptGroup.setEnabled(tmInterfaceWanted);
	}


	/**
	 * Fills the project, main class and target fields from the
	 * current workbench selection.
	 */

	private void initialize() {
		if (selection!=null && !selection.isEmpty()
				&& selection instanceof IStructuredSelection) {
			IStructuredSelection ssel = (IStructuredSelection)selection;
			if (ssel.size()>0) {
				Object obj = ssel.getFirstElement();
				// A plain resource only gives the project; the main class is left empty.
				if ( obj instanceof IResource) {
					IResource res = (IResource)obj;
					IJavaProject proj = AntEditorPlugin.getJavaProjectByName(res.getProject().getName());
					if ( proj != null) {
						projectField.setText(proj.getProject().getName());
					}
				}
				else
				{
					if ( obj instanceof IJavaElement) {
						IJavaElement javaElement = (IJavaElement)obj;
						// Stays empty for element types other than compilation units and types, so
						// the loop below does nothing.
						IType[] typesToCheck = new IType[0];

						try {

							if ( javaElement.getElementType() == IJavaElement.COMPILATION_UNIT)
							{
								ICompilationUnit cUnit = (ICompilationUnit) javaElement;
								typesToCheck = cUnit.getAllTypes();
							}
							else if (javaElement.getElementType() == IJavaElement.TYPE) {
								IType javaType = (IType) javaElement;
								typesToCheck = new IType[] {javaType};
							}
							for ( IType type : typesToCheck)
							{
								for ( IMethod method : type.getMethods())
								{
									if ( method.isMainMethod())
									{
										mainClassField.setText( type.getFullyQualifiedName('.'));
										// The break leaves only the method loop, so if several
										// types in a unit have a main method, the field ends up
										// with the last one.
										break;
									}
								}
							}
						}
						catch (JavaModelException jme)
						{
							AntEditorPlugin.log(jme);
						}

						// Set after the main class; this setText fires the project listener, which
						// resolves the distribution again.
						projectField.setText(javaElement.getJavaProject().getProject().getName());
					}
				}

				// Reads the project back from the field so both branches above share the
				// distribution lookup; an empty or unknown name gives null and skips it.
				IJavaProject jproj = AntEditorPlugin.getJavaProjectByName(projectField.getText());
				if ( jproj != null) {

					IVMInstall vmInstall = null;
					try {
						vmInstall = JavaRuntime.getVMInstall(jproj);
					}
					catch (CoreException e)
					{
						// ignore, vmInstall stays null
					}
					if (vmInstall != null)
					{
						// Same resolution as in the project listener, but here a JRE without a
						// Jamaica distribution leaves the label empty.
						String vmLoc = vmInstall.getInstallLocation().getAbsolutePath();
						JamaicaVMDistribution dist = JamaicaVMDistribution.findOrSetup(vmLoc);

						if (dist != null)
						{
							this.distribution = dist;

							activeDistributionLabel.setText(dist.toString());
							targetChooser.setInput( dist.getAvailableTargets());
							targetChooser.setSelection( new StructuredSelection( dist.getHostTarget()));
							createExecLaunchTargetButton.setSelection(true);
						}
					}
				}
			}
		}
		// Set on every call, whether or not the selection gave anything.
		fileNameField.setText("build_jamaica.xml");
	}

	/**
	 * Lets the user choose a Java project from the workspace and
	 * puts its name into the project field.
	 */

	private void handleProjectBrowse() {
		ILabelProvider labelProvider = new JavaElementLabelProvider(
				JavaElementLabelProvider.SHOW_DEFAULT);

		ElementListSelectionDialog dialog =
				new ElementListSelectionDialog(getShell(), labelProvider);
		dialog.setTitle(Messages.GeneralSettingsWizardPage_Select_a_project);
		dialog.setMessage(Messages.GeneralSettingsWizardPage_Filter_projects + ':');
		try {
			// If listing the projects fails, the dialog still opens with no elements.
			dialog.setElements(JavaCore.create(ResourcesPlugin.getWorkspace().getRoot()).getJavaProjects());
		}
		catch (JavaModelException jme)
		{
			AntEditorPlugin.log(jme);
		}

		if (dialog.open() == Window.OK) {
			Object first = dialog.getFirstResult();
			if ( first instanceof IJavaProject)
				projectField.setText(((IJavaProject)first).getProject().getName());
		}
	}

	/**
	 * Filled by the search runnable and read right after run returns; it is a field because the
	 * anonymous runnable cannot assign a local variable.
	 */
	private IType[] types = null;


	/**
	 * Searches the named project if it exists, otherwise all Java projects in the workspace, and
	 * only in sources, then lets the user pick one type with a main method. The choice fills both
	 * the main class and the project field.
	 */
	private void handleMainClassBrowse() {

		IJavaProject project = AntEditorPlugin.getJavaProjectByName(projectField.getText());
		IJavaElement[] elements = null;
		if ( project != null && project.exists()) {
			elements = new IJavaElement[] { project };
		}
		else {
			IJavaModel model = JavaCore.create(ResourcesPlugin.getWorkspace().getRoot());
			if ( model != null ) {
				try {
					elements = model.getJavaProjects();
				}
				catch ( JavaModelException e)
				{
					AntEditorPlugin.log(e);
				}
			}
		}
		if ( elements == null ) {
			// An empty scope gives an empty search instead of a null array.
			elements = new IJavaElement[0];
		}

		int constraints = IJavaSearchScope.SOURCES;
		final IJavaSearchScope searchScope = SearchEngine.createJavaSearchScope(elements, constraints);

		final MainMethodSearchEngine engine = new MainMethodSearchEngine();

		try {
			// fork=false runs the search in the UI thread, and cancelable=true allows the user to
			// cancel through the progress monitor.
			getContainer().run(false, true, new IRunnableWithProgress() {

				public void run(IProgressMonitor monitor) {
					types = engine.searchMainMethods(monitor, searchScope,
							true);
				}

			});
		}
		catch ( Exception e)
		{
			AntEditorPlugin.log(e);
			return;
		}

		ElementListSelectionDialog elsd = new ElementListSelectionDialog(
				AntEditorPlugin.getShell(), new LabelProvider()
				{
					public String getText(Object element)
					{
						if ( element instanceof IType )
						{
							IType t = (IType) element;
							// Each entry shows the fully qualified name with '.' for nested types,
							// plus the resource path that tells types of the same name apart.
							return MessageFormat.format(
									Messages.GeneralSettingsWizardPage_main_class_format,
									t.getFullyQualifiedName('.'),
									t.getPath().toString());
						}
						return null;
					}
				});
		elsd.setTitle(Messages.GeneralSettingsWizardPage_Select_a_main_type);

		elsd.setMessage(Messages.GeneralSettingsWizardPage_Filter_types + ':');
		elsd.setElements(types);

		// Any result other than CANCEL is treated as a choice, and only the first selected element
		// is used.
		if (elsd.open() == Window.CANCEL)
			return;

		Object[] result = elsd.getResult();

		IType type = (IType) result[0];
		if (type != null) {
			mainClassField.setText(type.getFullyQualifiedName('.'));
			// The project name is set after the class; its setText fires the project listener,
			// which refreshes the distribution and targets.
			projectField.setText(type.getJavaProject().getElementName()); //$NON-NLS-1$
		}
	}

	/**
	 * Shared by every text field. Edits to the project field also reset the distribution label and
	 * the target list before everything is validated.
	 */
	private final ModifyListener dialogChangedListener = new ModifyListener()
	{
		public void modifyText(ModifyEvent e) {
			Object eventSource = e.getSource();
			if ( eventSource instanceof Text) {
				Text eventTextField = (Text) eventSource;
				if ( eventTextField.equals( projectField))
				{
					activeDistributionLabel.setText("");
					// Clearing the input drops the old target selection, so dialogChanged reports
					// no target until a distribution provides a new list.
					targetChooser.setInput( null);
					String projectName = projectField.getText();

					IJavaProject jProj = AntEditorPlugin.getJavaProjectByName( projectName);
					IVMInstall vmInstall = null;
					try {
						if (jProj != null)
							vmInstall = JavaRuntime.getVMInstall(jProj);
					}
					catch (CoreException e2)
					{
						// Can be ignored, vmInstall as set to null anyways
					}

					if ( vmInstall != null ){
						String vmLoc = vmInstall.getInstallLocation().getAbsolutePath();

						JamaicaVMDistribution dist = JamaicaVMDistribution.findOrSetup(vmLoc);
						if ( dist != null) {
							distribution = dist;
							targetChooser.setInput( dist.getAvailableTargets());
							targetChooser.setSelection( new StructuredSelection( dist.getHostTarget()));
							activeDistributionLabel.setText( dist.toString());
						}
						else {
							// The project's JRE is not a known Jamaica distribution, so only its
							// name is shown and the target list stays empty.
							activeDistributionLabel.setText( vmInstall.getName());
						}
					}
				}
			}
			// Runs for every field, not just the project field.
			dialogChanged();
			}
	};

	/**
	 * Validates the dialog fields and, if they are all valid, stores
	 * their values.
	 */

	private void dialogChanged() {
		String curFileName = fileNameField.getText();
		String curProject = projectField.getText();
		// The combo holds Strings; with no selection getFirstElement gives null, which is stored
		// only if later checks pass, and the target check below rejects that case.
		String curTarget = (String) ((IStructuredSelection) targetChooser.getSelection()).getFirstElement();
		String curMainClass = mainClassField.getText();
		String curDestination = destinationField.getText();
		String curTracePort = tracePortField.getText();
		boolean curCreateThreadMonitorApp = createThreadMonitorAppButton.getSelection();
		boolean curThreadMonitorModeBlocking = threadmonitorModeBlockingButton.getSelection();
		boolean curCreateExecLaunchTarget = createExecLaunchTargetButton.getSelection();


		if (curProject.length() < 1) {
			updateStatus(Messages.GeneralSettingsWizardPage_Java_project_name_must_be_specified__);
			return;
		}
		final IJavaProject javaProject = AntEditorPlugin.getJavaProjectByName(curProject);
		if ((javaProject==null)||(!javaProject.exists())
				||((javaProject.getProject().getType()&(IResource.FOLDER | IResource.PROJECT))==0)) {
			updateStatus(Messages.GeneralSettingsWizardPage_Java_project_must_exist__);
			return;
		}

		IVMInstall vmInstall = null;
		try {
			vmInstall = JavaRuntime.getVMInstall(javaProject);
		}
		catch (CoreException e2)
		{
			// ignore here, vmInstall stays null
		}

		// The project's JRE must be of the Jamaica VM install type, matched by its type id.
		if (vmInstall == null  ||
			!vmInstall.getVMInstallType().getId().equals("com.norrerel.jamaica.eclipse.launcher.vm.JamaicaVMType"))
		{
			updateStatus( Messages.GeneralSettingsWizardPage_Java_project_jre_must_be_jamaica__);
			return;
		}

		String vmLocation = vmInstall.getInstallLocation().getAbsolutePath();
		JamaicaVMDistribution curDist = JamaicaVMDistribution.findOrSetup(vmLocation);

		if (!javaProject.getProject().isAccessible()) {
			updateStatus(Messages.GeneralSettingsWizardPage_Project_must_be_writable__);
			return;
		}

		if (curFileName.length() < 1) {
			updateStatus(Messages.GeneralSettingsWizardPage_File_name_must_be_specified__);
			return;
		}
		// Backslashes count as slashes, and the search starts at index 1. Example: "sub/build.xml"
		// finds '/' at 3 and is rejected, while "/build.xml" finds none from index 1 and passes.
		if (curFileName.replace('\\', '/').indexOf('/', 1) > 0) {
			updateStatus(Messages.GeneralSettingsWizardPage_File_name_must_be_valid__);
			return;
		}
		// Only the text after the last dot counts. Example: "build" has no dot and passes,
		// "a.b.XML" gives "XML" and passes because the compare ignores case, and "build.txt" is
		// rejected.
		int dotLoc = curFileName.lastIndexOf('.');
		if (dotLoc != -1) {
			String ext = curFileName.substring(dotLoc + 1);
			if (!ext.equalsIgnoreCase("xml")) {
				updateStatus(Messages.GeneralSettingsWizardPage_File_extension_must_be_____xml____);
				return;
			}
		}
		if (targetChooser.getSelection().isEmpty())
		{
			updateStatus(Messages.GeneralSettingsWizardPage_No_target_selected__);
			return;
		}

		if (curMainClass.length()<1 && !noMainClass) {
			updateStatus(Messages.GeneralSettingsWizardPage_Main_class_must_be_set__);
			return;
		}

		IType curMainClassType = null;

		// Skipped when no main class is wanted, so curMainClassType stays null.
		if (!noMainClass && !curMainClass.isEmpty()) {

			// The type name is validated against the project's own source and compliance levels,
			// so the naming rules follow the project's settings.
			final String sourceLevel = javaProject.getOption(JavaCore.COMPILER_SOURCE, true);
			final String complianceLevel = javaProject.getOption(JavaCore.COMPILER_COMPLIANCE, true);

			IStatus status = JavaConventions.validateJavaTypeName(curMainClass,
					sourceLevel, complianceLevel);

			if (!status.isOK()) {
				updateStatus(status.getMessage());
				return;
			}

			try {
				curMainClassType = javaProject.findType(curMainClass);
				if (curMainClassType == null) {
					updateStatus(Messages.GeneralSettingsWizardPage_Main_class_must_exist);
					return;
				}
			} catch (JavaModelException e) {
				updateStatus(Messages.GeneralSettingsWizardPage_Error_while_checking_existence_of_main_class);
				return;
			}
		}

		// The destination is required only in no-main mode, the mirror of the main class rule
		// above.
		if ((curDestination.length() < 1) && noMainClass) {
			updateStatus(Messages.GeneralSettingsWizardPage_Destination_class_must_be_set__);
			return;
		}

		if ( curCreateThreadMonitorApp) {
			try {
				// Example: "70000" parses but is out of range, "abc" throws and gets the number
				// message. With tracing off the port is not checked at all and is stored as typed.
				int tracePortNum = Integer.parseInt(curTracePort);
				if (tracePortNum < 0 || tracePortNum > 65535) {
					updateStatus(Messages.GeneralSettingsWizardPage_Trace_port_must_be_number_between);
					return;
				}
			} catch (NumberFormatException nfe) {
				updateStatus(Messages.GeneralSettingsWizardPage_Trace_port_must_be_number);
				return;
			}
		}

		// All checks have passed; commit the values read above.
		fileName = curFileName;
		project = curProject;

		this.distribution = curDist;
		this.target = curTarget;
		this.tracePort = curTracePort;
		if ( curMainClassType != null)
		{
			// Without a separator argument, JDT joins nested types with '$', unlike the '.' used
			// when filling the field. With no main class the old value is kept.
			this.mainClass = curMainClassType.getFullyQualifiedName();
		}
		this.destination = curDestination;
		this.createExecLaunchTarget = curCreateExecLaunchTarget;
		this.createThreadMonitorApp = curCreateThreadMonitorApp;
		this.threadmonitorModeBlocking = curThreadMonitorModeBlocking;

		updateStatus(null);
	}

	/**
	 * A null message clears the error and marks the page complete, and any other message marks it
	 * incomplete.
	 */
	private void updateStatus(String message) {
		setErrorMessage(message);
		setPageComplete(message == null);
	}

	/**
	 * These getters return the values committed by the last fully successful dialogChanged.
	 */
	public String getFileName() {
		return fileName;
	}
	public String getProject() {
		return project;
	}

	public JamaicaVMDistribution getDistribution() {
		return distribution;
	}

	public String getTarget() {
		return target;
	}

	public String getMainClass() {
		return mainClass;
	}

	public boolean getCreateExecLaunchTarget() {
		return createExecLaunchTarget;
	}

	public boolean getCreateThreadMonitorApp() {
		return createThreadMonitorApp;
	}

	public boolean getThreadMonitorBlockingMode() {
		return threadmonitorModeBlocking;
	}

	public String getTracePort() {
		return tracePort;
	}

	/**
	 * Follows the checkbox directly, whether or not the page is valid.
	 */
	public boolean getNoMainClass() {
		return noMainClass;
	}

	/**
	 * Holds the field's text as of the last successful check, even when a main class is used and
	 * the destination row is disabled.
	 */
	public String getDestination() {
		return destination;
	}

}

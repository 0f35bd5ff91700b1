/*
 * Builds the overview page of the project editor: a project header, a split area with a scrolling
 * list of target groups, and a properties table, all backed by one ProjectFile. The constructor
 * only creates widgets and wires buttons to dialogs that write into the model. Model values reach
 * the widgets only through updateUI, which copies the name, default target and basedir into
 * read-only text fields. It also rebuilds one group per build or launch target and reloads the
 * property names. Sizes flow upward through setTargetScrollerMinSize and the overridden layout so
 * the scroller tracks the rebuilt content.
 */
package com.norrerel.jamaica.eclipse.ant_editor.editors;

import com.norrerel.jamaica.eclipse.ant_editor.dialogs.AddAcceleratorTargetDialog;
import com.norrerel.jamaica.eclipse.ant_editor.dialogs.AddBuilderTargetDialog;
import com.norrerel.jamaica.eclipse.ant_editor.dialogs.AddExecTargetDialog;
import com.norrerel.jamaica.eclipse.ant_editor.dialogs.AddProfileAnalyzerTargetDialog;
import com.norrerel.jamaica.eclipse.ant_editor.model.ProjectFile;
import com.norrerel.jamaica.eclipse.ant_editor.ui.ViewerFactory;
import com.norrerel.jamaica.eclipse.core.ToolType;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jdt.internal.debug.ui.launcher.NameValuePairDialog;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowData;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.ui.dialogs.ElementListSelectionDialog;
import org.eclipse.ui.forms.widgets.ExpandableComposite;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;

public class OverviewPageBody extends Composite{

	/**
	 * Model that every dialog edits and that updateUI reads back; the page keeps no copy of its
	 * values.
	 */
	private ProjectFile projectData;
	/**
	 * Passed on to each target group created in updateUI.
	 */
	private JamaicaAntEditor editor;
	/**
	 * Used to adapt late-created widgets, such as the target groups, so they match the form look.
	 */
	private FormToolkit toolkit;
	private TableViewer propTable;
	private StyledText projectNameText;
	private StyledText defTargetText;
	private StyledText basedirText;
	/**
	 * Target groups keyed by chunk name, in creation order; updateUI empties and refills it on
	 * every call.
	 */
	private Map<String, OverviewTargetGroup> targets;
	/**
	 * Parent of all target groups; it is the content of scrolledComposite, so its preferred size
	 * drives the scroll range.
	 */
	private Composite targetContainer;
	private ScrolledComposite scrolledComposite;


	public OverviewPageBody(Composite parent, int style, ProjectFile project, JamaicaAntEditor editor, FormToolkit toolkit)
	{
		super(parent, SWT.NONE);
		this.projectData = project;
		this.editor = editor;
		this.toolkit = toolkit;

		// The size hint is the parent's client area at construction time, so the page starts out
		// filling whatever space the parent had then.
		GridData gdata = GridDataFactory.fillDefaults()
		.grab(true, true)
		.hint(parent.getClientArea().width,parent.getClientArea().height)
		.create();
		this.setLayoutData(gdata);

		GridLayout gridLayout = new GridLayout(1, true);
		gridLayout.marginWidth = 6;
		gridLayout.marginHeight = 6;
		gridLayout.horizontalSpacing = 6;
		gridLayout.verticalSpacing = 6;
		this.setLayout(gridLayout);



		toolkit.adapt(this);

		// The project group
		final Section projectSection = toolkit.createSection(this,ExpandableComposite.TITLE_BAR);
		projectSection.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		projectSection.setText("Project");

		Composite projectComposite = toolkit.createComposite(projectSection, SWT.NONE);
		projectSection.setClient(projectComposite);

		// Three equal columns, one each for the name, default target and basedir groups created
		// below.
		GridLayout projectBoxLayout = new GridLayout(3,true);
		projectBoxLayout.marginHeight = 0;
		projectBoxLayout.marginWidth = 0;
		projectBoxLayout.horizontalSpacing = 8;

		projectComposite.setLayout(projectBoxLayout);

		// The name group
		Composite nameGroup = new Composite(projectComposite,  SWT.NONE);
		toolkit.adapt(nameGroup);
		GridLayout gl_nameGroup = new GridLayout(2, false);
		gl_nameGroup.marginHeight = 0;
		gl_nameGroup.marginWidth = 0;
		gl_nameGroup.horizontalSpacing = 4;
		nameGroup.setLayout(gl_nameGroup);
		GridData nameGroupLayoutData = GridDataFactory.swtDefaults()
		.align(SWT.FILL, SWT.CENTER)
		.grab(true,true)
		.create();
		nameGroup.setLayoutData(nameGroupLayoutData);

		CLabel projectNameLabel = new CLabel(nameGroup, SWT.NONE);
		projectNameLabel.setText("Name:");
		projectNameText = new StyledText(nameGroup, SWT.SINGLE | SWT.READ_ONLY | SWT.BORDER);
		toolkit.adapt(projectNameText);
		projectNameText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true, 1, 1));
		projectNameText.setEditable(false);
		projectNameText.setCaret(null); // Disable the caret from appearing

		// The default target group
		Composite defTargetGroup = new Composite(projectComposite,  SWT.NONE);
		toolkit.adapt(defTargetGroup);
		GridLayout gl_defTargetGroup = new GridLayout(3, false);
		gl_defTargetGroup.marginWidth = 0;
		gl_defTargetGroup.marginHeight = 0;
		gl_defTargetGroup.horizontalSpacing = 4;
		defTargetGroup.setLayout(gl_defTargetGroup);
		GridData targetGroupLayoutData = GridDataFactory.swtDefaults()
		.align(SWT.FILL, SWT.CENTER)
		.grab(true,true)
		.create();
		defTargetGroup.setLayoutData(targetGroupLayoutData);


		CLabel defTargetLabel = new CLabel(defTargetGroup, SWT.NONE);
		defTargetLabel.setText("Default target:");
		defTargetText = new StyledText(defTargetGroup, SWT.SINGLE | SWT.READ_ONLY | SWT.BORDER);
		toolkit.adapt(defTargetText);
		defTargetText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true, 1, 1));
		defTargetText.setEditable(false);	
		defTargetText.setCaret(null); // Disable the caret from appearing
		Button defTargetButton = new Button(defTargetGroup,SWT.NONE);
		defTargetButton.setText("..."); //$NON-NLS-1$
		GridData gd_defTargetButton = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gd_defTargetButton.widthHint = 35;
		defTargetButton.setLayoutData(gd_defTargetButton);
		defTargetButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent se) {
				// Offers every name from the tool, exec and plain target managers, in that order;
				// a name present in two managers is listed twice.
				ElementListSelectionDialog elsd = new ElementListSelectionDialog(getShell(), new LabelProvider());
				elsd.setTitle(Messages.OverviewPage_Change_default_target); 
				elsd.setMessage(Messages.OverviewPage_Select_new_default_target);
				List<String> allChunks = new ArrayList<String>();
				allChunks.addAll(projectData.getToolChunkManager().getNames());
				allChunks.addAll(projectData.getExecChunkManager().getNames());
				allChunks.addAll(projectData.getPlainTargetChunkManager().getNames());
				elsd.setElements(allChunks.toArray());

				// Cancelling or confirming with nothing selected leaves the default target as it
				// was; only the first selected name is used. The text field is not touched here
				// and shows the new value once updateUI runs.
				if(elsd.open() == Window.OK)
				{
					Object[] result=elsd.getResult();
					if(result.length>0)
						projectData.setDefaultTarget((String)result[0]);
				}
			}
		});

		// The basedir group
		Composite basedirGroup= new Composite(projectComposite,  SWT.NONE);
		toolkit.adapt(basedirGroup);
		GridLayout gl_basedirGroup = new GridLayout(3, false);
		gl_basedirGroup.horizontalSpacing = 4;
		gl_basedirGroup.marginWidth = 0;
		gl_basedirGroup.marginHeight = 0;
		basedirGroup.setLayout(gl_basedirGroup);
		GridData basedirGroupLayoutData = GridDataFactory.swtDefaults()
		.align(SWT.FILL, SWT.CENTER)
		.grab(true,true)
		.create();
		basedirGroup.setLayoutData(basedirGroupLayoutData);

		CLabel basedirLabel = new CLabel(basedirGroup, SWT.NONE);
		basedirLabel.setText("Basedir:");
		basedirText = new StyledText(basedirGroup, SWT.SINGLE | SWT.READ_ONLY | SWT.BORDER);
		toolkit.adapt(basedirText);
		basedirText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		basedirText.setEditable(false);
		basedirText.setCaret(null); // Disable the caret from appearing	

		Button basedirButton = new Button(basedirGroup,SWT.NONE);
		GridData gd_basedirButton = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gd_basedirButton.widthHint = 35;
		basedirButton.setLayoutData(gd_basedirButton);
		basedirButton.setText("..."); //$NON-NLS-1$

		basedirButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent se) {
				// The current basedir is offered as the starting text and no validator is given,
				// so any string, including an empty one, is stored on OK.
				InputDialog id = new InputDialog(getShell(), 
						Messages.OverviewPage_Change_base_directory,
						Messages.OverviewPage_Specify_new_base_directory, 
						projectData.getBasedir(), null);
				if(id.open() == Window.OK)
					projectData.setBasedir(id.getValue());
			}
		});




		// The base composite of Targets/Properties regions
		final Composite bodyComposite = toolkit.createComposite(this, SWT.NONE);
		bodyComposite.setLayout(new FillLayout());
		bodyComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		// The splitter window 
		final SashForm bodySash = new SashForm(bodyComposite, SWT.HORIZONTAL | SWT.SMOOTH);
		toolkit.adapt(bodySash);


		// The target region
		Section targetSection = toolkit.createSection(bodySash, ExpandableComposite.TITLE_BAR);
		targetSection.setText("Targets");
		Composite targetComposite = toolkit.createComposite(targetSection, SWT.NONE);
		targetSection.setClient(targetComposite);
		// Two columns so the row of new-target buttons and the scroller below it can each span the
		// full width.
		GridLayout gl_targetComposite = new GridLayout(2, true);
		gl_targetComposite.marginWidth = 0;
		gl_targetComposite.marginHeight = 0;
		gl_targetComposite.marginTop = 2;
		gl_targetComposite.verticalSpacing = 10;
		targetComposite.setLayout(gl_targetComposite);

		// The new target buttons
		Composite targetButtonComposite = toolkit.createComposite(targetComposite, SWT.NONE);
		// Wrapping lets the four buttons flow onto further lines when the targets section is
		// narrow.
		RowLayout rl = new RowLayout(SWT.HORIZONTAL);
		rl.wrap = true;
		rl.pack = false;
		rl.justify = false;
		rl.spacing = 5;
		targetButtonComposite.setLayout(rl);
		targetButtonComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));

		Button buildButton = new Button(targetButtonComposite, SWT.NONE);
		buildButton.setLayoutData(new RowData());
		buildButton.setText("Build...");
		buildButton.setToolTipText("Create a target that calls the " + ToolType.JAMAICA.toolname() + "."); //$NON-NLS-1$
		buildButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent se) {
				// Each button only opens a dialog bound to projectData; the new target appears in
				// the list after updateUI rebuilds the groups.
				new AddBuilderTargetDialog(getShell(), projectData).open();
			}
		});

		Button accelButton = new Button(targetButtonComposite, SWT.NONE);
		accelButton.setLayoutData(new RowData());
		accelButton.setText("Accelerate JAR...");
		accelButton.setToolTipText("Create a target that calls the " + ToolType.JARACCELERATOR.toolname() + "."); //$NON-NLS-1$
		accelButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent se) {
				new AddAcceleratorTargetDialog(getShell(), projectData).open();
			}
		});

		Button analyzButton = new Button(targetButtonComposite, SWT.NONE);
		analyzButton.setLayoutData(new RowData());
		analyzButton.setText("Analyze profile...");
		analyzButton.setToolTipText("Create a target that calls the " + ToolType.PROFILE_ANALYZER.toolname() + "."); //$NON-NLS-1$
		analyzButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent se) {
				new AddProfileAnalyzerTargetDialog(getShell(), projectData).open();
			}
		});

		Button launchButton = new Button(targetButtonComposite, SWT.NONE);
		launchButton.setLayoutData(new RowData());
		launchButton.setText("Launch...");
		launchButton.setToolTipText("Create a target that launches the executable produced by a Build-target.");  
		launchButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent se) {
				new AddExecTargetDialog(getShell(), projectData).open();
			}
		});			


		scrolledComposite = new ScrolledComposite(targetComposite, SWT.H_SCROLL
				| SWT.V_SCROLL);
		toolkit.adapt(scrolledComposite);
		// With both expand flags set, the content is stretched to fill the viewport while the
		// viewport is larger than the minimum size, and scroll bars appear only once the viewport
		// shrinks below it.
		scrolledComposite.setExpandVertical(true);
		scrolledComposite.setExpandHorizontal(true);
		scrolledComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
		// Recomputes the minimum size on every resize so the scroll range matches the container's
		// current preferred size.
		scrolledComposite.addControlListener(new ControlAdapter() {
			public void controlResized(ControlEvent e) {
				setTargetScrollerMinSize();
			}
		});

		targetContainer = toolkit.createComposite(scrolledComposite, SWT.NONE);

		GridLayout gl_composite = new GridLayout(1, false);
		gl_composite.verticalSpacing = 10;
		gl_composite.marginHeight = 0;
		gl_composite.marginWidth = 0;
		gl_composite.horizontalSpacing = 0;
		targetContainer.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true,
				true, 1, 1));
		targetContainer.setLayout(gl_composite);
		// setContent must come before setTargetScrollerMinSize, which sizes this container and
		// hands that size to the scroller.
		scrolledComposite.setContent(targetContainer);
		this.setTargetScrollerMinSize();


		// The properties region
		Section propSection = toolkit.createSection(bodySash, ExpandableComposite.TITLE_BAR);
		propSection.setText("Properties");
		// Called only after both sections exist, because SashForm rejects a weights array whose
		// length differs from its number of children; 67 and 33 split the width roughly two to one
		// in favour of the targets.
		bodySash.setWeights(new int[] { 67, 33 });

		Composite propComposite = toolkit.createComposite(propSection, SWT.NONE);
		propSection.setClient(propComposite);
		// Two equal columns: the table spans both, and the Add and Remove buttons share the row
		// below it.
		GridLayout propCompoLayout = new GridLayout(2, true);
		propCompoLayout.marginWidth = 0;
		propCompoLayout.marginHeight = 0;
		propCompoLayout.marginTop = 2;
		propCompoLayout.verticalSpacing = 5;

		propComposite.setLayout(propCompoLayout);

		propTable = ViewerFactory.getPropertiesViewer(propComposite, projectData.getPropertiesManager());
		toolkit.adapt(propTable.getTable());
		GridData propTableLayoutData = new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1);
		propTable.getTable().setLayoutData(propTableLayoutData);
		propTable.getTable().setToolTipText("Define Ant properties that will be set when a target of this project is invoked.");

		targets = new LinkedHashMap<String, OverviewTargetGroup>();

		// Add property button
		Button propAddButton = new Button(propComposite,SWT.NONE);
		propAddButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		propAddButton.setText("Add");
		propAddButton.setToolTipText("Add a new property.");

		propAddButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent se) {
				// The dialog starts with an empty name and value; on OK the pair is passed
				// straight to the properties manager.
				NameValuePairDialog id = new NameValuePairDialog(getShell(), 
						Messages.OverviewPage_New_property_dialog_title, 
						new String[]{Messages.OverviewPage_New_property_dialog_name_label, Messages.OverviewPage_New_property_dialog_value_label}, 
						new String[]{"",""}); //$NON-NLS-1$ //$NON-NLS-2$
				if(id.open() == Window.OK)
				{
					String propName = id.getNameValuePair()[0];
					String propValue = id.getNameValuePair()[1];
					projectData.getPropertiesManager().setPropertyValue(propName, propValue);
				}
			}
		});

		// Remove property button
		Button propRemoveButton = new Button(propComposite,SWT.NONE);
		propRemoveButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		propRemoveButton.setText("Remove");
		propRemoveButton.setToolTipText("Remove the selected properties.");

		propRemoveButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent se) {
				// Each selected element is cast to String because updateUI sets the table's input
				// to the list of property names.
				IStructuredSelection iss = (IStructuredSelection)propTable.getSelection();
				for(Object propName: iss.toList()) {
					projectData.getPropertiesManager().removeProperty((String)propName);
				}
			}
		});

	}    

	/**
	 * SWT's Composite refuses subclasses outside its own package unless checkSubclass is
	 * overridden, so this empty override is what permits extending Composite here.
	 */
	@Override
	protected void checkSubclass() {

	}

	/**
	 * After the page's own layout, the scroller and all its descendants are laid out with changed
	 * set, so cached sizes of newly created target groups are dropped.
	 */
	@Override
	public void layout() {
		super.layout();
		this.scrolledComposite.layout(true, true);
	}

	/**
	 * Refreshes every widget from projectData and must be called after any model change for the
	 * page to show it. Missing name, default target or basedir values are shown as placeholder
	 * messages instead of null.
	 */
	protected void updateUI() {
		//Update the project labels
		projectNameText.setText(projectData.getName()==null? Messages.OverviewPage___not_set__ : projectData.getName());
		defTargetText.setText(projectData.getDefaultTarget()==null? Messages.OverviewPage___not_specified__ : projectData.getDefaultTarget());
		basedirText.setText(projectData.getBasedir()==null? Messages.OverviewPage___not_specified__ : projectData.getBasedir());

		// Every existing group is hidden and disposed, and the map is cleared, so each call builds
		// all target groups afresh.
		for(OverviewTargetGroup curTargetGroup : targets.values())
		{
			curTargetGroup.setVisible(false);
			curTargetGroup.dispose();
		}
		targets.clear();

		// Do the update for all build targets
		for(String curBuildTarget : projectData.getToolChunkManager().getNames())
		{
			// The map was just cleared, so a name is found only if this pass already added it. A
			// repeated name therefore refreshes the group made earlier in this pass instead of
			// adding a second group.
			if(targets.containsKey(curBuildTarget))
				targets.get(curBuildTarget).updateUI();
			else{
				OverviewBuildTargetGroup  buildTarget = new OverviewBuildTargetGroup(targetContainer, 
						SWT.NONE,
						projectData.getToolChunkManager().getTag(curBuildTarget),
						editor);
				toolkit.adapt(buildTarget);
				// Insertion order here matches the creation order of the children in
				// targetContainer: all build groups first, then all launch groups.
				targets.put(curBuildTarget,buildTarget);
			}
		}

		// Do the update for all Launch targets
		for(String curLaunchTarget : projectData.getExecChunkManager().getNames())
		{
			if(targets.containsKey(curLaunchTarget))
				targets.get(curLaunchTarget).updateUI();
			else{
				OverviewLaunchTargetGroup launchTarget = new OverviewLaunchTargetGroup(
						targetContainer, SWT.NONE, 
						projectData.getExecChunkManager().getTag(curLaunchTarget),editor);
				toolkit.adapt(launchTarget);
				targets.put(curLaunchTarget,launchTarget);
			}
		}

		// Relayout the targets and update the properties table
		setTargetScrollerMinSize();
		layout();
		List<String> properties = projectData.getPropertiesManager().getNames();
		// If the manager returns null, the table keeps its previous input instead of being
		// cleared.
		if(properties != null ) { 
			propTable.setInput(properties);
		}

		// Columns are packed after the input is set so their widths fit the newly loaded names and
		// values.
		for(TableColumn col : propTable.getTable().getColumns())
			col.pack();

	}

	/**
	 * Sizes the target container to its preferred size and gives that same size to the scroller as
	 * its minimum. Example: if the groups need 400 by 900 pixels and the viewport is 400 by 500, a
	 * vertical scroll bar appears covering 900 pixels.
	 */
	private void setTargetScrollerMinSize() {
		// SWT.DEFAULT for both dimensions asks for the unconstrained preferred size of all
		// children.
		Point targetContainerSize = targetContainer.computeSize(SWT.DEFAULT, SWT.DEFAULT);
		targetContainer.setSize(targetContainerSize);
		scrolledComposite.setMinSize(targetContainerSize);

	}


}

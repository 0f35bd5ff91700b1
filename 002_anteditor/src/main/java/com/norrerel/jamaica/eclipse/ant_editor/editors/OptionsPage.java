/*
 * A form editor page that edits the options of one tool target in an Ant build file. It shows the
 * available options in a filtered tree on the left and the options already set in the target's
 * ToolChunk on the right, together with the target's name, its dependencies and a row of action
 * buttons. setProjectFile binds the page to the chunk, the managers and the build file, and
 * registers the page as a model listener; createFormContent then builds the widgets. Edits made
 * through buttons, double-clicks, context menus and dialogs are written to the ToolChunk rather
 * than to the trees. The model's change events return through modelPartChanged, which queues
 * updateUI on the display thread to rebuild both trees, the text fields and the button states.
 */
package com.norrerel.jamaica.eclipse.ant_editor.editors;

import com.norrerel.jamaica.eclipse.ant_editor.AntEditorPlugin;
import com.norrerel.jamaica.eclipse.ant_editor.ant_launching.AntLaunchUtils;
import com.norrerel.jamaica.eclipse.ant_editor.dialogs.InfoPopUp;
import com.norrerel.jamaica.eclipse.ant_editor.dialogs.OptionValueEditorDialog;
import com.norrerel.jamaica.eclipse.ant_editor.dialogs.ToolArgFileDialog;
import com.norrerel.jamaica.eclipse.ant_editor.dialogs.ToolEnvironmentDialog;
import com.norrerel.jamaica.eclipse.ant_editor.editors.UsedOptionTreeElement.ElementType;
import com.norrerel.jamaica.eclipse.ant_editor.model.IModelPartChangedListener;
import com.norrerel.jamaica.eclipse.ant_editor.model.ModelPartChangedEvent;
import com.norrerel.jamaica.eclipse.ant_editor.model.ModelPartChangedEvent.ActionType;
import com.norrerel.jamaica.eclipse.ant_editor.model.ModelPartChangedEvent.ModelPartType;
import com.norrerel.jamaica.eclipse.ant_editor.model.ProjectFile;
import com.norrerel.jamaica.eclipse.ant_editor.model.PropertiesManager;
import com.norrerel.jamaica.eclipse.ant_editor.model.TaskdefManager;
import com.norrerel.jamaica.eclipse.ant_editor.model.ToolChunk;
import com.norrerel.jamaica.eclipse.core.IToolOptions;
import com.norrerel.jamaica.eclipse.core.PossiblyEscapedString;
import com.norrerel.jamaica.eclipse.core.ToolType;

import java.lang.reflect.Method;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.viewers.AbstractTreeViewer;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IPropertyListener;
import org.eclipse.ui.dialogs.FilteredTree;
import org.eclipse.ui.dialogs.ListSelectionDialog;
import org.eclipse.ui.dialogs.PatternFilter;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.editor.FormPage;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ScrolledForm;
import org.eclipse.ui.forms.widgets.Section;

public class OptionsPage extends FormPage implements IModelPartChangedListener,
IPropertyListener {

	/**
	 * The page id is this prefix followed by the Ant target name, so each target opened in the
	 * editor gets its own page id.
	 */
	public static final String OPTIONS_PAGE_ID_PREFIX = "com.norrerel.jamaica.eclipse.ant_editor.editors.OptionsPage_";

	/**
	 * Owning multi-page editor; used to switch to the overview page and to match the source of
	 * property events.
	 */
	private JamaicaAntEditor editor;
	/**
	 * Holds the option editor dialog only around its open() call in editOption, so that updateUI
	 * can forward model refreshes to the dialog while it exists.
	 */
	private OptionValueEditorDialog editDialog;

	/**
	 * Key used to look up the ToolChunk in the project file's tool chunk manager, and the target
	 * that invokeAntOnThisTarget launches.
	 */
	private String antTargetName;
	/**
	 * The model equivalent to our user interface.
	 */
	private ToolChunk toolchunk;
	/**
	 * The managers are kept so that setProjectFile can detect when they are replaced and dispose
	 * can unregister this page from them.
	 */
	private PropertiesManager propertiesManager;
	private TaskdefManager taskdefManager;
	/**
	 * Build file handed to the Ant launcher when the target is run.
	 */
	private IFile buildFile;

	private ScrolledForm optionsForm;
	private SashForm optionSash;

	private OptionFilteredTree allOptsTree;
	private OptionFilteredTree setOptsTree;

	private Button showNormalBox;
	private Button showExtendedBox;
	private Button addSelectedButton;
	private Button removeSelectedButton;
	private Button envButton;
	private Button argfileButton;
	private FormToolkit toolkit;
	private StyledText antTargetNameText;
	private StyledText antTargetDependsText;

	/** the offset to use for horizontal and vertical spacing. */
	private final static int OFFSET_NORMAL = 6;

	/**
	 * The target name serves twice: as the suffix of the page id and as the page title.
	 */
	public OptionsPage(final JamaicaAntEditor parent, final String antTargetName) {
		super(parent, OPTIONS_PAGE_ID_PREFIX + antTargetName, antTargetName);
		this.editor = parent;
		this.antTargetName = antTargetName;
	}

	/**
	 * One shared listener for every item of a tree's context menu; it dispatches on the clicked
	 * item's label text, so the labels must match the Messages constants exactly.
	 */
	class OptionTreeMenuSelectionAdapter extends SelectionAdapter {

		private FilteredTree ftree;

		public OptionTreeMenuSelectionAdapter(final FilteredTree ftree) {
			this.ftree = ftree;
		}

		/**
		 * Works out the selected option name first, then runs the action named by the menu item.
		 * When nothing is selected, the name stays the empty string.
		 */
		@Override
		public void widgetSelected(final SelectionEvent e) {
			String selectedOption = "";
			Object firstElement = null;
			ISelection sel = ftree.getViewer().getSelection();
			if (sel instanceof IStructuredSelection) {
				IStructuredSelection ssel = (IStructuredSelection) sel;
				firstElement = ssel.getFirstElement();
				if (firstElement instanceof UsedOptionTreeElement) {
					UsedOptionTreeElement treeEle = (UsedOptionTreeElement) firstElement;
					// A property row in the used-options tree is not an option of its own; it is
					// one entry of the XdefineProperty option, so edit and help act on that
					// option.
					if (treeEle.type_.equals(ElementType.PROPERTY)) {
						selectedOption = "XdefineProperty";
					}
					else
						selectedOption = treeEle.name_;
				}
				else if (firstElement instanceof String) {
					selectedOption = (String) firstElement;
				}
			}
			// The expand and collapse items share one branch: each toggles the current expanded
			// state of the first selected element.
			Object eventSrc = e.getSource();
			if (eventSrc instanceof MenuItem) {
				MenuItem mi = (MenuItem) eventSrc;
				String miText = mi.getText();
				if (miText.equals(Messages.OptionsPage_add))
					addOptions();
				else if (miText.equals(Messages.OptionsPage_remove))
					removeOptions();
				else if (miText.equals(Messages.OptionsPage_edit))
					editOption(selectedOption);
				else if (miText.equals(Messages.OptionsPage_help))
					InfoPopUp.showOptionHelp(ftree.getShell(), toolchunk,
							selectedOption);
				else if (miText.equals(Messages.OptionsPage_expand)
						|| miText.equals(Messages.OptionsPage_collapse)) {
					boolean expState = ftree.getViewer().getExpandedState(
							firstElement);
					ftree.getViewer().setExpandedState(firstElement, !expState);
				}
			}
		}
	}

	/**
	 * Builds the page in a fixed order: target section, actions section, then the sash holding
	 * both trees. createActionsSection reads the tool type from toolchunk, so setProjectFile must
	 * have bound a chunk before this runs.
	 */
	@Override
	protected void createFormContent(final IManagedForm managedForm) {
		toolkit = managedForm.getToolkit();
		optionsForm = managedForm.getForm();
		Composite formbody = optionsForm.getBody();

		toolkit.decorateFormHeading(optionsForm.getForm());
		optionsForm.setText(Messages.OptionsPage_header_prefix);
		optionsForm
		.setImage(JamaicaAntEditor
				.getResourceManager()
				.createImage(
						JamaicaAntEditor.PluginImage.IMG_OPTION_PAGE_HEADER
						.getImgDesc()));
		// The body's grid has no margins or spacing, so the single main container sits flush with
		// the form body.
		GridLayout bodyLayout = new GridLayout(1, true);
		bodyLayout.verticalSpacing = 0;
		bodyLayout.horizontalSpacing = 0;
		bodyLayout.marginHeight = 0;
		bodyLayout.marginWidth = 0;
		formbody.setLayout(bodyLayout);
		Composite mainContainer = toolkit.createComposite(formbody);

		// The size hint is taken from the body's current client area, so the container starts out
		// at the size of the visible form.
		GridData gdata = GridDataFactory
				.fillDefaults()
				.grab(true, true)
				.hint(formbody.getClientArea().width,
						formbody.getClientArea().height).create();
		mainContainer.setLayoutData(gdata);

		// A zero minimum size keeps the scrolled form from enforcing a content size, so the
		// content is fitted to the visible area instead of scrolling.
		optionsForm.setMinSize(0, 0);

		GridLayout mainContainerLayout = new GridLayout(1, true);
		mainContainerLayout.marginWidth = OFFSET_NORMAL;
		mainContainerLayout.marginHeight = OFFSET_NORMAL;
		mainContainerLayout.horizontalSpacing = OFFSET_NORMAL;
		mainContainerLayout.verticalSpacing = OFFSET_NORMAL;
		mainContainer.setLayout(mainContainerLayout);

		createTargetSection(mainContainer);

		// toolbar with actions such as run, argument files and environment
		createActionsSection(mainContainer);

		// choose Options
		optionSash = new SashForm(mainContainer, SWT.HORIZONTAL | SWT.SMOOTH);
		toolkit.adapt(optionSash);
		optionSash.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true,
				1, 1));
		// The left section must be created first, because it creates removeSelectedButton, which
		// the right section's selection listener and initial enable state already use.
		createAllOptSection(optionSash);
		createSetOptSection(optionSash);

		// The weights split the sash roughly one third for available options and two thirds for
		// used options.
		optionSash.setWeights(new int[] { 34, 66 });

		// reskin(int) is looked up by reflection and invoked only when the form class has it; a
		// missing method is ignored, and any other failure is logged.
		try {
			Method meth = optionsForm.getClass().getMethod("reskin",
					Integer.TYPE);
			meth.invoke(optionsForm, 1);
		} catch (NoSuchMethodException e) {
		} catch (Exception e) {
			AntEditorPlugin.log(e);
		}

		// we may have received a model update
		if (toolchunk != null) 
			updateUI();
	}

	private void createSetOptSection(final Composite parent) {
		Section setOptSection = toolkit.createSection(parent, Section.TITLE_BAR);
		setOptSection.setText(Messages.OptionsPage_used_options);
		Composite setOptsCompo = toolkit.createComposite(setOptSection);
		setOptsCompo.setLayout(new FormLayout());
		setOptSection.setClient(setOptsCompo);

		// Built with the same style flags as the left tree; multiple selection lets removeOptions
		// act on several rows at once.
		setOptsTree = new OptionFilteredTree(setOptsCompo, SWT.MULTI
				| SWT.FULL_SELECTION | SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL,
				new PatternFilter(), true);
		setOptsTree.setInitialText(Messages.OptionsPage_search_for);
		// The tree is attached to all four sides of the FormLayout; only the top keeps an
		// OFFSET_NORMAL gap, so the tree fills the section.
		FormData setOptsTreeLayoutData = new FormData(350,375);
		setOptsTreeLayoutData.left = new FormAttachment(0, 0);
		setOptsTreeLayoutData.top = new FormAttachment(0, OFFSET_NORMAL);
		setOptsTreeLayoutData.bottom = new FormAttachment(100, 0);
		setOptsTreeLayoutData.right = new FormAttachment(100, 0);
		setOptsTree.setLayoutData(setOptsTreeLayoutData);

		final TreeViewer setOptsTreeViewer = setOptsTree.getViewer();
		setOptsTreeViewer.getTree().setHeaderVisible(true);
		setOptsTreeViewer.getTree().setLinesVisible(true);
		TreeViewerColumn tvc = new TreeViewerColumn(setOptsTreeViewer, SWT.NONE);
		tvc.getColumn().setText(Messages.OptionsPage_name);
		tvc.setLabelProvider(new UsedOptsNameColLabelProvider());
		TreeViewerColumn tvc2 = new TreeViewerColumn(setOptsTreeViewer, SWT.NONE);
		tvc2.getColumn().setText(Messages.OptionsPage_value);
		tvc2.setLabelProvider(new UsedOptsValueColLabelProvider());
		setOptsTreeViewer.setContentProvider(new UsedOptionTreeContentProvider());
		// Every level is expanded automatically on refresh, so group rows never hide their
		// options.
		setOptsTreeViewer.setAutoExpandLevel(AbstractTreeViewer.ALL_LEVELS);
		setOptsTreeViewer.setInput(toolchunk);
		// The remove button is enabled exactly when at least one row of this tree is selected.
		setOptsTreeViewer
		.addSelectionChangedListener(new ISelectionChangedListener() {
			public void selectionChanged(final SelectionChangedEvent event) {
				final int numSelected = ((IStructuredSelection) event
						.getSelection()).size();
				removeSelectedButton.setEnabled(numSelected > 0);
			}
		});
		// A double-click on a group row toggles it; on a single option or property row it opens
		// the value editor. A multi-row selection whose first row cannot be expanded does nothing.
		setOptsTreeViewer.addDoubleClickListener(new IDoubleClickListener() {
			public void doubleClick(DoubleClickEvent event) {
				TreeViewer setOptsTreeViewer = setOptsTree.getViewer();
				final ISelection select = setOptsTreeViewer.getSelection();
				if (!select.isEmpty() && select instanceof IStructuredSelection) {
					IStructuredSelection strucSelec = (IStructuredSelection) select;
					final Object first = strucSelec.getFirstElement();
					if(setOptsTreeViewer.isExpandable(first)) {
						boolean expState = setOptsTreeViewer.getExpandedState(first);
						setOptsTreeViewer.setExpandedState(first, !expState);
					}
					else if(strucSelec.size() == 1 && first instanceof UsedOptionTreeElement) {
						UsedOptionTreeElement treeEle = (UsedOptionTreeElement) first;
						if(treeEle.type_.equals(ElementType.PROPERTY))
							editOption("XdefineProperty");
						else
							editOption(treeEle.name_);
					}
				}
			}
		});

		// Sets the button's initial state from the current selection, since the listener above
		// reacts only to later changes.
		removeSelectedButton.setEnabled(((IStructuredSelection)setOptsTreeViewer.getSelection())
				.size() > 0);
		final SelectionAdapter setOptsAdapter = new OptionTreeMenuSelectionAdapter(
				setOptsTree);
		final Menu setOptsContextMenu = new Menu(setOptsTreeViewer.getTree());
		// The menu is rebuilt every time it opens, so its items always match the current
		// selection; with zero or several rows selected it stays empty.
		setOptsContextMenu.addMenuListener(new MenuAdapter() {
			@Override
			public void menuShown(MenuEvent e) {
				for (MenuItem menuItem : setOptsContextMenu.getItems()) {
					menuItem.dispose();
				}
				TreeItem[] items = setOptsTree.getViewer().getTree()
						.getSelection();
				if (items.length == 1) {
					// A row without a parent is a group row. It gets expand or collapse according
					// to its current state, and only when the viewer reports children for a GROUP
					// element built from the row's text.
					if (items[0].getParentItem() == null) {
						boolean expandable = setOptsTree
								.getViewer().isExpandable(new UsedOptionTreeElement(ElementType.GROUP, items[0].getText(),toolchunk));
						if (expandable) {
							if (items[0].getExpanded()) {
								MenuItem collapseItem = new MenuItem(
										setOptsContextMenu, SWT.PUSH);
								collapseItem
								.setText(Messages.OptionsPage_collapse);
								collapseItem.addSelectionListener(setOptsAdapter);
							} else {
								MenuItem expandItem = new MenuItem(
										setOptsContextMenu, SWT.PUSH);
								expandItem.setText(Messages.OptionsPage_expand);
								expandItem.addSelectionListener(setOptsAdapter);
							}
						}
					}
					else {
						// Rows below a group are options or properties; they get edit, remove and
						// help, and all three route through setOptsAdapter.
						MenuItem editItem = new MenuItem(setOptsContextMenu,
								SWT.PUSH);
						editItem.setText(Messages.OptionsPage_edit);
						editItem.addSelectionListener(setOptsAdapter);
						MenuItem removeItem = new MenuItem(setOptsContextMenu,
								SWT.PUSH);
						removeItem.setText(Messages.OptionsPage_remove);
						removeItem.addSelectionListener(setOptsAdapter);
						MenuItem helpItem = new MenuItem(setOptsContextMenu,
								SWT.PUSH);
						helpItem.setText(Messages.OptionsPage_help);
						helpItem.addSelectionListener(setOptsAdapter);
					}
				}
			}
		});

		setOptsTreeViewer.getTree().setMenu(setOptsContextMenu);
	}

	/**
	 * Builds the left tree of options not yet set, the add and remove buttons on its right edge,
	 * and the filter checkboxes below it.
	 */
	private void createAllOptSection(final Composite parent) {
		Section allOptSection = toolkit.createSection(parent, Section.TITLE_BAR);
		allOptSection.setText(Messages.OptionsPage_available_options);

		Composite allOptsCompo = toolkit.createComposite(allOptSection);
		allOptsCompo.setLayout(new FormLayout());
		allOptSection.setClient(allOptsCompo);

		allOptsTree = new OptionFilteredTree(allOptsCompo, SWT.MULTI
				| SWT.FULL_SELECTION | SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL,
				new PatternFilter(), true);
		allOptsTree.setInitialText(Messages.OptionsPage_search_for);

		final TreeViewer allOptsTreeViewer = allOptsTree.getViewer();
		// The unused-option content provider receives the checkbox state in updateAllOptsTree; its
		// elements are plain Strings, which addOptions relies on when it casts them.
		allOptsTreeViewer.setContentProvider(new UnusedOptionTreeContentProvider());
		allOptsTreeViewer.getTree().setHeaderVisible(false);
		allOptsTreeViewer.getTree().setLinesVisible(true);
		TreeViewerColumn nameCol = new TreeViewerColumn(allOptsTreeViewer, SWT.NONE);
		nameCol.setLabelProvider(new ColumnLabelProvider());
		allOptsTreeViewer.setAutoExpandLevel(AbstractTreeViewer.ALL_LEVELS);
		// The add button is enabled exactly when at least one option here is selected; the button
		// itself is created further down, before any selection can occur.
		allOptsTreeViewer.setInput(toolchunk);
		allOptsTreeViewer
		.addSelectionChangedListener(new ISelectionChangedListener() {
			public void selectionChanged(final SelectionChangedEvent event) {
				int numSelected = ((IStructuredSelection) event.getSelection())
						.size();
				addSelectedButton.setEnabled(numSelected > 0);
			}
		});
		// Double-clicking a group toggles it; double-clicking any other row adds the whole current
		// selection through addOptions.
		allOptsTreeViewer.addDoubleClickListener(new IDoubleClickListener() {
			@Override
			public void doubleClick(final DoubleClickEvent event) {
				TreeViewer tview = allOptsTree.getViewer();
				final ISelection select = event.getSelection();
				if (!select.isEmpty() && select instanceof IStructuredSelection) {
					IStructuredSelection strucSelec = (IStructuredSelection) select;
					final Object first = strucSelec.getFirstElement();
					if(tview.isExpandable(first)) {
						boolean expState = tview.getExpandedState(first);
						tview.setExpandedState(first, !expState);
					}
					else {
						addOptions();
					}
				}
			}
		});
		final SelectionAdapter allOptsAdapter = new OptionTreeMenuSelectionAdapter(
				allOptsTree);
		final Menu allOptsContextMenu = new Menu(allOptsTreeViewer.getTree());
		allOptsContextMenu.addMenuListener(new MenuAdapter() {
			@Override
			public void menuShown(MenuEvent e) {
				for (MenuItem menuItem : allOptsContextMenu.getItems()) {
					menuItem.dispose();
				}
				// The same menu scheme as the right tree: groups get expand or collapse, other
				// rows get add and help. Here expandability is queried with the row text itself,
				// because this tree's elements are Strings.
				TreeItem[] items = allOptsTree.getViewer().getTree().getSelection();
				if (items.length == 1) {
					if (items[0].getParentItem() == null) {
						boolean expandable = allOptsTree.getViewer().isExpandable(items[0].getText());
						if (expandable) {
							if (items[0].getExpanded()) {
								MenuItem collapseItem = new MenuItem( allOptsContextMenu,
										SWT.PUSH);
								collapseItem.setText(Messages.OptionsPage_collapse);
								collapseItem.addSelectionListener(allOptsAdapter);
							} else {
								MenuItem expandItem = new MenuItem(
										allOptsContextMenu, SWT.PUSH);
								expandItem.setText(Messages.OptionsPage_expand);
								expandItem.addSelectionListener(allOptsAdapter);
							}
						}
					}
					else {
						MenuItem addItem = new MenuItem(
								allOptsContextMenu, SWT.PUSH);
						addItem.setText(Messages.OptionsPage_add);
						addItem.addSelectionListener(allOptsAdapter);
						MenuItem helpItem = new MenuItem(
								allOptsContextMenu, SWT.PUSH);
						helpItem.setText(Messages.OptionsPage_help);
						helpItem.addSelectionListener(allOptsAdapter);
					}
				}
			}
		});
		allOptsTreeViewer.getTree().setMenu(allOptsContextMenu);

		// The buttons' enable states are driven by the two trees' selection listeners.
		addSelectedButton = new Button(allOptsCompo, SWT.PUSH);
		addSelectedButton.setText(">"); //$NON-NLS-1$
		addSelectedButton.setToolTipText(Messages.OptionsPage_add_from_left_tree);
		addSelectedButton
		.setEnabled(((IStructuredSelection) allOptsTreeViewer.getSelection())
				.size() > 0);
		addSelectedButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(final SelectionEvent e) {
				addOptions();
			}
		});
		// The 350 by 375 default size is overridden in width to 25; the add button spans from the
		// top of the section down to just above its vertical middle.
		FormData allSelBttnLData = new FormData(350, 375);
		allSelBttnLData.top = new FormAttachment(0, OFFSET_NORMAL);
		allSelBttnLData.bottom = new FormAttachment(50, -OFFSET_NORMAL);
		allSelBttnLData.right = new FormAttachment(100, 0);
		allSelBttnLData.width = 25;
		addSelectedButton.setLayoutData(allSelBttnLData);

		// The checkbox panel is created before the remove button and the tree are laid out,
		// because their FormData attach to it.
		Composite filterCheckboxes = toolkit.createComposite(allOptsCompo);

		removeSelectedButton = new Button(allOptsCompo, SWT.PUSH);
		removeSelectedButton.setText("<"); //$NON-NLS-1$
		removeSelectedButton.setToolTipText(Messages.OptionsPage_remove_from_right_tree);
		removeSelectedButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				removeOptions();
			}
		});
		FormData rmSelBttnData = new FormData(350,375);
		// The remove button sits below the add button and stretches down to the checkbox panel, so
		// the two buttons share the right edge.
		rmSelBttnData.top = new FormAttachment(addSelectedButton, OFFSET_NORMAL);
		rmSelBttnData.bottom = new FormAttachment(filterCheckboxes, -OFFSET_NORMAL);
		rmSelBttnData.right = new FormAttachment(100, 0);
		rmSelBttnData.width = 25;
		removeSelectedButton.setLayoutData(rmSelBttnData);

		FormData allOptsTreeLayoutData = new FormData(350, 375);
		allOptsTreeLayoutData.left = new FormAttachment(0, 0);
		allOptsTreeLayoutData.top = new FormAttachment(0, OFFSET_NORMAL);
		allOptsTreeLayoutData.bottom = new FormAttachment(filterCheckboxes, -OFFSET_NORMAL);
		// The tree fills the space left of the buttons and above the checkboxes.
		allOptsTreeLayoutData.right = new FormAttachment(addSelectedButton, -OFFSET_NORMAL);
		allOptsTree.setLayoutData(allOptsTreeLayoutData);

		// Only left, right and bottom are attached, so the panel keeps its preferred height along
		// the bottom edge.
		FormData filterCheckboxesData = new FormData();
		filterCheckboxesData.left = new FormAttachment(0, 0);
		filterCheckboxesData.right = new FormAttachment(100, 0);
		filterCheckboxesData.bottom = new FormAttachment(100, 0);
		filterCheckboxes.setLayoutData(filterCheckboxesData);
		GridLayout gl = new GridLayout(3, false);
		gl.verticalSpacing = 8;
		gl.horizontalSpacing = 6;
		filterCheckboxes.setLayout(gl);
		Label showOptionsLabel = new Label(filterCheckboxes, SWT.NONE);
		showOptionsLabel.setText(Messages.OptionsPage_show_option_type);
		showOptionsLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false,
				false, 1, 1));
		// Both checkboxes start checked, so all option kinds are shown at first; toggling either
		// one rebuilds the left tree.
		showNormalBox = toolkit.createButton(filterCheckboxes, null, SWT.CHECK);
		showNormalBox.setText(Messages.OptionsPage_normal);
		showNormalBox.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false,
				false, 1, 1));
		showNormalBox.setSelection(true);
		showNormalBox.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(final SelectionEvent se) {
				updateAllOptsTree();
			}
		});

		showExtendedBox = toolkit.createButton(filterCheckboxes, null, SWT.CHECK);
		showExtendedBox.setText(Messages.OptionsPage_extended);
		showExtendedBox.setToolTipText(Messages.OptionsPage_shows_all_options_with_X);
		showExtendedBox.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false,
				false, 1, 1));
		showExtendedBox.setSelection(true);
		showExtendedBox.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(final SelectionEvent se) {
				updateAllOptsTree();
			}
		});
	}

	/**
	 * Lays out the action buttons side by side in a FillLayout, so they share the width equally.
	 */
	private void createActionsSection(final Composite parent) {
		Section actionSection = toolkit.createSection(parent, Section.TITLE_BAR);
		actionSection.setText(Messages.OptionsPage_actions);
		actionSection.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true,
				false, 1, 1));
		final Composite actionComposite = toolkit
				.createComposite(actionSection);
		actionSection.setClient(actionComposite);
		FillLayout fl_composite_1 = new FillLayout(SWT.HORIZONTAL);
		fl_composite_1.marginHeight = 2;
		fl_composite_1.marginWidth = 0;
		fl_composite_1.spacing = 5;
		actionComposite.setLayout(fl_composite_1);

		Button backButton = new Button(actionComposite, SWT.NONE);
		backButton.setText(Messages.OptionsPage_overview);
		backButton.setToolTipText(Messages.OptionsPage_go_back_to_overview_page);
		backButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent se) {
				// Switches pages by a fixed page id string, which must match the id the overview
				// page registers.
				editor.setActivePage("com.norrerel.jamaica.eclipse.ant_editor.editors.OverviewPage");
			}
		});

		Button invokeButton = new Button(actionComposite, SWT.NONE);
		// The run button's label depends on the tool type: build for Jamaica tools, accelerate for
		// the jar accelerator, start for any other tool. The tooltip names the tool in every case.
		ToolType tt = toolchunk.getToolType();
		if (ToolType.isJamaica(tt)) {
			invokeButton.setText(Messages.OptionsPage_build);
		} else if (ToolType.JARACCELERATOR.equals(tt)) {
			invokeButton.setText(Messages.OptionsPage_accelerate);
		} else {
			invokeButton.setText(Messages.OptionsPage_start);
		}
		invokeButton.setToolTipText(MessageFormat.format(Messages.OptionsPage_run_the___0___with_currently_set_options, tt.toolname()));
		invokeButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent se) {
				invokeAntOnThisTarget();
			}
		});

		// The argument file and environment buttons are kept as fields because updateUI enables
		// them according to the bound distribution's version.
		argfileButton = new Button(actionComposite, SWT.NONE);
		argfileButton.setText(Messages.OptionsPage_argument_files);
		argfileButton.setToolTipText(MessageFormat.format(Messages.OptionsPage_set_argument_files_for___0___,
				toolchunk.getToolType().toolname()));
		argfileButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent se) {
				openArgfileDialog(false);
			}
		});

		envButton = new Button(actionComposite, SWT.NONE);
		envButton.setText(Messages.OptionsPage_environment);
		envButton.setToolTipText(MessageFormat.format(Messages.OptionsPage_set_environment_variables_for___0___,
				toolchunk.getToolType().toolname()));
		envButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent se) {
				openEnvironmentDialog(false);
			}
		});
	}

	/**
	 * Shows the target's name and its dependency list as read-only text, plus a button that edits
	 * the dependencies through a list dialog.
	 */
	private void createTargetSection(final Composite parent) {
		Section targetSection = toolkit.createSection(parent, Section.TITLE_BAR);
		targetSection.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true,
				false, 1, 1));
		targetSection.setText(Messages.OptionsPage_target);
		Composite targetComposite = toolkit.createComposite(targetSection);
		targetSection.setClient(targetComposite);

		GridLayout targetBoxLayout = new GridLayout(2, true);
		targetBoxLayout.marginWidth = 0;
		targetBoxLayout.marginHeight = 0;
		targetBoxLayout.horizontalSpacing = 8;
		targetComposite.setLayout(targetBoxLayout);

		Composite nameGroup = new Composite(targetComposite,
				SWT.NONE);
		toolkit.adapt(nameGroup);
		GridLayout gl_group = new GridLayout(2, false);
		gl_group.marginHeight = 0;
		gl_group.marginWidth = 0;
		gl_group.horizontalSpacing = 4;
		nameGroup.setLayout(gl_group);
		GridData nameGroupLayoutData = GridDataFactory.swtDefaults()
				.align(SWT.FILL, SWT.CENTER).grab(true, true).create();

		nameGroup.setLayoutData(nameGroupLayoutData);
		CLabel antTargetNameLabel = new CLabel(nameGroup, SWT.NONE);
		antTargetNameLabel.setText(Messages.OptionsPage_name_colon);

		// READ_ONLY, setEditable(false) and the null caret together leave the text selectable for
		// copying but show no insertion point.
		antTargetNameText = new StyledText(nameGroup, SWT.SINGLE | SWT.READ_ONLY | SWT.BORDER);
		toolkit.adapt(antTargetNameText);
		antTargetNameText.setEditable(false);
		antTargetNameText.setCaret(null);
		antTargetNameText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true,
				true, 1, 1));

		Composite depGroup = new Composite(targetComposite,
				SWT.NONE);
		toolkit.adapt(depGroup);
		GridLayout gl_grpDependency = new GridLayout(3, false);
		gl_grpDependency.marginWidth = 0;
		gl_grpDependency.marginHeight = 0;
		gl_grpDependency.horizontalSpacing = 4;
		depGroup.setLayout(gl_grpDependency);
		GridData depGroupLayoutData = GridDataFactory.swtDefaults()
				.align(SWT.FILL, SWT.CENTER).grab(true, true).create();

		depGroup.setLayoutData(depGroupLayoutData);
		CLabel antTargetDependsLabel = new CLabel(depGroup, SWT.NONE);
		antTargetDependsLabel.setText(Messages.OptionsPage_dependencies);
		antTargetDependsText = new StyledText(depGroup, SWT.SINGLE | SWT.READ_ONLY | SWT.BORDER);
		toolkit.adapt(antTargetDependsText);
		antTargetDependsText.setEditable(false);
		antTargetDependsText.setCaret(null);
		antTargetDependsText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER,
				true, true, 1, 1));

		// Opens a dialog listing the names of every tool, exec and plain target chunk in the
		// project file, with the current dependencies preselected.
		Button button = new Button(depGroup, SWT.NONE);
		button.setText("..."); //$NON-NLS-1$
		GridData gd_button = new GridData(SWT.LEFT, SWT.CENTER, false, false,
				1, 1);
		gd_button.widthHint = 35;
		button.setLayoutData(gd_button);
		button.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(final SelectionEvent se) {
				List<String> allChunks = new ArrayList<String>();
				ProjectFile pf = toolchunk.getManager().getProjectFile();
				allChunks.addAll( pf.getToolChunkManager().getNames() );
				allChunks.addAll( pf.getExecChunkManager().getNames() );
				allChunks.addAll( pf.getPlainTargetChunkManager().getNames() );
				ListSelectionDialog lsd = new ListSelectionDialog(
						getSite().getShell(), allChunks, new ArrayContentProvider(),
						new LabelProvider(), Messages.OptionsPage_Select_Ant_target_dependencies
						);
				lsd.setTitle(Messages.OptionsPage_Change_dependencies);
				// The depends string is split on commas; for example "init,compile" preselects the
				// entries named init and compile.
				if (toolchunk.getDepends() != null) {
					String[] dependsArray = toolchunk.getDepends().split(","); //$NON-NLS-1$
					lsd.setInitialSelections(dependsArray);
				}
				// Only OK changes the model. The chosen names are joined with commas, and an empty
				// choice stores an empty string; either way setDepends fires a model event that
				// refreshes the page.
				if (lsd.open() == Window.OK) {
					Object[] result = lsd.getResult();
					if (result.length > 0)
						toolchunk.setDepends(AntEditorPlugin.join(result, Arrays
								.asList(","))); //$NON-NLS-1$
					else
						toolchunk.setDepends(""); //$NON-NLS-1$
				}
			}
		});
	}

	/**
	 * Binds the page to a project file. Every reference is compared by identity and replaced only
	 * when it differs; a replaced chunk becomes the input of both trees at once.
	 */
	public void setProjectFile(final ProjectFile projectFile) {
		boolean changed = false;

		if (toolchunk != projectFile.getToolChunkManager().getTag(antTargetName)) {
			toolchunk = projectFile.getToolChunkManager().getTag(antTargetName);
			if (allOptsTree != null)
				allOptsTree.getViewer().setInput(toolchunk);
			if (setOptsTree != null)
				setOptsTree.getViewer().setInput(toolchunk);
			changed = true;
		}
		if(propertiesManager != projectFile.getPropertiesManager()) {
			propertiesManager = projectFile.getPropertiesManager();
			changed = true;
		}
		if(taskdefManager != projectFile.getTaskdefManager()) {
			taskdefManager = projectFile.getTaskdefManager();
			changed = true;
		}
		// Registers this page for model events on every call, including calls where nothing
		// changed.
		projectFile.addListener(this);
		if (buildFile != projectFile.getFile()) {
			buildFile = projectFile.getFile();
			changed = true;
		}
		// The refresh is queued on the display thread and runs only when the widgets exist and
		// something was replaced; before createFormContent, the widgets are filled by its own call
		// to updateUI.
		if (optionsForm != null && changed) {
			getSite().getShell().getDisplay().asyncExec(new Runnable() {
				public void run() {
					updateUI();
				}
			});
		}
	}

	/**
	 * Refreshes the page before activating it, so switching to this tab shows the model's current
	 * state.
	 */
	@Override
	public void setActive(final boolean active) {
		if (active) {
			updateUI();
		}
		super.setActive(active);
	}

	/**
	 * Only two kinds of event refresh the page: option changes on this page's chunk that carry an
	 * element name, and CHANGED events on a tool or target chunk that is this page's chunk.
	 */
	public void modelPartChanged(final ModelPartChangedEvent event) {
		if (optionsForm == null || optionsForm.isDisposed()) {
			// we are not finished creating this form -> do not update the UI
			return;
		}
		// Both branches post their work with asyncExec, so the widgets are touched only on the
		// display thread, after the current event has returned.
		if (event.getPart() == ModelPartType.TOOL_CHUNK_OPTION
				&& event.getSource() == toolchunk
				&& event.getElementName() != null) {
			getSite().getShell().getDisplay().asyncExec(new Runnable() {
				public void run() {
					updateUI();
					// After an option is added, the new row is selected and scrolled into view.
					if (event.getAction() == ActionType.ADDED) {
						revealOption(event.getElementName());
					}
				}
			});
		}
		else if ((event.getPart().equals(ModelPartType.TOOL_CHUNK) ||
				event.getPart().equals(ModelPartType.TARGET_CHUNK)) &&
				event.getAction().equals(ActionType.CHANGED) &&
				event.getSource().equals(toolchunk)) {
			getSite().getShell().getDisplay().asyncExec(new Runnable() {
				public void run() {
					updateUI();
				}
			});
		}
	}

	/**
	 * Posts the selection as a further runnable; when called from inside the refresh runnable, it
	 * runs after updateUI has rebuilt the tree, so the new row exists by then.
	 */
	public void revealOption(final String optionName) {
		getSite().getWorkbenchWindow().getWorkbench().getDisplay()
		.asyncExec(new Runnable() {
			public void run() {
				// Builds a fresh OPTION element for the name and the current chunk; the viewer
				// then has to find the matching row for it.
				UsedOptionTreeElement treeEle = 
					new UsedOptionTreeElement(ElementType.OPTION, optionName, toolchunk);
				setOptsTree.getViewer().setSelection(new StructuredSelection(treeEle), true);
			}
		});
	}

	/**
	 * Listener removal runs only when a chunk was bound, since the managers are set in the same
	 * setProjectFile call.
	 */
	@Override
	public void dispose() {
		if (toolchunk != null) {
			toolchunk.removeListener(this);
			propertiesManager.removeListener(this);
			taskdefManager.removeListener(this);
		}
		super.dispose();
	}

	@Override
	public void doSave(IProgressMonitor monitor) {
		super.doSave(monitor);
	}

	/**
	 * Add the option(s) that are selected in the left tree to the right tree.
	 */
	private void addOptions() {
		// Every selected element is a String name. Group names are skipped, so selecting a group
		// adds nothing, even though its options are visible beneath it.
		assert (optionsForm != null && toolchunk != null);
		IStructuredSelection selection = (IStructuredSelection) allOptsTree.getViewer().getSelection();
		IToolOptions toolOptions = toolchunk.getToolOptions();
		for (Object selectionObj : selection.toArray()) {
			String treeItem = (String) ((selectionObj));
			// Each option is added with a starting value. Appendable options start empty; other
			// options start from their default for the chunk's target.
			if(!toolOptions.getAvailableGroups().contains(treeItem)) {
				// Create Option and update UI
				PossiblyEscapedString initialValue = PossiblyEscapedString.plain("");
				if (toolOptions.isAppendable(treeItem)) {
					initialValue = PossiblyEscapedString.plain("");
				} else {
					initialValue = toolOptions.getDefaultValue(treeItem, toolchunk.getTargetValue().getString());
					if(initialValue != null) {
						// Boolean defaults are inverted so that adding the option changes the
						// behaviour: a default of "true" starts as "false", and a default of
						// "false" starts as "true". The escaped flag is kept.
						if(initialValue.getString().equals("true"))
							initialValue = new PossiblyEscapedString("false", initialValue.isEscaped());
						else if(initialValue.getString().equals("false"))
							initialValue = new PossiblyEscapedString("true", initialValue.isEscaped());
					}
					else if(treeItem.equals(Messages.OptionsPage_agentlib)) {
						// Without a default, the agentlib option gets a preset agent string; any
						// other option without a default is set with a null value.
						initialValue = PossiblyEscapedString.plain("BuiltInAgent=transport=dt_socket,server=y,suspend=y,address=localhost:8000");
					}
				}
				// setOption fires a model event; modelPartChanged then refreshes the trees and
				// reveals the new option, so no manual UI update is needed here.
				toolchunk.setOption(treeItem, initialValue);
			}
		}
	}

	/**
	 * Remove the option(s) that are selected in the right tree.
	 */
	private void removeOptions() {
		// Group rows are skipped. Option rows are removed outright, while property rows remove one
		// entry from the value of XdefineProperty.
		assert (optionsForm != null && toolchunk != null);
		IStructuredSelection selection = (IStructuredSelection) setOptsTree.getViewer().getSelection();

		// we do not need to update the Tree manually as the modelPartChanged
		// method above will trigger updateUI()
		IToolOptions toolOptions = toolchunk.getToolOptions();
		for (Object selectionObj : selection.toArray()) {
			UsedOptionTreeElement treeItem = (UsedOptionTreeElement) ((selectionObj));
			if(toolOptions.getAvailableGroups().contains(treeItem.name_))
				continue;
			// A property is removed by splitting the XdefineProperty value with its tuple
			// separators, dropping every entry whose string equals the row name, and joining the
			// rest with the same separators.
			if (treeItem.type_.equals(ElementType.PROPERTY)) {
				PossiblyEscapedString curOptVal = toolchunk.getOptionValue("XdefineProperty");
				// An unset or empty XdefineProperty has nothing to remove, so the row is skipped.
				if(curOptVal == null ||
						curOptVal.getString().isEmpty())
					// nothing set
					continue;
				IToolOptions toolOpts = toolchunk.getToolOptions();
				// Without at least one separator the value cannot be split, so the problem is
				// logged and the row is skipped.
				List<String> propSeps = toolOpts.getTupleSeparators("XdefineProperty");
				if(propSeps == null || propSeps.isEmpty()) {
					AntEditorPlugin.log("Option 'XdefineProperty' should have at least one tuple separator.");
					continue;
				}
				List<PossiblyEscapedString> propList = new ArrayList<PossiblyEscapedString>();
				// For example, if the value splits into three entries and one matches the row's
				// name, the remaining two are joined back and stored.
				propList.addAll(toolOpts.split(curOptVal, propSeps));
				// The rows show the split values' strings, so the values are compared by their string.
				if (!propList.removeIf(p -> p.getString().equals(treeItem.name_)))
					// property not set
					continue;
				// Stores the shortened value, even when it is now empty; the option itself stays
				// set.
				PossiblyEscapedString newOptVal = toolOpts.join(propList, propSeps);
				toolchunk.setOption("XdefineProperty", newOptVal);
			}
			else if(treeItem.type_.equals(ElementType.OPTION)) {
				toolchunk.removeOption(treeItem.name_);
			}
		}
	}

	/**
	 * Opens a dialog to edit the value of the given option.
	 * @param optname of the option to be edited
	 */
	private void editOption(final String optname) {
		// The dialog is parented to the right tree's shell and edits the option directly on the
		// chunk.
		editDialog = new OptionValueEditorDialog(setOptsTree.getShell(), toolchunk, optname, toolkit);
		editDialog.open();
		// Clearing the field after open() returns stops updateUI from forwarding refreshes to a
		// closed dialog.
		editDialog = null;
	}

	/**
	 * Does nothing until the widgets exist and a chunk is bound; otherwise it refreshes the text
	 * fields, the enable states of the buttons and both trees, with redrawing suspended.
	 */
	private void updateUI() {
		if (toolchunk == null || optionsForm == null
				|| optionsForm.isDisposed()) {
			// there is not really anything to refresh
			return;
		}

		optionsForm.setRedraw(false);

		antTargetNameText.setText(toolchunk.getName());
		antTargetDependsText.setText(toolchunk.getDepends() != null ? toolchunk.getDepends() : ""); //$NON-NLS-1$

		// workaround: give the sash a real height if it has none yet
		if (optionSash.getSize().y < 5) {
			// Passing -1 (SWT.DEFAULT) as the height lets the sash compute its preferred height
			// for its current width.
			optionSash.setSize(optionSash.computeSize(optionSash.getSize().x, -1));
		}

		// Without a bound distribution the version stays -1.-1 and the tool stays INVALID, which
		// disables both version-gated buttons.
		int verMaj = -1;
		int verMin = -1;
		ToolType tool = ToolType.INVALID;
		if (toolchunk.isBound()) {
			verMaj = toolchunk.getDistribution().getVersionMajor();
			verMin = toolchunk.getDistribution().getVersionMinor();
			tool = toolchunk.getToolType();
		}
		// The environment button needs version 6.1 or later; for example 6.0 gives tooOld true,
		// and 6.1 gives false.
		boolean tooOld = (verMaj < 6 || (verMaj == 6 && verMin < 1));
		envButton.setEnabled(!tooOld);
		// Argument files need version 8.5 or later and the Jamaica or jar accelerator tool; for
		// example 8.4 is rejected, while 9.0 with JAMAICA is accepted.
		boolean hasArgFiles = (verMaj > 8 || (verMaj == 8 && verMin >= 5))
				&& (tool.equals(ToolType.JAMAICA) || tool
						.equals(ToolType.JARACCELERATOR));
		argfileButton.setEnabled(hasArgFiles);

		// Refreshes an open option editor dialog so it reflects the same model change.
		if(editDialog != null)
			editDialog.updateUI();
		
		// Both trees are rebuilt before the layout pass, so sizes are computed from their new
		// contents.
		updateAllOptsTree();
		updateSetOptsTree();

		// The sash is laid out, the form is reflowed and the minimum size is reset, all before
		// redrawing resumes, so the user sees only the final layout.
		optionSash.layout(true, true);
		optionsForm.reflow(true);
		optionsForm.setMinSize(0, 0);
		optionsForm.layout(true, true);
		optionsForm.setRedraw(true);
	}

	/**
	 * Does nothing while no chunk is bound; the caller decides whether open() blocks until the
	 * dialog closes.
	 */
	private void openEnvironmentDialog(final boolean blockOnOpen) {
		if (toolchunk != null) {
			Dialog d = new ToolEnvironmentDialog(getSite().getShell(),
					toolchunk);
			d.setBlockOnOpen(blockOnOpen);
			d.open();
		}
	}

	/**
	 * Works like openEnvironmentDialog, but opens the argument file dialog for the bound chunk.
	 */
	private void openArgfileDialog(final boolean blockOnOpen) {
		if (toolchunk != null) {
			Dialog d = new ToolArgFileDialog(getSite().getShell(), toolchunk);
			d.setBlockOnOpen(blockOnOpen);
			d.open();
		}
	}

	/**
	 * Launches the page's target from the bound build file; a CoreException from the launch is
	 * logged, not shown.
	 */
	public void invokeAntOnThisTarget() {

		try {
			// run this target of the build file
			AntLaunchUtils.runAntTarget(buildFile, antTargetName);
		} catch (CoreException ce) {
			AntEditorPlugin.log(ce);
		}
	}

	/**
	 * @return The model associated with this view.
	 */
	public ToolChunk getModel() {
		return toolchunk;
	}

	/**
	 * Only an input change of the owning editor is handled; the page then takes over the editor's
	 * new input.
	 */
	public void propertyChanged(Object source, int propId) {
		if(source.equals(editor)) {
			switch(propId) {
			case IEditorPart.PROP_INPUT:
				setInput(editor.getEditorInput());
				break;
			}
		}
	}

	/**
	 * Passes the two checkbox states to the content provider as its visibility filter, then
	 * refreshes, expands and packs the left tree.
	 */
	private void updateAllOptsTree() {

		assert (allOptsTree != null && allOptsTree.getViewer() != null && toolchunk != null);
		allOptsTree.setRedraw(false);

		// The cast requires the left tree's content provider to be the
		// UnusedOptionTreeContentProvider set in createAllOptSection.
		TreeViewer tviewer = allOptsTree.getViewer();
		((UnusedOptionTreeContentProvider) tviewer
				.getContentProvider()).setVisibility(showNormalBox.getSelection(), showExtendedBox.getSelection());
		tviewer.refresh(true);
		// expandAll is run again after the refresh so that new group rows are also open.
		tviewer.expandAll();
		allOptsTree.packTree();

		Tree tree = tviewer.getTree();
		// An empty tree is left as it is. Otherwise the view scrolls to the first row when nothing
		// is selected.
		if(tree.getItemCount() > 0) {
			if (tree.getSelectionCount() <= 0) {
				tree.showItem(tree.getItem(0));
			} else {
				// Setting the existing selection again scrolls it back into view after the
				// refresh.
				tree.setSelection(tree.getSelection());
			}
		}
		allOptsTree.setRedraw(true);
	}

	/**
	 * Works like updateAllOptsTree for the right tree, but without a visibility filter, since
	 * every set option and property is shown.
	 */
	private void updateSetOptsTree() {

		assert (setOptsTree != null && setOptsTree.getViewer() != null && toolchunk != null);
		setOptsTree.setRedraw(false);
		
		final TreeViewer tviewer = setOptsTree.getViewer();
		tviewer.refresh(true);
		tviewer.expandAll();
		setOptsTree.packTree();

		Tree tree = tviewer.getTree();
		if(tree.getItemCount() > 0) {
			if (tree.getSelectionCount() <= 0) {
				tree.showItem(tree.getItem(0));
			} else {
				tree.setSelection(tree.getSelection());
			}
		}
		setOptsTree.setRedraw(true);
	}

}

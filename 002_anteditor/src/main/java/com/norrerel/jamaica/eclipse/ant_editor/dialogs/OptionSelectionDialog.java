/*
 * Lets the user pick one or more options of a ToolChunk that are not yet configured, from a
 * filterable tree grouped by category, and add them with an initial value. The nested content
 * provider builds a map from group to option names out of the chunk's tool options. It drops
 * configured and internal options and, depending on two checkboxes, normal or extended ones.
 * updateTree pushes the checkbox state into the provider and refreshes the tree. Selecting an item
 * shows its description, and on OK each selected option is written into the chunk through
 * setOption once the selection passes validation.
 */
package com.norrerel.jamaica.eclipse.ant_editor.dialogs;

import com.norrerel.jamaica.eclipse.ant_editor.model.ToolChunk;
import com.norrerel.jamaica.eclipse.core.IToolOptions;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.FilteredTree;
import org.eclipse.ui.dialogs.PatternFilter;

public class OptionSelectionDialog extends TitleAreaDialog {
    /**
     * Gap in pixels used as the FormLayout margin between the tree, the checkbox block, the
     * description widgets and the block edges.
     */
    private static final int OFFSET_NORMAL = 6;
    /**
     * Preferred width and height of the filtered tree, passed to its FormData.
     */
    private static final int CONTROL_WIDTH = 350, CONTROL_HEIGHT = 375;

    /**
     * Chunk being edited: it supplies tool options, target value and configured options, and
     * receives the added options in okPressed.
     */
    private ToolChunk model;
    private FilteredTree optionsTree;
    private Button showNormalBox, showExtendedBox;
    private Button initialDefaultBox, initialSpecifyBox;
    private Text descText;
    private Text initialValueText;

    /**
     * Helper class to calculate the content of the tree.
     * 
     */
    static class OptionTreeContentProvider implements ITreeContentProvider {

	/**
	 * Group name to visible option names, rebuilt by updateOptions; it stays null until
	 * inputChanged receives a ToolChunk, so the tree must not be queried before input is set.
	 */
	private Map<String, List<String>> options;
	private ToolChunk chunk;
	private boolean showNormal = true;
	private boolean showExtended = true;

	/**
	 * Sets, which kind of options to display. This will lead to an update of
	 * the tree structure.
	 * 
	 * @param showNormal
	 * @param showExtended
	 */
	public void setVisibility(boolean showNormal, boolean showExtended) {
	    // Only a real change triggers a rebuild; the first updateTree call passes true and true,
	    // matching the defaults, so it relies on the map already built in inputChanged.
	    boolean changed = (this.showNormal != showNormal)
		    || (this.showExtended != showExtended);

	    if (changed) {
		this.showNormal = showNormal;
		this.showExtended = showExtended;
		updateOptions();
	    }
	}

	/**
	 * Recalculates displayed options
	 */
	private void updateOptions() {
	    // Example: available [a, b, c], configured [b], a normal in group G, c extended; with
	    // extended hidden the result is {G: [a]}.
	    options = new LinkedHashMap<String, List<String>>();
	    IToolOptions toolOptions = chunk.getToolOptions();
	    List<String> optionsToDisplay = new ArrayList<String>();
	    optionsToDisplay.addAll(toolOptions.getAvailableOptions());
	    optionsToDisplay.removeAll(chunk.getConfiguredOptions());

	    List<String> hiddenOptions = new ArrayList<String>();

	    // Options whose type is none of normal, extended or internal are always kept.
	    for (String optionName : optionsToDisplay) {
		String optionType = toolOptions.getType(optionName);
		if (("normal".equals(optionType) && !showNormal)
			|| ("extended".equals(optionType) && !showExtended)
			|| ("internal".equals(optionType))) {
		    hiddenOptions.add(optionName);
		    continue;
		}

		// LinkedHashMap keeps groups in the order their first visible option is met, and each
		// group's options in available order.
		String groupName = toolOptions.getGroup(optionName);
		if (!options.containsKey(groupName)) {
		    options.put(groupName, new ArrayList<String>());
		}
		options.get(groupName).add(optionName);
	    }
	    optionsToDisplay.removeAll(hiddenOptions);
	}
	
	/**
	 * A group yields its visible options; option names and groups with nothing visible yield an
	 * empty array.
	 */
	public Object[] getChildren(Object parentElement) {
	    if (options.containsKey(parentElement)) {
		return options.get(parentElement).toArray();
	    }
	    return new Object[0];
	}

	/**
	 * Option names map to their group; anything not among the available options, such as a group
	 * name, gets null and so acts as a root.
	 */
	public Object getParent(Object element) {
	    if (chunk.getToolOptions().getAvailableOptions().contains(element)) {
		return chunk.getToolOptions().getGroup((String) element);
	    }
	    return null;
	}

	/**
	 * A group is expandable only if at least one of its options survived filtering.
	 */
	public boolean hasChildren(Object element) {
	    return options.containsKey(element);
	}

	/**
	 * Roots are every available group of the chunk's tool options, including groups whose options
	 * are all hidden.
	 */
	public Object[] getElements(Object inputElement) {
	    if (inputElement instanceof ToolChunk) {
		return ((ToolChunk) inputElement).getToolOptions()
			.getAvailableGroups().toArray();
	    }
	    return new Object[0];
	}

	public void dispose() {
	    options = null;
	    chunk = null;
	}

	/**
	 * A ToolChunk input builds the map at once; any other input keeps the previous chunk and map.
	 */
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
	    if (newInput instanceof ToolChunk) {
		chunk = (ToolChunk) newInput;
		updateOptions();
	    }
	}

    }
    
    public OptionSelectionDialog(Shell parentShell, ToolChunk chunk) {
	super(parentShell);
	model = chunk;
    }

    
    
    protected void configureShell(Shell newShell) {
	super.configureShell(newShell);
	newShell.setText(Messages.OptionSelectionDialog_window_title);
    }
    
    protected void setShellStyle(int newShellStyle) {
	// Adds SWT.RESIZE to the style the superclass passes, so the dialog can be resized.
	super.setShellStyle(newShellStyle | SWT.RESIZE);

    }
    
    protected void createButtonsForButtonBar(Composite parent) {
	// OK is the default button; its label speaks of adding, and its handler is okPressed below.
	createButton(parent, IDialogConstants.OK_ID,
		Messages.OptionSelectionDialog_Add_selected_options , true);
	createButton(parent, IDialogConstants.CANCEL_ID,
		IDialogConstants.CANCEL_LABEL, false);
    }
    
    
    protected Control createDialogArea(Composite parent) {
	Composite dialogArea = new Composite(parent, 0); 
	setTitle(Messages.OptionSelectionDialog_title);
	setMessage(MessageFormat.format(Messages.OptionSelectionDialog_message,
		    model.getName(), model.getToolType().toolname()));

	dialogArea.setLayout(new GridLayout(1, false));
	dialogArea.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
	
	Group filterGroup = new Group(dialogArea, SWT.SHADOW_ETCHED_IN);
	filterGroup.setLayout(new GridLayout(1, false));
	filterGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
	filterGroup.setText(Messages.OptionSelectionDialog_Search_options___use____or____as_wildcards__);
	
	SashForm groupSash = new SashForm(filterGroup, SWT.HORIZONTAL
		| SWT.SMOOTH);
	groupSash.SASH_WIDTH = 15;
	groupSash.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

	Composite leftBlock = new Composite(groupSash, 0);
	leftBlock.setLayout(new FormLayout());
	Composite rightBlock = new Composite(groupSash, 0);
	rightBlock.setLayout(new FormLayout());
	// Multi-selection tree; the custom PatternFilter accepts an element if its label matches the
	// search pattern or its description for the chunk's target value does.
	optionsTree = new FilteredTree(leftBlock, 
		SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER, new PatternFilter() {
	    public boolean isElementVisible(Viewer viewer, Object element) {
		// Groups pass through here too and are looked up as strings the same way as options.
		String desc = model.getToolOptions().getDescription((String) element, model.getTargetValue());
		
		// also match against the option's description
		if (super.isElementVisible(viewer, element) || wordMatches(desc)) {
		    return true;
		}
		return false;
	    }
	}, true);

	TreeViewer treeViewer = optionsTree.getViewer();
	
	// Items with a non-null argument show as "name = argument", e.g. option o with argument x
	// shows "o = x"; otherwise just the name.
	treeViewer.setLabelProvider(new LabelProvider() {

	    private final IToolOptions toolOptions;
	    {
		toolOptions = model.getToolOptions();
	    }

	    public String getText(Object element) {
		String elementString = element.toString();
		String argument = toolOptions.getArgument(elementString);
		if (argument != null) {
		    return MessageFormat.format("{0} = {1}", elementString, argument); //$NON-NLS-1$
		}
		return elementString;
	    }
	});
	// The content provider must be installed before setInput so that inputChanged builds the
	// option map.
	treeViewer.setContentProvider(new OptionTreeContentProvider());
	treeViewer.setInput(model);

	optionsTree.getViewer().addSelectionChangedListener(
		new ISelectionChangedListener() {
		    public void selectionChanged(SelectionChangedEvent event) {
			// Any error left by okPressed is cleared as soon as the selection changes.
			setErrorMessage(null);

			IStructuredSelection selection = (IStructuredSelection)event.getSelection();
			if (selection.isEmpty()) {
			    descText.setText(""); //$NON-NLS-1$
			} else {
			    String selectedItem = (String) selection
				    .getFirstElement();
			    String description = model.getToolOptions()
				    .getDescription(selectedItem, model.getTargetValue());
			    // Groups without a description get a category-specific text; other items without
			    // one get a generic not-found text.
			    if (description == null && model.getToolOptions().getAvailableGroups().contains(selectedItem)) {
				description = Messages.OptionSelectionDialog___no_description_available_for_categories__;
			    }
			    descText
				    .setText(description != null ? description
					    : Messages.OptionSelectionDialog___no_description_found__);

			    // A custom initial value is offered only for exactly one selected item; with
			    // several, the radios are forced back to the default so okPressed cannot apply one
			    // typed value to all of them.
			    boolean canSpecifyInitialValue = selection
				    .toArray().length == 1;
			    initialSpecifyBox.setEnabled(canSpecifyInitialValue);
			    initialValueText.setEnabled(canSpecifyInitialValue);
			    if (!canSpecifyInitialValue) {
				initialDefaultBox.setSelection(true);
				initialSpecifyBox.setSelection(false);
			    }
			}
		    }
		});
	// Double-click runs the same validation as OK, so double-clicking a group shows an error and
	// keeps the dialog open.
	treeViewer.addDoubleClickListener(new IDoubleClickListener() {
	    public void doubleClick(DoubleClickEvent event) {
		okPressed();
	    }
	});
	
	optionsTree.setInitialText(Messages.OptionSelectionDialog_enter_search_phrase);

	// normal/extended checkboxes
	Composite filterCheckboxes = new Composite(leftBlock, 0);
	FormData optionsTreeData = new FormData(CONTROL_WIDTH, CONTROL_HEIGHT);
	optionsTreeData.left = new FormAttachment(0, OFFSET_NORMAL);
	optionsTreeData.top = new FormAttachment(0, OFFSET_NORMAL);
	// The tree's bottom edge sits OFFSET_NORMAL above the checkbox block, which is pinned to the
	// block's bottom, so the tree takes the remaining height.
	optionsTreeData.bottom = new FormAttachment(filterCheckboxes, -OFFSET_NORMAL);
	optionsTreeData.right = new FormAttachment(100, 0);
	optionsTree.setLayoutData(optionsTreeData);

	FormData filterCheckboxesData = new FormData();
	filterCheckboxesData.left = new FormAttachment(0, OFFSET_NORMAL);
	filterCheckboxesData.bottom = new FormAttachment(100, -OFFSET_NORMAL);
	filterCheckboxes.setLayoutData(filterCheckboxesData);
	filterCheckboxes.setLayout(new GridLayout(1, false));
	
	Label showOptionsLabel = new Label(filterCheckboxes, 0);
	showOptionsLabel.setText(Messages.OptionSelectionDialog_Show_options_marked__);
	
	showNormalBox = new Button(filterCheckboxes, SWT.CHECK);
	showNormalBox.setText(Messages.OptionSelectionDialog_normal);
	showNormalBox.setSelection(true);
	// Toggling either checkbox rebuilds the provider's map through updateTree.
	showNormalBox.addSelectionListener(new SelectionAdapter() {
	    
	    public void widgetSelected(SelectionEvent e) {
		updateTree();
	    }
	    
	});
	
	showExtendedBox = new Button(filterCheckboxes, SWT.CHECK);
	showExtendedBox.setText(Messages.OptionSelectionDialog_extended);
	showExtendedBox.setSelection(true);
	showExtendedBox.addSelectionListener(new SelectionAdapter() {
	    
	    public void widgetSelected(SelectionEvent e) {
		updateTree();
	    }
	    
	});

	// description
	Label descLabel = new Label(rightBlock, 0);
	descLabel.setText(Messages.OptionSelectionDialog_Description__);

	FormData descLabelData = new FormData();
	descLabelData.left = new FormAttachment(0, 0);
	descLabelData.top = new FormAttachment(0, 12);
	descLabelData.right = new FormAttachment(100, -OFFSET_NORMAL);
	descLabel.setLayoutData(descLabelData);

	// Read-only, wrapping text filled by the selection listener.
	descText = new Text(rightBlock, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.READ_ONLY | SWT.WRAP | SWT.BORDER);
	FormData descTextData = new FormData();
	descTextData.left = new FormAttachment(0, 0);
	descTextData.top = new FormAttachment(descLabel, OFFSET_NORMAL);
	descTextData.right = new FormAttachment(100, -OFFSET_NORMAL);
	descTextData.bottom = new FormAttachment(100, -OFFSET_NORMAL);
	descText.setLayoutData(descTextData);

	// initial value
	Group initialValueGroup = new Group(dialogArea, 0);
	initialValueGroup.setLayout(new GridLayout(2, false));
	initialValueGroup
		.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
	initialValueGroup.setText(Messages.OptionSelectionDialog_Initial_value);
	initialDefaultBox = new Button(initialValueGroup, SWT.RADIO);
	initialDefaultBox.setText(Messages.OptionSelectionDialog_Use_default_value);
	GridData initialDefaultData = new GridData();
	initialDefaultData.horizontalSpan = 2;
	initialDefaultBox.setLayoutData(initialDefaultData);
	initialDefaultBox.setSelection(true);
	initialSpecifyBox = new Button(initialValueGroup, SWT.RADIO);
	initialSpecifyBox.setText(Messages.OptionSelectionDialog_Specify__);
	initialValueText = new Text(initialValueGroup, SWT.SINGLE | SWT.BORDER);
	initialValueText.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true,
		false));
	// Typing in the value field switches the radios to the specify choice, so an edit takes effect
	// without clicking the radio.
	initialValueText.addModifyListener(new ModifyListener() {

	    public void modifyText(ModifyEvent e) {
		initialDefaultBox.setSelection(false);
		initialSpecifyBox.setSelection(true);
	    }

	});

	// Pushes the initial checkbox state into the provider and expands all groups before the dialog
	// appears.
	updateTree();
	return dialogArea;
    }
    
    
    protected void okPressed() {
	IStructuredSelection selection = (IStructuredSelection) optionsTree.getViewer().getSelection();
	IToolOptions toolOptions = model.getToolOptions();
	// All checks run before any setOption call, so a selection containing a group adds nothing; on
	// error the dialog stays open.
	if (selection.isEmpty()) {
	    setErrorMessage(Messages.OptionSelectionDialog_Nothing_selected__);
	    return;
	}
	for (Object selectionObj : selection.toArray()) {
	    if (toolOptions.getAvailableGroups().contains(selectionObj)) {
		setErrorMessage(Messages.OptionSelectionDialog_Cannot_add_whole_categories__);
		return;
	    }
	}
	
	for (Object selectionObj : selection.toArray()) {
	    String option = (String) selectionObj;
	    String initialValue = ""; //$NON-NLS-1$
	    // With specify chosen, only possible for a single selection, the trimmed text is used even
	    // if empty.
	    if (initialSpecifyBox.getSelection()) {
		initialValue = initialValueText.getText().trim();
	    } else {
		
		// Appendable options start empty; others take their default for the target value, where a
		// default of true is stored as false and false as true, and any other default, including
		// null, is stored unchanged.
		if (toolOptions.isAppendable(option)) {
		    initialValue = ""; //$NON-NLS-1$ appendable has empty default
		} else {
		    initialValue = toolOptions.getDefaultValue(option, model.getTargetValue());
                    if (initialValue != null) {
                        if (initialValue.equals("true")) {
                            initialValue = "false"; //$NON-NLS-1$ //$NON-NLS-2$
                        } else if (initialValue.equals("false")) {
                            initialValue = "true"; //$NON-NLS-1$ //$NON-NLS-2$
                        }
                    }
		}
	    }
	    model.setOption(option, initialValue);
	}
	
	// Closes with the OK code only after every selected option has been written.
	super.okPressed();
    }
    
    /**
     * Clears and refills the tree, based on set filters.
     */
    private void updateTree() {
	// The tree, its viewer and the model must exist, and both checkboxes are read, so this runs
	// only after createDialogArea has built them.
	assert (optionsTree != null && optionsTree.getViewer() != null && model != null);
	// Redraw is suspended across refresh and expandAll so the tree repaints once.
	optionsTree.setRedraw(false);
	TreeViewer treeViewer = optionsTree.getViewer();
	((OptionTreeContentProvider) treeViewer.getContentProvider())
		.setVisibility(showNormalBox.getSelection(), showExtendedBox
			.getSelection());
	
	treeViewer.refresh();
	treeViewer.expandAll();
	optionsTree.setRedraw(true);
    }
}

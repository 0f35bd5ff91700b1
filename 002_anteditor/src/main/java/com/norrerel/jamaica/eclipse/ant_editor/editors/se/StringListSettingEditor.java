package com.norrerel.jamaica.eclipse.ant_editor.editors.se;

import com.norrerel.jamaica.eclipse.ant_editor.AntEditorPlugin;
import com.norrerel.jamaica.eclipse.ant_editor.model.ToolChunk;
import com.norrerel.jamaica.eclipse.core.IToolOptions;
import com.norrerel.jamaica.eclipse.core.PossiblyEscapedString;
import com.norrerel.jamaica.eclipse.launcher.LauncherPlugin;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**Widget for editing an arbitrary list of entries that can be arranged.*/
public class StringListSettingEditor extends AbstractSettingEditor {

	/**The viewer for showing the list entries*/
	private TableViewer itemTableViewer;
	
	/**The corresponding table:*/
	private Table itemTable;
	/**the items */
	private ArrayList<String> items;
	
	/**Is this a "file list" or "directory list?" */
	private boolean isFile, isDirectory;
	/**Should chosen paths be kept absolute ("absolute_paths" editor argument)?*/
	private boolean absolutePaths;
	/**Editing the "classpath" option?*/
	private boolean isClasspath;
	
	/**The field for adding items*/
	private Text inputField;
	/**The button for adding items*/
	private Button addButton;
	/**The button for removing items*/
	private Button removeButton;
	/**The button for moving items up*/
	private Button upButton;
	/**The button for moving items down*/
	private Button downButton;
	/**The arrow button for file/dir entries only*/
	private Button arrowButton;
	/**The menu opened by the arrow button.*/
	private Menu arrowButtonMenu;
	
	/**The separators for the currently edited option.*/
	private List<String> separators;
	
	/**Used for editing a single list entry.*/
	private String editCandidate;

	/**Creates a new String list setting editor.*/
	public StringListSettingEditor (String optionName, ToolChunk chunk) {
		super (optionName, chunk);
	}

	/**Initializes the control.*/
	@Override
	protected void createInputArea (Composite parent, FormToolkit toolkit) {
		
		List<Control> tabList = new ArrayList<>();
		
		GridLayout gridLay = new GridLayout (3, false);
		gridLay.verticalSpacing = 10;
		gridLay.marginHeight = 10;
		gridLay.marginWidth = 10;
		parent.setLayout (gridLay);
		
		IToolOptions toolOpts = model.getToolOptions();
		List<String> args = toolOpts.getOptionEditorArgs (associatedOption);
		// Options without editor arguments get none of these flags.
		isFile = args != null && args.contains ("file");
		isDirectory = args != null && args.contains ("directory");
		absolutePaths = args != null && args.contains ("absolute_paths");
		isClasspath = associatedOption.equals("classpath");
		
		separators = toolOpts.getTupleSeparators (associatedOption);
		
		items = new ArrayList<> ();
		itemTableViewer = new TableViewer (parent);
		itemTableViewer.setLabelProvider (new LabelProvider());
		itemTableViewer.setContentProvider (new ArrayContentProvider());
		itemTableViewer.setInput (items);
		itemTableViewer.addSelectionChangedListener (new ISelectionChangedListener () {
			public void selectionChanged (SelectionChangedEvent event) {
				ISelection sel = itemTableViewer.getSelection();
				
				if (!sel.isEmpty() && sel instanceof IStructuredSelection) {
					IStructuredSelection iss = (IStructuredSelection) sel;
					List<?> selectedItems = iss.toList();
					// Editing works on one entry only, so selecting several entries leaves edit
					// mode.
					if (selectedItems.size() > 1) {
						leaveEditMode();
						return;
					}
					
					// The viewer's input is the String list, so the cast holds.
					editCandidate = (String) selectedItems.get (0);
					addButton.setText (Messages.StringListSettingEditor_Edit);
					addButton.setToolTipText (Messages.StringListSettingEditor_Edits_the_currently_selected_entry__Press___ESC___to_abort_editing);
					inputField.setText (editCandidate);
				}
				else {
					leaveEditMode();
				}
			}
		});
		
		itemTable = itemTableViewer.getTable();
		itemTable.setFont (groupFont);
		itemTable.addKeyListener (sLSEKeyListener);
		// The table spans 2 columns and 4 rows. Remove, Up and Down fill the third column beside
		// it.
		GridData tablelayout = GridDataFactory.fillDefaults().grab (true, false).span(2,4).hint(400,150).create();
		itemTable.setLayoutData (tablelayout);
		toolkit.adapt (itemTable);
		
		removeButton = new Button (parent, SWT.NONE);
		removeButton.setText (Messages.StringListSettingEditor_Remove);
		removeButton.addSelectionListener (new SelectionAdapter () {
			@Override
			public void widgetSelected (SelectionEvent se) {
				removeSelectedItems();
				// Leaving edit mode here keeps a removed entry from staying the edit target.
				leaveEditMode();
			}
		});
		removeButton.setLayoutData (new GridData (SWT.FILL, SWT.FILL, false, false, 1, 1));
		removeButton.setToolTipText (Messages.StringListSettingEditor_Removes_the_selected_items);
		removeButton.setFont(groupFont);
		tabList.add (removeButton);
		
		upButton = new Button (parent, SWT.NONE);
		upButton.setText (Messages.StringListSettingEditor_Up);
		upButton.addSelectionListener (upDownListener);
		upButton.setLayoutData (new GridData (SWT.FILL, SWT.FILL, false, false, 1, 1));
		upButton.setToolTipText (Messages.StringListSettingEditor_Moves_the_selected_items_one_position_up);
		upButton.setFont(groupFont);
		tabList.add (upButton);
		
		downButton = new Button (parent, SWT.NONE);
		downButton.setText (Messages.StringListSettingEditor_Down);
		downButton.addSelectionListener (upDownListener);
		downButton.setLayoutData (new GridData (SWT.FILL, SWT.FILL, false, false, 1, 1));
		downButton.setToolTipText (Messages.StringListSettingEditor_Moves_the_selected_items_one_position_down);
		downButton.setFont(groupFont);
		tabList.add (downButton);
		
		tabList.add (itemTable);
		
		// This empty label fills the fourth row of the button column, so the input field starts a
		// new row.
		new Label (parent, SWT.NONE);
		
		inputField = toolkit.createText (parent, "", SWT.SINGLE | SWT.FILL | SWT.BORDER);
		inputField.setMessage ("Add or edit "+associatedOption+" entries");
		inputField.addKeyListener (sLSEKeyListener);
		inputField.addFocusListener (new FocusListener () {
			public void focusGained (FocusEvent e) {
				// Remembers the shell's default button so that Return in the field triggers Add,
				// and the old default is put back on focus loss.
				inputField.getShell().setData("oldDefButton", inputField.getShell().getDefaultButton());
				inputField.getShell().setDefaultButton(addButton);
				// Puts the caret at the end of any text copied in by edit mode.
				inputField.setSelection (inputField.getText().length());
			}

			public void focusLost (FocusEvent e) {
				inputField.getShell().setDefaultButton((Button)inputField.getShell().getData("oldDefButton"));
			}
		});
		inputField.setLayoutData (new GridData(SWT.FILL, SWT.FILL, true, false,1,1));
		inputField.setFont(groupFont);
		tabList.add (inputField);
		
		addButton = new Button (parent, SWT.NONE);
		addButton.setText (Messages.StringListSettingEditor_Add);
		addButton.setFont(groupFont);
		addButton.addSelectionListener (new SelectionAdapter () {
			@Override
			public void widgetSelected (SelectionEvent se) {
				handleAddOrEdit ();
			}
		});
		addButton.setToolTipText (Messages.StringListSettingEditor_Adds_this_item_to_the_list);
		tabList.add (addButton);
		
		// The browse arrow is only offered for file, directory or classpath options.
		if (isFile || isDirectory || isClasspath) {
			addButton.setLayoutData (new GridData (SWT.FILL, SWT.FILL, false, false, 1, 1));
			
			arrowButton = new Button (parent, SWT.ARROW | SWT.DOWN);
			arrowButton.setFont(groupFont);
			tabList.add (arrowButton);
			
			// Allows Tab and Shift+Tab to leave the arrow button.
			arrowButton.addTraverseListener (new TraverseListener () {
				public void keyTraversed (TraverseEvent travEvent) {
					if (travEvent.detail == SWT.TRAVERSE_TAB_PREVIOUS
							|| travEvent.detail == SWT.TRAVERSE_TAB_NEXT) {
						travEvent.doit = true;
					}
				}
			});
			
			arrowButton.addSelectionListener (new SelectionAdapter () {
				@Override
				public void widgetSelected (SelectionEvent se) {
					if (arrowButtonMenu != null) {
						arrowButtonMenu.setVisible(true);
					}
				}
			});
			arrowButton.setToolTipText (Messages.StringListSettingEditor_Opens_a_menu_where_you_can_choose_to_open_a_dialog_to_browse_the_filesystem);
			
			arrowButtonMenu = new Menu (arrowButton);
			
			if (associatedOption.equals("resource")) {
				MenuItem subMenu = new MenuItem (arrowButtonMenu, SWT.NONE);
				subMenu.setText (Messages.StringListSettingEditor_Sub);
				subMenu.addSelectionListener (new SelectionAdapter () {
					public void widgetSelected (SelectionEvent e) {
						InputDialog id = new InputDialog (AntEditorPlugin.getShell(),
							Messages.StringListSettingEditor_substituor_title, Messages.StringListSettingEditor_substitution_text, inputField.getSelectionText(), null);
						if (id.open () == Window.OK) {
							String substitute = id.getValue();
							// Strips the given prefix from every entry that starts with it. For
							// example, the prefix "res/" turns "res/a.png" into "a.png".
							for (int i = 0; i < items.size(); i++) {
								if (items.get(i).startsWith(substitute)) {
									items.set (i, items.get(i).substring(substitute.length()));
								}
							}
							modelChanged();
						}
					}
				});
			}
			
			if (isFile) {
				MenuItem openFileDialog = new MenuItem (arrowButtonMenu, SWT.NONE);
				openFileDialog.setText (Messages.StringListSettingEditor_Add_file______);
				openFileDialog.addSelectionListener (new SelectionAdapter () {
					@Override
					public void widgetSelected(SelectionEvent se) {
						final String baseDirPath = model.getManager().getProjectFile().getBasedirPath();
					    final FileDialog fd = new FileDialog (AntEditorPlugin.getShell(), SWT.OPEN | SWT.MULTI);
						fd.setFilterPath(baseDirPath);
					    final String result = fd.open();
					    
					    if (result != null) {
					    	for (String fileName : fd.getFileNames()) {
						    	// The dialog returns bare names, so each name is joined with the
						    	// chosen folder to form a full path.
						    	fileName = fd.getFilterPath() + File.separator + fileName;
						    	
						    	// The following is a terrible hack for one relatively minor case:
						    	// when the user picks a resource, the filename _must_ lie somewhere
						    	// in the classpath, not necessarily in the project path.
						    	// This implies that we can't normalize the user-selected path, we
						    	// need to keep it relative to the classpath. 
						    	// It is neither absolute nor relative w.r.t the basedir, since the
						    	// classpath has been constructed to make JDK's getResource() work.
						    	if (associatedOption.equals("resource")) {
						    		fileName = makeRelativeToClasspath(fileName);
						    		//No such classpath in prop/ant file, turn into abs then normalize
						    		if (new Path(fileName).isAbsolute()) {
						    			fileName = LauncherPlugin.normalize(fileName, baseDirPath);
						    		}
						    	}
						    	else if (absolutePaths) {
						    		fileName = LauncherPlugin.normalize (fileName);
						    	}
						    	else {
						    		fileName = LauncherPlugin.normalize (fileName, baseDirPath);
						    	}
					    		addItem (fileName);
							}
					    }
					}
				});
			}
			
			if (isDirectory) {
				MenuItem openDirectoryDialog = new MenuItem (arrowButtonMenu, SWT.NONE);
				openDirectoryDialog.setText (Messages.StringListSettingEditor_Add_directory______);
				openDirectoryDialog.addSelectionListener (new SelectionAdapter () {
					@Override
					public void widgetSelected(SelectionEvent se) {
						final DirectoryDialog dd = new DirectoryDialog (AntEditorPlugin.getShell());
						dd.setFilterPath(model.getManager().getProjectFile().getBasedirPath());
						
						String directory = dd.open();
						
						if (directory != null) {
					    	// Relative directories are taken against the base dir the dialog
					    	// starts in.
					    	String normalizedDir = (absolutePaths)
					    		? LauncherPlugin.normalize (directory)
					    		: LauncherPlugin.normalize (directory, model.getManager().getProjectFile().getBasedirPath());
					    	addItem (normalizedDir);
					    }
					}
				});
				
				// This menu item exists only when the classpath option is also a directory list,
				// because it sits inside the directory branch.
				if (isClasspath) {
					MenuItem doClasspathSync = new MenuItem (arrowButtonMenu, SWT.NONE);
					doClasspathSync.setText (Messages.StringListSettingEditor_Synchronize_with_the_project_classpath);
					doClasspathSync.addSelectionListener (new SelectionAdapter () {
						@Override
						public void widgetSelected(SelectionEvent se) {
							if (MessageDialog.openQuestion (AntEditorPlugin.getShell(),
									Messages.StringListSettingEditor_Replace_classpath__,
									Messages.StringListSettingEditor_Do_you_want_to_replace_the_current_classpath_with_the_project_classpath__)) {
								/*
								 *  Does the following:
								 *  1. Obtains the project classpath as a description.
								 *    Variables are not resolved there. 
								 *  2. For each variable we find, introduce a property into the properties file.
								 *  3. Deliver resulting string.
								 */
								AntEditorPlugin.StringClasspathDescriber scd = AntEditorPlugin.getClasspath (model.getManager().getProjectFile().getFile().getProject().getName());
								List<PossiblyEscapedString> cpItems = new ArrayList<>();
								// Own class files come first.
								for (String ol : scd.outputLocations) {
									cpItems.add (toolOpts.escape (ol, separators));
								}
								// Can't do much about libs than to delivering them, without the variables resolved.
								for (String ll : scd.libraryLocations) {
									cpItems.add (toolOpts.escape (ll, separators));
								}
								// We create properties here. No variables should be written directly.
								if (!scd.variableLocations.isEmpty()) {
 									for (String e : scd.variableLocations) {
										model.getManager().getProjectFile().getPropertiesManager().setPropertyValue(scd.varName (e), scd.varValue (e));
										// we also need to adjust the location, varName (e) just works if it's the very first entry.
										String modLoc = e.replaceFirst(scd.varName (e),"\\$\\{" + scd.varName (e) + "\\}");  
										cpItems.add (toolOpts.escape (modLoc, separators));
									}
								}
								// This replaces the whole current value rather than adding to it.
								setValue (toolOpts.join (cpItems, separators));
							}
						}
					});
				}
			}
			
			arrowButton.setLayoutData (new GridData (SWT.FILL, SWT.FILL, false, false, 1, 1));
		}
		else {
			addButton.setLayoutData (new GridData (SWT.FILL, SWT.FILL, false, false, 1, 1));
		}
		
		invalidDecorator = new ControlDecoration (itemTableViewer.getTable(), SWT.LEFT | SWT.CENTER, optionControls);
		
		// Tab order: Remove, Up, Down, table, input field, Add, then the arrow if present.
		parent.setTabList (tabList.toArray(new Control[] {}));
	}
	
	@Override
	public void grabFocus () {
		super.grabFocus();
		// Focus goes to the input field so typing can start at once.
		inputField.setFocus();
	}
	
	@Override
	public void updateUI () {
		super.updateUI();
		
		boolean state = getState();
		itemTable.setEnabled (state);
		inputField.setEnabled (state);
		removeButton.setEnabled (state);
		upButton.setEnabled (state);
		downButton.setEnabled (state);
		addButton.setEnabled (state);
		// The arrow button exists only for file, directory or classpath options.
		if (arrowButton != null) {
			arrowButton.setEnabled (state);
		}
		
		// The list is rebuilt from the stored value on every UI update, so the value, not the
		// list, is the source of truth.
		List<PossiblyEscapedString> tokens = model.getToolOptions().split(getValue(), separators);
		items.clear();
		for (PossiblyEscapedString token : tokens) {
			// splitting may introduce some weird pes's like ("",""), attempt to purge them.
			if ((token == null) || (token.getString().isEmpty())) {
				continue;
			}
			items.add (token.getString());
		}
		itemTableViewer.refresh();
	}
	
	/**Writes the items to the model and informs the main editor.*/
	private void modelChanged () {
		// Every item is wrapped with the current escape character before the items are joined back
		// into the option value.
		ArrayList<PossiblyEscapedString> pesList = new ArrayList<>();
		for (String item : items) {
			PossiblyEscapedString pes = new PossiblyEscapedString (item, getEscape());
			pesList.add (pes);
		}
		
		// Note: The escape character is just deposited into the model.
		setValue (model.getToolOptions().join (pesList, separators));
	}
	
	/**Used to add an item.*/
	private void addItem (String item) {
		// Blank input adds nothing.
		if (item == null || item.trim().isEmpty()) {
			return;
		}
		// the input may hold several entries, split it at the separators.
		PossiblyEscapedString pes = new PossiblyEscapedString (item, getEscape());
		// One input may become several entries. For example, if ":" were a separator, "a:b" would
		// add "a" and "b".
		List<PossiblyEscapedString> tokens = model.getToolOptions().split (pes, separators);
		for (PossiblyEscapedString token : tokens) {
			// splitting may introduce some weird pes's like ("",""), attempt to purge them.
			if ((token == null) || (token.getString().isEmpty())) {
				continue;
			}
			items.add (token.getString());
		}
		modelChanged ();
	}
	
	/**Used to replace an item.*/
	private void replaceItem (String oldItem, String newItem) {
		// Blank replacements are ignored, and so is the edit when the old entry has disappeared.
		// With duplicates, only the first equal entry is replaced.
		if (newItem == null || newItem.trim().length() == 0 || !items.contains (oldItem)) {
			return;
		}
		items.set (items.indexOf (oldItem), newItem);
		modelChanged ();
	}
	
	/**Removes the selected entries.*/
	private void removeSelectedItems () {
		ISelection s = itemTableViewer.getSelection();
		if (s instanceof IStructuredSelection) {
			IStructuredSelection iss = (IStructuredSelection) s;
			items.removeAll (iss.toList());
			modelChanged ();
		}
	}
	
	/**Leave edit mode screen.*/
	private void leaveEditMode () {
		editCandidate = null;
		inputField.setText ("");
		addButton.setText (Messages.StringListSettingEditor_Add);
		addButton.setToolTipText (Messages.StringListSettingEditor_Adds_this_item_to_the_list);
	}
	
	/**Handles the adding or editing of a single item.*/
	private void handleAddOrEdit () {
		String newEntry = inputField.getText();
		
		if (editCandidate != null) {
			replaceItem (editCandidate, newEntry);
			leaveEditMode();
		}
		else {
			addItem (newEntry);
		}
		
		// The field is cleared even when the input was rejected as blank.
		inputField.setText ("");
	}
	
	/**
	 * Turns the argument into a classpath-relative path. This requires some fiddling around with the classpath.
	 * 
	 * The classpath value is obtained from the props file and resolved.
	 * We match the result against the classpath.
	 * In a case of match (directory classpath entries only), while the path absolutely starts with 
	 * the classpath entry, the classpath entry is cut off from the file path, yielding a path 
	 * relative to the classpath entry. Eclipse's <code>IPath</code> takes care of the matching
	 * and cutting.
	 * 
	 * @param absPath
	 *          the absolute path of the chosen file
	 * @return the path relative to the first matching classpath directory, or the unchanged path
	 */
	private String makeRelativeToClasspath (String absPath) {
		IPath result = new Path (absPath);
		// Get the currently resolved classpath:
		final PossiblyEscapedString cpVal = model.getOptionValueResolved("classpath");
		// ...and its property separators:
		final List<String> cpSeps = model.getToolOptions().getTupleSeparators ("classpath");
		
		// Get the project base directory path:
		String baseDirPath = model.getManager().getProjectFile().getBasedirPath();
		
		List<PossiblyEscapedString> cpEntries = model.getToolOptions().split (cpVal, cpSeps);
		boolean matchedClasspath = false;
		
		// Only the first matching classpath directory counts, so the order of the classpath
		// entries decides the result.
		for (int i = 0 ; i < cpEntries.size() && !matchedClasspath ; i++) {
			if ((cpEntries.get(i) == null) || (cpEntries.get(i).getString().isEmpty())) {
				continue;
			}
			IPath classPath = new Path (model.getToolOptions().unescape (cpEntries.get(i)));
			// Relative classpath entries are resolved against the project base dir before
			// matching.
			if (!classPath.isAbsolute()) {
				classPath = new Path (baseDirPath + File.separator + classPath);
			}
			// Only existing directories are matched. Jar and other file entries are skipped.
			if (classPath.toFile().isDirectory()) {
				if (classPath.isPrefixOf (result)) {
					matchedClasspath = true;
					result = result.makeRelativeTo(classPath);
				}
			}
		}
		// Without a match the path is returned unchanged.
		return result.toString();
	}
	
	/**Used to process return and escape key.*/
	private final KeyListener sLSEKeyListener = new KeyListener () {
		// keeps a return key from being handled on both press and release
		private boolean enterFlag = false;
		
		public void keyPressed (KeyEvent ke) {
			if (ke.getSource() == inputField && ke.keyCode == SWT.CR) {
				handleAddOrEdit();
				enterFlag = true;
			}
			else if (ke.getSource() == itemTable && ke.keyCode == SWT.DEL) {
				removeSelectedItems ();
			}
			else if (ke.keyCode == SWT.ESC) {
				leaveEditMode ();
			}
		}
		
		public void keyReleased (KeyEvent ke) {
			if (ke.getSource() == inputField && ke.keyCode == SWT.CR) {
				// Return is handled on release only when this listener did not see the press; a
				// press that was handled sets the flag so the release does nothing.
				if (!enterFlag) {
					handleAddOrEdit();
				}
				enterFlag = false;
			}
		}
	};
	
	/**Used to handle up and down buttons.*/
	private final SelectionAdapter upDownListener = new SelectionAdapter () {
		// These are the index offsets passed to swap.
		final static int UP = -1;
		final static int DOWN = 1;
		
		/**Swaps among their respective position GUI and model
		 * 
		 * @param delta
		 *          1 if the items move down, -1 for moving the items up
		 */
		private void swap (int delta) {
			ISelection sel = itemTableViewer.getSelection();
			if (sel.isEmpty() || !(sel instanceof IStructuredSelection)
					|| delta == 0) {
				return;
			}
			
			IStructuredSelection iss = (IStructuredSelection) sel;
			List<?> selectedItems = iss.toList();
			
			if (delta > 0) {
				// When moving down, the lowest selected entry must move first; otherwise an upper
				// selected entry would swap with the next selected one instead of stepping past
				// it. This relies on the selection being listed in table order.
				Collections.reverse (selectedItems);
			}
			
			for (Object o : selectedItems) {
				String s = (String) o;
				// Skips selected objects that are no longer in the list.
				if (!items.contains (s)) {
					continue;
				}
				// With duplicate entries, indexOf finds only the first occurrence, so that one is
				// the one that moves.
				int idx = items.indexOf (s);
				// Once one selected entry hits the top or bottom, the rest are not moved either,
				// so the block keeps its shape. Example: items [a, b, c] with b and c selected,
				// moved down: c is last, so nothing moves.
				if ((delta < 0 && idx == 0) || (delta > 0 && idx == items.size()-1 )) {
					break;
				}
				
				Collections.swap (items, idx, idx+delta);
			}
			
			modelChanged ();
		}
		
		@Override
		public void widgetSelected (SelectionEvent se) {
			if (se.getSource() == upButton) {
				swap (UP);
			}
			else if (se.getSource() == downButton) {
				swap (DOWN);
			}
			
			// Moving entries ends any edit, since the selection and the field may no longer match.
			leaveEditMode ();
		}
	};
}

/*
 * Edits the value of one builder option held by a VisualOption. For a list option the dialog shows
 * a ListField whose entries come from splitting the current value, and OK joins the edited entries
 * back into one string. For any other option, open() skips the list and asks for a single value at
 * once. New entries come from a file, directory, class or text prompt chosen by the range's dialog
 * ID. The ListField reaches back into the dialog for isClasspath, visualOption and these prompts.
 */
package com.norrerel.jamaica.eclipse.ui;

import com.norrerel.jamaica.eclipse.JavaProjectTypes;

import java.io.File;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IJavaModel;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.search.IJavaSearchConstants;
import org.eclipse.jdt.core.search.IJavaSearchScope;
import org.eclipse.jdt.core.search.SearchEngine;
import org.eclipse.jdt.internal.corext.util.JavaModelUtil;
import org.eclipse.jdt.internal.ui.dialogs.TypeSelectionDialog;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.preference.ListEditor;
import org.eclipse.jface.preference.PreferenceStore;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Shell;

public class OptionEditDialog extends Dialog {

	VisualOption visualOption;

	/**
	 * True for the options named "classpath" and "Xbootclasspath". It selects File.pathSeparator
	 * instead of a space both when the value is split into entries and when entries are joined on
	 * OK, and it adds the "Add JAR..." button.
	 */
	private boolean isClasspath=false;
   
	public OptionEditDialog(Shell parentShell, VisualOption visualOption) {
		super(parentShell);
		
		// Adds SWT.RESIZE to the default style so the user can enlarge the list.
		setShellStyle(getShellStyle()|SWT.RESIZE);
		
		this.visualOption=visualOption;
		if(visualOption.getOption().getName().equals("classpath")
		   || visualOption.getOption().getName().equals("Xbootclasspath"))
		   isClasspath=true;
	}

	/**
	 * For a non-list option the value is replaced only when the prompt returns non-null, that is,
	 * when the user confirmed. The method then returns 0 without showing this dialog.
	 */
	public int open() {
		if ( visualOption.getOption().getRange().isListOption() ){
			return super.open();
		} else{
			// We only have one option -> don't show edit list dialog
			String newENtry=openNewEntryDialog();
			if ( newENtry != null )
				visualOption.setValue(newENtry);
		}
		return 0;
	}

	protected Control createDialogArea(final Composite parent) {
	
		Composite composite = (Composite) super.createDialogArea(parent);
		
		// Create a ListEditor for the list of options
		listField = new ListField(this, "", "\nOption '" + 
				 				  visualOption.getOption().getName() + "'", 
								  composite);
		// createContent must run after construction: it fetches the list control, adds the buttons
		// and loads the entries from the current value.
		listField.createContent();
		return composite;
	}
	
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("Editing Jamaica Builder options");
	}

	protected void okPressed() {
		String completeList="";
		// Example: entries "a.jar" and "b.jar" give "a.jar:b.jar" for a classpath option where the
		// path separator is ':', and "a.jar b.jar" for other options. With no entries the value
		// becomes the empty string.
		for(int i=0; i<listField.getList().getItemCount(); i++){
			completeList+=(i>0?isClasspath?File.pathSeparator:" ":"") +
			              listField.getList().getItem(i);
		}
		visualOption.setValue(completeList);
		close();
	}
	
	private String openNewEntryDialog() {
		// Each of the four prompts returns null when the user cancels.
		switch (visualOption.getOption().getRange().getDialogID()){
		case 2: // file dialog
			return openFileDialog(); 
		case 3: // directory dialog
			return openDirectoryDialog();
		case 4: // class browser
			return openClassBrowser();
		default: return openInputDialog();
		}		
	}

	private String openClassBrowser() {
		// The search is limited to the project named in the current launch configuration, so only
		// its classes are offered.
		IJavaSearchScope scope= SearchEngine.createJavaSearchScope(new IJavaElement[] { getJavaProject() });
		ProgressMonitorDialog progMonDialog = new ProgressMonitorDialog(getShell());

		// A separate trim-only shell parents the browser and is disposed as soon as open()
		// returns, whatever the result.
		Shell browserShell = new Shell(SWT.DIALOG_TRIM);
		TypeSelectionDialog dialog= new TypeSelectionDialog(browserShell, 
				                                            progMonDialog, IJavaSearchConstants.CLASS,
				                                            scope);

		dialog.setTitle("Class Browser");
		dialog.setMessage("Enter a class name");

	
		int result= dialog.open();
		browserShell.dispose();
		if (result == Window.OK){
			// Only the first selected type is used, and its fully qualified name becomes the
			// entry.
			IType type= (IType) dialog.getFirstResult();
			if (type != null)
					return JavaModelUtil.getFullyQualifiedName(type);
		}
		return null;
	
	}

	final String openFileDialog() {
		Shell fileShell = new Shell(SWT.DIALOG_TRIM);
		FileDialog fileDialog = new FileDialog(fileShell,
				                               SWT.OPEN);
		fileDialog.setText("File Browser");
		// Browsing starts at the workspace instance location.
		fileDialog.setFilterPath(Platform.getInstanceLocation().toString());
		String fileName = fileDialog.open();
		fileShell.dispose();
		return fileName;
	}

	private String openDirectoryDialog() {
		Shell directoryShell = new Shell(SWT.DIALOG_TRIM);
		DirectoryDialog directoryDialog = new DirectoryDialog(directoryShell,
													 SWT.NONE);
		directoryDialog.setText("Directory Browser");
		directoryDialog.setFilterPath(Platform.getInstanceLocation().toString());
		String directoryName = directoryDialog.open();
		directoryShell.dispose();
		return directoryName;
	}

	private String openInputDialog() {
		Shell inputParent = new Shell(SWT.DIALOG_TRIM);
		// The input dialog's parent is a child of inputParent, so disposing inputParent afterwards
		// also disposes this child shell.
		Shell inputDialog = new Shell(inputParent);
		inputDialog.setText("Input Dialog");
		InputDialog newEntrydialog=
			new InputDialog(inputDialog, "Adding a new entry", 
							"Add a new entry for option '" + visualOption.getOption().getName() + "':",
							"", null);
		int result = newEntrydialog.open();
		inputParent.dispose();
		if ( result == Window.OK ){ 
			return newEntrydialog.getValue();
		}
		else
			return null;
	}
	
	private IJavaProject getJavaProject(){
		String currentProjectName="";

		try {
			// If reading "@projectName" fails, the name stays "" and the project is still looked
			// up under that name.
			currentProjectName = JavaProjectTypes.getCurrentConfig().getAttribute("@projectName", (String)null);
		} catch (CoreException e){
			System.err.println("Jamaica Plugin: Error getting attribute @projectName");
		}
		        
        return getJavaModel().getJavaProject(currentProjectName);

	}

    private IJavaModel getJavaModel(){
        return JavaCore.create(getWorkspaceRoot());
    }
    
    private IWorkspaceRoot getWorkspaceRoot(){
        return ResourcesPlugin.getWorkspace().getRoot();
    }
		
	private ListField listField = null;
                                                                                                                                           

	/**
	 * ListEditor subclass whose private PreferenceStore only serves as a buffer. createContent
	 * writes each split token under "entry_0", "entry_1", and so on, and load() then obtains the
	 * items through parseString, which reads those keys back in order.
	 */
	static class ListField extends ListEditor {
		private int entryCount;
		List listControl;
		private Composite parent;
		private Button jarButton;
		Button editButton;
		private PreferenceStore preferenceStore;
		final OptionEditDialog optionDialog;
		
		ListField(OptionEditDialog opDialog, String name, String labelText, Composite parent) {
			super(name, "\n"+labelText, parent);
			optionDialog=opDialog;
			preferenceStore = new PreferenceStore();
			this.parent=parent;
		}
		
		public void createContent(){
			// Create list and add selection listener
			listControl=this.getListControl(parent);
		
			listControl.addSelectionListener(new SelectionAdapter(){
				public void widgetSelected(SelectionEvent e){
					// Edit is enabled only while an item is selected.
					editButton.setEnabled(listControl.getSelectionIndex()>=0?true:false);
				}
			});
			
			// If the option is a classpath option (i.e., -classpath or -Xbootclasspath) than
			// create a button "Add JAR..."
			if (optionDialog.isClasspath){
				Composite parentComposite = getButtonBoxControl(parent);
				jarButton = new Button(parentComposite, SWT.NONE);
				GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
				jarButton.setLayoutData(gridData);
				jarButton.setText("Add JAR...");
				jarButton.addSelectionListener(new SelectionAdapter() {
					public void widgetSelected(SelectionEvent e){
						// Reuses the dialog's file chooser; a chosen path is appended to the list.
						String jarFileName=optionDialog.openFileDialog();
						if (jarFileName!=null)
							listControl.add(jarFileName);
					}
				});
				jarButton.setEnabled(true);
			}

			
			Composite parentComposite = getButtonBoxControl(parent);
			editButton = new Button(parentComposite, SWT.NONE);
			GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
			editButton.setLayoutData(gridData);
			editButton.setText("Edit...");
			editButton.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e){
					// The index is captured first so that setItem replaces the same entry whose
					// text was shown in the prompt.
					int index = listControl.getSelectionIndex();
					if (index < 0)
						return;
					Shell editingShell = new Shell();
					InputDialog dialog=
						new InputDialog(editingShell, "Editing options", "Enter a value for option -" + 
								        optionDialog.visualOption.getOption().getName() , 
								        listControl.getItem(listControl.getSelectionIndex()), null);
					
					int result = dialog.open();
					editingShell.dispose();
					if (result == Window.OK)
						listControl.setItem(index, dialog.getValue());
				}
			});
			// Starts disabled because nothing is selected yet.
			editButton.setEnabled(false);
			
			// load() only reads when a preference store is set, so this must come before load()
			// below.
			setPreferenceStore(preferenceStore);

			entryCount = 0;

			String optionValue= optionDialog.visualOption.getValue();
			
			String separator;
			if (optionDialog.isClasspath)
				separator=File.pathSeparator;
			else
				separator=" ";
			
			// Delimiters are not returned and runs of separators yield no empty tokens, so "-a
			// -b" gives two entries, "-a" and "-b".
			StringTokenizer tokenizer = 
				new StringTokenizer (optionValue, separator, false);

			while (tokenizer.hasMoreTokens()){
				try {
					preferenceStore.putValue("entry_"+entryCount, tokenizer.nextToken());
					entryCount++;
				} catch (NoSuchElementException e) { }
			}
			
			
			load();
			
			
			// Select first item with an error
			listControl.select(getErrorItem());
		}
		
		/**
		 * Scans the entries in order and returns the index of the first one that does not name an
		 * existing file, selecting it. If every entry exists, it returns the item count. Example:
		 * with entries "lib" and "missing.jar" where only "lib" exists on disk, the result is 1.
		 */
		private int getErrorItem(){
			int i=0;
			boolean fileExits=true;
			while ( i < listControl.getItemCount() && fileExits){
				if (!new File(listControl.getItem(i)).exists()){
					fileExits=false;
					listControl.select(i);
				} else
					i++;
			}
			
			return i;
		}
		
		protected String createList(String[] items) {
						return null;
					}

		/**
		 * The Add button gets its entry from the same prompt that open() uses for single values,
		 * so a cancelled prompt adds nothing.
		 */
		protected String getNewInputObject() {
			return optionDialog.openNewEntryDialog();
		}
		
		/**
		 * Ignores stringList. The array has entryCount elements, and element i is the value
		 * createContent stored under "entry_i".
		 */
		protected String[] parseString(String stringList) {
			String[] list = new String[entryCount];
			for ( int i=0; i<entryCount; i++)
				list[i]=preferenceStore.getString("entry_"+i);
			
			return list;
		}
					
		private List getList() {
			return listControl;
		}
		
	}
	
}

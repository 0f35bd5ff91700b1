/*
 * Builds the "User defined remote execution" part of a launch tab and moves its settings between
 * the widgets and a launch configuration. createControl adds a bold radio button, then a row with
 * a label, a command text field and a browse button straight into the given parent; it must run
 * before any other method, since they all use those widgets. Selecting the radio or editing the
 * command asks the owning tab to refresh the dialog. initializeFrom and performApply read and
 * write the command under ATTR_COMMAND and the chosen type under "remoteExecutionType".
 * initControls and setControlsEnabled switch the row's widgets on or off to follow the radio.
 */
package com.norrerel.jamaica.eclipse.ui;

import com.norrerel.jamaica.eclipse.target.ScriptDownload;
import com.norrerel.jamaica.eclipse.target.ScriptRemoteExecution;

import java.util.ArrayList;
import java.util.Iterator;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Platform;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class ScriptRemoteExecutionComposite extends RemoteExecutionType {
    
    /**
     * The owning tab: it receives every dialog refresh request, and initControls uses it to enable
     * the general controls.
     */
    private TargetRemoteExecutionTab targetRemoteExecutionTab;
    /**
     * Holds the label, the command field and the browse button, in the order they are created;
     * setControlsEnabled toggles only these, and the radio is handled apart so it can stay
     * clickable.
     */
    private ArrayList controls = new ArrayList();
    private Button typeSelection;
    Text scriptText;
    private Button scriptBrowse;
    private Label fileLabel;
    /**
     * Key for the command text; the radio state is stored under "remoteExecutionType" instead.
     */
    public final static String ATTR_COMMAND = "scriptRemoteExecutionCommand";
    
    public ScriptRemoteExecutionComposite(TargetRemoteExecutionTab tab){
        this.targetRemoteExecutionTab = tab;
    }
    
    /**
     * Adds the widgets to parent itself and returns parent, not the new holder composite. The
     * holder has two equal columns but only one child, so the command row takes the left half and
     * the right half stays empty.
     */
    public Composite createControl(Composite parent) {
        typeSelection = new Button(parent, SWT.RADIO);
        typeSelection.setText("User defined remote execution");
        // Copies the first FontData and ORs in bold. The new Font belongs to this button and is
        // disposed with it; if anything fails, the error is only printed and the radio keeps its
        // default font.
        try{
            FontData fdata = typeSelection.getFont().getFontData()[0];
            fdata.setStyle(fdata.getStyle()|SWT.BOLD);
            final Font font = new Font(parent.getDisplay(),fdata);
            typeSelection.setFont(font);
            typeSelection.addDisposeListener(new DisposeListener(){
                public void widgetDisposed(DisposeEvent e){
                    font.dispose();
                }
            });
        }catch(Throwable t){
            t.printStackTrace(System.err);
        }
        typeSelection.addSelectionListener(new SelectionAdapter() {
            
            public void widgetSelected(SelectionEvent e){
                // Enabling is worked out before the dialog is told, so the dialog sees the new
                // state when it queries the tab.
                initControls();
                updateLaunchConfigurationDialog();
            }
        });
        
        Composite c = new Composite(parent,SWT.NONE);
        c.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        GridLayout l = new GridLayout();
        l.makeColumnsEqualWidth = true;
        l.marginHeight = 0;
        l.marginWidth = 0;
        l.numColumns = 2;
        c.setLayout(l);
        
        Composite scripting = new Composite(c,SWT.NONE);
        scripting.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        l = new GridLayout();
        l.marginHeight = 0;
        l.marginWidth = 0;
        l.numColumns = 3;
        scripting.setLayout(l);
        
        fileLabel = new Label(scripting,SWT.LEFT);
        fileLabel.setText("Command:");
        controls.add(fileLabel);
        
        scriptText = new Text(scripting,SWT.SINGLE|SWT.BORDER);
        GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
        scriptText.setLayoutData(gridData);
        // Fires on typing and also on setText from the browse button or initializeFrom, so loading
        // a configuration also triggers a refresh.
        scriptText.addModifyListener(new ModifyListener(){
            public void modifyText(ModifyEvent e){
                updateLaunchConfigurationDialog();
            }
        });
        controls.add(scriptText);
        
        scriptBrowse = new Button(scripting,SWT.PUSH);
        scriptBrowse.setText("Browse...");
        scriptBrowse.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e){
                // Null means the dialog was cancelled, and the field is left as it was.
                String val = openFileDialog();
                if(val != null){
                    scriptText.setText(val);
                }
            }
        });
        controls.add(scriptBrowse);
        
        return parent;
    }
    
    /**
     * A throwaway shell parents the dialog and is disposed in finally, whether open returns or
     * throws. Returns the chosen path, or null on cancel.
     */
    final String openFileDialog() {
        Shell shell = new Shell(
                SWT.DIALOG_TRIM);
        FileDialog dialog = new FileDialog(shell,
                SWT.OPEN);
        dialog.setText("File Browser");
        // Open the dialog in the folder, of the workspace.
        String fileName = Platform.getInstanceLocation().toString();
        dialog.setFilterPath(fileName);
        try{
            return dialog.open();
        }finally{
            shell.dispose();
        }
    }
    
    public String getTypeTitle(){
        return ScriptDownload.ID; //XXX this is the same download type ID. Is this a problem?
    }
    
    public void setDefaults(ILaunchConfigurationWorkingCopy config) {
    }
    
    /**
     * The type ID is written only while the radio is selected, so an unselected radio leaves
     * whatever another section wrote. The command and configID are written in every case.
     */
    public void performApply(ILaunchConfigurationWorkingCopy config) {
        if(typeSelection.getSelection()){
            config.setAttribute("remoteExecutionType",ScriptRemoteExecution.ID);
        }
        config.setAttribute(ATTR_COMMAND,scriptText.getText());
        config.setAttribute("configID",config.getName());
    }
    
    public void initializeFrom(ILaunchConfiguration config) {
        try{
            // A missing attribute reads as "none", which never matches, so the radio is cleared.
            String type = config.getAttribute("remoteExecutionType","none");
            if(type.equals(ScriptRemoteExecution.ID)){
                typeSelection.setSelection(true);
            }else{
                typeSelection.setSelection(false);
            }
            scriptText.setText(config.getAttribute(ATTR_COMMAND,""));
        }catch(CoreException e){
            System.err.println("Jamaica Plugin: Error loading values from download script launch config");
            e.printStackTrace();
        }
    }
    
    protected void updateLaunchConfigurationDialog(){
        targetRemoteExecutionTab.updateLaunchConfigurationDialog();
    }
    
    
    /**
     * Does nothing, so this section never reports an error.
     */
    protected void validate(){
    }
    
    protected void setControlsEnabled(boolean enabled){
        setControlsEnabled(enabled,false);
    }
    
    /**
     * With includeRadio false, the radio's enabled state is not touched.
     */
    protected void setControlsEnabled(boolean enabled,boolean includeRadio){
        Iterator it = controls.iterator();
        while(it.hasNext()){
            Control c = (Control) it.next();
            c.setEnabled(enabled);
        }
        if(includeRadio){
            typeSelection.setEnabled(enabled);
        }
    }
    
    /**
     * When selected, the tab's general controls and all of this section's widgets, radio included,
     * are enabled. When not selected, the row is disabled but the radio is re-enabled so the user
     * can still pick this type.
     */
    protected void initControls(){
        if(typeSelection.getSelection()){
            targetRemoteExecutionTab.setGeneralControlsEnabled(true);
            setControlsEnabled(true,true);
        }else{
            setControlsEnabled(false,false);
            typeSelection.setEnabled(true);
        }
    }
    
}

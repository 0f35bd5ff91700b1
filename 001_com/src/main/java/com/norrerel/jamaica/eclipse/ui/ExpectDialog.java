/*
 * Edits, in a modal dialog with a monospaced text area, the expect command sequence stored under
 * one launch-configuration key. The key given to the constructor picks which bundled template is
 * offered and which of the two static strings receives the text, so one class serves both the
 * execution and the download sequences. The configuration stores the text with "<br>" between
 * lines, and the dialog shows it with newlines. createDialogArea converts on load, and okPressed
 * converts back and saves the working copy from TargetSiteAccess.
 */
package com.norrerel.jamaica.eclipse.ui;

import com.norrerel.jamaica.eclipse.target.TargetSiteAccess;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.jdt.internal.ui.JavaPlugin;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class ExpectDialog extends TitleAreaDialog {
    Text textArea;
    private Button template;
    String attrExpectCommands;
    /**
     * Shared by every dialog instance. These hold the text last loaded or accepted for the execute
     * key and for any other key, and ExpectRemoteExecutionComposite copies the execute one into
     * its configuration.
     */
    public static String EXPECT_EXECUTE_COMMANDS  = "";
    public static String EXPECT_DOWNLOAD_COMMANDS = "";

    public ExpectDialog(Shell parentShell, String attrExpectCommands) {
        super(parentShell);
        // This must be assigned before create(), because create() builds the dialog area, which
        // reads this key. The title and message need the title area that create() makes, and
        // open() then reuses this shell.
        this.attrExpectCommands = attrExpectCommands;
        super.create();
        setTitle("Expect Configuration");
        setMessage("Define the command sequence to execute the application on your target using the expect command:\n");
    }

    protected Control createDialogArea(Composite parent) {
        super.createDialogArea(parent);
        textArea = new Text(parent, SWT.MULTI | SWT.H_SCROLL
             | SWT.V_SCROLL);
        try {
            // The font is created here, so it is disposed together with the text area. If creation
            // fails, the default font stays.
            final Font font = new Font(textArea.getDisplay(), "Courier", 11, SWT.NORMAL);
            textArea.setFont(font);
            textArea.addDisposeListener(new DisposeListener() {
                public void widgetDisposed(DisposeEvent e) {
                    font.dispose();
                }
            });
        } catch (Throwable t) {t.printStackTrace(System.err);}
        GridData layoutData = new GridData(GridData.FILL_BOTH);
        textArea.setLayoutData(layoutData);
        String expect = "";
        try {
            // Reads the current working copy from TargetSiteAccess, not a configuration passed in.
            // An empty attribute falls back to the template matching the key.
            ILaunchConfigurationWorkingCopy config = TargetSiteAccess.getCurrentConfig();
            expect = config.getAttribute(attrExpectCommands, "");
        }
        catch(CoreException ce) {
            ce.printStackTrace();
        }
         
        if (expect.equals(""))
        {
            if(attrExpectCommands.equals(ExpectRemoteExecutionComposite.ATTR_EXPECT_COMMANDS))
                expect = loadTemplateFile("ExpectTemplateExecute.txt");
            else 
                expect = loadTemplateFile("ExpectTemplateDownload.txt");
        }

        expect = TargetSiteAccess.replaceSubstring(expect,"<br>","\n");
        if(attrExpectCommands.equals(ExpectRemoteExecutionComposite.ATTR_EXPECT_COMMANDS))
            EXPECT_EXECUTE_COMMANDS = expect;
        else EXPECT_DOWNLOAD_COMMANDS = expect;
        textArea.setText(expect);

        return parent;
    }

    protected void okPressed() {
        // Saves into the same working copy the dialog loaded from. A failed doSave is only
        // printed, and the dialog still closes.
        ILaunchConfigurationWorkingCopy config = TargetSiteAccess.getCurrentConfig();
        String expect = textArea.getText();
        expect = TargetSiteAccess.replaceSubstring(expect,"\n", "<br>");
    	config.setAttribute(attrExpectCommands, expect);
        if(attrExpectCommands.equals(ExpectRemoteExecutionComposite.ATTR_EXPECT_COMMANDS))
            EXPECT_EXECUTE_COMMANDS = expect;
        else EXPECT_DOWNLOAD_COMMANDS = expect;

    	try
        {
            config.doSave();
        }
    	catch(CoreException ce) { ce.printStackTrace(); }
    	super.okPressed();
    }

/**
 * Reads a resource beside this class line by line and joins the lines with "<br>", with no
 * trailing separator. For example, lines "spawn" and "expect" give "spawn<br>expect". A read error
 * is logged and the lines read so far are returned.
 */
final String loadTemplateFile(String templateName)
{
	BufferedReader examplereader = null;
    String lineseperator = "<br>";
	StringBuffer result = new StringBuffer(512);
	
	try
	 {
		examplereader = new BufferedReader( new InputStreamReader( ( getClass().getResourceAsStream( templateName ) ) ) );
		
		String s;
		while ( ( s = examplereader.readLine() ) != null )
		{
			if ( result.length() > 0 )
				result.append( lineseperator );
			result.append( s );
		}
	 }
	catch ( IOException e1 )
	 {
		JavaPlugin.log( e1 );		
	 }
	finally
	 {
		if( examplereader != null )
			try
			{
				examplereader.close();
			}
		catch ( IOException e1 )
			{
			}
	 }
	return result.toString();
 }

    protected void createButtonsForButtonBar(Composite parent) {
        super.createButtonsForButtonBar(parent);
        // Added after the standard OK and Cancel buttons. The base dialog acts only on the OK and
        // Cancel ids, so this button keeps the dialog open and only replaces the text, which is
        // saved only on OK.
        template = createButton(parent, IDialogConstants.RETRY_ID,
            "Load Template", false);
        template.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                String template = "";
                if(attrExpectCommands.equals(ExpectRemoteExecutionComposite.ATTR_EXPECT_COMMANDS))
                    template = loadTemplateFile("ExpectTemplateExecute.txt");
                else template = loadTemplateFile("ExpectTemplateDownload.txt");
                String sTemplate = TargetSiteAccess.replaceSubstring(template,"<br>","\n");
                textArea.setText(sTemplate);
            }
        });
    }
}

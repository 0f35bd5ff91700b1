/*
 * Lets the user edit a plain string option value in a blocking JFace input dialog that starts with
 * the text field's current contents, and keeps the entered string only when the dialog ends with
 * OK.
 */
package com.norrerel.jamaica.eclipse.ui;

import com.norrerel.jamaica.eclipse.Messages;
import com.norrerel.jamaica.eclipse.options.Option;

import java.text.MessageFormat;

import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class SimpleOptionEditor extends OptionEditor{

  InputDialog dialog;

  /**
   * Creates a Option Editor for Options whose values
   * are plain strings, e.g. StringOption and IntegerOption.
   */
  public SimpleOptionEditor(Shell parentShell, Option option, Text textfield){
    super(parentShell, option, textfield);
    // The message embeds the option name through MessageFormat, and the null argument means no
    // input validator is attached.
    dialog = new InputDialog(parentShell, 
                             Messages.getString("SimpleOptionEditor.0"),
                             MessageFormat.format(Messages.getString("SimpleOptionEditor.1"),
                                                  option.getName()),
                             textfield.getText(),
                             null);
    dialog.setBlockOnOpen(true);
  }
  
  public int open(){
    // Returning CANCEL here leaves resultString unchanged, as it also stays when the user cancels.
    if(dialog == null) return InputDialog.CANCEL;
    int rc = dialog.open();
    if(rc == InputDialog.OK){
      resultString = dialog.getValue();
    }
    return rc;
  }
}

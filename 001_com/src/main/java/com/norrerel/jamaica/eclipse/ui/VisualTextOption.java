/*
 * Shows a string option as a row of three layout columns: one composite with the three radio
 * buttons and a bold name label, then a two-column composite with a text field and an edit button.
 * It builds this without calling the superclass createControls, so no titled group is made, but it
 * reuses the inherited text field, its modify listener and its enablement handling. The edit
 * button opens an editor from OptionEditorFactory and copies any non-null result into the field.
 */
package com.norrerel.jamaica.eclipse.ui;

import com.norrerel.jamaica.eclipse.Messages;
import com.norrerel.jamaica.eclipse.options.Option;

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
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Represents an StringOption.
 */
public class VisualTextOption extends VisualIntegerOption{

  private Label label;
  /**
   * Set from the constructor argument, the same object passed to the superclass.
   */
  Option option;
  private Button editButton;

  public VisualTextOption(Option option, Composite parent) {

    super(option, parent);
    this.option = option;
  }

  /**
   * Creates the Swt controls to represent the underlying option
   * @param parent the parent Composite
   */
  public void createControls(Composite parent) {
    // A plain composite with four columns holds the three radio buttons and the label, which
    // replaces the titled group used by the other options.
    Composite radioButtons = new Composite(parent, SWT.NONE);
    GridLayout gridLayout = new GridLayout();
    
    gridLayout.numColumns = 4;
    radioButtons.setLayout(gridLayout);
    GridData gridData = new GridData(GridData.FILL, 0, true, false);
    
    radioButtons.setLayoutData(gridData);
    addContextHelp(radioButtons);
    
    // The radio buttons are created before the label so they take the first three columns and the
    // label the fourth.
    optionControls = new OptionSelectionControls(this, radioButtons);
    
    /* this label is unique for the VisualTextOption. For all switch Options
     * theres the same named Group 
     */
    label = new Label(radioButtons, SWT.NONE );
    // Same bold-font step as for the group: the font is disposed with the label, and any failure
    // only leaves the normal font.
    try
      {
	FontData fd = label.getFont().getFontData()[0];
	
	fd.setStyle(fd.getStyle() | SWT.BOLD);
	final Font boldFont = new Font( radioButtons.getDisplay(), fd );
	label.setFont( boldFont );
	label.addDisposeListener(new DisposeListener(){
	    public void widgetDisposed(DisposeEvent e){
	      boldFont.dispose();
	    }
	  });
      }
    catch( Throwable th )
      {
	th.printStackTrace(System.err);
      }
    GridData labelGridData = new GridData();
    labelGridData.grabExcessHorizontalSpace = false;
    labelGridData.horizontalAlignment = GridData.END;
    label.setText(option.getName());
    label.setLayoutData(labelGridData);

    // create a Composite for the text field and the edit button
    Composite optionComposite = new Composite(parent, SWT.NONE);
    // The second composite spans two grid columns, which together with the radio composite makes
    // up the three columns that getNumColums reports.
    gridLayout = new GridLayout();
    
    gridLayout.numColumns = 2;
    optionComposite.setLayout(gridLayout);
    gridData = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
    
    gridData.grabExcessHorizontalSpace = true;
    gridData.horizontalSpan = 2;
    optionComposite.setLayoutData(gridData);

    addContextHelp(optionComposite); 

    text = new Text(optionComposite, SWT.BORDER | SWT.SINGLE);
    GridData textDataLayout = new GridData(GridData.FILL_HORIZONTAL);
    textDataLayout.grabExcessHorizontalSpace=true;
    // A width hint of 1 keeps the field's preferred width small, so a long value does not widen
    // the layout and the field only grows by grabbing spare space.
    textDataLayout.widthHint = 1;
    text.setLayoutData(textDataLayout);
    text.addModifyListener(new ModifyListener(){
	public void modifyText(ModifyEvent e){
	  updateLaunchConfigurationDialog();
	}
      });
		  
    ////////////// edit button ////////////////
    editButton = new Button(optionComposite, SWT.NONE);
    editButton.setText(Messages.getString("VisualTextOption.0")); 
    editButton.addSelectionListener(new SelectionAdapter(){
	/**
	 * Opens an OptionEditor for the option and copies its result
	 * into the text field.
	 * @param evt the SelectionEvent
	 */
	public void widgetSelected(SelectionEvent evt){
	  // The editor starts from the text field's contents; after open, a cancelled editor yields
	  // null and the field is left as it was.
	  OptionEditor editDialog = OptionEditorFactory.createDialog( option, text);
	  editDialog.open();
	  String newValue = editDialog.getResultString();
		
	  if(newValue != null){
	    // Setting the text fires the modify listener, which refreshes the launch configuration
	    // dialog.
	    text.setText(newValue);
	  }
	}
      });
  }

  /**
   * Must match the columns used in createControls, since RowLayouter uses this count to decide
   * when to start a new row.
   */
  public int getNumColums(){
    return 3;
  }

  /**
   * The edit button is enabled together with the text field, only while the state is ON.
   */
  protected void setControlsEnabled(boolean b){
    super.setControlsEnabled(b);
    editButton.setEnabled(b);
  }

  protected boolean isValid(){
    return true;
  }
}

/*
 * Adds a text field for an integer value to the bold group of radio buttons, using a four-column
 * grid so the field sits beside the buttons. Edits trigger a dialog refresh, the field is enabled
 * only while the state is ON, and withIn checks its contents against an IntegerRange, reading a
 * trailing k, K or M as a multiplier.
 */
package com.norrerel.jamaica.eclipse.ui;

import com.norrerel.jamaica.eclipse.JamaicaPlugin;
import com.norrerel.jamaica.eclipse.options.Option;
import com.norrerel.jamaica.range.IntegerRange;
import com.norrerel.jamaica.range.Range;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

/**
 * Represents an IntegerOption.
 */ 
public class VisualIntegerOption extends VisualBooleanOption
{
  protected Text text;
  
  public VisualIntegerOption(Option option, Composite parent)
  {
    super(option, parent);
  }
  
  public void createControls(Composite parent) 
  {
    super.createControls(parent);

    // Added after super.createControls, so the field takes the fourth grid column after the three
    // radio buttons.
    text = new Text(radioButtonsGroup,  SWT.BORDER );
    
    GridData gridData = new GridData(GridData.FILL, 0, true, false);
    text.setLayoutData(gridData);
    text.addModifyListener(new ModifyListener(){
	public void modifyText(ModifyEvent e){
	  updateLaunchConfigurationDialog();
	}
      });
  }
  
  protected void setLayoutData()
  {
    GridLayout gridLayout = new GridLayout();
    gridLayout.numColumns = 4;
    radioButtonsGroup.setLayout(gridLayout);

    GridData gridData = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
    gridData.horizontalSpan = 1;
    gridData.grabExcessHorizontalSpace = true;
    radioButtonsGroup.setLayoutData(gridData);
  }
  
  public boolean withIn(Range range) 
  {
    try{	
      // Text.getText(start, end) includes end, so charCount-2 drops only the suffix: "16k" gives
      // 16 times 1024, that is 16384. Only an uppercase M means 1024*1024.
      if(text.getText().endsWith("k") || 
	 text.getText().endsWith("K")) 
	return ((IntegerRange)range).accepts(Math.multiplyExact(Integer.parseInt(text.getText(0,text.getCharCount()-2)), 1024));
      else if(text.getText().endsWith("M"))
	return ((IntegerRange)range).accepts(Math.multiplyExact(Integer.parseInt(text.getText(0,text.getCharCount()-2)), 1024*1024));
      
      // Text that does not parse, or a multiplication that overflows int, makes the check return
      // false instead of throwing.
      return ((IntegerRange)range).accepts(Integer.parseInt(getValue()));
    
    }catch(NumberFormatException e){return false;}
    catch(ArithmeticException e){return false;}
  }
  
  public String getValue(){
    return text.getText();
  }

  protected void updateValueFromConfig(ILaunchConfiguration config,
				       boolean initializing)
  {
    String value = "";
    try
      {
	value = config.getAttribute(getOptionValueAttribute(), "");
      }
    catch(CoreException ce)
      {
	JamaicaPlugin.log(ce);
      } 
    // The field is written only while initializing and only for a non-empty stored value that
    // differs, so later reloads never overwrite what the user typed.
    if(!value.equals(text.getText()))
      {
	if(value.length() > 0)
	  {
	    if(initializing)
	      {
		text.setText(value);
	      }
	  }
      }
  }

  protected boolean isValid()
  {
    return true;
  }

  /**
   * The text field follows the same enablement as the radio-selected state; the superclass call
   * has no effect of its own for the boolean case.
   */
  protected void setControlsEnabled(boolean b) 
  {
    super.setControlsEnabled(b);
    text.setEnabled(b);
  }
}

/*
 * Represents an on/off option as a bold titled group that holds the three radio buttons from
 * OptionSelectionControls and no value field. The state is read from the launch configuration
 * attribute built by getOptionStateAttribute, defaulting to OFF, and only ON enables the option's
 * controls. The option takes one layout column, carries no value and counts as valid.
 */
package com.norrerel.jamaica.eclipse.ui;

import com.norrerel.jamaica.eclipse.JamaicaPlugin;
import com.norrerel.jamaica.eclipse.options.Option;
import com.norrerel.jamaica.range.Range;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;

public class VisualBooleanOption extends VisualOption
{
  /**
   * Subclasses add their own widgets into this group after calling createControls here.
   */
  protected Group radioButtonsGroup;

  public VisualBooleanOption(Option option, Composite parent)
  {
    super(option);
  }

  /**
   * Creates SWT controls to represent the STATE this Option.
   * The user will be able to turn the underlying option on or off.
   * @param parent     Parent Composite
   * @see Option
   */
  public void createControls(Composite parent) 
  {
    //create a Group containing 3 radio buttons
    radioButtonsGroup = new Group(parent, SWT.NONE);
    try {
      //try to make it bold
      FontData fd = radioButtonsGroup.getFont().getFontData()[0];
      fd.setStyle(fd.getStyle() | SWT.BOLD);
      final Font boldFont = new Font(radioButtonsGroup.getDisplay(), fd);
      radioButtonsGroup.setFont(boldFont);
      // SWT fonts are operating system resources that are not freed with the widget, so the bold
      // font is disposed together with the group.
      radioButtonsGroup.addDisposeListener(new DisposeListener() {
        public void widgetDisposed(DisposeEvent e) {
          boldFont.dispose();
        }
      });
    } catch(Throwable th) {
      th.printStackTrace(System.err);
    }
    radioButtonsGroup.setText(option.getName());
    addContextHelp(radioButtonsGroup);
    setLayoutData();
    // Created last so the radio buttons sit inside the group after its layout is set;
    // setLayoutData may be overridden to give room for more columns.
    optionControls = new OptionSelectionControls(this, radioButtonsGroup);
  }
  
  protected void setLayoutData()
  {
    GridLayout gridLayout = new GridLayout();
    gridLayout.numColumns = 3;
    radioButtonsGroup.setLayout(gridLayout);

    GridData gridData = new GridData(GridData.FILL, 0, true, false);
    gridData.horizontalSpan = 1;
    radioButtonsGroup.setLayoutData(gridData);
  }
  
  /**
   * A boolean option has no value to check against a range, so every range check fails.
   */
  public boolean withIn(Range range)
  {
    return false;
  }
  
  public int getNumColums()
  {
    return 1;
  }
  
  public String getState()
  {
      return optionControls.getState();
  }
  
  protected String getValue() 
  {
    return null;
  }
  
  protected void updateStateFromConfig(ILaunchConfiguration config)
  {
    String state = OptionSelectionControls.OFF_STATE;
    try
      {
	// With a target, the attribute is the option name plus "." plus the target plus "_state"; in
	// the global tab it is the name plus "_state". A missing attribute or a logged CoreException
	// both leave OFF_STATE.
	state = config.getAttribute(getOptionStateAttribute(), 
				    OptionSelectionControls.OFF_STATE
				    );
      }
    catch(CoreException ce)
      {
	JamaicaPlugin.log(ce);
      } 
    optionControls.setState(state);
    // The state is read back from the controls rather than taken from the string, so an unknown or
    // hidden-global value ends up as OFF and disables the controls.
    setControlsEnabled(optionControls.getState().equals(OptionSelectionControls.ON_STATE));
  }
  
  protected void updateValueFromConfig(ILaunchConfiguration config,
				       boolean initializing)
  {
    return;
  }

  protected void setControlsEnabled(boolean b) 
  {
    //empty
  }

  protected boolean isValid() 
  {
    return true;
  }
}

package com.norrerel.jamaica.eclipse.ui;

import com.norrerel.jamaica.eclipse.Messages;
import com.norrerel.jamaica.eclipse.options.BooleanOption;
import com.norrerel.jamaica.eclipse.options.IntegerOption;
import com.norrerel.jamaica.eclipse.options.Option;
import com.norrerel.jamaica.eclipse.options.StringOption;
import com.norrerel.jamaica.range.Range;

import java.util.ArrayList;

import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.PlatformUI;

/**
 * Base for the UI of one Option: it builds the SWT controls, reads state and value from a launch
 * configuration, and notifies the hosting tab on edits.
 */
public abstract class VisualOption
{
  /**
   * The Option that is represented
   * in the UI
   */
  protected Option option;

  /**
   * The parent tab that hosts this option
   */
  protected BuilderTargetTab targetTab;
  
  protected OptionSelectionControls optionControls;
  
  /**
   * The target name given for this option. May be empty if
   * part of the Global or universal tab
   */
  protected String target;

  protected boolean initializing = true;

  protected ArrayList dependendOptions = new ArrayList();

  public static final String FROMGLOBAL = Messages.getString("VisualOption.0");

  protected VisualOption(Option option){
    this.option = option;
  }

  /**
   * Creates a new VisualOption for its underlying Option. 
   * @param o          the Option
   * @param parent     the parent Composite
   * @return a VisualOption
   */
  public static VisualOption newInstance(Option o, Composite parent){
    // The help context id is a fixed prefix plus the option name. It is set on the parent before
    // the type dispatch.
    PlatformUI.getWorkbench().getHelpSystem().setHelp(parent, "com.norrerel.jamaica.eclipse."
			  + o.getName());
    if (o instanceof BooleanOption){
      return new VisualBooleanOption(o, parent);
    } else if(o instanceof StringOption){
      return new VisualTextOption(o, parent);
    } 
    else if(o instanceof IntegerOption){
      return new VisualIntegerOption(o, parent);
    }
    // Any other Option type yields null, which callers must handle.
    return null;
  }

  public void addDependendChild(VisualOption o){
    dependendOptions.add(o);
  }

  /**
   * Sets reference to container tab. Used to update the Launch configuration.
   */
  public void setTargetTab(BuilderTargetTab ct){
    targetTab = ct;
    // target is read once here. An empty name marks the global tab. ct must not be null.
    target = targetTab.getTargetName();
  }

  /**
   * Creates SWT controls to represent the underlying option.
   * @param parent           the parent Composite
   */
  protected abstract void createControls(Composite parent);

  protected abstract boolean isValid();

  /**
   * Somes Options may need more than on column for their corresponding UI controls. 
   * @return number of colums required
   */
  protected abstract int getNumColums();

  /**
   * Sets the enablement of the SWT controls
   * @param b enables (true) these controls (like text fields) or not (false)
   */
  protected abstract void setControlsEnabled(boolean b);

  /**
   * Updates this option with values contained in the given configuration.
   * @param config the configuration to read from.
   */
  protected abstract void updateValueFromConfig(ILaunchConfiguration config,
						boolean initializing);
  
  protected abstract void updateStateFromConfig(ILaunchConfiguration config);
  
  /**
   *  Convenient method
   */
  protected void addContextHelp(Control control){
    PlatformUI.getWorkbench().getHelpSystem().setHelp(control, "com.norrerel.jamaica.eclipse."+option.getName()); 
  }

  public Option getOption(){
    return option;
  }

  /**
   * encode proper <option>.<target> and <option>.<target>_state
   */

  protected String getOptionValueAttribute(){
    // For example, option "foo" with target "x86" gives "foo.x86" and state "foo.x86_state"; in
    // the global tab these are just "foo" and "foo_state".
    return (option.getName())
      + (inGlobalTab()?"":"."+target);
  }

  public boolean inGlobalTab(){
    // target is null until setTargetTab runs, so calling this earlier throws NullPointerException.
    if(target.length() == 0) return true;
    else return false;
  }

  protected String getOptionStateAttribute(){
    return (getOptionValueAttribute())+"_state";
  }

  protected abstract String getState();
  
  protected abstract String getValue();

  /**
   * Checks the option's value against a given range of values (when possible).
   */
  public abstract boolean withIn(Range range);

  protected ArrayList getDependendOptions(){
    return dependendOptions;
  }
  
  /**
   * Convenient wrapper for
   * targetTab.updateLaunchConfigurationDialog();
   */
  public void updateLaunchConfigurationDialog(){
    // Radio and text listeners call this, so edits, including setText while loading, before
    // setTargetTab throw IllegalStateException.
    if(targetTab != null){
      targetTab.updateLaunchConfigurationDialog();
    }else{
      throw new IllegalStateException("Field targetTab in class VisualOption is null. Should have been set by BuilderOptionsGroupTab<init>");
    }
  }
}

/*
 * Shows three radio buttons (on, off, global) for one option and maps the selected one to one of
 * three localized state strings. Each button's listener switches the option's own controls on or
 * off through the given VisualOption and then asks its dialog to refresh. The global button is
 * hidden unless the option can be global and is shown outside the global tab, and a hidden global
 * button is ignored when reading or setting the state.
 */
package com.norrerel.jamaica.eclipse.ui;

import com.norrerel.jamaica.eclipse.Messages;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

public class OptionSelectionControls
{
  Button onRadio;
  Button offRadio;
  Button globalRadio;
  private Composite composite;


  public static final String ON_STATE = 
    Messages.getString("OptionSelectionControls.0");
  public static final String OFF_STATE = 
    Messages.getString("OptionSelectionControls.1");
  public static final String GLOBAL_STATE = 
    Messages.getString("OptionSelectionControls.2");
  
  public OptionSelectionControls(final VisualOption vo, Composite parent) 
  {
    composite = parent;

    //createOnRadioButton
    onRadio = new Button(parent, SWT.RADIO | SWT.LEFT);
    onRadio.setText(ON_STATE);
    // SWT notifies both the radio button that loses selection and the one that gains it, so each
    // listener checks getSelection to act only for the newly selected button.
    onRadio.addSelectionListener(new SelectionAdapter() {
	public void widgetSelected(SelectionEvent e) {
	  if(onRadio.getSelection()) {
	    // Only ON enables the option's own controls; OFF and GLOBAL both disable them before the
	    // dialog is refreshed.
	    vo.setControlsEnabled(true);
	    vo.updateLaunchConfigurationDialog();
	  }
	}
      });

    //  createOffRadioButton
    offRadio = new Button(parent, SWT.RADIO | SWT.LEFT);
    offRadio.setText(OFF_STATE);
    offRadio.addSelectionListener(new SelectionAdapter() {
	public void widgetSelected(SelectionEvent e) {
	  if(offRadio.getSelection()) {
	    vo.setControlsEnabled(false);
	    vo.updateLaunchConfigurationDialog();
	  }
	}
      });

    //  createGlobalRadioButton
    globalRadio = new Button(parent, SWT.RADIO | SWT.LEFT);
    globalRadio.setText(GLOBAL_STATE);
    globalRadio.addSelectionListener(new SelectionAdapter() {
	public void widgetSelected(SelectionEvent e) {
	  if(globalRadio.getSelection()) {
	    vo.setControlsEnabled(false);
	    vo.updateLaunchConfigurationDialog();
	  }
	}
      });

    //Global is only selectable for options that can be global, outside the global tab
    globalRadio.setVisible(vo.getOption().canBeGlobal() && !vo.inGlobalTab());			   
  }
  
  public String getState()
  {
    // When no visible button is selected, for example after setState was given an unknown string,
    // the result falls back to OFF_STATE.
    if(onRadio.getSelection())
      return ON_STATE;
    else if(offRadio.getSelection())
      return OFF_STATE;
    else if(globalRadio.getVisible() && globalRadio.getSelection())
      return GLOBAL_STATE;
    else {
      return OFF_STATE; //for robustness
    } 
  }
  
  public void setState(String state)
  {
    // Clearing all three first means at most one button stays selected and an unmatched string
    // leaves none selected.
    onRadio.setSelection(false);
    offRadio.setSelection(false);
    globalRadio.setSelection(false);
    if (state.equals(ON_STATE))
      {
	onRadio.setSelection(true);
      }
    else if (state.equals(OFF_STATE))
      {
	offRadio.setSelection(true);
      }
    else if (globalRadio.getVisible() && state.equals(GLOBAL_STATE))
      {
	globalRadio.setSelection(true);
      }
  }
}

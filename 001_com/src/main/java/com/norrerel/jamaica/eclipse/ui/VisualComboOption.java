/*
 * Shows one option as a bold titled group that holds a read-only combo filled with the given
 * choices, with the first choice selected when it is built. Picking an item sets the state to
 * "on", refreshes the target's launch configuration dialog and re-checks the option selections, in
 * that order. The option's value is simply the combo text, and its state is derived from whether
 * that text is empty.
 */
package com.norrerel.jamaica.eclipse.ui;

import com.norrerel.jamaica.eclipse.options.Option;
import com.norrerel.jamaica.range.Range;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;

/**
 * A VisualOption that has a combo-box to select an option from
 */
public class VisualComboOption extends VisualOption{

	private Combo  combo;
        
    private Group comboGroup;
	
	public VisualComboOption(Option option, String[] comboOptions, Composite parent, int tabType, VisualTarget visualTarget) {
		
		super(option, parent, tabType, visualTarget);
		
    	comboGroup = new Group(parent, SWT.NONE);
    	// If making the font bold fails, the trace is printed and the group keeps its default
    	// font. Otherwise the dispose listener frees the bold Font together with the group.
    	try {
    		//Trying to set bold font style
    		FontData fontData = comboGroup.getFont().getFontData()[0];
    		fontData.setStyle(fontData.getStyle()|SWT.BOLD);
    		final Font boldFont = new Font(comboGroup.getDisplay(), fontData);
    		comboGroup.setFont(boldFont);
    		comboGroup.addDisposeListener(new DisposeListener() {
    			public void widgetDisposed(DisposeEvent e) {
    				boldFont.dispose();
    			}
    		});
    	} catch (Throwable t) {
    		t.printStackTrace(System.err);
    	}    	
            comboGroup.setText(option.getName());
            this.addContextHelp(comboGroup);
    		GridLayout layout = new GridLayout();
    		layout.numColumns = 1;
	    	comboGroup.setLayout(layout);		        
	        
    		GridData gridData;

    		gridData = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
    		gridData.grabExcessHorizontalSpace = true;
    		comboGroup.setLayoutData(gridData);

            // Because the combo is READ_ONLY, its text can only be one of the items, or empty when
            // nothing is selected.
            combo = new Combo(comboGroup, SWT.SIMPLE | SWT.READ_ONLY | SWT.DROP_DOWN);
			gridData = new GridData(GridData.FILL_HORIZONTAL);
            combo.setLayoutData(gridData);
            // After setItems, the constructor selects index 0, so getState reports "on" from the
            // start whenever the first item is not empty.
            combo.setItems(comboOptions);
            
    		combo.addSelectionListener(new SelectionAdapter() {
    			public void widgetSelected(SelectionEvent e) {
    				setState("on");
					updateLaunchConfigurationDialog();
					checkOptionSelections();
    			}
    		});
            //initialise the combo box...
            combo.select(0);        
	}
//*********************************************************************	
	
	final void updateLaunchConfigurationDialog() {
		
		visualTarget.updateLaunchConfigurationDialog();
		
	}	

//*********************************************************************	
	public boolean withIn(Range range) {
		
		// Any range is accepted, since the value always comes from the fixed list of items.
		return true;
		
	}
	//*********************************************************************	
	
	
	public void initialize(String value, String state) {
				
		// The state argument is ignored, because the state always follows from the combo text.
		setValue(value);
		
	}
	//*********************************************************************
	
	/**
	 * 
	 * @return the text of the combo box
	 */
	public String getValue() {
		
		return combo.getText();
	}
//*********************************************************************	
	
	
	public void setValue(String value) {
		
		// On a read-only SWT combo, setText is ignored when the string is not one of the items.
		// For example, with items "a" and "b", setValue("c") keeps the current selection.
		combo.setText(value);
		
	}
//*********************************************************************
	
	public void updateView() {
		
		if (option.getDependency().fulfilled()) {
			comboGroup.setEnabled(true);
		} else {
			comboGroup.setEnabled(true);
		}
	}
	
	
	//*********************************************************************	
	//FIXME Should we also return "indetermined" as possible state??
	/**
	 * @return "on", if the text of the combo box is not empty and "off" otherwise. 
	 */
	public String getState() {
		if (!combo.getText().equals("")) {
			return "on";
		} else {
			return "off";
		}
	}
				
	//*********************************************************************	
	
	/**
	 * Copies the state to the combo box. For every state the combo box stays enabled.
	 */
	final void setState(String state) {
		if (state.equals("on")) {
			
			combo.setEnabled(true);
			
		} else if (state.equals("off")) {
			
			combo.setEnabled(true);
			
		} else {
			
			combo.setEnabled(true);
			
		}
	}
	
	
	//*********************************************************************	
	
	/**
	 * Selects the first item of the combo box, if there is one
	 */
	public void clear() {
		// When the combo has no items, clear changes nothing.
		if (combo.getItemCount() > 0)
			combo.select(0);
	}
						
//*********************************************************************
	public String validate() {
		
		// validate returns null for every value.
		return null;
	}


}//class

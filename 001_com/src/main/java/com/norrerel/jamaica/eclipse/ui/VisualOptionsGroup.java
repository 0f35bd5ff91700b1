package com.norrerel.jamaica.eclipse.ui;

import com.norrerel.jamaica.eclipse.JamaicaPlugin;
import com.norrerel.jamaica.eclipse.options.Option;

import java.util.AbstractCollection;
import java.util.Hashtable;
import java.util.Iterator;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;

/**
 * This class describes a Visual Option Group. An Option Groups groups visual option together. 
 * An Option Group can appear either GLOBALly or per target. Therefore a target tab can have as
 * many Visual Option Groups as there are GLOBAL Option Groups
 */
public class VisualOptionsGroup {

	
	/** All the options belonging to this Option GLOBALor TARGET*/
	private Hashtable options;
	
	/** Whether this option is a GLOBAL or TARGET */ 
	private int tabType;
	
	private String groupName;
	
	private TabItem  tabItem;
	
	private TabFolder targetTab;
	
	/**
	 * This is static, so it is shared by every group and every tab. Only the global "General"
	 * group assigns it, and every accessor below delegates to it. Those accessors and the
	 * classpath/destination hookups therefore need that group to have been built first.
	 */
	private static GeneralMainComposite mainComposite;

	//*********************************************************************
	public VisualOptionsGroup(AbstractCollection optionGroupOptions, BuilderTargetTab visualTarget, int type, String groupName) {
		
		options = new Hashtable();
		tabType = type;
		this.groupName = groupName;
		targetTab = visualTarget.getTabFolder();
		
		// Create a composite (tabFolder page)
		Composite pageComp = new Composite(targetTab, SWT.NONE);
		pageComp.setLayout(new GridLayout());
		pageComp.setLayoutData(new GridData(GridData.FILL_BOTH));

		// Tabs appear in the target's folder in construction order.
		tabItem = new TabItem(targetTab, SWT.NONE);
		tabItem.setText(groupName);
		tabItem.setControl(pageComp);

		// Puts the content in a ScrolledComposite
		ScrolledComposite contentComposite = new ScrolledComposite(pageComp,
				SWT.H_SCROLL | SWT.V_SCROLL);
		contentComposite.setLayoutData(new GridData(GridData.FILL_BOTH));

		// with an inner Composite
		Composite composite = new Composite(contentComposite, SWT.NONE);
		contentComposite.setContent(composite);
		GridLayout layout = new GridLayout();
		layout.numColumns = 3;
		layout.makeColumnsEqualWidth = false;
		composite.setLayout(layout);
		composite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));		
		
		Option option;
		
		if (groupName.equals("General") && tabType == BuilderTargetTab.GLOBAL) {
			//Create the special main composite for the general page
			mainComposite = new GeneralMainComposite(composite, visualTarget);
			mainComposite.createControl();
		}
		
		VisualOption visualOption;
		
		Iterator iter = optionGroupOptions.iterator();
		while (iter.hasNext()) {
			option = (Option)iter.next();
			
			// A global tab takes GLOBAL and TARGET_OR_GLOBAL options, and a target tab takes
			// TARGET and TARGET_OR_GLOBAL options. Any other tabType adds nothing.
			if (tabType == BuilderTargetTab.GLOBAL) {
				
				if (option.getTargetOrGlobal().equals("GLOBAL") || option.getTargetOrGlobal().equals("TARGET_OR_GLOBAL")) {
					
					visualOption = VisualOption.newInstance(option, composite);
					visualOption.setTargetTab(visualTarget);
					visualOption.createControls(composite);
					// The table is keyed by option name. A second option with the same name
					// replaces the table entry, but both widgets stay on the page.
					options.put(option.getName(), visualOption);
					
					//Hook up special field in the main composite where apporopriate
					if (option.getName().equals("classpath")) {
						mainComposite.setClasspathText(visualOption);
					} else if (option.getName().equals("destination")) {
						mainComposite.setDestinationText(visualOption);
					}
					
				}	
				
				
			} else if (tabType == BuilderTargetTab.TARGET) {
				
				if (option.getTargetOrGlobal().equals("TARGET") || option.getTargetOrGlobal().equals("TARGET_OR_GLOBAL")) {
				
					visualOption = VisualOption.newInstance(option, composite);
					visualOption.setTargetTab(visualTarget);
					visualOption.createControls(composite);
					options.put(option.getName(), visualOption);
				}			
				
			}						
		}//while
		
		if (groupName.equals("General")) {
			
			if (tabType == BuilderTargetTab.GLOBAL) {
				// Two filler cells come before the notes label, which spans all three columns.
				new Label(composite, SWT.NONE);
				new Label(composite, SWT.NONE);
			}
			
			GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
			gridData.horizontalSpan = 3;
			Label label = new Label(composite, SWT.NONE);
			label.setLayoutData(gridData);
			label.setText(JamaicaPlugin.getResourceString("Notes"));			
		}
		
		 // The minimum size must be computed after all children exist; computing it earlier would
		 // make the scrollbars appear too late.
		 Point size = composite.computeSize(SWT.DEFAULT, SWT.DEFAULT);
			contentComposite.setExpandVertical(true);
			contentComposite.setMinWidth(size.x);
			contentComposite.setExpandHorizontal(true);
			contentComposite.setMinHeight(size.y);
		 
	}//constructor()
		

	/**
	 * Returns a hashtable of all options for either GLOBAL and TARGET.
	 */
	public Hashtable getOptions() {
		return options;
	}//getOptions()



	/**
	 * This changes only the field. Widgets already built for the earlier type are not rebuilt.
	 */
	public void setTabType(int newTabType) {
		this.tabType = newTabType;
	}
	
	public TabItem getTabItem() {
		return tabItem;
	}
	
	public String getMainText() {
		return mainComposite.getMainText();
	}

	public String getProjectText() {
		return mainComposite.getProjectText();
	}

	public void setMainText(String string) {
		mainComposite.setMainText(string);		
	}

	public void setProjectText(String string) {
		mainComposite.setProjectText(string);
	}

	public String getTargetSelection() {
		return mainComposite.getTargetSelection();
	}

	public void setTargetSelection(String string) {
		mainComposite.setTargetSelection(string);
	}

	public boolean getDirectExecuteCheck() {

		return mainComposite.getDirectExecuteCheck();
	}

	public void setDirectExecuteCheck(boolean b) {

		mainComposite.setDirectExecuteCheck(b);
	}

	public void setLaunchConfigName(boolean visible) {
		mainComposite.setLaunchConfigName(visible);
	}
	
	public static GeneralMainComposite getMainComposite() {
		return mainComposite;
	}

}//class

package com.norrerel.jamaica.eclipse.ui;

import com.norrerel.jamaica.eclipse.JamaicaConfSettings;
import com.norrerel.jamaica.eclipse.JamaicaPlugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;

public class TargetsPage {
	
	private BuilderTargetTab[] targetTabs;
	
	public TargetsPage(JamaicaConfSettings settings) {
		
		// Slot 0 holds the global tab and the targets follow in list order, so the array is one
		// longer than the list. Each call to getTargetList re-reads the configuration file.
		targetTabs = new BuilderTargetTab[getTargetList().size()+1];
		
		//First add the global tab
		BuilderTargetTab globalTarget = new BuilderTargetTab(settings, BuilderTargetTab.GLOBAL, "global");
		// The index is raised before each store, so targets land in slots 1..n.
		int targetTabsPointer = 0;
		targetTabs[targetTabsPointer] = globalTarget;		
				
		//Now deal with targets
		String targetName;
		BuilderTargetTab target;
		for (Iterator i = getTargetList().iterator(); i.hasNext();) {
			targetName = (String) (i.next());
			targetTabsPointer++;
			target = new BuilderTargetTab(settings, BuilderTargetTab.TARGET, targetName);
			targetTabs[targetTabsPointer] = target;
		}//for     
		 
	}//constructor()
	
	
	/**
	 * Returns an ArrayList containing target names
	 */
	public static ArrayList getTargetList() {

		Properties props = new Properties();
		ArrayList targetList = new ArrayList();
		String confFile = "";
		
		// First try to locate the jamaica.conf file 
		String jamaicaHome = JamaicaPlugin.getDefault().getPreferenceStore().getString("jamaicaHome");
		// This avoids a doubled separator: both "/opt/jamaica" and "/opt/jamaica/" give
		// "/opt/jamaica/etc/jamaica.conf".
		if (!jamaicaHome.endsWith(File.separator)) {
			confFile = (jamaicaHome + File.separator + "etc" + File.separator + "jamaica.conf");
		} else {
			confFile = (jamaicaHome + "etc" + File.separator + "jamaica.conf");
		}
		
		//Now see if a file "jamaica.conf" exists in the users home directory, if so, use that...
		FileInputStream fis = null;
		String jamaicaUserDir = System.getProperty("user.home");
		jamaicaUserDir = (jamaicaUserDir + File.separator + ".jamaica" + File.separator + "jamaica.conf");
		// Whenever ~/.jamaica/jamaica.conf exists, it takes precedence over the installation's
		// file.
		if (new File(jamaicaUserDir).exists()) {
			confFile = jamaicaUserDir;
		}//if
		
		
		try {
			
			//First load all the properties
			fis = new FileInputStream(confFile);
			props.load(fis);
			fis.close();
			
			//Now get target names from the properties object
			String propertyKey;
			String targetName;
			int dotLocation;
			
			for (Enumeration e = props.propertyNames(); e.hasMoreElements();) {
				propertyKey = (String) (e.nextElement());
				// The target name is everything after the first dot, so key "a.b.c" yields "b.c".
				// Keys without a dot are skipped, and each name is kept once. Properties
				// enumeration order is not file order.
				dotLocation = propertyKey.indexOf('.');
				if (dotLocation != -1) {
					targetName = propertyKey.substring(dotLocation+1);
					if (!targetList.contains(targetName)) {
						targetList.add(targetName);
					}
				}	
			}//for
		}catch (FileNotFoundException fnfe) {
			
			System.err.println("Jamacia Plugin: Error reading jamaica.conf: " + confFile);
			Shell errorShell = new Shell();
			try {
				MessageDialog.openError(errorShell, "Jamaica Builder", JamaicaPlugin.getResourceString("ErrorMessage_ReadingConfigFile"));
			} finally {
				errorShell.dispose();
			}
			targetList = new ArrayList();
			
		}catch (IOException ioException) {
			
			// Both load and close run before the loop, so the list returned here is empty.
			System.err.println("Jamacia Plugin: IOError reading jamaica.conf: " + confFile);
			//return blank target list if an error is encountered
		} 
			
		//Put the target called "host" (if it exists) at the beginning of the list
		int hostPos = targetList.indexOf("host");
		// A position of 0 is already first and -1 means absent, so only a larger index needs
		// moving.
		if (hostPos > 0) {
			String hostTarget = (String) targetList.remove(hostPos);
			targetList.add(0, hostTarget);
		}//if
		
		return targetList;
	}//getTargetList()
	
	public static String[] getTargetNames() {
		String currentTarget;

		String[] targetNames = new String[getTargetList().size()];

		int j = 0;
		for (Iterator i = getTargetList().iterator(); i.hasNext(); j++) {
			currentTarget = (String) (i.next());
			targetNames[j] = currentTarget;
		}
		
		return targetNames;	
		
	}
	
	public BuilderTargetTab[] getTargetTabs() {
		return targetTabs;
	}

}//class

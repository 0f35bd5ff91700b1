package com.norrerel.jamaica.eclipse.launcher.dialog;

import com.norrerel.jamaica.eclipse.launcher.LauncherPlugin;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.ui.AbstractLaunchConfigurationTab;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * A class to create the JamaicaVM specific Tab in the Java Run dialog
 * 
 */
public class JamaicaEnvironmentTab extends AbstractLaunchConfigurationTab {
	
	/**
	 * A map to store the JamaicaVM specific environment variables' names as keys
	 * and the current values as map values
	 */
	private HashMap<String, String> map;
	
	/** 
	 * The following text/combos are used to create corresponding SWT-Text/Combo elements
	 * in the JamaicaVM specific environment tab. All text elements provide string values
	 * whereas the boolean combos give "true" or "false" as string values.
	 */
	private Text    heapText;
	private Text    maxHeapText;
	private Text    heapSizeIncrementText;
	private Text    javaStackText;
	private Text    nativeStacktext;
	private Text    numThreadsText;
	private Text    maxNumThreadText;
	private Text    numJniThreadsText;
	private Text    finalizerPriText;
	private Text    primapText;
	private Text    analyseText;
	private Text    reservedMemoryText;
	private Text    scopedSizeText;
	private Text    immortalSizeText;
	private Text    profileFileNameText;

	private Combo lazyCombo;
	private Combo strictRtsjCombo;
	private Combo schedulingCombo;
	
	private GridLayout gridLayout;
	private GridData   gridData;
	
	private Label     label;
	
	/** 
	 * A Group groups the other SWT elements together.
	 * This variant is used for Memory elements.
	 */
	private Group     memoryGroup;
	
	/** 
	 * A Group groups the other SWT elements together.
	 * This variant is used for RTSJ elements.
	 */
	private Group     rtsjGroup;
	
	
	/** 
	 * A Group groups the other SWT elements together.
	 * This variant is used for miscellaneous elements.
	 */
	private Group     otherGroup;
	
	/** 
	 * A Group groups the other SWT elements together.
	 * This variable is used for the threads elements.
	 */
	private Group     threadGroup;
	
	
	/**
	 * Options for the JamaicaVM's scheduler.
	 */
	protected enum JamaicaScheduling {
		/**
		 * index is the option's position in schedulingCombo and is passed to select, so it must
		 * follow the combo's entry order. name is the display text matched against the stored
		 * value.
		 */
		OTHER    (DialogMessages.JamaicaEnvironmentTab_scheduling_other, 0),
		RR       (DialogMessages.JamaicaEnvironmentTab_scheduling_roundrobin, 1),
		FIFO     (DialogMessages.JamaicaEnvironmentTab_scheduling_fifo, 2);
		
		String name;
		int index;

		JamaicaScheduling(String name, int index) {
			this.name = name;
			this.index = index;
		}
		
		public String getName() {
			return name;
		}

		public int getIndex() {
			return index;
		}
		
	}
	
	/** Default value for JAMAICAVM_HEAPSIZE environment variable. */
	private static String JAMAICAVM_HEAPSIZE = "2M";
	
	/** Default value for JAMAICAVM_MAXHEAPSIZE environment variable. */
	private static String JAMAICAVM_MAXHEAPSIZE = "768M";
	
	/** Default value for JAMAICAVM_HEAPSIZEINCREMENT environment variable. */
	private static String JAMAICAVM_HEAPSIZEINCREMENT = "4M";
	
	/** Default value for JAMAICAVM_JAVA_STACKSIZE environment variable. */
	private static String JAMAICAVM_JAVA_STACKSIZE = "64K";
	
	/** Default value for JAMAICAVM_NATIVE_STACKSIZE environment variable. */
	private static String JAMAICAVM_NATIVE_STACKSIZE = "128K";
	
	/** Default value for JAMAICAVM_NUMTHREADS environment variable. */
	private static int JAMAICAVM_NUMTHREADS = 10;
	
	/** Default value for JAMAICAVM_MAXNUMTHREADS environment variable. */
	private static int JAMAICAVM_MAXNUMTHREADS = 511;
	
	/** Default value for JAMAICAVM_NUMJNITHREADS environment variable. */
	private static int JAMAICAVM_NUMJNITHREADS = 0;
	
	/** Default value for JAMAICAVM_FINALIZERPRI environment variable. */
	private static int JAMAICAVM_FINALIZERPRI = 10;
	
	/** Default value for JAMAICAVM_PRIMAP environment variable. */
	private static String JAMAICAVM_PRIMAP = "";
	
	/** Default value for JAMAICAVM_ANALYSE environment variable. */
	private static int JAMAICAVM_ANALYSE = 0;
	
	/** Default value for JAMAICAVM_RESERVEDMEMORY environment variable. */
	private static int JAMAICAVM_RESERVEDMEMORY = 10;
	
	/** Default value for JAMAICAVM_SCOPEDSIZE environment variable. */
	private static int JAMAICAVM_SCOPEDSIZE = 0;
	
	/** Default value for JAMAICAVM_IMMORTALSIZE environment variable. */
	private static String JAMAICAVM_IMMORTALSIZE = "4M";
	
	/** Default value for JAMAICAVM_LAZY environment variable. */
	private static boolean JAMAICAVM_LAZY = true;
	
	/** Default value for JAMAICAVM_STRICTRTSJ environment variable. */
	private static boolean JAMAICAVM_STRICTRTSJ = false;
	
	/** Default value for JAMAICAVM_SCHEDULING environment variable. */
	private static JamaicaScheduling JAMAICAVM_SCHEDULING = JamaicaScheduling.OTHER;
	
	/** Default value for JAMAICAVM_PROFILEFILENAME environment variable. */
	private static String JAMAICAVM_PROFILEFILENAME = "";
	
	/**
	 * Construct the composite container(s), labels and texts.
	 */
	public void createControl(Composite parent) {
		Font font = parent.getFont();
		Composite comp = new Composite(parent, SWT.NONE);
		
		// Two equal columns. The two heading labels span both, then the four groups fill two rows
		// in creation order: RTSJ beside Memory, Threads beside Other.
		gridLayout = new GridLayout(2,  true);
		comp.setLayout(gridLayout);
		comp.setFont(font); 
		
		gridData = new GridData();
		gridData.horizontalAlignment = GridData.CENTER;
		gridData.grabExcessVerticalSpace = true;
		comp.setLayoutData(gridData);
		
		setControl(comp);
		/*** Construct Texts ***/
		
		label = new Label(comp, SWT.NONE);
		// A fresh GridData is made for each control because SWT layout data must not be shared
		// between controls.
		gridData = new GridData();
		gridData.horizontalSpan = 2;
		label.setLayoutData(gridData);
		label.setText("Set JamaicaVM specific environment variables");
		
		label = new Label(comp, SWT.NONE);
		gridData = new GridData();
		gridData.horizontalSpan = 2;
		label.setLayoutData(gridData);
		label.setText(DialogMessages.JamaicaEnvironmentTab_Warning_Variables_will_be_overwritten);
		// An 8-point font sets the warning apart from the heading.
		final Font smallFont = new Font(Display.getDefault(), "null", 8, SWT.NONE);
		comp.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				smallFont.dispose();
			}
		});
		label.setFont(smallFont);

		
		/**
		 * RTSJ GROUP
		 * =========================================================================================
		 */
		rtsjGroup = new Group(comp, SWT.NONE);
		gridLayout = new GridLayout(2, true);
		rtsjGroup.setLayout(gridLayout);
		rtsjGroup.setFont(font); 
		rtsjGroup.setText(DialogMessages.JamaicaEnvironmentTab_group_rtsj);
		gridData = new GridData();
		gridData.verticalAlignment = SWT.TOP;
		gridData.horizontalAlignment = SWT.TOP;
		rtsjGroup.setLayoutData(gridData);
		
		label = new Label(rtsjGroup, SWT.NONE);
		label.setText(DialogMessages.JamaicaEnvironmentTab_rtsj_group_description);
		gridData = new GridData();
		gridData.horizontalSpan = 2;
		label.setLayoutData(gridData);
		
		// Each text is bound to keyListener, which routes it to its own map key by comparing the
		// event source.
		immortalSizeText = SWTDialogFactory.createText(rtsjGroup, DialogMessages.JamaicaEnvironmentTab_immortal_memory, keyListener);
		scopedSizeText = SWTDialogFactory.createText(rtsjGroup, DialogMessages.JamaicaEnvironmentTab_scoped_memory, keyListener);
		reservedMemoryText = SWTDialogFactory.createText(rtsjGroup, DialogMessages.JamaicaEnvironmentTab_reserved_memory, keyListener);
		finalizerPriText = SWTDialogFactory.createText(rtsjGroup , DialogMessages.JamaicaEnvironmentTab_finalizer_pri,keyListener);
		primapText = SWTDialogFactory.createText(rtsjGroup , DialogMessages.JamaicaEnvironmentTab_primap, keyListener);
		// An empty label takes one grid cell, shifting the example text that follows by one
		// column.
		label = new Label(rtsjGroup, SWT.NONE);
		
		label = new Label(rtsjGroup, SWT.NONE);
		label.setText("e.g., 1..11=50,12..39=51..78,40=85");
		label.setFont(smallFont);


		strictRtsjCombo = SWTDialogFactory.createBooleanOptionCombo(rtsjGroup, DialogMessages.JamaicaEnvironmentTab_strict_rtsj , selectionListener);
		
		/**
		 * MEMORY GROUP
		 * =========================================================================================
		 */
		memoryGroup = new Group(comp, SWT.NONE);
		gridLayout = new GridLayout(2, true);
		memoryGroup.setLayout(gridLayout);
		memoryGroup.setFont(font); 
		memoryGroup.setText(DialogMessages.JamaicaEnvironmentTab_group_memory);
		gridData = new GridData();
		gridData.verticalAlignment = SWT.TOP;
		gridData.horizontalAlignment = SWT.TOP;
		memoryGroup.setLayoutData(gridData);
		
		label = new Label(memoryGroup, SWT.NONE);
		gridData = new GridData();
		gridData.horizontalSpan = 2;
		label.setLayoutData(gridData);
		label.setText(DialogMessages.JamaicaEnvironmentTab_memory_group_description);
		
		heapText                 = SWTDialogFactory.createText(memoryGroup, DialogMessages.JamaicaEnvironmentTab_heap_size, keyListener);
		maxHeapText              = SWTDialogFactory.createText(memoryGroup, DialogMessages.JamaicaEnvironmentTab_max_heap_size, keyListener);
		heapSizeIncrementText    = SWTDialogFactory.createText(memoryGroup, DialogMessages.JamaicaEnvironmentTab_inc_heap_size, keyListener);
		javaStackText            = SWTDialogFactory.createText(memoryGroup, DialogMessages.JamaicaEnvironmentTab_java_stack_size, keyListener);
		nativeStacktext          = SWTDialogFactory.createText(memoryGroup, DialogMessages.JamaicaEnvironmentTab_native_stack_size, keyListener);
		
		label = new Label(memoryGroup, SWT.NONE);
		gridData = new GridData();
		gridData.horizontalSpan = 2;
		// Empty label spanning two columns and ten rows, used only as vertical padding in the
		// memory group.
		gridData.verticalSpan = 10;
		label.setLayoutData(gridData);
		
		
		/**
		 * THREAD GROUP
		 * =========================================================================================
		 */
		threadGroup = new Group(comp, SWT.NONE);
		gridLayout = new GridLayout(2, true);
		threadGroup.setLayout(gridLayout);
		threadGroup.setFont(font); 
		threadGroup.setText(DialogMessages.JamaicaEnvironmentTab_group_threads);
		gridData = new GridData();
		gridData.verticalAlignment = SWT.TOP;
		gridData.horizontalAlignment = SWT.TOP;
		threadGroup.setLayoutData(gridData);
		
		label = new Label(threadGroup, SWT.NONE);
		label.setText(DialogMessages.JamaicaEnvironmentTab_thread_group_description);
		gridData = new GridData();
		gridData.horizontalSpan = 2;
		label.setLayoutData(gridData);
		
		numThreadsText           = SWTDialogFactory.createText(threadGroup , DialogMessages.JamaicaEnvironmentTab_num_threads, keyListener);
		maxNumThreadText         = SWTDialogFactory.createText(threadGroup , DialogMessages.JamaicaEnvironmentTab_max_num_threads,keyListener);
		numJniThreadsText        = SWTDialogFactory.createText(threadGroup , DialogMessages.JamaicaEnvironmentTab_num_jni_threads,keyListener);
		
		/**
		 * OTHERS GROUP
		 * =========================================================================================
		 */
		otherGroup = new Group(comp, SWT.NONE);
		// Three columns of unequal width here, unlike the other groups; the empty labels after
		// each entry pad the rows.
		gridLayout = new GridLayout(3, false);
		otherGroup.setLayout(gridLayout);
		otherGroup.setFont(font); 
		otherGroup.setText(DialogMessages.JamaicaEnvironmentTab_group_other);
		gridData = new GridData();
		gridData.verticalAlignment = SWT.TOP;
		gridData.horizontalAlignment = SWT.TOP;
		otherGroup.setLayoutData(gridData);
		
		label = new Label(otherGroup, SWT.NONE);
		label.setText(DialogMessages.JamaicaEnvironmentTab_other_group_description);
		gridData = new GridData();
		gridData.horizontalSpan = 3;
		label.setLayoutData(gridData);
		
		analyseText              = SWTDialogFactory.createText(otherGroup, DialogMessages.JamaicaEnvironmentTab_analyse, keyListener);
		label = new Label(otherGroup, SWT.NONE);
		
		lazyCombo                = SWTDialogFactory.createBooleanOptionCombo(otherGroup, DialogMessages.JamaicaEnvironmentTab_lazy, selectionListener);
		label = new Label(otherGroup, SWT.NONE);
		schedulingCombo          = SWTDialogFactory.createEnumOptionCombo(otherGroup, DialogMessages.JamaicaEnvironmentTab_scheduling, selectionListener);
		label = new Label(otherGroup, SWT.NONE);
		profileFileNameText      = SWTDialogFactory.createTextWithFileDialog(otherGroup, DialogMessages.JamaicaEnvironmentTab_profilefilename, keyListener);
		
		
	}
	

	/**
	 * Fill the tab with default values
	 */
	public void setDefaults(ILaunchConfigurationWorkingCopy configuration) {
		HashMap<String, String> m = null;

		try {
			// A map already stored in the configuration is kept as is; defaults are built only
			// when none is stored. Either way the result is written back below.
			if (configuration.getAttribute("com.norrerel.jamaica.eclipse.launcher.jamaicavm_map", (Map<String, String>) null) != null) {
				// The cast requires the stored map to be a HashMap instance.
				m = (HashMap) configuration.getAttribute("com.norrerel.jamaica.eclipse.launcher.jamaicavm_map", (Map<String, String>) null);
				setMap(m);
			}
			else if(m == null || m.isEmpty()) {
				m = fillMap();
				setMap(m);
			}

		} catch (CoreException e) {
			LauncherPlugin.getDefault();
			LauncherPlugin.log(e.toString());
		}
		// Runs after the try block, so the map is written back even when reading the attribute
		// failed.
		configuration.setAttribute("com.norrerel.jamaica.eclipse.launcher.jamaicavm_map", getMap());
	}

	/**
	 * Fill the tab with initial values according to the given configuration.
	 */
	public void initializeFrom(ILaunchConfiguration configuration) {
		try {
			// The tab edits its own copy of the stored map, so performApply stores a change the dialog
			// sees; a configuration with no map (Run As > Java Application) starts from the defaults.
			setMap(new HashMap<String, String>(configuration.getAttribute("com.norrerel.jamaica.eclipse.launcher.jamaicavm_map", fillMap())));
			
			/**
			 * Entries missing from the map are shown as empty text
			 */
			heapText                .setText(getMap().get("JAMAICAVM_HEAPSIZE")             != null ? (String) getMap().get("JAMAICAVM_HEAPSIZE")            :"");
			maxHeapText             .setText(getMap().get("JAMAICAVM_MAXHEAPSIZE")          != null ? (String) getMap().get("JAMAICAVM_MAXHEAPSIZE")         :"");
			heapSizeIncrementText   .setText(getMap().get("JAMAICAVM_HEAPSIZEINCREMENT")    != null ? (String) getMap().get("JAMAICAVM_HEAPSIZEINCREMENT")   : "");
			javaStackText           .setText(getMap().get("JAMAICAVM_JAVA_STACKSIZE")       != null ? (String) getMap().get("JAMAICAVM_JAVA_STACKSIZE")      : "");
			nativeStacktext         .setText(getMap().get("JAMAICAVM_NATIVE_STACKSIZE")     != null ? (String) getMap().get("JAMAICAVM_NATIVE_STACKSIZE")    : "");
			// Unlike the entries above, these keys have no empty-text fallback, so the map must
			// already contain them; fillMap supplies every one.
			numThreadsText          .setText((String) getMap().get("JAMAICAVM_NUMTHREADS"));
			maxNumThreadText        .setText((String) getMap().get("JAMAICAVM_MAXNUMTHREADS"));
			numJniThreadsText       .setText((String) getMap().get("JAMAICAVM_NUMJNITHREADS"));
			finalizerPriText        .setText((String) getMap().get("JAMAICAVM_FINALIZERPRI"));
			primapText              .setText(getMap().get("JAMAICAVM_PRIMAP")               != null ? (String) getMap().get("JAMAICAVM_PRIMAP")              : "");
			analyseText             .setText((String) getMap().get("JAMAICAVM_ANALYSE"));
			reservedMemoryText      .setText((String) getMap().get("JAMAICAVM_RESERVEDMEMORY"));
			scopedSizeText          .setText((String) getMap().get("JAMAICAVM_SCOPEDSIZE"));
			immortalSizeText        .setText(getMap().get("JAMAICAVM_IMMORTALSIZE")         != null ? (String) getMap().get("JAMAICAVM_IMMORTALSIZE")        : "");
			// Index 0 is chosen only for the exact text "true" and anything else selects index 1,
			// so the boolean combo must list "true" first. The key must be present, since its
			// value is dereferenced directly.
			lazyCombo               .select(((String)getMap().get("JAMAICAVM_LAZY")).equals("true") ? 0 : 1);
			strictRtsjCombo         .select(((String)getMap().get("JAMAICAVM_STRICTRTSJ")).equals("true") ? 0 : 1);
			// A stored scheduling value is compared with the display names of OTHER and RR; any
			// other text selects the FIFO position. The index comes from the enum, so the enum
			// indices must equal the combo positions.
			schedulingCombo         .select(((String)getMap().get("JAMAICAVM_SCHEDULING")).equals(JamaicaScheduling.OTHER.getName())      ? JamaicaScheduling.OTHER.getIndex() :
				((String)getMap().get("JAMAICAVM_SCHEDULING")).equals(JamaicaScheduling.RR.getName()) ? JamaicaScheduling.RR.getIndex() : JamaicaScheduling.FIFO.getIndex());
			profileFileNameText     .setText(getMap().get("JAMAICAVM_PROFILEFILENAME")      != null ? (String) getMap().get("JAMAICAVM_PROFILEFILENAME")     : "");
			
			
		} catch (CoreException ce) {
			LauncherPlugin.getDefault();
			LauncherPlugin.log(ce.toString());
		}
	}



	/**
	 * Simply store the map.
	 */
	public void performApply(ILaunchConfigurationWorkingCopy configuration) {
		// Writes the same map object the listeners edit, so every change made since initializeFrom
		// is stored.
		configuration.setAttribute("com.norrerel.jamaica.eclipse.launcher.jamaicavm_map", getMap());
	}

	/**
	 * Return the name of this tab
	 */
	public String getName() {
		return DialogMessages.JamaicaEnvironmentTab_environment_tab_get_name;
	}

	/**
	 * Simple getter for variable map
	 * @return map
	 */
	public HashMap<String, String> getMap() {
		// Returns the live map, not a copy; changes made through it affect what performApply
		// stores.
		return map;
	}

	/**
	 * Simple setter for variable map
	 * @param map
	 */
	public void setMap(HashMap<String, String> map) {
		this.map = map;
	}

	/**
	 * Fill a new map with the default values
	 * @return map with the default values
	 */
	private static HashMap<String, String> fillMap() {
		// Every value is a string. Numbers and booleans go through String.valueOf, so
		// JAMAICAVM_LAZY becomes "true", which is the text initializeFrom compares against.
		HashMap<String, String> map = new HashMap<String, String>();

		map.put("JAMAICAVM_HEAPSIZE", JAMAICAVM_HEAPSIZE);
		map.put("JAMAICAVM_MAXHEAPSIZE", JAMAICAVM_MAXHEAPSIZE);
		map.put("JAMAICAVM_HEAPSIZEINCREMENT", JAMAICAVM_HEAPSIZEINCREMENT);
		map.put("JAMAICAVM_JAVA_STACKSIZE", JAMAICAVM_JAVA_STACKSIZE);
		map.put("JAMAICAVM_NATIVE_STACKSIZE", JAMAICAVM_NATIVE_STACKSIZE);
		map.put("JAMAICAVM_NUMTHREADS", String.valueOf(JAMAICAVM_NUMTHREADS));
		map.put("JAMAICAVM_MAXNUMTHREADS", String.valueOf(JAMAICAVM_MAXNUMTHREADS));
		map.put("JAMAICAVM_NUMJNITHREADS", String.valueOf(JAMAICAVM_NUMJNITHREADS));
		map.put("JAMAICAVM_FINALIZERPRI", String.valueOf(JAMAICAVM_FINALIZERPRI));
		map.put("JAMAICAVM_PRIMAP", JAMAICAVM_PRIMAP);
		map.put("JAMAICAVM_ANALYSE", String.valueOf(JAMAICAVM_ANALYSE));
		map.put("JAMAICAVM_RESERVEDMEMORY", String.valueOf(JAMAICAVM_RESERVEDMEMORY));
		map.put("JAMAICAVM_SCOPEDSIZE", String.valueOf(JAMAICAVM_SCOPEDSIZE));
		map.put("JAMAICAVM_IMMORTALSIZE", JAMAICAVM_IMMORTALSIZE);
		map.put("JAMAICAVM_LAZY", String.valueOf(JAMAICAVM_LAZY));
		map.put("JAMAICAVM_STRICTRTSJ", String.valueOf(JAMAICAVM_STRICTRTSJ));
		map.put("JAMAICAVM_SCHEDULING", JAMAICAVM_SCHEDULING.getName());
		map.put("JAMAICAVM_PROFILEFILENAME", JAMAICAVM_PROFILEFILENAME);
		return map;
	}

	/**
	 * Remove an entry from the map
	 * @param option entry to remove
	 */
	private void removeEntry(String option) {
		// Does nothing when the key is absent; the map itself must not be null.
		if(getMap().containsKey(option)) {
			getMap().remove(option);
		}
	}

	/**
	 * Remove an entry from the map and place a new entry with the same key value in the map
	 * @param option to replace
	 * @param newValue to replace
	 */
	private void replaceEntry(String option, String newValue) {
		// After this call the key maps to newValue whether or not it was present before.
		removeEntry(option);
		getMap().put(option, newValue);
	}

	/**
	 * Update an entry in the map memory. 
	 */
	private final KeyListener keyListener = new KeyAdapter() {
		// Runs on every key release, so the map follows the text as it is typed. Values are stored
		// raw and only judged in isValid.
		public void keyReleased(KeyEvent e) {
			if(e.getSource().equals(maxHeapText)) { //Max heap
				replaceEntry("JAMAICAVM_MAXHEAPSIZE", maxHeapText.getText());
			} else if(e.getSource().equals(heapText)) { //Heap
				replaceEntry("JAMAICAVM_HEAPSIZE", heapText.getText());
			} else if (e.getSource().equals(heapSizeIncrementText)) { //Heap increment
				replaceEntry("JAMAICAVM_HEAPSIZEINCREMENT", heapSizeIncrementText.getText());
			} else if (e.getSource().equals(javaStackText)) { // Java stack
				replaceEntry("JAMAICAVM_JAVA_STACKSIZE", javaStackText.getText());
			} else if(e.getSource().equals(nativeStacktext)) { //Native stack
				replaceEntry("JAMAICAVM_NATIVE_STACKSIZE", nativeStacktext.getText());
			} else  if (e.getSource().equals(numThreadsText)) { // numthreads 
				replaceEntry("JAMAICAVM_NUMTHREADS", numThreadsText.getText());
			} else  if (e.getSource().equals(maxNumThreadText)) { // Max numthreads 
				replaceEntry("JAMAICAVM_MAXNUMTHREADS", maxNumThreadText.getText());
			} else if(e.getSource().equals(numJniThreadsText)) {
				replaceEntry("JAMAICAVM_NUMJNITHREADS", numJniThreadsText.getText());
			} else if(e.getSource().equals(finalizerPriText)) {
				replaceEntry("JAMAICAVM_FINALIZERPRI", finalizerPriText.getText());
			} else if(e.getSource().equals(primapText)) {
				replaceEntry("JAMAICAVM_PRIMAP", primapText.getText());
			} else if(e.getSource().equals(analyseText)) {
				replaceEntry("JAMAICAVM_ANALYSE", analyseText.getText());
			} else if(e.getSource().equals(reservedMemoryText)) { 
				replaceEntry("JAMAICAVM_RESERVEDMEMORY", reservedMemoryText.getText());
			}
			else if(e.getSource().equals(scopedSizeText)) {
				replaceEntry("JAMAICAVM_SCOPEDSIZE", scopedSizeText.getText());
			}
			else if(e.getSource().equals(immortalSizeText)) { 
				replaceEntry("JAMAICAVM_IMMORTALSIZE", immortalSizeText.getText());
			}
			else if(e.getSource().equals(profileFileNameText)) {
				replaceEntry("JAMAICAVM_PROFILEFILENAME", profileFileNameText.getText());
			}
			// Makes the dialog re-run isValid and refresh its buttons after each change.
			updateLaunchConfigurationDialog();
		}
	};
	
	/**
	 * Upon a selection, store the new value to the map memory
	 */ 
	SelectionListener selectionListener = new SelectionAdapter() {
		public void widgetSelected(SelectionEvent e) {
			
			if (e.getSource().equals(lazyCombo)) { //lazy
				// Stores the combo's visible text, so the map holds whatever strings the combos
				// list, such as "true" or "false".
				replaceEntry("JAMAICAVM_LAZY", lazyCombo.getText());
			} else if (e.getSource().equals(strictRtsjCombo)) { //strict rtsj
				replaceEntry("JAMAICAVM_STRICTRTSJ", strictRtsjCombo.getText());
			} else if (e.getSource().equals(schedulingCombo)) { // scheduling
				replaceEntry("JAMAICAVM_SCHEDULING", schedulingCombo.getText());
			}
			updateLaunchConfigurationDialog();
		}
	};
	

	/**
	 * Verify that the entries are valid
	 * @param launchConfig current launch configuration
	 */
	public boolean isValid(ILaunchConfiguration launchConfig) {
		// Clearing first means a message from an earlier failed check disappears once all checks
		// pass. Checks run in a fixed order and stop at the first failure, so only one message
		// shows at a time. Heap, stack and immortal sizes, the priority map and the profile file
		// name are not checked here.
		this.setErrorMessage(null);
		// Analyse must be a whole number from 0 to 100; the empty test comes first so parseInt is
		// never given an empty string.
		if(analyseText.getText().equals("") || !isInt(analyseText.getText())
				|| Integer.parseInt(analyseText.getText()) < 0 || Integer.parseInt(analyseText.getText()) > 100) {
			this.setErrorMessage(DialogMessages.JamaicaEnvironmentTab_analyse_error);
			return false;
		} else if (reservedMemoryText.getText().equals("") || !isInt(reservedMemoryText.getText())
				|| Integer.parseInt(reservedMemoryText.getText()) < 0 || Integer.parseInt(reservedMemoryText.getText()) > 100) {
			this.setErrorMessage(DialogMessages.JamaicaEnvironmentTab_reserved_memory_error);
			return false;
		} else if (numThreadsText.getText().equals("")
				|| numThreadsText.getText().equals("0") || !isInt(numThreadsText.getText())) {
			this.setErrorMessage(DialogMessages.JamaicaEnvironmentTab_num_threads_error);
			return false;
		} else if (maxNumThreadText.getText().equals("") || !isInt(maxNumThreadText.getText())
				|| (Integer.parseInt(maxNumThreadText.getText()) < Integer.parseInt(numThreadsText.getText()))) {
			this.setErrorMessage(DialogMessages.JamaicaEnvironmentTab_max_num_threads_error);
			return false;
		} else if (numJniThreadsText.getText().equals("")) {
			this.setErrorMessage(DialogMessages.JamaicaEnvironmentTab_num_jni_threads_error);
			return false;
		} else if (finalizerPriText.getText().equals("0")) {
			this.setErrorMessage(DialogMessages.JamaicaEnvironmentTab_finaliter_pri_error);
			return false;
		} else if (scopedSizeText.getText().equals("")) {
			this.setErrorMessage(DialogMessages.JamaicaEnvironmentTab_scoped_memory_error);
			return false;
		}
		
		return true;
	}

	private static boolean isInt(String s) {
		try {
			Integer.parseInt(s);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}
}

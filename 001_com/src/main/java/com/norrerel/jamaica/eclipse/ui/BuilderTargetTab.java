package com.norrerel.jamaica.eclipse.ui;

import com.norrerel.jamaica.eclipse.JamaicaConfSettings;
import com.norrerel.jamaica.eclipse.JavaProjectTypes;
import com.norrerel.jamaica.eclipse.options.BuilderOptions;
import com.norrerel.jamaica.eclipse.options.OptionsGroup;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.ui.AbstractLaunchConfigurationTab;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.TabFolder;

/**
 * Launch configuration tab for one target, or for the global settings when the name is "global".
 * It builds its option groups and reads and writes their values and states as launch configuration
 * attributes.
 */
public class BuilderTargetTab extends AbstractLaunchConfigurationTab {
    
    //Define the two types of tabs
    public static int GLOBAL = 0;
    public static int TARGET = 1;

    //What sort of tab is this, global or target specific
    private int                     tabType;

    //The name of this tab
    private String                  targetName;    
    
    //The tab folder that contains all of the options 
    private TabFolder               targetTabFolder;

    //The Arraylist of the options groups present on this page.
    private ArrayList               visualOptionsGroups;

    //The defaults
    private JamaicaConfSettings     defaults = new JamaicaConfSettings();

    /**
     * Shared by every tab. It is set whenever values are reloaded or the dialog is updated.
     */
    public static boolean           NEEDS_VALIDATION = true;
    
    public BuilderTargetTab(
            JamaicaConfSettings defaults,
            int                 tabType,
            String              targetName)
    {
        // The defaults are kept by reference. initializeFrom loads them into every option before
        // the stored values.
        this.defaults   = defaults;
        this.tabType    = tabType;
        this.targetName = targetName;
    }

    /**
     * Make the page
     */
    public void createControl(Composite parent)
    {
        Composite main = new Composite(parent, SWT.NONE);
        main.setLayout(new FillLayout());
        main.setLayoutData(new GridData(GridData.FILL_BOTH));
        setControl(main);
        targetTabFolder = new TabFolder(main, SWT.NONE);
        // visualOptionsGroups stays null until this runs, so initializeFrom and performApply must
        // come after createControl.
        visualOptionsGroups = new ArrayList();
        for (Iterator groups = BuilderOptions.getGUIRepresentation().iterator(); groups.hasNext();)
        {
            OptionsGroup group = (OptionsGroup) groups.next();
            visualOptionsGroups.add(new VisualOptionsGroup(group.getOptions(), this, tabType, group.getName()));
        }

        /* Get all of the options stored in the visualGroups and put them into
         * a hashtable for easy look up
         */
        ArrayList allOptions = visualOptionsGroups;
        // One table for all groups, keyed by option name. If two groups use the same key, the
        // later group's option replaces the earlier one here, so only that one gets the dependency
        // table and a view update.
        Hashtable keyOptions = new Hashtable();
        for (Iterator optionsIter = allOptions.iterator();
             optionsIter.hasNext();)
        {
            VisualOptionsGroup next = (VisualOptionsGroup)(optionsIter.next());
            next.setTabType(tabType);
            Hashtable temp = next.getOptions();
            for (Iterator iter = temp.keySet().iterator(); iter.hasNext();)
            {
                String key = (String)(iter.next());
                keyOptions.put(key,temp.get(key));
            }
        }

        /* For each of the options, hand the table of all options to its
         * dependency, so that it can be referred to later
         */
        for (Iterator iter = keyOptions.keySet().iterator(); iter.hasNext(); )
        {
            String key = (String)(iter.next());
            VisualOption next = (VisualOption)(keyOptions.get(key));
            next.getOption().getDependency().setOption(keyOptions,
                                                       next.getOption().getName());
        }

    }

    /**
     * Set the defaults for this launch configuration.
     */
    public void setDefaults(ILaunchConfigurationWorkingCopy configuration)
    {
        JavaProjectTypes.setCurrentConfig(configuration);
        // The defaults map is applied first, so the explicit @directExecute value below overrides
        // any entry in it.
        configuration.setAttributes(defaults.getDefaultsMap());
        configuration.setAttribute("@directExecute", false);

        /* Now initialize the projectTypes table with default values
         * for the current configuration.
         */
        (new JavaProjectTypes()).initializeProjectTypes(configuration);

        /* get the new title from the main class name in the configuration
         * the title for the configuration is set to:
         * "mainClassName for targetName"
         */
        String mainClassValue = "";
        String targetValue = "";
        String newTitle = "";
        try {
            // A missing main class yields "New_configuration" and an empty one yields
            // "Application". The target defaults to "host". For main class "Foo" with no target,
            // the base name is "Foo for host", and the launch manager makes it unique.
            mainClassValue = configuration.getAttribute("@mainClassName",
                                                      "New_configuration");
            if (mainClassValue.equals("")) {
                mainClassValue = "Application";
            }
            targetValue = configuration.getAttribute("target", "host");
            newTitle =
                getLaunchManager().generateUniqueLaunchConfigurationNameFrom(
                                   mainClassValue + " for " + targetValue);
            
        } catch (CoreException e) {
            System.err.println("Jamaica Plugin: Error reading attribute of main class");
        }
        // A failed attribute read leaves the title empty, so a fixed name is used instead.
        if (newTitle.equals("")) {
            newTitle = "New_configuration";
        }
        configuration.rename(newTitle);
    }

    /**
     * Initializes this tab's controls using the values from the given launch
     * configuration. The option groups must have been created via
     * <code>createControl(Composite)</code> before.<p>
     * 
     * On the global tab, the global options group is initialized from:<br>
     * @mainClassName    --- the name of the main class<br>
     * @projectName      --- the name of the project<br>
     * target            --- the current target<br>
     * @directExecute    --- should direct execution be performed<br><br>
     *
     * The options are first initialized from the defaults and then from
     * the values stored in the configuration.<br>
     * On the global tab the layout is:<br>
     * <option>                      The value of the option<br>
     * <option>_state                The state of the option (default "off")<br>
     * On a target tab the layout is:<br>
     * <option>.<target>             The value of the option<br>
     * <option>.<target>_state       The state of the option (default "global")
     */
    public void initializeFrom(ILaunchConfiguration configuration)
    {
        try {
        // If no working copy can be obtained, the error is only printed and the previously set
        // current configuration stays in place.
        JavaProjectTypes.setCurrentConfig(configuration.getWorkingCopy());
        } catch (CoreException e) {
            System.err.println(
            "Jamaica Plugin: Error getting working copy of launch configuration");
        }
        for (Iterator optionsIter = visualOptionsGroups.iterator();
             optionsIter.hasNext();)
        {
            VisualOptionsGroup next = (VisualOptionsGroup)(optionsIter.next());
            Hashtable temp = next.getOptions();
            for (Iterator iter = temp.keySet().iterator(); iter.hasNext();)
            {
                String key = (String)(iter.next());
                VisualOption nextOption = (VisualOption)(temp.get(key));
                // The branch depends on the tab name, not on tabType.
                if (targetName.equals("global")) {
                    try {
                        if (tabType == GLOBAL) {
                            /* DON'T CHANGE THESE NAMES WITHOUT CHANGING THE
                             * NAMES USED IN SETDEFAULTS().
                             */
                            next.setMainText(
                                    configuration.getAttribute("@mainClassName",
                                                               ""));
                            next.setProjectText(
                                    configuration.getAttribute("@projectName",
                                                               ""));
                            next.setTargetSelection(
                                    configuration.getAttribute("target",
                                                               ""));
                            next.setDirectExecuteCheck(
                                    configuration.getAttribute("@directExecute",
                                                               false));
                        }
                        // The defaults are in the configuration since setDefaults; the state is
                        // "off" when absent.
                        nextOption.updateStateFromConfig(configuration);
                        nextOption.updateValueFromConfig(configuration, true);
                    } catch (CoreException e) {
                        System.err.println("Jamaica Plugin: Error loading values from launch config");
                    }
                }
                else {
                    // On target tabs, keys are qualified, as in "opt.host" and "opt.host_state".
                    nextOption.updateStateFromConfig(configuration);
                    nextOption.updateValueFromConfig(configuration, true);
                }
            }
        }
        NEEDS_VALIDATION = true;
    }

    /**
     * Apply the options from this visual group to the configuration
     * See initializeFrom for a description of the layout of the configuration.
     */
    public void performApply(ILaunchConfigurationWorkingCopy configuration)
    {
        JavaProjectTypes.setCurrentConfig(configuration);
        for (Iterator optionsIter = visualOptionsGroups.iterator();
             optionsIter.hasNext();)
        {
            VisualOptionsGroup next = (VisualOptionsGroup)(optionsIter.next());
            Hashtable temp = next.getOptions();
            for (Iterator iter = temp.keySet().iterator(); iter.hasNext();)
            {
                String key = (String)(iter.next());
                VisualOption nextOption = (VisualOption)(temp.get(key));
                if (targetName.equals("global"))
                {
                    // This is written once per option of a global-type group, and each write
                    // stores the same group-level fields.
                    if (tabType == GLOBAL) {
                        configuration.setAttribute("@mainClassName",
                                                   next.getMainText());
                        configuration.setAttribute("@projectName",
                                                   next.getProjectText());
                        configuration.setAttribute("target",
                                                   next.getTargetSelection());
                        configuration.setAttribute("@directExecute",
                                                   next.getDirectExecuteCheck());
                    }
                    // Global keys are stored unqualified, matching the keys that initializeFrom
                    // reads on the global tab.
                    configuration.setAttribute(key + "_state",
                                               nextOption.getState());
                    configuration.setAttribute(key, nextOption.getValue());
                } else {
                    // The target name is part of the key, so each target tab keeps its own copy of
                    // every option.
                    configuration.setAttribute(key + "." +
                                               targetName + "_state",
                                               nextOption.getState());
                    configuration.setAttribute(key + "." + targetName,
                                               nextOption.getValue());
                }
            }
        }
    }

    public void updateLaunchConfigurationDialog()
    {
        // The flag is set before updateButtons so that the validation triggered by the button
        // update sees it.
        NEEDS_VALIDATION = true;
        getLaunchConfigurationDialog().updateButtons();
    }

    /**
     * returns the target of this tab, "" for the global tab
     */
    public String getTargetName()
    {
        return tabType == GLOBAL ? "" : targetName;
    }

    /**
     * returns the name of this tab
     */
    public String getName()
    {
        return targetName;
    }

    /**
     * Return the tab folder of this tab
     */
    public TabFolder getTabFolder()
    {
        return targetTabFolder;
    }

    public void activated(ILaunchConfigurationWorkingCopy arg0) {
    }

    public void deactivated(ILaunchConfigurationWorkingCopy arg0) {
    }
}

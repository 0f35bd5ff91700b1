/*
 * Supplies the text for a four-column taskdef table whose rows are taskdef names given as Strings.
 * Column 0 shows the name itself. The other columns look the name up in the TaskdefManager and
 * show its distribution, its tool's name and a description from ToolDescriptions. The provider has
 * no images, keeps no listeners and has nothing to dispose.
 */
package com.norrerel.jamaica.eclipse.ant_editor.ui;

import com.norrerel.jamaica.eclipse.ant_editor.model.TaskdefManager;
import com.norrerel.jamaica.eclipse.launcher.JamaicaVMDistribution;

import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.swt.graphics.Image;

public class TaskdefsLabelProvider implements ITableLabelProvider
{
    
    /**
     * Initialising these headers reads Messages, which loads its bundle first.
     */
    public static final String COLUMN_NAME = Messages.TaskdefsLabelProvider_Name;
    public static final String COLUMN_DIST = Messages.TaskdefsLabelProvider_Jamaica_distribution;
    public static final String COLUMN_TYPE = Messages.TaskdefsLabelProvider_Type;
    public static final String COLUMN_PURPOSE = Messages.TaskdefsLabelProvider_Purpose;

    /**
     * The array order matches the columnIndex values handled in getColumnText.
     */
    public static final String [] COLUMN_PROPS = new String[]
    {
        COLUMN_NAME,
        COLUMN_DIST,
        COLUMN_TYPE,
        COLUMN_PURPOSE
    };

    private TaskdefManager tdMan;

    public TaskdefsLabelProvider(TaskdefManager tdMan) {
        this.tdMan = tdMan;
    }

    @Override
    public Image getColumnImage( Object element, int columnIndex )
    {
        return null ;
    }

    @Override
    public String getColumnText( Object element, int columnIndex )
    {
        String returnValue = null;
        
        switch( columnIndex ) {
            case 0: {
                returnValue = (String)element;
                break;
            }
            case 1: {
                JamaicaVMDistribution dist = tdMan.getDistribution((String) element);
                // A name without a distribution shows the localized unknown text.
                returnValue = dist != null ? dist.toString() : Messages.TaskdefsLabelProvider_unknown;
                break;
            }
            case 2: {
                // The tool type is used without a null check, so the manager must return a type
                // for every listed name.
                returnValue = tdMan.getToolType((String)element).toolname() ; 
                break;
            }
            case 3: {
                // Types without a registered description show ToolDescriptions' unknown text.
                returnValue = ToolDescriptions.get(tdMan.getToolType((String)element)) ;
                break;
            }
           // Any index beyond 3 returns null.
           default: {
                break;
            }
        }

        return returnValue;
    }

    @Override
    public void addListener( ILabelProviderListener listener )
    {
    }

    @Override
    public void dispose()
    {
    }

    @Override
    public boolean isLabelProperty( Object element, String property )
    {
        // Returning false means that no property change makes the viewer relabel an element on its
        // own.
        return false;
    }

    @Override
    public void removeListener( ILabelProviderListener listener )
    {
    }

}

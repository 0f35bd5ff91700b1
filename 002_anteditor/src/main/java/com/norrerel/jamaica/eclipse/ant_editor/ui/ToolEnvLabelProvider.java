package com.norrerel.jamaica.eclipse.ant_editor.ui;

import com.norrerel.jamaica.eclipse.ant_editor.model.ToolChunk;

import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.swt.graphics.Image;

/**
 * Table labels for the environment variables of a tool target, where each row element is the variable name as a String.
 */
public class ToolEnvLabelProvider implements ITableLabelProvider
{

    /**
     * The column properties of the Name/Value table; ToolEnvCellModifier tests them.
     */
    public static final String [] COLUMNS_PROPS = new String[] { "Name", "Value" }; //$NON-NLS-1$ //$NON-NLS-2$

    private ToolChunk toolchunk;

    public ToolEnvLabelProvider(ToolChunk toolchunk) {
        this.toolchunk = toolchunk;
    }

    @Override
    public Image getColumnImage( Object element, int columnIndex )
    {
        return null ;
    }

    @Override
    public String getColumnText( Object element, int columnIndex )
    {
        // Each row element is the variable name as a String: column 0 shows it, column 1 its value.
        if (columnIndex == 0) {
            return (String) element;
        }
        String value = toolchunk.getEnvValue( (String) element );
        return value != null ? value : "" ; //$NON-NLS-1$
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
        return false;
    }

    @Override
    public void removeListener( ILabelProviderListener listener )
    {
    }

}

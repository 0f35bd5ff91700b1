package com.norrerel.jamaica.eclipse.ant_editor.ui;

import com.norrerel.jamaica.eclipse.ant_editor.model.ToolChunk;

import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.swt.graphics.Image;

/**
 * Table labels for the argument files of a tool target; a single column.
 */
public class ToolArgFileLabelProvider implements ITableLabelProvider
{

    public static final String COLUMN_NAME = Messages.ToolArgFileLabelProvider_file;

    private ToolChunk toolchunk;

    public ToolArgFileLabelProvider(ToolChunk toolchunk) {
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
        // Each row element is the name of an argument file of the tool target.
        return columnIndex == 0 ? (String) element : null ;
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

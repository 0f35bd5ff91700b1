/*
 * Lets a two-column table edit a ToolChunk's environment variables. Only "Value" can be edited.
 * Values are read with getEnvValue and written with setEnv, both keyed by variable name.
 */
package com.norrerel.jamaica.eclipse.ant_editor.ui;

import com.norrerel.jamaica.eclipse.ant_editor.model.ToolChunk;

import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.swt.widgets.TableItem;

public class ToolEnvCellModifier
    implements ICellModifier
{
    private ToolChunk toolchunk;

    public ToolEnvCellModifier(ToolChunk toolchunk) {
        this.toolchunk = toolchunk;
    }

    public void modify( Object element, String property, Object value ) {
        // modify receives the TableItem, and the variable name is taken from its first-column
        // text.
        String envName = ((TableItem)element).getText() ;
        toolchunk.setEnv( envName, (String)value ) ;
    }
    
    public Object getValue( Object element, String property ) {
        if( property.equals( "Name" ) ) {
            return element;
        } else if( property.equals( "Value" ) ) {
                String envValue = toolchunk.getEnvValue( (String)element ) ;
                // An unset variable shows as an empty string rather than null.
                return envValue != null ? envValue : "" ;
        } else {
            return null ;
        }
    }
       
    
    public boolean canModify(Object element, String property) {
        // The Name column is never editable, so variables cannot be renamed in place.
        return property.equals("Value"); //$NON-NLS-1$
    }


}

/*
 * Shows one column of a wrapped row: each row element is a list of items, the text is the item at
 * colIndex, and the icon is a checked or unchecked box chosen from the viewer's stored state for
 * that item's string. Rows too short for this column get empty text and no image.
 */
package com.norrerel.jamaica.eclipse.ant_editor.ui;

import com.norrerel.jamaica.eclipse.ant_editor.editors.JamaicaAntEditor;

import java.util.List;

import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.swt.graphics.Image;

/**
 * LabelProvider which displays the table data in a line-wrap format.
 */
public class CheckboxLineWrapLabelProvider extends ColumnLabelProvider
{
    protected int colIndex = 0;
    protected CheckboxLineWrapTableViewer viewer = null;
	
	/**
	 * col is the zero-based position inside each row list; each table column gets its own
	 * provider.
	 */
	public CheckboxLineWrapLabelProvider(int col, CheckboxLineWrapTableViewer v)
	{
	    colIndex = col;
	    viewer = v;
	}
	
	@Override
	public String getText(Object element){
	    String retval = "";
	    
	    if (element instanceof List<?>)
	    {
	        List<Object> list = (List<Object>)element;
	        // The last row may be short, e.g. 7 items in 3 columns leave row 2 with one item, so
	        // columns 1 and 2 stay blank.
	        if (colIndex < list.size())
	            retval = list.get(colIndex).toString();
	    }
	    
	    return retval;
	}

	@Override
	public Image getImage(Object element)
	{
	    Image retval = null;
	    
	    if (element instanceof List<?>)
        {
	        List<Object> list = (List<Object>)element;
	        if (colIndex < list.size())
	        {
                String name = list.get(colIndex).toString();
                Boolean checked = viewer.getCheckedState(list.get(colIndex).toString());
                
                // Empty names get no checkbox, which keeps the icon in step with canModify
                // refusing empty cells.
                if (!name.isEmpty())
                {
                    if (checked)
                        retval = JamaicaAntEditor.getResourceManager().createImage(JamaicaAntEditor.ICON_CHECKED_BOX);
                    else
                        retval = JamaicaAntEditor.getResourceManager().createImage(JamaicaAntEditor.ICON_UNCHECKED_BOX);
                }
	        }
        }
	    
	    return retval;
	}
}

package com.norrerel.jamaica.eclipse.ant_editor.ui;

import java.util.List;

import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.swt.widgets.Item;
import org.eclipse.swt.widgets.Table;

/**
 * CellModifier implementation which enables cells to be edited.
 */
public class CheckboxLineWrapCellModifier implements ICellModifier
{
    private CheckboxLineWrapTableViewer viewer = null;
	
	public CheckboxLineWrapCellModifier(CheckboxLineWrapTableViewer v)
	{
	    viewer = v;
	}

	@Override
	public boolean canModify(Object element, String property)
	{
	    // Only existing, non-empty cells are editable. The last row can be shorter than the column
	    // count.
	    boolean retval = false;
	    
        //property is a number, specifying the column index
        int colIdx = Integer.parseInt(property);
        if (element instanceof List<?>)
        {
            List<Object> list = (List<Object>)element;
            if (colIdx < list.size())
            {
                //canModify = false if it is an empty cell, otherwise true
                if (!list.get(colIdx).toString().isEmpty())
                    retval = true;
            }
        }
        
		return retval;
	}

	@Override
	public Object getValue(Object element, String property)
	{
	    Object retval = null;

	    //property is a number, specifying the column index
		int colIdx = Integer.parseInt(property);

		if (element instanceof List<?>)
		{
		    List<Object> list = (List<Object>)element;
		    
		    //getValue returns the boolean state of the checkbox
		    retval = viewer.getCheckedState(list.get(colIdx).toString());
		}
		
		return retval;
	}

	/**
	 * Applies an edit to the checkbox in column property. The element may arrive as the Table or a
	 * table Item, so it is unwrapped down to the row List before use.
	 */
	@Override
	public void modify(Object element, String property, Object value)
	{
	    //property is a number, specifying the column index
	    int colIdx = Integer.parseInt(property);
	    
        // Going through toString accepts either a Boolean or its text form. Any other text becomes
        // false.
        Boolean newValue = Boolean.parseBoolean(value.toString());

		if (element instanceof Table)
		    element = ((Table)element).getSelection()[0];
		
		if (element instanceof Item)
		    element = ((Item)element).getData();
		
		if (element instanceof List<?>)
		{
		    List<Object> list = (List<Object>)element;
		    
		    //set the new state using the viewer
            viewer.setCheckedState(list.get(colIdx).toString(), newValue);
            
            //update the viewer to refresh its contents
            viewer.update(element, new String[]{property});
		}
	}
}

package com.norrerel.jamaica.eclipse.ant_editor.ui;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;

/**
 * Line-wrap content provider.
 */
public class CheckboxLineWrapContentProvider implements IStructuredContentProvider
{
	/**
	 * Stays 1 when the constructor gets zero or a negative count.
	 */
	private int numCols = 1;
	private List<List<Object>> rows;
	
    public CheckboxLineWrapContentProvider(int numCols)
	{
        if (numCols > 0)
        	this.numCols = numCols;
    }
    
    /**
     * Organizes the elements into a line-wrap form.  This requires a different
     * type of data model.
     * 
     * Instead of selecting each item one at a time, select 1 cell out of each
     * row, the number of columns (cells), to access each element.  An element
     * is accessed by row x column selection, e.g.:
     * 		table[0][0] = first element
     * 		table[0][1] = second element
     * 		table[0][2] = third element
     * 		table[1][0] = fourth element
     * 		table[1][1] = fifth element
     * 		table[1][2] = sixth element
     * 		and so on
     */
	@Override
	public Object[] getElements(Object inputElement)
	{
		// Any other input yields no rows.
		if (inputElement instanceof Collection<?>)
		{
		    Object[] o = ((Collection<?>)inputElement).toArray();
		    
		    int numElements = o.length;
		    
		    //round up to nearest int
		    int numRows = (int)Math.ceil((double)numElements/numCols);
		    
		    //model will be represented as a List of a List
		    //inner List is for columns (cells)
		    //outer List is for rows
		    rows = new ArrayList<List<Object>>();
		    
		    for (int r=0; r<numRows; r++)
		    {
		        //each inner List represents a row
		        List<Object> row = new ArrayList<Object>();
		        for (int j=0; j<numCols; j++)
		        {
		            // Element index is r*numCols+j. With 7 elements and 3 columns, the last row
		            // holds only element 6 and is not padded.
		            if (r*numCols+j < o.length)
		                row.add((o[r*numCols+j]));
		        }
		        rows.add(row);
		    }
			// rows is rebuilt on every call, so it reflects the latest input only.
			return rows.toArray();
		}
		return new Object[0];
	}

	@Override
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput){}

	@Override
	public void dispose(){}
}

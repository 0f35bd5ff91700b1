package com.norrerel.jamaica.eclipse.ant_editor.ui;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.widgets.Table;

/**
 * A modified TableViewer which allow for the setting and getting
 * of check elements in the Table.
 */
public class CheckboxLineWrapTableViewer extends TableViewer
{
    /**
     * Keeps constructor order, so getCheckedElements lists items in that order.
     */
    private Map<String, Boolean> itemMap = new LinkedHashMap<String, Boolean>();
    
    public CheckboxLineWrapTableViewer(Table table, Collection<String> items)
    {
        super(table);
        
        for (String item : items)
        {
            // Null and empty items are skipped. Duplicates collapse into one entry, initially
            // unchecked.
            if (item != null && !item.isEmpty())
                itemMap.put(item, false);
        }
    }
    
    /**
     * Returns the checked elements.
     */
    public List<String> getCheckedElements()
    {
        List<String> result = new ArrayList<String>();
        
        for (Map.Entry<String, Boolean> e : itemMap.entrySet())
        {
            if (e.getValue())
                result.add(e.getKey());
        }
        
        return result;
    }
    
    /**
     * Sets all the checked elements.  All keys not in
     * the list will have their value set to false.
     */
    public void setCheckedElements(Collection<String> list)
    {
        // Only values of existing keys are replaced, so the map's structure does not change while
        // it is being iterated.
        for (Map.Entry<String, Boolean> e : itemMap.entrySet())
        {
            if (e.getKey() != null && !e.getKey().isEmpty())
            {
                if (list.contains(e.getKey()))
                    itemMap.put(e.getKey(), true);
                else
                    itemMap.put(e.getKey(), false);
            }
        }
        
        // Redraws every row so the icons match the new states.
        refresh();
    }
    
    /**
     * Keys not given to the constructor are ignored, so the item set never grows. No redraw
     * happens here.
     */
    public void setCheckedState(String element, Boolean value)
    {
        //only update action allowed
        if (itemMap.containsKey(element))
            itemMap.put(element, value);
    }
    
    public Boolean getCheckedState(String key)
    {
        // Returns null for a key the map does not hold.
        return itemMap.get(key);
    }
}

/*
 * Pairs a display name with an ArrayList of options and keeps the exact list reference it
 * receives, so later changes to that list show through getOptions and getIterator.
 */
package com.norrerel.jamaica.eclipse.options;

import java.util.ArrayList;
import java.util.Iterator;

public class OptionsGroup
{
    private final ArrayList options;
    private final String name;

    public OptionsGroup(String name, ArrayList options)
    {
        this.name = name;
        this.options = options;
    }

    /**
     * @return Returns the name.
     */
    public String getName()
    {
        return (name);
    }

    /**
     * @return Returns the options.
     */
    public ArrayList getOptions()
    {
        return (options);
    }

    public Iterator getIterator()
    {
        return (options.iterator());
    }
}

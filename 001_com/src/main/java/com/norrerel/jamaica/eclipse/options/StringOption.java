/*
 * Option subclass that Option.newInstance creates for StringRange and ListRange values, adding no
 * behaviour of its own.
 */
package com.norrerel.jamaica.eclipse.options;

import com.norrerel.jamaica.eclipse.Dependency;
import com.norrerel.jamaica.range.Range;

public class StringOption extends Option
{
    public StringOption(String name, String targetOrGlobal, Range range, Dependency dependency)
    {
        super(name, targetOrGlobal, range, dependency);
    }
}

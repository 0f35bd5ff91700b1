/*
 * Marks an option as boolean by its type alone, adding no members; the constructor passes all four
 * arguments unchanged to Option.
 */
package com.norrerel.jamaica.eclipse.options;

import com.norrerel.jamaica.eclipse.Dependency;
import com.norrerel.jamaica.range.Range;

public class BooleanOption extends Option {

	public BooleanOption(String optionName, String target, Range range, Dependency dependency) {
		super(optionName,target,range, dependency);
	}
	
}

/*
 * Option subclass that Option.newInstance creates for IntegerRange values; it adds no behaviour of
 * its own.
 */
package com.norrerel.jamaica.eclipse.options;

import com.norrerel.jamaica.eclipse.Dependency;
import com.norrerel.jamaica.range.Range;

public class IntegerOption extends Option {

	public IntegerOption(String name, String targetOrGlobal, Range range, Dependency dependency) {
		super(name, targetOrGlobal, range, dependency);
	}

}

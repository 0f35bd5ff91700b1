/*
 * Base class for one configurable option, storing a name, a scope string, a Range of accepted
 * values and a Dependency behind getters. newInstance is the factory: it checks the Range's
 * runtime type in a fixed order, BooleanRange first, then StringRange or ListRange, then
 * IntegerRange, and returns null for anything else. canBeGlobal treats every scope except TARGET
 * as able to be global.
 */
package com.norrerel.jamaica.eclipse.options;

import com.norrerel.jamaica.eclipse.Dependency;
import com.norrerel.jamaica.range.BooleanRange;
import com.norrerel.jamaica.range.IntegerRange;
import com.norrerel.jamaica.range.ListRange;
import com.norrerel.jamaica.range.Range;
import com.norrerel.jamaica.range.StringRange;

public abstract class Option {
	private String name;
	private String description;
	private String type;
	private Range range;
	private Dependency dependency;

	public final static String GLOBAL = "GLOBAL";
	public final static String TARGET = "TARGET";
	public final static String TARGET_OR_GLOBAL = "TARGET_OR_GLOBAL";

	protected Option(String name, String type, Range range, Dependency dependency) {
		// Substituting a placeholder means getName never returns null.
		if (name == null) {
			this.name = "<unknown>"; // should not happen
		} else { 
			this.name = name;
		}
		this.type = type;
		this.range = range;
		this.dependency = dependency;
	}

	/**
	 * @return Returns the name.
	 */
	public String getName() {
		return(name);
	}

	/**
	 * @return Returns the description.
	 */
	public String getDescription() {
		return description;
	}

	public Range getRange() {
		return(range);
	}

	public boolean canBeGlobal() {
		// Calls equals on type, so an option built with a null scope throws NullPointerException
		// here.
		return(!type.equals(TARGET));
	}

	public String getTargetOrGlobal() {
		return(type);
	}

	public Dependency getDependency() {
		return(dependency);
	}

	public static Option newInstance(String name, String targetOrGlobal, Range range, Dependency dependency) {
		if (range instanceof BooleanRange) {
			return(new BooleanOption(name, targetOrGlobal, range, dependency));
		} else if ((range instanceof StringRange) || (range instanceof ListRange)) {
			return(new StringOption(name, targetOrGlobal, range, dependency));
		} else if (range instanceof IntegerRange) {
			return(new IntegerOption(name, targetOrGlobal, range, dependency));
		}
		return(null);
	}
}

/*
 * A null-object IToolOptions that knows no options. Every query answers with an empty list, null,
 * false or the STRING editor type, and init rejects any call with an IllegalArgumentException.
 * Callers holding this object must be ready for null from most lookups, including the split, join,
 * escape and unescape helpers. They must never initialise it with a distribution.
 */
package com.norrerel.jamaica.eclipse.launcher;

import com.norrerel.jamaica.eclipse.core.AbstractJamaicaDistribution;
import com.norrerel.jamaica.eclipse.core.IToolOptions;
import com.norrerel.jamaica.eclipse.core.PossiblyEscapedString;
import com.norrerel.jamaica.eclipse.core.ToolType;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class NullOptions implements IToolOptions {

	@Override
	public List<String> validate(String optionName, PossiblyEscapedString value) {
		// validate reports no problems for any option and value. Arrays.asList over an empty array
		// gives a fixed-size empty list, so callers can iterate it, but adding to it throws
		// UnsupportedOperationException.
		return Arrays.asList(new String[0]);
	}

	@Override
	public void init(AbstractJamaicaDistribution abstractDist, ToolType tool) {
		// init always throws, so this object can never be bound to a tool; code that initialises
		// options needs a real implementation.
		throw new IllegalArgumentException("NullOptions.init: No supported tools in null object of IToolOptions.");
	}

	@Override
	public String getType(String optionName) {
		return null;
	}

	@Override
	public EditorType getOptionEditorType(String optionName) {
		// A UI asking how to edit an unknown option still gets a plain string editor rather than
		// null.
		return EditorType.STRING;
	}

	@Override
	public List<String> getEnvVarSeparators(String optionName) {
		return null;
	}

	@Override
	public List<String> getKeyValueSeparators(String optionName) {
		return null;
	}

	@Override
	public List<String> getTupleSeparators(String optionName) {
		return null;
	}

	@Override
	public String getArgument(String optionName) {
		return null;
	}

	@Override
	public List<String> getOptionEditorArgs(String optionName) {
		return null;
	}

	@Override
	public List<String> getAvailableOptions() {
		// getAvailableOptions and getAvailableGroups return an immutable empty list rather than
		// null, so loops over options or groups simply do nothing.
		return Collections.emptyList();
	}

	@Override
	public List<String> getAvailableGroups() {
		return Collections.emptyList();
	}

	@Override
	public String getGroup(String optionName) {
		return null;
	}

	@Override
	public String getDescription(String optionName, String targetName) {
		return null;
	}

	@Override
	public PossiblyEscapedString getDefaultValue(String optionName, String targetName) {
		return null;
	}

	@Override
	public String getToolClasspath() {
		return null;
	}

	@Override
	public boolean isAppendable(String optionName) {
		return false;
	}

	@Override
	public String getToolPath() {
		return null;
	}

	@Override
	public List<PossiblyEscapedString> split(PossiblyEscapedString item,
			List<String> separators) {
		return null;
	}

	@Override
	public PossiblyEscapedString join(List<PossiblyEscapedString> items,
			List<String> separators) {
		return null;
	}

	@Override
	public String unescape(PossiblyEscapedString item) {
		return null;
	}

	@Override
	public PossiblyEscapedString escape(String item, List<String> separators) {
		return null;
	}

	@Override
	public boolean isEscaped(PossiblyEscapedString item, int start, int end) {
		return false;
	}
}

// Stand-in for the distribution's tools jar: an option value, flagged when its separators may be
// escaped by a backslash.
package com.norrerel.optionsparser.util;

public class PossiblyEscapedString {
	private final String string;
	private final boolean escaped;

	public PossiblyEscapedString(String string, boolean escaped) {
		this.string = string;
		this.escaped = escaped;
	}

	public String getString() {
		return string;
	}

	public boolean isEscaped() {
		return escaped;
	}
}

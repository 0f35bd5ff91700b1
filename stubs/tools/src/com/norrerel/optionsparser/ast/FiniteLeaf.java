// Stand-in for the distribution's tools jar: a value out of a fixed set.
package com.norrerel.optionsparser.ast;

import java.util.Set;

public class FiniteLeaf extends SyntaxTree {
	private final Set<String> values;

	public FiniteLeaf(Set<String> values) {
		this.values = values;
	}

	public Set<String> getValues() {
		return values;
	}
}

// Stand-in for the distribution's tools jar: a value that is a list of child values.
package com.norrerel.optionsparser.ast;

import java.util.Set;

public class CollectionNode extends SyntaxTree {
	private final SyntaxTree child;
	private final Set<String> separators;
	private final boolean unique;

	public CollectionNode(SyntaxTree child, Set<String> separators, boolean unique) {
		this.child = child;
		this.separators = separators;
		this.unique = unique;
	}

	public SyntaxTree getChild() {
		return child;
	}

	public Set<String> getSeparators() {
		return separators;
	}

	public Boolean hasUniqueElements() {
		return unique;
	}
}

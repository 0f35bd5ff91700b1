// Stand-in for the distribution's tools jar: a value that an environment variable may extend,
// joined to it by the separator.
package com.norrerel.optionsparser.ast;

public class EnvBackedNode extends SyntaxTree {
	private final SyntaxTree child;
	private final String separator;

	public EnvBackedNode(SyntaxTree child, String separator) {
		this.child = child;
		this.separator = separator;
	}

	public SyntaxTree getChild() {
		return child;
	}

	public String getSeparator() {
		return separator;
	}
}

// Stand-in for the distribution's tools jar: a value that matches one of the children.
package com.norrerel.optionsparser.ast;

import java.util.List;

public class SumNode extends SyntaxTree {
	private final List<SyntaxTree> children;

	public SumNode(List<SyntaxTree> children) {
		this.children = children;
	}

	public List<SyntaxTree> getChildren() {
		return children;
	}
}

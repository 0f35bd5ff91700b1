// Stand-in for the distribution's tools jar: a value made of two parts split by a separator.
package com.norrerel.optionsparser.ast;

public class ProductNode extends SyntaxTree {
	private final SyntaxTree leftChild;
	private final SyntaxTree rightChild;
	private final String separator;

	public ProductNode(SyntaxTree leftChild, SyntaxTree rightChild, String separator) {
		this.leftChild = leftChild;
		this.rightChild = rightChild;
		this.separator = separator;
	}

	public SyntaxTree getLeftChild() {
		return leftChild;
	}

	public SyntaxTree getRightChild() {
		return rightChild;
	}

	public String getSeparator() {
		return separator;
	}
}

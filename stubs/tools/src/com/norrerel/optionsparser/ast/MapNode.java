// Stand-in for the distribution's tools jar: key-value pairs, each pair split by the key-value
// separator, pairs split by the tuple separator.
package com.norrerel.optionsparser.ast;

public class MapNode extends SyntaxTree {
	private final SyntaxTree keyChild;
	private final SyntaxTree valueChild;
	private final String keyValueSeparator;
	private final String tupleSeparator;

	public MapNode(SyntaxTree keyChild, SyntaxTree valueChild, String keyValueSeparator, String tupleSeparator) {
		this.keyChild = keyChild;
		this.valueChild = valueChild;
		this.keyValueSeparator = keyValueSeparator;
		this.tupleSeparator = tupleSeparator;
	}

	public SyntaxTree getKeyChild() {
		return keyChild;
	}

	public SyntaxTree getValueChild() {
		return valueChild;
	}

	public String getKeyValueSeparator() {
		return keyValueSeparator;
	}

	public String getTupleSeparator() {
		return tupleSeparator;
	}
}

// Stand-in for the distribution's tools jar (6.x-8.4 form): one value out of a fixed set.
package com.norrerel.jamaica.options.range;

import com.norrerel.optionsparser.ast.SyntaxTree;

import java.util.Set;

public class StringRangeFromList extends Range {
	private final Set<String> values;

	StringRangeFromList(SyntaxTree syntax, Set<String> values) {
		super(syntax);
		this.values = values;
	}

	public Set<String> getAcceptableValues() {
		return values;
	}
}

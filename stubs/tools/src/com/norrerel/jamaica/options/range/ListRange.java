// Stand-in for the distribution's tools jar (6.x-8.4 form): a list of values split by separators.
package com.norrerel.jamaica.options.range;

import com.norrerel.optionsparser.ast.SyntaxTree;

import java.util.Iterator;
import java.util.List;

public class ListRange extends Range {
	private final String separators;
	private final List<Range> elements;

	ListRange(SyntaxTree syntax, String separators, List<Range> elements) {
		super(syntax);
		this.separators = separators;
		this.elements = elements;
	}

	/** Each character is one separator. */
	public String getSeparators() {
		return separators;
	}

	@Override
	public Iterator<Range> iterator() {
		return elements.iterator();
	}
}

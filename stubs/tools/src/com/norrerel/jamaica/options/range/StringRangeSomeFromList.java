// Stand-in for the distribution's tools jar (6.x-8.4 form): several values out of a fixed set.
package com.norrerel.jamaica.options.range;

import com.norrerel.optionsparser.ast.SyntaxTree;

import java.util.Set;

public class StringRangeSomeFromList extends StringRangeFromList {
	StringRangeSomeFromList(SyntaxTree syntax, Set<String> values) {
		super(syntax, values);
	}
}

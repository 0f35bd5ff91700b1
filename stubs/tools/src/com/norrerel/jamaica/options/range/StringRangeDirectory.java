// Stand-in for the distribution's tools jar (6.x-8.4 form): a value naming a directory.
package com.norrerel.jamaica.options.range;

import com.norrerel.optionsparser.ast.SyntaxTree;

public class StringRangeDirectory extends Range {
	StringRangeDirectory(SyntaxTree syntax) {
		super(syntax);
	}
}

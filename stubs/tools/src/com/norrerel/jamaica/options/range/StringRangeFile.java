// Stand-in for the distribution's tools jar (6.x-8.4 form): a value naming a file.
package com.norrerel.jamaica.options.range;

import com.norrerel.optionsparser.ast.SyntaxTree;

public class StringRangeFile extends Range {
	StringRangeFile(SyntaxTree syntax) {
		super(syntax);
	}
}

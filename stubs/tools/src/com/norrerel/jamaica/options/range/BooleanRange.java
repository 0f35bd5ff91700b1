// Stand-in for the distribution's tools jar (6.x-8.4 form): true or false.
package com.norrerel.jamaica.options.range;

import com.norrerel.optionsparser.ast.SyntaxTree;

public class BooleanRange extends Range {
	BooleanRange(SyntaxTree syntax) {
		super(syntax);
	}
}

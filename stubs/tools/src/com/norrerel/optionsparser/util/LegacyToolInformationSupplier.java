// Stand-in for the distribution's tools jar: the older entry points that take option values as
// plain strings, in which nothing is escaped.
package com.norrerel.optionsparser.util;

import java.util.List;

public class LegacyToolInformationSupplier extends ToolInformationSupplier {

	public LegacyToolInformationSupplier(ClassLoader loader, String resource) throws Exception {
		super(loader, resource);
	}

	public List<String> validate(String name, String value) {
		return validate(name, new PossiblyEscapedString(value, false));
	}

	public List<String> tokenizeAndValidate(String name, String value) {
		return tokenizeAndValidate(name, new PossiblyEscapedString(value, false));
	}
}

// Stand-in for the distribution's tools jar: a free value; its roles (file, directory, integer,
// ...) say what it names.
package com.norrerel.optionsparser.ast;

import java.util.Set;

public class SimpleLeaf extends SyntaxTree {
	private final Set<String> roles;

	public SimpleLeaf(Set<String> roles) {
		this.roles = roles;
	}

	public Set<String> getRoles() {
		return roles;
	}
}

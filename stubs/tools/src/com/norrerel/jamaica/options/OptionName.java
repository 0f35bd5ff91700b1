// Stand-in for the distribution's tools jar (6.x-8.4 form): an option's name as written on the
// command line.
package com.norrerel.jamaica.options;

public class OptionName {
	private final String name;

	OptionName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}

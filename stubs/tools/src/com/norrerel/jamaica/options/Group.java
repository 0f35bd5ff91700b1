// Stand-in for the distribution's tools jar (6.x-8.4 form): the option groups of each tool, named
// by the sections of the tools' option descriptions.
package com.norrerel.jamaica.options;

public enum Group {
	JAMAICA_GENERAL("General"),
	JAMAICA_MEMORY("Memory and threads"),
	JAMAICA_OPTIMIZATION("Optimization"),
	JAMAICA_INTERNAL("Internal"),
	JAMAICAH_GENERAL("General"),
	JARACCELERATOR_GENERAL("General");

	private final String title;

	Group(String title) {
		this.title = title;
	}

	public String title() {
		return title;
	}

	static Group of(String tool, String title) {
		for (Group g : values())
			if (g.name().startsWith(tool + "_") && g.title.equals(title))
				return g;
		throw new IllegalArgumentException("No group '" + title + "' for " + tool);
	}
}

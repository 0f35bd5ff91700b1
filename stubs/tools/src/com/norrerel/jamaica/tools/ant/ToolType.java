// Stand-in for the distribution's tools jar: the tools and the option description each one reads.
package com.norrerel.jamaica.tools.ant;

public enum ToolType {
	BUILDER("builder.xml"),
	JAMAICAH("jamaicah.xml"),
	JARACCELERATOR("jar-accelerator.xml"),
	PROFILEANALYZER("profileanalyzer.xml");

	private final String resource;

	ToolType(String resource) {
		this.resource = resource;
	}

	public String getResource() {
		return resource;
	}
}

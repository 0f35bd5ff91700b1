// Stand-in for the distribution's tools jar (6.x-8.4 form): the options of the builder.
package com.norrerel.jamaica.options;

import java.util.Map;

public class ExportedJamaicaOptions {
	public static Map<String, JamaicaOption> getOptions() {
		return JamaicaOption.load("builder.xml", "JAMAICA");
	}
}

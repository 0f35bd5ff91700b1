// Stand-in for the distribution's tools jar (6.x-8.4 form): the options of the header tool.
package com.norrerel.jamaica.options;

import java.util.Map;

public class ExportedJamaicahOptions {
	public static Map<String, JamaicaOption> getOptions() {
		return JamaicaOption.load("jamaicah.xml", "JAMAICAH");
	}
}

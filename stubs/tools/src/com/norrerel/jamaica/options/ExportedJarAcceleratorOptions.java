// Stand-in for the distribution's tools jar (6.x-8.4 form): the options of the JAR accelerator.
package com.norrerel.jamaica.options;

import java.util.Map;

public class ExportedJarAcceleratorOptions {
	public static Map<String, JamaicaOption> getOptions() {
		return JamaicaOption.load("jar-accelerator.xml", "JARACCELERATOR");
	}
}

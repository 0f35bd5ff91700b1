// Stand-in: the Ant task of the JAR accelerator (see ToolTask).
package com.norrerel.jamaica.tools.ant;

public class JarAcceleratorTask extends ToolTask {
	public JarAcceleratorTask() {
		super("jamaicajaraccelerator", "jamaicajaraccelerator_bin");
	}

	@Override
	protected boolean isArgument(String option) {
		return "source".equals(option);
	}
}

// Stand-in: the Ant task of the builder (see ToolTask).
package com.norrerel.jamaica.tools.ant;

public class JamaicaTask extends ToolTask {
	public JamaicaTask() {
		super("jamaicabuilder", "jamaicabuilder_bin");
	}

	@Override
	protected boolean isArgument(String option) {
		return "main".equals(option);
	}
}

// Stand-in: the Ant task of the builder of a developer build (see ToolTask).
package com.norrerel.jamaica.tools.ant;

public class InternalJamaicaTask extends ToolTask {
	public InternalJamaicaTask() {
		super("jamaicabuilder", "jamaicabuilder_interpreted");
	}

	@Override
	protected boolean isArgument(String option) {
		return "main".equals(option);
	}
}

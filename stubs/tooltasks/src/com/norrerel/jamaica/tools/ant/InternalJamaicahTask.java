// Stand-in: the Ant task of the header tool of a developer build (see ToolTask).
package com.norrerel.jamaica.tools.ant;

public class InternalJamaicahTask extends ToolTask {
	public InternalJamaicahTask() {
		super("jamaicah", "jamaicah_interpreted");
	}
}

// Stand-in: the Ant task of the header tool (see ToolTask).
package com.norrerel.jamaica.tools.ant;

public class JamaicahTask extends ToolTask {
	public JamaicahTask() {
		super("jamaicah", "jamaicah_bin");
	}
}

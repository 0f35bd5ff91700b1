// Stand-in: the Ant task of the profile analyzer (see ToolTask).
package com.norrerel.jamaica.tools.ant;

public class ProfileAnalyzerTask extends ToolTask {
	public ProfileAnalyzerTask() {
		super("profileanalyzer", "profileanalyzer_bin");
	}

	@Override
	protected boolean isArgument(String option) {
		return "useProfile".equals(option);
	}
}

// Stand-in for the distribution's tools jar (6.x-8.4 form): one option of a tool, read from the
// tool's option description.
package com.norrerel.jamaica.options;

import com.norrerel.jamaica.options.range.Range;
import com.norrerel.optionsparser.OptionLevel;
import com.norrerel.optionsparser.util.ToolInformationSupplier;

import java.util.LinkedHashMap;
import java.util.Map;

public class JamaicaOption {
	private final OptionName name;
	private final Group group;
	private final OptionLevel type;
	private final Range range;
	private final String descr;
	private final String optionsArgs;

	private JamaicaOption(ToolInformationSupplier tool, String name, Group group) {
		this.name = new OptionName("-" + name);
		this.group = group;
		this.type = tool.getOptionLevelFor(name);
		this.range = Range.of(tool.getSyntaxTreeFor(name));
		this.descr = tool.getDescriptionFor(name);
		this.optionsArgs = tool.getParameterDescriptionFor(name);
	}

	/** The options of the tool whose description is the resource, by command-line name. */
	static Map<String, JamaicaOption> load(String resource, String tool) {
		try {
			ToolInformationSupplier info = new ToolInformationSupplier(JamaicaOption.class.getClassLoader(), resource);
			Map<String, JamaicaOption> options = new LinkedHashMap<>();
			for (String name : info.getOptionNames())
				options.put("-" + name, new JamaicaOption(info, name, Group.of(tool, info.getDocumentationSectionFor(name))));
			return options;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public OptionName getOptionName() {
		return name;
	}

	public Group getGroup() {
		return group;
	}

	public OptionLevel getType() {
		return type;
	}

	public Range getRange() {
		return range;
	}

	public String getDescr() {
		return descr;
	}

	public String getOptionsArgs() {
		return optionsArgs;
	}
}

package com.norrerel.jamaica.eclipse.launcher;

import com.norrerel.jamaica.eclipse.core.AbstractJamaicaDistribution;
import com.norrerel.jamaica.eclipse.core.IToolOptions;
import com.norrerel.jamaica.eclipse.core.PossiblyEscapedString;
import com.norrerel.jamaica.eclipse.core.ToolType;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.Platform;

/**
 * This class provides access to JamaicaVM tool options using introspection
 * into 'JamaicaTools.jar'.
 *
 */
public final class JarExportedOptions extends AbstractQuoteEscapedOptions {

	private String toolClasspath;
	private String toolPath;
	private JamaicaVMDistribution distribution;

	//Reflection artifacts.
	private Class<?> exportedOptionsClass, jamaicaOptionClass, rangeClass, booleanRangeClass,
	listRangeClass, stringRangeFromListClass, stringRangeFileClass, stringRangeDirectoryClass,
	stringRangeSomeFromListClass, optionNameClass;
	private Class<? extends Enum<?>> groupClass;
	private Map<String, String> optionTypeToConstantMapping;
	private Method range_acceptsError, range_iterator, listRange_getSeparators,
	stringRangeFromList_getAcceptableValues, jamaicaOption_getOptionName, jamaicaOption_getGroup,
	jamaicaOption_getType, jamaicaOption_getRange, jamaicaOption_getDescr, jamaicaOption_getOptionsArgs,
	optionName_getName, group_title, enum_name;

		private Map<String, IntermediateOption> options;

	private List<String> optionNames, groupNames;

	private Map<String, Properties> defaultValues;

	// Public interface.

	/**
	 * The command line argument this option maps to.
	 * @return The command line argument this option maps to.
	 */
	public String getArgument(final String optionName) {
		return options.containsKey(optionName) ? options.get(optionName).argument : null;
	}

	/**
	 * The default value for this option.
	 * @return The default value for this option.
	 */
	public PossiblyEscapedString getDefaultValue(final String optionName, final String targetName) {
		PossiblyEscapedString retval = null;

		if (!options.containsKey(optionName)) {
			retval = null;
		} else {
			if (optionName.equals("target")) {
				//The default target is the target used by the selected JRE.
				final String host = distribution.getHostTarget();
				// With no host target the default stays null.
				if (host != null) retval = PossiblyEscapedString.plain(host);
			} else {
				// Although really incorrect, the default target is the host target.
				final String t = (targetName == null) ? distribution.getHostTarget() : targetName;
				// A null target falls back to the host target. An unknown target yields no
				// default.
				final String optDefVal = defaultValues.containsKey(t) ?
							defaultValues.get(t).getProperty(optionName) : null;
				if (optDefVal != null) retval = PossiblyEscapedString.plain(optDefVal);
			}
		}

		return retval;
	}

	/**
	 * The description (usage) of this option.
	 * @return The description (usage) of this option.
	 */
	public String getDescription(final String optionName, final String targetName) {
		return options.containsKey(optionName) ? options.get(optionName).description : null;
	}

	/**
	 * The name of the group associated with this option.
	 * @return The name of the group associated with this option.
	 */
	public String getGroup(final String optionName) {
		return options.containsKey(optionName) ? options.get(optionName).group : null;
	}

	/**
	 * A list of group names available for this JamaicaVM distribution and tool.
	 * @return A list of group names available for this JamaicaVM distribution and tool.
	 */
	public List<String> getAvailableGroups() {
		return groupNames;
	}

	/**
	 * A list of option names available for this JamaicaVM distribution and tool.
	 * @return A list of option names available for this JamaicaVM distribution and tool.
	 */
	public List<String> getAvailableOptions() {
		return optionNames;
	}

	/**
	 * The separators that can be used to separate values within an environment variable.
	 * @return The separators that can be used to separate values within an environment variable.
	 */
	@Override
	public List<String> getEnvVarSeparators(final String optionName) {
		return null;
	}

	/**
	 * The separators that can be used to separate associations within a key-value option.
	 * @return The separators that can be used to separate associations within a key-value option.
	 */
	@Override
	public List<String> getKeyValueSeparators(final String optionName) {
		return null;
	}

	/**
	 * The separators that can be used to separate values within a tuple option.
	 * @return The separators that can be used to separate values within a tuple option.
	 */
	@Override
	public List<String> getTupleSeparators(final String optionName) {
		List<String> retval = null;

		if (options.containsKey(optionName)) {
			retval = new ArrayList<String>();
			final String seps = options.get(optionName).separators;
			if (seps != null && !seps.isEmpty()) {

				// Each character is a separate separator, e.g. ",;" gives "," and ";". A known
				// option without separators yields an empty list; an unknown option yields null.
				for (final char c : seps.toCharArray()) {
					retval.add(c +"");
				}
			}
		}

		return retval;
	}

	/**
	 * Additional arguments for the option setting editor.
	 * @return Additional arguments for the option setting editor.
	 */
	public List<String> getOptionEditorArgs(final String optionName) {
		return options.containsKey(optionName) ? options.get(optionName).settingEditorArgs : null;
	}

	/**
	 * The editor type for this option.
	 * @return The editor type for this option.
	 */
	public IToolOptions.EditorType getOptionEditorType(final String optionName) {
		return options.containsKey(optionName) ? options.get(optionName).settingEditor : null;
	}

	/**
	 * The type of this option.
	 * @return The type of this option.
	 */
	public String getType(final String optionName) {
		return options.containsKey(optionName) ? options.get(optionName).type : null;
	}

	/**
	 * Determines if the value of this option can be appended to (its setting is
	 * derived from a 'ListRange' rather than a 'StringRange').
	 * @return <code>true</code> if the value of this option can be appended to
	 * existing values, <code>false</code> otherwise.
	 */
	public boolean isAppendable(final String optionName) {
		// Only a ListRange makes an option appendable. Unknown options return false.
		return options.containsKey(optionName) ? listRangeClass.isInstance(options.get(optionName).range) : false;
	}

	/**
	 * Initializes this instance for the given distribution and tool.
	 *
	 * @param abstractDist the JamaicaVM distribution.
	 * @param tool the tool whose options are loaded.
	 */
	public void init(final AbstractJamaicaDistribution abstractDist, final ToolType tool) {
		//Determine the full path for the tool.
		if (!(abstractDist instanceof JamaicaVMDistribution)) {
			throw new IllegalArgumentException("Unsupported distribution type: " + abstractDist);
		} else {
			distribution = (JamaicaVMDistribution)abstractDist;
		}

		if (!ToolType.isJamaica(tool) && !ToolType.isJamaicah(tool) &&
				!ToolType.JARACCELERATOR.equals(tool) && !ToolType.THREADMONITOR.equals(tool)) {
			throw new IllegalArgumentException(Messages.JarExportedOptions_Unsupported_tool_type + ": " + tool);
		}

		//Determine main JamaicaVM directories.
		final String mainBin = distribution.getInstallDirectory() + File.separator + "bin" + File.separator;
		final String mainLib = distribution.getInstallDirectory() + File.separator + "lib" + File.separator;

		String exeExt = "";
		String scriptExt = ""; //Interpreted tools are shell or batch scripts.
		// On Windows, native tools carry ".exe" and interpreted tools ".cmd". Elsewhere both are
		// used without an extension.
		if (Platform.getOS().equals(Platform.OS_WIN32)) {
			exeExt = ".exe";
			scriptExt = ".cmd";
		}

		switch (tool) {
		case JAMAICA: toolPath = mainBin + "jamaicabuilder_bin" + exeExt; break;
		case JAMAICA_INTERNAL: toolPath = mainBin + "jamaicabuilder_interpreted" + scriptExt; break;
		case JARACCELERATOR: toolPath = mainBin + "jamaicajaraccelerator_bin" + exeExt; break;
		case JAMAICAH: toolPath = mainBin + "jamaicah_bin" + exeExt; break;
		case JAMAICAH_INTERNAL: toolPath = mainBin + "jamaicah_interpreted" + scriptExt; break;
		case THREADMONITOR:
			{
				//Looks for 'JamaicaTrace.jar' and, if not found, 'ThreadMonitor.jar'.
				toolPath = mainLib + "JamaicaTrace.jar";
				// Falls back to ThreadMonitor.jar only when JamaicaTrace.jar is not a regular
				// file.
				if (!new File(toolPath).isFile()) {
					toolPath = mainLib + "ThreadMonitor.jar";
				}
			}
			break;
		default: // NOP
		}

		// A tool file that does not exist is treated as not found, so the check below throws
		// instead of returning an unusable path.
		toolPath = new File(toolPath).isFile()? toolPath : null;

		if (toolPath == null) {
			throw new IllegalStateException("Executable not found for tool: " + tool.toolname());
		}

		final boolean isInternal = ToolType.isInternalType(tool);

		//The tool's classes.
		try {
			if (ToolType.isJamaica(tool) || ToolType.isJamaicah(tool) ||
					ToolType.JARACCELERATOR.equals(tool)) {
				//Get the JamaicaTools JAR
				if (isInternal) {
					final String classesDir = distribution.getClassesDirectory(distribution.getHostTarget()) + File.separator;
					if (classesDir != null) toolClasspath = LauncherPlugin.normalize(classesDir);
				} else {
					toolClasspath = LauncherPlugin.normalize(mainLib + "JamaicaTools.jar");
					// Falls back to the copy of JamaicaTools.jar under the host target's lib
					// directory.
					if (!(new File(toolClasspath).exists())) {
						final String hostLibJarPath = distribution.getInstallDirectory() +
								File.separator + "target" + File.separator + distribution.getHostTarget() +
								File.separator + "lib" + File.separator + "JamaicaTools.jar";
						toolClasspath = LauncherPlugin.normalize(hostLibJarPath);
					}
				}

				//Get the classes needed to introspect the tool options.

				final URLClassLoader toolClassloader =
						new URLClassLoader(new URL[] { (new File (toolClasspath)).toURI().toURL() });
				jamaicaOptionClass   = toolClassloader.loadClass("com.norrerel.jamaica.options.JamaicaOption");
				rangeClass           = toolClassloader.loadClass("com.norrerel.jamaica.options.range.Range");
				booleanRangeClass    = toolClassloader.loadClass("com.norrerel.jamaica.options.range.BooleanRange");
				listRangeClass       = toolClassloader.loadClass("com.norrerel.jamaica.options.range.ListRange");
				stringRangeFromListClass =
						toolClassloader.loadClass("com.norrerel.jamaica.options.range.StringRangeFromList");
				stringRangeFileClass =
						toolClassloader.loadClass("com.norrerel.jamaica.options.range.StringRangeFile");
				stringRangeDirectoryClass =
						toolClassloader.loadClass("com.norrerel.jamaica.options.range.StringRangeDirectory");
				stringRangeSomeFromListClass =
						toolClassloader.loadClass("com.norrerel.jamaica.options.range.StringRangeSomeFromList");
				optionNameClass  = toolClassloader.loadClass("com.norrerel.jamaica.options.OptionName");
				groupClass       = (Class<? extends Enum<?>>)
						toolClassloader.loadClass("com.norrerel.jamaica.options.Group");

				//Initalize reflected types.
				optionTypeToConstantMapping = new HashMap<String, String>(3);
				optionTypeToConstantMapping.put("NORMAL", "normal");
				optionTypeToConstantMapping.put("EXTENDED", "extended");
				optionTypeToConstantMapping.put("INTERNAL", "internal");

				//Initalize reflected methods.
				range_acceptsError =
						rangeClass.getMethod("acceptsError", String.class);
				range_iterator =
						rangeClass.getMethod("iterator");
				listRange_getSeparators =
						listRangeClass.getMethod("getSeparators");
				stringRangeFromList_getAcceptableValues =
						stringRangeFromListClass.getMethod("getAcceptableValues");
				jamaicaOption_getOptionName =
						jamaicaOptionClass.getMethod("getOptionName");
				jamaicaOption_getGroup =
						jamaicaOptionClass.getMethod("getGroup");
				jamaicaOption_getType =
						jamaicaOptionClass.getMethod("getType");
				jamaicaOption_getRange =
						jamaicaOptionClass.getMethod("getRange");
				jamaicaOption_getDescr =
						jamaicaOptionClass.getMethod("getDescr");
				jamaicaOption_getOptionsArgs =
						jamaicaOptionClass.getMethod("getOptionsArgs");
				optionName_getName =
						optionNameClass.getMethod("getName");
				group_title =
						groupClass.getMethod("title");
				enum_name =
						Enum.class.getMethod("name");

				//Fetch raw JamaicaVM options.
				options = new LinkedHashMap<String, IntermediateOption>();
				Collection<?> collection;
				if (isInternal) {
					final Class<?> toolClass = toolClassloader
							.loadClass(tool == ToolType.JAMAICA_INTERNAL?
									"jamaica.Builder" : "jamaica.Jamaicah");
					final Object[] optionsArray =
							(Object[])toolClass.getMethod("getPrivateOptionsStatic").invoke(null);
					collection = Arrays.asList(optionsArray);
				} else {
					// Derives the exported options class from the tool's class name: the package
					// is dropped and every "Task" is removed. For example, "pkg.FooTask" leads to
					// com.norrerel.jamaica.options.ExportedFooOptions.
					String toolpart = tool.classname();
					toolpart = toolpart.substring(toolpart.lastIndexOf('.') + 1);
					toolpart = toolpart.replace("Task", "");
					final String exportOptionsClassname = "com.norrerel.jamaica.options.Exported"+ toolpart + "Options";
					exportedOptionsClass = toolClassloader.loadClass(exportOptionsClassname);
					final Map<String, ?> exportedOptions =
							(Map<String, ?>) exportedOptionsClass.getMethod("getOptions").invoke(null);
					collection = exportedOptions.values();
				}

				//Parse raw JamaicaVM options into our own representation.
				optionNames = new ArrayList<String>(); // Stores option in their arrival order.
				groupNames = new ArrayList<String>(); // Stores group names in arrival order.

				final Set<String> usedGroupNames = new HashSet<String>();

				for (final Object loadedOption : collection) {
					final IntermediateOption option = new IntermediateOption();
					option.init(loadedOption);
					// Both containers keep arrival order. If two options share a name, optionNames
					// lists it twice while the map keeps the last one.
					optionNames.add(option.optionName);
					options.put(option.optionName, option);
					usedGroupNames.add(option.group);
				}

				// Actually, as the ordering of titles in the enum Group (used to fill
				// groupNames) may change and debugging options might have the same
				// titles as normal or extended ones, we have to construct the title
				// list while taking both the used group names and the naming prefix
				// of the options into account.
				final String requiredGroupPrefix = isInternal ?
						(tool.name().substring(0, tool.name().indexOf('_')) + '_') :
						(tool.name() + '_');

					// The prefix is the tool name up to and including its first '_' for internal
					// tools, so JAMAICA_INTERNAL and JAMAICA both require "JAMAICA_". A group is
					// listed only if an option uses its title and its constant carries that
					// prefix. The result follows the enum's declaration order.
					for (final Object enumConst : groupClass.getEnumConstants()) {
						final String title = (String)group_title.invoke(enumConst);
					final String enumConstName = (String)enum_name.invoke(enumConst);

					if (usedGroupNames.contains(title) &&
							enumConstName.startsWith(requiredGroupPrefix)) {
						groupNames.add(title);
					}
				}

				// Read the default values from each target's jamaica.conf file.
				defaultValues = new LinkedHashMap<String, Properties>();
				// Defaults are read only for the JAMAICA tool. For every other tool
				// getDefaultValue() returns null except for "target".
				if (tool == ToolType.JAMAICA) {
					for(final String curTarget : distribution.getAvailableTargets()) {
						final  Properties curTargetProperties = new Properties();
						try {
							final FileInputStream fis = new FileInputStream(
									distribution.getInstallDirectory() + File.separator +
									"target" + File.separator + curTarget + File.separator + "etc" +
									File.separator + "jamaica.conf");
							try (final BufferedReader br = new BufferedReader(new InputStreamReader(fis))) {
								String line = null;
								do {
									line = br.readLine();
									// Only lines whose first character is '#' are comments. A line
									// with no '=', or with '=' in the first column, is skipped.
									if (line != null && !line.startsWith("#")) {
										final int dot = line.indexOf('.');
										final int equal = line.indexOf('=');
										if (equal > 0) {
											final String curPropValue = line.substring(equal + 1).trim();
											// If a '.' comes before the '=', the key is cut at the
											// dot. So "a.b=c" and "a=c" both store key "a". A
											// later line with the same key overwrites the earlier
											// one.
											if (dot >= 0 && dot <= equal) curTargetProperties.put(line.substring(0, dot).trim(),
													curPropValue);
											else curTargetProperties.put(line.substring(0, equal).trim(),
													curPropValue);
										}
									}
								} while (line != null);
							}
						} catch (final Exception e) {
							// A missing or unreadable jamaica.conf is only logged. The target
							// still gets its (possibly empty) Properties below, so lookups for it
							// yield null instead of failing.
							LauncherPlugin.log(e);
						}
						defaultValues.put(curTarget, curTargetProperties);
					}
				}
			} else if (ToolType.THREADMONITOR.equals(tool)) {
				// The thread monitor jar itself is the classpath, and no option introspection is
				// done for it.
				toolClasspath = toolPath;
			}
		} catch (final Exception e) {
			// Any failure while loading classes, methods or options makes init() fail as a whole.
			throw new IllegalStateException(e);
		}
	}

	public List<String> validate(final String optionName, final PossiblyEscapedString value) {
		final List<String> retval = new ArrayList<String>();

		if (!options.containsKey(optionName)) {
			retval.add(Messages.JarExportedOptions_Unknown_option);
		} else {
			if ("target".equals(optionName)) { //Special case 1: -target
				// We cannot create (package) JamaicaVM distributions with foreign
				// target libraries; ergo, no need to keep an updated list of potential targets.
				// (Just to make sure:) We can always check against the known targets of the
				// current distribution, as it *can* only work with that list of libraries.
				if (!distribution.getAvailableTargets().contains(value.getString())) {
					// "target" is checked against this distribution's targets instead of through a
					// range.
					retval.add("Platform '" + value.getString() + "' is not supported by this JamaicaVM distribution!");
				}
			} else { //All other cases.
				String validationError = null;

				try {
					validationError = (String)range_acceptsError.invoke(
							options.get(optionName).range, value.getString());
				} catch (final Exception e) {
					LauncherPlugin.log(e);
					// The range check runs through reflection, so its own exception arrives as the
					// cause. A StringIndexOutOfBoundsException on an empty value is reported as a
					// missing value.
					if ((e.getCause() instanceof StringIndexOutOfBoundsException) && value.getString().isEmpty()) {
						// An empty value makes the range check fail with this exception.
						validationError = "Missing value";
					} else validationError = "Validation failed: " +
							((e.getCause() != null)? e.getCause().getMessage() : e.getMessage());
				}

				if (validationError != null) retval.add(validationError);
			}
		}

		return retval;
	}

	public String getToolClasspath() {
		return toolClasspath;
	}

	public String getToolPath() {
		return toolPath;
	}

	/**
	 * Every item is unescaped and then escaped again against all separators, and items are joined
	 * with the first separator only. Example: a and b:c with ":" give a:b":"c before 8.3. With
	 * more than one item, separators must not be empty.
	 */
	public PossiblyEscapedString join(final List<PossiblyEscapedString> items, final List<String> separators) {
		final StringBuffer joinedString = new StringBuffer();

		for (int i = 0; i < items.size(); i++) {
			PossiblyEscapedString curItem = items.get(i);

			curItem = escape(unescape(curItem), separators);
			joinedString.append(curItem.getString());
			if (i < (items.size() - 1)) joinedString.append(separators.get(0));
		}

		return PossiblyEscapedString.escaped(joinedString.toString());
	}

	/**
	 * Returns the unescaped string (its real value) from an escaped string
	 * (as entered by the user).
	 * @param item The escaped string.
	 * @return The unescaped string.
	 */
	@Override
	public String unescape(final PossiblyEscapedString item) {
		String retval = null;

		if (item != null) {
			retval = item.getString();
		}

		return retval;
	}

	/**
	 * Escapes a string by enclosing in double quotes each occurrence of a
	 * separator that is not already escaped. A new quote is only opened if
	 * no quote is open before the separator.
	 *
	 * @param item The string to escape.
	 * @param separators The separators to escape.
	 * @return The escaped string.
	 */
	@Override
	public PossiblyEscapedString escape(final String item, final List<String> separators) {
		// JamaicaVM 8.3 and later 8.x versions handle escaping on their own.
		final int verMaj = distribution.getVersionMajor();
		final int verMin = distribution.getVersionMinor();
		// For 8.3 and later 8.x releases the tool does its own escaping, so items pass through
		// unchanged. This check runs before the null and separator checks.
		if(verMaj == 8 && verMin > 2) return PossiblyEscapedString.plain(item);

		if (item == null) return null;
		if ((separators == null) || separators.isEmpty()) return PossiblyEscapedString.plain(item);

		final StringBuffer escapedItem = new StringBuffer(item);

		for (final String sep : separators) {
			int sepPos = -1;
			int startPos = 0;

			// Each unescaped separator is wrapped in quotes, e.g. "a:b" with ":" becomes a":"b.
			// The first insert shifts the separator right by one, and startPos then resumes after
			// the closing quote, so that separator is not found again.
			while ((sepPos = escapedItem.indexOf(sep, startPos)) > -1) {
				if (!isEscaped(PossiblyEscapedString.escaped(escapedItem.toString()), sepPos, sepPos + sep.length())) {
					// Open a quote before the separator unless one is already open.
					int lc = 0;

					// Counts the quotes left of the separator. An odd count means a quote is
					// already open, so only a closing quote is added.
					for (int j = 0; j < sepPos; j++) {
						if (escapedItem.charAt(j) == '"') lc++;
					}

					if ((lc % 2) == 0) {
						escapedItem.insert(sepPos, '"');
						sepPos += 1;
					}
					escapedItem.insert(sepPos + sep.length(), '"');
				}
				startPos = sepPos + sep.length();
			}
		}

		return PossiblyEscapedString.escaped(escapedItem.toString());
	}

	@Override
	public boolean isEscaped(final PossiblyEscapedString item, final int start, final int end) {
		// JamaicaVM 8.3 and later 8.x versions handle escaping on their own.
		final int verMaj = distribution.getVersionMajor();
		final int verMin = distribution.getVersionMinor();
		// Matches the version rule in escape(): for 8.3 and later 8.x releases nothing counts as
		// escaped, so escape() never adds quotes there.
		if(verMaj == 8 && verMin > 2) return false;

		boolean retval = false;

		if (item.isEscaped()) {
			// Inside double quotes: an odd number of quotes to the left and a quote to the right.
			int lcount = 0;
			for (int i = 0; i < start; i++) {
				if (item.getString().charAt(i) == '"') lcount++;
			}

			if ((lcount % 2) == 1) {
				int rcount = 0;

				for (int i = end; i < item.getString().length(); i++) {
					if (item.getString().charAt(i) == '"') {
						rcount++;
						break;
					}
				}

				if (rcount > 0) retval = true;
			}
		}

		return retval;
	}

	// Intermediate representation for a JamaicaVM option '<prefix>JamaicaVM<suffix>Options'.
	private class IntermediateOption{

		private final Pattern
		texttt = Pattern.compile("\\\\texttt\\{([^\\}]*)\\}"),
		nolinkurl = Pattern.compile("\\\\nolinkurl\\{([^\\}]*)\\}"),
		replaceable = Pattern.compile("\\\\replaceable\\{([^\\}]*)\\}"),
		system = Pattern.compile("\\\\system\\{([^\\}]*)\\}"),
		subsection = Pattern.compile("\\\\subsection\\{([^\\}]*)\\}"),
		subsubsection = Pattern.compile("\\\\subsubsection\\{([^\\}]*)\\}"),
		emph = Pattern.compile("\\\\emph\\{([^\\}]*)\\}"),
		index = Pattern.compile("\\\\index\\{([^\\}]*)\\}"),
		begin = Pattern.compile("\\\\begin\\{[^\\}]*\\}"),
		end = Pattern.compile("\\\\end\\{[^\\}]*\\}"),
		jamaica = Pattern.compile("\\\\(Jamaica)[\\\\]?");

		String optionName;
		String group;
		String type;
		String separators;
		Object range;
		IToolOptions.EditorType settingEditor;
		List<String> settingEditorArgs;
		String description;
		String argument;

		void init(final Object exportedOption) throws Exception {
			optionName = ((String)optionName_getName.invoke(
					jamaicaOption_getOptionName.invoke(exportedOption))).substring(1); // substring() << Removes the leading prefix character.
			group = (String)group_title.invoke(
					jamaicaOption_getGroup.invoke(exportedOption));
			type = optionTypeToConstantMapping.get(
						enum_name.invoke(jamaicaOption_getType.invoke(exportedOption)));
			range = jamaicaOption_getRange.invoke(exportedOption);
			// optionName and range must be set before these calls, since the editor choices depend
			// on both.
			determineSeparators();
			determineSettingEditor(); //<< Depends on 'range'.
			determineSettingEditorArgs(); //<< Depends on 'range'.
			description = (String)jamaicaOption_getDescr.invoke(exportedOption);
			argument = (String)jamaicaOption_getOptionsArgs.invoke(exportedOption);
			// An empty argument string is stored as null, so getArgument() returns null for both
			// cases.
			if (argument != null && argument.length() == 0) argument = null;

			// Must run after description is set, and it only rewrites the description.
			purgeMarkup();
		}

		void determineSeparators() throws Exception {
			if (listRangeClass.isInstance(range)) {
				separators = (String)listRange_getSeparators.invoke(range);

			} else if (stringRangeSomeFromListClass.isInstance(range)) {
				// EXCEPTION: this range is a list, and the editor needs a " " to split it.
				separators = " ";
			} else separators = null; // << Not defined for the remaining ranges.
		}

		void determineSettingEditor() {
			// Name-based overrides come before the range checks, so these options get their editor
			// whatever their range is.
			if (optionName.equals("agentlib")) { // << EXCEPTION: Internal but still relevant option.
				settingEditor = IToolOptions.EditorType.AGENTLIB;
			} else if (optionName.equals("target")) { // << EXCEPTION: Internal but still relevant option.
				settingEditor = IToolOptions.EditorType.LIST_SELECTION;
			} else if (booleanRangeClass.isInstance(range)) {
				settingEditor = IToolOptions.EditorType.BOOLEAN; // << Tick box.
			} else if (listRangeClass.isInstance(range)) {
				settingEditor = IToolOptions.EditorType.STRING_LIST;
			} else if (stringRangeFromListClass.isInstance(range)) {
				settingEditor = IToolOptions.EditorType.LIST_SELECTION;
			} else {
				settingEditor = IToolOptions.EditorType.STRING;
			}
		}

		void determineSettingEditorArgs() throws Exception {
			if (optionName.equals("useProfile")) { // << EXCEPTION: Internal but still relevant option.
				settingEditorArgs = Arrays.asList(new String[]{"file"});
			} else if (optionName.equals("target")) { // << EXCEPTION: Internal but still relevant option.
				settingEditorArgs = distribution.getAvailableTargets();
			} else if (stringRangeFileClass.isInstance(range)) {
				settingEditorArgs = Arrays.asList(new String[]{"file"});
			} else if (stringRangeDirectoryClass.isInstance(range)) {
				settingEditorArgs = Arrays.asList(new String[]{"directory"});
			} else if (listRangeClass.isInstance(range)) {
				boolean isFile = false;
				boolean isDirectory = false;

				// Scans the sub-ranges of a list; the result may hold "file", "directory", both,
				// or nothing.
				final Iterator<?> iter = (Iterator<?>)range_iterator.invoke(range);
				while (iter.hasNext()) {
					final Object subRange = iter.next();

					if (stringRangeFileClass.isInstance(subRange)) isFile = true;
					else if (stringRangeDirectoryClass.isInstance(subRange)) isDirectory = true;
				}

				// (A StringRangeFile or StringRangeDirectory may also be
				// embedded in a ListRange).
				final List<String> listRangeArgs = new ArrayList<String>();
				if (isFile) listRangeArgs.add("file");
				if (isDirectory) listRangeArgs.add("directory");

				settingEditorArgs = listRangeArgs;
			} else if (stringRangeFromListClass.isInstance(range)) {
				final List<String> listSelectionRangeArgs = new ArrayList<String>();

				// "multi" is added first, ahead of the acceptable values.
				if (stringRangeSomeFromListClass.isInstance(range)) listSelectionRangeArgs.add("multi");
				listSelectionRangeArgs.addAll(
						(Set<String>)stringRangeFromList_getAcceptableValues.invoke(range));

				settingEditorArgs = listSelectionRangeArgs;
			} else settingEditorArgs = null;
		}

		void purgeMarkup() {
			if (description == null) return;

			// The order matters because a pattern stops at the first '}'. In
			// \texttt{\replaceable{x}}, replaceable runs first and leaves \texttt{x}, which texttt
			// then reduces to x. Each matched command is replaced by its braced content, and
			// \Jamaica\ becomes Jamaica.
			for (final Pattern pattern : Arrays.asList(replaceable, texttt, nolinkurl, system,
					subsection, subsubsection, emph, index, jamaica)) {
				final Matcher matcher = pattern.matcher(description);
				final StringBuffer buffer = new StringBuffer();
				while (matcher.find()) {
					matcher.appendReplacement(buffer, Matcher.quoteReplacement(matcher.group(1)));
				}
				matcher.appendTail(buffer);
				description = buffer.toString();
			}

			for (final Pattern pattern : Arrays.asList(begin, end)) {
				final Matcher matcher = pattern.matcher(description);
				final StringBuffer buffer = new StringBuffer();
				while (matcher.find()) {
					// Environment markers are replaced by a space so that the words around them
					// stay apart.
					matcher.appendReplacement(buffer, " ");
				}
				matcher.appendTail(buffer);
				description = buffer.toString();
			}
		}

		@Override
		public String toString() {
			return ">> Option: "+ optionName + " <<\n" +
					"   Group: "+ group + "\n" +
					"   Type: "+ type + "\n" +
					"   Seps: ["+ separators + "]\n" +
					"   Arg: " + argument + "\n" +
					"   Desc: " + description + "\n" +
					"   Editor type: " + settingEditor + "\n" +
					"   Editor args: " + settingEditorArgs + "\n";
		}
	}
}

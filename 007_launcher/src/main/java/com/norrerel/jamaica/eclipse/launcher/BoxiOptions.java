/*
 * Describes the command-line options of the jamaica, jamaicah and ThreadMonitor tools of a
 * JamaicaVM distribution for the launcher UI, along with their groups, editors, default values and
 * validation. init must run first: it sets the distribution, tool path and classpath, loads the
 * options map from the tool's XML descriptor, and fills per-target default values from conf files.
 * The query methods then read the options map and defaultValues. escape, join and isEscaped share
 * one quoting scheme: a separator is escaped by wrapping it in double quotes, and the inherited
 * split relies on isEscaped to skip such separators.
 */
package com.norrerel.jamaica.eclipse.launcher;

import com.norrerel.jamaica.Option;
import com.norrerel.jamaica.eclipse.core.AbstractJamaicaDistribution;
import com.norrerel.jamaica.eclipse.core.IToolOptions;
import com.norrerel.jamaica.eclipse.core.PossiblyEscapedString;
import com.norrerel.jamaica.eclipse.core.ToolType;
import com.norrerel.jamaica.range.BooleanRange;
import com.norrerel.jamaica.range.ListRange;
import com.norrerel.jamaica.range.Range;
import com.norrerel.jamaica.range.StringRangeDirectory;
import com.norrerel.jamaica.range.StringRangeFile;
import com.norrerel.jamaica.range.StringRangeFromList;
import com.norrerel.jamaica.range.StringRangeSomeFromList;
import com.norrerel.jamaica.tools.xml.BoxiParser;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Implementation of the {@link IToolOptions}, parsing the required data from
 * the Jamaica tool Boxi options descriptor files.
 * 
 * @see IToolOptions
 */
public class BoxiOptions extends AbstractQuoteEscapedOptions {

	/**
	 * Placeholder in an option description that getDescription replaces with the default value
	 * computed by getDefaultValue.
	 */
	public static final String DESC_DEFAULT_TAG = "@DEFAULT@";

	public static final int DESC_DEFAULT_TAG_LENGTH = DESC_DEFAULT_TAG.length();

	/**
	 * Opening of an inline default: the value runs from after the colon to the next '@', or to the
	 * end of the description if there is none.
	 */
	public static final String DESC_DEFAULT_IMMEDIATE_TAG = "@DEFAULT:";

	public static final int DESC_DEFAULT_IMMEDIATE_TAG_LENGTH = DESC_DEFAULT_IMMEDIATE_TAG.length();

	private JamaicaVMDistribution distribution;
	private String toolClasspath;
	private String toolPath;
	/**
	 * Keyed by option name; set only from BoxiParser in init, so it stays null for THREADMONITOR
	 * or when parsing throws.
	 */
	private Map<String, Option> options;
	/**
	 * Distinct option groups, in the order they first appear while iterating options.values().
	 */
	private List<String> groups;

	/**
	 * Maps a target name to its defaults (option name to value text); for jamaicah only the host
	 * target has an entry.
	 */
	private Map<String, Properties> defaultValues;

	@Override
	public PossiblyEscapedString getDefaultValue(String optionName, String targetName) {
		PossiblyEscapedString retval = null;

		if (!options.containsKey(optionName)) {
			// Return null immediately
		} else if (optionName.equals("target")) {
			String host = distribution.getHostTarget();

			if (host != null) {
				retval = PossiblyEscapedString.plain(host);
			}
		} else {
			String t = targetName != null ? targetName : distribution.getHostTarget();
			String optDefVal = defaultValues.containsKey(t) ? 
					defaultValues.get(t).getProperty(optionName) : null;

			// Check whether this is a boolean option
			Option opt = options.get(optionName);

			// A boolean option with no or an empty configured default yields "false", since
			// Boolean.parseBoolean returns false for both null and "".
			if (opt.getRange().getClass().equals(Range.BOOLEAN_VALUE.getClass()) && (optDefVal == null || optDefVal.isEmpty())) {
				optDefVal = Boolean.toString(Boolean.parseBoolean(optDefVal));
			}

			if (optDefVal != null) {
				retval = PossiblyEscapedString.plain(optDefVal);
			}
		}

		return retval;
	}

	@Override
	public List<String> getAvailableGroups() {
		return groups;
	}

	@Override
	public String getGroup(String optionName) {
		if (!options.containsKey(optionName)) {
			return null;
		} else {
			return options.get(optionName).getGroup();
		}
	}

	@Override
	public String getType(String optionName) {
		if (!options.containsKey(optionName)) {
			return null;
		} else {
			return options.get(optionName).getType();
		}
	}

	@Override
	public String getDescription(String optionName, String targetName) {
		if (!options.containsKey(optionName)) {
			return null;
		} else {
			StringBuffer desc = new StringBuffer(options.get(optionName).getDescription());

			// Handle @DEFAULT@ tag if present in the option description
			int dtPos = desc.indexOf(DESC_DEFAULT_TAG);

			if (dtPos >= 0) {
				PossiblyEscapedString defaultValueItem = getDefaultValue(optionName, targetName);
				String defaultValue = defaultValueItem == null ? null : defaultValueItem.getString();

				// With no default value the tag is simply removed; otherwise a line break and the
				// formatted message take its place.
				desc.replace(dtPos, dtPos + DESC_DEFAULT_TAG_LENGTH, defaultValue == null ? ""
						: ('\n' + MessageFormat.format(Messages.BoxiOptions_Default___1, defaultValue)));
			} else {
				// Handle @DEFAULT:<VALUE>@ tags, if present in the option description
				int dtiStartPos = desc.indexOf(DESC_DEFAULT_IMMEDIATE_TAG);

				if (dtiStartPos >= 0) {
					int dtiEndPos = desc.indexOf("@", dtiStartPos + DESC_DEFAULT_IMMEDIATE_TAG_LENGTH);

					if (dtiEndPos < 0) {
						dtiEndPos = desc.length();
					}

					// For "Size @DEFAULT:16@" the value is "16", and the whole tag including its
					// closing '@' is replaced; StringBuffer.replace clamps an end past the length.
					String defaultValue = desc.substring(dtiStartPos + DESC_DEFAULT_IMMEDIATE_TAG_LENGTH, dtiEndPos);

					desc.replace(dtiStartPos, dtiEndPos + 1, '\n'
							+ MessageFormat.format(Messages.BoxiOptions_Default___1, defaultValue));
				}
			}

			return desc.toString();
		}
	}

	@Override
	public String getArgument(String optionName) {
		return null;
	}

	@Override
	public List<String> getAvailableOptions() {
		if (options == null) {
			return Collections.emptyList();
		} else {
			return new ArrayList<String>(options.keySet());
		}
	}

	@Override
	public List<String> getEnvVarSeparators(String optionName) {
		return null;
	}

	@Override
	public List<String> getKeyValueSeparators(String optionName) {
		return null;
	}

	@Override
	public List<String> getTupleSeparators(String optionName) {
		if (!this.options.containsKey(optionName)) {
			return null;
		}

		ArrayList<String> retval = new ArrayList<String>();
		Option option = this.options.get(optionName);
		Range range = option.getRange();

		// Checked before the range type, so "resource" always gets just a space, whatever its
		// range.
		if (optionName.equals("resource")) {
			retval.add(" ");
			return retval; // -resource only uses a space separator, return immediately
		}

		if (range instanceof ListRange) {
			final String seps = ((ListRange) range).getSeparators();

			if (seps != null && !seps.isEmpty()) {
				// Each character of the ListRange's separator string becomes its own separator;
				// for ":;" the result is [":", ";", " "].
				for (char c : seps.toCharArray()) {
					retval.add(c + "");
				}
			}

			retval.add(" ");
		} else if (range instanceof StringRangeFromList) {
			retval.add(" ");
		}

		return retval;
	}

	@Override
	public EditorType getOptionEditorType(String optionName) {
		if (this.options.containsKey(optionName)) {
			Option option = this.options.get(optionName);
			Range range = option.getRange();

			if (optionName.equals("agentlib")) {
				return EditorType.AGENTLIB;
			} else if (optionName.equals("target")) {
				return EditorType.LIST_SELECTION;
			} else if (range instanceof BooleanRange) {
				return EditorType.BOOLEAN;
			} else if (range instanceof ListRange) {
				return EditorType.STRING_LIST;
			} else if (range instanceof StringRangeFromList) {
				return EditorType.LIST_SELECTION;
			}
		}

		return EditorType.STRING;
	}

	@Override
	public List<String> getOptionEditorArgs(String optionName) {
		if (!this.options.containsKey(optionName)) {
			return null;
		}

		Option option = this.options.get(optionName);
		Range range = option.getRange();

		if (optionName.equals("resource")) {
			return null;
		} else if (optionName.equals("useProfile")) {
			return Arrays.asList("file", "absolute_paths");
		} else if (optionName.equals("target")) {
			return distribution.getAvailableTargets();
		} else if (range instanceof StringRangeFile) {
			return Arrays.asList("file");
		} else if (range instanceof StringRangeDirectory) {
			return Arrays.asList("directory");
		} else if (range instanceof ListRange) {
			boolean isFile = false;
			boolean isDirectory = false;

			// A list gets a "file" and/or a "directory" argument if any of its sub-ranges is of
			// that kind; with neither, the returned list is empty.
			for (Iterator<Range> iter = range.iterator(); iter.hasNext();) {
				Range subRange = iter.next();

				if (subRange instanceof StringRangeFile) {
					isFile = true;
				} else if (subRange instanceof StringRangeDirectory) {
					isDirectory = true;
				}
			}

			List<String> listRangeArgs = new ArrayList<String>();

			if (isFile) {
				listRangeArgs.add("file");
			}

			if (isDirectory) {
				listRangeArgs.add("directory");
			}

			return listRangeArgs;
		} else if (range instanceof StringRangeFromList) {
			List<String> listSelectionRangeArgs = new ArrayList<String>();

			if (range instanceof StringRangeSomeFromList) {
				listSelectionRangeArgs.add("multi");
			}

			listSelectionRangeArgs.addAll(((StringRangeFromList) range).getAcceptableValues());

			return listSelectionRangeArgs;
		}

		return null;
	}

	@Override
	public void init(AbstractJamaicaDistribution abstractDist, ToolType tool) {
		if (!(abstractDist instanceof JamaicaVMDistribution)) {
			throw new IllegalArgumentException("Unsupported distribution type: " + abstractDist);
		}

		this.distribution = (JamaicaVMDistribution) abstractDist;

		if (!(ToolType.JAMAICA.equals(tool) || ToolType.JAMAICAH.equals(tool) || ToolType.THREADMONITOR.equals(tool))) {
			throw new IllegalArgumentException(Messages.BoxiOptions_Unsupported_tool_type + ": " + tool);
		}

		final String mainBin = this.distribution.getInstallDirectory() + File.separator + "bin"
				+ File.separator;
		final String targetClasses = this.distribution
				.getClassesDirectory(this.distribution.getHostTarget())
				+ File.separator;
		switch (tool) {
		case JAMAICA:
			this.toolPath = mainBin + "jamaica_bin";
			break;
		case JAMAICAH:
			this.toolPath = mainBin + "jamaicah_bin";
			break;
		case THREADMONITOR:
			this.toolPath = targetClasses + "ThreadMonitor.jar";
			break;
		default:
			break;
		}

		// Tool path becomes null when no regular file exists at the computed location.
		this.toolPath = new File(this.toolPath).isFile() ? this.toolPath : null;

		if (ToolType.JAMAICA.equals(tool) || ToolType.JAMAICAH.equals(tool)) {
			this.toolClasspath = LauncherPlugin.normalize(targetClasses + "JamaicaTask.jar");
		} else if (ToolType.THREADMONITOR.equals(tool)) {
			// For ThreadMonitor the classpath is the jar itself, so it is null too when the jar is
			// missing.
			this.toolClasspath = this.toolPath;
		}

		String toolXml = null;

		// ThreadMonitor has no XML descriptor, so options, groups and defaultValues stay null for
		// it.
		if (tool == ToolType.JAMAICA) {
			toolXml = "jamaicaoptions.xml";
		} else if (tool == ToolType.JAMAICAH) {
			toolXml = "jamaicahoptions.xml";
		}

		if (null != toolXml) {
			File f = new File(distribution.getInstallDirectory() + File.separator +
					"etc" + File.separator + toolXml);
			BoxiParser bp = new BoxiParser(f);
			
			try {
				// A parse failure is only logged, leaving options null and skipping the rest of
				// init.
				options = bp.getOptions();
			} catch (Exception e) {
				LauncherPlugin.log(e);
			}
		}

		if (options != null) {
			// Create list of all groups (used for pre-grouping of the options'
			// items in the UI)
			groups = new ArrayList<String>();

			for (final Option curOption : options.values()) {
				String group = curOption.getGroup();

				if (!groups.contains(group)) {
					groups.add(group);
				}
			}

			// Read default values from conf file(s)
			this.defaultValues = new LinkedHashMap<String, Properties>();

			if (tool == ToolType.JAMAICA) {
				// ... for each available target
				for (String curTarget : this.distribution.getAvailableTargets()) {
					Properties curTargetProperties = new Properties();
					FileInputStream fis = null;

					try {
						fis = new FileInputStream(
								distribution.getInstallDirectory() + File.separator + "target"
										+ File.separator + curTarget + File.separator + "etc"
										+ File.separator + "jamaica.conf");
						BufferedReader br = new BufferedReader(new InputStreamReader(fis));

						String line = null;

						// Lines starting with '#' are skipped; for others the key is the text
						// before the first '.', and the value is the text after the first '=',
						// both trimmed, so "a.b = c" stores a=c.
						do {
							line = br.readLine();

							if (line != null && !line.startsWith("#")) {
								int dot = line.indexOf('.');
								int equal = line.indexOf('=') + 1;

								// Because equal holds the index after '=', a value of 0 means no
								// '='; lines without a '.' before the '=' are ignored.
								if (dot > 0 && equal > 0 && dot < equal) {
									curTargetProperties.put(line.substring(0, dot).trim(), line
											.substring(equal).trim());
								}
							}
						} while (line != null);
					} catch (Exception e) {
						LauncherPlugin.log(e);
					} finally {
						closeQuietly(fis);
					}

					// Stored even when reading failed, so a target whose file cannot be read gets
					// an empty but present set of defaults.
					this.defaultValues.put(curTarget, curTargetProperties);
				}
			} else if (tool == ToolType.JAMAICAH) {
				Properties jamaicahProperties = new Properties();
				FileInputStream jfis = null;

				try {
					jfis = new FileInputStream(
							distribution.getInstallDirectory() + File.separator + "etc"
									+ File.separator + "jamaicah.conf");
					// Unlike jamaica.conf, this file is read in standard Properties format and
					// stored under the host target only.
					jamaicahProperties.load(jfis);
				} catch (Exception e) {
					LauncherPlugin.log(e);
				} finally {
					closeQuietly(jfis);
				}

				this.defaultValues.put(this.distribution.getHostTarget(), jamaicahProperties);
			}
		}
	}

	@Override
	public List<String> validate(String optionName, PossiblyEscapedString value) {
		List<String> retval = new ArrayList<String>();

		if (!this.options.containsKey(optionName)) {
			retval.add(Messages.BoxiOptions_Unknown_option);
		} else if ("target".equals(optionName)) {
			// The target is checked against the distribution's target list, not against its range.
			if (!distribution.getAvailableTargets().contains(value.getString())) {
				retval.add("Platform '" + value.getString()
						+ "' is not supported by this JamaicaVM distribution!");
			}
		} else {
			String validationError = null;

			try {
				validationError = options.get(optionName).getRange()
						.acceptsError(value.getString());
			} catch (Exception e) {
				LauncherPlugin.log(e);

				// An exception on an empty value is reported as a missing value; any other is
				// reported with its message, after being logged.
				if (e instanceof StringIndexOutOfBoundsException && value.getString().isEmpty()) {
					validationError = "Missing value";
				} else {
					validationError = "Validation failed: " + e.getMessage();
				}
			}

			if (validationError != null) {
				retval.add(validationError);
			}
		}

		return retval;
	}

	@Override
	public String getToolClasspath() {
		return this.toolClasspath;
	}

	@Override
	public boolean isAppendable(String optionName) {
		return false;
	}

	@Override
	public String getToolPath() {
		return this.toolPath;
	}

	@Override
	public PossiblyEscapedString join(List<PossiblyEscapedString> items, List<String> separators) {
		StringBuffer joinedString = new StringBuffer();

		for (int i = 0; i < items.size(); i++) {
			joinedString.append(escape(unescape(items.get(i)), separators).getString());

			if (i < items.size() - 1) {
				joinedString.append(separators.get(0));
			}
		}

		return PossiblyEscapedString.escaped(joinedString.toString());
	}

	/**
	 * Returns the raw text unchanged; quotes already in it are kept.
	 */
	public String unescape(PossiblyEscapedString item) {
		String retval = null;

		if (item != null) {
			retval = item.getString();
		}

		return retval;
	}

	/**
	 * Each separator occurrence not already escaped is wrapped in double quotes; an opening quote
	 * is added only when an even number of quotes precede it, so no quotation is left open.
	 */
	public PossiblyEscapedString escape(String item, List<String> separators) {
		if (item == null) {
			return null;
		}

		if (separators == null || separators.isEmpty()) {
			return PossiblyEscapedString.plain(item);
		}

		StringBuffer escapedItem = new StringBuffer(item);

		for (final String sep : separators) {
			int sepPos = -1;
			// Need to use an explicit startPos in case a single separator occurs more than once
			for (int startPos = 0; (sepPos = escapedItem.indexOf(sep, startPos)) > -1; startPos = sepPos + sep.length()) {
				// Only escape separators that are not already escaped
				if (!isEscaped(PossiblyEscapedString.escaped(escapedItem.toString()), sepPos,
						sepPos + sep.length())) {
					// Count the leading quotation marks
					int lc = 0;

					for (int j = 0; j < sepPos; j++) {
						if (escapedItem.charAt(j) == '"') {
							lc++;
						}
					}

					// Open a new quotation only if none is open yet (an even number of
					// leading quotation marks implies that)
					if (lc % 2 == 0) {
						escapedItem.insert(sepPos, '"');
						sepPos++;
					}

					// The closing quote goes directly after the separator; with "a b" and " " the
					// result is a" "b.
					escapedItem.insert(sepPos + sep.length(), '"');
				}
			}
		}

		return PossiblyEscapedString.escaped(escapedItem.toString());
	}

	/**
	 * True only for escaped strings where an odd number of quotes precede start and at least one
	 * quote follows from end; in a" "b the space at 2..3 has one quote before and one after, so it
	 * counts as escaped.
	 */
	public boolean isEscaped(PossiblyEscapedString item, int start, int end) {
		boolean retval = false;

		if (item.isEscaped()) {
			// Count the leading quotation marks, and search for a trailing quotation mark
			int lcount = 0;

			for (int i = 0; i < start; i++) {
				if (item.getString().charAt(i) == '"') {
					lcount++;
				}
			}

			if (lcount % 2 == 1) {
				int rcount = 0;

				for (int i = end; i < item.getString().length(); i++) {
					if (item.getString().charAt(i) == '"') {
						rcount++;
						break;
					}
				}

				if (rcount > 0) {
					retval = true;
				}
			}
		}

		return retval;
	}

	/**
	 * Close failures are logged, not thrown, so a finally block cannot replace an earlier
	 * exception.
	 */
	private static void closeQuietly(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
				LauncherPlugin.log(e);
			}
		}
	}
}

/*
 * Models one Ant tool task inside a target: it reads the task element's children into maps of
 * options, env entries, env property sets and argument files, keeps those maps and the DOM in
 * step, and fires a model-part event for each change. The constructor resolves the taskdef from
 * the tag name, parses children with listener notification switched off, finds the following echo
 * element, derives the main class path, and then fires one READ_COMPLETE for the chunk.
 * String-based setters build detached DOM elements in the project document and pass them to
 * Element-based setters, which decide whether to insert them, update the map, validate and notify.
 * Option changes feed the executable path and echo text. Taskdef and property events from the
 * manager trigger rebinding or revalidation.
 */
package com.norrerel.jamaica.eclipse.ant_editor.model;

import com.norrerel.jamaica.eclipse.ant_editor.AntEditorPlugin;
import com.norrerel.jamaica.eclipse.core.IToolOptions;
import com.norrerel.jamaica.eclipse.core.PossiblyEscapedString;
import com.norrerel.jamaica.eclipse.core.ToolType;
import com.norrerel.jamaica.eclipse.launcher.JamaicaVMDistribution;
import com.norrerel.jamaica.eclipse.launcher.LauncherPlugin;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaModelException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ToolChunk extends InteractiveTargetChunk implements
		IModelPartChangedListener {

	/**
	 * Resolved from the tool element's tag name; a null result makes the constructor throw, and
	 * getters such as getToolOptions, getToolType and isBound dereference it without a null check.
	 */
	private TaskdefTag taskdef;

	/**
	 * Keyed by option name; LinkedHashMap insertion order makes getConfiguredOptions and
	 * revalidate follow the order in which options were read or added.
	 */
	Map<String, ToolOption> options;
	Map<String, ToolEnv> envs;
	/**
	 * The same ToolEnvProp is stored under a synthetic "<envpropN>" header key and again under
	 * each of its prefixes, so values repeat; getConfiguredEnvProps filters the header keys out.
	 */
	Map<String, ToolEnvProp> envprops;
	/**
	 * Keyed by the file attribute, so a second argumentfile naming the same file is not stored.
	 */
	Map<String, ToolArgFile> argfiles;

	/**
	 * Child tag names that belong to other elements, so an option written in the old
	 * tag-per-option format must not use them as its tag.
	 */
	private static List<String> nonOptionList = Arrays.asList("env",
			"envpropertyset");

	/**
	 * The tool task element itself; setTaskdefName may adopt it into the project document and
	 * rename it.
	 */
	private Element toolTag;

	/**
	 * First echo element after the tool element among its siblings, or one created by
	 * setEchoMessage; while null, updateEchoMessage does nothing.
	 */
	private Element echoTag;

	/**
	 * This path points to the location in the Eclipse workspace where
	 * the <code>main</code> class specified in
	 * the <code>option name="main" value="..."</code> tag is located.
	 * <p>
	 * If the option is not specified, this path is empty.
	 * </p>
	 */
	private IPath pathOfMainClass = Path.EMPTY;

	/**
	 * Extra per-option validators, consulted only after IToolOptions.validate reports no errors;
	 * addOptionValidator admits only names the tool options list as available.
	 */
	private Map<String, OptionValidator> optionValidators;

	/**
	 * When no taskdef matches the tag name, the listener registered just before is removed before
	 * ModelException is thrown, so a failed construction leaves no registration behind.
	 */
	public ToolChunk(Node targetNode, Element toolTag, ToolChunkManager manager) throws ModelException {
		super(targetNode, manager);
		this.toolTag = toolTag;

		options = new LinkedHashMap<String, ToolOption>();
		envs = new LinkedHashMap<String, ToolEnv>();
		envprops = new LinkedHashMap<String, ToolEnvProp>();
		argfiles = new LinkedHashMap<String, ToolArgFile>();
		optionValidators = new HashMap<String, OptionValidator>();

		getManager().addListener(this);

		// parse line
		taskdef = getManager().getProjectFile().getTaskdefManager().getTag(
				toolTag.getTagName());
		options.clear();
		envs.clear();
		envprops.clear();

		if (taskdef == null) {
			getManager().removeListener(this);
			throw new ModelException(Messages.ToolChunk_No_Ant_task_specified);
		}

		// Notification is switched off while the children are parsed and back on before the
		// chunk-level READ_COMPLETE event is fired.
		setListenerNotificationState(false);
		// all members except taskdef are optional
		NodeList childNodes = toolTag.getChildNodes();
		for (int i = 0; i < childNodes.getLength(); i++) {
			Node childNode = childNodes.item(i);
			if (childNode.getNodeType() == Node.ELEMENT_NODE) {
				Element childTag = (Element) childNode;
				String childTagName = childTag.getTagName();
				// Tag names are compared case-insensitively; "option" elements and every
				// unrecognised tag both go to setOption, the latter matching the form setOption
				// writes for old distributions, where the tag name is the option name.
				if (childTagName.toLowerCase().equals("option")) {
					setOption(childTag);
				} else {
					if (childTagName.toLowerCase().equals("env")) {
						setEnv(childTag);
					} else {
						if (childTagName.toLowerCase().equals("envpropertyset")) {
							setEnvPropSet(childTag);
						} else {
							if (childTagName.toLowerCase().equals(
									"argumentfile")) {
								setArgumentFile(childTag);
							} else {
								if (!nonOptionList.contains(childTagName)) {
									setOption(childTag);
								}
							}
						}
					}
				}
			}
		}

		// Only following siblings are searched, stopping at the first echo element; earlier
		// siblings and nested echo elements are not considered.
		Node sib = toolTag;
		while ((sib = sib.getNextSibling()) != null) {
			if (sib.getNodeType() == Node.ELEMENT_NODE
					&& sib.getNodeName().equals("echo")) {
				echoTag = (Element) sib;
				break;
			}
		}
		// Must run after the children are parsed because it reads the main option.
		setPathOfMainClass();
		
		setListenerNotificationState(true);
		this.fireModelPartChanged(
				new ModelPartChangedEvent(
						this,
						ModelPartChangedEvent.ActionType.READ_COMPLETE,
						ModelPartChangedEvent.ModelPartType.TOOL_CHUNK,
						getName()));

	}

	/**
	 * Turns the resolved main option into a relative source path, e.g. com.x.Main becomes
	 * com/x/Main.java, and asks the Java project for the matching element. pathOfMainClass is
	 * assigned only on a hit; a null project, no match or a JavaModelException leaves the previous
	 * value in place.
	 */
	private void setPathOfMainClass() {
		PossiblyEscapedString mainClass = this.getOptionValueResolved("main");
		if(mainClass != null && mainClass.getString().length() > 0) {
			String mainSourceFile = mainClass.getString().replace('.', '/').concat(".java");
			IPath mainSourcePath = new Path(mainSourceFile);
			IJavaProject javaProject = getManager().getProjectFile().getProject();
			if (javaProject != null) {
				try {
					IJavaElement mainClassJavaElement = javaProject.findElement(mainSourcePath);
					if(mainClassJavaElement != null) {
						pathOfMainClass = mainClassJavaElement.getPath();
					}
				} catch (JavaModelException jme) { }
			}
		}
	}
	
	public IPath getPathOfMainClass() {
		return pathOfMainClass;
	}

	/**
	 * Null or empty names are ignored; otherwise a detached argumentfile element is built in the
	 * project document and handed to the Element-based setter.
	 */
	public void setArgumentFile(String file) {
		if (file == null || file.isEmpty())
			return;
		Document doc = this.getManager().getProjectFile().getDocument();
		Element newArgFileEle = doc.createElement("argumentfile");
		newArgFileEle.setAttribute("file", file);
		setArgumentFile(newArgFileEle);
		return;
	}

	/**
	 * Only a file not yet in argfiles is inserted into the tree, recorded and announced as ADDED;
	 * a repeated file is dropped without an event.
	 */
	protected void setArgumentFile(Element argFileEle) {
		ToolArgFile argFile = new ToolArgFile(this, argFileEle);
		String file = argFile.getFile();
		ToolArgFile oldArgFile = argfiles.get(file);
		boolean fileIsNew = oldArgFile == null;
		if(fileIsNew) {
			argFile.addToTree();
			argfiles.put(file, argFile);
			fireModelPartChanged(
					new ModelPartChangedEvent(this,
							ModelPartChangedEvent.ActionType.ADDED,
							ModelPartChangedEvent.ModelPartType.TOOL_CHUNK_ARGFILE,
							file));
		}
	}

	/**
	 * An entry is taken when its key is new or when equals reports a difference from the stored
	 * one; it is then added to the tree, and the event says ADDED or CHANGED accordingly. An
	 * identical entry is dropped silently.
	 */
	protected void setEnv(Element newEnvEle) {
		ToolEnv newEnv = new ToolEnv(this, newEnvEle);
		String key = newEnv.getKey();
		ToolEnv oldEnv = envs.get(key);
		boolean envIsNew = oldEnv == null;
		boolean envHasChanged = false;

		envHasChanged = !envIsNew && !oldEnv.equals(newEnv);

		if (envIsNew || envHasChanged) {
			newEnv.addToTree();
			envs.put(key, newEnv);
			fireModelPartChanged(
					new ModelPartChangedEvent(this,
							envIsNew ? ModelPartChangedEvent.ActionType.ADDED
									: ModelPartChangedEvent.ActionType.CHANGED,
							ModelPartChangedEvent.ModelPartType.TOOL_CHUNK_ENV,
							key));
		}
	}

	/**
	 * A null value is written as an empty value attribute; a null or empty key is ignored.
	 */
	public void setEnv(String key, String value) {
		if (key == null || key.isEmpty())
			return;
		if (value == null)
			value = "";
		Document doc = this.getManager().getProjectFile().getDocument();
		Element newEnvEle = doc.createElement("env");
		newEnvEle.setAttribute("key", key);
		newEnvEle.setAttribute("value", value);
		setEnv(newEnvEle);
		return;
	}

	/**
	 * The new set is skipped if it equals any stored set. The HashSet collapses a set stored under
	 * its header and under its prefixes into one entry, so the header number is the count of
	 * distinct sets plus one: the first set gets "<envprop1>", the second "<envprop2>".
	 */
	protected void setEnvPropSet(Element newEnvPropEle) {
		ToolEnvProp newEnvProp = new ToolEnvProp(this, newEnvPropEle);
		Set<ToolEnvProp> envPropList = new HashSet<ToolEnvProp>(envprops.values());
		for (ToolEnvProp tep : envPropList)
			if (tep.equals(newEnvProp))
				return;
		newEnvProp.addToTree();
		String header = "<envprop" + (envPropList.size() + 1) + ">";
		envprops.put(header, newEnvProp);

		List<String> prefixes = newEnvProp.getPrefixes();
		for (String prefix : prefixes)
			envprops.put(prefix, newEnvProp);
		fireModelPartChanged(
				new ModelPartChangedEvent(this,
						ModelPartChangedEvent.ActionType.ADDED,
						ModelPartChangedEvent.ModelPartType.TOOL_CHUNK_ENVPROP,
						header));
		return;
	}

	/**
	 * A prefix already present as a key is ignored. Otherwise the prefix goes into the set stored
	 * as "<envprop1>". When envprops is empty, a new empty envpropertyset element is created and
	 * added to the tree first.
	 */
	public void setEnvPropPrefix(String prefix) {
		if (prefix == null || prefix.isEmpty())
			return;
		if (envprops.containsKey(prefix))
			return;
		if (envprops.isEmpty()) {
			Document doc = this.getManager().getProjectFile().getDocument();
			Element newEnvPropEle = doc.createElement("envpropertyset");
			ToolEnvProp newEnvProp = new ToolEnvProp(this, newEnvPropEle);
			newEnvProp.addToTree();
			newEnvProp.addPrefix(prefix);
			envprops.put("<envprop1>", newEnvProp);
			envprops.put(prefix, newEnvProp);
		} else {
			ToolEnvProp envProp = envprops.get("<envprop1>");
			// removeEnvProp detaches the element when its last prefix goes but keeps the header
			// entry, so the set is still found here and has to be re-appended under the tool node.
			if (!envProp.isChildOfTree())
				DOMUtils.appendNode(getToolNode(), envProp.getElement());
			envProp.addPrefix(prefix);
			envprops.put(prefix, envProp);
		}
		fireModelPartChanged(
				new ModelPartChangedEvent(this,
						ModelPartChangedEvent.ActionType.ADDED,
						ModelPartChangedEvent.ModelPartType.TOOL_CHUNK_ENVPROP,
						prefix));
		return;
	}

	/**
	 * Update Option <code>name</code>; keep current <code>enable</code> state
	 * and <code>append</code> flag
	 * 
	 * @param name
	 *            Name of the option to update
	 * @param newValue
	 *            New Value of the option. Can be null.
	 */
	public void setOption(String name, PossiblyEscapedString newValue) {
		// An existing option keeps its enabled state; a new option starts enabled.
		if (options.containsKey(name)) {
			boolean enState = options.get(name).getState();
			setOption(name, newValue, enState);
		} else {
			setOption(name, newValue, true);
		}
	}

	/**
	 * Update Option <code>name</code>; maintain current <code>append</code>
	 * state
	 * 
	 * @param name
	 *            Name of the option to update
	 * @param newValue
	 *            New Value of the option. Can be null.
	 * @param newState
	 *            New State of the option
	 */
	public void setOption(String name, PossiblyEscapedString newValue,
			boolean newState) {
		// An existing option keeps its append flag; a new appendable option gets append syntax
		// unless the tool type is the profile analyzer.
		if (options.containsKey(name)) {
			boolean oldAppend = options.get(name).hasAppendSyntax();
			setOption(name, newValue, newState, oldAppend);
		} else {
			// option doesn't yet exist
			if (getToolOptions().isAppendable(name)
					&& !ToolType.PROFILE_ANALYZER.equals(getToolType())) {
				// use append syntax by default for options that
				// tolerate/require it
				setOption(name, newValue, newState, true);
			} else {
				setOption(name, newValue, newState, false);
			}
		}
	}

	/**
	 * update option <code>name</code>, write it to the DOM according to the
	 * given arguments
	 * 
	 * @param name
	 *            Name of the option to update
	 * @param newValue
	 *            New Value of the option. Can be null.
	 * @param newState
	 *            New State of the option
	 * @param append
	 *            Whether the append syntax should be used (<code>true</code>)
	 */
	public void setOption(String name, PossiblyEscapedString newValue,
			boolean newState, boolean append) {
		// create new Element
		if (newValue == null) {
			// Replacing null with a plain empty string makes the element carry value="" instead of
			// failing on getString.
			newValue = PossiblyEscapedString.plain("");
		}

		// OptionValidator can be present (e.g. if it was registered by
		// a fragment before the JamaicaVMDistribution was bound to the
		// corresponding TaskdefTag), but it doesn't exist yet
		if (!optionValidators.containsKey(name)) {
			// check if we can find one now
			OptionValidator optValid = OptionValidator.getValidator(name, this);
			// we found one, add it to the list
			if (optValid != null) {
				try {
					// A registration failure is only logged; the option is still written, just
					// without the extra validator.
					addOptionValidator(name, optValid);
				} catch (UnknownOptionException e) {
					AntEditorPlugin.log(e);
				}
			}
		}

		// -1 marks an unbound taskdef, so an unbound chunk writes the old tag-per-option format
		// without append or escape attributes.
		int jamMajVer = -1, jamMinVer = -1;
		if (getTaskdef().isBound()) {
			jamMajVer = getTaskdef().getDistribution().getVersionMajor();
			jamMinVer = getTaskdef().getDistribution().getVersionMinor();
		}

		Element newOptEle = null;
		// True below version 6.4: 6.3 gives 6 <= 6 and minor 3 < 4, so the old format is used; 6.4
		// fails the second test and 7.0 fails the first.
		if (jamMajVer <= 6 && (jamMajVer != 6 || jamMinVer < 4)) {
			// we have a really old jam_exe.jar
			// which doesn't know about the "Option" tag
			if (nonOptionList.contains(name)) {
				// this name is already taken by another tag
				// -> can't save this option -> get lost!
				return;
			}
			newOptEle = getManager().getProjectFile().getDocument()
					.createElement(name);
		} else {
			// we have an easy job
			newOptEle = getManager().getProjectFile().getDocument()
					.createElement("option");
			newOptEle.setAttribute("name", name);
		}

		newOptEle.setAttribute("value", newValue.getString());
		newOptEle.setAttribute("enabled", Boolean.toString(newState));
		// append is written from major version 6 on; escape only from 8.5 on, so 8.5 and 9.0 get
		// it and 8.4 does not.
		if (jamMajVer >= 6)
			newOptEle.setAttribute("append", Boolean.toString(append));
		if (jamMajVer > 8 || (jamMajVer == 8 && jamMinVer >= 5))
			newOptEle.setAttribute("escape", Boolean.toString(newValue.isEscaped()));
		// The element is still detached here; setOption(Element) decides whether it goes into the
		// tree.
		setOption(newOptEle);
	}

	/**
	 * Sorts the element into one of three cases. A key not in the map with an element outside the
	 * tree is a new option (ADDED). A key not in the map with an element already in the tree was
	 * read during parsing (init). A known key is changed if equals differs. Only new or changed
	 * options refresh properties, echo text, main class path and revalidation, then fire ADDED or
	 * CHANGED. Init or unchanged options fire READ_COMPLETE. Validation runs in every case.
	 */
	protected void setOption(Element option) {
		ToolOption newOption = new ToolOption(this, option);
		String key = newOption.getName();
		String value = newOption.getValue();
		// Taken before the map is touched so that the comparison below sees the path derived from
		// the previous options.
		String oldExePath = calcExecutablePath();
		ToolOption oldOption = options.get(key);

		if (oldOption != null) {
			// option exists, but could have a new value
			oldOption.clearProblems();
		}

		boolean optionIsNew = oldOption == null && !newOption.isChildOfTree();
		boolean optionInit = oldOption == null && newOption.isChildOfTree();
		boolean optionHasChanged = false;
		optionHasChanged = !optionIsNew && !optionInit
				&& !newOption.equals(oldOption);

		// When nothing changed, the new ToolOption is discarded, and validateOption below works on
		// the stored one.
		if (optionInit || optionIsNew || optionHasChanged) {
			newOption.addToTree();
			options.put(key, newOption);
		}

		validateOption(key);
		
		if(optionIsNew || optionHasChanged) {
			getManager().getProjectFile().getPropertiesManager().findAndSetNewProperties(value);

			// look whether something changed with destination main executable file or echo
			// message
			String newExePath = calcExecutablePath();
			// The echo text is refreshed when the path changed, when no path can be derived, or
			// when target changed, because buildsForHost decides the host or target sentence.
			if (newExePath == null || !newExePath.equals(oldExePath)
					|| key.equals("target"))
				updateEchoMessage();
			if(key.equals("main")) {
				// update path of main class
				setPathOfMainClass();
			}
			// Changing target or classpath reapplies every option through revalidate, so their
			// validation sees the new value.
			if (key.equals("target") || key.equals("classpath"))
				revalidate();
			this.fireModelPartChanged(
					new ModelPartChangedEvent(this,
							optionIsNew 
							? ModelPartChangedEvent.ActionType.ADDED	
							: ModelPartChangedEvent.ActionType.CHANGED,
							ModelPartChangedEvent.ModelPartType.TOOL_CHUNK_OPTION,
							key));
			}
		else {
			this.fireModelPartChanged(
					new ModelPartChangedEvent(this,
							ModelPartChangedEvent.ActionType.READ_COMPLETE,
							ModelPartChangedEvent.ModelPartType.TOOL_CHUNK_OPTION,
							key));
			
		}
	}

	/**
	 * Problems are reported under "<chunk name>/<option>" and attached to the option; a disabled
	 * option is only cleared of problems. Built-in IToolOptions validation runs first, and a
	 * registered OptionValidator runs only if that yields no errors. The result is the option's
	 * isValid.
	 */
	private boolean validateOption(String optionName) {
		ProblemManager probMan = this.getManager().getProjectFile()
				.getProblemManager();
		IToolOptions toolOptions = this.taskdef.getToolOptions();
		// get current option
		ToolOption option = options.get(optionName);
		if (option == null)
			// Option couldn't be found. This should never happen
			return false;
		option.clearProblems();
		if (option.getState()) {
			// add new problems based on cur_val
			if (toolOptions == null) {
				// Without tool options, a single problem keyed only by the chunk name and '/' is
				// reported.
				ProblemManager.Problem newProblem = probMan.reportProblem(this.getName() + '/',
						MessageFormat
								.format(Messages.ToolChunk_Cannot_validate_options_for_Ant_task___1___,
										taskdef.getName()), 1);
				option.setProblem(newProblem);
			} else {
				if (toolOptions.getAvailableOptions().contains(optionName)) {
					String optionValueRaw = option.getValue();
					String optionValueResolved;
					try {
						optionValueResolved = getManager().getProjectFile()
								.getPropertiesManager()
								.resolveStringWithProperties(optionValueRaw);
					} catch (ModelException me) {
						// if the option value cannot be resolved by ToolChunk
						// we still might get lucky by the validator
						optionValueResolved = optionValueRaw;
					}
					PossiblyEscapedString optVal_EscResolved = 
							new PossiblyEscapedString(optionValueResolved, option.getEscape());

					List<String> validationErrors = new ArrayList<String>();

					List<String> seArgs = toolOptions
							.getOptionEditorArgs(optionName);
					if (seArgs == null) {
						seArgs = Arrays.asList(new String[] {});
						// continue with an empty list seArgs
					}
					// For a base directory /proj and separator ":", the value "a.so::/abs/b.dll"
					// becomes "/proj/a.so:/abs/b.dll" on a system using "/" as its file separator.
					// Empty tokens are dropped, relative tokens are prefixed with the base
					// directory, and tokens are joined with the first separator after re-escaping.
					if (toolOptions.isAppendable(optionName)
							&& seArgs.contains("file")) {
						// this option allows multiple file names separated by
						// PATH_SEPARATOR
						// (e.g. destination=dest.so:/foo/bar/dest2.dll)
						// validate relative filenames by appending them to
						// the base-directory
						String basedir = getManager().getProjectFile()
								.getBasedirPath();
						List<String> seps = toolOptions
								.getTupleSeparators(optionName);
						StringBuilder newString = new StringBuilder();
						List<PossiblyEscapedString> tokens = toolOptions.split(
								optVal_EscResolved, seps);
						for (PossiblyEscapedString token : tokens) {
							String token_unEsc = toolOptions.unescape(token);
							if (token_unEsc != null && !token_unEsc.isEmpty()) {
								if (newString.length() > 0) {
									newString.append(seps.get(0));
								}
								if (!(new File(token_unEsc)).isAbsolute()) {
									token_unEsc = (new StringBuilder())
											.append(basedir)
											.append(File.separator)
											.append(token_unEsc).toString();
								}
								newString.append(toolOptions.escape(token_unEsc, seps).getString());
							}
						}
						// list of files (seperated by PATH_SEPARATOR)
						// in newString - go and validate
						validationErrors.addAll(toolOptions.validate(
								optionName,
								new PossiblyEscapedString(newString.toString(), option.getEscape())));
					} else {
						validationErrors.addAll(toolOptions.validate(
								optionName, optVal_EscResolved));
					}
					// The extra validator receives the property-resolved value, not the
					// base-directory-expanded file list.
					if (validationErrors.isEmpty()) {
						if (optionValidators.containsKey(optionName)) {
							String valErr = optionValidators.get(optionName)
									.validate(optVal_EscResolved);
							if (valErr != null)
								validationErrors.add(valErr);
						}
					}

					if (!validationErrors.isEmpty()) {
						for (String valErr : validationErrors) {
							ProblemManager.Problem newProblem = probMan.reportProblem(
									this.getName() + '/' + optionName, valErr,
									1);
							option.setProblem(newProblem);
						}
					}
				} else {
					// The message names the option, the tool name and the bound distribution.
					String toolexec = taskdef.getToolType().toolname();
					ProblemManager.Problem newProblem = probMan.reportProblem(this.getName()
							+ '/' + optionName, MessageFormat.format(
							Messages.ToolChunk_Option___1___is_unknown_for___2___in___3__,
							optionName, toolexec, taskdef.getDistribution()),
							1);
					option.setProblem(newProblem);
				}
			}
		}
		return option.isValid();
	}

	/**
	 * An unknown name reports false.
	 */
	public boolean hasAppendSyntax(String name) {
		if (options.containsKey(name)) {
			return options.get(name).hasAppendSyntax();
		} else {
			return false;
		}
	}

	/**
	 * An unknown name is ignored. An event fires only when the flag actually flips, and the option
	 * is not revalidated.
	 */
	public void setAppendSyntax(String name, boolean appendSyntax) {
		if (options.containsKey(name)) {
			boolean hadAppendSyntax = options.get(name).hasAppendSyntax();
			options.get(name).setAppendSyntax(appendSyntax);
			if(hadAppendSyntax != appendSyntax)
				fireModelPartChanged(
					new ModelPartChangedEvent(this,
							ModelPartChangedEvent.ActionType.CHANGED,
							ModelPartChangedEvent.ModelPartType.TOOL_CHUNK_OPTION,
							name));
		}
		
	}

	/**
	 * Returns false when the file is not configured; the element is detached only if it is
	 * currently in the tree.
	 */
	public boolean removeArgumentFile(String file) {
		if (!argfiles.containsKey(file)) {
			return false;
		}

		ToolArgFile argfile = argfiles.remove(file);
		if (argfile.isChildOfTree()) {
			argfile.removeFromTree();
		}
		fireModelPartChanged(
				new ModelPartChangedEvent(this,
						ModelPartChangedEvent.ActionType.REMOVED,
						ModelPartChangedEvent.ModelPartType.TOOL_CHUNK_ARGFILE,
						file));
		return true;
	}

	/**
	 * Returns false for an unknown key; otherwise the element is detached if it is in the tree,
	 * and REMOVED is fired.
	 */
	public boolean removeEnv(String key) {
		if (!envs.containsKey(key)) {
			return false;
		}
		ToolEnv env = envs.remove(key);
		if (env.isChildOfTree()) {
			env.removeFromTree();
		}
		fireModelPartChanged(
				new ModelPartChangedEvent(this,
						ModelPartChangedEvent.ActionType.REMOVED,
						ModelPartChangedEvent.ModelPartType.TOOL_CHUNK_ENV,
						key));
		return true;
	}

	/**
	 * Removes only this key's map entry. The shared ToolEnvProp loses the prefix, and its element
	 * is detached once no prefixes remain, while its "<envpropN>" header entry stays in envprops.
	 */
	public boolean removeEnvProp(String prefix) {
		boolean retval = false;
		if (!envprops.containsKey(prefix))
			return retval;
		ToolEnvProp envProp = envprops.remove(prefix);
		if (envProp != null) {
			envProp.removePrefix(prefix);
			if (envProp.getPrefixes().isEmpty())
				envProp.removeFromTree();
			fireModelPartChanged(
					new ModelPartChangedEvent(this,
							ModelPartChangedEvent.ActionType.REMOVED,
							ModelPartChangedEvent.ModelPartType.TOOL_CHUNK_ENVPROP,
							prefix));
			retval = true;
		}
		return retval;
	}

	/**
	 * Any problems attached to the removed option are reported as solved so they disappear with
	 * it. The echo text is refreshed under the same rule as in setOption.
	 */
	public boolean removeOption(String name) {
		if (!options.containsKey(name)) {
			return false;
		}

		String oldExePath = calcExecutablePath();
		ToolOption option = options.remove(name);
		if (option.isChildOfTree()) {
			option.removeFromTree();
		}

		for (ProblemManager.Problem prob : option.getProblems()) {
			getManager().getProjectFile().getProblemManager().problemSolved(
					prob);
		}

		// look whether something changed with destination main executable file or echo
		// message
		String newExePath = calcExecutablePath();
		if (newExePath == null || !newExePath.equals(oldExePath)
				|| name.equals("target"))
			updateEchoMessage();
		fireModelPartChanged(
				new ModelPartChangedEvent(this,
						ModelPartChangedEvent.ActionType.REMOVED,
						ModelPartChangedEvent.ModelPartType.TOOL_CHUNK_OPTION,
						name));
		return true;
	}

	/**
	 * Returns null when the option is absent. If property resolution throws, the raw value is
	 * returned, and the escape flag is kept either way.
	 */
	public PossiblyEscapedString getOptionValueResolved(String optname) {
		PossiblyEscapedString retval = getOptionValue(optname);
		if(retval != null) {
			try
			{
				String resolvedVal = getManager().getProjectFile()
						.getPropertiesManager()
						.resolveStringWithProperties(retval.getString());
				retval = new PossiblyEscapedString(resolvedVal, retval.isEscaped());
			} catch (ModelException e) {
			}
		}

		return retval;
	}

	/**
	 * Builds a new PossiblyEscapedString from the stored value and escape flag on each call; null
	 * when the option is absent.
	 */
	public PossiblyEscapedString getOptionValue(String optname) {
		PossiblyEscapedString retval = null;
		if (options.containsKey(optname)) {
			ToolOption to = options.get(optname);
			retval = new PossiblyEscapedString(to.getValue(), to.getEscape());
		}
		return retval;
	}

	public boolean getOptionEscape(String name) {
		if (options.containsKey(name)) {
			return options.get(name).getEscape();
		}
		return false;
	}

	public String getEnvValue(String name) {
		if (envs.containsKey(name)) {
			return envs.get(name).getValue();
		}
		return null;
	}
	
	/**
	 * A bound chunk falls back to the distribution's host target when target is missing or
	 * disabled. An unbound chunk returns the resolved option value as is, which may be null or
	 * belong to a disabled option.
	 */
	public PossiblyEscapedString getTargetValue() {
		PossiblyEscapedString target = null;
		target = getOptionValueResolved("target");
		if(isBound() &&
				(target == null || !getOptionState("target")))
				// none is specified or enabled, use the host target
			target = new PossiblyEscapedString(getDistribution().getHostTarget(),
					this.getOptionEscape("target"));
		return target;
	}

	public boolean getOptionState(String name) {
		if (options.containsKey(name)) {
			return options.get(name).getState();
		}
		return false;
	}

	public boolean isValidOption(String name) {
		if (options.containsKey(name)) {
			return options.get(name).isValid();
		}
		return false;
	}

	/**
	 * Returns null for an unknown option but an empty list for a known option without problems, so
	 * callers can tell the two apart.
	 */
	public List<String> getOptionLastErrors(String optname) {
		List<String> retval = null;
		if (options.containsKey(optname)) {
			retval = new ArrayList<String>();
			List<ProblemManager.Problem> probs = options.get(optname).getProblems();
			for (ProblemManager.Problem p : probs) {
				retval.add(p.getMessage());
			}
			return retval;
		}
		return retval;
	}

	/**
	 * Throws when the name is not among the tool's available options, so validators are stored
	 * only for options the tool knows.
	 */
	private void addOptionValidator(String name, OptionValidator oval)
			throws UnknownOptionException {
		if (this.taskdef.getToolOptions().getAvailableOptions().contains(name)) {
			optionValidators.put(name, oval);
		} else {
			throw new UnknownOptionException(MessageFormat.format(
					Messages.ToolChunk_Option___1___is_not_configured, name));
		}
	}

	public List<String> getConfiguredOptions() {
		List<String> retval = new ArrayList<String>(options.keySet());
		return retval;
	}

	public List<String> getConfiguredArgumentFiles() {
		List<String> retval = new ArrayList<String>(argfiles.keySet());
		return retval;
	}

	public List<String> getConfiguredEnvs() {
		List<String> retval = new ArrayList<String>(envs.keySet());
		return retval;
	}

	/**
	 * A key is kept only if it neither starts with "<envprop" nor ends with ">"; that is what
	 * drops the header entries.
	 */
	public List<String> getConfiguredEnvProps() {
		List<String> retval = new ArrayList<String>();
		Iterator<String> it = envprops.keySet().iterator();
		String item = null;
		while (it.hasNext()) {
			item = it.next();
			// skip the "<envpropN>" header entries
			if (!item.startsWith("<envprop") && !item.endsWith(">"))
				retval.add(item);
		}
		return retval;
	}

	/**
	 * Replaces the taskdef without renaming the element or revalidating, unlike setTaskdefName.
	 */
	void setTaskdef(TaskdefTag taskdef) {
		this.taskdef = taskdef;
	}

	TaskdefTag getTaskdef() {
		return taskdef;
	}

	public String getTaskdefName() {
		return this.taskdef.getName();
	}

	/**
	 * Throws for an unknown name before any state changes. Otherwise the tool element is adopted
	 * into the project document if it belongs to another document, renamed to the task name with
	 * no namespace, and then the echo text and validation are refreshed.
	 */
	public void setTaskdefName(String name) throws ModelException {
		TaskdefTag newTaskdef = getManager().getProjectFile()
				.getTaskdefManager().getTag(name);
		if (newTaskdef == null) {
			throw new ModelException(Messages.ToolChunk_Unknown_Ant_task___
					+ name);
		}
		taskdef = newTaskdef;

		Document projectDoc = getManager().getProjectFile().getDocument();
		// make it a node of the project document and assign it a new name
		if (!projectDoc.equals(toolTag.getOwnerDocument())) {
			toolTag = (Element) projectDoc.adoptNode(toolTag);
		}
		projectDoc.renameNode(toolTag, null, name);

		updateEchoMessage();
		revalidate();
	}

	/**
	 * Updates the jamaica attribute from the bound taskdef and re-applies
	 * all options so that they are validated again.
	 */
	void revalidate() {
		// option dirty marks are not set
		boolean changed = false;
		// The jamaica attribute is touched only when present and non-empty. It is replaced with
		// the bound distribution's install directory unless it already matches or is the
		// ${jamaica} property reference.
		if (!this.getJamaicaAttr().isEmpty()) {
			// update jamaica attribute from corresponding taskdef if bound
			String taskdefJamDir = "";
			String curJamAttrValue = this.getJamaicaAttr();
			JamaicaVMDistribution dist = this.getTaskdef().getDistribution();
			
			if(this.getTaskdef().isBound()) {
				taskdefJamDir = dist.getInstallDirectory();
			}
			// if the current DOM value is a property, we should keep that
			if(!taskdefJamDir.isEmpty() &&
					!curJamAttrValue.equals(taskdefJamDir) &&
					!curJamAttrValue.equals("${jamaica}")) {
				setJamaicaAttr(taskdefJamDir);
				changed = true;
			}
		}
		// Each option is reapplied through the two-argument setOption, which keeps its state and
		// append flag and reruns validation. Replacing an existing key is not a structural change
		// for this insertion-ordered LinkedHashMap, so the iteration does not fail while setOption
		// stores new values.
		for (Map.Entry<String, ToolOption> entry : this.options.entrySet()) {
			// this fires a changed-event per option
			ToolOption option = entry.getValue();
			this.setOption(option.getName(), new PossiblyEscapedString(option.getValue(), option.getEscape()));
		}
		if(changed) {
			this.fireModelPartChanged(
					new ModelPartChangedEvent(this,
							ModelPartChangedEvent.ActionType.CHANGED,
							ModelPartChangedEvent.ModelPartType.TOOL_CHUNK,
							getName()));
		}
	}

	public IToolOptions getToolOptions() {
		return taskdef.getToolOptions();
	}

	public Node getToolNode() {
		return toolTag;
	}

	public ToolType getToolType() {
		return taskdef.getToolType();
	}

	public boolean isBound() {
		return taskdef.isBound();
	}

	/**
	 * Returns false when unbound. Otherwise the unescaped target is compared with the host target;
	 * because getTargetValue supplies the host target when none is set or enabled, such a chunk
	 * counts as building for the host.
	 */
	public boolean buildsForHost() {
		boolean result = false;
		if (isBound()) {
			String curTarget = getToolOptions().unescape(getTargetValue());
			result = getDistribution().getHostTarget().equals(curTarget);
		}
		return result;
	}

	public JamaicaVMDistribution getDistribution() {
		return taskdef.getDistribution();
	}

	/**
	 * Handles three tool kinds and returns null for any other. Jamaica tools prefer an enabled,
	 * non-empty destination and append the platform executable extension if it is missing. Failing
	 * that, they use the main class, reduced to its simple name for bound distributions of 6.3 and
	 * later. The JAR accelerator uses destination or a name derived from source. The profile
	 * analyzer uses optionsFile, its default, or "profiled.opt".
	 */
	public String calcExecutableName() {
		String retval = null;
		if (ToolType.isJamaica(getToolType())) {
			// case 1: destination is not empty
			PossiblyEscapedString destination = getOptionValueResolved("destination");
			String destVal_unEsc = getToolOptions().unescape(destination);
			if (getOptionState("destination") && destVal_unEsc != null
					&& destVal_unEsc.length() > 0) {
				String exeExt = AntEditorPlugin.getExeExtension();
				if (!destVal_unEsc.endsWith(exeExt))
					destVal_unEsc = destVal_unEsc + exeExt;
				retval = destVal_unEsc;
			} else {
				// case 2: destination empty and main set?
				PossiblyEscapedString main = getOptionValueResolved("main");
				String mainVal_unEsc = getToolOptions().unescape(main);
				if (getOptionState("main") && mainVal_unEsc != null
						&& mainVal_unEsc.length() > 0) {
					if (isBound()
							&& ((getDistribution().getVersionMajor() == 6 && getDistribution()
									.getVersionMinor() >= 3) || (getDistribution()
									.getVersionMajor() > 6))) {
						// from Jam 6.3 on, the executable is named after the
						// simple name of the main class
						mainVal_unEsc = AntEditorPlugin
								.getSimpleClassName(mainVal_unEsc);
					}
					retval = mainVal_unEsc + AntEditorPlugin.getExeExtension();
				}
			}
		} else if (ToolType.JARACCELERATOR.equals(getToolType())) {
			// case 1: destination is not empty
			PossiblyEscapedString dest = getOptionValueResolved("destination");
			String dest_unEsc = getToolOptions().unescape(dest);
			if (getOptionState("destination") && dest_unEsc != null
					&& dest_unEsc.length() > 0) {
				retval = dest_unEsc;
			} else {
				// case 2: destination empty and source set?
				PossiblyEscapedString source = getOptionValueResolved("source");
				String source_unEsc = getToolOptions().unescape(source);
				if (getOptionState("source") && source_unEsc != null
						&& source_unEsc.length() > 0) {
					// Drops the last four characters and adds a suffix, so "app.jar" becomes
					// "app-accelerated.jar".
					String jarName = source_unEsc.substring(0,
							source_unEsc.length() - 4);
					jarName = jarName + "-accelerated.jar";

					// jarName has to be made relative to the baseDir, as
					// otherwise the the outline view's icons indicate warnings
					String projectBasedir = getManager().getProjectFile()
							.getBasedirPath();
					if (projectBasedir != null && projectBasedir.length() > 0) {
						// normalize to project File.separator
						projectBasedir = (new Path(projectBasedir)).toOSString();
						if (!projectBasedir.endsWith(File.separator))
							projectBasedir = projectBasedir + File.separator;
						// With base directory "/proj" normalised to "/proj/",
						// "/proj/lib/app-accelerated.jar" becomes "lib/app-accelerated.jar".
						jarName = jarName.replace(projectBasedir, "");
					}

					retval = jarName;
				}
			}
		} else if (ToolType.PROFILE_ANALYZER.equals(getToolType())) {
			PossiblyEscapedString opt = getOptionValueResolved("optionsFile");
			String opt_unEsc = getToolOptions().unescape(opt);
			if (getOptionState("optionsFile") && opt_unEsc != null
					&& opt_unEsc.length() > 0) {
				retval = opt_unEsc;
			} else {
				PossiblyEscapedString defopt =
					getToolOptions().getDefaultValue("optionsFile", null);
				String defopt_unEsc = getToolOptions().unescape(defopt);
				if (defopt_unEsc != null && defopt_unEsc.length() > 0) {
					retval = defopt_unEsc;
				} else {
					retval = "profiled.opt";
				}
			}
		}
		return retval;
	}

	/**
	 * A relative name is joined to the project base directory before normalisation, and an
	 * absolute name is only normalised; null when no name can be derived.
	 */
	public String calcExecutablePath() {
		String execPath = null;
		String execName = calcExecutableName();
		if (execName != null) {
			File execFile = new File(execName);
			if (!execFile.isAbsolute()) {
				// if destination is relative, append basedir
				execPath = LauncherPlugin.normalize((new StringBuilder())
						.append(getManager().getProjectFile().getBasedirPath())
						.append(File.separator).append(execName).toString());
			} else {
				execPath = LauncherPlugin.normalize(execName);
			}
		}
		return execPath;
	}

	/**
	 * DOM getAttribute yields an empty string for a missing attribute, which revalidate relies on
	 * to skip chunks without one.
	 */
	public String getJamaicaAttr() {
		return ((Element) getToolNode()).getAttribute("jamaica");
	}

	/**
	 * Only overwrites an existing attribute; it never adds one.
	 */
	public void setJamaicaAttr(String jamaicaAttr) {
		if (((Element) getToolNode()).hasAttribute("jamaica")) {
			toolTag.setAttribute("jamaica", jamaicaAttr);
		}
	}

	public String getEchoMessage() {
		String echoMsg = null;
		if (echoTag != null)
			echoMsg = echoTag.getTextContent();
		return echoMsg;
	}

	/**
	 * With no echo element yet, a new one is appended to the target node and remembered, so later
	 * calls update it in place.
	 */
	public void setEchoMessage(String echoMsg) {
		if (echoTag != null) {
			echoTag.setTextContent(echoMsg);
		} else {
			Element newEchoTag = this.getManager().getProjectFile()
					.getDocument().createElement("echo");
			newEchoTag.setTextContent(echoMsg);
			getNode().appendChild(newEchoTag);
			echoTag = newEchoTag;
		}
	}

	/**
	 * The word "executable" in the localised message is replaced for the JAR accelerator and the
	 * profile analyzer, so a translation without that word stays unchanged. Only Jamaica tools get
	 * the launch or transfer sentence, chosen by isHost. The newlines and spaces indent the text
	 * inside the echo element.
	 */
	public String createEchoMessage(String execPath, boolean isHost) {
		String newLine = "\n";
		String echoStr = newLine + "      ";
		echoStr += Messages.ToolChunk_The_executable_has_been_created_successfully__;
		if (ToolType.JARACCELERATOR.equals(getToolType()))
			echoStr = echoStr.replace("executable", "accelerated JAR file");
		else if (ToolType.PROFILE_ANALYZER.equals(getToolType()))
			echoStr = echoStr.replace("executable", "options file");
		echoStr += (newLine + "        ");
		echoStr += execPath;
		if (ToolType.isJamaica(getToolType())) {
			echoStr += (newLine + "      ");
			if (isHost) {
				echoStr += (Messages.ToolChunk_You_can_launch_it_using_the___Overview___page_in_this_editor__);
			} else {
				echoStr += (Messages.ToolChunk_Please_transfer_it_to_your_target_device_manually__);
			}
		}
		echoStr += (newLine + "    ");
		return echoStr;
	}

	/**
	 * Does nothing without an echo element, so option changes never create one.
	 */
	public void updateEchoMessage() {
		if (echoTag != null) {
			String echoStr = createEchoMessage(calcExecutablePath(),
					buildsForHost());
			setEchoMessage(echoStr);
		}
	}
	
	/**
	 * Fires a dirty notification for the option without changing the model.
	 */
	public void promoteSettingEditorDirty(
			String optionName) {
		ModelPartChangedEvent mpce = new ModelPartChangedEvent(this,
				ModelPartChangedEvent.ActionType.CHANGED,
				ModelPartChangedEvent.ModelPartType.TOOL_CHUNK_OPTION_DIRTY,
				optionName);
		this.fireModelPartChanged(mpce);
	}

	/**
	 * A taskdef event other than REMOVED or READ_COMPLETE that carries the current taskdef's name
	 * rebinds through setTaskdefName, and errors are only logged. A READ_COMPLETE for that taskdef
	 * revalidates. So does any added or changed Ant property, whatever its name.
	 */
	@Override
	public void modelPartChanged(ModelPartChangedEvent mpce) {
		if (mpce.getPart() == ModelPartChangedEvent.ModelPartType.TASKDEF
				&& mpce.getAction() != ModelPartChangedEvent.ActionType.REMOVED
				&& mpce.getAction() != ModelPartChangedEvent.ActionType.READ_COMPLETE
				&& taskdef.getName().equals(mpce.getElementName())) {
			try {
				setTaskdefName(mpce.getElementName());
			} catch (ModelException e) {
				AntEditorPlugin.log(e);
			}
		} else

		// updating is only necessary if the corresponding taskdef changed and
		// this corresponding taskdef is already bound
		if (mpce.getPart() == ModelPartChangedEvent.ModelPartType.TASKDEF
				&& mpce.getAction() == ModelPartChangedEvent.ActionType.READ_COMPLETE
				&& taskdef.getName().equals(mpce.getElementName())) {
			revalidate();
		} else if (mpce.getPart() == ModelPartChangedEvent.ModelPartType.ANT_PROPERTY
				&& (mpce.getAction() == ModelPartChangedEvent.ActionType.ADDED || mpce
						.getAction() == ModelPartChangedEvent.ActionType.CHANGED)) {
			revalidate();
		}
	}

	/**
	 * Unregisters from the manager so the disposed chunk receives no further events.
	 */
	@Override
	public void dispose() {
		super.dispose();
		getManager().removeListener(this);
	}
}

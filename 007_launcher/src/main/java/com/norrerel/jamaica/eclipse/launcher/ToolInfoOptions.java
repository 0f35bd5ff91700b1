/*
 * Loads a command-line tool's own option metadata through a separate class loader and reflection,
 * and serves it through IToolOptions. init must run first. It resolves the executable, loads the
 * tool's option-parser classes and method handles, builds a legacy and a newer
 * information-supplier object, and creates one IntermediateOption per option name. Each
 * IntermediateOption walks its option's syntax tree to derive separators, allowed values and an
 * editor type. Per-target default values are loaded as tool-side objects in init and converted
 * lazily on first request, while validation and unescaping are delegated to the tool across the
 * class-loader boundary. For the thread monitor only the jar path is recorded and no option
 * metadata is loaded.
 */
package com.norrerel.jamaica.eclipse.launcher;

import com.norrerel.jamaica.eclipse.core.AbstractJamaicaDistribution;
import com.norrerel.jamaica.eclipse.core.IToolOptions;
import com.norrerel.jamaica.eclipse.core.PossiblyEscapedString;
import com.norrerel.jamaica.eclipse.core.ToolType;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.Platform;

/**
 * Every map, class and method handle below stays null until init has run for a metadata-backed
 * tool type, so query methods depend on a completed init.
 */
public class ToolInfoOptions implements IToolOptions
{
	/**
	 * Counts of options assigned to each editor type, incremented in determineEditorType as each
	 * IntermediateOption is classified.
	 */
	private int cBoolSE;
	private int cListSE;
	private int cStringSE;
	private int cStringListSE;
	private int cAgentlibSE;

	/**
	 * These classes come from the tool's own class loader, so they are distinct from any
	 * same-named classes visible to the plugin; objects of them can only be handled reflectively.
	 */
	private Class<?> cl_LegacyToolInfoSupplier;
	private Class<?> cl_ToolInfoSupplier;
	private Class<?> cl_ToolType;
	private Class<?> cl_OptionLevel;
	
	private Class<?> cl_SyntaxTree;
	private Class<?> cl_CollectionNode;
	private Class<?> cl_EnvBackedNode;
	private Class<?> cl_FiniteLeaf;
	private Class<?> cl_MapNode;
	private Class<?> cl_ProductNode;
	private Class<?> cl_SimpleLeaf;
	private Class<?> cl_SumNode;
	private Class<?> cl_PossiblyEscapedString;
	
	/**
	 * Most handles are looked up on the legacy supplier class with getMethod, which also finds
	 * public methods it inherits.
	 */
	private Method mtd_TIS_getDocSections;
	private Method mtd_TIS_getDocSectionFor;
	private Method mtd_TIS_getOptionLevelFor;
	
	private Method mtd_TIS_getDescriptionFor;
	private Method mtd_TIS_getSeparatorsFor;
	private Method mtd_TIS_getParameterDescriptionFor;
	private Method mtd_TIS_getAllowedValuesFor;
	private Method mtd_TIS_supportsMultipleArguments;
	private Method mtd_TIS_validate;
	private Method mtd_TIS_tokenizeAndValidate;
	private Method mtd_TIS_getOptionNamesWithAliases;
	private Method mtd_TIS_getOptionNames;
	private Method mtd_TIS_loadConfigValues;
	private Method mtd_TIS_loadPossiblyEscapedConfigValues;
	private Method mtd_TIS_getArgumentRolesFor;
	private Method mtd_TIS_getSyntaxTreeFor;
	
	private Method mtd_ToolType_getResource;
	
	/**
	 * The escaped-string validate and tokenize handles may be declared on either supplier class;
	 * validate() checks the declaring class to choose the receiver object.
	 */
	private Method mtd_TIS_validateEsc;
	private Method mtd_TIS_decodeEscaping;
	private Method mtd_TIS_tokenizeAndValidateEsc;
	private Method mtd_PES_getString;
	private Method mtd_PES_isEscaped;
	
	/**
	 * Maps the name of each constant of the tool's OptionLevel enum to the lowercase type string
	 * returned by getType.
	 */
	private Map<String, String> optionTypeToConstantMapping;
	/**
	 * Both supplier objects are built from the same class loader and the same resource file name.
	 */
	private Object obj_LTIS;
	private Object obj_TIS;
	
	/**
	 * Jar or classes directory that the tool class loader reads from; for the thread monitor it
	 * equals toolPath.
	 */
	private String toolClasspath;
	private String toolPath;
	
	private JamaicaVMDistribution distribution;
	/**
	 * Keyed by option name; LinkedHashMap keeps the order returned by the tool's getOptionNames.
	 */
	private Map<String, IntermediateOption> options;
	private List<String> optionNames;
	private List<String> groupNames;
	/**
	 * Cache of converted defaults, keyed by target name and filled by getDefaultValue from
	 * rawDefaultValues, which holds the tool-side objects loaded in init.
	 */
	private Map<String, Map<String, PossiblyEscapedString>> defaultValues;
	private Map<String, Map<String, Object>> rawDefaultValues;

	/**
	 * Throws IllegalArgumentException for a non-VM distribution or an unsupported tool, and
	 * IllegalStateException when the executable is missing or any reflective step fails, with the
	 * original exception as cause.
	 */
	public void init(AbstractJamaicaDistribution abstractDist, ToolType tool) 
	{
		if (!(abstractDist instanceof JamaicaVMDistribution))
		{
			throw new IllegalArgumentException("Unsupported distribution type: " + abstractDist);
		}

		distribution = (JamaicaVMDistribution) abstractDist;

		if (!(ToolType.isJamaica(tool) || ToolType.isJamaicah(tool) || ToolType.JARACCELERATOR.equals(tool) ||
				ToolType.THREADMONITOR.equals(tool) || ToolType.PROFILE_ANALYZER.equals(tool)))
			throw new IllegalArgumentException(Messages.JarExportedOptions_Unsupported_tool_type + ": " + tool);


		// Both prefixes end with a separator, so file names are appended directly.
		String mainBin = distribution.getInstallDirectory() + File.separator + "bin" + File.separator;
		String mainLib = distribution.getInstallDirectory() + File.separator + "lib" + File.separator;

		String exeExt = "";
		String scriptExt = "";
		// On Windows native binaries get ".exe" and interpreted launchers ".cmd"; elsewhere both
		// suffixes stay empty. For example, JAMAICA on win32 resolves to
		// <install>\bin\jamaicabuilder_bin.exe.
		if (Platform.getOS().equals(Platform.OS_WIN32))
		{
			exeExt = ".exe";
			scriptExt = ".cmd";
		}

		switch (tool)
		{
		case JAMAICA:
			toolPath = mainBin + "jamaicabuilder_bin" + exeExt;
			break;
		case JAMAICA_INTERNAL:
			toolPath = mainBin + "jamaicabuilder_interpreted" + scriptExt;
			break;
		case JARACCELERATOR:
			toolPath = mainBin + "jamaicajaraccelerator_bin" + exeExt;
			break;
		case JAMAICAH:
			toolPath = mainBin + "jamaicah_bin" + exeExt;
			break;
		case JAMAICAH_INTERNAL:
			toolPath = mainBin + "jamaicah_interpreted" + scriptExt;
			break;
		case PROFILE_ANALYZER:
			toolPath = mainBin + "profileanalyzer_bin" + exeExt;
			break;
		case THREADMONITOR:
			toolPath = mainLib + "JamaicaTrace.jar";
			// Only the thread monitor is a jar rather than an executable, and its path is tried
			// under two file names.
			if (!new File(toolPath).isFile())
			{
				// Fall back to the older jar name
				toolPath = mainLib + "ThreadMonitor.jar";
			}
			break;
		default:
		}
		
		// A resolved path that does not name an existing regular file counts as absent, so a
		// directory with that name also fails here.
		toolPath = new File(toolPath).isFile() ? toolPath : null;
		if (toolPath == null)
		{
			throw new IllegalStateException("Executable not found for tool: " + tool.toolname());
		}

		boolean isInternal = ToolType.isInternalType(tool);

		try
		{
			// Only these tool types get option metadata; the thread monitor branch below just
			// records its jar.
			if (ToolType.isJamaica(tool) || ToolType.isJamaicah(tool) || ToolType.JARACCELERATOR.equals(tool) ||
					ToolType.PROFILE_ANALYZER.equals(tool))
			{
				// The tool's own classes are loaded to read the metadata about its options
				if (isInternal)
				{
					// Internal variants load the tool classes from the host target's classes
					// directory instead of the packaged tools jar.
					String classesDir = distribution.getClassesDirectory(distribution.getHostTarget()) + File.separator;
					if (classesDir != null)
					{
						toolClasspath = LauncherPlugin.normalize(classesDir);
					}
				}
				else
				{
					toolClasspath = LauncherPlugin.normalize(mainLib + "JamaicaTools.jar");
				}

				// The class loader reads from a single URL; with this constructor its parent is
				// the system class loader.
				URLClassLoader toolClassloader = new URLClassLoader(new URL[] { new File(toolClasspath).toURI().toURL() });

				// Keys are the OptionLevel enum constant names matched in IntermediateOption.init.
				optionTypeToConstantMapping = new HashMap<>(3);
				optionTypeToConstantMapping.put("NORMAL", "normal");
				optionTypeToConstantMapping.put("EXTENDED", "extended");
				optionTypeToConstantMapping.put("INTERNAL", "internal");

				// Each branch below sets the ToolType constant name to look for, a fallback
				// resource file name and the per-target config file name.
				String tool_resfile = "";
				String tool_name = "VOIDTOOL";
				String tool_optfile = "";
				if (ToolType.isJamaica(tool))
				{
					tool_name = "BUILDER";
					tool_resfile = "builder.xml";
					tool_optfile = "jamaica.conf";
				}
				else if (ToolType.isJamaicah(tool))
				{
					tool_name = "JAMAICAH";
					tool_resfile = "jamaicah.xml";
					tool_optfile = "jamaicah.conf";
				}
				else if (ToolType.JARACCELERATOR.equals(tool))
				{
					tool_name = "JARACCELERATOR";
					tool_resfile = "jar-accelerator.xml";
					tool_optfile = "jaraccelerator.conf";
				}
				else if (ToolType.PROFILE_ANALYZER.equals(tool))
				{
					tool_name = "PROFILEANALYZER";
					tool_resfile = "profileanalyzer.xml";
					tool_optfile = "profileanalyzer.conf";
				}

				// Following will be used for reflection on docs-related stuff:
				cl_SyntaxTree                  = toolClassloader.loadClass("com.norrerel.optionsparser.ast.SyntaxTree");
				// Each lookup throws ClassNotFoundException or NoSuchMethodException when the
				// loaded tool lacks the class or signature, and the outer catch turns that into
				// IllegalStateException.
				cl_CollectionNode              = toolClassloader.loadClass("com.norrerel.optionsparser.ast.CollectionNode");
				cl_EnvBackedNode               = toolClassloader.loadClass("com.norrerel.optionsparser.ast.EnvBackedNode");
				cl_FiniteLeaf                  = toolClassloader.loadClass("com.norrerel.optionsparser.ast.FiniteLeaf");
				cl_MapNode                     = toolClassloader.loadClass("com.norrerel.optionsparser.ast.MapNode");
				cl_ProductNode                 = toolClassloader.loadClass("com.norrerel.optionsparser.ast.ProductNode");
				cl_SimpleLeaf                  = toolClassloader.loadClass("com.norrerel.optionsparser.ast.SimpleLeaf");
				cl_SumNode                     = toolClassloader.loadClass("com.norrerel.optionsparser.ast.SumNode");
				cl_PossiblyEscapedString       = toolClassloader.loadClass("com.norrerel.optionsparser.util.PossiblyEscapedString");
				// A null parameter-type array selects the no-argument overload.
				mtd_PES_getString              = cl_PossiblyEscapedString.getMethod("getString", (Class<?>[])null); 
				mtd_PES_isEscaped              = cl_PossiblyEscapedString.getMethod("isEscaped", (Class<?>[])null); 
				cl_OptionLevel                 = toolClassloader.loadClass("com.norrerel.optionsparser.OptionLevel");
				cl_LegacyToolInfoSupplier      = toolClassloader.loadClass("com.norrerel.optionsparser.util.LegacyToolInformationSupplier");
				cl_ToolInfoSupplier            = toolClassloader.loadClass("com.norrerel.optionsparser.util.ToolInformationSupplier");
				mtd_TIS_getDocSections         = cl_LegacyToolInfoSupplier.getMethod("getDocumentationSections", (Class<?>[])null);
				mtd_TIS_getDocSectionFor       = cl_LegacyToolInfoSupplier.getMethod("getDocumentationSectionFor", String.class);
				mtd_TIS_getOptionLevelFor      = cl_LegacyToolInfoSupplier.getMethod("getOptionLevelFor", String.class);
				mtd_TIS_getDescriptionFor      = cl_LegacyToolInfoSupplier.getMethod("getDescriptionFor", String.class);
				mtd_TIS_getSeparatorsFor       = cl_LegacyToolInfoSupplier.getMethod("getSeparatorsFor", String.class);
				mtd_TIS_getParameterDescriptionFor = cl_LegacyToolInfoSupplier.getMethod("getParameterDescriptionFor", String.class);
				mtd_TIS_getAllowedValuesFor    = cl_LegacyToolInfoSupplier.getMethod("getAllowedValuesFor", String.class);
				mtd_TIS_supportsMultipleArguments = cl_LegacyToolInfoSupplier.getMethod("supportsMultipleArguments", String.class);
				mtd_TIS_validate               = cl_LegacyToolInfoSupplier.getMethod("validate", String.class, String.class);
				mtd_TIS_decodeEscaping         = cl_LegacyToolInfoSupplier.getMethod("decodeEscaping", cl_PossiblyEscapedString);
				try{
					// First try containing type for validate()
					mtd_TIS_validateEsc        = cl_LegacyToolInfoSupplier.getMethod("validate", String.class, cl_PossiblyEscapedString);
				} catch (NoSuchMethodException nsme){
					// ... then try publicly declared type for validate()
					mtd_TIS_validateEsc        = cl_ToolInfoSupplier.getMethod("validate", String.class, cl_PossiblyEscapedString);
				}
				// The plain String overloads are always taken from the legacy supplier class.
				mtd_TIS_tokenizeAndValidate    = cl_LegacyToolInfoSupplier.getMethod("tokenizeAndValidate", String.class, String.class);
				try {
					// Same lookup order for the overload with a PES parameter
					mtd_TIS_tokenizeAndValidateEsc = cl_LegacyToolInfoSupplier.getMethod("tokenizeAndValidate", String.class, cl_PossiblyEscapedString);
				} catch (NoSuchMethodException nsme){
					mtd_TIS_tokenizeAndValidateEsc = cl_ToolInfoSupplier.getMethod("tokenizeAndValidate", String.class, cl_PossiblyEscapedString);
				}
				mtd_TIS_getOptionNamesWithAliases = cl_LegacyToolInfoSupplier.getMethod("getOptionNamesWithAliases", (Class<?>[])null);
				mtd_TIS_getOptionNames         = cl_LegacyToolInfoSupplier.getMethod("getOptionNames", (Class<?>[])null);
				mtd_TIS_loadConfigValues       = cl_LegacyToolInfoSupplier.getMethod("loadConfigValues", String.class);
				mtd_TIS_loadPossiblyEscapedConfigValues = cl_LegacyToolInfoSupplier.getMethod("loadPossiblyEscapedConfigValues", String.class);
				mtd_TIS_getArgumentRolesFor    = cl_LegacyToolInfoSupplier.getMethod("getArgumentRolesFor", String.class);
				mtd_TIS_getSyntaxTreeFor       = cl_LegacyToolInfoSupplier.getMethod("getSyntaxTreeFor", String.class);

				// The tool's ToolType class is looked up under two package names, first in the
				// plugin-core package.
				try {
					cl_ToolType                = toolClassloader.loadClass("com.norrerel.jamaica.plugin.core.ToolType");
				} catch (ClassNotFoundException e){
					cl_ToolType                = toolClassloader.loadClass("com.norrerel.jamaica.tools.ant.ToolType");
				}
				mtd_ToolType_getResource       = cl_ToolType.getMethod("getResource", (Class<?>[])null);

				// ToolType is not necessarily an enum, so the resource file name
				// is only taken from it when it is one; valueOf() is not used.
				if(cl_ToolType.isEnum()){
					Enum<?>[] toolTypes = (Enum<?>[]) cl_ToolType.getEnumConstants();
					for(Enum<?> toolType: toolTypes){
						if(toolType.name().equals(tool_name)){ // check-match passed informed ToolType against each toolType member of the Enum
							tool_resfile = (String)mtd_ToolType_getResource.invoke(toolType, (Object[])null);
						}
					}
				}

				// Both suppliers are expected to offer a public (ClassLoader, String) constructor.
				Constructor<?> ctor_LTIS = cl_LegacyToolInfoSupplier.getConstructor(ClassLoader.class, String.class);
				obj_LTIS = ctor_LTIS.newInstance(toolClassloader, tool_resfile);
				Constructor<?> ctor_TIS = cl_ToolInfoSupplier.getConstructor(ClassLoader.class, String.class);
				obj_TIS = ctor_TIS.newInstance(toolClassloader, tool_resfile);

				// Group names are copied into a plugin-owned list whose order follows the
				// iteration order of the returned Set.
				@SuppressWarnings("unchecked")
				final Set<String> rawGroupNames = ((Set<String>)mtd_TIS_getDocSections.invoke(obj_LTIS, (Object[])null));
				groupNames = new ArrayList<String>(rawGroupNames);
				@SuppressWarnings("unchecked")
				final List<String> rawOptionNames = ((List<String>)mtd_TIS_getOptionNames.invoke(obj_LTIS, (Object[])null));
				optionNames = new ArrayList<String>(rawOptionNames);
				options = new LinkedHashMap<String, IntermediateOption>();
				// An exception while building any single option leaves the loop and fails the
				// whole init.
				for(String optName : optionNames)
				{
					IntermediateOption opt = new IntermediateOption();
					opt.init(optName);
					options.put(opt.name, opt);
				}

				// Holds one raw map per target that has a readable config file; targets without
				// one get no entry.
				rawDefaultValues = new LinkedHashMap<String, Map<String, Object>>();
				for (String target : distribution.getAvailableTargets())
				{
					// For example, the builder on target T reads
					// <install>/target/T/etc/jamaica.conf.
					File defOptValFile = new File(distribution.getInstallDirectory() + File.separator + "target"
							+ File.separator + target + File.separator + "etc" + File.separator + tool_optfile);
					if (defOptValFile.canRead())
					{
						try {
							@SuppressWarnings("unchecked")
							Map<String, Object> rawMap = (Map<String, Object>) mtd_TIS_loadPossiblyEscapedConfigValues.invoke(obj_LTIS, defOptValFile.getAbsolutePath());
							rawDefaultValues.put(target, rawMap);
						}
						catch (InvocationTargetException ite) {
							LauncherPlugin.log(ite.getCause().getMessage(), ite.getCause());
						}
					}
				}
			}
			else if (ToolType.THREADMONITOR.equals(tool))
			{
				// No class loader or metadata is set up here, so options, optionNames and
				// groupNames stay unset for this tool.
				toolClasspath = toolPath;
			}
		}
		catch (Exception e)
		{
			// Wraps every checked reflective exception into an unchecked one, keeping the original
			// as cause.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Debug helper that prints the names of all options whose editor type equals et to standard
	 * output.
	 */
	@SuppressWarnings("unused")
	private void printOptionType(IToolOptions.EditorType et)
	{
		System.out.println("Printing all "+et+" options:");
		for(IntermediateOption o : options.values())
		{
			if(o.editorType.equals(et))
				System.out.println("  " + o.name);
		}
	}

	/**
	 * Unknown option names yield false instead of null. Only STRING_LIST options count as
	 * appendable.
	 */
	public boolean isAppendable(String optionName) {
		return options.containsKey(optionName) ? options.get(optionName).editorType.equals(IToolOptions.EditorType.STRING_LIST) : false; 
	}

	/**
	 * Returns the internal list itself, so changes made by a caller are visible here.
	 */
	public List<String> getAvailableOptions()
	{
		return optionNames;
	}

	public List<String> getAvailableGroups()
	{
		return groupNames;
	}

	public String getGroup(String optionName)
	{
		String retval = null;
		if(options.containsKey(optionName))
			retval = options.get(optionName).group;
		return retval;
	}


	/**
	 * Yields "normal", "extended" or "internal", or null when the option is unknown or its level
	 * matched no constant.
	 */
	public String getType(String optionName)
	{
		String retval = null;
		if(options.containsKey(optionName))
			retval = options.get(optionName).type;
		return retval;
	}


	/**
	 * The description does not depend on targetName; every target gets the same text.
	 */
	public String getDescription(String optionName, String targetName)
	{
		String retval = null;
		if(options.containsKey(optionName))
			retval = options.get(optionName).description;
		return retval;
	}


	/**
	 * Returns null for unknown options. The "target" option's default is always the host target,
	 * independent of any config file.
	 */
	public PossiblyEscapedString getDefaultValue(String optionName, String targetName)
	{
		if(!options.containsKey(optionName))
			return null;

		if(optionName.equals("target"))
			return PossiblyEscapedString.plain(distribution.getHostTarget());

		// A null target name means the host target.
		String t = (targetName == null ? distribution.getHostTarget() : targetName);
		// If Hashmap "defaultValues" has no entry for given target yet, add it during runtime (if rawValue available)
		if(defaultValues == null)
			defaultValues = new LinkedHashMap<String, Map<String, PossiblyEscapedString>>();
		// Conversion happens once per target. Later calls reuse the converted map, which then has
		// the same keys as the raw map.
		if(rawDefaultValues.containsKey(t) && !defaultValues.containsKey(t))
		{
			Map<String, Object> rawMap = rawDefaultValues.get(t);
			Map<String, PossiblyEscapedString> pesMap = new LinkedHashMap<String, PossiblyEscapedString>(); 
			for(Map.Entry<String, Object> e : rawMap.entrySet())
			{
				String optName = e.getKey();
				PossiblyEscapedString optPes = convertObjToPes(e.getValue()); 
				pesMap.put(optName, optPes);
			}
			defaultValues.put(t, pesMap);
		}

		// Yields null when the target had no readable config file or its file does not set this
		// option.
		return defaultValues.containsKey(t) ? defaultValues.get(t).get(optionName) : null;
	}


	/**
	 * Returns a fresh copy, so callers may modify it; null for unknown options.
	 */
	public List<String> getEnvVarSeparators(String optionName)
	{
		if(options.containsKey(optionName))
		{
			List<String> retval = new ArrayList<String>();
			retval.addAll(options.get(optionName).envVarSeparators);
			return retval;
		}
		return null;
	}


	public List<String> getKeyValueSeparators(String optionName)
	{
		if(options.containsKey(optionName))
		{
			List<String> retval = new ArrayList<String>();
			retval.addAll(options.get(optionName).keyValueSeparators);
			return retval;
		}
		return null;
	}


	/**
	 * The LinkedHashSet is copied into a list in insertion order, so separators found first in the
	 * syntax tree come first.
	 */
	public List<String> getTupleSeparators(String optionName)
	{
		if(options.containsKey(optionName))
		{
			List<String> retval = new ArrayList<String>();
			retval.addAll(options.get(optionName).tupleSeparators);
			return retval;
		}
		return null;
	}


	@Override
	public String getArgument(String optionName)
	{
		String retval = null;
		if(options.containsKey(optionName))
			retval = options.get(optionName).argument;
		return retval;
	}


	/**
	 * Null for unknown options, otherwise the type fixed in determineEditorType.
	 */
	public EditorType getOptionEditorType(String optionName)
	{
		IToolOptions.EditorType retval = null;
		if(options.containsKey(optionName))
			retval = options.get(optionName).editorType;
		return retval;
	}

	/**
	 * Returns the internal list or null; null also means the option has no editor arguments.
	 */
	public List<String> getOptionEditorArgs(String optionName)
	{
		List<String> retval = null;
		if(options.containsKey(optionName))
			retval = options.get(optionName).editorArgs;
		return retval;
	}


	/**
	 * Never returns null. An empty list means the value is valid, and each entry is one error
	 * message.
	 */
	public List<String> validate(String optionName, PossiblyEscapedString value)
	{
		List<String> retval = new ArrayList<String>();

		if (!options.containsKey(optionName))
		{
			retval.add(Messages.JarExportedOptions_Unknown_option);
		}
		else if ("target".equals(optionName))
		{
			// The target option is checked locally against the distribution's targets instead of
			// by the tool.
			if (!distribution.getAvailableTargets().contains(value.getString()))
			{
				retval.add("Platform '" + value.getString() + "' is not supported by this JamaicaVM distribution!");
			}
		}
		else
		{
			try
			{
				// The plugin's escaped string is rebuilt as the tool-side type so that the
				// reflective call accepts it.
				Object jarPES = convertPesToObj(value);
				// If validate(optionName, jarPES) is not available in the LegacyToolInfoSupplier,
				// then we have to use the superType ToolInfoSuppliers and its validate method with PES param:
				if(mtd_TIS_validateEsc.getDeclaringClass().equals(cl_LegacyToolInfoSupplier))
				{
					List<String> res1 = ((List<String>)mtd_TIS_validateEsc.invoke(obj_LTIS, optionName, jarPES));
					retval.addAll(res1);
				}
				else
				{
					retval.addAll((List<String>)mtd_TIS_validateEsc.invoke(obj_TIS, optionName, jarPES));
				}
			}
			catch(Exception e)
			{
				LauncherPlugin.log(e);
				retval.add("Validation failed: " + (e.getCause() != null ? e.getCause().getMessage() : e.getMessage()));
			}
		}

		return retval;
	}


	@Override
	public String getToolClasspath()
	{
		return toolClasspath;
	}

	@Override
	public String getToolPath()
	{
		return toolPath;
	}

	//*** Added methods for use with PossiblyEscapedText ***//

	public List<PossiblyEscapedString> split(PossiblyEscapedString item, List<String> separators)
	{
		List<PossiblyEscapedString> retval = null;

		if (item != null)
		{
			retval = new ArrayList<PossiblyEscapedString>();

			if (separators == null || separators.isEmpty()) {
				// There are no separators, so put whole item into the only retval item:
				retval.add(item);
			}
			else
			{
				// Pattern.quote makes separators such as "." or "|" match literally, and the
				// quoted alternatives are joined with "|".
				String regex = "";
				for (int i = 0; i < separators.size(); i++)
				{
					regex += Pattern.quote(separators.get(i));
					if (i < separators.size() - 1){
						regex += "|";
					}
				}

				// Apply java.util.regex and its Pattern classes:
				Matcher m = Pattern.compile(regex).matcher(item.getString());
				// Tokens span from the end of the previous unescaped separator to the next one;
				// backslashes stay inside the tokens.
				int lastEndPos = 0;
				while (m.find())
				{
					if(!isEscaped(item, m.start(), m.end())){
						String tok = item.getString().substring(lastEndPos, m.start());
						retval.add(new PossiblyEscapedString(tok, item.isEscaped()));
						lastEndPos = m.end();
					}
				}
				// The trailing token is always added, so k unescaped separators give k+1 tokens,
				// possibly empty; "a," gives ["a", ""].
				String tok = item.getString().substring(lastEndPos, item.getString().length());
				retval.add(new PossiblyEscapedString(tok, item.isEscaped()));
			}
		}

		return retval;
	}

	/**
	 * Only the first separator is used between items, and the result is escaped if any item is.
	 * Example: ["a","b"] with [";", " "] gives "a;b", and an empty list gives plain "".
	 */
	public PossiblyEscapedString join(List<PossiblyEscapedString> items, List<String> separators)
	{
		PossiblyEscapedString retval = PossiblyEscapedString.plain("");

		for (int i = 0; i < items.size(); i++){
			PossiblyEscapedString pes = items.get(i);
			boolean esc = retval.isEscaped() || pes.isEscaped(); // If either having an escaped str, preserve it
			retval = new PossiblyEscapedString(retval.getString() + pes.getString(), esc);
			// If there are following items to come, then append the separator: 
			if (i < items.size() - 1){
				retval = new PossiblyEscapedString(retval.getString() + separators.get(0), retval.isEscaped());
			}
		}

		return retval;
	}

	/**
	 * The decoding is done by the tool's supplier; returns null for null input or when the call
	 * fails, which is logged.
	 */
	public String unescape(PossiblyEscapedString pes)
	{
		String retval = null;
		if(pes != null)
		{
			try
			{
				Object jarPES = convertPesToObj(pes);
				retval = (String) mtd_TIS_decodeEscaping.invoke(obj_LTIS, jarPES);
			}
			catch(Exception e){
				LauncherPlugin.log(e);
			}
		}
		return retval;
	}

	/**
	 * Creates the tool-side object through its (String, boolean) constructor; any failure is
	 * logged and yields null.
	 */
	protected Object convertPesToObj(PossiblyEscapedString pes)
	{
		Object retval = null;
		try {
			Constructor ctor = cl_PossiblyEscapedString.getConstructor(String.class, boolean.class);
			retval = ctor.newInstance(pes.getString(), pes.isEscaped());
		}
		catch (Exception e){
			LauncherPlugin.log(e.getMessage(), e);
		}
		return retval;
	}

	/**
	 * Reads text and escape flag from a tool-side object; any failure is logged and yields null.
	 */
	protected PossiblyEscapedString convertObjToPes(Object o)
	{
		PossiblyEscapedString retval = null;
		try {
			String optVal = (String) mtd_PES_getString.invoke(o, (Object[])null);
			Boolean optEsc = (Boolean) mtd_PES_isEscaped.invoke(o, (Object[])null);
			retval = new PossiblyEscapedString(optVal, optEsc);
		}
		catch (Exception e){
			LauncherPlugin.log(e.getMessage(), e);
		}
		return retval;
	}

	/**
	 * Puts a backslash before each separator occurrence not already escaped. Example: "a,b" with
	 * [","] gives escaped "a\,b", while "a\,b" stays unchanged because one backslash already
	 * precedes the comma. Separators are processed one after another on the growing buffer.
	 */
	public PossiblyEscapedString escape(String item, List<String> separators)
	{
		if(item == null)
			return null;

		if(separators == null || separators.isEmpty())
			return PossiblyEscapedString.plain(item);

		StringBuffer escapedItem = new StringBuffer(item);

		for (int i = 0; i < separators.size(); i++)
		{
			int startPos = 0;
			int sepPos = -1;
			while ((sepPos = escapedItem.indexOf(separators.get(i), startPos)) > -1)
			{
				// The current buffer is wrapped as escaped so that isEscaped actually counts the
				// preceding backslashes.
				if(!isEscaped(PossiblyEscapedString.escaped(escapedItem.toString()), sepPos, sepPos + separators.get(i).length()))
				{
					escapedItem.insert(sepPos, '\\');
					// The insert shifted the separator one position right, so sepPos is moved
					// along with it.
					sepPos += 1;
				}
				// Ensure having found a new index (to avoid the risk of an infinite loop)
				startPos = sepPos + separators.get(i).length();
			}
		}
		return PossiblyEscapedString.escaped(escapedItem.toString());
	}
	
	/**
	 * Counts consecutive backslashes directly before start; an odd count means escaped, and end is
	 * not consulted. Plain items never count as escaped. Example: two backslashes before a comma
	 * give a count of 2, so the comma is not escaped.
	 */
	public boolean isEscaped(PossiblyEscapedString item, int start, int end)
	{
		boolean retval = false;

		if (item.isEscaped())
		{
			int lcount = 0;
			for (int i = start - 1; i >= 0 && item.getString().charAt(i) == '\\'; i--)
			{
				lcount++;
			}
			if (lcount % 2 == 1) {
				// It is an uneven count of leading "\\" => item IS escaped
				retval = true;
			}
		}
		return retval;
	}

	// Bean like class for simplified access
	private class IntermediateOption
	{
		String name = null;
		String group = null;
		String type = null;
		Collection<String> allowedVals = null;
		/**
		 * Separator collections start empty so ASTParser can add to them; allowedVals and roles
		 * stay null until the tool or the tree sets them.
		 */
		Boolean hasMultiArgs = false;
		Set<String> tupleSeparators = new LinkedHashSet<String>();
		List<String> keyValueSeparators = new ArrayList<String>();
		List<String> envVarSeparators = new ArrayList<String>();
		IToolOptions.EditorType editorType = null;
		List<String> editorArgs = null;
		Set<String> roles = null;

		String description = null;
		String argument = null;

		/**
		 * Reads documentation data from the legacy supplier, then fills structural fields from the
		 * syntax tree, and finally derives editor settings; the order of the last four steps
		 * matters.
		 */
		void init(String optname) throws Exception
		{
			name = optname;

			this.group = (String) mtd_TIS_getDocSectionFor.invoke(obj_LTIS, optname);

			// Optionlevels: normal, extended, internal
			Object optLevel = mtd_TIS_getOptionLevelFor.invoke(obj_LTIS, optname);

			// The level object is matched against each OptionLevel constant with equals, and type
			// stays null if none matches.
			for (Enum<?> enum_OptLvl : (Enum<?>[]) cl_OptionLevel.getEnumConstants()){
				if(enum_OptLvl.equals(optLevel))
					this.type = optionTypeToConstantMapping.get(enum_OptLvl.name());
			}

			// Roles from the supplier may later be replaced by roles from a SimpleLeaf in the
			// syntax tree.
			roles = (Set<String>)mtd_TIS_getArgumentRolesFor.invoke(obj_LTIS, this.name);

			// Parameter Description
			argument = (String)mtd_TIS_getParameterDescriptionFor.invoke(obj_LTIS, optname);
			// Set argument to null if there is none (an empty string counts as none)
			if(argument != null && argument.length() < 1){
				argument = null;
			}

			// Description
			this.description = (String)mtd_TIS_getDescriptionFor.invoke(obj_LTIS, optname);

			// Constructing the parser performs the whole walk; the parser instance itself is not
			// kept.
			Object ast = (Object) mtd_TIS_getSyntaxTreeFor.invoke(obj_LTIS, optname);
			new ASTParser(ast, false);

			determineEditorType(); // This has to be done AFTER values were set in ASTParser:
			determineSeparators(); // This has to be done AFTER editorType has been determined
			determineEditorArgs(); // This has to be done AFTER editorType has been determined
		}

		// ASTParser fills this Bean:
		//   hasMultiArgs, tupleSeparators, keyValueSeparators, envVarSeparators, allowedVals, roles
		class ASTParser {
			/**
			 * Recursion depth, used only to place the debug separator lines at top level.
			 */
			private int rec_ = 0;
			private boolean debug_ = false;

			public ASTParser(Object ast){
				this(ast, false);
			}
			public ASTParser(Object ast, boolean debug){
				debug_ = debug;
				parse(ast);
			}
			/**
			 * Dispatches on the node's tool-side class; other node types are ignored. A reflective
			 * error is logged and ends only the current node's branch, so fields may be partly
			 * filled.
			 */
			private void parse(Object ast){
				rec_++;
				if(debug_ && rec_ < 2) System.out.println();// separator for loop over multiple optionNames (Only once at top-level)
				if(debug_) System.out.print(IntermediateOption.this.name + ": " + ast.getClass().getSimpleName() + " > ");
				try
				{
					if(cl_CollectionNode.isInstance(ast))
					{
						Object child = cl_CollectionNode.getMethod("getChild", (Class<?>[])null).invoke(ast, (Object[])null);
						@SuppressWarnings("unchecked")
						Set<String> argSeps = (Set<String>)cl_CollectionNode.getMethod("getSeparators", (Class<?>[])null).invoke(ast, (Object[])null);
						Boolean uniqueElements = (Boolean)cl_CollectionNode.getMethod("hasUniqueElements", (Class<?>[])null).invoke(ast, (Object[])null);
						// A collection node means the option takes several values, and its
						// separators add to tupleSeparators.
						IntermediateOption.this.hasMultiArgs = true;
						if(argSeps != null) IntermediateOption.this.tupleSeparators.addAll(argSeps);

						if(debug_) System.out.print("Unique: "+uniqueElements+", "); 
						if(debug_) System.out.println("Separators: "+argSeps);
						parse(child);
					}
					else if(cl_EnvBackedNode.isInstance(ast))
					{
						Object child = cl_EnvBackedNode.getMethod("getChild", (Class<?>[])null).invoke(ast, (Object[])null);
						String envSep = (String)cl_EnvBackedNode.getMethod("getSeparator", (Class<?>[])null).invoke(ast, (Object[])null);
						// Empty or null environment separators are not recorded.
						if(envSep != null && !envSep.isEmpty()) IntermediateOption.this.envVarSeparators.add(envSep);

						if(debug_) System.out.println("Env-separator: ["+envSep+"]"); 
						parse(child);
					}
					else if(cl_FiniteLeaf.isInstance(ast))
					{
						@SuppressWarnings("unchecked")
						Set<String> vals = (Set<String>)cl_FiniteLeaf.getMethod("getValues", (Class<?>[])null).invoke(ast, (Object[])null);
						// The last leaf visited decides allowedVals. In a sum node with a
						// FiniteLeaf {a,b} followed by a SimpleLeaf, the SimpleLeaf resets it to
						// null.
						IntermediateOption.this.allowedVals = vals;

						if(debug_) System.out.println("Values: "+vals);
					}
					else if(cl_MapNode.isInstance(ast))
					{
						Object keyChild = cl_MapNode.getMethod("getKeyChild", (Class<?>[])null).invoke(ast, (Object[])null);
						Object valueChild = cl_MapNode.getMethod("getValueChild", (Class<?>[])null).invoke(ast, (Object[])null);

						String keyValSep = (String)cl_MapNode.getMethod("getKeyValueSeparator", (Class<?>[])null).invoke(ast, (Object[])null);
						// A map node contributes both its key-value and its tuple separator and
						// also marks the option as multi-valued.
						if(keyValSep != null && !keyValSep.isEmpty()) IntermediateOption.this.keyValueSeparators.add(keyValSep);
						String tupleSep = (String)cl_MapNode.getMethod("getTupleSeparator", (Class<?>[])null).invoke(ast, (Object[])null);
						if(tupleSep != null && !tupleSep.isEmpty()) IntermediateOption.this.tupleSeparators.add(tupleSep);
						IntermediateOption.this.hasMultiArgs = true;

						if(debug_) System.out.print("Keyval-Sep: [" + keyValSep + "], ");
						if(debug_) System.out.println("Tuple-Sep: [" + tupleSep + "]");

						parse(keyChild);
						parse(valueChild);
					}
					else if(cl_ProductNode.isInstance(ast))
					{
						Object leftChild = cl_ProductNode.getMethod("getLeftChild", (Class<?>[])null).invoke(ast, (Object[])null);
						Object rightChild = cl_ProductNode.getMethod("getRightChild", (Class<?>[])null).invoke(ast, (Object[])null);
						// The product separator is only printed in debug mode and is not stored.
						String sepa = (String)cl_ProductNode.getMethod("getSeparator", (Class<?>[])null).invoke(ast, (Object[])null);
						if(debug_) System.out.println("Separator: ["+sepa+"]");

						parse(leftChild);
						parse(rightChild);
					}
					else if(cl_SimpleLeaf.isInstance(ast))
					{
						@SuppressWarnings("unchecked")
						Set<String> rls = (Set<String>)cl_SimpleLeaf.getMethod("getRoles", (Class<?>[])null).invoke(ast, (Object[])null);
						IntermediateOption.this.roles = rls;
						IntermediateOption.this.allowedVals = null;

						if(debug_) System.out.println("Roles: "+rls);
					}
					else if(cl_SumNode.isInstance(ast))
					{
						@SuppressWarnings("unchecked")
						List<Object> children = (List<Object>)cl_SumNode.getMethod("getChildren", (Class<?>[])null).invoke(ast, (Object[])null);
						if(debug_) System.out.println();
						// Alternatives are parsed in list order, so later children can overwrite
						// leaf fields set by earlier ones.
						for(Object o : children) parse(o);
					}
				}
				catch(Exception e)
				{
					LauncherPlugin.log(e);
				}
				if(debug_ && rec_ < 2) System.out.println("   -----------   "); // separator for loop over multiple optionNames (Only once at top-level)
				rec_--;
			}
		} // End of ASTParser

		/**
		 * STRING_LIST adds the supplier's separators to those found in the tree, or clears all if
		 * it returns null. Multi-valued LIST_SELECTION adds a space, and every other type clears
		 * tupleSeparators. Key-value and env separators are left untouched.
		 */
		void determineSeparators() throws Exception
		{
			if(editorType == null)
				throw new Exception("Editor type not determined yet. Run method 'determineSettingEditorType' first.");

			if(editorType.equals(IToolOptions.EditorType.STRING_LIST))
			{
				@SuppressWarnings("unchecked")
				final List<String> sepas = (List<String>)mtd_TIS_getSeparatorsFor.invoke(obj_LTIS, this.name);
				if(sepas != null)
					tupleSeparators.addAll(sepas);
				else
					tupleSeparators.clear();
			}
			else if(editorType.equals(IToolOptions.EditorType.LIST_SELECTION) && hasMultiArgs)
				tupleSeparators.add(" ");
			else
				tupleSeparators.clear();
		}

		/**
		 * The checks run in order, so earlier ones win. {"true","false"} on a single-valued option
		 * gives BOOLEAN, but on a multi-valued one it falls to LIST_SELECTION. No allowed values
		 * with multiple arguments gives STRING_LIST, and an empty set of allowed values gives
		 * STRING.
		 */
		void determineEditorType()
		{
			if(name.equals("agentlib"))
			{
				editorType = IToolOptions.EditorType.AGENTLIB;
				cAgentlibSE++;
			}
			else if(name.equals("target"))
			{
				editorType = IToolOptions.EditorType.LIST_SELECTION;
				cListSE++;
			}
			else if(allowedVals != null && allowedVals.size() == 2 && allowedVals.contains("true") &&  allowedVals.contains("false") && !hasMultiArgs)
			{
				editorType = IToolOptions.EditorType.BOOLEAN;
				cBoolSE++;
			}
			else if(allowedVals == null && hasMultiArgs)
			{
				editorType = IToolOptions.EditorType.STRING_LIST;
				cStringListSE++;
			}
			else if(allowedVals != null && allowedVals.size() > 0)
			{
				editorType = IToolOptions.EditorType.LIST_SELECTION;
				cListSE++;
			}
			else
			{
				editorType = IToolOptions.EditorType.STRING;
				cStringSE++;
			}
		}

		/**
		 * List selections get an optional "multi" marker followed by the allowed values, and other
		 * types get "file" or "directory" from roles; an empty result is stored as null.
		 */
		void determineEditorArgs() throws Exception
		{
			if(editorType == null)
				throw new Exception("Editor type not determined yet. Run method 'determineSettingEditorType' first.");

			List<String> ediArgs = new ArrayList<String>();

			// "target" is handled first because its choices come from the distribution rather than
			// from allowedVals.
			if(name.equals("target"))
			{
				ediArgs.addAll(distribution.getAvailableTargets());
			}
			else if(editorType.equals(IToolOptions.EditorType.LIST_SELECTION))
			{
				if(hasMultiArgs)
					ediArgs.add("multi"); // Indicates that multiple list-elements may be selected
				ediArgs.addAll(allowedVals);
			}
			else
			{
				if(roles.contains("file"))
					ediArgs.add("file");
				if(roles.contains("directory"))
					ediArgs.add("directory");
			}

			if(ediArgs.size() > 0)
				editorArgs = ediArgs;
			else
				editorArgs = null; 
		}

		/**
		 * Multi-line dump of all derived fields, one labelled line per field.
		 */
		@Override
		public String toString() {
			return (
				">> Option: "+this.name+" <<\n" +
				"   Group: "+group+"\n"+
				"   Type: "+this.type+"\n" +
				"   Tuple-Seps: ["+tupleSeparators+"]\n" +
				"   KeyVal-Seps: ["+keyValueSeparators+"]\n" +
				"   EnvVar-Seps: ["+envVarSeparators+"]\n"+
				"   Arg: "+this.argument+"\n"+
				"   Desc: "+this.description+"\n"+
				"   Editor type: "+this.editorType+"\n" +
				"   Editor args: "+this.editorArgs+"\n" +
				"   MultiArgs: "+this.hasMultiArgs+"\n"+
				"   AllowedVals: "+this.allowedVals+"\n"+
				"   Roles: "+this.roles+"\n"
			);
		}
	}


}

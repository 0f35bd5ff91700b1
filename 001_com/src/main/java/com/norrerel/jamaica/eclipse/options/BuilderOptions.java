/*
 * Builds, on every call, the catalogue of builder options for a settings interface, as an
 * ArrayList of eight OptionsGroup objects in a fixed order: General, Classes files and paths,
 * Smart linking, Compilation, Memory and threads, Profiling, Native code and Analyzing. Each entry
 * is made by Option.newInstance from a name, a scope string, a Range of accepted values and a
 * Dependency. newInstance picks the Option subclass from the Range's runtime type, so the Range
 * passed here decides whether an entry becomes a BooleanOption, StringOption or IntegerOption.
 * Apart from the shared Dependency.INDEPENDENT constant, every group, list, range and option is
 * newly constructed on each call.
 */
package com.norrerel.jamaica.eclipse.options;

import com.norrerel.jamaica.eclipse.Dependency;
import com.norrerel.jamaica.range.BooleanRange;
import com.norrerel.jamaica.range.IntegerRange;
import com.norrerel.jamaica.range.ListRange;
import com.norrerel.jamaica.range.OrRange;
import com.norrerel.jamaica.range.StringRange;
import com.norrerel.jamaica.range.StringRangeAssignment;
import com.norrerel.jamaica.range.StringRangeClassName;
import com.norrerel.jamaica.range.StringRangeDirectory;
import com.norrerel.jamaica.range.StringRangeEnvironment;
import com.norrerel.jamaica.range.StringRangeFile;
import com.norrerel.jamaica.range.StringRangeFromList;
import com.norrerel.jamaica.range.StringRangeSomeFromList;

import java.util.ArrayList;

/**
 * Holds no state; its single static method is the only entry point.
 */
public class BuilderOptions
{
    /**
     * Returns a raw ArrayList whose elements are OptionsGroup instances, each holding the values
     * returned by Option.newInstance in the order of the add calls. If a Range passes none of
     * newInstance's instanceof checks, newInstance returns null and that null is added to the
     * group like any other entry, so code iterating these lists can meet it.
     */
    public static ArrayList getGUIRepresentation() {
        // Outer list of groups; its order is the order of the groups.add calls below, which is the
        // order callers see.
        ArrayList groups = new ArrayList();
        // Working list for the group being filled. It is replaced by a fresh ArrayList before each
        // new group because OptionsGroup keeps the very list reference it is given; reusing one
        // list would make every group share and grow the same contents.
        ArrayList options = new ArrayList();

        // General -----------------

        options.add(Option.newInstance("verbose",
                                       Option.GLOBAL,
                                       new IntegerRange(0, 5, 1),
                                       Dependency.INDEPENDENT));

        // Wrapping StringRangeAssignment in a ListRange makes newInstance's ListRange check match,
        // so this becomes a StringOption whatever the element range is; XdefinePropertyFromEnv
        // below is built the same way.
        options.add(Option.newInstance("XdefineProperty",
                                       Option.GLOBAL,
                                       new ListRange(new StringRangeAssignment()),
                                       Dependency.INDEPENDENT));

        options.add(Option.newInstance("XdefinePropertyFromEnv",
                                       Option.GLOBAL,
                                       new ListRange(new StringRangeEnvironment()),
                                       Dependency.INDEPENDENT));

        // From here on the current list belongs to the General group, which is why options is
        // pointed at a new list before the next group is filled.
        groups.add(new OptionsGroup("General", options));

        // Classes, files and paths ----------

        options = new ArrayList();

        // Worked example: the range is a ListRange around a nested OrRange chain over a directory
        // and .jar, .zip and .jip files; newInstance only inspects the outer ListRange, so this
        // becomes a StringOption. TARGET_OR_GLOBAL makes canBeGlobal return true. Its Dependency
        // names jar with BooleanRange(false), and the jar entry below names classpath the same
        // way, so the two entries refer to each other.
        options.add(Option.newInstance("classpath",
                                        Option.TARGET_OR_GLOBAL,
                                        new ListRange(new OrRange(new StringRangeDirectory(false),
                                                                   new OrRange(new StringRangeFile(true, ".jar"),
                                                                   		new OrRange(new StringRangeFile(true, ".zip"),
                                                                   				new StringRangeFile(true, ".jip"))))),
                                       new Dependency("jar", new BooleanRange(false), null)));

        // Xbootclasspath, sourcepath and includeJAR repeat classpath's nested range as separate
        // objects, so a change to the accepted file kinds has to be made in all four places.
        options.add(Option.newInstance("Xbootclasspath",
                                        Option.TARGET_OR_GLOBAL,
                                        new ListRange(new OrRange(new StringRangeDirectory(false),
                                                                   new OrRange(new StringRangeFile(true, ".jar"),
                                                                   		new OrRange(new StringRangeFile(true, ".zip"),
                                                                   				new StringRangeFile(true, ".jip"))))),
                                       Dependency.INDEPENDENT));

        options.add(Option.newInstance("sourcepath",
                                        Option.TARGET_OR_GLOBAL,
                                        new ListRange(new OrRange(new StringRangeDirectory(false),
                                                                   new OrRange(new StringRangeFile(true, ".jar"),
                                                                   		new OrRange(new StringRangeFile(true, ".zip"),
                                                                   				new StringRangeFile(true, ".jip"))))),
                                       Dependency.INDEPENDENT));

        // Unlike classpath, jar takes a single StringRangeFile rather than a list; its Dependency
        // mirrors classpath's, naming classpath with BooleanRange(false).
        options.add(Option.newInstance("jar",
                Option.TARGET_OR_GLOBAL,
                new StringRangeFile(true, ".jar"),
                new Dependency("classpath", new BooleanRange(false), null)));

        // The ListRange wrapper lets includeClasses hold several class names and makes it a
        // StringOption.
        options.add(Option.newInstance("includeClasses",
                                        Option.TARGET_OR_GLOBAL,
                                        new ListRange(new StringRangeClassName()),
                                       Dependency.INDEPENDENT));

        options.add(Option.newInstance("includeJAR",
                                        Option.TARGET_OR_GLOBAL,
                                        new ListRange(new OrRange(new StringRangeDirectory(false),
                                                                   new OrRange(new StringRangeFile(true, ".jar"),
                                                                   		new OrRange(new StringRangeFile(true, ".zip"),
                                                                   				new StringRangeFile(true, ".jip"))))),
                                       Dependency.INDEPENDENT));

        // Every boolean option in this method uses this two-argument BooleanRange(true, false)
        // form and becomes a BooleanOption, while Dependency conditions use the one-argument
        // BooleanRange(true) or BooleanRange(false).
        options.add(Option.newInstance("lazy",
                                       Option.TARGET_OR_GLOBAL,
                                       new BooleanRange(true, false),
                                       Dependency.INDEPENDENT));

        // lazyFromEnv pairs with lazy by name only; its Dependency is INDEPENDENT, so nothing here
        // ties the two together.
        options.add(Option.newInstance("lazyFromEnv",
                                       Option.TARGET_OR_GLOBAL,
                                       new StringRangeEnvironment(),
                                       Dependency.INDEPENDENT));

        // destination takes one StringRangeFile(false) and tmpdir one StringRangeDirectory(false);
        // neither is wrapped in a ListRange, unlike resource just after, which accepts several
        // files.
        options.add(Option.newInstance("destination",
                                       Option.TARGET_OR_GLOBAL,
                                       new StringRangeFile(false),
                                       Dependency.INDEPENDENT));

        options.add(Option.newInstance("tmpdir",
                                       Option.TARGET_OR_GLOBAL,
                                       new StringRangeDirectory(false),
                                       Dependency.INDEPENDENT));

        options.add(Option.newInstance("resource",
                                       Option.TARGET_OR_GLOBAL,
                                       new ListRange(new StringRangeFile(false)),
                                       Dependency.INDEPENDENT));

        // setLibraries reuses XdefineProperty's assignment-list range but with TARGET_OR_GLOBAL
        // scope instead of GLOBAL; both scopes make canBeGlobal return true, and only
        // getTargetOrGlobal tells them apart.
        options.add(Option.newInstance("setLibraries",
                                       Option.TARGET_OR_GLOBAL,
                                       new ListRange(new StringRangeAssignment()),
                                       Dependency.INDEPENDENT));

        options.add(Option.newInstance("XnoMain",
                                       Option.TARGET_OR_GLOBAL,
                                       new BooleanRange(true, false),
                                       Dependency.INDEPENDENT));

        options.add(Option.newInstance("XnoClasses",
                                       Option.TARGET_OR_GLOBAL,
                                       new BooleanRange(true, false),
                                       Dependency.INDEPENDENT));

        options.add(Option.newInstance("enableZIP",
                                       Option.TARGET_OR_GLOBAL,
                                       new BooleanRange(true, false),
                                       Dependency.INDEPENDENT));

        options.add(Option.newInstance("ignoreClassNotFound",
                                       Option.TARGET_OR_GLOBAL,
                                       new BooleanRange(true, false),
                                       Dependency.INDEPENDENT));

        options.add(Option.newInstance("cldc",
                                       Option.TARGET_OR_GLOBAL,
                                       new BooleanRange(true, false),
                                       Dependency.INDEPENDENT));

        // XfileNameMap takes one StringRangeFile(true) without an extension argument, unlike the
        // .jar, .zip and .jip variants above.
        options.add(Option.newInstance("XfileNameMap",
                                       Option.TARGET_OR_GLOBAL,
                                       new StringRangeFile(true),
                                       Dependency.INDEPENDENT));

        options.add(Option.newInstance("incrementalCompilation",
                                       Option.TARGET_OR_GLOBAL,
                                       new BooleanRange(true, false),
                                       Dependency.INDEPENDENT));

        groups.add(new OptionsGroup("Classes, files and paths", options));

        // Smart linking -----------------

        options = new ArrayList();

        // notSmart, numDynamicTypesFromEnv, numDynamicTypes and, in the memory group,
        // priMapFromEnv name smart in their Dependency with BooleanRange(true); these links are
        // plain strings, so renaming smart means updating those four strings too.
        options.add(Option.newInstance("smart",
                                       Option.TARGET_OR_GLOBAL,
                                       new BooleanRange(true, false),
                                       Dependency.INDEPENDENT));

        options.add(Option.newInstance("notSmart",
                                       Option.TARGET_OR_GLOBAL,
                                       new ListRange(new StringRangeClassName()),
                                       new Dependency("smart", new BooleanRange(true), null)));

        options.add(Option.newInstance("numDynamicTypesFromEnv",
                                       Option.TARGET_OR_GLOBAL,
                                       new StringRangeEnvironment(),
                                       new Dependency("smart", new BooleanRange(true), null)));

        // Each of the three smart-dependent entries builds its own Dependency and BooleanRange
        // objects rather than sharing one instance.
        options.add(Option.newInstance("numDynamicTypes",
                                       Option.TARGET_OR_GLOBAL,
                                       new IntegerRange(0, 65535, 1),
                                       new Dependency("smart", new BooleanRange(true), null)));

        // showIncludedFeatures and showExcludedFeatures are the only GLOBAL entries outside the
        // General group.
        options.add(Option.newInstance("showIncludedFeatures",
                                       Option.GLOBAL,
                                       new BooleanRange(true, false),
                                       Dependency.INDEPENDENT));

        options.add(Option.newInstance("showExcludedFeatures",
                                       Option.GLOBAL,
                                       new BooleanRange(true, false),
                                       Dependency.INDEPENDENT));

        options.add(Option.newInstance("large",
                                       Option.TARGET_OR_GLOBAL,
                                       new BooleanRange(true, false),
                                       Dependency.INDEPENDENT));

        options.add(Option.newInstance("noCompaction",
                                       Option.TARGET_OR_GLOBAL,
                                       new BooleanRange(true, false),
                                       Dependency.INDEPENDENT));

        groups.add(new OptionsGroup("Smart linking", options));

        // Compilation ----------

        options = new ArrayList();

        // compile and debug are referred to by name later: inline, Xtrace and excludeLongerThan
        // depend on compile, and optimise depends on debug with BooleanRange(false).
        options.add(Option.newInstance("compile",
                                       Option.TARGET_OR_GLOBAL,
                                       new BooleanRange(true, false),
                                       Dependency.INDEPENDENT));

        options.add(Option.newInstance("debug",
                                       Option.TARGET_OR_GLOBAL,
                                       new BooleanRange(true, false),
                                       Dependency.INDEPENDENT));

        // The Dependency is chained: its third constructor argument is a second Dependency on
        // useProfile, whose range is built like the useProfile entry's own range in the Profiling
        // group, and that inner Dependency ends the chain with null. Xtrace and excludeLongerThan
        // repeat this exact chain.
        options.add(Option.newInstance("inline",
                                       Option.TARGET_OR_GLOBAL,
                                       new IntegerRange(0, 10, 1),
                                       new Dependency("compile", new BooleanRange(true),
                                                      new Dependency("useProfile", new ListRange(new StringRangeFile(true)),
                                                                     null))));

        options.add(Option.newInstance("Xtrace",
                                       Option.TARGET_OR_GLOBAL,
                                       new IntegerRange(0, 2, 1),
                                       new Dependency("compile", new BooleanRange(true),
                                                      new Dependency("useProfile", new ListRange(new StringRangeFile(true)),
                                                                     null))));

        // Integer.MAX_VALUE, the largest int, is passed as the upper IntegerRange argument here
        // and by most memory entries; the entry still becomes an IntegerOption.
        options.add(Option.newInstance("excludeLongerThan",
                                       Option.TARGET_OR_GLOBAL,
                                       new IntegerRange(0, Integer.MAX_VALUE, 1),
                                       new Dependency("compile", new BooleanRange(true),
                                                      new Dependency("useProfile", new ListRange(new StringRangeFile(true)),
                                                                     null))));

        // XlinkStatic is TARGET-only, so canBeGlobal returns false for it; its values come from a
        // fixed two-element string array.
        options.add(Option.newInstance("XlinkStatic",
                Option.TARGET,
                new StringRangeSomeFromList(new String[]{"system", "jamaica"}),
                Dependency.INDEPENDENT));

        // optimise offers four fixed strings, passed to StringRangeFromList in the array literal's
        // order.
        options.add(Option.newInstance("optimise",
                                       Option.TARGET,
                                       new StringRangeFromList(new String[]{ "none", "size", "speed", "all" }),
                new Dependency("debug", new BooleanRange(false), null)));

        // Xcc through XstaticLibraries each use a plain new StringRange(), which newInstance maps
        // to StringOption, and all are TARGET-only; the four Xlink prefix and flags entries after
        // them use the same range with TARGET_OR_GLOBAL scope.
        options.add(Option.newInstance("Xcc",
                Option.TARGET,
                new StringRange(),
                Dependency.INDEPENDENT));

        options.add(Option.newInstance("XCFLAGS",
                Option.TARGET,
                new StringRange(),
                Dependency.INDEPENDENT));

        options.add(Option.newInstance("Xld",
                Option.TARGET,
                new StringRange(),
                Dependency.INDEPENDENT));

        options.add(Option.newInstance("XLDFLAGS",
                                       Option.TARGET,
                                       new StringRange(),
                                       Dependency.INDEPENDENT));

        options.add(Option.newInstance("Xlibraries",
                                        Option.TARGET,
                new StringRange(),
                Dependency.INDEPENDENT));

        options.add(Option.newInstance("XstaticLibraries",
                                        Option.TARGET,
                new StringRange(),
                Dependency.INDEPENDENT));

        options.add(Option.newInstance("XlinkDynamicPrefix",
                Option.TARGET_OR_GLOBAL,
                new StringRange(),
                Dependency.INDEPENDENT));

        options.add(Option.newInstance("XlinkStaticPrefix",
                Option.TARGET_OR_GLOBAL,
                new StringRange(),
                Dependency.INDEPENDENT));

        options.add(Option.newInstance("XlinkDynamicFlags",
                Option.TARGET_OR_GLOBAL,
                new StringRange(),
                Dependency.INDEPENDENT));

        options.add(Option.newInstance("XlinkStaticFlags",
                Option.TARGET_OR_GLOBAL,
                new StringRange(),
                Dependency.INDEPENDENT));

        // The ListRange lets XlibraryPaths accept several directories and makes it a StringOption.
        options.add(Option.newInstance("XlibraryPaths",
                Option.TARGET_OR_GLOBAL,
                new ListRange(new StringRangeDirectory(false)),
                Dependency.INDEPENDENT));

        // Xstrip and XnewTarget are TARGET-only free-text entries, so canBeGlobal returns false
        // for both.
        options.add(Option.newInstance("Xstrip",
                Option.TARGET,
                new StringRange(),
                Dependency.INDEPENDENT));

        options.add(Option.newInstance("XnewTarget",
                Option.TARGET,
                new StringRange(),
                Dependency.INDEPENDENT));

        options.add(Option.newInstance("XnoRuntimeChecks",
                Option.TARGET,
                new BooleanRange(true, false),
                Dependency.INDEPENDENT));

        groups.add(new OptionsGroup("Compilation", options));

        // Memory and threads -----------------

        options = new ArrayList();

        // Every IntegerRange entry in this group passes Integer.MAX_VALUE as its upper argument
        // except analyse, timeSlice and finalizerPri, which pass smaller bounds.
        options.add(Option.newInstance("heapSize",
                                       Option.TARGET_OR_GLOBAL,
                                       new IntegerRange(87040, Integer.MAX_VALUE, 1),
                                       Dependency.INDEPENDENT));

        options.add(Option.newInstance("stackSize",
                                       Option.TARGET_OR_GLOBAL,
                                       new IntegerRange(1024, Integer.MAX_VALUE, 1),
                                       Dependency.INDEPENDENT));

        options.add(Option.newInstance("javaStackSize",
                                       Option.TARGET_OR_GLOBAL,
                                       new IntegerRange(1024, Integer.MAX_VALUE, 1),
                                       Dependency.INDEPENDENT));

        options.add(Option.newInstance("nativeStackSize",
                                       Option.TARGET_OR_GLOBAL,
                                       new IntegerRange(0, Integer.MAX_VALUE, 1),
                                       Dependency.INDEPENDENT));

        options.add(Option.newInstance("immortalMemorySize",
                                       Option.TARGET_OR_GLOBAL,
                                       new IntegerRange(0, Integer.MAX_VALUE, 1),
                                       Dependency.INDEPENDENT));

        options.add(Option.newInstance("numThreads",
                                       Option.TARGET_OR_GLOBAL,
                                       new IntegerRange(1, Integer.MAX_VALUE, 1),
                                       Dependency.INDEPENDENT));

        options.add(Option.newInstance("analyse",
                                       Option.TARGET_OR_GLOBAL,
                                       new IntegerRange(0, 100, 1),
                                       Dependency.INDEPENDENT));

        options.add(Option.newInstance("constGCwork",
                                       Option.TARGET_OR_GLOBAL,
                                       new IntegerRange(0, Integer.MAX_VALUE, 1),
                                       Dependency.INDEPENDENT));

        options.add(Option.newInstance("threadPreemption",
                                       Option.TARGET_OR_GLOBAL,
                                       new IntegerRange(10, Integer.MAX_VALUE, 1),
                                       Dependency.INDEPENDENT));

        options.add(Option.newInstance("timeSlice",
                                       Option.TARGET_OR_GLOBAL,
                                       new IntegerRange(0, 999999999, 1),
                                       Dependency.INDEPENDENT));

        options.add(Option.newInstance("finalizerPri",
                                       Option.TARGET_OR_GLOBAL,
                                       new IntegerRange(0, 10, 1),
                                       Dependency.INDEPENDENT));

        options.add(Option.newInstance("strictRTSJ",
                                       Option.TARGET_OR_GLOBAL,
                                       new BooleanRange(true, false),
                                       Dependency.INDEPENDENT));

        // From strictRTSJFromEnv through constGCworkFromEnv, each entry repeats an earlier
        // option's name with a FromEnv suffix, takes a single StringRangeEnvironment and has an
        // INDEPENDENT Dependency, so no link to the option it is named after exists here.
        options.add(Option.newInstance("strictRTSJFromEnv",
                                       Option.TARGET_OR_GLOBAL,
                                       new StringRangeEnvironment(),
                                       Dependency.INDEPENDENT));

        options.add(Option.newInstance("heapSizeFromEnv",
                                       Option.TARGET_OR_GLOBAL,
                                       new StringRangeEnvironment(),
                                       Dependency.INDEPENDENT));

        options.add(Option.newInstance("stackSizeFromEnv",
                                       Option.TARGET_OR_GLOBAL,
                                       new StringRangeEnvironment(),
                                       Dependency.INDEPENDENT));

        options.add(Option.newInstance("javaStackSizeFromEnv",
                                       Option.TARGET_OR_GLOBAL,
                                       new StringRangeEnvironment(),
                                       Dependency.INDEPENDENT));

        options.add(Option.newInstance("nativeStackSizeFromEnv",
                                       Option.TARGET_OR_GLOBAL,
                                       new StringRangeEnvironment(),
                                       Dependency.INDEPENDENT));

        options.add(Option.newInstance("immortalMemorySizeFromEnv",
                                       Option.TARGET_OR_GLOBAL,
                                       new StringRangeEnvironment(),
                                       Dependency.INDEPENDENT));

        options.add(Option.newInstance("numThreadsFromEnv",
                                       Option.TARGET_OR_GLOBAL,
                                       new StringRangeEnvironment(),
                                       Dependency.INDEPENDENT));

        options.add(Option.newInstance("analyseFromEnv",
                                       Option.TARGET_OR_GLOBAL,
                                       new StringRangeEnvironment(),
                                       Dependency.INDEPENDENT));

        options.add(Option.newInstance("constGCworkFromEnv",
                                       Option.TARGET_OR_GLOBAL,
                                       new StringRangeEnvironment(),
                                       Dependency.INDEPENDENT));

        // priMap is TARGET-only while priMapFromEnv below is TARGET_OR_GLOBAL, so canBeGlobal
        // gives false for one and true for the other.
        options.add(Option.newInstance("priMap",
                                        Option.TARGET,
                new ListRange(new StringRangeAssignment()),
                Dependency.INDEPENDENT));

        // Unlike the other FromEnv entries in this group, priMapFromEnv carries a Dependency: on
        // smart with BooleanRange(true), the same condition the smart-linking entries use.
        options.add(Option.newInstance("priMapFromEnv",
                                        Option.TARGET_OR_GLOBAL,
                                       new StringRangeEnvironment(),
                                       new Dependency("smart", new BooleanRange(true), null)));

        // physicalMemoryRanges is TARGET-only free text built from a plain StringRange, so it
        // becomes a StringOption.
        options.add(Option.newInstance("physicalMemoryRanges",
                Option.TARGET,
                new StringRange(),
                Dependency.INDEPENDENT));

        groups.add(new OptionsGroup("Memory and threads", options));

        // Profiling -----------------

        options = new ArrayList();

        // profile and XprofileFilename depend on useProfile through a StringRangeFromList of two
        // strings, the empty string and the four-character text "null", which is a string literal
        // and not a Java null reference.
        options.add(Option.newInstance("profile",
                Option.TARGET_OR_GLOBAL,
                new BooleanRange(true, false),
                new Dependency("useProfile", new StringRangeFromList(new String[]{"", "null"}), null)));

        options.add(Option.newInstance("XprofileFilename",
                Option.TARGET_OR_GLOBAL,
                new StringRangeFile(false),
                new Dependency("useProfile", new StringRangeFromList(new String[]{"", "null"}), null)));

        // percentageCompiled uses the list-of-files range that matches useProfile's own range
        // below, the same form the inline, Xtrace and excludeLongerThan chains use.
        options.add(Option.newInstance("percentageCompiled",
                                        Option.TARGET_OR_GLOBAL,
                                        new IntegerRange(1, 100, 1),
                                        new Dependency("useProfile", new ListRange(new StringRangeFile(true)), null)));

        // useProfile depends on profile with BooleanRange(false) while profile depends on
        // useProfile, so the two entries name each other, as jar and classpath do.
        options.add(Option.newInstance("useProfile",
                                        Option.TARGET_OR_GLOBAL,
                                        new ListRange(new StringRangeFile(true)),
                                        new Dependency("profile", new BooleanRange(false), null)));

        groups.add(new OptionsGroup("Profiling", options));

        // Native code -----------------

        options = new ArrayList();

        // object takes a list of files and is TARGET-only; include, just after, takes a list of
        // directories and may also be global.
        options.add(Option.newInstance("object",
                                        Option.TARGET,
                new ListRange(new StringRangeFile(true)),
                Dependency.INDEPENDENT));

        options.add(Option.newInstance("include",
                                        Option.TARGET_OR_GLOBAL,
                new ListRange(new StringRangeDirectory(false)),
                Dependency.INDEPENDENT));

        // The three Xobject entries are free-text TARGET_OR_GLOBAL strings built from plain
        // StringRange instances.
        options.add(Option.newInstance("XobjectFormat",
                                        Option.TARGET_OR_GLOBAL,
                new StringRange(),
                Dependency.INDEPENDENT));

        options.add(Option.newInstance("XobjectProcessorFamily",
                                        Option.TARGET_OR_GLOBAL,
                new StringRange(),
                Dependency.INDEPENDENT));

        options.add(Option.newInstance("XobjectElfSymbolPrefix",
                                        Option.TARGET_OR_GLOBAL,
                new StringRange(),
                Dependency.INDEPENDENT));

        groups.add(new OptionsGroup("Native code", options));

        // Analyzing -----------------

        options = new ArrayList();

        // The five analysis counters are built identically as TARGET_OR_GLOBAL boolean switches,
        // each becoming a BooleanOption.
        options.add(Option.newInstance("Xstats",
                                        Option.TARGET_OR_GLOBAL,
                                        new BooleanRange(true, false),
                                        Dependency.INDEPENDENT));

        options.add(Option.newInstance("XcountCalls",
                Option.TARGET_OR_GLOBAL,
                new BooleanRange(true, false),
                Dependency.INDEPENDENT));

        options.add(Option.newInstance("XcountArrays",
                Option.TARGET_OR_GLOBAL,
                new BooleanRange(true, false),
                Dependency.INDEPENDENT));

        options.add(Option.newInstance("XcountAllocs",
                Option.TARGET_OR_GLOBAL,
                new BooleanRange(true, false),
                Dependency.INDEPENDENT));

        options.add(Option.newInstance("XcountFields",
                Option.TARGET_OR_GLOBAL,
                new BooleanRange(true, false),
                Dependency.INDEPENDENT));

        groups.add(new OptionsGroup("Analyzing", options));

        options = new ArrayList();

        // The caller gets the only reference to this freshly built list of eight groups.
        return groups;
    }
}

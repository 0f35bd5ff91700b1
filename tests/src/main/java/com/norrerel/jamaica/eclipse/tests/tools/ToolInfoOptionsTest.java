/*
 * Checks the tool options that ToolInfoOptions reads for a distribution: which tools it registers,
 * each option's group, type, description and argument, the editor and separators each option gets,
 * per-target defaults, and escaping, splitting, joining and validation of values. Most tests start
 * from builder(), which looks the distribution up through ToolsFixture and takes the JAMAICA
 * tool's options. One test instead builds a ToolInfoOptions itself and calls init on the
 * distribution from JarExportedOptionsTest. Lists are compared through their toString form, so
 * both the order and the contents of each list are part of what is checked.
 */
package com.norrerel.jamaica.eclipse.tests.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import com.norrerel.jamaica.eclipse.core.IToolOptions;
import com.norrerel.jamaica.eclipse.core.IToolOptions.EditorType;
import com.norrerel.jamaica.eclipse.core.PossiblyEscapedString;
import com.norrerel.jamaica.eclipse.core.ToolType;
import com.norrerel.jamaica.eclipse.launcher.JamaicaVMDistribution;
import com.norrerel.jamaica.eclipse.launcher.ToolInfoOptions;
import com.norrerel.jamaica.eclipse.tests.launcher.LauncherFixture;

/** Tool options of the stand-in distribution (17.0, a developer build), read from its tools jar by ToolInfoOptions. */
public class ToolInfoOptionsTest {

	/**
	 * LauncherFixture.jre() runs before the lookup, so the JRE it sets up exists when the
	 * distribution is found; the assertNotNull makes a failed lookup fail here instead of on
	 * getToolOptions.
	 */
	private static IToolOptions builder() throws Exception {
		LauncherFixture.jre();
		JamaicaVMDistribution d = ToolsFixture.distribution();
		assertNotNull(d);
		return d.getToolOptions(ToolType.JAMAICA);
	}

	@Test
	public void theDistributionRegistersItsToolsAndTheirOptions() throws Exception {
		IToolOptions o = builder();
		JamaicaVMDistribution d = ToolsFixture.distribution();
		// The whole list is compared, so the order in which tools are registered is checked too.
		assertEquals(Arrays.asList(ToolType.JAMAICA, ToolType.JAMAICAH, ToolType.THREADMONITOR, ToolType.JAMAICA_INTERNAL,
				ToolType.JAMAICAH_INTERNAL, ToolType.JARACCELERATOR, ToolType.PROFILE_ANALYZER), d.getAvailableTools());
		assertTrue(o instanceof ToolInfoOptions);
		assertTrue(o.getToolPath().endsWith("bin/jamaicabuilder_bin"));
		// The internal builder shares the option list of JAMAICA but takes its classpath from a
		// build output folder instead of a binary.
		assertEquals(o.getAvailableOptions(), d.getToolOptions(ToolType.JAMAICA_INTERNAL).getAvailableOptions());
		assertTrue(d.getToolOptions(ToolType.JAMAICA_INTERNAL).getToolClasspath().endsWith("/target/linux-x86_64/classes"));
		assertEquals("[help, classpath, d, jni]", d.getToolOptions(ToolType.JAMAICAH).getAvailableOptions().toString());
		assertEquals("[help, sort, limit, useProfile, percentageCompiled, optionsFile]", d.getToolOptions(ToolType.PROFILE_ANALYZER).getAvailableOptions().toString());
		// A null target asks for the tool's own default, here "count" for sort.
		assertEquals("count", d.getToolOptions(ToolType.PROFILE_ANALYZER).getDefaultValue("sort", null).getString());
		assertTrue(d.getToolOptions(ToolType.THREADMONITOR).getToolPath().endsWith("lib/JamaicaTrace.jar"));

		// Every builder option is listed in order, with help first and agentlib last.
		assertEquals("[help, classpath, target, main, tmpdir, interpret, destination, resource, XdefineProperty, setLibraries, heapSize, priMap, optimize, closed, agentlib]",
				o.getAvailableOptions().toString());
		assertEquals("[General, Memory and threads, Optimization, Internal]", o.getAvailableGroups().toString());
		assertEquals("Optimization", o.getGroup("closed"));
		assertEquals("normal", o.getType("heapSize"));
		assertEquals("extended", o.getType("priMap"));
		assertEquals("internal", o.getType("agentlib"));
		assertEquals("The heap size the executable reserves.", o.getDescription("heapSize", null));
		assertEquals("size", o.getArgument("heapSize"));
		// An option that takes no argument, such as help, gives null rather than an empty name.
		assertNull(o.getArgument("help"));
	}

	@Test
	public void editorsFollowTheSyntaxOfEachOption() throws Exception {
		IToolOptions o = builder();
		assertEquals(EditorType.BOOLEAN, o.getOptionEditorType("help"));
		assertEquals(EditorType.STRING_LIST, o.getOptionEditorType("classpath"));
		assertEquals("[file]", o.getOptionEditorArgs("classpath").toString());
		// For classpath, entries are split on ':' both when typed in the editor and when read from
		// an environment variable.
		assertEquals("[:]", o.getTupleSeparators("classpath").toString());
		assertEquals("[:]", o.getEnvVarSeparators("classpath").toString());
		assertTrue(o.isAppendable("classpath"));
		// resource accepts two tuple separators, a space and ':'.
		assertEquals("[ , :]", o.getTupleSeparators("resource").toString());
		assertEquals(EditorType.STRING_LIST, o.getOptionEditorType("XdefineProperty"));
		// '=' parts key from value and ',' parts one pair from the next, as in
		// "app.name=demo,app.path=x".
		assertEquals("[=]", o.getKeyValueSeparators("XdefineProperty").toString());
		assertEquals("[,]", o.getTupleSeparators("XdefineProperty").toString());
		assertEquals(EditorType.LIST_SELECTION, o.getOptionEditorType("setLibraries"));
		assertEquals("[multi, net, sound, xml]", o.getOptionEditorArgs("setLibraries").toString());
		assertEquals("[none, size, speed, all]", o.getOptionEditorArgs("optimize").toString());
		assertFalse(o.isAppendable("optimize"));
		assertEquals(EditorType.LIST_SELECTION, o.getOptionEditorType("target"));
		assertEquals("[linux-x86_64]", o.getOptionEditorArgs("target").toString());
		assertEquals(EditorType.STRING, o.getOptionEditorType("destination"));
		assertEquals("[file]", o.getOptionEditorArgs("destination").toString());
		assertEquals(EditorType.AGENTLIB, o.getOptionEditorType("agentlib"));
		assertEquals(EditorType.STRING, o.getOptionEditorType("heapSize"));
		// A plain string option with no editor arguments gives null rather than an empty list.
		assertNull(o.getOptionEditorArgs("heapSize"));
	}

	@Test
	public void aTargetWhoseConfTheToolRefusesGetsNoDefaults() {
		// dist-8's arm-linux jamaica.conf keeps the older "name.suffix" keys, which the tool's loader refuses
		ToolInfoOptions o = new ToolInfoOptions();
		o.init(JarExportedOptionsTest.distribution(), ToolType.JAMAICA);
		// With a null target the tool's default 64M comes back, while arm-linux gives null instead
		// of falling back to 64M.
		assertEquals("64M", o.getDefaultValue("heapSize", null).getString());
		assertNull(o.getDefaultValue("heapSize", "arm-linux"));
	}

	@Test
	public void defaultsAndValidationKeepTheEscaping() throws Exception {
		IToolOptions o = builder();
		// This distribution's heap default is 32M, not the 64M of the other one.
		assertEquals("32M", o.getDefaultValue("heapSize", null).getString());
		assertEquals("linux-x86_64", o.getDefaultValue("target", null).getString());
		// An option with no default gives null, not an empty string.
		assertNull(o.getDefaultValue("closed", null));
		PossiblyEscapedString properties = o.getDefaultValue("XdefineProperty", null);
		// The Java literal holds a\,b, where the backslash keeps that comma inside the value.
		assertEquals("app.name=demo,app.path=a\\,b", properties.getString());
		assertTrue(properties.isEscaped());
		assertEquals("app.name=demo,app.path=a,b", o.unescape(properties));
		List<String> comma = Arrays.asList(",");
		// The escaped comma does not split, so the parts are "app.name=demo" and "app.path=a\,b":
		// 2, not 3.
		assertEquals(2, o.split(properties, comma).size());
		assertEquals("[]", o.validate("XdefineProperty", properties).toString());
		// As a plain string the backslash escapes nothing, so the value splits into "app.path=a\"
		// and "b", and "b" has no '='.
		assertEquals("[Missing '=' in 'b']", o.validate("XdefineProperty", PossiblyEscapedString.plain("app.path=a\\,b")).toString());
		PossiblyEscapedString escaped = o.escape("a,b", comma);
		assertEquals("a\\,b", escaped.getString());
		// The escaped part keeps its backslash when joined, giving a\,b then ",c".
		assertEquals("a\\,b,c", o.join(Arrays.asList(escaped, PossiblyEscapedString.plain("c")), comma).getString());
		assertEquals("['12x' is not a number]", o.validate("heapSize", PossiblyEscapedString.plain("12x")).toString());
		// An empty value fails as missing rather than as a bad file name.
		assertEquals("[Missing value]", o.validate("destination", PossiblyEscapedString.plain("")).toString());
		assertEquals("[Illegal value 'fast', expected one of none, size, speed, all]",
				o.validate("optimize", PossiblyEscapedString.plain("fast")).toString());
		// Each "number=number" pair of priMap passes, so the list is empty.
		assertEquals("[]", o.validate("priMap", PossiblyEscapedString.plain("1=5,2=7")).toString());
		assertEquals("[Platform 'mips' is not supported by this JamaicaVM distribution!]",
				o.validate("target", PossiblyEscapedString.plain("mips")).toString());
		// An unknown option name gives a message rather than an exception.
		assertEquals("[Unknown option]", o.validate("nope", PossiblyEscapedString.plain("x")).toString());
	}
}

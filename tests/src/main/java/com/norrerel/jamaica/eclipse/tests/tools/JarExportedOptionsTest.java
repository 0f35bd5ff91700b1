/*
 * Checks what JarExportedOptions reads for the tools of the distribution at stubs/tools/dist-8
 * under the jamaica.root system property: four tools, the builder's options, groups, types, editor
 * kinds and arguments, defaults that change with the target, range checks with their messages, and
 * how list values are joined and split around separators.
 */
package com.norrerel.jamaica.eclipse.tests.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import com.norrerel.jamaica.eclipse.core.IToolOptions;
import com.norrerel.jamaica.eclipse.core.IToolOptions.EditorType;
import com.norrerel.jamaica.eclipse.core.PossiblyEscapedString;
import com.norrerel.jamaica.eclipse.core.ToolType;
import com.norrerel.jamaica.eclipse.launcher.JamaicaVMDistribution;
import com.norrerel.jamaica.eclipse.launcher.JarExportedOptions;

/** Tool options of an 8.2 distribution (stubs/tools/dist-8), read from its tools jar by JarExportedOptions. */
public class JarExportedOptionsTest {

	/**
	 * Package-private and static; each call asserts that the distribution was found.
	 */
	static JamaicaVMDistribution distribution() {
		JamaicaVMDistribution d = JamaicaVMDistribution.findOrSetup(System.getProperty("jamaica.root") + "/stubs/tools/dist-8");
		assertNotNull(d);
		return d;
	}

	@Test
	public void optionsOfTheBuilder() {
		JamaicaVMDistribution d = distribution();
		assertEquals(Arrays.asList(ToolType.JAMAICA, ToolType.JAMAICAH, ToolType.THREADMONITOR, ToolType.JARACCELERATOR),
				d.getAvailableTools());
		IToolOptions o = d.getToolOptions(ToolType.JAMAICA);
		assertTrue(o instanceof JarExportedOptions);
		assertEquals("[help, classpath, target, main, tmpdir, interpret, destination, resource, XdefineProperty, setLibraries, heapSize, priMap, optimize, closed, agentlib]",
				o.getAvailableOptions().toString());
		assertEquals("[General, Memory and threads, Optimization, Internal]", o.getAvailableGroups().toString());
		assertEquals("Memory and threads", o.getGroup("heapSize"));
		assertEquals("extended", o.getType("XdefineProperty"));
		assertEquals("internal", o.getType("agentlib"));
		assertEquals("What the compiled code is optimized for.", o.getDescription("optimize", null));
		assertEquals("size", o.getArgument("heapSize"));
		assertEquals(EditorType.BOOLEAN, o.getOptionEditorType("help"));
		assertEquals(EditorType.STRING_LIST, o.getOptionEditorType("classpath"));
		assertEquals("[file, directory]", o.getOptionEditorArgs("classpath").toString());
		assertEquals("[:]", o.getTupleSeparators("classpath").toString());
		assertTrue(o.isAppendable("classpath"));
		assertEquals(EditorType.LIST_SELECTION, o.getOptionEditorType("setLibraries"));
		assertEquals("[multi, net, sound, xml]", o.getOptionEditorArgs("setLibraries").toString());
		assertEquals("[none, size, speed, all]", o.getOptionEditorArgs("optimize").toString());
		// The target editor offers exactly the distribution's own targets.
		assertEquals(d.getAvailableTargets(), o.getOptionEditorArgs("target"));
		assertEquals(EditorType.AGENTLIB, o.getOptionEditorType("agentlib"));
		assertEquals(EditorType.STRING, o.getOptionEditorType("heapSize"));
		assertEquals("[file]", o.getOptionEditorArgs("destination").toString());
		// The JAR accelerator tool has its own, shorter option list.
		assertEquals("[help, target, destination, source, classpath, tmpdir]", d.getToolOptions(ToolType.JARACCELERATOR).getAvailableOptions().toString());
		assertTrue(d.getToolOptions(ToolType.THREADMONITOR).getToolPath().endsWith("lib/ThreadMonitor.jar"));
	}

	@Test
	public void defaultsComeFromEachTargetsConf() {
		IToolOptions o = distribution().getToolOptions(ToolType.JAMAICA);
		// Without a target the heapSize default is 64M and with arm-linux it is 16M, so the target
		// passed decides which defaults apply.
		assertEquals("64M", o.getDefaultValue("heapSize", null).getString());
		assertEquals("16M", o.getDefaultValue("heapSize", "arm-linux").getString());
		assertEquals("size", o.getDefaultValue("optimize", "arm-linux").getString());
		// The target option's default stays linux-x86_64 even when arm-linux is passed.
		assertEquals("linux-x86_64", o.getDefaultValue("target", "arm-linux").getString());
		// An option without a default gives null, not an empty value; the same holds for classpath
		// of the jamaicah tool.
		assertEquals(null, o.getDefaultValue("closed", null));
		assertEquals(null, distribution().getToolOptions(ToolType.JAMAICAH).getDefaultValue("classpath", null));
	}

	@Test
	public void valuesAreCheckedByTheToolsRanges() {
		IToolOptions o = distribution().getToolOptions(ToolType.JAMAICA);
		// priMap takes comma-separated key=value pairs; in "1=5,3" the second element lacks '='
		// and the message names it.
		assertEquals("[]", o.validate("priMap", PossiblyEscapedString.plain("1=5,2=6")).toString());
		assertEquals("[Missing '=' in '3']", o.validate("priMap", PossiblyEscapedString.plain("1=5,3")).toString());
		assertEquals("['12x' is not a number]", o.validate("heapSize", PossiblyEscapedString.plain("12x")).toString());
		assertEquals("[Illegal value 'fast', expected one of none, size, speed, all]",
				o.validate("optimize", PossiblyEscapedString.plain("fast")).toString());
		// Each message quotes the value at fault: a size that is not a number, a value outside the
		// listed choices, or a list element given twice.
		assertEquals("[Duplicate element 'xml']", o.validate("setLibraries", PossiblyEscapedString.plain("xml net xml")).toString());
		assertEquals("[Platform 'mips' is not supported by this JamaicaVM distribution!]",
				o.validate("target", PossiblyEscapedString.plain("mips")).toString());
		assertEquals("[Unknown option]", o.validate("nope", PossiblyEscapedString.plain("")).toString());
	}

	@Test
	public void separatorsAreQuotedBefore83() {
		IToolOptions o = distribution().getToolOptions(ToolType.JAMAICA);
		List<String> colon = Arrays.asList(":");
		// A colon inside an element is wrapped in double quotes when joining with the colon
		// separator, so a and b:c give a:b":"c.
		PossiblyEscapedString joined = o.join(Arrays.asList(PossiblyEscapedString.plain("a"), PossiblyEscapedString.plain("b:c")), colon);
		assertEquals("a:b\":\"c", joined.getString());
		// split cuts only at the unquoted colon and keeps the quotes in the element, giving a and
		// b":"c.
		assertEquals("[a, b\":\"c]", o.split(joined, colon).stream().map(PossiblyEscapedString::getString).toList().toString());
		// The quoted colon at index 2 of a":"b is not reported as escaped for the range 2 to 3.
		assertFalse(o.isEscaped(PossiblyEscapedString.plain("a\":\"b"), 2, 3));
	}
}

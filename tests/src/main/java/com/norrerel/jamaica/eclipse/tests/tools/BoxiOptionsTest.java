/*
 * Checks what BoxiOptions reads for the builder of the distribution at stubs/tools/dist-5 under
 * the jamaica.root system property: the option list and groups, option types, editor kinds and
 * their arguments, defaults, descriptions and value checks. Every test gets the builder's options
 * through builderOptions, which first checks the distribution's tools.
 */
package com.norrerel.jamaica.eclipse.tests.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

import com.norrerel.jamaica.eclipse.core.IToolOptions;
import com.norrerel.jamaica.eclipse.core.IToolOptions.EditorType;
import com.norrerel.jamaica.eclipse.core.PossiblyEscapedString;
import com.norrerel.jamaica.eclipse.core.ToolType;
import com.norrerel.jamaica.eclipse.launcher.BoxiOptions;
import com.norrerel.jamaica.eclipse.launcher.JamaicaVMDistribution;

/** Tool options of a 5.1 distribution (stubs/tools/dist-5), read from its etc/jamaicaoptions.xml by BoxiOptions. */
public class BoxiOptionsTest {

	/**
	 * The distribution must offer exactly these three tools in this order, with the thread
	 * monitor's path ending in classes/ThreadMonitor.jar.
	 */
	private static IToolOptions builderOptions() {
		JamaicaVMDistribution d = JamaicaVMDistribution.findOrSetup(System.getProperty("jamaica.root") + "/stubs/tools/dist-5");
		assertNotNull(d);
		assertEquals(Arrays.asList(ToolType.JAMAICA, ToolType.JAMAICAH, ToolType.THREADMONITOR), d.getAvailableTools());
		assertTrue(d.getToolOptions(ToolType.THREADMONITOR).getToolPath().endsWith("classes/ThreadMonitor.jar"));
		return d.getToolOptions(ToolType.JAMAICA);
	}

	@Test
	public void optionsOfTheBuilder() {
		IToolOptions o = builderOptions();
		assertTrue(o instanceof BoxiOptions);
		assertTrue(o.getToolPath().endsWith("bin/jamaica_bin"));
		assertEquals("[classpath, target, destination, heapSize, smart, closed, optimize, setLibraries]", o.getAvailableOptions().toString());
		assertEquals("[General, Memory, Optimization]", o.getAvailableGroups().toString());
		assertEquals("extended", o.getType("smart"));
		assertEquals("internal", o.getType("setLibraries"));
		assertEquals(EditorType.BOOLEAN, o.getOptionEditorType("smart"));
		assertEquals(EditorType.STRING_LIST, o.getOptionEditorType("classpath"));
		assertEquals("[file, directory]", o.getOptionEditorArgs("classpath").toString());
		assertEquals(EditorType.LIST_SELECTION, o.getOptionEditorType("target"));
		assertEquals("[none, size, speed, all]", o.getOptionEditorArgs("optimize").toString());
		assertEquals("[multi, net, sound, xml]", o.getOptionEditorArgs("setLibraries").toString());
		assertEquals("[file]", o.getOptionEditorArgs("destination").toString());
	}

	@Test
	public void defaultsAndTheirPlaceInTheDescription() {
		IToolOptions o = builderOptions();
		// A null target asks for the defaults that apply without a chosen target.
		assertEquals("32M", o.getDefaultValue("heapSize", null).getString());
		assertEquals("true", o.getDefaultValue("smart", null).getString());
		assertEquals("false", o.getDefaultValue("closed", null).getString());
		assertEquals("linux-x86_64", o.getDefaultValue("target", null).getString());
		// The description gets a last line "Default: " plus the default value, such as 32M for
		// heapSize; for optimize that line shows speed.
		assertEquals("The heap size the executable reserves.\nDefault: 32M", o.getDescription("heapSize", null));
		assertEquals("What the compiled code is optimized for.\nDefault: speed", o.getDescription("optimize", null));
	}

	@Test
	public void valuesAreCheckedByTheRanges() {
		IToolOptions o = builderOptions();
		// validate gives a list of messages, and an empty list means the value is accepted.
		assertEquals("[]", o.validate("optimize", PossiblyEscapedString.plain("size")).toString());
		// For a value outside the optimize choices only the number of messages is checked here.
		assertEquals(1, o.validate("optimize", PossiblyEscapedString.plain("fast")).size());
		assertEquals("[Platform 'mips' is not supported by this JamaicaVM distribution!]",
				o.validate("target", PossiblyEscapedString.plain("mips")).toString());
		assertEquals("[Unknown option]", o.validate("nope", PossiblyEscapedString.plain("")).toString());
	}
}

/*
 * Checks three parts of the option library: how the composed VALID_PATH range iterates, how ${...}
 * properties in a value are substituted, and how BoxiParser reads an options descriptor written to
 * a temporary XML file. The parser test asserts the map's key order, each option's range, type and
 * group, and whether a range accepts a value.
 */
package com.norrerel.jamaica.eclipse.tests.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import com.norrerel.jamaica.Option;
import com.norrerel.jamaica.range.Range;
import com.norrerel.jamaica.range.StringRangeFile;
import com.norrerel.jamaica.range.StringRangeSomeFromList;
import com.norrerel.jamaica.tools.xml.BoxiParser;

/** The tool-side option library: composed ranges and a distribution's options descriptor. */
public class OptionLibraryTest {

	@Test
	public void composedRangeIteratesItsPartsThenItself() {
		List<Range> parts = new ArrayList<>();
		// The iterator yields the component ranges first and VALID_PATH itself last. Eight
		// elements are expected in all, three of them StringRangeFile, with index 7 being the
		// composed range.
		for (Iterator<Range> it = Range.VALID_PATH.iterator(); it.hasNext();)
			parts.add(it.next());
		int files = 0;
		for (Range r : parts)
			files += r instanceof StringRangeFile ? 1 : 0;
		assertEquals(3, files);
		assertEquals(8, parts.size());
		assertSame(Range.VALID_PATH, parts.get(7));
	}

	@Test
	public void everyPropertyOfAValueIsReplaced() {
		// Both placeholders must be replaced, which shows that substitution does not stop after
		// the first match.
		assertEquals(System.getProperty("java.home") + "/" + System.getProperty("user.name") + ".jar",
				Range.replaceProperties("${java.home}/${user.name}.jar"));
	}

	@Test
	public void optionsDescriptorGivesOptionsInFileOrder() throws Exception {
		File xml = File.createTempFile("jamaicaoptions", ".xml");
		Files.writeString(xml.toPath(), "<options>"
				+ "<option><optionname>smart</optionname><group>Code</group><type>extended</type>"
				+ "<description>Smart linking</description><range>BOOLEAN_VALUE</range></option>"
				+ "<option><optionname>gc</optionname><group>Memory</group><description>GC</description>"
				+ "<range some=\"true\"><value>static</value><value>dynamic</value></range></option>"
				+ "</options>");
		Map<String, Option> options = new BoxiParser(xml).getOptions();
		// The key set follows document order, smart then gc, so the returned map keeps insertion
		// order.
		assertEquals("[smart, gc]", options.keySet().toString());
		assertSame(Range.BOOLEAN_VALUE, options.get("smart").getRange());
		assertEquals("extended", options.get("smart").getType());
		// The gc option has no type element, and the parser gives it "normal".
		assertEquals("normal", options.get("gc").getType());
		assertEquals("Memory", options.get("gc").getGroup());
		// A range with some="true" parses to a StringRangeSomeFromList whose acceptable values
		// keep their order in the file.
		assertEquals("[static, dynamic]", ((StringRangeSomeFromList) options.get("gc").getRange()).getAcceptableValues().toString());
		// acceptsError returns null for an accepted value; here that is a space-separated
		// selection in which one value is quoted.
		assertNull(options.get("gc").getRange().acceptsError("static \"dynamic\""));
		// The temporary file is deleted only when every assertion before this line has passed.
		xml.delete();
	}
}

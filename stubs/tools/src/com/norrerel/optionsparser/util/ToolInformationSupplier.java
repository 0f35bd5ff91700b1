// Stand-in for the distribution's tools jar: what a tool knows about its options, read from the
// tool's option description (a resource such as builder.xml, see stubs/tools/options/), and the
// checks of option values against each option's syntax.
package com.norrerel.optionsparser.util;

import com.norrerel.optionsparser.OptionLevel;
import com.norrerel.optionsparser.ast.CollectionNode;
import com.norrerel.optionsparser.ast.EnvBackedNode;
import com.norrerel.optionsparser.ast.FiniteLeaf;
import com.norrerel.optionsparser.ast.MapNode;
import com.norrerel.optionsparser.ast.ProductNode;
import com.norrerel.optionsparser.ast.SimpleLeaf;
import com.norrerel.optionsparser.ast.SumNode;
import com.norrerel.optionsparser.ast.SyntaxTree;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ToolInformationSupplier {

	private static class Opt {
		String section, description, parameter;
		OptionLevel level;
		SyntaxTree tree;
	}

	private final Map<String, Opt> options = new LinkedHashMap<>();
	private final Map<String, String> aliases = new LinkedHashMap<>();
	private final Set<String> sections = new LinkedHashSet<>();

	public ToolInformationSupplier(ClassLoader loader, String resource) throws Exception {
		Element tool;
		try (InputStream in = loader.getResourceAsStream(resource)) {
			if (in == null)
				throw new IllegalArgumentException("No option description " + resource);
			tool = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
		}
		for (Element section : children(tool)) {
			sections.add(section.getAttribute("title"));
			for (Element o : children(section)) {
				Opt opt = new Opt();
				String name = o.getAttribute("name");
				opt.section = section.getAttribute("title");
				opt.level = OptionLevel.valueOf(o.getAttribute("level").toUpperCase());
				opt.parameter = o.getAttribute("parameter");
				List<Element> parts = children(o);
				opt.description = parts.get(0).getTextContent().trim().replaceAll("\\s+", " ");
				opt.tree = parse(parts.get(1));
				options.put(name, opt);
				aliases.put(name, name);
				for (String alias : words(o.getAttribute("aliases")))
					aliases.put(alias, name);
			}
		}
	}

	private static List<Element> children(Element e) {
		List<Element> result = new ArrayList<>();
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element)
				result.add((Element) n);
		return result;
	}

	private static Set<String> words(String s) {
		return new LinkedHashSet<>(s.isBlank() ? List.of() : Arrays.asList(s.trim().split("\\s+")));
	}

	/** Each character of the attribute is one separator. */
	private static Set<String> chars(String s) {
		Set<String> result = new LinkedHashSet<>();
		for (char c : s.toCharArray())
			result.add(String.valueOf(c));
		return result;
	}

	private static SyntaxTree parse(Element e) {
		List<Element> c = children(e);
		switch (e.getTagName()) {
		case "list": return new CollectionNode(parse(c.get(0)), chars(e.getAttribute("separators")), "true".equals(e.getAttribute("unique")));
		case "env": return new EnvBackedNode(parse(c.get(0)), e.getAttribute("separator"));
		case "values": return new FiniteLeaf(words(e.getTextContent()));
		case "leaf": return new SimpleLeaf(words(e.getAttribute("roles")));
		case "map": return new MapNode(parse(c.get(0)), parse(c.get(1)), e.getAttribute("separator"), e.getAttribute("tuples"));
		case "pair": return new ProductNode(parse(c.get(0)), parse(c.get(1)), e.getAttribute("separator"));
		case "sum":
			List<SyntaxTree> alternatives = new ArrayList<>();
			for (Element a : c)
				alternatives.add(parse(a));
			return new SumNode(alternatives);
		default: throw new IllegalArgumentException("Unknown syntax element " + e.getTagName());
		}
	}

	private Opt option(String name) {
		Opt opt = options.get(aliases.get(name));
		if (opt == null)
			throw new IllegalArgumentException("Unknown option '" + name + "'");
		return opt;
	}

	public Set<String> getDocumentationSections() {
		return sections;
	}

	public String getDocumentationSectionFor(String name) {
		return option(name).section;
	}

	public OptionLevel getOptionLevelFor(String name) {
		return option(name).level;
	}

	public String getDescriptionFor(String name) {
		return option(name).description;
	}

	public String getParameterDescriptionFor(String name) {
		return option(name).parameter;
	}

	public SyntaxTree getSyntaxTreeFor(String name) {
		return option(name).tree;
	}

	public List<String> getOptionNames() {
		return new ArrayList<>(options.keySet());
	}

	public List<String> getOptionNamesWithAliases() {
		return new ArrayList<>(aliases.keySet());
	}

	/** The separators of the option's list or map of values, null for a single value. */
	public List<String> getSeparatorsFor(String name) {
		SyntaxTree t = option(name).tree;
		if (t instanceof EnvBackedNode)
			t = ((EnvBackedNode) t).getChild();
		if (t instanceof CollectionNode)
			return new ArrayList<>(((CollectionNode) t).getSeparators());
		if (t instanceof MapNode)
			return List.of(((MapNode) t).getTupleSeparator());
		return null;
	}

	public Set<String> getAllowedValuesFor(String name) {
		Set<String> values = new LinkedHashSet<>();
		collect(option(name).tree, values, null);
		return values.isEmpty() ? null : values;
	}

	public Set<String> getArgumentRolesFor(String name) {
		Set<String> roles = new LinkedHashSet<>();
		collect(option(name).tree, null, roles);
		return roles;
	}

	public boolean supportsMultipleArguments(String name) {
		return getSeparatorsFor(name) != null;
	}

	private static void collect(SyntaxTree t, Set<String> values, Set<String> roles) {
		if (t instanceof FiniteLeaf && values != null)
			values.addAll(((FiniteLeaf) t).getValues());
		else if (t instanceof SimpleLeaf && roles != null)
			roles.addAll(((SimpleLeaf) t).getRoles());
		else if (t instanceof CollectionNode)
			collect(((CollectionNode) t).getChild(), values, roles);
		else if (t instanceof EnvBackedNode)
			collect(((EnvBackedNode) t).getChild(), values, roles);
		else if (t instanceof MapNode) {
			collect(((MapNode) t).getKeyChild(), values, roles);
			collect(((MapNode) t).getValueChild(), values, roles);
		} else if (t instanceof ProductNode) {
			collect(((ProductNode) t).getLeftChild(), values, roles);
			collect(((ProductNode) t).getRightChild(), values, roles);
		} else if (t instanceof SumNode)
			for (SyntaxTree child : ((SumNode) t).getChildren())
				collect(child, values, roles);
	}

	/** The problems of the value for the option; empty when the tool accepts it. */
	public List<String> validate(String name, PossiblyEscapedString value) {
		return check(option(name).tree, value);
	}

	/** The problems of the value for the syntax. */
	public static List<String> check(SyntaxTree syntax, PossiblyEscapedString value) {
		List<String> errors = new ArrayList<>();
		check(syntax, value.getString(), value.isEscaped(), errors);
		return errors;
	}

	/** The value's elements, unescaped; an invalid value is refused. */
	public List<String> tokenizeAndValidate(String name, PossiblyEscapedString value) {
		List<String> errors = validate(name, value);
		if (!errors.isEmpty())
			throw new IllegalArgumentException("-" + name + ": " + String.join("; ", errors));
		List<String> separators = getSeparatorsFor(name);
		List<String> tokens = new ArrayList<>();
		for (String token : split(value.getString(), separators == null ? List.of() : separators, value.isEscaped(), 0))
			tokens.add(decode(token, value.isEscaped()));
		return tokens;
	}

	/** An escaped value loses the backslash before each escaped character. */
	public String decodeEscaping(PossiblyEscapedString value) {
		return decode(value.getString(), value.isEscaped());
	}

	/** The option values of a configuration file ("name = value" lines, '#' comments), escaped as written. */
	public Map<String, PossiblyEscapedString> loadPossiblyEscapedConfigValues(String file) throws IOException {
		Map<String, PossiblyEscapedString> values = new LinkedHashMap<>();
		try (BufferedReader in = new BufferedReader(new FileReader(file))) {
			int lineNumber = 0;
			for (String line; (line = in.readLine()) != null;) {
				lineNumber++;
				line = line.trim();
				if (line.isEmpty() || line.startsWith("#"))
					continue;
				int eq = line.indexOf('=');
				String key = eq < 0 ? line : line.substring(0, eq).trim();
				if (eq < 0 || !aliases.containsKey(key))
					throw new IllegalArgumentException(file + ":" + lineNumber + ": " + (eq < 0 ? "missing '='" : "unknown option '" + key + "'"));
				PossiblyEscapedString value = new PossiblyEscapedString(line.substring(eq + 1).trim(), true);
				List<String> errors = validate(key, value);
				if (!errors.isEmpty())
					throw new IllegalArgumentException(file + ":" + lineNumber + ": " + String.join("; ", errors));
				values.put(aliases.get(key), value);
			}
		}
		return values;
	}

	public Map<String, String> loadConfigValues(String file) throws IOException {
		Map<String, String> values = new LinkedHashMap<>();
		for (Map.Entry<String, PossiblyEscapedString> e : loadPossiblyEscapedConfigValues(file).entrySet())
			values.put(e.getKey(), decodeEscaping(e.getValue()));
		return values;
	}

	private static void check(SyntaxTree t, String v, boolean esc, List<String> errors) {
		if (t instanceof EnvBackedNode)
			check(((EnvBackedNode) t).getChild(), v, esc, errors);
		else if (t instanceof CollectionNode) {
			CollectionNode c = (CollectionNode) t;
			Set<String> seen = new HashSet<>();
			for (String item : split(v, c.getSeparators(), esc, 0)) {
				if (c.hasUniqueElements() && !seen.add(decode(item, esc)))
					errors.add("Duplicate element '" + decode(item, esc) + "'");
				check(c.getChild(), item, esc, errors);
			}
		} else if (t instanceof MapNode) {
			MapNode m = (MapNode) t;
			for (String tuple : split(v, List.of(m.getTupleSeparator()), esc, 0))
				checkPair(m.getKeyChild(), m.getValueChild(), m.getKeyValueSeparator(), tuple, esc, errors);
		} else if (t instanceof ProductNode) {
			ProductNode p = (ProductNode) t;
			checkPair(p.getLeftChild(), p.getRightChild(), p.getSeparator(), v, esc, errors);
		} else if (t instanceof SumNode) {
			List<String> first = null;
			for (SyntaxTree child : ((SumNode) t).getChildren()) {
				List<String> e = new ArrayList<>();
				check(child, v, esc, e);
				if (e.isEmpty())
					return;
				if (first == null)
					first = e;
			}
			errors.addAll(first);
		} else if (t instanceof FiniteLeaf) {
			Set<String> allowed = ((FiniteLeaf) t).getValues();
			if (!allowed.contains(decode(v, esc)))
				errors.add("Illegal value '" + decode(v, esc) + "', expected one of " + String.join(", ", allowed));
		} else if (t instanceof SimpleLeaf) {
			String d = decode(v, esc);
			if (d.isEmpty())
				errors.add("Missing value");
			else if (((SimpleLeaf) t).getRoles().contains("integer") && !d.matches("\\d+[KMG]?"))
				errors.add("'" + d + "' is not a number");
		}
	}

	private static void checkPair(SyntaxTree left, SyntaxTree right, String separator, String v, boolean esc, List<String> errors) {
		List<String> parts = split(v, List.of(separator), esc, 2);
		if (parts.size() < 2) {
			errors.add("Missing '" + separator + "' in '" + decode(v, esc) + "'");
			return;
		}
		check(left, parts.get(0), esc, errors);
		check(right, parts.get(1), esc, errors);
	}

	/** Splits at the separators; in an escaped value a backslash keeps the next character in its part. */
	static List<String> split(String s, Collection<String> separators, boolean esc, int limit) {
		List<String> parts = new ArrayList<>();
		int start = 0;
		scan: for (int i = 0; i < s.length() && (limit == 0 || parts.size() < limit - 1); i++) {
			if (esc && s.charAt(i) == '\\') {
				i++;
				continue;
			}
			for (String sep : separators)
				if (sep != null && !sep.isEmpty() && s.startsWith(sep, i)) {
					parts.add(s.substring(start, i));
					start = i + sep.length();
					i = start - 1;
					continue scan;
				}
		}
		parts.add(s.substring(start));
		return parts;
	}

	static String decode(String s, boolean esc) {
		return esc ? s.replaceAll("\\\\(.)", "$1") : s;
	}
}

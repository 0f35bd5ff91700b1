// Stand-in for the distribution's tools jar (6.x-8.4 form): the values an option accepts, checked
// against the option's syntax from the tool's option description.
package com.norrerel.jamaica.options.range;

import com.norrerel.optionsparser.ast.CollectionNode;
import com.norrerel.optionsparser.ast.EnvBackedNode;
import com.norrerel.optionsparser.ast.FiniteLeaf;
import com.norrerel.optionsparser.ast.MapNode;
import com.norrerel.optionsparser.ast.SimpleLeaf;
import com.norrerel.optionsparser.ast.SumNode;
import com.norrerel.optionsparser.ast.SyntaxTree;
import com.norrerel.optionsparser.util.PossiblyEscapedString;
import com.norrerel.optionsparser.util.ToolInformationSupplier;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class Range {
	private final SyntaxTree syntax;

	Range(SyntaxTree syntax) {
		this.syntax = syntax;
	}

	/** The reason the value is refused, or null. */
	public String acceptsError(String value) {
		List<String> errors = ToolInformationSupplier.check(syntax, new PossiblyEscapedString(value, false));
		return errors.isEmpty() ? null : String.join("; ", errors);
	}

	/** The ranges of this range's elements. */
	public Iterator<Range> iterator() {
		return List.of(this).iterator();
	}

	public static Range of(SyntaxTree t) {
		if (t instanceof EnvBackedNode)
			return of(((EnvBackedNode) t).getChild());
		if (t instanceof CollectionNode) {
			CollectionNode c = (CollectionNode) t;
			if (c.getChild() instanceof FiniteLeaf)
				return new StringRangeSomeFromList(t, ((FiniteLeaf) c.getChild()).getValues());
			return new ListRange(t, String.join("", c.getSeparators()), elements(c.getChild()));
		}
		if (t instanceof MapNode)
			return new ListRange(t, ((MapNode) t).getTupleSeparator(), elements(((MapNode) t).getValueChild()));
		if (t instanceof FiniteLeaf) {
			Set<String> values = ((FiniteLeaf) t).getValues();
			return values.equals(Set.of("true", "false")) ? new BooleanRange(t) : new StringRangeFromList(t, values);
		}
		if (t instanceof SimpleLeaf && ((SimpleLeaf) t).getRoles().contains("file"))
			return new StringRangeFile(t);
		if (t instanceof SimpleLeaf && ((SimpleLeaf) t).getRoles().contains("directory"))
			return new StringRangeDirectory(t);
		return new Range(t);
	}

	private static List<Range> elements(SyntaxTree t) {
		List<Range> result = new ArrayList<>();
		if (t instanceof SumNode)
			for (SyntaxTree alternative : ((SumNode) t).getChildren())
				result.add(of(alternative));
		else
			result.add(of(t));
		return result;
	}
}

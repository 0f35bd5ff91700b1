package com.norrerel.jamaica.eclipse.launcher;

import com.norrerel.jamaica.eclipse.core.IToolOptions;
import com.norrerel.jamaica.eclipse.core.PossiblyEscapedString;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class AbstractQuoteEscapedOptions implements IToolOptions {

	/**
	 * Splits the passed (possibly escaped) string into a list of substrings, at
	 * the positions of the passed unescaped separators.
	 * <p>
	 * If the passed string does not contain the specified separators at
	 * unescaped positions, the returned list will contain one element, which
	 * will be the attribute <i>item</i>. An empty attribute <i>separators</i>
	 * will also cause the returned list to contain one element.
	 * <p>
	 * If the attribute <i>item</i> is <i>null</i>, <code>null</code> will be
	 * returned.
	 * 
	 * @param item
	 *            the item to split into sub-strings
	 * @param separators
	 *            the separators to apply
	 * @return a list of splitted elements
	 */
	@Override
	public List<PossiblyEscapedString> split(PossiblyEscapedString item, List<String> separators) {
		List<PossiblyEscapedString> retval = null;

		if (item != null) {
			retval = new ArrayList<PossiblyEscapedString>();

			if (separators == null || separators.isEmpty()) {
				retval.add(item);
			} else {
				String regex = "";

				for (int i = 0; i < separators.size(); i++) {
					// Each separator is quoted so it matches literally; "," and ";" become
					// \Q,\E|\Q;\E.
					regex += Pattern.quote(separators.get(i));

					if (i < separators.size() - 1) {
						regex += "|";
					}
				}

				Matcher m = Pattern.compile(regex).matcher(item.getString());
				int lastEndPos = 0;

				while (m.find()) {
					// Matches inside a quoted section are skipped without moving lastEndPos, so
					// the next piece spans across them.
					if (!isEscaped(item, m.start(), m.end())) {
						retval.add(PossiblyEscapedString.escaped(item.getString().substring(lastEndPos, m.start())));
						lastEndPos = m.end();
					}
				}

				// The tail is always added: "a,b," split at "," yields "a", "b" and "". All pieces
				// are marked escaped.
				retval.add(PossiblyEscapedString.escaped(item.getString().substring(lastEndPos, item.getString().length())));
			}
		}

		return retval;
	}
}

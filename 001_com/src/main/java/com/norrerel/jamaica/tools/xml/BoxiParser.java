package com.norrerel.jamaica.tools.xml;

import com.norrerel.jamaica.Option;
import com.norrerel.jamaica.range.Range;
import com.norrerel.jamaica.range.StringRangeFromList;
import com.norrerel.jamaica.range.StringRangeSomeFromList;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads a tool's options descriptor (etc/jamaicaoptions.xml of a distribution):
 * <pre>
 * &lt;options&gt;
 *   &lt;option&gt;
 *     &lt;optionname&gt;heapSize&lt;/optionname&gt; &lt;group&gt;Memory&lt;/group&gt; &lt;type&gt;normal&lt;/type&gt;
 *     &lt;description&gt;...&lt;/description&gt;
 *     &lt;range&gt;ANY_STRING&lt;/range&gt;
 *   &lt;/option&gt;
 * &lt;/options&gt;
 * </pre>
 * A range names one of the constants of {@link Range}, or lists its values as
 * <code>&lt;value&gt;</code> elements (attribute <code>some="true"</code> for a selection of
 * several of them). An option without a range takes any string.
 */
public class BoxiParser {

    private final File file;

    public BoxiParser(File file) {
        this.file = file;
    }

    /**
     * The options in the order of the file, by name.
     */
    public Map<String, Option> getOptions() throws Exception {
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file)
                .getDocumentElement();
        Map<String, Option> options = new LinkedHashMap<String, Option>();
        NodeList list = root.getElementsByTagName("option");
        for (int i = 0; i < list.getLength(); i++) {
            Element e = (Element) list.item(i);
            String name = text(e, "optionname");
            String type = text(e, "type");
            options.put(name, new Option(name, text(e, "group"), type == null ? Option.TYPE_NORMAL : type,
                    text(e, "description"), range(e)));
        }
        return options;
    }

    private static Range range(Element option) throws Exception {
        NodeList ranges = option.getElementsByTagName("range");
        if (ranges.getLength() == 0) {
            return Range.ANY_STRING;
        }
        Element range = (Element) ranges.item(0);
        NodeList values = range.getElementsByTagName("value");
        if (values.getLength() == 0) {
            return (Range) Range.class.getField(range.getTextContent().trim()).get(null);
        }
        Set<String> set = new LinkedHashSet<String>();
        for (int i = 0; i < values.getLength(); i++) {
            set.add(values.item(i).getTextContent().trim());
        }
        return "true".equals(range.getAttribute("some")) ? new StringRangeSomeFromList(set)
                : new StringRangeFromList(set);
    }

    private static String text(Element parent, String tag) {
        NodeList l = parent.getElementsByTagName(tag);
        return l.getLength() == 0 ? null : l.item(0).getTextContent().trim();
    }
}

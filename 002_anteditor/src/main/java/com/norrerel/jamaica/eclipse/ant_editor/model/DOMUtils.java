package com.norrerel.jamaica.eclipse.ant_editor.model;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Reads, searches, edits and writes the DOM tree of a build file. The whitespace between the
 * nodes is kept, so a file is written back in the layout it was read in.
 */
class DOMUtils {

	private static final String NEW_LINE = "\n"; //$NON-NLS-1$

	private static final String INDENT = "  "; //$NON-NLS-1$

	private DOMUtils() {
	}

	/**
	 * Parses a build file, keeping its comments (the version comment among them).
	 */
	static Document getDocument(String input) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setIgnoringComments(false);
		return factory.newDocumentBuilder().parse(new InputSource(new StringReader(input)));
	}

	/**
	 * Returns the nodes of the given type below the node, in document order.
	 */
	static List<Node> findNodes(Node node, short type) {
		List<Node> result = new ArrayList<Node>();
		for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child.getNodeType() == type) {
				result.add(child);
			}
			result.addAll(findNodes(child, type));
		}
		return result;
	}

	static String serializeDocument(Document document) throws Exception {
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		// the declaration is written here, on a line of its own as in the file that was read
		transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes"); //$NON-NLS-1$
		StringWriter writer = new StringWriter();
		writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + NEW_LINE); //$NON-NLS-1$
		transformer.transform(new DOMSource(document), new StreamResult(writer));
		return writer.toString();
	}

	/**
	 * Appends the node as the last child of the parent, on a line of its own, indented one level
	 * deeper than the parent's depth in the document.
	 *
	 * @return true if the node was appended
	 */
	static boolean appendNode(Node parent, Node node) {
		String indent = NEW_LINE;
		for (Node n = parent.getParentNode(); n != null && n.getNodeType() == Node.ELEMENT_NODE; n = n.getParentNode()) {
			indent += INDENT;
		}
		Node last = parent.getLastChild();
		if (last != null && last.getNodeType() == Node.TEXT_NODE && last.getNodeValue().trim().isEmpty()) {
			// the closing tag keeps its line
			parent.insertBefore(parent.getOwnerDocument().createTextNode(indent + INDENT), last);
			parent.insertBefore(node, last);
		} else {
			parent.appendChild(parent.getOwnerDocument().createTextNode(indent + INDENT));
			parent.appendChild(node);
			parent.appendChild(parent.getOwnerDocument().createTextNode(indent));
		}
		return true;
	}

	/**
	 * Removes the node from its parent, together with the whitespace before it.
	 *
	 * @return true if the node was removed, false if it had no parent
	 */
	static boolean removeNode(Node node) {
		Node parent = node.getParentNode();
		if (parent == null) {
			return false;
		}
		Node before = node.getPreviousSibling();
		if (before != null && before.getNodeType() == Node.TEXT_NODE && before.getNodeValue().trim().isEmpty()) {
			parent.removeChild(before);
		}
		parent.removeChild(node);
		return true;
	}
}

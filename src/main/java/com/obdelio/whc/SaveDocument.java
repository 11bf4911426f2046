/*
 * Serializes a DOM tree as XHTML markup, either to a UTF-8 file with its doctype or, for a node's
 * children, to a string. Both paths open a namespace context on a fresh NamespaceHelper and hand
 * children to saveContents, which recurses through saveElement. Each element opens its own context
 * before resolving names and closes it after its end tag. Only element and text nodes are written,
 * so comments, processing instructions and other node types are left out.
 */
package com.obdelio.whc;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.HashSet;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

final class SaveDocument {

	private SaveDocument() {}

	public static void saveXHTML(Document doc, File file)
		throws IOException
	{
		// The output stream creates or truncates the file, and the finally block closes it even
		// when serialization throws.
		Writer w = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), "UTF-8"));
		try {
			saveXHTML(doc, w);
			w.flush();
		} finally {
			w.close();
		}
	}
 
	private static void saveXHTML(Document doc, Writer w)
		throws IOException
	{
		DocumentType doctype = doc.getDoctype();
		if (doctype != null)
			saveDocType(doctype, w);

		NamespaceHelper helper = new NamespaceHelper();
		helper.pushContext();

		// The root element is written by hand with the XHTML namespace;
		// only its contents are serialized from the DOM.
		w.write("<html xmlns=\"");
		w.write("http://www.w3.org/1999/xhtml");
		w.write("\">");
		// Only the children are passed, so the document element's own tag name and attributes
		// never reach the output.
		saveContents(doc.getDocumentElement(), helper, w);
		w.write("</html>");

		helper.popContext();
	}
	   
	private static void saveDocType(DocumentType doctype, Writer w)
		throws IOException
	{
		w.write("<!DOCTYPE ");
		w.write(doctype.getName());
		
		String systemId = doctype.getSystemId();
		if (systemId != null) {
			String publicId = doctype.getPublicId();
			if (publicId == null) {
				w.write(" SYSTEM ");
			} else {
				w.write(" PUBLIC \"");
				w.write(publicId);
				// With a public identifier, the system identifier follows on the next line; a
				// public identifier without a system identifier is not written at all.
				w.write("\"\n");
			}
			
			// Picks a quote the identifier does not contain: for a system id of a"b this writes
			// 'a"b'.
			int quoteChar = (systemId.indexOf('"') < 0) ? '"' : '\'';
			w.write(quoteChar);
			w.write(systemId);
			w.write(quoteChar);
		}
		
		String subset = doctype.getInternalSubset();
		if (subset != null) {
			// A subset that is only whitespace counts as absent, so no empty brackets are written.
			subset = subset.trim();
			if (subset.length() == 0) {
				subset = null;
			}
		}
		if (subset != null) {
			w.write(" [\n");
			w.write(subset);
			w.write("\n]");
		}
		w.write(">\n");
	}

	private static void saveContents(Node node, NamespaceHelper helper, Writer w)
		throws IOException
	{
		Node child = node.getFirstChild();
		while (child != null) {
			switch (child.getNodeType()) {
			case Node.ELEMENT_NODE:
				saveElement((Element) child, helper, w);
				break;

			case Node.TEXT_NODE:
				NamespaceHelper.saveText(((Text) child).getData(), w);
				break;
			}
			child = child.getNextSibling();
		}
	}
	
	// Elements written as empty tags ("<br />") rather than with an end tag.
	private static final HashSet<String> emptyTags;
	
	static {
		// Matched against the qualified name as written, so a prefixed name such as x:br is not in
		// the set and gets an end tag.
		String[] tags = new String[] {
			"area",
			"base",
			"basefont",
			"br",
			"col",
			"command",
			"embed",
			"frame",
			"hr",
			"img",
			"input",
			"isindex",
			"keygen",
			"link",
			"meta",
			"param",
			"source",
		};

		emptyTags = new HashSet<String>();
		for (String tag : tags)
			emptyTags.add(tag);
	};
	
	private static void saveElement(Element elem, NamespaceHelper helper, Writer w)
		throws IOException
	{
		helper.pushContext();
		w.write('<');
		String qName = helper.getQName(elem.getNamespaceURI(), elem.getLocalName(), 
			elem.getPrefix(), false);
		w.write(qName);
		
		NamedNodeMap attributes = elem.getAttributes();
		int nAttrs = attributes.getLength();
		for (int a = 0; a < nAttrs; ++a) {
			Attr attr = (Attr) attributes.item(a);
			w.write(' ');
			w.write(helper.getQName(attr.getNamespaceURI(), attr.getLocalName(),
				attr.getPrefix(), true));
			w.write("=\"");
			NamespaceHelper.saveText(attr.getValue(), w);
			w.write('"');
		}

		// Called after the element name and every attribute name have been resolved and before the
		// start tag is closed, so anything it writes lands inside the start tag.
		helper.declarePrefixes(w);

		if (emptyTags.contains(qName)) {
			w.write(" />");
		} else {
			w.write('>');

			saveContents(elem, helper, w);
			w.write("</");
			w.write(qName);
			w.write('>');
		}

		helper.popContext();
	}

	// Serializes the children of the given node as XHTML markup.
	public static String xhtmlToString(Node fragment)
	{
		NamespaceHelper helper = new NamespaceHelper();
		helper.pushContext();

		StringWriter sw = new StringWriter();
		try {
			// No doctype or html wrapper is added, and the given node itself is not written, only
			// its children.
			saveContents(fragment, helper, sw);
		} catch (IOException x) {
			// Not expected when writing to a StringWriter.
		}

		helper.popContext();
		return sw.toString();
	}
}

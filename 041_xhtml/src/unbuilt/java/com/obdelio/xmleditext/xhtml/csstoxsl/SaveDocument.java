/*
 * Serializes an XML document tree as UTF-8 XML text into a file by walking elements recursively
 * and writing attributes, text and processing instructions; other node types, such as comments,
 * are not written. One QNameHelper carries namespace prefix state for the whole walk. Each element
 * pushes a frame, turns its element and attribute names into qualified names, writes the
 * declarations gathered in that frame, writes its children, and pops the frame after its closing
 * tag.
 */
package com.obdelio.xmleditext.xhtml.csstoxsl;

import com.obdelio.xml.doc.Attribute;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.ProcessingInstruction;
import com.obdelio.xml.doc.Text;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.PrefixEntry;
import com.obdelio.xml.save.QNameHelper;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Arrays;
import java.util.List;

final class SaveDocument
{
    private SaveDocument()
    {}

    public static void save(Document document, File file)
        throws IOException
    {
	// The writer is closed in the finally block even when writing fails; flush only runs on
	// success.
	Writer writer = new BufferedWriter(
	    new OutputStreamWriter(new FileOutputStream(file), "UTF-8"));
	try {
	    save(document, writer);
	    writer.flush();
	} finally {
	    writer.close();
	}
    }

    private static void save(Document document, Writer writer)
        throws IOException
    {
	// The declared encoding matches the UTF-8 OutputStreamWriter opened in save(Document, File).
	writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");

	QNameHelper qnameHelper = new QNameHelper();

	qnameHelper.setPrefixPreferences(new PrefixEntry[] {
	    new PrefixEntry("", Namespace.XHTML),
	    new PrefixEntry("svg", Namespace.SVG),
	    new PrefixEntry("xlink", Namespace.XLINK),
	    new PrefixEntry("mml", Namespace.MATHML),
	});

	qnameHelper.setPredeclarePrefixPreferences(false);

	saveElement(document.getRootElement(), qnameHelper, writer);
    }

    private static void saveElement(Element element, QNameHelper qnameHelper, 
	Writer writer) 
	throws IOException
    {
	// This frame is popped only after the children and closing tag, so nested saveElement calls
	// run while it is still pushed.
	qnameHelper.pushFrame();

	// opening tag with attributes

	writer.write('<');

	String qname = qnameHelper.toQName(element.getName(), false);
	writer.write(qname);

	Attribute[] attributes = element.getAllAttributes();
	int n = attributes.length;

	if (n > 0) {
	    // Sorting by name makes attribute order independent of storage order; zero or one
	    // attribute needs no sort.
	    if (n > 1)
		Arrays.sort(attributes, Attribute.COMPARE_BY_NAME);

	    for (int i = 0; i < n; ++i) {
		Attribute attribute = attributes[i];
		String qa = qnameHelper.toQName(attribute.name, true);
		saveAttribute(qa, attribute.value, writer);
	    }
	}

	// (we may have added the necessary namespace declarations)
	String xmlBase = (String) element.getProperty(Name.XML_BASE);
	// The xml:base property is written only when no real xml:base attribute exists, so the name
	// never appears twice in one tag.
	if (xmlBase != null && 
	    !element.hasAttribute(Name.XML_BASE)) {
	    saveAttribute("xml:base", xmlBase, writer);
	}

	// This runs after every toQName call for this element, so any declarations those calls put in
	// the frame end up inside this start tag.
	saveFrame(qnameHelper, writer);

	// children (if any) and closing tag if necessary

	boolean hasChildren = false;

	// The scan stops at the first text, processing-instruction or element child and skips other
	// kinds, so an element that holds only comments is written as an empty-element tag.
	for (Node n2 = element.getFirstChild(); n2 != null; 
	     n2 = n2.getNextSibling()) {
	    switch (n2.getType()) {
	    case TEXT:
	    case PROCESSING_INSTRUCTION:
	    case ELEMENT:
		hasChildren = true;
		break;

	    default:
		continue;
	    }

	    break;
	}

	if (hasChildren) {
	    writer.write('>');

	    // Node types without a case here are dropped from the output.
	    for (Node n2 = element.getFirstChild(); n2 != null; 
		 n2 = n2.getNextSibling()) {
		switch (n2.getType()) {
		case TEXT:
		    saveText(((Text) n2).getText(), writer);
		    break;

		case PROCESSING_INSTRUCTION:
		    savePI((ProcessingInstruction) n2, writer);
		    break;

		case ELEMENT:
		    saveElement((Element) n2, qnameHelper, writer);
		    break;
		}
	    }

	    writer.write("</");
	    writer.write(qname);
	    writer.write('>');
	} else
	    writer.write("/>");

	qnameHelper.popFrame();
    }

    private static void saveAttribute(String name, String value, Writer writer)
	throws IOException
    {
	writer.write(' ');
	writer.write(name);
	writer.write("=\"");
	saveText(value, writer);
	writer.write('"');
    }

    private static void saveFrame(QNameHelper qnameHelper, Writer writer)
	throws IOException
    {
	List<String> frame = qnameHelper.listFrame();
	int n = frame.size();

	// The frame list alternates names and values: index i is a declaration name and i + 1 is its
	// value.
	for (int i = 0; i < n; i += 2) {
	    String name = frame.get(i);
	    String value = frame.get(i + 1);
	    saveAttribute(name, value, writer);
	}
    }

    private static void savePI(ProcessingInstruction pi, Writer writer)
	throws IOException
    {
	writer.write("<?");
	writer.write(pi.getTarget());
	writer.write(' ');
	writer.write(pi.getText());
	writer.write("?>");
    }

    /**
     * Escapes &, <, > and double quotes, so the same routine works for text content and for the
     * double-quoted values from saveAttribute; every other character passes through unchanged.
     */
    private static void saveText(String text, Writer writer)
	throws IOException
    {
	int n = text.length();
	for (int i = 0; i < n; ++i) {
	    char c = text.charAt(i);

	    switch (c) {
	    case '&': writer.write("&amp;"); break;
	    case '<': writer.write("&lt;"); break;
	    case '>': writer.write("&gt;"); break;
	    case '"': writer.write("&quot;"); break;
	    default:  writer.write(c);
	    }
	}
    }
}

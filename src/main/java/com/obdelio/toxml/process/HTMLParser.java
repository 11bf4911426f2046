/*
 * Builds a Document tree from HTML by acting as the SAX content handler of a TagSoup parser. parse
 * pushes the new document onto nodeStack; startElement appends each element to the stack top and
 * pushes it, and endElement pops it and may remove non-XHTML elements. Character data collects in
 * buffer and becomes a Text node at the next element boundary, where whitespace-only text may be
 * dropped and soft hyphens removed. nodeStack and buffer hold state for one parse at a time, and
 * the options are read during parsing, so they must be set before parse is called. The finished
 * document gets source URL and namespace prefix properties.
 */
package com.obdelio.toxml.process;

import com.obdelio.util.StringList;
import com.obdelio.util.URLUtil;
import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Text;
import com.obdelio.xml.doc.Tree;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.PrefixEntry;
import com.obdelio.xml.name.PrefixPreferences;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Stack;

import org.ccil.cowan.tagsoup.Parser;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.ext.DefaultHandler2;

public class HTMLParser
    extends DefaultHandler2
{
    public HTMLParser()
    {
    }

    public void setFilterHyphens(boolean filterHyphens)
    {
        this.filterHyphens = filterHyphens;
    }

    public boolean getFilterHyphens()
    {
        return filterHyphens;
    }

    public void setDiscardForeignAttributes(boolean discardForeignAttributes)
    {
        this.discardForeignAttributes = discardForeignAttributes;
    }

    public boolean getDiscardForeignAttributes()
    {
        return discardForeignAttributes;
    }

    public void setDiscardForeignElements(boolean discardForeignElements)
    {
        this.discardForeignElements = discardForeignElements;
    }

    public boolean getDiscardForeignElements()
    {
        return discardForeignElements;
    }

    public void setWhitespaceContainers(String[] whitespaceContainers)
    {
        this.whitespaceContainers = whitespaceContainers;
    }

    public String[] getWhitespaceContainers()
    {
        return whitespaceContainers;
    }

    public Document parse(InputSource inputSource)
        throws IOException, SAXException
    {
        // The parser reports its events to this object's startElement, endElement and characters
        // methods.
        XMLReader parser = createParser(inputSource);
        parser.setContentHandler(this);

        Document document = new Document();

        // The document sits at the bottom of the stack, so the root element is appended to it.
        nodeStack.push(document);

        try {
            parser.parse(inputSource);
        } finally {
            // Cleared even when parsing fails, so per-parse state does not leak into the next
            // call.
            nodeStack.clear();

            buffer = null;
        }

        URL sourceURL = null;
        // The source URL is recorded only when the system ID forms a valid URL; a malformed one is
        // silently skipped.
        String systemID = inputSource.getSystemId();
        if (systemID != null) {
            try {
                sourceURL = URLUtil.createURL(systemID);
            } catch (MalformedURLException e) {
                // Ignore.
            }
        }
        if (sourceURL != null) {
            document.putProperty(
                com.obdelio.xml.doc.Constants.SOURCE_URL_PROPERTY,
                sourceURL);
        }

        // Maps the default prefix to XHTML and "s" and "g" to the style and group namespaces.
        PrefixPreferences prefixPrefernces = new PrefixPreferences(
            new PrefixEntry[] {
                new PrefixEntry("", Namespace.XHTML),
                new PrefixEntry("s", Constants.STYLE_NAMESPACE),
                new PrefixEntry("g", Constants.GROUP_NAMESPACE)
            }, 
            true);
        document.putProperty(
            com.obdelio.xml.doc.Constants.NAMESPACE_PREFIX_MAP_PROPERTY, 
            prefixPrefernces);

        return document;
    }

    // May be overridden to configure the parser differently.
    protected XMLReader createParser(InputSource inputSource)
    {
        XMLReader parser = new Parser();

        try {
            // To make document's content more compact, do not report
            // attributes whose value was made up.
            parser.setFeature(
                "http://www.ccil.org/~cowan/tagsoup/features/default-attributes",
                false);
        } catch (SAXException e) {
            e.printStackTrace();
        }

        // An encoding detector is needed only when the input is bytes; a character stream is
        // already decoded.
        if (inputSource.getCharacterStream() == null) {
            // Byte input: install our own encoding auto-detector.
            try {
                parser.setProperty(
                    "http://www.ccil.org/~cowan/tagsoup/properties/auto-detector",
                    new AutoDetectorImpl(null, null));
            } catch (SAXException e) {
                e.printStackTrace();
            }
        }

        return parser;
    }

    // ---------------------------------------------------------
    // ContentHandler
    // ---------------------------------------------------------

    public void startElement(String namespaceURI,
                             String localName,
                             String qName,
                             Attributes attributes)
    {
        // Pending text is flushed first so it becomes a child of the current element ahead of this
        // new element, preserving document order.
        flushBuffer();

        Name name = getName(namespaceURI, localName);
        boolean xhtml = (name.namespace == Namespace.XHTML);

        Element element = new Element(name);

        // Attributes in other namespaces are dropped on XHTML elements when
        // discardForeignAttributes is set; xml: attributes are always kept.
        int len = attributes.getLength();
        for (int i = 0; i < len; ++i) {
            String attQName = attributes.getQName(i);
            String attNamespaceURI = attributes.getURI(i);

            // Skip namespace declarations.
            if (attQName.startsWith("xmlns")) {
                continue;
            }

            if (discardForeignAttributes
                && xhtml
                && attNamespaceURI.length() != 0
                && !attQName.startsWith("xml:")) {
                continue;
            }

            element.putAttribute(
                getName(attNamespaceURI, attributes.getLocalName(i)),
                attributes.getValue(i));
        }

        // The new element becomes the parent of everything reported until its matching endElement.
        nodeStack.peek().appendChild(element);
        nodeStack.push(element);
    }

    private static Name getName(String namespaceURI, String localName)
    {
        return Name.get(Namespace.get(namespaceURI), localName);
    }

    public void endElement(String namespaceURI, String localName, String qName)
    {
        // Flushed before the pop so trailing text lands inside the closing element.
        flushBuffer();

        Element element = (Element) nodeStack.peek();
        nodeStack.pop();

        // The removal happens after the children are attached, so the whole subtree is dropped,
        // XHTML descendants included.
        if (discardForeignElements) {
            if (element.getName().namespace != Namespace.XHTML) {
                element.getParent().removeChild(element);
            }
        }
    }

    private void flushBuffer()
    {
        if (buffer != null) {
            boolean filter = true;

            // With no container list every text run is kept. Otherwise a whitespace-only run is
            // kept only when an open element has a local name in the list.
            if (whitespaceContainers != null) {
                if (XMLText.isXMLSpace(buffer)) {
                    // Filter out whitespace.

                    filter = false;

                    // Stops at index 1 because index 0 holds the Document, which is not an
                    // Element.
                    for (int i = nodeStack.size() - 1; i >= 1; --i) {
                        Element element = (Element) nodeStack.get(i);
                        String name = element.getLocalName();

                        if (StringList.contains(whitespaceContainers, name)) {
                            // Found a surrounding element which may 
                            // contain whitespace.
                            filter = true;
                            break;
                        }
                    }
                }
            }

            if (filter) {
                // Append this as child of element which is at top of stack.
                Tree node = nodeStack.peek();

                if (filterHyphens) {
                    filterHyphens(buffer);
                }

                node.appendChild(new Text(buffer.toString()));
            }

            buffer = null;
        }
    }

    private static final void filterHyphens(StringBuilder buffer)
    {
        // Remove soft hyphens (0xad) found between two letters or digits.

        char prevC = 0;

        for (int i = buffer.length() - 1; i >= 0; --i) {
            char c = buffer.charAt(i);
            if (c == 0xad) {
                if (Character.isLetterOrDigit(prevC)
                    && (i - 1) >= 0
                    && Character.isLetterOrDigit(buffer.charAt(i - 1))) {
                    buffer.deleteCharAt(i);
                }
            }

            prevC = c;
        }
    }

    public void characters(char[] ch, int start, int length)
    {
        // Characters from consecutive callbacks are joined into one buffer, so a text run split
        // across calls still becomes a single Text node.
        if (buffer == null) {
            buffer = new StringBuilder();
        }
        buffer.append(ch, start, length);
    }

    public void ignorableWhitespace(char[] ch, int start, int length)
    {
        // Ignorable whitespace goes into the same buffer as other text, so flushBuffer applies the
        // same filtering to it.
        if (buffer == null) {
            buffer = new StringBuilder();
        }
        buffer.append(ch, start, length);
    }

    // ---------------------------------------------------------
    // Data
    // ---------------------------------------------------------

    protected boolean discardForeignElements = true;

    /**
     * Both discard options default to true; filterHyphens defaults to false and
     * whitespaceContainers to null.
     */
    protected boolean discardForeignAttributes = true;

    protected boolean filterHyphens;

    protected String[] whitespaceContainers;

    /**
     * Holds the open ancestors of the current position, with the Document at index 0.
     */
    private Stack<Tree> nodeStack = new Stack<Tree>();

    /**
     * Null when no text is pending.
     */
    private StringBuilder buffer;
}

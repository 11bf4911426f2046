/*
 * Builds a document tree from HTML through the SAX callbacks of a TagSoup parser. parse pushes a
 * fresh Document onto nodeStack. startElement appends each new Element to the top of the stack and
 * pushes it, and endElement pops it and may detach it again if it lies outside the XHTML
 * namespace. Character data collects in buffer and becomes a Text node in flushBuffer just before
 * the next start or end tag, which is where whitespace-only text may be dropped and soft hyphens
 * removed. The three flags and whitespaceContainers must be set before parse to take effect.
 */
package com.obdelio.xmleditext.paste_from_word.engine;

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

class HTMLParser extends DefaultHandler2  {
    /**
     * When true, soft hyphens that stand between two letters or digits are removed from text
     * before it becomes a Text node.
     */
    protected boolean filterHyphens;
    /**
     * When true, namespaced attributes on XHTML elements are dropped, except those whose qualified
     * name starts with xml:.
     */
    protected boolean discardForeignAttributes;
    /**
     * When true, each element outside the XHTML namespace is detached from its parent, together
     * with its whole subtree, as soon as it ends.
     */
    protected boolean discardForeignElements = true;
    
    /**
     * If a chunk of text consists only of whitespace, containers in this 
     * array delimit where this text is kept or not.
     */
    protected String[] whitespaceContainers;
    
    /**
     * Open nodes from the Document down to the current element. Index 0 is the Document pushed by
     * parse, so flushBuffer casts only entries 1 and up to Element.
     */
    private Stack<Tree> nodeStack;
    /**
     * Character data received since the last tag, or null when none is pending. The first
     * characters call after a flush creates a new builder.
     */
    private StringBuilder buffer;
    
    public HTMLParser() {
        discardForeignAttributes = true;
        nodeStack = new Stack<Tree>();
    }
    
    //--------------------------------------------------------------------------
    
    public void setFilterHyphens(boolean filterHyphens) {
        this.filterHyphens = filterHyphens;
    }
    
    public boolean getFilterHyphens() {
        return filterHyphens;
    }
    
    public void setDiscardForeignAttributes(boolean discardForeignAttributes) {
        this.discardForeignAttributes = discardForeignAttributes;
    }
    
    public boolean getDiscardForeignAttributes() {
        return discardForeignAttributes;
    }
    
    public void setDiscardForeignElements(boolean discardForeignElements) {
        this.discardForeignElements = discardForeignElements;
    }
    
    public boolean getDiscardForeignElements() {
        return discardForeignElements;
    }
    
    public void setWhitespaceContainers(String[] whitespaceContainers) {
        this.whitespaceContainers = whitespaceContainers;
    }
    
    public String[] getWhitespaceContainers() {
        return whitespaceContainers;
    }
    
    //--------------------------------------------------------------------------
    
    public Document parse(InputSource src) throws IOException, SAXException {
        XMLReader parser = createParser(src);
        parser.setContentHandler(this);
        
        Document doc = new Document();
        // The Document sits at the base of the stack, so top-level elements are appended to it.
        nodeStack.push(doc);
        
        try {
            parser.parse(src);
        } finally {
            // Cleared even when parsing throws, so the same instance can parse again. Text still
            // buffered at this point is discarded, not appended.
            nodeStack.clear();
            buffer = null;
        }
        
        URL sourceURL = null;
        String systemId = src.getSystemId();
        
        // A missing or malformed system id leaves the document without a source URL property.
        if (systemId != null) {
            try {
                sourceURL = URLUtil.createURL(systemId);
            } catch (MalformedURLException ignored) {}
        }
        
        if (sourceURL != null) {
            doc.putProperty(com.obdelio.xml.doc.Constants.SOURCE_URL_PROPERTY, sourceURL);
        }
        
        // Records the prefix preferences: the empty prefix for XHTML, s for
        // Constants.STYLE_NAMESPACE and g for Constants.GROUP_NAMESPACE.
        PrefixPreferences prefPrefs = new PrefixPreferences(
            new PrefixEntry[] {
                new PrefixEntry("", Namespace.XHTML),
                new PrefixEntry("s", Constants.STYLE_NAMESPACE),
                new PrefixEntry("g", Constants.GROUP_NAMESPACE)
            },
            true);
        doc.putProperty(com.obdelio.xml.doc.Constants.NAMESPACE_PREFIX_MAP_PROPERTY, prefPrefs);
        
        return doc;
    }
    
    protected XMLReader createParser(InputSource src) {
        XMLReader parser = new Parser();
        
        try {
            // Turned off so TagSoup does not report default values from its built-in schema for
            // attributes that are absent in the source.
            parser.setFeature("http://www.ccil.org/~cowan/tagsoup/features/default-attributes", false);
        } catch (SAXException e) {
            e.printStackTrace();
        }
        
        // The encoding auto-detector is installed only for byte input, because a character stream
        // is already decoded.
        if (src.getCharacterStream() == null) {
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
    
    //--------------------------------------------------------------------------
    // Parser-like implementation
    //--------------------------------------------------------------------------
    
    @Override
    public void startElement(String ns, String lname, String qname, Attributes atts) {
        // Text read before this tag belongs to the enclosing element, so it is flushed before the
        // new element is pushed.
        flushBuffer();
        
        Name name = getName(ns, lname);
        boolean isXHTML = (name.namespace == Namespace.XHTML);
        
        Element elem = new Element(name);
        int natts = atts.getLength();
        
        for (int i = 0; i < natts; ++i) {
            String attQName = atts.getQName(i);
            String attNS = atts.getURI(i);
            
            // Attributes whose qualified name starts with xmlns are never copied, whatever the
            // flags say.
            if (attQName.startsWith("xmlns")) {
                // No namespace declarations.
            } else if (discardForeignAttributes && isXHTML &&
                attNS.length() > 0 && ! attQName.startsWith("xml:")) {
                // Not an HTML attribute.
            } else {
                // Every other attribute is copied here. For example, with discardForeignAttributes
                // on, an attribute in some namespace on an XHTML element is skipped, while
                // xml:lang and a no-namespace class are kept.
                elem.putAttribute(getName(attNS, atts.getLocalName(i)),
                    atts.getValue(i));
            }
        }
        
        // The element is attached to its parent before it is pushed, so it is already in the tree
        // by the time it ends.
        nodeStack.peek().appendChild(elem);        
        nodeStack.push(elem);
    }
    
    private static Name getName(String uri, String localName) {
        return Name.get(Namespace.get(uri), localName);
    }
    
    @Override
    public void endElement(String ns, String lname, String qname) {
        // Pending text is the last content of the element being closed.
        flushBuffer();
        
        Element elem = (Element) nodeStack.peek();
        nodeStack.pop();
        
        // Removal happens after the children were built, so the element's whole subtree leaves the
        // tree with it.
        if (discardForeignElements && 
            elem.getName().namespace != Namespace.XHTML) {
            Tree parent = elem.getParent();
            parent.removeChild(elem);
        }
    }
    
    /**
     * Turns buffer into a Text child of the current stack top. isWhitespace is true exactly when
     * the text is kept. Text is dropped only when whitespaceContainers is set, the text is all XML
     * space, and no open element (the Document excluded) has a local name in that list. For
     * example, with the list {"p"}, spaces in a td under a p are kept, while spaces in a td with
     * no p ancestor are dropped.
     */
    private void flushBuffer() {
        if (buffer != null) {
            boolean isWhitespace = true;
            
            if (whitespaceContainers != null && XMLText.isXMLSpace(buffer)){
                isWhitespace = false;
                // Walks from the innermost open element outward, so any ancestor in the list keeps
                // the text, not only the direct parent.
                for (int i = nodeStack.size() - 1; i >= 1; --i) { // Not the root (ie, Document node).
                    Element elem = (Element) nodeStack.get(i);
                    String lname = elem.getLocalName();
                    if (StringList.contains(whitespaceContainers, lname)) {
                        isWhitespace = true;
                        break;
                    }
                }
            }
            
            if (isWhitespace) {
                Tree parent = nodeStack.peek();
                if (filterHyphens) {
                    filterHyphens(buffer);
                }
                parent.appendChild(new Text(buffer.toString()));
            }
            
            buffer = null;
        }
    }
    
    /**
     * Scans from right to left, with prevChar holding the character just after position i, so a
     * deletion at i never shifts a position still to be visited. For example, c o soft-hyphen o p
     * becomes coop. A soft hyphen at either end of the text, or next to a space, stays.
     */
    private static final void filterHyphens(StringBuilder buf) {
        // Zero is not a letter or digit, so a soft hyphen in the last position is never removed.
        char prevChar = 0;
        
        for (int i = buf.length() - 1; i >= 0; --i) {
            char c = buf.charAt(i);
            
            if (c == '\u00AD' && // Soft hyphen (SHY).
                Character.isLetterOrDigit(prevChar) &&
                i - 1 >= 0 && Character.isLetterOrDigit(buf.charAt(i - 1))) {
                buf.deleteCharAt(i); 
            }
            
            prevChar = c;
        }
    }
    
    @Override
    public void characters(char[] ch, int start, int length) {
        // Text between two tags can arrive in several calls, and they are joined here.
        if (buffer == null) {
            buffer = new StringBuilder();
        }
        buffer.append(ch, start, length);
    }
    
    @Override
    public void ignorableWhitespace(char[] ch, int start, int length) {
        // Handled exactly like characters, so ignorable whitespace goes through the same
        // keep-or-drop rule in flushBuffer.
        if (buffer == null) {
            buffer = new StringBuilder();
        }
        buffer.append(ch, start, length);
    }
}

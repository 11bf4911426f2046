/*
 * Runs the DITA pre-processor in dry-run mode over one map to collect its key definitions, the
 * URLs of its topic documents and a nested table of contents built as editor elements. compile
 * installs a SAX-to-DOM factory that empties topic bodies, prologs and related links while
 * documents load, and restores the default factory afterwards. It then walks the topic entries of
 * the resulting chunks, using a stack of TOCItem2 to nest one tocEntry element per entry under the
 * caller's toc element. Title prefixes are derived from each entry's "role.number" strings, and
 * getKeys exposes the keys of the last compile.
 */
package com.obdelio.xmleditext.dita;

import com.obdelio.ditac.preprocess.Chunk;
import com.obdelio.ditac.preprocess.ChunkEntry;
import com.obdelio.ditac.preprocess.Keys;
import com.obdelio.ditac.preprocess.LoadedDocument;
import com.obdelio.ditac.preprocess.LoadedTopic;
import com.obdelio.ditac.preprocess.Media;
import com.obdelio.ditac.preprocess.PreProcessor;
import com.obdelio.ditac.preprocess.TOCType;
import com.obdelio.ditac.util.DITAUtil;
import com.obdelio.ditac.util.LoadDocument;
import com.obdelio.ditac.util.SAXToDOM;
import com.obdelio.ditac.util.SAXToDOMFactory;
import com.obdelio.util.Console;
import com.obdelio.util.FileUtil;
import com.obdelio.util.StringUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xmledit.styledview.StyledViewFactoryUtil;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * DITA-specialized pre-processor.
 */
final class TopicSetCompiler extends PreProcessor
{
    // Related links are neither processed nor added.

    protected void addRelatedLinks(org.w3c.dom.Element topicElement) {
    }

    protected void processRelatedLinks(LoadedTopic[] topics) {
    }

    protected boolean transcludeTopics() {
	return true;
    }

    //--------------------------------------------------------------------

    public TopicSetCompiler(Console console) {
	super(console);

	this.console.setVerbosity(Console.MessageType.INFO);
	// Set once here, so every compile call runs the pre-processor in dry-run mode at INFO
	// verbosity.
	setDryRun(true);
    }

    /**
     * Pairs a chunk entry with the editor element that receives its children; the base class gets
     * null for its own TOC element, so the nesting target lives only in tocElement2.
     */
    private static final class TOCItem2 extends PreProcessor.TOCItem
    {
	public final Element tocElement2;

	public TOCItem2(ChunkEntry entry, Element tocElement) {
	    super(entry, null);
	    tocElement2 = tocElement;
	}
    }

    /**
     * Returns false and leaves keys2, topicURLs2 and toc untouched when process1 yields no chunks;
     * otherwise fills all three and returns true.
     */
    public boolean compile(
	URL mapURL, Map<String, KeyDef> keys2, Set<URL> topicURLs2,
	Element toc)
	throws IOException
    {
	// Uses java.io.tmpdir when it names an existing directory, else the absolute current
	// directory.
	File destDir = null;
	String tmpdir = System.getProperty("java.io.tmpdir");

	if (tmpdir != null) {
	    destDir = new File(tmpdir);
	    if (!destDir.isDirectory())
		destDir = null;
	}

	if (destDir == null)
	    destDir = new File(".").getAbsoluteFile();

	String dest = URLUtil.getBaseName(mapURL);

	if (dest == null)
	    dest = "tmp";

	// The file name takes a pdf extension for print media and html for every other medium.
	if (getMedia() == Media.PRINT)
	    dest = FileUtil.setExtension(dest, "pdf");
	else
	    dest = FileUtil.setExtension(dest, "html");

	Chunk[] chunks = null;

	// The factory is static global state, so the finally block puts back the default even when
	// process1 throws, keeping later loads building full documents.
	LoadDocument.setSAXToDOMFactory(TopicSetCompiler.SAXToDOMFactory2.INSTANCE);
	try {
	    chunks = process1(new URL[] {mapURL}, destDir, dest);
	} finally {
	    LoadDocument.setSAXToDOMFactory(SAXToDOMFactory.INSTANCE);
	}

	if (chunks != null) {
	    Keys.Entry entries[] = keys.getAllEntries();
	    for (Keys.Entry entry : entries) {
		String href = entry.getAttribute(null, "href");
		// Map.put semantics apply, so a key appearing twice in the entries keeps the later
		// definition.
		keys2.put(entry.key, new KeyDef(entry.key, href, keyText(entry)));
	    }

	    final Name tocEntryName = Name.get("tocEntry");
	    final Name hrefName = Name.get("href");
	    final Name typeName = Name.get("type");

	    final Name roleName = Name.get("role");
	    final Name titlePrefixName = Name.get("titlePrefix");

	    final Name titleName = Name.get("title");

	    String title = mapTitle(mainMap);
	    if (title != null)
		toc.putAttribute(titleName, title);

	    // The root item has a null entry; entries nest under it, so it must be the last item left
	    // for the popping loop below to stop before the stack empties.
	    Stack<TOCItem2> tocStack = new Stack<TOCItem2>();
	    tocStack.push(new TOCItem2(null, toc));
	    TOCItem2 tocTop;

	    for (Chunk chunk : chunks) {
		for (ChunkEntry entry : chunk.getEntries()) {
		    if (entry.type == ChunkEntry.Type.TOPIC) {
			URL topicURL = null;
			{
			    // The URL comes from the document holding the topic, or its original URL when that
			    // document is synthetic; it is added to topicURLs2 before the fragment is set, so
			    // two topics t1 and t2 in a.dita add a.dita once and give hrefs a.dita#t1 and
			    // a.dita#t2.
			    LoadedDocument ancestorMap =
				entry.loadedTopic.getAncestorDocument();
			    if (ancestorMap != null) {
				topicURL = ancestorMap.url;
				if (ancestorMap.isSynthetic())
				    topicURL = ancestorMap.getOriginalURL();

				if (topicURL != null) {
				    topicURLs2.add(topicURL);
				    topicURL = URLUtil.setFragment(
					topicURL, entry.loadedTopic.topicId);
				}
			    }
			}

			// Pops until the top item is the parent of this entry, turning the flat entry order
			// into nesting.
			tocTop = tocStack.peek();
			while (!tocTop.isParent(entry)) {
			    tocStack.pop();
			    tocTop = tocStack.peek();
			}

			Element tocElement = new Element(tocEntryName);
			// An entry whose tocType is NONE still gets an element and a stack item, but that
			// element is never attached, so entries nested under it never reach toc.
			if (entry.tocType == TOCType.NONE) {
			    // Do nothing.
			} else {
			    tocTop.tocElement2.appendChild(tocElement);

			    if (topicURL != null) {
				// The href is relative to the map URL, not to the topic's own document.
				String href = URLUtil.getRawRelativePath(topicURL, mapURL);
				tocElement.putAttribute(hrefName, href);
			    }

			    String type = topicType(entry.loadedTopic);
			    if (type != null)
				tocElement.putAttribute(typeName, type);

			    tocElement.putAttribute(roleName, entry.role);
			    // Only body entries get a numbered title prefix; the role attribute is set for
			    // every attached entry.
			    if (entry.tocType == TOCType.BODY) {
				String titlePrefix = titlePrefix(entry.number);
				if (titlePrefix != null)
				    tocElement.putAttribute(titlePrefixName, titlePrefix);
			    }

			    // The entry's own title wins; otherwise the title is read from the topic element's
			    // child.
			    title = entry.title;
			    if (title == null)
				title = getTitleFromChild(entry.loadedTopic.element);
			    if (title != null)
				tocElement.putAttribute(titleName, title);
			}

			tocStack.push(new TOCItem2(entry, tocElement));
		    }
		}
	    }

	    return true;
	} else {
	    return false;
	}
    }

    /**
     * The keys defined in the map by the last compilation.
     */
    public Keys getKeys()
    {
	return keys;
    }

    /**
     * Prefers a mainbooktitle inside the title element, then the title element, then the title
     * attribute; DOM returns an empty string for a missing attribute, which the collapse step
     * below turns into null.
     */
    private static String mapTitle(LoadedDocument map)
    {
	String title = null;

	org.w3c.dom.Element mapElement = map.document.getDocumentElement();

	org.w3c.dom.Element titleElement = DITAUtil.findChildByClass(
	    mapElement, "topic/title");

	if (titleElement != null) {
	    org.w3c.dom.Element mainbooktitleElement = DITAUtil.findChildByClass(
		titleElement, "bookmap/mainbooktitle");
	    if (mainbooktitleElement != null)
		titleElement = mainbooktitleElement;
	}

	if (titleElement != null) {
	    title = titleElement.getTextContent();
	} else {
	    // A map can have a title attribute not backed by a title or
	    // mainbooktitle element.
	    title = mapElement.getAttributeNS(null, "title");
	}

	if (title != null) {
	    title = XMLText.collapseWhiteSpace(title);
	    if (title.length() == 0)
		title = null;
	}

	return title;
    }

    /**
     * Looks for a keyword inside keywords, then linktext, then falls back to the whole meta
     * element; returns null when the entry has no meta or its text is only whitespace.
     */
    private static String keyText(Keys.Entry entry)
    {
	String keytext = null;

	org.w3c.dom.Element meta = entry.getMeta();
	if (meta != null) {
	    org.w3c.dom.Element element = null;

	    org.w3c.dom.Element keywordsElement = DITAUtil.findChildByClass(
		meta, "topic/keywords");

	    if (keywordsElement != null) {
		element = DITAUtil.findChildByClass(
		    keywordsElement, "topic/keyword");
	    }

	    if (element == null) {
		element = DITAUtil.findChildByClass(
		    meta, "map/linktext");
	    }

	    if (element == null) {
		// Handle a topichead like <topichead navtitle="..."/>

		element = meta;
	    }

	    keytext = element.getTextContent();
	    if (keytext != null) {
		keytext = XMLText.collapseWhiteSpace(keytext);
		if (keytext.length() == 0)
		    keytext = null;
	    }
	}

	return keytext;
    }

    /**
     * Glossary classes are tested first because a DITA glossentry is a specialization of concept
     * and would otherwise be typed as concept; other topic classes give null and no type
     * attribute.
     */
    private static String topicType(LoadedTopic topic)
    {
	String type = null;

	org.w3c.dom.Element topicElement = topic.element;

	if (DITAUtil.hasClass(topicElement, 
		new String[] {
		    "glossgroup/glossgroup", "glossentry/glossentry"
		}))
	{
	    type = "glossary";
	} else if (DITAUtil.hasClass(topicElement, "concept/concept")) {
	    type = "concept";
	} else if (DITAUtil.hasClass(topicElement, "task/task")) {
	    type = "task";
	} else if (DITAUtil.hasClass(topicElement, "reference/reference")) {
	    type = "reference";
	}

	return type;
    }

    //--------------------------------------------------------------------

    // role0.number0 ... roleN.numberN

    private static String titlePrefix(String[] numbers)
    {
	// Numbers run outermost first; the prefix is built from the innermost number outward and stops
	// at section1 or at a part, chapter or appendix, which also adds its capitalized role. For
	// {"chapter.2", "section1.3", "section2.1"} the result is "3.1.", and for {"chapter.2"} it is
	// "Chapter 2.". Other innermost roles give only their capitalized role, such as "Preface" for
	// "preface.1".
	if (numbers == null)
	    return null;

	int len = numbers.length;
	if (len == 0)
	    return null;

	String n2 = role(numbers[len - 1]);
	if ("part".equals(n2) || "chapter".equals(n2) ||
	    "appendix".equals(n2) || n2.startsWith("section"))
	{
	    StringBuilder titlePrefix = new StringBuilder();

	    for (int i = len - 1; i >= 0; --i) {
		String number = numbers[i];
		n2 = role(number);
		int n = number(number);

		String s;

		if ("part".equals(n2))
		    s = StyledViewFactoryUtil.numberToRoman(n, false);
		else if ("appendix".equals(n2))
		    s = StyledViewFactoryUtil.numberToAlpha(n, false);
		else
		    s = Integer.toString(n);

		// prepend s
		titlePrefix.insert(0, '.');
		titlePrefix.insert(0, s);

		// prepend part, chapter, appendix, section1
		if ("section1".equals(n2)) {
		    break;
		} else if ("part".equals(n2) || "chapter".equals(n2) ||
			   "appendix".equals(n2)) {
		    titlePrefix.insert(0, ' ');
		    titlePrefix.insert(0, StringUtil.capitalize(n2));
		    break;
		}
	    }

	    return titlePrefix.toString();

	} else {
	    return StringUtil.capitalize(n2);
	}
    }

    // role.number -> role

    private static String role(String s)
    {
	// "chapter.2" gives "chapter"; a string with no dot, or one starting with a dot, gives "???".
	String role = "???";

	int dot = s.indexOf('.');
	if (dot > 0)
	    role = s.substring(0, dot);

	return role;
    }

    // role.number -> number

    private static int number(String s)
    {
	// "chapter.2" gives 2; a missing, trailing or non-numeric part after the dot gives 0.
	int number = 0;

	int dot = s.indexOf('.');
	if (dot >= 0 && dot < s.length() - 1) {
	    try {
		number = Integer.parseInt(s.substring(dot + 1));
	    } catch (NumberFormatException e) {
		// ignored
	    }
	}

	return number;
    }

    //--------------------------------------------------------------------

    // SAX-to-DOM builder which prunes the contents of 'body',
    // 'related-links' and 'prolog' elements: their descendants are
    // replaced by a dummy element on the node stack and no text nodes
    // are created for them.

    public static final class SAXToDOMFactory2 extends SAXToDOMFactory 
    {
	/**
	 * Shared instance that compile installs around process1.
	 */
	public static final SAXToDOMFactory2 INSTANCE = new SAXToDOMFactory2();

	public SAXToDOM createSAXToDOM(org.w3c.dom.Document document, 
				       boolean generateDOMFeatures)
	{
	    return new SAXToDOM2(document, generateDOMFeatures);
	}
    }

    public static final class SAXToDOM2 extends SAXToDOM
    {
	/**
	 * Placeholder pushed once per pruned descendant so that each end tag has an entry to pop; it
	 * is never appended to the document.
	 */
	private org.w3c.dom.Element dummyElement;

        private boolean pruning;

        public SAXToDOM2(org.w3c.dom.Document document, 
			 boolean generateDOMFeatures)
        {
            super(document, false);

            dummyElement = document.createElementNS(null, "DUMMY_ELEMENT");
        }

        public void startElement(String namespaceURI, String localName, 
				 String qName, Attributes atts)
	    throws SAXException
        {
            if (!pruning) {
                super.startElement(namespaceURI, localName, qName, atts);

                org.w3c.dom.Element currentElement = 
		    (org.w3c.dom.Element) nodeStack.peek();

                // The matched body, related-links or prolog element is itself kept, but empty, and
                // the PRUNED mark lets endElement recognize its closing tag.
                if (DITAUtil.hasClass(currentElement, 
                        new String[] {
                            "topic/body", "topic/related-links", "topic/prolog"
                        }))
                {
                    currentElement.setUserData("PRUNED", Boolean.TRUE, null);
                     pruning = true;
                }

            } else {
                // A nested body or prolog inside a pruned element cannot restart pruning, since
                // only the first matching element carries the mark.
                nodeStack.push(dummyElement);
            }
        }

        public void endElement(String namespaceURI, String localName, 
			       String qName)
	    throws SAXException
        {
            if (!pruning) {
		super.endElement(namespaceURI, localName, qName);

            } else {
                // The marked element is popped here directly rather than through the base
                // endElement, and popping it ends pruning.
                org.w3c.dom.Node currentElement = 
		    nodeStack.peek();
                nodeStack.pop();

                if (currentElement.getUserData("PRUNED") != null)
                    pruning = false;
            }
        }

        public void characters(char ch[], int start, int length)
	    throws SAXException
        {
            // Text inside pruned elements is dropped, so they end up with no text content.
            if (!pruning) {
		super.characters(ch, start, length);
	    }
        }
    }
}

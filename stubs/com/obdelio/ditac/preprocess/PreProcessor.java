/*
 * A small replacement for the DITA converter's preprocess API (PreProcessor), written from this
 * project's callers, over the JDK's DOM (javax.xml.parsers, org.w3c.dom, javax.xml.transform).
 */
package com.obdelio.ditac.preprocess;

import com.obdelio.ditac.util.ConsoleHelper;
import com.obdelio.ditac.util.DITAUtil;
import com.obdelio.ditac.util.LoadDocument;
import com.obdelio.domutil.DOMUtil;
import com.obdelio.util.Console;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The DITA preprocessor. It loads a map (or topics), includes its submaps, performs its
 * transclusions, applies the conditional processing profile and the media (topicref/@print),
 * collects its keys and resolves its @keyref, then loads each topic it references (transcluding,
 * filtering and resolving its keyrefs, handing its images and objects to the resource handler,
 * adding the links of the relationship tables), and splits the topics into chunks.
 * <p>
 * Unless in dry-run mode, process writes, next to the output file "NAME.EXT", one "CHUNK.ditac"
 * file per chunk (a <code>ditac:chunk</code> holding one <code>ditac:entry</code> per topic or
 * generated section) and "NAME.ditac_lists" (the table of contents and the list of chunks), for
 * a later conversion stage.
 */
public class PreProcessor {
    public static final String DITAC_NS = "http://www.obdelio.com/ns/ditac";

    /**
     * Front/back matter bits: the generated sections of one page.
     */
    private static final int[] MATTER_BITS = { 1, 2, 4, 8, 0x20 };
    private static final ChunkEntry.Type[] MATTER_TYPES = {
        ChunkEntry.Type.TOC, ChunkEntry.Type.FIGURE_LIST, ChunkEntry.Type.TABLE_LIST,
        ChunkEntry.Type.EXAMPLE_LIST, ChunkEntry.Type.INDEX_LIST
    };
    private static final String[] MATTER_ROLES = {
        "toc", "figurelist", "tablelist", "examplelist", "indexlist"
    };

    /**
     * An item of the table of contents being built: the entry of a topic and the element
     * standing for it; the root item has a null entry.
     */
    public static class TOCItem {
        public final ChunkEntry entry;
        public final Element tocElement;

        public TOCItem(ChunkEntry entry, Element tocElement) {
            this.entry = entry;
            this.tocElement = tocElement;
        }

        /**
         * Tests whether the item of <code>other</code> goes inside this item: this item is the
         * root item or its entry is an ancestor of <code>other</code>.
         */
        public boolean isParent(ChunkEntry other) {
            if (entry == null) {
                return true;
            }
            for (ChunkEntry p = other.parent; p != null; p = p.parent) {
                if (p == entry) {
                    return true;
                }
            }
            return false;
        }
    }

    protected final ConsoleHelper console;

    private boolean dryRun;
    private ResourceHandler resourceHandler;
    private Filter filter;
    private Media media = Media.SCREEN;
    private Chunking chunking = Chunking.AUTO;
    private int[] frontMatter;
    private int[] backMatter;
    private String lang;

    /**
     * The main map of the last run (synthetic when the input was one or more topics).
     */
    protected LoadedDocument mainMap;

    /**
     * The keys defined in the main map of the last run.
     */
    protected Keys keys;

    // State of a run.
    private File destDir;
    private String destName;
    private String outExtension;
    private Transcluder topicTranscluder;
    private Map<URL, LoadedDocument> topicDocs;
    private List<LoadedTopic> loadedTopics;
    private Set<Element> linkedTopics;
    private List<Chunk> chunkList;
    private Set<String> chunkNames;
    private Map<ChunkEntry, int[]> sectionCounts;
    private int[] bookCounts; // part, chapter, appendix, top-level section
    private boolean failed;

    /**
     * Messages go to <code>console</code> (used as is when it is a ConsoleHelper).
     */
    public PreProcessor(Console console) {
        this.console = (console instanceof ConsoleHelper)
            ? (ConsoleHelper) console : new ConsoleHelper(console);
    }

    public ConsoleHelper getConsole() {
        return console;
    }

    /**
     * In dry-run mode, the input is processed and checked, but nothing is written and resources
     * are not handled.
     */
    public void setDryRun(boolean dryRun) {
        this.dryRun = dryRun;
    }

    /**
     * Null: the references to resources are left as they are.
     */
    public void setResourceHandler(ResourceHandler handler) {
        resourceHandler = handler;
    }

    /**
     * Null: no conditional processing.
     */
    public void setFilter(Filter filter) {
        this.filter = filter;
    }

    public void setMedia(Media media) {
        this.media = media;
    }

    public Media getMedia() {
        return media;
    }

    public void setChunking(Chunking chunking) {
        this.chunking = chunking;
    }

    /**
     * One int per page of sections generated before the topics; bits 1: toc, 2: list of figures,
     * 4: list of tables, 8: list of examples, 0x20: index. Null: none.
     */
    public void setFrontMatter(int[] spec) {
        frontMatter = spec;
    }

    /**
     * Like setFrontMatter, for the pages generated after the topics.
     */
    public void setBackMatter(int[] spec) {
        backMatter = spec;
    }

    /**
     * The main language of the document; null: the xml:lang of the map, else "en".
     */
    public void setLang(String lang) {
        this.lang = lang;
    }

    // -------------------------------------------------------------------- hooks

    /**
     * Whether the transclusions of the topics (@conref, @conkeyref) are performed; by default
     * not in a dry run, which only checks the map.
     */
    protected boolean transcludeTopics() {
        return !dryRun;
    }

    /**
     * Adds to the related-links of a newly loaded topic a link to each topic sharing a row of a
     * relationship table of the map with it.
     */
    protected void addRelatedLinks(Element topicElement) {
        String docURI = topicElement.getOwnerDocument().getDocumentURI();
        boolean isFirstTopic = Transcluder.findFirstTopic(
            topicElement.getOwnerDocument().getDocumentElement()) == topicElement;
        String topicId = topicElement.getAttributeNS(null, "id");

        List<String> hrefs = new ArrayList<String>();
        List<Element> rows = new ArrayList<Element>();
        collectByClass(mainMap.document.getDocumentElement(), "map/relrow", rows);
        for (Element row : rows) {
            List<Element> cells = new ArrayList<Element>();
            for (Node c = row.getFirstChild(); c != null; c = c.getNextSibling()) {
                if (c.getNodeType() == Node.ELEMENT_NODE &&
                    DITAUtil.hasClass((Element) c, "map/relcell")) {
                    cells.add((Element) c);
                }
            }

            int own = -1;
            for (int i = 0; i < cells.size() && own < 0; ++i) {
                List<Element> refs = new ArrayList<Element>();
                collectByClass(cells.get(i), "map/topicref", refs);
                for (Element ref : refs) {
                    if (pointsTo(ref, docURI, topicId, isFirstTopic)) {
                        own = i;
                        break;
                    }
                }
            }
            if (own < 0) {
                continue;
            }

            for (int i = 0; i < cells.size(); ++i) {
                if (i == own) {
                    continue;
                }
                List<Element> refs = new ArrayList<Element>();
                collectByClass(cells.get(i), "map/topicref", refs);
                for (Element ref : refs) {
                    String href = DOMUtil.getNonEmptyAttribute(ref, null, "href");
                    if (href != null && !hrefs.contains(href.trim())) {
                        hrefs.add(href.trim());
                    }
                }
            }
        }
        if (hrefs.isEmpty()) {
            return;
        }

        Document doc = topicElement.getOwnerDocument();
        Element related = DITAUtil.findChildByClass(topicElement, "topic/related-links");
        if (related == null) {
            related = doc.createElementNS(null, "related-links");
            related.setAttributeNS(null, "class", "- topic/related-links ");
            // Before the nested topics, if any.
            topicElement.insertBefore(related,
                                      DITAUtil.findChildByClass(topicElement, "topic/topic"));
        }
        for (String href : hrefs) {
            Element link = doc.createElementNS(null, "link");
            link.setAttributeNS(null, "class", "- topic/link ");
            link.setAttributeNS(null, "href", href);
            related.appendChild(link);
        }
    }

    /**
     * Gives to each link of the related-links of the topics which has no linktext the title of
     * its target, when the target is one of the topics.
     */
    protected void processRelatedLinks(LoadedTopic[] topics) {
        for (LoadedTopic topic : topics) {
            Element related = DITAUtil.findChildByClass(topic.element, "topic/related-links");
            if (related == null) {
                continue;
            }
            List<Element> links = new ArrayList<Element>();
            collectByClass(related, "topic/link", links);
            for (Element link : links) {
                String href = DOMUtil.getNonEmptyAttribute(link, null, "href");
                if (href == null || DITAUtil.findChildByClass(link, "topic/linktext") != null) {
                    continue;
                }
                for (LoadedTopic target : topics) {
                    Element doc = target.element.getOwnerDocument().getDocumentElement();
                    String title = getTitleFromChild(target.element);
                    if (title != null &&
                        pointsTo(link, target.element.getOwnerDocument().getDocumentURI(),
                                 target.topicId,
                                 Transcluder.findFirstTopic(doc) == target.element)) {
                        Element linktext =
                            link.getOwnerDocument().createElementNS(null, "linktext");
                        linktext.setAttributeNS(null, "class", "- topic/linktext ");
                        linktext.setTextContent(title);
                        link.insertBefore(linktext, link.getFirstChild());
                        break;
                    }
                }
            }
        }
    }

    // -------------------------------------------------------------------- process

    /**
     * Preprocesses <code>inputs</code> (a map, or topics) for the output file <code>out</code>.
     * Returns the files written (none in dry-run mode), or null after reporting errors to the
     * console.
     */
    public File[] process(URL[] inputs, File out) throws IOException {
        out = out.getAbsoluteFile();
        Chunk[] chunks = process1(inputs, out.getParentFile(), out.getName());
        if (chunks == null) {
            return null;
        }
        if (dryRun) {
            return new File[0];
        }
        return write(chunks, out.getParentFile(), out.getName());
    }

    /**
     * Preprocesses <code>inputs</code> for output file <code>dest</code> in directory
     * <code>destDir</code>, writing nothing. Returns the chunks, or null after reporting errors.
     */
    protected Chunk[] process1(URL[] inputs, File destDir, String dest) throws IOException {
        this.destDir = destDir;
        this.destName = dest;
        int dot = dest.lastIndexOf('.');
        outExtension = (dot > 0) ? dest.substring(dot) : "";
        topicDocs = new HashMap<URL, LoadedDocument>();
        loadedTopics = new ArrayList<LoadedTopic>();
        linkedTopics = new HashSet<Element>();
        chunkList = new ArrayList<Chunk>();
        chunkNames = new HashSet<String>();
        sectionCounts = new IdentityHashMap<ChunkEntry, int[]>();
        bookCounts = new int[4];
        failed = false;

        mainMap = loadMainMap(inputs);
        Element map = mainMap.document.getDocumentElement();
        console.verbose("Processing map \"" + mainMap.getOriginalURL() + "\"...");

        if (!new Transcluder(true, console).process(mainMap)) {
            return null;
        }
        if (filter != null && !filter.filter(map)) {
            console.error(map, "the whole map is excluded by the filter");
            return null;
        }
        keys = new Keys(map);
        resolveKeyrefs(map);

        topicTranscluder = new Transcluder(false, console);
        topicTranscluder.setKeys(keys);

        boolean single = chunking != Chunking.AUTO || media == Media.PRINT;
        addMatter(frontMatter, single);
        walk(map, null, single ? null : Boolean.FALSE);
        addMatter(backMatter, single);
        if (failed) {
            return null;
        }

        processRelatedLinks(loadedTopics.toArray(new LoadedTopic[loadedTopics.size()]));
        return chunkList.toArray(new Chunk[chunkList.size()]);
    }

    private LoadedDocument loadMainMap(URL[] inputs) throws IOException {
        if (inputs.length == 1) {
            LoadedDocument doc = LoadedDocument.load(inputs[0]);
            if (DITAUtil.hasClass(doc.document.getDocumentElement(), "map/map")) {
                return doc;
            }
        }

        // Topics, or several documents: a map referencing each of them.
        Document doc = LoadDocument.createDocument();
        Element map = doc.createElementNS(null, "map");
        map.setAttributeNS(null, "class", "- map/map ");
        for (URL input : inputs) {
            Element topicref = doc.createElementNS(null, "topicref");
            topicref.setAttributeNS(null, "class", "- map/topicref ");
            topicref.setAttributeNS(null, "href", input.toExternalForm());
            if (input.getPath().toLowerCase(Locale.ROOT).endsWith(".ditamap")) {
                topicref.setAttributeNS(null, "format", "ditamap");
            }
            map.appendChild(topicref);
        }
        doc.appendChild(map);
        doc.setDocumentURI(inputs[0].toExternalForm());
        return new LoadedDocument(inputs[0], doc, inputs[0]);
    }

    /**
     * Adds the entries for the topicrefs below <code>parent</code>. <code>toContent</code> is the
     * chunk receiving them when they are in a chunk="to-content" topicref, FALSE when each topic
     * gets its own chunk, null in single-chunk mode.
     */
    private void walk(Element parent, ChunkEntry parentEntry, Object toContent) {
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            Element topicref = (Element) node;
            if (!DITAUtil.hasClass(topicref, "map/topicref") ||
                DITAUtil.hasClass(topicref, "mapgroup-d/keydef") ||
                "resource-only".equals(topicref.getAttributeNS(null, "processing-role"))) {
                continue;
            }
            String print = topicref.getAttributeNS(null, "print");
            if (("no".equals(print) && media == Media.PRINT) ||
                ("printonly".equals(print) && media == Media.SCREEN)) {
                continue;
            }

            LoadedTopic topic = null;
            String[] format = new String[1];
            if (DITAUtil.isLocalMapOrTopicRef(topicref, format)) {
                topic = loadTopic(topicref);
            } else if (DOMUtil.getNonEmptyAttribute(topicref, null, "href") == null &&
                       navtitle(topicref) != null &&
                       !DITAUtil.hasClass(topicref, "mapgroup-d/topicgroup")) {
                topic = headTopic(topicref);
            }

            ChunkEntry entry = parentEntry;
            Object childToContent = toContent;
            if (topic != null) {
                entry = newEntry(topicref, topic, parentEntry);
                Chunk chunk;
                if (toContent instanceof Chunk) {
                    chunk = (Chunk) toContent;
                } else {
                    chunk = (toContent == null && !chunkList.isEmpty())
                        ? chunkList.get(0) : newChunk(baseName(topic));
                }
                chunk.add(entry);
                if (toContent == Boolean.FALSE &&
                    topicref.getAttributeNS(null, "chunk").contains("to-content")) {
                    childToContent = chunk;
                }
            }
            walk(topicref, entry, childToContent);
        }
    }

    private ChunkEntry newEntry(Element topicref, LoadedTopic topic, ChunkEntry parent) {
        TOCType tocType = tocType(topicref);
        String role;
        String cls = topicref.getAttributeNS(null, "class");
        int bookmap = cls.indexOf(" bookmap/");
        if (bookmap >= 0) {
            role = cls.substring(bookmap + 9).trim().split("\\s+")[0];
        } else if (parent == null || parent.role.equals("appendices")) {
            role = (mainMap.document.getDocumentElement().getAttributeNS(null, "class")
                    .contains(" bookmap/bookmap ")) ? "chapter" : "section1";
        } else if ("part".equals(parent.role)) {
            role = "chapter";
        } else if (parent.role.startsWith("section")) {
            role = "section" + (parseInt(parent.role.substring(7)) + 1);
        } else {
            role = "section1";
        }

        String[] number = null;
        if (tocType == TOCType.BODY && !"appendices".equals(role)) {
            int n;
            if ("part".equals(role)) {
                n = ++bookCounts[0];
            } else if ("chapter".equals(role)) {
                n = ++bookCounts[1];
            } else if ("appendix".equals(role)) {
                n = ++bookCounts[2];
            } else if (parent == null) {
                n = ++bookCounts[3];
            } else {
                int[] count = sectionCounts.get(parent);
                if (count == null) {
                    count = new int[1];
                    sectionCounts.put(parent, count);
                }
                n = ++count[0];
            }
            String[] outer = (parent == null || parent.number == null || role.equals("chapter")
                              || role.equals("appendix")) ? new String[0] : parent.number;
            number = new String[outer.length + 1];
            System.arraycopy(outer, 0, number, 0, outer.length);
            number[outer.length] = role + "." + n;
        }

        return new ChunkEntry(ChunkEntry.Type.TOPIC, topic, parent, tocType, role, number,
                              navtitle(topicref));
    }

    private static int parseInt(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static TOCType tocType(Element topicref) {
        for (Element e = topicref; e != null; e = DOMUtil.getParentElement(e)) {
            if ("no".equals(e.getAttributeNS(null, "toc"))) {
                return TOCType.NONE;
            }
            if (DITAUtil.hasClass(e, "bookmap/frontmatter")) {
                return TOCType.FRONTMATTER;
            }
            if (DITAUtil.hasClass(e, "bookmap/backmatter")) {
                return TOCType.BACKMATTER;
            }
        }
        return TOCType.BODY;
    }

    /**
     * The navtitle of a topicref (topicmeta/navtitle, else @navtitle), or null.
     */
    private static String navtitle(Element topicref) {
        Element meta = DITAUtil.findChildByClass(topicref, "map/topicmeta");
        Element navtitle = (meta == null) ? null
            : DITAUtil.findChildByClass(meta, "topic/navtitle");
        String title = (navtitle != null) ? navtitle.getTextContent()
            : topicref.getAttributeNS(null, "navtitle");
        title = title.trim().replaceAll("\\s+", " ");
        return (title.length() == 0) ? null : title;
    }

    /**
     * The text of the title child of <code>topic</code>, white space collapsed; null when it has
     * no (or an empty) title.
     */
    protected static String getTitleFromChild(Element topic) {
        Element title = DITAUtil.findChildByClass(topic, "topic/title");
        if (title == null) {
            return null;
        }
        String text = title.getTextContent().trim().replaceAll("\\s+", " ");
        return (text.length() == 0) ? null : text;
    }

    // -------------------------------------------------------------------- topics

    private void error(Element elem, String message) {
        failed = true;
        console.error(elem, message);
    }

    private LoadedTopic loadTopic(Element topicref) {
        String href = topicref.getAttributeNS(null, "href").trim();
        URL url;
        String topicId = null;
        try {
            url = new URL(href);
            String ref = url.getRef();
            if (ref != null && ref.length() > 0) {
                int slash = ref.indexOf('/');
                topicId = (slash < 0) ? ref : ref.substring(0, slash);
            }
            url = Transcluder.withoutFragment(url);
        } catch (MalformedURLException e) {
            error(topicref, "invalid topic reference \"" + href + "\"");
            return null;
        }

        LoadedDocument doc;
        if (topicDocs.containsKey(url)) {
            doc = topicDocs.get(url);
        } else {
            doc = prepareTopicDocument(url, topicref);
            topicDocs.put(url, doc);
        }
        if (doc == null) {
            return null;
        }

        Element root = doc.document.getDocumentElement();
        Element element = (topicId == null) ? Transcluder.findFirstTopic(root)
            : Transcluder.findById(root, topicId, true);
        if (element == null) {
            error(topicref, "topic \"" + href + "\" not found");
            return null;
        }
        return newTopic(doc, element);
    }

    private LoadedTopic newTopic(LoadedDocument doc, Element element) {
        LoadedTopic topic = new LoadedTopic(doc, element);
        loadedTopics.add(topic);
        if (linkedTopics.add(element)) {
            addRelatedLinks(element);
        }
        return topic;
    }

    /**
     * Loads and prepares a topic document; null when it cannot be loaded (an error) or when it
     * is excluded by the filter.
     */
    private LoadedDocument prepareTopicDocument(URL url, Element topicref) {
        console.verbose("Loading topic \"" + url + "\"...");
        LoadedDocument doc;
        try {
            doc = LoadedDocument.load(url);
        } catch (IOException e) {
            error(topicref, "cannot load \"" + url + "\": " + e.getMessage());
            return null;
        }

        Element root = doc.document.getDocumentElement();
        if (transcludeTopics() && !topicTranscluder.process(doc)) {
            failed = true;
        }
        if (filter != null && !filter.filter(root)) {
            return null;
        }
        resolveKeyrefs(root);
        if (resourceHandler != null && !dryRun) {
            handleResources(root);
        }
        return doc;
    }

    /**
     * The synthetic topic standing for a topichead (or a topicref with a navtitle but no href).
     */
    private LoadedTopic headTopic(Element topicref) {
        Document doc = LoadDocument.createDocument();
        Element topic = doc.createElementNS(null, "topic");
        topic.setAttributeNS(null, "class", "- topic/topic ");
        topic.setAttributeNS(null, "id", "topichead-" + (loadedTopics.size() + 1));
        Element title = doc.createElementNS(null, "title");
        title.setAttributeNS(null, "class", "- topic/title ");
        title.setTextContent(navtitle(topicref));
        topic.appendChild(title);
        doc.appendChild(topic);

        URL mapURL = mainMap.getOriginalURL();
        URL url;
        try {
            url = new URL(mapURL, "__" + topic.getAttributeNS(null, "id") + ".dita");
        } catch (MalformedURLException cannotHappen) {
            url = mapURL;
        }
        doc.setDocumentURI(url.toExternalForm());
        return newTopic(new LoadedDocument(url, doc, mapURL), topic);
    }

    /**
     * Gives to the elements having a @keyref whose key is defined the href of the key (and,
     * when they are empty, its text); a topicref also gets the scope and format of the key.
     */
    private void resolveKeyrefs(Element root) {
        List<Element> list = new ArrayList<Element>();
        collectWithKeyref(root, list);
        for (Element e : list) {
            String keyref = e.getAttributeNS(null, "keyref").trim();
            int slash = keyref.indexOf('/');
            String key = (slash < 0) ? keyref : keyref.substring(0, slash);
            Keys.Entry entry = keys.get(key);
            if (entry == null) {
                console.warning(e, "undefined key \"" + key + "\"");
                continue;
            }

            String href = entry.getHref();
            if (href != null) {
                if (slash >= 0 && href.indexOf('#') >= 0) {
                    href = href + "/" + keyref.substring(slash + 1);
                }
                e.setAttributeNS(null, "href", href);
                if (DITAUtil.hasClass(e, "map/topicref")) {
                    for (String name : new String[] { "scope", "format" }) {
                        String value = entry.getAttribute(null, name);
                        if (value != null && !e.hasAttributeNS(null, name)) {
                            e.setAttributeNS(null, name, value);
                        }
                    }
                }
            }

            if (!e.hasChildNodes() && !DITAUtil.hasClass(e, "map/topicref")) {
                String text = keyText(entry);
                if (text != null) {
                    e.setTextContent(text);
                }
            }
        }
    }

    private static void collectWithKeyref(Element e, List<Element> list) {
        if (DOMUtil.getNonEmptyAttribute(e, null, "keyref") != null) {
            list.add(e);
        }
        for (Node child = e.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.getNodeType() == Node.ELEMENT_NODE) {
                collectWithKeyref((Element) child, list);
            }
        }
    }

    /**
     * The text of a key: its keyword, else its linktext, else its navtitle; null if none.
     */
    private static String keyText(Keys.Entry entry) {
        Element meta = entry.getMeta();
        Element text = null;
        if (meta != null) {
            Element keywords = DITAUtil.findChildByClass(meta, "topic/keywords");
            if (keywords != null) {
                text = DITAUtil.findChildByClass(keywords, "topic/keyword");
            }
            if (text == null) {
                text = DITAUtil.findChildByClass(meta, "map/linktext");
            }
            if (text == null) {
                text = DITAUtil.findChildByClass(meta, "topic/navtitle");
            }
        }
        String s = (text != null) ? text.getTextContent() : entry.getAttribute(null, "navtitle");
        if (s == null) {
            return null;
        }
        s = s.trim().replaceAll("\\s+", " ");
        return (s.length() == 0) ? null : s;
    }

    private void handleResources(Element root) {
        List<Element> list = new ArrayList<Element>();
        collectByClass(root, "topic/image", list);
        collectByClass(root, "topic/object", list);
        for (Element e : list) {
            boolean isImage = DITAUtil.hasClass(e, "topic/image");
            String attName = isImage ? "href" : "data";
            String value = DOMUtil.getNonEmptyAttribute(e, null, attName);
            if (value == null || "external".equals(e.getAttributeNS(null, "scope"))) {
                continue;
            }
            try {
                URL base = DOMUtil.getBaseURL(e);
                URL url = (base == null) ? new URL(value.trim()) : new URL(base, value.trim());
                String href = resourceHandler.handleResource(url, attName, isImage, destDir,
                                                             console);
                if (href != null) {
                    e.setAttributeNS(null, attName, href);
                }
            } catch (Exception ex) {
                error(e, "cannot handle resource \"" + value + "\": " + ex.getMessage());
            }
        }
    }

    // -------------------------------------------------------------------- chunks

    private void addMatter(int[] spec, boolean single) {
        if (spec == null) {
            return;
        }
        for (int page : spec) {
            Chunk chunk = null;
            for (int i = 0; i < MATTER_BITS.length; ++i) {
                if ((page & MATTER_BITS[i]) == 0) {
                    continue;
                }
                if (chunk == null) {
                    chunk = (single && !chunkList.isEmpty())
                        ? chunkList.get(0) : newChunk(MATTER_ROLES[i]);
                }
                chunk.add(new ChunkEntry(MATTER_TYPES[i], null, null, TOCType.NONE,
                                         MATTER_ROLES[i], null, null));
            }
        }
    }

    /**
     * A new chunk; the first one is named after the output file, the others after
     * <code>hint</code> (made unique).
     */
    private Chunk newChunk(String hint) {
        String name;
        if (chunkList.isEmpty()) {
            name = destName;
        } else {
            name = hint + outExtension;
            for (int i = 2; chunkNames.contains(name.toLowerCase(Locale.ROOT)); ++i) {
                name = hint + "-" + i + outExtension;
            }
        }
        chunkNames.add(name.toLowerCase(Locale.ROOT));
        Chunk chunk = new Chunk(name);
        chunkList.add(chunk);
        return chunk;
    }

    private static String baseName(LoadedTopic topic) {
        String path = topic.getAncestorDocument().url.getPath();
        String name = path.substring(path.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        return (dot > 0) ? name.substring(0, dot) : (name.length() == 0) ? "topic" : name;
    }

    private static void collectByClass(Element e, String cls, List<Element> list) {
        for (Node child = e.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.getNodeType() == Node.ELEMENT_NODE) {
                if (DITAUtil.hasClass((Element) child, cls)) {
                    list.add((Element) child);
                }
                collectByClass((Element) child, cls, list);
            }
        }
    }

    /**
     * Tests whether the href of <code>ref</code> points to the topic <code>topicId</code> of the
     * document <code>docURI</code> (or to that document, when the topic is its first one).
     */
    private static boolean pointsTo(Element ref, String docURI, String topicId,
                                    boolean isFirstTopic) {
        String href = DOMUtil.getNonEmptyAttribute(ref, null, "href");
        if (href == null || docURI == null) {
            return false;
        }
        try {
            URL url = new URL(href.trim());
            if (!Transcluder.withoutFragment(url).toExternalForm()
                .equals(new URL(docURI).toExternalForm())) {
                return false;
            }
            String ref2 = url.getRef();
            if (ref2 == null || ref2.length() == 0) {
                return isFirstTopic;
            }
            int slash = ref2.indexOf('/');
            return (slash < 0 ? ref2 : ref2.substring(0, slash)).equals(topicId);
        } catch (MalformedURLException e) {
            return false;
        }
    }

    // -------------------------------------------------------------------- output

    private File[] write(Chunk[] chunks, File destDir, String dest) throws IOException {
        List<File> files = new ArrayList<File>();
        Element map = mainMap.document.getDocumentElement();
        String docLang = lang;
        if (docLang == null) {
            docLang = DOMUtil.getNonEmptyAttribute(map, DOMUtil.XML_NS_URI, "lang");
        }
        if (docLang == null) {
            docLang = "en";
        }

        Map<ChunkEntry, String> entryFiles = new IdentityHashMap<ChunkEntry, String>();
        for (Chunk chunk : chunks) {
            Document out = LoadDocument.createDocument();
            Element root = out.createElementNS(DITAC_NS, "ditac:chunk");
            root.setAttributeNS(null, "file", chunk.rootName);
            root.setAttributeNS(DOMUtil.XML_NS_URI, "xml:lang", docLang);
            out.appendChild(root);

            for (ChunkEntry entry : chunk.getEntries()) {
                entryFiles.put(entry, chunk.rootName);
                Element e = entryElement(out, "ditac:entry", entry);
                if (entry.loadedTopic != null) {
                    e.appendChild(out.importNode(entry.loadedTopic.element, true));
                }
                root.appendChild(e);
            }

            File file = new File(destDir, stripExtension(chunk.rootName) + ".ditac");
            save(out, file);
            files.add(file);
        }

        Document lists = LoadDocument.createDocument();
        Element root = lists.createElementNS(DITAC_NS, "ditac:lists");
        root.setAttributeNS(DOMUtil.XML_NS_URI, "xml:lang", docLang);
        lists.appendChild(root);

        Element toc = lists.createElementNS(DITAC_NS, "ditac:toc");
        root.appendChild(toc);
        Stack<TOCItem> stack = new Stack<TOCItem>();
        stack.push(new TOCItem(null, toc));
        for (Chunk chunk : chunks) {
            for (ChunkEntry entry : chunk.getEntries()) {
                if (entry.type != ChunkEntry.Type.TOPIC) {
                    continue;
                }
                while (!stack.peek().isParent(entry)) {
                    stack.pop();
                }
                Element e = entryElement(lists, "ditac:tocEntry", entry);
                String file = entryFiles.get(entry);
                e.setAttributeNS(null, "file", file);
                e.setAttributeNS(null, "href", file + "#" + entry.loadedTopic.topicId);
                String title = (entry.title != null) ? entry.title
                    : getTitleFromChild(entry.loadedTopic.element);
                if (title != null) {
                    e.setAttributeNS(null, "title", title);
                }
                if (entry.tocType != TOCType.NONE) {
                    stack.peek().tocElement.appendChild(e);
                }
                // Pushed even when hidden, so that its descendants are hidden too.
                stack.push(new TOCItem(entry, e));
            }
        }

        Element chunkList = lists.createElementNS(DITAC_NS, "ditac:chunks");
        root.appendChild(chunkList);
        for (Chunk chunk : chunks) {
            Element e = lists.createElementNS(DITAC_NS, "ditac:chunk");
            e.setAttributeNS(null, "file", chunk.rootName);
            chunkList.appendChild(e);
        }

        File file = new File(destDir, stripExtension(dest) + ".ditac_lists");
        save(lists, file);
        files.add(file);
        return files.toArray(new File[files.size()]);
    }

    private static Element entryElement(Document doc, String qName, ChunkEntry entry) {
        Element e = doc.createElementNS(DITAC_NS, qName);
        e.setAttributeNS(null, "type", entry.type.name().toLowerCase(Locale.ROOT));
        e.setAttributeNS(null, "role", entry.role);
        e.setAttributeNS(null, "tocType", entry.tocType.name().toLowerCase(Locale.ROOT));
        if (entry.number != null) {
            e.setAttributeNS(null, "number", String.join(" ", entry.number));
        }
        return e;
    }

    private static String stripExtension(String name) {
        int dot = name.lastIndexOf('.');
        return (dot > 0) ? name.substring(0, dot) : name;
    }

    private static void save(Document doc, File file) throws IOException {
        try {
            Transformer t = TransformerFactory.newDefaultInstance().newTransformer();
            t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            t.transform(new DOMSource(doc), new StreamResult(file));
        } catch (TransformerException e) {
            throw new IOException("cannot write \"" + file + "\": " + e.getMessage(), e);
        }
    }
}

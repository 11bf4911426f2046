/*
 * A small replacement for the ebook compiler's Processor, written from this project's callers
 * (the ebook add-on), over the JDK's DOM and the domutil replacement. It loads an ebook and its
 * pages, names the pages and checks the links between them. The conversion to the output
 * formats is a whole renderer: it is not available, and a run other than a dry run says so.
 */
package com.obdelio.ebookc.process;

import com.obdelio.domutil.ConsoleHelper;
import com.obdelio.domutil.DOMUtil;
import com.obdelio.domutil.Loader;
import com.obdelio.domutil.LoaderImpl;
import com.obdelio.domutil.Resolver;
import com.obdelio.util.Console;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URIComponent;
import com.obdelio.util.URLUtil;
import com.obdelio.util.XMLText;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Processes an ebook: an {http://www.obdelio.com/schema/ebook}book whose divisions (part,
 * chapter, section, ...) hold their content or point to an XHTML page by their href attribute.
 * Each division but those marked samepage="true" starts a page, named by its pagename attribute,
 * or else by its href, its xml:id or its position. Errors go to the console.
 */
public class Processor {
    public static final String EBOOK_NS_URI = "http://www.obdelio.com/schema/ebook";
    private static final String XHTML_NS_URI = "http://www.w3.org/1999/xhtml";
    private static final String[] DIVISIONS = {
        "book", "part", "appendices", "chapter", "appendix", "section", "frontmatter",
        "backmatter", "toc", "lot", "lof", "loe", "lox", "index"
    };
    private static final String PAGE_NAME = "PAGE_NAME";

    protected final ConsoleHelper console;
    /**
     * The profile made by initProfile from the one given to setProfile; null: no profiling.
     */
    protected Profile profile;

    private Resolver resolver;
    private String[] profileSpec;
    private boolean dryRun;

    public Processor(Console console) {
        this.console = (console instanceof ConsoleHelper)
            ? (ConsoleHelper) console : new ConsoleHelper(console);
    }

    /**
     * The resolver of the DTDs of the loaded documents and of the hrefs of the divisions.
     */
    public void setResolver(Resolver resolver) {
        this.resolver = resolver;
    }

    /**
     * Profiling attributes as pairs: attribute name ("local", "xml:local" or "{uri}local"),
     * white-space separated values. Null: no profiling.
     */
    public void setProfile(String[] profile) {
        profileSpec = profile;
    }

    /**
     * A dry run loads and checks the ebook and writes nothing.
     */
    public void setDryRun(boolean dryRun) {
        this.dryRun = dryRun;
    }

    /**
     * The only option is "debug" (true or false): show the debug messages.
     */
    public void setOption(String name, String value) {
        if (!"debug".equals(name)) {
            throw new IllegalArgumentException("unknown option \"-" + name + "\"");
        }
        if (!"true".equals(value) && !"false".equals(value)) {
            throw new IllegalArgumentException("option \"-debug\": \"true\" or \"false\" expected");
        }
        if ("true".equals(value)) {
            console.setVerbosity(Console.MessageType.DEBUG);
        }
    }

    protected Loader createDocumentLoader() {
        return new LoaderImpl(console);
    }

    /**
     * Makes the profile. Returns false, after reporting an error, when it is malformed.
     */
    protected boolean initProfile() {
        profile = null;
        if (profileSpec != null) {
            if (profileSpec.length % 2 != 0) {
                console.error("malformed profile " + Arrays.toString(profileSpec) +
                              ": attribute name and values pairs expected");
                return false;
            }
            profile = new Profile(profileSpec);
        }
        return true;
    }

    /**
     * Loads the book. Returns null, after reporting an error, when it cannot be loaded or is not
     * an ebook.
     */
    protected Document doLoadBook(URL url) {
        Document doc = load(url, null);
        if (doc != null &&
            !DOMUtil.hasName(doc.getDocumentElement(), EBOOK_NS_URI, "book")) {
            console.error(doc.getDocumentElement(), "\"" + url + "\" is not an ebook: its root " +
                          "element is not {" + EBOOK_NS_URI + "}book");
            return null;
        }
        return doc;
    }

    private Document load(URL url, Element referrer) {
        console.verbose("Loading \"" + url + "\"...");
        Loader loader = createDocumentLoader();
        if (resolver != null) {
            loader.setEntityResolver(resolver.getEntityResolver());
        }

        try (InputStream in = URLUtil.openStreamNoCache(url)) {
            return loader.load(in, url);
        } catch (IOException e) {
            console.error(referrer, "cannot load \"" + url + "\": " + ThrowableUtil.reason(e));
            return null;
        }
    }

    /**
     * Loads the book found at <code>url</code> and its pages, names the pages and checks the
     * links of the pages. Returns the book, its page divisions carrying their page names, or null
     * when the book cannot be loaded or when this is not a dry run: the output formats are not
     * available.
     */
    public Document process(URL url, File outDir) throws IOException {
        if (!initProfile()) {
            return null;
        }
        Document book = doLoadBook(url);
        if (book == null) {
            return null;
        }
        if (profile != null) {
            profile.process(book);
        }

        Map<String, Document> docs = new LinkedHashMap<String, Document>();
        docs.put(url.toExternalForm(), book);
        addPages(book.getDocumentElement(), true, docs, new HashSet<String>());

        Map<String, Set<String>> ids = new HashMap<String, Set<String>>();
        for (Map.Entry<String, Document> entry : docs.entrySet()) {
            Set<String> set = new HashSet<String>();
            collectIds(entry.getValue().getDocumentElement(), set);
            ids.put(entry.getKey(), set);
        }
        for (Document doc : docs.values()) {
            checkLinks(doc.getDocumentElement(), ids);
        }

        if (!dryRun) {
            console.error("cannot convert \"" + url + "\" to \"" + outDir + "\": the conversion " +
                          "of ebooks to output formats is not available");
            return null;
        }
        return book;
    }

    private void addPages(Element division, boolean root, Map<String, Document> docs,
                          Set<String> pageNames) {
        String href = DOMUtil.getNonEmptyAttribute(division, null, "href");
        String samePage = DOMUtil.getNonEmptyAttribute(division, null, "samepage");

        if (!(root ? href == null : "true".equals(samePage))) {
            String name = DOMUtil.getNonEmptyAttribute(division, null, "pagename");
            if (name == null && href != null) {
                name = URIComponent.getBaseName(href.split("#")[0]);
                int dot = (name == null) ? -1 : name.lastIndexOf('.');
                name = (dot > 0) ? name.substring(0, dot) : name;
            }
            if (name == null) {
                name = DOMUtil.getNonEmptyAttribute(division, DOMUtil.XML_NS_URI, "id");
            }
            if (name == null) {
                name = "page-" + (1 + pageNames.size());
            }
            if (!pageNames.add(name)) {
                console.error(division, "duplicate page name \"" + name + "\"");
            }
            division.setUserData(PAGE_NAME, name, null);
        }

        if (href != null) {
            URL url = resolve(division, href);
            if (url == null) {
                console.error(division, "malformed href \"" + href + "\"");
            } else if (!docs.containsKey(url.toExternalForm())) {
                Document page = load(url, division);
                if (page != null) {
                    if (profile != null) {
                        profile.process(page);
                    }
                    docs.put(url.toExternalForm(), page);
                }
            }
        }

        for (Node child = division.getFirstChild(); child != null;
             child = child.getNextSibling()) {
            if (child.getNodeType() == Node.ELEMENT_NODE &&
                EBOOK_NS_URI.equals(child.getNamespaceURI()) &&
                Arrays.asList(DIVISIONS).contains(child.getLocalName())) {
                addPages((Element) child, false, docs, pageNames);
            }
        }
    }

    /**
     * Returns the fragment-free URL of the page of a division: href mapped by the resolver, or
     * else resolved against the base URL of the division; null when malformed.
     */
    private URL resolve(Element division, String href) {
        String mapped = (resolver == null) ? null : resolver.resolveURI(href);
        try {
            URL url = (mapped != null) ? URLUtil.createURL(mapped)
                : URLUtil.createURL(DOMUtil.getBaseURL(division), href);
            return (url.getRef() == null) ? url : URLUtil.setRawFragment(url, null);
        } catch (MalformedURLException e) {
            return null;
        }
    }

    private static void collectIds(Element elem, Set<String> ids) {
        String id = DOMUtil.getNonEmptyAttribute(elem, null, "id");
        if (id != null) {
            ids.add(id.trim());
        }
        id = DOMUtil.getNonEmptyAttribute(elem, DOMUtil.XML_NS_URI, "id");
        if (id != null) {
            ids.add(id.trim());
        }

        for (Node child = elem.getFirstChild(); child != null;
             child = child.getNextSibling()) {
            if (child.getNodeType() == Node.ELEMENT_NODE) {
                collectIds((Element) child, ids);
            }
        }
    }

    /**
     * Reports the XHTML links ("a" elements) to an element, by its ID, of the book or of one of
     * its pages which is not found there. Links to other resources are not checked.
     */
    private void checkLinks(Element elem, Map<String, Set<String>> ids) {
        String href;
        if (DOMUtil.hasName(elem, XHTML_NS_URI, "a") &&
            (href = DOMUtil.getNonEmptyAttribute(elem, null, "href")) != null) {
            try {
                URL url = URLUtil.createURL(DOMUtil.getBaseURL(elem), href.trim());
                String fragment = URLUtil.getFragment(url);
                Set<String> pageIds =
                    ids.get(URLUtil.setRawFragment(url, null).toExternalForm());
                if (fragment != null && pageIds != null && !pageIds.contains(fragment)) {
                    console.error(elem, "broken link \"" + href + "\": no element has ID \"" +
                                  fragment + "\" in \"" + URLUtil.setRawFragment(url, null) +
                                  "\"");
                }
            } catch (MalformedURLException e) {
                console.error(elem, "malformed link \"" + href + "\"");
            }
        }

        for (Node child = elem.getFirstChild(); child != null;
             child = child.getNextSibling()) {
            if (child.getNodeType() == Node.ELEMENT_NODE) {
                checkLinks((Element) child, ids);
            }
        }
    }

    /**
     * Returns the name of the first page of a book returned by process, or null when it has no
     * page.
     */
    public static String getFirstPageName(Document ebookImage) {
        return firstPageName(ebookImage.getDocumentElement());
    }

    private static String firstPageName(Element elem) {
        String name = (String) elem.getUserData(PAGE_NAME);
        for (Node child = elem.getFirstChild(); child != null && name == null;
             child = child.getNextSibling()) {
            if (child.getNodeType() == Node.ELEMENT_NODE) {
                name = firstPageName((Element) child);
            }
        }
        return name;
    }

    /**
     * Conditional processing: removes the elements having a profiling attribute none of whose
     * values is one of the values the profile gives this attribute.
     */
    public static final class Profile {
        private final Map<String, Set<String>> values = new HashMap<String, Set<String>>();

        Profile(String[] pairs) {
            for (int i = 0; i < pairs.length; i += 2) {
                values.put(pairs[i], new HashSet<String>(
                    Arrays.asList(XMLText.splitList(pairs[i + 1]))));
            }
        }

        public void process(Document doc) {
            Element root = doc.getDocumentElement();
            if (root != null) {
                process(root);
            }
        }

        private void process(Element elem) {
            Node child = elem.getFirstChild();
            while (child != null) {
                Node next = child.getNextSibling();
                if (child.getNodeType() == Node.ELEMENT_NODE) {
                    if (isExcluded((Element) child)) {
                        elem.removeChild(child);
                    } else {
                        process((Element) child);
                    }
                }
                child = next;
            }
        }

        private boolean isExcluded(Element elem) {
            for (Map.Entry<String, Set<String>> entry : values.entrySet()) {
                String name = entry.getKey();
                String ns = null;
                if (name.startsWith("xml:")) {
                    ns = DOMUtil.XML_NS_URI;
                    name = name.substring(4);
                } else if (name.startsWith("{") && name.indexOf('}') > 0) {
                    ns = name.substring(1, name.indexOf('}'));
                    name = name.substring(name.indexOf('}') + 1);
                }

                String value = DOMUtil.getNonEmptyAttribute(elem, ns, name);
                if (value != null &&
                    !Arrays.stream(XMLText.splitList(value)).anyMatch(entry.getValue()::contains)) {
                    return true;
                }
            }
            return false;
        }
    }
}

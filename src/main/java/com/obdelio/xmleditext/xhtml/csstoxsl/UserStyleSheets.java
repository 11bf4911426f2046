/*
 * Finds the CSS style sheets that an XHTML document references through link and style elements
 * and, for a given element, returns the style specs that apply to it. findStyleSpec rebuilds a
 * cached list of entries whenever it is asked about an element of a document other than the cached
 * one; reset clears that cache. Loading first picks a preferred style set name, then walks the
 * tree in document order, keeping sheets whose media, type and title fit. Document-wide sheets
 * share one entry at index 0, while scoped style elements add entries restricted to their parent's
 * subtree; load problems become console warnings.
 */
package com.obdelio.xmleditext.xhtml.csstoxsl;

import com.obdelio.util.Console;
import com.obdelio.util.Console.MessageType;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.Constants;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.Node.Type;
import com.obdelio.xml.doc.TextNode;
import com.obdelio.xml.doc.Tree;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.resolve.XMLCatalogs;
import com.obdelio.xmledit.cssparser.ParseUtil;
import com.obdelio.xmledit.stylesheet.StyleParser;
import com.obdelio.xmledit.stylesheet.StyleParser.Warning;
import com.obdelio.xmledit.stylesheet.StyleSheet;
import com.obdelio.xmledit.stylesheet.StyleSheetLoader;
import com.obdelio.xmledit.stylesheet.StyleSpec;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public final class UserStyleSheets
{
    /**
     * May be null, in which case every warning is dropped.
     */
    public final Console console;
    private StyleSheetLoader loader;

    private Document document;
    private Entry[] entries;

    /**
     * Pairs a subtree with the combined sheet used inside it. While loading, the document-wide
     * entry has the document as its subtree; once loading ends it is null.
     */
    private static final class Entry
    {
        // Any node matching a rule of <code>styleSheet</code> must be
        // a descendant of this subtree.
        public final Tree subTree;
        public final StyleSheet styleSheet;

        public Entry(Tree subTree, StyleSheet styleSheet)
        {
            this.subTree = subTree;
            this.styleSheet = styleSheet;
        }
    }

    public static final Name HEAD_ELEMENT =
        Name.get(Namespace.XHTML, "head");

    public static final Name META_ELEMENT =
        Name.get(Namespace.XHTML, "meta");

    public static final Name LINK_ELEMENT =
        Name.get(Namespace.XHTML, "link");

    public static final Name STYLE_ELEMENT =
        Name.get(Namespace.XHTML, "style");

    public static final Name HTTP_EQUIV_ATTR =
        Name.get(Namespace.NONE, "http-equiv");

    public static final Name CONTENT_ATTR =
        Name.get(Namespace.NONE, "content");

    public static final Name TITLE_ATTR =
        Name.get(Namespace.NONE, "title");

    public static final Name REL_ATTR =
        Name.get(Namespace.NONE, "rel");

    public static final Name HREF_ATTR =
        Name.get(Namespace.NONE, "href");

    public static final Name TYPE_ATTR =
        Name.get(Namespace.NONE, "type");

    public static final Name MEDIA_ATTR =
        Name.get(Namespace.NONE, "media");

    public static final Name SCOPED_ATTR =
        Name.get(Namespace.NONE, "scoped");

    private static final Name DEFAULT_STYLE_PROP =
        Name.get(Constants.PROPERTY_NAMESPACE, "Default-Style");

    public UserStyleSheets(Console console)
    {
        this.console = console;
        this.loader = new StyleSheetLoader();
    }

    /**
     * Clearing the cached document forces the next findStyleSpec call to reload, even for the same
     * document.
     */
    public void reset()
    {
        if (document != null) {
            document = null;
            entries = null;
        }
    }

    public int findStyleSpec(Element elem, StyleSpec[] ss)
    {
        // The document is compared by identity; a null document loads no entries, so the method
        // returns 0.
        Document doc = elem.getDocument();

        if (doc != document) {
            loadFrom(doc);
        }

        if (entries != null) {
            // Searching from the end returns the result of the last entry whose subtree contains
            // elem, falling back to the null-subtree document entry. One lookup is enough because
            // each scoped sheet already contains the document-wide and enclosing rules merged in
            // while loading.
            for (int i = entries.length - 1; i >= 0; --i) {
                Entry e = entries[i];

                if (e.subTree == null || e.subTree.isAncestorOf(elem)) {
                    return e.styleSheet.findStyleSpec(elem, ss);
                }
            }
        }

        return 0;
    }

    private void loadFrom(Document doc)
    {
        document = doc;
        entries = null;

        if (doc != null) {
            String set = findSetName(doc);

            ArrayList<Entry> list = new ArrayList<Entry>();
            doLoadFrom(doc.getRootElement(), set, list);

            int size = list.size();

            if (size == 0) {
                entries = null;
            } else {
                entries = new Entry[size];
                list.toArray(entries);

                // Only add() creates document-wide entries, always at index 0. Its subtree is
                // nulled only after the walk, because doLoadFrom still needs the document as
                // subtree for its ancestor tests.
                if (entries[0].subTree == doc) {
                    entries[0] = new Entry(null, entries[0].styleSheet);
                }
            }
        }
    }

    /**
     * Returns the lowercased set name or null. A Default-Style document property wins, then a
     * default-style meta element in head, then the title of the first titled persistent stylesheet
     * link. A meta found after such a link still wins, because set is returned before namedSet.
     */
    private static String findSetName(Document doc)
    {
        // Document property.
        String set = (String) doc.getProperty(DEFAULT_STYLE_PROP);
        if (set != null) {
            return set.toLowerCase();
        }

        String namedSet = null;

        // HTML.
        Element head = doc.getRootElement().getChildElement(0);

        if (head != null && head.getName() == HEAD_ELEMENT) {
            // One-slot out-parameter that isCSSLink fills with whether rel was "alternate
            // stylesheet".
            boolean[] alternate = new boolean[1];

            Node child = head.getFirstChild();
            while (child != null) {
                if (child.getType() != Type.ELEMENT) {
                    child = child.getNextSibling();
                    continue;
                }

                Element elem = (Element) child;
                Name elemName = elem.getName();

                // Only the first link with a non-blank title sets namedSet; a link whose title
                // collapses to "" leaves it null, so a later link may still set it.
                if (namedSet == null &&
                    elemName == LINK_ELEMENT && hasCompatibleMedia(elem) &&
                    isCSSLink(elem, alternate) != null && !alternate[0]) {
                    // Named set.

                    String title = elem.getAttribute(TITLE_ATTR);
                    if (title != null) {
                        String set2 = XMLText.collapseWhiteSpace(title);

                        if (set2.length() > 0) {
                            namedSet = set2.toLowerCase();
                        }
                    }
                } else if (elemName == META_ELEMENT) {
                    String httpEquiv = elem.getAttribute(HTTP_EQUIV_ATTR);
                    if (httpEquiv != null &&
                        httpEquiv.trim().toLowerCase().equals("default-style")) {
                        String set2 = elem.getAttribute(CONTENT_ATTR);
                        if (set2 != null) {
                            set2 = XMLText.collapseWhiteSpace(set2);

                            if (set2.length() > 0) {
                                set = set2.toLowerCase();
                                break;
                            }
                        }
                    }
                }

                child = child.getNextSibling();
            }
        }

        return (set != null) ? set : namedSet;
    }

    private static boolean hasCompatibleMedia(Element elem)
    {
        String spec = elem.getAttribute(MEDIA_ATTR);

        // A missing media attribute counts as compatible; otherwise a substring test, so "print,
        // screen" passes.
        return (spec == null) ?
            true : (spec.indexOf("screen") >= 0 ||
                    spec.indexOf("obdelio-xml-editor") >= 0 ||
                    spec.indexOf("all") >= 0);
    }

    private static String isCSSLink(Element elem, boolean[] alternate)
    {
        // Returns the trimmed href of a CSS link, or null. rel must equal "stylesheet" or
        // "alternate stylesheet" after whitespace collapsing and lowercasing, so "Alternate
        // StyleSheet" matches but "stylesheet icon" does not.
        String rel = elem.getAttribute(REL_ATTR);
        if (rel == null) {
            return null;
        }

        rel = XMLText.collapseWhiteSpace(rel).toLowerCase();

        if ("stylesheet".equals(rel)) {
            if (alternate != null) {
                // The flag is set before the href and type checks, so it may change even when null
                // is returned.
                alternate[0] = false;
            }
        } else if ("alternate stylesheet".equals(rel)) {
            if (alternate != null) {
                alternate[0] = true;
            }
        } else {
            return null;
        }

        String href = elem.getAttribute(HREF_ATTR);
        if (href == null || (href = href.trim()).length() == 0) {
            return null;
        }

        String type = elem.getAttribute(TYPE_ATTR);
        if (type == null) {
            // Without a type, the href must end with ".css" in any case, e.g. "main.CSS". For an
            // href shorter than four characters the start offset is negative, regionMatches
            // returns false and the link is rejected.
            if (!href.regionMatches(true, href.length() - 4, ".css", 0, 4)) {
                return null;
            }
        } else {
            if (!type.trim().toLowerCase().equals("text/css")) {
                return null;
            }
        }

        return href;
    }

    // HTML.

    private void doLoadFrom(Element elem, String set, List<Entry> list)
    {
        // Children are visited only for elements not accepted as a link or style, so elements
        // inside an accepted link or style are never searched; a link or style that fails a test
        // is still descended into.
        Name elemName = elem.getName();
        String href;
        boolean[] alternate = new boolean[1];

        if (elemName == LINK_ELEMENT && hasCompatibleMedia(elem) &&
            (href = isCSSLink(elem, alternate)) != null &&
            isMemberOfSet(elem, set, alternate)) {
            StyleSheet ss = loadStyleSheet(href, elem);
            if (ss != null) {
                add(elem.getDocument(), ss, list);
            }
        } else if (elemName == STYLE_ELEMENT && hasCompatibleMedia(elem) &&
                   isMemberOfSet(elem, set, null) && isCSS(elem)) {
            StyleSheet ss = loadStyleSheet(null, elem);

            if (ss != null) {
                // A scoped sheet applies to the parent element's subtree. Going back through the
                // list, an entry for the same scope absorbs the new rules; otherwise the nearest
                // entry whose subtree is an ancestor of the scope supplies base rules, so outer
                // rules still apply inside. That base is copied before merging so the outer entry
                // is not changed.
                if (elem.hasAttribute(SCOPED_ATTR)) {
                    Element scope = elem.getParentElement();
                    if (scope != null) {
                        boolean add = true;

                        StyleSheet top = null;

                        for (int i = list.size() - 1; i >= 0; --i) {
                            Entry e = list.get(i);

                            if (e.subTree == scope) {
                                // Complete merge.
                                e.styleSheet.merge(ss);
                                add = false;

                                break;
                            }

                            if (e.subTree.isAncestorOf(scope)) {
                                top = e.styleSheet;
                                break;
                            }
                        }

                        if (add) {
                            if (top == null) {
                                top = ss;
                            } else {
                                StyleSheet ss2 = top;
                                top = ss2.copy();
                                top.merge(ss);
                            }

                            list.add(new Entry(scope, top));
                        }
                    }
                } else {
                    add(elem.getDocument(), ss, list);
                }
            }
        } else {
            Node child = elem.getFirstChild();
            while (child != null) {
                if (child.getType() == Type.ELEMENT) {
                    doLoadFrom((Element) child, set, list);
                }

                child = child.getNextSibling();
            }
        }
    }

    private static boolean isCSS(Element elem)
    {
        String type = elem.getAttribute(TYPE_ATTR);

        return (type == null) ?
            true : (type.trim().toLowerCase().equals("text/css"));
    }

    /**
     * An untitled element is a member unless it is an alternate link. A titled one is a member
     * only if its collapsed, lowercased title equals set, so with no set name every titled sheet
     * is left out.
     */
    private static boolean isMemberOfSet(Element elem, String set,
                                         boolean[] alternate)
    {
        String title = elem.getAttribute(TITLE_ATTR);

        if (title == null) {
            return (alternate != null && alternate[0]) ? false : true;
        }

        return XMLText.collapseWhiteSpace(title).toLowerCase().equals(set);
    }

    private StyleSheet loadStyleSheet(String href, Element styler)
    {
        // Returns null after any failure; an unresolvable or unreadable source is reported as a
        // warning, while an empty style element is skipped without one.
        StyleSheet ss = null;

        if (href == null) {
            // <style>.

            String css = loadStyleSource(styler);
            if (css != null) {
                try {
                    ss = loader.load(css, styler.getBaseURL(),
                                     StyleSheetLoader.SCREEN, null);
                    // Warnings are fetched from the shared loader right after each load.
                    reportWarnings(loader.getWarnings());
                } catch (IOException e) {
                    reportWarning(
                        styler,
                        Msg.msg("cannotLoadStyle", styler.getXPath(),
                                ThrowableUtil.reason(e)));
                }
            }
        } else {
            // <link>.

            URL url = null;
            try {
                // The href is resolved against the element's base URL through the XML catalogs; a
                // malformed URL is treated like an unresolved one and reported as an invalid href.
                url = XMLCatalogs.resolveURI(href, styler.getBaseURL());
            } catch (MalformedURLException e) {
            }

            if (url == null) {
                reportWarning(styler, Msg.msg("invalidAttr", href, "href"));
            } else {
                try {
                    ss = loader.load(ParseUtil.loadSource(url), url,
                                     StyleSheetLoader.SCREEN, null);
                    reportWarnings(loader.getWarnings());
                } catch (IOException e) {
                    reportWarning(
                        styler,
                        Msg.msg("cannotLoadCSS", URLUtil.toLabel(url),
                                ThrowableUtil.reason(e)));
                }
            }
        }

        return ss;
    }

    private static String loadStyleSource(Element styler)
    {
        // Comment children are appended along with text children, so CSS wrapped in a comment
        // inside the style element is still read. A result that trims to "" gives null.
        StringBuilder buf = new StringBuilder();
        Node child = styler.getFirstChild();

        while (child != null) {
            switch (child.getType()) {
            case COMMENT:
            case TEXT:
                {
                    buf.append(((TextNode) child).getText());
                }
                break;
            default:
                break;
            }

            child = child.getNextSibling();
        }

        String source = buf.toString().trim();
        return (source.length() > 0) ? source : null;
    }

    private static void add(Document doc, StyleSheet ss, List<Entry> list)
    {
        // Each document-wide sheet is merged into every existing entry, scoped ones included.
        // Example: with [doc A, scope P holding A+S], adding B gives A+B and A+S+B. The first such
        // sheet starts a document entry at index 0 and becomes that entry's sheet itself.
        boolean add = true;

        for (Entry e : list) {
            e.styleSheet.merge(ss);

            if (e.subTree == doc) {
                add = false;
                // NO break here. Merge in all.
            }
        }

        if (add) {
            list.add(0, new Entry(doc, ss));
        }
    }

    // Errors and Warnings.

    private void reportWarnings(Warning[] warnings)
    {
        if (console != null) {
            for (Warning w : warnings) {
                console.showMessage(w.toString(), MessageType.WARNING);
            }
        }
    }

    private void reportWarning(Element elem, String msg)
    {
        if (console != null) {
            // The message is formatted together with the element it concerns.
            console.showMessage(StyleParser.Warning.toString(elem, msg),
                                MessageType.WARNING);
        }
    }
}

/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.obdelio.xmleditext.docbook;

import com.obdelio.util.ArrayUtil;
import com.obdelio.util.StringList;
import com.obdelio.util.URLUtil;
import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.NamespaceToPrefixes;
import com.obdelio.xml.validate.Diagnostic;
import com.obdelio.xml.validate.DiagnosticImpl;
import com.obdelio.xmleditapp.cmd.link.Anchor;
import com.obdelio.xmleditapp.cmd.link.BasicLinkScheme;
import com.obdelio.xmleditapp.cmd.link.LinkSchemeUtil;
import com.obdelio.xmleditapp.cmd.link.LinkType;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class DBLinkScheme extends BasicLinkScheme
{
    protected static final class DBLinkSpec extends LinkSpec
    {
        /**
         * True only when the element's local name is olink, whatever its namespace; it switches
         * emptyAttributeValue and canTarget to the document-name rules.
         */
        public final boolean isOlink;

        public DBLinkSpec(Name elementName,
                          Name[] attributeNames,
                          String[] values,
                          String titleAttrName)
        {
            super(null, elementName, attributeNames, values, titleAttrName);

            this.isOlink = "olink".equals(elementName.localPart);
        }

        /**
         * For an olink this fills the empty targetdoc value with a name of the document holding
         * the anchor; for example, an anchor whose URL maps to {"guide","manual"} yields "guide".
         * With no set or no name for that URL, it defers to the base class.
         */
        protected String emptyAttributeValue(Name attrName, AnchorImpl anchor)
        {
            if (isOlink) {
                // The olink spec's values are {"", "$anchor"}, so targetdoc is the only attribute
                // with an empty value that can reach this branch.
                assert(attrName == TARGETDOC_ATTRIBUTE);
                DBAnchor dbAnchor = (DBAnchor)anchor;

                if (dbAnchor.documentSet != null) {
                    String[] names = dbAnchor.documentSet.urlToNames.get(dbAnchor.location);
                    if (names != null) {
                        return names[0]; // Any name is possible.
                    }
                }
            }

            return super.emptyAttributeValue(attrName, anchor);
        }

        /**
         * An olink may target only anchors outside every document sharing a name with location.
         * Other links may target only anchors inside that name's documents. Example: location L is
         * named "a" with "a" mapping to [L], and the anchor is in M. An olink gets true because M
         * is not among "a"'s URLs, while an xref gets false.
         */
        public boolean canTarget(Anchor anchor, URL location)
        {
            DBAnchor dbAnchor = (DBAnchor)anchor;

            if (isOlink) {
                if (dbAnchor.documentSet == null) {
                    // Special case.
                    return false;
                }

                if (location == null) {
                    // Broken link.
                    return false;
                }

                String[] names = dbAnchor.documentSet.urlToNames.get(location);
                if (names == null) {
                    // Not an olinked document => cannot be pointed to by an olink.
                    return false;
                }

                // Any name of location whose URLs include the anchor's URL makes the anchor local,
                // and olinks must not point at local anchors.
                for (int i = 0, count = names.length; i < count; ++i) {
                    URL[] docs = dbAnchor.documentSet.nameToURLs.get(names[i]);
                    if (docs != null &&
                        ArrayUtil.indexOf(docs, dbAnchor.location) >= 0) {
                        return false;
                    }
                }

                return true;
            } else {
                if (dbAnchor.documentSet == null) {
                    // In principle, this should not happen.
                    return true;
                }

                if (location == null) {
                    // Broken link.
                    return false;
                }

                // One name can map to several URLs, because collectAllAnchors also registers each
                // anchor's own URL under the document's name.
                String[] names = dbAnchor.documentSet.urlToNames.get(location);
                if (names == null) {
                    // Not an olinked document => cannot be pointed to by an
                    // xref, link, etc.
                    return false;
                } else if (names.length > 1) {
                    // Duplicate olinked documents => can only target one of
                    // them.
                    return location.equals(dbAnchor.location);
                } else {
                    URL[] docs = dbAnchor.documentSet.nameToURLs.get(names[0]);
                    if (docs != null) { // Should be != null.
                        return ArrayUtil.indexOf(docs, dbAnchor.location) >= 0;
                    } else {
                        return false;
                    }
                }
            }
        }
    }

    /**
     * Anchor that also carries the DocumentSet it was collected through; the set stays null when
     * the anchor came from a single document rather than from a documents list.
     */
    private static final class DBAnchor extends AnchorImpl
    {
        /**
         * Assigned by collectAllAnchors only after the base class has built the anchor.
         */
        public DocumentSet documentSet;

        /**
         * Computed on the first getLabel call and kept afterwards, so setting documentSet later
         * does not change an existing label.
         */
        private String label;

        public DBAnchor(AnchorSpec anchorSpec, URL location,
                        String id, String title)
        {
            super(anchorSpec, location, id, title);
        }

        /**
         * Prefixes the anchor value with the first name registered for its URL and a colon. For
         * example, name "guide" and value "intro" give "guide:intro", and without a set or a name
         * the label is just "intro".
         */
        public String getLabel()
        {
            if (label == null) {
                String name = null;

                if (documentSet != null) {
                    String[] names = documentSet.urlToNames.get(location);
                    if (names != null) {
                        name = names[0]; // Any name is possible.
                    }
                }

                if (name == null) {
                    label = value;
                } else {
                    StringBuilder buf = new StringBuilder(name);
                    buf.append(':');
                    buf.append(value);
                    label = buf.toString();
                }
            }

            return label;
        }
    }

    private static Namespace OLINKED_DOCS_NS =
        Namespace.get("http://www.obdelio.com/xmleditor/schema/olinked_docs");
    /**
     * A root element with this name marks a document as a list of olinked documents and routes
     * collectAnchors to collectAllAnchors.
     */
    private static final Name DOCUMENTS_ELEMENT =
        Name.get(OLINKED_DOCS_NS, "documents");

    /**
     * Many-to-many map between the URLs and the document names of one documents list; location is
     * that list's own URL and appears in notAnOlinkedDoc warnings.
     */
    private static final class DocumentSet
    {
        public final URL location;
        public final HashMap<URL, String[]> urlToNames;
        public final HashMap<String, URL[]> nameToURLs;

        public DocumentSet(URL location)
        {
            this.location = location;
            urlToNames = new HashMap<URL, String[]>();
            nameToURLs = new HashMap<String, URL[]>();
        }

        /**
         * Records the pair in both maps and skips a pair already present, so each array holds
         * distinct entries in insertion order and names[0] is the first name added for a URL.
         * Arrays are replaced by new ones rather than changed in place.
         */
        public void add(URL location, String name)
        {
            String[] names = urlToNames.get(location);
            if (names == null) {
                String[] newNames = { name };
                urlToNames.put(location, newNames);
            } else if (!StringList.contains(names, name)) {
                String[] newNames = StringList.append(names, name);
                urlToNames.put(location, newNames);
            }

            URL[] locations = nameToURLs.get(name);
            if (locations == null) {
                URL[] newLocations = { location };
                nameToURLs.put(name, newLocations);
            } else if (ArrayUtil.indexOf(locations, location) < 0) {
                URL[] newLocations = ArrayUtil.append(locations, location);
                nameToURLs.put(name, newLocations);
            }
        }
    }

    private static final Name XREF_ELEMENT =
        Name.get(Namespace.NONE, "xref");
    private static final Name LINK_ELEMENT =
        Name.get(Namespace.NONE, "link");
    private static final Name OLINK_ELEMENT =
        Name.get(Namespace.NONE, "olink");

    private static final Name ID_ATTRIBUTE =
        Name.get(Namespace.NONE, "id");

    protected static final Name LINKEND_ATTRIBUTE =
        Name.get(Namespace.NONE, "linkend");
    protected static final Name TARGETDOC_ATTRIBUTE =
        Name.get(Namespace.NONE, "targetdoc");
    protected static final Name TARGETPTR_ATTRIBUTE =
        Name.get(Namespace.NONE, "targetptr");

    /**
     * One anchor spec reads the id attribute of any element. The link specs come in the fixed
     * order link, xref, olink; link and olink pass "" as title attribute and xref passes null.
     */
    public DBLinkScheme()
    {
        super("DocBook",
              new AnchorSpec[] {
                  // Elements that can contain anchors.
                  // No anchors elements.
                  // Attributes that contain anchors (empty name = Element content).
                  new AnchorSpec(null, null, new Name[] { ID_ATTRIBUTE },
                                 new String[] { "$anchor" },
                                 null)
              },
              new LinkSpec[] {
                  // Elements that can link to anchors.
                  new DBLinkSpec(// Element
                                 LINK_ELEMENT,
                                 // Attributes
                                 new Name[] { LINKEND_ATTRIBUTE },
                                 // Values
                                 new String[] { "$anchor" },
                                 // TITLE attribute
                                 ""                                 
                  ),             
                            
                  new DBLinkSpec(// Element
                                 XREF_ELEMENT,
                                 // Attributes
                                 new Name[] { LINKEND_ATTRIBUTE },
                                 // Values
                                 new String[] { "$anchor" },
                                 // TITLE attribute
                                 null
                  ),

                  new DBLinkSpec(// Element
                                 OLINK_ELEMENT,
                                 // Attributes
                                 new Name[] { TARGETDOC_ATTRIBUTE,
                                              TARGETPTR_ATTRIBUTE },
                                 // Values
                                 new String[] { "", "$anchor" },                                 
                                 // TITLE attribute
                                 ""
                  ),
              },
              null);

        // Only link and xref go to the base check; olinks need the document set and are checked
        // separately by checkOlinks.
        checkedLinkSpecs = new LinkSpec[] { linkSpecs[0], linkSpecs[1] };
    }

    /**
     * Subclasses must put their linkend-style specs at indices 0 and 1, since those two are the
     * ones checked by the base check.
     */
    protected DBLinkScheme(String simpleName,
                           AnchorSpec[] anchorSpecs,
                           LinkSpec[] linkSpecs,
                           NamespaceToPrefixes namespaceToPrefixes)
    {
        super(simpleName, anchorSpecs, linkSpecs, namespaceToPrefixes);

        checkedLinkSpecs = new LinkSpec[] { linkSpecs[0], linkSpecs[1] };
    }

    /**
     * Returns the first spec whose element name is the same Name object as the link's name, or
     * null when no spec matches.
     */
    public LinkType parseLinkType(Element link)
    {
        Name name = link.getName();
        for (LinkSpec linkSpec : linkSpecs) {
            if (linkSpec.elementName == name) {
                return linkSpec;
            }
        }

        return null;
    }

    /**
     * The include flag is used only for a single document; for a documents list every listed
     * document is collected with include set to true.
     */
    public final Anchor[] collectAnchors(Document sourceDoc, boolean include)
        throws IOException
    {
        if (sourceDoc.getRootElement().getName() == DOCUMENTS_ELEMENT) {
            return collectAllAnchors(sourceDoc);
        }

        return super.collectAnchors(sourceDoc, include);
    }

    /**
     * Walks the direct children of the documents root and handles each document element in turn,
     * so a later failure throws away anchors already gathered. The result is an unordered array of
     * distinct anchors.
     */
    private Anchor[] collectAllAnchors(Document allDocs)
        throws IOException
    {
        Name docName = Name.get(OLINKED_DOCS_NS, "document");
        Name nameAtt = Name.get("name");
        Name locationAtt = Name.get("location");

        URL docsURL = allDocs.getSourceURL();
        DocumentSet documentSet = new DocumentSet(docsURL);
        HashSet<Anchor> anchors = new HashSet<Anchor>();

        Node child = allDocs.getRootElement().getFirstChild();
        while (child != null) {
            if (child.getType() == Node.Type.ELEMENT) {
                Element document = (Element)child;

                if (document.getName() == docName) {
                    String name = document.getAttribute(nameAtt);
                    if (name != null) {
                        name = name.trim();
                        // A name that is not an NCName is dropped so the name can be taken from
                        // the root id below.
                        if (!XMLText.isNCName(name)) {
                            name = null;
                        }
                    }

                    String s = document.getAnyURIAttribute(locationAtt, null);
                    URL location = null;

                    // An empty location counts as missing, as does one that URLUtil cannot resolve
                    // against the list's URL.
                    if (s != null && s.length() > 0) {
                        try {
                            location = URLUtil.createURL(docsURL, s);
                        } catch (MalformedURLException ignored) {
                        }
                    }

                    if (location == null) {
                        // The message gets an empty string when the location attribute is absent.
                        throw new IOException(Msg.msg("missingOrInvalidDocLocation", (s == null) ? "" : s));
                    }

                    Document doc = LinkSchemeUtil.loadDocument(this, location);

                    // The "???" placeholder counts as no name, the same as a null or empty name.
                    if (name == null ||
                        name.length() == 0 ||
                        "???".equals(name)) {
                        name = doc.getRootElement().getAttribute(idAttributeName());

                        if (name == null ||
                            name.length() == 0 ||
                            "???".equals(name)) {
                            throw new IOException(Msg.msg("cannotDetermineDocName", URLUtil.toLabel(location)));
                        }
                    }

                    // The document's URL is registered even when it yields no anchors, so
                    // canTarget and checkLinks still recognize it.
                    documentSet.add(location, name);

                    Anchor[] list = super.collectAnchors(doc, true);
                    int count = list.length;

                    for (int i = 0; i < count; ++i) {
                        DBAnchor anchor = (DBAnchor)list[i];

                        // An anchor's URL may differ from the loaded document's URL, and it is
                        // recorded under the same name.
                        documentSet.add(anchor.location, name);
                        // The cast holds because createAnchor always builds DBAnchor instances.
                        anchor.documentSet = documentSet;

                        anchors.add(anchor);
                    }
                }
            }

            child = child.getNextSibling();
        }

        // The HashSet drops anchors that compare equal, so the array order is unspecified.
        Anchor[] list = new Anchor[anchors.size()];
        anchors.toArray(list);
        return list;
    }

    /**
     * With the public constructor this is the id attribute.
     */
    private Name idAttributeName()
    {
        return anchorSpecs[0].attributeNames[0];
    }

    /**
     * Every anchor this scheme creates is a DBAnchor, which the casts in canTarget,
     * collectAllAnchors and checkLinks depend on.
     */
    protected final AnchorImpl createAnchor(AnchorSpec anchorSpec,
                                            URL location,
                                            String value, String title)
    {
        return new DBAnchor(anchorSpec, location, value, title);
    }

    private final LinkSpec[] checkedLinkSpecs;

    /**
     * The document set is read from the first anchor alone, so all anchors passed in are assumed
     * to share it. It is dropped when the checked document's URL is not listed, and olinks are
     * then not checked at all.
     */
    public final Diagnostic[] checkLinks(Document doc, Anchor[] anchors)
    {
        DocumentSet documentSet = null;
        if (anchors != null && anchors.length > 0) {
            documentSet = ((DBAnchor)anchors[0]).documentSet;
        }

        URL docLocation = doc.getSourceURL();
        if (documentSet != null && !documentSet.urlToNames.containsKey(docLocation)) {
            documentSet = null;
        }

        ArrayList<Diagnostic> diagnostics = new ArrayList<Diagnostic>();
        HashMap<String, AnchorImpl[]> anchorTable = new HashMap<String, AnchorImpl[]>();

        Element root = doc.getRootElement();
        checkAnchors(root, false, (anchors == null), anchorTable, diagnostics);

        if (anchors != null) {
            for (int i = 0; i < anchors.length; ++i) {
                AnchorImpl anchor = (AnchorImpl)anchors[i];

                // Anchors located in the checked document are skipped. Anchors from other
                // documents are appended under their value, so two anchors named "intro" in M and
                // N give the list [M's, N's].
                if (!anchor.location.equals(docLocation)) {
                    AnchorImpl[] list = anchorTable.get(anchor.value);
                    if (list == null) {
                        list = new AnchorImpl[] { anchor };
                    } else {
                        list = ArrayUtil.append(list, anchor);
                    }

                    anchorTable.put(anchor.value, list);
                }
            }
        }

        checkLinks(root, checkedLinkSpecs, anchorTable, diagnostics);
        if (documentSet != null) {
            checkOlinks(root, documentSet, anchorTable, diagnostics);
        }

        anchorTable = null;

        Diagnostic[] array = new Diagnostic[diagnostics.size()];
        diagnostics.toArray(array);
        return array;
    }

    /**
     * Walks the element tree depth-first and does not descend into an olink. An olink passes when
     * targetdoc is non-blank and not "???", and targetptr is absent or non-blank and not "???";
     * any other olink is reported as malformed.
     */
    private void checkOlinks(Element link,
                             DocumentSet documentSet,
                             Map<String, AnchorImpl[]> anchorTable,
                             List<Diagnostic> diagnostics)
    {
        if ("olink".equals(link.getLocalName())) {
            String targetDoc = link.getAttribute(TARGETDOC_ATTRIBUTE);

            String targetPtr = null;

            if (targetDoc != null) {
                // targetptr is read only when targetdoc exists, so an olink without targetdoc
                // always counts as malformed.
                targetPtr = link.getAttribute(TARGETPTR_ATTRIBUTE);
            }

            if (targetDoc != null) {
                targetDoc = targetDoc.trim();
            }
            if (targetPtr != null) {
                targetPtr = targetPtr.trim();
            }

            if (targetDoc != null &&
                (targetDoc.length() != 0 && !"???".equals(targetDoc)) &&
                (targetPtr == null || 
                 (targetPtr.length() != 0 && !"???".equals(targetPtr)))) {
                // An unknown targetdoc gives notAnOlinkedDoc. A known targetdoc with no targetptr
                // gives no warning.
                URL[] urls = documentSet.nameToURLs.get(targetDoc);
                if (urls == null) {
                    diagnostics.add(
                        new DiagnosticImpl(link,
                                           Msg.msg("notAnOlinkedDoc", URLUtil.toLabel(documentSet.location), targetDoc),
                                           Diagnostic.Severity.SEMANTIC_WARNING));
                } else if (targetPtr != null) {
                    AnchorImpl anchor = null;

                    // Looks for an anchor with this value inside any URL of the named document.
                    // Example: "guide" maps to [G], but "intro" exists only in M, so
                    // targetptrNotFound is reported.
                    AnchorImpl[] list = anchorTable.get(targetPtr);
                    if (list != null) {
                        for (AnchorImpl a : list) {
                            if (ArrayUtil.indexOf(urls, a.location) >= 0) {
                                anchor = a;
                                break;
                            }
                        }
                    }

                    if (anchor == null) {
                        diagnostics.add(
                            new DiagnosticImpl(link,
                                               Msg.msg("targetptrNotFound", targetPtr, targetDoc),
                                               Diagnostic.Severity.SEMANTIC_WARNING));
                    }
                }
            } else {
                diagnostics.add(
                    new DiagnosticImpl(link, Msg.msg("malformedOlink"),
                                       Diagnostic.Severity.SEMANTIC_WARNING));
            }
        } else {
            Node child = link.getFirstChild();
            while (child != null) {
                if (child.getType() == Node.Type.ELEMENT) {
                    checkOlinks((Element)child, documentSet, anchorTable, diagnostics);
                }
                child = child.getNextSibling();
            }
        }
    }

    /**
     * For an olink the id becomes targetdoc, trimmed, then '#' and the id; for example, " guide "
     * and "intro" give "guide#intro". A missing or blank targetdoc becomes "???". Other links keep
     * the id unchanged.
     */
    protected final AnchorImpl createLinkTarget(URL location,
                                                String id,
                                                Element link)
    {
        if ("olink".equals(link.getLocalName())) {
            String s = link.getAttribute(TARGETDOC_ATTRIBUTE);
            if (s == null || (s = s.trim()).length() == 0) {
                s = "???";
            }

            StringBuilder buf = new StringBuilder(s);
            buf.append('#');
            buf.append(id);
            id = buf.toString();
        }

        // The target is built with DUMMY_ANCHOR_SPEC and no title.
        return createAnchor(DUMMY_ANCHOR_SPEC, location, id, null);
    }
}

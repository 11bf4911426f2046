package com.obdelio.xmleditapp.cmd.link;

import com.obdelio.util.ArrayUtil;
import com.obdelio.util.StringList;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.Text;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.NamespaceToPrefixes;
import com.obdelio.xml.validate.Diagnostic;
import com.obdelio.xml.validate.DiagnosticImpl;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A LinkScheme specified by a list of {@link AnchorSpec}s and a list of
 * {@link LinkSpec}s, typically loaded from a configuration.
 * <p>
 * In a spec, an attribute value (or the text value) equal to
 * <tt>"$anchor"</tt> holds the value of the anchor: for example, the ID of
 * an anchor element or the ID referenced by a link element. An empty value
 * matches any value. Any other value must be matched exactly.
 */
public class BasicLinkScheme implements LinkScheme
{
    /**
     * The value in a spec which stands for the value of the anchor.
     */
    public static final String ANCHOR_VALUE = "$anchor";

    // =====================================================================

    /**
     * Specifies which elements are anchors and where their value is found.
     */
    public static class AnchorSpec
    {
        /** Name of this spec, referenced by LinkSpecs. May be null. */
        public final String name;

        /** Name of the anchor elements; null means any element. */
        public final Name elementName;

        /**
         * Parallel arrays, never null after construction: each value is matched against the
         * attribute of the same index.
         */
        public final Name[] attributeNames;
        public final String[] attributeValues;

        /** Value of the text of the anchor element. May be null. */
        public final String textValue;

        /**
         * @exception IllegalArgumentException if the arrays have different
         * lengths or if <tt>"$anchor"</tt> is not found exactly once among
         * attributeValues and textValue
         */
        public AnchorSpec(String name, Name elementName,
                          Name[] attributeNames, String[] attributeValues,
                          String textValue)
            throws IllegalArgumentException
        {
            this.name = name;
            this.elementName = elementName;
            // Null arrays become empty arrays so that checkSpec and matchFields can read their
            // length.
            this.attributeNames = (attributeNames == null)? 
                new Name[0] : attributeNames;
            this.attributeValues = (attributeValues == null)? 
                new String[0] : attributeValues;
            this.textValue = textValue;

            checkSpec(this.attributeNames, this.attributeValues, textValue);
        }

        /**
         * Returns the value of the anchor if element matches this spec; null
         * otherwise.
         */
        public String match(Element element)
        {
            // Names are compared by reference, so a Name that is equal but a distinct instance
            // does not match.
            if (elementName != null && element.getName() != elementName) {
                return null;
            }
            return matchFields(element, attributeNames, attributeValues, 
                               textValue);
        }
    }

    /**
     * Anchor spec of the anchors created from the targets of links.
     */
    protected static final AnchorSpec DUMMY_ANCHOR_SPEC = 
        new AnchorSpec(null, null, null, null, ANCHOR_VALUE);

    // =====================================================================

    /**
     * Specifies a kind of link element and how it references its anchor.
     * A LinkSpec is the LinkType of the links it specifies.
     */
    public static class LinkSpec implements LinkType
    {
        /**
         * Names of the AnchorSpecs whose anchors may be targeted. Null means
         * any anchor.
         */
        public final String[] compatibleAnchorNames;

        /** Name of the link elements. Never null. */
        public final Name elementName;

        /**
         * Parallel arrays with the same rules as in AnchorSpec; values are never null once
         * checkSpec has passed.
         */
        public final Name[] attributeNames;
        public final String[] attributeValues;

        /**
         * Value of the text of the link element. May be null (a link has no
         * text).
         */
        public final String textValue;

        /**
         * Set by the BasicLinkScheme constructor; until then getLabel falls back to
         * elementName.toString().
         */
        private NamespaceToPrefixes namespaceToPrefixes;
        /**
         * Built on first use and cached: getElementTemplate returns this same Element on every
         * call.
         */
        private Element template;

        /**
         * @exception IllegalArgumentException if the arrays have different
         * lengths or if <tt>"$anchor"</tt> is not found exactly once among
         * attributeValues and textValue
         */
        public LinkSpec(String[] compatibleAnchorNames, Name elementName,
                        Name[] attributeNames, String[] attributeValues,
                        String textValue)
            throws IllegalArgumentException
        {
            // Unlike AnchorSpec, a link spec needs an element name, because match and
            // getElementTemplate both rely on it.
            if (elementName == null) {
                throw new IllegalArgumentException("missing element name");
            }

            this.compatibleAnchorNames = compatibleAnchorNames;
            this.elementName = elementName;
            this.attributeNames = (attributeNames == null)? 
                new Name[0] : attributeNames;
            this.attributeValues = (attributeValues == null)? 
                new String[0] : attributeValues;
            this.textValue = textValue;

            checkSpec(this.attributeNames, this.attributeValues, textValue);
        }

        /**
         * Returns the value referenced by element if it matches this spec;
         * null otherwise.
         */
        public String match(Element element)
        {
            if (element.getName() != elementName) {
                return null;
            }
            return matchFields(element, attributeNames, attributeValues, 
                               textValue);
        }

        public String getLabel()
        {
            if (namespaceToPrefixes != null) {
                return elementName.format(false, namespaceToPrefixes);
            } else {
                return elementName.toString();
            }
        }

        public String toString()
        {
            return getLabel();
        }

        public Element getElementTemplate()
        {
            if (template == null) {
                Element element = new Element(elementName);
                for (int i = 0; i < attributeNames.length; ++i) {
                    String value = attributeValues[i];
                    // Values that must be filled in later (any value, or the anchor) get the "???"
                    // placeholder; checkLinks reports a link still holding it as incomplete.
                    if (value.length() == 0 || ANCHOR_VALUE.equals(value)) {
                        value = "???";
                    }
                    element.putAttribute(attributeNames[i], value);
                }
                if (textValue != null) {
                    element.appendChild(new Text(
                        ANCHOR_VALUE.equals(textValue)? "???" : textValue));
                }
                template = element;
            }
            return template;
        }

        /**
         * By default, anchors having a compatible spec, found in the
         * document containing the link.
         */
        public boolean canTarget(Anchor anchor, URL location)
        {
            if (!(anchor instanceof AnchorImpl)) {
                return false;
            }
            AnchorImpl anchorImpl = (AnchorImpl) anchor;

            // When compatible names are given, anchors of unnamed specs never qualify; this
            // includes the anchors built from link targets with DUMMY_ANCHOR_SPEC.
            if (compatibleAnchorNames != null &&
                (anchorImpl.anchorSpec.name == null ||
                 !StringList.contains(compatibleAnchorNames, 
                                      anchorImpl.anchorSpec.name))) {
                return false;
            }

            // The value of an anchor is only meaningful in its own document.
            return (location == null || location.equals(anchorImpl.location));
        }

        public void setTarget(Element element, Anchor anchor)
        {
            // Only AnchorImpl is accepted here: any other Anchor fails this cast, and canTarget
            // returns false for such anchors.
            AnchorImpl anchorImpl = (AnchorImpl) anchor;

            for (int i = 0; i < attributeNames.length; ++i) {
                String value = attributeValues[i];
                // "$anchor" is tested before the empty value, so the anchor value always wins for
                // its attribute.
                if (ANCHOR_VALUE.equals(value)) {
                    value = anchorImpl.value;
                } else if (value.length() == 0) {
                    value = emptyAttributeValue(attributeNames[i], anchorImpl);
                }
                element.putAttribute(attributeNames[i], value);
            }

            // When the anchor value is held in the text, all existing children are replaced by one
            // text node; a fixed text value is left untouched.
            if (ANCHOR_VALUE.equals(textValue)) {
                Node child = element.getFirstChild();
                while (child != null) {
                    Node next = child.getNextSibling();
                    element.removeChild(child);
                    child = next;
                }
                element.appendChild(new Text(anchorImpl.value));
            }
        }

        /**
         * Returns the value given to an attribute specified with an empty
         * value (i.e. any value) when a link targeting anchor is created.
         * By default, returns <tt>"???"</tt>, which must be replaced by the
         * user.
         */
        protected String emptyAttributeValue(Name attrName, AnchorImpl anchor)
        {
            return "???";
        }
    }

    // =====================================================================

    /**
     * An anchor found by a BasicLinkScheme.
     */
    public static class AnchorImpl implements Anchor
    {
        public final AnchorSpec anchorSpec;
        public final URL location;
        public final String value;
        public final String title;

        public AnchorImpl(AnchorSpec anchorSpec, URL location, String value,
                          String title)
        {
            this.anchorSpec = anchorSpec;
            this.location = location;
            this.value = value;
            this.title = title;
        }

        public URL getLocation()
        {
            return location;
        }

        public String getLabel()
        {
            return value;
        }

        public String getDescription()
        {
            return title;
        }

        /**
         * Two anchors are equal if they have the same value in the same
         * document.
         */
        public int hashCode()
        {
            // Like equals, this ignores anchorSpec and title, so a link target built with
            // DUMMY_ANCHOR_SPEC equals the real anchor with the same value and location.
            return ((location == null)? 0 : location.hashCode()) ^ 
                value.hashCode();
        }

        public boolean equals(Object other)
        {
            if (other == null || !(other instanceof AnchorImpl)) {
                return false;
            }
            AnchorImpl o = (AnchorImpl) other;
            return value.equals(o.value) &&
                ((location == null)? 
                 o.location == null : location.equals(o.location));
        }

        public String toString()
        {
            return getLabel();
        }
    }

    // =====================================================================

    protected static final class LinkImpl implements Link
    {
        public final LinkSpec type;
        public final URL location;
        public final AnchorImpl target;

        public LinkImpl(LinkSpec type, URL location, AnchorImpl target)
        {
            this.type = type;
            this.location = location;
            this.target = target;
        }

        public LinkType getType()
        {
            return type;
        }

        public URL getLocation()
        {
            return location;
        }

        public Anchor getTarget()
        {
            return target;
        }
    }

    // =====================================================================

    /** Maximum length of the description of an anchor. */
    protected static final int MAX_DESCRIPTION_LENGTH = 80;

    public final String name;
    public final AnchorSpec[] anchorSpecs;
    public final LinkSpec[] linkSpecs;
    protected final NamespaceToPrefixes namespaceToPrefixes;
    protected LinkSchemeHost host;

    /**
     * Constructor.
     *
     * @param name name of this scheme
     * @param anchorSpecs specifies the anchors
     * @param linkSpecs specifies the links
     * @param namespaceToPrefixes used to format the labels of the link
     * types. May be null.
     */
    public BasicLinkScheme(String name, AnchorSpec[] anchorSpecs,
                           LinkSpec[] linkSpecs,
                           NamespaceToPrefixes namespaceToPrefixes)
    {
        this.name = name;
        this.anchorSpecs = anchorSpecs;
        this.linkSpecs = linkSpecs;
        this.namespaceToPrefixes = namespaceToPrefixes;

        // This changes the given LinkSpecs; a LinkSpec shared by two schemes keeps the prefixes of
        // the scheme built last.
        for (LinkSpec linkSpec : linkSpecs) {
            linkSpec.namespaceToPrefixes = namespaceToPrefixes;
        }
    }

    public String getName()
    {
        return name;
    }

    public LinkType[] getLinkTypes()
    {
        return linkSpecs;
    }

    public LinkType parseLinkType(Element link)
    {
        return findLinkSpec(link);
    }

    private LinkSpec findLinkSpec(Element link)
    {
        // The first matching spec wins, so the order of linkSpecs matters when several specs match
        // the same element.
        for (LinkSpec linkSpec : linkSpecs) {
            if (linkSpec.match(link) != null) {
                return linkSpec;
            }
        }
        return null;
    }

    public void setHost(LinkSchemeHost host)
    {
        this.host = host;
    }

    public LinkSchemeHost getHost()
    {
        return host;
    }

    // ---------------------------------------------------------------------
    // Anchors
    // ---------------------------------------------------------------------

    /**
     * Collects the anchors of doc.
     *
     * @param include if true, also collects the anchors found in the
     * nodes included in doc (their location is then the URL of the
     * included document); if false, included nodes are skipped
     */
    public Anchor[] collectAnchors(Document doc, boolean include)
        throws IOException
    {
        ArrayList<Anchor> list = new ArrayList<Anchor>();
        collectAnchors(doc.getRootElement(), doc.getSourceURL(), include, 
                       list);
        return list.toArray(new Anchor[list.size()]);
    }

    private void collectAnchors(Element element, URL docLocation,
                                boolean include, List<Anchor> list)
    {
        // An included element takes its own base URL as location; any other element takes the URL
        // of the document.
        boolean included = (element.lookupInclusion() != null);
        if (included && !include) {
            return;
        }

        AnchorImpl anchor = parseAnchor(element, 
            included? element.getBaseURL() : docLocation);
        if (anchor != null) {
            list.add(anchor);
        }

        for (Node child = element.getFirstChild(); child != null;
             child = child.getNextSibling()) {
            if (child.getType() == Node.Type.ELEMENT) {
                collectAnchors((Element) child, docLocation, include, list);
            }
        }
    }

    public Anchor parseAnchor(Element element)
    {
        Document doc = element.getDocument();
        return parseAnchor(element, 
                           (doc == null)? null : doc.getSourceURL());
    }

    private AnchorImpl parseAnchor(Element element, URL location)
    {
        // The first matching spec decides the anchor, so the order of anchorSpecs matters.
        for (AnchorSpec anchorSpec : anchorSpecs) {
            String value = anchorSpec.match(element);
            if (value != null) {
                String title = LinkSchemeUtil.getAnchorDescription(
                    element, MAX_DESCRIPTION_LENGTH);
                return createAnchor(anchorSpec, location, value, title);
            }
        }
        return null;
    }

    /**
     * Creates an anchor. May be overridden to create anchors of a subclass.
     */
    protected AnchorImpl createAnchor(AnchorSpec anchorSpec, URL location,
                                      String value, String title)
    {
        return new AnchorImpl(anchorSpec, location, value, title);
    }

    public Element findAnchor(Document doc, Anchor anchor)
    {
        if (!(anchor instanceof AnchorImpl)) {
            return null;
        }
        // The search uses the value only, ignoring location and spec, and returns the first match
        // in document order.
        return findAnchor(doc.getRootElement(), ((AnchorImpl) anchor).value);
    }

    private Element findAnchor(Element element, String value)
    {
        for (AnchorSpec anchorSpec : anchorSpecs) {
            if (value.equals(anchorSpec.match(element))) {
                return element;
            }
        }

        for (Node child = element.getFirstChild(); child != null;
             child = child.getNextSibling()) {
            if (child.getType() == Node.Type.ELEMENT) {
                Element found = findAnchor((Element) child, value);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    // ---------------------------------------------------------------------
    // Links
    // ---------------------------------------------------------------------

    public Link parseLink(Element element)
    {
        for (LinkSpec linkSpec : linkSpecs) {
            String value = linkSpec.match(element);
            if (value != null) {
                Document doc = element.getDocument();
                URL location = (doc == null)? null : doc.getSourceURL();
                // The target is a new anchor built from the referenced value alone; it is not
                // looked up among the real anchors.
                return new LinkImpl(linkSpec, location, 
                                    createLinkTarget(location, value, element));
            }
        }
        return null;
    }

    /**
     * Creates the anchor targeted by a link element.
     *
     * @param location URL of the document containing the link
     * @param value the value referenced by the link
     * @param link the link element
     */
    protected AnchorImpl createLinkTarget(URL location, String value, 
                                          Element link)
    {
        // DUMMY_ANCHOR_SPEC has a null name, so such targets never pass a canTarget that lists
        // compatible names.
        return createAnchor(DUMMY_ANCHOR_SPEC, location, value, null);
    }

    public Element[] findLinks(Document doc, Anchor anchor)
    {
        ArrayList<Element> list = new ArrayList<Element>();
        if (anchor instanceof AnchorImpl) {
            findLinks(doc.getRootElement(), ((AnchorImpl) anchor).value, list);
        }
        return list.toArray(new Element[list.size()]);
    }

    private void findLinks(Element element, String value, List<Element> list)
    {
        for (LinkSpec linkSpec : linkSpecs) {
            // Stops at the first matching spec so that an element is listed once even if several
            // specs match it.
            if (value.equals(linkSpec.match(element))) {
                list.add(element);
                break;
            }
        }

        for (Node child = element.getFirstChild(); child != null;
             child = child.getNextSibling()) {
            if (child.getType() == Node.Type.ELEMENT) {
                findLinks((Element) child, value, list);
            }
        }
    }

    // ---------------------------------------------------------------------
    // Checking links
    // ---------------------------------------------------------------------

    /**
     * Reports the links of doc which target no anchor. The anchors of
     * doc are always taken into account; the other anchors are those
     * of <code>anchors</code>, if any.
     */
    public Diagnostic[] checkLinks(Document doc, Anchor[] anchors)
    {
        ArrayList<Diagnostic> diagnostics = new ArrayList<Diagnostic>();
        HashMap<String, AnchorImpl[]> anchorTable = 
            new HashMap<String, AnchorImpl[]>();

        URL docLocation = doc.getSourceURL();
        Element root = doc.getRootElement();
        // Included nodes are scanned too; duplicates are reported only when no outside anchors are
        // given, so that their presence cannot cause warnings.
        checkAnchors(root, false, (anchors == null), anchorTable, 
                     diagnostics);

        if (anchors != null) {
            for (Anchor a : anchors) {
                if (!(a instanceof AnchorImpl)) {
                    continue;
                }
                AnchorImpl anchor = (AnchorImpl) a;
                // An anchor with a null location is always added; a second entry for a value is
                // harmless because links are checked with containsKey only.
                if (anchor.location != null &&
                    anchor.location.equals(docLocation)) {
                    // Already found by checkAnchors.
                    continue;
                }
                addAnchor(anchor, anchorTable);
            }
        }

        checkLinks(root, linkSpecs, anchorTable, diagnostics);

        return diagnostics.toArray(new Diagnostic[diagnostics.size()]);
    }

    private static void addAnchor(AnchorImpl anchor, 
                                  Map<String, AnchorImpl[]> anchorTable)
    {
        // Maps each anchor value to all anchors having it, in the order they were added.
        AnchorImpl[] list = anchorTable.get(anchor.value);
        if (list == null) {
            list = new AnchorImpl[] { anchor };
        } else {
            list = ArrayUtil.append(list, anchor);
        }
        anchorTable.put(anchor.value, list);
    }

    /**
     * Adds the anchors found in the subtree rooted at element to 
     * anchorTable (anchor value to anchors having this value).
     *
     * @param skipIncluded if true, the included nodes are skipped
     * @param reportDuplicates if true, a diagnostic is added for each
     * anchor having the same value as an anchor found before it
     */
    protected void checkAnchors(Element element, boolean skipIncluded,
                                boolean reportDuplicates,
                                Map<String, AnchorImpl[]> anchorTable,
                                List<Diagnostic> diagnostics)
    {
        if (skipIncluded && element.lookupInclusion() != null) {
            return;
        }

        Document doc = element.getDocument();
        // Location is the source URL of the element's document, not the base URL of an included
        // node.
        AnchorImpl anchor = parseAnchor(element, 
                                        (doc == null)? null : doc.getSourceURL());
        if (anchor != null) {
            // The first anchor with a value is never reported; each later one with the same value
            // is.
            if (reportDuplicates && anchorTable.containsKey(anchor.value)) {
                diagnostics.add(new DiagnosticImpl(
                    element, Msg.msg("BLS.duplicateAnchor", anchor.value),
                    Diagnostic.Severity.SEMANTIC_WARNING));
            }
            addAnchor(anchor, anchorTable);
        }

        for (Node child = element.getFirstChild(); child != null;
             child = child.getNextSibling()) {
            if (child.getType() == Node.Type.ELEMENT) {
                checkAnchors((Element) child, skipIncluded, reportDuplicates,
                             anchorTable, diagnostics);
            }
        }
    }

    /**
     * Adds a diagnostic for each link of the subtree rooted at element,
     * specified by one of specs, which targets no anchor of anchorTable.
     */
    protected void checkLinks(Element element, LinkSpec[] specs,
                              Map<String, AnchorImpl[]> anchorTable,
                              List<Diagnostic> diagnostics)
    {
        for (LinkSpec linkSpec : specs) {
            String value = linkSpec.match(element);
            if (value != null) {
                // "???" is the placeholder put in by getElementTemplate, so it is reported as an
                // incomplete link, not as a missing anchor.
                if ("???".equals(value)) {
                    diagnostics.add(new DiagnosticImpl(
                        element, Msg.msg("BLS.incompleteLink"),
                        Diagnostic.Severity.SEMANTIC_WARNING));
                } else if (!anchorTable.containsKey(value)) {
                    diagnostics.add(new DiagnosticImpl(
                        element, Msg.msg("BLS.anchorNotFound", value),
                        Diagnostic.Severity.SEMANTIC_WARNING));
                }
                // Only the first matching spec is checked, which gives each link element at most
                // one diagnostic.
                break;
            }
        }

        for (Node child = element.getFirstChild(); child != null;
             child = child.getNextSibling()) {
            if (child.getType() == Node.Type.ELEMENT) {
                checkLinks((Element) child, specs, anchorTable, diagnostics);
            }
        }
    }

    // ---------------------------------------------------------------------
    // Specs
    // ---------------------------------------------------------------------

    private static void checkSpec(Name[] attributeNames, 
                                  String[] attributeValues, String textValue)
        throws IllegalArgumentException
    {
        if (attributeNames.length != attributeValues.length) {
            throw new IllegalArgumentException(
                "not as many attribute names as attribute values");
        }

        // Exactly one of textValue and attributeValues must be "$anchor" so that a match yields a
        // single value. For example, values {"", "$anchor"} with a null text pass, while
        // {"$anchor"} with text "$anchor" counts 2 and throws.
        int count = ANCHOR_VALUE.equals(textValue)? 1 : 0;
        for (String value : attributeValues) {
            if (value == null) {
                throw new IllegalArgumentException("null attribute value");
            }
            if (ANCHOR_VALUE.equals(value)) {
                ++count;
            }
        }

        if (count != 1) {
            throw new IllegalArgumentException(
                "\"" + ANCHOR_VALUE + "\" must be specified exactly once");
        }
    }

    /**
     * Returns the value of element found where "$anchor" is specified if
     * element matches the other values; null otherwise.
     */
    private static String matchFields(Element element, Name[] attributeNames,
                                      String[] attributeValues, 
                                      String textValue)
    {
        String anchorValue = null;

        for (int i = 0; i < attributeNames.length; ++i) {
            // A missing attribute fails the match, even when its spec value is empty (any value).
            String value = element.getAttribute(attributeNames[i]);
            if (value == null) {
                return null;
            }
            // Attribute values are trimmed before comparing: spec value "x" matches an attribute "
            // x ".
            value = value.trim();

            String specValue = attributeValues[i];
            if (ANCHOR_VALUE.equals(specValue)) {
                // A blank attribute cannot carry the anchor value, so the element does not match.
                if (value.length() == 0) {
                    return null;
                }
                anchorValue = value;
            } else if (specValue.length() > 0 && !specValue.equals(value)) {
                return null;
            }
        }

        if (ANCHOR_VALUE.equals(textValue)) {
            String text = element.getAllText(true);
            if (text == null) {
                return null;
            }
            anchorValue = text;
        }

        // Non-null only on a match, since checkSpec guarantees that one field sets anchorValue.
        return anchorValue;
    }
}

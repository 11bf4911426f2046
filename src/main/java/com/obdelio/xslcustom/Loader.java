/*
 * Reads a customization stylesheet and the chain of XSLT stylesheets it imports or includes, and
 * gathers their top-level parameters, attribute sets, namespace prefixes, XSLT version and
 * excluded result prefixes into one Customization. load seeds a work stack with the first URL,
 * then repeatedly pops the newest URL and lets doLoad parse it. doLoad fills the per-document
 * buffers loadedImports, loadedIncludes, loadedParams and loadedAttrSets, which load then drains
 * into the stack and into the global params and attrSets maps. On a name clash the earlier-loaded
 * value wins, so a customization, which is always loaded first, overrides the stylesheets it
 * imports. Fields are never reset, so a second load on the same instance starts with the maps of
 * the first.
 */
package com.obdelio.xslcustom;

import com.obdelio.util.StringList;
import com.obdelio.util.StringUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.ProcessingInstruction;
import com.obdelio.xml.load.DocumentLoader;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.PrefixPreferences;
import com.obdelio.xml.resolve.XMLCatalogs;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedList;

import org.xml.sax.SAXException;

///
final
class Loader implements Constants
{
    private DocumentLoader docLoader;
    private PrefixPreferences prefixPrefs;
    /**
     * The first version attribute found on a root element wins; it stays null until then, and load
     * falls back to "1.0".
     */
    private String xsltVersion;
    /**
     * Union of every exclude-result-prefixes list seen, in first-seen order, without duplicates;
     * load filters it before use.
     */
    private String[] excludedPrefixes;
    /**
     * Used as a stack: load takes URLs from the end, so the most recently queued document is
     * parsed next.
     */
    private LinkedList<URL> doLoadList;
    /**
     * Keyed by name identity, the same way doLoad compares element names with ==.
     */
    private IdentityHashMap<Name, Entry> params;
    private IdentityHashMap<Name, AttributeSet> attrSets;
    private String customLabel;
    /**
     * System id of the base stylesheet: the caller's documentSystemId for a plain stylesheet, or
     * the trimmed href of the single xsl:import of a customization.
     */
    private String baseSystemId;
    /**
     * Nodes lifted out of the customization's root that are not imports, params or attribute sets,
     * handed to the Customization in document order.
     */
    private ArrayList<Node> otherCustomNodes;

    /**
     * Per-document buffers: doLoad fills these four, and load empties each one after merging it.
     */
    private ArrayList<URL> loadedImports;
    private ArrayList<URL> loadedIncludes;
    private IdentityHashMap<Name, Entry> loadedParams;
    private IdentityHashMap<Name, AttributeSet> loadedAttrSets;

    ///
    public
    Loader()
    {
        docLoader = new DocumentLoader();
        docLoader.setOptions(7);

        prefixPrefs = new PrefixPreferences();
        // The XSLT namespace gets the xsl prefix preference before any loaded document adds its
        // own prefixes.
        prefixPrefs.add(Namespace.XSLT, "xsl");

        xsltVersion = null;
        excludedPrefixes = StringList.EMPTY_LIST;
        doLoadList = new LinkedList<URL>();
        params = new IdentityHashMap<Name, Entry>();
        attrSets = new IdentityHashMap<Name, AttributeSet>();
        customLabel = null;
        baseSystemId = null;
        otherCustomNodes = new ArrayList<Node>();

        loadedImports = new ArrayList<URL>();
        loadedIncludes = new ArrayList<URL>();
        loadedParams = new IdentityHashMap<Name, Entry>();
        loadedAttrSets = new IdentityHashMap<Name, AttributeSet>();
    }

    ///
    public Customization
    load(String documentSystemId, URL url, boolean isCustomization)
        throws MalformedURLException, IOException, SAXException,
               LoadException
    {
        // For a customization baseSystemId is instead taken from its xsl:import inside doLoad.
        if (!isCustomization)
        {
            // documentSystemId may be null.
            baseSystemId = documentSystemId;
        }

        // Match document's system identifier against public identifier in
        // catalog, if any. documentSystemId may be null.
        URL tmp = XMLCatalogs.resolveURI(documentSystemId, url);

        doLoadList.add(tmp);

        int n = 0;

        while (doLoadList.size() > 0)
        {
            // isCustomization only applies to the first document popped; everything reached from
            // it is parsed as an ordinary stylesheet. Because imports are appended before includes
            // and the stack pops from the end, a stylesheet with one xsl:import X and one
            // xsl:include Y queues [X, Y], so Y is parsed next and X after it.
            doLoad(doLoadList.removeLast(), isCustomization);
            isCustomization = false;

            // Merge imports/includes into variable list.

            if (loadedImports.size() > 0)
            {
                doLoadList.addAll(loadedImports);
                loadedImports.clear();
            }

            if (loadedIncludes.size() > 0)
            {
                doLoadList.addAll(loadedIncludes);
                loadedIncludes.clear();
            }

            // Merge loaded params/attrSets into global collection.

            if (loadedParams.size() > 0)
            {
                // A parameter already in params came from an earlier document, so its value is
                // kept and the newcomer only contributes its stock value.
                for (Entry newValue : loadedParams.values())
                {
                    Entry oldValue = params.get(newValue.name);

                    if (oldValue == null)
                        // New parameter.
                        params.put(newValue.name, newValue);
                    else
                        // Parameter already exists. The old value wins. Save
                        // new (stock) value for possible later display when a
                        // recycled customization is loaded.
                        oldValue.mergeStockValue(newValue);
                }

                loadedParams.clear();
            }

            if (loadedAttrSets.size() > 0)
            {
                for (AttributeSet newValue : loadedAttrSets.values())
                {
                    AttributeSet oldValue = attrSets.get(newValue.name);

                    if (oldValue == null)
                        // New attribute-set.
                        attrSets.put(newValue.name, newValue);
                    else
                        // Attribute-set already exists. The old value wins. An
                        // attribute-set is a list of xsl:attributes so we may
                        // have to merge both values into a new one.
                        oldValue.mergeWith(newValue);
                }

                loadedAttrSets.clear();
            }

            // URLs are not checked for repeats, so a stylesheet reached twice is parsed twice;
            // this count stops a cycle of imports with a LoadException once more than 1000
            // documents have been parsed.
            n++;
            if (n > 1000)
                throw new LoadException(Msg.msg("toManyStylesheets", 1000));
        }

        if (xsltVersion == null)
            // Document does not specify one! The default is "1.0".
            xsltVersion = "1.0";

        // The excluded prefixes are reduced here to those the prefix preferences know about.
        return new Customization(
            customLabel, baseSystemId,
            params, attrSets,
            prefixPrefs, xsltVersion,
            filterPrefixes(excludedPrefixes, prefixPrefs),
            otherCustomNodes.toArray(Node.EMPTY_LIST));
    }

    /**
     * Keeps only the excluded prefixes that prefs has an entry for, removes duplicates through a
     * set and sorts the result so the order does not depend on hashing. Example: ["saxon", "exsl"]
     * with only exsl declared gives ["exsl"]. An empty array is returned unchanged.
     */
    private static String[]
    filterPrefixes(String[] exclude, PrefixPreferences prefs)
    {
        // Don't exclude prefixes which are not used!
        if (exclude.length > 0)
        {
            HashSet<String> set = new HashSet<String>();

            for (String prefix : exclude)
            {
                if (prefs.get(prefix) != null)
                    set.add(prefix);
            }

            exclude = set.toArray(StringList.EMPTY_LIST);
            if (exclude.length > 1)
                Arrays.sort(exclude);
        }

        return exclude;
    }

    private void
    doLoad(URL url, boolean isCustomization)
        throws IOException, SAXException, LoadException
    {
        Document doc = docLoader.load(url);

        // The label is only required of the customization; without a stylesheet-label processing
        // instruction parseLabel throws.
        if (isCustomization)
            customLabel = parseLabel(doc, url);

        Element root = doc.getRootElement();
        Name name = root.getName();

        // The root must be xsl:stylesheet or xsl:transform; any other root, even a well-formed XML
        // document, is rejected.
        if (name != STYLESHEET_ELEM && name != TRANSFORM_ELEM)
        {
            throw new LoadException(
                Msg.msg("notAnXSLT", URLUtil.toLabel(url)));
        }

        // Adds the namespace prefixes declared on this root to the shared prefixPrefs, which later
        // formats names and serializes parameter content.
        Document.collectPrefixPreferences(root, false, false, prefixPrefs);

        if (xsltVersion == null)
            xsltVersion = root.getAttribute(VERSION_ATTR);

        // Appends new prefixes only. Example: excludedPrefixes ["exsl"] and a root listing "exsl
        // saxon" give ["exsl", "saxon"].
        String[] prefixes =
            root.getListAttribute(EXCLUDE_RESULT_PREFIXES_ATTR, null);

        if (prefixes != null)
        {
            for (String prefix : prefixes)
            {
                if (!StringList.contains(excludedPrefixes, prefix))
                {
                    excludedPrefixes =
                        StringList.append(excludedPrefixes, prefix);
                }
            }
        }

        Node next;

        // next is read before the body runs, so moving n out of root below does not end the walk.
        for (Node n = root.getFirstChild(); n != null; n = next)
        {
            next = n.getNextSibling();

            Node.Type type = n.getType();

            if (type == Node.Type.ELEMENT)
            {
                Element e = (Element) n;

                name = e.getName();

                if (name == IMPORT_ELEM)
                {
                    // Only the first xsl:import of a customization sets baseSystemId; a second one
                    // throws through elementNotSupported. An empty or missing href leaves "" here,
                    // but parseInclusion then throws for the missing attribute.
                    if (isCustomization)
                    {
                        if (baseSystemId == null)
                        {
                            baseSystemId = e.getAttribute(HREF_ATTR);

                            if (baseSystemId == null)
                                baseSystemId = "";
                            else
                                baseSystemId = baseSystemId.trim();
                        }
                        else
                            // Only one xsl:import allowed in a customization.
                            elementNotSupported(e);
                    }

                    // The import is still queued, so the base stylesheet's params and attribute
                    // sets are loaded after the customization's and lose any clash with them.
                    loadedImports.add(parseInclusion(e));
                }
                else if (name == INCLUDE_ELEM)
                {
                    if (isCustomization)
                        elementNotSupported(e);

                    loadedIncludes.add(parseInclusion(e));
                }
                else if (name == PARAM_ELEM)
                {
                    Entry entry = parseEntry(e, false, isCustomization);
                    // Within one document a later xsl:param with the same name replaces the
                    // earlier one in the buffer.
                    loadedParams.put(entry.name, entry);
                }
                else if (name == ATTRIBUTE_SET_ELEM)
                {
                    AttributeSet attrSet = parseAttributeSet(
                        e, isCustomization);

                    // Two attribute sets with one name in the same document: the later one is the
                    // receiver of mergeWith, the role load gives to the set loaded first.
                    AttributeSet old = loadedAttrSets.get(attrSet.name);

                    if (old != null)
                        attrSet.mergeWith(old);

                    loadedAttrSets.put(attrSet.name, attrSet);
                }
                else if (isCustomization)
                {
                    // All other customization elements are regarded as
                    // leftovers and are stored aside.

                    root.removeChild(n);
                    otherCustomNodes.add(n);
                }
            }
            else if (isCustomization && type != Node.Type.TEXT)
            {
                // Other nodes are regarded as leftovers and are stored aside.

                root.removeChild(n);
                otherCustomNodes.add(n);
            }
        }

        // Fires when a customization had no xsl:import at all, since the href problems of an
        // import already throw in parseInclusion.
        if (isCustomization &&
            (baseSystemId == null || baseSystemId.length() == 0))
        {
            throw new LoadException(
                Msg.msg("notACustomization", URLUtil.toLabel(url),
                        Msg.msg("noBaseStylesheet")));
        }
    }

    private static String
    parseLabel(Document doc, URL url) throws LoadException
    {
        // Customization has a label ==> it must have at least one
        // (PROCESSING_INSTRUCTION) node.

        ProcessingInstruction pi = null;
        // Only the document's own children are searched, that is nodes outside the root element,
        // and the first stylesheet-label instruction wins.
        for (Node n = doc.getFirstChild();
             n != null;
             n = n.getNextSibling())
        {
            if (n.getType() == Node.Type.PROCESSING_INSTRUCTION)
            {
                ProcessingInstruction tmp =
                    (ProcessingInstruction) n;

                if ("stylesheet-label".equals(tmp.getTarget()))
                {
                    pi = tmp;
                    break;
                }
            }
        }

        if (pi == null)
        {
            throw new LoadException(
                Msg.msg("notACustomization", URLUtil.toLabel(url),
                        Msg.msg("noStylesheetLabel", "stylesheet-label")));
        }

        // The label is stored with its white space collapsed, so "  My   settings " becomes "My
        // settings".
        return XMLText.collapseWhiteSpace(pi.getText());
    }

    private static void
    elementNotSupported(Element element) throws LoadException
    {
        // Always throws; callers use it as a statement that cannot return normally.
        throw new LoadException(element,
            Msg.msg("elementNotSupported",
                    element.getName().format(false, element)));
    }

    private static URL
    parseInclusion(Element element) throws LoadException
    {
        URL url = null;

        // The href is trimmed and resolved through the XML catalogs against the element's base
        // URL. A missing, blank or malformed href all end in the same missing-or-invalid-attribute
        // error.
        String href = element.getAttribute(HREF_ATTR);
        if (href != null)
        {
            href = href.trim();
            if (href.length() > 0)
            {
                try {
                    url = XMLCatalogs.resolveURI(href, element.getBaseURL());
                }
                catch (MalformedURLException e) {
                    url = null;
                }
            }
        }

        if (url == null)
        {
            throw new LoadException(element,
                Msg.msg("missingOrInvalidAttr", HREF_ATTR.localPart));
        }

        return url;
    }

    private Entry
    parseEntry(Element element, boolean forAST, boolean isCustomization)
        throws LoadException
    {
        // parseName returns null only for an xsl:attribute whose name or namespace is computed
        // from an expression; the caller skips such entries.
        Name name = parseName(element, forAST);
        if (name == null)
            // forAST == true here!
            return null;

        String stockValue = null;
        String select = null;
        Element content = null;

        // A select that is one quoted literal becomes the stock value, e.g. select="'10pt'" gives
        // "10pt"; any other expression, such as "$base + 1", is kept as select.
        String attr = element.getAttribute(SELECT_ATTR);

        if (attr != null)
        {
            String tmp = asStringLiteral(attr);

            if (tmp == null)
                select = attr;
            else
                stockValue = tmp;
        }
        else
        {
            // Without select: an empty element means the empty string, text-only content gives
            // that text, and content with child elements makes getText return null, so the element
            // itself is copied.
            if (element.hasNoContent())
            {
                stockValue = "";
            }
            else
            {
                stockValue = element.getText();

                if (stockValue == null)
                {
                    // The copy drops every attribute of the original, such as name, and gets
                    // xml:space="preserve" so white space inside its content survives.
                    content = (Element) element.copy();

                    // Optimize representation. What we really want is
                    // namespace declarations (xmlns:??? attributes to be
                    // added on root element).

                    content.removeAllAttributes();
                    // Yes, remove all attributes!
                    content.putAttribute(Name.XML_SPACE, "preserve");
                }
            }
        }

        // In a customization the value goes to the fifth Entry argument, the custom value slot
        // that ParameterEditor.ok also fills, and element content is stored as serialized XML
        // text.
        if (isCustomization)
        {
            // Short for: select cannot be used in customization.
            if (select != null)
            {
                throw new LoadException(element,
                    Msg.msg("attributeNotSupported", SELECT_ATTR.localPart));
            }

            if (content != null)
            {
                stockValue =
                    "<?xml version=\"1.0\"?>" +
                    Entry.elementContentToString(content, prefixPrefs);
            }

            return new Entry(name, null, null, null, stockValue);
        }
        else
        {
            return new Entry(name, stockValue, select, content, null);
        }
    }

    private static String
    asStringLiteral(String text)
    {
        // Accepts only text that, once trimmed, starts and ends with the same quote character, so
        // a single quote character alone (length 1) is rejected.
        text = text.trim();
         
        int n = text.length();

        if (n < 2)
            return null;

        if (text.charAt(0) == '"' &&
            text.charAt(n - 1) == '"')
        {
            return asStringLiteral(text, n, '"', "\"\"");
        }
        else if (text.charAt(0) == '\'' &&
                 text.charAt(n - 1) == '\'' )
        {
            return asStringLiteral(text, n, '\'', "''");
        }
        else
            return null;
    }

    /**
     * Inside the quotes a doubled quote stands for one quote character. Doubled pairs are swapped
     * for a placeholder character first, so any quote still present means the text is more than
     * one literal. Example: 'it''s' gives inner it''s, then the placeholder form, then it's;
     * 'a','b' keeps a lone ' and yields null.
     */
    private static String
    asStringLiteral(String text, int n, char ch, String twoChars)
    {
        // Check for a string literal. Composed of:
        // <ch> pair-of-<ch> <ch>

        String tmp = text.substring(1, n - 1);

        boolean hasTwoChars = false;

        if (tmp.indexOf(twoChars) >= 0)
        {
            hasTwoChars = true;
            tmp = StringUtil.replaceAll(tmp, twoChars, "\uE003");
        }

        if (tmp.indexOf(ch) >= 0) // \uE003 not considered
            return null;

        if (hasTwoChars)
            tmp = tmp.replace('\uE003', ch);

        return tmp;
    }

    private static Name
    parseName(Element element, boolean forAST) throws LoadException
    {
        Name name = null;

        String localPart = null;

        String attr = element.getAttribute(NAME_ATTR);
        if (attr != null)
        {
            // With forAST an attribute value template such as name="{$n}" cannot be resolved while
            // loading, so null is returned instead of an error.
            if (forAST && containsExpression(attr))
                return null;

            localPart = attr.trim();

            if (localPart.length() > 0)
            {
                String namespaceURI = null;
                attr = element.getAttribute(NAMESPACE_ATTR);

                if (attr != null)
                {
                    if (forAST && containsExpression(attr))
                        return null;

                    namespaceURI = attr.trim();

                    // When a namespace is given, any prefix is dropped and the rest must be an
                    // NCName. Example: name="fo:color" with namespace="urn:x" gives local part
                    // color in urn:x; name="a:" keeps "a:", fails the NCName test and throws
                    // below.
                    String tmp = localPart;

                    int i = localPart.indexOf(':');
                    if (i > 0 && i + 1 < localPart.length())
                        tmp = localPart.substring(i + 1);

                    if (XMLText.isNCName(tmp))
                    {
                        name = Name.get(Namespace.get(namespaceURI),
                                        tmp);
                    }
                }
                else
                    name = Name.parse(localPart, true, element);
            }
        }

        // Every other failure, including a missing or blank name, ends in this error.
        if (name == null)
        {
            throw new LoadException(element,
                Msg.msg("missingOrInvalidAttr", NAME_ATTR.localPart));
        }

        return name;
    }

    private static boolean
    containsExpression(String text)
    {
        // Doubled braces are escaped literals, so they are swapped for placeholders before
        // searching. Example: "{{x}}" holds no expression, while "a{$b}" does because a '{' is
        // followed later by a '}'.
        if (text.indexOf("{{") >= 0)
        {
            text = StringUtil.replaceAll(text, "{{", "\uE001");
            text = StringUtil.replaceAll(text, "}}", "\uE002");
        }

        int i = text.indexOf('{');
        if (i >= 0 && text.indexOf('}', i + 1) >= 0)
            return true;
        else
            return false;
    }

    private AttributeSet
    parseAttributeSet(Element element, boolean isCustomization)
        throws LoadException
    {
        Name name = parseName(element, false);
        Name[] use = Name.EMPTY_LIST;

        // Each listed name must parse; one bad name rejects the whole set, and the message quotes
        // the full attribute value.
        String[] s = element.getListAttribute(USE_ATTRIBUTE_SETS_ATTR, null);
        if (s != null)
        {
            use = new Name[s.length];

            for (int j = 0; j < use.length; j++)
            {
                use[j] = Name.parse(s[j], true, element);

                if (use[j] == null)
                {
                    throw new LoadException(element,
                        Msg.msg("invalidAttr", 
                            element.getAttribute(USE_ATTRIBUTE_SETS_ATTR),
                            USE_ATTRIBUTE_SETS_ATTR.localPart));
                }
            }
        }

        AttributeSet attrSet = new AttributeSet(name, use);

        // Only xsl:attribute children become entries; other children are ignored, and attributes
        // with computed names are dropped because parseEntry returns null for them.
        for (Node n = element.getFirstChild();
             n != null;
             n = n.getNextSibling())
        {
            if (n.getType() == Node.Type.ELEMENT)
            {
                Element attr = (Element) n;

                if (attr.getName() == ATTRIBUTE_ELEM)
                {
                    Entry entry = parseEntry(attr, true, isCustomization);

                    if (entry != null)
                        attrSet.add(entry);
                }
            }
        }

        return attrSet;
    }
}

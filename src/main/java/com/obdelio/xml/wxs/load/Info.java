/*
 * Base class for the objects built while loading a schema. Each one wraps an element of a schema
 * document (peerElement) and links to a parent, and the chain ends at a SchemaInfo. It answers
 * namespace-prefix lookups from its peer element, reads schema attributes leniently (an absent or
 * malformed value yields the caller's default), and merges the global component tables of one
 * SchemaInfo into another, reporting clashes between different documents. It also holds the XSD
 * element and attribute names, the bit flags used for block and final masks, and a table from
 * facet names to facet masks. init must run before any method that reads peerElement.
 */
package com.obdelio.xml.wxs.load;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.util.LinearHashtable;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.xml.load.DocumentLoader;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.NamespacePrefixMap;
import com.obdelio.xml.name.PrefixEntry;
import com.obdelio.xml.name.PrefixPreferences;
import com.obdelio.xml.resolve.XMLCatalogs;
import com.obdelio.util.XMLText;
import com.obdelio.xml.wxs.datatype.DataType;
import com.obdelio.xml.wxs.validate.NameWildcard;
import com.obdelio.xml.wxs.validate.Particle;
import com.obdelio.xml.wxs.validate.SchemaUtil;
import com.obdelio.xml.wxs.validate.ElementDeclaration;
import com.obdelio.xml.wxs.validate.Wildcard;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.IdentityHashMap;

import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

// If toParticle/toParticle2 returns false, the encapsulating object:
// append errors, give up. 
abstract class Info
    implements NamespacePrefixMap
{
    /**
     * EXTENSION to UNION are distinct bits that are OR-ed into the masks built by
     * getBlockAttribute and getFinalAttribute.
     */
    public static final int EXTENSION = 1;
    public static final int RESTRICTION = 2;
    public static final int SUBSTITUTION = 4;
    public static final int LIST = 8;
    public static final int UNION = 16;
    /**
     * OPTIONAL, REQUIRED and PROHIBITED are plain values returned by getUseAttribute, not bits.
     * REQUIRED equals EXTENSION only by value, and the two are used in separate places.
     */
    public static final int OPTIONAL = 0;
    public static final int REQUIRED = 1;
    public static final int PROHIBITED = 2;
    
    /**
     * Null only at the root; getSchema follows this link up to the SchemaInfo.
     */
    public Info parent;
    /**
     * Set by init. getLocation and the prefix lookups dereference it, so calling them before init
     * throws NullPointerException.
     */
    public Element peerElement;
    /**
     * Used by moveInfo as the key in the schema-wide component tables.
     */
    public Name name = null;

    protected Info(Info parent)
    {
        this.parent = parent;
    }

    /**
     * <code>errors</code> receives the errors found in the schema document
     * being loaded; <code>loadErrors</code>, shared by all the documents of
     * a load, receives the errors found while loading or merging the
     * schema documents it includes, imports or redefines.
     */
    public void init(Element peerElement, SchemaInfo schema, 
                     LoadContext context, SchemaErrors errors,
                     SchemaErrors loadErrors)
    {
        // The base implementation keeps only the element; the other arguments are there for
        // overriding implementations.
        this.peerElement = peerElement;
    }

    public final String getType()
    {
        // The class name must end in "Info" and sit in a package. For example,
        // "com.obdelio.xml.wxs.load.ElementInfo" gives "element" and "AttributeGroupInfo"
        // gives "attributeGroup". A name without that suffix would lose its last four characters
        // anyway.
        String name = this.getClass().getName();
        // For a nested class named Outer$InnerInfo, the text after the last '.' is
        // Outer$InnerInfo, so the result is outer$Inner.
        int i = name.lastIndexOf('.') + 1;
        
        // name.charAt(i) == initial uppercase character
        // name.substring(i + 1) == remaining characters
        // name.substring(name.length() - 4) == "Info" to remove.

        return Character.toLowerCase(name.charAt(i)) + 
            name.substring(i + 1, name.length() - 4);
    }

    //--------------------------------------------------------------------
    // NamespacePrefixMap
    //--------------------------------------------------------------------

    public final URL getLocation()
    {
        // For the root SchemaInfo, this is the URL of its schema document, which getSchemaURL
        // returns for every descendant.
        return peerElement.getSourceURL();
    }

    public Namespace prefixToNamespace(String prefix)
    {
        // Prefixes resolve against the declarations in scope at the peer element in its own
        // document, not at the root schema element.
        return peerElement.prefixToNamespace(prefix);
    }

    public String[] namespaceToPrefixes(Namespace namespace) 
    { 
        return peerElement.namespaceToPrefixes(namespace); 
    }

    //--------------------------------------------------------------------

    public final SchemaInfo getSchema()
    {
        // Walks parent links to the root. The cast throws ClassCastException if the root is not a
        // SchemaInfo.
        Info info = this;

        while(info.parent != null) {
            info = info.parent;
        }

        return (SchemaInfo) info;
    }

    public final URL getSchemaURL()
    {
        // moveInfo compares these URLs to decide whether two components with the same name come
        // from the same document.
        return this.getSchema().getLocation();
    }

    protected static SchemaInfo loadSchema(URL url, Namespace namespace,
                                           LoadContext context,
                                           SchemaErrors errors,
                                           SchemaErrors loadErrors)
        throws IOException, SAXException
    {
        // Each call uses a fresh loader, so errors from one load do not carry into another.
        // IOException and SAXException from the loader propagate to the caller.
        InfoLoader loader = new InfoLoader();

        // Errors met while loading nested documents go to the shared loadErrors.
        SchemaInfo schemaInfo = loader.load(url, namespace, context,
                                            loadErrors);

        // A null result means the document could not be loaded. The loader's own errors are then
        // copied into this document's error list, and null tells the caller to give up on it.
        if (schemaInfo == null) {
            SchemaError[] exceptions = loader.getErrors();
            
            for(int i = 0; i < exceptions.length; ++i) {
                errors.append(exceptions[i]);
            }

            return null;
        }

        return schemaInfo;
    }

    /**
     * Returns the reason why a schema document cannot be loaded: for a
     * parse error, its location followed by its message.
     */
    protected static String reason(Exception e)
    {
        // Parse errors are formatted with their location; any other exception is reduced to a
        // reason string by ThrowableUtil.
        if (e instanceof SAXParseException) {
            return DocumentLoader.format((SAXParseException) e);
        } else {
            return ThrowableUtil.reason(e);
        }
    }

    protected static void moveInfo(SchemaInfo from, SchemaInfo to,
                                   SchemaErrors errors) 
    {
        // Moves all six global tables (elements, attributes, types, groups, attribute groups,
        // notations) from one schema into another and empties the source tables. A later entry
        // always replaces an earlier one with the same name. The clash is reported only when the
        // two entries come from different documents, so meeting the same declaration twice from
        // one document replaces it silently.
        to.preferredPrefixes = 
            mergePrefixes(to.preferredPrefixes, from.preferredPrefixes);
        to.sourceURLs = SchemaUtil.mergeURLs(
            to.sourceURLs, from.sourceURLs); 

        // Element
        
        Enumeration en2 = from.elementInfo.elements();

        while(en2.hasMoreElements()) {
            ElementInfo ei = (ElementInfo) en2.nextElement();
            // put returns the entry that was replaced, or null if the name was new; the moved
            // entry wins either way.
            ElementInfo ei2 = (ElementInfo) to.elementInfo.put(ei.name, ei);

            // Example: element "item" declared in a.xsd and again in b.xsd gives duplicateElement,
            // while "item" moved twice from a.xsd gives no error.
            if (ei2 != null && !ei2.getSchemaURL().equals(ei.getSchemaURL())) {
                errors.append(
                    to, "sch-props-correct.2", "duplicateElement",
                    ei.name.format(false, ei));
            }
        }

        // Clearing the source table leaves each component held by only one schema after the merge.
        from.elementInfo.clear();

        // Attribute

        en2 = from.attributeInfo.elements();

        // Attributes, types, groups, attribute groups and notations below follow the same
        // replace-then-compare rule as elements.
        while(en2.hasMoreElements()) {
            AttributeInfo ai = (AttributeInfo) en2.nextElement();
            AttributeInfo ai2 = 
                (AttributeInfo) to.attributeInfo.put(ai.name, ai);

            if (ai2 != null && !ai2.getSchemaURL().equals(ai.getSchemaURL())) {
                errors.append(
                    to, "sch-props-correct.2", "duplicateAttribute",
                    ai.name.format(false, ai));
            }
        }

        from.attributeInfo.clear();

        // Type
        
        en2 = from.typeInfo.elements();

        while(en2.hasMoreElements()) {
            TypeInfo ti = (TypeInfo) en2.nextElement();
            TypeInfo ti2 = (TypeInfo) to.typeInfo.put(ti.name, ti);

            if (ti2 != null && !ti2.getSchemaURL().equals(ti.getSchemaURL())) {
                errors.append(
                    to, "sch-props-correct.2", "duplicateType",
                    ti.name.format(false, ti));
            }
        }

        from.typeInfo.clear();

        // Group
        
        en2 = from.groupInfo.elements();

        while(en2.hasMoreElements()) {
            GroupInfo gi = (GroupInfo) en2.nextElement();
            GroupInfo gi2 = (GroupInfo) to.groupInfo.put(gi.name, gi);

            if (gi2 != null && !gi2.getSchemaURL().equals(gi.getSchemaURL())){
                errors.append(
                    to, "sch-props-correct.2", "duplicateGroup",
                    gi.name.format(false, gi));
            }
        }

        from.groupInfo.clear();

        // Attribute Group

        en2 = from.attributeGroupInfo.elements();

        while(en2.hasMoreElements()) {
            AttributeGroupInfo agi = (AttributeGroupInfo) en2.nextElement();
            AttributeGroupInfo agi2 = (AttributeGroupInfo) to.attributeGroupInfo.put(
                agi.name, agi);

            if (agi2 != null &&
                !agi2.getSchemaURL().equals(agi.getSchemaURL())) {
                errors.append(
                    to, "sch-props-correct.2", "duplicateAttributeGroup",
                    agi.name.format(false, agi));
            }
        }

        from.attributeGroupInfo.clear();

        // Notation

        en2 = from.notationInfo.elements();

        while(en2.hasMoreElements()) {
            NotationInfo ni = (NotationInfo) en2.nextElement();
            NotationInfo ni2 = (NotationInfo) to.notationInfo.put(
                ni.name, ni);

            if (ni2 != null &&
                !ni2.getSchemaURL().equals(ni.getSchemaURL())) {
                errors.append(
                    to, "sch-props-correct.2", "duplicateNotation",
                    ni.name.format(false, ni));
            }
        }

        from.notationInfo.clear();

    }

    /**
     * Returns the prefixes of <code>to</code> followed by those of
     * <code>from</code> whose prefix is not already used in the result.
     */
    private static PrefixEntry[] mergePrefixes(PrefixEntry[] to,
                                               PrefixEntry[] from)
    {
        // Either list may be null and is then skipped. The entries of to are added first, so they
        // take precedence over those of from.
        PrefixPreferences prefixes = new PrefixPreferences();
        PrefixEntry[][] lists = { to, from };

        for (PrefixEntry[] list : lists) {
            if (list != null) {
                for (PrefixEntry entry : list) {
                    prefixes.add(entry.namespace, entry.prefix);
                }
            }
        }

        return prefixes.getAll();
    }

    //--------------------------------------------------------------------

    protected static Element getChild(Element elem, Name localName)
    {
        // Searches direct children only, not deeper descendants, and returns the first element
        // child whose name matches, or null if there is none.
        for(Node child = elem.getFirstChild(); child != null; 
            child = child.getNextSibling()) {
            // 4 == element node
            if (child.getType() == Node.Type.ELEMENT) {
                Element celem = (Element) child;

                // Names are compared by reference with ==, so this matches only when getName()
                // returns the same Name object as localName.
                if (celem.getName() == localName) {
                    return celem;
                }
            }
        }

        return null;
    }

    //--------------------------------------------------------------------

    protected Namespace getTargetNamespace(
        Element elem, boolean attribute, SchemaInfo schema)
    {
        // nsaForm is read only when a form attribute is present. A present but unrecognized value,
        // such as form="foo", reads as false, and the name then falls into no namespace instead of
        // using the schema default.
        boolean nsaForm = false;
        String form = elem.getAttribute(_FORM);

        if (form != null) {
            nsaForm = getFormAttribute(elem, _FORM, false);
        }

        Namespace targetNamespace = null;

        // 1. top-level element ref in the enclosing <include>.
        // 2. top-level element redefine'd in the enclosing <redefine>

        if ((parent instanceof SchemaInfo) ||
            (parent instanceof RedefineInfo) ||
            elem.hasAttribute(_REF)) { 
            // Top-level declarations, declarations directly inside a redefine, and references all
            // take the schema's target namespace, whatever the form settings say.
            targetNamespace = schema.targetNamespace;
        }
        else if ((form != null && nsaForm) ||
                 (form == null && 
                  ((!attribute && schema.elementFormQualified) ||
                   (attribute && schema.attributeFormQualified)))) {
            // Local declarations use the schema's target namespace when form="qualified". Without
            // a form attribute, they follow elementFormQualified or attributeFormQualified
            // depending on whether the caller asks about an attribute. Example: a local element
            // with no form in a schema where elementFormQualified is true is qualified, while the
            // same element with form="unqualified" gets Namespace.NONE.
            targetNamespace = schema.targetNamespace;
        }
        else {
            targetNamespace = Namespace.NONE;
        }

        return targetNamespace;
    }

    protected static Name getNCNameAttribute(
        Element elem, Name attrName, Namespace targetNamespace, 
        Name defaultValue)
    {
        // The value is trimmed before the NCName check. A missing or non-NCName value returns
        // defaultValue; otherwise the local name is placed in targetNamespace.
        String s = elem.getAttribute(attrName); 

        if (s == null) {
            return defaultValue;
        }

        s = s.trim();

        if (XMLText.isNCName(s)) {
            return Name.get(targetNamespace, s);
        }
        else {
            return defaultValue;
        }
    }

    protected static String getNamespaceURIAttribute(
        Element elem, Name attrName, String defaultValue)
    {
        // An empty value is treated like a missing one and returns defaultValue.
        String s = elem.getAnyURIAttribute(attrName, null); 

        if (s == null || s.length() == 0) {
            return defaultValue;
        }
        else {
            return s;
        }
    }

    protected static URL getResolvedURLAttribute(Element elem, Name attrName,
                                                 URL baseURL, URL defaultValue)
    {
        // The value is resolved through the XML catalogs against baseURL. A malformed URL, or a
        // null result from resolution, returns defaultValue.
        String s = elem.getAnyURIAttribute(attrName, null); 

        if (s == null) {
            return defaultValue;
        }

        URL url = null;

        try {
            url = XMLCatalogs.resolveURI(s, baseURL);
        }
        catch(MalformedURLException e) {// Falls back to defaultValue.
        }

        return (url != null) ? url : defaultValue;
    }

    protected static NameWildcard getNameWildcardAttribute(
        Element elem, Name attrName, Namespace targetNamespace, 
        NameWildcard defaultValue)
    {
        // The value is split as a whitespace-separated list, and an empty list returns
        // defaultValue. "##any" and "##other" are special only when they are the sole token;
        // inside a longer list they reach the else branch and are read as namespace URIs.
        String s = elem.getAttribute(attrName); 

        if (s == null) {
            return defaultValue;
        }

        String[] list = XMLText.splitList(s);

        if (list.length == 0) {
            return defaultValue;
        }
        else if (list.length == 1 && "##any".equals(list[0])) {
            return NameWildcard.ANY;
        }
        else if (list.length == 1 && "##other".equals(list[0])) {
            // "##other" builds the wildcard with the single-namespace constructor, passing the
            // target namespace.
            return new NameWildcard(targetNamespace);
        }
        else {
            Namespace namespace;

            // The table removes duplicates. Example: "##targetNamespace ##local urn:a
            // ##targetNamespace" yields three namespaces: the target namespace, Namespace.NONE and
            // urn:a.
            LinearHashtable set = new LinearHashtable();

            for(int i = 0; i < list.length; ++i) {
                s = list[i];

                if ("##targetNamespace".equals(s)) {
                    set.put(targetNamespace, targetNamespace);
                }
                else if ("##local".equals(s)) {
                    set.put(Namespace.NONE, Namespace.NONE);
                }
                else {
                    namespace = Namespace.get(s);
                    set.put(namespace, namespace);
                }
            }

            Namespace[] namespaces = new Namespace[set.size()];
            set.copyElementsInto(namespaces);

            return new NameWildcard(namespaces);
        }
    }

    protected static Wildcard.ProcessContents getProcessContentsAttribute(
        Element elem, Name attrName, Wildcard.ProcessContents defaultValue)
    {
        String s = elem.getAttribute(attrName); 

        if (s == null) {
            return defaultValue;
        }

        // Any value other than skip, lax and strict yields defaultValue.
        s = s.trim();

        // Matching is exact after trimming, so "Strict" returns defaultValue.
        if ("skip".equals(s)) {
            return Wildcard.ProcessContents.SKIP;
        }
        else if ("lax".equals(s)) {
            return Wildcard.ProcessContents.LAX;
        }
        else if ("strict".equals(s)) {
            return Wildcard.ProcessContents.STRICT;
        }
        else {
            return defaultValue;
        }
    }

    protected static int getNonNegativeIntAttribute(
        Element elem, Name attrName, int defaultValue)
    {
        // Any value that is not a non-negative int returns defaultValue. Example: " 5 " gives 5,
        // while "-3", "abc" and "99999999999" (too large for int, which parseInt rejects) all give
        // defaultValue.
        String s = elem.getAttribute(attrName);

        if (s == null) {
            return defaultValue;
        }

        s = s.trim();

        int value;

        try {
            value = Integer.parseInt(s);
        }
        catch(NumberFormatException e) {
            value = -1;
        }

        return (value < 0) ? defaultValue : value;
    }

    protected static int getMaxOccursAttribute(
        Element elem, Name attrName, int defaultValue)
    {
        // "unbounded" gives -1, which checkOccurs treats as having no upper limit. Other values
        // follow the same rule as getNonNegativeIntAttribute.
        String s = elem.getAttribute(attrName);

        if (s == null) {
            return defaultValue;
        }

        s = s.trim();

        if ("unbounded".equals(s)) {
            return -1;
        }
        else {
            int value;

            try {
                value = Integer.parseInt(s);
            }
            catch(NumberFormatException e) {
                value = -1;
            }

            return (value < 0) ? defaultValue : value;
        }
    }

    protected Name getQNameAttribute(
        Element elem, Name attrName, Name defaultValue)
    {
        // The QName's prefix is resolved against the declarations in scope at elem. A value that
        // cannot be parsed returns defaultValue.
        String s = elem.getAttribute(attrName); 

        if (s == null) {
            return defaultValue;
        }

        s = s.trim();

        Name name = Name.parse(s, false, elem);

        if (name == null) {
            return defaultValue;
        }

        // An unprefixed name with no default namespace is moved into the schema's target namespace
        // when the schema sets inheritsTargetNamespace.
        if (name.namespace == Namespace.NONE) {
            SchemaInfo schema = this.getSchema();

            if (schema.inheritsTargetNamespace) {
                name = Name.get(schema.targetNamespace, name.localPart);
            }
        }

        return name;
    }

    protected Name[] getQNamesAttribute(
        Element elem, Name attrName, Name[] defaultValue)
    {
        // The value is all-or-nothing: if any item fails to parse, the whole attribute returns
        // defaultValue, never a partial array.
        String s = elem.getAttribute(attrName); 

        if (s == null) {
            return defaultValue;
        }

        String[] list = XMLText.splitList(s);

        if (list.length == 0) {
            return defaultValue;
        }

        Name[] results = new Name[list.length];

        // getSchema is called lazily, at most once, and only when an item has no namespace.
        SchemaInfo schema = null;

        for(int i = 0; i < list.length; ++i) {
            Name name = Name.parse(list[i], false, elem);

            if (name == null) {
                return defaultValue;
            }

            if (name.namespace == Namespace.NONE) {
                if (schema == null) {
                    schema = this.getSchema(); 
                }

                if (schema.inheritsTargetNamespace) {
                    name = Name.get(schema.targetNamespace, name.localPart);
                }
            }

            results[i] = name;
        }

        return results;
    }

    protected static int getUseAttribute(
        Element elem, Name attrName, int defaultValue)
    {
        // Returns one of OPTIONAL, REQUIRED or PROHIBITED, or defaultValue for any other trimmed
        // value.
        String s = elem.getAttribute(attrName); 

        if (s == null) {
            return defaultValue;
        }

        s = s.trim();

        if ("optional".equals(s)) {
            return OPTIONAL;
        }
        else if ("required".equals(s)) {
            return REQUIRED;
        }
        else if ("prohibited".equals(s)) {
            return PROHIBITED;
        }
        else {
            return defaultValue;
        }
    }

    protected static boolean getFormAttribute(
        Element elem, Name attrName, boolean defaultValue)
    {
        // Only the exact trimmed values "qualified" and "unqualified" are recognized; anything
        // else returns defaultValue.
        String s = elem.getAttribute(attrName); 

        if (s == null) {
            return defaultValue;
        }

        s = s.trim();

        if ("qualified".equals(s)) {
            return true;
        }
        else if ("unqualified".equals(s)) {
            return false;
        }
        else {
            return defaultValue;
        }
    }

    protected static int getBlockAttribute(
        Element elem, Name attrName, int defaultValue)
    {
        // "#all" alone gives EXTENSION|RESTRICTION|SUBSTITUTION = 7. A list ORs its tokens
        // together, so "extension substitution" gives 1|4 = 5. One unknown token, including "#all"
        // inside a longer list, makes the whole value return defaultValue.
        String s = elem.getAttribute(attrName);

        if (s == null) {
            return defaultValue;
        }

        String[] list = XMLText.splitList(s);

        if (list.length == 0) {
            return defaultValue;
        }
        else if (list.length == 1 && "#all".equals(list[0])) {
            return EXTENSION | RESTRICTION | SUBSTITUTION;
        }
        else {
            int mask = 0;

            for(int i = 0; i < list.length; ++i) {
                s = list[i];

                if ("extension".equals(s)) {
                    mask |= EXTENSION;
                }
                else if ("restriction".equals(s)) {
                    mask |= RESTRICTION;
                }
                else if ("substitution".equals(s)) {
                    mask |= SUBSTITUTION;
                }
                else {
                    return defaultValue;
                }
            }

            return mask;
        }
    }

    protected static int getFinalAttribute(
        Element elem, Name attrName, int defaultValue)
    {
        // Same scheme as getBlockAttribute with a different set of bits. "#all" alone gives
        // 1|2|8|16 = 27, and "list union" gives 8|16 = 24. SUBSTITUTION is not accepted here.
        String s = elem.getAttribute(attrName);

        if (s == null) {
            return defaultValue;
        }

        String[] list = XMLText.splitList(s);

        if (list.length == 0) {
            return defaultValue;
        }
        else if (list.length == 1 && "#all".equals(list[0])) {
            return EXTENSION | RESTRICTION | LIST | UNION;
        }
        else {
            int mask = 0;

            for(int i = 0; i < list.length; ++i) {
                s = list[i];

                if ("extension".equals(s)) {
                    mask |= EXTENSION;
                }
                else if ("restriction".equals(s)) {
                    mask |= RESTRICTION;
                }
                else if ("list".equals(s)) {
                   mask |= LIST;
                }
                else if ("union".equals(s)) {
                    mask |= UNION;
                }
                else {
                    return defaultValue;
                }
            }

            return mask;
        }
    }

    protected static boolean getBooleanAttribute(
        Element elem, Name attrName, boolean defaultValue)
    {
        // Accepts the four lexical forms true, false, 1 and 0 after trimming; anything else
        // returns defaultValue.
        String s = elem.getAttribute(attrName);

        if (s == null) {
            return defaultValue;
        }

        s = s.trim();

        if ("true".equals(s)) {
            return true;
        }
        else if ("false".equals(s)) {
            return false;
        }
        else if ("1".equals(s)) {
            return true;
        }
        else if ("0".equals(s)) {
            return false;
        }
        else {
            return defaultValue;
        }
    }

    //--------------------------------------------------------------------

    public static final Name XSD_ALL = 
        Name.get(Namespace.XSD, "all");
    /**
     * XSD_ names are the schema-language element names in the XSD namespace, used to match peer
     * elements and their children, for example through getChild.
     */
    public static final Name XSD_ANNOTATION =
        Name.get(Namespace.XSD, "annotation");
    public static final Name XSD_ANY_ATTRIBUTE =
        Name.get(Namespace.XSD, "anyAttribute");
    public static final Name XSD_ATTRIBUTE = 
        Name.get(Namespace.XSD, "attribute");
    public static final Name XSD_ATTRIBUTE_GROUP =
        Name.get(Namespace.XSD, "attributeGroup");
    public static final Name XSD_CHOICE =
        Name.get(Namespace.XSD, "choice");
    public static final Name XSD_COMPLEX_TYPE =
        Name.get(Namespace.XSD, "complexType");
    public static final Name XSD_ELEMENT = 
        Name.get(Namespace.XSD, "element");
    public static final Name XSD_GROUP = 
        Name.get(Namespace.XSD, "group");
    public static final Name XSD_IMPORT = 
        Name.get(Namespace.XSD, "import");
    public static final Name XSD_INCLUDE =
        Name.get(Namespace.XSD, "include");
    public static final Name XSD_NOTATION =
        Name.get(Namespace.XSD, "notation");
    public static final Name XSD_REDEFINE =
        Name.get(Namespace.XSD, "redefine");
    public static final Name XSD_SCHEMA =
        Name.get(Namespace.XSD, "schema");
    public static final Name XSD_SEQUENCE =
        Name.get(Namespace.XSD, "sequence");
    public static final Name XSD_SIMPLE_TYPE =
        Name.get(Namespace.XSD, "simpleType");

    public static final Name XSD_UNIQUE =
        Name.get(Namespace.XSD, "unique");
    public static final Name XSD_KEY =
        Name.get(Namespace.XSD, "key");
    public static final Name XSD_KEYREF =
        Name.get(Namespace.XSD, "keyref");
    public static final Name XSD_SELECTOR =
        Name.get(Namespace.XSD, "selector");
    public static final Name XSD_FIELD =
        Name.get(Namespace.XSD, "field");

    public static final Name XSD_COMPLEX_CONTENT =
        Name.get(Namespace.XSD, "complexContent");
    public static final Name XSD_SIMPLE_CONTENT =
        Name.get(Namespace.XSD, "simpleContent");
    public static final Name XSD_RESTRICTION =
        Name.get(Namespace.XSD, "restriction");
    public static final Name XSD_EXTENSION =
        Name.get(Namespace.XSD, "extension");

    public static final Name XSD_LIST = 
        Name.get(Namespace.XSD, "list");
    public static final Name XSD_UNION = 
        Name.get(Namespace.XSD, "union");

    public static final Name XSD_LENGTH = 
        Name.get(Namespace.XSD, "length");
    public static final Name XSD_MIN_LENGTH =
        Name.get(Namespace.XSD, "minLength");
    public static final Name XSD_MAX_LENGTH =
        Name.get(Namespace.XSD, "maxLength");
    public static final Name XSD_PATTERN =
        Name.get(Namespace.XSD, "pattern");
    public static final Name XSD_ENUMERATION =
        Name.get(Namespace.XSD, "enumeration");
    public static final Name XSD_WHITE_SPACE =
        Name.get(Namespace.XSD, "whiteSpace");
    public static final Name XSD_MAX_INCLUSIVE =
        Name.get(Namespace.XSD, "maxInclusive");
    public static final Name XSD_MAX_EXCLUSIVE =
        Name.get(Namespace.XSD, "maxExclusive");
    public static final Name XSD_MIN_EXCLUSIVE =
        Name.get(Namespace.XSD, "minExclusive");
    public static final Name XSD_MIN_INCLUSIVE =
        Name.get(Namespace.XSD, "minInclusive");
    public static final Name XSD_TOTAL_DIGITS =
        Name.get(Namespace.XSD, "totalDigits");
    public static final Name XSD_FRACTION_DIGITS =
        Name.get(Namespace.XSD, "fractionDigits");

    public static final Name XSD_ANY = 
        Name.get(Namespace.XSD, "any");
    public static final Name XSD_ANY_TYPE =
        Name.get(Namespace.XSD, "anyType");

    //--------------------------------------------------------------------

    public static final Name _ATTRIBUTE_FORM_DEFAULT =
        Name.get(Namespace.NONE, "attributeFormDefault");
    /**
     * Underscore-prefixed names are the unprefixed attributes of schema elements, in no namespace,
     * and are passed as attrName to the readers above.
     */
    public static final Name _BLOCK_DEFAULT =
        Name.get(Namespace.NONE, "blockDefault");
    public static final Name _DEFAULT =
        Name.get(Namespace.NONE, "default");
    public static final Name _ELEMENT_FORM_DEFAULT =
        Name.get(Namespace.NONE, "elementFormDefault");
    public static final Name _FINAL_DEFAULT =
        Name.get(Namespace.NONE, "finalDefault");
    public static final Name _FIXED =
        Name.get(Namespace.NONE, "fixed");
    public static final Name _FORM =
        Name.get(Namespace.NONE, "form");
    public static final Name _MAX_OCCURS = 
        Name.get(Namespace.NONE, "maxOccurs");
    public static final Name _MIN_OCCURS = 
        Name.get(Namespace.NONE, "minOccurs");

    public static final Name _NAME =
        Name.get(Namespace.NONE, "name");
    public static final Name _NAMESPACE =
        Name.get(Namespace.NONE, "namespace");
    public static final Name _PROCESS_CONTENTS =
        Name.get(Namespace.NONE, "processContents");
    public static final Name _PUBLIC =
        Name.get(Namespace.NONE, "public");
    public static final Name _REF =
        Name.get(Namespace.NONE, "ref");
    public static final Name _SCHEMA_LOCATION =
        Name.get(Namespace.NONE, "schemaLocation");
    public static final Name _SYSTEM =
        Name.get(Namespace.NONE, "system");
    public static final Name _TARGET_NAMESPACE =
        Name.get(Namespace.NONE, "targetNamespace");
    public static final Name _TYPE =
        Name.get(Namespace.NONE, "type");
    public static final Name _USE =
        Name.get(Namespace.NONE, "use");

    public static final Name _REFER =
        Name.get(Namespace.NONE, "refer");
    public static final Name _XPATH =
        Name.get(Namespace.NONE, "xpath");

    public static final Name _ABSTRACT =
        Name.get(Namespace.NONE, "abstract");
    public static final Name _BLOCK =
        Name.get(Namespace.NONE, "block");
    public static final Name _FINAL =
        Name.get(Namespace.NONE, "final");
    public static final Name _NILLABLE =
        Name.get(Namespace.NONE, "nillable");
    public static final Name _SUBSTITUTION_GROUP =
        Name.get(Namespace.NONE, "substitutionGroup");

    public static final Name _BASE =
        Name.get(Namespace.NONE, "base");
    public static final Name _ITEM_TYPE =
        Name.get(Namespace.NONE, "itemType");
    public static final Name _MEMBER_TYPES =
        Name.get(Namespace.NONE, "memberTypes");

    public static final Name _VALUE =
        Name.get(Namespace.NONE, "value");
    public static final Name _MIXED =
        Name.get(Namespace.NONE, "mixed");

    //--------------------------------------------------------------------
    // Particle
    //--------------------------------------------------------------------

    // Return false & add errors.
    public boolean toParticle(Particle[] ret, int retIndex, LoadState state)
    {
        // Unless overridden, this always fails and records notAParticleInfo with this object's
        // getType() value, leaving ret untouched.
        state.errors.append(this, null, "notAParticleInfo", this.getType());
        return false;
    }

    protected boolean checkOccurs(int min, int max, LoadState state)
    {
        // A max of -1 means unbounded and is accepted for any min. Otherwise min must not exceed
        // max; for example, min 3 with max 2 records p-props-correct.2.1 and returns false. A
        // negative min is not checked here.
        if (max == -1) {
            return true;
        }

        if (min > max) {
            state.errors.append(
                this, "p-props-correct.2.1", "minOccursGTMaxOccurs", 
                new Integer(min), new Integer(max));
            return false;
        }

        return true;
    }

    //--------------------------------------------------------------------
    // Facet names
    //--------------------------------------------------------------------

    protected static class NameToFacetEntry
    {
        /**
         * Key for nameToFacet: the facet's local name, placed in the XSD namespace.
         */
        public Name name;
        /**
         * The facet's mask, copied from DataType.facetMasks.
         */
        public int facet;

        public NameToFacetEntry(String localPart, int facet)
        {
            this.name = Name.get(Namespace.XSD, localPart);
            this.facet = facet;
        }
    }

    /**
     * Maps an XSD-namespace facet element name, such as the name of maxLength, to its
     * NameToFacetEntry. It is filled once when the class is initialized.
     */
    protected static LinearHashtable nameToFacet;

    static {
        nameToFacet = new LinearHashtable();

        String[] facetNames = DataType.facetNames;
        int[] facetMasks = DataType.facetMasks;
        
        NameToFacetEntry e;

        // Names and masks are paired by index, so DataType.facetMasks must line up with facetNames
        // and be at least as long.
        for(int i = 0; i < facetNames.length; ++i) {
            e = new NameToFacetEntry(facetNames[i], facetMasks[i]);
            nameToFacet.put(e.name, e);
        }
    }

    public boolean toParticle2(IdentityHashMap<Name, ElementDeclaration> eltDecls,
                               LoadState state)
    {
        // Same default failure as toParticle, for the variant that takes the map of element
        // declarations.
        state.errors.append(this, null, "notAParticleInfo", this.getType());
        return false;
    }
}
//============================================================================

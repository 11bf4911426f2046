/*
 * Loads and saves the link scheme of a configuration and attaches it to documents. On load, only
 * the first child element of the linkScheme element counts: a class element names a LinkScheme
 * class to instantiate by reflection, while a scheme element is parsed into anchor and link
 * specifications for a BasicLinkScheme. Each parse helper reports a problem by adding a LoadError
 * and returning null, and the first null aborts the whole scheme. Saving goes the other way: a
 * BasicLinkScheme is written back as a scheme element, and any other scheme as its class name. The
 * loaded scheme object is shared by every LinkContext that attachLinkContext creates from this
 * instance.
 */
package com.obdelio.xmleditapp.config;

import com.obdelio.util.ArrayUtil;
import com.obdelio.util.StringUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.Text;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.NamespaceToPrefixes;
import com.obdelio.xmleditapp.cmd.link.BasicLinkScheme;
import com.obdelio.xmleditapp.cmd.link.BasicLinkScheme.AnchorSpec;
import com.obdelio.xmleditapp.cmd.link.BasicLinkScheme.LinkSpec;
import com.obdelio.xmleditapp.cmd.link.LinkContext;
import com.obdelio.xmleditapp.cmd.link.LinkScheme;
import com.obdelio.xmleditapp.cmd.link.LinkSchemeHost;

import java.util.ArrayList;
import java.util.List;

/**
 * The link scheme of a configuration: <code>&lt;linkScheme&gt;</code> holds a
 * <code>class</code> naming a {@link LinkScheme}, or a <code>scheme</code> whose
 * <code>anchor</code> and <code>link</code> children specify a {@link BasicLinkScheme}.
 */
public final class LinkSchemeInfo extends Info
{
    /**
     * Element names are in the configuration namespace and attribute names in no namespace; load
     * and parseLinkScheme compare parsed names to these with ==, so they rely on Name.get
     * returning the same instance for equal names.
     */
    private static final Name SCHEME_ELEMENT = Name.get(Namespace.CONFIGURATION, "scheme");
    private static final Name ANCHOR_ELEMENT = Name.get(Namespace.CONFIGURATION, "anchor");
    private static final Name LINK_ELEMENT = Name.get(Namespace.CONFIGURATION, "link");
    private static final Name ELEMENT_ATTRIBUTE = Name.get(Namespace.NONE, "element");
    private static final Name TEXT_ATTRIBUTE = Name.get(Namespace.NONE, "text");
    private static final Name ANCHORS_ATTRIBUTE = Name.get(Namespace.NONE, "anchors");

    /**
     * Null means the configuration defines no link scheme: attachLinkContext then attaches nothing
     * and save writes nothing.
     */
    private LinkScheme linkScheme;

    public LinkSchemeInfo()
    {
        this(null);
    }

    public LinkSchemeInfo(LinkScheme linkScheme)
    {
        this.linkScheme = linkScheme;
    }

    /**
     * The copy holds the same LinkScheme instance, so a host assigned through either copy is seen
     * by both.
     */
    public Info copy()
    {
        return new LinkSchemeInfo(linkScheme);
    }

    public LinkScheme getLinkScheme()
    {
        return linkScheme;
    }

    /**
     * Returns null without touching the document when there is no scheme. Otherwise a fresh
     * LinkContext, with linkType and anchorSetURL left null, is stored as the document's link
     * context property and returned.
     */
    public LinkContext attachLinkContext(Document document, LinkSchemeHost host)
    {
        if (linkScheme == null) {
            return null;
        }

        // Only the first host is kept: later calls for other documents reuse the host already
        // assigned, because they all share the same scheme instance.
        if (linkScheme.getHost() == null) {
            linkScheme.setHost(host);
        }

        LinkContext context = new LinkContext(linkScheme);
        document.putProperty(LinkContext.LINK_CONTEXT_PROPERTY, context);
        return context;
    }

    /*
     * Unmarshalling.
     */

    public boolean load(Element linkSchemeStart,
                        LoadContext loadContext,
                        List<LoadError> errors)
    {
        // Only the first child element is examined; any later sibling elements are ignored.
        Element el = linkSchemeStart.getChildElement(0);
        if (el != null) {
            Name name = el.getName();

            if (name == CLASS_ELEMENT) {
                linkScheme = createLinkScheme(el, linkSchemeStart, errors);
                return (linkScheme != null);
            } else if (name == SCHEME_ELEMENT) {
                linkScheme = parseLinkScheme(el, errors);
                return (linkScheme != null);
            }

            // Any other first child is an error and leaves linkScheme unchanged.
            LoadError.add(errors, el, "unknownElement", name.localPart);
            return false;
        } else {
            // An empty linkScheme element is valid and clears any previously loaded scheme.
            linkScheme = null;
            return true;
        }
    }

    /**
     * classElement supplies the class name, but errors are reported against element, the enclosing
     * linkScheme element.
     */
    private static LinkScheme createLinkScheme(Element classElement,
                                               Element element,
                                               List<LoadError> errors)
    {
        // Whitespace is collapsed so that a class name padded with spaces or split across lines
        // still resolves; text that collapses to nothing counts as missing.
        String className = classElement.getText();
        if (className != null) {
            className = XMLText.collapseWhiteSpace(className);

            if (className.length() == 0) {
                className = null;
            }
        }

        if (className != null) {
            // Class.newInstance needs an accessible no-argument constructor; a missing class, a
            // failing constructor or a class that is not a LinkScheme (ClassCastException) all
            // reach the catch and become one invalidElement2 error carrying the reason.
            try {
                return (LinkScheme) Class.forName(className).newInstance();
            } catch (Throwable thr) {
                LoadError.add(errors, element, "invalidElement2",
                              "linkScheme",
                              ThrowableUtil.reason(thr));
                return null;
            }
        } else {
            LoadError.add(errors, element, "invalidElement",
                          "linkScheme");
            return null;
        }
    }

    private static LinkScheme parseLinkScheme(Element schemeElement,
                                              List<LoadError> errors)
    {
        // The scheme name is mandatory and must be a non-empty token.
        String name = schemeElement.getTokenAttribute(NAME_ATTRIBUTE, null);
        if (name == null || name.length() == 0) {
            LoadError.add(errors, schemeElement, "missingOrInvalidAttribute",
                          "name");
            return null;
        }

        ArrayList<AnchorSpec> anchorSpecList = new ArrayList<AnchorSpec>();
        ArrayList<LinkSpec> linkSpecList = new ArrayList<LinkSpec>();

        // Children are read in document order, so anchor and link specifications keep their
        // configuration order; non-element nodes are skipped.
        for (Node child = schemeElement.getFirstChild(); child != null;
             child = child.getNextSibling()) {
            if (child.getType() != Node.Type.ELEMENT) {
                continue;
            }

            Element el = (Element) child;
            Name qname = el.getName();

            if (qname == ANCHOR_ELEMENT) {
                AnchorSpec anchorSpec = parseAnchorSpec(el, errors);
                // A single bad anchor or link rejects the whole scheme; the helper has already
                // added its error.
                if (anchorSpec == null) {
                    return null;
                }

                anchorSpecList.add(anchorSpec);
            } else if (qname == LINK_ELEMENT) {
                LinkSpec linkSpec = parseLinkSpec(el, errors);
                if (linkSpec == null) {
                    return null;
                }

                linkSpecList.add(linkSpec);
            } else {
                LoadError.add(errors, el, "unknownElement", qname.localPart);
                return null;
            }
        }

        // A scheme needs at least one anchor and at least one link; either list being empty gives
        // the same invalidElement error.
        int count = anchorSpecList.size();
        if (count == 0) {
            LoadError.add(errors, schemeElement, "invalidElement",
                          "scheme");
            return null;
        }

        AnchorSpec[] anchorSpecs = new AnchorSpec[count];
        anchorSpecList.toArray(anchorSpecs);

        count = linkSpecList.size();
        if (count == 0) {
            LoadError.add(errors, schemeElement, "invalidElement",
                          "scheme");
            return null;
        }

        LinkSpec[] linkSpecs = new LinkSpec[count];
        linkSpecList.toArray(linkSpecs);

        return new BasicLinkScheme(name, anchorSpecs, linkSpecs, schemeElement);
    }

    private static AnchorSpec parseAnchorSpec(Element anchorElement,
                                              List<LoadError> errors)
    {
        // Unlike the scheme name, an anchor name is optional, but a name attribute that is present
        // and yields an empty token is rejected.
        String name = anchorElement.getTokenAttribute(NAME_ATTRIBUTE, null);
        if (name != null && name.length() == 0) {
            LoadError.add(errors, anchorElement, "invalidAttribute",
                          "name");
            return null;
        }

        Name elemName = null;

        // The element attribute is optional here, so its presence is checked first, because
        // parseQName reports an absent attribute as missingAttribute.
        if (anchorElement.hasAttribute(ELEMENT_ATTRIBUTE)) {
            elemName = parseQName(anchorElement, ELEMENT_ATTRIBUTE, true,
                                  errors);
            if (elemName == null) {
                return null;
            }
        }

        Object[] fields = parseAttributeFields(anchorElement, errors);
        if (fields == null) {
            return null;
        }

        Name[] attrNames = (Name[]) fields[0];
        String[] attrValues = (String[]) fields[1];

        // Text values are only trimmed, not collapsed. The AnchorSpec constructor may still reject
        // the combination of fields, which is reported as invalidElement2.
        String textValue = anchorElement.getAttribute(TEXT_ATTRIBUTE);
        if (textValue != null) {
            textValue = textValue.trim();
        }

        try {
            return new AnchorSpec(name, elemName, attrNames, attrValues,
                                  textValue);
        } catch (IllegalArgumentException ex) {
            LoadError.add(errors, anchorElement, "invalidElement2",
                          "anchor",
                          ThrowableUtil.reason(ex));
            return null;
        }
    }

    /**
     * Returns the parsed name, or null after adding an error: invalidAttribute when the value does
     * not parse, missingAttribute when the attribute is absent. isElemOrAttrValue is passed
     * straight to Name.parse; every caller here passes true.
     */
    private static Name parseQName(Element element, Name attrName,
                                   boolean isElemOrAttrValue,
                                   List<LoadError> errors)
    {
        String value = element.getAttribute(attrName);

        if (value != null) {
            // Unprefixed names, element names included, are in no namespace, as in XPath: the
            // default namespace of the configuration does not apply. Prefixes are resolved
            // against element.
            Name qname = Name.parse(value.trim(), isElemOrAttrValue, element);
            if (qname != null) {
                return qname;
            }

            LoadError.add(errors, element, "invalidAttribute",
                          attrName.localPart);
            return null;
        }

        LoadError.add(errors, element, "missingAttribute", attrName.localPart);
        return null;
    }

    /**
     * Reads up to two name/value pairs from the attributes listed in attributeFields and returns a
     * two-element array, Name[] then String[], of equal length. A pair is used only when its name
     * attribute exists, and its value attribute is then required. For example, attribute2="role"
     * value2=" main " alone gives names [role] and values ["main"], both at index 0, because count
     * only advances on pairs actually found. A value attribute whose name attribute is absent is
     * ignored.
     */
    private static Object[] parseAttributeFields(Element element,
                                                 List<LoadError> errors)
    {
        int maxCount = attributeFields.length;
        Name[] attrNames = new Name[maxCount/2];
        String[] attrValues = new String[maxCount/2];
        int count = 0;

        for (int i = 0; i < maxCount; i += 2) {
            Name name = Name.get(Namespace.NONE,
                attributeFields[i]);

            if (!element.hasAttribute(name)) {
                continue;
            }

            attrNames[count] = parseQName(element, name, true, errors);
            if (attrNames[count] == null) {
                return null;
            }

            name = Name.get(Namespace.NONE,
                attributeFields[i+1]);

            attrValues[count] = element.getAttribute(name);
            if (attrValues[count] == null) {
                LoadError.add(errors, element, "missingAttribute",
                              name.localPart);
                return null;
            }

            attrValues[count] = attrValues[count].trim();
            ++count;
        }

        // Arrays are cut to the number of pairs found, possibly zero, so callers never see null
        // slots.
        if (count != attrNames.length) {
            attrNames = ArrayUtil.trimToSize(attrNames, count);
            attrValues = ArrayUtil.trimToSize(attrValues, count);
        }

        return new Object[] { attrNames, attrValues };
    }

    private static BasicLinkScheme.LinkSpec parseLinkSpec(Element element,
                                                          List<LoadError> errors)
    {
        String[] compatibleAnchorNames = null;

        // The anchors attribute is optional; a list that splits into no names is stored as null,
        // the same as an absent attribute.
        String anchorNames = element.getTokenAttribute(ANCHORS_ATTRIBUTE, null);
        if (anchorNames != null) {
            compatibleAnchorNames = XMLText.splitList(anchorNames);
            if (compatibleAnchorNames.length == 0) {
                compatibleAnchorNames = null;
            }
        }

        // Unlike an anchor, a link must name its element, so parseQName is called without a
        // presence check and reports an absent attribute.
        Name elemName = parseQName(element, ELEMENT_ATTRIBUTE, true, errors);
        if (elemName == null) {
            return null;
        }

        Object[] fields = parseAttributeFields(element, errors);
        if (fields == null) {
            return null;
        }

        Name[] attrNames = (Name[]) fields[0];
        String[] attrValues = (String[]) fields[1];

        String textValue = element.getAttribute(TEXT_ATTRIBUTE);
        if (textValue != null) {
            textValue = textValue.trim();
        }

        try {
            return new BasicLinkScheme.LinkSpec(compatibleAnchorNames,
                                                elemName, attrNames,
                                                attrValues, textValue);
        } catch (IllegalArgumentException ex) {
            LoadError.add(errors, element, "invalidElement2",
                          "link", ThrowableUtil.reason(ex));
            return null;
        }
    }

    /*
     * Marshalling.
     */

    public boolean save(NamespaceToPrefixes namespaceToPrefixes,
                        Element root)
    {
        // Returns false and appends nothing when there is no scheme.
        if (linkScheme == null) {
            return false;
        }

        Element linkSchemeElement =
            new Element(Name.get(Namespace.CONFIGURATION, "linkScheme"));

        root.appendChild(linkSchemeElement);

        // A BasicLinkScheme is written as a scheme element that load parses back; any other scheme
        // is written as its class name, which load reinstantiates through createLinkScheme.
        if (linkScheme instanceof BasicLinkScheme) {
            Element schemeElement = new Element(SCHEME_ELEMENT);
            linkSchemeElement.appendChild(schemeElement);

            BasicLinkScheme blinkScheme = (BasicLinkScheme) linkScheme;
            schemeElement.putAttribute(NAME_ATTRIBUTE, blinkScheme.name);

            for (AnchorSpec anchorSpec : blinkScheme.anchorSpecs) {
                saveAnchorSpec(anchorSpec, namespaceToPrefixes, schemeElement);
            }

            for (LinkSpec linkSpec : blinkScheme.linkSpecs) {
                saveLinkSpec(linkSpec, namespaceToPrefixes, schemeElement);
            }
        } else {
            Element classElement = new Element(CLASS_ELEMENT);
            linkSchemeElement.appendChild(classElement);

            classElement.appendChild(
                new Text(linkScheme.getClass().getName()));
        }

        return true;
    }

    private static void saveAnchorSpec(AnchorSpec anchorSpec,
                                       NamespaceToPrefixes namespaceToPrefixes,
                                       Element parent)
    {
        Element anchorElement = new Element(ANCHOR_ELEMENT);
        parent.appendChild(anchorElement);

        if (anchorSpec.name != null) {
            anchorElement.putAttribute(NAME_ATTRIBUTE, anchorSpec.name);
        }

        // The element attribute is written only when set, matching its being optional in
        // parseAnchorSpec.
        if (anchorSpec.elementName != null) {
            anchorElement.putAttribute(ELEMENT_ATTRIBUTE,
                anchorSpec.elementName.format(false, namespaceToPrefixes));
        }

        saveAttributeFields(anchorSpec.attributeNames, anchorSpec.attributeValues,
                            namespaceToPrefixes, anchorElement);

        if (anchorSpec.textValue != null) {
            anchorElement.putAttribute(TEXT_ATTRIBUTE, anchorSpec.textValue);
        }
    }

    // Attribute name fields alternate with their value fields.
    private static final String[] attributeFields = {
        "attribute", "value", "attribute2", "value2"
    };

    /**
     * Writes pair i into attributeFields[2*i] and attributeFields[2*i + 1], formatting the name
     * with namespaceToPrefixes. At most two pairs are written, so an anchor whose only pair was
     * read from attribute2/value2 is saved as attribute/value, which parseAttributeFields reads
     * back into the same arrays.
     */
    private static void saveAttributeFields(Name[] attrNames,
                                            String[] attrValues,
                                            NamespaceToPrefixes namespaceToPrefixes,
                                            Element parent)
    {
        int count = Math.min(attrNames.length, attributeFields.length/2);

        for (int i = 0; i < count; i++) {
            parent.putAttribute(Name.get(Namespace.NONE, attributeFields[2*i]),
                                attrNames[i].format(true, namespaceToPrefixes));
            parent.putAttribute(Name.get(Namespace.NONE, attributeFields[2*i + 1]),
                                attrValues[i]);
        }
    }

    private static void saveLinkSpec(BasicLinkScheme.LinkSpec linkSpec,
                                     NamespaceToPrefixes namespaceToPrefixes,
                                     Element parent)
    {
        Element linkElement = new Element(LINK_ELEMENT);
        parent.appendChild(linkElement);

        if (linkSpec.compatibleAnchorNames != null) {
            linkElement.putAttribute(ANCHORS_ATTRIBUTE,
                StringUtil.join(' ', linkSpec.compatibleAnchorNames));
        }

        // elementName is written without a null check, matching parseLinkSpec, which requires it.
        linkElement.putAttribute(ELEMENT_ATTRIBUTE,
            linkSpec.elementName.format(false, namespaceToPrefixes));

        saveAttributeFields(linkSpec.attributeNames, linkSpec.attributeValues,
                            namespaceToPrefixes, linkElement);

        if (linkSpec.textValue != null) {
            linkElement.putAttribute(TEXT_ATTRIBUTE, linkSpec.textValue);
        }
    }
}

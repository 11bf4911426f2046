/*
 * Holds the resource selectors that find external resources tied to an XML document, and reads and
 * writes them as a documentResources configuration element. load turns each child element into a
 * selector. A resource element becomes a ResourceXPath built from its path and optional kind
 * attributes. A selector element becomes an object built by InfoUtil.parseInstance from a nested
 * class element. save reverses this: ResourceXPath selectors are written as resource elements, and
 * any other selector goes through InfoUtil.saveInstance. The array is replaced only after every
 * child loads and at least one selector exists.
 */
package com.obdelio.xmleditapp.config;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.NamespaceToPrefixes;
import com.obdelio.xml.save.ResourceSelector;
import com.obdelio.xml.save.ResourceXPath;
import com.obdelio.xml.sxpath.XPath;

import java.util.ArrayList;
import java.util.List;

public final class DocumentResourcesInfo extends Info
{
    // Members.

    /**
     * The ResourceSelectors for finding the external resources associated
     * with a given XML document.
     */
    private ResourceSelector[] resourceSelectors;

    // Constructors.

    /**
     * Default constructor.
     */
    public DocumentResourcesInfo() {
        // Starts with an empty array, so save writes nothing and returns false until selectors are
        // loaded or supplied.
        this(new ResourceSelector[0]);
    }

    /**
     * Constructs a DocumentResourcesInfo.
     *
     * @param selectors ResourceSelectors which, for a given XML document,
     * identify resources associated with this document.
     */
    public DocumentResourcesInfo(ResourceSelector[] selectors) {
        this.resourceSelectors = selectors;
    }

    public DocumentResourcesInfo copy() {
        // The copy shares the same selector array rather than cloning it.
        return new DocumentResourcesInfo(getResourceSelectors());
    }

    /**
     * Gets the ResourceSelectors for finding the external resources
     * associated with a given XML document.
     *
     * @return the ResourceSelectors for finding the external resources
     * associated with a given XML document.
     */
    public final ResourceSelector[] getResourceSelectors() {
        return this.resourceSelectors;
    }

    // load, save.

    public boolean load(
        Element documentResources, LoadContext ctx, List<LoadError> errors)
    {

        // Children.

        ArrayList al = new ArrayList();
        // Children are handled in document order, and the first invalid one aborts the load with
        // the field unchanged.
        Node child = documentResources.getFirstChild();
        while (child != null) {
            if (child.getType() == Node.Type.ELEMENT) {
                Element ce = (Element) child;
                Name cname = ce.getName();
                ResourceSelector sel;

                if (cname == RESOURCE_ELEMENT) { // predefined
                    String s;
                    XPath xpath = null;

                    s = ce.getAttribute(PATH_ATTRIBUTE);
                    // A blank path is treated like a missing one, and so is a path that
                    // XPath.fromString cannot turn into an XPath.
                    if (s != null && (s = s.trim()).length() > 0) {
                        xpath = XPath.fromString(s, ce);
                    }

                    if (xpath == null) {
                        LoadError.add(
                            errors, ce, "missingOrInvalidAttribute", "path");
                        return false;
                    }

                    String kind = null;
                    // kind is optional, but when present it must be a valid NMTOKEN;
                    // getNmtokenAttribute returning null marks it invalid.
                    if (ce.hasAttribute(KIND_ATTRIBUTE)) {
                        kind = ce.getNmtokenAttribute(KIND_ATTRIBUTE, null);
                        if (kind == null) {
                            LoadError.add(
                                errors, ce, "invalidAttribute", "kind");
                            return false;
                        }
                    }

                    sel = new ResourceXPath(kind, xpath);
                } else if (cname == SELECTOR_ELEMENT) {
                    sel = getSelector(ce, errors);
                    if (sel == null) {
                        return false;
                    }
                } else {
                    LoadError.add(errors, ce, "unknownElement", cname.localPart);
                    return false;
                }

                al.add(sel);
            }

            child = child.getNextSibling();
        }

        int n = al.size();
        // An element with no selectors is rejected, which keeps the array non-empty after any
        // successful load.
        if (n == 0) {
            LoadError.add(errors, documentResources, "invalidElement", "documentResources");
            return false;
        }

        this.resourceSelectors = new ResourceSelector[n];
        al.toArray(this.resourceSelectors);
        return true;
    }

    private static final ResourceSelector getSelector(
        Element selector, List<LoadError> errors)
    {
        ResourceSelector sel = null;

        // The class element must be the child element at index 0; anything else makes the selector
        // invalid.
        Element classElement = selector.getChildElement(0);
        if (classElement != null && classElement.getName() == CLASS_ELEMENT) {
            sel = (ResourceSelector) InfoUtil.parseInstance(
                classElement,
                false, false, null,
                ResourceSelector.class, errors);
            // parseInstance has already recorded its own error, so none is added here.
            if (sel == null) {
                return null;
            }
        }

        if (sel == null) {
            LoadError.add(errors, selector, "invalidElement", "selector");
            return null;
        }

        return sel;
    }

    public boolean save(NamespaceToPrefixes prefixes, Element parent) {
        // Nothing is written for an empty list; false tells the caller no element was added.
        if (this.resourceSelectors.length == 0) {
            return false;
        }

        Element infoElement = new Element(
            Name.get(Namespace.CONFIGURATION, "documentResources"));
        parent.appendChild(infoElement);

        for (int i = 0; i < this.resourceSelectors.length; ++i) {
            ResourceSelector sel = this.resourceSelectors[i];
            Element selE;

            // ResourceXPath selectors are written in the same resource form that load reads, with
            // the path rendered using the given prefixes.
            if (sel instanceof ResourceXPath) {
                ResourceXPath resXPath = (ResourceXPath) sel;

                selE = new Element(RESOURCE_ELEMENT);

                if (resXPath.kind != null) {
                    selE.putAttribute(KIND_ATTRIBUTE, resXPath.kind);
                }

                selE.putAttribute(
                    PATH_ATTRIBUTE,
                    resXPath.xpath.toString(prefixes));
            } else {
                selE = new Element(SELECTOR_ELEMENT);
                InfoUtil.saveInstance(sel, selE);
            }

            infoElement.appendChild(selE);
        }

        return true;
    }

    // Under Namespace.CONFIGURATION.

    public static final Name RESOURCE_ELEMENT =
        Name.get(Namespace.CONFIGURATION, "resource");

    public static final Name SELECTOR_ELEMENT =
        Name.get(Namespace.CONFIGURATION, "selector");

    // "path" "kind"

    public static final Name PATH_ATTRIBUTE =
        Name.get(Namespace.NONE, "path");

    public static final Name KIND_ATTRIBUTE =
        Name.get(Namespace.NONE, "kind");
}

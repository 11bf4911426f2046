/*
 * A small replacement for the DITA converter's preprocess API (Filter), written from this
 * project's callers, over the JDK's DOM.
 */
package com.obdelio.ditac.preprocess;

import com.obdelio.ditac.util.Resolve;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;

/**
 * Conditional processing profile read from a DITAVAL document. Its &lt;prop att="..."
 * val="..." action="include|exclude|flag|passthrough"/&gt; rules decide which elements are
 * excluded: an element is excluded when, for one of its filtering attributes (audience,
 * platform, product, otherprops, props, deliveryTarget, or any attribute named by a rule), every
 * value of that attribute is excluded. A prop without val gives the default action of its
 * attribute; a prop without att the default action of all attributes.
 */
public class Filter {
    private static final String[] FILTER_ATTRIBUTES = {
        "audience", "platform", "product", "otherprops", "props", "deliveryTarget"
    };

    // attribute -> (value -> exclude?)
    private final Map<String, Map<String, Boolean>> rules =
        new HashMap<String, Map<String, Boolean>>();
    // attribute -> exclude by default?
    private final Map<String, Boolean> attributeDefaults = new HashMap<String, Boolean>();
    private boolean excludeByDefault;

    public Filter(URL url) throws IOException {
        this(url, false, null);
    }

    /**
     * Loads the DITAVAL document at <code>url</code>, validating it against its DTD when
     * <code>validate</code> is true. Parse errors go to <code>errorHandler</code> when not null.
     */
    public Filter(URL url, boolean validate, ErrorHandler errorHandler) throws IOException {
        Document doc;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newDefaultInstance();
            factory.setNamespaceAware(true);
            factory.setValidating(validate);
            DocumentBuilder builder = factory.newDocumentBuilder();
            if (errorHandler != null) {
                builder.setErrorHandler(errorHandler);
            }
            EntityResolver resolver = Resolve.createEntityResolver();
            if (resolver != null) {
                builder.setEntityResolver(resolver);
            }
            doc = builder.parse(url.toExternalForm());
        } catch (SAXException | ParserConfigurationException e) {
            throw new IOException(url + ": " + e.getMessage(), e);
        }

        Element root = doc.getDocumentElement();
        if (!"val".equals(root.getLocalName())) {
            throw new IOException(url + ": not a DITAVAL document (root element \"" +
                                  root.getLocalName() + "\")");
        }

        for (Node child = root.getFirstChild(); child != null;
             child = child.getNextSibling()) {
            if (child.getNodeType() != Node.ELEMENT_NODE ||
                !"prop".equals(child.getLocalName())) {
                continue;
            }
            Element prop = (Element) child;
            String action = prop.getAttribute("action").trim();
            if (action.length() == 0) {
                throw new IOException(url + ": prop element without an action attribute");
            }
            Boolean exclude = Boolean.valueOf("exclude".equals(action));
            String att = prop.getAttribute("att").trim();
            String val = prop.getAttribute("val").trim();

            if (att.length() == 0) {
                excludeByDefault = exclude.booleanValue();
            } else if (val.length() == 0) {
                attributeDefaults.put(att, exclude);
            } else {
                Map<String, Boolean> values = rules.get(att);
                if (values == null) {
                    values = new HashMap<String, Boolean>();
                    rules.put(att, values);
                }
                values.put(val, exclude);
            }
        }
    }

    /**
     * Tests whether <code>element</code> is excluded by this profile.
     */
    public boolean isExcluded(Element element) {
        for (String att : FILTER_ATTRIBUTES) {
            if (isExcludedBy(element, att)) {
                return true;
            }
        }
        for (String att : rules.keySet()) {
            if (isExcludedBy(element, att)) {
                return true;
            }
        }
        for (String att : attributeDefaults.keySet()) {
            if (isExcludedBy(element, att)) {
                return true;
            }
        }
        return false;
    }

    private boolean isExcludedBy(Element element, String att) {
        String value = element.getAttributeNS(null, att).trim();
        if (value.length() == 0) {
            return false;
        }

        Map<String, Boolean> values = rules.get(att);
        Boolean attDefault = attributeDefaults.get(att);
        for (String token : value.split("\\s+")) {
            Boolean exclude = (values == null) ? null : values.get(token);
            if (exclude == null) {
                exclude = attDefault;
            }
            if (exclude == null) {
                exclude = Boolean.valueOf(excludeByDefault);
            }
            if (!exclude.booleanValue()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Removes from the tree rooted at <code>root</code> every excluded element (with its
     * descendants). Returns false when <code>root</code> itself is excluded (it is then left
     * alone).
     */
    public boolean filter(Element root) {
        if (isExcluded(root)) {
            return false;
        }

        ArrayList<Element> excluded = new ArrayList<Element>();
        collectExcluded(root, excluded);
        for (Element e : excluded) {
            e.getParentNode().removeChild(e);
        }
        return true;
    }

    private void collectExcluded(Element parent, ArrayList<Element> excluded) {
        for (Node child = parent.getFirstChild(); child != null;
             child = child.getNextSibling()) {
            if (child.getNodeType() == Node.ELEMENT_NODE) {
                if (isExcluded((Element) child)) {
                    excluded.add((Element) child);
                } else {
                    collectExcluded((Element) child, excluded);
                }
            }
        }
    }
}

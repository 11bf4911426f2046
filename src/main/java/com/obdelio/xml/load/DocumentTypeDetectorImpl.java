package com.obdelio.xml.load;

import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

/**
 * The default DocumentTypeDetector: the document type is the one
 * specified by the document itself, that is, its DTD (DOCTYPE with an
 * external or an internal subset) or else the W3C XML Schemas specified by
 * the <tt>xsi:schemaLocation</tt> and
 * <tt>xsi:noNamespaceSchemaLocation</tt> attributes of its root element.
 */
public class DocumentTypeDetectorImpl
    implements DocumentTypeDetector
{
    /**
     * A shared, stateless instance.
     */
    public static final DocumentTypeDetectorImpl INSTANCE =
        new DocumentTypeDetectorImpl();

    public DocumentTypeSpec detectDocumentType(Element root, DTDSpec dtdSpec)
    {
        if (dtdSpec != null &&
            (dtdSpec.systemId != null || dtdSpec.getInternalSubsetFlag() != 0)) {
            return new DocumentTypeSpec(new SubDocumentTypeSpec(dtdSpec));
        }

        NamespaceURLPair[] locations = getSchemaLocations(root);
        if (locations != null) {
            return new DocumentTypeSpec(new SubDocumentTypeSpec(locations));
        }

        return null;
    }

    /**
     * Returns the W3C XML Schemas specified by the
     * <tt>xsi:schemaLocation</tt> (pairs of namespace URI, location) and
     * <tt>xsi:noNamespaceSchemaLocation</tt> attributes of specified
     * element, locations resolved against the base URL of the element.
     * Returns null if the element has none of these attributes.
     */
    protected static NamespaceURLPair[] getSchemaLocations(Element element)
    {
        ArrayList<NamespaceURLPair> list = new ArrayList<NamespaceURLPair>();
        URL baseURL = element.getBaseURL();

        String value = element.getAttribute(Name.XSI_SCHEMA_LOCATION);
        if (value != null) {
            String[] tokens = XMLText.splitList(value);
            // An odd last token (a namespace without location) is ignored.
            for (int i = 0; i + 1 < tokens.length; i += 2) {
                URL url = resolve(baseURL, tokens[i+1]);
                if (url != null) {
                    list.add(new NamespaceURLPair(Namespace.get(tokens[i]),
                                                  url));
                }
            }
        }

        value = element.getAttribute(Name.XSI_NO_NAMESPACE_SCHEMA_LOCATION);
        if (value != null) {
            URL url = resolve(baseURL, value.trim());
            if (url != null) {
                list.add(new NamespaceURLPair(Namespace.NONE, url));
            }
        }

        if (list.isEmpty()) {
            return null;
        }

        NamespaceURLPair[] locations = new NamespaceURLPair[list.size()];
        list.toArray(locations);
        return locations;
    }

    private static URL resolve(URL baseURL, String location)
    {
        try {
            return (baseURL == null) ? new URL(location) :
                new URL(baseURL, location);
        } catch (MalformedURLException e) {
            return null;
        }
    }
}

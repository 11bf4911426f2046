package com.obdelio.xml.load;

import com.obdelio.xml.sxpath.ElementMatcher;
import com.obdelio.xml.validate.SchemaKind;
import com.obdelio.xml.validate.SubDocumentType;

import java.net.URL;

/**
 * Specifies a SubDocumentType to be loaded by the {@link DocumentTypeLoader}:
 * a DTD, a W3C XML Schema, a RELAX NG schema or an already loaded
 * SubDocumentType.
 */
public final class SubDocumentTypeSpec
{
    /**
     * The kind of schema.
     */
    public final SchemaKind schemaKind;

    /**
     * DTD declared by the document itself; possibly null when
     * schemaKind is DTD.
     */
    public final DTDSpec dtdSpec;

    /**
     * Public ID of the DTD, when the DTD is specified by its IDs.
     */
    public final String dtdPublicId;

    /**
     * URL of the DTD, when the DTD is specified by its IDs.
     */
    public final URL dtdSystemId;

    /**
     * Locations of the W3C XML Schemas.
     */
    public final NamespaceURLPair[] wxsLocations;

    /**
     * URL of the RELAX NG schema.
     */
    public final URL rngURL;

    /**
     * True if the RELAX NG schema uses the compact syntax.
     */
    public final boolean rngCompactSyntax;

    /**
     * Encoding of a RELAX NG compact syntax schema; may be null.
     */
    public final String rngEncoding;

    /**
     * An already loaded SubDocumentType.
     */
    public final SubDocumentType subDocumentType;

    /**
     * The elements whose whitespace is preserved; may be null.
     */
    public ElementMatcher preserveSpaceElements;

    /**
     * The inclusion schemes of the documents; may be null.
     */
    public XInclusionScheme[] xInclusionSchemes;

    /**
     * Only the fields of one schema kind are set; the others stay null or false.
     */
    private SubDocumentTypeSpec(SchemaKind schemaKind, DTDSpec dtdSpec,
                                String dtdPublicId, URL dtdSystemId,
                                NamespaceURLPair[] wxsLocations,
                                URL rngURL, boolean rngCompactSyntax,
                                String rngEncoding,
                                SubDocumentType subDocumentType)
    {
        this.schemaKind = schemaKind;
        this.dtdSpec = dtdSpec;
        this.dtdPublicId = dtdPublicId;
        this.dtdSystemId = dtdSystemId;
        this.wxsLocations = wxsLocations;
        this.rngURL = rngURL;
        this.rngCompactSyntax = rngCompactSyntax;
        this.rngEncoding = rngEncoding;
        this.subDocumentType = subDocumentType;
    }

    /**
     * Specifies the DTD declared by a document.
     */
    public SubDocumentTypeSpec(DTDSpec dtdSpec)
    {
        // The system ID is resolved against the base URL. Base "file:/d/doc.xml" with "x.dtd"
        // gives "file:/d/x.dtd". A missing or malformed ID gives null even though dtdSpec is set.
        this(SchemaKind.DTD, dtdSpec, dtdSpec.publicId,
             resolve(dtdSpec.baseURL, dtdSpec.systemId),
             null, null, false, null, null);
    }

    /**
     * Specifies a DTD by its IDs.
     */
    public SubDocumentTypeSpec(String publicId, URL systemId)
    {
        this(SchemaKind.DTD, null, publicId, systemId,
             null, null, false, null, null);
    }

    /**
     * Specifies W3C XML Schemas. A pair having a null URL stands for the
     * schema of its namespace found by other means (e.g. a built-in one).
     */
    public SubDocumentTypeSpec(NamespaceURLPair[] wxsLocations)
    {
        this(SchemaKind.WXS, null, null, null,
             wxsLocations, null, false, null, null);
    }

    /**
     * Specifies a RELAX NG schema.
     */
    public SubDocumentTypeSpec(URL rngURL, boolean compactSyntax,
                               String encoding)
    {
        this(SchemaKind.RNG, null, null, null,
             null, rngURL, compactSyntax, encoding, null);
    }

    /**
     * Specifies an already loaded SubDocumentType.
     */
    public SubDocumentTypeSpec(SubDocumentType subDocumentType)
    {
        // The kind is taken from the type itself. toString then returns the type's own text.
        this(subDocumentType.getSchemaKind(), null, null, null,
             null, null, false, null, subDocumentType);
    }

    private static URL resolve(URL baseURL, String systemId)
    {
        if (systemId == null) {
            return null;
        }
        try {
            // Without a base URL the system ID must be absolute, or null is returned.
            return (baseURL == null) ? new URL(systemId) :
                new URL(baseURL, systemId);
        } catch (java.net.MalformedURLException e) {
            return null;
        }
    }

    /**
     * Returns a text identifying the specified schema, used as a cache key
     * and in messages.
     */
    public String toString()
    {
        // This text is the cache key, so specs with the same text share one cached type.
        // preserveSpaceElements and xInclusionSchemes are not part of it.
        if (subDocumentType != null) {
            return subDocumentType.toString();
        }

        StringBuilder buffer = new StringBuilder();
        // The kind's name comes first. A DTD known only by its system ID gives DTD
        // "file:/d/x.dtd".
        buffer.append(schemaKind);
        switch (schemaKind) {
        case DTD:
            if (dtdPublicId != null) {
                buffer.append(" PUBLIC \"");
                buffer.append(dtdPublicId);
                buffer.append('"');
            }
            if (dtdSystemId != null) {
                buffer.append(" \"");
                buffer.append(dtdSystemId.toExternalForm());
                buffer.append('"');
            }
            break;
        case WXS:
            // Each pair is written as {namespace}url, with an empty side when null. For example,
            // no namespace gives {}file:/s.xsd.
            for (NamespaceURLPair pair : wxsLocations) {
                buffer.append(" {");
                if (pair.namespace != null) {
                    buffer.append(pair.namespace.uri);
                }
                buffer.append('}');
                if (pair.url != null) {
                    buffer.append(pair.url.toExternalForm());
                }
            }
            break;
        case RNG:
            buffer.append(' ');
            buffer.append(rngURL.toExternalForm());
            break;
        default:
            break;
        }
        return buffer.toString();
    }
}

package com.obdelio.xml.load;

import com.obdelio.xml.validate.SubDocumentType;

import java.net.URL;

/**
 * The DTD declared by the <tt>&lt;!DOCTYPE&gt;</tt> of a document, as found
 * by the {@link DocumentLoader}.
 */
public final class DTDSpec
{
    /**
     * Name of the root element as declared in the DOCTYPE.
     */
    public final String name;

    /**
     * Public ID of the external subset, or null.
     */
    public final String publicId;

    /**
     * System ID of the external subset as specified in the DOCTYPE, or
     * null if the DOCTYPE has no external subset.
     */
    public final String systemId;

    /**
     * URL of the document containing the DOCTYPE, against which
     * <code>systemId</code> is resolved.
     */
    public final URL baseURL;

    /**
     * The declarations of the internal subset (parameter entities
     * expanded), or null if the DOCTYPE has no internal subset.
     */
    String internalSubset;

    /**
     * The declarations of the external subset (parameter entities
     * expanded), as found while parsing it, or null.
     */
    String externalSubset;

    /**
     * The SubDocumentType built from this DTD once loaded, or null. Shared
     * between documents by the {@link DTDAccelerator}.
     */
    SubDocumentType subDocumentType;

    /**
     * internalSubset, externalSubset and subDocumentType start null; loading code fills them in
     * later.
     */
    public DTDSpec(String name, String publicId, String systemId,
                   URL baseURL)
    {
        this.name = name;
        this.publicId = publicId;
        this.systemId = systemId;
        this.baseURL = baseURL;
    }

    /**
     * Returns 0 if the DOCTYPE has no internal subset, or if its internal
     * subset contains no declarations; 1 otherwise.
     */
    public int getInternalSubsetFlag()
    {
        // An empty internal subset, as in "[]", counts as none and gives 0.
        return (internalSubset == null || internalSubset.length() == 0) ?
            0 : 1;
    }

    /**
     * Returns the declarations of the internal subset, or null.
     */
    public String getInternalSubset()
    {
        return internalSubset;
    }

    /**
     * Returns the declarations of the external subset, or null if they are
     * not known.
     */
    public String getExternalSubset()
    {
        return externalSubset;
    }

    /**
     * Returns the text of a DOCTYPE equivalent to this one, where the
     * external subset (if known) is inlined: parsing
     * <code>getDocumentTypeDeclaration(true) + "&lt;" + name + "/&gt;"</code>
     * gives all the declarations of this DTD.
     *
     * @param inlineExternalSubset if true and the declarations of the
     *   external subset are known, these declarations are inlined in place of
     *   the reference to the external subset
     */
    public String getDocumentTypeDeclaration(boolean inlineExternalSubset)
    {
        StringBuilder buffer = new StringBuilder("<!DOCTYPE ");
        buffer.append(name);

        // The external subset is inlined only when its declarations are known; otherwise the
        // reference is written.
        boolean inline = inlineExternalSubset && externalSubset != null;
        // Without a system ID no external ID is written, even if publicId is set, because a PUBLIC
        // ID needs a system literal after it.
        if (!inline && systemId != null) {
            if (publicId != null) {
                buffer.append(" PUBLIC ");
                appendLiteral(publicId, buffer);
            } else {
                buffer.append(" SYSTEM");
            }
            buffer.append(' ');
            // The system ID is resolved so the text can be parsed without the document's URL: a
            // relative "a.dtd" becomes an absolute URL next to the document. If resolving fails,
            // it is kept as written.
            String absolute = systemId;
            if (baseURL != null) {
                try {
                    absolute = new URL(baseURL, systemId).toExternalForm();
                } catch (java.net.MalformedURLException ignored) {}
            }
            appendLiteral(absolute, buffer);
        }

        // The brackets are written only when there is something to put in them.
        if (internalSubset != null || inline) {
            buffer.append(" [\n");
            // Internal declarations come first: the first declaration of an
            // entity or attribute is the binding one.
            if (internalSubset != null) {
                buffer.append(internalSubset);
            }
            if (inline) {
                buffer.append(externalSubset);
            }
            buffer.append(']');
        }

        buffer.append(">\n");
        return buffer.toString();
    }

    private static void appendLiteral(String s, StringBuilder buffer)
    {
        // A literal cannot contain its own delimiter, so single quotes are used when the value
        // contains a double quote.
        char quote = (s.indexOf('"') < 0) ? '"' : '\'';
        buffer.append(quote);
        buffer.append(s);
        buffer.append(quote);
    }

    public String toString()
    {
        // Never inlines the external subset.
        return getDocumentTypeDeclaration(false);
    }
}

package com.obdelio.xmledit.xsd.dtdtoxsd;

import com.jclark.xml.parse.DTD;
import com.jclark.xml.parse.Entity;
import com.jclark.xml.parse.OpenEntity;
import com.obdelio.util.FileUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.resolve.XMLCatalogs;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;

/**
 * Miscelanous utility functions for DTDs parsed by parser.
 * <p>
 * Note: The implementation of this class makes heavy use of several classes
 * of parser.
 */
public final class DTDUtil
{
    /**
     * Tell us if <code>dtd</code> is a true grammar or if it contains only
     * declarations like <code>&lt;!ENTITY&gt;</code> and
     * <code>&lt;!NOTATION&gt;</code>.
     *
     * @param dtd the DTD, must not be null.
     * @return true if <code>dtd</code> contains at least one
     * <code>&lt;!ELEMENT&gt;</code> declaration.
     */
    public static boolean isGrammar(DTD dtd)
    {
        return dtd.elementTypeNames().hasMoreElements();
    }

    /**
     * Converts a string into an OpenEntity.
     *
     * @param dtdSource the DTD source, may be null.
     * @return an open entity for <code>dtdSource</code>. The open entity
     * has a dummy location. If <code>dtdSource</code>
     * is null, a "default" DTD source is automatically defined.
     */
    public static OpenEntity toOpenEntity(String dtdSource)
        throws UnsupportedEncodingException
    {
        ByteArrayInputStream bytesStream;

        if (dtdSource == null) {
            String xmlDecl = "<?xml version='1.0' encoding='UTF-8'?>\n";
            // A null source still yields a well-formed entity: a bare XML declaration, so the
            // parser reads an empty DTD instead of failing.
            bytesStream = new ByteArrayInputStream(xmlDecl.getBytes("UTF8"));
        } else {
            bytesStream =
                new ByteArrayInputStream(dtdSource.getBytes("UTF8"));
        }

        // A location is needed for this input stream, so a dummy one
        // is used.

        URL location = FileUtil.fileToURL(new File("bytes"));

        // The same URL serves as both system id and base, so relative references in the source
        // resolve against the dummy file location.
        return new OpenEntity(bytesStream, location.toExternalForm(), location);
    }

    /**
     * Converts an URL into an OpenEntity.
     *
     * @param url the location of an existing external subset or an external
     * parsed entity, may be null.
     * @return an open entity corresponding to <code>url</code>, to XML
     * declaration <code>&lt;?xml version='1.0' encoding='UTF-8'?&gt;</code>
     * if <code>url</code> is null.
     * @exception IOException on I/O error.
     */
    public static OpenEntity toOpenEntity(URL url)
        throws IOException
    {
        if (url == null) {
            String xmlDecl = "<?xml version='1.0' encoding='UTF-8'?>\n";
            ByteArrayInputStream bytesStream =
                new ByteArrayInputStream(xmlDecl.getBytes("UTF8"));

            // A location is needed for this input stream, so a dummy one
            // is used.

            URL location = FileUtil.fileToURL(new File("bytes"));

            return new OpenEntity(bytesStream, location.toExternalForm(),
                                  location);
        } else {
            return new OpenEntity(url.openStream(), url.toExternalForm(), url);
        }
    }

    /**
     * Document type name (name of the root element).
     *
     * @param dtd the DTD, must not be null.
     * @return the document type name.
     */
    public static Name getDocumentTypeName(DTD dtd)
    {
        return Name.get(dtd.getDocumentTypeName());
    }

    /**
     * Gets PUBLIC identifier, if any.
     *
     * @return PUBLIC identifier, may be null.
     */
    public static String getPublicId(DTD dtd)
    {
        // The parser records the DOCTYPE external identifier as a parameter entity under the
        // reserved name "#DOCTYPE", which no user entity can take.
        Entity entity = dtd.getEntity(DTD.PARAMETER_ENTITY, "#DOCTYPE");

        return (entity == null ? null : entity.getPublicId());
    }

    /**
     * Gets SYSTEM identifier, if any.
     *
     * @return SYSTEM identifier, may be null.
     */
    public static String getSystemId(DTD dtd)
    {
        Entity entity = dtd.getEntity(DTD.PARAMETER_ENTITY, "#DOCTYPE");

        return (entity == null ? null : entity.getSystemId());
    }

    /**
     * Returns URL of the external subset of this DTD.
     *
     * @return URL of the external subset of this DTD, null if this DTD
     * is an internal subset only.
     */
    public static URL getExternalSubsetURL(DTD dtd)
    {
        Entity entity = dtd.getEntity(DTD.PARAMETER_ENTITY, "#DOCTYPE");

        URL extSubsetURL = null;

        if (entity != null) {
            try {
                // A system id that cannot be resolved against the base gives null, the same result
                // as an internal-subset-only DTD.
                extSubsetURL = new URL(entity.getBase(), entity.getSystemId());
            } catch (MalformedURLException ignored) {
            }
        }

        return extSubsetURL;
    }

    /**
     * Returns an array of URLs for the source of this DTD.
     *
     * @return an array of URLs for the source of this DTD, an empty array if
     * this DTD has neither <code>PUBLIC/SYSTEM</code> identifiers in its
     * DOCTYPE declaration, nor external parameter entities. Only URLs which
     * exist are returned.
     */
    public static URL[] getSourceURLs(DTD dtd)
    {
        ArrayList urls = new ArrayList();

        Entity entity = dtd.getEntity(DTD.PARAMETER_ENTITY, "#DOCTYPE");

        if (entity != null) {
            // The DOCTYPE entity is added first, so when present it is always element 0 of the
            // result.
            addResolvedSourceURL(entity.getSystemId(), entity.getBase(),
                                 entity.getPublicId(), urls);
        }

        Enumeration entityNames = dtd.entityNames(DTD.PARAMETER_ENTITY);
        while (entityNames.hasMoreElements()) {
            entity = dtd.getEntity(DTD.PARAMETER_ENTITY,
                                   (String) entityNames.nextElement());

            // Select only external entities.

            if (entity.getReplacementText() == null) {
                addResolvedSourceURL(entity.getSystemId(), entity.getBase(),
                                     entity.getPublicId(), urls);
            }
        }

        URL[] array = new URL[urls.size()];
        urls.toArray(array);

        return array;
    }

    private final static void addResolvedSourceURL(String systemId, URL base,
                                                   String publicId,
                                                   ArrayList urls)
    {
        URL url = null;

        try {
            // Catalog resolution comes before the existence check, so a catalog-mapped public id
            // counts even when its system id points nowhere.
            String resolved = XMLCatalogs.getCatalogResolver().getResolvedEntity(publicId, systemId);
            URL tmp = (resolved != null) ? new URL(resolved) : new URL(base, systemId);

            if (URLUtil.exists(tmp)) {
                url = tmp;
            }
        } catch (MalformedURLException ignored) {
        }

        if (url != null) {
            urls.add(url);
        }
    }

    /**
     * Get general entity declarations from a DTD.
     *
     * @param dtd the DTD, must not be null.
     * @return the general entity declarations as a string, null if no
     * general entity are declared in <code>dtd</code>.
     */
    public static String getGeneralEntities(DTD dtd)
    {
        StringBuffer buffer = new StringBuffer();

        Enumeration entityNames = dtd.entityNames(DTD.GENERAL_ENTITY);
        while (entityNames.hasMoreElements()) {
            String name = (String) entityNames.nextElement();
            Entity entity = dtd.getEntity(DTD.GENERAL_ENTITY, name);
            appendEntityDecl(buffer, name, entity);
        }

        // Null rather than "" lets callers test for "no general entities" without a length check.
        return (buffer.length() > 0 ? buffer.toString() : null);
    }

    private static void appendEntityDecl(StringBuffer buffer, String name,
                                         Entity entity)
    {
        buffer.append("<!ENTITY ");
        buffer.append(name);
        buffer.append(' ');

        String replacementText = entity.getReplacementText();

        if (replacementText != null) {
            buffer.append('"');

            int len = replacementText.length();
            for (int i = 0; i < len; ++i) {
                char c = replacementText.charAt(i);

                switch (c) {
                // These characters would otherwise end the literal, start a reference or be
                // normalized away on reparse; for example '"' is written as &#34; and '%' as
                // &#37;.
                case '\r': case '"': case '&': case '%':
                    buffer.append("&#"); buffer.append((int) c); buffer.append(';');
                    break;
                default:
                    buffer.append(c);
                    break;
                }
            }

            buffer.append('"');
        } else {
            // External entity.

            appendExternalId(buffer, entity);

            String notationName = entity.getNotationName();
            if (notationName != null) { // Unparsed entity.
                buffer.append(" NDATA ");
                buffer.append(notationName);
            }
        }

        buffer.append(">\n");
    }

    private static void appendExternalId(StringBuffer buffer, Entity entity)
    {
        String publicId = entity.getPublicId();
        String systemId;

        try {
            // Absolutizing the system id keeps the declaration valid when it is emitted somewhere
            // other than the original base.
            systemId = new URL(entity.getBase(),
                               entity.getSystemId()).toExternalForm();
        } catch (MalformedURLException ignored) {
            systemId = entity.getSystemId();
        }

        if (publicId != null) {
            buffer.append("PUBLIC \"");
            buffer.append(publicId);
            buffer.append('"');
        }

        if (systemId != null) {
            // With a public id the system literal follows it directly; the SYSTEM keyword is only
            // for a lone system id.
            if (publicId == null) {
                buffer.append("SYSTEM");
            }

            buffer.append(' ');
            // A system literal cannot escape quotes, so single quotes are used when the id
            // contains a double quote.
            char quote = (systemId.indexOf('"') < 0 ? '"' : '\'');
            buffer.append(quote);
            buffer.append(systemId);
            buffer.append(quote);
        }
    }
}

package com.obdelio.xml.wxs.load;

import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.util.FileUtil;
import com.obdelio.xml.load.DocumentLoader;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.wxs.validate.ValidationError;
import com.obdelio.xml.wxs.validate.WXSchemaForWXSchema;

import java.io.File;
import java.io.IOException;
import java.net.URL;

import org.xml.sax.SAXException;

/**
 * A utility class for loading an XML Schema.
 */
// <P>This class is <I>not</I> thread-safe.</P>
final class InfoLoader
{
    public InfoLoader()
    {}

    /**
     * Converts the file to a URL and loads it like any other location, so both entry points share
     * the same loader settings and error handling.
     */
    public SchemaInfo load(File file, Namespace targetNS, LoadContext context,
                           SchemaErrors loadErrors)
        throws IOException, SAXException
    {
        return load(FileUtil.fileToURL(file), targetNS, context, loadErrors);
    }

    /**
     * Parses with the settings from createDocumentLoader, then validates and builds the schema. A
     * parse failure propagates as IOException or SAXException, and getErrors is left unchanged.
     */
    public SchemaInfo load(URL url, Namespace targetNS, LoadContext context,
                           SchemaErrors loadErrors)
        throws IOException, SAXException
    {
        DocumentLoader docLoader = createDocumentLoader();
        Document doc = docLoader.load(url);
        return load(doc, targetNS, context, loadErrors);
    }

    /**
     * Creates a DocumentLoader which has the default settings appropriate
     * for loading an XML Schema.
     */
    public static DocumentLoader createDocumentLoader()
    {
        DocumentLoader docLoader = new DocumentLoader();

        // Elements must have their source URL, line/column and declared
        // prefixes properties.
        docLoader.setOptions(7);

        return docLoader;
    }

    /**
     * Returns null when the schema has errors; getErrors then lists them. The location stays on
     * the context stack only while this document is being loaded. The pop in finally keeps the
     * stack balanced even when loading throws.
     */
    public SchemaInfo load(Document doc, Namespace targetNS, LoadContext context,
                           SchemaErrors loadErrors)
    {
        URL url = doc.getSourceURL();

        if (url != null)
        {
            // null: non-file XML Schema (can this ever happen?).
            context.pushSchemaBeingLoaded(url);
        }

        SchemaInfo schemaInfo = null;

        try
        {
            schemaInfo = doLoad(doc, targetNS, context, loadErrors);
        }
        finally
        {
            if (url != null)
                context.popSchemaBeingLoaded();
        }
        return schemaInfo;
    }

    private SchemaInfo doLoad(Document doc, Namespace targetNS,
                              LoadContext context, SchemaErrors loadErrors)
    {
        SchemaErrors errors = new SchemaErrors();
        // Reset before any early return, so getErrors never shows errors from a previous load.
        errorList = SchemaErrors.NO_ERRORS;

        //
        // Validate against the XML Schema for Schemas.
        //

        WXSchemaForWXSchema xsdSchema = WXSchemaForWXSchema.getInstance();

        if (xsdSchema != null)
        {
            ValidationError[] errors2 = xsdSchema.validate(doc);
            int count = errors2.length;

            if (count > 0)
            {
                SchemaError[] list = null;

                list = new SchemaError[count];

                for (int i = 0; i < count; ++i)
                {
                    ValidationError e = errors2[i];
                    list[i] = new SchemaError(e.element, e.constraint,
                                              e.message);
                }

                errorList = list;
                // Schema-for-schemas violations stop loading before any component is built.
                return null;
            }
        }

        SchemaInfo schemaInfo = new SchemaInfo(
            targetNS == null ? Namespace.NONE : targetNS
        );

        Element root = doc.getRootElement();

        // Names are compared by identity here, as elsewhere in this package.
        if (root.getName() == Info.XSD_SCHEMA)
        {
            schemaInfo.init(root, schemaInfo, context, errors, loadErrors);
        }
        else
        {
            // This should never happen
            // (at least when document is successfully validated).
            errors.append(new SchemaError(root, null,
                                          Msg.msg("notASchemaElement")));
        }

        errorList = errors.toArray();

        // Any error, including one raised by init, discards the whole result.
        if (errorList.length > 0)
            schemaInfo = null;

        return schemaInfo;
    }

    /**
     * Errors of the most recent load. This is an empty array on success and null if nothing was
     * loaded yet.
     */
    public SchemaError[] getErrors()
    {
        return errorList;
    }

    // state

    private SchemaError[] errorList;
}

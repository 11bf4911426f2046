/*
 * Runs an XSLT stylesheet over an in-memory document. The document is written to a string, read
 * back through a SAX reader that resolves entities through the catalogs, and passed to a cached
 * transformer that carries this step's parameters. With an output file, the result goes straight
 * to that file and null is returned. Otherwise the result text is loaded into a new Document whose
 * URL is the input URL with ".TRANSFORMED" added to its extension.
 */
package com.obdelio.toxml.process;

import com.obdelio.util.Console;
import com.obdelio.util.FileUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.util.XMLUtil;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.load.DocumentLoader;
import com.obdelio.xml.name.PrefixEntry;
import com.obdelio.xml.resolve.XMLCatalogs;
import com.obdelio.xml.save.DocumentWriter;

import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URL;
import java.util.Map;

import javax.xml.transform.Transformer;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public final class TransformStep extends ProcessStep
{
    public final URL transformURL;

    public TransformStep(URL transformURL)
    {
        this.transformURL = transformURL;
    }

    public Document transform(Document doc, File outputFile, Console console)
        throws Exception
    {
        Transformer transformer =
            XSLTCache.newTransformer(transformURL, console);
        
        // The parameters map is inherited from ProcessStep, and each entry becomes a stylesheet
        // parameter.
        for (Map.Entry<String,String> p : parameters.entrySet())
        {
            transformer.setParameter(p.getKey(), p.getValue());
        }

        transformer.setURIResolver(XMLCatalogs.getURIResolver());
        transformer.setErrorListener(new ConsoleErrorListener(console));

        XMLReader xmlParser = XMLUtil.newSAXParser().getXMLReader();
        xmlParser.setEntityResolver(XMLCatalogs.getEntityResolver());

        // ----------------------------------------------------------------

        URL baseURL = doc.getSourceURL();
        // A document with no source URL gets a file URL named "(string)", so relative references
        // in the stylesheet still have a base.
        if (baseURL == null)
            baseURL = FileUtil.fileToURL(new File("(string)"));

        String docString = docToString(doc);
        InputSource inputSource = new InputSource(
            new StringReader(docString));

        SAXSource source = new SAXSource(xmlParser, inputSource);
        // effective baseURL
        source.setSystemId(baseURL.toExternalForm());

        if (outputFile != null)
        {
            transformer.transform(source, new StreamResult(outputFile));
            return null;
        }
        else
        {
            // Example: an "xml" extension becomes "xml.TRANSFORMED", while a URL with no extension
            // gets just "TRANSFORMED".
            String ext = URLUtil.getRawExtension(baseURL);
            if (ext == null || ext.length() == 0)
                ext = "TRANSFORMED";
            else
                ext = ext + ".TRANSFORMED";

            URL outputURL = URLUtil.setRawExtension(baseURL, ext);            

            StringWriter stringWriter = new StringWriter();
            StreamResult result = new StreamResult(stringWriter);
            // effective outputURL
            result.setSystemId(outputURL.toExternalForm());

            transformer.transform(source, result);

            String transformed = stringWriter.toString();
            return docFromString(transformed, outputURL);
        }
    }

    private static String docToString(Document doc)
        throws Exception
    {
        StringWriter stringWriter = new StringWriter();

        DocumentWriter docWriter = new DocumentWriter(stringWriter);

        PrefixEntry[] preferences = doc.getPrefixPreferences(true);
        if (preferences != null)
            docWriter.setPrefixPreferences(preferences);

        // The XML declaration is written to the string before the document body.
        stringWriter.write("<?xml version=\"1.0\"?>\n");
        docWriter.write(doc);
        docWriter.flush();

        return stringWriter.toString();
    }

    private static Document docFromString(String docString, URL outputURL)
        throws Exception
    {
        DocumentLoader docLoader = new DocumentLoader();

        InputSource inputSource = new InputSource(new StringReader(docString));
        // effective outputURL
        inputSource.setSystemId(outputURL.toExternalForm());

        return docLoader.load(inputSource);
    }
}

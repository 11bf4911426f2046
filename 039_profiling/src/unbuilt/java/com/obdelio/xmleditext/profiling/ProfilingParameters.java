package com.obdelio.xmleditext.profiling;

import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.xml.doc.Constants;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Text;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.PrefixPreferences;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public final class ProfilingParameters
{
    private ProfilingParameters() {
    }

    public static Document toDocument(Map<String, String> parameters)
    {
        Document doc = new Document();
        PrefixPreferences prefs = new PrefixPreferences();
        // Stores a preferred prefix for the XSLT namespace as a document property, so the
        // transform and param elements are tied to "xsl".
        prefs.add(Namespace.XSLT, "xsl");
        doc.putProperty(Constants.NAMESPACE_PREFIX_MAP_PROPERTY, prefs);

        Element transformElem = new Element(Name.get(Namespace.XSLT, "transform"));
        doc.appendChild(transformElem);
        transformElem.putAttribute(Name.get(Namespace.NONE, "version"), "1.0");

        Name paramName = Name.get(Namespace.XSLT, "param");
        Name nameOfParam = Name.get(Namespace.NONE, "name");

        // Each map entry becomes one xsl:param whose name attribute is the key and whose text
        // content is the value; the map {lang=fr} gives a single param child named "lang" with
        // text "fr".
        for (Map.Entry<String, String> entry : parameters.entrySet()) {
            Element paramElem = new Element(paramName);
            transformElem.appendChild(paramElem);
            paramElem.putAttribute(nameOfParam, entry.getKey());
            paramElem.appendChild(new Text(entry.getValue()));
        }

        return doc;
    }

    public static Map<String, String> load(URL paramsURL)
    {
        Map<String, String> parameters = new HashMap<String, String>();

        // Any exception from opening, reading or parsing is caught here; the partly filled map is
        // dropped and null returned, so a caller gets either all parameters or none.
        try {
            load(paramsURL, parameters);
        } catch (Exception e) {
            ProfileManager.getLog().
                error(Msg.msg("cannotLoad", 
                     URLUtil.toLabel(paramsURL), ThrowableUtil.reason(e)));
            parameters = null;
        }

        return parameters;
    }
    
    public static void load(URL paramsURL, Map<String, String> parameters)
        throws Exception
    {
        // The nested finally blocks close the reader before the stream, and they close the stream
        // even when creating the reader fails.
        InputStream in = URLUtil.openStreamNoCache(paramsURL);

        try {
            XMLInputFactory factory = XMLInputFactory.newInstance();
            // External entities are switched off, so entity references in the parameter file are
            // not resolved from outside sources.
            factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES,
                                Boolean.FALSE);
            XMLStreamReader reader = factory.createXMLStreamReader(
                                         paramsURL.toExternalForm(), in);

            try {
                load(reader, parameters);
            } finally {
                reader.close();
            }
        } finally {
            in.close();
        }
    }
    
    private static void load(XMLStreamReader reader, 
                             Map<String, String> parameters)
        throws Exception
    {
        final String xsltUri = Namespace.XSLT.uri;

        // The first tag must be xsl:transform; nextTag skips whitespace, comments and processing
        // instructions and throws on any other text.
        reader.nextTag();
        reader.require(XMLStreamConstants.START_ELEMENT, xsltUri, "transform");

        for (;;) {
            // Each pass reads one child; the end tag of transform ends the loop, and any other end
            // tag fails the require check.
            if (reader.nextTag() == XMLStreamConstants.END_ELEMENT) {
                reader.require(XMLStreamConstants.END_ELEMENT, 
                               xsltUri, "transform");
                break;
            }

            // START_ELEMENT <xsl:param>

            reader.require(XMLStreamConstants.START_ELEMENT, 
                           xsltUri, "param");

            String name = reader.getAttributeValue("", "name");
            // getElementText reads all text up to the param's end tag and leaves the reader on
            // that end tag, which the require at the bottom of the loop then checks.
            String value = reader.getElementText();

            // Name and value are trimmed before use; a missing or blank name or value aborts the
            // whole load with an exception that carries the reader's location. Example: name="
            // lang " with text " fr " stores "lang" mapped to "fr".
            if (name == null || (name = name.trim()).length() == 0 ||
                value == null || (value = value.trim()).length() == 0) {

                if (name == null)
                    name = "";
                if (value == null)
                    value = "";

                throw new XMLStreamException("unusable <xsl:param " +
                                             "name=\"" + name + "\">" + 
                                             value + "</xsl:param>",
                                             reader.getLocation());
            }

            // A repeated name overwrites the earlier value, so the last xsl:param with that name
            // wins.
            parameters.put(name, value);            

            // END_ELEMENT </xsl:param>

            reader.require(XMLStreamConstants.END_ELEMENT,
                           xsltUri, "param");
       }
    }
}

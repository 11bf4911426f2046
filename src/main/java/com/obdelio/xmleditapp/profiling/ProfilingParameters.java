package com.obdelio.xmleditapp.profiling;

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

public final class ProfilingParameters {
    private ProfilingParameters() {}

    /**
     * Entries are written in the map's iteration order, each as an xsl:param whose name attribute
     * holds the key and whose text holds the value, under an xsl:transform with version 1.0.
     */
    public static Document toDocument(Map<String, String> params) {
        Document doc = new Document();

        PrefixPreferences prefPrefs = new PrefixPreferences();
        prefPrefs.add(Namespace.XSLT, "xsl");

        doc.putProperty(Constants.NAMESPACE_PREFIX_MAP_PROPERTY, prefPrefs);

        Element transform = new Element(Name.get(Namespace.XSLT, "transform"));
        doc.appendChild(transform);

        transform.putAttribute(Name.get(Namespace.NONE, "version"), "1.0");

        Name propName = Name.get(Namespace.XSLT, "param");
        Name nameAttr = Name.get(Namespace.NONE, "name");

        for (Map.Entry<String, String> entry : params.entrySet()) {
            Element param = new Element(propName);
            transform.appendChild(param);

            param.putAttribute(nameAttr, entry.getKey());
            param.appendChild(new Text(entry.getValue()));
        }

        return doc;
    }

    /**
     * Returns null instead of throwing when loading fails for any reason, after logging the URL
     * label and the reason.
     */
    public static Map<String, String> load(URL url) {
        Map<String, String> params = new HashMap<String, String>();

        try {
            load(url, params);
        } catch (Exception e) {
            ProfileManager.getLog().error(Msg.msg(
                    "cannotLoad", URLUtil.toLabel(url), ThrowableUtil.reason(e)));

            params = null;
        }

        return params;
    }

    /**
     * The reader is closed before the stream, each in its own finally. External entities are
     * turned off in the factory.
     */
    public static void load(URL url, Map<String, String> params) throws Exception {
        InputStream in = URLUtil.openStreamNoCache(url);
        try {
            XMLInputFactory inF = XMLInputFactory.newInstance();
            inF.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
            XMLStreamReader in2 = inF.createXMLStreamReader(url.toExternalForm(), in);
            try {
                load(in2, params);
            } finally {
                in2.close();
            }
        } finally {
            in.close();
        }
    }

    /**
     * Expects xsl:transform as root, with only xsl:param children. Names and values are trimmed,
     * and a blank one raises XMLStreamException with the reader's location. A repeated name
     * replaces the earlier value in the map.
     */
    private static void load(XMLStreamReader in, Map<String, String> params)
        throws Exception
    {
        String xslNS = Namespace.XSLT.uri;

        in.nextTag();
        in.require(XMLStreamConstants.START_ELEMENT, xslNS, "transform");

        for (;;) {
            if (in.nextTag() == XMLStreamConstants.END_ELEMENT) {
                in.require(XMLStreamConstants.END_ELEMENT, xslNS, "transform");
                break;
            }

            in.require(XMLStreamConstants.START_ELEMENT, xslNS, "param");

            String name = in.getAttributeValue("", "name");
            // getElementText leaves the reader on the param's end tag, which the require below
            // checks.
            String value = in.getElementText();

            if (name == null || (name = name.trim()).length() == 0 ||
                value == null || (value = value.trim()).length() == 0) {

                if (name == null)
                    name = "";
                if (value == null)
                    value = "";

                throw new XMLStreamException("unusable <xsl:param name=\"" + name + "\">" +
                                             value + "</xsl:param>", in.getLocation());
            }

            params.put(name, value);

            in.require(XMLStreamConstants.END_ELEMENT, xslNS, "param");
        }
    }
}

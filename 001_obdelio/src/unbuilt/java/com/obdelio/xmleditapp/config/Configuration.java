/*
 * Holds one editor configuration: root-level properties (name, MIME type, icon, file extensions,
 * source URL) plus a map of Info objects keyed by each Info's getKey(). Loading walks the root
 * element's children. Include elements recursively load another document into this same
 * configuration. Any other element is turned into an Info from its local name, either by
 * reflection on a derived class name or, in the extension namespace, by using the local name as a
 * class name. Saving builds a root element from the properties, lets each Info append its elements
 * in key order, and then writes the document with the cfg and xsi prefixes always declared.
 */
package com.obdelio.xmleditapp.config;

import com.obdelio.util.PropertySet;
import com.obdelio.util.StringUtil;
import com.obdelio.util.SystemUtil;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.NamespaceToPrefixes;
import com.obdelio.xml.name.PrefixEntry;
import com.obdelio.xml.name.PrefixPreferences;
import com.obdelio.xml.save.DocumentWriter;
import com.obdelio.xml.save.SaveDocument;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;

import org.xml.sax.SAXException;

public class Configuration extends PropertySet implements Constants
{
    /**
     * Shared zero-length array for callers that need an empty list of configurations.
     */
    public static final Configuration[] EMPTY_LIST = new Configuration[0];

    protected String name;
    protected String mimeType;
    protected Icon icon;
    protected Location iconLocation;
    /**
     * Never an empty array: setExtensions turns an empty array into null, so createDocument omits
     * the attribute.
     */
    protected String[] extensions;

    protected URL url; // source URL
    /**
     * One Info per key; the key is whatever Info.getKey() returns, which may differ from the
     * element name it was requested with.
     */
    protected HashMap<String,Info> typeToInfo;

    public Configuration()
    {
        typeToInfo = new HashMap<String,Info>();
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }

    public void setMIMEType(String mimeType)
    {
        this.mimeType = mimeType;
    }

    public String getMIMEType()
    {
        return mimeType;
    }

    public void setIcon(Icon icon, Location iconLocation)
    {
        this.icon = icon;
        this.iconLocation = iconLocation;
    }

    public Icon getIcon()
    {
        return icon;
    }

    public Location getIconLocation()
    {
        return iconLocation;
    }

    public void setExtensions(String[] extensions)
    {
        if (extensions != null && extensions.length == 0) {
            extensions = null;
        }

        this.extensions = extensions;
    }

    public String[] getExtensions()
    {
        return extensions;
    }

    public void setURL(URL url)
    {
        this.url = url;
    }

    public URL getURL()
    {
        return url;
    }

    // Info objects ------------------------------------------------------

    public Info replace(Info info)
    {
        // Stores the Info unconditionally and returns the Info it displaced under the same key, or
        // null.
        return typeToInfo.put(info.getKey(), info);
    }

    public boolean add(Info info)
    {
        String type = info.getKey();

        // An existing entry wins: the new Info is not stored and false is returned.
        if (typeToInfo.get(type) != null) {
            return false;
        }

        typeToInfo.put(type, info);

        return true;
    }

    // Can return null.
    public Info add(String type)
    {
        Info info = typeToInfo.get(type);
        if (info != null) {
            return info;
        }

        // create may return an Info whose key differs from the requested type. In that case info2
        // is dropped and the entry is looked up or created under the key it reports. For example,
        // a request for "x" that yields key "y" returns the "y" entry.
        Info info2 = create(type);

        if (info2 == null) {
            info = null;
        } else {
            String alternateType = info2.getKey();

            if (alternateType.equals(type)) {
                typeToInfo.put(alternateType, info2);
                info = info2;
            } else {
                info = add(alternateType);
            }
        }

        return info;
    }

    // For example "search" --> SearchInfo.
    // Can return null.
    public static Info create(String type)
    {
        // Only successful lookups are cached, so an unknown type repeats Class.forName on every
        // call.
        Class<?> cls = typeNameToClass.get(type);

        if (cls == null) {
            // For example "css" gives com.obdelio.xmleditapp.config.CssInfo.
            StringBuilder buf = new StringBuilder(
                         "com.obdelio.xmleditapp.config.");
            // StringUtil.capitalize turns the type into the class-name stem, so the type's own
            // spelling decides which class is loaded.
            buf.append(StringUtil.capitalize(type));
            buf.append("Info");

            try {
                cls = Class.forName(buf.toString());

            } catch (Throwable th) {
                // ClassNotFoundException.
                cls = null;
            }

            if (cls != null) {
                typeNameToClass.put(type, cls);
            }
        }

        Info info;

        if (cls == null) {
            info = null;
        } else {
            try {
                // Uses the no-argument constructor. Because the cast is inside the try, a class
                // that is not an Info also yields null.
                info = (Info) cls.newInstance();
            } catch (Throwable th) {
                // InstantiationException or IllegalAccessException,
                info = null;
            }
        }

        return info;
    }

    public Info remove(String type)
    {
        return typeToInfo.remove(type);
    }

    public Info get(String type)
    {
        return typeToInfo.get(type);
    }

    public Info[] getAll()
    {
        // The array is in hash order; save(NamespaceToPrefixes, Document) sorts it before writing.
        Info[] infoList = new Info[typeToInfo.size()];
        typeToInfo.values().toArray(infoList);

        return infoList;
    }

    public boolean isEmpty()
    {
        return typeToInfo.isEmpty();
    }

    // LOAD --------------------------------------------------------------

    // true: no errors.
    public boolean load(Document doc, LoadContext context, List<LoadError> errors)
        throws IOException, SAXException
    {
        // A failing child clears ok but does not stop the loop, so every later element is still
        // loaded and its errors collected.
        boolean ok = true;

        Element root = doc.getRootElement();

        // Names are compared by reference here and for INCLUDE_ELEMENT and EXTENSION_NS below.
        if (root.getName() != CONFIGURATION_ELEMENT) {
            LoadError.add(errors, root, "notAConfiguration", root.getSourceURL());
            return false;
        }

        // Runs for each document, included ones too, because the recursive load repeats this step
        // on their roots.
        if (context.prefixPreferences != null) {
            Document.collectPrefixPreferences(root, false, false,
                                              context.prefixPreferences);
        }

        for (Node node = root.getFirstChild();
             node != null;
             node = node.getNextSibling()) {
            if (node.getType() == Node.Type.ELEMENT) {
                Element elem = (Element) node;

                Name name = elem.getName();
                if (name == INCLUDE_ELEMENT) {
                    URL url = null;
                    boolean warnIfMissing = true;

                    String location =
                        elem.getAttribute(LOCATION_ATTRIBUTE);
                    if (location != null) {
                        // A leading "---" makes the include optional. For example, "---" alone
                        // leaves an empty location, url stays null, and no error is recorded.
                        if (location.startsWith("---")) {
                            warnIfMissing = false;
                            location = location.substring(3);
                        }

                        if (location.length() > 0) {
                            try {
                                // Resolved against the include element's base URL. A malformed
                                // value leaves url null and is reported below unless the include
                                // is optional.
                                url = Location.toURL(location,
                                                     elem.getBaseURL());
                            } catch (MalformedURLException e) {
                            }
                        }
                    }

                    if (url == null) {
                        if (warnIfMissing) {
                            LoadError.add(errors, elem,
                                "missingOrInvalidAttribute",
                                "location");
                            ok = false;
                        }
                    } else {
                        // The included document is merged into this same configuration, sharing
                        // context and errors. Its load failures propagate as IOException or
                        // SAXException.
                        doc = Loader.createDocumentLoader().load(url, true);

                        if (!load(doc, context, errors)) {
                            ok = false;
                        }
                    }
                } else {
                    // The local name alone selects the type, whatever the namespace. Repeated
                    // elements of one type load into the same Info, because add returns the
                    // existing entry.
                    Info info = add(name.localPart);

                    // In the extension namespace the local name is taken as a fully qualified
                    // class name.
                    if (info == null && name.namespace == EXTENSION_NS) {
                        info = addExtension(name.localPart);
                    }

                    if (info == null) {
                        LoadError.add(errors, elem,
                            "unknownElement", name.localPart);
                        ok = false;
                    } else {
                        if (!info.load(elem, context, errors)) {
                            ok = false;
                        }
                    }
                }
            }
        }

        return ok;
    }

    private Info addExtension(String className)
    {
        // The Info is stored under its getKey(), so this lookup by class name finds it only when
        // the key equals the class name.
        Info info = typeToInfo.get(className);
        if (info != null) {
            return info;
        }

        try {
            // Any loading, instantiation or cast failure leads to null, which load reports as an
            // unknown element.
            info = (Info) (Class.forName(className)).newInstance();

        } catch (Throwable th) {
            // ClassNotFoundException, InstantiationException or
            // IllegalAccessException,
            info = null;
        }

        if (info != null) {
            typeToInfo.put(info.getKey(), info);
        }

        return info;
    }

    // i18n --------------------------------------------------------------

    public boolean translate()
    {
        // Nothing changes and false is returned unless a "translation" Info supplies a non-empty
        // message map. Otherwise the configuration name and every Info are translated with that
        // map.
        Map<String,String> messages = null;

        TranslationInfo info = (TranslationInfo)
            typeToInfo.get("translation");
        if (info != null) {
            messages = info.getMessageMap();
        }

        if (messages == null || messages.size() == 0) {
            return false;
        }

        if (name != null) {
            String s = messages.get(name);
            if (s != null) {
                name = s;
            }
        }

        for (Info ii : typeToInfo.values()) {
            ii.translate(messages);
        }

        return true;
    }

    // SAVE --------------------------------------------------------------

    public void save(PrefixEntry[] prefixPreferences, String encoding, File file)
        throws IOException
    {
        // The stream is closed even when writing fails.
        OutputStream out = new FileOutputStream(file);

        try {
            save(prefixPreferences, encoding, out);
        } finally {
            out.close();
        }
    }

    public void save(PrefixEntry[] prefixPreferences, String encoding,
                     OutputStream out)
        throws IOException
    {
        Document doc = createDocument();

        // Seeded with the caller's preferences. While the Infos save, namespaces they ask about
        // are added to it, and the accumulated set is then used to write the document.
        NamespaceToPrefixesImpl config = new NamespaceToPrefixesImpl(
                                                  prefixPreferences);
        save(config, doc);

        saveDocument(doc,
                     config.getPreferredPrefixes(),
                     encoding, out);
    }

    public Document createDocument()
    {
        Document doc = new Document();

        // Only the root and its attributes are made here; the Info elements are appended by
        // save(NamespaceToPrefixes, Document). The icon is recorded only as its location's
        // systemId.
        Element root = new Element(CONFIGURATION_ELEMENT);

        if (name != null) {
            root.putAttribute(NAME_ATTRIBUTE, name);
        }
        if (mimeType != null) {
            root.putAttribute(MIME_TYPE_ATTRIBUTE, mimeType);
        }
        if (iconLocation != null) {
            root.putAttribute(ICON_ATTRIBUTE, iconLocation.systemId);
        }
        if (extensions != null) {
            root.putAttribute(EXTENSIONS_ATTRIBUTE,
                              StringUtil.join(' ', extensions));
        }

        doc.appendChild(root);

        return doc;
    }

    public static void saveDocument(Document doc,
                                    PrefixEntry[] prefixPreferences,
                                    String encoding,
                                    OutputStream out)
        throws IOException
    {
        // A null encoding falls back to SystemUtil.defaultEncoding(), which is used both for the
        // writer and for the declaration.
        if (encoding == null) {
            encoding = SystemUtil.defaultEncoding();
        }

        BufferedWriter writer = new BufferedWriter(
                                    new OutputStreamWriter(out, encoding));
        DocumentWriter docWriter = new DocumentWriter(writer);

        docWriter.setEncoding(encoding);

        // cfg and xsi are always declared. Caller preferences are merged with them, not
        // substituted for them.
        PrefixEntry[] mandatoryPrefixPreferences = {
            new PrefixEntry("cfg", Namespace.CONFIGURATION),
            new PrefixEntry("xsi", Namespace.XSI),
        };

        PrefixEntry[] prefixes;

        if (prefixPreferences == null) {
            prefixes = mandatoryPrefixPreferences;
        } else {
            prefixes = PrefixPreferences.merge(mandatoryPrefixPreferences,
                                               prefixPreferences);
        }

        docWriter.setPrefixPreferences(prefixes);

        // The XML declaration and a newline precede the document.
        SaveDocument.writeXMLDeclaration(null, encoding, null, writer);
        writer.write('\n');

        docWriter.write(doc);
        // Flushing is needed because the writer is buffered. The stream is left open for its owner
        // to close.
        docWriter.flush();
    }

    public void save(NamespaceToPrefixes prefixes, Document doc)
    {
        Info[] infoList = getAll();
        // Sorting by key makes the output order independent of hash order.
        if (infoList.length > 1) {
            Arrays.sort(infoList, Info.compareInfoByKey);
        }

        Element root = doc.getRootElement();
        for (int i = 0; i < infoList.length; ++i) {
            infoList[i].save(prefixes, root);
        }
    } 

    /**
     * Answers namespace-to-prefix queries from a PrefixPreferences and records any namespace it
     * has not seen.
     */
    public static final class NamespaceToPrefixesImpl implements NamespaceToPrefixes
    {
        private PrefixPreferences prefixPrefs;

        public NamespaceToPrefixesImpl(PrefixEntry[] mandatory)
        {
            prefixPrefs = new PrefixPreferences(mandatory, false);
        }

        public PrefixEntry[] getPreferredPrefixes()
        {
            return prefixPrefs.getAll();
        }

        public String[] namespaceToPrefixes(Namespace namespace)
        {
            String[] prefixes = prefixPrefs.namespaceToPrefixes(namespace);

            // An unknown namespace is registered with the prefix "ns" and queried again, so the
            // result is whatever PrefixPreferences stored for it.
            if (prefixes == null) {
                prefixPrefs.add(namespace, "ns");
                prefixes = prefixPrefs.namespaceToPrefixes(namespace);
            }

            return prefixes;
        }
    }

    // DATA --------------------------------------------------------------

    public static final Name CONFIGURATION_ELEMENT =
        Name.get(Namespace.CONFIGURATION, "configuration");
    public static final Name MIME_TYPE_ATTRIBUTE =
        Name.get(Namespace.NONE, "mimeType");
    public static final Name ICON_ATTRIBUTE =
        Name.get(Namespace.NONE, "icon");
    public static final Name EXTENSIONS_ATTRIBUTE =
        Name.get(Namespace.NONE, "extensions");

    /**
     * Elements in this namespace name an Info class directly instead of a type.
     */
    public static final Namespace EXTENSION_NS =
        Namespace.get("http://www.obdelio.com/xmleditor/schema/configuration/extension");

    /**
     * Shared by all configurations and filled by create; it holds only types whose class was
     * found.
     */
    private static final HashMap<String,Class<?>> typeNameToClass =
        new HashMap<String,Class<?>>();
}

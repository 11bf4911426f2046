/*
 * Holds one Info per configuration element type and moves them to and from XML. load walks the
 * root's child elements. include children load another document recursively into the same object
 * and context. Every other child goes to the Info for its local name, which add finds in
 * typeToInfo or creates by reflection from the statically kept package list. translate applies the
 * translation Info's messages to the name and each Info. save builds a root carrying name, MIME
 * type, icon and extensions, lets each Info append its children in key order, and writes the
 * result.
 */
package com.obdelio.xmleditapp.config;

import com.obdelio.util.PropertySet;
import com.obdelio.util.StringList;
import com.obdelio.util.StringUtil;
import com.obdelio.util.SystemUtil;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.load.DocumentLoader;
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
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;

import org.xml.sax.SAXException;

/**
 * Maps each info type key, the local name of a child element of the configuration root, to the one
 * Info that holds all elements of that type. Its client properties (PropertySet) hold state
 * attached at run time, e.g. whether the configuration has already been used.
 */
public class Configuration extends PropertySet implements Constants {
    // -----------------------------------------------------------------------
    // Static
    // -----------------------------------------------------------------------

    public static void addInfoPackageName(String s) {
        // New packages are prepended, so they are searched before older ones; the class cache is
        // cleared because a type name cached for an older package may now resolve to a class in
        // the new one. Adding a name already present changes nothing.
        if (!StringList.contains(infoPackageNames, s)) {
            infoPackageNames = StringList.prepend(infoPackageNames, s);
            typeNameToClass.clear();
        }
    }

    public static String[] getInfoPackageNames() {
        return infoPackageNames;
    }

    private static String[] infoPackageNames;
    public static final String INFO_PACKAGE_NAMES_PROPERTY =
        "XXE_INFO_PACKAGE_NAMES";

    // Caches the Info class found for each type name.
    private static HashMap<String, Class<?>> typeNameToClass;

    static {
        // Package names come from the system property split on ';', with the default config
        // package appended last when missing. For example "a.b;c.d" gives [a.b, c.d,
        // com.obdelio.xmleditapp.config], so custom Info classes win over built-in ones for the
        // same type name.
        String names = System.getProperty(INFO_PACKAGE_NAMES_PROPERTY);
        if (names == null) {
            infoPackageNames = new String[] {
                "com.obdelio.xmleditapp.config"
            };
        } else {
            infoPackageNames = StringUtil.split(names, ';');

            if (!StringList.contains(infoPackageNames,
                    "com.obdelio.xmleditapp.config")) {
                infoPackageNames =
                    StringList.append(infoPackageNames,
                        "com.obdelio.xmleditapp.config");
            }
        }

        typeNameToClass = new HashMap<String, Class<?>>();
    }

    // -----------------------------------------------------------------------
    // Data
    // -----------------------------------------------------------------------

    protected HashMap<String, Info> typeToInfo = new HashMap<String, Info>();

    protected String name;
    protected String mimeType;
    protected Icon icon;
    protected Location iconLocation;
    protected String[] extensions;
    protected URL url;

    // -----------------------------------------------------------------------

    public Configuration() {
        super();
    }

    // -----------------------------------------------------------------------
    // Property methods
    // -----------------------------------------------------------------------

    public void setName(String value) {
        name = value;
    }

    public String getName() {
        return name;
    }

    public void setMIMEType(String value) {
        mimeType = value;
    }

    public String getMIMEType() {
        return mimeType;
    }

    public void setIcon(Icon icon, Location location) {
        this.icon = icon;
        iconLocation = location;
    }

    public Icon getIcon() {
        return icon;
    }

    public Location getIconLocation() {
        return iconLocation;
    }

    public void setExtensions(String[] value) {
        // An empty array is stored as null, so an empty list counts as no extensions and
        // createDocument omits the attribute.
        if ((value != null) && (value.length == 0)) {
            value = null;
        }
        extensions = value;
    }

    public String[] getExtensions() {
        return extensions;
    }

    public void setURL(URL value) {
        url = value;
    }

    public URL getURL() {
        return url;
    }

    // -----------------------------------------------------------------------
    // Info management
    // -----------------------------------------------------------------------

    public Info replace(Info info) {
        // Stores info under its own key and returns the Info it displaced, or null.
        return typeToInfo.put(info.getKey(), info);
    }

    /**
     * Keeps an existing Info for the same key and returns false; unlike replace it does not
     * overwrite.
     */
    public boolean add(Info info) {
        String key = info.getKey();

        Info existing = typeToInfo.get(key);
        if (existing != null) {
            return false;
        }

        typeToInfo.put(key, info);
        return true;
    }

    /**
     * Returns the Info for key, creating it on first use, or null when no class exists for the
     * type. Several elements of one type, even in included files, therefore feed the same Info.
     */
    public Info add(String key) {
        Info info = typeToInfo.get(key);
        if (info != null) {
            return info;
        }

        info = create(key);

        if (info != null) {
            // Don't just put the created instance in the table: the
            // type name used by this instance might define an alias!
            String k = info.getKey();
            if (k.equals(key)) {
                typeToInfo.put(k, info);
            } else {
                // Recursing on the instance's own key returns the Info already stored under that
                // key when there is one, discarding the new instance; the alias key itself is not
                // stored, so later lookups by alias go through create again.
                info = add(k);
            }
        }

        return info;
    }

    /**
     * Searches each package in order for a class named package + capitalized type name + "Info";
     * for example, "binding" in the default package gives
     * com.obdelio.xmleditapp.config.BindingInfo. Returns a new instance, or null.
     */
    public static Info create(String typeName) {
        // Only successful lookups are cached, so an unknown type name is searched again on every
        // call.
        Class<?> c = typeNameToClass.get(typeName);

        if (c == null) {
            String[] packageNames = Configuration.getInfoPackageNames();

            for (int i = 0; i < packageNames.length; ++i) {
                String packageName = packageNames[i];

                StringBuilder buf = new StringBuilder();
                // An empty package name stands for the default package, so "binding" then gives
                // just BindingInfo.
                if (packageName.length() > 0) {
                    buf.append(packageName);
                    buf.append('.');
                }
                buf.append(StringUtil.capitalize(typeName));
                buf.append("Info");

                try {
                    c = Class.forName(buf.toString());
                } catch (Throwable ex) {
                    c = null;
                }

                if (c != null) {
                    typeNameToClass.put(typeName, c);
                    break;
                }
            }
        }

        Info info = null;
        if (c != null) {
            try {
                // Class.newInstance needs an accessible no-argument constructor; any failure
                // yields null even though the class stays cached.
                info = (Info) c.newInstance();
            } catch (Throwable ex) {
                info = null;
            }
        }

        return info;
    }

    public Info remove(String key) {
        return typeToInfo.remove(key);
    }

    public Info get(String key) {
        return typeToInfo.get(key);
    }

    public Info[] getAll() {
        Info[] r = new Info[typeToInfo.size()];
        typeToInfo.values().toArray(r);
        return r;
    }

    public boolean isEmpty() {
        return typeToInfo.isEmpty();
    }

    // -----------------------------------------------------------------------
    // Load
    // -----------------------------------------------------------------------

    public static final Name CONFIGURATION_ELEMENT =
        Name.get(Namespace.CONFIGURATION, "configuration");

    public static final Name INCLUDE_ELEMENT =
        Name.get(Namespace.CONFIGURATION, "include");

    public boolean load(Document document,
                        PrefixPreferences prefixPrefs,
                        List<LoadError> errors) throws IOException, SAXException {
        // Starts a fresh LoadContext bound to this configuration.
        return load(document, new LoadContext(this, prefixPrefs), errors);
    }

    public boolean load(Document document,
                        LoadContext context,
                        List<LoadError> errors) throws IOException, SAXException {
        Element rootElement = document.getRootElement();
        Name rootName = rootElement.getName();
        // A document whose root is not a configuration element is rejected with one error, and
        // none of its content is read.
        if (rootName != CONFIGURATION_ELEMENT) {
            LoadError.add(errors, rootElement, "notAConfiguration",
                rootElement.getSourceURL());
            return false;
        }

        // Prefix preferences are gathered from the root before any child is loaded.
        if (context.prefixPreferences != null) {
            Document.collectPrefixPreferences(rootElement, false, false,
                                              context.prefixPreferences);
        }

        // Unlike the Info loaders, this loop goes on after a failed child so all errors are
        // collected; result only records whether any occurred.
        boolean result = true;

        for (Node node = rootElement.getFirstChild(); node != null;
             node = node.getNextSibling()) {
            if (node.getType() != Node.Type.ELEMENT) {
                continue;
            }

            Element e = (Element) node;
            Name name = e.getName();
            if (name == INCLUDE_ELEMENT) {
                URL url = null;

                // The location is resolved against the element's base URL; a missing, empty or
                // malformed value is reported as one missingOrInvalidAttribute error.
                String sv = e.getAnyURIAttribute(LOCATION_ATTRIBUTE, null);
                if ((sv != null) && (sv.length() > 0)) {
                    try {
                        // A location is often a relative URL.
                        url = Location.toURL(sv, e.getBaseURL());
                    } catch (MalformedURLException ignored) {
                        url = null;
                    }
                }
                if (url == null) {
                    LoadError.add(errors, e, "missingOrInvalidAttribute", "location");
                    result = false;
                } else {
                    // The included document is loaded with the same context into this same
                    // configuration, so its elements merge with the current ones. IOException and
                    // SAXException from reading it propagate out of load instead of becoming
                    // LoadErrors.
                    DocumentLoader loader = new DocumentLoader();
                    loader.setOptions(3);
                    Document doc = loader.load(url);

                    if (!load(doc, context, errors)) {
                        result = false;
                    }
                }
            } else {
                // Elements are dispatched by local name only; add creates or reuses the Info for
                // that type.
                Info info = add(name.localPart);
                if (info == null) {
                    LoadError.add(errors, e, "unknownElement",
                        name.localPart);
                    result = false;
                } else {
                    if (!info.load(e, context, errors)) {
                        result = false;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Returns false and changes nothing without a non-empty message map from the translation Info.
     * The configuration name is itself used as a lookup key and replaced by its mapped text; then
     * each Info, the translation one included, translates its own content.
     */
    public boolean translate() {
        Map<String, String> messageMap = null;

        TranslationInfo translationInfo =
            (TranslationInfo) typeToInfo.get("translation");
        if (translationInfo != null) {
            messageMap = translationInfo.getMessageMap();
        }

        if ((messageMap == null) || (messageMap.size() == 0)) {
            return false;
        }

        if (name != null) {
            String s = messageMap.get(name);
            if (s != null) {
                name = s;
            }
        }

        Iterator<Info> e = typeToInfo.values().iterator();
        while (e.hasNext()) {
            Info info = e.next();
            info.translate(messageMap);
        }

        return true;
    }

    // -----------------------------------------------------------------------
    // Save
    // -----------------------------------------------------------------------

    public void save(PrefixEntry[] preferredPrefixes, String encoding,
                     File file) throws IOException {
        // The file stream is closed even when writing fails.
        OutputStream os = new FileOutputStream(file);
        try {
            save(preferredPrefixes, encoding, os);
        } finally {
            os.close();
        }
    }

    public void save(PrefixEntry[] preferredPrefixes, String encoding,
                     OutputStream os) throws IOException {
        // The root is built first because the Infos append their elements to it; the prefix map
        // collects prefixes while saving and is then handed to the writer.
        Document document = createDocument();

        NamespaceToPrefixesImpl nsToPrefixes =
            new NamespaceToPrefixesImpl(preferredPrefixes);
        save(nsToPrefixes, document);

        saveDocument(document, nsToPrefixes.getPreferredPrefixes(),
            encoding, os);
    }

    public Document createDocument() {
        Document document = new Document();

        Element rootElement = new Element(CONFIGURATION_ELEMENT);
        if (name != null) {
            rootElement.putAttribute(NAME_ATTRIBUTE, name);
        }
        if (mimeType != null) {
            rootElement.putAttribute(MIME_TYPE_ATTRIBUTE, mimeType);
        }
        if (iconLocation != null) {
            rootElement.putAttribute(ICON_ATTRIBUTE, iconLocation.systemId);
        }
        if (extensions != null) {
            rootElement.putAttribute(EXTENSIONS_ATTRIBUTE,
                StringUtil.join(' ', extensions));
        }
        document.appendChild(rootElement);

        return document;
    }

    public static final Name MIME_TYPE_ATTRIBUTE =
        Name.get(Namespace.NONE, "mimeType");
    public static final Name ICON_ATTRIBUTE =
        Name.get(Namespace.NONE, "icon");
    public static final Name EXTENSIONS_ATTRIBUTE =
        Name.get(Namespace.NONE, "extensions");

    public static final class NamespaceToPrefixesImpl
        implements NamespaceToPrefixes {
        public NamespaceToPrefixesImpl(PrefixEntry[] preferredPrefixes) {
            prefixPrefs = new PrefixPreferences(preferredPrefixes, false);
        }

        public PrefixEntry[] getPreferredPrefixes() {
            return prefixPrefs.getAll();
        }

        /**
         * A namespace with no preferred prefix gets "ns" registered, so it also shows up in
         * getPreferredPrefixes afterwards.
         */
        public String[] namespaceToPrefixes(Namespace namespace) {
            String[] prefixes = prefixPrefs.namespaceToPrefixes(namespace);
            if (prefixes == null) {
                prefixPrefs.add(namespace, "ns");
                prefixes = prefixPrefs.namespaceToPrefixes(namespace);
            }
            return prefixes;
        }

        private PrefixPreferences prefixPrefs;
    }

    public static void saveDocument(Document document,
                                    PrefixEntry[] preferredPrefixes,
                                    String encoding,
                                    OutputStream os) throws IOException {
        // A null encoding means the system default, used for both the writer and the XML
        // declaration so the two agree.
        if (encoding == null) {
            encoding = SystemUtil.defaultEncoding();
        }

        BufferedWriter writer =
            new BufferedWriter(new OutputStreamWriter(os, encoding));

        DocumentWriter documentWriter = new DocumentWriter(writer);
        documentWriter.setEncoding(encoding);

        // The cfg and xsi prefixes are added only when preferences are given, and merge combines
        // them with the caller's entries.
        if (preferredPrefixes != null) {
            PrefixEntry[] prefixes = {
                new PrefixEntry("cfg", Namespace.CONFIGURATION),
                new PrefixEntry("xsi", Namespace.XSI)
            };

            prefixes = PrefixPreferences.merge(prefixes, preferredPrefixes);
            documentWriter.setPrefixPreferences(prefixes);
        }

        SaveDocument.writeXMLDeclaration(null /*version*/, encoding,
                                         null /*standalone*/, writer);
        // The declaration goes straight to the writer, followed by a newline, before the document
        // itself.
        writer.write('\n');

        documentWriter.write(document);
        // The stream is left open for the caller; the writer is buffered, so flushing is what
        // pushes the text out to os.
        documentWriter.flush();
    }

    public void save(NamespaceToPrefixes nsToPrefixes, Document document) {
        // Infos are sorted by key so the saved file has the same order whatever the hash map
        // order; each appends its elements under the root made by createDocument.
        Info[] infos = getAll();
        if (infos.length > 1) {
            Arrays.sort(infos, Info.compareInfoByKey);
        }

        Element rootElement = document.getRootElement();
        for (int i = 0; i < infos.length; ++i) {
            infos[i].save(nsToPrefixes, rootElement);
        }
    }
}

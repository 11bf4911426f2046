/*
 * Holds one editor configuration: a name, MIME type, icon, filename extensions, URL, and a map
 * from type key to Info objects that each own one kind of setting. load walks the children of a
 * configuration root element, follows include elements into the same object recursively, and hands
 * every other element to an Info found or created from its local name, or, in the extension
 * namespace, from a class name. translate rewrites the configuration name and every Info through
 * the "translation" Info's message map. Saving goes the other way: createDocument builds the root
 * with the scalar attributes, save(n2p, xml) lets each Info append its elements in key order, and
 * saveDocument serializes the result.
 */
package com.obdelio.xmleditapp.config;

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
import java.util.List;
import java.util.Map;

import javax.swing.Icon;

import org.xml.sax.SAXException;

public class Configuration implements Constants
{
    protected String name;
    protected String mimeType;
    protected Icon icon;
    protected Location iconLocation;
    protected String[] extensions;
    protected URL url;
    /**
     * Key is Info.getKey(), so there is at most one Info per key; add keeps an existing Info,
     * replace overwrites it.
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

    public void setIcon(Icon icon, Location loc)
    {
	this.icon = icon;
	this.iconLocation = loc;
    }

    public Icon getIcon()
    {
        return icon;
    }

    public Location getIconLocation()
    {
        return iconLocation;
    }

    /**
     * An empty array is stored as null, so createDocument omits the extensions attribute instead
     * of writing an empty one.
     */
    public void setExtensions(String[] extensions)
    {
	if (extensions != null && extensions.length == 0)
	{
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

    public static final Name CONFIGURATION_ELEMENT =
        Name.get(Namespace.CONFIGURATION, "configuration");

    public static final Name MIME_TYPE_ATTRIBUTE =
        Name.get(Namespace.NONE, "mimeType");

    public static final Name ICON_ATTRIBUTE =
        Name.get(Namespace.NONE, "icon");

    public static final Name EXTENSIONS_ATTRIBUTE =
        Name.get(Namespace.NONE, "extensions");

    public static final Namespace EXTENSION_NS =
	Namespace.get("http://www.obdelio.com/xmleditor/schema/configuration/extension");

    /**
     * Stores under the Info's own key and returns the Info it displaced, or null if the key was
     * free.
     */
    public Info replace(Info info)
    {
        return typeToInfo.put(info.getKey(), info);
    }

    /**
     * Returns false and changes nothing when the key is already taken, so the first Info
     * registered for a key wins.
     */
    public boolean add(Info info)
    {
        String key = info.getKey();
        Info value = typeToInfo.get(key);

        if (value == null)
        {
            typeToInfo.put(key, info);
            return true;
        }

        return false;
    }

    /**
     * Returns the stored Info for the type, otherwise creates one; returns null when no class
     * exists for the type.
     */
    public Info add(String type)
    {
        Info value = typeToInfo.get(type);
        if (value != null)
        {
            return value;
        }

        value = create(type);
        if (value != null)
        {
            String key = value.getKey();
            if (key.equals(type))
            {
                typeToInfo.put(key, value);
            }
            else
            {
                // The created Info reports a different key, so the lookup restarts with that key.
                // For example, add("x") creating an Info keyed "y" calls add("y"), which returns
                // the stored "y" Info or creates and stores a new one; the first instance is
                // dropped.
                value = add(key);
            }
        }

        return value;
    }

    /**
     * Static and shared by all configurations; only classes that were found are cached, so an
     * unknown type is looked up again on each call.
     */
    private static final HashMap<String,Class<?>> typeNameToClass =
	new HashMap<String,Class<?>>();

    /**
     * Maps a type to a class by naming convention, e.g. "css" gives
     * com.obdelio.xmleditapp.config.CssInfo. Returns null if the class is missing, cannot be
     * instantiated or is not an Info.
     */
    public static Info create(String type)
    {
	Class<?> clazz = typeNameToClass.get(type);
	if (clazz == null)
	{
	    StringBuilder className = new StringBuilder();
	    className.append("com.obdelio.xmleditapp.config.");
	    className.append(StringUtil.capitalize(type));
	    className.append("Info");

	    try
	    {
		clazz = Class.forName(className.toString());
	    }
	    catch (Throwable e)
	    {
	    }

	    if (clazz != null)
	    {
		typeNameToClass.put(type, clazz);
	    }
	}

	Info info = null;
	if (clazz != null)
	{
	    try
	    {
		// Needs a no-argument constructor; a failing constructor or a class that is not an Info
		// throws inside the try, leaving info null.
		info = (Info) clazz.newInstance();
	    }
	    catch (Throwable e)
	    {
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

    /**
     * Order follows the HashMap and is unspecified; save sorts the array before writing.
     */
    public Info[] getAll()
    {
        Info[] infos = new Info[typeToInfo.size()];
        typeToInfo.values().toArray(infos);
        return infos;
    }

    public boolean isEmpty()
    {
        return typeToInfo.isEmpty();
    }

    /**
     * Returns false only for a wrong root element or after a child failed. Errors are appended to
     * the list and processing continues, so every bad child in the document is reported in one
     * pass.
     */
    public boolean load(Document xml, LoadContext context, List<LoadError> errors)
	throws IOException, SAXException
    {
	Element root = xml.getRootElement();
	if (root.getName() != CONFIGURATION_ELEMENT)
	{
	    LoadError.add(errors, root, "notAConfiguration", root.getSourceURL());
	    return false;
	}

	// Prefix preferences are gathered from the root only when the context supplies a collector.
	if (context.prefixPreferences != null)
	{
	    Document.collectPrefixPreferences(root, false, false,
					      context.prefixPreferences);
	}

	boolean ok = true;

        Node child = root.getFirstChild();
        while (child != null)
        {
	    if (child.getType() == Node.Type.ELEMENT)
	    {
		Element elem = (Element) child;
		Name name = elem.getName();

		if (name == INCLUDE_ELEMENT)
		{
		    URL url = null;
		    boolean mandatory = true;

		    // Example: "---extra.xml" becomes optional "extra.xml". A missing attribute, a bare
		    // "---", or a malformed URL all leave url null, which is an error only for a mandatory
		    // include.
		    String location = elem.getAttribute(LOCATION_ATTRIBUTE);
		    if (location != null)
		    {
			// A "---" prefix marks an optional include.
			if (location.startsWith("---"))
			{
			    location = location.substring(3);
			    mandatory = false;
			}

			if (location.length() > 0)
			{
			    try
			    {
				url = Location.toURL(location, elem.getBaseURL());
			    }
			    catch (MalformedURLException ex)
			    {
			    }
			}
		    }

		    if (url == null)
		    {
			if (mandatory)
			{
			    LoadError.add(errors, elem, "missingOrInvalidAttribute",
					  "location");
			    ok = false;
			}
		    }
		    else
		    {
			DocumentLoader loader = new DocumentLoader();
			loader.setOptions(3);

			// The included document is loaded into this same configuration with the same context
			// and error list, so its Infos merge into typeToInfo. IOException or SAXException from
			// loading propagates out of load.
			Document included = loader.load(url);

			if (!load(included, context, errors))
			{
			    ok = false;
			}
		    }
		}
		else
		{
		    // The lookup by local name comes first in any namespace, so a known type name is used
		    // even under the extension namespace; only if it fails is the local part treated as a
		    // class name.
		    Info info = add(name.localPart);
		    if (info == null && name.namespace == EXTENSION_NS)
		    {
			info = addExtension(name.localPart);
		    }

		    if (info == null)
		    {
			LoadError.add(errors, elem, "unknownElement", name.localPart);
			ok = false;
		    }
		    else if (!info.load(elem, context, errors))
		    {
			ok = false;
		    }
		}
	    }

            child = child.getNextSibling();
        }

        return ok;
    }

    /**
     * The local part is used as a fully qualified class name. The lookup uses that name, but the
     * instance is stored under its own getKey(), and these classes are not cached in
     * typeNameToClass.
     */
    private Info addExtension(String className)
    {
	Info info = typeToInfo.get(className);

	if (info == null)
	{
	    try
	    {
		Class<?> clazz = Class.forName(className);
		info = (Info) clazz.newInstance();
	    }
	    catch (Throwable e)
	    {
	    }

	    if (info != null)
	    {
		typeToInfo.put(info.getKey(), info);
	    }
	}

	return info;
    }

    /**
     * Returns false and changes nothing when there is no "translation" Info or its map is empty.
     * Otherwise the name is replaced when the map has an entry for it, and every Info, including
     * the translation one, translates itself.
     */
    public boolean translate()
    {
	Map<String,String> msgMap = null;

	TranslationInfo ti = (TranslationInfo) typeToInfo.get("translation");
	if (ti != null)
	{
	    msgMap = ti.getMessageMap();
	}

	if (msgMap == null || msgMap.size() == 0)
	{
	    return false;
	}

	if (name != null)
	{
	    String msg = msgMap.get(name);
	    if (msg != null)
	    {
		name = msg;
	    }
	}

	for (Info info : typeToInfo.values())
	{
	    info.translate(msgMap);
	}

	return true;
    }

    /**
     * The stream is closed even when writing throws.
     */
    public void save(PrefixEntry[] preferredPrefixes, String encoding, File file)
	throws IOException
    {
	OutputStream output = new FileOutputStream(file);
	try
	{
	    save(preferredPrefixes, encoding, output);
	}
	finally
	{
	    output.close();
	}
    }

    /**
     * The order matters: the Infos are saved first because n2p may register "ns" prefixes while
     * they write, and those additions must be in the preferences passed to the writer.
     */
    public void save(PrefixEntry[] preferredPrefixes, String encoding,
		     OutputStream output)
	throws IOException
    {
	Document xml = createDocument();

	NamespaceToPrefixesImpl n2p =
	    new NamespaceToPrefixesImpl(preferredPrefixes);

	save(n2p, xml);

	saveDocument(xml, n2p.getPreferredPrefixes(), encoding, output);
    }

    /**
     * Only the root and its attributes are built; Info content is added by save(n2p, xml). Null
     * fields are omitted, the icon is written by its location's systemId, and extensions are
     * space-joined, e.g. {"xml", "xsl"} gives "xml xsl".
     */
    public Document createDocument()
    {
	Document xml = new Document();

	Element root = new Element(CONFIGURATION_ELEMENT);
	if (name != null)
	{
	    root.putAttribute(NAME_ATTRIBUTE, name);
	}

	if (mimeType != null)
	{
	    root.putAttribute(MIME_TYPE_ATTRIBUTE, mimeType);
	}

	if (iconLocation != null)
	{
	    root.putAttribute(ICON_ATTRIBUTE, iconLocation.systemId);
	}

	if (extensions != null)
	{
	    root.putAttribute(EXTENSIONS_ATTRIBUTE,
			      StringUtil.join(' ', extensions));
	}

	xml.appendChild(root);

	return xml;
    }

    /**
     * A null encoding falls back to the platform default. The "cfg" and "xsi" defaults are merged
     * in only when the caller passes a preference list; with null, no prefix preferences are set.
     * The writer is flushed but not closed, so the caller keeps ownership of the stream.
     */
    public static void saveDocument(Document xml, PrefixEntry[] preferredPrefixes,
				    String encoding, OutputStream output)
	throws IOException
    {
	if (encoding == null)
	{
	    encoding = SystemUtil.defaultEncoding();
	}

	BufferedWriter writer =
	    new BufferedWriter(new OutputStreamWriter(output, encoding));

	DocumentWriter dw = new DocumentWriter(writer);
	dw.setEncoding(encoding);
	if (preferredPrefixes != null)
	{
	    preferredPrefixes =
		PrefixPreferences.merge(new PrefixEntry[]
		{
                    new PrefixEntry("cfg", Namespace.CONFIGURATION),
                    new PrefixEntry("xsi", Namespace.XSI)
		},
                preferredPrefixes);

	    dw.setPrefixPreferences(preferredPrefixes);
	}

	SaveDocument.writeXMLDeclaration(null, encoding, null,  writer);
	writer.write('\n');

	dw.write(xml);
	dw.flush();
    }

    /**
     * Sorting by key makes the element order stable regardless of HashMap order. Requires a
     * document that already has a root element, such as one from createDocument.
     */
    public void save(NamespaceToPrefixes n2p, Document xml)
    {
	Info[] infos = getAll();
	if (infos.length > 1)
	{
	    Arrays.sort(infos, Info.compareInfoByKey);
	}

	Element root = xml.getRootElement();
        for (int i = 0; i < infos.length; ++i)
        {
            infos[i].save(n2p, root);
        }
    }

    /**
     * Adapts PrefixPreferences for Info.save, keeping any prefixes added while saving so they can
     * be read back afterwards.
     */
    public final static class NamespaceToPrefixesImpl
	implements NamespaceToPrefixes
    {
        private PrefixPreferences prefixPrefs;

        public NamespaceToPrefixesImpl(PrefixEntry[] preferredPrefixes)
        {
            prefixPrefs = new PrefixPreferences(preferredPrefixes, false);
        }

        public PrefixEntry[] getPreferredPrefixes()
        {
            return prefixPrefs.getAll();
        }

        /**
         * Returns a set of namespace prefixes for the specified namespace. The namespace prefixes in the set are sorted by preference.
         */
        public String[] namespaceToPrefixes(Namespace ns)
        {
            // "null" returned!
            String[] prefixes = prefixPrefs.namespaceToPrefixes(ns);

            // With no known prefix, "ns" is registered for the namespace and the lookup repeated;
            // the addition stays in prefixPrefs, which getPreferredPrefixes reads.
            if (prefixes == null)
            {
                prefixPrefs.add(ns, "ns");

		prefixes = prefixPrefs.namespaceToPrefixes(ns);
            }

            return prefixes;
        }
    }
}

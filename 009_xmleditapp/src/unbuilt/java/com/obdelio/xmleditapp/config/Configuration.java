/*
 * Holds one Info per configuration element type, keyed by type name in typeToInfo. load checks the
 * root element, follows include elements recursively into the same object, and hands every other
 * child to the Info for its local name, creating that Info by reflection on first use. save does
 * the reverse: it builds a document with a configuration root, lets each Info append its elements
 * in type order, and writes the result. The output is formatted against the configuration schema
 * when that schema can be loaded. translate applies the translation Info's message map to the name
 * and to every Info.
 */
package com.obdelio.xmleditapp.config;

import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.doc.DocumentWriter;
import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doc.Node;
import com.obdelio.xmledit.doctype.DocumentType;
import com.obdelio.xmledit.edit.Formatter;
import com.obdelio.xmledit.util.FileUtil;
import com.obdelio.xmledit.util.StringUtil;
import com.obdelio.xmledit.xmlutil.Name;
import com.obdelio.xmledit.xmlutil.Namespace;
import com.obdelio.xmledit.xmlutil.NamespaceToPrefixes;
import com.obdelio.xmledit.xmlutil.PreferredPrefix;
import com.obdelio.xmledit.xmlutil.PrefixEntry;
import com.obdelio.xmledit.xsd.load.SchemaLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * A set of {@link Info}'s.
 *
 */
public class Configuration implements Constants
{
    /**
     * System property used by the default implementation of {@link #getInfoPackageNames}.
     */
    public static final String INFO_PACKAGE_NAMES_PROPERTY = "XXE_INFO_PACKAGE_NAMES";
			
    public Configuration()
    {
	typeToInfo = new HashMap();
    }


    public void setName(String name)
    {
	this.name = name;
    }

    public String getName()
    {
	return name;
    }

    public void setURL(URL url)
    {
	this.url = url;
    }

    public URL getURL()
    {
	return url;
    }

    public Info replace(Info info)
    {
	// Unlike add(Info), this overwrites any Info of the same type and returns the previous one, or
	// null.
	return (Info) typeToInfo.put(info.getType(), info);
    }

    public boolean add(Info info)
    {
	String type = info.getType();

	// Keeps the first Info registered for a type; on a duplicate it returns false and stores
	// nothing.
	if(typeToInfo.get(type) != null)
	    return false;

	typeToInfo.put(type, info);
	return true;
    }

    public Info add(String type)
    {
	// Reuses an existing Info, so repeated elements of one type all load into the same object.
	Info info = (Info) typeToInfo.get(type);
	if(info != null)
	    return info;

	info = create(type);
	if(info != null)
	    typeToInfo.put(type, info);

	return info;
    }

    public static Info create(String type)
    {
	Info info = null;

	// Tries each package in order and stops at the first class that loads and instantiates. Any
	// failure, including a class that is not an Info, is swallowed and the next package is tried;
	// null results if none works.
	String[] packages = 
	    Configuration.getInfoPackageNames();

	for(int i = 0, n = packages.length; i < n; ++i)
	{
	    String packag = packages[i];

	    StringBuffer b = new StringBuffer();
	    if(packag.length() > 0)
	    {
		b.append(packag);
		b.append('.');
	    }
    
	    // Example: type binding with package com.obdelio.xmleditapp.config gives
	    // com.obdelio.xmleditapp.config.BindingInfo; an empty package name gives just the
	    // capitalized type plus Info.
	    b.append(StringUtil.capitalize(type));
	    b.append("Info");
    
	    try
	    {
		Class klass = Class.forName(b.toString());
		info = (Info) klass.newInstance();
	
	    }
	    catch(Exception x)
	    {}

	    if(info != null)
		break;
	}

	return info;
    }

    /**
     * Sets array of names of packages where the standard plugins (the
     * <code>...Info</code> classes) can be found.
     * <br><br>
     * The name of the package where <code>Configuration</code> is found
     * is always added to this array.
     */
    public static void setInfoPackageNames(String[] packages)
    {
	// Null entries are skipped, and the others are trimmed and dropped if blank.
	ArrayList a = new ArrayList();

	for(int i = 0; i < packages.length; ++i)
	{
	    String packag = packages[i];
	    if(packag == null)
		continue;

	    packag = packag.trim();
	    if(packag.length() > 0)
		a.add(packag);
	}

	// Add the package where the standard plugins can be found.
	if(configurationClass == null)
	{
	    configurationClass = classForName("com.obdelio.xmleditapp.config.Configuration");
	}
	// The package is the class name up to its last dot; it goes last unless already listed, so
	// caller-given packages are tried first.
	String s = configurationClass.getName();
	int k = s.lastIndexOf('.');
	if(k >= 0)
	    s = s.substring(0, k);
	if(!a.contains(s))
	    a.add(s);

	infoPackageNames = new String[a.size()];
	a.toArray(infoPackageNames);
    }

    /**
     * Counterpart of {@link #setInfoPackageNames}.
     * 
     */
    public static String[] getInfoPackageNames()
    {
	// Computed on first use from a semicolon-separated system property; once set, the property is
	// not read again.
	if(infoPackageNames == null)
	{
	    String s = System.getProperty(INFO_PACKAGE_NAMES_PROPERTY);

	    String[] packages;
	    if(s != null)
		packages = StringUtil.split(s, ';');
	    else
		packages = new String[0];

	    setInfoPackageNames(packages);
	}

	return infoPackageNames; 
    }

    public Info remove(String type)
    {
	return (Info) typeToInfo.remove(type);
    }

    public Info get(String type)
    {
	return (Info) typeToInfo.get(type);
    }

    public Info[] getAll()
    {
	Info[] array = new Info[typeToInfo.size()];
	typeToInfo.values().toArray(array);
	return array;
    }


    public boolean load(Document doc, PreferredPrefix resolver, ArrayList errors)
	throws IOException
    {
	boolean ok = true;

	Element first = doc.getRootElement();
	// Names are compared by reference against the constant Name objects.
	if(first.getName() != Constants.CONFIGURATION_ELEMENT)
	{
	    LoadError.add(errors, first, "notAConfiguration", 
			  first.getLocation());

	    return false;
	}

	Document.loadPreferredPrefixes(first, false, false, resolver);

	for(Node node = first.getFirstChild(); node != null;
	    node = node.getNextSibling())
	{
	    if(!(node instanceof Element))
		continue;

	    Element child = (Element) node;
	    Name name = child.getName();

	    if(name == Constants.INCLUDE_ELEMENT)
	    {
		// A missing, empty or unresolvable location is reported and the include is skipped, but
		// the other children are still loaded.
		String location = 
		    child.getAnyURIAttribute(Constants.LOCATION_ATTRIBUTE, null);
		URL url = null;

		if(location != null && location.length() > 0)
		{
		    try
		    {
			// A relative location is resolved against the include element's own location.
			url = Location.toURL(location, child.getLocation());
		    }
		    catch(MalformedURLException x)
		    {}
		}

		if(url == null)
		{
		    LoadError.add(errors, child, "missingOrInvalidAttribute", 
				  "location");
		    ok = false;
		}
		else
		{
		    Loader loader = Loader.createDocumentLoader();
		    Document included = loader.load(url);

		    // The included document loads into this same Configuration, so its Infos merge with
		    // those already read.
		    if(!load(included, resolver, errors))
			ok = false;
		}

		continue;
	    }
	    else if(name == Constants.LOCALIZE_ELEMENT)
	    {
		// Skipped here.
		continue;
	    }

	    // Every other element's local name is its Info type, so a binding element goes to the Info
	    // created for type binding.
	    String s = name.getLocalPart();
	    Info info = add(s);
	    if(info == null)
	    {
		LoadError.add(errors, child, "unknownElement", s);
		ok = false;
	    }
	    else
	    {
		// An error in one Info does not stop the rest; ok only records that something failed.
		if(!info.load(child, resolver, errors))
		    ok = false;
	    }
	}

	return ok;
    }

    public boolean translate()
    {
	HashMap map = null;

	// With no translation Info, or with an empty or null message map, nothing changes and false is
	// returned.
	TranslationInfo info = (TranslationInfo)
	    typeToInfo.get("translation");
	if(info != null)
	    map = info.getMessageMap();

	if(map == null || map.size() == 0)
	    return false;

	// The configuration name is itself looked up as a key; it changes only when the map has an
	// entry for it.
	if(name != null)
	{
	    String s = (String) map.get(name);
	    if(s != null)
		name = s;
	}

	Info[] infos = getAll();
	int n = infos.length;

	for(int i = 0; i < n; ++i)
	    infos[i].translate(map);

	return true;
    }

    public void save(PrefixEntry[] prefixes, File file) throws IOException
    {	
	// The stream is closed even if saving throws.
	OutputStream os = new FileOutputStream(file);
	try
	{
	    save(prefixes, null, os);
	}
	finally
	{
	    os.close();
	}
    }

    public void save(PrefixEntry[] prefixes, String encoding, OutputStream os) 
	throws IOException
    {
	Document doc = createDocument();

	NamespaceToPrefixesImpl resolver = 
	    new NamespaceToPrefixesImpl(prefixes);

	// The resolver collects prefixes for namespaces met while the Infos save, so its preferred
	// prefixes are read only after this call.
	save(resolver, doc);

	saveDocument(doc, resolver.getPreferredPrefixes(), encoding, os);
    }

    public Document createDocument()
    {
	Document doc = new Document();

	Element first = new Element(Constants.CONFIGURATION_ELEMENT);

	if(name != null)
	    first.putAttribute(Constants.NAME_ATTRIBUTE, name);

	doc.appendChild(first);

	return doc;
    }

    public static void saveDocument(Document doc, PrefixEntry[] prefixes,
				    File file) throws IOException
    {
	OutputStream os = new FileOutputStream(file);
	try
	{
	    saveDocument(doc, prefixes, null, os);
	}
	finally
	{
	    os.close();
	}
    }

    public static void saveDocument(Document doc, PrefixEntry[] prefixes,
				    String encoding, OutputStream os) 
	throws IOException
    {
	DocumentType docType = loadDocumentType();
	DocumentWriter wtr;

	if(docType == null)
	{
	    // The schema could not be loaded: write without formatting.

	    wtr = new DocumentWriter();
	}
	else
	{
	    // The formatter indents by 2 spaces, wraps at 78 columns and adds blank lines between
	    // elements.
	    Formatter fmt = new Formatter(docType);
	    fmt.setFavorInteroperability(false);
	    fmt.setIndent(2);
	    fmt.setMaxLineLength(78);
	    fmt.setAddingOpenLines(true);

	    wtr = fmt;
	}

	if(encoding == null)
	{
	    // Falls back to UTF-8 when the platform default encoding is not one the writer knows.
	    encoding = FileUtil.defaultEncoding();
	    if(!DocumentWriter.isKnownEncoding(encoding))
		encoding = "UTF-8";
	}
	wtr.setEncoding(encoding);

	if(prefixes != null)
	{
	    // The cfg and xsi defaults are merged in only when the caller passes prefixes; with null,
	    // no preferred prefixes are set.
	    PrefixEntry[] defaultPrefixes = 
		new PrefixEntry[] {
		new PrefixEntry("cfg", Namespace.CONFIGURATION),
		new PrefixEntry("xsi", Namespace.XSI)
	    };

	    prefixes = PreferredPrefix.merge(defaultPrefixes, prefixes);
	    wtr.setPreferredPrefixes(prefixes);
	}

	wtr.writeDocument(doc, os);
	os.flush();
    }

    private static String HARDCODED_CONFIG_DOCTYPE = 
"xxe-config:configuration/xsd/configuration.xsd";

    public static DocumentType loadDocumentType()
    {
	if(!configDocTypeLoaded)
	{
	    // Loaded at most once; stays null if loading fails.

	    configDocTypeLoaded = true;

	    try
	    {
		// The schema location is a fixed URL resolved with no base location.
		URL url = Location.toURL(HARDCODED_CONFIG_DOCTYPE, null);

		SchemaLoader loader = new SchemaLoader();
		configDocType = loader.load(url);
	    }
	    catch(Exception x)
	    {
	    }
	}

	return configDocType;
    }

    public void save(NamespaceToPrefixes resolver, Document doc)
    {
	Info[] infos = getAll();

	// Sorting by type gives a stable element order in the saved file.
	if(infos.length > 1)
	    Arrays.sort(infos, Info.compareInfoByType);

	int n = infos.length;

	for(int i = 0; i < n; ++i)
	    infos[i].save(resolver, doc);
    }

    public static final class NamespaceToPrefixesImpl 
	implements NamespaceToPrefixes
    {
	public NamespaceToPrefixesImpl(PrefixEntry[] prefixEntries)
	{
	    this.preferredPrefixes = new PreferredPrefix(prefixEntries);
	}


	public PrefixEntry[] getPreferredPrefixes()
	{
	    return preferredPrefixes.getAll();
	}


	public String[] namespaceToPrefixes(Namespace namespace)
	{
	    String[] prefixes = 
		preferredPrefixes.namespaceToPrefixes(namespace);

	    // An unknown namespace gets ns registered as its preferred prefix and is then looked up
	    // again to produce the array.
	    if(prefixes == null)
	    {
		preferredPrefixes.add(namespace, "ns");
		prefixes = preferredPrefixes.namespaceToPrefixes(namespace); 
	    }

	    return prefixes;
	}


	private PreferredPrefix preferredPrefixes;
    }


    protected String name;

    protected URL url;

    protected HashMap typeToInfo;

    private static String[] infoPackageNames = null;


    private static DocumentType configDocType = null;
    private static boolean configDocTypeLoaded = false;

    static Class configurationClass;
    /**
     * Turns the checked ClassNotFoundException into NoClassDefFoundError, so callers need no try
     * block.
     */
    static Class classForName(String name)
    {
	 try
	 {
	     return Class.forName(name);
	 }
	 catch(ClassNotFoundException x)
	 {
	     throw new NoClassDefFoundError(x.getMessage());
	 }
    }
}

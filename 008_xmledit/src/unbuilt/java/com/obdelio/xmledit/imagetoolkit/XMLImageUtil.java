/*
 * Rewrites the external xlink:href references of SVG images (extension svg or svgz, the latter
 * read and written gzip-compressed) so the image can be copied or embedded next to another
 * document. Images are parsed by one shared loader, and their references are found by one shared
 * XPath; both are created on first use. processImageDocument is the core: it either makes each
 * reference absolute or points it into a sibling "_resources" folder, recording (original, new)
 * URL pairs that tell which resource files must be copied where. The copy path saves the rewritten
 * image to a temp file. The embed and extract paths instead convert element and attribute names
 * between namespace form and the literal "prefix:local" form, using the xmlns defaults that a DTD
 * declares.
 */
package com.obdelio.xmledit.imagetoolkit;

import com.jclark.xml.parse.OpenEntity;
import com.obdelio.xmledit.doc.Attribute;
import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.doc.DocumentWriter;
import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doc.Node;
import com.obdelio.xmledit.doc.XNode;
import com.obdelio.xmledit.doc.XPath;
import com.obdelio.xmledit.doctype.DocumentType;
import com.obdelio.xmledit.util.FileUtil;
import com.obdelio.util.URIComponent;
import com.obdelio.xmledit.util.URLPathUtil;
import com.obdelio.xmledit.util.URLUtil;
import com.obdelio.xmledit.xmlutil.Name;
import com.obdelio.xmledit.xmlutil.Namespace;
import com.obdelio.xmledit.xmlutil.NamespacePrefixMap;
import com.obdelio.xmledit.xmlutil.PreferredPrefix;
import com.obdelio.xmledit.xmlutil.PrefixToNamespace;
import com.obdelio.xmledit.xsd.datatype.DataType;
import com.obdelio.xmledit.xsd.datatype.StringType;
import com.obdelio.xmledit.xsd.datatype.Value;
import com.obdelio.xmledit.xsd.dtdtoxsd.DTD;
import com.obdelio.xmledit.xsd.validate.AttributeDeclaration;
import com.obdelio.xmledit.xsd.validate.ComplexType;
import com.obdelio.xmledit.xsd.validate.ElementDeclaration;
import com.obdelio.xmledit.xsd.validate.Type;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public final class XMLImageUtil {
    /**
     * Created on the first call to getImageLoader and then reused for every image load.
     */
    private static XMLImageLoader imageLoader;
    private static XPath resourcesXPath;

    public static XMLImageLoader getImageLoader() {
	if (imageLoader == null)
	    imageLoader = new XMLImageLoader();
	return imageLoader;
    }

    /**
     * Compiled once, with a resolver that knows only the xlink and xml prefixes, so the expression
     * matches every xlink:href attribute anywhere in the image.
     */
    public static XPath getResourcesXPath() {
	if (resourcesXPath == null) {
	    resourcesXPath = XPath.fromString("//@xlink:href", 
		    new PrefixToNamespace() {
		public Namespace prefixToNamespace(String prefix) {
		    if ("xlink".equals(prefix)) 
			return Namespace.XLINK;
		    else if ("xml".equals(prefix))
			return Namespace.XML;
		    return null;
		}
	    }); 
	}
	return resourcesXPath;
    }

    /**
     * Matches on the raw extension, ignoring case, so "a.SVGZ" counts as an image and "a.svg.bak"
     * does not.
     */
    public static boolean isXMLImage(URL location) {
	String ext = URLUtil.getRawExtension(location);
	return 
	    ext.equalsIgnoreCase("svg") ||
            ext.equalsIgnoreCase("svgz");
    }

    /**
     * Returns null when no reference was rewritten, so no temp copy is made. Otherwise the temp
     * file holds the rewritten image, and changed ends with the pair (temp file URL, relativeDir)
     * after the resource pairs.
     */
    public static File createCopiableImageFile(URL imageLocation,
	    URL relativeDir, ArrayList changed)
	throws IOException
    {
	Document doc = loadImageDocument(imageLocation);
	if (!processImageDocument(doc, imageLocation, relativeDir, changed))
	    return null;
    
	String name = URLUtil.getRawBaseName(imageLocation);
	String ext = URLPathUtil.extension(name);

	// Keeps the output in the same format as the source: svgz in, gzip-compressed out.
	boolean compress = ext.equalsIgnoreCase("svgz");

	name = URLPathUtil.trimExtension(name);
	name = URIComponent.decode(name);

	ext = URIComponent.decode(ext);

	// File.createTempFile requires a prefix of at least 3 characters.
	while (name.length() < 3)
	    name += '_';

	// For "a.svg" the prefix is padded to "a__" and the suffix is ".svg"; a name without extension
	// gets ".tmp".
	File file = File.createTempFile(name, 
		ext.length() > 0 ? ("." + ext) : ".tmp");
	try {
	    saveImageDocument(doc, file, compress);
	} catch (IOException ex) {
	    // Removes the half-written temp file so a failed save leaves nothing behind.
	    file.delete();
	    throw ex;
	}

	changed.add(FileUtil.fileToURL(file));
	changed.add(relativeDir);
	return file;
    }

    public static Document loadImageDocument(URL imageLocation)
	throws IOException
    {
	boolean compress = 
	    URLUtil.getRawExtension(imageLocation).equalsIgnoreCase("svgz"); 

	// An svgz image is gunzipped on the fly, so the loader always sees plain XML text.
	InputStream stream = imageLocation.openStream();
	if (compress) 
	    stream = new GZIPInputStream(stream);

	// The external form serves as the entity's identifier and the URL as its base, so relative
	// references inside the image resolve against the image.
	OpenEntity entity = 
	    new OpenEntity(stream, imageLocation.toExternalForm(), 
		    imageLocation);
	Document doc = getImageLoader().load(entity);

	return doc;
    }

    public static boolean processImageDocument(Document doc, 
	    URL imageLocation)
    {
	return processImageDocument(doc, imageLocation, null, null);
    }

    // Resolves the xlink:href values of the image.
    // 
    // relativeDir: null means replace each xlink:href value by its 
    // absolute URL. Otherwise each xlink:href value is replaced by
    // "<relativeDir basename>_resources/<resource basename>".
    // 
    // changed: if relativeDir is non-null, receives pairs (original, 
    // changed) referencing the resources affected by the new
    // xlink:href values.
    //
    // Returns true if at least one xlink:href value was processed.
    // 
    public static boolean processImageDocument(Document doc, 
	    URL imageLocation, URL relativeDir, ArrayList changed)
    {
	// Each match may be an Attribute or an Element; any other node kind leaves value null and is
	// skipped.
	XNode[] attributes = getResourcesXPath().select(doc);
	if (attributes == null || attributes.length == 0) 
	    return false;

	String resources = null;

	// Example: relativeDir file:/out/doc.xml gives name "doc" and resources "doc_resources".
	if (relativeDir != null) {
	    String name = URLUtil.getRawBaseName(relativeDir);
	    name = URLPathUtil.trimExtension(name);

	    resources = name + "_resources";
	}

	boolean result = false;
	
	for (int i = 0; i < attributes.length; ++i) {
	    XNode xnode = attributes[i];
	    
	    Attribute attr = null;
	    Element elem = null;
	    URL location = null;
	    String value = null;

	    if (xnode instanceof Attribute) {
		attr = (Attribute) xnode;
		value = attr.value;
				
		// The owning element's own location is preferred as the base for relative values, with the
		// image URL as the fallback.
		location = attr.element.getLocation();
		if (location == null)
		    location = imageLocation;
	    } else if (xnode instanceof Element) {
		elem = (Element) xnode;
		value = elem.getText();
		
		location = elem.getLocation();
		if (location == null)
		    location = imageLocation;
	    }

	    // Blank values and the literal "???" are treated as no reference at all and left
	    // untouched.
	    if (value != null) {
		value = value.trim();
		if (value.length() == 0 || 
		    value.equals("???"))
		{
		    value = null;
		}
	    }

	    if (value != null) {
		URL url = null;
		boolean absolute = false;

		// A value that parses on its own is absolute; absolute non-file URLs such as http ones
		// keep their value unchanged.
		try {
		    url = new URL(value);
		    absolute = true;
		} catch (MalformedURLException ex) {
		    // Not an absolute URL.
		}

		if (absolute && !"file".equals(url.getProtocol())) {
		    // Non-file absolute URL: ignored.
		} else {
		    if (url == null) {
			try {
			    // Relative values resolve against the location chosen above; a value that cannot
			    // be resolved is left unchanged.
			    url = new URL(location, value);
			} catch (MalformedURLException ex) {
			    // Ignored.
			}
		    }

		    if (url != null) {
			url = URLUtil.trimFragment(url);

			// After trimming the fragment, "#id" resolves to the image itself; such
			// self-references are never rewritten.
			if (!url.equals(imageLocation)) {
			    if (relativeDir == null) {
				String path = url.toExternalForm();
			    
				if (attr != null) 
				    attr.element.putAttribute(attr.name, path);
				else 
				    elem.setText(path);

				result = true;
			    } else {
				// Continuing the example, "pics/a.png" in file:/src/img.svg resolves to
				// file:/src/pics/a.png and becomes "doc_resources/a.png", with target
				// file:/out/doc_resources/a.png.
				String path = new StringBuffer()
				    .append(resources)
				    .append('/')
				    .append(URLUtil.getRawBaseName(url))
				    .toString();
	
				if (attr != null) 
				    attr.element.putAttribute(attr.name, path); 
				else
				    elem.setText(path);

				URL tmp = null;
				try {
				    tmp = new URL(relativeDir, path);
				} catch (MalformedURLException ex) {
				    // Ignored.
				}

				// A pair is recorded only when the resource really moves, and only then does it
				// count toward the result. In this branch changed must be non-null.
				if (tmp != null && !url.equals(tmp)) {
				    addURLs(changed, url, tmp);

				    result = true;
				}
			    }
			} 
		    }
		}
	    }
	}

	return result;
    }

    private static void addURLs(ArrayList list, URL url1, URL url2) {
	// The list holds (original, changed) pairs; add the pair only if
	// url1 is not already an original.

	boolean found = false;
	// Originals sit at even indices and targets at odd ones, so stepping by two checks only
	// originals. A resource referenced twice is therefore listed once.
	for (int i = 0, n = list.size(); i < n; i += 2) {
	    URL tmp = (URL) list.get(i);
	    if (tmp.equals(url1)) {
		found = true;
		break;
	    }
	}

	if (!found) {
	    list.add(url1);
	    list.add(url2);
	}
    }

    public static void saveImageDocument(Document doc, File file, 
	    boolean compress)
	throws IOException
    {
	OutputStream stream = new FileOutputStream(file);
	if (compress)
	    stream = new GZIPOutputStream(stream);

	DocumentWriter writer = new DocumentWriter();
	// Passes the document's own preferred prefixes to the writer, so it reuses the image's
	// prefixes when it serialises namespaces.
	writer.setPreferredPrefixes(
		doc.getPreferredPrefixes(true));

	try {
	    writer.writeDocument(doc, stream);
	    stream.flush();
	} finally {
	    // Closing in finally releases the file even when writing fails; for svgz, closing also
	    // writes the gzip trailer.
	    stream.close();	
	}
    }

    public static Element createEmbeddableImageElement(URL imageLocation,
	    Document refDoc, URL relativeDir, ArrayList changed)
	throws IOException, RuntimeException
    {
	Document doc = loadImageDocument(imageLocation);

	URL relImageLocation = null;
	try {
	    // Example: relativeDir file:/out/doc.xml and image img.svg give file:/out/img.svg, so
	    // resources go to "img_resources". If this URL cannot be built, the references stay
	    // unchanged.
	    relImageLocation = new URL(relativeDir, 
		    URLUtil.getRawBaseName(imageLocation));
	} catch (MalformedURLException ex) {
	    // Ignored.
	}

	if (relImageLocation != null) 
	    processImageDocument(doc, imageLocation, relImageLocation, changed);

	PreferredPrefix npm;
	DocumentType docType = (DocumentType) 
	    refDoc.getProperty("DOCUMENT_TYPE");
	
	// Without a DTD the namespace-aware tree is used as is: the root is detached from its document
	// and returned.
	if (docType == null || !(docType instanceof DTD)) {
	    doc.removeProperties(1);

	    Element elem = doc.getRootElement();
	    doc.removeChild(elem);

	    return elem;
	} else {
	    npm = createNamespacePrefixMap((DTD) docType);
	}
    
	Element root = doc.getRootElement();
	// When the root is svg:svg, the copy keeps only attributes with no namespace or the XLink
	// namespace, and only child elements in the SVG namespace.
	boolean svg = (root.getName() == Name.get(Namespace.SVG, "svg"));

	return copyImageElement(root, npm, svg);
    }

    /**
     * Builds namespace-to-prefix bindings from the fixed string defaults of attributes whose local
     * name starts with "xmlns" in any complex element type of the DTD. Example: "xmlns:s" with a
     * default naming a namespace binds that namespace to "s".
     */
    private static PreferredPrefix createNamespacePrefixMap(DTD dtd) {
	PreferredPrefix npm = new PreferredPrefix();

	for (Enumeration edecls = dtd.getElementDeclarations();
	     edecls.hasMoreElements();
	    )
	{
	    ElementDeclaration edecl = (ElementDeclaration) edecls.nextElement();

	    Type type = edecl.getType();
	    if (!(type instanceof ComplexType)) 
		continue;
	
	    for (Enumeration adecls = 
		     ((ComplexType) type).getAttributeDeclarations();
		 adecls.hasMoreElements();
		)
	    {
		AttributeDeclaration adecl = 
		    (AttributeDeclaration) adecls.nextElement();

		String name = adecl.getName().getLocalPart();
		if (!name.startsWith("xmlns"))
		    continue;

		Value defaultValue = adecl.getDefaultValue();
		if (defaultValue == null)
		    continue;

		DataType type2 = adecl.getDataType();
		if (!(type2 instanceof StringType))
		    continue;

		Namespace namespace = Namespace.get(defaultValue.toString());

		// "xmlns:" with nothing after the colon binds nothing.
		if (name.startsWith("xmlns:")) {
		    String prefix = name.substring(6);
		    if (prefix.length() > 0) 
			npm.add(namespace, prefix);
		} else {
		    // Namespace is bound to empty prefix. Remember namespace
		    // anyway.

		    npm.add(namespace, "ns");

		    // The first unprefixed declaration seen wins the default namespace; later ones only
		    // get the "ns" prefix.
		    if (npm.getDefaultNamespace() == null)
			npm.setDefaultNamespace(namespace);
		}
	    }
	}

	return npm;
    }

    private static Element copyImageElement(Element elem, 
	    PreferredPrefix npm, boolean svg)
	throws RuntimeException
    {
	// Names are rewritten to literal no-namespace "prefix:local" form so the copy matches names as
	// the DTD spells them.
	Element root = new Element(prefixedName(elem.getName(), false, npm));

	for (Enumeration attributes = elem.getAttributes(); 
	     attributes.hasMoreElements();
	    )
	{
	    Attribute attr = (Attribute) attributes.nextElement();
	    
	    if (svg) {
		Namespace namespace = attr.name.getNamespace(); 
		if (namespace != Namespace.NONE && namespace != Namespace.XLINK) 
		    continue;
	    }

	    root.putAttribute(prefixedName(attr.name, true, npm), attr.value);
	}

	for (Node node = elem.getFirstChild();
  	     node != null;
	     node = node.getNextSibling())
	{
	    // Only node types 0, 1, 2 and elements (4) are copied.

	    switch (node.getNodeType()) {
	    case 0:
	    case 1:
	    case 2:
		root.appendChild(node.copy());
		break;

	    case 4:
		Element elem2 = (Element) node;
		if (!svg || elem2.getNamespace() == Namespace.SVG) 
		    root.appendChild(copyImageElement(elem2, npm, svg));
		break;

	    default:
		break;
	    }
	}

	return root;
    }

    /**
     * Example: with SVG as default, an svg rect element becomes plain "rect", and xlink:href
     * becomes the no-namespace name "xlink:href" when the DTD binds the XLink namespace to
     * "xlink". Unqualified and xml: names pass through unchanged.
     */
    private static Name prefixedName(Name name, boolean attribute,
	    PreferredPrefix npm)
	throws RuntimeException
    {
	Namespace namespace = name.getNamespace();

	if (namespace == Namespace.NONE || namespace == Namespace.XML) {
	    return name;
	} else {
	    String prefix;

	    if (attribute) {
		// Attributes never use the default namespace.

		prefix = npm.get(namespace);
	    } else {
		if (namespace == npm.getDefaultNamespace())
		    prefix = "";
		else
		    prefix = npm.get(namespace);
	    }
	   
	    if (prefix == null) {
		// A namespace the DTD gives no prefix cannot be written under it, so the copy fails with
		// this exception.
		throw new RuntimeException(
			"don't find in the DTD a" +
			" prefix corresponding to namespace '" +
			namespace + "'");
	    } else {
		if (prefix.length() > 0) {
		    StringBuffer buffer = new StringBuffer();
		    buffer.append(prefix);
		    buffer.append(':');
		    buffer.append(name.getLocalPart());

		    // Now, rebuild name.
		    name = Name.get(Namespace.NONE, buffer.toString());
		} else {
		    // Element is in the default namespace.

		    name = Name.get(Namespace.NONE, name.getLocalPart());
		}

		return name;
	    }
	}
    }

    // Given an XML image element, create a standalone document for it.
    // 
    public static Document createImageDocument(Element elem)
	throws RuntimeException
    {
	// Collect namespaces before mapping prefixed names to unprefixed
	// names!
	Document origDocument = elem.getDocument();

	NamespacePrefixMap npm;
	Element root;
	DocumentType docType = (DocumentType) 
	    origDocument.getProperty("DOCUMENT_TYPE");
	
	// Without a DTD the original's prefix map is reused and the element is copied as is. With a
	// DTD the literal "prefix:local" names are turned back into namespaced names.
	if (docType == null || !(docType instanceof DTD)) {
	    npm = (NamespacePrefixMap) origDocument.getProperty(
		    "NAMESPACE_PREFIX_MAP");
	    root = (Element) elem.copy();

	} else {
	    npm = createNamespacePrefixMap((DTD) docType);

	    root = copyImageElement2(elem, (PreferredPrefix) npm);
	}

	Document doc = new Document();
	if (npm != null) 
	    doc.putProperty("NAMESPACE_PREFIX_MAP", npm);

	URL location = elem.getLocation();
	// Keeps the source location, so relative references in the extracted image still resolve
	// against where it came from.
	if (location != null) 
	    doc.putLocationInfo(location.toExternalForm(), 
		false);

	doc.appendChild(root);
	return doc;
    }

    private static Element copyImageElement2(Element elem, PreferredPrefix npm)
	throws RuntimeException
    {
	Element root = new Element(unprefixedName(elem.getName(), false, npm));

	for (Enumeration attributes = elem.getAttributes(); 
	     attributes.hasMoreElements();
	    )
	{
	    Attribute attr = (Attribute) attributes.nextElement();

	    Name name = attr.name;
	    // Declarations written as literal xmlns attributes are dropped; their bindings are already
	    // captured in npm.
	    if (name.getLocalPart().startsWith("xmlns"))
		continue;

	    root.putAttribute(unprefixedName(name, true, npm), attr.value);
	}

	for (Node node = elem.getFirstChild();
  	     node != null;
	     node = node.getNextSibling())
	{
	    // Only node types 0, 1, 2 and elements (4) are copied.

	    switch (node.getNodeType()) {
	    case 0:
	    case 1:
	    case 2:
		root.appendChild(node.copy());
		break;

	    case 4:
		Element elem2 = (Element) node;
		// Unlike copyImageElement, no namespace filtering is applied here: every child element is
		// kept.
		root.appendChild(copyImageElement2(elem2, npm));
		break;
 
	    default:
		break;
	    }
	}

	return root;
    }

    // prefix:local or local
    private static Name unprefixedName(Name name, boolean attribute,
	    PreferredPrefix npm)
	throws RuntimeException
    {
	// Undoes prefixedName by splitting at the first colon; "s:rect" looks up prefix "s" in npm and
	// yields rect in that namespace.
	if (name.getNamespace() == Namespace.XML) {
	    // Always bound to the "xml" prefix. Hence it is safe to 
	    // leave name unchanged.
	    return name;
	}

	String prefix, local;

	// Look for colon in name.
	local = name.getLocalPart();
	int colon = local.indexOf(':');

	if (colon < 0) {
	    prefix = null;
	} else {
	    // local = prefix:local
	    prefix = local.substring(0, colon);
	    local = local.substring(colon + 1);
	}

	Namespace namespace;

	if (prefix == null) {
	    // An unprefixed element falls back to the DTD's default namespace, or to no namespace when
	    // the DTD declares none.
	    if (attribute) {
		namespace = Namespace.NONE;
		// unprefixed attribute cannot use the default namespace.
	    } else {
		namespace = npm.getDefaultNamespace();
		if (namespace == null) 
		    namespace = Namespace.NONE;
	    }
	} else {
	    // Look for prefix in npm.
	    namespace = npm.get(prefix);
	}

	// Only a prefix missing from npm can get here, since the unprefixed branches always pick a
	// namespace.
	if (namespace == null) {
	    throw new RuntimeException(
		"don't find in the DTD a" +
		" namespace corresponding to prefix '" +
		(prefix == null ? "" : prefix) + "'");
	}

	return Name.get(namespace, local);
    }
}

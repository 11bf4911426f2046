package com.obdelio.xmledit.edit;

import com.jclark.xml.parse.NotWellFormedException;
import com.obdelio.xmledit.doc.Attribute;
import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doc.Node;
import com.obdelio.xmledit.doc.ProcessingInstruction;
import com.obdelio.xmledit.doc.Tree;
import com.obdelio.xmledit.doc.XNode;
import com.obdelio.xmledit.doc.XPath;
import com.obdelio.xmledit.doctype.DocumentTypeUtil;
import com.obdelio.xmledit.util.FileUtil;
import com.obdelio.xmledit.util.MiscUtil;
import com.obdelio.xmledit.util.StringUtil;
import com.obdelio.xmledit.util.URLUtil;
import com.obdelio.xmledit.xmlutil.Name;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * An instance of this class "scans" XML documents as looking for resources
 * referenced by a document. Resources can be referenced by: 
 * <ul>
 * <li>External entities (through their system identifiers),</li>
 * <li>The <code>xi:include</code> Element,</li>
 * <li>Various attributes or Elements possibly defined by applications.</li>
 * </ul>
 ****/

public final class ResourceScanner
{
    /**
     * An entity reference.
     ****/
    public static final int ENTITY_RESOURCE = 0;

    /**
     * An xi:include element.
     ****/
    public static final int XINCLUDE_RESOURCE = 1;

    /**
     * An application specific resource.
     ****/
    public static final int APPLICATION_RESOURCE = 2;

    /**
     * A resource referenced by a scanned document.
     ****/
    public static final class Resource 
    {
	private int type;
	private String systemId;
	private URL scannedURL;

	public Resource(int type, String systemId, URL scannedURL)
	{
	    this.type = type;
	    this.systemId = systemId;
	    this.scannedURL = scannedURL;
	}

	/**
	 * Returns the type of this Resource. 
	 * 
	 * @return one of {@link ResourceScanner#ENTITY_RESOURCE}, 
         * {@link ResourceScanner#XINCLUDE_RESOURCE} or
         * {@link ResourceScanner#APPLICATION_RESOURCE}.
	 ****/
	public int getType()
	{
	    return type;
	}
	
	/**
	 * Returns the system-id of this Resource.
         * <p>The system-id may be absolute or relative. It is relative when
         * {@link #getLocation} would return a location having the same root as
         * the URL of the document scanned. Otherwise, it is absolute.
         *
	 * @return an absolute or relative URL (as a String).
	 ****/
	public String getSystemId()
	{
	    return systemId;
	}
	
	/**
	 * Returns the URL of the document scanned when this Resource was
         * encountered.
	 *
	 * @return an URL.
	 *
	 * @see #getLocation
	 ****/
	public URL getScannedURL()
	{
	    return scannedURL;
	}
	
	/**
	 * Returns the absolute location of this Resource.
	 *
	 * @return a resolved URL or <code>null</code> if <code>{@link
         * #getSystemId}</code> is invalid as a URL.
	 * @see #getSystemId
	 ****/
	public URL getLocation()
	{
	    return getLocation(scannedURL);
	}

	/**
	 * Returns the absolute location of this resource, resolved against
         * a given base.
	 *
         * @param base the URL against which the system-id is resolved.
	 * @return a resolved URL or <code>null</code> if <code>{@link
         * #getSystemId}</code> is invalid as a URL.
	 * @see #getSystemId
	 ****/
	public URL getLocation(URL base)
	{
	    URL location = null;
	    try
		{
		    // An absolute system-id ignores base. A malformed result yields null rather than an
		    // exception.
		    location = new URL(base, systemId);
		}
	    catch (MalformedURLException e)
		{		    
		}
	    return location;
	}
    }

    private LoaderBase loader;

    public ResourceScanner()
    {
        loader = new LoaderBase();
        loader.setAddingInclusionInfo(true);
        
	// Entity PIs are needed to find external entity references.
	loader.getDocumentLoader().setKeepEntityPIs(true);
    }

    /**
     * Sets the document type cache used when loading documents.
     ****/
    public void setDocumentTypeCache(DocumentTypeCache cache)
    {
	loader.setDocumentTypeCache(cache);
    }
    
    /**
     * Returns the document type cache previously set by a {@link 
     * #setDocumentTypeCache} call.
     ****/
    public DocumentTypeCache getDocumentTypeCache()
    {
	return loader.getDocumentTypeCache();
    }

    /**
     * Sets the document type detector used when loading documents.
     ****/
    public void setDocumentTypeDetector(DocumentTypeDetector detector)
    {
	loader.setDocumentTypeDetector(detector);
    }
    
    /**
     * Returns the document type detector previously set by a {@link 
     * #setDocumentTypeDetector} call.
     ****/
    public DocumentTypeDetector getDocumentTypeDetector()
    {
	return loader.getDocumentTypeDetector();
    }

    private XPath[] resourcePaths = null;
    
    /**
     * Sets the XPath expressions used to select application resources. 
     * 
     * By default, the ResourceScanner instance scans only for entity 
     * references and XInclude elements.
     ****/
    public void setResourcePaths(XPath[] resourcePaths)
    {
        // An empty array is stored as null, so scan skips application resources entirely.
        if (resourcePaths != null && resourcePaths.length == 0)
            resourcePaths = null;
            
        this.resourcePaths = resourcePaths;
    }
    
    /**
     * Returns the XPath expressions previously set using a {@link 
     * #setResourcePaths} call. 
     ****/
    public XPath[] getResourcePaths()
    {
    	return resourcePaths;
    }

    // scan()

    private String[] errors;

    /**
     * Scans the document contained in a given file for resources.
     *
     * @param file the file to be scanned.
     *
     * @return resources.
     ****/
    public Resource[] scan(File file)
    throws IOException
    {
	return scan(FileUtil.fileToURL(file));
    }

    /**
     * Scans the document located by a given URL for resources.
     *
     * @param url the URL of the document to be scanned.
     *
     * @return resources.
     ****/
    public Resource[] scan(URL url)
    throws IOException
    {
	// Errors are replaced on each call. Before the first scan, getErrors returns null, not an
	// empty array.
	ArrayList errorVec = new ArrayList();
        URL scannedURL = url;
        // Map system-id to Resource.

        HashMap resources = new HashMap(); 
        // Detect infinite scans due to ill-written xi:includes by remembering
        // all the scanned URLs.                
        HashMap infiniteLoopGuard = new HashMap(); 
        
        // scannedURL stays the top document for every nested xi:include scan, so all system-ids
        // are expressed relative to it.
        scan(url, scannedURL, resources, infiniteLoopGuard, errorVec);

        Resource[] values = new Resource[resources.size()];
        resources.values().toArray(values);
    
        errors = new String[errorVec.size()];
        errorVec.toArray(errors);
        
        return values;
    }

    /**
     * Returns any non-fatal error that occurred during a {@link #scan(File)}, 
     * {@link #scan(URL)} call.
     *
     * @see #scan(URL)
     *
     * @return a zero-length array if no error occurred.
     ****/
    public String[] getErrors()
    {
        return errors;
    }

    private void scan(URL url, URL scannedURL, HashMap resources, 
        HashMap infiniteLoopGuard, ArrayList errorVec)
    throws IOException
    {
        // Keyed by URL, so each document is loaded at most once per scan and a cycle of
        // xi:includes ends.
        if (infiniteLoopGuard.containsKey(url))        
            return;
        infiniteLoopGuard.put(url, url);
    
	// A load failure here propagates as IOException from the public scan. Nested failures are
	// caught in processXInclude.
	Document doc = loader.load(url);

	// The entity containing the document element is not a resource.
	trimDocumentElementEntityPI(doc);
	
	scanExternalEntities(doc, scannedURL, resources);
        
	if (resourcePaths != null)
	    scanAppResources(doc, scannedURL, resources);
        
	scanXIncludes(doc, scannedURL, resources, infiniteLoopGuard, errorVec);
    }

    /**
     * Removes only the first document-level BEGIN_ENTITY/END_ENTITY pair, and only if it names the
     * document element entity. The content between them is kept.
     */
    private void trimDocumentElementEntityPI(Document doc)
    {
        String docentName = loader.getDocumentElementEntityName();
        
        if (docentName == null)
            return; // Not needed.

        // Counts nested BEGIN_ENTITY PIs among document-level siblings, so the END_ENTITY matching
        // the first one is found.
        int depth = 0;
        
        for (Node node = doc.getFirstChild(); node != null; ) 
            {
                // Taken before any removal, because the loop may detach node.
                Node next = node.getNextSibling();
                if (node instanceof ProcessingInstruction)
                    {
                        ProcessingInstruction pi = (ProcessingInstruction) node;
                        String target = pi.getTarget();

                        if (target.equals("BEGIN_ENTITY"))
                            {
                                if (depth == 0)
                                    {
                                        if (docentName.equals(entityName(pi)))
                                            {
                                                // Trim the first BEGIN_ENTITY/END_ENTITY pair.
                                                doc.removeChild(pi);
                                            }
                                        else
                                            {
                                                // Give up. We don't want to manage multiple
                                                // BEGIN_ENTITY/END_ENTITY pairs.
                                                break;
                                            }
                                    }
                                    
                                depth++;
                            }
                        else if (target.equals("END_ENTITY"))
                            {
                                if (--depth == 0)
                                    {
                                        doc.removeChild(pi);                               
                                        break;
                                    }
                            }
                    }

                node = next;         
            }
    }
    
    /**
     * The entity name is the PI text up to the first newline. For example, "doc\nmore" gives
     * "doc".
     */
    private static String entityName(ProcessingInstruction pi)
    {
        String text = pi.getText();
        int i = text.indexOf('\n');
        if (i >= 0)
            text = text.substring(0, i);
        return text;
    }

    // scanExternalEntities()

    private static void scanExternalEntities(Tree tree, URL scannedURL, 
        HashMap resources)
    {
	Node node = tree.getFirstChild();
	while (node != null)
	    {
		// Taken first, because processing may replace it with the node after a removed entity.
		Node next = node.getNextSibling();
		switch (node.getNodeType())
		    {
		    case 4: // Element.
			scanExternalEntities((Element) node, scannedURL, 
			    resources);
			break;

		    case 2: // Processing instruction.
			{
			    ProcessingInstruction pi = (ProcessingInstruction) node;
			    String target = pi.getTarget();
			    if (target.equals("BEGIN_ENTITY"))
				next = processEntityPI(pi, scannedURL, resources);
			}
			break;
		    }
		node = next;
	    }
    }

    private static Node processEntityPI(ProcessingInstruction pi, 
        URL scannedURL, HashMap resources)
    {
	// The PI text is expected to have 4 lines, the third one being the
	// system identifier and the fourth one the public identifier.
	
	String[] lines = StringUtil.split(pi.getText(), '\n');
	// A PI not made of exactly 4 lines is kept and skipped.
	if (lines.length != 4)
	    return pi.getNextSibling();
	
	String systemId = lines[2];
	String publicId = lines[3];

	// Entities with a public identifier are not resources. Deleting their content also hides any
	// references nested inside them.
	if (publicId.length() != 0)
	    {
		// Entity having a public identifier: nothing to do.
		return deleteEntityPI(pi);
	    }

    	// Relative system-ids resolve against the location of the tree holding the PI.
    	Resource r = createResource(ENTITY_RESOURCE, systemId,
	    pi.getParent().getLocation(), scannedURL);
	if (r == null)
	    return pi.getNextSibling();
	
	addResource(resources, r);

	// Only the content of absolute entities is deleted. Content of relative entities stays and is
	// scanned for nested references.
	if (isAbsoluteSystemId(systemId))
	    {
		// Trim
		return deleteEntityPI(pi);
	    }

	return pi.getNextSibling();
    }

    /**
     * An absolute file: id under a file: scanned URL becomes a plain path. Another absolute id
     * keeps its URL form. A relative id is resolved and then made relative to scannedURL when both
     * share a root. Returns null only if the id cannot be resolved.
     */
    private static Resource createResource(int rtype, String systemId, 
        URL base, URL scannedURL)
    {
	URL location = null;
	
        try
	    {
		location = new URL(systemId);
	    }
	catch (MalformedURLException e)
	    {
	    }

	if (location != null)
	    {
		// systemId is an absolute URL
                if (location.getProtocol().equals("file") &&
                    scannedURL.getProtocol().equals("file"))
                    {
                        // Both are "file:" URLs: use the file path.
                        return new Resource(rtype, location.getPath(), 
                            scannedURL);
                    }
                else
                    {
                        return new Resource(rtype, location.toExternalForm(),
                            scannedURL);
                    }
	    }

        try
	    {
		location = new URL(base, systemId);
	    }
	catch (MalformedURLException e)
	    {
	    }

	if (location == null) 
	    return null;

	// Locations under a different root than the scanned document cannot be made relative, so they
	// stay absolute.
	if (!URLUtil.getRoot(location, true).equals(
                URLUtil.getRoot(scannedURL, true)))
	    {
		// different roots
		return new Resource(rtype, location.toExternalForm(),
                    scannedURL);
	    }
	else
	    {
		systemId = URLUtil.getRelativeRawPath(location, scannedURL, 
                    false);
		return new Resource(rtype, systemId, scannedURL);
	    }
    }

    private static void addResource(HashMap resources, Resource r)
    {
	// Don't add resource which location is the same as the scanned URL.
	if (r.getLocation().equals(r.getScannedURL()))
            return;

	// Keyed by system-id: a later resource with the same id replaces the earlier one.
	resources.put(r.getSystemId(), r);
    }

    /**
     * Absolute means the id parses as a URL with no base.
     */
    private static boolean isAbsoluteSystemId(String systemId)
    {
	URL location = null;
	try
	    {
		location = new URL(systemId);
	    }
	catch (MalformedURLException e)
	    {
	    }
	return location != null;
    }

    private static Node deleteEntityPI(ProcessingInstruction pi)
    {
	// Remove the BEGIN_ENTITY PI and all following siblings up to its
	// matching END_ENTITY PI; return the node after it, if any.

	Node begin_pi = pi;
	Node end_pi = null;

	int depth = 0;
	Tree tree = pi.getParent();

	// If no matching END_ENTITY exists, every following sibling is removed and null is returned,
	// which ends the caller's loop.
	while (begin_pi != null)
	    {
		Node next = begin_pi.getNextSibling();
		// next is read before removal, because removal detaches the node.
		tree.removeChild(begin_pi);

		if (begin_pi instanceof ProcessingInstruction)
		    {
			String target = ((ProcessingInstruction) begin_pi).getTarget();
			if (target.equals("BEGIN_ENTITY"))
			    {
				++depth;
			    }
			else if (target.equals("END_ENTITY"))
			    {
				if (--depth == 0)
				    {
					end_pi = next;
					break;
				    }
			    }
		    }

		begin_pi = next;
	    }

	return end_pi;
    }

    // scanAppResources()

    private void scanAppResources(Document doc, URL scannedURL, 
        HashMap resources)
    {
        for (int i = 0; i < resourcePaths.length; ++i)
            {
                XNode[] selection = resourcePaths[i].select(doc);
                for (int j = 0; j < selection.length; ++j)
                    {
                        XNode xnode = selection[j];
                        
                        String systemId = null;
			URL base = null;

                        // An attribute resolves against its element's location. An element uses
                        // its own text. Other selected node kinds are ignored.
                        if (xnode instanceof Attribute)
                            {
                                Attribute att = (Attribute) xnode;
                                systemId = att.value;
                                base = att.element.getLocation();
                            }
                        else if (xnode instanceof Element)
                            {
                                Element elem = (Element) xnode;
                                systemId = elem.getText();
                                base = elem.getLocation();
                            }

                        if (systemId != null)
                            {
                                // Blank values are skipped rather than treated as a reference to
                                // the document itself.
                                systemId = systemId.trim();
                        	if (systemId.length() == 0)
                                    systemId = null;
                            }

                        if (systemId != null)
                            {
                        	Resource r = createResource(APPLICATION_RESOURCE,
				    systemId, base, scannedURL);
                                if (r != null)
				    addResource(resources, r);
                            }
                    }
            }
    }

    // scanXIncludes()
    
    private static final Name XI_INCLUDE_NAME = Name.get("xi:include"); 
    private static final Name HREF_NAME       = Name.get("href");
    private static final Name XPOINTER_NAME   = Name.get("xpointer");
    private static final Name PARSE_NAME      = Name.get("parse");
    private static final Name ENCODING_NAME   = Name.get("encoding");

    private void scanXIncludes(Document doc, URL scannedURL, HashMap resources,
                HashMap infiniteLoopGuard, ArrayList errorVec)
    {
        // Namespace-aware documents use the XInclude namespace name;
        // others use the plain "xi:include" name.
        Name name = DocumentTypeUtil.isNamespaceAware(doc) ? Name.XI_INCLUDE : XI_INCLUDE_NAME;        
        
        doScanXIncludes(doc, name, scannedURL, resources, infiniteLoopGuard, 
            errorVec);
    }
    
    private void doScanXIncludes(Tree tree, Name name, URL scannedURL, 
        HashMap resources, HashMap infiniteLoopGuard, ArrayList errorVec)
    {
	Node node = tree.getFirstChild();
	while (node != null)
	    {
		if (node instanceof Element)
		    {
			Element elem = (Element) node;
			// A matching xi:include is not descended into, so xi:include elements nested in it are
			// not scanned here.
			if (elem.getName() == name)
			    processXInclude(elem, scannedURL, resources, 
                                infiniteLoopGuard, errorVec);
			else
		    	    doScanXIncludes(elem, name, scannedURL, resources, 
                                infiniteLoopGuard, errorVec);
		    }
		node = node.getNextSibling();
	    }
    }

    private void processXInclude(Element elem, URL scannedURL, HashMap resources,
                HashMap infiniteLoopGuard, ArrayList errorVec)
    {
	String href	   = elem.getAnyURIAttribute(HREF_NAME, null);
	String xptr_frag   = null;
    
	if (href != null)
	    {
                // Splits at the last '#'. For example, "a.xml#p1" gives href "a.xml" and fragment
                // "p1".
                int k = href.lastIndexOf('#');
                if (k >= 0)
                    {
                	xptr_frag = href.substring(k+1);
                    	href = href.substring(0, k);
                    }   
            }
        
	String xpointer    = elem.getAttribute(XPOINTER_NAME);

	// The fragment stands in for a missing xpointer attribute and is then cleared, so the
	// both-present check below does not reject it.
	if (xpointer == null && xptr_frag != null)
            {
    	    	xpointer = xptr_frag;
		xptr_frag = null;    
            }
    
	// parse is "xml" (default) or "text".

	String attval = elem.getAttribute(PARSE_NAME);
	boolean has_parse_text;
        if (attval == null)
            {
            	has_parse_text = false;
            }
        else
            {
                String val = attval.trim();
                if ("text".equals(val)) 
                    has_parse_text = true;
		else if ("xml".equals(val)) 
            	    has_parse_text = false;
            	else
                    return; // Invalid parse value.
            }            

	if (has_parse_text)
            {
                // xpointer is not allowed when parse="text".

                if (xpointer != null) 
                    return;
                if (href == null)
                    return;
            }
	else
            {
                // No xi:include element w/o href or xpointer.

                if (href == null)
                    {
            		if (xpointer == null)
                            return;
            		// An xpointer-only include refers to the element's own base. The empty href
            		// resolves to it.
            		href = "";
                    }
                else if (xptr_frag != null)
                    return; // Both a "#frag" in href and an xpointer attribute.
            }
    
	Resource r = createResource(XINCLUDE_RESOURCE, href, 
	    elem.getBase(), scannedURL);
	if (r == null)
	    return;

	addResource(resources, r);

	// Recursion
	if (!has_parse_text && !isAbsoluteSystemId(href))
	    {
		URL location = r.getLocation();

                String error = null;

		try
		    {
			// Failures in an included document are recorded and scanning of the remaining includes
			// continues.
			scan(location, scannedURL, resources, infiniteLoopGuard, errorVec);
		    }
                catch (NotWellFormedException e)
                    {
                        error = Msg.msg("RS.xmlError", 
                            e.getEntityLocation(), 
                            new Integer(e.getLineNumber()), 
                            new Integer(e.getColumnNumber()),
                            e.getMessageWithoutLocation());
                    }
		catch (IOException e)
		    {
                        error = MiscUtil.reason(e); 
                    }
                catch (Exception e)
                    {
                        error = MiscUtil.detailedReason(e); 
		    }
                    
                if (error != null)
                    {
                        errorVec.add(Msg.msg("RS.cannotScan",
                            URLUtil.toLabel(location), error));
                    }
	    }
    }
}

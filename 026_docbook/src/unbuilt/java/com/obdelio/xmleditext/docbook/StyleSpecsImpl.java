/*
 * Extends DocBook table styling so that HTML-style table markup inside DocBook documents gets HTML
 * table styles. findStyleSpec asks the superclass first. Only when that finds nothing does it test
 * whether the element looks like part of an HTML table. The first such element lazily creates an
 * HTMLStyleSpecs delegate, registers that delegate's dependencies and a table observer with the
 * view factory, and queues a rebuild of the enclosing table on the Swing event thread. Later
 * lookups go straight to the delegate, which is shared by all later calls on this instance.
 */
package com.obdelio.xmleditext.docbook;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xmledit.styledview.CustomViewManager;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.stylesheet.StyleSpec;
import com.obdelio.xmleditext.xhtml.table.TableObserver;

import javax.swing.SwingUtilities;

public class StyleSpecsImpl extends com.obdelio.xmleditext.docbook.table.StyleSpecsImpl
{
    public StyleSpecsImpl(StyledViewFactory viewFactory, boolean showGridlines)
    {
	super(viewFactory, showGridlines);
    }

    public int findStyleSpec(Element element, StyleSpec[] styleSpec)
    {
	int status = super.findStyleSpec(element, styleSpec);
	
	// The HTML fallback runs only when the superclass returned 0; any other status is returned
	// unchanged.
	if (status == 0) {
	    String localName = element.getLocalName();
	    
	    // td, th and tr match anywhere; tbody, thead and tfoot match only directly under an
	    // element that isTableLocalName accepts; such a table-named element matches only if it has
	    // a row or row-group child.
	    if (localName.equals("td") || localName.equals("th") || 
		localName.equals("tr") || 
		((localName.equals("tbody") || localName.equals("thead") || localName.equals("tfoot")) && 
		 hasTableParent(element)) ||
		(isTableLocalName(localName) && containsRows(element))) {

		// A null delegate means HTML support is not yet installed, so this block runs at most once
		// per instance.
		if (htmlStyleSpecs == null) {
		    addHTMLTableSupport();

		    // The rebuild is deferred to the event thread. It walks up from the element to the
		    // nearest table or informaltable, itself included, so that the table is restyled with
		    // the newly installed specs; with no such ancestor nothing is rebuilt.
		    SwingUtilities.invokeLater(new Runnable() {
			    public void run()
			    {
				Element table = element;
				
				for (; table != null; table = table.getParentElement()) {
				    String name = table.getLocalName();
				    
				    if ("table".equals(name) || "informaltable".equals(name)) {
					break;
				    }
				}
				
				if (table != null) {
				    viewFactory.getDocumentView().rebuildView(table);
				}
			    }
			});
		}
		
		// The delegate is non-null here, either from an earlier call or from the block just above.
		status = htmlStyleSpecs.findStyleSpec(element, styleSpec);
	    }
	}
	
	return status;
    }
    
    private static final boolean hasTableParent(Element element)
    {
	Element parent = element.getParentElement();
	
	return (parent != null && isTableLocalName(parent.getLocalName()));
    }
    
    /**
     * Only direct element children are checked, and text and other nodes are skipped: a table with
     * a tbody child gives true, while one whose only child is a tgroup gives false.
     */
    private static final boolean containsRows(Element element)
    {
	for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
	    if (n instanceof Element) {
		String localName = ((Element)n).getLocalName();
		
		if ("tr".equals(localName) || 
		    "tbody".equals(localName) || 
		    "thead".equals(localName) || 
		    "tfoot".equals(localName)) {
		    return true;
		}
	    }
	}

	return false;
    }

    /**
     * Created by addHTMLTableSupport; stays null until the first HTML table element is styled.
     */
    private HTMLStyleSpecs htmlStyleSpecs;

    private void addHTMLTableSupport() 
    {
	htmlStyleSpecs = new HTMLStyleSpecs(viewFactory, showGridlines);

	String[] dependencies = HTMLStyleSpecs.getDependencies();
	// DEPENDENCIES is read in pairs: the even item is an element local name and the next item is
	// passed with it. Any pair for "table" is registered again for "informaltable", so both table
	// forms get the same dependencies.
	for (int i = 0; i < dependencies.length; i += 2) {
	    viewFactory.addDependency(null, dependencies[i],
				      Namespace.NONE, dependencies[i + 1]);

	    if ("table".equals(dependencies[i])) {
		viewFactory.addDependency(null, "informaltable",
				      Namespace.NONE, dependencies[i + 1]);		
	    }
	}

	// The observer watches table, informaltable, colgroup and col elements.
	viewFactory.getCustomViewManager().add(new HTMLTableObserver(viewFactory), 
		new CustomViewManager.NamePattern[] {
		    new CustomViewManager.NamePattern(null, "table"),
		    new CustomViewManager.NamePattern(null, "informaltable"),
		    new CustomViewManager.NamePattern(null, "colgroup"),
		    new CustomViewManager.NamePattern(null, "col")
		});
    }

    private static final class HTMLStyleSpecs extends com.obdelio.xmleditext.xhtml.table.StyleSpecsImpl
    {
	public HTMLStyleSpecs(StyledViewFactory viewFactory, boolean showGridlines)
	{
	    super(viewFactory, showGridlines, false);
	}

	/**
	 * Reuses the DocBook table-name test, so the HTML specs accept the same table element names as
	 * the outer class.
	 */
	protected boolean isTableName(String localName)
	{
	    return StyleSpecsImpl.isTableLocalName(localName);
	}

	public static String[] getDependencies()
	{
	    return com.obdelio.xmleditext.xhtml.table.StyleSpecsImpl.DEPENDENCIES;
	}
    }

    private static final class HTMLTableObserver extends TableObserver
    {
	public HTMLTableObserver(StyledViewFactory viewFactory)
	{
	    super(viewFactory);
	}

	/**
	 * Adds tr, tbody, tgroup, mediaobject and graphic to the modifier names the base class already
	 * accepts.
	 */
	protected boolean isTableStyleModifierName(String localName)
	{
	    return (super.isTableStyleModifierName(localName) ||
		    localName.equals("tr") || localName.equals("tbody") ||
		    localName.equals("tgroup") || 
		    localName.equals("mediaobject") || localName.equals("graphic"));
	}

	protected boolean isTableName(String localName)
	{
	    return StyleSpecsImpl.isTableLocalName(localName);
	}
    }
}

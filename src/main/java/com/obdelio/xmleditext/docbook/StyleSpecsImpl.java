/*
 * Extends the DocBook table style lookup so that XHTML-style tables inside a DocBook document also
 * get table styling. findStyleSpec asks the superclass first, and only when that finds nothing
 * does it check for td, th, or a table or informaltable that has tr or tbody children. The XHTML
 * support is created lazily on the first such element and kept in htmlStyleSpecs for every later
 * lookup. That support is an HTMLStyleSpecs, the view dependencies it lists and an
 * HTMLTableObserver.
 */
package com.obdelio.xmleditext.docbook;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xmledit.styledview.CustomViewManager;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.stylesheet.StyleSpec;

import java.awt.Color;

import javax.swing.SwingUtilities;

/**
 * com.obdelio.xmleditext.docbook.table.StyleSpecsImpl + support for XHTML
 * tables (table or informaltable containing tr or tbody elements, td and th
 * cells) embedded in a DocBook document.
*/
public class StyleSpecsImpl extends com.obdelio.xmleditext.docbook.table.StyleSpecsImpl
{
    public StyleSpecsImpl(
        StyledViewFactory viewFactory, Color borderColor, Color noBorderColor)
    {
        super(viewFactory, borderColor, noBorderColor);
    }

    public int findStyleSpec(Element element, StyleSpec[] styleSpecs)
    {
	// A non-zero result from the DocBook table rules wins; zero means no match.
	int display = super.findStyleSpec(element, styleSpecs);
        if (display != 0) {
            return display;
        }

        // A XHTML table embedded in a DocBook document!

        String localName = element.getLocalName();
        
        // td and th always qualify; table and informaltable qualify only when a direct child is tr
        // or tbody.
        if (localName.equals("td") ||
            localName.equals("th") ||
            (isHTMLTableName(localName) && hasHTMLTableContent(element))) {
	    if (htmlStyleSpecs == null) {
		addHTMLTableSupport();

		// Met first at a cell (e.g. of a thead), the support came after the style of its
		// table: rebuild the enclosing table. Met at the table, none of its views is built
		// yet (a rebuild could then run amid their attachment, in the event loop that a media
		// component runs while it is created).
		if (!isHTMLTableName(localName))
		    SwingUtilities.invokeLater(
			new Runnable() {
			    public void run() {
				Element tableElement = element;
				// Walks up from the cell, the cell itself included, to the nearest table or
				// informaltable; if there is none, nothing is rebuilt.
				while (tableElement != null) {
				    String localName = tableElement.getLocalName();
				    if ("table".equals(localName) ||
					"informaltable".equals(localName)) {
					break;
				    }
				    tableElement = tableElement.getParentElement();
				}

				if (tableElement != null) {
				    viewFactory.getDocumentView().rebuildView(tableElement);
				}
			    }
			});
	    }

	    // From here on, every qualifying element is answered by the XHTML rules.
	    display = htmlStyleSpecs.findStyleSpec(element, styleSpecs);
        }

	return display;
    }

    private static final boolean isHTMLTableName(String localName)
    {
        return "table".equals(localName) || "informaltable".equals(localName);
    }

    /**
     * Only direct children are checked.
     */
    private static final boolean hasHTMLTableContent(Element element)
    {
	for (Node child = element.getFirstChild(); child != null;
	     child = child.getNextSibling()) {
	    if (child instanceof Element) {
		String localName = ((Element) child).getLocalName();
		if ("tr".equals(localName) || "tbody".equals(localName)) {
		    return true;
		}
	    }
	}

        return false;
    }

    private void addHTMLTableSupport()
    {
	// Gridlines are shown exactly when a no-border color was supplied.
	htmlStyleSpecs = new HTMLStyleSpecs(viewFactory, noBorderColor != null);

	String[] dependencies = HTMLStyleSpecs.getDependencies();

	// The array holds pairs of element and attribute local names; each table entry is also
	// registered for informaltable, since that name is treated as a table here too.
	for (int i = 0; i < dependencies.length; i += 2) {
	    viewFactory.addDependency(null,
				      dependencies[i], Namespace.NONE,
				      dependencies[i+1]);
            
            if ("table".equals(dependencies[i])) {
                viewFactory.addDependency(
                    null, "informaltable", Namespace.NONE, dependencies[i+1]);
            }
	}

	// The observer is attached to table, informaltable, colgroup and col through patterns with a
	// null namespace.
	viewFactory.getCustomViewManager().add(
	    new HTMLTableObserver(viewFactory),
	    new CustomViewManager.NamePattern[] {
		new CustomViewManager.NamePattern(null, "table"),
		new CustomViewManager.NamePattern(null, "informaltable"),
		new CustomViewManager.NamePattern(null, "colgroup"),
                new CustomViewManager.NamePattern(null, "col")
	    });
    }

    /**
     * XHTML table rules adapted so that informaltable also counts as a table.
     */
    private static final class HTMLStyleSpecs
	extends com.obdelio.xmleditext.xhtml.table.StyleSpecsImpl
    {
	public HTMLStyleSpecs(StyledViewFactory viewFactory, boolean showGridlines)
	{
	    super(viewFactory, showGridlines, false);
	}

	/**
	 * Lets the XHTML rules treat informaltable as a table as well.
	 */
	protected boolean isTableName(String localName)
	{
            return isHTMLTableName(localName);
	}

        /**
         * Returns the pairs that addHTMLTableSupport reads two entries at a time.
         */
        public static String[] getDependencies()
        {
            return DEPENDENCIES;
        }
    }

    private HTMLStyleSpecs htmlStyleSpecs = null;

    // ---

    private static final class HTMLTableObserver
	extends com.obdelio.xmleditext.xhtml.table.TableObserver
    {
	public HTMLTableObserver(StyledViewFactory viewFactory)
	{
	    super(viewFactory);
	}

	/**
	 * Adds tr, tbody and the DocBook names tgroup, mediaobject and graphic to the names the
	 * superclass accepts.
	 */
	protected boolean isTableStyleModifierName(String name)
	{
	    return super.isTableStyleModifierName(name) ||
		name.equals("tr") ||
		name.equals("tbody") ||
                name.equals("tgroup") ||
                name.equals("mediaobject") ||
                name.equals("graphic");
	}

	/**
	 * Makes the observer recognise informaltable as well as table.
	 */
	protected boolean isTableName(String localName)
	{
            return isHTMLTableName(localName);
	}
    }
}

/*
 * Gives the DocBook table support this package's style specs and a bgcolor style function that
 * finds a node's background colour from its markup. bgcolor looks first at the background-color
 * entry of the style attribute and then at the bgcolor attribute. After that it reads the bgcolor
 * pseudo-attribute of the first dbhtml or dbfo instruction child that has one. The first value
 * found is trimmed and parsed, and if no colour results, the first default value or null is
 * returned.
 */
package com.obdelio.xmleditext.docbook;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.ProcessingInstruction;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.stylesheet.StyleSpecs;
import com.obdelio.xmledit.stylesheet.StyleValue;

import java.awt.Color;

public class TableSupport extends com.obdelio.xmleditext.docbook.table.TableSupport
{
    public TableSupport(String[] dockableProfiles, StyledViewFactory viewFactory)
    {
	super(dockableProfiles, viewFactory);
    }

    protected StyleSpecs createStyleSpecs(StyledViewFactory viewFactory,
					  Color borderColor, Color noBorderColor)
    {
	return new StyleSpecsImpl(viewFactory, borderColor, noBorderColor);
    }

    private static final Name STYLE_ATTR =
	Name.get(Namespace.NONE, "style");
    private static final Name BGCOLOR_ATTR =
	Name.get(Namespace.NONE, "bgcolor");
    
    public StyleValue bgcolor(StyleValue[] defaultValue, Node node, StyledViewFactory viewFactory)
    {
	String value = null;
	
	if (node.getType() == Node.Type.ELEMENT) {
	    Element e = (Element)node;
	    
	    String style = e.getAttribute(STYLE_ATTR);
	    if (style != null) {
		// A plain text search, for example in "color: red; background-color: #ffcc00; x", takes
		// the text after the colon up to the next ';', giving " #ffcc00", which is trimmed below.
		int i = style.indexOf("background-color:");
		if (i >= 0) {
		    i += "background-color:".length();
		    
		    int end = style.indexOf(';', i);
		    if (end < 0) {
			value = style.substring(i);
		    } else {
			value = style.substring(i, end);
		    }
		}
	    }

	    // The bgcolor attribute is consulted only when the style attribute gave no value.
	    if (value == null) {
		value = e.getAttribute(BGCOLOR_ATTR);
	    }

	    if (value == null) {
		for (Node n = e.getFirstChild(); 
		     n != null; n = n.getNextSibling()) {
		    if (n.getType() == Node.Type.PROCESSING_INSTRUCTION) {
			ProcessingInstruction pi = (ProcessingInstruction)n;
			
			String target = pi.getTarget();
			if ("dbhtml".equals(target) || "dbfo".equals(target)) {
			    String[] attributes = pi.getPseudoAttributes();
			    if (attributes != null) {
				for (int i = 0; i < attributes.length; i += 2) {
				    if ("bgcolor".equals(attributes[i])) {
					value = attributes[i + 1];
					break;
				    }
				}
			    }
			    
			    // The search stops at the first dbhtml or dbfo instruction that has a bgcolor;
			    // instructions without one do not end it.
			    if (value != null) {
				break;
			    }
			}
		    }
		}
	    }
	}
	
	// An empty, blank or unparsable value falls through to the default.
	if (value != null) {
	    value = value.trim();
	    
	    if (value.length() > 0) {
		Color color = StyleValue.parseColor(value);
		
		if (color != null) {
		    return StyleValue.createColor(color);
		}
	    }
	}
	
	// A null or empty default array gives null.
	return (defaultValue == null || defaultValue.length <= 0) ? null : defaultValue[0];
    }
}

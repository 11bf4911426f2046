/*
 * Runs when a document is saved and deletes footnote pieces that have no partner. It walks the
 * whole tree, grouping footnote-reference anchors by the id their href points to and footnote divs
 * by their own id. Any group made only of references or only of bodies is removed within a single
 * edit, which is then given its own undo description.
 */
package com.obdelio.xmleditext.ebook;

import com.obdelio.util.ArrayUtil;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.name.Name;
import com.obdelio.xmledit.edit.UndoManager;
import com.obdelio.xmleditapp.validatehook.Reason;
import com.obdelio.xmleditapp.validatehook.ValidateHookBase;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class FootnoteSweeper extends ValidateHookBase
    implements Constants
{
    public FootnoteSweeper()
    {
    }

    public void 
    checkingDocument(Document document, Reason reason, URL url)
    {
	// Only SAVE and SAVE_AS trigger the sweep; a null reason or any other reason leaves the
	// document unchanged.
	if (reason == null) {
	    return;
	}
	
	switch (reason) {
	  case SAVE:
	  case SAVE_AS:
	    break;
	  default:
	    return;
	}

	HashMap<String,Element[]> refs = new HashMap<String,Element[]>();
	collectFootnoteElements(document.getRootElement(), refs);
	
	ArrayList<Element> orphans = new ArrayList<Element>();

	// Each value holds every reference and body sharing one id, so a group with two references and
	// one body is kept whole.
	for (Element[] footnote : refs.values()) {
	    int hasRefs = 0, hasBodies = 0;

	    for (Element elem : footnote) {
		if (elem.getName() == A_ELEM) {
		    hasRefs = 1;
		} else {
		    hasBodies = 1;
		}
	    }

	    // A footnote lacking either its references or its body is
	    // removed.

	    if (!(hasRefs == 1 && hasBodies == 1)) {
		Collections.addAll(orphans, footnote);
	    }
	}

	if (orphans.size() > 0) {
	    // Wrapping all removals in one begin/end pair makes them a single edit that can be undone
	    // at once.
	    document.beginEdit();

	    for (Element elem : orphans) {
		// Paranoia.

		if (elem.getDocument() != null) {
		    // Elements that are no longer attached to a document are skipped.
		    Element parent = elem.getParentElement();

		    if (parent != null) {
			parent.removeChild(elem);
		    }
		}
	    }

	    document.endEdit();

	    UndoManager.describeUndo(document, Msg.msg("footnoteCleanup"));
	}
    }

    /**
     * Adds each footnote reference or footnote div under elem to refs, keyed by target id, keeping
     * them in document order within each key.
     */
    private static void
    collectFootnoteElements(
	Element elem, Map<String,Element[]> refs)
    {
	String key = null;

	Name eltName = elem.getName();

	if (eltName == A_ELEM) {
	    if (hasRole(elem, "role-footnote-ref")) {
		key = getRef(elem);
	    }
	} else if (eltName == DIV_ELEM) {
	    if (hasRole(elem, "role-footnote")) {
		key = getId(elem);
	    }
	}

	if (key != null) {
	    Element[] footnote = refs.get(key);

	    if (footnote == null) {
		footnote = new Element[1];
		footnote[0] = elem;
	    } else {
		footnote = ArrayUtil.append(footnote, elem);
	    }
	    
	    refs.put(key, footnote);
	}

	// Recurse.

	for (Node child = elem.getFirstChild(); child != null; 
	    child = child.getNextSibling()) {

	    // Matched elements are searched too, so references inside a footnote body are also
	    // collected.
	    if (child.getType() == Node.Type.ELEMENT) {
		collectFootnoteElements((Element) child, refs);
	    }
	}
    }

    /**
     * A plain substring test on the class attribute, so any class value containing role counts,
     * including longer role names.
     */
    private static boolean
    hasRole(Element elem, String role)
    {
	String classes = elem.getAttribute(CLASS_ATTR);

        return (classes != null && classes.indexOf(role) >= 0);
    }

    /**
     * Returns the id after a leading "#" in the trimmed href, so " #n1 " gives "n1"; an href
     * without a leading "#" gives null.
     */
    private static String
    getRef(Element elem)
    {
    	String value = elem.getAttribute(HREF_ATTR);

	if (value != null) {
	    value = value.trim();

	    if (value.length() == 0) {
		value = null;
	    }
	}

	return (value != null && value.startsWith("#")) ?
	    value.substring(1) : null;
    }

    private static String
    getId(Element elem)
    {
	String value = elem.getAttribute(ID_ATTR);
	
	if (value != null) {
	    value = value.trim();

	    if (value.length() == 0) {
		value = null;
	    }
	}

	return value;
    }
}

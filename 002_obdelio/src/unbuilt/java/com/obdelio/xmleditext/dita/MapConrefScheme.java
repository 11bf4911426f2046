/*
 * Conref scheme for DITA maps. It builds MapConref objects, either from an included element or
 * from direct references. It also tests whether an element carries a usable id and indexes the
 * elements of a document by their id attribute. An id counts only when it is an XML name token.
 */
package com.obdelio.xmleditext.dita;

import com.obdelio.util.ArrayUtil;
import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.InclusionException;
import com.obdelio.xml.doc.Node;

import java.util.Map;

public final class MapConrefScheme extends ConrefScheme
{
    public MapConrefScheme()
    {
    }

    public String getSchemeName()
    {
	return "MapConref";
    }

    // ---

    protected Conref conrefFromElement(Element included)
	throws InclusionException
    {
	// Parsing is generic; all four parts are then copied into a MapConref so that map-specific
	// target lookup applies.
	Conref conref = Conref.fromElement(included);
	return new MapConref(conref.keyedTarget, conref.target, conref.target2,
	    conref.conrefSource);
    }

    protected Conref createSimpleConref(DirectRef target, DirectRef target2,
	Element conrefSource)
    {
	return new MapConref(null, target, target2, conrefSource);
    }

    protected boolean findElementId(Element elem, String[] idRef)
    {
	String id = elem.getAttribute(Constants.ID_NAME);

	if (id != null && XMLText.isNmtoken(id)) {
	    if (idRef != null) {
		// A map id has no second part, so slot 1 is cleared; a null idRef only asks whether an id
		// exists.
		idRef[0] = id;
		idRef[1] = null;
	    }

	    return true;
	}

	return false;
    }

    protected void collectIds(Document doc, Map<String, Element[]> idToElems)
    {
	doCollectIds(doc.getRootElement(), idToElems);
    }

    private static final void doCollectIds(Element elem, 
	Map<String, Element[]> idToElems)
    {
	String id = elem.getAttribute(Constants.ID_NAME);

	if (id != null && XMLText.isNmtoken(id)) {
	    Element[] elems = idToElems.get(id);

	    // Duplicate ids keep every holder in document order: two elements with id "a" map to
	    // [first, second].
	    if (elems == null) {
		elems = new Element[] {elem};
	    } else {
		elems = (Element[]) ArrayUtil.append(elems, elem);
	    }

	    idToElems.put(id, elems);
	}

	// Descends depth-first through element children only; other node types are skipped.
	for (Node n = elem.getFirstChild(); n != null; n = n.getNextSibling()) {
	    if (n.getType() == Node.Type.ELEMENT) {
		doCollectIds((Element) n, idToElems);
	    }
	}
    }

    // ---

    public static final MapConrefScheme INSTANCE = new MapConrefScheme();
}

/*
 * Reads and writes index terms stored in XHTML as an a element with class role-index-term, maps
 * them to IndexTerm objects for the shared index term editor, and builds them back. Up to three
 * term levels are nested role-term spans, each of which may carry a data-sort-as attribute. Range
 * attributes and the see and see-also spans belong to the innermost term element, so
 * parseIndexTerm reads them from where parseTerm stops and formatIndexTerm writes them to the last
 * term span it creates. A second or later see or see-also is kept as an IndexTerm property under
 * its role name and written back by appendSee.
 */
package com.obdelio.xmleditext.ebook;

import com.obdelio.util.StringList;
import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.Text;
import com.obdelio.xml.name.Name;
import com.obdelio.xmleditapp.cmd.edit.EditIndexTermBase;
import com.obdelio.xmleditapp.cmd.edit.IndexTerm;
import com.obdelio.xmleditapp.cmd.edit.IndexTermEditor;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

public final class EditIndexTerm extends EditIndexTermBase
    implements Constants
{
    /**
     * Attributes read from and written to a term element: the range name that ends or starts a
     * page range, and the text used for sorting in place of the term.
     */
    private static final Name DATA_END_RANGE_ATTR = Name.get("data-end-range");
    private static final Name DATA_SORT_AS_ATTR = Name.get("data-sort-as");
    private static final Name DATA_START_RANGE_ATTR = 
	Name.get("data-start-range");

    // ------------------------------------------------------------------
    // Class variables
    // ------------------------------------------------------------------

    private static final String INDEX_TERM_ROLE = "role-index-term";
    /**
     * The see and see-also role names also serve as the property keys under which addProperty
     * stores extra references and appendSee reads them back.
     */
    private static final String SEE_ROLE = "role-see";
    private static final String SEE_ALSO_ROLE = "role-see-also";
    private static final String TERM_ROLE = "role-term";

    // ------------------------------------------------------------------
    // Instance methods
    // ------------------------------------------------------------------    

    @Override
    protected IndexTermEditor
    createIndexTermEditor(Component parent, int features)
    {
	// Adds one more feature bit to whatever the caller requested before handing off to the base
	// editor.
	features |= 0x10000;
	return super.createIndexTermEditor(parent, features);
    }

    /**
     * Returns the nearest index-term anchor found by walking up from elem, with elem itself tested
     * first, or null when no ancestor is one.
     */
    protected Element
    lookupIndexTerm(Element elem)
    {
	Element a = null;

	while (elem != null) {
	    if (hasRole(elem, A_ELEM, INDEX_TERM_ROLE)) {
		a = elem;
		break;
	    }
    
	    elem = elem.getParentElement();
	}

	return a;
    }

    /**
     * True when elem has exactly the given name and its class list holds role as a whole token.
     */
    private static boolean
    hasRole(Element elem, Name eltName, String role)
    {
	if (elem.getName() != eltName) {
	    return false;
	}

	String classes = elem.getAttribute(CLASS_ATTR);

	// The substring test is only a cheap pre-filter; the token check then rejects partial matches,
	// so class "role-terms" does not count as "role-term".
	if (classes != null && classes.indexOf(role) >= 0) {
	    String[] tokens = XMLText.splitList(classes);
	    return StringList.contains(tokens, role);
	}

	return false;
    }

    /**
     * Builds an IndexTerm from an index-term anchor; when errorMsg is given, problems are reported
     * in errorMsg[0].
     */
    protected IndexTerm
    parseIndexTerm(Element a, String[] errorMsg)
    {
	IndexTerm indexTerm = new IndexTerm();
	
	// A term--------------------------------------------------

	String[] term = new String[3];
	String[] sortAs = new String[3];
	// From here on a is the innermost term element: for <a>Cats<span
	// class="role-term">Siamese</span></a> term becomes {Cats, Siamese, null} and a becomes the
	// span.
	a = parseTerm(a, term, sortAs);

	indexTerm.term1 = term[0];
	indexTerm.term2 = term[1];
	indexTerm.term3 = term[2];

	indexTerm.sortAs1 = sortAs[0];
	indexTerm.sortAs2 = sortAs[1];
	indexTerm.sortAs3 = sortAs[2];
	
	// ---------------------------------------------------------

	String startRange = getNonEmptyAttribute(a, DATA_START_RANGE_ATTR);
	String endRange = getNonEmptyAttribute(a, DATA_END_RANGE_ATTR);

	// When both are present, a message is recorded and the start range is dropped, so the term is
	// parsed as an end of range.
	if (startRange != null && endRange != null) {
	    if (errorMsg != null) {
		errorMsg[0] = Msg.msg("isBothStartAndEndOfRange", 
		    a.getAttribute(CLASS_ATTR), DATA_START_RANGE_ATTR.localPart,
		    DATA_END_RANGE_ATTR.localPart);
	    }

	    startRange = null;
	}
	
	if (startRange != null) {
	    indexTerm.type = IndexTerm.Type.START_RANGE;
	    indexTerm.rangeName = startRange;
	} else if (endRange != null) {
	    indexTerm.type = IndexTerm.Type.END_RANGE;
	    indexTerm.rangeName = endRange;
	}
	
	// ---------------------------------------------------------

	for (Node child = a.getFirstChild(); child != null; 
	    child = child.getNextSibling()) {

	    // Only the direct children of the innermost term are scanned for see and see-also spans.
	    if (child.getType() != Node.Type.ELEMENT) {
		continue;
	    }

	    Element span = (Element) child;
	    
	    if (hasRole(span, SPAN_ELEM, SEE_ROLE)) {
		// Reusing term is fine because its earlier values were already copied into indexTerm.
		parseTerm(span, term, null);
		
		if (term[0] != null) {
		    // The first see switches the type to SEE, replacing any range type set above, although
		    // rangeName stays set.
		    if (indexTerm.see1 == null) {
			// This is the first "see".

			indexTerm.type = IndexTerm.Type.SEE;
			indexTerm.see1 = term[0];
			indexTerm.see2 = term[1];
			indexTerm.see3 = term[2];
		    } else {
			// Subsequent ones are stored as a property.

			addProperty(indexTerm, SEE_ROLE, term[0], term[1], 
			    term[2]);
		    }
		}
	    } else if (hasRole(span, SPAN_ELEM, SEE_ALSO_ROLE)) {
		parseTerm(span, term, null);

		if (term[0] != null) {
		    if (indexTerm.seeAlso1 == null) {
			// This is the first "see also".
			
			indexTerm.seeAlso1 = term[0];
			indexTerm.seeAlso2 = term[1];
			indexTerm.seeAlso3 = term[2];
		    } else {
			// Subsequent ones.
			
			addProperty(
			    indexTerm, SEE_ALSO_ROLE, term[0], term[1], term[2]);
		    }
		}
	    }
	}

    	// Validation only runs when an errorMsg array is passed; listIndexTerms passes null, so
    	// its terms keep all their properties.
    	if (errorMsg != null && indexTerm.check(false, errorMsg) != null) {
	    // Error: remove the additional "see" and/or "see also" stored
	    // as properties.

	    indexTerm.removeAllProperties();
	}

	return indexTerm;
    }
    
    /**
     * Fills term[k] and sortAs[k] for k = 0..2 by following nested role-term spans, and returns
     * the deepest element it read; slots with no text or no attribute stay null.
     */
    private static Element
    parseTerm(Element elem, String[] term, String[] sortAs)
    {
	term[0] = term[1] = term[2] = null;

	if (sortAs != null) {
	    sortAs[0] = sortAs[1] = sortAs[2] = null;
	}

	int k = 0;

	while (true) {
	    StringBuilder buffer = new StringBuilder();
	    Element nestedTerm = null;

	    // Examine children-------------------------------------

	    children:
	    for (Node child = elem.getFirstChild(); child != null;
		child = child.getNextSibling()) {

		switch (child.getType()) {
		  case TEXT:
		    // Text is collected from every child that comes before the first role-term, see or
		    // see-also span.
		    buffer.append(((Text) child).getText());
		    break;

		  case ELEMENT:
		    Element c = (Element) child;

		    // A nested term, a "see" or a "see also" ends the text
		    // of this term.

		    if (hasRole(c, SPAN_ELEM, TERM_ROLE)) {
			nestedTerm = c;
			break children;
		    }

		    if (hasRole(c, SPAN_ELEM, SEE_ROLE)) {
			break children;
		    }

		    if (hasRole(c, SPAN_ELEM, SEE_ALSO_ROLE)) {
			break children;
		    }
		    
		    // c is an element other than role-term, role-see or
		    // role-see-also. Use all its text.

		    String allText = c.getAllText(false);

		    // Other elements, such as inline markup, add all their descendant text to the current
		    // level.
		    if (allText != null) {
			buffer.append(allText);
		    }
		    break;

		  default:
		    break;
		}
	    }

	    // Set term[k]------------------------------------------

	    String entry = XMLText.collapseWhiteSpace(buffer.toString());

	    // Whitespace is collapsed first, so a term made only of spaces becomes null.
	    if (entry.length() == 0) {
		entry = null;
	    }

	    term[k] = entry;

	    // Set sortAs[k]----------------------------------------

	    String value = getNonEmptyAttribute(elem, DATA_SORT_AS_ATTR);

	    if (sortAs != null) {
		sortAs[k] = value;
	    }

	    // Loop-------------------------------------------------

	    if (nestedTerm == null || k == 2) {
		break;
	    }

	    // Descend only when a nested term was found and fewer than three levels are filled; a
	    // fourth nested span is ignored.
	    elem = nestedTerm;
	    ++k;
	}

	return elem;
    }

    /**
     * Returns the attribute with collapsed whitespace, or null when it is missing, blank or
     * exactly "???".
     */
    private static String 
    getNonEmptyAttribute(Element elem, Name attrName)
    {
	String value = elem.getAttribute(attrName);

	if (value != null) {
	    value = XMLText.collapseWhiteSpace(value);

	    if (value.length() == 0) {
		value = null;
	    } else if ("???".equals(value)) {
		value = null;
	    }
	}

	return value;
    }

    /**
     * Keeps extra references in one flat array holding three entries per reference, in document
     * order.
     */
    private static void
    addProperty(IndexTerm indexTerm, String propertyName,
	String entry1, String entry2, String entry3)
    {
	String[] seeAlsos = (String[]) indexTerm.getProperty(propertyName);

	if (seeAlsos == null) {
	    seeAlsos = new String[3];
	    seeAlsos[0] = entry1;
	    seeAlsos[1] = entry2;
	    seeAlsos[2] = entry3;
	} else {
	    // With one reference already stored (length 3), the array grows to length 6 and the new
	    // entries fill slots 3 to 5.
	    String[] grown = new String[seeAlsos.length + 3];
	    System.arraycopy(seeAlsos, 0, grown, 0, seeAlsos.length);
	    grown[grown.length - 3] = entry1;
	    grown[grown.length - 2] = entry2;
	    grown[grown.length - 1] = entry3;

	    seeAlsos = grown;
	}

	indexTerm.putProperty(propertyName, seeAlsos);
    }

    /**
     * Builds a new anchor from indexTerm; the a passed in is not used and is replaced at once.
     */
    protected Element
    formatIndexTerm(IndexTerm indexTerm, Element a)
    {
	a = createRole(A_ELEM, INDEX_TERM_ROLE);
	Element lastTerm = a;

	if (indexTerm.term1 != null) {
	    a.appendChild(new Text(indexTerm.term1));

	    if (indexTerm.sortAs1 != null) {
		// A sort key is only written when its own term level is present.
		a.putAttribute(DATA_SORT_AS_ATTR, indexTerm.sortAs1);
	    }

	    if (indexTerm.term2 != null) {
		Element span = createRole(SPAN_ELEM, TERM_ROLE);
		lastTerm = span;
		span.appendChild(new Text(indexTerm.term2));

		if (indexTerm.sortAs2 != null) {
		    span.putAttribute(DATA_SORT_AS_ATTR, indexTerm.sortAs2);
		}

		a.appendChild(span);

		if (indexTerm.term3 != null) {
		    Element nestedSpan = createRole(SPAN_ELEM, TERM_ROLE);
		    lastTerm = nestedSpan;
		    nestedSpan.appendChild(new Text(indexTerm.term3));

		    if (indexTerm.sortAs3 != null) {
			nestedSpan.putAttribute(DATA_SORT_AS_ATTR, 
			    indexTerm.sortAs3);
		    }

		    span.appendChild(nestedSpan);
		}
	    }
	} else {
	    // No term: add an empty text node.

	    a.appendChild(new Text());
	}

	// Range attributes go on the deepest term, where parseIndexTerm looks for them.
	if (indexTerm.rangeName != null) {
	    if (indexTerm.type == IndexTerm.Type.END_RANGE) {
		lastTerm.putAttribute(DATA_END_RANGE_ATTR, indexTerm.rangeName);
	    } else {
		// IndexTerm.Type.START_RANGE
		lastTerm.putAttribute(
		    DATA_START_RANGE_ATTR, indexTerm.rangeName);
	    }
	}

	// See and see-also spans are appended inside the deepest term, matching what parseIndexTerm
	// scans.
	if (indexTerm.see1 != null) {
	    appendSee(lastTerm, SEE_ROLE, 
		indexTerm.see1, indexTerm.see2, indexTerm.see3, indexTerm);
	}

	if (indexTerm.seeAlso1 != null) {
	    appendSee(lastTerm, SEE_ALSO_ROLE, 
		indexTerm.seeAlso1, indexTerm.seeAlso2, indexTerm.seeAlso3, 
		    indexTerm);
	}

	return a;
    }

    // role is a single class.

    private static Element
    createRole(Name eltName, String role)
    {
	Element elem = new Element(eltName);
	elem.putAttribute(CLASS_ATTR, role);

	return elem;
    }

    /**
     * Appends a span of the given role holding entry1, with entry2 and entry3 as nested role-term
     * spans, followed by one such span per extra reference stored under role.
     */
    private static void
    appendSee(Element a, String role, 
	String entry1, String entry2, String entry3, IndexTerm indexTerm)
    {
	Element see = createRole(SPAN_ELEM, role);
	see.appendChild(new Text(entry1));
	a.appendChild(see);

	if (entry2 != null) {
	    Element term = createRole(SPAN_ELEM, TERM_ROLE);
	    term.appendChild(new Text(entry2));
	    see.appendChild(term);

	    if (entry3 != null) {
		Element nestedTerm = createRole(SPAN_ELEM, TERM_ROLE);
		nestedTerm.appendChild(new Text(entry3));
		term.appendChild(nestedTerm);
	    }
	}

	// Triples whose first entry is null are skipped.
	String[] seeAlsos = (String[]) indexTerm.getProperty(role);

	if (seeAlsos != null) {
	    for (int i = 0; i < seeAlsos.length; i += 3) {
		entry1 = seeAlsos[i];
		entry2 = seeAlsos[i + 1];
		entry3 = seeAlsos[i + 2];

		if (entry1 != null) {
		    see = createRole(SPAN_ELEM, role);
		    see.appendChild(new Text(entry1));
		    a.appendChild(see);
		    
		    if (entry2 != null) {
			Element term = createRole(SPAN_ELEM, TERM_ROLE);
			term.appendChild(new Text(entry2));
			see.appendChild(term);

			if (entry3 != null) {
			    Element nestedTerm = createRole(SPAN_ELEM, TERM_ROLE);
			    nestedTerm.appendChild(new Text(entry3));
			    term.appendChild(nestedTerm);
			}
		    }
		}
	    }
	}
    }

    protected int
    getIndexTermEditorFeatures()
    {
	return 2;
    }

    /**
     * Collects every index term in the document in document order by a depth-first walk from the
     * root.
     */
    protected IndexTerm[]
    listIndexTerms(Document doc)
    {
	ArrayList<IndexTerm> list = new ArrayList<IndexTerm>();
	listIndexTerms(doc.getRootElement(), list);

	IndexTerm[] indexTerms = new IndexTerm[list.size()];
	list.toArray(indexTerms);

	return indexTerms;
    }

    private void
    listIndexTerms(Element elem, List<IndexTerm> list)
    {
	// Matching anchors are parsed without error reporting and are not searched further for nested
	// anchors.
	if (hasRole(elem, A_ELEM, INDEX_TERM_ROLE)) {
	    IndexTerm indexTerm = parseIndexTerm(elem, null);

	    if (indexTerm != null) {
		list.add(indexTerm);
	    }
	} else {
	    for (Node child = elem.getFirstChild(); child != null;
		child = child.getNextSibling()) {

		if (child.getType() == Node.Type.ELEMENT) {
		    listIndexTerms((Element) child, list);
		}
	    }
	}
    }
}

/*
 * Converts between nested indexterm elements in a document tree and the editor's IndexTerm model,
 * for use by the EditIndexTermBase command. parseIndexTerm follows up to three nested indexterm
 * levels through parseTerm. It then reads the start/end attributes and the index-see and
 * index-see-also children from the deepest level reached. The first see and see-also entries go
 * into the model's fields, and later ones are stored as properties holding flat triples.
 * formatIndexTerm rebuilds the nesting from the model, puts range attributes and see elements on
 * the deepest element it creates, and replays those triples through appendSee.
 */
package com.obdelio.xmleditext.dita;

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

public final class EditIndexTerm extends EditIndexTermBase
{
    private static final Name INDEXTERM_NAME = Name.get("indexterm");
    private static final Name INDEX_SEE_NAME = Name.get("index-see");
    private static final Name INDEX_SEE_ALSO_NAME = Name.get("index-see-also");
    private static final Name INDEX_SORT_AS_NAME = Name.get("index-sort-as");
    private static final Name START_NAME = Name.get("start");
    private static final Name END_NAME = Name.get("end");

    public EditIndexTerm()
    {}

    /*
    ---------------------------------------------------------------------
    Invoked by EditIndexTermBase
    ---------------------------------------------------------------------
    */

    protected IndexTermEditor
    createIndexTermEditor(Component parent, int features)
    {
	IndexTermEditor editor = super.createIndexTermEditor(parent, features);
	editor.setHelpId("dita_indexterm_editor");
	return editor;
    }

    protected Element lookupIndexTerm(Element element)
    {
	// Returns the outermost indexterm among element and its ancestors.

	Element indexTerm = null;

	// The loop does not stop at the first match, and each hit overwrites the last. For a caret
	// inside indexterm B nested in indexterm A, B is found first and then replaced by A. The
	// result is null when no ancestor is an indexterm.
	for (Element e = element; e != null; e = e.getParentElement()) {
	    if (e.getName() == INDEXTERM_NAME) {
		indexTerm = e;
	    }
	}

	return indexTerm;
    }

    /*
    ---------------------------------------------------------------------
    Parsing/formatting
    ---------------------------------------------------------------------
    */

    protected IndexTerm
    parseIndexTerm(Element indexTerm, String[] errmsg)
    {
	IndexTerm res = new IndexTerm();

	// One slot per nesting level. The term array is reused below for each see element, which is
	// possible only because its values have already been copied into res.
	String[] term = new String[3];
	String[] sortAs = new String[3];
	Element last = parseTerm(indexTerm, term, sortAs);
	res.term1 = term[0];
	res.term2 = term[1];
	res.term3 = term[2];

	res.sortAs1 = sortAs[0];
	res.sortAs2 = sortAs[1];
	res.sortAs3 = sortAs[2];

	// Range attributes are read only from the deepest level parseTerm reached, not from the outer
	// elements.
	String start = parseRangeName(last, START_NAME);
	String end = parseRangeName(last, END_NAME);

	if (start != null && end != null) {
	    if (errmsg != null) {
		errmsg[0] = Msg.msg("EIT.hasBothStartAndEndAttributes");
	    }
	    // When both attributes are present, the error is reported and start is dropped, so the end
	    // range wins.
	    start = null;
	}

	if (start != null) {
	    res.type = IndexTerm.Type.START_RANGE;
	    res.rangeName = start;	    
	} else if (end != null) {
	    res.type = IndexTerm.Type.END_RANGE;
	    res.rangeName = end;
	}

	// Only direct children of the deepest level are scanned, so see elements on outer levels are
	// not read.
	for (Node child = last.getFirstChild();
	     child != null; child = child.getNextSibling()) {
	    if (child.getType() == Node.Type.ELEMENT) {
		Element elem = (Element) child;
		Name elemName = elem.getName();
		if (elemName == INDEX_SEE_NAME) {
		    parseTerm(elem, term, null);
		    // A see element with no text of its own at the first level is ignored, even if it
		    // holds nested terms.
		    if (term[0] != null) {
			// The first non-empty see sets the type to SEE, replacing any range type chosen above,
			// although rangeName stays set. Later see elements are kept as properties.
			if (res.see1 == null) {
			    res.type = IndexTerm.Type.SEE;
			    res.see1 = term[0];
			    res.see2 = term[1];
			    res.see3 = term[2];
			} else {
			    addProperty(res, INDEX_SEE_NAME.localPart,
					term[0], term[1], term[2]);
			}
		    }
		} else if (elemName == INDEX_SEE_ALSO_NAME) {
		    parseTerm(elem, term, null);
		    if (term[0] != null) {
			if (res.seeAlso1 == null) {
			    res.seeAlso1 = term[0];
			    res.seeAlso2 = term[1];
			    res.seeAlso3 = term[2];
			} else {
			    addProperty(res, INDEX_SEE_ALSO_NAME.localPart,
					term[0], term[1], term[2]);
			}
		    }
		}
	    }
	}    

	// Done.

	if (errmsg != null && res.check(false, errmsg) != null) {
	    // When check reports a problem, the extra see triples are discarded so that only the field
	    // values survive.
	    res.removeAllProperties();
	}

	return res;
    }

    /**
     * Each level joins only its direct text children and collapses the whitespace, storing null
     * when the result is empty. It follows only the first nested indexterm and keeps only the
     * first index-sort-as. For example, indexterm "cats" containing indexterm "siamese" gives term
     * {"cats","siamese",null} and returns the inner element.
     */
    private static Element parseTerm(Element indexTerm, String[] term,
				     String[] sortAs)
    {
	// These are cleared because callers pass the same arrays again for each see element.
	term[0] = term[1] = term[2] = null;

	if (sortAs != null) {
	    sortAs[0] = sortAs[1] = sortAs[2] = null;
	}

	Element current = indexTerm;

	for (int level=0; true; level++) {
	    StringBuilder text = new StringBuilder();
	    String key = null;
	    Element nestedTerm = null;

	    for (Node child = current.getFirstChild();
		 child != null; child = child.getNextSibling()) {
		switch (child.getType()) {
		case TEXT:
		    text.append(((Text) child).getText());
		    break;
		case ELEMENT: {
		    Element elem = (Element) child;
		    Name elemName = elem.getName();
		    if (elemName == INDEXTERM_NAME) {
			if (nestedTerm == null) {
			    nestedTerm = elem;
			}
		    } else if (elemName == INDEX_SORT_AS_NAME &&
			       sortAs != null && key == null) {
			key = parseSortAs(elem);
		    }
		}   break;
		}
	    }

	    String s = XMLText.collapseWhiteSpace(text.toString());
	    if (s.length() == 0) {
		s = null;
	    }
	    term[level] = s;

	    if (sortAs != null) {
		sortAs[level] = key;
	    }

	    // Stopping at level 2 keeps the index inside the three-slot arrays, so a fourth nested
	    // level and its text are ignored.
	    if (nestedTerm != null && level < 2) {
		current = nestedTerm;
	    } else {
		break;
	    }
	}

	return current;
    }

    private static String parseSortAs(Element sortAs)
    {
	StringBuilder text = new StringBuilder();

	for (Node child = sortAs.getFirstChild();
	     child != null; child = child.getNextSibling()) {
	    if (child.getType() == Node.Type.TEXT) {
		text.append(((Text) child).getText());
	    }
	}

	String s = XMLText.collapseWhiteSpace(text.toString());
	if (s.length() == 0) {
	    s = null;
	}

	return s;
    }

    /**
     * A whitespace-only attribute is treated as absent.
     */
    private static String parseRangeName(Element term, Name rangeName)
    {
	String s = term.getAttribute(rangeName);

	if (s != null) {
	    s = XMLText.collapseWhiteSpace(s);
	    if (s.length() == 0) {
		s = null;
	    }
	}

	return s;
    }

    /**
     * The property grows by three slots per entry. A second see stores {t1,t2,t3}, and a third
     * makes the array six long.
     */
    private static void addProperty(IndexTerm term, String name,
				    String t1, String t2, String t3)
    {
	String[] sees = (String[]) term.getProperty(name);
	String[] newSees;

	if (sees == null) {
	    newSees = new String[3];
	    newSees[0] = t1;
	    newSees[1] = t2;
	    newSees[2] = t3;
	} else {
	    int n = sees.length;
	    newSees = new String[n + 3];
	    System.arraycopy(sees, 0, newSees, 0, n);
	    newSees[n] = t1;
	    newSees[n + 1] = t2;
	    newSees[n + 2] = t3;
	}

	term.putProperty(name, newSees);
    }

    protected Element formatIndexTerm(IndexTerm term, Element indexTerm)
    {
	// Term2 is written only under term1, and term3 only under term2. When term1 is null, an empty
	// indexterm is returned and receives any range or see content.
	Element first = new Element(INDEXTERM_NAME);
	// This tracks the deepest element created, matching the level that parseIndexTerm read
	// attributes and see elements from.
	Element last = first;

	if (term.term1 != null) {
	    first.appendChild(new Text(term.term1));
	    if (term.sortAs1 != null) {
		Element k = new Element(INDEX_SORT_AS_NAME);
		k.appendChild(new Text(term.sortAs1));
		first.appendChild(k);
	    }

	    if (term.term2 != null) {
		Element i = new Element(INDEXTERM_NAME);
		last = i;
		i.appendChild(new Text(term.term2));
		if (term.sortAs2 != null) {
		    Element k = new Element(INDEX_SORT_AS_NAME);
		    k.appendChild(new Text(term.sortAs2));
		    i.appendChild(k);
		}
		first.appendChild(i);

		if (term.term3 != null) {
		    Element j = new Element(INDEXTERM_NAME);
		    last = j;
		    j.appendChild(new Text(term.term3));
		    if (term.sortAs3 != null) {
			Element k = new Element(INDEX_SORT_AS_NAME);
			k.appendChild(new Text(term.sortAs3));
			j.appendChild(k);
		    }
		    i.appendChild(j);
		}
	    }
	}

	if (term.rangeName != null) {
	    // Any type other than END_RANGE that has a rangeName is written as a start attribute.
	    if (term.type == IndexTerm.Type.END_RANGE) {
		last.putAttribute(END_NAME, term.rangeName);
	    } else {
		// START_RANGE
		last.putAttribute(START_NAME, term.rangeName);
	    }
	}	

	// These are appended after the text and index-sort-as children of the deepest element.
	if (term.see1 != null) {
	    appendSee(last, INDEX_SEE_NAME,
		      term.see1, term.see2, term.see3, term);
	}

	if (term.seeAlso1 != null) {
	    appendSee(last, INDEX_SEE_ALSO_NAME, 
		      term.seeAlso1, term.seeAlso2, term.seeAlso3, term);
	}

	return first;
    }

    /**
     * The primary entry is written first, taking t1 as its text, followed by any extra entries
     * stored under the same local name by addProperty.
     */
    private static void appendSee(Element indexTerm, Name name, 
				  String t1, String t2, String t3, 
				  IndexTerm term)
    {
	Element see = new Element(name);
	see.appendChild(new Text(t1));
	indexTerm.appendChild(see);

	if (t2 != null) {
	    Element i = new Element(INDEXTERM_NAME);
	    i.appendChild(new Text(t2));
	    see.appendChild(i);

	    if (t3 != null) {
		Element j = new Element(INDEXTERM_NAME);
		j.appendChild(new Text(t3));
		i.appendChild(j);
	    }
	}

	String[] moreSees = (String[]) term.getProperty(name.localPart);
	if (moreSees != null) {
	    // The array is walked in steps of three, one triple per extra entry, and a triple whose
	    // first slot is null is skipped.
	    for (int i=0; i<moreSees.length; i+=3) {
		t1 = moreSees[i];
		t2 = moreSees[i + 1];
		t3 = moreSees[i + 2];

		if (t1 != null) {
		    see = new Element(name);
		    see.appendChild(new Text(t1));
		    indexTerm.appendChild(see);

		    if (t2 != null) {
			Element k = new Element(INDEXTERM_NAME);
			k.appendChild(new Text(t2));
			see.appendChild(k);

			if (t3 != null) {
			    Element j = new Element(INDEXTERM_NAME);
			    j.appendChild(new Text(t3));
			    k.appendChild(j);
			}
		    }
		}
	    }
	}
    }

    /*
    ---------------------------------------------------------------------
    Scanning document
    ---------------------------------------------------------------------
    */

    protected int getIndexTermEditorFeatures()
    {
        return 2;
    }

    protected IndexTerm[] listIndexTerms(Document document)
    {
        return listIndexTerms(document, INDEXTERM_NAME);
    }
}

package com.obdelio.xmleditext.docbook;

import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.Text;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xmleditapp.cmd.edit.EditIndexTermBase;
import com.obdelio.xmleditapp.cmd.edit.IndexTerm;
import com.obdelio.xmleditapp.cmd.edit.IndexTermEditor;

import java.awt.Component;

public final class EditIndexTerm extends EditIndexTermBase
{
    /**
     * Set from the first element or document seen and then reused. A later document in another
     * namespace would still be searched for the first one's indexterm name.
     */
    private Name indexTermName;

    protected IndexTermEditor createIndexTermEditor(
        Component editorContext, int features)
    {
        IndexTermEditor editor = super.createIndexTermEditor(editorContext,
                                                             features);

        editor.setHelpId("docbook_indexterm_editor");
        return editor;
    }

    protected Element lookupIndexTerm(Element contextElement)
    {
        if (indexTermName == null) { // MUST execute only once
            indexTermName = Name.get(contextElement.getNamespace(),
                                     "indexterm");
        }

        return lookupElement(contextElement, indexTermName);
    }

    /**
     * Returns null for a zone attribute, for a second seealso, or when the check fails. In the
     * last case the check has put its message in errorMessage[0].
     */
    protected IndexTerm parseIndexTerm(Element indexTerm, String[] errorMessage)
    {
        // TODO: Support role attribute?
        
        if (indexTerm.hasAttribute(Name.get("zone"))) {
            return null;
        }
        
        // a) not start+end => primary
        // b) start => primary, end => primary
        // c) startofrange + endofrange => primary
        // 
        // d) tertiary => + secondary => + primary
        // e) see => + primary
        // f) seealso => + primary
        // 
        // Tags which do not specify start or end must not exists in other document
        Name classAtt = Name.get("class");
        String indexClass = indexTerm.getAttribute(classAtt);
        if (indexClass != null) {
            indexClass = indexClass.trim();
            if (indexClass.length() == 0) {
                indexClass = null;
            }
        }

        // Without a namespace the id attribute is used, otherwise xml:id. formatIndexTerm writes
        // the same choice back.
        Name idAtt = (indexTerm.getNamespace() == Namespace.NONE) ?
            Name.get("id") : Name.XML_ID;
        String indexRef = indexTerm.getAttribute(idAtt);
        if (indexRef != null) {
            indexRef = indexRef.trim();
            if (indexRef.length() == 0) {
                indexRef = null;
            }
        }

        Name startRefAtt = Name.get("startref");
        String indexStartRef = indexTerm.getAttribute(startRefAtt);
        if (indexStartRef != null) {
            indexStartRef = indexStartRef.trim();
            if (indexStartRef.length() == 0) {
                indexStartRef = null;
            }
        }

        IndexTerm index = new IndexTerm();
        index.type = IndexTerm.Type.SINGULAR;

        // Endofrange takes its range name from startref and startofrange from id. A startref
        // without a class is read as endofrange.
        if ("endofrange".equals(indexClass)) {
            index.rangeName = indexStartRef;
            index.type = IndexTerm.Type.END_RANGE;
        } else if ("startofrange".equals(indexClass)) {
            index.rangeName = indexRef;
            index.type = IndexTerm.Type.START_RANGE;
        } else if (indexStartRef != null) {
            indexClass = "endofrange";
            index.rangeName = indexStartRef;
            index.type = IndexTerm.Type.END_RANGE;
        } else {
            // OK.
        }

        int seeAlsosFound = 0;

        // NB: The way ObdeLio XML Editor parses a document, Element.getText is
        // guaranteed to return the concatenation of all the text children of
        // an Element. I.e. anything else than Text elements inside indexterm
        // is going to generate an error.

        Node child = indexTerm.getFirstChild();
        while (child != null) {
            if (child.getType() == Node.Type.ELEMENT) {
                Element e = (Element)child;
                String childName = e.getLocalName();

                if ("primary".equals(childName)) {
                    index.term1 = parseTerm(e);
                    index.sortAs1 = parseSortAs(e);
                } else if ("secondary".equals(childName)) {
                    index.term2 = parseTerm(e);
                    index.sortAs2 = parseSortAs(e);
                } else if ("tertiary".equals(childName)) {
                    index.term3 = parseTerm(e);
                    index.sortAs3 = parseSortAs(e);
                } else if ("see".equals(childName)) {
                    index.see1 = parseTerm(e);
                    // A see entry makes the term a SEE one, whatever its range.
                    index.type = IndexTerm.Type.SEE;
                } else if ("seealso".equals(childName)) {
                    // There is only one seealso slot.
                    switch (seeAlsosFound) {
                        case 0 :
                            index.seeAlso1 = parseTerm(e);
                            break;
                        default :
                            return null;
                    }
                    ++seeAlsosFound;
                }
            }

            child = child.getNextSibling();
        }

        // Strict: a range name must be a valid ID.
        if (index.check(true, errorMessage) != null) {
            return null;
        }

        return index;
    }

    /**
     * Whitespace is collapsed, and text that is empty after that becomes null.
     */
    private static final String parseTerm(Element term)
    {
        // NB: The way ObdeLio XML Editor parses a document, Element.getText is
        // guaranteed to return the concatenation of all the text children of
        // an Element. I.e. anything else than Text elements inside indexterm
        // is going to generate an error.

        String text = term.getText();
        if (text != null) {
            text = XMLText.collapseWhiteSpace(text);
            if (text.length() == 0) {
                text = null;
            }
        }

        return text;
    }

    private static final String parseSortAs(Element term)
    {
        Name sortasAtt = Name.get("sortas");
        String sortas = term.getAttribute(sortasAtt);
        if (sortas != null) {
            sortas = XMLText.collapseWhiteSpace(sortas);
            if (sortas.length() == 0) {
                sortas = null;
            }
        }

        return sortas;
    }

    /**
     * Only one level of see or seealso text is handled, and a start-of-range name is stored in
     * the id attribute, so it is checked as an ID.
     */
    protected int getIndexTermEditorFeatures()
    {
        return IndexTermEditor.CHECK_RANGE_NAME;
    }

    /**
     * Inverse of parseIndexTerm. Endofrange is written with startref, startofrange with id or
     * xml:id, and a term without a range name as "singular". Secondary is written only under a
     * primary, and tertiary only under a secondary.
     */
    protected Element formatIndexTerm(IndexTerm term, Element parent)
    {
        Namespace ns = parent.getNamespace();

        Element indexTerm = new Element(Name.get(ns, "indexterm"));

        String indexClass;

        if (term.rangeName != null) {
            if (term.type == IndexTerm.Type.END_RANGE) {
                indexClass = "endofrange"; // NORES 
                indexTerm.putAttribute(Name.get("startref"), term.rangeName);
            } else {
                indexClass = "startofrange"; // NORES 
                indexTerm.putAttribute((ns == Namespace.NONE) ?
                                       Name.get("id") : Name.XML_ID,
                                       term.rangeName);
            }
        } else {
            indexClass = "singular"; // NORES 
        }

        indexTerm.putAttribute(Name.get("class"), indexClass);

        if (term.term1 != null) {
            Element e = new Element(Name.get(ns, "primary"));
            if (term.sortAs1 != null) {
                e.putAttribute(Name.get("sortas"), term.sortAs1);
            }
            e.appendChild(new Text(term.term1));
            indexTerm.appendChild(e);

            if (term.term2 != null) {
                e = new Element(Name.get(ns, "secondary"));
                if (term.sortAs2 != null) {
                    e.putAttribute(Name.get("sortas"), term.sortAs2);
                }
                e.appendChild(new Text(term.term2));
                indexTerm.appendChild(e);

                if (term.term3 != null) {
                    e = new Element(Name.get(ns, "tertiary"));
                    if (term.sortAs3 != null) {
                        e.putAttribute(Name.get("sortas"), term.sortAs3);
                    }
                    e.appendChild(new Text(term.term3));
                    indexTerm.appendChild(e);
                }
            }
        }

        Element e;

        if (term.see1 != null) {
            e = new Element(Name.get(ns, "see"));
            e.appendChild(new Text(term.see1));
            indexTerm.appendChild(e);
        }

        if (term.seeAlso1 != null) {
            e = new Element(Name.get(ns, "seealso"));
            e.appendChild(new Text(term.seeAlso1));
            indexTerm.appendChild(e);
        }

        return indexTerm;
    }

    protected IndexTerm[] listIndexTerms(Document doc)
    {
        if (indexTermName == null) { // MUST execute only once 
            indexTermName = Name.get(doc.getRootElement().getNamespace(),
                                     "indexterm");
        }

        return listIndexTerms(doc, indexTermName);
    }
}

/*
 * Converts between indexterm elements and the IndexTerm records used by the index term editor.
 * lookupIndexTerm finds the element to edit; parseIndexTerm reads up to three nested term levels
 * with their sort-as keys, a start or end range name, and see and see-also references.
 * formatIndexTerm builds the element tree back from a record. A record has fields for one see and
 * one see-also reference, so further references are stored as string-array properties, three slots
 * per reference; addProperty writes them and appendSee reads them back.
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

public final class EditIndexTerm extends EditIndexTermBase {
    /**
     * Element names are matched against these constants with ==, not equals.
     */
    private static final Name INDEXTERM_NAME      = Name.get("indexterm");
    private static final Name INDEX_SEE_NAME      = Name.get("index-see");
    private static final Name INDEX_SEE_ALSO_NAME = Name.get("index-see-also");
    private static final Name INDEX_SORT_AS_NAME  = Name.get("index-sort-as");

    private static final Name START_NAME = Name.get("start");
    private static final Name END_NAME   = Name.get("end");


    public EditIndexTerm() {}

    protected IndexTermEditor 
    createIndexTermEditor(Component parent, int features) 
    { 
        IndexTermEditor editor = 
            super.createIndexTermEditor(parent, features);
	editor.setHelpId("dita_indexterm_editor");
        return editor;
    }

    /**
     * Walks up to the root and keeps overwriting the match, so for an indexterm nested inside
     * another indexterm the outer one is returned; null if there is no indexterm ancestor.
     */
    protected Element 
    lookupIndexTerm(Element start)
    {
        Element indexterm = null;

        // The outermost indexterm ancestor wins.
        while(start != null) {
            if(start.getName() == INDEXTERM_NAME) {
                indexterm = start;
            }

            start = start.getParentElement();
        }

        return indexterm;
    }

    protected IndexTerm 
    parseIndexTerm(Element indexterm, String[] message)
    {
        IndexTerm info = new IndexTerm();

        String terms[] = new String[3];
        String sortAsTerms[] = new String[3]; 

        // deepest is the innermost indexterm reached; its attributes and children supply the range
        // and see data.
        Element deepest = parseTerm(indexterm, terms, sortAsTerms);

        info.term1 = terms[0];
        info.term2 = terms[1];
        info.term3 = terms[2];

        info.sortAs1 = sortAsTerms[0];
        info.sortAs2 = sortAsTerms[1];
        info.sortAs3 = sortAsTerms[2];

        {
            String start = parseRangeName(deepest, START_NAME);
            String end = parseRangeName(deepest, END_NAME);

            // When both attributes are present, the problem is reported and start is discarded, so
            // the term is read as an end range.
            if(start != null && end != null ) {
                if(message != null) {
                    message[0] = 
                        Msg.msg("EIT.hasBothStartAndEndAttributes");
                }

                start = null;
            }      

            // With neither attribute, info.type keeps whatever value a new IndexTerm starts with.
            if(start != null) {
                info.type = IndexTerm.Type.START_RANGE;
                info.rangeName = start;

            } else if(end != null) {
                info.type = IndexTerm.Type.END_RANGE;
                info.rangeName = end;
            }
        }

        // --

        for(Node child = deepest.getFirstChild(); 
            child != null; 
            child = child.getNextSibling()) {

            // Only direct element children of the deepest level are examined.
            if(child.getType() != Node.Type.ELEMENT) {
                continue;
            }

            Element element = (Element) child;
            Name name = element.getName();

            if(name == INDEX_SEE_NAME) {
                // parseTerm clears terms first, so values from the main term do not leak into the
                // reference. A see element with no text is skipped.
                parseTerm(element, terms, null);

                if(terms[0] != null) {
                    if(info.see1 == null) {
                        // Setting SEE here overrides any range type chosen above.
                        info.type = IndexTerm.Type.SEE;
                        info.see1 = terms[0];
                        info.see2 = terms[1];
                        info.see3 = terms[2];
                    } else {
                        // More than one <see> element.
                        addProperty(info, INDEX_SEE_NAME.localPart,
                                    terms[0], terms[1], terms[2]);
                    }
                }

            } else if(name == INDEX_SEE_ALSO_NAME) {
                parseTerm(element, terms, null);

                if(terms[0] != null) {
                    // Unlike see, a see-also reference leaves the type unchanged.
                    if(info.seeAlso1 == null) {
                        info.seeAlso1 = terms[0];
                        info.seeAlso2 = terms[1];
                        info.seeAlso3 = terms[2];
                    } else {
                        // More than one <see-also> element.
                        addProperty(info, INDEX_SEE_ALSO_NAME.localPart,
                                    terms[0], terms[1], terms[2]);
                    }
                }
            }
        }

        // When message is non-null and check returns non-null, the extra reference properties are
        // discarded.
        if(message != null && info.check(false, message) != null) {
            info.removeAllProperties();
        }

        return info;
    }

    /**
     * At each level it concatenates the direct text children and takes the first nested indexterm
     * and the first index-sort-as. It then descends into that nested indexterm, for at most three
     * levels. Example: <indexterm>A<indexterm>B</indexterm></indexterm> gives terms {A, B, null}
     * and returns the inner element. Text inside other child elements is ignored.
     */
    private static final Element
    parseTerm(Element indexterm, String[] terms, String[] sortAsTerms)
    {
        // The arrays are reused between calls, so every slot is reset before it is filled.
        terms[2] = null;
        terms[1] = null;
        terms[0] = null;

        if(sortAsTerms != null) {
            sortAsTerms[2] = null;
            sortAsTerms[1] = null;
            sortAsTerms[0] = null;
        }

        Element deepest = indexterm;
        int index = 0;

        for(;;) {
            StringBuilder buffer = new StringBuilder();
            String sortAs = null;
            Element child = null;

            for(Node node = deepest.getFirstChild(); 
                node != null; 
                node = node.getNextSibling()) {

                switch(node.getType()) {
                case TEXT:
                    buffer.append(((Text) node).getText());
                    break;

                case ELEMENT:
                    Element element = (Element) node;
                    Name name = element.getName();

                    if(name == INDEXTERM_NAME) {
                        if(child == null) {
                            child = element;
                        }               
                    } else if(name == INDEX_SORT_AS_NAME) {
                        if(sortAsTerms != null && sortAs == null) {
                            sortAs = parseSortAs(element);
                        }
                    }
                    break;
                }
            }

            String term = buffer.toString();
            // Text that is empty after collapsing white space is stored as null, so it counts as
            // no term.
            term = XMLText.collapseWhiteSpace(term);
            if(term.length() == 0) {
                term = null;
            }

            terms[index] = term;
            if(sortAsTerms != null) {
                sortAsTerms[index] = sortAs;
            }

            // The index cap stops descent at the third level; a fourth nested indexterm is ignored
            // and deepest stays at the third level.
            if(child != null && index != 2) {
                // More terms to be parsed.
                deepest = child;
                ++index;
            } else {
                break;
            }
        }

        return deepest;
    }

    /**
     * Only direct text children count. Empty text after collapsing white space gives null.
     */
    private static final String
    parseSortAs(Element indexSortAs)
    {
        StringBuilder buffer = new StringBuilder();

        for(Node node = indexSortAs.getFirstChild(); 
            node != null; 
            node = node.getNextSibling()) {

            if(node.getType() == Node.Type.TEXT) {
                buffer.append(((Text) node).getText());
            }
        }

        String sortAs = buffer.toString();
        sortAs = XMLText.collapseWhiteSpace(sortAs);

        if(sortAs.length() == 0) {
            sortAs = null;
        }

        return sortAs;
    }

    /**
     * An attribute that is blank after collapsing white space is treated as absent.
     */
    private static final String
    parseRangeName(Element indexterm, Name name)
    {
        String rangeName = indexterm.getAttribute(name);

        if(rangeName != null) {
            rangeName = XMLText.collapseWhiteSpace(rangeName);
            if(rangeName.length() == 0) {
                rangeName = null;
            }
        }

        return rangeName;
    }

    /**
     * Appends one reference as three slots. Two extra references a and b give {a1, a2, a3, b1, b2,
     * b3}; unused levels stay null.
     */
    private static final void
    addProperty(IndexTerm info, String name,
                String term1, String term2, String term3)
    { 
        String[] arr = (String[]) info.getProperty(name);

        if(arr == null) {
            arr = new String[3];
            arr[0] = term1;
            arr[1] = term2;
            arr[2] = term3;

        } else {
            // The array is replaced by one three slots longer, keeping its length a multiple of
            // three, which appendSee relies on.
            int n = arr.length;
            String[] grown = new String[n + 3];
            System.arraycopy(arr, 0, grown, 0, n);
            arr = grown;

            arr[n] = term1;
            arr[n + 1] = term2;
            arr[n + 2] = term3;
        }

        info.putProperty(name, arr);
    }

    /**
     * term2 is written only when term1 exists, and term3 only when term2 exists. Each sort-as
     * element follows its level's text. If term1 is null, deepest stays at the empty root
     * indexterm.
     */
    protected Element 
    formatIndexTerm(IndexTerm info, Element context) 
    {
        Element indexterm = new Element(INDEXTERM_NAME);
        Element deepest = indexterm;

        if(info.term1 != null) {
            indexterm.appendChild(new Text(info.term1));

            if(info.sortAs1 != null) {
                Element sortAs = new Element(INDEX_SORT_AS_NAME);
                sortAs.appendChild(new Text(info.sortAs1));
                indexterm.appendChild(sortAs);
            }

            // The range attribute and the references go on deepest, the innermost level created,
            // mirroring where parseIndexTerm reads them.
            if(info.term2 != null) {
                Element child = new Element(INDEXTERM_NAME);
                deepest = child;
                child.appendChild(new Text(info.term2));

                if(info.sortAs2 != null) {
                    Element sortAs = new Element(INDEX_SORT_AS_NAME);
                    sortAs.appendChild(new Text(info.sortAs2));
                    child.appendChild(sortAs);
                }

                indexterm.appendChild(child);

                if(info.term3 != null) {
                    Element grandChild = new Element(INDEXTERM_NAME);
                    deepest = grandChild;
                    grandChild.appendChild(new Text(info.term3));

                    if(info.sortAs3 != null) {
                        Element sortAs = new Element(INDEX_SORT_AS_NAME);
                        sortAs.appendChild(new Text(info.sortAs3));
                        grandChild.appendChild(sortAs);
                    }

                    child.appendChild(grandChild);
                }
            }
        }

        // Any type other than END_RANGE is written as start.
        if(info.rangeName != null) {
            if(info.type == IndexTerm.Type.END_RANGE) {
                deepest.putAttribute(END_NAME, info.rangeName);
            } else {
                deepest.putAttribute(START_NAME, info.rangeName);
            }
        }

        // --

        if(info.see1 != null) {
            appendSee(deepest, INDEX_SEE_NAME, 
                      info.see1, info.see2, info.see3, info);
        }

        if(info.seeAlso1 != null) {
            appendSee(deepest, INDEX_SEE_ALSO_NAME, 
                      info.seeAlso1, info.seeAlso2, info.seeAlso3, info);
        }

        return indexterm;
    }

    /**
     * Writes term1 as the reference text and nests term2 and term3 as indexterm children. It then
     * adds a sibling reference for each three-slot group stored under the same local name. Extra
     * references are written only when a first reference exists, because this method is called
     * only then.
     */
    private static final void
    appendSee(
        Element indexterm, Name tagName,
        String term1, String term2, String term3, 
        IndexTerm info)
    {
        Element see = new Element(tagName);
        see.appendChild(new Text(term1));
        indexterm.appendChild(see);

        if(term2 != null) {
            Element child = new Element(INDEXTERM_NAME);
            child.appendChild(new Text(term2));
            see.appendChild(child);

            if(term3 != null) {
                Element grandChild = new Element(INDEXTERM_NAME);
                grandChild.appendChild(new Text(term3));
                child.appendChild(grandChild);
            }
        }

        // Additional see/see-also entries stored as properties.
        String[] arr = (String[]) info.getProperty(tagName.localPart);
        // Groups whose first slot is null are skipped.
        if(arr != null) {
            for(int i = 0; i < arr.length; i += 3) {
                String trm1 = arr[i];
                String trm2 = arr[i + 1];
                String trm3 = arr[i + 2];

                if(trm1 != null) {
                    see = new Element(tagName);
                    see.appendChild(new Text(trm1));
                    indexterm.appendChild(see);

                    if(trm2 != null) {
                        Element child = new Element(INDEXTERM_NAME);
                        child.appendChild(new Text(trm2));
                        see.appendChild(child);

                        if(trm3 != null) {
                            Element grandChild = new Element(INDEXTERM_NAME);
                            grandChild.appendChild(new Text(trm3));
                            child.appendChild(grandChild);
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

    protected IndexTerm[] 
    listIndexTerms(Document xmeDoc)
    {
        // Delegates to the base class, passing the indexterm name to look for.
        return listIndexTerms(xmeDoc, INDEXTERM_NAME);
    }
}

/*
 * Edits the index-term element around the selection or caret, or inserts a new one at the caret.
 * Finding, parsing and formatting the element and the dialog's features are left to subclasses.
 * prepare decides whether the command applies and leaves in indexTermElement either the element to
 * edit or null to mean insertion. doExecute must follow prepare since it reads that field, and it
 * clears the field when done. doExecute parses the element into an IndexTerm, shows it in an
 * IndexTermEditor dialog, then formats the result and replaces or inserts it as one marked edit.
 */
package com.obdelio.xmleditapp.cmd.edit;

import com.obdelio.guiutil.AWTUtil;
import com.obdelio.guiutil.Alert;
import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.TextNode;
import com.obdelio.xml.name.Name;
import com.obdelio.xmledit.cmd.RecordableCommand;
import com.obdelio.xmledit.edit.ElementEditor;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.NodeMark;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.view.DocumentView;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

public abstract class EditIndexTermBase extends RecordableCommand {
    /**
     * Element the last prepare found to edit in place; null tells doExecute to insert a new term
     * instead. Reset at the start of prepare and at every exit of doExecute after the dialog.
     */
    private Element indexTermElement;
    /**
     * Term with term1 "ANY", formatted against the first owner seen and cached for the life of the
     * command. It is only used to ask the element editor whether an index term may be inserted,
     * never inserted itself.
     */
    private Element sampleIndexTermElement;

    public EditIndexTermBase() {
    }

    /**
     * Enabled when one node is selected (both selection marks on the same node count as one) and
     * an index term encloses it. With no selection, it is enabled when the caret lies in an index
     * term or a new term may be inserted there. To edit, the term's parent must be editable.
     */
    @Override
    public boolean prepare(DocumentView view, String option, int x, int y) {
        indexTermElement = null;

        MarkManager marks = view.getMarkManager();
        if (marks == null)
            return false;

        Element oneSelectedElem = null;

        NodeMark nmark1 = marks.getSelected();
        if (nmark1 != null) {
            Node node1 = nmark1.getNode();

            NodeMark nmark2 = marks.getSelected2();
            if (nmark2 != null) {
                Node node2 = nmark2.getNode();
                if (node2 != node1)
                    // Don't know how to edit, or copy, or ... when TWO elements are
                    // selected.
                    return false;
            }

            // A selected text or other non-element node stands for its parent element.
            if (node1.getType() == Node.Type.ELEMENT)
                oneSelectedElem = (Element) node1;
            else
                oneSelectedElem = node1.getParentElement();
        }

        if (oneSelectedElem != null) {
            // ONE element is selected.

            indexTermElement = lookupIndexTerm(oneSelectedElem);
            if (indexTermElement == null)
                return false;

            Element parent = indexTermElement.getParentElement();
            return (parent != null && parent.isEditable());
        }

        // No node selection: fall back to the caret, or to the later end of a text selection.
        TextLocation dot = getInsertLocation(view, marks, null);
        if (dot == null)
            return false;

        TextNode textNode = dot.getTextNode();
        Element owner = textNode.getParentElement();

        indexTermElement = lookupIndexTerm(owner);
        if (indexTermElement != null) {
            Element parent = indexTermElement.getParentElement();
            return (parent != null && parent.isEditable());
        }

        if (sampleIndexTermElement == null) {
            IndexTerm sample = new IndexTerm();
            sample.term1 = "ANY";

            sampleIndexTermElement = formatIndexTerm(sample, owner);
        }

        ElementEditor elemEditor = view.getElementEditor();
        // The element editor must be pointed at the owner before canInsert is asked.
        elemEditor.editElement(owner);

        return elemEditor.canInsert(textNode,
                dot.getOffset(),
                sampleIndexTermElement);
    }

    /**
     * Returns the dot when there is no mark or mark and dot coincide; otherwise returns whichever
     * of the two comes later, so insertion lands after the selected text. When selected is
     * non-null, slot 0 gets the selected text with white space collapsed, or stays null.
     */
    private static final TextLocation getInsertLocation(DocumentView view,
            MarkManager marks, String[] selected) {
        if (selected != null)
            selected[0] = null;

        TextLocation dot = marks.getDot();
        if (dot == null)
            return null;

        TextLocation mark = marks.getMark();
        if (mark == null)
            return dot;

        TextNode textNode1 = mark.getTextNode();
        int off1 = mark.getOffset();

        TextNode textNode2 = dot.getTextNode();
        int off2 = dot.getOffset();

        if (textNode1 == textNode2 && off1 == off2)
            return dot;

        if (selected != null) {
            String text = view.getTextEditor().copyChars(textNode1, off1,
                    textNode2, off2);
            if (text != null)
                selected[0] = XMLText.collapseWhiteSpace(text);
        }

        if (mark.isAfter(dot))
            // Insert location is MARK, not DOT.
            return mark;
        else
            return dot;
    }

    @Override
    protected Object doExecute(DocumentView view, String option, int x, int y) {
        IndexTerm indexTerm = null;

        if (indexTermElement != null) {
            // Edit an existing indexTermElement.

            String[] errorMsg = new String[1];
            // A parse problem is reported as a warning but does not stop editing; a null result is
            // replaced by an empty IndexTerm so the dialog still opens.
            indexTerm = parseIndexTerm(indexTermElement, errorMsg);

            if (errorMsg[0] != null) {
                Alert.showWarning(view.getPanel(),
                        Msg.msg("EITB.invalidIndexTerm",
                                errorMsg[0]));
            }

            // errorMsg may not be null.
            if (indexTerm == null)
                indexTerm = new IndexTerm();
        }

        MarkManager marks = view.getMarkManager();
        Element parent = null;
        TextLocation pos = null;
        TextNode textNode = null;

        if (indexTermElement != null) {
            parent = indexTermElement.getParentElement();
        } else {
            String[] selected = new String[1];
            pos = getInsertLocation(view, marks, selected);

            indexTerm = new IndexTerm();
            // The selected text, if any, becomes the first-level term; with no selection term1
            // stays null.
            indexTerm.term1 = selected[0];

            textNode = pos.getTextNode();
            parent = textNode.getParentElement();
        }

        IndexTermEditor editor = createIndexTermEditor(
                view.getPanel(),
                getIndexTermEditorFeatures());

        // The second argument tells the editor this is an insertion. A null return means the
        // dialog was cancelled.
        indexTerm = editor.edit(indexTerm, indexTermElement == null,
                this, view.getDocument());
        if (indexTerm == null) {
            indexTermElement = null;
            return EXECUTION_FAILED;
        }

        Element formattedIndexTerm = formatIndexTerm(indexTerm, parent);

        // beginMark and endMark bracket the edit and the mark changes after it; describeUndo
        // labels the step as an edit or an insertion.
        marks.beginMark();
        ElementEditor elemEditor = view.getElementEditor();
        elemEditor.editElement(parent);

        if (indexTermElement != null) {
            elemEditor.replace(indexTermElement, indexTermElement,
                    formattedIndexTerm);
            view.describeUndo(Msg.msg("ITE.editIndexTerm"));
        } else {
            elemEditor.insert(textNode, pos.getOffset(), formattedIndexTerm);
            view.describeUndo(Msg.msg("ITE.insertIndexTerm"));
        }

        // Dropping the second selection and the text mark leaves the new element as the sole
        // selection, with the caret moved inside it.
        marks.remove("SELECTED2");
        marks.remove("MARK");

        marks.set("SELECTED", formattedIndexTerm);
        view.moveDotInto(formattedIndexTerm);

        marks.endMark();
        indexTermElement = null;
        return null;
    }

    /**
     * Parents the dialog to the enclosing Dialog when the component lives in one, otherwise to the
     * component itself.
     */
    protected IndexTermEditor createIndexTermEditor(Component comp,
            int features) {
        IndexTermEditor editor;
        Window window = AWTUtil.getDialogOwner(comp);

        if (window instanceof Dialog)
            editor = new IndexTermEditor((Dialog) window, features);
        else
            editor = new IndexTermEditor(comp, features);
        return editor;
    }

    protected abstract Element lookupIndexTerm(Element element);

    /**
     * May return null; when returnedErrorMsg is non-null, slot 0 receives a parse problem message.
     * listIndexTerms passes null here.
     */
    protected abstract IndexTerm parseIndexTerm(Element indexTermElement,
            String[] returnedErrorMsg);

    protected abstract Element formatIndexTerm(IndexTerm indexTerm,
            Element parent);

    protected abstract int getIndexTermEditorFeatures();

    protected abstract IndexTerm[] listIndexTerms(Document doc);

    /**
     * Nearest ancestor-or-self of elem with the given name, or null; names are compared by
     * reference, not with equals.
     */
    protected static Element lookupElement(Element elem, Name name) {
        Element tmp = elem;
        while (tmp != null) {
            if (tmp.getName() == name)
                return tmp;

            tmp = tmp.getParentElement();
        }

        return null;
    }

    protected IndexTerm[] listIndexTerms(Document doc, Name indexTermName) {
        ArrayList<IndexTerm> list = new ArrayList<IndexTerm>();
        listIndexTerms(doc.getRootElement(), indexTermName, list);

        IndexTerm[] indexTerms = new IndexTerm[list.size()];
        list.toArray(indexTerms);
        return indexTerms;
    }

    /**
     * Depth-first walk in document order. A matching element is parsed but not searched further,
     * so terms nested inside another term are not listed; elements whose parse returns null are
     * skipped.
     */
    protected void listIndexTerms(Element elem, Name indexTermName,
            List<IndexTerm> list) {
        if (elem.getName() == indexTermName) {
            IndexTerm indexTerm = parseIndexTerm(elem, null);
            if (indexTerm != null)
                list.add(indexTerm);
        } else {
            for (Node child = elem.getFirstChild();
                    child != null;
                    child = child.getNextSibling()) {
                if (child.getType() == Node.Type.ELEMENT)
                    listIndexTerms((Element) child, indexTermName, list);
            }
        }
    }
}

/*
 * Implements an editor command that either inserts a new ebook division element before, into or
 * after the selected division, or edits the selected section's href, title, id, language,
 * same-page flag and page name. prepare checks the selection and the parameter, stores the
 * operation, new element name and href in fields, and asks the element editor whether the
 * insertion or edit is allowed. doExecute then reads those fields, shows EditBookDivisionDialog,
 * and applies its result inside one document edit and one mark transaction. prepare clears
 * selectedElement whenever it fails, and doExecute clears it on both of its exits.
 */
package com.obdelio.xmleditext.ebook;

import com.obdelio.util.ArrayUtil;
import com.obdelio.util.ObjectUtil;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.Tree;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.validate.Field;
import com.obdelio.xmledit.cmd.RecordableCommand;
import com.obdelio.xmledit.edit.Allow;
import com.obdelio.xmledit.edit.ElementEditor;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.view.DocumentView;

import java.util.ArrayList;
import java.util.Iterator;

public final class InsertOrEditBookDivision
    extends RecordableCommand
    implements Constants
{
    /**
     * Scratch list that ElementEditor.canInsert fills and canInsert empties again before
     * returning, so each query starts from an empty list.
     */
    private final ArrayList<Field> fieldList = new ArrayList<Field>();

    /**
     * These four fields carry state from prepare to doExecute, so doExecute assumes a prior
     * successful prepare has set them.
     */
    private Element selectedElement;
    private Op op;
    private Name newElementName;
    private String href;

    /**
     * Divisions this command can edit; they also form the first part of BOOK_DIVISION_NAMES.
     */
    private static final Name[] ANY_SECTION_NAMES = {
        BOOK_ELEM, PART_ELEM, APPENDICES_ELEM, CHAPTER_ELEM, APPENDIX_ELEM, SECTION_ELEM
    };

    /**
     * List-like divisions that may be the selection for an insert but are not accepted for edit.
     */
    private static final Name[] BOOKLIST_NAMES = {
        FRONTMATTER_ELEM, BACKMATTER_ELEM, TOC_ELEM,
        LOT_ELEM, LOF_ELEM, LOE_ELEM, LOX_ELEM, INDEX_ELEM
    };

    /**
     * Union of both arrays, section names first, filled by the static block below; prepare accepts
     * a selection only when its name is in it.
     */
    private static final Name[] BOOK_DIVISION_NAMES = new  Name[ANY_SECTION_NAMES.length+BOOKLIST_NAMES.length];

    static {
        System.arraycopy(ANY_SECTION_NAMES, 0,
                         BOOK_DIVISION_NAMES, 0, ANY_SECTION_NAMES.length);
        System.arraycopy(BOOKLIST_NAMES, 0,
                         BOOK_DIVISION_NAMES, ANY_SECTION_NAMES.length, BOOKLIST_NAMES.length);
    }

    /**
     * Parameter: "insertBefore", "insertInto" or "insertAfter" followed by
     * the local name of the new element and an optional href, or "edit"
     * followed by an optional href. Defaults to "edit".
     */
    public boolean prepare(DocumentView view, String param,
                           int x, int y)
    {
        selectedElement = view.getSelectedElement(false);

        if (selectedElement == null) {
            return false;
        }

        Name name = selectedElement.getName();

        if (ArrayUtil.find(BOOK_DIVISION_NAMES, name) < 0) {
            // This Element is not a valid Book division.
            selectedElement = null;
            return false;
        }

        // Leftovers from an earlier call are reset, because the parsing below only sets what the
        // parameter contains.
        op = null;
        newElementName = null;
        href = null;

        if (param == null) {
            param = "edit";
        }

        // The substring offsets are the keyword lengths: insertBefore has 12 characters,
        // insertInto 10, insertAfter 11, edit 4. For example "insertAfter chapter ch2.html" gives
        // INSERT_AFTER, a new element named chapter in EBOOK_NS, and href "ch2.html".
        if (param.startsWith("insertBefore")) {
            op = Op.INSERT_BEFORE;

            param = parseNewElementName(param.substring(12).trim());
        } else if (param.startsWith("insertInto")) {
            op = Op.INSERT_INTO;

            param = parseNewElementName(param.substring(10).trim());
        } else if (param.startsWith("insertAfter")) {
            op = Op.INSERT_AFTER;

            param = parseNewElementName(param.substring(11).trim());
        } else if (param.startsWith("edit")) {
            op = Op.EDIT;

            param = param.substring(4).trim();
        }

        if (op == null) {
            // We didn't understand "param" => prepare() failed.
            selectedElement = null;
            return false;
        }

        // Edit accepts only names in ANY_SECTION_NAMES, so a selection named in BOOKLIST_NAMES can
        // serve only as an insert anchor.
        if (op == Op.EDIT) {
            if (ArrayUtil.find(ANY_SECTION_NAMES, name) < 0) {
                // This Element is not a valid Book section.
                selectedElement = null;
                return false;
            }
        } else {
            // An insert operation requires the name of the new element.
            if (newElementName == null) {
                selectedElement = null;
                return false;
            }
        }

        // Whatever remains of the parameter after the keyword and name becomes the href passed to
        // the dialog; for an insert with nothing after the name it is null.
        this.href = param;

        ElementEditor ee;
        Element element = null;

        // Before and after inserts change the selection's parent, so the editor works on the
        // parent; into and edit work on the selection itself. When the selection has no parent
        // element, inserting beside it fails below.
        switch (op) {
        case INSERT_BEFORE:
        case INSERT_AFTER:
            element = selectedElement.getParentElement();
            break;
        case INSERT_INTO:
        case EDIT:
            element = selectedElement;
            break;
        default:
            break;
        }

        if (element == null) {
            // No valid parent Element of "selectedElement" 
            selectedElement = null;
            return false;
        }

        ee = view.getElementEditor();
        ee.editElement(element);

        boolean allowed = false;

        // The reference node is the node the new element would go before: the selection itself,
        // null for appending inside the selection, or the selection's next sibling, which is null
        // when the selection is last.
        switch (op) {
        case INSERT_BEFORE:
            allowed = canInsert(ee, selectedElement, newElementName);
            break;
        case INSERT_INTO:
            allowed = canInsert(ee, null, newElementName);
            break;
        case INSERT_AFTER:
            allowed = canInsert(ee, selectedElement.getNextSibling(), newElementName);
            break;
        case EDIT:
            allowed = ee.canEditElement();
            break;
        default:
            break;
        }

        if (!allowed) {
            selectedElement = null;
        }

        return allowed;
    }

    /**
     * Splits at the first space: the part before it becomes newElementName in EBOOK_NS, and the
     * rest is returned as the href, or null when there is no space. For "section" alone the href
     * is null; for "section a.html b" it is "a.html b".
     */
    private String parseNewElementName(String tmp)
    {
        String se, rs;

        int i = tmp.indexOf(' ');
        if (i < 0) {
            se = tmp;
            rs = null;
        } else {
            se = tmp.substring(0, i);
            rs = tmp.substring(i + 1);
        }

        newElementName = Name.get(EBOOK_NS, se);
        return rs;
    }

    /**
     * Asks the editor which fields may go before refNode and returns true only when the answer is
     * not Allow.NO and the list holds a field named fieldName; names are compared by reference, as
     * everywhere in this class.
     */
    private boolean canInsert(ElementEditor ee, Node refNode, Name fieldName)
    {
        boolean allowed = false;

        Allow allow = ee.canInsert(refNode, fieldList);
        if (allow != Allow.NO) {
            for (Iterator<Field> i=fieldList.iterator(); i.hasNext(); ) {
                Field field = i.next();

                if (field.getFieldName() == fieldName) {
                    allowed = true;
                    break;
                }
            }
        }

        // The list is cleared on every path, so no fields carry over into the next query.
        fieldList.clear();
        return allowed;
    }

    protected Object doExecute(DocumentView view, String param,
                               int x, int y)
    {
        // Label for the dialog and for undo; for edits newElementName is null and only the
        // selected element's name is used.
        String desc = op.getLabel(newElementName==null ? null :
                                  newElementName.localPart,
                                  selectedElement.getLocalName());

        EditBookDivisionDialog.Info oldInfo = null;
        boolean editingBook = false;

        // Only edits read the element's current values; inserts pass a null old Info to the
        // dialog.
        if (op == Op.EDIT) {
            oldInfo = parseInfo(selectedElement);
            editingBook = (selectedElement.getName() == BOOK_ELEM);
        }

        EditBookDivisionDialog dialog;

        dialog = new EditBookDivisionDialog(view.getPanel(), desc, editingBook);

        EditBookDivisionDialog.Info newInfo = null;
        newInfo = dialog.edit(oldInfo, href, selectedElement.getBaseURL(), view);

        // Cancelling, or confirming an edit that changed nothing, leaves the document untouched
        // and reports failure.
        if (newInfo == null || newInfo.equals(oldInfo)) {
            selectedElement = null;
            return EXECUTION_FAILED;
        }

        view.getElementEditor().setEditedElement(null);

        MarkManager markManager = view.getMarkManager();

        // The document changes run between beginEdit and endEdit inside a mark transaction, and
        // describeUndo names the result with desc.
        markManager.beginMark();

        Document document = view.getDocument();
        document.beginEdit();

        Element element;
        // insertChild puts the new element before its first argument; after-inserts pass the next
        // sibling, which is null when the selection is last.
        switch (op) {
        case INSERT_BEFORE:
            element = createBookDivision(newElementName, newInfo);
            selectedElement.getParentElement().insertChild(selectedElement, element);
            break;
        case INSERT_INTO:
            element = createBookDivision(newElementName, newInfo);
            selectedElement.appendChild(element);
            break;
        case INSERT_AFTER:
            element = createBookDivision(newElementName, newInfo);
            selectedElement.getParentElement().insertChild(selectedElement.getNextSibling(), element);
            break;
        default:
            element = selectedElement;
            updateBookDivision(selectedElement, oldInfo, newInfo);
            break;
        }

        document.endEdit();

        view.describeUndo(desc);

        // Afterwards only the SELECTED mark remains, placed on the new or edited element.
        markManager.remove("MARK");
        markManager.remove("SELECTED2");
        markManager.set("SELECTED", element);
        markManager.endMark();

        selectedElement = null;
        return null;
    }

    /**
     * Reads the current values into an Info: absent, blank or whitespace-only attributes and an
     * empty title become null. lang is read only on the book element, and samePage only on other
     * divisions, where it is false when absent.
     */
    private static EditBookDivisionDialog.Info parseInfo(Element element)
    {
        EditBookDivisionDialog.Info info = new EditBookDivisionDialog.Info();

        info.href = getNonEmptyAttribute(element, HREF_ATTR);

        // The title is searched among children and grandchildren, which matches the head/title
        // layout that setTitle builds.
        Element titleElement = findChild(element, EBOOK_TITLE_ELEM, true);
        if (titleElement != null) {
            info.title = titleElement.getAllText(true);
            if (info.title != null && info.title.length() == 0) {
                info.title = null;
            }
        }

        info.id = getNonEmptyAttribute(element, Name.XML_ID);

        if (element.getName() == BOOK_ELEM) {
            info.lang = getNonEmptyAttribute(element, Name.XML_LANG);
        } else {
            info.samePage = element.getBooleanAttribute(SAMEPAGE_ATTR, false);
        }

        info.pageName = getNonEmptyAttribute(element, PAGENAME_ATTR);

        return info;
    }

    /**
     * Trims the value, and an absent, empty or whitespace-only attribute gives null; for example "
     * x " gives "x".
     */
    private static String getNonEmptyAttribute(Element element, Name name)
    {
        String s = element.getAttribute(name);
        if (s != null) {
            s = s.trim();
            if (s.length() == 0) {
                s = null;
            }
        }

        return s;
    }

    /**
     * Searches parent's child elements in document order; with recurse true it also looks inside
     * each child before moving to the next sibling, but only one level deeper, never further.
     */
    private static Element findChild(Element parent, Name name, boolean recurse)
    {
        for (Node child=parent.getFirstChild(); child!=null;
             child=child.getNextSibling()) {
            if (child.getType() == Node.Type.ELEMENT) {
                Element element = (Element) child;

                if (element.getName() == name) {
                    return element;
                } else if (recurse) {
                    element = findChild(element, name, false);
                    if (element != null) {
                        return element;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Builds a new element that carries only the Info fields that are set; samePage is written as
     * "true" when set and left out otherwise.
     */
    private static Element createBookDivision(Name elementName,
                                              EditBookDivisionDialog.Info info)
    {
        Element element = new Element(elementName);

        if (info.href != null) {
            element.putAttribute(HREF_ATTR, info.href);
        }
        if (info.title != null) {
            setTitle(element, info.title);
        }
        if (info.id != null) {
            element.putAttribute(Name.XML_ID, info.id);
        }
        if (info.lang != null) {
            element.putAttribute(Name.XML_LANG, info.lang);
        }
        if (info.samePage) {
            element.putAttribute(SAMEPAGE_ATTR, "true");
        }
        if (info.pageName != null) {
            element.putAttribute(PAGENAME_ATTR, info.pageName);
        }

        return element;
    }

    /**
     * Reuses an existing head and title when present, otherwise creates them. A new head is
     * inserted before the first child element, or before the second when a headcommon child
     * exists, and a new title becomes the first child element of head.
     */
    private static void setTitle(Element element, String title)
    {
        Element prevChild = null;

        Element head = findChild(element, EBOOK_HEAD_ELEM, false);
        if (head == null) {
            // The head goes after a headcommon child, if any.
            boolean hasHeadCommon = findChild(element, HEADCOMMON_ELEM, false) != null;
            prevChild = element.getChildElement(hasHeadCommon ? 1 : 0);
        }

        if (head == null) {
            head = new Element(EBOOK_HEAD_ELEM);
            element.insertChild(prevChild, head);
        }

        Element titleElement = findChild(head, EBOOK_TITLE_ELEM, false);
        if (titleElement == null) {
            titleElement = new Element(EBOOK_TITLE_ELEM);
            head.insertChild(head.getChildElement(0), titleElement);
        }

        titleElement.forceText(title);
    }

    /**
     * Changes only the values that differ between oldInfo and newInfo, so unchanged attributes and
     * the title are not rewritten. A value cleared to null removes its attribute or, for the
     * title, the title element.
     */
    private static void updateBookDivision(Element element,
                                           EditBookDivisionDialog.Info oldInfo, EditBookDivisionDialog.Info newInfo)
    {
        if (!ObjectUtil.equals(oldInfo.href, newInfo.href)) {
            setAttribute(element, HREF_ATTR, newInfo.href);
        }
        if (!ObjectUtil.equals(oldInfo.title, newInfo.title)) {
            if (newInfo.title == null) {
                deleteTitle(element);
            } else {
                setTitle(element, newInfo.title);
            }
        }

        if (!ObjectUtil.equals(oldInfo.id, newInfo.id)) {
            setAttribute(element, Name.XML_ID, newInfo.id);
        }
        if (!ObjectUtil.equals(oldInfo.lang, newInfo.lang)) {
            setAttribute(element, Name.XML_LANG, newInfo.lang);
        }
        if (oldInfo.samePage != newInfo.samePage) {
            // When samePage is turned off the attribute is removed rather than set to false.
            setAttribute(element, SAMEPAGE_ATTR, newInfo.samePage ? "true" : null);
        }
        if (!ObjectUtil.equals(oldInfo.pageName, newInfo.pageName)) {
            setAttribute(element, PAGENAME_ATTR, newInfo.pageName);
        }
    }

    private static void setAttribute(Element element, Name attrName, String attrValue)
    {
        if (attrValue == null) {
            element.removeAttribute(attrName);
        } else {
            element.putAttribute(attrName, attrValue);
        }
    }

    /**
     * Removes the title found among element's children or grandchildren; when the title is the
     * only child of its parent, that parent is removed instead, so no empty head is left.
     */
    private static void deleteTitle(Element element)
    {
        Element titleElement = findChild(element, EBOOK_TITLE_ELEM, true);
        if (titleElement != null) {
            Tree head = titleElement.getParent();

            if (head.getChildCount() == 1) {
                // Note: head = title's parent
                head.getParent().removeChild(head);
            } else {
                head.removeChild(titleElement);
            }
        }
    }

    /**
     * Which change the command makes; getLabel maps each value to a localized message, and the
     * edit label takes only the selected element's name.
     */
    private enum Op {
        INSERT_BEFORE, INSERT_INTO, INSERT_AFTER, EDIT;

        public String getLabel(String newElementName, String selectedElementName)
        {
            String desc;

            switch (this) {
            case INSERT_BEFORE:
                desc = Msg.msg("insertBookDivisionBefore", newElementName, selectedElementName);
                break;
            case INSERT_INTO:
                desc = Msg.msg("insertBookDivisionInto", newElementName, selectedElementName);
                break;
            case INSERT_AFTER:
                desc = Msg.msg("insertBookDivisionAfter", newElementName, selectedElementName);
                break;
            default:
                desc = Msg.msg("editBookDivision", selectedElementName);
                break;
            }

            return desc;
        }
    }
}

/*
 * Inserts a new element before, into or after the selected DITA map element, or edits the selected
 * element's href, navtitle and locktitle, through EditTopicrefDialog. prepare parses the argument
 * ("insertBefore NAME [HREF]", "insertInto …", "insertAfter …", "edit [HREF]"), checks the class
 * attribute and asks the ElementEditor whether the change is allowed, leaving selection,
 * operation, element name and href in fields. doExecute shows the dialog, applies the result
 * between beginMark and endMark, and marks the changed element SELECTED. It relies on prepare
 * having set those fields and having told the editor which element is edited.
 */
package com.obdelio.xmleditext.dita;

import com.obdelio.util.ObjectUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.xml.doc.Attribute;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.Text;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.validate.DocumentTypeUtil;
import com.obdelio.xml.validate.Field;
import com.obdelio.xmledit.cmd.RecordableCommand;
import com.obdelio.xmledit.edit.Allow;
import com.obdelio.xmledit.edit.ElementEditor;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmleditext.dita.EditTopicrefDialog.Info;

import java.awt.Component;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;

public final class InsertOrEditTopicref extends RecordableCommand
    implements Constants
{
    /**
     * Where the change goes relative to the selected element; EDIT changes the selected element
     * itself.
     */
    private enum Op
    {
        INSERT_BEFORE,
        INSERT_INTO,
        INSERT_AFTER,
        EDIT;
    }

    /**
     * Scratch list filled by ElementEditor.canInsert and cleared after each check, so it is empty
     * between calls.
     */
    private final ArrayList<Field> fieldList = new ArrayList<Field>();
    private Element topicref;
    private Op op;
    private Name newElementName;
    /**
     * Optional text after the element name, or after "edit"; blank or unparsable values are
     * dropped in doExecute.
     */
    private String href;
	
    public InsertOrEditTopicref()
    {
    }

    public boolean prepare(DocumentView view, String arg, int x, int y)
    {
	topicref = view.getSelectedElement(false);
	if (topicref == null)
	    return false;

	String className = DocumentTypeUtil.getElementAttribute(topicref, CLASS_NAME, null);
	// Elements whose class contains one of the three bookmap tokens are rejected even when
	// map/topicref is present.
	if (className == null ||
	    className.indexOf("map/topicref") < 0 ||
	    className.indexOf("bookmap/frontmatter") >= 0 ||
	    className.indexOf("bookmap/backmatter") >= 0 ||
	    className.indexOf("bookmap/booklists") >= 0) {

	    topicref = null;
	    return false;
	}

	op = null;
	newElementName = null;
	href = null;

	if (arg == null)
	    arg = "edit";

	if (arg.startsWith("insertBefore")) {
	    op = Op.INSERT_BEFORE;
	    // The substring offsets equal the keyword lengths. Example: "insertBefore topicref a.dita"
	    // leaves "topicref a.dita", which sets newElementName to topicref and returns "a.dita" as
	    // href.
	    arg = parseNewElementName(arg.substring(12).trim());
	} else if (arg.startsWith("insertInto")) {
	    op = Op.INSERT_INTO;
	    arg = parseNewElementName(arg.substring(10).trim());
	} else if (arg.startsWith("insertAfter")) {
	    op = Op.INSERT_AFTER;
	    arg = parseNewElementName(arg.substring(11).trim());
	} else if (arg.startsWith("edit")) {
	    op = Op.EDIT;
	    arg = arg.substring(4).trim();
	}

	// An unknown keyword leaves op null; every insert also needs an element name.
	if (op == null || (op != Op.EDIT && newElementName == null)) {
	    topicref = null;
	    return false;
	}

	href = arg;

	Element editedElement = null;

	// Sibling inserts edit the parent, whose content model decides what may stand beside the
	// topicref; with no parent element the command is refused below.
	switch (op) {
	case INSERT_BEFORE:
	case INSERT_AFTER:
	    editedElement = topicref.getParentElement();
	    break;
	case INSERT_INTO:
	case EDIT:
	    editedElement = topicref;
	    break;
	}

	if (editedElement == null) {
	    topicref = null;
	    return false;
	}

	// The editor keeps this element, and doExecute reads it back with getEditedElement.
	ElementEditor editor = view.getElementEditor();
	editor.editElement(editedElement);
	boolean allow = false;

	switch (op) {
	case INSERT_BEFORE:
	    allow = canInsert(editor, topicref, newElementName);
	    break;
	case INSERT_AFTER:
	    // Inserting after means inserting before the next sibling; for the last child this is
	    // null, the same refnode INSERT_INTO passes.
	    allow = canInsert(editor, topicref.getNextSibling(), newElementName);
	    break;
	case INSERT_INTO:
	    allow = canInsert(editor, null, newElementName);
	    break;
	case EDIT:
	    allow = editor.canEditElement();
	    break;
	}

	if (!allow) 
	    topicref = null;

	return allow;
    }

    /**
     * Splits at the first space: the first word sets newElementName, and the rest is returned, or
     * null when there is no space.
     */
    private String parseNewElementName(String arg)
    {
	String s;
	String moreArgs;

	int space = arg.indexOf(' ');
	if (space < 0) {
	    s = arg;
	    moreArgs = null;
	} else {
	    s = arg.substring(0, space);
	    moreArgs = arg.substring(space + 1);
	}

	newElementName = Name.fromString(s);
	return moreArgs;
    }

    /**
     * True only if the editor does not answer Allow.NO and one of the listed fields has the same
     * Name instance as elementName.
     */
    private boolean canInsert(ElementEditor editor, Node refnode, Name elementName)
    {
	boolean allow = false;

	if (editor.canInsert(refnode, fieldList) != Allow.NO) {
	    for (Field f : fieldList) {
		if (f.getFieldName() == elementName) {
		    allow = true;
		    break;
		}
	    }
	}

	fieldList.clear();
	return allow;
    }

    protected Object doExecute(DocumentView view, String arg, int x, int y)
    {
	// A blank href, or one URLUtil cannot resolve against the document's source URL, becomes null,
	// so the dialog starts without it.
	if (href != null) {
	    href = href.trim();
	    if (href.length() == 0)
		href = null;
	}

	if (href != null) {
	    URL context = view.getDocument().getSourceURL();

	    try {
		URLUtil.createURL(context, href);
	    } catch (MalformedURLException e) {
		href = null;
	    }
	}

	ElementEditor editor = view.getElementEditor();
	Element editedElement = editor.getEditedElement();

	String title;
	Info info;
	boolean locktitle;
	Info dlgInfo;
	boolean hrefVisible;

	if (op == Op.EDIT) {
	    title = Msg.msg("IOET.edit", topicref.getName().format(false, topicref));
	    // info is kept to compare against the dialog result; when an href was given, the dialog
	    // starts from a new Info holding only name, href and locktitle.
	    info = Info.fromTopicref(topicref);
	    locktitle = info.locktitle;

	    if (href != null) {
		dlgInfo = new Info();
		dlgInfo.topicrefName = topicref.getName();
		dlgInfo.href = href;
		dlgInfo.locktitle = locktitle;
	    } else {
		dlgInfo = info;
	    }

	    // The href field is shown only when the editor reports href as an attribute of the edited
	    // element.
	    hrefVisible = editor.isAttribute(HREF_NAME);
	} else {
	    title = Msg.msg("IOET.insert", newElementName.format(false, editedElement));

	    info = new Info();
	    info.topicrefName = newElementName;
	    info.href = href;

	    // Default value of locktitle inherited from parent element.
	    locktitle = DITAHelp.lookupLocktitle(editedElement);
	    info.locktitle = locktitle;

	    dlgInfo = info;
	    hrefVisible = true;
	}

	Info edited = new EditTopicrefDialog((Component) view.getPanel(), title)
	    .editTopicref(dlgInfo, hrefVisible, view);

	// For EDIT, a result equal to info fails without touching the document; a preset href
	// differing from the element's counts as a change.
	if (edited == null || (op == Op.EDIT && edited.equals(info))) {
	    topicref = null;
	    return EXECUTION_FAILED;
	}

	MarkManager marks = view.getMarkManager();
	// endMark is reached on every path below, success or failure.
	marks.beginMark();

	Element context = null;

	switch (op) {
	case INSERT_BEFORE:
	    // Each insert checks again with the built element, not only its name; a refusal leaves
	    // context null and the command fails.
	    context = edited.toTopicref(locktitle);

	    if (editor.canInsert(topicref, context)) {
		editor.insert(topicref, context);
	    } else {
		context = null;
	    }
	    break;

	case INSERT_AFTER:
	    context = edited.toTopicref(locktitle);

	    if (editor.canInsert(topicref.getNextSibling(), context)) {
		editor.insert(topicref.getNextSibling(), context);
	    } else {
		context = null;
	    }
	    break;

	case INSERT_INTO:
	    context = edited.toTopicref(locktitle);

	    if (editor.canInsert(null, context)) {
		editor.insert(null, context);
	    } else {
		context = null;
	    }
	    break;

	case EDIT:
	    if (editTopicref(topicref, info, edited, editor))
		context = topicref;
	    break;
	}

	topicref = null;
	Object status;

	if (context == null) {
	    status = EXECUTION_FAILED;
	} else {
	    // On success, MARK and SELECTED2 are removed and the new or edited element is marked
	    // SELECTED.
	    view.describeUndo(title);
	    marks.remove("MARK");
	    marks.remove("SELECTED2");
	    marks.set("SELECTED", context);

	    status = null;
	}

	marks.endMark();
	return status;
    }

    /**
     * Applies only the differences between oldInfo and newInfo, each after an editor capability
     * check, inside one beginEdit/endEdit pair; returns whether any change was made.
     */
    private static boolean editTopicref(Element topicref,
	Info oldInfo, Info newInfo, ElementEditor editor)
    {
	boolean edited = false;
	Document doc = topicref.getDocument();
	doc.beginEdit();

	if (!ObjectUtil.equals(newInfo.href, oldInfo.href)) {
	    if (newInfo.href == null) {
		if (topicref.hasAttribute(HREF_NAME) && editor.canRemoveAttribute(HREF_NAME)) {
		    editor.removeAttribute(HREF_NAME);
		    edited = true;
		}
	    } else {
		if (editor.canPutAttribute(HREF_NAME, newInfo.href)) {
		    editor.putAttribute(HREF_NAME, newInfo.href);
		    edited = true;
		}
	    }
	}

	if (!ObjectUtil.equals(newInfo.navtitle, oldInfo.navtitle)) {
	    // A navtitle child element takes precedence over the navtitle attribute.
	    Element navtitle = DITAHelp.getNavtitleElement(topicref);

	    if (navtitle != null) {
		Element topicmeta = navtitle.getParentElement();
		assert(topicmeta != null);
		// The editor must edit the element that owns the node it changes, hence the switches
		// between topicmeta and topicref.
		editor.setEditedElement(topicmeta);

		if (newInfo.navtitle == null) {
		    if (editor.canDelete(navtitle, navtitle)) {
			editor.delete(navtitle, navtitle);
			edited = true;
		    }

		    // A topicmeta left with no children and no attributes is deleted too.
		    if (edited && topicmeta.getChildCount() == 0 &&
			topicmeta.getAttributeCount() == 0) {

			// remove topicmeta as well
			assert(topicmeta.getParent() == topicref);
                        editor.setEditedElement(topicref);

			if (editor.canDelete(topicmeta, topicmeta)) {
			    editor.delete(topicmeta, topicmeta);
			}
                    }
		} else {
		    // Only the new text and the old attributes are carried over; other children of the old
		    // navtitle are not copied.
		    Element newNavtitle = new Element(NAVTITLE_NAME);
		    newNavtitle.appendChild(new Text(newInfo.navtitle));
		    // Preserve attributes (if any).
		    for (Iterator iter = navtitle.getAttributes(); iter.hasNext();) {
			Attribute attr = (Attribute) iter.next();
			newNavtitle.putAttribute(attr.name, attr.value);
		    }

		    if (editor.canReplace(navtitle, navtitle, newNavtitle)) {
			editor.replace(navtitle, navtitle, newNavtitle);
			edited = true;
		    }
		}
	    } else {
		// <topicref> has no <navtitle> child element.
		editor.setEditedElement(topicref);

		if (newInfo.navtitle == null) {
		    if (topicref.hasAttribute(NAVTITLE_NAME) &&
			editor.canRemoveAttribute(NAVTITLE_NAME)) {

			editor.removeAttribute(NAVTITLE_NAME);
			edited = true;
		    }
		} else {
		    if (editor.canPutAttribute(NAVTITLE_NAME, newInfo.navtitle)) {
			editor.putAttribute(NAVTITLE_NAME, newInfo.navtitle);
			edited = true;
		    }
		}
	    }
	}

	// Parent's locktitle.
	boolean locktitle = false;
	// Without a parent element the inherited value stays false.
	Element parent = topicref.getParentElement();
	if (parent != null)
	    locktitle = DITAHelp.lookupLocktitle(parent);

	// locktitle is written only where it differs from the inherited value. Example: inherited
	// true, user picks true: any explicit attribute is removed; user picks false: "no" is written.
	// The block also runs when the value is unchanged but equals the inherited one, removing a
	// redundant attribute.
	if (newInfo.locktitle != oldInfo.locktitle || newInfo.locktitle == locktitle) {
	    editor.setEditedElement(topicref);

	    if (newInfo.locktitle == locktitle) {
		if (topicref.hasAttribute(LOCKTITLE_NAME) &&
		    editor.canRemoveAttribute(LOCKTITLE_NAME)) {

		    editor.removeAttribute(LOCKTITLE_NAME);
		    edited = true;
		}
	    } else {
		String value = (newInfo.locktitle ? "yes" : "no");
		if (editor.canPutAttribute(LOCKTITLE_NAME, value)) {
		    editor.putAttribute(LOCKTITLE_NAME, value);
		    edited = true;
		}
	    }
	}

	doc.endEdit();
	return edited;
    }
}

/*
 * Lets the user choose a new target for the olink element enclosing the selection, and writes it
 * back in one undoable edit. prepare walks from the selected element up through its ancestors to
 * the nearest olink and caches it in a field. doExecute consumes that cached element, so prepare
 * must run first. The chooser returns the target document and pointer. Only attributes whose value
 * changes are rewritten, and the olink then becomes the selected element.
 */
package com.obdelio.xmleditext.docbook;

import com.obdelio.util.ObjectUtil;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xmledit.cmd.RecordableCommand;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.view.DocumentView;

public final class SetOlinkTarget extends RecordableCommand
{
    public SetOlinkTarget()
    {
    }

    /**
     * Set by prepare and cleared by doExecute; holds the nearest olink at or above the selection.
     */
    private Element olink;

    public boolean prepare(DocumentView view, String cmd, int numeric, int flags)
    {
	// Reset first so that a failed search leaves no stale element from an earlier call.
	olink = null;
	
	Element start = view.getSelectedElement(true);

	for (Element e = start; e != null; e = e.getParentElement()) {
	    if ("olink".equals(e.getLocalName())) {
		olink = e;
		break;
	    }
	}

	return olink != null && olink.isEditable();
    }

    protected Object doExecute(DocumentView view, String cmd,
			       int numeric, int flags)
    {
	Element olink = this.olink;
	// Cleared so that a later execution cannot reuse this element without a new prepare.
	this.olink = null;

	OlinkTargetChooser fc = new OlinkTargetChooser(view.getPanel());
	
	String[] target = fc.chooseOlinkTarget(olink, view);
	// A null result means no target was chosen, so the document is left untouched.
	if (target == null) {
	    return EXECUTION_FAILED;
	}
	
	String targetdoc = target[0];
	String targetptr = target[1];

	MarkManager mm = view.getMarkManager();
	mm.beginMark();

	Document doc = view.getDocument();
	doc.beginEdit();

	// targetdoc is dereferenced here, so the chooser must return a non-null document; only
	// targetptr may be null.
	if (!targetdoc.equals(olink.getAttribute(OlinkedDocuments.TARGETDOC_ATTR))) {
	    olink.putAttribute(OlinkedDocuments.TARGETDOC_ATTR, targetdoc);
	}

	// A null pointer removes the attribute; an unchanged value is skipped so that no edit is
	// recorded for it.
	if (!ObjectUtil.equals(targetptr, olink.getAttribute(OlinkedDocuments.TARGETPTR_ATTR))) {
	    if (targetptr == null) {
		olink.removeAttribute(OlinkedDocuments.TARGETPTR_ATTR);
	    } else {
		olink.putAttribute(OlinkedDocuments.TARGETPTR_ATTR, targetptr);
	    }
	}

	doc.endEdit();

	view.describeUndo(Msg.msg("setOlinkTarget"));

	// The secondary selection and the mark are dropped, so only the olink is left selected after
	// the change.
	mm.remove("SELECTED2");
	mm.remove("MARK");
	mm.set("SELECTED", olink);

	view.ensureDotIsInside(olink);
	mm.endMark();

	return null;
    }
}

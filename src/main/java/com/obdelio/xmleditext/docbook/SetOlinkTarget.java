/*
 * Sets the targetdoc and targetptr attributes of an olink element from values the user picks in a
 * dialog. prepare finds the nearest olink at or above the selection and stores it. doExecute takes
 * that element, asks OlinkTargetChooser for the pair of values, writes them in one undoable edit
 * and then selects the olink.
 */
package com.obdelio.xmleditext.docbook;

import com.obdelio.util.ObjectUtil;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xmledit.cmd.RecordableCommand;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.view.DocumentView;

import java.awt.Component;

/**
 * The <em>Set olink:xxx</em> command.
 */
public final class SetOlinkTarget extends RecordableCommand
{
    public SetOlinkTarget()
    {
    }

    public boolean prepare(
        DocumentView view, String parameter, int x, int y)
    {
        // Walking up through parent elements means a selection anywhere inside an olink's
        // descendants still finds it.
        olink = null;
        Element elt = view.getSelectedElement(true);

        while(elt != null) {
            if("olink".equals(elt.getLocalName())) {
                olink = elt;
                break;
            }
            elt = elt.getParentElement();
        }

        return (olink != null) && olink.isEditable();
    }

    protected Object doExecute(
        DocumentView view, String parameter, int x, int y)
    {
        // The field is cleared before the dialog so that no reference to the element outlives this
        // call.
        Element olink = this.olink;
        this.olink = null;

        OlinkTargetChooser chooser = new OlinkTargetChooser(
            (Component) view.getPanel());
        String[] targetdoc_targetptr = chooser.chooseOlinkTarget(olink, view);

        // A null choice leaves the document untouched.
        if(targetdoc_targetptr == null) {
            return EXECUTION_FAILED;
        }

        // Element 0 must be non-null because equals is called on it. Element 1 may be null, which
        // removes targetptr.
        String targetDoc = targetdoc_targetptr[0];
        String targetPtr = targetdoc_targetptr[1];

        MarkManager marks = view.getMarkManager();
        marks.beginMark();

        Document doc = view.getDocument();
        doc.beginEdit();
            {
                // Each attribute is written only when its value actually changes.
                if(!targetDoc.equals(
                           olink.getAttribute(OlinkedDocuments.TARGETDOC_ATTR))) {
                    olink.putAttribute(OlinkedDocuments.TARGETDOC_ATTR, targetDoc);
                }
                if(!ObjectUtil.equals(targetPtr,
                            olink.getAttribute(OlinkedDocuments.TARGETPTR_ATTR))) {
                    if(targetPtr == null) {
                        olink.removeAttribute(OlinkedDocuments.TARGETPTR_ATTR);
                    } else {
                        olink.putAttribute(OlinkedDocuments.TARGETPTR_ATTR, targetPtr);
                    }
                }
            }
        doc.endEdit();
        view.describeUndo(Msg.msg("setOlinkTarget"));

        // After the edit, SELECTED2 and MARK are cleared, the olink becomes the selection and the
        // dot moves inside it, all within one beginMark/endMark pair.
        marks.remove("SELECTED2");
        marks.remove("MARK");
        marks.set("SELECTED", olink);
        view.ensureDotIsInside(olink);

        marks.endMark();

        return null;
    }

    private Element olink;
}

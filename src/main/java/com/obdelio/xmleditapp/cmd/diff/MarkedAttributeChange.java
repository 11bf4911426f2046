/*
 * Records one attribute difference between an element of an original document and its counterpart
 * in a revised document, and places a mark on each element whose id prefix encodes the kind of
 * difference. reject first checks that both marks still point at the recorded elements. It then
 * undoes the difference in the revised document, either by removing an added attribute or by
 * copying back the original value, and finally drops the marks.
 */
package com.obdelio.xmleditapp.cmd.diff;

import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.name.Name;
import com.obdelio.xmledit.edit.Mark;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.NodeMark;
import com.obdelio.xmledit.edit.UndoManager;

public final class MarkedAttributeChange extends MarkedChange
{
    public final Name attributeName;

    /**
     @param change must not be null.
    */
    public MarkedAttributeChange(AttributeChange change)
    {
        super(change.originalElement, change.revisedElement);

        this.attributeName = change.attributeName;

        // ---

        String oriId;
        String revId;

        // Both values present means a changed value (ad/aa). Only the original present means a
        // removed attribute (aD/R). A null original, whatever the revised value, gives R/aA.
        if (change.originalValue != null)
        {
            if (change.revisedValue != null)
            {
                oriId = MarkConstants.DIFF_ad_PREFIX;
                revId = MarkConstants.DIFF_aa_PREFIX;
            }
            else
            {
                oriId = MarkConstants.DIFF_aD_PREFIX;
                revId = MarkConstants.DIFF_R_PREFIX;
            }
        }
        else
        {
            oriId = MarkConstants.DIFF_R_PREFIX;
            revId = MarkConstants.DIFF_aA_PREFIX;
        }
        
        mark(true, oriId, change.originalElement);
        mark(false, revId, change.revisedElement);
    }

    /**
     @param originalDocument must not be null.
     @param revisedDocument must not be null.
    */
    public void reject(Document originalDocument, Document revisedDocument)
        throws DiffException
    {
        Element originalElement = getMarkedElement(originalDocument, oriMarkIds[0]);
        // Identity comparison: if a mark has moved to another element, the change is refused
        // before anything is edited.
        if (originalElement != this.originalElement)
            throwOriDocModified(originalDocument);

        String revMarkId = revMarkIds[0];
        Element revisedElement = getMarkedElement(revisedDocument, revMarkId);
        if (revisedElement != this.revisedElement)
            throwRevDocModified(revisedDocument);
        if (!revisedElement.isEditable())
            throwRevElementReadOnly(revisedElement);

        // Only an attribute added in the revised document is removed. The changed and removed
        // cases both restore the original value; for example, an aD change has an R-prefixed
        // revised mark and so puts the deleted attribute back.
        if (revMarkId.startsWith(MarkConstants.DIFF_aA_PREFIX))
        {
            String revValue = revisedElement.removeAttribute(attributeName);
            if (revValue == null)
                throwRevDocModified(revisedDocument);
        }
        else
        {
            String oriValue = originalElement.getAttribute(attributeName);
            if (oriValue == null)
                throwOriDocModified(originalDocument);

            revisedElement.putAttribute(attributeName, oriValue);
        }
        
        UndoManager.describeUndo(revisedDocument, Msg.msg("rejectAttributeChange"));

        removeMarks(originalDocument, oriMarkIds);
        removeMarks(revisedDocument, revMarkIds);
    }

    static private final Element getMarkedElement(Document document,
                                                  String markId)
    {
        Element element = null;

        // Yields null when the document has no mark manager, the id is unknown, or the mark is not
        // a node mark on an element.
        MarkManager markManager = MarkedChange.getMarkManager(document);
        if (markManager != null)
        {
            Mark mark = markManager.get(markId);
            if (mark != null && (mark instanceof NodeMark))
            {
                Node node = mark.getNode();
                if (node.getType() == Node.Type.ELEMENT)
                    element = (Element) node;
            }
        }

        return element;
    }
}

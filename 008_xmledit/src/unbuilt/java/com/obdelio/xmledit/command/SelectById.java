/*
 * Moves the selection between an element's ID attribute and the elements whose IDREF or IDREFS
 * attributes name it, or steps from one referencing element to the next or previous one. The
 * command string chooses the operation and may carry a value to search for after a space.
 * prepareCommand decodes the command and, when no value is given, reads the ID value and every
 * reference token of the single selected element (or the caret's parent element) into fields.
 * executeCommand relies on those fields, so it must follow prepareCommand on the same instance. It
 * picks the value, possibly through a dialog, finds the destination, selects and scrolls to it or
 * shows a status message, and then clears the fields.
 */
package com.obdelio.xmledit.command;

import com.obdelio.xmledit.awtutil.AWTUtil;
import com.obdelio.xmledit.dialog.CommonDialog;
import com.obdelio.xmledit.dialog.SelectItemDialog;
import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doctype.AttributeType;
import com.obdelio.xmledit.doctype.DataType;
import com.obdelio.xmledit.doctype.DocumentType;
import com.obdelio.xmledit.doctype.DocumentTypeUtil;
import com.obdelio.xmledit.doctype.Field;
import com.obdelio.xmledit.edit.ElementEditor;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.NodeMark;
import com.obdelio.xmledit.edit.StructureInfo;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.gadget.Command;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmledit.xmlutil.Name;
import com.obdelio.xmledit.xmlutil.XMLUtil;
import com.obdelio.xmledit.xsd.datatype.IDREFSType;
import com.obdelio.xmledit.xsd.datatype.IDREFType;
import com.obdelio.xmledit.xsd.datatype.IDType;

import java.awt.Rectangle;

// Select (id="foo bar ..."), (idref="foo") and (idrefs="foo bar ...").
public class SelectById implements Command
{
    /**
     * ID jumps from a reference value to the element defining that ID. REFERENCE jumps from an ID
     * value to the first element referencing it.
     */
    private static final int ID = 0;
    private static final int REFERENCE = 1;
    private static final int NEXT_REFERENCE = 2;
    private static final int PREVIOUS_REFERENCE = 3;
    private static final int SWAP_ID_AND_REFERENCE = 4;

    // Values: ID, REFERENCE, NEXT_REFERENCE, PREVIOUS_REFERENCE or SWAP_ID_AND_REFERENCE.
    private int op;

    // An "ID8" or "REF54" provided by the user as argument of this command.
    // Or the idref="..." or idrefs="..." found in the selected element if the
    // user did not provide an argument for op = PREVIOUS_REFERENCE or NEXT_REFERENCE.
    // Or the id="..." found in the selected element if the user did not provide
    // an argument for op = SWAP_ID_AND_REFERENCE.
    private String searched;

    // Selected element.
    private Element startElement;
    /**
     * Whitespace-normalized value of the start element's ID-typed attribute, or null when it is
     * absent or empty. If several attributes are ID-typed, the last one scanned wins.
     */
    private String id;
    /**
     * Tokens of all IDREF and IDREFS attributes of the start element, concatenated in attribute
     * order. Null when there are none, and never an empty array.
     */
    private String[] idRefs;

    public SelectById()
    {
    }

    @Override
    public boolean prepareCommand(Gadget gadget, String cmd, int combinedMods, int item)
    {
        // The instance keeps state between calls, so values left from an earlier invocation are
        // cleared before anything can return.
        searched = null;
        startElement = null;
        id = null;
        idRefs = null;

        DocumentView gg = (DocumentView) gadget;
        MarkManager markManager = gg.getMarkManager();
        if (markManager == null)
            return false;

        if (cmd == null)
            return false;

        // Only prefixes are tested, so "id ID8" selects ID with the argument "ID8".
        if (cmd.startsWith("id"))
            op = ID;
        else if (cmd.startsWith("reference"))
            op = REFERENCE;
        else if (cmd.startsWith("nextReference"))
            op = NEXT_REFERENCE;
        else if (cmd.startsWith("previousReference"))
            op = PREVIOUS_REFERENCE;
        else if (cmd.startsWith("swapIdAndReference"))
            op = SWAP_ID_AND_REFERENCE;
        else
            return false;

        ElementEditor editor = gg.getElementEditor();
        DocumentType docType = editor.getDocumentType();
        // ID, IDREF and IDREFS types come from the document type, so without a constrained type
        // there is nothing to match.
        if (!DocumentTypeUtil.isConstrainedDocumentType(docType))
            return false;

        // See if an argument was specified.

        {
            int i = cmd.indexOf(' ');

            // Examples: "reference ID8" gives i=9 and searched="ID8". With "reference " the
            // condition fails and searched stays null. With "reference   " trimming leaves an
            // empty string, which is then turned back into null.
            if (i >= 0 && i + 1 < cmd.length()) {
                searched = cmd.substring(i + 1).trim();

                if (searched.length() == 0)
                    searched = null;
            }
        }

        if (searched == null) {
            NodeMark mark = markManager.getSelected();

            if (mark != null) {
                // A second selected node makes the start element ambiguous, so the command
                // refuses.
                if (markManager.getSelected2() != null)
                    return false;

                // A selected non-element node, such as text, is replaced by its parent element.
                if (mark.getNode() instanceof Element)
                    startElement = (Element) mark.getNode();
                else
                    startElement = mark.getNode().getParentElement();
            } else {
                TextLocation dot = markManager.getDot();
                TextLocation mark2 = markManager.getMark();

                if (dot == null)
                    return false;

                // A non-empty text range is refused; only a collapsed caret, where mark equals
                // dot, is accepted.
                if (mark2 != null && (mark2.getTextNode() != dot.getTextNode() ||
                                      mark2.getOffset() != dot.getOffset()))
                    return false;

                startElement = dot.getTextNode().getParentElement();
            }

            // The element must be put under edit first, because the structure info read next
            // describes the edited element.
            editor.editElement(startElement);
            StructureInfo info = editor.getEditedElementStructureInfo();
            int n = info.structure.attributeFieldCount;

            for (int i = 0; i < n; i++) {
                Name name = info.structure.attributeNames[i];
                Field field = info.structure.attributeFields[i];
                // Attributes with no declared type yield null and are ignored.
                AttributeType type = info.elementType.getAttributeType(field, name);

                if (type != null) {
                    DataType dataType = type.getAttributeDataType();

                    if (dataType instanceof IDType) {
                        id = dataType.normalizeWhiteSpace(
                            startElement.getAttribute(name));

                        // An empty ID is stored as null so the checks below treat it as absent.
                        if (id.length() == 0)
                            id = null;
                    } else if (dataType instanceof IDREFType ||
                               dataType instanceof IDREFSType) {
                        String[] a = XMLUtil.splitList(
                            startElement.getAttribute(name));

                        // Example: idref="a" plus idrefs="b c" gives idRefs = {"a","b","c"}.
                        if (a.length > 0) {
                            if (idRefs == null) {
                                idRefs = a;
                            } else {
                                String[] b = new String[idRefs.length + a.length];
                                System.arraycopy(idRefs, 0, b, 0, idRefs.length);
                                System.arraycopy(a, 0, b, idRefs.length, a.length);

                                idRefs = b;
                            }
                        }
                    }
                }
            }
        }

        // ID needs an argument or references, and REFERENCE needs an argument or an ID.
        // NEXT_REFERENCE and PREVIOUS_REFERENCE accept no argument and need references. SWAP
        // accepts no argument and needs an ID or references.
        switch (op) {
        case ID:
            if (searched == null && idRefs == null)
                return false;
            break;

        case REFERENCE:
            if (searched == null && id == null)
                return false;
            break;

        case NEXT_REFERENCE:
        case PREVIOUS_REFERENCE:
            if (searched != null || idRefs == null)
                return false;
            break;

        case SWAP_ID_AND_REFERENCE:
            if (searched != null || (id == null && idRefs == null))
                return false;
            break;
        }

        return true;
    }

    @Override
    public Object executeCommand(Gadget gadget, String cmd, int combinedMods, int item)
    {
        DocumentView gg = (DocumentView) gadget;
        // searched2 is the value actually looked up; it stays null if the dialog yields nothing,
        // which skips the search and any message.
        String searched2 = searched;

        // ---------------------------------------------------------------------

        if (searched == null) {
            switch (op) {
            case ID:
            case NEXT_REFERENCE:
            case PREVIOUS_REFERENCE:
                // prepareCommand guarantees that idRefs is non-null for these operations when no
                // argument was given.
                searched2 = selectIdRef(gg, idRefs);
                break;

            case REFERENCE:
                searched2 = id;
                break;

            // The swap is resolved into a real operation here; an ID takes precedence over
            // references. op is overwritten, but the next prepareCommand sets it again from the
            // command.
            case SWAP_ID_AND_REFERENCE:
                if (id != null) {
                    op = REFERENCE;
                    searched2 = id;
                } else {
                    op = ID;
                    searched2 = selectIdRef(gg, idRefs);
                }
            }
        }

        // ---------------------------------------------------------------------

        if (searched2 != null) {
            Document doc = gg.getDocument();
            DocumentType docType = gg.getElementEditor().getDocumentType();
            Element destination = null;

            if (op == ID) {
                destination = docType.findElementById(
                    doc.getRootElement(), searched2, false);
            } else {
                // REFERENCE, NEXT_REFERENCE or PREVIOUS_REFERENCE.
                Element[] a = DocumentTypeUtil.getIdRefs(doc, searched2, docType);

                switch (op) {
                case REFERENCE:
                    if (a.length > 0)
                        destination = a[0];
                    break;

                case NEXT_REFERENCE:
                case PREVIOUS_REFERENCE:
                    int startIndex = -1;

                    // The start element is found by identity. Example: a={e1,start,e3} gives
                    // startIndex 1, so next goes to e3 and previous to e1. At either end, or when
                    // it is not found, destination stays null.
                    for (int i = 0; i < a.length; i++) {
                        if (a[i] == startElement) {
                            startIndex = i;
                            break;
                        }
                    }

                    if (startIndex >= 0) {
                        if (op == NEXT_REFERENCE && startIndex+1 < a.length)
                            destination = a[startIndex+1];
                        else if (op == PREVIOUS_REFERENCE && startIndex-1 >= 0)
                            destination = a[startIndex-1];
                    }
                    break;
                }
            }

            if (destination != null) {
                // The element is selected, its view is expanded and only then measured. A null
                // rectangle skips the scrolling.
                gg.selectNode(destination);
                gg.ensureViewIsExpanded(destination);
                Rectangle dstRect = gg.modelToView(destination);

                if (dstRect != null)
                    gg.makeRectangleVisible(dstRect);
            } else {
                // SWAP never reaches this switch because op was already rewritten above.
                switch (op) {
                case ID:
                    CommonDialog.showStatus(
                        Msg.msg("SBI.referenceToUndefinedId", searched2));
                    break;

                case REFERENCE:
                    CommonDialog.showStatus(
                        Msg.msg("SBI.idNotReferenced", searched2));
                    break;

                case NEXT_REFERENCE:
                    CommonDialog.showStatus(
                        Msg.msg("SBI.noNextIdReference", searched2));
                    break;

                case PREVIOUS_REFERENCE:
                    CommonDialog.showStatus(
                        Msg.msg("SBI.noPreviousIdReference", searched2));
                    break;
                }
            }
        }

        // ---------------------------------------------------------------------

        searched = null;

        // Clearing the fields drops the reference to the start element and the collected values,
        // so none of them reach the next invocation.
        startElement = null;
        id = null;
        idRefs = null;

        return null;
    }

    private static final String selectIdRef(DocumentView gg, String[] idRefs)
    {
        // A single reference is used directly. Otherwise a dialog, owned by the frame of the
        // view's panel, lets the user pick one.
        if (idRefs.length == 1)
            return idRefs[0];
        else
            return (String) new SelectItemDialog(AWTUtil.getFrame(gg.getPanel()),
                                                 Msg.msg("SBI.selectId"), 10, 40).
                selectItem(idRefs);
    }
}

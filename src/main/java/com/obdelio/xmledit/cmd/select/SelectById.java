/*
 * Moves the selection between an element carrying an ID and the elements whose IDREF or IDREFS
 * attributes reference it. prepare reads the operation from the leading word of arg and an
 * optional search term after the first space. Without a term, prepare collects the ID and IDREF
 * values of the element at the node selection or caret, and returns whether the operation can run.
 * doExecute relies on the fields prepare filled in: it resolves the value to search for, possibly
 * through a chooser, finds the target element, then either selects and scrolls to it or shows a
 * status message. It clears the fields at the end.
 */
package com.obdelio.xmledit.cmd.select;

import com.obdelio.guiutil.ItemChooserDialog;
import com.obdelio.guiutil.ShowStatus;
import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.validate.AttributeType;
import com.obdelio.xml.validate.DataType;
import com.obdelio.xml.validate.DocumentType;
import com.obdelio.xml.validate.DocumentTypeUtil;
import com.obdelio.xml.validate.Field;
import com.obdelio.xml.validate.IDDataType;
import com.obdelio.xml.wxs.datatype.IDREFSType;
import com.obdelio.xml.wxs.datatype.IDREFType;
import com.obdelio.xmledit.cmd.RecordableCommand;
import com.obdelio.xmledit.edit.ElementEditor;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.NodeMark;
import com.obdelio.xmledit.edit.StructureInfo;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.view.DocumentView;

import java.awt.Rectangle;

public class SelectById extends RecordableCommand
{
    private enum Op {
        ID,
        REFERENCE,
        NEXT_REFERENCE,
        PREVIOUS_REFERENCE,
        SWAP_ID_AND_REFERENCE
    }

    /**
     * Set by prepare and consumed by doExecute; id and idRefs come from the start element's
     * attributes.
     */
    private Op op;
    private String searched;
    private Element startElement;
    private String id;
    private String[] idRefs;

    public SelectById()
    {
    }

    @Override
    public boolean prepare(DocumentView view,
        String arg, int x, int y)
    {
        // The fields are reset first so that a prepare returning false never leaves stale values
        // from an earlier call.
        op = null;
        searched = null;
        startElement = null;
        id = null;
        idRefs = null;

        MarkManager markManager = view.getMarkManager();
        if (markManager == null)
            return false;

        if (arg == null)
            return false;

        // Operations are matched by prefix, so anything after the keyword, such as a search term,
        // does not prevent the match.
        if (arg.startsWith("id")) {
            op = Op.ID;
        } else if (arg.startsWith("reference")) {
            op = Op.REFERENCE;
        } else if (arg.startsWith("nextReference")) {
            op = Op.NEXT_REFERENCE;
        } else if (arg.startsWith("previousReference")) {
            op = Op.PREVIOUS_REFERENCE;
        } else if (arg.startsWith("swapIdAndReference")) {
            op = Op.SWAP_ID_AND_REFERENCE;
        } else {
            return false;
        }

        ElementEditor elementEditor = view.getElementEditor();

        if (!DocumentTypeUtil.isActualDocumentType(
            elementEditor.getDocumentType()))
            return false;

        // The search term is the trimmed text after the first space, so "id  sec1 " gives "sec1",
        // while a bare "reference" leaves searched null.
        int offset = arg.indexOf(' ');
        if (offset >= 0 && offset + 1 < arg.length()) {
            searched = arg.substring(offset + 1).trim();
            if (searched.length() == 0)
                searched = null;
        }

        if (searched == null) {
            NodeMark mark = markManager.getSelected();

            if (mark != null) {
                // A second selected node makes the start element ambiguous, so the command is
                // refused.
                if (markManager.getSelected2() != null)
                    return false;

                if (mark.getNode() instanceof Element) {
                    startElement = (Element) mark.getNode();
                } else {
                    // When a non-element node is selected, its parent element is used as the start
                    // element.
                    startElement = mark.getNode().getParentElement();
                }
            } else {
                TextLocation dot = markManager.getDot();
                TextLocation mark2 = markManager.getMark();

                if (dot == null)
                    return false;
                else if (mark2 != null) {
                    // Only a collapsed caret is accepted; a text range whose mark differs from the
                    // dot is refused.
                    if (mark2.getTextNode() != dot.getTextNode() ||
                        mark2.getOffset() != dot.getOffset())
                        return false;
                }

                startElement = dot.getTextNode().getParentElement();
            }

            // The element is loaded into the editor first, because the structure info read next
            // describes the currently edited element.
            elementEditor.editElement(startElement);
            StructureInfo info = elementEditor.getEditedElementStructureInfo();

            int attributeFieldCount = info.structure.attributeFieldCount;
            for (int i = 0; i < attributeFieldCount; ++i) {
                Name name = info.structure.attributeNames[i];
                Field field = info.structure.attributeFields[i];

                AttributeType type = info.elementType.getAttributeType(
                    field, name);
                if (type == null)
                    continue;

                DataType dataType = type.getAttributeDataType();

                // A later ID attribute overwrites an earlier one, and a value that is empty after
                // normalization counts as no id.
                if (dataType instanceof IDDataType) {
                    id = dataType.normalizeWhiteSpace(
                        startElement.getAttribute(name));
                    if (id.length() == 0)
                        id = null;
                } else if (dataType instanceof IDREFType ||
                    dataType instanceof IDREFSType) {
                    // Values from every IDREF and IDREFS attribute are concatenated in attribute
                    // order, so ref="a" refs="b c" gives {"a","b","c"}.
                    String[] refs = XMLText.splitList(
                        startElement.getAttribute(name));
                    if (refs.length > 0) {
                        if (idRefs == null) {
                            idRefs = refs;
                        } else {
                            String[] t = new String[idRefs.length + refs.length];
                            System.arraycopy(idRefs, 0, t, 0, idRefs.length);
                            System.arraycopy(refs, 0, t, idRefs.length,
                                refs.length);
                            idRefs = t;
                        }
                    }
                }
            }
        }

        // With a search term, only ID and REFERENCE can proceed. The other operations need no term
        // and the start element's own values: references for next/previous, and an id or
        // references for swap.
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
            if (searched == null && idRefs != null) {
                // ok, continue.
            } else {
                return false;
            }
            break;
          case SWAP_ID_AND_REFERENCE:
            if (searched == null && id != null) {
                // ok, continue.
            } else if (searched == null && idRefs != null) {
                // ok, continue.
            } else {
                return false;
            }
            break;
        }

        return true;
    }

    protected Object doExecute(DocumentView view,
        String arg, int x, int y)
    {
        // Without a term, the value to search for comes from the start element. ID, next and
        // previous use one of its references, chosen by the user when there are several. REFERENCE
        // uses its own id.
        if (searched == null) {
            switch (op) {
              case ID:
              case NEXT_REFERENCE:
              case PREVIOUS_REFERENCE:
                searched = selectIdRef(view, idRefs);
                break;
              case REFERENCE:
                searched = id;
                break;
              case SWAP_ID_AND_REFERENCE:
                // Swap prefers jumping from the element's id to a reference; otherwise it jumps
                // from a reference to its id. op is rewritten so that the lookup and status
                // message below follow the chosen direction.
                if (id != null) {
                    op = Op.REFERENCE;
                    searched = id;
                } else {
                    op = Op.ID;
                    searched = selectIdRef(view, idRefs);
                }
                break;
            }
        }

        if (searched != null) {
            Document document = view.getDocument();
            DocumentType documentType = view.getElementEditor().getDocumentType();

            Element target = null;
            if (op == Op.ID) {
                Element[] found = DocumentTypeUtil.findElementById(
                    documentType, document.getRootElement(), searched, false);
                if (found != null)
                    target = found[0];
            } else {
                // For the reference operations, the elements referencing the searched id are
                // listed, and REFERENCE takes the first.
                Element[] refs = DocumentTypeUtil.getIdRefs(
                    document, searched, documentType);

                switch (op) {
                  case REFERENCE:
                    if (refs.length > 0)
                        target = refs[0];
                    break;
                  case NEXT_REFERENCE:
                  case PREVIOUS_REFERENCE:
                    // The start element is located among the referencing elements, and its
                    // neighbour becomes the target. With refs [A,B,C] and start B, next gives C
                    // and previous gives A. From C, next finds nothing and a status message is
                    // shown.
                    int pos = -1;
                    for (int i = 0; i < refs.length; ++i) {
                        if (refs[i] == startElement) {
                            pos = i;
                            break;
                        }
                    }

                    if (pos >= 0) {
                        if (op == Op.NEXT_REFERENCE && pos + 1 < refs.length) {
                            target = refs[pos + 1];
                        } else if (op == Op.PREVIOUS_REFERENCE && pos - 1 >= 0) {
                            target = refs[pos - 1];
                        }
                    }
                    break;
                }
            }

            // The target is selected, its branch expanded, and the view scrolled so the top of its
            // rectangle is visible.
            if (target != null) {
                view.selectNode(target);
                view.ensureViewIsExpanded(target);

                Rectangle rect = view.modelToView(target);
                if (rect != null)
                    view.makeRectangleTopVisible(rect);
            } else {
                switch (op) {
                  case ID:
                    ShowStatus.showStatus(Msg.msg(
                            "SBI.referenceToUndefinedId", searched));
                    break;
                  case REFERENCE:
                    ShowStatus.showStatus(Msg.msg(
                            "SBI.idNotReferenced", searched));
                    break;
                  case NEXT_REFERENCE:
                    ShowStatus.showStatus(Msg.msg(
                            "SBI.noNextIdReference", searched));
                    break;
                  case PREVIOUS_REFERENCE:
                    ShowStatus.showStatus(Msg.msg(
                            "SBI.noPreviousIdReference", searched));
                    break;
                }
            }
        }

        // State is cleared so a later execution cannot reuse values from this one without a new
        // prepare.
        searched = null;
        startElement = null;
        id = null;
        idRefs = null;

        return null;
    }

    /**
     * A single id is returned without a dialog; otherwise the user picks one in a single-click
     * chooser. The ids may contain duplicates when several attributes reference the same id.
     */
    private static final String selectIdRef(DocumentView view, String[] ids)
    {
        if (ids.length == 1) {
            return ids[0];
        } else {
            ItemChooserDialog dialog = new ItemChooserDialog(view.getPanel(),
                Msg.msg("SBI.selectId"), 10, 40);
            dialog.setSingleClick(true);

            return (String) dialog.chooseItem(ids);
        }
    }
}

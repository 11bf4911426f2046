/*
 * Implements the delete command, and the cut command when built with cut true, on a document view.
 * prepareCommand checks whether the current marks allow the edit, and executeCommand performs it.
 * A node selection (SELECTED, extended to SELECTED2 when present) is removed through the
 * ElementEditor. Otherwise a non-empty mark-to-dot range is removed through the TextEditor. A
 * collapsed caret acts only when the parameter asks for the implicit text node or element.
 * prepareCommand points the ElementEditor at the parent to edit and executeCommand does not, so
 * prepareCommand must succeed first.
 */
package com.obdelio.xmledit.command;

import com.obdelio.guiutil.Clipboard;
import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doc.TextNode;
import com.obdelio.xmledit.edit.ElementEditor;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.NodeMark;
import com.obdelio.xmledit.edit.TextEditor;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.gadget.Command;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.view.DocumentView;

/**
 * The command Delete (or cut, when constructed with <code>cut</code> true).
 * <p>
 * Deletes the selected nodes if any, or else the text range between mark
 * and dot. When dot is equal to mark, the parameter may ask to delete the
 * text node containing the dot ("[implicitNode]") or the element containing
 * the dot ("[implicitElement]"). A parameter starting with "force" only
 * requires the parent element to be editable.
 */
public class Delete implements Command
{
    /**
     * Chooses between cut and delete for both the node and text paths, the undo label, and whether
     * the clipboard is filled.
     */
    private boolean cut;

    public Delete() {
        this(false);
    }

    protected Delete(boolean cut) {
        this.cut = cut;
    }

    /**
     * Returns true only when some branch finds the edit allowed; a node selection whose parent
     * refuses the deletion falls through to the final false.
     */
    public boolean prepareCommand(Gadget gadget, String param, int x, int y) {
        DocumentView view = (DocumentView)gadget;

        MarkManager mm = view.getMarkManager();
        if (mm == null) {
            return false;
        }

        ElementEditor ee = view.getElementEditor();

        NodeMark sel = mm.getSelected();
        if (sel != null) {
            Element parent = sel.getNode().getParentElement();
            if (parent == null) {
                return false;
            }

            // With no second selected node the range is the single node, so canDelete gets (sel,
            // sel).
            NodeMark sel2 = mm.getSelected2();
            if (sel2 == null) {
                sel2 = sel;
            }

            // This call leaves the editor aimed at the parent; canEditElement and canDelete below,
            // and the later cut or delete, work on that element.
            ee.editElement(parent);

            // A "force" parameter skips the canDelete test and only needs the parent to be
            // editable; e.g. "force[implicitElement]" is both forced and implicit-element.
            if (isForce(param) && ee.canEditElement()) {
                return true;
            }

            if (ee.canDelete(sel.getNode(), sel2.getNode())) {
                return true;
            }
        } else { 
            TextLocation dot = mm.getDot();
            TextLocation mark = mm.getMark();
            if (dot == null) {
                return false;
            }

            // A missing mark, or a mark at the same node and offset as the dot, means there is no
            // text range to delete.
            if (mark == null || 
                (mark.getTextNode() == dot.getTextNode() &&
                 mark.getOffset() == dot.getOffset())) {

                if (isImplicitNode(param)) {
                    ee.editElement(dot.getTextNode().getParentElement());
                    return ee.canEditElement();
                }
                if (isImplicitElement(param)) {
                    Element parent = dot.getTextNode().getParentElement();
                    // The element holding the dot is the one removed, so editing rights are
                    // checked on its own parent; an element with no parent cannot be removed.
                    parent = parent.getParentElement();
                    if (parent == null) {
                        return false;
                    }

                    ee.editElement(parent);

                    if (isForce(param) && ee.canEditElement()) {
                        return true;
                    }
                    if (ee.canDelete(dot.getTextNode().getParentElement(),
                                     dot.getTextNode().getParentElement())) {
                        return true;
                    }
                }

                return false;
            } else {
                TextEditor te = view.getTextEditor();
                return te.canEdit(mark, dot);
            }
        }

        return false;
    }

    private static final boolean isForce(String param)
    {
        return (param != null && param.startsWith("force"));
    }

    private static final boolean isImplicitNode(String param)
    {
        return (param != null && param.endsWith("[implicitNode]"));
    }

    private static final boolean isImplicitElement(String param)
    {
        return (param != null && param.endsWith("[implicitElement]"));
    }

    /**
     * Takes the same branches as prepareCommand without rechecking them, so dot is dereferenced
     * unguarded; s stays null unless something is cut.
     */
    public Object executeCommand(Gadget gadget, String param, int x, int y) {
        DocumentView view = (DocumentView)gadget;
        ElementEditor ee = view.getElementEditor();

        String s = null;

        MarkManager mm = view.getMarkManager();
        // Groups every mark change made until endBatchMarking into one batch.
        mm.beginBatchMarking();

        NodeMark sel = mm.getSelected();
        if (sel != null) {
            NodeMark sel2 = mm.getSelected2();
            if (sel2 == null) {
                sel2 = sel;
            }

            if (cut) {
                s = ee.cut(sel.getNode(), sel2.getNode());
            } else {
                ee.delete(sel.getNode(), sel2.getNode());
            }
            mm.remove("SELECTED");
            mm.remove("SELECTED2");
        } else { 
            TextLocation dot = mm.getDot();
            TextLocation mark = mm.getMark();

            if (mark == null || 
                (mark.getTextNode() == dot.getTextNode() &&
                 mark.getOffset() == dot.getOffset())) {

                // In both implicit cases ee.cut is called whatever the value of cut, on the text
                // node or on the element holding the dot.
                if (isImplicitNode(param)) {
                    TextNode t = dot.getTextNode();
                    s = ee.cut(t, t);
                } else if (isImplicitElement(param)) {
                    Element parent = dot.getTextNode().getParentElement();
                    s = ee.cut(parent, parent);
                }
            } else {
                TextEditor te = view.getTextEditor();
                if (cut) {
                    s = te.cut(mark, dot);
                } else {
                    te.delete(mark, dot);
                }
            }

            mm.remove("MARK");
        }

        // The undo entry is labelled with the cut or delete text loaded from Msg.
        view.describeUndo(cut ? cutLabel : deleteLabel);

        if (cut) {
            Clipboard.put(view.getPanel(), s);
        }

        mm.endBatchMarking();
      
        return null;
    }

    /**
     * Both labels are looked up once, when the class is initialised.
     */
    private static final String deleteLabel = Msg.msg("D.delete");
    private static final String cutLabel = Msg.msg("D.cut");
}

/*
 * Sets, clears or toggles the read-only property of a node or the document, or switches the view's
 * editable flag. prepare picks the target and the operation from substrings of spec and from the
 * view's current selection, returning false when no single target can be found. doExecute then
 * applies op to targetNode, or to the view when targetNode is null, so prepare must run first.
 */
package com.obdelio.xmledit.cmd.edit;

import com.obdelio.xml.doc.Constants;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.Tree;
import com.obdelio.xmledit.cmd.RecordableCommand;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.NodeMark;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.view.DocumentView;

/**
 * Sets, removes or toggles the read-only status of a node, of the document
 * or of the view.
 */

public class SetReadOnly extends RecordableCommand
{
    /**
     * FALSE and TRUE store an explicit value, REMOVE deletes the node's own value, and TOGGLE
     * flips the current state.
     */
    public static enum Op {
        FALSE, TRUE, REMOVE, TOGGLE
    };

    private Op op;

    /**
     * The node whose read-only property is changed; null means the view.
     */
    private Node targetNode;

    public SetReadOnly()
    {
    }

    /**
     * spec is matched by substring: "[document]" wins over "[view]"; otherwise the selection
     * decides. A node selection needs any second selected mark on the same node. A caret needs the
     * mark at the same spot and spec containing "[implicitElement]" (the caret's parent element)
     * or "[implicitNode]" (its text node). Example: "[implicitElement]true" targets the caret's
     * parent element with op TRUE.
     */
    public boolean prepare(DocumentView view, String spec, int arg1, int arg2)
    {
        // Reset so a target from an earlier call is not reused.
        targetNode = null;

        if (spec != null && spec.indexOf("[document]") >= 0) {
            Document doc = view.getDocument();
            if (doc == null) {
                return false;
            }

            targetNode = doc;
        } else if (spec != null && spec.indexOf("[view]") >= 0) {
            // spec == [view]...
        } else {
            //
            // Parameter spec may contain [implicitElement] or
            // [implicitNode].
            //

            MarkManager marks = view.getMarkManager();
            if (marks == null) {
                return false;
            }

            NodeMark selectedNodeMark = marks.getSelected();

            if (selectedNodeMark != null) {
                // Be prudent.
                NodeMark selectedNodeMark2 = marks.getSelected2();
                if (selectedNodeMark2 != null) {
                    if (selectedNodeMark2.getNode() !=
                        selectedNodeMark.getNode()) {
                        return false;
                    }
                }

                targetNode = selectedNodeMark.getNode();
            } else {
                TextLocation dot = marks.getDot();
                if (dot == null) {
                    return false;
                }

                TextLocation mark = marks.getMark();
                if (mark != null) {
                    if (mark.getTextNode() != dot.getTextNode() ||
                        mark.getOffset() != dot.getOffset()) {
                        return false;
                    }
                }

                if (spec != null &&
                    spec.indexOf("[implicitElement]") >= 0) {
                    targetNode = dot.getTextNode().getParentElement();
                } else if (spec != null &&
                    spec.indexOf("[implicitNode]") >= 0) {
                    targetNode = dot.getTextNode();
                } else {
                    return false;
                }
            }
        }

        // The view target, null here, is exempt from the inclusion check.
        if (targetNode != null &&
            targetNode.lookupInclusion() != null) {
            // Not allowed on the content of an inclusion.
            return false;
        }

        op = Op.TOGGLE;
        if (spec != null) {
            // "false" is tested before "true", so a spec containing both gives FALSE; a spec with
            // none of the three words, or a null spec, gives TOGGLE.
            if (spec.indexOf("false") >= 0) {
                op = Op.FALSE;
            } else if (spec.indexOf("true") >= 0) {
                op = Op.TRUE;
            } else if (spec.indexOf("remove") >= 0) {
                op = Op.REMOVE;
            } else {
                op = Op.TOGGLE;
            }
        }

        return true;
    }

    protected Object doExecute(DocumentView view, String spec, int arg1, int arg2)
    {
        if (targetNode != null) {
            switch (op) {
            case FALSE:
                targetNode.putProperty(Constants.READ_ONLY_PROPERTY, Boolean.FALSE);
                break;

            case TRUE:
                targetNode.putProperty(Constants.READ_ONLY_PROPERTY, Boolean.TRUE);
                break;

            case REMOVE:
                targetNode.removeProperty(Constants.READ_ONLY_PROPERTY);
                break;

            case TOGGLE:
                {
                    // The new value is the opposite of the node's own value, or of the parent's
                    // looked-up value when the node has none. The property is removed instead of
                    // stored when the new value would equal the parent's. Example: parent
                    // read-only and node with no value stores FALSE; node TRUE under a parent that
                    // is not read-only removes it.
                    boolean readOnly = false;
                    Tree parent = targetNode.getParent();
                    if (parent != null) {
                        readOnly = (parent.lookupProperty(
                                Constants.READ_ONLY_PROPERTY) == Boolean.TRUE);
                    }

                    Boolean b = (Boolean) targetNode.getProperty(
                        Constants.READ_ONLY_PROPERTY);

                    if (b == Boolean.TRUE) {
                        if (! readOnly) {
                            targetNode.removeProperty(
                                Constants.READ_ONLY_PROPERTY);
                        } else {
                            targetNode.putProperty(
                                Constants.READ_ONLY_PROPERTY, Boolean.FALSE);
                        }
                    } else if (b == Boolean.FALSE) {
                        if (readOnly) {
                            targetNode.removeProperty(
                                Constants.READ_ONLY_PROPERTY);
                        } else {
                            targetNode.putProperty(
                                Constants.READ_ONLY_PROPERTY, Boolean.TRUE);
                        }
                    } else {
                        if (readOnly) {
                            targetNode.putProperty(
                                Constants.READ_ONLY_PROPERTY, Boolean.FALSE);
                        } else {
                            targetNode.putProperty(
                                Constants.READ_ONLY_PROPERTY, Boolean.TRUE);
                        }
                    }
                }
                break;
            }

            // All views are rebuilt unless the target is the document itself.
            if (targetNode != view.getDocument()) {
                DocumentView.rebuildAllViews(targetNode);
            }

            view.getElementEditor().setEditedElement(null);
            view.notifyContextChangeListeners();
        } else {
            // FALSE and REMOVE both make the view editable.
            switch (op) {
            case FALSE:
            case REMOVE:
                view.setEditable(true);
                break;

            case TRUE:
                view.setEditable(false);
                break;

            case TOGGLE:
                view.setEditable(! view.isEditable());
                break;
            }
        }

        // Always returns null.
        return null;
    }
}

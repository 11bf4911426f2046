/*
 * Changes the read-only property of a node, or the editable state of the whole view. Prepare picks
 * the target: the document for [document], no node for [view], and otherwise the selected node or
 * the caret's text node or parent element. Prepare also picks the operation from words in the
 * parameter. doExecute applies it to the node's property and then rebuilds the view, resets the
 * element editor and notifies listeners. When there is no target node, it switches the view's
 * editability instead.
 */
package com.obdelio.xmledit.cmd.edit;

import com.obdelio.xml.doc.Constants;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.Tree;
import com.obdelio.xmledit.cmd.RecordableCommand;
import com.obdelio.xmledit.edit.ElementEditor;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.NodeMark;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.view.DocumentView;

/**
 * Set, remove or toggle the read-only state of a node or of the view.
 */
public class SetReadOnly extends RecordableCommand
{
    /**
     * FALSE and TRUE store explicit values, REMOVE deletes the property, and TOGGLE flips the
     * current state.
     */
    public enum Op {FALSE, TRUE, REMOVE, TOGGLE};

    private Op op;
    private Node targetNode;

    public SetReadOnly() 
    {}

    public boolean prepare(DocumentView view, 
                           String param, int x, int y)
    {
        targetNode = null;

        // Options are found by substring search, so they may appear anywhere in the parameter.
        if (param != null && param.indexOf("[document]") >= 0) {
            Document document =	view.getDocument();
            if (document == null) {
                return false;
            }
            targetNode = document;

        } else if (param != null && param.indexOf("[view]") >= 0) {
            // No target node: the view itself is made (non-)editable.

        } else {
            MarkManager mm = view.getMarkManager();
            if (mm == null) {
                return false;
            }

            NodeMark ss = mm.getSelected();
            if (ss != null) {
                NodeMark ss2 = mm.getSelected2();
                if (ss2 != null) {
                    // Two different selected nodes give no single target.
                    if (ss2.getNode() != ss.getNode()) {
                        return false;
                    }
                }

                targetNode = ss.getNode();
            } else {
                TextLocation dot = mm.getDot();
                if (dot == null) {
                    return false;
                }

                TextLocation mark = mm.getMark();
                if (mark != null) {
                    // The caret can pick an implicit node only when no text range is marked.
                    if (mark.getTextNode() != dot.getTextNode() || 
                        mark.getOffset() != dot.getOffset()) {
                        return false;
                    }
                }

                if (param != null && param.indexOf("[implicitElement]") >= 0) {
                    targetNode = dot.getTextNode().getParentElement();
                } else if (param != null && param.indexOf("[implicitNode]") >= 0) {
                    targetNode = dot.getTextNode();
                } else {
                    return false;
                }
            }
        }

        if (targetNode != null) {
            // A node for which lookupInclusion returns a value is refused.
            if (targetNode.lookupInclusion() != null) {
                return false;
            }
        }

        op = Op.TOGGLE;
        if (param != null) {
            // The words are tested in this order, so a parameter containing both false and true
            // gives FALSE. With none of the words present, the operation stays TOGGLE.
            if (param.indexOf("false") >= 0) {
                op = Op.FALSE;
            } else if (param.indexOf("true") >= 0) {
                op = Op.TRUE;
            } else if (param.indexOf("remove") >= 0) {
                op = Op.REMOVE;
            } else {
                op = Op.TOGGLE;
            }
        }

        return true;
    }	

    protected Object doExecute(DocumentView view, 
                               String param, int x, int y)
    {
        if (targetNode != null) {
            switch (op) {
            case FALSE:
                targetNode.putProperty(Constants.READ_ONLY_PROPERTY,
                                       Boolean.FALSE);
                break;

            case TRUE:
                targetNode.putProperty(Constants.READ_ONLY_PROPERTY,
                                       Boolean.TRUE);
                break;

            case REMOVE:
                targetNode.removeProperty(Constants.READ_ONLY_PROPERTY);
                break;

            case TOGGLE:
                // Inherited is true only when the parent's lookupProperty yields Boolean.TRUE.
                // Each branch below works out the opposite of the node's current value, which for
                // an absent property is the inherited one. It removes the property when that
                // opposite equals the inherited value and stores it explicitly otherwise. For
                // example, an own TRUE under a non-read-only parent is removed, while an absent
                // value under a read-only parent becomes an explicit FALSE.
                Boolean inherited = Boolean.FALSE;
                Tree parent = targetNode.getParent();
                if (parent != null) {
                    inherited = 
                        parent.lookupProperty(Constants.READ_ONLY_PROPERTY) == 
                        Boolean.TRUE;
                }

                // Assumes that a stored read-only value is a Boolean. Comparing with == relies on
                // the shared Boolean.TRUE and Boolean.FALSE constants.
                Boolean value = (Boolean) targetNode.getProperty(Constants.READ_ONLY_PROPERTY);
                if (value == Boolean.TRUE) {
                    if (!inherited) {
                        targetNode.removeProperty(Constants.READ_ONLY_PROPERTY);
                    } else {
                        targetNode.putProperty(Constants.READ_ONLY_PROPERTY, 
                                               Boolean.FALSE);
                    }
                } else if (value == Boolean.FALSE) {
                    if (inherited) {
                        targetNode.removeProperty(Constants.READ_ONLY_PROPERTY);
                    } else {
                        targetNode.putProperty(Constants.READ_ONLY_PROPERTY, 
                                               Boolean.TRUE);
                    }
                } else {
                    if (inherited) {
                        targetNode.putProperty(Constants.READ_ONLY_PROPERTY, 
                                               Boolean.FALSE);
                    } else {
                        targetNode.putProperty(Constants.READ_ONLY_PROPERTY, 
                                               Boolean.TRUE);
                    }
                }

                break;
            }	

            Document document = view.getDocument();
            if (targetNode != document) {
                view.rebuildView(targetNode);
            }

            ElementEditor ee = view.getElementEditor();
            ee.setEditedElement(null);

            view.notifyContextChangeListeners();

        } else {
            // No target node, as set for [view]: FALSE and REMOVE both make the view editable,
            // TRUE makes it read-only, and TOGGLE inverts its current state.
            switch (op) {
            case FALSE:
            case REMOVE:
                view.setEditable(true);
                break;

            case TRUE:
                view.setEditable(false);
                break;

            case TOGGLE:
                view.setEditable(!view.isEditable());
                break;
            }
        }

        return null;
    }
}

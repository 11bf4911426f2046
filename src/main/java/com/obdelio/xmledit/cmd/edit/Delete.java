/*
 * Checks in prepare whether a deletion target exists and is deletable, then removes it in
 * doExecute: the node selection first, otherwise a non-empty mark–dot range, otherwise the element
 * or text node at the dot. The cut flag is fixed at construction and decides whether removed
 * content is put on the clipboard and which undo label is used. doExecute makes its mark changes
 * between beginMark and endMark and removes the marks describing the consumed selection or range.
 * The protected cut and delete helpers each make a single call into ElementEditor or TextEditor,
 * giving subclasses one hook per operation.
 */
package com.obdelio.xmledit.cmd.edit;

import com.obdelio.guiutil.Clipboard;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.TextNode;
import com.obdelio.xmledit.cmd.RecordableCommand;
import com.obdelio.xmledit.edit.ElementEditor;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.NodeMark;
import com.obdelio.xmledit.edit.TextEditor;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.view.DocumentView;

/**
 * Deletes (or cuts, see {@link Cut}):
 * <ul>
 *   <li>the selected nodes if there is a selection,</li>
 *   <li>otherwise the text range between the mark and the dot,</li>
 *   <li>otherwise, when the parameter ends with
 *       <code>[implicitElement]</code>, the element containing the dot,
 *       or, when it ends with <code>[implicitNode]</code>, the node
 *       containing the dot.</li>
 * </ul>
 *
 * <p>A parameter starting with <code>force</code> also allows deleting
 * nodes which can be replaced inside an editable element.</p>
 */

public class Delete extends RecordableCommand
{
    /**
     * When true, doExecute keeps the removed content as a string and puts it on the clipboard;
     * only the protected constructor can set it.
     */
    private final boolean cut;

    public Delete()
    {
	this(false);
    }

    protected Delete(boolean cut)
    {
	this.cut = cut;
    }

    public boolean prepare(DocumentView view, String param, int x, int y)
    {
        final MarkManager marks = view.getMarkManager();
        if (marks == null) {
            return false;
        }

        final ElementEditor edit = view.getElementEditor();

        NodeMark selected = marks.getSelected();
        if (selected != null) {
            Element parent = selected.getNode().getParentElement();
            // A selected node with no parent element cannot be deleted.
            if (parent == null) {
                return false;
            }

            NodeMark selected2 = marks.getSelected2();
            if (selected2 == null) {
                selected2 = selected;
            }

            // The editor must be pointed at the parent first, since canEditElement and canDelete
            // are both asked about its children node1..node2.
            edit.editElement(parent);
            Node node1 = selected.getNode();
            Node node2 = selected2.getNode();

            // Deletion is allowed outright when canDelete agrees, or, with a force prefix, when
            // the parent is editable and Node.canReplace accepts the range.
            if ((isForce(param) && edit.canEditElement() &&
                 Node.canReplace(node1, node2)) ||
                edit.canDelete(node1, node2)) {
                return true;
            }

        } else {
            final TextLocation dot = marks.getDot();
            final TextLocation mark = marks.getMark();
            if (dot != null) {
                if (mark != null &&
		    (mark.getTextNode() != dot.getTextNode() || 
		     mark.getOffset() != dot.getOffset())) {
                    // For a non-empty range the TextEditor alone decides.
                    return view.getTextEditor().canDelete(mark, dot);

                } else {
                    Node node = null;

                    // These tests match at the end, so one parameter can combine both markers,
                    // e.g. "force[implicitElement]" both forces and targets the enclosing element.
                    if (isImplicitElement(param)) {
                        node = dot.getTextNode().getParentElement();
                    } else if (isImplicitNode(param)) {
                        node = dot.getTextNode();
                    }

                    if (node != null) {
                        Element parent = node.getParentElement();
                        // A node whose parent has no parent element (the root) yields no parent
                        // here and is refused.
                        if (parent != null) {
                            edit.editElement(parent);

                            if ((isForce(param) && edit.canEditElement() &&
                                 Node.canReplace(node, node)) ||
                                edit.canDelete(node, node)) {
                                return true;
                            }
                        }
                    }
                }
            }
        }

        return false;
    }

    private static final boolean isForce(String param)
    {
        // Prefix test, independent of the suffix tests below.
        return param != null && param.startsWith("force");
    }

    private static final boolean isImplicitNode(String param)
    {
        return param != null && param.endsWith("[implicitNode]");
    }

    private static final boolean isImplicitElement(String param)
    {
        return param != null && param.endsWith("[implicitElement]");
    }

    /**
     * Undo labels are looked up once per class.
     */
    private static final String deleteLabel = Msg.msg("D.delete");
    private static final String cutLabel = Msg.msg("D.cut");

    protected Object doExecute(DocumentView view, 
			       String param, int x, int y)
    {
        final ElementEditor edit = view.getElementEditor();

        String contents = null;

        final MarkManager marks = view.getMarkManager();
        // Each mark removal below happens between this call and endMark, which runs after the
        // clipboard update.
        marks.beginMark();
        NodeMark selected = marks.getSelected();
        if (selected != null) {
            // deleteSelection

            NodeMark selected2 = marks.getSelected2();
            if (selected2 == null) {
                selected2 = selected;
            }

            // Only the cut variant keeps the removed content; plain delete leaves contents null on
            // this path.
            if (this.cut) {
                contents = cut(edit, selected.getNode(), selected2.getNode());
            } else {
                delete(edit, selected.getNode(), selected2.getNode());
            }

            // Both selection marks are dropped because the nodes they named have just been
            // removed.
            marks.remove("SELECTED");
            marks.remove("SELECTED2");

        } else {
            final TextLocation dot = marks.getDot();
            final TextLocation mark = marks.getMark();
            if (mark != null && 
		(mark.getTextNode() != dot.getTextNode() ||
		 mark.getOffset() != dot.getOffset())) {
                // deleteTextRange

                if (this.cut) {
                    // The mark is passed first and the dot second, in the same order prepare
                    // checked them.
                    contents = cut(view.getTextEditor(), mark, dot);
                } else {
                    delete(view.getTextEditor(), mark, dot);
                }

            } else {
                Node node = null;

                // Both implicit targets go through cut even without the cut flag; the returned
                // string reaches the clipboard only when cut is true.
                if (isImplicitElement(param)) {
                    Element parent = dot.getTextNode().getParentElement();
                    contents = cut(edit, parent, parent); // force use cut
                } else if (isImplicitNode(param)) {
                    node = dot.getTextNode();
                    contents = cut(edit, node, node); // force use cut
                }
            }

            // MARK is removed on every non-selection path, including the implicit ones, leaving
            // only the dot.
            marks.remove("MARK");
        }

        // The undo step is labelled by the cut flag, not by which target was removed.
        view.describeUndo((this.cut) ? cutLabel : deleteLabel);
        if (this.cut) {
            Clipboard.put(view.getPanel(), contents);
        }
        marks.endMark();

	return null;
    }

    /**
     * Protected one-line hooks so a subclass can change how nodes or text are cut or deleted.
     */
    protected String cut(ElementEditor edit, Node node1, Node node2)
    {
        return edit.cut(node1, node2);
    }

    protected String cut(TextEditor edit, TextLocation fromLocation, 
			 TextLocation toLocation)
    {
        return edit.cut(fromLocation, toLocation);
    }

    protected void delete(ElementEditor edit, Node node1, Node node2)
    {
        edit.delete(node1, node2);
    }

    protected void delete(TextEditor edit, TextLocation fromLocation,
			  TextLocation toLocation)
    {
        edit.delete(fromLocation, toLocation);
    }
}

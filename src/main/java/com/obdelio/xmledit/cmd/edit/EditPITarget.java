package com.obdelio.xmledit.cmd.edit;

import com.obdelio.guiutil.AWTUtil;
import com.obdelio.guiutil.Alert;
import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.ProcessingInstruction;
import com.obdelio.xmledit.cmd.RecordableCommand;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.NodeMark;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.view.DocumentView;

import javax.swing.JOptionPane;

/**
 * Changes the target of the selected processing instruction.
 *
 * <p>Without a target parameter, displays a JOptionPane showing the
 * current target, which can then be modified by the user.</p>
 *
 * <p>If the selection is empty and the dot is located inside a PI, the
 * parameter must start with <code>[implicitNode]</code> in order to edit
 * the target of this PI. The new target may follow the last
 * <code>]</code> of the parameter. An invalid target is reported in an
 * alert.</p>
 */

public class EditPITarget extends RecordableCommand
{
    /**
     * Set only when the target was typed in the dialog, not when it came from the parameter.
     */
    private String lastSpecifiedTarget;

    public EditPITarget()
    {
    }

    private static final String title = Msg.msg("EPT.title");
    private static final String message = Msg.msg("EPT.message");

    /**
     * Filled by prepare, read by doExecute and cleared after a successful execution.
     */
    private ProcessingInstruction pi;
    private String newTarget;

    public boolean prepare(DocumentView view, String param, int x, int y)
    {
        this.pi = null;
        this.newTarget = null;

        final MarkManager marks = view.getMarkManager();
        if (marks == null) {
            return false;
        }

        Node node;

        NodeMark selected = marks.getSelected();
        if (selected != null) {
            // Only a single selected node is accepted; a selected range disables the command.
            if (marks.getSelected2() != null) {
                return false;
            }
            node = selected.getNode();

        } else {
            final TextLocation dot = marks.getDot();
            if (dot == null) {
                return false;
            }

            final TextLocation mark = marks.getMark();
            if (mark != null && 
		(mark.getTextNode() != dot.getTextNode() ||
		 mark.getOffset() != dot.getOffset())) {
                return false;
            }

            if (!isImplicitNode(param)) {
                return false;
            }
            // The node holding the dot passes the check below only if it is a processing
            // instruction.
            node = dot.getTextNode();
        }

        if (node.getType() != Node.Type.PROCESSING_INSTRUCTION) {
            return false;
        }
        this.pi = (ProcessingInstruction) node;

        if (param != null) {
            this.newTarget = getTarget(param);
        }

        return this.pi.isEditable();
    }

    private static final boolean isImplicitNode(String param)
    {
        return (param != null && param.startsWith("[implicitNode]"));
    }

    /**
     * Returns the trimmed text after the last ], or null when it is empty or not a valid PI
     * target; without any ], the whole parameter is used. For "[implicitNode] foo" it returns
     * "foo".
     */
    private static final String getTarget(String param)
    {
        int lastBracket = param.lastIndexOf(']');
        if (lastBracket == param.length() - 1) {
            return null;
        } else {
            param = param.substring(lastBracket + 1).trim();
            if (param.length() > 0 && XMLText.isPITarget(param)) {
                return param;
            } else {
                return null;
            }
        }
    }

    protected Object doExecute(DocumentView view, 
			       String param, int x, int y)
    {
        final MarkManager marks = view.getMarkManager();

        boolean skipParse = false;

        // An invalid parameter target also yields null here, so it opens the dialog; only a typed
        // target can reach the alert below. Cancelling the dialog fails the command.
        if (this.newTarget == null) {
            skipParse = true;

            this.newTarget = (String) JOptionPane.showInputDialog(
		AWTUtil.getDialogAnchor(view.getPanel()),
		message, title, JOptionPane.QUESTION_MESSAGE,
		null, null, this.pi.getTarget());
            if (this.newTarget == null) {
                return EXECUTION_FAILED;
            }
        }

        if (!XMLText.isPITarget(this.newTarget)) {
	    view.getToolkit().beep();
            Alert.showError(view.getPanel(), 
			    Msg.msg("EPT.badTarget", this.newTarget));
	    return EXECUTION_FAILED;
        }

        if (skipParse) {
            this.lastSpecifiedTarget = this.newTarget;
        }
        
	// Replace the PI by a new one having the new target and make
	// this new PI the selection.

	marks.beginMark();

	// The target changes by replacement: a new PI with the same text takes the old one's place,
	// and the marks are moved onto it.
	final ProcessingInstruction newPI =
	    new ProcessingInstruction(this.newTarget, this.pi.getText());
	this.pi.getParent().replaceChild(this.pi, newPI);

        view.describeUndo(title);

        // The chosen target is recorded in the parameter, so replaying the command needs no
        // dialog.
        view.addToCommandHistory(this, makeParameter(param, this.newTarget),
				 title);

	marks.remove("SELECTED2");
	marks.remove("MARK");

	marks.set("SELECTED", newPI);
	view.moveDotInto(newPI);

	marks.endMark();

        this.pi = null;
        this.newTarget = null;

	return null;
    }

    /**
     * For "[implicitNode]" and target "foo" this gives "[implicitNode] foo"; without the prefix,
     * just "foo", which getTarget reads back whole.
     */
    private static final String makeParameter(String param, String target)
    {
        StringBuilder buf = new StringBuilder();
        if (isImplicitNode(param)) {
            buf.append("[implicitNode] ");
        }
        buf.append(target);
        return buf.toString();
    }

    public String getLastSpecifiedTarget()
    {
        return this.lastSpecifiedTarget;
    }
}

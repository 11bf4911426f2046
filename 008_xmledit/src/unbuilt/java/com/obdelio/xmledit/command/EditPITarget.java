/*
 * Changes the target of a processing instruction. prepareCommand finds the PI: the single selected
 * node, or, with a collapsed caret and a parameter starting "[implicitNode]", the node holding the
 * dot. It also takes any valid target written after the parameter's last ']' and stores both in
 * fields. executeCommand prompts for the target when none was given, validates it, and replaces
 * the PI in its parent by a new PI with the same text. It then records a history entry whose
 * parameter carries the chosen target, and moves the selection and dot onto the new node.
 */
package com.obdelio.xmledit.command;

import com.obdelio.xmledit.awtutil.AWTUtil;
import com.obdelio.xmledit.dialog.CommonDialog;
import com.obdelio.xmledit.doc.Node;
import com.obdelio.xmledit.doc.ProcessingInstruction;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.NodeMark;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.gadget.Command;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmledit.xmlutil.XMLUtil;

import javax.swing.JOptionPane;

/**
 * The command editPITarget. If not null, the parameter of the command
 * is the new target, optionally preceded by "[implicitNode]", which
 * allows editing the PI containing the dot.
 */
public class EditPITarget implements Command
{
    public EditPITarget() {
    }

    public boolean prepareCommand(Gadget gadget, String param, int x, int y) {
        DocumentView view = (DocumentView)gadget;
        // Both fields are cleared so a failed prepare leaves no PI or target from an earlier call.
        pi = null;
        newTarget = null;

        MarkManager mm = view.getMarkManager();
        if (mm == null) {
            return false;
        }

        Node node = null;
        NodeMark sel = mm.getSelected();
        if (sel != null) {
            if (mm.getSelected2() != null) {
                return false;
            }
            node = sel.getNode();
        } else {
            TextLocation dot = mm.getDot();
            if (dot == null) {
                return false;
            }

            TextLocation mark = mm.getMark();
            if (mark != null &&
                (mark.getTextNode() != dot.getTextNode() ||
                 mark.getOffset() != dot.getOffset())) {
                return false;
            }

            if (!isImplicitNode(param)) {
                return false;
            }

            // Only the node at the dot is tested; unlike a selection it must itself be the PI.
            node = dot.getTextNode();
        }

        // 2 is the node type of processing instructions.
        if (node.getNodeType() != 2) {
            return false;
        }

        pi = (ProcessingInstruction)node;

        if (param != null) {
            newTarget = getTarget(param);
        }

        // The command is offered only when the PI is editable.
        return pi.isEditable();
    }

    private static final boolean isImplicitNode(String param)
    {
        return (param != null && param.startsWith("[implicitNode]"));
    }

    /**
     * Takes the text after the last ']', trimmed. E.g. "[implicitNode] foo" has ']' at index 13,
     * giving "foo". "foo" with no ']' gives index -1 and the whole string. "[implicitNode]" ends
     * in ']' and gives null, so the user is prompted.
     */
    private static final String getTarget(String param)
    {
        String t = null;

        int p = param.lastIndexOf(']');
        if (p != param.length()-1) {
            t = param.substring(p+1).trim();
            // An empty or invalid target yields null, which also leads to the prompt instead of an
            // error.
            if (t.length() <= 0 || !XMLUtil.isPITarget(t)) {
                t = null;
            }
        }

        return t;
    }

    public Object executeCommand(Gadget gadget, String param, int x, int y) {
        DocumentView view = (DocumentView)gadget;
        MarkManager mm = view.getMarkManager();

        // The prompt starts with the PI's current target; cancelling returns null and fails the
        // command.
        if (newTarget == null) {
            newTarget = (String)JOptionPane.showInputDialog(
                AWTUtil.getFrame(view.getPanel()), 
                message, title,
                JOptionPane.QUESTION_MESSAGE, null, null, 
                pi.getTarget()); // Default.
        }
        if (newTarget == null) {
            return Command.EXECUTION_FAILED;
        }
        // A typed target is checked here because only targets taken from the parameter were
        // validated in prepareCommand.
        if (!XMLUtil.isPITarget(newTarget)) {
            view.getToolkit().beep();
            CommonDialog.showError(
                AWTUtil.getFrame(view.getPanel()), 
                Msg.msg("EPT.badTarget", newTarget));
            return Command.EXECUTION_FAILED;
        }

        mm.beginBatchMarking();

        // Replace old PI with new PI.

        ProcessingInstruction newPI = 
            new ProcessingInstruction(newTarget, pi.getText());
        // The old PI is swapped for a new node rather than modified, so the marks below are
        // pointed at newPI.
        pi.getParent().replaceChild(pi, newPI);

        view.describeUndo(title);
        // The stored parameter holds the chosen target, so replaying the history entry does not
        // prompt again.
        view.addToCommandHistory(this, makeParameter(param, newTarget), title);

        mm.remove("SELECTED2");
        mm.remove("MARK");
        mm.set("SELECTED", newPI);
        view.moveDotInto(newPI);

        mm.endBatchMarking();

        // Cleared after use so the next execution depends on a fresh prepareCommand.
        pi = null;
        newTarget = null;

        return null;
    }

    /**
     * Rebuilds a parameter that getTarget parses back to newTarget, keeping the "[implicitNode] "
     * prefix when the original had it.
     */
    private static final String makeParameter(String param, String newTarget)
    {
        StringBuffer buf = new StringBuffer();

        if (isImplicitNode(param)) {
            buf.append("[implicitNode] ");
        }
        buf.append(newTarget);

        return buf.toString();
    }

    private ProcessingInstruction pi = null;
    private String newTarget = null;

    private static final String title = Msg.msg("EPT.title");
    private static final String message = Msg.msg("EPT.message");
}

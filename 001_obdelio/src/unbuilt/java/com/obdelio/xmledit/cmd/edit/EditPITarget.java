/*
 * Renames the target of a processing instruction by swapping the instruction for a new one that
 * keeps the same text. prepare picks the selected node, may parse a target from the parameter, and
 * stores both in fields. doExecute reads those fields, so it must run after prepare. It prompts
 * when no target was parsed, replaces the node, records a replayable parameter and resets the
 * fields. A target typed in the prompt is remembered across executions as the prompt's default.
 */
package com.obdelio.xmledit.cmd.edit;

import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.ProcessingInstruction;
import com.obdelio.xmledit.cmd.RecordableCommand;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.view.DocumentView;

/**
 * Edits the target of a {@link com.obdelio.xml.doc.ProcessingInstruction}.
 * <p>
 * Recordable command.
 * <p>
 * Parameter: optional name of implicit node followed by the new target
 * of the processing instruction (<code>/&#91;implicitNode&#93;
 * rename/</code> syntax also supported).
 */
public class EditPITarget extends RecordableCommand
{
    /**
     * Creates an <code>EditPITarget</code>.
     */
    public EditPITarget()
    {
    }

    @Override
    public boolean
    prepare(DocumentView view, String param, int range0, int range1)
    {
	pi = null;
	newTarget = null;

	// An "[implicitNode]" prefix is passed on to the view's selection lookup; a null node or one
	// that is not a processing instruction disables the command.
	Node node = view.getSelectedNode(isImplicitNode(param));
	if (node == null ||
	    node.getType() != Node.Type.PROCESSING_INSTRUCTION)
	    return false;

	pi = (ProcessingInstruction) node;

	if (param != null)
	    newTarget = getTarget(param);
	// When the parsed target equals the current one there is nothing to modify, so editability is
	// not checked; a null newTarget never matches and leads to the prompt.
	if (pi.getTarget().equals(newTarget))
	    return true;

	Element parent = pi.getParentElement();

	// A changed target needs an editable parent element; an instruction with no parent element is
	// refused.
	return (parent != null && parent.isEditable());
    }

    private static final boolean isImplicitNode(String param)
    {
	return (param != null &&
		param.startsWith("[implicitNode]"));
    }

    /**
     * Takes the trimmed text after the last ']', so "[implicitNode] xml-stylesheet" gives
     * "xml-stylesheet", and a parameter with no ']' is used whole; an empty or invalid target
     * yields null, which makes doExecute prompt.
     */
    private static final String getTarget(String param)
    {
	int i = param.lastIndexOf(']');
	if (i == param.length() - 1)
	    return null;

	String target = param.substring(i+1).trim();

	return (target.length() > 0 && XMLText.isPITarget(target)) ?
	    target : null;
    }

    @Override
    protected Object
    doExecute(DocumentView view, String param, int range0, int range1)
    {
	final String title = Msg.msg("EPT.title");

	if (newTarget == null) {
	    newTarget = lastSpecifiedTarget;
	    if (newTarget == null)
		newTarget = pi.getTarget();

	    String message = Msg.msg("EPT.message");

	    com.obdelio.guiutil.PromptDialog dialog =
		new com.obdelio.guiutil.PromptDialog(view.getPanel(),
			false, false);
	    // A null result means the dialog was dismissed, which ends the command with
	    // EXECUTION_FAILED.
	    newTarget = dialog.getValue(title, message, newTarget,
		null, false);

	    if (newTarget == null) {
		pi = null;
		newTarget = null;
		return EXECUTION_FAILED;
	    }

	    if (! XMLText.isPITarget(newTarget)) {
		view.getToolkit().beep();

		String details = Msg.msg("EPT.badTarget", newTarget);
		com.obdelio.guiutil.Alert.showError(view.getPanel(), details);

		pi = null;
		newTarget = null;
		return EXECUTION_FAILED;
	    }
	    // else OK

	    lastSpecifiedTarget = newTarget;
	}

	if (! newTarget.equals(pi.getTarget())) {
	    MarkManager mgr = view.getMarkManager();
	    mgr.beginMark();

	    // Replaces the processing instruction by a new one.

	    ProcessingInstruction newPI =
		new ProcessingInstruction(newTarget, pi.getText());

	    // Replacing the node, rather than editing it, carries the same text over under the new
	    // target.
	    pi.getParent().replaceChild(pi, newPI);

	    view.describeUndo(title);
	    // The recorded parameter carries the chosen target, so replaying the command does not
	    // prompt.
	    view.addToCommandHistory(this, makeParameter(param, newTarget),
		title);

	    // Only the new instruction stays selected, and the dot moves into it.
	    mgr.remove("SELECTED2");
	    mgr.remove("MARK");
	    mgr.set("SELECTED", newPI);
	    view.moveDotInto(newPI);

	    mgr.endMark();
	}

	pi = null;
	newTarget = null;

	return null;
    }

    private static final String makeParameter(String param, String newTarget)
    {
	StringBuilder sbuf = new StringBuilder();

	if (isImplicitNode(param))
	    sbuf.append("[implicitNode] ");

	sbuf.append(newTarget);

	return sbuf.toString();
    }

    public String getLastSpecifiedTarget()
    {
	return lastSpecifiedTarget;
    }

    // EditPITarget's implementation detail ................................

    private ProcessingInstruction pi;
    private String newTarget;

    // Kept across executions.
    private String lastSpecifiedTarget;
}

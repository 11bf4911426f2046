/*
 * Renames an element in place. prepare resolves the target element and an optional name parsed
 * from the parameter, and stores both in fields. doExecute reads those fields, so prepare must run
 * first. doExecute prompts when no name was parsed, sets the name, records a replayable parameter
 * and clears the fields. A name typed in the prompt is kept across executions to seed the next
 * prompt.
 */
package com.obdelio.xmledit.cmd.edit;

import com.obdelio.xml.doc.Element;
import com.obdelio.xmledit.cmd.RecordableCommand;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.view.DocumentView;

/**
 * Changes the name of an {@link Element}.
 * <p>
 * Recordable command.
 * <p>
 * Parameter: optional name of implicit element followed by
 * the new name of the element (<code>/&#91;implicitElement&#93;
 * rename/</code> syntax also supported).
 */
public class ChangeElementName extends RecordableCommand
{
    /**
     * Creates a <code>ChangeElementName</code>.
     */
    public ChangeElementName()
    {
    }

    @Override
    public boolean
    prepare(DocumentView view, String param, int x, int y)
    {
	newName = null;
	element = view.getSelectedElement(isImplicitElement(param));

	if (element == null)
	    return false;

	if (param != null)
	    newName = getName(param);

	// Names are compared by reference; when the parsed name is the current one, nothing changes
	// and editability is not checked.
	if (newName == element.getName())
	    return true;

	if (! element.isEditable())
	    return false;

	return true;
    }

    private static final boolean isImplicitElement(String param)
    {
	return (param != null &&
		param.startsWith("[implicitElement]"));
    }

    /**
     * Parses the trimmed text after the last ']' as a name, so "[implicitElement] para" gives
     * "para"; a parameter ending with ']' yields null, which leads to the prompt.
     */
    private static final com.obdelio.xml.name.Name getName(String param)
    {
	int i = param.lastIndexOf(']');
	if (i == param.length() - 1)
	    return null;

	return com.obdelio.xml.name.Name.fromString(param.substring(i+1).trim());
    }

    @Override
    protected Object
    doExecute(DocumentView view, String param, int x, int y)
    {
	final String title = "Change Element Name";

	if (newName == null) {
	    String message = "New name:";

	    String initial = null;
	    // The remembered name is offered only when its namespace is the element's own, compared by
	    // reference; otherwise the current name is the default, and both are formatted relative to
	    // the element.
	    if (lastSpecifiedName != null &&
		lastSpecifiedName.namespace == element.getNamespace()) {
		initial = lastSpecifiedName.format(false, element);
	    } else {
		initial = element.getName().format(false, element);
	    }

	    com.obdelio.guiutil.PromptDialog dialog =
		new com.obdelio.guiutil.PromptDialog(view.getPanel(),
			false, false);
	    String s = dialog.getValue(title, message, initial, null, false);

	    if (s == null) {
		newName = null;
		element = null;
		return EXECUTION_FAILED;
	    }

	    // Parsing is done relative to the element, and null means the typed text is not a
	    // well-formed qualified name.
	    newName = com.obdelio.xml.name.Name.parse(s, false, element);
	    if (newName == null) {
		view.getToolkit().beep();

		String details = Msg.msg("FC.malformedQName", s);
		com.obdelio.guiutil.Alert.showError(view.getPanel(), details);

		newName = null;
		element = null;
		return EXECUTION_FAILED;
	    }
	    // else OK

	    lastSpecifiedName = newName;
	}

	if (newName != element.getName()) {
	    MarkManager mgr = view.getMarkManager();
	    mgr.beginMark();

	    element.setName(newName);

	    view.describeUndo(title);
	    // The recorded parameter holds the new name, so a replay sets it without prompting.
	    view.addToCommandHistory(this, makeParameter(param, newName), title);

	    mgr.remove("SELECTED2");
	    mgr.remove("MARK");
	    mgr.set("SELECTED", element);
	    view.ensureDotIsInside(element);

	    mgr.endMark();
	    // Context listeners are told after endMark, once the marks point at the renamed element.
	    mgr.notifyContextChangeListeners();
	}

	newName = null;
	element = null;

	return null;
    }

    private static final String makeParameter
	(String param, com.obdelio.xml.name.Name newName)
    {
	StringBuilder sbuf = new StringBuilder();

	if (isImplicitElement(param))
	    sbuf.append("[implicitElement] ");

	sbuf.append(newName.toString());

	return sbuf.toString();
    }

    // ChangeElementName's implementation detail ...........................

    private com.obdelio.xml.name.Name newName;
    private Element element;

    // Kept across executions.
    private com.obdelio.xml.name.Name lastSpecifiedName;
}

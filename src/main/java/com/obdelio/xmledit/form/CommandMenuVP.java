/*
 * A menu button view part whose items come from newline-separated label and value strings,
 * evaluated against the element each time the menu is requested. getMenuSpec pairs the nth label
 * with the nth value and derives each item's command parameter from that value. executeCommand
 * runs the command given through setCommand, with the chosen item's parameter, on the enclosing
 * document view.
 */
package com.obdelio.xmledit.form;

import com.obdelio.util.StringUtil;
import com.obdelio.xml.doc.Element;
import com.obdelio.xmledit.gadget.Command;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.gadget.MenuSpec;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledview.StyledElementView;
import com.obdelio.xmledit.styledview.StyledElementViewPart;
import com.obdelio.xmledit.stylesheet.StyleValue;
import com.obdelio.xmledit.view.DocumentView;

public class CommandMenuVP extends MenuButtonVP
{
    public CommandMenuVP(Style style, StyledElementView view,
			 StyledElementViewPart.Role role,
			 StyleValue labels, StyleValue values)
    {
	super(style, view, role);
	this.labels = labels;
	this.values = values;
    }

    public void setCommand(Command cmd)
    {
	this.cmd = cmd;
    }

    public void setCommandParameter(String cmdParam)
    {
	this.cmdParam = cmdParam;
    }

    // Overriding
    // ----------------------------------------

    public MenuSpec getMenuSpec()
    {
	Element elem = view.getElement();

	String[] valueStrings = StringUtil.EMPTY_LIST;
	if (values != null) {
	    String s = values.stringValue(elem);
	    if (s != null)
		valueStrings = StringUtil.split(s, '\n');
	}

	String[] labelStrings = StringUtil.EMPTY_LIST;
	if (labels != null) {
	    String s = labels.stringValue(elem);
	    if (s != null)
		labelStrings = StringUtil.split(s, '\n');
	}

	// Without labels, the values double as labels.
	if (labelStrings.length == 0)
	    labelStrings = valueStrings;

	// Extra entries on the longer list are dropped; 3 labels and 2 values give 2 items.
	int nitems = Math.min(labelStrings.length, valueStrings.length);
	if (nitems == 0)
	    return null;

	// A flat array alternating label and parameter, with item i stored at 2i and 2i+1.
	String[] items = new String[nitems*2];

	// Each parameter is cmdParam with the variable V bound to the item's value; the single slot in
	// subst is overwritten on every iteration.
	char[] vars = { 'V' };
	Object[] subst = new Object[1];

	for (int i = 0; i < nitems; ++i) {
	    items[2*i] = labelStrings[i];

	    subst[0] = valueStrings[i];

	    // If cmdParam is not set, use the value itself.
	    items[2*i+1] = 
		(cmdParam == null) 
		? valueStrings[i] 
		: StringUtil.substituteVars(cmdParam, vars, subst);
	}

	return createMenuSpec(items);
    }

    public Object executeCommand(Gadget gadget, String commandParameter, 
		                 int x, int y)
    {
	DocumentView docView = (DocumentView) getRoot();
	if (docView == null)
	    return null;

	// Exceptions from preparing or running the command go to reportCommandError instead of
	// propagating; the method always returns null.
	try {
	    if (cmd.prepareCommand(docView, commandParameter, -1, -1))
		cmd.executeCommand(docView, commandParameter, -1, -1);
	} catch (Exception e) {
	    reportCommandError(e, cmd, commandParameter);
	}
	return null;
    }

    private StyleValue labels;
    private StyleValue values;
    private Command cmd;
    private String cmdParam;
}

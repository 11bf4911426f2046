/*
 * Inserts one character at the caret, taken literally from a one-character parameter or by
 * unescaping a longer one. prepare requires a caret with no extended selection, in an editable
 * text node that has a view. The character must also be a valid XML character that the text view
 * accepts. doExecute inserts the string prepare stored, so prepare must succeed first.
 */
package com.obdelio.xmledit.cmd.edit;

import com.obdelio.util.StringUtil;
import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.TextNode;
import com.obdelio.xmledit.cmd.RecordableCommand;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmledit.view.TextNodeView;

public class InsertControlChar extends RecordableCommand
{
    @Override
    public boolean prepare(DocumentView view, String param, 
	int x, int y)
    {
	// Cleared first so that a failed prepare keeps no character from an earlier call.
	inserted = null;

	if (param == null)
	    return false;

	MarkManager markManager = view.getMarkManager();
	if (markManager == null)
	    return false;

	TextLocation dot = markManager.getDot();
	if (dot == null)
	    return false;

	TextLocation mark = markManager.getMark();

	// A mark at another node or offset means a selection is present, which this command refuses.
	if (mark != null &&
	    (mark.getTextNode() != dot.getTextNode() ||
		mark.getOffset() != dot.getOffset()))
	{
	    return false;
	}

	TextNode text = dot.getTextNode();
	if (!text.isEditable())
	    return false;

	TextNodeView textView = (TextNodeView) view.getNodeView(text);
	if (textView == null)
	    return false;

	if (param.length() == 1)
	    inserted = param;
	else
	{
	    // A longer parameter is accepted only if unescaping yields exactly one character.
	    inserted = StringUtil.unescape(param);
	    if (inserted.length() != 1)
		return false;
	}
	
	char control = inserted.charAt(0);

	return (XMLText.isXMLChar(control) &&
	    textView.acceptsControlChar(control));
    }
    
    @Override
    protected Object doExecute(DocumentView view, String param,
	int x, int y)
    {
	view.insertString(inserted);
	return null;
    }

    private String inserted;
}

package com.obdelio.xmledit.cmd;

import com.obdelio.xmledit.edit.XMLClipboard;
import com.obdelio.xmledit.gadget.Command;
import com.obdelio.xmledit.gadget.Gadget;

/**
 * Returns, as a string, the content (text or XML markup) of the clipboard.
 * The clipboard is <i>not</i> cleared.
 */
public final class ClipboardGet implements Command
{
    public ClipboardGet() {
    }

    /**
     * Set by prepareCommand and cleared by executeCommand, so a stale clipboard value is never
     * returned twice.
     */
    private String clipboardContent;

    public boolean prepareCommand(Gadget source, String parameter,
				  int requestX, int requestY)
    {
        clipboardContent = XMLClipboard.getInstance().get();
	// A null clipboard makes the command unpreparable, so executeCommand never runs without
	// content.
	return (clipboardContent != null);
    }

    public Object executeCommand(Gadget source, String parameter,
				 int requestX, int requestY)
    {
        String result = clipboardContent;
	clipboardContent = null;
	return result;
    }
}

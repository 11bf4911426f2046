/*
 * Cuts a node range, formatting it with the inclusion-aware clipboard format first and returning
 * that text, or the editor's own cut text when the formatted text is null.
 */
package com.obdelio.xmleditapp.command;

import com.obdelio.xmledit.command.Cut;
import com.obdelio.xmledit.doc.Node;
import com.obdelio.xmledit.edit.ElementEditor;

/**
 * Just like standard {@link Cut} but it handles inclusions.
 */
public class CutInclusionEnabled extends com.obdelio.xmledit.command.Cut
{
    private ClipboardFormatInclusionEnabled clipboardFormat = 
	new ClipboardFormatInclusionEnabled();

    public CutInclusionEnabled()
    {
    }

    protected String cut(ElementEditor editor, Node child1, Node child2)
    {
	// Runs before the cut, while the nodes are still in place.
	String textContent = clipboardFormat.doFormatNodes(child1, child2, false);

	String rawContent = editor.cut(child1, child2);

	return (textContent != null) ? textContent : rawContent;
    }
}

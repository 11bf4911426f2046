/*
 * Copies an element or a node range, preferring the text from the inclusion-aware clipboard format
 * and falling back to the element editor's copy when that text is null. Both results are computed
 * on every call, so the editor copy runs even when its text is not used.
 */
package com.obdelio.xmleditapp.command;

import com.obdelio.xmledit.command.Copy;
import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doc.Node;
import com.obdelio.xmledit.edit.ElementEditor;
import com.obdelio.xmledit.view.DocumentView;

/**
 * Same as {@link Copy} but it is inclusion enabled.
 */
public class CopyInclusionEnabled extends com.obdelio.xmledit.command.Copy
{
    private ClipboardFormatInclusionEnabled clipboardFormat = 
	new ClipboardFormatInclusionEnabled();

    public CopyInclusionEnabled()
    {
    }

    protected String copyElement(Element e, DocumentView view, String options)
    {
	String textContent = clipboardFormat.doFormatNodes(e, e, false);

	ElementEditor editor = view.getElementEditor();

	// The editor must be pointed at the element, or at the container below, before copy is called.
	editor.editElement(e);
	String rawContent = editor.copy();

	return (textContent != null) ? textContent : rawContent;
    }

    protected String copyNodeRange(Element container, 
	Node child1, Node child2, DocumentView view, String options)
    {
	String textContent = clipboardFormat.doFormatNodes(child1, child2, false);

	ElementEditor editor = view.getElementEditor();
	
	editor.editElement(container);
	String rawContent = editor.copy(child1, child2);

	return (textContent != null) ? textContent : rawContent;
    }
}

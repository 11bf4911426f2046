/*
 * Describes one run of differing child content inside a matched element pair. Each position is
 * either a Node or a TextOffset into a text node, and positionToNode reduces either kind to the
 * node that holds it.
 */
package com.obdelio.xmleditapp.cmd.diff;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.Text;
import com.obdelio.xmledit.edit.TextOffset;

public final class ContentChange extends Change
{
    /**
     * Inclusive bounds of the original content that was deleted or replaced. Both are null for a
     * pure insertion.
     */
    public final Object originalFirst;
    public final Object originalLast;
    /**
     * Set only for insertions: the original position the new content goes before. It is null when
     * the content is appended after the last original item.
     */
    public final Object insertionBefore;

    public final Object revisedFirst;
    public final Object revisedLast;
    /**
     * Mirror of insertionBefore for deletions: the revised position that follows the removed
     * content, or null at the end.
     */
    public final Object deletionBefore;

    public final boolean preserveSpace;

    public ContentChange(Element originalElement,
                         Object originalFirst, Object originalLast,
                         Object insertionBefore,
                         Element revisedElement,
                         Object revisedFirst, Object revisedLast,
                         Object deletionBefore,
                         boolean preserveSpace)
    {
        super(originalElement, revisedElement);

        this.originalFirst = originalFirst;
        this.originalLast = originalLast;
        this.insertionBefore = insertionBefore;

        this.revisedFirst = revisedFirst;
        this.revisedLast = revisedLast;
        this.deletionBefore = deletionBefore;

        this.preserveSpace = preserveSpace;
    }

    public static Node positionToNode(Object position)
    {
        // A null position falls through the cast and comes back as null. A TextOffset is replaced
        // by its text node, and any other object must be a Node or the cast fails.
        if (position == null || !(position instanceof TextOffset)) {
            return (Node) position;
        } else {
            return ((TextOffset) position).text;
        }
    }
}

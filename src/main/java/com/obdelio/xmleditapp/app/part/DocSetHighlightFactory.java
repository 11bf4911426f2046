/*
 * Builds highlights for a document view: selection marks get outline-style doc-set highlights, and
 * every other mark goes to the base factory.
 */
package com.obdelio.xmleditapp.app.part;

import com.obdelio.xmledit.edit.Mark;
import com.obdelio.xmledit.edit.NodeMark;
import com.obdelio.xmledit.view.BasicHighlightFactory;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmledit.view.Highlight;

final class DocSetHighlightFactory extends BasicHighlightFactory {
    public DocSetHighlightFactory(DocumentView docView) {
        super(docView);
    }

    public Highlight createHighlight(Mark mark) {
        Object id = mark.getId();

        // Ids are compared by identity, so only these exact string constants match, not equal
        // strings built elsewhere.
        if (id == "SELECTED") {
            return new DocSetHighlight(docView, (NodeMark) mark, 
                                       settings.nodeSelectionSettings);
        } else if (id == "SELECTED2") {
            // A secondary selection spans from the manager's primary selected node to this mark.
            // Without a primary selection, no highlight is made.
            NodeMark start = mark.getManager().getSelected();
            if (start == null) {
                // mark is stale.
                return null;
            }

            return new DocSetHighlight(docView, start, (NodeMark) mark, 
                                       settings.nodeSelectionSettings);
        } else {
            return super.createHighlight(mark);
        }
    }
}

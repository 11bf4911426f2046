/*
 * Outlines node selections in a document view instead of filling them. Each rectangle list is
 * painted separately: a single rectangle is drawn as its outline, and several rectangles get one
 * polygon around their envelope. The one-mark constructor passes a null end mark.
 */
package com.obdelio.xmleditapp.app.part;

import com.obdelio.xmledit.edit.NodeMark;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmledit.view.NodeHighlight;

import java.awt.Graphics;
import java.awt.Rectangle;

final class DocSetHighlight extends NodeHighlight {
    public DocSetHighlight(DocumentView docView, NodeMark mark,
                           NodeHighlight.Settings settings) {
        this(docView, mark, null, settings);
    }

    public DocSetHighlight(DocumentView docView, NodeMark start, NodeMark end,
                           NodeHighlight.Settings settings) {
        super(docView, start, end, settings);
    }

    public void paint(Graphics g) {
        g.setColor(settings.color);

        for (int i = 0, n = rectLists.length; i < n; ++i) {
            Rectangle[] rectList = rectLists[i];

            if (rectList.length == 1) {
                Rectangle rect = rectList[0];
                // Width and height shrink by one because drawRect covers width+1 by height+1
                // pixels, so a 10x4 rectangle would otherwise spill one pixel past its right and
                // bottom edges.
                g.drawRect(rect.x, rect.y, 
                           rect.width - 1, rect.height - 1);
            } else {
                // non-rectangular spans - highlight the envelope

                // ideally, you would like to highlight each separate
                // rectangular span, but it's complicated and not worth the
                // benefit.

                envelope.compute(rectList, rectList.length, points);
                
                // The envelope computation fills the points buffer just before this draw call uses
                // it.
                g.drawPolygon(points.x, points.y, points.count);
            }
        }
    }
}

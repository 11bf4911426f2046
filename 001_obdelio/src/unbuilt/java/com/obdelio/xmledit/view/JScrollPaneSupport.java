/*
 * Ties a DocumentPane's view to the viewport of a JScrollPane. As a component listener, it lays
 * out the view again to the viewport width on resize. As a change listener, it queues itself as a
 * Runnable on the event thread to bring the dot back into view after the viewport changes. It also
 * replaces the scroll pane's home, end, up and down actions so that reaching an edge of the
 * document moves the dot there. Dot moves and dot tracking happen only in the master view, with no
 * mark and no selection.
 */
package com.obdelio.xmledit.view;

import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.TextLocation;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/// A JScrollPaneSupport makes a DocumentPane work inside a JScrollPane.
///
public class JScrollPaneSupport extends ComponentAdapter 
    implements ChangeListener, Runnable {
    private DocumentView docView;
    private JViewport viewport;
    private boolean tracksViewportWidth;
    /**
     * When true, each viewport change made with no mark or selection schedules ensureDotIsVisible.
     */
    private boolean ensureDotIsVisible;
    /**
     * Set while run executes, so viewport changes caused by ensureDotIsVisible itself do not
     * schedule another run.
     */
    private boolean makingSureDotIsVisible;
    /**
     * Reused buffer for viewport sizes, so no new Dimension is made on each resize or scroll.
     */
    private Dimension dim;

    public JScrollPaneSupport(DocumentPane docPane, JScrollPane scrollPane) {
        dim = new Dimension();
        
        docView = docPane.getDocumentView();

        viewport = scrollPane.getViewport();
        tracksViewportWidth = true;
        ensureDotIsVisible = true;

        makingSureDotIsVisible = false;

        viewport.addComponentListener(this);
        viewport.addChangeListener(this);

        customizeScrollActions(docPane, scrollPane);
    }

    /// Replace default actions "scrollHome" and "scrollEnd" by our own
    /// version: put the dot at the beg. (resp. end) of the document, not
    /// just move the scroll pane to its upper-left (resp. lower-right)
    /// corner. Actions "scrollUp" and "scrollDown" also move the dot
    /// once the beg. (resp. end) of the document is reached.
    ///
    private void customizeScrollActions(final DocumentPane docPane, 
                                        JScrollPane scrollPane) {
        // Each action is replaced only if the scroll pane's map already has one under that name.
        ActionMap map = scrollPane.getActionMap();

        Action action = map.get("scrollHome");
        if (action != null) {
            map.put("scrollHome", new AbstractAction() {
                public void actionPerformed(ActionEvent e) {
                    // Scrolls to the top-left pixel of the view, then moves the dot to the start
                    // of the document.
                    docView.makeRectangleVisible(0, 0, 1, 1);
                    moveDot(true);
                }
            });
        }

        action = map.get("scrollEnd");
        if (action != null) {
            map.put("scrollEnd", new AbstractAction() {
                public void actionPerformed(ActionEvent e) {
                    docView.makeRectangleVisible(docView.width - 1,
                                                 docView.height - 1, 1, 1);
                    moveDot(false);
                }
            });
        }

        // The original scrollUp is captured and still performed first; the dot moves only if the
        // view top is then at or above 0.
        final Action scrollUpAction = map.get("scrollUp");
        if (scrollUpAction != null) {
            map.put("scrollUp", new AbstractAction() {
                public void actionPerformed(ActionEvent e) {
                    scrollUpAction.actionPerformed(e);
                    if (viewport.getViewPosition().y <= 0) {
                        moveDot(true);
                    }
                }
            });
        }

        final Action scrollDownAction = map.get("scrollDown");
        if (scrollDownAction != null) {
            map.put("scrollDown", new AbstractAction() {
                public void actionPerformed(ActionEvent e) {
                    scrollDownAction.actionPerformed(e);

                    Point p = viewport.getViewPosition();
                    viewport.getSize(dim);
                    // The bottom counts as reached when the view position plus the viewport height
                    // covers the pane: with a 1000-pixel pane and a 300-pixel viewport, y = 700
                    // triggers the move.
                    if (p.y >= docPane.getHeight() - dim.height) {
                        moveDot(false);
                    }
                }
            });
        }
    }

    private void moveDot(boolean toBegin) {
        if (docView.isMasterView()) {
            MarkManager markManager = docView.getMarkManager();

            // The dot moves only when nothing is marked or selected, so these actions leave an
            // existing selection as it is.
            if (markManager != null && 
                markManager.getMark() == null && 
                markManager.getSelected() == null) {
                TextLocation location = markManager.getDot();
                if (location != null) {
                    if (toBegin) {
                        location.moveToDocumentBegin();
                    } else {
                        location.moveToDocumentEnd();
                    }
                }
            }
        }
    }

    public DocumentView getDocumentView() {
        return docView;
    }

    public JViewport getViewport() {
        return viewport;
    }

    /// Specifies whether the document view is laid out to the width
    /// of the viewport.
    ///
    public void setViewportWidthTracked(boolean tracks) {
        tracksViewportWidth = tracks;
    }

    public boolean isViewportWidthTracked() {
        return tracksViewportWidth;
    }

    public void setDotAlwaysVisible(boolean flag) {
        ensureDotIsVisible = flag;
    }

    public boolean isDotAlwaysVisible() {
        return ensureDotIsVisible;
    }

    public void componentResized(ComponentEvent e) {
        if (tracksViewportWidth) {
            viewport.getSize(dim);

            int width = dim.width;
            // Lays the view out one pixel narrower than the viewport, for example 500 to 499,
            // keeping widths 0 and 1 as they are; the height is passed as -1.
            docView.layout(width > 1 ? width - 1 : width, -1);

            docView.repaint(true);
        }
    }

    public void stateChanged(ChangeEvent e) {
        // Make sure that the dot is visible.
        if (ensureDotIsVisible && ! makingSureDotIsVisible &&
            docView.isMasterView()) {
            MarkManager markManager = docView.getMarkManager();

            if (markManager != null && 
                markManager.getMark() == null && 
                markManager.getSelected() == null) {
                // Deferred with invokeLater, so the dot is made visible only after this listener
                // and the current viewport change have finished.
                SwingUtilities.invokeLater(this);
            }
        }
    }

    public void run() {
        // The flag is set around the call and cleared in finally, so an exception from
        // ensureDotIsVisible cannot leave tracking switched off.
        makingSureDotIsVisible = true;
        try {
            docView.ensureDotIsVisible();
        } finally {
            makingSureDotIsVisible = false;
        }
    }
}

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

/**
   Extends a {@link
   com.obdelio.xmledit.view.DocumentPane DocumentPane}'s
   {@link javax.swing.JScrollPane JScrollPane} to automatically track
   the width of the enclosing {@link javax.swing.JViewport
   JViewport}.
   <p>
   Can also ensure that the dot is always visible, even upon mouse
   scrolling, <i>Page Down</i>-ing, <i>Page Up</i>-ing, or
   <i>Home</i>-ing the document. It is done by changing the location
   of the dot as needed during mouse scrolling, <i>Page Down</i>,
   <i>Page Up</i> or <i>Home</i>.
*/
public class JScrollPaneSupport extends ComponentAdapter
    implements ChangeListener, Runnable
{
    public JScrollPaneSupport(DocumentPane docPane,
        JScrollPane scrollPane)
    {
        docView = docPane.getDocumentView();

        viewport = scrollPane.getViewport();
        tracksViewportWidth = true;
        ensureDotIsVisible = true;
        makingSureDotIsVisible = false;

        // Blit scrolling copies the already painted area and repaints only the newly exposed
        // strip.
        viewport.setScrollMode(JViewport.BLIT_SCROLL_MODE);
        viewport.addComponentListener(this);
        viewport.addChangeListener(this);

        customizeScrollActions(docPane, scrollPane);
    }

    // Customize Home, End, Page Up and Page Down scrolling.
    private void customizeScrollActions(final DocumentPane docPane, 
        JScrollPane scrollPane)
    {
        ActionMap actionMap = scrollPane.getActionMap();
        Action action;

        // Each scroll action is replaced only if the scroll pane's action map already defines it.
        action = actionMap.get("scrollHome");
        if (action != null) {
            actionMap.put("scrollHome", 
                new AbstractAction() {
                    public void actionPerformed(ActionEvent e) {
                        // Scrolls to the top-left corner, then puts the dot at the document start
                        // so it stays visible.
                        docView.makeRectangleVisible(0, 0, 1, 1);
                        moveDot(true);
                    }});
        }

        action = actionMap.get("scrollEnd");
        if (action != null) {
            actionMap.put("scrollEnd", 
                new AbstractAction() {
                    public void actionPerformed(ActionEvent e) {
                        // The bottom-right pixel is width - 1, height - 1; a 1 x 1 rectangle there
                        // scrolls to the very end.
                        docView.makeRectangleVisible(
                            docView.width - 1,
                            docView.height - 1,
                            1, 1);
                        moveDot(false);
                    }});
        }

        final Action scrollUpAction = actionMap.get("scrollUp");
        if (scrollUpAction != null) {
            actionMap.put("scrollUp", 
                new AbstractAction() {
                    public void actionPerformed(ActionEvent e) {
                        // Runs the original scroll first; the dot moves to the start only when the
                        // view has reached the top.
                        scrollUpAction.actionPerformed(e);

                        if (viewport.getViewPosition().y <= 0) {
                            moveDot(true);
                        }
                    }});
        }

        final Action scrollDownAction = actionMap.get("scrollDown");
        if (scrollDownAction != null) {
            actionMap.put("scrollDown", 
                new AbstractAction() {
                    public void actionPerformed(ActionEvent e) {
                        scrollDownAction.actionPerformed(e);

                        Point pt = viewport.getViewPosition();
                        viewport.getSize(dim);
                        // At the bottom when the view position is at least pane height minus
                        // viewport height, e.g. 1000 - 400 = 600.
                        if (pt.y >= docPane.getHeight() - dim.height) {
                            moveDot(false);
                        }
                    }});
        }
    }

    /**
     * Moves the dot only in the master view, when editing is allowed and neither a tag mark nor a
     * selected placeholder is active; a null dot is left as is.
     */
    private void moveDot(boolean toDocBegin)
    {
        // We're in the master view.
        if (!docView.isMasterView()) {
            return;
        }

        MarkManager markMgr = docView.getMarkManager();
        if (markMgr == null || // Read-only.
            markMgr.getMark() != null || // Start-tag or end-tag edition.
            markMgr.getSelected() != null) { // TABLE or GRAPHICS placeholder.
            return;
        }

        TextLocation dot = markMgr.getDot();

        if (dot != null) {
            if (toDocBegin) {
                dot.moveToDocumentBegin();
            } else {
                dot.moveToDocumentEnd();
            }
        }
    }

    /**
       Returns the document view associated with this viewport.
    */
    public DocumentView getDocumentView() 
    {
        return docView;
    }

    /**
       Returns the viewport enhanced by this object.
    */
    public JViewport getViewport() 
    {
        return viewport;
    }

    /**
       Specifies whether the document view's width should track 
       the viewport width.
       Default value: <b>true</b>.
    */
    public void setViewportWidthTracked(boolean flag)
    {
        tracksViewportWidth = flag;
    }

    /**
       Tells whether the document view's width tracks the viewport
       width.
    */
    public boolean isViewportWidthTracked()
    {
        return tracksViewportWidth;
    }

    /**
       Specifies whether the dot should be always visible, even
       <i>Home</i>, <i>Page Up</i> and <i>Page Down</i>, mouse
       scrolling, and so on.
       Default value: <b>true</b>.
    */
    public void setDotAlwaysVisible(boolean flag)
    {
        ensureDotIsVisible = flag;
    }

    /**
       Tells whether the dot should be always visible, even
       <i>Home</i>, <i>Page Up</i> and <i>Page Down</i>, mouse
       scrolling, and so on.
    */
    public boolean isDotAlwaysVisible()
    {
        return ensureDotIsVisible;
    }

    // ---

    // From ComponentListener
    public void componentResized(ComponentEvent ce)
    {
        if (tracksViewportWidth) {
            viewport.getSize(dim);
            // Re-lays the document to the new viewport width; -1 is passed as the height argument.
            docView.layout(dim.width, -1);
            docView.repaint(true);
        }
    }

    // Called repetitively during scrolling.
    // From ChangeListener
    public void stateChanged(ChangeEvent ce) 
    {
        // Skips while run() is adjusting the dot, so the scrolling it causes does not queue yet
        // another pass.
        if (ensureDotIsVisible && !makingSureDotIsVisible &&
            docView.isMasterView()) {
            MarkManager markMgr = docView.getMarkManager();
            if (markMgr != null && // Not read-only.
                markMgr.getMark() == null && // No start-tag or end-tag edition.
                markMgr.getSelected() == null) { // No TABLE or GRAPHICS placeholder.
                // Deferred to after the current scroll event, so the check uses the final viewport
                // position.
                SwingUtilities.invokeLater(this);
            }
        }
    }

    // From Runnable
    public void run()
    {
        // The flag is cleared in finally so one failure does not disable later change events.
        makingSureDotIsVisible = true;

        try {
            docView.ensureDotIsVisible();
        } finally {
            makingSureDotIsVisible = false;
        }
    }

    // ---

    // The document view to which this viewport is associated.
    private DocumentView docView;

    // The viewport we enhance.
    private JViewport viewport;

    // True, when the document view's width tracks the viewport width.
    private boolean tracksViewportWidth;

    // True, when the dot is always visible.
    private boolean ensureDotIsVisible;

    // True, when ensuring that the dot is visible.
    private boolean makingSureDotIsVisible;

    // A reusable Dimension, to avoid garbage.
    private Dimension dim = new Dimension();
}

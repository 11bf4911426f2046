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
   Makes a {@link DocumentView} displayed in a JScrollPane follow the
   width of the viewport and keeps its dot visible while scrolling.

   <p>Also replaces the "scrollHome", "scrollEnd", "scrollUp" and
   "scrollDown" actions of the JScrollPane by actions which move the
   dot to the document begin or end when the corresponding end of
   the document is reached.
*/
public class JScrollPaneSupport
    extends ComponentAdapter implements ChangeListener, Runnable
{
    private DocumentView docView;
    private JViewport viewport;

    private boolean tracksViewportWidth;
    private boolean ensureDotIsVisible;

    // True while making sure the dot is visible.
    private boolean makingSureDotIsVisible;

    // Temporary variable...
    private Dimension dim = new Dimension();

    /**
     * Starts with width tracking and dot tracking on, and registers itself on the viewport for
     * resize and scroll events.
     */
    public JScrollPaneSupport(DocumentPane docPane, JScrollPane scrollPane)
    {
	this.docView = docPane.getDocumentView();
	this.viewport = scrollPane.getViewport();

	tracksViewportWidth = true;
	ensureDotIsVisible = true;
	makingSureDotIsVisible = false;

	viewport.setScrollMode(JViewport.BLIT_SCROLL_MODE);
	viewport.addComponentListener(this);
	viewport.addChangeListener(this);

	customizeScrollActions(docPane, scrollPane);
    }

    /**
     * Each scroll action is replaced only if the JScrollPane already defines it. scrollUp and
     * scrollDown wrap the original action, which runs first, so the viewport position checked
     * afterwards is the new one.
     */
    private void customizeScrollActions(DocumentPane docPane,
					JScrollPane scrollPane)
    {
	ActionMap actionMap = scrollPane.getActionMap();

	if (actionMap.get("scrollHome") != null) {
	    actionMap.put("scrollHome",
			  new AbstractAction()
		{
		    public void actionPerformed(ActionEvent e)
		    {
			// Scroll to document start.
			docView.makeRectangleVisible(0, 0, 1, 1);

			// Move dot at document begin.
			moveDot(true);
		    }
		});
	}

	if (actionMap.get("scrollEnd") != null) {
	    actionMap.put("scrollEnd",
			  new AbstractAction()
		{
		    public void actionPerformed(ActionEvent e)
		    {
			// Scroll to document end.
			docView.makeRectangleVisible(docView.width - 1,
						     docView.height - 1,
						     1, 1);

			// Move dot at document end.
			moveDot(false);
		    }
		});
	}

	final Action scrollUpAction = actionMap.get("scrollUp");
	if (scrollUpAction != null) {
	    actionMap.put("scrollUp",
			  new AbstractAction()
		{
		    public void actionPerformed(ActionEvent e)
		    {
			scrollUpAction.actionPerformed(e);

			Point p = viewport.getViewPosition();
			if (p.y <= 0) {
			    // Move dot at document begin.
			    moveDot(true);
			}
		    }
		});
	}

	final Action scrollDownAction = actionMap.get("scrollDown");
	if (scrollDownAction != null) {
	    actionMap.put("scrollDown",
			  new AbstractAction()
		{
		    public void actionPerformed(ActionEvent e)
		    {
			scrollDownAction.actionPerformed(e);

			Point p = viewport.getViewPosition();
			viewport.getSize(dim);

			// Treated as the bottom once the view position reaches the pane height minus the
			// viewport height. For example, with a pane 1000 pixels high and a viewport 300 pixels
			// high, this is true from y = 700.
			if (p.y >= (docPane.getHeight() - dim.height)) {
			    // Move dot at document end.
			    moveDot(false);
			}
		    }
		});
	}
    }

    /**
     * Only the master view moves the dot, and only when nothing is marked or selected, so an
     * existing selection is left alone.
     */
    private void moveDot(boolean moveToDocumentBegin)
    {
	if (docView.isMasterView()) {
	    MarkManager markMngr = docView.getMarkManager();

	    if (markMngr != null &&
		markMngr.getMark() == null &&
		markMngr.getSelected() == null) {
		TextLocation dot = markMngr.getDot();

		if (dot != null) {
		    if (moveToDocumentBegin) {
			// Move dot at document begin.
			dot.moveToDocumentBegin();
		    }
		    else {
			// Move dot at document end.
			dot.moveToDocumentEnd();
		    }
		}
	    }
	}
    }

    public DocumentView getDocumentView()
    {
	return docView;
    }

    public JViewport getViewport()
    {
	return viewport;
    }

    /**
       Specify whether or not the width of the DocumentView is
       modified to fill the viewport width. The default is true.

       @param flag true to match the viewport's width, false not to.
     */
    public void setViewportWidthTracked(boolean flag)
    {
	tracksViewportWidth = flag;
    }

    public boolean isViewportWidthTracked()
    {
	return tracksViewportWidth;
    }

    /**
       Specify whether or not the dot of the master view is made
       visible again whenever the viewport is scrolled while nothing
       is marked or selected. The default is true.

       @param flag true to keep the dot visible, false not to.
     */
    public void setDotAlwaysVisible(boolean flag)
    {
	ensureDotIsVisible = flag;
    }

    public boolean isDotAlwaysVisible()
    {
	return ensureDotIsVisible;
    }

    /**
     * The view is laid out again at the viewport width minus one pixel when that width is more
     * than 1. A height of -1 is passed to layout.
     */
    public void componentResized(ComponentEvent e)
    {
	if (tracksViewportWidth) {
	    viewport.getSize(dim);
	    int width = dim.width;
	    if (width > 1) {
		// Leave one pixel of slack.
		width = width - 1;
	    }

	    docView.layout(width, -1);
	    docView.repaint(true);
	}
    }

    /**
     * Scrolling caused by run() itself also fires this listener; makingSureDotIsVisible stops that
     * from scheduling yet another run.
     */
    public void stateChanged(ChangeEvent e)
    {
	if (ensureDotIsVisible && !makingSureDotIsVisible) {
	    if (docView.isMasterView()) {
		MarkManager markMngr = docView.getMarkManager();
		if (markMngr != null &&
		    markMngr.getMark() == null &&
		    markMngr.getSelected() == null) {
		    // Make the dot visible once the current event
		    // has been processed.
		    SwingUtilities.invokeLater(this);
		}
	    }
	}
    }

    /**
     * The flag is reset in a finally block, so an exception in ensureDotIsVisible cannot leave dot
     * tracking turned off for good.
     */
    public void run()
    {
	makingSureDotIsVisible = true;
	try {
	    docView.ensureDotIsVisible();
	}
	finally {
	    makingSureDotIsVisible = false;
	}
    }
}

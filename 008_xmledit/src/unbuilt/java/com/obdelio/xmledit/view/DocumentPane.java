package com.obdelio.xmledit.view;

import com.obdelio.xmledit.gadget.GadgetPanel;
import com.obdelio.xmledit.gadget.RootGadget;

import java.awt.Dimension;
import java.awt.Event;
import java.awt.FontMetrics;
import java.awt.KeyboardFocusManager;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.util.HashSet;

import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;

/**
 * Implementation of document view component for applications.
 *
 * <p>
 * Use DocumentPane when you want to put a view of an XML document in
 * an application GUI.
 *
 * <p>
 * DocumentPane wraps a {@link DocumentView} object.
 *
 * <p>
 * By default, two focus traversal keys are defined for within a
 * document: tab and shift tab. They can be modified using
 * {@link #setFocusTraversalKeys(int,java.util.Set)}.
 */
public class DocumentPane extends GadgetPanel
    implements Scrollable
{
    private int horizScrollUnit;
    private int vertScrollUnit;

    /**
     * Only Tab and Shift-Tab traverse within the pane. Ctrl-Tab therefore stays available to the
     * binding that inserts a tab character.
     */
    private static HashSet forwardTraversalKeys = new HashSet();
    private static HashSet backwardTraversalKeys = new HashSet();

    static {
	forwardTraversalKeys.add(
	    KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0));
	backwardTraversalKeys.add(
	    KeyStroke.getKeyStroke(KeyEvent.VK_TAB, Event.SHIFT_MASK));
    }

    /**
     * Constructor. Contructs a new DocumentPane. Internally, a new
     * {@link DocumentView} object is created and setup.
     *
     * @see #getDocumentView
     */    
    public DocumentPane()
    {
	// Making the pane a focus cycle root sends Tab and Shift-Tab through
	// DocumentFocusTraversalPolicy. That policy keeps focus on the pane and moves the caret
	// instead.
	setFocusCycleRoot(true);
	setFocusTraversalPolicy(
	    DocumentFocusTraversalPolicy.INSTANCE);
	setFocusTraversalKeys(
	    KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, 
	    forwardTraversalKeys);
	setFocusTraversalKeys(
	    KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS, 
	    backwardTraversalKeys);

	// These are just default values.
	FontMetrics fontMetrics = getFontMetrics(getFont());
	// These values are computed from the font at construction and are not updated if the font
	// changes later.
	horizScrollUnit = fontMetrics.getMaxAdvance();
	vertScrollUnit = fontMetrics.getHeight();
    }

    /**
     * Is this object focusable?
     *
     * <p>
     * A DocumentPane is focusable (i.e., it accepts keyboard input) if its
     * DocumentView is editable, (see {@link DocumentView#isEditable})
     * and if it holds a true Document.
     */    
    public boolean isFocusable()
    {
	// With no document, or when the view is not editable, the pane refuses keyboard focus. The
	// focus policy methods then never receive it as the current component.
	DocumentView documentView = (DocumentView) root;
	return documentView.isEditable() && documentView.getDocument() != null;
    }
    
    /**
     * Creates the DocumentView object used as the root gadget.
     */
    protected RootGadget createRootGadget()
    {
	return new DocumentView(this);
    }

    /**
     * Add this DocumentPane to a scrollpane. Note the special result.
     * If you use scrollpanes with DocumentPane(s), use this method to 
     * add a DocumentPane to a scrollpane.
     * 
     * <p>
     * Note: This method calls
     * <code>scrollPane.setViewportView(documentPane)</code>.
     * 
     * @return a new JScrollPaneSupport object
     */
    public JScrollPaneSupport addToScrollPane(JScrollPane scrollPane)
    {
        // The pane must become the viewport view before JScrollPaneSupport is created from both
        // objects.
        scrollPane.setViewportView(this);
        return new JScrollPaneSupport(this, scrollPane);
    }

    /**
     * Retrieves the DocumentView object of this component. 
     */
    public DocumentView getDocumentView()
    {
	return (DocumentView) root;
    }

    // ---------------------------------------------------------------------
    // Scrollable implementation.

    /** Scrollable. Maximum char advance horizontally, line height vertically. */
    public int getScrollableUnitIncrement(Rectangle visibleRect, 
	int orientation, int direction)
    {
	return (orientation == SwingConstants.HORIZONTAL ?
	    horizScrollUnit : vertScrollUnit);
    }

    /** Scrollable. Scrolls by the size of the visible rectangle. */
    public int getScrollableBlockIncrement(Rectangle visibleRect, 
	int orientation, int direction)
    {
	return (orientation == SwingConstants.HORIZONTAL ?
	    visibleRect.width : visibleRect.height);
    }

    // Scrollable. viewportSize=getPreferredSize().
    public Dimension getPreferredScrollableViewportSize()
    {
	return getPreferredSize();
    }

    // Scrollable.
    public boolean getScrollableTracksViewportWidth()
    {
	return false;
    }

    // Scrollable.
    public boolean getScrollableTracksViewportHeight()
    {
	return false;
    }
}

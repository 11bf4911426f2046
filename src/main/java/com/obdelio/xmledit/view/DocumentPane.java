package com.obdelio.xmledit.view;

import com.obdelio.xmledit.gadget.GadgetPanel;
import com.obdelio.xmledit.gadget.RootGadget;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FocusTraversalPolicy;
import java.awt.FontMetrics;
import java.awt.KeyboardFocusManager;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.im.InputMethodRequests;
import java.util.HashSet;

import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;

/**
   The component on which the {@link DocumentView DocumentView} is
   painted.
   <a name="wrap"/>
   <p>
   Can be wrapped into a scrollpane using
   {@link #addToScrollPane addToScrollPane}:
   <pre>
DocumentPane docPane = new DocumentPane();
DocumentView docView = docPane.getDocumentView();
// Set docView's width to docPane's width and track any width changes.
JScrollPane scrollpane = docPane.addToScrollPane(
    new JScrollPane(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
                    JScrollPane.HORIZONTAL_SCROLLBAR_NEVER));
   </pre>
*/
public class DocumentPane extends GadgetPanel implements Scrollable
{
    /**
     * Makes the pane its own focus cycle root with Tab and Shift-Tab as the only traversal keys,
     * so other keys reach the document instead of moving focus.
     */
    public DocumentPane()
    {
        setFocusCycleRoot(true);
        setFocusTraversalPolicy(DocumentFocusTraversalPolicy.INSTANCE);

        setFocusTraversalKeys(
            KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, forwardTraversalKeys);

        setFocusTraversalKeys(
            KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS, backwardTraversalKeys);

        setAutoscrolls(true);

        // Scroll units come from the font current at construction time; a later font change does
        // not update them.
        FontMetrics fm = getFontMetrics(getFont());

        horizScrollUnit = fm.getMaxAdvance();
        vertScrollUnit = fm.getHeight();
    }

    /**
       As seen by AWT focus management, this gadget is focusable only
       when it displays a document.
    */
    @Override
    public boolean isFocusable()
    {
        // Focusable only while the root view holds a document; with no document, focus traversal
        // skips the pane.
        return (((DocumentView) root).getDocument() != null);
    }

    @Override
    public void transferFocusBackward()
    {
        // Moves focus to the component before this pane in the first enclosing focus cycle root
        // that is showing, focusable and enabled.
        Container prev = null;

        Component last = this;
        Container c = findTraversalRoot();

        // Climb up to the first usable focus cycle root.
        for (; c != null; c = last.getFocusCycleRootAncestor()) {
            if (c.isShowing() && c.isFocusable() && c.isEnabled()) {
                prev = c;
                break;
            }

            // Remembers the child of the next root up, so getComponentBefore is asked relative to
            // the component actually contained in that root.
            last = c;
        }

        if (prev != null) {
            FocusTraversalPolicy p = prev.getFocusTraversalPolicy();
            Component first = p.getComponentBefore(prev, last);

            // When nothing precedes, falls back to the root's default component; when that is null
            // too, focus does not move.
            if (first == null) {
                first = p.getDefaultComponent(prev);
            }

            if (first != null) {
                first.requestFocusInWindow();
            }
        }
    }

    /**
     * Returns the focus cycle root to traverse from: this pane when it is already current, else
     * its focus cycle root ancestor, else this pane. Also makes that root the global current one.
     */
    private final Container findTraversalRoot()
    {
        KeyboardFocusManager curManager =
            KeyboardFocusManager.getCurrentKeyboardFocusManager();
        Container currentRoot = curManager.getCurrentFocusCycleRoot();
        Container root;

        if (currentRoot == this) {
            root = this;
        } else {
            root = getFocusCycleRootAncestor();
            if (root == null) {
                root = this;
            }
        }

        if (root != currentRoot) {
            curManager.setGlobalCurrentFocusCycleRoot(root);
        }

        return root;
    }

    // ---

    @Override
    protected RootGadget createRootGadget()
    {
        return new DocumentView(this);
    }

    /**
       See <a href="#wrap">above</a>.
    */
    public JScrollPaneSupport addToScrollPane(JScrollPane scrollPane)
    {
        scrollPane.setViewportView(this);
        return new JScrollPaneSupport(this, scrollPane);
    }

    /**
       Returns the gadget tree root of this entire class.
    */
    public DocumentView getDocumentView()
    {
        return (DocumentView) root;
    }

    // ---

    /*
      Scrollable interface implementation.
    */

    /** Undocumented. Not part of the public API. **/
    public int getScrollableUnitIncrement(Rectangle visibleRect,
        int orientation, int direction)
    {
        // Line step: horizontally the widest character advance, vertically one line height, both
        // measured in the constructor.
        if (orientation == SwingConstants.HORIZONTAL) {
            return horizScrollUnit;
        } else {
            return vertScrollUnit;
        }
    }

    /** Undocumented. Not part of the public API. **/
    public int getScrollableBlockIncrement(Rectangle visibleRect,
        int orientation, int direction)
    {
        // Page step: one full visible width or height.
        if (orientation == SwingConstants.HORIZONTAL) {
            return visibleRect.width;
        } else {
            return visibleRect.height;
        }
    }

    /** Undocumented. Not part of the public API. **/
    public Dimension getPreferredScrollableViewportSize()
    {
        return getPreferredSize();
    }

    /** Undocumented. Not part of the public API. **/
    public boolean getScrollableTracksViewportWidth()
    {
        // See DocumentPane.addToScrollPane and JScrollPaneSupport.
        return false;
    }

    /** Undocumented. Not part of the public API. **/
    public boolean getScrollableTracksViewportHeight()
    {
        return false;
    }

    @Override
    public InputMethodRequests getInputMethodRequests()
    {
        // Input method requests go to the compose area only while the static flag is set;
        // otherwise null.
        return isActiveInputMethodClient ?
            ((DocumentView) root).getComposeArea() : null;
    }

    // ---

    public static boolean isActiveInputMethodClient = false;

    private int horizScrollUnit;
    private int vertScrollUnit;

    /**
     * Shared by every DocumentPane; filled once in the static initializer below.
     */
    private static HashSet<KeyStroke> forwardTraversalKeys = null;
    private static HashSet<KeyStroke> backwardTraversalKeys = null;

    static {
        forwardTraversalKeys = new HashSet<KeyStroke>();

        // Generally Tab.
        forwardTraversalKeys.add(
            KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0));

        backwardTraversalKeys = new HashSet<KeyStroke>();

        // Generally Shift-Tab.
        backwardTraversalKeys.add(
            KeyStroke.getKeyStroke(KeyEvent.VK_TAB, InputEvent.SHIFT_MASK));
    }
}

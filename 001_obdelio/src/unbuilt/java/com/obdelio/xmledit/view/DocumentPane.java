/*
 * Swing panel that hosts a DocumentView as its root gadget and adapts it to keyboard focus,
 * scrolling and input methods. The constructor makes the panel its own focus cycle root, with
 * plain Tab and Shift+Tab as its only traversal keys, and takes scroll units from the current
 * font. transferFocusBackward uses findTraversalRoot and climbs the chain of focus cycle roots to
 * hand focus to the preceding component. The Scrollable methods leave width tracking to whatever
 * lays out the view, such as JScrollPaneSupport.
 */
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

/// A DocumentPane is a gadget panel which makes it possible to view
/// and edit a document.
///
public class DocumentPane extends GadgetPanel implements Scrollable {
    /**
     * Pixels per unit scroll, fixed at construction from the font metrics: the widest character
     * advance horizontally and one line height vertically.
     */
    private int horizScrollUnit;
    private int vertScrollUnit;

    // ---------------------------------------------------------------
    // DocumentPane/Constructor
    // ---------------------------------------------------------------

    public DocumentPane() {
        setFocusCycleRoot(true);
        // Focus moves between components inside the pane follow DocumentFocusTraversalPolicy, not
        // the policy of the enclosing container.
        setFocusTraversalPolicy(DocumentFocusTraversalPolicy.INSTANCE);
     
        // Replacing the default key sets leaves only plain Tab forward and Shift+Tab backward, and
        // the empty up-cycle set leaves no up-cycle key. AWT's default forward set also holds
        // Control+Tab, which is thus left to key bindings such as EDITOR's Control+Tab.
        setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, 
                              forwardTraversalKeys);
        setFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS, 
                              backwardTraversalKeys);
        setFocusTraversalKeys(KeyboardFocusManager.UP_CYCLE_TRAVERSAL_KEYS, 
                              upCycleTraversalKeys);

        setAutoscrolls(true);

        // The units come from the font in effect at construction, and nothing here recomputes them
        // after a later font change.
        FontMetrics fm = getFontMetrics(getFont());
        horizScrollUnit = fm.getMaxAdvance();
        vertScrollUnit = fm.getHeight();
    }

    /**
     * These sets are static and filled in a static block, which runs before any constructor, so
     * they are complete when the constructor uses them even though they are declared after it.
     */
    private static final HashSet<KeyStroke> forwardTraversalKeys = 
        new HashSet<KeyStroke>();
    private static final HashSet<KeyStroke> backwardTraversalKeys = 
        new HashSet<KeyStroke>();
    private static final HashSet<KeyStroke> upCycleTraversalKeys = 
        new HashSet<KeyStroke>();
    static {
        forwardTraversalKeys.add(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0));
        backwardTraversalKeys.add(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 
                                                         InputEvent.SHIFT_MASK));
    }

    /// Tells whether or not we should act as "active" input method client.
    public static boolean isActiveInputMethodClient = false;

    /**
     * The pane accepts focus only while its view has a document. root is the gadget made by
     * createRootGadget, hence the DocumentView cast.
     */
    public boolean isFocusable() {
        return ((DocumentView) root).getDocument() != null;
    }

    // Moves the focus to the component which precedes this pane in its
    // focus traversal cycle.
    public void transferFocusBackward() {
        // Starts at the traversal root and climbs through focus cycle roots that are hidden,
        // unfocusable or disabled. toFocus always holds the component whose predecessor will be
        // looked up, and the first root that is showing, focusable and enabled ends the climb.
        Container root = findTraversalRoot();
        Component toFocus = this;

        // no recursive calls
        while (root != null && (! root.isShowing() ||
                                ! root.isFocusable() ||
                                ! root.isEnabled())) {
             toFocus = root;
             root = toFocus.getFocusCycleRootAncestor();
        }
         
        if (root != null) {
            FocusTraversalPolicy policy = root.getFocusTraversalPolicy();
            Component previousComponent = 
                policy.getComponentBefore(root, toFocus);

            // When nothing precedes toFocus in the root's cycle, the root's default component is
            // used; if that is null too, focus stays where it is.
            if (previousComponent == null) {
                previousComponent = policy.getDefaultComponent(root);
            }

            if (previousComponent != null) {
                previousComponent.requestFocusInWindow();
            }
        }
    }

    /**
     * Returns the pane itself when it is the current focus cycle root, otherwise its nearest focus
     * cycle root ancestor, or the pane when there is none. As a side effect, it makes the returned
     * container the global current focus cycle root when it differs.
     */
    private final Container findTraversalRoot() {
        Container currentFocusCycleRoot = 
            KeyboardFocusManager
            .getCurrentKeyboardFocusManager()
            .getCurrentFocusCycleRoot();

        Container root;
        if (currentFocusCycleRoot == this) {
            root = this;
        } else {
            root = getFocusCycleRootAncestor();

            if (root == null) {
                root = this;
            }
        }

        if (root != currentFocusCycleRoot) {
            KeyboardFocusManager kfm = 
                KeyboardFocusManager.getCurrentKeyboardFocusManager();
            kfm.setGlobalCurrentFocusCycleRoot(root);
        }

        return root;
    }

    /**
     * The casts of root to DocumentView in this class rely on this factory returning a
     * DocumentView.
     */
    protected RootGadget createRootGadget() {
        return new DocumentView(this);
    }

    /// Embeds this document pane into the JViewport of a JScrollPane.
    ///
    /// @return A JScrollPaneSupport object.
    ///
    public JScrollPaneSupport addToScrollPane(JScrollPane scrollPane) {
        // The returned object registers itself as a listener on the scroll pane's viewport.
        scrollPane.setViewportView(this);

        return new JScrollPaneSupport(this, scrollPane);
    }

    public DocumentView getDocumentView() {
        return (DocumentView) root;
    }

    // ---------------------------------------------------------------
    // DocumentPane/Scrollable
    // ---------------------------------------------------------------

    public int getScrollableUnitIncrement(Rectangle r, 
                                          int orientation, int direction) {
        return (orientation == SwingConstants.HORIZONTAL) ? 
            horizScrollUnit : 
            vertScrollUnit;
    }

    public int getScrollableBlockIncrement(Rectangle r, 
                                           int orientation, int direction) {
        // One block scroll moves by the full visible extent r; with a 400-pixel-high viewport, a
        // vertical page scroll moves 400 pixels.
        return (orientation == SwingConstants.HORIZONTAL) ? 
            r.width :
            r.height;
    }

    public Dimension getPreferredScrollableViewportSize() {
        return getPreferredSize();
    }

    /**
     * Returning false keeps the pane at its preferred size inside the viewport; layout to the
     * viewport width is done explicitly by JScrollPaneSupport.componentResized.
     */
    public boolean getScrollableTracksViewportWidth() {
        return false;
    }

    public boolean getScrollableTracksViewportHeight() {
        return false;
    }

    public InputMethodRequests getInputMethodRequests() {
        // The view's compose area is returned only while the static flag is set. A null return
        // makes AWT treat the pane as a passive client, with composed text shown in the input
        // method's own window.
        if (isActiveInputMethodClient) {
            return ((DocumentView) root).getComposeArea();
        } else {
            return null;
        }
    }
}

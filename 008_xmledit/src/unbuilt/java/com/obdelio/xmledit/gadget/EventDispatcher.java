/*
 * Routes the AWT key, mouse and focus events received by a root gadget's panel to the gadgets of
 * its tree. Key events go to the single focus gadget, whose focus moves through a lost, requested
 * and gained state so that focusGained and focusLost follow the panel's real AWT focus. A mouse
 * press builds a stack of targets from the root down to the deepest gadget under the cursor. The
 * press is offered to them from the deepest upward until one grabs it, and drags and the release
 * then go to that gadget. A click is delivered only when the release lands on the grabbing gadget
 * with no drag and no change of modifiers, and event coordinates are shifted to gadget-relative
 * values for each call and shifted back afterwards.
 */
package com.obdelio.xmledit.gadget;

import java.awt.AWTEvent;
import java.awt.Container;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

/**
 * Receives and dispatches all events to the gadgets which inhabit a given
 * <B>panel</B>.
 *
 * An application should never have to know about an EventDispatcher.
 **/
public class EventDispatcher
{
    /**
     * FOCUS_REQUESTED means a focus gadget is set and requestFocus was sent to the panel, but the
     * FOCUS_GAINED event has not arrived yet, so focusGained is deferred until it does.
     */
    private static final int FOCUS_LOST		= 0;
    private static final int FOCUS_REQUESTED	= 1;
    private static final int FOCUS_GAINED	= 2;

    protected RootGadget root;

    private int focusState = FOCUS_LOST;
    private Gadget focusGadget = null; 

    /**
     * Path from the root to the gadget handling the current press; it is non-empty only between a
     * grabbed press and its release.
     */
    private MouseEventTargets mousePressedTargets = new MouseEventTargets();
    /**
     * Path kept from a release to the following click; its top is the gadget that grabbed the
     * press, or it is empty when no click should be delivered.
     */
    private MouseEventTargets mouseReleasedTargets = new MouseEventTargets();
    /**
     * Press or last drag of the current gesture; its modifiers are compared with those of the
     * release to decide whether a click may follow.
     */
    private MouseEvent lastMouseEvent = null;
    private boolean mouseDragged = false;

    /**
     * Reused by every coordinate conversion so that no Point is allocated per event.
     */
    private Point point = new Point(); // scratch

    public EventDispatcher(RootGadget root) {
        this.root = root;
    }

    public boolean hasFocus() { 
        return focusState == FOCUS_GAINED;
    }

    public void setFocusGadget(Gadget focusOwner) {
        // Nothing to do when the owner is unchanged and either both are null or the gadget has
        // already been told it gained focus; a gadget set again while focus is only requested is
        // simply recorded again.
        if (focusOwner == focusGadget &&
            (focusOwner == null || focusState == FOCUS_GAINED)) 
        {
            return;
        }

        if (focusGadget != null) {
            if (focusState == FOCUS_GAINED) {
                focusGadget.focusLost();
            }
            focusGadget = null;
        }

        if (focusOwner != null) {
            focusGadget = focusOwner;

            // In FOCUS_REQUESTED the gadget is only recorded, and the pending FOCUS_GAINED event
            // will call its focusGained.
            switch (focusState) {
            case FOCUS_LOST:
                focusState = FOCUS_REQUESTED;
                root.getPanel().requestFocus();
                break;

            case FOCUS_GAINED:
                focusGadget.focusGained();
                break;
            }
        }	
    }
 
    public Gadget getFocusGadget() {
        return focusGadget;
    }

    /**
     * This method is called when a Gadget is removed from the gadget tree.
     * If there's focus on it, focus is lost to no focus-gadget.
     **/
    public void gadgetRemoved(Gadget g) {
        if (focusGadget == null) {
            return;
        }

        // Focus is also dropped when the removed gadget is a container holding the focus gadget,
        // so a detached gadget stops receiving key events.
        if (g == focusGadget ||
            (g instanceof GadgetContainer && 
             ((GadgetContainer) g).isAncestorOf(focusGadget))) 
        {
            setFocusGadget(null);
        }
    }

    public void dispatchEvent(AWTEvent e) {
	switch (e.getID()) {
	case KeyEvent.KEY_PRESSED:
	case KeyEvent.KEY_RELEASED:
	case KeyEvent.KEY_TYPED:
            // Key events are consumed only when the focus gadget reports it handled them; with no
            // focus gadget they pass through untouched.
            if (focusGadget != null) {
                KeyEvent k = (KeyEvent) e;
		if (focusGadget.handleKeyEvent(k)) {
		    k.consume();
		}
            }

	    break;

	case MouseEvent.MOUSE_CLICKED:
            // Delivered only to the gadget which received both the
            // mouse-pressed and the mouse-released events.
            if (mouseReleasedTargets.size() > 0) {
                MouseEvent m = (MouseEvent) e;
                handleMouseEvent(m, mouseReleasedTargets);

                // Clearing after delivery means a second MOUSE_CLICKED without a new release
                // reaches no gadget.
                mouseReleasedTargets.popAll();
            }
            break;

	case MouseEvent.MOUSE_PRESSED:
            if (mousePressedTargets.size() > 0) {
                // Should never happen. MOUSE_PRESSED must always be followed
                // by MOUSE_RELEASED.
                mousePressedTargets.popAll();
            }

            if (mouseReleasedTargets.size() > 0) {
                // Should never happen. Same reason as above.
                mouseReleasedTargets.popAll();
            }

            // Gesture state is reset before hit-testing, so a press outside every gadget, or one
            // that no gadget grabs, leaves no stale drag or release data.
            lastMouseEvent = null;
            mouseDragged = false;

	    {
	    	MouseEvent m = (MouseEvent) e;

	    	pushMouseEventTargets(m, mousePressedTargets);

                if (mousePressedTargets.size() > 0) {
                    // Leaves in mousePressedTargets only the gadget which
                    // grabs the mouse button and its ancestors.
                    dispatchMouseEvent(m, mousePressedTargets);
                    // Recorded only when a gadget grabbed the press; the release branch relies on
                    // this being non-null whenever mousePressedTargets is non-empty.
                    lastMouseEvent = m;
                }
	    }
            break;

	case MouseEvent.MOUSE_DRAGGED:
            if (mousePressedTargets.size() > 0) {
                MouseEvent m = (MouseEvent) e;
                // Drags always go to the grabbing gadget, even after the cursor has left its
                // bounds.
                handleMouseEvent(m, mousePressedTargets);

                lastMouseEvent = m;
                mouseDragged = true;
            }
            break;

	case MouseEvent.MOUSE_RELEASED:
            if (mousePressedTargets.size() > 0) {
                MouseEvent m = (MouseEvent) e;

                // In Java, mouse-release always (?) follows mouse-press.
                // => assertion lastMouseEvent != null

                if (mouseDragged ||
                    m.getModifiers() != lastMouseEvent.getModifiers()) {
                    // No click after a drag or a change of modifiers.
                    mouseReleasedTargets.popAll();
                } else {
                    // Set mouseReleasedTargets to the same value as
                    // mousePressedTargets i.e. to targets which correspond to
                    // the gadget hierarchy which is receiving the mouse-press
                    // events.

                    pushMouseEventTargets(m, mouseReleasedTargets);
                    // The release path is trimmed back to the grabbing gadget. With a press
                    // grabbed by B in root>A>B and a release over root>A>C, the loop pops C, A and
                    // root, and since none of them is B the stack ends empty, so no click follows.
                    Gadget g = mousePressedTargets.top().gadget;

                    while (mouseReleasedTargets.size() > 0 &&
                           mouseReleasedTargets.top().gadget != g) 
                    {
                        mouseReleasedTargets.pop();
                    }
                }

                lastMouseEvent = null;
                mouseDragged = false;

                // The release itself always goes to the grabbing gadget, whether or not a click
                // will follow, and then ends the gesture.
                handleMouseEvent(m, mousePressedTargets);
                mousePressedTargets.popAll();
            }
            break;

        // --------------------------------------------------------------------

        case FocusEvent.FOCUS_GAINED:
            {
                Container panel = root.getPanel();

                // When the panel is a focus cycle root it is made the keyboard focus manager's
                // current cycle root, so that cycle matches the panel that now owns focus.
                if (panel.isFocusCycleRoot()) {
                    KeyboardFocusManager kfm =
                        KeyboardFocusManager.getCurrentKeyboardFocusManager();

                    if (kfm.getCurrentFocusCycleRoot() != panel) {
                        kfm.setGlobalCurrentFocusCycleRoot(panel);
                    }
                }
            }

            // A deferred focus request completes here, and the recorded gadget receives
            // focusGained.
            focusState = FOCUS_GAINED;
            if (focusGadget != null) {
                focusGadget.focusGained();
            }
            break;

	// The focus gadget is kept, so it receives focusGained again when the panel regains focus.
	case FocusEvent.FOCUS_LOST:
            focusState = FOCUS_LOST;

            if (focusGadget != null) {
                focusGadget.focusLost();
            }
            break;
	}
    }

    /**
     * Fills targets with the path from the root down to the deepest gadget containing the event
     * point, each entry holding the point relative to that gadget; the stack is left empty when
     * the point is outside the root.
     */
    private void pushMouseEventTargets(MouseEvent m, 
                                       MouseEventTargets targets) 
    {
        targets.popAll();

	// Find the gadget (if any) which is under the cursor.

	int eventX = m.getX();
	int eventY = m.getY();
	point.x = eventX;
	point.y = eventY;
        root.panelToGadget(point);

	int belowX = point.x;
	int belowY = point.y;

        // Bounds are half-open, so a point at x == width is outside.
        if (belowX < 0 || belowX >= root.width || 
            belowY < 0 || belowY >= root.height) 
        {
            return;
        }

        GadgetContainer group = root;
        targets.push(root, belowX, belowY);

	while (true) {
	    // Look for the child which is below the cursor.

	    Gadget[] children = group.children;
	    Gadget child = null;
	    int i = 0;

	    // Children are tested in array order and the first whose bounds contain the point wins, so
	    // with overlapping children the earlier one receives the event.
	    while (i < children.length) {
		child = children[i];

		if (belowX >= child.x && belowX < child.x + child.width &&  
		    belowY >= child.y && belowY < child.y + child.height)  {
		    break;
		}

		i++;
	    }

	    if (i >= children.length) {
		break;
	    }

	    // belowX and belowY: coordinates relative to child.

	    belowX -= child.x;
	    belowY -= child.y;

            targets.push(child, belowX, belowY);

	    // A leaf gadget ends the descent, while a container with no child under the point ends it
	    // at the test above.
	    if (!(child instanceof GadgetContainer)) {
		break;
            }

            group = (GadgetContainer) child;
	}
    }

    /**
     * Pops each target that does not grab the press, from the deepest upward, so afterwards the
     * stack holds only the grabbing gadget and its ancestors, or is empty if none grabbed.
     */
    private void dispatchMouseEvent(MouseEvent m, MouseEventTargets targets) {
        int eventX = m.getX();
        int eventY = m.getY();

        while (targets.size() > 0) {
            point.x = eventX;
            point.y = eventY;
            targets.panelToGadget(point);
            // If the root maps the panel point (50,40) to (50,40) and the only other target sits
            // at (10,5), the event reads (40,35) during the call.
            m.translatePoint(point.x - eventX, point.y - eventY);

            Gadget gadget = targets.top().gadget;

            try {
                if (gadget.grabsMouseButton(m)) {
                    gadget.handleMouseEvent(m);
                    m.consume();
                    break;
                }
            } catch (Exception e) {
                // Report the error and try the enclosing gadget.
                e.printStackTrace();
            }

            // Panel coordinates are restored before the parent is tried, and its offset is
            // recomputed from the shortened stack.
            m.translatePoint(eventX - point.x, eventY - point.y);
            targets.pop();
        }
    }

    /**
     * Delivers m only to the top target, in that gadget's coordinates, and consumes it even when
     * the gadget is skipped.
     */
    private void handleMouseEvent(MouseEvent m, MouseEventTargets targets) {
        int eventX = m.getX();
        int eventY = m.getY();
        point.x = eventX;
        point.y = eventY;
        targets.panelToGadget(point);
        m.translatePoint(point.x - eventX, point.y - eventY);

        Gadget gadget = targets.top().gadget;

        // A gadget removed from its tree since the press has no root, so it is skipped.
        if (gadget.getRoot() != null) {
            try {
                gadget.handleMouseEvent(m);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        m.translatePoint(eventX - point.x, eventY - point.y);
        m.consume();
    }

    private static final class MouseEventTarget {
        public Gadget gadget;
        public int eventX;
        public int eventY;
    }

    private static final class MouseEventTargets {
        /**
         * The array only grows; its slots are preallocated and reused across events, and only the
         * first pushed entries are live.
         */
        private MouseEventTarget[] stack = new MouseEventTarget[0];
        private int pushed = 0;

        public MouseEventTargets() {
        }

        public void push(Gadget gadget, int eventX, int eventY) {
            if (pushed == stack.length) {
                // Capacity grows to at least 10 and then doubles, for example 0, then 10, then 20.
                MouseEventTarget[] newStack = 
                    new MouseEventTarget[Math.max(10, 2 * stack.length)];

                if (pushed > 0) {
                    System.arraycopy(stack, 0, newStack, 0, pushed);
                }

                for (int i = pushed; i < newStack.length; i++) {
                    newStack[i] = new MouseEventTarget();
                }

                stack = newStack;
            }

            MouseEventTarget e = stack[pushed++];
            e.gadget = gadget;
            e.eventX = eventX;
            e.eventY = eventY;
        }

        public int size() {
            return pushed;
        }

        public MouseEventTarget top() {
            return pushed > 0 ? stack[pushed - 1] : null;
        }

        public void pop() {
            if (pushed > 0) {
                // Clearing the gadget reference keeps a popped slot from holding a removed gadget
                // alive.
                stack[--pushed].gadget = null;
            }
        }

        public void popAll() {
            for (int i = 0; i < pushed; i++) {
                stack[i].gadget = null;
            }

            pushed = 0;
        }

        /**
         * Converts point <B>p</B>, relative to the panel of the root gadget
         * found in stack[0], to a point relative to stack[pushed - 1].
         **/
        public void panelToGadget(Point p) {
            if (pushed == 0) {
                return;
            }

            ((RootGadget) stack[0].gadget).panelToGadget(p);
            int x = p.x;
            int y = p.y;

            // Entries after the root are nested, each offset relative to the one before, so
            // subtracting them in order gives coordinates in the top gadget.
            for (int i = 1; i < pushed; i++) {
                Gadget g = stack[i].gadget;
                x -= g.x;
                y -= g.y;
            }

            p.x = x;
            p.y = y;
        }
    }
}

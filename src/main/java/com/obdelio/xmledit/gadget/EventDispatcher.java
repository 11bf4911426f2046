/*
 * Routes AWT events received by the root's panel into the gadget tree. Key events go to the single
 * focus gadget, and focus events update a three-state flag and notify that gadget. A mouse press
 * collects the chain of gadgets under the pointer, from root to deepest, and offers the press
 * deepest-first until one grabs it. That chain, trimmed to the grabber, receives the following
 * drags and release. A release with no drag and no change of modifiers also records the chain
 * under the release point down to the grabber, and the next click goes there. Mouse moves find the
 * deepest gadget under the pointer and set the panel cursor from its getCursor.
 */
package com.obdelio.xmledit.gadget;

import java.awt.AWTEvent;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

/**
 * Keeps track of which {@link Gadget Gadget} of a
 * {@link RootGadget RootGadget} has the focus and dispatches
 * keyboard and mouse events received from the AWT to the appropriate
 * {@link Gadget Gadget}s.
 */
public class EventDispatcher
{
    /**
     * REQUESTED means a focus gadget is set and panel.requestFocus was called, but FOCUS_GAINED
     * has not arrived yet.
     */
    private enum FocusState {LOST, REQUESTED, GAINED};

    public final RootGadget root;
    public final Container panel;

    private FocusState focusState = FocusState.LOST;
    private Gadget focusGadget = null;

    // Targets found when the mouse button was pressed, respectively
    // released. mouseDragged, mouseReleased and mouseClicked events
    // are dispatched to these targets.
    private MouseEventTargets mousePressedTargets = new MouseEventTargets();
    private MouseEventTargets mouseReleasedTargets = new MouseEventTargets();
    /**
     * The press or latest drag; on release its modifiers are compared to decide whether a click
     * may follow.
     */
    private MouseEvent lastMouseEvent = null;
    private boolean mouseDragged = false;
    /**
     * Scratch point reused by the coordinate helpers so that dispatch does not allocate.
     */
    private Point point = new Point();

    // -----------------------------------------------------------------------

    public EventDispatcher(RootGadget root)
    {
	this.root = root;
	this.panel = root.getPanel();

	// The cursor is assumed to be the default at start, so setCursor is called only once the
	// cursor has to change.
	currentCursor = defaultCursor;
    }

    public boolean hasFocus()
    {
	return (focusState == FocusState.GAINED);
    }

    public void setFocusGadget(Gadget g)
    {
	if (g == focusGadget) {
	    // Re-selecting the current gadget only re-requests panel focus when it is not already
	    // held.
	    if (focusGadget != null && focusState != FocusState.GAINED) {
		// Request focus.
		focusState = FocusState.REQUESTED;
		panel.requestFocus();
	    }

	    return;
	}

	if (focusGadget != null) {
	    // focusGadget loses the focus.
	    if (focusState == FocusState.GAINED) {
		focusGadget.focusLost();
	    }
	    focusGadget = null;
	}

	if (g != null) {
	    focusGadget = g;
	    // If the panel already has focus, the new gadget is notified at once; otherwise
	    // FOCUS_GAINED notifies it later.
	    if (focusState == FocusState.GAINED) {
		focusGadget.focusGained();
	    } else {
		// Request focus.
		focusState = FocusState.REQUESTED;
		panel.requestFocus();
	    }
	}
    }

    public Gadget getFocusGadget()
    {
	return focusGadget;
    }

    /**
     * Allows EventDispatcher to remove "dangling" references to focusGadget.
     */
    public void gadgetRemoved(Gadget g)
    {
	if (focusGadget == null) {
	    return;
	}

	if (g == focusGadget) {
	    setFocusGadget(null);
	} else if ((g instanceof GadgetContainer) &&
		   ((GadgetContainer) g).isAncestorOf(focusGadget)) {
	    setFocusGadget(null);
	}
    }

    // -----------------------------------------------------------------------

    public void dispatchEvent(AWTEvent e)
    {
	int eid = e.getID();
	switch (eid) {
	  case KeyEvent.KEY_TYPED:
	  case KeyEvent.KEY_PRESSED:
	  case KeyEvent.KEY_RELEASED:
	      // With no focus gadget, key events are left unconsumed.
	      if (focusGadget == null) {
		  return;
	      }

	      KeyEvent ke = (KeyEvent) e;
	      if (focusGadget.handleKeyEvent(ke)) {
		  ke.consume();
	      }
	      return;
	  case FocusEvent.FOCUS_GAINED:
	      focusState = FocusState.GAINED;
	      if (focusGadget != null) {
		  focusGadget.focusGained();
	      }
	      return;
	  case FocusEvent.FOCUS_LOST:
	      focusState = FocusState.LOST;
	      if (focusGadget != null) {
		  focusGadget.focusLost();
	      }
	      return;
	}

	// ---------------------------------------------------------------------

	switch (eid) {
	  case MouseEvent.MOUSE_CLICKED:
	      // The click goes to the top of the release chain, which is the press grabber if it
	      // survived the release. The chain is then emptied, so at most one click is delivered per
	      // release.
	      if (mouseReleasedTargets.size() > 0) {
		  handleMouseEvent((MouseEvent) e, mouseReleasedTargets);
		  mouseReleasedTargets.popAll();
	      }
	      break;
	  case MouseEvent.MOUSE_PRESSED:
	      // First, clear some state that might have been left by
	      // prior events.
	      if (mousePressedTargets.size() > 0) {
		  // A new press discards any press or release chain left over from an earlier gesture.
		  mousePressedTargets.popAll();
	      }
	      if (mouseReleasedTargets.size() > 0) {
		  mouseReleasedTargets.popAll();
	      }
	      lastMouseEvent = null;
	      mouseDragged = false;

	      MouseEvent e1 = (MouseEvent) e;

	      pushMouseEventTargets(e1, mousePressedTargets);
	      if (mousePressedTargets.size() > 0) {
		  // dispatchMouseEvent pops targets until one grabs. If none grabs, the chain ends empty,
		  // and the drags and release of this gesture are ignored.
		  dispatchMouseEvent(e1, mousePressedTargets);
		  lastMouseEvent = e1;
	      }
	      break;
	  case MouseEvent.MOUSE_DRAGGED:
	      if (mousePressedTargets.size() > 0) {
		  MouseEvent e2 = (MouseEvent) e;
		  handleMouseEvent(e2, mousePressedTargets);
		  lastMouseEvent = e2;
		  mouseDragged = true;
	      }
	      break;
	  case MouseEvent.MOUSE_RELEASED:
	      if (mousePressedTargets.size() > 0) {
		  MouseEvent e3 = (MouseEvent) e;

		  // A drag or changed modifiers means no click should follow, so the release chain is
		  // emptied. lastMouseEvent is non-null here because a non-empty press chain implies it
		  // was set at press time.
		  if (mouseDragged ||
		      e3.getModifiers() != lastMouseEvent.getModifiers()) {
		      mouseReleasedTargets.popAll();
		  } else {
		      // Keep as mouseReleasedTargets the targets found under
		      // the release point, up to the gadget which received
		      // the corresponding mousePressed event.

		      pushMouseEventTargets(e3, mouseReleasedTargets);

		      // Deeper targets are popped until the grabber is on top. If the grabber is not under
		      // the release point, the chain empties and the click is dropped. Example: press
		      // grabbed by C, release chain root>C>leaf: leaf is popped and C stays on top.
		      Gadget fg = mousePressedTargets.top().gadget;
		      while (mouseReleasedTargets.size() > 0) {
			  if (mouseReleasedTargets.top().gadget == fg) {
			      break;
			  }
			  mouseReleasedTargets.pop();
		      }
		  }

		  lastMouseEvent = null;
		  mouseDragged = false;

		  // The release always goes to the grabber, even when the pointer has left it.
		  handleMouseEvent(e3, mousePressedTargets);
		  mousePressedTargets.popAll();
	      }
	      break;
	  case MouseEvent.MOUSE_MOVED:
	      {
		  MouseEvent e4 = (MouseEvent) e;

		  int ex = e4.getX();
		  int ey = e4.getY();

		  Insets insets = panel.getInsets();
		  ex -= insets.left;
		  // Removing the panel insets gives coordinates in the root gadget's space.
		  ey -= insets.top;  // now: ex, ey relative to root gadget.

		  if (ey < 0 || ey >= root.height ||
		      ex < 0 || ex >= root.width) {
		      movedOutsideRoot(ex, ey);
		      return;
		  }

		  GadgetContainer cont = root;
		  Gadget last = root;

		FIND_DEEPEST:
		  for (;;) {
		      Gadget[] children = cont.getChildren();
		      // The first child in array order that contains the point wins. The search descends
		      // into containers and stops at a non-container or at a container where no child is
		      // hit, so last may be the root itself.
		      for (int i = 0, n = children.length; i < n; ++i) {
			  Gadget g = children[i];
			  if (ex >= g.x && ex < (g.x + g.width) &&
			      ey >= g.y && ey < (g.y + g.height)) {

			      ex -= g.x;
			      ey -= g.y;  // now: ex, ey relative to g.

			      last = g;
			      if (g instanceof GadgetContainer) {
				  cont = (GadgetContainer) g;
				  continue FIND_DEEPEST;
			      }

			      break FIND_DEEPEST;
			  }
		      }

		      break FIND_DEEPEST;  // no child contains ex, ey.
		  }

		  movedOverGadget(last, ex, ey);
	      }
	      break;
	}

	// ---------------------------------------------------------------------
    }

    // -----------------------------------------------------------------------

    protected void movedOutsideRoot(int ex, int ey)
    {
	// setCursor is called only on a real change.
	if (currentCursor != defaultCursor) {
	    currentCursor = defaultCursor;
	    panel.setCursor(defaultCursor);
	}
    }

    protected void movedOverGadget(Gadget g, int ex, int ey)
    {
	Cursor cursor = g.getCursor(ex, ey);
	if (cursor == null) {
	    cursor = defaultCursor;
	}

	if (currentCursor != cursor) {
	    currentCursor = cursor;
	    panel.setCursor(cursor);
	}
    }

    private void pushMouseEventTargets(MouseEvent e, MouseEventTargets targets)
    {
	// Each pushed entry gets the point in that gadget's own coordinates. Example: panel point
	// converted by the root to (30,40), child at (10,10): root gets (30,40), child gets (20,30).
	targets.popAll();

	// Now: locate the "final" target for the current event.
	point.x = e.getX();
	point.y = e.getY();
	root.panelToGadget(point);

	int ex = point.x, ey = point.y;

	// First, check if event is within root gadget.
	if (ex < 0 || ex >= root.width ||
	    ey < 0 || ey >= root.height) {
	    return;
	}

	GadgetContainer cont = root;
	// The root is always pushed first, which MouseEventTargets.panelToGadget relies on when it
	// casts entry 0.
	targets.push(root, ex, ey);

    FIND_FINAL_TARGET:
	for (;;) {
	    Gadget[] children = cont.children;
	    for (int i = 0, n = children.length; i < n; ++i) {
		Gadget g = children[i];
		if (ex >= g.x && ex < (g.x + g.width) &&
		    ey >= g.y && ey < (g.y + g.height)) {

		    ex -= g.x;
		    ey -= g.y;  // now: ex, ey relative to g.

		    targets.push(g, ex, ey);

		    if (g instanceof GadgetContainer) {
			cont = (GadgetContainer) g;
			continue FIND_FINAL_TARGET;
		    }

		    return;
		}
	    }

	    return;
	}
    }

    private void dispatchMouseEvent(MouseEvent e, MouseEventTargets targets)
    {
	int ex = e.getX();
	// Targets are tried deepest-first. Each attempt moves the event into the target's coordinates
	// and then moves it back, so every offset is computed from the original panel point. A gadget
	// that grabs receives the event, which is then restored and consumed, and it stays on top of
	// the chain. A gadget that throws is treated as not grabbing and is popped.
	int ey = e.getY();  // Before translatePoint() changes {x,y} of e.

	while (targets.size() > 0) {
	    point.x = ex;
	    point.y = ey;
	    targets.panelToGadget(point);
	    // translatePoint shifts by a delta, so it must be undone before the next target or the
	    // offsets would pile up.
	    e.translatePoint(point.x - ex, point.y - ey);

	    Gadget g = targets.top().gadget;
	    try {
		if (g.grabsMouseButton(e)) {
		    g.handleMouseEvent(e);
		    e.translatePoint(ex - point.x, ey - point.y);
		    e.consume();
		    return;
		}
	    } catch (Exception ex2) {
		// Catch any malicious exception thrown by a rogue Gadget.
		ex2.printStackTrace();
	    }

	    e.translatePoint(ex - point.x, ey - point.y);
	    targets.pop();
	}
    }

    private void handleMouseEvent(MouseEvent e, MouseEventTargets targets)
    {
	int ex = e.getX();
	int ey = e.getY();

	point.x = ex;
	point.y = ey;
	// Local coordinates are recomputed from the gadgets' current positions rather than from those
	// stored at push time, so a target that moved since the press still gets correct coordinates.
	targets.panelToGadget(point);
	e.translatePoint(point.x - ex, point.y - ey);

	// Skip a target which is no longer attached to a RootGadget.
	Gadget g = targets.top().gadget;
	if (g.getRoot() != null) {
	    try {
		g.handleMouseEvent(e);
	    } catch (Exception ex2) {
		ex2.printStackTrace();
	    }
	}

	// The event is restored to panel coordinates and consumed even when the target was skipped.
	e.translatePoint(ex - point.x, ey - point.y);
	e.consume();
    }

    // -----------------------------------------------------------------------

    private static final class MouseEventTarget
    {
	public Gadget gadget;
	public int eventX;
	public int eventY;
    }

    private static final class MouseEventTargets
    {
	/**
	 * The backing array starts empty. The first push allocates 10 slots, later growth doubles it,
	 * and MouseEventTarget objects are reused across pushes.
	 */
	private MouseEventTarget[] stack = new MouseEventTarget[0];
	private int pushed = 0;

	public void push(Gadget g, int ex, int ey)
	{
	    if (pushed == stack.length) {
		MouseEventTarget[] array = new MouseEventTarget[
		    Math.max(10, 2 * stack.length)];

		if (pushed > 0) {
		    System.arraycopy(stack, 0, array, 0, pushed);
		}
		for (int i = pushed; i < array.length; ++i) {
		    array[i] = new MouseEventTarget();
		}

		stack = array;
	    }

	    MouseEventTarget t = stack[pushed++];

	    t.gadget = g;
	    t.eventX = ex;
	    t.eventY = ey;
	}

	public int size()
	{
	    return pushed;
	}

	public MouseEventTarget top()
	{
	    return ((pushed > 0) ? stack[pushed - 1] : null);
	}

	public void pop()
	{
	    if (pushed > 0) {
		// Clearing the gadget reference keeps popped gadgets from being retained by the stack.
		stack[--pushed].gadget = null;
	    }
	}

	public void popAll()
	{
	    for (int i = 0; i < pushed; ++i) {
		stack[i].gadget = null;
	    }
	    pushed = 0;
	}

	public void panelToGadget(Point point)
	{
	    if (pushed == 0) {
		return;
	    }

	    // Applies the root's panel conversion, then subtracts the current offset of each deeper
	    // entry. The result is in the coordinates of the top entry.
	    RootGadget root = (RootGadget) stack[0].gadget;
	    root.panelToGadget(point);
	    int ex = point.x, ey = point.y;

	    for (int i = 1; i < pushed; ++i) {
		Gadget g = stack[i].gadget;
		ex -= g.x;
		ey -= g.y;
	    }

	    point.x = ex;
	    point.y = ey;
	}
    }

    // -----------------------------------------------------------------------
    // Cursors
    // -----------------------------------------------------------------------

    protected Cursor currentCursor;
    /**
     * Shared default cursor, also used whenever a gadget's getCursor returns null.
     */
    protected static final Cursor defaultCursor =
	Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
}

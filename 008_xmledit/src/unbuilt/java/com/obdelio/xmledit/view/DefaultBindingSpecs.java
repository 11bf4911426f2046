/*
 * Builds fixed tables that map mouse and keyboard input, each made with UserInput.get, to a
 * command name plus an optional parameter string, wrapped in BindingSpec objects. The entries fall
 * into three groups: those usable when the document is not editable (selection, caret movement,
 * node navigation, copy, center, refresh), editable commands shared by all platforms, and a
 * platform-specific editable set. Some entries take two UserInput values, and in each of those the
 * first is Escape. The static blocks run once at class load: the first picks the Mac or
 * other-platform set to build WHEN_EDITABLE, then the second joins that with WHEN_NOT_EDITABLE
 * into ALL.
 */
package com.obdelio.xmledit.view;

import java.awt.Event;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import com.obdelio.xmledit.gadget.UserInput;
import com.obdelio.xmledit.util.PlatformUtil;

/**
 * Definition of default key bindings.
 */
public class DefaultBindingSpecs
{
    /**
     * Resolved once at class load from PlatformUtil.IS_MAC_OS, so every entry built with MODIFIER
     * uses Meta on Mac OS and Ctrl elsewhere; Ctrl+C copy on other platforms becomes Meta+C on
     * Mac. Entries that name Event.CTRL_MASK directly, such as Ctrl+Space for a non-breaking space
     * or Ctrl+Tab for a tab, keep Ctrl on every platform.
     */
    private static final int MODIFIER = 
	(PlatformUtil.IS_MAC_OS ? Event.META_MASK : Event.CTRL_MASK);

    // Well, we have grouped these bindings in a few categories; but as 
    // far as the application is concerned, they are just bindings.
    /** Bindings when document does not exist or is not editable. */ 
    public static final BindingSpec[] WHEN_NOT_EDITABLE = {
	// Selection with mouse.

	new BindingSpec(
	    UserInput.get(InputEvent.BUTTON1_MASK, 0, 
			  MouseEvent.MOUSE_PRESSED),
	    "selectAt", "begin"),
	new BindingSpec(
	    UserInput.get(InputEvent.BUTTON1_MASK, 0, 
			  MouseEvent.MOUSE_DRAGGED),
	    "selectAt", "extend"),
	new BindingSpec(
	    UserInput.get(InputEvent.BUTTON1_MASK, 0, 
			  MouseEvent.MOUSE_RELEASED),
	    "selectAt", "end"),
	// Shift-click.
	new BindingSpec(
	    UserInput.get(InputEvent.BUTTON1_MASK, Event.SHIFT_MASK, 
			  MouseEvent.MOUSE_CLICKED),
	    "selectAt", null),
	// Select smallest element at pointer location.
	// Note that mouse is not pressed (so we cannot "drag").
	new BindingSpec(
	    UserInput.get(InputEvent.BUTTON1_MASK, MODIFIER, 
			  MouseEvent.MOUSE_CLICKED),
	    "selectNodeAt", "orParent"),
	// Extend smallest element at pointer location to its parent (if any).
	new BindingSpec(
	    UserInput.get(InputEvent.BUTTON1_MASK, 
			  Event.SHIFT_MASK | MODIFIER, 
			  MouseEvent.MOUSE_CLICKED),
	    "selectNodeAt", "extend"),
	// Select word on mouse double-click.
	new BindingSpec(
	    UserInput.get(InputEvent.BUTTON1_MASK, 0, 
			  MouseEvent.MOUSE_CLICKED, 2),
	    "selectText", "word"),
	// Select line on mouse triple-click.
	new BindingSpec(
	    UserInput.get(InputEvent.BUTTON1_MASK, 0, 
			  MouseEvent.MOUSE_CLICKED, 3),
	    "selectText", null),

	// Navigation within text.
	new BindingSpec(
	    UserInput.get(KeyEvent.VK_LEFT, 0),
	    "moveDotTo", "previousChar"),
	new BindingSpec(
	    UserInput.get(KeyEvent.VK_LEFT, Event.SHIFT_MASK),
	    "selectTo", "previousChar"),
	new BindingSpec(
	    UserInput.get(KeyEvent.VK_RIGHT, 0),
	    "moveDotTo", "nextChar"),
	new BindingSpec(
	    UserInput.get(KeyEvent.VK_RIGHT, Event.SHIFT_MASK),
	    "selectTo", "nextChar"),
	new BindingSpec(
	    UserInput.get(KeyEvent.VK_UP, 0),
	    "moveDotTo", "previousLine"),
	new BindingSpec(
	    UserInput.get(KeyEvent.VK_UP, Event.SHIFT_MASK),
	    "selectTo", "previousLine"),
	new BindingSpec(
	    UserInput.get(KeyEvent.VK_DOWN, 0),
	    "moveDotTo", "nextLine"),
	new BindingSpec(
	    UserInput.get(KeyEvent.VK_DOWN, Event.SHIFT_MASK),
	    "selectTo", "nextLine"),

	new BindingSpec(
	    UserInput.get(KeyEvent.VK_HOME, 0),
	    "moveDotTo", "lineBegin"),
	new BindingSpec(
	    UserInput.get(KeyEvent.VK_HOME, Event.SHIFT_MASK),
	    "selectTo", "lineBegin"),
	new BindingSpec(
	    UserInput.get(KeyEvent.VK_END, 0),
	    "moveDotTo", "lineEnd"),
	new BindingSpec(
	    UserInput.get(KeyEvent.VK_END, Event.SHIFT_MASK),
	    "selectTo", "lineEnd"),

	new BindingSpec(
	    UserInput.get(KeyEvent.VK_ESCAPE, 0),
	    UserInput.get(KeyEvent.VK_HOME, 0),
	    "moveDotTo", "textNodeBegin"),
	new BindingSpec(
	    UserInput.get(KeyEvent.VK_ESCAPE, 0),
	    UserInput.get(KeyEvent.VK_HOME, Event.SHIFT_MASK),
	    "selectTo", "textNodeBegin"),
	new BindingSpec(
	    UserInput.get(KeyEvent.VK_ESCAPE, 0),
	    UserInput.get(KeyEvent.VK_END, 0),
	    "moveDotTo", "textNodeEnd"),
	new BindingSpec(
	    UserInput.get(KeyEvent.VK_ESCAPE, 0),
	    UserInput.get(KeyEvent.VK_END, Event.SHIFT_MASK),
	    "selectTo", "textNodeEnd"),

	new BindingSpec(
	    UserInput.get(KeyEvent.VK_LEFT, MODIFIER),
	    "moveDotTo", "previousWord"),
	new BindingSpec(
	    UserInput.get(KeyEvent.VK_LEFT, Event.SHIFT_MASK | MODIFIER),
	    "selectTo", "previousWord"),
	new BindingSpec(
	    UserInput.get(KeyEvent.VK_RIGHT, MODIFIER),
	    "moveDotTo", "nextWord"),
	new BindingSpec(
	    UserInput.get(KeyEvent.VK_RIGHT, Event.SHIFT_MASK | MODIFIER),
	    "selectTo", "nextWord"),

	// Navigation between elements, text nodes, etc.
	// 
	// Sibling / parent / child navigation.
	new BindingSpec(
	    UserInput.get(KeyEvent.VK_UP, MODIFIER),
	    "selectNode", "parentOrNode"),
	new BindingSpec(
	    UserInput.get(KeyEvent.VK_DOWN, MODIFIER),
	    "selectNode", "childOrNone"),
	new BindingSpec(
	    UserInput.get(KeyEvent.VK_UP, Event.SHIFT_MASK | MODIFIER),
	    "selectNode", "previousSibling[implicitElement]"),
	new BindingSpec(
	    UserInput.get(KeyEvent.VK_DOWN, Event.SHIFT_MASK | MODIFIER),
	    "selectNode", "nextSibling[implicitElement]"),
	new BindingSpec(
	    UserInput.get(KeyEvent.VK_ESCAPE, 0),
	    UserInput.get(KeyEvent.VK_LEFT, 0),
	    "selectNode", "extendToPreviousSiblingOrElement"),
	new BindingSpec(
	    UserInput.get(KeyEvent.VK_ESCAPE, 0),
	    UserInput.get(KeyEvent.VK_RIGHT, 0),
	    "selectNode", "extendToNextSiblingOrElement"),
	new BindingSpec(
	    UserInput.get(KeyEvent.VK_ESCAPE, 0),
	    UserInput.get(KeyEvent.VK_DOWN, 0),
	    "selectNode", "children[implicitElement]"),

	// Cancel current selection, just collapse to DOT.
	new BindingSpec(
	    UserInput.get(KeyEvent.VK_ESCAPE, 0),
	    UserInput.get(KeyEvent.VK_ESCAPE, 0),
	    "cancelSelection", null),

	// -----------------------------------------------------------------
	
	// Common commands that work even if document is not loaded or 
	// is not editable.

	// Object-based copy.
	new BindingSpec(
	    UserInput.get(KeyEvent.VK_C, MODIFIER),
	    "copy", "[implicitElement]"),

	// Center data and caret in view.
	new BindingSpec(
	    UserInput.get(KeyEvent.VK_L, Event.SHIFT_MASK | MODIFIER),
	    "center", null),

	// Refresh document presentation.
	new BindingSpec(
	    UserInput.get(KeyEvent.VK_L, MODIFIER),
	    "refresh", "rebuild[implicitDocument]"),
    };

    /** Bindings when document is editable (also include WHEN_NOT_EDITABLE). */ 
    private static final BindingSpec[] WHEN_EDITABLE_COMMON = {
	// Delete selection or character. 
	new BindingSpec(
	    UserInput.get(KeyEvent.VK_DELETE, 0),
	    "deleteSelectionOrDeleteChar", null),
	new BindingSpec(
	    UserInput.get(KeyEvent.VK_BACK_SPACE, 0),
	    "deleteSelectionOrDeleteChar", "backwards"),

	// Insert non-breakable space. 
	new BindingSpec(
	    UserInput.get(KeyEvent.VK_SPACE, Event.CTRL_MASK),
	    "insertString", "\u00A0"),

	// Insert new line. 
	new BindingSpec(
	    UserInput.get(KeyEvent.VK_ENTER, 0),
	    "insertControlChar", "\n"),
	new BindingSpec(
	    UserInput.get(KeyEvent.VK_TAB, Event.CTRL_MASK),
	    "insertControlChar", "\t"),

	// Object-based editing (except paste).
	new BindingSpec(
	    UserInput.get(KeyEvent.VK_K, MODIFIER),
	    "delete", "[implicitElement]"),
	new BindingSpec(
	    UserInput.get(KeyEvent.VK_R, MODIFIER),
	    "replace", "[implicitElement]"),
	new BindingSpec(
	    UserInput.get(KeyEvent.VK_I, MODIFIER),
	    "insert", "into"),
	new BindingSpec(
	    UserInput.get(KeyEvent.VK_J, MODIFIER),
	    "insert", "after[implicitElement]"),
	new BindingSpec(
	    UserInput.get(KeyEvent.VK_T, MODIFIER),
	    "convert", "[implicitElement]"),
	new BindingSpec(
	    UserInput.get(KeyEvent.VK_T, Event.SHIFT_MASK | MODIFIER),
	    "wrap", "[implicitElement]"),

	// ---------------------------------------------------------------

	// Split / Join.
	new BindingSpec(
	    UserInput.get(KeyEvent.VK_ESCAPE, 0),
	    UserInput.get(KeyEvent.VK_ENTER, 0),
	    "split", null),
	new BindingSpec(
	    UserInput.get(KeyEvent.VK_ESCAPE, 0),
	    UserInput.get(KeyEvent.VK_BACK_SPACE, 0),
	    "join", null),
	new BindingSpec(
	    UserInput.get(KeyEvent.VK_ESCAPE, 0),
	    UserInput.get(KeyEvent.VK_DELETE, 0),
	    "join", "after"),

	new BindingSpec(
	    UserInput.get(KeyEvent.VK_X, MODIFIER),
	    "cut", "[implicitElement]"),
	new BindingSpec(
	    UserInput.get(KeyEvent.VK_V, MODIFIER),
	    "paste", "toOrInto"),
	new BindingSpec(
	    UserInput.get(KeyEvent.VK_U, MODIFIER),
	    "paste", "before[implicitElement]"),
	new BindingSpec(
	    UserInput.get(KeyEvent.VK_W, MODIFIER),
	    "paste", "after[implicitElement]"),

	// Undo / redo.
	new BindingSpec(
	    UserInput.get(KeyEvent.VK_Z, MODIFIER),
	    "undo", null),
	new BindingSpec(
	    UserInput.get(KeyEvent.VK_Y, MODIFIER),
	    "redo", null),
	new BindingSpec(
	    UserInput.get(KeyEvent.VK_A, MODIFIER),
	    "repeat", null),

	// Show context menu on right-click.
	new BindingSpec(
	    UserInput.get(InputEvent.BUTTON3_MASK, 0, 
			  MouseEvent.MOUSE_PRESSED),
	    "editMenu", null),
    };

    /** On Mac OS X (different keyboard). */
    private static final BindingSpec[] WHEN_EDITABLE_MAC = {
	// Insert before.
	new BindingSpec(
	    UserInput.get(KeyEvent.VK_B, Event.META_MASK),
	    "insert", "before[implicitElement]"),

	// Insert specific objects.
	new BindingSpec(
	    UserInput.get(KeyEvent.VK_F1, 0),
	    "insertNode", "textAfter[implicitElement]"),
	new BindingSpec(
	    UserInput.get(KeyEvent.VK_F1, Event.SHIFT_MASK),
	    "insertNode", "textBefore[implicitElement]"),
	new BindingSpec(
	    UserInput.get(KeyEvent.VK_F1, Event.META_MASK),
	    "insertNode", "sameElementAfter[implicitElement]"),
	new BindingSpec(
	    UserInput.get(KeyEvent.VK_F1, Event.META_MASK | Event.SHIFT_MASK),
	    "insertNode", "sameElementBefore[implicitElement]"),

	// Show context menu on control-click.
	new BindingSpec(
	    UserInput.get(InputEvent.BUTTON1_MASK, Event.CTRL_MASK, 
			  MouseEvent.MOUSE_PRESSED),
	    "editMenu", null),
    };

    /** On other platform. */
    private static final BindingSpec[] WHEN_EDITABLE_OTHER = {
	// Insert before.
	new BindingSpec(
	    UserInput.get(KeyEvent.VK_H, Event.CTRL_MASK),
	    "insert", "before[implicitElement]"),

	// Insert specific objects.
	new BindingSpec(
	    UserInput.get(KeyEvent.VK_INSERT, 0),
	    "insertNode", "textAfter[implicitElement]"),
	new BindingSpec(
	    UserInput.get(KeyEvent.VK_INSERT, Event.SHIFT_MASK),
	    "insertNode", "textBefore[implicitElement]"),
	new BindingSpec(
	    UserInput.get(KeyEvent.VK_INSERT, Event.CTRL_MASK),
	    "insertNode", "sameElementAfter[implicitElement]"),
	new BindingSpec(
	    UserInput.get(KeyEvent.VK_INSERT, Event.CTRL_MASK | Event.SHIFT_MASK),
	    "insertNode", "sameElementBefore[implicitElement]"),
    };

    /**
     * Public and not final, and filled only by the static block below. It holds the shared
     * editable entries followed by the platform entries, so on Mac OS it has 22 + 6 = 28 elements
     * and elsewhere 22 + 5 = 27; it does not itself contain the WHEN_NOT_EDITABLE entries, which
     * are joined in only by ALL.
     */
    public static BindingSpec[] WHEN_EDITABLE;
    static {
	// Uses the same flag as MODIFIER. Mac OS gets Meta+B for insert-before, F1 variants for node
	// insertion and a Ctrl+left-press context menu; other platforms get Ctrl+H and the Insert key
	// variants, with no extra menu binding beyond the shared right-press one.
	if (PlatformUtil.IS_MAC_OS) {
	    // Sized exactly to the sum of both source lengths, so the two copies below fill every slot
	    // and leave no null entries.
	    WHEN_EDITABLE = new BindingSpec[
		WHEN_EDITABLE_COMMON.length + WHEN_EDITABLE_MAC.length];
	    // Copies references, not BindingSpec objects, so the same instances are shared between
	    // WHEN_EDITABLE_COMMON and WHEN_EDITABLE. The shared entries occupy indices 0 to 21.
	    System.arraycopy(
		WHEN_EDITABLE_COMMON, 0, WHEN_EDITABLE, 0, 
		WHEN_EDITABLE_COMMON.length);
	    // The Mac entries start right after the shared ones, at offset 22, filling indices 22 to
	    // 27.
	    System.arraycopy(
		WHEN_EDITABLE_MAC, 0, WHEN_EDITABLE, WHEN_EDITABLE_COMMON.length, 
		WHEN_EDITABLE_MAC.length);
	} else {
	    // Same layout as the Mac branch, with the other-platform array as the second part.
	    WHEN_EDITABLE = new BindingSpec[
		WHEN_EDITABLE_COMMON.length + WHEN_EDITABLE_OTHER.length];
	    // Shared entries first, at indices 0 to 21, as in the Mac branch.
	    System.arraycopy(
		WHEN_EDITABLE_COMMON, 0, WHEN_EDITABLE, 0, 
		WHEN_EDITABLE_COMMON.length);
	    // Other-platform entries start at offset 22 and fill indices 22 to 26.
	    System.arraycopy(
		WHEN_EDITABLE_OTHER, 0, WHEN_EDITABLE, 
		WHEN_EDITABLE_COMMON.length, 
		WHEN_EDITABLE_OTHER.length);
	}
    }
	
    /** All bindings. */ 
    public static BindingSpec[] ALL;
    static {
	// Static initializers and static field initializers run in textual order, so WHEN_NOT_EDITABLE
	// and WHEN_EDITABLE are both set by the time this block runs; moving this block above the one
	// that fills WHEN_EDITABLE would read a null array and fail class initialization with a
	// NullPointerException. The size is 39 + 28 = 67 on Mac OS and 39 + 27 = 66 elsewhere.
	ALL = new BindingSpec[
	    WHEN_NOT_EDITABLE.length + WHEN_EDITABLE.length];
	// The not-editable entries come first in ALL, at indices 0 to 38, keeping their declared
	// order.
	System.arraycopy(
	    WHEN_NOT_EDITABLE, 0, ALL, 0, 
	    WHEN_NOT_EDITABLE.length);
	// The editable entries follow at offset WHEN_NOT_EDITABLE.length, which is 39, so on Mac OS
	// they fill indices 39 to 66. As with the copies above, only references are copied, so ALL
	// shares its BindingSpec instances with the other arrays.
	System.arraycopy(
	    WHEN_EDITABLE, 0, ALL, WHEN_NOT_EDITABLE.length, 
	    WHEN_EDITABLE.length);
    }
	
}

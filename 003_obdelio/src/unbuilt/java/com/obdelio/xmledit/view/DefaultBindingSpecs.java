/*
 * Builds the default tables that bind mouse and keyboard input to named commands for three levels
 * of view: BROWSER, VIEWER and EDITOR. Each private table holds BindingSpec entries made from one
 * or two UserInput values, a command name and a second string that is null in some entries. The
 * static initializer then joins the tables: BROWSER and VIEWER both start with BROWSER1, and
 * EDITOR starts with all of VIEWER. The Mac test is made when the class initializes, through
 * MODIFIER and through the choice between EDITOR2_MAC and EDITOR2_OTHER.
 */
package com.obdelio.xmledit.view;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import com.obdelio.util.SystemUtil;
import com.obdelio.xmledit.gadget.UserInput;

public final class DefaultBindingSpecs
{
    /**
     * Private so the class is never instantiated; everything is reached through the static arrays.
     */
    private DefaultBindingSpecs()
    {
    }

    // Command key on the Mac, Control key elsewhere.
    private static final int MODIFIER = (SystemUtil.IS_MAC_OS ?
					 InputEvent.META_MASK :
					 InputEvent.CTRL_MASK);

    /**
     * Selection and caret movement shared by BROWSER and VIEWER, and through VIEWER by EDITOR. It
     * has 22 entries: 6 for mouse button 1 and 16 for the arrows, Home and End. An unmodified key
     * calls "moveDotTo", and the same key with Shift calls "selectTo" with the same target, so a
     * new motion belongs here as such a pair. MODIFIER with an arrow moves by word, so on the Mac
     * these are Command combinations.
     */
    private static final BindingSpec[] BROWSER1 = {
	new BindingSpec(
	    UserInput.get(InputEvent.BUTTON1_MASK,
			  0, MouseEvent.MOUSE_PRESSED),
	    "selectAt", "begin"),
	new BindingSpec(
	    UserInput.get(InputEvent.BUTTON1_MASK,
			  0, MouseEvent.MOUSE_DRAGGED),
	    "selectAt", "extend"),
	new BindingSpec(
	    UserInput.get(InputEvent.BUTTON1_MASK,
			  0, MouseEvent.MOUSE_RELEASED),
	    "selectAt", "end"),
	new BindingSpec(
	    UserInput.get(InputEvent.BUTTON1_MASK,
			  InputEvent.SHIFT_MASK, MouseEvent.MOUSE_CLICKED),
	    "selectAt", null),
	new BindingSpec(
	    UserInput.get(InputEvent.BUTTON1_MASK,
			  0, MouseEvent.MOUSE_CLICKED, 2),
	    "selectText", "word"),
	new BindingSpec(
	    UserInput.get(InputEvent.BUTTON1_MASK,
			  0, MouseEvent.MOUSE_CLICKED, 3),
	    "selectText", null),
	new BindingSpec(
	    UserInput.get(KeyEvent.VK_LEFT, 0),
	    "moveDotTo", "previousChar"),
	new BindingSpec(
	    UserInput.get(KeyEvent.VK_LEFT, InputEvent.SHIFT_MASK),
	    "selectTo", "previousChar"),
	new BindingSpec(
	    UserInput.get(KeyEvent.VK_RIGHT, 0),
	    "moveDotTo", "nextChar"),
	new BindingSpec(
	    UserInput.get(KeyEvent.VK_RIGHT, InputEvent.SHIFT_MASK),
	    "selectTo", "nextChar"),

	new BindingSpec(
	    UserInput.get(KeyEvent.VK_UP, 0),
	    "moveDotTo", "previousLine"),
	new BindingSpec(
	    UserInput.get(KeyEvent.VK_UP, InputEvent.SHIFT_MASK),
	    "selectTo", "previousLine"),
	new BindingSpec(
	    UserInput.get(KeyEvent.VK_DOWN, 0),
	    "moveDotTo", "nextLine"),
	new BindingSpec(
	    UserInput.get(KeyEvent.VK_DOWN, InputEvent.SHIFT_MASK),
	    "selectTo", "nextLine"),

	new BindingSpec(
	    UserInput.get(KeyEvent.VK_HOME, 0),
	    "moveDotTo", "lineBegin"),
	new BindingSpec(
	    UserInput.get(KeyEvent.VK_HOME, InputEvent.SHIFT_MASK),
	    "selectTo", "lineBegin"),
	new BindingSpec(
	    UserInput.get(KeyEvent.VK_END, 0),
	    "moveDotTo", "lineEnd"),
	new BindingSpec(
	    UserInput.get(KeyEvent.VK_END, InputEvent.SHIFT_MASK),
	    "selectTo", "lineEnd"),

	new BindingSpec(
	    UserInput.get(KeyEvent.VK_LEFT, MODIFIER),
	    "moveDotTo", "previousWord"),
	new BindingSpec(
	    UserInput.get(KeyEvent.VK_LEFT, (InputEvent.SHIFT_MASK | MODIFIER)),
	    "selectTo", "previousWord"),
	new BindingSpec(
	    UserInput.get(KeyEvent.VK_RIGHT, MODIFIER),
	    "moveDotTo", "nextWord"),
	new BindingSpec(
	    UserInput.get(KeyEvent.VK_RIGHT, (InputEvent.SHIFT_MASK | MODIFIER)),
	    "selectTo", "nextWord"),
    };

    /**
     * Used only in BROWSER. VIEWER does not include this table and binds MODIFIER+C to "copy"
     * instead, keeping "copyChars" on Alt+MODIFIER+C.
     */
    private static final BindingSpec[] BROWSER2 = {
	new BindingSpec(
	    UserInput.get(KeyEvent.VK_C, MODIFIER),
	    "copyChars", "[separateParagraphs]"),
    };

    /**
     * The 18 entries that VIEWER adds after BROWSER1: node selection, refresh, search and copy.
     * Every entry given two UserInput values has Escape as the first one, followed by a key or a
     * typed character such as 's'. Shift+button-1 click is also bound to "selectAt" in BROWSER1,
     * so VIEWER holds two entries for that input, with BROWSER1's first; which one acts is up to
     * the code that reads the array.
     */
    private static final BindingSpec[] VIEWER2 = {
	new BindingSpec(
	    UserInput.get(InputEvent.BUTTON1_MASK,
			  MODIFIER, MouseEvent.MOUSE_CLICKED),
	    "selectNodeAt", "orParent"),
	new BindingSpec(
	    UserInput.get(InputEvent.BUTTON1_MASK,
			  InputEvent.SHIFT_MASK, MouseEvent.MOUSE_CLICKED),
	    "extendSelectionAt", null),

	new BindingSpec(
	    UserInput.get(KeyEvent.VK_UP, MODIFIER),
	    "selectNode", "parentOrNode"),
	new BindingSpec(
	    UserInput.get(KeyEvent.VK_DOWN, MODIFIER),
	    "selectNode", "childOrNone"),

	new BindingSpec(
	    UserInput.get(KeyEvent.VK_UP, InputEvent.SHIFT_MASK | MODIFIER),
	    "selectNode", "previousSibling[implicitElement]"),
	new BindingSpec(
	    UserInput.get(KeyEvent.VK_DOWN, InputEvent.SHIFT_MASK | MODIFIER),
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
	new BindingSpec(
	    UserInput.get(KeyEvent.VK_ESCAPE, 0),
	    UserInput.get(KeyEvent.VK_ESCAPE, 0),
	    "cancelSelection", null),

	new BindingSpec(
	    UserInput.get(KeyEvent.VK_L, MODIFIER),
	    "refresh", "rebuild[implicitDocument]"),
	new BindingSpec(
	    UserInput.get(KeyEvent.VK_L, InputEvent.SHIFT_MASK | MODIFIER),
	    "center", null),

	new BindingSpec(
	    UserInput.get(KeyEvent.VK_ESCAPE, 0),
	    UserInput.get('s'),
	    "search", null),
	new BindingSpec(
	    UserInput.get(KeyEvent.VK_ESCAPE, 0),
	    UserInput.get('f'),
	    "xpathSearch", "[implicitNode]"),
	new BindingSpec(
	    UserInput.get(KeyEvent.VK_ESCAPE, 0),
	    UserInput.get('g'),
	    "xpathSearch", "[again]"),

	new BindingSpec(
	    UserInput.get(KeyEvent.VK_C, MODIFIER),
	    "copy", "[implicitElement]"),
	new BindingSpec(
	    UserInput.get(KeyEvent.VK_C,
			  InputEvent.ALT_MASK | MODIFIER),
	    "copyChars", "[separateParagraphs]"),
	new BindingSpec(
	    UserInput.get(KeyEvent.VK_C,
			  InputEvent.SHIFT_MASK | MODIFIER),
	    "copyAsInclusion", "[implicitElement]"),
    };

    // Shortcuts common to all platforms.
    private static final BindingSpec[] EDITOR1 = {
	new BindingSpec(
	    UserInput.get(KeyEvent.VK_DELETE, 0),
	    "deleteSelectionOrDeleteChar", null),
	new BindingSpec(
	    UserInput.get(KeyEvent.VK_BACK_SPACE, 0),
	    "deleteSelectionOrDeleteChar", "backwards"),

	new BindingSpec(
	    UserInput.get(KeyEvent.VK_DELETE, MODIFIER),
	    "deleteWord", null),
	new BindingSpec(
	    UserInput.get(KeyEvent.VK_BACK_SPACE, MODIFIER),
	    "deleteWord", "backwards"),

	new BindingSpec(
	    UserInput.get(KeyEvent.VK_SPACE, InputEvent.CTRL_MASK),
	    "insertOrOverwriteString", "\u00A0" /*nbsp*/),
	new BindingSpec(
	    UserInput.get(KeyEvent.VK_ENTER, 0),
	    "insertControlChar", "\n"),
	new BindingSpec(
	    UserInput.get(KeyEvent.VK_TAB, InputEvent.CTRL_MASK),
	    "insertControlChar", "\t"),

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
	    UserInput.get(KeyEvent.VK_T, InputEvent.SHIFT_MASK | MODIFIER),
	    "wrap", "[implicitElement]"),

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

	new BindingSpec(
	    UserInput.get(KeyEvent.VK_Z, MODIFIER),
	    "undo", null),
	new BindingSpec(
	    UserInput.get(KeyEvent.VK_Y, MODIFIER),
	    "redo", null),
	new BindingSpec(
	    UserInput.get(KeyEvent.VK_A, MODIFIER),
	    "repeat", null),

	new BindingSpec(
	    UserInput.get(KeyEvent.VK_ESCAPE, 0),
	    UserInput.get('l'),
	    "convertCase", "lower"),
	new BindingSpec(
	    UserInput.get(KeyEvent.VK_ESCAPE, 0),
	    UserInput.get('u'),
	    "convertCase", "upper"),
	new BindingSpec(
	    UserInput.get(KeyEvent.VK_ESCAPE, 0),
	    UserInput.get('c'),
	    "convertCase", "capital"),

	new BindingSpec(
	    UserInput.get(KeyEvent.VK_ESCAPE, 0),
	    UserInput.get('n'),
	    "insertCharByName", "[DocBookIfNone]"),

	new BindingSpec(
	    UserInput.get(KeyEvent.VK_ESCAPE, 0),
	    UserInput.get('m'),
	    "recordMacro", "toggle"),
	new BindingSpec(
	    UserInput.get(KeyEvent.VK_ESCAPE, 0),
	    UserInput.get('q'),
	    "recordMacro", "cancel"),
	new BindingSpec(
	    UserInput.get(KeyEvent.VK_ESCAPE, 0),
	    UserInput.get('p'),
	    "recordMacro", "replay"),

	new BindingSpec(
	    UserInput.get(KeyEvent.VK_ESCAPE, 0),
	    UserInput.get('x'),
	    "execute", null),

	new BindingSpec(
	    UserInput.get(InputEvent.BUTTON3_MASK,
			  0, MouseEvent.MOUSE_PRESSED),
	    "contextualMenu", null),
    };

    // Shortcuts specific to Mac OS.
    private static final BindingSpec[] EDITOR2_MAC = {
	new BindingSpec(
	    UserInput.get(KeyEvent.VK_B,
			  InputEvent.META_MASK),
	    "insert", "before[implicitElement]"),

	new BindingSpec(
	    UserInput.get(KeyEvent.VK_F1,
			  0),
	    "insertTextOrMoveDot", "after"),
	new BindingSpec(
	    UserInput.get(KeyEvent.VK_F1,
			  InputEvent.SHIFT_MASK),
	    "insertTextOrMoveDot", "before"),
	new BindingSpec(
	    UserInput.get(KeyEvent.VK_F1,
			  InputEvent.META_MASK),
	    "insertNode", "sameElementAfter[implicitElement]"),
	new BindingSpec(
	    UserInput.get(KeyEvent.VK_F1,
			  InputEvent.SHIFT_MASK|InputEvent.META_MASK),
	    "insertNode", "sameElementBefore[implicitElement]"),
	new BindingSpec(
	    UserInput.get(KeyEvent.VK_ESCAPE, 0),
	    UserInput.get(KeyEvent.VK_F1, 0),
	    "overwriteMode", "toggle"),

	new BindingSpec(
	    UserInput.get(InputEvent.BUTTON1_MASK,
			  InputEvent.CTRL_MASK, MouseEvent.MOUSE_PRESSED),
	    "contextualMenu", null),
    };

    // Shortcuts specific to the other platforms.
    private static final BindingSpec[] EDITOR2_OTHER = {
	new BindingSpec(
	    UserInput.get(KeyEvent.VK_H,
			  InputEvent.CTRL_MASK),
	    "insert", "before[implicitElement]"),

	new BindingSpec(
	    UserInput.get(KeyEvent.VK_INSERT,
			  0),
	    "insertTextOrMoveDot", "after"),
	new BindingSpec(
	    UserInput.get(KeyEvent.VK_INSERT,
			  InputEvent.SHIFT_MASK),
	    "insertTextOrMoveDot", "before"),
	new BindingSpec(
	    UserInput.get(KeyEvent.VK_INSERT,
			  InputEvent.CTRL_MASK),
	    "insertNode", "sameElementAfter[implicitElement]"),
	new BindingSpec(
	    UserInput.get(KeyEvent.VK_INSERT,
			  InputEvent.SHIFT_MASK|InputEvent.CTRL_MASK),
	    "insertNode", "sameElementBefore[implicitElement]"),
	new BindingSpec(
	    UserInput.get(KeyEvent.VK_ESCAPE, 0),
	    UserInput.get(KeyEvent.VK_INSERT, 0),
	    "overwriteMode", "toggle"),
    };

    /**
     * Assigned only in the static initializer below, which runs before another class can read
     * these fields.
     */
    public static BindingSpec[] BROWSER;
    /**
     * BROWSER1 followed by VIEWER2, 22 + 18 = 40 entries.
     */
    public static BindingSpec[] VIEWER;
    /**
     * All of VIEWER, then EDITOR1, then the table for the current platform.
     */
    public static BindingSpec[] EDITOR;

    static {
	// Sized exactly for both parts, 22 + 1 = 23 entries; a table added to BROWSER needs both its
	// length here and its own arraycopy.
	BROWSER = new BindingSpec[BROWSER1.length + BROWSER2.length];

	System.arraycopy(BROWSER1, 0, BROWSER, 0, BROWSER1.length);
	// Starts at BROWSER1.length, index 22, right after the last copied entry, so table order is
	// kept.
	System.arraycopy(BROWSER2, 0, BROWSER, BROWSER1.length, BROWSER2.length);

	// Built from BROWSER1 rather than from BROWSER, so BROWSER2's MODIFIER+C "copyChars" entry is
	// left out, and VIEWER2's "copy" is the only MODIFIER+C binding in VIEWER and EDITOR.
	VIEWER = new BindingSpec[BROWSER1.length + VIEWER2.length];

	System.arraycopy(BROWSER1, 0, VIEWER, 0, BROWSER1.length);
	System.arraycopy(VIEWER2, 0, VIEWER, BROWSER1.length, VIEWER2.length);

	// Same IS_MAC_OS flag as MODIFIER. The Mac EDITOR gets the shared shortcuts on Command plus
	// EDITOR2_MAC, and other platforms get them on Control plus EDITOR2_OTHER.
	if (SystemUtil.IS_MAC_OS) {
	    // 40 + 29 + 7 = 76 entries on the Mac.
	    EDITOR = new BindingSpec[VIEWER.length + EDITOR1.length +
				     EDITOR2_MAC.length];

	    System.arraycopy(VIEWER, 0, EDITOR, 0, VIEWER.length);

	    // i is the next free index: 40 after VIEWER, then 69 once EDITOR1 is added below.
	    int i = VIEWER.length;
	    // EDITOR1 binds Space and Tab with CTRL_MASK rather than MODIFIER. On the Mac those two
	    // stay on Control, while its other modified keys move to Command.
	    System.arraycopy(EDITOR1, 0, EDITOR, i, EDITOR1.length);

	    i += EDITOR1.length;
	    // EDITOR2_MAC uses F1 where other platforms use Insert, and Command+B where they use
	    // Control+H. It adds Control+button-1 press for "contextualMenu", next to EDITOR1's
	    // button-3 press.
	    System.arraycopy(EDITOR2_MAC, 0, EDITOR, i, EDITOR2_MAC.length);
	}
	else {
	    // 40 + 29 + 6 = 75 entries elsewhere.
	    EDITOR = new BindingSpec[VIEWER.length + EDITOR1.length +
				     EDITOR2_OTHER.length];

	    System.arraycopy(VIEWER, 0, EDITOR, 0, VIEWER.length);

	    int i = VIEWER.length;
	    // Same offsets as the Mac branch: EDITOR1 starts at index 40.
	    System.arraycopy(EDITOR1, 0, EDITOR, i, EDITOR1.length);

	    i += EDITOR1.length;
	    // EDITOR2_OTHER starts at index 69. It spells out CTRL_MASK, which equals MODIFIER on
	    // these platforms.
	    System.arraycopy(EDITOR2_OTHER, 0, EDITOR, i, EDITOR2_OTHER.length);
	}
    }
}

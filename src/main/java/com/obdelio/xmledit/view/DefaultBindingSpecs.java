/*
 * Builds the default tables that map mouse and keyboard input to a named command plus an option
 * string, in three cumulative levels. Static initializers join private partial arrays: BROWSER is
 * BROWSER1 plus BROWSER2, VIEWER is BROWSER1 plus VIEWER2, and EDITOR is VIEWER plus EDITOR1 plus
 * one of two platform arrays chosen by SystemUtil.IS_MAC_OS. MODIFIER makes most shortcuts use
 * Command on macOS and Control elsewhere, while EDITOR1's Space and Tab entries hard-code Control
 * (2) on every platform. Java runs these initializers in textual order, so each array must be
 * declared above the block that reads it.
 */
package com.obdelio.xmledit.view;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import com.obdelio.util.SystemUtil;
import com.obdelio.xmledit.gadget.UserInput;

/**
 * A static holder whose product is the three public arrays. Each one shares its BindingSpec
 * objects with the partial arrays it was built from, because System.arraycopy copies references,
 * not the objects.
 */
public final class DefaultBindingSpecs {
    private DefaultBindingSpecs() {}

    // Modifier bits: 1 = Shift, 2 = Control, 4 = Meta (Command).
    // Mouse buttons: 16 = button 1, 4 = button 3.

    private static final int MODIFIER = SystemUtil.IS_MAC_OS ? InputEvent.META_MASK : InputEvent.CTRL_MASK;

    //---

    private static final BindingSpec[] BROWSER1 = {
        new BindingSpec(UserInput.get(InputEvent.BUTTON1_MASK, 0, MouseEvent.MOUSE_PRESSED), 
             "selectAt", "begin"),
        new BindingSpec(UserInput.get(InputEvent.BUTTON1_MASK, 0, MouseEvent.MOUSE_DRAGGED), 
             "selectAt", "extend"),
        new BindingSpec(UserInput.get(InputEvent.BUTTON1_MASK, 0, MouseEvent.MOUSE_RELEASED),
            "selectAt", "end"),
        new BindingSpec(UserInput.get(InputEvent.BUTTON1_MASK, 1, MouseEvent.MOUSE_CLICKED),
            "selectAt", null),
        new BindingSpec(UserInput.get(InputEvent.BUTTON1_MASK, 0, MouseEvent.MOUSE_CLICKED, 2),
            "selectText", "word"),
        new BindingSpec(UserInput.get(InputEvent.BUTTON1_MASK, 0, MouseEvent.MOUSE_CLICKED, 3),
            "selectText", null),
        // ---

        new BindingSpec(UserInput.get(KeyEvent.VK_LEFT, 0),
            "moveDotTo", "previousChar"),
        new BindingSpec(UserInput.get(KeyEvent.VK_LEFT, 1),
            "selectTo", "previousChar"),
        new BindingSpec(UserInput.get(KeyEvent.VK_RIGHT, 0),
            "moveDotTo", "nextChar"),
        new BindingSpec(UserInput.get(KeyEvent.VK_RIGHT, 1),
            "selectTo", "nextChar"),
        // ---
        new BindingSpec(UserInput.get(KeyEvent.VK_UP, 0),
            "moveDotTo", "previousLine"),
        new BindingSpec(UserInput.get(KeyEvent.VK_UP, 1),
            "selectTo", "previousLine"),
        new BindingSpec(UserInput.get(KeyEvent.VK_DOWN, 0),
            "moveDotTo", "nextLine"),
        new BindingSpec(UserInput.get(KeyEvent.VK_DOWN, 1),
            "selectTo", "nextLine"),
        // ---
        new BindingSpec(UserInput.get(KeyEvent.VK_HOME, 0),
            "moveDotTo", "lineBegin"),
        new BindingSpec(UserInput.get(KeyEvent.VK_HOME, 1),
            "selectTo", "lineBegin"),
        new BindingSpec(UserInput.get(KeyEvent.VK_END, 0),
            "moveDotTo", "lineEnd"),
        new BindingSpec(UserInput.get(KeyEvent.VK_END, 1),
            "selectTo", "lineEnd"),
        // ---
        new BindingSpec(UserInput.get(KeyEvent.VK_LEFT, MODIFIER),
            "moveDotTo", "previousWord"),
        new BindingSpec(UserInput.get(KeyEvent.VK_LEFT, 1|MODIFIER),
            "selectTo", "previousWord"),
        new BindingSpec(UserInput.get(KeyEvent.VK_RIGHT, MODIFIER),
            "moveDotTo", "nextWord"),
        new BindingSpec(UserInput.get(KeyEvent.VK_RIGHT, 1|MODIFIER),
            "selectTo", "nextWord"),

        // ---
        // End Of BROWSER1
    };

    /**
     * This is a browser-only addition in which MODIFIER+C runs copyChars. VIEWER does not include
     * this array; VIEWER2 binds the same chord to copy instead, so BROWSER and VIEWER behave
     * differently on that key.
     */
    private static final BindingSpec[] BROWSER2 = {
        new BindingSpec(UserInput.get(KeyEvent.VK_C, MODIFIER),
            "copyChars", "[separateParagraphs]"),
    };

    // ---

    private static final BindingSpec[] VIEWER2 = {
        new BindingSpec(UserInput.get(InputEvent.BUTTON1_MASK, MODIFIER, MouseEvent.MOUSE_CLICKED),
            "selectNodeAt", "orParent"),
        new BindingSpec(UserInput.get(InputEvent.BUTTON1_MASK, 1|MODIFIER,
                MouseEvent.MOUSE_CLICKED), 
            "selectNodeAt", "extend"),
        // ---

        new BindingSpec(UserInput.get(KeyEvent.VK_UP, MODIFIER),
            "selectNode", "parentOrNode"),

        new BindingSpec(UserInput.get(KeyEvent.VK_DOWN, MODIFIER),
            "selectNode", "childOrNone"),

        // ---

        new BindingSpec(UserInput.get(KeyEvent.VK_UP, 1|MODIFIER), 
            "selectNode", "previousSibling[implicitElement]"),

        new BindingSpec(UserInput.get(KeyEvent.VK_DOWN, 1|MODIFIER), 
            "selectNode", "nextSibling[implicitElement]"),

        // ---

        // Two-key sequences starting with Escape

        new BindingSpec(UserInput.get(KeyEvent.VK_ESCAPE, 0), 
            UserInput.get(KeyEvent.VK_HOME, 0), "moveDotTo", "textNodeBegin"),

        new BindingSpec(UserInput.get(KeyEvent.VK_ESCAPE, 0), 
            UserInput.get(KeyEvent.VK_HOME, 1), "selectTo", "textNodeBegin"),

        new BindingSpec(UserInput.get(KeyEvent.VK_ESCAPE, 0), 
            UserInput.get(KeyEvent.VK_END, 0), "moveDotTo", "textNodeEnd"),

        new BindingSpec(UserInput.get(KeyEvent.VK_ESCAPE, 0), 
            UserInput.get(KeyEvent.VK_END, 1), "selectTo", "textNodeEnd"),

        new BindingSpec(UserInput.get(KeyEvent.VK_ESCAPE, 0), 
            UserInput.get(KeyEvent.VK_LEFT, 0),
            "selectNode", "extendToPreviousSiblingOrElement"),

        new BindingSpec(UserInput.get(KeyEvent.VK_ESCAPE, 0), 
            UserInput.get(KeyEvent.VK_RIGHT, 0),
            "selectNode", "extendToNextSiblingOrElement"),

        new BindingSpec(UserInput.get(KeyEvent.VK_ESCAPE, 0), 
            UserInput.get(KeyEvent.VK_DOWN, 0),
            "selectNode", "children[implicitElement]"),

        new BindingSpec(UserInput.get(KeyEvent.VK_ESCAPE, 0), 
            UserInput.get(KeyEvent.VK_ESCAPE, 0), "cancelSelection", null),

        // ---

        new BindingSpec(UserInput.get(KeyEvent.VK_L, MODIFIER),
            "refresh", "rebuild[implicitDocument]"),
        new BindingSpec(UserInput.get(KeyEvent.VK_L, 1|MODIFIER),
            "center", null),

        // ---

        new BindingSpec(UserInput.get(KeyEvent.VK_ESCAPE, 0),
            UserInput.get('b'), "bookmark", "removeOrAdd"),
        new BindingSpec(UserInput.get(KeyEvent.VK_ESCAPE, 0),
            UserInput.get('j'), "bookmark", "go lastOrAnchor"),
        new BindingSpec(UserInput.get(KeyEvent.VK_ESCAPE, 0),
            UserInput.get('<'), "bookmark", "go previous"),
        new BindingSpec(UserInput.get(KeyEvent.VK_ESCAPE, 0),
            UserInput.get('>'), "bookmark", "go next"),

        new BindingSpec(UserInput.get(KeyEvent.VK_ESCAPE, 0),
            UserInput.get('s'), "search", null),
        new BindingSpec(UserInput.get(KeyEvent.VK_ESCAPE, 0),
            UserInput.get('f'), "xpathSearch", "[implicitNode]"),
        new BindingSpec(UserInput.get(KeyEvent.VK_ESCAPE, 0),
            UserInput.get('g'), "xpathSearch", "[again]"),

        // ---

        new BindingSpec(UserInput.get(KeyEvent.VK_C, MODIFIER),
            "copy", "[implicitElement]"),
        new BindingSpec(UserInput.get(KeyEvent.VK_C, 1|MODIFIER),
            "copyAsInclusion", "[implicitElement]"),

        // ---
        // End of VIEWER2
    };

    /**
     * The size is fixed from the partial lengths, 22 + 1 = 23 entries, so adding a binding to
     * either part enlarges it with no other change.
     */
    public static BindingSpec[] BROWSER = new BindingSpec[
        BROWSER1.length + BROWSER2.length];
    static {
        // n is both the number of browser basics and the offset at which BROWSER2 is written.
        int n = BROWSER1.length;

        System.arraycopy(BROWSER1, 0, BROWSER, 0, n);
        // BROWSER2 lands at index 22, the last slot, so the copy binding comes after every
        // navigation and selection entry.
        System.arraycopy(BROWSER2, 0, BROWSER, n, BROWSER2.length);
    }

    /**
     * VIEWER is built from BROWSER1, not from BROWSER, so it gets the shared navigation and
     * selection bindings without copyChars: 22 + 25 = 47 entries.
     */
    public static BindingSpec[] VIEWER = new BindingSpec[
        BROWSER1.length + VIEWER2.length];
    static {
        int n = BROWSER1.length;

        System.arraycopy(BROWSER1, 0, VIEWER, 0, n);
        // VIEWER2 starts at offset 22. Its Escape-prefixed entries are two-key sequences, built
        // with the four-argument BindingSpec constructor.
        System.arraycopy(VIEWER2, 0, VIEWER, n, VIEWER2.length);
    }

    // ---

    private static final BindingSpec[] EDITOR1 = {

        new BindingSpec(UserInput.get(KeyEvent.VK_DELETE, 0),
            "deleteSelectionOrDeleteChar", null),
        new BindingSpec(UserInput.get(KeyEvent.VK_BACK_SPACE, 0),
            "deleteSelectionOrDeleteChar", "backwards"),

        new BindingSpec(UserInput.get(KeyEvent.VK_DELETE, MODIFIER),
            "deleteWord", null),
        new BindingSpec(UserInput.get(KeyEvent.VK_BACK_SPACE, MODIFIER), 
            "deleteWord", "backwards"),

        // ---

        new BindingSpec(UserInput.get(KeyEvent.VK_SPACE, 2), 
            "insertOrOverwriteString", "\u00A0"), // &nbsp;

        new BindingSpec(UserInput.get(KeyEvent.VK_ENTER, 0),
            "insertControlChar", "\n"),

        new BindingSpec(UserInput.get(KeyEvent.VK_TAB, 2),
            "insertControlChar", "\t"),

        // ---

        new BindingSpec(UserInput.get(KeyEvent.VK_K, MODIFIER),
            "delete", "[implicitElement]"),

        new BindingSpec(UserInput.get(KeyEvent.VK_R, MODIFIER),
            "replace", "[implicitElement]"),

        new BindingSpec(UserInput.get(KeyEvent.VK_I, MODIFIER),
            "insert", "into"),

        new BindingSpec(UserInput.get(KeyEvent.VK_J, MODIFIER),
            "insert", "after[implicitElement]"),

        new BindingSpec(UserInput.get(KeyEvent.VK_T, MODIFIER),
            "convert", "[implicitElement]"),

        new BindingSpec(UserInput.get(KeyEvent.VK_T, 1|MODIFIER),
            "wrap", "[implicitElement]"),

        // ---

        new BindingSpec(UserInput.get(KeyEvent.VK_ESCAPE, 0), 
            UserInput.get(KeyEvent.VK_ENTER, 0), "split", null),

        new BindingSpec(UserInput.get(KeyEvent.VK_ESCAPE, 0), 
            UserInput.get(KeyEvent.VK_BACK_SPACE, 0), "join", null),

        new BindingSpec(UserInput.get(KeyEvent.VK_ESCAPE, 0), 
            UserInput.get(KeyEvent.VK_DELETE, 0), "join", "after"),

        // ---

        new BindingSpec(UserInput.get(KeyEvent.VK_X, MODIFIER),
            "cut", "[implicitElement]"),

        new BindingSpec(UserInput.get(KeyEvent.VK_V, MODIFIER),
            "paste", "toOrInto"),
        new BindingSpec(UserInput.get(KeyEvent.VK_U, MODIFIER),
            "paste", "before[implicitElement]"),
        new BindingSpec(UserInput.get(KeyEvent.VK_W, MODIFIER),
            "paste", "after[implicitElement]"),

        new BindingSpec(UserInput.get(KeyEvent.VK_Z, MODIFIER),
            "undo", null),
        new BindingSpec(UserInput.get(KeyEvent.VK_Y, MODIFIER),
            "redo", null),

        new BindingSpec(UserInput.get(KeyEvent.VK_A, MODIFIER),
            "repeat", null),

        // Escape followed by a typed character
        new BindingSpec(UserInput.get(KeyEvent.VK_ESCAPE, 0), 
            UserInput.get('l'), "convertCase", "lower"),

        new BindingSpec(UserInput.get(KeyEvent.VK_ESCAPE, 0), 
            UserInput.get('u'), "convertCase", "upper"),

        new BindingSpec(UserInput.get(KeyEvent.VK_ESCAPE, 0), 
            UserInput.get('c'), "convertCase", "capital"),

        new BindingSpec(UserInput.get(KeyEvent.VK_ESCAPE, 0), 
            UserInput.get('n'), "insertCharByName", "[DocBookIfNone]"),

        new BindingSpec(UserInput.get(KeyEvent.VK_ESCAPE, 0), 
            UserInput.get('m'), "recordMacro", "toggle"),

        new BindingSpec(UserInput.get(KeyEvent.VK_ESCAPE, 0), 
            UserInput.get('q'), "recordMacro", "cancel"),

        new BindingSpec(UserInput.get(KeyEvent.VK_ESCAPE, 0), 
            UserInput.get('p'), "recordMacro", "replay"),

        new BindingSpec(UserInput.get(KeyEvent.VK_ESCAPE, 0), 
            UserInput.get('x'), "execute", null),

        // ---

        // Right click shows the contextual menu (the Edit menu and the items of the commands
        // registered in the contextualMenu and contextualMenuItems groups)
        new BindingSpec(UserInput.get(InputEvent.BUTTON3_MASK, 0, MouseEvent.MOUSE_PRESSED),
            "contextualMenu", null),
    };

    /**
     * This macOS variant binds the same commands as EDITOR2_OTHER, with literal modifiers 4 (Meta)
     * and 5 (Shift+Meta) where that array uses 2 and 3, F1 where it uses Insert, and Meta-B where
     * it uses Control-H. It adds a seventh entry, Control-click (button 1 with modifier 2), as a
     * second way to open the contextual menu besides EDITOR1's right-button press.
     */
    private static final BindingSpec[] EDITOR2_MAC = {
        new BindingSpec(UserInput.get(KeyEvent.VK_B, 4),
            "insert", "before[implicitElement]"),

        new BindingSpec(UserInput.get(KeyEvent.VK_F1, 0), 
            "insertTextOrMoveDot", "after"),

        new BindingSpec(UserInput.get(KeyEvent.VK_F1, 1),
            "insertTextOrMoveDot", "before"),

        new BindingSpec(UserInput.get(KeyEvent.VK_F1, 4),
            "insertNode", "sameElementAfter[implicitElement]"),

        new BindingSpec(UserInput.get(KeyEvent.VK_F1, 5),
            "insertNode", "sameElementBefore[implicitElement]"),

        new BindingSpec(UserInput.get(KeyEvent.VK_ESCAPE, 0), 
            UserInput.get(KeyEvent.VK_F1, 0), "overwriteMode", "toggle"),

        // ---

        // Control-click shows the contextual menu
        new BindingSpec(UserInput.get(InputEvent.BUTTON1_MASK, 2, MouseEvent.MOUSE_PRESSED),
            "contextualMenu", null),
    };

    /**
     * This variant is used wherever SystemUtil.IS_MAC_OS is false. Here 2 is Control and 3 is
     * Shift+Control, the same values that MODIFIER and 1|MODIFIER take on these platforms, and the
     * array has six entries.
     */
    private static final BindingSpec[] EDITOR2_OTHER = {
        new BindingSpec(UserInput.get(KeyEvent.VK_H, 2),
            "insert", "before[implicitElement]"),

        new BindingSpec(UserInput.get(KeyEvent.VK_INSERT, 0),
            "insertTextOrMoveDot", "after"),

        new BindingSpec(UserInput.get(KeyEvent.VK_INSERT, 1),
            "insertTextOrMoveDot", "before"),

        new BindingSpec(UserInput.get(KeyEvent.VK_INSERT, 2), 
            "insertNode", "sameElementAfter[implicitElement]"),

        new BindingSpec(UserInput.get(KeyEvent.VK_INSERT, 3),
            "insertNode", "sameElementBefore[implicitElement]"),

        new BindingSpec(UserInput.get(KeyEvent.VK_ESCAPE, 0), 
            UserInput.get(KeyEvent.VK_INSERT, 0), "overwriteMode", "toggle"),
    };

    /**
     * This field is assigned once, in the static block below, and its contents depend on the
     * platform. The block reads VIEWER, so it must stay below VIEWER's initializer, which in turn
     * must stay below BROWSER1's.
     */
    public static BindingSpec[] EDITOR;
    static {
        // Exactly one platform array is appended. With the counts here, EDITOR has 47 + 32 + 7 =
        // 86 entries on macOS and 47 + 32 + 6 = 85 elsewhere.
        if (SystemUtil.IS_MAC_OS) {
            EDITOR = new BindingSpec[VIEWER.length +
                EDITOR1.length + EDITOR2_MAC.length];

            // n is the running write offset: 0 for VIEWER, 47 for EDITOR1, then 79 for
            // EDITOR2_MAC.
            int n = 0;
            // VIEWER goes first, so the editor table starts with every browser and viewer binding
            // and its own entries follow.
            System.arraycopy(VIEWER, 0, EDITOR, 0, VIEWER.length);
            n += VIEWER.length;
            System.arraycopy(EDITOR1, 0, EDITOR, n, EDITOR1.length);
            n += EDITOR1.length;
            // EDITOR2_MAC fills the tail, indices 79 to 85.
            System.arraycopy(EDITOR2_MAC, 0, EDITOR, n, EDITOR2_MAC.length);
        } else {
            EDITOR = new BindingSpec[VIEWER.length +
                EDITOR1.length + EDITOR2_OTHER.length];

            // The layout matches the macOS branch, so EDITOR2_OTHER starts at 79 and fills indices
            // 79 to 84.
            int n = 0;
            System.arraycopy(VIEWER, 0, EDITOR, 0, VIEWER.length);
            n += VIEWER.length;
            System.arraycopy(EDITOR1, 0, EDITOR, n, EDITOR1.length);
            n += EDITOR1.length;
            System.arraycopy(EDITOR2_OTHER, 0, EDITOR, n, EDITOR2_OTHER.length);
        }
    }
}

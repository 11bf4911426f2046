/*
 * Builds the default tables that bind mouse and keyboard input to named editor commands, each with
 * a string argument. There are three tiers: BROWSER, VIEWER and EDITOR. Static initializers fill
 * each public table with System.arraycopy from private fragments: BROWSER is BROWSER1 plus
 * BROWSER2, VIEWER is BROWSER1 plus VIEWER2, and EDITOR is VIEWER plus EDITOR1 plus one platform
 * fragment. Shortcuts built on MODIFIER use Meta on Mac OS and Control elsewhere, and EDITOR picks
 * its platform fragment from the same SystemUtil.IS_MAC_OS flag. Later initializers read arrays
 * filled by earlier ones, so the declarations and static blocks must keep their textual order.
 */
package com.obdelio.xmledit.view;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import com.obdelio.util.SystemUtil;
import com.obdelio.xmledit.gadget.UserInput;

/// @cond UNDOC
public final class DefaultBindingSpecs {
    /**
     * The constructor is private and never called here, so the class only holds static tables and
     * cannot be instantiated from outside.
     */
    private DefaultBindingSpecs() {}

    // ---------------------------------------------------------------
    // Common
    // ---------------------------------------------------------------

    private final static int MODIFIER = SystemUtil.IS_MAC_OS ? 
        InputEvent.META_MASK : InputEvent.CTRL_MASK;

    /**
     * Selection and caret motion shared by BROWSER and VIEWER, and through VIEWER by EDITOR. It
     * has 22 entries: six button-1 mouse gestures and sixteen keys. In the key entries the second
     * argument is a modifier mask. 0 is plain, and 1, the value of InputEvent.SHIFT_MASK, turns
     * each moveDotTo into the matching selectTo. MODIFIER or 1 | MODIFIER switches the unit from
     * characters to words. The mouse form with a fourth argument adds a click count, 2 or 3 here.
     */
    private static final BindingSpec BROWSER1[] = {
        // press:       action="selectAt", arg="begin"
        // drag:        action="selectAt", arg="extend"
        // release:     action="selectAt", arg="end"
        // shift-click: action="selectAt", arg=""
        // 2-clicks:    action="selectText", arg="word"
        // 3-clicks:    action="selectText", arg=""
        new BindingSpec(UserInput.get(InputEvent.BUTTON1_MASK, 0,      
                                      MouseEvent.MOUSE_PRESSED),
                        "selectAt", "begin"),
        new BindingSpec(UserInput.get(InputEvent.BUTTON1_MASK, 0,      
                                      MouseEvent.MOUSE_DRAGGED),
                        "selectAt", "extend"),
        new BindingSpec(UserInput.get(InputEvent.BUTTON1_MASK, 0,      
                                      MouseEvent.MOUSE_RELEASED),
                        "selectAt", "end"),
        new BindingSpec(UserInput.get(InputEvent.BUTTON1_MASK, 1,      
                                      MouseEvent.MOUSE_CLICKED),
                        "selectAt", null),
        new BindingSpec(UserInput.get(InputEvent.BUTTON1_MASK, 0, 
                                      MouseEvent.MOUSE_CLICKED, 2),
                        "selectText", "word"),
        new BindingSpec(UserInput.get(InputEvent.BUTTON1_MASK, 0, 
                                      MouseEvent.MOUSE_CLICKED, 3),
                        "selectText", null),

        new BindingSpec(UserInput.get(KeyEvent.VK_LEFT, 0),
                        "moveDotTo", "previousChar"),
        new BindingSpec(UserInput.get(KeyEvent.VK_LEFT, 1),
                        "selectTo", "previousChar"),
        new BindingSpec(UserInput.get(KeyEvent.VK_RIGHT, 0),
                        "moveDotTo", "nextChar"),
        new BindingSpec(UserInput.get(KeyEvent.VK_RIGHT, 1),
                        "selectTo", "nextChar"),

        new BindingSpec(UserInput.get(KeyEvent.VK_UP, 0),
                        "moveDotTo", "previousLine"),
        new BindingSpec(UserInput.get(KeyEvent.VK_UP, 1),
                        "selectTo", "previousLine"),
        new BindingSpec(UserInput.get(KeyEvent.VK_DOWN, 0),
                        "moveDotTo", "nextLine"),
        new BindingSpec(UserInput.get(KeyEvent.VK_DOWN, 1),
                        "selectTo", "nextLine"),

        new BindingSpec(UserInput.get(KeyEvent.VK_HOME, 0),
                        "moveDotTo", "lineBegin"),
        new BindingSpec(UserInput.get(KeyEvent.VK_HOME, 1),
                        "selectTo", "lineBegin"),
        new BindingSpec(UserInput.get(KeyEvent.VK_END, 0),
                        "moveDotTo", "lineEnd"),
        new BindingSpec(UserInput.get(KeyEvent.VK_END, 1),
                        "selectTo", "lineEnd"),

        new BindingSpec(UserInput.get(KeyEvent.VK_LEFT, MODIFIER),
                        "moveDotTo", "previousWord"),
        new BindingSpec(UserInput.get(KeyEvent.VK_LEFT, 1 | MODIFIER),
                        "selectTo", "previousWord"),
        new BindingSpec(UserInput.get(KeyEvent.VK_RIGHT, MODIFIER),
                        "moveDotTo", "nextWord"),
        new BindingSpec(UserInput.get(KeyEvent.VK_RIGHT, 1 | MODIFIER),
                        "selectTo", "nextWord")
    };

    /**
     * The one extra entry for BROWSER: MODIFIER+C runs copyChars with the separateParagraphs
     * option. VIEWER does not include this fragment; VIEWER2 binds the same MODIFIER+C to copy and
     * puts copyChars on 1 | MODIFIER with P.
     */
    private static final BindingSpec BROWSER2[] = {
        // Copy.
        new BindingSpec(UserInput.get(KeyEvent.VK_C, MODIFIER), 
                        "copyChars", "[separateParagraphs]")
    };

    /**
     * Sized to hold both fragments exactly: 22 + 1 = 23 entries, so the second copy below fills
     * only the last slot, index 22.
     */
    public static final BindingSpec[] BROWSER = 
        new BindingSpec[BROWSER1.length + BROWSER2.length];
    static {
        // Static initialization runs in textual order, so this block can read BROWSER1 only
        // because BROWSER1 is declared and filled above it.
        System.arraycopy(BROWSER1, 0, BROWSER, 0, BROWSER1.length);
        // Appends BROWSER2 directly after the BROWSER1 entries, at destination offset
        // BROWSER1.length.
        System.arraycopy(BROWSER2, 0, BROWSER, BROWSER1.length, BROWSER2.length);
    }

    // ---------------------------------------------------------------
    // Viewer
    // ---------------------------------------------------------------

    private static final BindingSpec VIEWER2[] = {
        new BindingSpec(UserInput.get(InputEvent.BUTTON1_MASK, MODIFIER,      
                                      MouseEvent.MOUSE_CLICKED), 
                        "selectNodeAt", "orParent"),
        new BindingSpec(UserInput.get(InputEvent.BUTTON1_MASK, 1,      
                                      MouseEvent.MOUSE_CLICKED), 
                        "extendSelectionAt", null),

        new BindingSpec(UserInput.get(KeyEvent.VK_UP, MODIFIER),
                        "selectNode", "parentOrNode"),
        new BindingSpec(UserInput.get(KeyEvent.VK_DOWN, MODIFIER),
                        "selectNode", "childOrNone"),

        new BindingSpec(UserInput.get(KeyEvent.VK_UP, 1 | MODIFIER),
                        "selectNode", "previousSibling[implicitElement]"),
        new BindingSpec(UserInput.get(KeyEvent.VK_DOWN, 1 | MODIFIER),
                        "selectNode", "nextSibling[implicitElement]"),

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
                        UserInput.get(KeyEvent.VK_ESCAPE, 0),
                        "cancelSelection", null),

        // Refresh.
        new BindingSpec(UserInput.get(KeyEvent.VK_L, MODIFIER),
                        "refresh", "rebuild[implicitDocument]"),
        // Center.
        new BindingSpec(UserInput.get(KeyEvent.VK_L, 1 | MODIFIER),
                        "center", null),

        // Search.
        new BindingSpec(UserInput.get(KeyEvent.VK_ESCAPE, 0), 
                        UserInput.get('s'),
                        "search", null),
        // XPath search.
        new BindingSpec(UserInput.get(KeyEvent.VK_ESCAPE, 0), 
                        UserInput.get('f'),
                        "xpathSearch", "[implicitNode]"),
        new BindingSpec(UserInput.get(KeyEvent.VK_ESCAPE, 0), 
                        UserInput.get('g'),
                        "xpathSearch", "[again]"),

        // Copy.
        new BindingSpec(UserInput.get(KeyEvent.VK_C, MODIFIER), 
                        "copy", "[implicitElement]"),
        // Paragraph-separated characters.
        new BindingSpec(UserInput.get(KeyEvent.VK_P, 1 | MODIFIER), 
                        "copyChars", "[separateParagraphs]"),
        new BindingSpec(UserInput.get(KeyEvent.VK_C, 1 | MODIFIER), 
                        "copyAsInclusion", "[implicitElement]")
    };

    /**
     * VIEWER reuses BROWSER1 but not BROWSER2, giving 22 + 18 = 40 entries; VIEWER2 adds node
     * selection, Escape-prefixed commands, refresh, center, search and copy variants. Some inputs
     * appear twice. For example, a button-1 click with mask 1 is bound to selectAt in BROWSER1 and
     * to extendSelectionAt in VIEWER2, and the array keeps both, with the BROWSER1 entry first.
     */
    public static final BindingSpec[] VIEWER = 
        new BindingSpec[BROWSER1.length + VIEWER2.length];
    static {
        System.arraycopy(BROWSER1, 0, VIEWER, 0, BROWSER1.length);
        // VIEWER2 entries start at index 22, right after the shared selection bindings.
        System.arraycopy(VIEWER2, 0, VIEWER, BROWSER1.length, VIEWER2.length);
    }

    // ---------------------------------------------------------------
    // Editor
    // ---------------------------------------------------------------

    private static final BindingSpec EDITOR1[] = {
        new BindingSpec(UserInput.get(KeyEvent.VK_DELETE, 0),
                        "deleteSelectionOrDeleteChar", null),
        new BindingSpec(UserInput.get(KeyEvent.VK_BACK_SPACE, 0),
                        "deleteSelectionOrDeleteChar", "backwards"),

        new BindingSpec(UserInput.get(KeyEvent.VK_DELETE, MODIFIER),
                        "deleteWord", null),
        new BindingSpec(UserInput.get(KeyEvent.VK_BACK_SPACE, MODIFIER),
                        "deleteWord", "backwards"),

        new BindingSpec(UserInput.get(KeyEvent.VK_SPACE, InputEvent.CTRL_MASK),
                        "insertOrOverwriteString", "\u00A0"),

        // Paragraph break.
        new BindingSpec(UserInput.get(KeyEvent.VK_ENTER, 0), 
                        "insertControlChar", "\n"),
        // Tabulation.
        new BindingSpec(UserInput.get(KeyEvent.VK_TAB, InputEvent.CTRL_MASK), 
                        "insertControlChar", "\t"),

        // Delete.
        new BindingSpec(UserInput.get(KeyEvent.VK_K, MODIFIER), 
                        "delete", "[implicitElement]"),
        // Replace.
        new BindingSpec(UserInput.get(KeyEvent.VK_R, MODIFIER), 
                        "replace", "[implicitElement]"),

        // Insert into.
        new BindingSpec(UserInput.get(KeyEvent.VK_I, MODIFIER), 
                        "insert", "into"),
        // Insert after.
        new BindingSpec(UserInput.get(KeyEvent.VK_J, MODIFIER), 
                        "insert", "after[implicitElement]"),
        // Convert.
        new BindingSpec(UserInput.get(KeyEvent.VK_T, MODIFIER), 
                        "convert", "[implicitElement]"),
        // Wrap.
        new BindingSpec(UserInput.get(KeyEvent.VK_T, 1 | MODIFIER), 
                        "wrap", "[implicitElement]"),

        // Cut.
        new BindingSpec(UserInput.get(KeyEvent.VK_X, MODIFIER), 
                        "cut", "[implicitElement]"),
        // Paste.
        new BindingSpec(UserInput.get(KeyEvent.VK_V, MODIFIER), 
                        "paste", "toOrInto"),
        // Paste before.
        new BindingSpec(UserInput.get(KeyEvent.VK_U, MODIFIER), 
                        "paste", "before[implicitElement]"),
        // Paste after.
        new BindingSpec(UserInput.get(KeyEvent.VK_W, MODIFIER), 
                        "paste", "after[implicitElement]"),

        // Undo.
        new BindingSpec(UserInput.get(KeyEvent.VK_Z, MODIFIER), 
                        "undo", null),
        // Redo.
        new BindingSpec(UserInput.get(KeyEvent.VK_Y, MODIFIER), 
                        "redo", null),
        // Repeat.
        new BindingSpec(UserInput.get(KeyEvent.VK_A, MODIFIER), 
                        "repeat", null),

        // Convert case
        new BindingSpec(UserInput.get(KeyEvent.VK_ESCAPE, 0), 
                        UserInput.get('l'),
                        "convertCase", "lower"),
        new BindingSpec(UserInput.get(KeyEvent.VK_ESCAPE, 0), 
                        UserInput.get('u'),
                        "convertCase", "upper"),
        new BindingSpec(UserInput.get(KeyEvent.VK_ESCAPE, 0), 
                        UserInput.get('c'),
                        "convertCase", "capital"),

        // Insert a character given its name.
        new BindingSpec(UserInput.get(KeyEvent.VK_ESCAPE, 0), 
                        UserInput.get('n'),
                        "insertCharByName", "[DocBookIfNone]"),

        // Macros.
        new BindingSpec(UserInput.get(KeyEvent.VK_ESCAPE, 0), 
                        UserInput.get('m'),
                        "recordMacro", "toggle"),
        new BindingSpec(UserInput.get(KeyEvent.VK_ESCAPE, 0), 
                        UserInput.get('q'),
                        "recordMacro", "cancel"),
        new BindingSpec(UserInput.get(KeyEvent.VK_ESCAPE, 0), 
                        UserInput.get('p'),
                        "recordMacro", "replay"),
        new BindingSpec(UserInput.get(KeyEvent.VK_ESCAPE, 0), 
                        UserInput.get('x'),
                        "execute", null),

        // Contextual menu.
        new BindingSpec(UserInput.get(InputEvent.BUTTON3_MASK, 0,
                                      MouseEvent.MOUSE_PRESSED),
                        "contextualMenu", null),
    };

    /**
     * Mac-only editing keys. MODIFIER is Meta there, so insert-before uses Meta+B, and F1 (plain,
     * with mask 1, with Meta, and with 1 | Meta) takes the role the Insert key has on other
     * systems. The last entry binds a button-1 press with mask 2, the value of
     * InputEvent.CTRL_MASK, to the same contextualMenu command as the button-3 press in EDITOR1.
     */
    private static final BindingSpec EDITOR2_MAC[] = {
        new BindingSpec(UserInput.get(KeyEvent.VK_B, InputEvent.META_MASK), 
                        "insert", "before[implicitElement]"),

        new BindingSpec(UserInput.get(KeyEvent.VK_F1, 0),
                        "insertTextOrMoveDot", "after"),
        new BindingSpec(UserInput.get(KeyEvent.VK_F1, 1),
                        "insertTextOrMoveDot", "before"),

        new BindingSpec(UserInput.get(KeyEvent.VK_F1, InputEvent.META_MASK),
                        "insertNode", "sameElementAfter[implicitElement]"),
        new BindingSpec(UserInput.get(KeyEvent.VK_F1, 1 | InputEvent.META_MASK),
                        "insertNode", "sameElementBefore[implicitElement]"),

        // Overwrite mode.
        new BindingSpec(UserInput.get(KeyEvent.VK_ESCAPE, 0), 
                        UserInput.get(KeyEvent.VK_F1, 0),
                        "overwriteMode", "toggle"),

        // Control+click also opens the contextual menu on Mac OS X.
        new BindingSpec(UserInput.get(InputEvent.BUTTON1_MASK, 2,
                                      MouseEvent.MOUSE_PRESSED),
                        "contextualMenu", null),
    };

    /**
     * Editing keys for systems other than Mac OS: six entries against seven for Mac. The Insert
     * key with masks 0 to 3 (plain, Shift, Control, Shift+Control by the InputEvent mask values)
     * drives insertTextOrMoveDot and insertNode, and Control+H is insert-before. This fragment has
     * no Control+click menu entry.
     */
    private static final BindingSpec EDITOR2_OTHER[] = {
        new BindingSpec(UserInput.get(KeyEvent.VK_H, InputEvent.CTRL_MASK), 
                        "insert", "before[implicitElement]"),

        new BindingSpec(UserInput.get(KeyEvent.VK_INSERT, 0),
                        "insertTextOrMoveDot", "after"),
        new BindingSpec(UserInput.get(KeyEvent.VK_INSERT, 1),
                        "insertTextOrMoveDot", "before"),

        new BindingSpec(UserInput.get(KeyEvent.VK_INSERT, 2),
                        "insertNode", "sameElementAfter[implicitElement]"),
        new BindingSpec(UserInput.get(KeyEvent.VK_INSERT, 3),
                        "insertNode", "sameElementBefore[implicitElement]"),

        // Overwrite mode.
        new BindingSpec(UserInput.get(KeyEvent.VK_ESCAPE, 0), 
                        UserInput.get(KeyEvent.VK_INSERT, 0),
                        "overwriteMode", "toggle"),
    };

    /**
     * Assigned once, in the static block below, to VIEWER followed by EDITOR1 and one platform
     * fragment. Its length is 40 + 29 + 7 = 76 on Mac OS and 40 + 29 + 6 = 75 elsewhere.
     */
    public static BindingSpec EDITOR[];
    static {
        // Uses the same SystemUtil.IS_MAC_OS flag that chose MODIFIER, so the fragment matches the
        // Meta or Control masks used in VIEWER and EDITOR1.
        if (SystemUtil.IS_MAC_OS) {
            // This block reads VIEWER, so it must run after the block that fills VIEWER. If it ran
            // earlier, it would copy 40 null entries from the freshly allocated array.
            EDITOR = new BindingSpec[VIEWER.length + 
                                     EDITOR1.length + EDITOR2_MAC.length];

            // The first 40 slots receive the whole VIEWER table, so the editor has every browser
            // and viewer binding ahead of its own.
            System.arraycopy(VIEWER, 0, EDITOR, 0, VIEWER.length);

            // Running write position: EDITOR1 goes to index 40, then the offset grows by 29, so
            // the platform fragment starts at index 69.
            int offset = VIEWER.length;
            System.arraycopy(EDITOR1, 0, EDITOR, offset, EDITOR1.length);

            offset += EDITOR1.length;
            System.arraycopy(EDITOR2_MAC, 0, 
                             EDITOR, offset, EDITOR2_MAC.length);
        } else {
            // Same three-step concatenation as the Mac branch, with EDITOR2_OTHER, one entry
            // shorter, in place of EDITOR2_MAC.
            EDITOR = new BindingSpec[VIEWER.length + 
                                     EDITOR1.length + EDITOR2_OTHER.length];

            System.arraycopy(VIEWER, 0, EDITOR, 0, VIEWER.length);

            int offset = VIEWER.length;
            System.arraycopy(EDITOR1, 0, EDITOR, offset, EDITOR1.length);

            offset += EDITOR1.length;
            System.arraycopy(EDITOR2_OTHER, 0, 
                             EDITOR, offset, EDITOR2_OTHER.length);
        }
    }
}
/// @endcond

/*
 * Converts configuration XML to and from in-memory values: parameter lists as flat name/value
 * string arrays, key names and modifier words as AWT key codes and masks, and menu elements as
 * BindingSpec menu trees, with writers that append matching elements to a parent. The element
 * parsers walk children in document order, skip non-element nodes and give up at the first
 * unacceptable child by returning null. Menu parsing also records most of its failures as
 * LoadError entries in the caller's list. The key lookup maps are built once in a static
 * initializer and then shared by keyNameToCode and keyCodeToName. Element names are compared with
 * ==, so a match needs the very Name object held in the constants.
 */
package com.obdelio.xmleditapp.config;

import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doc.Node;
import com.obdelio.xmledit.doc.Text;
import com.obdelio.xmledit.util.PlatformUtil;
import com.obdelio.xmledit.xmlutil.Name;
import com.obdelio.xmledit.xmlutil.XMLUtil;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Implements Constants so element and attribute names can be used unqualified; every member is
 * static.
 */
final class
InfoUtil
    implements Constants
{
/**
 * Same as the two-argument form with no processFO holder, so a process-fo child makes the result
 * null like any other unexpected element.
 */
public static String[]
parseParameters(Element param_group)
{
    return parseParameters(param_group, null/*processFO*/);
}

//! May return null if a parameter or parameter-group does not define the required attributes.
//! Or when any other child element is found (a process-fo element is accepted only when processFO is not null).

public static String[]
parseParameters(Element param_group, Element[] processFO)
{
    // Gathers a flat list of alternating names and values. A parameter-group adds its name with a
    // null value, and its own children are not read. For example, a parameter named a with text x,
    // followed by a parameter-group named g, yields {"a", "x", "g", null}.
    ArrayList args = new ArrayList();

    for (Node n = param_group.getFirstChild(); n != null; n = n.getNextSibling())
    {
        if (n instanceof Element)
        {
            Element child = (Element) n;
            Name name = child.getName();

            String propName;
            String propValue;

            // Only these two element kinds add a pair to the list.
            if (name == PARAMETER_ELEMENT ||
                name == PARAMETER_GROUP_ELEMENT)
            {
                propName = child.getTokenAttribute(NAME_ATTRIBUTE, null);

                // A missing or empty name rejects the whole list, not just this child.
                if (propName == null || propName.length() == 0)
                    return null;

                // Only a parameter carries a value, taken from its text. A parameter-group stores
                // null, which saveParameters reads back as the group marker; an empty string is
                // kept as a real value.
                if (name == PARAMETER_ELEMENT)
                {
                    propValue = child.getText();

                    if (propValue == null) // vs. ""
                        return null;
                }
                else
                    propValue = null;
            }
            else if (name == PROCESS_FO_ELEMENT && processFO != null)
            {
                // Hands the element back through the one-slot array. The break ends the scan, so
                // children after the first process-fo are not examined and the pairs gathered so
                // far are returned.
                processFO[0] = child;
                break;
            }
            else
                return null;

            // Name first, then value, so names sit at even indexes and values at odd ones.
            args.add(propName);
            args.add(propValue);
        }
    }

    // With no qualifying children the result is an empty array, not null.
    String[] ret = new String[args.size()];
    args.toArray(ret);

    return ret;
}

/**
 * Inverse of parseParameters: reads args two at a time and appends one element per pair to parent,
 * in array order. args must have even length, since args[i+1] is read for every name; an odd
 * length throws ArrayIndexOutOfBoundsException on the last name.
 */
public static void
saveParameters(String[] args, Element parent)
{
    for (int i = 0; i < args.length; i += 2)
    {
        String propName = args[i];
        String propValue = args[i+1];

        Element e;

        // A null value marks a parameter-group, which is written with its name and no content.
        if (propValue == null)
        {
            e = new Element(PARAMETER_GROUP_ELEMENT);
            parent.appendChild(e);
            e.putAttribute(NAME_ATTRIBUTE, propName);
        }
        else
        {
            // Any non-null value, including an empty one, becomes a parameter with a Text child
            // holding it.
            e = new Element(PARAMETER_ELEMENT);
            parent.appendChild(e);
            e.putAttribute(NAME_ATTRIBUTE, propName);
            e.appendChild(new Text(propValue));
        }
    }
}

// ----------------------------------------------------------------------
// KeyCodeInfo
// ----------------------------------------------------------------------

private static final class
KeyCodeInfo
{
    /**
     * Pairs a key name with its KeyEvent code; each instance in the table serves both lookup maps.
     */
    public KeyCodeInfo(String name, int code)
    {
        this.name = name;
        this.code = code;
    }

    /**
     * Hash and equality use code alone and ignore name, so any instance with a given code finds
     * the stored entry for that code. This is what lets keyCodeToName look up with the probe.
     */
    public int
    hashCode()
    {
        return code;
    }

    public boolean
    equals(Object o)
    {
        if (o == null || ! (o instanceof KeyCodeInfo))
            return false;

        return code == ((KeyCodeInfo) o).code;
    }

    /**
     * Left public and mutable because keyCodeToName rewrites probe.code before each lookup.
     */
    public String name;
    public int code;
}

// ----------------------------------------------------------------------
// keyNameToCode, keyCodeToName
// ----------------------------------------------------------------------

private static KeyCodeInfo[] KEY_CODE_INFO = new KeyCodeInfo[]
{
    new KeyCodeInfo("0", KeyEvent.VK_0),
    new KeyCodeInfo("1", KeyEvent.VK_1),
    new KeyCodeInfo("2", KeyEvent.VK_2),
    new KeyCodeInfo("3", KeyEvent.VK_3),
    new KeyCodeInfo("4", KeyEvent.VK_4),
    new KeyCodeInfo("5", KeyEvent.VK_5),
    new KeyCodeInfo("6", KeyEvent.VK_6),
    new KeyCodeInfo("7", KeyEvent.VK_7),
    new KeyCodeInfo("8", KeyEvent.VK_8),
    new KeyCodeInfo("9", KeyEvent.VK_9),
    new KeyCodeInfo("A", KeyEvent.VK_A),
    new KeyCodeInfo("ACCEPT", KeyEvent.VK_ACCEPT),
    new KeyCodeInfo("ADD", KeyEvent.VK_ADD),
    new KeyCodeInfo("AGAIN", KeyEvent.VK_AGAIN),
    new KeyCodeInfo("ALL_CANDIDATES", KeyEvent.VK_ALL_CANDIDATES),
    new KeyCodeInfo("ALPHANUMERIC", KeyEvent.VK_ALPHANUMERIC),
    new KeyCodeInfo("AMPERSAND", KeyEvent.VK_AMPERSAND),
    new KeyCodeInfo("ASTERISK", KeyEvent.VK_ASTERISK),
    new KeyCodeInfo("AT", KeyEvent.VK_AT),
    new KeyCodeInfo("B", KeyEvent.VK_B),
    new KeyCodeInfo("BACK_QUOTE", KeyEvent.VK_BACK_QUOTE),
    new KeyCodeInfo("BACK_SLASH", KeyEvent.VK_BACK_SLASH),
    new KeyCodeInfo("BACK_SPACE", KeyEvent.VK_BACK_SPACE),
    new KeyCodeInfo("BRACELEFT", KeyEvent.VK_BRACELEFT),
    new KeyCodeInfo("BRACERIGHT", KeyEvent.VK_BRACERIGHT),
    new KeyCodeInfo("C", KeyEvent.VK_C),
    new KeyCodeInfo("CANCEL", KeyEvent.VK_CANCEL),
    new KeyCodeInfo("CAPS_LOCK", KeyEvent.VK_CAPS_LOCK),
    new KeyCodeInfo("CIRCUMFLEX", KeyEvent.VK_CIRCUMFLEX),
    new KeyCodeInfo("CLEAR", KeyEvent.VK_CLEAR),
    new KeyCodeInfo("CLOSE_BRACKET", KeyEvent.VK_CLOSE_BRACKET),
    new KeyCodeInfo("CODE_INPUT", KeyEvent.VK_CODE_INPUT),
    new KeyCodeInfo("COLON", KeyEvent.VK_COLON),
    new KeyCodeInfo("COMMA", KeyEvent.VK_COMMA),
    new KeyCodeInfo("COMPOSE", KeyEvent.VK_COMPOSE),
    new KeyCodeInfo("CONVERT", KeyEvent.VK_CONVERT),
    new KeyCodeInfo("COPY", KeyEvent.VK_COPY),
    new KeyCodeInfo("CUT", KeyEvent.VK_CUT),
    new KeyCodeInfo("D", KeyEvent.VK_D),
    new KeyCodeInfo("DEAD_ABOVEDOT", KeyEvent.VK_DEAD_ABOVEDOT),
    new KeyCodeInfo("DEAD_ABOVERING", KeyEvent.VK_DEAD_ABOVERING),
    new KeyCodeInfo("DEAD_ACUTE", KeyEvent.VK_DEAD_ACUTE),
    new KeyCodeInfo("DEAD_BREVE", KeyEvent.VK_DEAD_BREVE),
    new KeyCodeInfo("DEAD_CARON", KeyEvent.VK_DEAD_CARON),
    new KeyCodeInfo("DEAD_CEDILLA", KeyEvent.VK_DEAD_CEDILLA),
    new KeyCodeInfo("DEAD_CIRCUMFLEX", KeyEvent.VK_DEAD_CIRCUMFLEX),
    new KeyCodeInfo("DEAD_DIAERESIS", KeyEvent.VK_DEAD_DIAERESIS),
    new KeyCodeInfo("DEAD_DOUBLEACUTE", KeyEvent.VK_DEAD_DOUBLEACUTE),
    new KeyCodeInfo("DEAD_GRAVE", KeyEvent.VK_DEAD_GRAVE),
    new KeyCodeInfo("DEAD_IOTA", KeyEvent.VK_DEAD_IOTA),
    new KeyCodeInfo("DEAD_MACRON", KeyEvent.VK_DEAD_MACRON),
    new KeyCodeInfo("DEAD_OGONEK", KeyEvent.VK_DEAD_OGONEK),
    new KeyCodeInfo("DEAD_SEMIVOICED_SOUND", KeyEvent.VK_DEAD_SEMIVOICED_SOUND),
    new KeyCodeInfo("DEAD_TILDE", KeyEvent.VK_DEAD_TILDE),
    new KeyCodeInfo("DEAD_VOICED_SOUND", KeyEvent.VK_DEAD_VOICED_SOUND),
    new KeyCodeInfo("DECIMAL", KeyEvent.VK_DECIMAL),
    new KeyCodeInfo("DELETE", KeyEvent.VK_DELETE),
    new KeyCodeInfo("DIVIDE", KeyEvent.VK_DIVIDE),
    new KeyCodeInfo("DOLLAR", KeyEvent.VK_DOLLAR),
    new KeyCodeInfo("DOWN", KeyEvent.VK_DOWN),
    new KeyCodeInfo("E", KeyEvent.VK_E),
    new KeyCodeInfo("END", KeyEvent.VK_END),
    new KeyCodeInfo("ENTER", KeyEvent.VK_ENTER),
    new KeyCodeInfo("EQUALS", KeyEvent.VK_EQUALS),
    new KeyCodeInfo("ESCAPE", KeyEvent.VK_ESCAPE),
    new KeyCodeInfo("EURO_SIGN", KeyEvent.VK_EURO_SIGN),
    new KeyCodeInfo("EXCLAMATION_MARK", KeyEvent.VK_EXCLAMATION_MARK),
    new KeyCodeInfo("F", KeyEvent.VK_F),
    new KeyCodeInfo("F1", KeyEvent.VK_F1),
    new KeyCodeInfo("F10", KeyEvent.VK_F10),
    new KeyCodeInfo("F11", KeyEvent.VK_F11),
    new KeyCodeInfo("F12", KeyEvent.VK_F12),
    new KeyCodeInfo("F13", KeyEvent.VK_F13),
    new KeyCodeInfo("F14", KeyEvent.VK_F14),
    new KeyCodeInfo("F15", KeyEvent.VK_F15),
    new KeyCodeInfo("F16", KeyEvent.VK_F16),
    new KeyCodeInfo("F17", KeyEvent.VK_F17),
    new KeyCodeInfo("F18", KeyEvent.VK_F18),
    new KeyCodeInfo("F19", KeyEvent.VK_F19),
    new KeyCodeInfo("F2", KeyEvent.VK_F2),
    new KeyCodeInfo("F20", KeyEvent.VK_F20),
    new KeyCodeInfo("F21", KeyEvent.VK_F21),
    new KeyCodeInfo("F22", KeyEvent.VK_F22),
    new KeyCodeInfo("F23", KeyEvent.VK_F23),
    new KeyCodeInfo("F24", KeyEvent.VK_F24),
    new KeyCodeInfo("F3", KeyEvent.VK_F3),
    new KeyCodeInfo("F4", KeyEvent.VK_F4),
    new KeyCodeInfo("F5", KeyEvent.VK_F5),
    new KeyCodeInfo("F6", KeyEvent.VK_F6),
    new KeyCodeInfo("F7", KeyEvent.VK_F7),
    new KeyCodeInfo("F8", KeyEvent.VK_F8),
    new KeyCodeInfo("F9", KeyEvent.VK_F9),
    new KeyCodeInfo("FINAL", KeyEvent.VK_FINAL),
    new KeyCodeInfo("FIND", KeyEvent.VK_FIND),
    new KeyCodeInfo("FULL_WIDTH", KeyEvent.VK_FULL_WIDTH),
    new KeyCodeInfo("G", KeyEvent.VK_G),
    new KeyCodeInfo("GREATER", KeyEvent.VK_GREATER),
    new KeyCodeInfo("H", KeyEvent.VK_H),
    new KeyCodeInfo("HALF_WIDTH", KeyEvent.VK_HALF_WIDTH),
    new KeyCodeInfo("HELP", KeyEvent.VK_HELP),
    new KeyCodeInfo("HIRAGANA", KeyEvent.VK_HIRAGANA),
    new KeyCodeInfo("HOME", KeyEvent.VK_HOME),
    new KeyCodeInfo("I", KeyEvent.VK_I),
    new KeyCodeInfo("INPUT_METHOD_ON_OFF", KeyEvent.VK_INPUT_METHOD_ON_OFF),
    new KeyCodeInfo("INSERT", KeyEvent.VK_INSERT),
    new KeyCodeInfo("INVERTED_EXCLAMATION_MARK", KeyEvent.VK_INVERTED_EXCLAMATION_MARK),
    new KeyCodeInfo("J", KeyEvent.VK_J),
    new KeyCodeInfo("JAPANESE_HIRAGANA", KeyEvent.VK_JAPANESE_HIRAGANA),
    new KeyCodeInfo("JAPANESE_KATAKANA", KeyEvent.VK_JAPANESE_KATAKANA),
    new KeyCodeInfo("JAPANESE_ROMAN", KeyEvent.VK_JAPANESE_ROMAN),
    new KeyCodeInfo("K", KeyEvent.VK_K),
    new KeyCodeInfo("KANA", KeyEvent.VK_KANA),
    new KeyCodeInfo("KANA_LOCK", KeyEvent.VK_KANA_LOCK),
    new KeyCodeInfo("KANJI", KeyEvent.VK_KANJI),
    new KeyCodeInfo("KATAKANA", KeyEvent.VK_KATAKANA),
    new KeyCodeInfo("KP_DOWN", KeyEvent.VK_KP_DOWN),
    new KeyCodeInfo("KP_LEFT", KeyEvent.VK_KP_LEFT),
    new KeyCodeInfo("KP_RIGHT", KeyEvent.VK_KP_RIGHT),
    new KeyCodeInfo("KP_UP", KeyEvent.VK_KP_UP),
    new KeyCodeInfo("L", KeyEvent.VK_L),
    new KeyCodeInfo("LEFT", KeyEvent.VK_LEFT),
    new KeyCodeInfo("LEFT_PARENTHESIS", KeyEvent.VK_LEFT_PARENTHESIS),
    new KeyCodeInfo("LESS", KeyEvent.VK_LESS),
    new KeyCodeInfo("M", KeyEvent.VK_M),
    new KeyCodeInfo("MINUS", KeyEvent.VK_MINUS),
    new KeyCodeInfo("MODECHANGE", KeyEvent.VK_MODECHANGE),
    new KeyCodeInfo("MULTIPLY", KeyEvent.VK_MULTIPLY),
    new KeyCodeInfo("N", KeyEvent.VK_N),
    new KeyCodeInfo("NONCONVERT", KeyEvent.VK_NONCONVERT),
    new KeyCodeInfo("NUMBER_SIGN", KeyEvent.VK_NUMBER_SIGN),
    new KeyCodeInfo("NUMPAD0", KeyEvent.VK_NUMPAD0),
    new KeyCodeInfo("NUMPAD1", KeyEvent.VK_NUMPAD1),
    new KeyCodeInfo("NUMPAD2", KeyEvent.VK_NUMPAD2),
    new KeyCodeInfo("NUMPAD3", KeyEvent.VK_NUMPAD3),
    new KeyCodeInfo("NUMPAD4", KeyEvent.VK_NUMPAD4),
    new KeyCodeInfo("NUMPAD5", KeyEvent.VK_NUMPAD5),
    new KeyCodeInfo("NUMPAD6", KeyEvent.VK_NUMPAD6),
    new KeyCodeInfo("NUMPAD7", KeyEvent.VK_NUMPAD7),
    new KeyCodeInfo("NUMPAD8", KeyEvent.VK_NUMPAD8),
    new KeyCodeInfo("NUMPAD9", KeyEvent.VK_NUMPAD9),
    new KeyCodeInfo("NUM_LOCK", KeyEvent.VK_NUM_LOCK),
    new KeyCodeInfo("O", KeyEvent.VK_O),
    new KeyCodeInfo("OPEN_BRACKET", KeyEvent.VK_OPEN_BRACKET),
    new KeyCodeInfo("P", KeyEvent.VK_P),
    new KeyCodeInfo("PAGE_DOWN", KeyEvent.VK_PAGE_DOWN),
    new KeyCodeInfo("PAGE_UP", KeyEvent.VK_PAGE_UP),
    new KeyCodeInfo("PASTE", KeyEvent.VK_PASTE),
    new KeyCodeInfo("PAUSE", KeyEvent.VK_PAUSE),
    new KeyCodeInfo("PERIOD", KeyEvent.VK_PERIOD),
    new KeyCodeInfo("PLUS", KeyEvent.VK_PLUS),
    new KeyCodeInfo("PREVIOUS_CANDIDATE", KeyEvent.VK_PREVIOUS_CANDIDATE),
    new KeyCodeInfo("PRINTSCREEN", KeyEvent.VK_PRINTSCREEN),
    new KeyCodeInfo("PROPS", KeyEvent.VK_PROPS),
    new KeyCodeInfo("Q", KeyEvent.VK_Q),
    new KeyCodeInfo("QUOTE", KeyEvent.VK_QUOTE),
    new KeyCodeInfo("QUOTEDBL", KeyEvent.VK_QUOTEDBL),
    new KeyCodeInfo("R", KeyEvent.VK_R),
    new KeyCodeInfo("RIGHT", KeyEvent.VK_RIGHT),
    new KeyCodeInfo("RIGHT_PARENTHESIS", KeyEvent.VK_RIGHT_PARENTHESIS),
    new KeyCodeInfo("ROMAN_CHARACTERS", KeyEvent.VK_ROMAN_CHARACTERS),
    new KeyCodeInfo("S", KeyEvent.VK_S),
    new KeyCodeInfo("SCROLL_LOCK", KeyEvent.VK_SCROLL_LOCK),
    new KeyCodeInfo("SEMICOLON", KeyEvent.VK_SEMICOLON),
    new KeyCodeInfo("SEPARATOR", KeyEvent.VK_SEPARATOR),
    new KeyCodeInfo("SLASH", KeyEvent.VK_SLASH),
    new KeyCodeInfo("SPACE", KeyEvent.VK_SPACE),
    new KeyCodeInfo("STOP", KeyEvent.VK_STOP),
    new KeyCodeInfo("SUBTRACT", KeyEvent.VK_SUBTRACT),
    new KeyCodeInfo("T", KeyEvent.VK_T),
    new KeyCodeInfo("TAB", KeyEvent.VK_TAB),
    new KeyCodeInfo("U", KeyEvent.VK_U),
    new KeyCodeInfo("UNDERSCORE", KeyEvent.VK_UNDERSCORE),
    new KeyCodeInfo("UNDO", KeyEvent.VK_UNDO),
    new KeyCodeInfo("UP", KeyEvent.VK_UP),
    new KeyCodeInfo("V", KeyEvent.VK_V),
    new KeyCodeInfo("W", KeyEvent.VK_W),
    new KeyCodeInfo("X", KeyEvent.VK_X),
    new KeyCodeInfo("Y", KeyEvent.VK_Y),
    new KeyCodeInfo("Z", KeyEvent.VK_Z)
};

/**
 * Maps a key name such as "F1" to its KeyCodeInfo entry; names must match exactly, case included.
 */
private static HashMap nameToCode = new HashMap(200);
/**
 * Keyed by KeyCodeInfo and valued by name. Because equality rests on code alone, any KeyCodeInfo
 * with the right code retrieves the name. If two table entries ever shared a code, the later name
 * would replace the earlier one here.
 */
private static HashMap codeToName = new HashMap(200);
/**
 * A single reusable lookup key for codeToName, so a lookup creates no new object.
 */
private static KeyCodeInfo probe;

/**
 * Fills both maps from KEY_CODE_INFO when the class loads, before any lookup method can run.
 */
static 
{
    for (int i = 0; i < KEY_CODE_INFO.length; ++i)
    {
        KeyCodeInfo ki = KEY_CODE_INFO[i];
        nameToCode.put(ki.name, ki);
        codeToName.put(ki, ki.name);
    }

    // Its name stays null and its starting code is overwritten by each keyCodeToName call; probe
    // is never put into either map.
    probe = new KeyCodeInfo(null, -1);
}

/**
 * Returns the code for an exact table name, or -1 when the name is not in the table. For example,
 * "ENTER" gives KeyEvent.VK_ENTER while "enter" gives -1.
 */
public static int
keyNameToCode(String keyName)
{
    KeyCodeInfo ki = (KeyCodeInfo) nameToCode.get(keyName);
    return (ki == null ? -1 : ki.code);
}

public static String
keyCodeToName(int keyCode)
{
    // Setting the code makes the probe equal to the stored entry with that code. get then returns
    // that entry's name, or null for a code absent from the table.
    probe.code = keyCode;
    return (String) codeToName.get(probe);
}

// ----------------------------------------------------------------------
// parseModifiers, formatModifiers
// ----------------------------------------------------------------------

public static int
parseModifiers(String modifiers, boolean strict)
{
    // Starts with no modifiers and ORs in one mask per recognized token, so a repeated token is
    // harmless and an empty list gives 0. For example, the tokens ctrl and shift give CTRL_MASK |
    // SHIFT_MASK.
    int ret = 0;

    String[] toks = XMLUtil.splitList(modifiers);

    for (int i = 0; i < toks.length; ++i)
    {
        String tok = toks[i];

        // Tokens are matched case-sensitively, so "Ctrl" is unknown. "mod" becomes META_MASK when
        // PlatformUtil.IS_MAC_OS is true and CTRL_MASK otherwise. Any unrecognized token makes the
        // whole result -1, a value no OR of these positive masks can produce.
        if (tok.equals("ctrl"))
            ret |= InputEvent.CTRL_MASK;
        else if (tok.equals("shift"))
            ret |= InputEvent.SHIFT_MASK;
        else if (tok.equals("alt"))
            ret |= InputEvent.ALT_MASK;
        else if (tok.equals("meta"))
            ret |= InputEvent.META_MASK;
        else if (tok.equals("altGr"))
            ret |= InputEvent.ALT_GRAPH_MASK;
        else if (tok.equals("mod"))
            ret |= (PlatformUtil.IS_MAC_OS ? InputEvent.META_MASK : InputEvent.CTRL_MASK);
        else
            return -1;
    }

    return ret;
}

/**
 * Writes the set mask bits as space-separated words in the fixed order ctrl, shift, alt, meta,
 * altGr, ignoring all other bits; 0 gives "". A space goes before each word except the first,
 * which the buffer-length test detects. For example, CTRL_MASK | ALT_MASK gives "ctrl alt". "mod"
 * is never written, so parsing "mod" and formatting the result gives "meta" or "ctrl".
 */
public static String
formatModifiers(int modifiers)
{
    StringBuffer buffer = new StringBuffer();

    if ((modifiers & InputEvent.CTRL_MASK) != 0)
    {
        buffer.append("ctrl");
    }

    if ((modifiers & InputEvent.SHIFT_MASK) != 0)
    {
        if (buffer.length() > 0)
            buffer.append(' ');

        buffer.append("shift");
    }

    if ((modifiers & InputEvent.ALT_MASK) != 0)
    {
        if (buffer.length() > 0)
            buffer.append(' ');

        buffer.append("alt");
    }

    if ((modifiers & InputEvent.META_MASK) != 0)
    {
        if (buffer.length() > 0)
            buffer.append(' ');

        buffer.append("meta");
    }

    if ((modifiers & InputEvent.ALT_GRAPH_MASK) != 0)
    {
        if (buffer.length() > 0)
            buffer.append(' ');

        buffer.append("altGr");
    }

    return buffer.toString();
}

// ----------------------------------------------------------------------
// parseMenu
// ----------------------------------------------------------------------

public static com.obdelio.xmledit.view.BindingSpec.Menu
parseMenu(Element menu, boolean topLevelMenu, ArrayList errors)
{
    // The label may be absent here. Only a sub-menu needs one, and the enclosing parseMenu call
    // checks for it after the recursive parse returns.
    String label = menu.getTokenAttribute(LABEL_ATTRIBUTE, null);

    ArrayList itemList = new ArrayList();

    // Children become items in document order.
    for (Node n = menu.getFirstChild(); n != null; n = n.getNextSibling())
    {
        if (n instanceof Element)
        {
            Element child = (Element) n;
            Name name = child.getName();

            if (name == ITEM_ELEMENT)
            {
                // A bad item has already added its own error, so this level only returns null.
                com.obdelio.xmledit.view.BindingSpec.MenuItem item = parseMenuItem(child, errors);

                if (item == null)
                    return null;

                itemList.add(item);
            }
            else if (name == SEPARATOR_ELEMENT)
            {
                // A separator is stored as a MenuItem built with no arguments.
                itemList.add(new com.obdelio.xmledit.view.BindingSpec.MenuItem());
            }
            else if (name == MENU_ELEMENT)
            {
                // Recurses with topLevelMenu false, so an edit-menu element inside a sub-menu
                // falls through to the unknown-element error.
                com.obdelio.xmledit.view.BindingSpec.Menu submenu = parseMenu(child, false, errors);

                // A failed or empty sub-menu fails the whole menu. An empty one adds no error
                // entry, since parseMenu returns null for it without calling LoadError.add.
                if (submenu == null)
                    return null;

                if (submenu.label == null)
                {
                    LoadError.add(
                        errors, child, "invalidElement2", "menu", // NOI18N
                        "a label is required in sub-menu"); // NOI18N
                    return null;
                }

                itemList.add(submenu);
            }
            else if (name == EDIT_MENU_ELEMENT && topLevelMenu)
            {
                // Skip it
            }
            else
            {
                // Reports the element's local name and stops at this first unexpected child.
                LoadError.add(
                    errors, child, "unknownElement", // NOI18N
                    name.getLocalPart());

                return null;
            }
        }
    }

    // A menu with no items returns null, including a top-level menu holding only an edit-menu
    // element.
    int n = itemList.size();

    if (n == 0)
        return null;

    // Menu is itself a MenuItem, which is why sub-menus fit in this same array.
    com.obdelio.xmledit.view.BindingSpec.MenuItem[] items = 
        new com.obdelio.xmledit.view.BindingSpec.MenuItem[n];
    itemList.toArray(items);

    return new com.obdelio.xmledit.view.BindingSpec.Menu(label, items);
}

private static com.obdelio.xmledit.view.BindingSpec.MenuItem
parseMenuItem(Element item, ArrayList errors)
{
    // Label and command must both be present and non-empty. The first one missing is reported by
    // attribute name and makes the item null.
    String label = item.getTokenAttribute(LABEL_ATTRIBUTE, null);

    if (label == null || label.length() == 0)
    {
        LoadError.add(
            errors, item, "missingOrInvalidAttribute", "label"); // NOI18N
        return null;
    }

    String commandName = item.getTokenAttribute(COMMAND_ATTRIBUTE, null);

    if (commandName == null || commandName.length() == 0)
    {
        LoadError.add(
            errors, item, "missingOrInvalidAttribute", "command"); // NOI18N
        return null;
    }

    // The parameter is optional; saveMenuItem writes it back only when it is non-null.
    String commandParameter = item.getAttribute(PARAMETER_ATTRIBUTE);

    return new com.obdelio.xmledit.view.BindingSpec.MenuItem(
        label, commandName, commandParameter);
}

// ----------------------------------------------------------------------
// translate
// ----------------------------------------------------------------------

public static void
translate(com.obdelio.xmledit.view.BindingSpec.Menu menu, HashMap keyToString)
{
    // Replaces each item label that is a key in keyToString with its mapped string and leaves
    // unmatched labels as they are; separators are skipped because their label is null. A
    // sub-menu's label is translated as an item of its parent and its contents through recursion,
    // but the label of the menu passed in is not looked up. Labels are changed in place on the
    // item objects.
    com.obdelio.xmledit.view.BindingSpec.MenuItem[] items = menu.items;

    for (int i = 0; i < items.length; ++i)
    {
        com.obdelio.xmledit.view.BindingSpec.MenuItem item = items[i];

        if (item.label != null)
        {
            String label = (String) keyToString.get(item.label);

            if (label != null)
                item.label = label;
        }

        if (item instanceof com.obdelio.xmledit.view.BindingSpec.Menu)
        {
            translate((com.obdelio.xmledit.view.BindingSpec.Menu) item,
                      keyToString);
        }
    }
}

// ----------------------------------------------------------------------
// saveMenu, saveMenuItem
// ----------------------------------------------------------------------

//! The editMenu arg can take three distinct values: 0, 1 and 2.

public static void
saveMenu(com.obdelio.xmledit.view.BindingSpec.Menu menu, int editMenu, Element parent)
{
    // editMenu 1 writes an edit-menu element before the items and 2 writes one after them; 0 or
    // any other value writes none. Sub-menus are always saved with 0, which matches parseMenu
    // accepting edit-menu only at the top level.
    Element e = new Element(MENU_ELEMENT);
    parent.appendChild(e);

    // A null label is left out, which parseMenu accepts only for a top-level menu.
    if (menu.label != null)
        e.putAttribute(LABEL_ATTRIBUTE, menu.label);

    if (editMenu == 1)
        e.appendChild(new Element(EDIT_MENU_ELEMENT));

    com.obdelio.xmledit.view.BindingSpec.MenuItem[] items = menu.items;

    for (int i = 0; i < items.length; ++i)
    {
        com.obdelio.xmledit.view.BindingSpec.MenuItem item = items[i];

        // The Menu test must come first. A Menu is also a MenuItem and would otherwise be saved as
        // a plain item.
        if (item instanceof com.obdelio.xmledit.view.BindingSpec.Menu)
        {
            saveMenu((com.obdelio.xmledit.view.BindingSpec.Menu) item, 0, e);
        }
        else if (item.label == null)
        {
            // Any non-menu item with a null label is written as a separator.
            e.appendChild(new Element(SEPARATOR_ELEMENT));
        }
        else
        {
            saveMenuItem(item, e);
        }
    }

    if (editMenu == 2)
        e.appendChild(new Element(EDIT_MENU_ELEMENT));
}

/**
 * Writes label and command unconditionally, so the item needs both set, as parseMenuItem ensures
 * for parsed items. The parameter attribute is written only when it is non-null.
 */
public static void
saveMenuItem(com.obdelio.xmledit.view.BindingSpec.MenuItem item, Element parent)
{
    Element e = new Element(ITEM_ELEMENT);
    parent.appendChild(e);

    e.putAttribute(LABEL_ATTRIBUTE, item.label);

    e.putAttribute(COMMAND_ATTRIBUTE, item.commandName);

    if (item.commandParameter != null)
        e.putAttribute(PARAMETER_ATTRIBUTE, item.commandParameter);
}

// ----------------------------------------------------------------------
// saveCommand
// ----------------------------------------------------------------------

public static final void
saveCommand(String name, String parameter, Element parent)
{
    // Appends a command element to parent naming the command, adding a parameter attribute only
    // when one is given.
    Element e = new Element(COMMAND_ELEMENT);
    parent.appendChild(e);

    e.putAttribute(NAME_ATTRIBUTE, name);

    if (parameter != null)
        e.putAttribute(PARAMETER_ATTRIBUTE, parameter);
}

// ----------------------------------------------------------------------
// copyTemplateElement
// ----------------------------------------------------------------------

public static Element
copyTemplateElement(Element source)
{
    // Properties are removed on the copy, using the mask 7 passed to removeProperties, and the
    // copy is returned; this method does not change source itself.
    Element target = (Element) source.copy();

    target.removeProperties(7);

    return target;
}
}

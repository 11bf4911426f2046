/*
 * Collects mouse, key and application-event bindings from the configuration and writes them back.
 * load reads one binding element. Each child becomes a user input (mouse, key or typed char), an
 * appEvent trigger, a command or a menu. The pieces are checked and combined into a BindingSpec.
 * The spec is stored in specs, or, when it names neither command nor menu, the equal spec already
 * stored is deleted. save sorts the stored specs by trigger text and rebuilds one binding element
 * per spec, with saveUserInput inverting the parse helpers so a loaded binding round-trips;
 * translate localizes the menus the specs hold.
 */
package com.obdelio.xmleditapp.config;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.NamespaceToPrefixes;
import com.obdelio.xml.name.PrefixToNamespace;
import com.obdelio.xmledit.cmd.edit.CommandMenu;
import com.obdelio.xmledit.gadget.BindingBase;
import com.obdelio.xmledit.gadget.UserInput;
import com.obdelio.xmledit.view.BindingSpec;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class BindingInfo extends Info {
    public BindingInfo() {
        this(null);
    }

    /**
     * Seeds the map with the given specs; a null array leaves it empty, and a later spec equal to
     * an earlier one replaces its value.
     */
    public BindingInfo(BindingSpec[] specs) {
        if (specs != null) {
            for (int i = 0; i < specs.length; ++i) {
                BindingSpec spec = specs[i];
                this.specs.put(spec, spec);
            }
        }
    }

    /**
     * Reads values() rather than keys: put on an equal key replaces only the value while HashMap
     * keeps the first key object, so the values are the latest specs. The order follows the hash
     * map and is not stable, which is why save sorts it.
     */
    public BindingSpec[] getBindingSpecs() {
        BindingSpec[] r = new BindingSpec[specs.size()];
        specs.values().toArray(r);
        return r;
    }

    /**
     * Each spec is both key and value, so the map acts as a set keyed by BindingSpec equality that
     * still hands back the most recently stored instance.
     */
    public HashMap<BindingSpec, BindingSpec> specs =
        new HashMap<BindingSpec, BindingSpec>();

    public static final Name APP_EVENT_ELEMENT =
        Name.get(Namespace.CONFIGURATION, "appEvent");
    public static final Name CHAR_TYPED_ELEMENT =
        Name.get(Namespace.CONFIGURATION, "charTyped");
    public static final Name COMMAND_ELEMENT =
        Name.get(Namespace.CONFIGURATION, "command");
    public static final Name KEY_PRESSED_ELEMENT =
        Name.get(Namespace.CONFIGURATION, "keyPressed");
    public static final Name MENU_ELEMENT =
        Name.get(Namespace.CONFIGURATION, "menu");
    public static final Name MOUSE_CLICKED2_ELEMENT =
        Name.get(Namespace.CONFIGURATION, "mouseClicked2");
    public static final Name MOUSE_CLICKED3_ELEMENT =
        Name.get(Namespace.CONFIGURATION, "mouseClicked3");
    public static final Name MOUSE_CLICKED_ELEMENT =
        Name.get(Namespace.CONFIGURATION, "mouseClicked");
    public static final Name MOUSE_DRAGGED_ELEMENT =
        Name.get(Namespace.CONFIGURATION, "mouseDragged");
    public static final Name MOUSE_PRESSED_ELEMENT =
        Name.get(Namespace.CONFIGURATION, "mousePressed");
    public static final Name MOUSE_RELEASED_ELEMENT =
        Name.get(Namespace.CONFIGURATION, "mouseReleased");

    public static final Name BUTTON_ATTRIBUTE =
        Name.get(Namespace.NONE, "button");
    public static final Name CHAR_ATTRIBUTE =
        Name.get(Namespace.NONE, "char");
    public static final Name CODE_ATTRIBUTE =
        Name.get(Namespace.NONE, "code");
    public static final Name MODIFIERS_ATTRIBUTE =
        Name.get(Namespace.NONE, "modifiers");
    public static final Name PARAMETER_ATTRIBUTE =
        Name.get(Namespace.NONE, "parameter");

    /**
     * Parses one binding element and adds or removes one spec. At the first problem it records a
     * LoadError and returns false, and specs is then left unchanged, since the map is only touched
     * at the very end.
     */
    public boolean load(Element element, PrefixToNamespace prefixToNamespace,
                        List<LoadError> errors) {
        // Inputs are kept in the order their elements appear in the document.
        UserInput[] inputs = new UserInput[3];
        int nInputs = 0;
        String appEvent = null;
        String command = null;
        String parameter = null;
        BindingSpec.Menu menu = null;

        // Only element children count; text and comments between them are skipped. A repeated
        // command, menu or appEvent child overwrites the value read before it.
        for (Node node = element.getFirstChild(); node != null;
             node = node.getNextSibling()) {
            if (node.getType() != Node.Type.ELEMENT) {
                continue;
            }

            Element e = (Element) node;
            Name name = e.getName();
            UserInput input = null;
            boolean isInput = true;

            // Mouse event ids: 500 clicked, 501 pressed, 502 released,
            // 506 dragged.
            if (name == MOUSE_PRESSED_ELEMENT) {
                input = parseMouseInput(e, 501,
                    0/*clickCount*/);
            } else if (name == MOUSE_DRAGGED_ELEMENT) {
                input = parseMouseInput(e, 506,
                    0/*clickCount*/);
            } else if (name == MOUSE_RELEASED_ELEMENT) {
                input = parseMouseInput(e, 502,
                    0/*clickCount*/);
            } else if (name == MOUSE_CLICKED_ELEMENT) {
                // mouseClicked, mouseClicked2 and mouseClicked3 share one event id and differ only
                // by click count 1, 2 or 3, which saveUserInput reads back to choose the element
                // name; press, drag and release use click count 0.
                input = parseMouseInput(e, 500,
                    1/*clickCount*/);
            } else if (name == MOUSE_CLICKED2_ELEMENT) {
                input = parseMouseInput(e, 500,
                    2/*clickCount*/);
            } else if (name == MOUSE_CLICKED3_ELEMENT) {
                input = parseMouseInput(e, 500,
                    3/*clickCount*/);
            } else if (name == KEY_PRESSED_ELEMENT) {
                input = parseKeyInput(e);
            } else if (name == CHAR_TYPED_ELEMENT) {
                input = parseCharInput(e);
            } else {
                if (name == APP_EVENT_ELEMENT) {
                    // A missing or empty name is rejected; the event name then serves as the
                    // trigger in place of user inputs.
                    appEvent = e.getTokenAttribute(NAME_ATTRIBUTE, null);
                    if ((appEvent == null) || (appEvent.length() == 0)) {
                        LoadError.add(errors, e, "invalidElement", "appEvent");
                        return false;
                    }

                    isInput = false;
                } else if (name == COMMAND_ELEMENT) {
                    String[] cmd = parseCommand(e);
                    if (cmd == null) {
                        LoadError.add(errors, e, "invalidElement", "command");
                        return false;
                    }

                    command = cmd[0];
                    parameter = cmd[1];
                    isInput = false;
                } else if (name == MENU_ELEMENT) {
                    // A null result from parsing the nested menu (topLevel false) makes the whole
                    // binding invalid.
                    menu = InfoUtil.parseMenu(e, false/*topLevel*/, errors);
                    if (menu == null) {
                        LoadError.add(errors, e, "invalidElement", "menu");
                        return false;
                    }

                    isInput = false;
                } else {
                    LoadError.add(errors, e, "unknownElement", name.localPart);
                    return false;
                }
            }

            // A null input means its parse helper rejected an attribute, e.g. a charTyped whose
            // char attribute holds two characters.
            if (isInput) {
                if (input == null) {
                    LoadError.add(errors, e, "invalidElement", name.localPart);
                    return false;
                }
                if (nInputs == inputs.length) {
                    // We allow at most 3 user inputs.
                    LoadError.add(errors, element, "invalidElement", "binding");
                    return false;
                }
                inputs[nInputs++] = input;
            }
        }

        // A binding needs exactly one kind of trigger: at least one input or an appEvent, never
        // both, and a menu only with a single input. For example two mouseClicked children plus a
        // menu give nInputs 2 with menu set and are rejected.
        if ((nInputs == 0 && appEvent == null) ||
            (nInputs != 0 && appEvent != null) ||
            ((nInputs != 1) && menu != null)) {
            LoadError.add(errors, element, "invalidElement", "binding");
            return false;
        }

        // Shrinks the array to the inputs actually read, e.g. one keyPressed gives a one-element
        // array; with three inputs the original array is kept.
        if (nInputs > 0 && nInputs != inputs.length) {
            UserInput[] t = new UserInput[nInputs];
            System.arraycopy(inputs, 0, t, 0, nInputs);
            inputs = t;
        }

        // No command and no menu means this binding deletes an earlier one; command becomes the
        // empty string so a spec can still be built to look up the entry to remove.
        boolean remove = false;
        if (command == null && menu == null) {
            remove = true;
            command = "";
        }

        BindingSpec spec = null;
        // The constructors may reject the combination with IllegalArgumentException, whose message
        // is kept in the recorded error.
        try {
            if (appEvent != null) {
                spec = new BindingSpec(appEvent, command, parameter);
            } else if (menu != null) {
                spec = new BindingSpec(inputs[0], menu);
            } else {
                spec = new BindingSpec(inputs, command, parameter);
            }
        } catch (IllegalArgumentException ex) {
            LoadError.add(errors, element, "invalidElement2", "binding",
                ex.getMessage());
            return false;
        }

        // Both removal and insertion go by BindingSpec equality, so a later binding for an equal
        // spec overrides or deletes an earlier one, including one loaded from an included file,
        // since Configuration reuses this same Info.
        if (remove) {
            specs.remove(spec);
        } else {
            specs.put(spec, spec);
        }

        return true;
    }

    /**
     * Builds a mouse input from the button and modifiers attributes; returns null when the
     * modifiers cannot be parsed.
     */
    private static final UserInput parseMouseInput(Element e,
                                                   int eventId, int clickCount) {
        int button = e.getIntAttribute(BUTTON_ATTRIBUTE, 1, 3,
            1);// AWT.BUTTON1
        // Config buttons 1, 2 and 3 become 16, 8 and 4, and saveUserInput maps them back; any
        // other value passes through unchanged.
        switch (button) {
        case 1:
            button = 16;
            break;
        case 2:
            button = 8;
            break;
        case 3:
            button = 4;
            break;
        default:
            break;
        }

        int modifiers = parseModifiers(e, true);
        if (modifiers == -1) {
            return null;
        }

        return UserInput.get(button, modifiers, eventId, clickCount);
    }

    /**
     * Returns 0 when the attribute is absent, so an input without modifiers is valid; otherwise
     * InfoUtil parses it and callers take -1 as invalid. forButton is true for mouse inputs and
     * false for key inputs.
     */
    private static final int parseModifiers(Element e, boolean forButton) {
        String modifiers = e.getAttribute(MODIFIERS_ATTRIBUTE);
        if (modifiers == null) {
            return 0;
        }

        return InfoUtil.parseModifiers(modifiers, forButton);
    }

    /**
     * Needs a code attribute naming a key KeyCode maps to a non-negative code, plus valid
     * modifiers; any failure yields null.
     */
    private static final UserInput parseKeyInput(Element e) {
        String keyName = e.getTokenAttribute(CODE_ATTRIBUTE, null);
        if (keyName == null) {
            return null;
        }
        int keyCode = KeyCode.keyNameToCode(keyName);
        if (keyCode < 0) {
            return null;
        }

        int modifiers = parseModifiers(e, false);
        if (modifiers == -1) {
            return null;
        }

        return UserInput.get(keyCode, modifiers);
    }

    /**
     * Accepts exactly one UTF-16 char: an empty value, two characters, or a character outside the
     * BMP (a surrogate pair) yields null. Typed characters carry no modifiers.
     */
    private static final UserInput parseCharInput(Element e) {
        String s = e.getAttribute(CHAR_ATTRIBUTE);
        if ((s == null) || (s.length() != 1)) {
            return null;
        }

        char c = s.charAt(0);
        return UserInput.get(c);
    }

    /**
     * Returns {name, parameter}, or null when the name is missing or empty; the parameter is
     * passed on as read and may be null.
     */
    private static final String[] parseCommand(Element e) {
        String command = e.getTokenAttribute(NAME_ATTRIBUTE, null);
        if ((command == null) || (command.length() == 0)) {
            return null;
        }

        String parameter = e.getAttribute(PARAMETER_ATTRIBUTE);
        return new String[] {command, parameter};
    }

    /**
     * Only menus carry translatable text here; each is translated in place through InfoUtil, and
     * specs without a menu are left alone.
     */
    public void translate(Map<String, String> messageMap) {
        if (specs.size() == 0) {
            return;
        }

        Iterator<BindingSpec> e = specs.values().iterator();
        while (e.hasNext()) {
            BindingSpec spec = e.next();
            BindingSpec.Menu menu = spec.getMenu();
            if (menu != null) {
                InfoUtil.translate(menu, messageMap);
            }
        }
    }

    /**
     * Returns false, writing nothing, when there are no bindings. Sorting by trigger text makes
     * the output order independent of the hash map.
     */
    public boolean save(NamespaceToPrefixes nsToPrefixes, Element parent) {
        if (specs.size() == 0) {
            return false;
        }

        // This local array shadows the field for the rest of the method.
        BindingSpec[] specs = getBindingSpecs();
        if (specs.length > 1) {
            Arrays.sort(specs, compareBindingByTrigger);
        }

        for (int i = 0; i < specs.length; ++i) {
            BindingSpec spec = specs[i];
            Element e = new Element(Name.get(Namespace.CONFIGURATION, "binding"));
            parent.appendChild(e);

            UserInput[] inputs = spec.getUserInputs();
            // A spec without user inputs is written as an appEvent trigger, and a menu is written
            // in preference to a command.
            if (inputs != null) {
                for (int j = 0; j < inputs.length; ++j) {
                    saveUserInput(inputs[j], e);
                }
            } else {
                Element e2 = new Element(APP_EVENT_ELEMENT);
                e.appendChild(e2);
                e2.putAttribute(NAME_ATTRIBUTE, spec.getAppEventName());
            }

            BindingSpec.Menu menu = spec.getMenu();
            if (menu != null) {
                InfoUtil.saveMenu(menu, CommandMenu.EditMenuOption.SKIP, e);
            } else {
                InfoUtil.saveCommand(spec.getCommandName(),
                    spec.getCommandParameter(), e);
            }
        }

        return true;
    }

    private static final void saveUserInput(UserInput input, Element parent) {
        Element e;

        int eventId = input.getMouseEventId();
        char c = input.getKeyChar();
        if (eventId != 508) {
            Name eventName;

            switch (eventId) {
            case 506:
                eventName = MOUSE_DRAGGED_ELEMENT;
                break;
            case 502:
                eventName = MOUSE_RELEASED_ELEMENT;
                break;
            case 500:
                // Click counts 2 and 3 pick the numbered elements; any other count, including 1,
                // writes plain mouseClicked.
                switch (input.getMouseClickCount()) {
                case 2:
                    eventName = MOUSE_CLICKED2_ELEMENT;
                    break;
                case 3:
                    eventName = MOUSE_CLICKED3_ELEMENT;
                    break;
                default:
                    eventName = MOUSE_CLICKED_ELEMENT;
                    break;
                }
                break;
            // Any event id not listed falls through to mousePressed.
            default:
            case 501:
                eventName = MOUSE_PRESSED_ELEMENT;
                break;
            }

            e = new Element(eventName);

            int button = input.getMouseButton();
            switch (button) {
            case 4:
                button = 3; // AWT.BUTTON3
                break;
            case 8:
                button = 2; // AWT.BUTTON2
                break;
            // Any other button value is written as 1.
            default:
            case 16:
                button = 1; // AWT.BUTTON1
                break;
            }
            e.putAttribute(BUTTON_ATTRIBUTE, Integer.toString(button));
        } else if (c != '\uffff') {
            e = new Element(CHAR_TYPED_ELEMENT);
            e.putAttribute(CHAR_ATTRIBUTE, Character.toString(c));
        } else {
            e = new Element(KEY_PRESSED_ELEMENT);
            e.putAttribute(CODE_ATTRIBUTE,
                KeyCode.keyCodeToName(input.getKeyCode()));
        }

        parent.appendChild(e);

        // Modifiers are written only when non-zero, matching parseModifiers, which reads a missing
        // attribute as 0.
        int modifiers = input.getModifiers();
        if (modifiers != 0) {
            e.putAttribute(MODIFIERS_ATTRIBUTE,
                InfoUtil.formatModifiers(modifiers));
        }
    }

    /**
     * Orders bindings by plain String order of their trigger text, so for example uppercase
     * letters sort before lowercase ones.
     */
    public static class CompareBindingByTrigger implements Comparator<BindingBase> {
        public int compare(BindingBase b1, BindingBase b2) {
            String s1 = b1.triggerToString();
            String s2 = b2.triggerToString();
            return s1.compareTo(s2);
        }
    }

    /**
     * Shared comparator instance used by save.
     */
    public static CompareBindingByTrigger compareBindingByTrigger =
        new CompareBindingByTrigger();
}

/*
 * Keeps the set of bindings read from configuration, each tying one to three mouse, key or
 * character inputs, or a named application event, to a command or a menu. load parses one binding
 * element's children, checks their combination, builds a BindingSpec and then adds it to the
 * self-keyed map or removes it from that map. save writes every spec back as a binding child,
 * sorted by trigger text. The array from getBindingSpecs and the command lookup used by
 * getBindingSpec are built lazily from the map, and load clears both after each change. save sorts
 * that shared array in place.
 */
package com.obdelio.xmleditapp.config;

import com.obdelio.util.SystemUtil;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.NamespaceToPrefixes;
import com.obdelio.xmledit.gadget.BindingBase;
import com.obdelio.xmledit.gadget.UserInput;
import com.obdelio.xmledit.view.BindingSpec;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class BindingInfo extends Info {
    /**
     * Orders bindings by the text of their trigger, which gives save a repeatable output order;
     * two bindings with the same trigger text compare as 0.
     */
    public static class CompareBindingByTrigger implements Comparator<BindingBase> {

        @Override
        public int compare(BindingBase b1, BindingBase b2) {
            return b1.triggerToString().compareTo(b2.triggerToString());
        }
    }

    /**
     * A single shared comparator instance; it holds no state of its own.
     */
    public static CompareBindingByTrigger compareBindingByTrigger
            = new CompareBindingByTrigger();

    /*-----------------------------------------------------------------------
     | Elements
     |----------------------------------------------------------------------*/
    public static final Name APP_EVENT_ELEMENT = Name.get(Namespace.CONFIGURATION,
            "appEvent");
    public static final Name CHAR_TYPED_ELEMENT = Name.get(Namespace.CONFIGURATION,
            "charTyped");
    public static final Name COMMAND_ELEMENT = Name.get(Namespace.CONFIGURATION,
            "command");
    public static final Name KEY_PRESSED_ELEMENT = Name.get(Namespace.CONFIGURATION,
            "keyPressed");
    public static final Name MENU_ELEMENT = Name.get(Namespace.CONFIGURATION,
            "menu");
    /**
     * load maps mouseClicked, mouseClicked2 and mouseClicked3 to MOUSE_CLICKED with click counts
     * 1, 2 and 3, while press, drag and release use count 0.
     */
    public static final Name MOUSE_CLICKED2_ELEMENT = Name.get(Namespace.CONFIGURATION,
            "mouseClicked2");
    public static final Name MOUSE_CLICKED3_ELEMENT = Name.get(Namespace.CONFIGURATION,
            "mouseClicked3");
    public static final Name MOUSE_CLICKED_ELEMENT = Name.get(Namespace.CONFIGURATION,
            "mouseClicked");
    public static final Name MOUSE_DRAGGED_ELEMENT = Name.get(Namespace.CONFIGURATION,
            "mouseDragged");
    public static final Name MOUSE_PRESSED_ELEMENT = Name.get(Namespace.CONFIGURATION,
            "mousePressed");
    public static final Name MOUSE_RELEASED_ELEMENT = Name.get(Namespace.CONFIGURATION,
            "mouseReleased");

    /*-----------------------------------------------------------------------
     | Attributes
     |----------------------------------------------------------------------*/
    public static final Name BUTTON_ATTRIBUTE = Name.get(Namespace.NONE,
            "button");
    public static final Name CHAR_ATTRIBUTE = Name.get(Namespace.NONE,
            "char");
    public static final Name CODE_ATTRIBUTE = Name.get(Namespace.NONE,
            "code");
    public static final Name MODIFIERS_ATTRIBUTE = Name.get(Namespace.NONE,
            "modifiers");
    public static final Name PARAMETER_ATTRIBUTE = Name.get(Namespace.NONE,
            "parameter");

    /**
     * Each spec is stored as both key and value, so loading an equal spec replaces the stored one
     * and removing an equal spec unbinds it; equality is whatever BindingSpec defines.
     */
    private HashMap<BindingSpec, BindingSpec> specs
            = new HashMap<BindingSpec, BindingSpec>();

    /**
     * Cached array of the map's values; null until getBindingSpecs builds it, and reset by load
     * whenever the map changes.
     */
    private BindingSpec[] specList;

    /**
     * Lazily built lookup from commandKey text to spec; reset by load.
     */
    private HashMap<String, BindingSpec> commandToSpec;

    public BindingInfo() {
        this(null);
    }

    public BindingInfo(BindingSpec[] bindingSpecs) {
        // A null array leaves the map empty; specs that are equal to each other collapse into one
        // entry.
        if (bindingSpecs != null) {
            for (BindingSpec spec : bindingSpecs) {
                specs.put(spec, spec);
            }
        }
    }

    @Override
    public BindingInfo copy() {
        // The new instance holds the same spec objects in a map of its own, so later loads on
        // either instance do not affect the other's map.
        return new BindingInfo(getBindingSpecs());
    }

    public BindingSpec[] getBindingSpecs() {
        if (specList == null) {
            // The returned array is cached and handed out as is, so a caller that reorders it, as
            // save does, changes what later calls see.
            specList = specs.values().toArray(BindingSpec.EMPTY_LIST);
        }

        return specList;
    }

    public BindingSpec getBindingSpec(String command, String parameter) {
        // Built on first use from the current specs; specs with a null command name, such as menu
        // bindings, are skipped, and when two specs give the same key the one met later in the
        // array wins.
        if (commandToSpec == null) {
            commandToSpec = new HashMap<String, BindingSpec>();

            for (BindingSpec spec : getBindingSpecs()) {
                String c = spec.getCommandName();
                if (c != null) {
                    String p = spec.getCommandParameter();
                    commandToSpec.put(commandKey(c, p), spec);
                }
            }
        }

        return commandToSpec.get(commandKey(command, parameter));
    }

    private static final String commandKey(String command, String parameter) {
        // A null parameter yields just the command, so ("paste", null) gives "paste" while
        // ("paste", "") gives "paste " with a trailing space.
        if (parameter == null) {
            return command;
        } else {
            StringBuilder buf = new StringBuilder(command);
            buf.append(' ');
            buf.append(parameter);
            return buf.toString();
        }
    }

    @Override
    public boolean load(Element element,
            LoadContext loadContext,
            List<LoadError> errors) {
        // A binding may hold at most three inputs; a fourth input child fails the whole binding.
        UserInput[] userInputs = new UserInput[3];
        int nuis = 0;
        String appEventName = null;
        String commandName = null;
        String commandParameter = null;
        BindingSpec.Menu menu = null;

        // Children are read in document order, and non-element nodes such as text are skipped.
        for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getType() != Node.Type.ELEMENT) {
                continue;
            }

            Element e = (Element) n;
            Name name = e.getName();
            UserInput userInput = null;
            // Set to false for children that are not input triggers, so they are not counted in
            // userInputs.
            boolean addUserInput = true;

            // Names are compared with ==, so a child matches only when its Name is the very
            // instance held in these constants.
            if (name == MOUSE_PRESSED_ELEMENT) {
                userInput = parseMouseInput(e, MouseEvent.MOUSE_PRESSED, 0);
            } else if (name == MOUSE_DRAGGED_ELEMENT) {
                userInput = parseMouseInput(e, MouseEvent.MOUSE_DRAGGED, 0);
            } else if (name == MOUSE_RELEASED_ELEMENT) {
                userInput = parseMouseInput(e, MouseEvent.MOUSE_RELEASED, 0);
            } else if (name == MOUSE_CLICKED_ELEMENT) {
                userInput = parseMouseInput(e, MouseEvent.MOUSE_CLICKED, 1);
            } else if (name == MOUSE_CLICKED2_ELEMENT) {
                userInput = parseMouseInput(e, MouseEvent.MOUSE_CLICKED, 2);
            } else if (name == MOUSE_CLICKED3_ELEMENT) {
                userInput = parseMouseInput(e, MouseEvent.MOUSE_CLICKED, 3);
            } else if (name == KEY_PRESSED_ELEMENT) {
                userInput = parseKeyInput(e);
            } else if (name == CHAR_TYPED_ELEMENT) {
                userInput = parseCharInput(e);
            } else if (name == APP_EVENT_ELEMENT) {
                // A missing or empty name fails the whole binding; a later appEvent child replaces
                // an earlier one.
                appEventName = e.getTokenAttribute(NAME_ATTRIBUTE, null);
                if (appEventName == null || appEventName.length() == 0) {
                    LoadError.add(errors, e, "invalidElement",
                            APP_EVENT_ELEMENT.localPart);
                    return false;
                }

                addUserInput = false;
            } else if (name == COMMAND_ELEMENT) {
                // The result is {name, parameter}, where the parameter may be null.
                String[] cmd = parseCommand(e, loadContext);
                if (cmd == null) {
                    LoadError.add(errors, e, "invalidElement",
                            COMMAND_ELEMENT.localPart);
                    return false;
                }

                commandName = cmd[0];
                commandParameter = cmd[1];
                addUserInput = false;
            } else if (name == MENU_ELEMENT || name == INCLUDE_ELEMENT) {
                if (name == INCLUDE_ELEMENT) {
                    menu = InfoUtil.includeMenu(e, loadContext, errors);
                } else {
                    menu = InfoUtil.parseMenu(e, loadContext, errors);
                }

                if (menu == null) {
                    LoadError.add(errors, e, "invalidElement",
                            name.localPart);
                    return false;
                }

                addUserInput = false;
            } else {
                // Any other child aborts the binding; specs is only changed at the end of load, so
                // an abort leaves the map untouched.
                LoadError.add(errors, e, "unknownElement", name.localPart);
                return false;
            }

            if (addUserInput == true) {
                if (userInput == null) {
                    LoadError.add(errors, e, "invalidElement", name.localPart);
                    return false;
                }

                // Reported on the binding element itself, because the input child is valid on its
                // own.
                if (nuis == userInputs.length) {
                    // User bug: too many user inputs.
                    LoadError.add(errors, element, "invalidElement",
                            "binding");
                    return false;
                }

                userInputs[nuis++] = userInput;
            }
        }

        // Rejects a binding with neither inputs nor an app event, one with both, and a menu bound
        // to more than one input; for example, mousePressed plus menu passes, two keyPressed plus
        // menu fails, and appEvent plus menu passes.
        if ((nuis == 0 && appEventName == null)
                || (nuis != 0 && appEventName != null)
                || (menu != null
                && appEventName == null && nuis != 1)) {
            LoadError.add(errors, element, "invalidElement", "binding");
            return false;
        }

        // Trims the array to the inputs actually parsed, for example to length 2 for two key
        // presses, so BindingSpec receives exactly that sequence.
        if (nuis > 0 && nuis != userInputs.length) {
            UserInput[] nuis2 = new UserInput[nuis];
            System.arraycopy(userInputs, 0, nuis2, 0, nuis);
            userInputs = nuis2;
        }

        // No command and no menu means: remove this binding.
        boolean unbind = false;
        // The empty command name lets a BindingSpec with the same trigger be built and used only
        // as the key to remove.
        if (commandName == null && menu == null) {
            unbind = true;
            commandName = "";
        }

        BindingSpec bindingSpec = null;
        BindingSpec popupTriggerBindingSpec = null;
        // BindingSpec constructors may reject their arguments with IllegalArgumentException; its
        // message is put into the load error.
        try {
            if (appEventName != null) {
                if (menu != null) {
                    bindingSpec = new BindingSpec(appEventName, menu);
                } else {
                    bindingSpec = new BindingSpec(appEventName,
                            commandName, commandParameter);
                }
            } else {
                // On the Mac, Ctrl+click also acts as a popup trigger.
                UserInput popupTriggerEquivalent = null;
                // The identity test matches only the shared popupTrigger instance returned by
                // parseMouseInput for button="popupTrigger", and only when it is the sole input.
                if (SystemUtil.IS_MAC_OS
                        && userInputs.length == 1
                        && userInputs[0] == popupTrigger) {
                    // Ctrl plus a button-1 press gets a second spec with the same menu or command,
                    // which is added or removed together with the main one.
                    popupTriggerEquivalent
                            = UserInput.get(InputEvent.BUTTON1_MASK,
                                    InputEvent.CTRL_MASK,
                                    MouseEvent.MOUSE_PRESSED);
                }

                if (menu != null) {
                    bindingSpec = new BindingSpec(userInputs[0], menu);
                    if (popupTriggerEquivalent != null) {
                        popupTriggerBindingSpec
                                = new BindingSpec(popupTriggerEquivalent, menu);
                    }
                } else {
                    bindingSpec = new BindingSpec(userInputs,
                            commandName, commandParameter);
                    if (popupTriggerEquivalent != null) {
                        popupTriggerBindingSpec
                                = new BindingSpec(popupTriggerEquivalent,
                                        commandName, commandParameter);
                    }
                }
            }
        } catch (IllegalArgumentException x) {
            LoadError.add(errors, element, "invalidElement2",
                    "binding", x.getMessage());
            return false;
        }

        if (unbind == true) {
            specs.remove(bindingSpec);
            if (popupTriggerBindingSpec != null) {
                specs.remove(popupTriggerBindingSpec);
            }
        } else {
            // When an equal spec is already stored, HashMap keeps the old key but replaces the
            // value, and getBindingSpecs reads values, so the new spec wins.
            specs.put(bindingSpec, bindingSpec);
            if (popupTriggerBindingSpec != null) {
                specs.put(popupTriggerBindingSpec, popupTriggerBindingSpec);
            }
        }

        // Drops both caches so the next getBindingSpecs or getBindingSpec call rebuilds them from
        // the updated map.
        specList = null;
        commandToSpec = null;

        return true;
    }

    /**
     * Returns null when the modifiers are invalid; for popupTrigger it returns the shared
     * instance, ignoring id, clickCount and modifiers.
     */
    private static final UserInput parseMouseInput(Element element,
            int id, int clickCount) {
        int button = InputEvent.BUTTON1_MASK;

        // The button attribute may also have value popupTrigger.
        int i = element.getIntAttribute(BUTTON_ATTRIBUTE,
                MouseEvent.BUTTON1, MouseEvent.BUTTON3, 0);
        // Any result other than the three button constants reaches default, where only the
        // popupTrigger token is special and everything else becomes button 1.
        switch (i) {
            case MouseEvent.BUTTON1:
                button = InputEvent.BUTTON1_MASK;
                break;
            case MouseEvent.BUTTON2:
                button = InputEvent.BUTTON2_MASK;
                break;
            case MouseEvent.BUTTON3:
                button = InputEvent.BUTTON3_MASK;
                break;
            default: {
                String value = element.getNmtokenAttribute(BUTTON_ATTRIBUTE, null);
                if ("popupTrigger".equals(value)) {
                    // Created once and kept in a static field, so every popupTrigger input is the
                    // same object, which load then recognises with ==; it is a button-3 press with
                    // no modifiers.
                    if (popupTrigger == null) {
                        popupTrigger = UserInput.get(InputEvent.BUTTON3_MASK,
                                0, MouseEvent.MOUSE_PRESSED);
                    }

                    return popupTrigger;
                } else {
                    button = InputEvent.BUTTON1_MASK;
                }
            }
            break;
        }

        // -1 from parseModifiers means the modifiers attribute could not be parsed.
        int modifiers = parseModifiers(element, true);
        if (modifiers == -1) {
            return null;
        }

        return UserInput.get(button, modifiers, id, clickCount);
    }

    private static final int parseModifiers(Element element,
            boolean mouse) {
        // A missing attribute means no modifiers; otherwise InfoUtil parses the text, and its -1
        // result is passed on to mark a failure.
        String s = element.getAttribute(MODIFIERS_ATTRIBUTE);
        if (s == null) {
            return 0;
        }

        return InfoUtil.parseModifiers(s, mouse);
    }

    private static final UserInput parseKeyInput(Element element) {
        String name = element.getTokenAttribute(CODE_ATTRIBUTE, null);
        if (name == null) {
            return null;
        }

        // A negative code means the key name is not known.
        int code = KeyCode.keyNameToCode(name);
        if (code < 0) {
            return null;
        }

        int modifiers = parseModifiers(element, false);
        if (modifiers == -1) {
            return null;
        }

        return UserInput.get(code, modifiers);
    }

    private static final UserInput parseCharInput(Element element) {
        String s = element.getAttribute(CHAR_ATTRIBUTE);
        // Exactly one char is accepted, so "" and "ab" are rejected, as is a character outside the
        // Basic Multilingual Plane, since its surrogate pair has length 2.
        if (s == null || s.length() != 1) {
            return null;
        }

        return UserInput.get(s.charAt(0));
    }

    private static final String[] parseCommand(Element element,
            LoadContext loadContext) {
        // The name is expanded with loadContext; null makes load report the command element as
        // invalid.
        String name = InfoUtil.getExpandedName(element,
                NAME_ATTRIBUTE, loadContext);
        if (name == null) {
            return null;
        }

        String parameter = element.getAttribute(PARAMETER_ATTRIBUTE);
        return new String[]{name, parameter};
    }

    /**
     * Shared by all instances; only parseMouseInput sets it.
     */
    private static UserInput popupTrigger;

    @Override
    public void translate(Map<String, String> subst) {
        if (specs.size() == 0) {
            return;
        }

        // Only menu bindings are passed to InfoUtil.translate with the substitution map; command
        // bindings are left unchanged.
        for (BindingSpec spec : specs.values()) {
            BindingSpec.Menu menu = spec.getMenu();
            if (menu != null) {
                InfoUtil.translate(menu, subst);
            }
        }
    }

    @Override
    public boolean save(NamespaceToPrefixes namespaceToPrefixes,
            Element element) {
        // Writes nothing and returns false when there are no bindings; otherwise it returns true.
        if (specs.size() == 0) {
            return false;
        }

        BindingSpec[] specList = getBindingSpecs();
        if (specList.length > 1) {
            // Sorts the cached array in place, so later getBindingSpecs callers also see it in
            // trigger order.
            Arrays.sort(specList, compareBindingByTrigger);
        }

        for (int i = 0; i < specList.length; ++i) {
            BindingSpec spec = specList[i];

            Element bindingElement
                    = new Element(Name.get(Namespace.CONFIGURATION, "binding"));
            element.appendChild(bindingElement);

            UserInput[] userInputs = spec.getUserInputs();

            // Specs with inputs write one child per input; specs without them write an appEvent
            // child, and then either the menu or the command follows.
            if (userInputs != null) {
                for (int ui = 0; ui < userInputs.length; ++ui) {
                    saveUserInput(userInputs[ui], bindingElement);
                }
            } else {
                Element appEventElement = new Element(APP_EVENT_ELEMENT);
                bindingElement.appendChild(appEventElement);

                appEventElement.putAttribute(NAME_ATTRIBUTE,
                        spec.getAppEventName());
            }

            BindingSpec.Menu menu = spec.getMenu();
            if (menu != null) {
                InfoUtil.saveMenu(menu, bindingElement);
            } else {
                InfoUtil.saveCommand(spec.getCommandName(),
                        spec.getCommandParameter(),
                        bindingElement);
            }
        }

        return true;
    }

    private static final void saveUserInput(UserInput userInput, Element element) {
        Element inputElement;
        // The kind is chosen in this order: mouse first, then typed character, otherwise key
        // press.
        int mouseEventId = userInput.getMouseEventId();
        char keyChar = userInput.getKeyChar();

        // Any id other than 508 denotes a mouse input.
        if (mouseEventId != UserInput.NOT_A_MOUSE_EVENT) {
            Name name;
            switch (mouseEventId) {
                case MouseEvent.MOUSE_PRESSED:
                // Ids not listed here are written as mousePressed.
                default:
                    name = MOUSE_PRESSED_ELEMENT;
                    break;
                case MouseEvent.MOUSE_DRAGGED:
                    name = MOUSE_DRAGGED_ELEMENT;
                    break;
                case MouseEvent.MOUSE_RELEASED:
                    name = MOUSE_RELEASED_ELEMENT;
                    break;
                case MouseEvent.MOUSE_CLICKED:
                    // Counts 2 and 3 pick the numbered element names; any other count is written
                    // as mouseClicked, which load reads back with count 1.
                    switch (userInput.getMouseClickCount()) {
                        case 2:
                            name = MOUSE_CLICKED2_ELEMENT;
                            break;
                        case 3:
                            name = MOUSE_CLICKED3_ELEMENT;
                            break;
                        default:
                            name = MOUSE_CLICKED_ELEMENT;
                            break;
                    }
                    break;
            }
            inputElement = new Element(name);

            int button = userInput.getMouseButton();
            // The mask is turned back into 1 to 3, the numbers parseMouseInput reads; the shared
            // popupTrigger input, being a button-3 press, is written as mousePressed with button
            // 3.
            switch (button) {
                case InputEvent.BUTTON3_MASK:
                    button = 3;
                    break;
                case InputEvent.BUTTON2_MASK:
                    button = 2;
                    break;
                case InputEvent.BUTTON1_MASK:
                default:
                    button = 1;
                    break;
            }

            inputElement.putAttribute(BUTTON_ATTRIBUTE,
                    Integer.toString(button));
        } else if (keyChar != KeyEvent.CHAR_UNDEFINED) {
            inputElement = new Element(CHAR_TYPED_ELEMENT);

            inputElement.putAttribute(CHAR_ATTRIBUTE,
                    Character.toString(keyChar));
        } else { // Key
            inputElement = new Element(KEY_PRESSED_ELEMENT);

            inputElement.putAttribute(CODE_ATTRIBUTE,
                    KeyCode.keyCodeToName(userInput.getKeyCode()));
        }

        element.appendChild(inputElement);

        int modifiers = userInput.getModifiers();
        // The modifiers attribute is left out when it is zero, matching the 0 that parseModifiers
        // returns when the attribute is missing.
        if (modifiers != 0) {
            inputElement.putAttribute(MODIFIERS_ATTRIBUTE,
                    InfoUtil.formatModifiers(modifiers));
        }
    }
}
// end-of-file

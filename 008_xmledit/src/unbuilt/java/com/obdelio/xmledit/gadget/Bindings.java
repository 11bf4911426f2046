/*
 * Turns a gadget's list of bindings into three lookup tables (mouse, keyboard and application
 * events) and runs the bound command when matching input arrives. The tables are built once in the
 * constructor and are not rebuilt. Mouse bindings are grouped by button-plus-modifier mask.
 * grabsMouseButton selects a group, and the next handleMouseEvent picks an action from it by event
 * id and click count. Key sequences are compiled into a state machine whose transitions are
 * indexed by an encoded key. handleKeyEvent walks that machine across KEY_PRESSED, KEY_RELEASED
 * and KEY_TYPED events, keeping its position in instance fields.
 */
package com.obdelio.xmledit.gadget;

import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;

public final class Bindings
{
    /**
     * All three tables are compiled here from the array as it stands, so the Binding objects are
     * read once per Bindings instance.
     */
    public Bindings(Gadget gadget, Binding[] bindings)
    {
        this.gadget = gadget;
        this.bindings = bindings;

        compileMouseBindings(bindings);
        compileKeyboardBindings(bindings);
        compileAppEventBindings(bindings);
    }

    public Gadget getGadget()
    {
        return gadget;
    }

    /**
     * Returns the same array reference the constructor received, not a copy.
     */
    public Binding[] getAll()
    {
        return bindings;
    }

    private Gadget gadget;
    private Binding[] bindings;

//////////////////////////////////////////////////////////////////////////////
// Mouse input

    private static final class MouseActionInfo 
    {
        /**
         * Reads only the first UserInput of the binding, so the binding must have at least one.
         */
        public MouseActionInfo(Binding binding)
        {
            UserInput userInput = binding.getUserInputs()[0];

            mouseEventId = userInput.getMouseEventId();
            mouseClickCount = userInput.getMouseClickCount();
            command = binding.getCommand();
            parameter = binding.getParameter();
            menuSpec = binding.getMenuSpec();
        }

        public int mouseEventId;
        public int mouseClickCount;
        public Command command;
        public String parameter;
        public MenuSpec menuSpec;
    }

    /**
     * Holds every action that shares one button-plus-modifier mask. equals and hashCode use only
     * that mask, so one instance serves as both HashMap key and value.
     */
    private static final class MouseBindingInfo 
    {
        /**
         * Used only for the reusable lookup probe in compileMouseBindings.
         */
        public MouseBindingInfo()
        {}

        public MouseBindingInfo(Binding binding)
        {
            UserInput userInput = binding.getUserInputs()[0];

            mouseButtonWithModifiers = (userInput.getMouseButton() |
                                        userInput.getModifiers());
            actions = new MouseActionInfo [1];
            actions[0] = new MouseActionInfo(binding);
        }

        /**
         * A binding whose event id and click count match an existing action is ignored, so the
         * first such binding wins. Otherwise the array grows by one through a copy.
         */
        public void addAction(Binding binding)
        {
            UserInput userInput = binding.getUserInputs()[0];

            int newId = userInput.getMouseEventId();
            int newClickCount = userInput.getMouseClickCount();

            boolean found = false;
            int i = 0;
            for (i = 0; i < actions.length; ++i) {
                MouseActionInfo action = actions[i];

                if (action.mouseEventId == newId &&
                    action.mouseClickCount == newClickCount) {
                    found = true;
                    break;
                }
            }

            if (!found) {
                MouseActionInfo[] newActions = 
                    new MouseActionInfo [actions.length + 1];

                System.arraycopy(actions, 0, 
                                 newActions, 0, actions.length);
                newActions[actions.length] = new MouseActionInfo(binding);

                actions = newActions;
            }
        }

        public int mouseButtonWithModifiers;
        public MouseActionInfo[] actions;

        /**
         * Consistent with equals: both depend only on mouseButtonWithModifiers.
         */
        public int hashCode()
        {
            return mouseButtonWithModifiers;
        }

        public boolean equals(Object obj)
        {
            if (obj == null || !(obj instanceof MouseBindingInfo)) {
                return false;
            } else {
                return mouseButtonWithModifiers == 
                       ((MouseBindingInfo)obj).mouseButtonWithModifiers;
            }
        }
    }

    private MouseBindingInfo[] mouseBindings;

    /**
     * Groups mouse bindings by mask. For example, a single click and a double click on the same
     * button with the same modifiers end up as two actions in one MouseBindingInfo.
     */
    private void compileMouseBindings(Binding[] bindings)
    {
        HashMap hashMap = new HashMap();
        // The probe is mutated on every iteration but never stored; put always receives a new
        // MouseBindingInfo, so keys in the map are never changed afterwards.
        MouseBindingInfo probe = new MouseBindingInfo();

        for (int i = 0; i < bindings.length; ++i) {
            Binding b = bindings[i];

            UserInput[] inputs = b.getUserInputs();
            // May be null.
            if (inputs == null) {
                continue;
            }

            // Only the first input decides whether a binding is a mouse or a keyboard binding.
            UserInput userInput = inputs[0];
            // Mouse event id 508 marks keyboard input.
            if (userInput.getMouseEventId() == 508) {
                continue;
            }

            probe.mouseButtonWithModifiers = (userInput.getMouseButton() | 
                                              userInput.getModifiers());
            MouseBindingInfo info = (MouseBindingInfo)hashMap.get(probe);
            if (info == null) {
                info = new MouseBindingInfo(b);
                hashMap.put(info, info);
            } else {
                info.addAction(b);
            }
        }

        // The array order follows HashMap iteration. Masks are unique here, so at most one entry
        // can match in grabsMouseButton.
        mouseBindings = new MouseBindingInfo [hashMap.size()];
        hashMap.values().toArray(mouseBindings);
    }

    // END mouse input
//////////////////////////////////////////////////////////////////////////////
// Keyboard input

    // Technically this is a finite-state automaton.
    // State -1 is the initial state.

    private static final class StateInfoKey 
    {
        /**
         * Used only for the reusable stateProbe in compileKeyboardBindings.
         */
        public StateInfoKey()
        {}

        public StateInfoKey(int state, UserInput userInput)
        {
            this.state = state;
            this.userInput = userInput;
        }

        public int state;
        public UserInput userInput;

        /**
         * Lookups depend on UserInput's own equals and hashCode. Two steps are the same transition
         * only when both the source state and the input are equal.
         */
        public int hashCode()
        {
            return state ^ userInput.hashCode();
        }

        public boolean equals(Object obj)
        {
            if (obj == null || !(obj instanceof StateInfoKey)) {
                return false;
            }

            StateInfoKey key = (StateInfoKey)obj;
            return state == key.state && userInput.equals(key.userInput);
        }
    }

    private static final class StateInfo
    {
        /**
         * One transition of the automaton: from state, on a given input, to nextState. Only an
         * accepting transition carries a command and parameter.
         */
        public int state;
        public int nextState;
        public boolean isAccepting;
        public boolean onKeyTyped;
        public Command command;
        public String parameter;
    }

    /**
     * Collects every transition triggered by one encoded key, whatever state it leaves from.
     * handleKeyEvent picks the one whose state equals the current state.
     */
    private static final class KeyBindingInfo 
    {
        public KeyBindingInfo()
        {}

        /**
         * keyCharOrCode is either a char shifted into bits 48 to 63, or a key code in bits 32 and
         * up with the modifiers in the low 32 bits.
         */
        public KeyBindingInfo(long keyCharOrCode, StateInfo stateInfo)
        {
            this.keyCharOrCode = keyCharOrCode;
            states = new StateInfo [1];
            states[0] = stateInfo;
        }

        /**
         * Appends with a copy. Transitions are kept in creation order and are never deduplicated
         * here, because callers only add new ones.
         */
        public void addState(StateInfo stateInfo)
        {
            StateInfo[] newStates = new StateInfo [states.length + 1];

            System.arraycopy(states, 0, newStates, 0, states.length);
            newStates[states.length] = stateInfo;

            states = newStates;
        }

        public long keyCharOrCode;
        public StateInfo[] states;

        /**
         * Uses the low 32 bits: the modifiers for code entries and 0 for char entries. equals
         * still compares the full 64-bit value.
         */
        public int hashCode()
        {
            return (int)keyCharOrCode;
        }

        public boolean equals(Object obj)
        {
            if (obj == null || !(obj instanceof KeyBindingInfo)) {
                return false;
            } else {
                return keyCharOrCode == ((KeyBindingInfo)obj).keyCharOrCode;
            }
        }
    }

    private HashMap keyBindings;

    /**
     * A null input array counts as 0. For example, with 3 and 1 inputs the result is -(3-1) = -2,
     * so the longer binding sorts first.
     */
    private static class BindingCompare implements Comparator
    {
        public int compare(Object obj1, Object obj2)
        {
            UserInput[] inputs1 = ((Binding)obj1).getUserInputs();
            UserInput[] inputs2 = ((Binding)obj2).getUserInputs();

            int n1 = inputs1 == null ? 0 : inputs1.length;
            int n2 = inputs2 == null ? 0 : inputs2.length;

            // sort in reverse order of number of UserInput objects.
            return -(n1 - n2); 
        }
    }

    private static BindingCompare bindingCompare = new BindingCompare();

    /**
     * Builds the key automaton. For a binding [Ctrl+X, 'a'], step one creates a transition from -1
     * to 0 keyed by code plus modifiers. Step two creates an accepting transition from 0 to 1
     * keyed by the char 'a', with onKeyTyped set.
     */
    private void compileKeyboardBindings(Binding[] bindings)
    {
        keyBindings = new HashMap();
        HashMap stateMap = new HashMap();
        StateInfoKey stateProbe = new StateInfoKey();

        int nextState = 0;

        // sort array of bindings in reverse order of number of UserInput
        // objects.
        Binding[] sorted = (Binding[])bindings.clone();
        // Sorting a clone leaves the caller's array order unchanged. Arrays.sort on objects is
        // stable, so bindings of equal length keep their relative order.
        Arrays.sort(sorted, bindingCompare);

        for (int i = 0; i < sorted.length; ++i) {
            Binding b = sorted[i];

            UserInput[] inputs = b.getUserInputs();
            // May be null.
            if (inputs == null) {
                continue;
            }

            UserInput userInput = inputs[0];
            // Mouse event id 508 marks keyboard input.
            if (userInput.getMouseEventId() != 508) {
                continue;
            }

            // Every binding's walk starts from the initial state -1.
            int state = -1;
            for (int k = 0; k < inputs.length; ++k) {
                userInput = inputs[k];

                stateProbe.state = state;
                stateProbe.userInput = userInput;

                StateInfo stateInfo = (StateInfo)stateMap.get(stateProbe);
                if (stateInfo == null) {
                    // Need to add state.
                    boolean onKeyTyped = (userInput.getKeyChar() != KeyEvent.CHAR_UNDEFINED);

                    // A step whose UserInput has a defined char is keyed and matched by that char.
                    // If it is accepting, its command waits for KEY_TYPED.
                    stateInfo = new StateInfo();
                    stateInfo.state = state;
                    stateInfo.nextState = nextState;
                    // Only a binding's last step is accepting. Earlier steps still receive a
                    // nextState so the walk can continue.
                    if (k == inputs.length - 1) {
                        stateInfo.isAccepting = true;
                        stateInfo.onKeyTyped = onKeyTyped;
                        stateInfo.command = b.getCommand();
                        stateInfo.parameter = b.getParameter();
                    }
                    // A fresh key object is stored because stateProbe is reused on the next
                    // lookup.
                    stateMap.put(new StateInfoKey(state, userInput), stateInfo);

                    // Need to add key binding too.
                    if (onKeyTyped) {
                        // For example, char 'a' becomes (long)'a' << 48. A code-based key with
                        // modifiers 2 becomes (code << 32) | 2, so char and code entries fall in
                        // different bit ranges.
                        probe.keyCharOrCode = (long)userInput.getKeyChar() << 48;
                    } else {
                        probe.keyCharOrCode = ((long)userInput.getKeyCode() << 32) |
                                              userInput.getModifiers();
                    }

                    KeyBindingInfo keyBindingInfo = 
                        (KeyBindingInfo)keyBindings.get(probe);
                    if (keyBindingInfo == null) {
                        keyBindingInfo = 
                            new KeyBindingInfo(probe.keyCharOrCode, stateInfo);
                        keyBindings.put(keyBindingInfo, keyBindingInfo);
                    } else {
                        keyBindingInfo.addState(stateInfo);
                    }

                    // New state numbers start at 0 and increase by one for each transition
                    // created.
                    state = nextState;
                    ++nextState;
                } else {
                    // An existing transition is followed unchanged. A binding whose steps all
                    // exist already adds no command; the earlier, longer binding keeps its
                    // transitions.
                    state = stateInfo.nextState;
                }
            }
        }
    }

    // Mouse binding selected by grabsMouseButton().
    private MouseBindingInfo activeMouseBinding = null;

    /**
     * Current automaton state between key events; -1 means no sequence is in progress.
     */
    private int state = -1;

    /**
     * Number of consumed presses whose KEY_RELEASED events are still to be swallowed.
     */
    private int consumeKeyReleased = 0;
    /**
     * Set when a consumed press has a defined char, so the KEY_TYPED that follows is swallowed as
     * well.
     */
    private boolean consumeKeyTyped = false;

    // Accepting state whose command is executed on KEY_TYPED
    // (when 'onKeyTyped' is true).
    private StateInfo pendingAcceptingStateInfo = null;

    /**
     * Has a side effect: it sets activeMouseBinding, which the next handleMouseEvent uses, or
     * clears it to null when no mask equals the event's modifiers exactly.
     */
    public boolean grabsMouseButton(MouseEvent mouseEvent)
    {
        int buttonWithModifiers = mouseEvent.getModifiers();

        activeMouseBinding = null;
        for (int i = 0; i < mouseBindings.length; ++i) {
            if (mouseBindings[i].mouseButtonWithModifiers == buttonWithModifiers) {
                activeMouseBinding = mouseBindings[i];
                return true;
            }
        }
        return false;
    }

    /**
     * Does nothing unless a preceding grabsMouseButton call selected a binding group and one of
     * its actions matches this event.
     */
    public void handleMouseEvent(MouseEvent mouseEvent)
    {
        int id = mouseEvent.getID();
        MouseActionInfo actionInfo = null;
        if (activeMouseBinding != null) {
            int clickCount = mouseEvent.getClickCount();            
                
            MouseActionInfo[] actions = activeMouseBinding.actions;
            for (int i = 0; i < actions.length; ++i) {
                MouseActionInfo action = actions[i];
                if (action.mouseEventId != id) {
                    continue;
                }

                // Click count matters only for MOUSE_CLICKED. A count-2 action fires on the second
                // click's event, while a pressed or released action matches any count.
                if (id != MouseEvent.MOUSE_CLICKED ||
                    action.mouseClickCount == clickCount) {
                    actionInfo = action;
                    break;
                }
            }
        }

        if (actionInfo == null) {
            return;
        }

        int x = mouseEvent.getX();
        int y = mouseEvent.getY();

        // A menu spec takes precedence over the command, and the menu opens at the event position.
        if (actionInfo.menuSpec == null) {
            Command command = actionInfo.command;
            if (command == null) {
                // With no command set on the binding, the gadget itself runs the command.
                command = gadget;
            }

            // Command errors are reported, not propagated.
            try {
                if (command.prepareCommand(gadget, actionInfo.parameter, x, y)) {
                    command.executeCommand(gadget, actionInfo.parameter, x, y);
                }
            } catch (Exception e) {
                reportCommandError(e, command, actionInfo.parameter);
            }
        } else {
            gadget.showMenu(actionInfo.menuSpec, x, y); 
        }
    }

    /**
     * Writes the command class, the parameter and the exception type to standard error, followed
     * by the stack trace between separator lines.
     */
    private static final void reportCommandError(Exception e, 
                                                 Command command, 
                                                 String parameter)
    {
        String s = "Execution of command " + command.getClass().getName() + 
                   "\n" +
                   "with " + 
                   ((parameter == null) ? 
                    "no parameter" : "parameter '" + parameter + "'") + 
                   "\n" +
                   "has thrown a " + e.getClass().getName() + " exception.";

        System.err.println(s);
        System.err.println("----------------------------------------");
        e.printStackTrace();
        System.err.println("----------------------------------------");
    }

    // true ==> key event consumed.
    public boolean handleKeyEvent(KeyEvent keyEvent)
    {
        // The result is true only when the event belongs to a sequence being tracked, so unmatched
        // events can be handled elsewhere.
        boolean processed = false;

        // Modifier keys alone are ignored.
        int keyCode = keyEvent.getKeyCode();
        // A modifier key pressed alone returns before any state change, so pressing Ctrl between
        // the steps of a sequence does not break it.
        switch (keyCode) {
        case KeyEvent.VK_SHIFT:
        case KeyEvent.VK_CONTROL:
        case KeyEvent.VK_ALT:
        case KeyEvent.VK_META:
        case KeyEvent.VK_ALT_GRAPH:
            return processed;
        default:
            break;
        }

        switch (keyEvent.getID()) {
        case KeyEvent.KEY_PRESSED:
            StateInfo stateInfo = null;

            // The code-plus-modifiers form is tried first, so a code binding wins over a char
            // binding for the same press.
            probe.keyCharOrCode = ((long)keyCode << 32) |
                                  keyEvent.getModifiers();
            // Try keyCode first.
            KeyBindingInfo keyBindingInfo = (KeyBindingInfo)keyBindings.get(probe);
            if (keyBindingInfo != null) {
                StateInfo[] stateInfos = keyBindingInfo.states;
                // Takes the first transition leaving the current state. Other states sharing this
                // key are skipped.
                for (int i = 0, currentState = state; 
                     i < stateInfos.length; ++i) {
                    if (stateInfos[i].state == currentState) {
                        stateInfo = stateInfos[i];
                        break;
                    }
                }
            }

            if (stateInfo == null) {
                char keyChar = keyEvent.getKeyChar();
                keyBindingInfo = null;
                // The char form is looked up only when the press carries a defined char.
                if (keyChar != KeyEvent.CHAR_UNDEFINED) {
                    probe.keyCharOrCode = (long)keyChar << 48;
                    keyBindingInfo = (KeyBindingInfo)keyBindings.get(probe);
                } 

                // Then try char.
                if (keyBindingInfo != null) {
                    StateInfo[] stateInfos = keyBindingInfo.states;
                    for (int i = 0, currentState = state; 
                         i < stateInfos.length; ++i) {
                        if (stateInfos[i].state == currentState) {
                            stateInfo = stateInfos[i];
                            break;
                        }
                    }
                } 
            }

            // No matching transition resets everything: the sequence, the pending releases and any
            // deferred command.
            if (stateInfo == null) {
                state = -1;
                consumeKeyReleased = 0;
                consumeKeyTyped = false;
                pendingAcceptingStateInfo = null;
                break;
            }

            if (stateInfo.isAccepting) {
                // State returns to -1 before the command runs, so the next press starts a new
                // sequence.
                state = -1;
                if (stateInfo.onKeyTyped) {
                    pendingAcceptingStateInfo = stateInfo;
                } else {
                    executeCommand(stateInfo);
                }
            } else {
                state = stateInfo.nextState;
            }

            // Counts every processed press, intermediate steps included, so each matching release
            // is consumed.
            ++consumeKeyReleased;
            if (keyEvent.getKeyChar() != KeyEvent.CHAR_UNDEFINED) {
                consumeKeyTyped = true;
            }
            processed = true;
            break;

        case KeyEvent.KEY_RELEASED:
            // Releases are swallowed only while the count is positive, so stray releases pass
            // through.
            if (consumeKeyReleased > 0) {
                --consumeKeyReleased;
                processed = true;
            }
            break;

        case KeyEvent.KEY_TYPED:
            // A deferred accepting transition runs here, on the KEY_TYPED that follows its press.
            // A reset in between clears it, so it does not run.
            if (consumeKeyTyped) {
                consumeKeyTyped = false;
                processed = true;

                if (pendingAcceptingStateInfo != null) {
                    stateInfo = pendingAcceptingStateInfo;
                    pendingAcceptingStateInfo = null;

                    executeCommand(stateInfo);
                }
            }
            break;
        }

        return processed;
    }

    /**
     * Keyboard commands have no pointer position, so -1, -1 is passed for x and y.
     */
    private void executeCommand(StateInfo stateInfo)
    {
        Command command = stateInfo.command;
        if (command == null) {
            command = gadget;
        }

        // Command errors are reported, not propagated.
        try {
            if (command.prepareCommand(gadget, stateInfo.parameter, -1, -1)) {
                command.executeCommand(gadget, stateInfo.parameter, -1, -1);
            }
        } catch (Exception e) {
            reportCommandError(e, command, stateInfo.parameter);
        }
    }

    /**
     * Scratch lookup key shared by compileKeyboardBindings and handleKeyEvent. It is mutated
     * before each get and is never stored in the map.
     */
    private KeyBindingInfo probe = new KeyBindingInfo();

    // END keyboard input
//////////////////////////////////////////////////////////////////////////////
// application events

    private static final class AppEventBindingInfo 
    {
        public AppEventBindingInfo(Binding binding)
        {
            appEventName = binding.getAppEventName();
            command = binding.getCommand();
            parameter = binding.getParameter();
        }
        
        public String appEventName;
        public Command command;
        public String parameter;   // may be null
    }

    private AppEventBindingInfo[] appEventBindings;

    /**
     * Bindings are keyed by event name, so a later binding with the same name replaces an earlier
     * one.
     */
    private void compileAppEventBindings(Binding[] bindings)
    {
        HashMap hashMap = new HashMap();
        for (int i = 0; i < bindings.length; ++i) {
            Binding b = bindings[i];

            String appEventName = b.getAppEventName();
            if (appEventName != null) {
                hashMap.put(appEventName, new AppEventBindingInfo(b));
            }
        }

        appEventBindings = new AppEventBindingInfo [hashMap.size()];
        hashMap.values().toArray(appEventBindings);
    }

    /**
     * Linear search by exact, case-sensitive name.
     */
    public boolean isAppEventHandler(AppEvent appEvent)
    {
        String event = appEvent.getName();

        for (int i = 0; i < appEventBindings.length; ++i) {
            if (appEventBindings[i].appEventName.equals(event)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Uses the first binding with the event's name. The parameter, when present, goes through the
     * event's variable substitution before prepareCommand and executeCommand receive it together
     * with the event's x and y.
     */
    public void handleAppEvent(AppEvent appEvent)
    {
        AppEventBindingInfo eventBinding = null;
        
        String event = appEvent.getName();
        for (int i = 0; i < appEventBindings.length; ++i) {
            if (appEventBindings[i].appEventName.equals(event)) {
                eventBinding = appEventBindings[i];
                break;
            }
        }

        if (eventBinding == null) {
            return;
        }

        Command command = eventBinding.command;
        if (command == null) {
            command = gadget;
        }

        String parameter = eventBinding.parameter;
        if (parameter != null) {
            parameter = appEvent.substituteVariables(parameter);
        }

        int x = appEvent.getX();
        int y = appEvent.getY();

        // Command errors are reported, not propagated.
        try {
            if (command.prepareCommand(gadget, parameter, x, y)) {
                command.executeCommand(gadget, parameter, x, y);
            }
        } catch (Exception e) {
            reportCommandError(e, command, parameter);
        }            
    }

    // END application events
//////////////////////////////////////////////////////////////////////////////
}

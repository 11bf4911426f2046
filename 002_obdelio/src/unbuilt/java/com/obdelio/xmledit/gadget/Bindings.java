/*
 * Compiles a gadget's bindings into three lookup structures, then routes AWT mouse and key events
 * and application events to the bound command or menu. Mouse bindings are grouped by button plus
 * modifiers. grabsMouseButton picks the group for a press and stores it, and handleMouseEvent
 * later picks an action within that group by event ID and click count, so the two must be called
 * in that order. Keyboard bindings become a finite-state automaton; its current state, pending
 * command and counts of key events still to swallow live in fields shared across successive
 * handleKeyEvent calls. Application events are matched by name, and every path ends in
 * executeCommand, which lets the command veto itself and reports its exceptions instead of
 * propagating them.
 */
package com.obdelio.xmledit.gadget;

import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;

/**
 * Implementation of a <tt>Binding</tt> array.
 * To each <tt>Binding</tt> array corresponds exactly one instance of
 * <tt>Bindings</tt>.
 *
 */
public final class
Bindings
{
    /**
     * Creates a <tt>Bindings</tt> from a <tt>Binding</tt> array.
     */
    public
    Bindings(Gadget gadget, Binding[] bindings)
    {
        this.gadget = gadget;
        this.bindings = bindings;

        // All three steps read the caller's array, and the keyboard step sorts only a copy. Field
        // initializers such as probe and state have already run before this body, and
        // compileKeyboardBindings relies on probe being non-null.
        compileMouseBindings(bindings);
        compileKeyboardBindings(bindings);
        compileAppEventBindings(bindings);
    }

    public Gadget
    getGadget()
    {
        return gadget;
    }

    public Binding[]
    getAll()
    {
        // Returns the very array passed to the constructor, in the caller's order, not a copy.
        return bindings;
    }

    /////////////////////////////////////////////////////////////////////////
    // Mouse bindings
    /////////////////////////////////////////////////////////////////////////

    private static final class
    MouseActionInfo
    {
        public
        MouseActionInfo(Binding binding)
        {
            // BindingBase.check rejects mouse sequences longer than one input, so the first input
            // is the whole trigger.
            UserInput userInput = binding.getUserInputs()[0];

            this.mouseEventId = userInput.getMouseEventId();
            this.mouseClickCount = userInput.getMouseClickCount();
            this.command = binding.getCommand();
            this.parameter = binding.getParameter();
            this.menuSpec = binding.getMenuSpec();
        }

        /**
         * Compared against MouseEvent.getID in handleMouseEvent; the click count is only compared
         * when the ID is MOUSE_CLICKED.
         */
        public int mouseEventId;
        public int mouseClickCount;

        // If menuSpec is non-null, the menu is shown. Otherwise command is
        // executed, a null command meaning the gadget itself.
        public Command command;
        public String parameter;  // Only co-variant with command.
        public MenuSpec menuSpec;
    };

    private static final class
    MouseBindingInfo
    {
        public
        MouseBindingInfo()
        {
        }

        public
        MouseBindingInfo(Binding binding)
        {
            UserInput userInput = binding.getUserInputs()[0];

            // Button bits and modifier bits are ORed into one int, which grabsMouseButton compares
            // as a whole with MouseEvent.getModifiers.
            this.mouseButtonWithModifiers = 
                userInput.getMouseButton() | userInput.getModifiers();
            this.actions = new MouseActionInfo[] {
                new MouseActionInfo(binding)
            };
        }

        public void
        addAction(Binding binding)
        {
            UserInput userInput = binding.getUserInputs()[0];
            int eventId = userInput.getMouseEventId();
            int clickCount = userInput.getMouseClickCount();
            boolean found = false;

            // Actions stay unique per event ID and click count pair; a later binding whose pair is
            // already present is dropped, so the earliest binding in the array wins.
            for (int i = 0; i < actions.length; ++i) {
                MouseActionInfo action = actions[i];

                if (action.mouseEventId == eventId &&
                    action.mouseClickCount == clickCount) {
                    found = true;
                    break;
                }
            }

            if (!found) {
                MouseActionInfo[] tmp = new MouseActionInfo[actions.length+1];
                System.arraycopy(actions, 0, tmp, 0, actions.length);

                // Appended at the end, so handleMouseEvent tries actions in binding order.
                tmp[actions.length] = new MouseActionInfo(binding);
                actions = tmp;
            }
        }

        @Override
        public int
        hashCode()
        {
            // Hash and equality look only at the button-with-modifiers value, so the map in
            // compileMouseBindings merges all bindings on the same button and modifiers into one
            // entry.
            return mouseButtonWithModifiers;
        }

        @Override
        public boolean
        equals(Object object)
        {
            return object == null || !(object instanceof MouseBindingInfo) ? 
                false : 
                mouseButtonWithModifiers == 
                ((MouseBindingInfo) object).mouseButtonWithModifiers;
        }

        public int mouseButtonWithModifiers; // mouse button + modifiers. 
        public MouseActionInfo[] actions;
    };

    private void
    compileMouseBindings(Binding[] bindings)
    {
        HashMap<MouseBindingInfo,MouseBindingInfo> map = 
            new HashMap<MouseBindingInfo,MouseBindingInfo>();
        // A single probe is reused for every lookup, and only its field changes. A fresh
        // MouseBindingInfo is what gets stored, so the mutated probe never sits inside the map.
        MouseBindingInfo key = new MouseBindingInfo();

        for (int i = 0; i < bindings.length; ++i) {
            Binding binding = bindings[i];
            UserInput[] inputs = binding.getUserInputs();
            // App-event bindings have null inputs; compileAppEventBindings handles them.
            if (inputs == null) {
                continue;
            }

            UserInput userInput = inputs[0];
            // 508 is the mouse event ID of a keyboard user input.
            if (userInput.getMouseEventId() != 508) {
                // Mouse input.
                key.mouseButtonWithModifiers = 
                    userInput.getMouseButton() | userInput.getModifiers();
                MouseBindingInfo value = map.get(key);

                if (value == null) {
                    value = new MouseBindingInfo(binding);
                    map.put(value, value);
                } else {
                    // Add a new action.
                    value.addAction(binding);
                }
            }
        }

        // Array order follows HashMap iteration rather than binding order. The keys are distinct,
        // so grabsMouseButton can match at most one entry.
        mouseBindings = new MouseBindingInfo[map.size()];
        map.values().toArray(mouseBindings);
    }

    /////////////////////////////////////////////////////////////////////////
    // Keyboard bindings
    /////////////////////////////////////////////////////////////////////////

    private static final class
    StateInfoKey
    {
        public
        StateInfoKey()
        {
        }

        public
        StateInfoKey(int state, UserInput userInput)
        {
            this.state = state;
            this.userInput = userInput;
        }

        @Override
        public int
        hashCode()
        {
            // A key identifies one transition, its source state plus the UserInput that leaves it;
            // both parts feed the hash and equality.
            return state ^ userInput.hashCode();
        }

        @Override
        public boolean
        equals(Object object)
        {
            if (object == null || !(object instanceof StateInfoKey)) {
                return false;
            }

            StateInfoKey other = (StateInfoKey) object;
            return state == other.state && userInput.equals(other.userInput);
        }

        public int state;
        public UserInput userInput;
    };

    /**
     * One transition of the keyboard automaton: leaving state on a given input either moves to
     * nextState or, if accepting, completes a sequence and carries the command to run.
     */
    private static final class
    StateInfo
    {
        public int state;        // Current state: -1 (initial), 0, 1, ...
        public int nextState;    // Next state: 0, 1, 2, ...
        public boolean isAccepting; // true -> meaning that user input sequence
                                    // is completed. 
                                    // false -> nextState must be non-negative.
        public boolean onKeyTyped;  // true (meaningful only if isAccepting)
                                    // -> execute action on KeyTyped.

        // Only set if isAccepting. Null means the gadget itself.
        public Command command;
        // Applies to command if command is non-null, applies to default
        // command if command is null.
        public String parameter;
    };

    /**
     * Indexes transitions by physical key, holding one transition per source state. handleKeyEvent
     * keeps the one whose state equals the automaton's current state.
     */
    private static final class
    KeyBindingInfo
    {
        public
        KeyBindingInfo()
        {
        }
        
        public
        KeyBindingInfo(/*unsigned*/ long keyCharOrCode, StateInfo stateInfo)
        {
            this.keyCharOrCode = keyCharOrCode;
            this.states = new StateInfo[] { stateInfo };
        }

        public void
        addState(StateInfo stateInfo)
        {
            StateInfo[] tmp = new StateInfo[states.length+1];
            System.arraycopy(states, 0, tmp, 0, states.length);
            tmp[states.length] = stateInfo;

            states = tmp;
        }

        @Override
        public int
        hashCode()
        {
            // Only the low 32 bits are hashed: the modifiers for code keys, and 0 for every char
            // key because the char sits at bit 48 and up. equals compares all 64 bits, so lookups
            // stay exact.
            return (int) keyCharOrCode;
        }

        @Override
        public boolean
        equals(Object object)
        {
            return object == null || !(object instanceof KeyBindingInfo) ? 
                false : 
                keyCharOrCode == ((KeyBindingInfo) object).keyCharOrCode;
        }

        // Meaning of key char/key code/modifiers -> cf. probe in handleKeyEvent
        public /*unsigned*/ long keyCharOrCode;

        // States in which this key is bound.
        // The array is never empty.
        public StateInfo[] states;
    };

    // Sorts bindings by decreasing length of their user input sequence.
    private static class BindingCompare implements Comparator<Binding> {
        @Override
        public int compare(Binding binding1, Binding binding2) {
            UserInput[] inputs1 = binding1.getUserInputs();
            UserInput[] inputs2 = binding2.getUserInputs();
            // Evaluates to length2 - length1, so longer sequences sort first, and app-event
            // bindings count as length 0. Example: lengths 2 and 1 give -(2 - 1) = -1, placing the
            // two-input binding first.
            return -((int)(inputs1==null? 0:inputs1.length) - 
                         (int)(inputs2==null? 0:inputs2.length));
        }
    }

    private static final BindingCompare bindingCompare = new BindingCompare();

    private void
    compileKeyboardBindings(Binding[] bindings)
    {
        // Rebuilt from scratch. The StateInfoKey map below exists only during this compilation.
        keyBindings = new HashMap<KeyBindingInfo,KeyBindingInfo>();

        HashMap<StateInfoKey,StateInfo> map = 
            new HashMap<StateInfoKey,StateInfo>();
        StateInfoKey key = new StateInfoKey();

        // Source of fresh state numbers; every newly created transition gets its own target state.
        int nextState = 0;
        // Sorting a clone keeps the stored array in caller order. Longer sequences go first, so
        // when a shorter binding is a prefix of a longer one, its transitions already exist as
        // non-accepting and it adds nothing; the longer sequence wins. Arrays.sort on objects is
        // stable, so among exact duplicates the earliest binding is compiled and later ones find
        // every transition already present.
        bindings = (Binding[]) bindings.clone();
        Arrays.sort(bindings, bindingCompare);

        for (int i = 0; i < bindings.length; ++i) {
            Binding binding = bindings[i];
            UserInput[] inputs = binding.getUserInputs();
            // 508 is the mouse event ID of a keyboard user input.
            if (inputs == null ||
                inputs[0].getMouseEventId() != 508) {
                // Not a keyboard binding.
                continue;
            }

            // Every sequence starts from the initial state -1.
            int state = -1;

            for (int j = 0; j < inputs.length; ++j) {
                UserInput userInput = inputs[j];

                // 1. Add a new entry, if not already present, in map.

                key.state = state;
                key.userInput = userInput;

                // A hit means this input extends a prefix shared with an earlier binding, and the
                // loop just follows it.
                StateInfo stateInfo = map.get(key);

                if (stateInfo == null) {
                    // Decided per input: a UserInput with a defined key char is matched by
                    // character, otherwise by key code plus modifiers.
                    boolean onKeyTyped = userInput.getKeyChar() != KeyEvent.CHAR_UNDEFINED;

                    stateInfo = new StateInfo();
                    stateInfo.state = state;
                    // Example with Ctrl-X Ctrl-S, then Ctrl-X Ctrl-C: the first binding creates
                    // (-1, Ctrl-X) to 0 and (0, Ctrl-S) to 1, accepting. The second finds (-1,
                    // Ctrl-X), follows it to 0, and creates (0, Ctrl-C) to 2, accepting. Accepting
                    // transitions also consume a number, which is never entered because
                    // handleKeyEvent resets to -1 on acceptance.
                    stateInfo.nextState = nextState;

                    if (j == inputs.length - 1) {
                        // An accepting state.
                        stateInfo.isAccepting = true;
                        stateInfo.onKeyTyped = onKeyTyped;
                        stateInfo.command = binding.getCommand();
                        stateInfo.parameter = binding.getParameter();
                    }

                    // A fresh key is stored because the reusable key is mutated on the next
                    // lookup.
                    map.put(new StateInfoKey(state, userInput), stateInfo);


                    // 2. Add a new entry to keyBindings or extend an existing
                    // entry.

                    if (onKeyTyped) {
                        // char sequence.
                        probe.keyCharOrCode = ((long)userInput.getKeyChar()) << 48;
                    } else {
                        // non-char sequence.
                        probe.keyCharOrCode = 
                            (((long)userInput.getKeyCode()) << 32) | userInput.getModifiers();
                    }

                    // The probe field is shared with handleKeyEvent. Each transition is indexed
                    // here once, under one key, so a StateInfo appears in exactly one
                    // KeyBindingInfo.
                    KeyBindingInfo keyBinding = keyBindings.get(probe);

                    if (keyBinding == null) {
                        keyBinding = new KeyBindingInfo(probe.keyCharOrCode, stateInfo);
                        keyBindings.put(keyBinding, keyBinding);
                    } else {
                        keyBinding.addState(stateInfo);
                    }

                    // Moves on to the newly allocated state for the next input of this binding.
                    state = nextState++;
                } else {
                    // Follows the shared prefix without creating anything.
                    state = stateInfo.nextState;
                }
            }
        }
    }

    /////////////////////////////////////////////////////////////////////////
    // AppEvent bindings
    /////////////////////////////////////////////////////////////////////////

    private static final class
    AppEventBindingInfo
    {
        public
        AppEventBindingInfo(Binding binding)
        {
            this.appEventName = binding.getAppEventName();
            this.command = binding.getCommand();
            this.parameter = binding.getParameter();
        }

        public String appEventName;

        // A null command means the gadget itself.
        public Command command;
        public String parameter;  // Only co-variant with command.
    };

    private void
    compileAppEventBindings(Binding[] bindings)
    {
        HashMap<String,AppEventBindingInfo> map = 
            new HashMap<String,AppEventBindingInfo>();

        for (int i = 0; i < bindings.length; ++i) {
            Binding binding = bindings[i];

            String appEventName = binding.getAppEventName();
            if (appEventName == null) {
                continue;
            }

            // put replaces, so when two bindings share a name the later one in the array wins,
            // unlike mouse and keyboard bindings where the earliest wins.
            map.put(appEventName, new AppEventBindingInfo(binding));
        }

        // Names are unique here, so the linear searches below find at most one entry.
        appEventBindings = new AppEventBindingInfo[map.size()];
        map.values().toArray(appEventBindings);
    }

    public boolean
    grabsMouseButton(MouseEvent event)
    {
        // The entire legacy mask must equal the compiled value; holding one extra modifier means
        // no match.
        int mouseButtonWithModifiers = event.getModifiers();
        // Cleared first, so a press that matches nothing leaves handleMouseEvent nothing to act on
        // for the events that follow it.
        activeMouseBinding = null;

        for (int i = 0; i < mouseBindings.length; ++i) {
            if (mouseBindings[i].mouseButtonWithModifiers == 
                mouseButtonWithModifiers) {
                activeMouseBinding = mouseBindings[i];
                return true;
            }
        }

        return false;
    }

    public void
    handleMouseEvent(MouseEvent event)
    {
        MouseActionInfo action = null;

        // Null when grabsMouseButton was not called or found no match; the event is then ignored.
        if (activeMouseBinding != null) {
            MouseActionInfo[] actions = activeMouseBinding.actions;
            int mouseEventId = event.getID();
            int mouseClickCount = event.getClickCount();

            // The first match wins. Because click count matters only for MOUSE_CLICKED, two
            // MOUSE_PRESSED actions with counts 1 and 2 always resolve to whichever comes first.
            for (int i = 0; i < actions.length; ++i) {
                MouseActionInfo candidate = actions[i];

                if (candidate.mouseEventId == mouseEventId) {
                    if ((mouseEventId == MouseEvent.MOUSE_CLICKED) &&
                        (candidate.mouseClickCount != mouseClickCount)) {
                        continue;
                    }
                    action = candidate;
                    break;
                }
            }
        }

        if (action == null) {
            // No matching mouse binding. Ignore.
            return;
        }

        int x = event.getX();
        int y = event.getY();

        // A menu, when present, takes precedence, and its command is not run.
        if (action.menuSpec == null) {
            // Not a menu user input. Must be a command user input.

            Command command = action.command;

            if (command == null) {
                // Default command is gadget.
                command = gadget;
            }

            executeCommand(event, command, action.parameter, x, y);
        } else {
            gadget.showMenu(action.menuSpec, x, y);
        }
    }

    private Object
    executeCommand(EventObject event, Command command, String parameter, int x, int y)
    {
        // Stays null on a veto or an exception, which callers cannot tell apart from a command
        // that returned null.
        Object result = null;

        try {
            // prepareCommand acts as a gate: false skips execution. Exceptions from either call
            // are caught below.
            if (command.prepareCommand(gadget, parameter, x, y)) {
                result = command.executeCommand(gadget, parameter, x, y);
            }
        } catch (Exception e) {
            // The exception is reported and not rethrown, so event dispatch continues.
            reportCommandError(e, command, parameter);
        }
            
        return result;
    }
    
    public static final void
    reportCommandError(Exception e, Command command, String parameter)
    {
        String sparam;
        
        if (parameter == null)
            sparam = "no parameter";
        else
            sparam = "parameter '" + parameter + "'";
        
        System.err.println(
                "Execution of command " + command.getClass().getName() + "\n" + 
                "with " + sparam + "\n" + 
                "has thrown a " + e.getClass().getName() + " exception.");
        System.err.println("----------------------------------------");
        // printStackTrace writes to System.err, between the two separator lines.
        e.printStackTrace();
        System.err.println("----------------------------------------");
    }

    public boolean
    handleKeyEvent(KeyEvent event)
    {
        int rawKeyCode = event.getKeyCode();

        // Modifier-only keys return before any state changes, so holding Shift or Ctrl between
        // steps of a sequence does not reset the automaton, and their releases are not counted.
        switch (rawKeyCode) {
        case KeyEvent.VK_SHIFT:
        case KeyEvent.VK_CONTROL:
        case KeyEvent.VK_ALT:
        case KeyEvent.VK_META:
        case KeyEvent.VK_ALT_GRAPH:
            // Ignore these modifier keys immediately.
            return false;
        }


        boolean handled = false;

        switch (event.getID()) {
        case KeyEvent.KEY_PRESSED:
            {
                // The key code plus modifiers lookup runs first, so a code binding is preferred
                // over a char binding for the same press.
                StateInfo stateInfo = null;

                // 1. Search in keyBindings by key code and modifiers.

                probe.keyCharOrCode = 
                    (((long)rawKeyCode) << 32) | event.getModifiers(); // Cast to long is necessary.

                // A hit gives every transition on this key; only the one leaving the current state
                // applies.
                KeyBindingInfo keyBinding = keyBindings.get(probe);

                if (keyBinding != null) {
                    StateInfo[] states = keyBinding.states;
                    int state = this.state; // The state the keyboard FSA is currently in.

                    for (int i = 0; i < states.length; ++i) {
                        if (states[i].state == state) {
                            stateInfo = states[i];
                            break;
                        }
                    }
                }

                // 2. If not found in keyBindings, Search in keyBindings again
                // this time with keyChar.

                if (stateInfo == null) {
                    // Falls back to the character the press reports, if any, probed with the same
                    // layout used at compile time.
                    char keyChar = event.getKeyChar();
                    keyBinding = null;

                    if (keyChar != KeyEvent.CHAR_UNDEFINED) {
                        probe.keyCharOrCode =  
                            ((long)keyChar) << 48;  // Cast to long is necessary.
                        keyBinding = keyBindings.get(probe);
                    }

                    if (keyBinding != null) {
                        StateInfo[] states = keyBinding.states;
                        int state = this.state; // The state the keyboard FSA is currently in.

                        for (int i = 0; i < states.length; ++i) {
                            if (states[i].state == state) {
                                stateInfo = states[i];
                                break;
                            }
                        }
                    }
                }

                // No match: any partial sequence and pending command are dropped, and false lets
                // the key go elsewhere. Example: after Ctrl-X (state 0), pressing Ctrl-X again
                // finds only the transition from -1, so the state returns to -1 and that press is
                // not retried as a fresh start.
                if (stateInfo == null) {
                    // No matching keyboard binding.
                    this.state = -1;
                    // Releases of keys pressed earlier in an abandoned sequence are no longer
                    // swallowed.
                    this.consumeKeyReleased = 0;
                    this.consumeKeyTyped = false;
                    this.pendingAcceptingStateInfo = null;
                } else {
                    // Found a matching keyboard binding.
                    if (stateInfo.isAccepting) {
                        // Back to the initial state, whether the command runs now or on KEY_TYPED.
                        this.state = -1;
                        if (stateInfo.onKeyTyped) {
                            // For a char binding, the command waits for the KEY_TYPED of the same
                            // keystroke, and that event is swallowed too.
                            this.pendingAcceptingStateInfo = stateInfo;
                        } else {
                            executeCommand(event, stateInfo);
                        }
                    } else {
                        // A partial sequence; the next press must match a transition leaving this
                        // state.
                        this.state = stateInfo.nextState;
                    }

                    handled = true;
                    // Each handled press owes one swallowed release, including presses in the
                    // middle of a sequence.
                    ++consumeKeyReleased;
                    // Only presses that report a character get their KEY_TYPED swallowed.
                    if (event.getKeyChar() != KeyEvent.CHAR_UNDEFINED) {
                        this.consumeKeyTyped = true;
                    }
                }
            }
            break;
        case KeyEvent.KEY_TYPED:
            // A KEY_TYPED with no flagged press before it is left unhandled.
            if (this.consumeKeyTyped) {
                this.consumeKeyTyped = false;
                handled = true;
                if (this.pendingAcceptingStateInfo != null) {
                    StateInfo stateInfo = this.pendingAcceptingStateInfo;
                    // Cleared before the call, so the pending command runs once and a later
                    // KEY_TYPED finds nothing to execute.
                    this.pendingAcceptingStateInfo = null;

                    executeCommand(event, stateInfo);
                }
            }
            break;
        case KeyEvent.KEY_RELEASED:
            // The counter never drops below zero, and extra releases pass through unhandled.
            if (consumeKeyReleased > 0) {
                --consumeKeyReleased;
                handled = true;
            }
            break;
        }

        return handled;
    }

    private Object
    executeCommand(EventObject event, StateInfo stateInfo)
    {
        Command command = stateInfo.command;

        if (command == null) {
            // Default command is gadget.
            command = gadget;
        }

        // Key events carry no position, so the command receives -1, -1.
        return executeCommand(event, command, stateInfo.parameter, -1, -1);
    }

    public boolean
    isAppEventHandler(AppEvent event)
    {
        // Exact, case-sensitive match; an event with a null name matches nothing.
        String appEventName = event.getName();

        for (int i = 0; i < appEventBindings.length; ++i) {
            if (appEventBindings[i].appEventName.equals(appEventName)) {
                return true;
            }
        }

        return false;
    }

    public Object
    handleAppEvent(AppEvent event)
    {
        AppEventBindingInfo appEventBinding = null;
        
        String appEventName = event.getName();
        for (int i = 0; i < appEventBindings.length; ++i) {
            if (appEventBindings[i].appEventName.equals(appEventName)) {
                appEventBinding = appEventBindings[i];
                break;
            }
        }
        // Null is also what a command may return, so callers cannot tell the two cases apart by
        // the result.
        if (appEventBinding == null)
            return null;
        
        Command command = appEventBinding.command;

        if (command == null) {
            // Default command is gadget.
            command = gadget;
        }

        String parameter = appEventBinding.parameter;
        if (parameter != null) {
            // Substitution yields a new string per event, and the stored parameter keeps its
            // placeholders. Example: "open %{file}" with Info("file", "a.xml") becomes "open
            // a.xml".
            parameter = event.substituteVariables(parameter);
        }

        // An AppEvent built without a position reports -1, -1 here unless it was translated
        // afterwards.
        return executeCommand(event, command, parameter, 
                              event.getX(), event.getY());
    }
        

    private Gadget gadget;
    private Binding[] bindings;

    // Mouse bindings.
    private MouseBindingInfo activeMouseBinding = null;
    /**
     * Built once in the constructor and only read afterwards.
     */
    private MouseBindingInfo[] mouseBindings;

    // Keyboard bindings.
    private HashMap<KeyBindingInfo,KeyBindingInfo> keyBindings;

    /**
     * Holds, between calls, the source state a press must match. It is set by non-accepting
     * matches and reset by accepting or unmatched presses.
     */
    private int state = -1;  // -1 is the initial state.

    // Number of KEY_RELEASED events still to be consumed.
    private int consumeKeyReleased = 0;

    // Whether the next KEY_TYPED event is to be consumed.
    private boolean consumeKeyTyped = false;
    /**
     * An accepting char transition whose command waits for the next swallowed KEY_TYPED.
     */
    private StateInfo pendingAcceptingStateInfo = null;

    // Probe to be used in keyBindings.
    // Char sequences are keyed by key char, other sequences by key code
    // and modifiers.
    private KeyBindingInfo probe = new KeyBindingInfo();

    // AppEvent bindings.
    private AppEventBindingInfo[] appEventBindings;
}

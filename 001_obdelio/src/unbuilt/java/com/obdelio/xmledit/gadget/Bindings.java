/*
 * Turns a gadget's Binding list into three lookup structures when constructed, then sends mouse,
 * keyboard and application events to the bound Command or popup menu. Mouse bindings are grouped
 * by button-plus-modifier mask, and grabsMouseButton must run before handleMouseEvent because it
 * picks the group that handleMouseEvent searches. Keyboard bindings become a state machine in
 * which each key of a sequence is a transition from one integer state to the next; the transitions
 * are indexed by key so that handleKeyEvent can follow KEY_PRESSED events and swallow the
 * KEY_TYPED and KEY_RELEASED events that go with them. Application events are matched by name.
 * Each command run goes through executeCommand, which falls back to the gadget itself when a
 * binding names no command and records the trigger for later queries.
 */
package com.obdelio.xmledit.gadget;

import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;

/**
 * Bindings of a {@link Gadget}.
 * <p>
 * The {@link Binding} objects passed to the constructor are compiled
 * into mouse bindings, keyboard bindings (supporting key sequences)
 * and application event bindings, for quick lookup when an event
 * is handled.
 */
public final class Bindings
{
    /**
     * One mouse action inside a button group, told apart from the other actions in that group by
     * event id and click count; it carries either a command with its parameter or a menu to pop
     * up.
     */
    private static final class MouseActionInfo {
        public int mouseEventId;
        public int mouseClickCount;
        public Command command;
        public String parameter;
        public MenuSpec menuSpec;

        public MouseActionInfo(Binding b) {
            UserInput ui = b.getUserInputs()[0];

            mouseEventId    = ui.getMouseEventId();
            mouseClickCount = ui.getMouseClickCount();

            command   = b.getCommand();
            parameter = b.getParameter();
            menuSpec  = b.getMenuSpec();
        }
    }

    private static final class MouseBindingInfo {
        public int mouseButtonWithModifiers;
        public MouseActionInfo actions[];

        /**
         * Used only as a reusable lookup key in compileMouseBindings, so its actions array stays
         * null.
         */
        public MouseBindingInfo() {
        }

        public MouseBindingInfo(Binding b) {
            UserInput ui = b.getUserInputs()[0];

            mouseButtonWithModifiers =
                ui.getMouseButton() | ui.getModifiers();

            actions = new MouseActionInfo[] {new MouseActionInfo(b)};
        }

        /**
         * Keeps the first binding seen for a given event id and click count; a later binding with
         * the same pair is ignored, so array order decides which one wins. A new action grows the
         * array by exactly one slot.
         */
        public void addAction(Binding b) {
            UserInput ui = b.getUserInputs()[0];

            int id          = ui.getMouseEventId();
            int clickCount  = ui.getMouseClickCount();

            int n = actions.length;
            boolean contained = false;

            for (int i = 0; i < n; i++) {
                MouseActionInfo ai = actions[i];

                if (ai.mouseEventId == id && ai.mouseClickCount == clickCount) {
                    contained = true;
                    break;
                }
            }

            if (!contained) {
                MouseActionInfo aa[] = new MouseActionInfo[n + 1];
                System.arraycopy(actions, 0, aa, 0, n);
                aa[n] = new MouseActionInfo(b);

                actions = aa;
            }
        }

        /**
         * Identity is the button-plus-modifier mask alone, so the HashMap in compileMouseBindings
         * merges all bindings on the same button and modifiers into one group.
         */
        public int hashCode() {
            return mouseButtonWithModifiers;
        }

        public boolean equals(Object obj) {
            boolean eq = false;

            if (obj != null && obj instanceof MouseBindingInfo) {
                eq = (mouseButtonWithModifiers
                 == ((MouseBindingInfo) obj).mouseButtonWithModifiers);
            }

            return eq;
        }
    }

    /**
     * Map key for a transition: the state it leaves from plus the input that triggers it. Two
     * bindings sharing a prefix therefore reuse the same transitions.
     */
    private static final class StateInfoKey {
        public int state;
        public UserInput userInput;

        /**
         * Used as a mutable lookup probe during compilation; its userInput stays null until set,
         * so hashCode would fail on it before that.
         */
        public StateInfoKey() {
        }

        public StateInfoKey(int state, UserInput userInput) {
            this.state     = state;
            this.userInput = userInput;
        }

        public int hashCode() {
            return state ^ userInput.hashCode();
        }

        public boolean equals(Object obj) {
            boolean eq = false;

            if (obj != null && obj instanceof StateInfoKey) {
                StateInfoKey key = (StateInfoKey) obj;
                eq = (state == key.state && userInput.equals(key.userInput));
            }

            return eq;
        }
    }

    /**
     * One transition of the key-sequence state machine, from state to nextState. Only the last
     * transition of a sequence is accepting and carries the command.
     */
    private static final class StateInfo {
        public int state;
        public int nextState;
        public boolean isAccepting;
        /**
         * Accepting transitions whose key produces a character wait for the KEY_TYPED event before
         * running, so that the character event is consumed first.
         */
        public boolean onKeyTyped; // If false, on keyPressed

        public Command command;
        public String parameter;
    }

    /**
     * Groups every transition triggered by one key, whatever state it leaves from; handleKeyEvent
     * picks the transition whose source state matches the current state.
     */
    private static final class KeyBindingInfo {
        // Either: keyChar << 48
        // or: (keyCode << 32) | modifiers
        public long keyCharOrCode;

        public StateInfo states[];

        public KeyBindingInfo() {
        }

        public KeyBindingInfo(long keyCharOrCode, StateInfo state) {
            this.keyCharOrCode = keyCharOrCode;

            this.states = new StateInfo[] {state};
        }

        public void addState(StateInfo state) {
            StateInfo aa[] = new StateInfo[states.length + 1];
            System.arraycopy(states, 0, aa, 0, states.length);
            aa[states.length] = state;

            states = aa;
        }

        /**
         * For a character key the low 32 bits are zero, so each such key hashes to 0 and only
         * equals tells them apart; for a code key the hash is the modifier bits alone.
         */
        public int hashCode() {
            return (int) keyCharOrCode;
        }

        public boolean equals(Object obj) {
            boolean eq = false;

            if (obj != null && obj instanceof KeyBindingInfo) {
                eq = (keyCharOrCode == ((KeyBindingInfo) obj).keyCharOrCode);
            }

            return eq;
        }
    }

    /**
     * Orders bindings by descending sequence length, treating a null input array as length 0. For
     * example, lengths 1, 3 and 2 sort to 3, 2, 1.
     */
    private static class BindingCompare
        implements Comparator<Binding>
    {
        public int compare(Binding b1, Binding b2) {
            UserInput uiArray1[] = b1.getUserInputs();
            UserInput uiArray2[] = b2.getUserInputs();

            int c1 = (uiArray1 == null ? 0 : uiArray1.length);
            int c2 = (uiArray2 == null ? 0 : uiArray2.length);

            return -(c1 - c2); // longer sequences first
        }
    }

    private static final BindingCompare bindingCompare = new BindingCompare();

    private Gadget gadget;

    private Binding bindings[];
    private MouseBindingInfo mouseBindings[];
    /**
     * Maps a key to itself, so a probe with the same keyCharOrCode retrieves the stored instance
     * with its transitions.
     */
    private HashMap<KeyBindingInfo,KeyBindingInfo> keyBindings;
    private AppEventBindingInfo appEventBindings[];

    private static final class AppEventBindingInfo {
        public String appEventName;
        public Command command;
        public String parameter;
        public MenuSpec menuSpec;

        public AppEventBindingInfo(Binding b) {
            appEventName = b.getAppEventName();

            command   = b.getCommand();
            parameter = b.getParameter();
            menuSpec  = b.getMenuSpec();
        }
    }

    /**
     * The three compile steps read the same array independently, so their order does not matter.
     * The probe field is already set by its initializer when compileKeyboardBindings uses it.
     */
    public Bindings(Gadget gadget, Binding bindings[]) {
        this.gadget   = gadget;
        this.bindings = bindings;

        compileMouseBindings(bindings);
        compileKeyboardBindings(bindings);
        compileAppEventBindings(bindings);
    }

    public Gadget getGadget() {
        return gadget;
    }

    /**
     * Returns the array in the order it was given, because compileKeyboardBindings sorts a clone
     * rather than this array.
     */
    public Binding[] getAll() {
        return bindings;
    }

    /**
     * Only bindings with user inputs whose first input is not a keyboard input are considered, and
     * their groups come out of the HashMap in no set order.
     */
    private void compileMouseBindings(Binding bindings[]) {
        HashMap<MouseBindingInfo,MouseBindingInfo> map =
            new HashMap<MouseBindingInfo,MouseBindingInfo>();

        // It is recycled galore so we create it only once.
        MouseBindingInfo key = new MouseBindingInfo();

        for (Binding b : bindings) {
            UserInput uiArray[] = b.getUserInputs();

            if (uiArray != null) {
                UserInput ui = uiArray[0];
                // 508 marks a keyboard user input.
                if (ui.getMouseEventId() != 508) {
                    key.mouseButtonWithModifiers =
                        ui.getMouseButton() | ui.getModifiers();

                    MouseBindingInfo mbi = map.get(key);

                    if (mbi == null) {
                        mbi = new MouseBindingInfo(b);
                        // The freshly built group is stored, not the reused key, because mutating
                        // a key after it is stored would corrupt the map.
                        map.put(mbi, mbi);
                    } else {
                        mbi.addAction(b);
                    }
                }
            }
        }

        mouseBindings = new MouseBindingInfo[map.size()];
        map.values().toArray(mouseBindings);
    }

    /**
     * Builds the transition table. States are numbered from 0 upward by maxState, and -1 is the
     * initial state. For example, Ctrl+X Ctrl+S yields the transition -1 to 0 on Ctrl+X, then 0 to
     * 1 on Ctrl+S, which is accepting and holds the command.
     */
    private void compileKeyboardBindings(Binding bindings[]) {
        keyBindings = new HashMap<KeyBindingInfo,KeyBindingInfo>();

        HashMap<StateInfoKey,StateInfo> map = new HashMap<StateInfoKey,StateInfo>();

        StateInfoKey key = new StateInfoKey();
        KeyBindingInfo kbi = null;
        StateInfo state = null;
        int maxState = 0;

        // Sort them so that the longest UserInput[] arrays are handled first.
        bindings = (Binding[]) bindings.clone();
        // The sort is stable, so among sequences of equal length the earlier binding claims a path
        // first. A shorter binding whose whole sequence already exists as a path finds only
        // existing transitions and never gets its command stored, so it has no effect.
        Arrays.sort(bindings, bindingCompare);

        for (Binding b : bindings) {
            UserInput uiArray[] = b.getUserInputs();
            if (uiArray == null) {
                continue;
            }

            UserInput ui = uiArray[0];
            // 508 marks a keyboard user input.
            if (ui.getMouseEventId() != 508) {
                continue;
            }

            int currentState = -1;
            int n = uiArray.length;

            for (int j = 0; j < n; j++) {
                ui = uiArray[j];

                // Find next state.
                key.state     = currentState;
                key.userInput = ui;

                state = map.get(key);

                // An existing transition is only followed; it is never changed, so the first
                // binding to create a transition decides whether it accepts and which command it
                // runs.
                if (state != null) {
                    currentState = state.nextState;
                } else {
                    // A key that produces a character is indexed by that character, and otherwise
                    // by its key code plus modifiers; handleKeyEvent probes in the opposite order,
                    // key code first.
                    boolean onKeyTyped = (ui.getKeyChar() != KeyEvent.CHAR_UNDEFINED);
                    state = new StateInfo();

                    state.state     = currentState;
                    // Each new transition gets a fresh target state, even an accepting one whose
                    // target is never entered because acceptance returns to the initial state.
                    state.nextState = maxState++;
                    if (j == n - 1) {
                        state.isAccepting = true;
                        state.onKeyTyped  = onKeyTyped;

                        state.command   = b.getCommand();
                        state.parameter = b.getParameter();
                    }

                    // A new key object is stored, because the reused probe key is changed on the
                    // next loop pass.
                    map.put(new StateInfoKey(currentState, ui), state);
                    currentState = state.nextState;

                    if (onKeyTyped) {
                        probe.keyCharOrCode = ((long) ui.getKeyChar()) << 48;
                    } else {
                        probe.keyCharOrCode = (((long) ui.getKeyCode()) << 32)
                                            |  ui.getModifiers();
                    }

                    // The shared probe field is reused here as the lookup key, so it must never be
                    // stored in the map itself.
                    kbi = keyBindings.get(probe);
                    if (kbi == null) {
                        kbi = new KeyBindingInfo(probe.keyCharOrCode, state);
                        keyBindings.put(kbi, kbi);
                    } else {
                        kbi.addState(state);
                    }
                }
            }
        }
    }

    /**
     * Each binding with a non-null application event name is kept; a later binding with the same
     * name replaces an earlier one in the HashMap, so each name maps to a single binding.
     */
    private void compileAppEventBindings(Binding bindings[]) {
        HashMap<String,AppEventBindingInfo> map =
            new HashMap<String,AppEventBindingInfo>();

        for (Binding b : bindings) {
            String appEventName = b.getAppEventName();

            if (appEventName != null) {
                AppEventBindingInfo aebi = new AppEventBindingInfo(b);
                map.put(appEventName, aebi);
            }
        }

        appEventBindings = new AppEventBindingInfo[map.size()];
        map.values().toArray(appEventBindings);
    }

    // ---
    // Mouse bindings
    // ---

    private MouseBindingInfo activeMouseBinding = null;

    /**
     * Selects the group whose mask equals the event's modifiers exactly and stores it for the next
     * handleMouseEvent calls. On no match the stored group is cleared, so those calls then do
     * nothing.
     */
    public boolean grabsMouseButton(MouseEvent event) {
        int b = event.getModifiers();
        // Reset first, so that a failed match never leaves the previous group active.
        activeMouseBinding = null;

        for (MouseBindingInfo mbi : mouseBindings) {
            if (mbi.mouseButtonWithModifiers == b) {
                activeMouseBinding = mbi;
                return true;
            }
        }

        return false;
    }

    /**
     * Searches only the group chosen by the latest grabsMouseButton call and takes the first
     * action that fits the event id and click count.
     */
    public void handleMouseEvent(MouseEvent event) {
        MouseActionInfo action = null;

        if (activeMouseBinding != null) {
            MouseActionInfo actions[] = activeMouseBinding.actions;
            int id = event.getID();
            int clickCount = event.getClickCount();

            for (MouseActionInfo a : actions) {
                if (a.mouseEventId == id) {
                    // A non-click event with a click count of 1 matches any action with the same
                    // id and a click count of at most 1. Every other event also needs an equal
                    // click count. For example, a MOUSE_PRESSED with click count 2 only matches
                    // an action bound to count 2.
                    if (id != MouseEvent.MOUSE_CLICKED &&
                        clickCount == 1 && a.mouseClickCount <= 1) {
                        action = a;
                        break;
                    } else {
                        if (a.mouseClickCount == clickCount) {
                            action = a;
                            break;
                        }
                    }
                }
            }
        }

        if (action == null) {
            return;
        }

        int x = event.getX();
        int y = event.getY();

        if (action.menuSpec == null) {
            Command command = action.command;
            if (command == null) {
                // A binding with no command runs the gadget itself, which acts as the default
                // command.
                command = gadget;
            }
            executeCommand(event, command, action.parameter, x, y);
        } else {
            gadget.showMenu(action.menuSpec, x, y);
        }
    }

    private EventObject lastTrigger;
    private Command lastTriggeredCommand;
    private String lastTriggeredCommandParameter;

    /**
     * Records the trigger, command and parameter before running, so the getters reflect this
     * attempt even if preparation refuses or the command throws. The command runs only when
     * prepareCommand returns true; otherwise, or on an exception, the result is null.
     */
    private Object executeCommand(EventObject trigger,
                                  Command     command,
                                  String      parameter,
                                  int         x,
                                  int         y) {
        lastTrigger                 = trigger;
        lastTriggeredCommand        = command;
        lastTriggeredCommandParameter = parameter;

        Object result = null;

        try {
            if (command.prepareCommand(gadget, parameter, x, y)) {
                result = command.executeCommand(gadget, parameter, x, y);
            }
        } catch (Exception e) {
            // An exception is printed and swallowed, so event handling goes on after a failing
            // command.
            Bindings.reportCommandError(e, command, parameter);
        }

        return result;
    }

    public EventObject getLastTrigger() {
        return lastTrigger;
    }

    public Command getLastTriggeredCommand() {
        return lastTriggeredCommand;
    }

    public String getLastTriggeredCommandParameter() {
        return lastTriggeredCommandParameter;
    }

    /**
     * Writes the command class, its parameter or "no parameter", and the exception type to
     * standard error, followed by the stack trace between two separator lines.
     */
    public static final void reportCommandError(Exception e,
                                                Command command,
                                                String parameter) {
        String param = (parameter == null ?
                        "no parameter" : "parameter '" + parameter + "'");

        System.err.println("Execution of command " + command.getClass().getName()
                       + "\nwith " + param
                       + "\nhas thrown a "
                       + e.getClass().getName() + " exception.");
        System.err.println("----------------------------------------");
        e.printStackTrace();
        System.err.println("----------------------------------------");
    }

    // ---
    // Key bindings
    // ---

    private int state = -1;
    /**
     * Counts matched presses whose KEY_RELEASED events are still to be swallowed; each matched
     * press adds one and each swallowed release takes one away.
     */
    private int consumeKeyReleased = 0;
    /**
     * Set by a matched press that produces a character, so that the KEY_TYPED event following it
     * is swallowed as well.
     */
    private boolean consumeKeyTyped = false;
    /**
     * An accepting transition waiting for its KEY_TYPED event before its command runs.
     */
    private StateInfo pendingAcceptingStateInfo = null;

    /**
     * Reusable lookup key shared by compileKeyboardBindings and handleKeyEvent.
     */
    private KeyBindingInfo probe = new KeyBindingInfo();

    /**
     * Returns true when the event belongs to a bound sequence and should be consumed. Releases of
     * modifier keys also leave here early, so they never use up the consumeKeyReleased count.
     */
    public boolean handleKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();

        // Ignore key codes for the modifier keys alone.
        switch (keyCode) {
        case KeyEvent.VK_CONTROL: case KeyEvent.VK_META:
        case KeyEvent.VK_ALT: case KeyEvent.VK_ALT_GRAPH:
        case KeyEvent.VK_SHIFT:
            return false;
        }

        boolean event_consumed = false;

        switch (event.getID()) {
        case KeyEvent.KEY_TYPED:
            // A KEY_TYPED event is swallowed only right after a matched press; that is also the
            // point where a waiting character-based command runs.
            if (consumeKeyTyped) {
                consumeKeyTyped = false;
                event_consumed  = true;

                if (pendingAcceptingStateInfo != null) {
                    StateInfo sinfo = pendingAcceptingStateInfo;
                    pendingAcceptingStateInfo = null;

                    executeCommand(event, sinfo);
                }
            }
            break;

        case KeyEvent.KEY_PRESSED:
        {
            StateInfo sinfo = null;

            // Tries the key code plus modifiers first, then the typed character, and in both cases
            // takes only a transition leaving the current state.
            probe.keyCharOrCode = (((long) keyCode) << 32) | event.getModifiers();
            KeyBindingInfo kbi = keyBindings.get(probe);
            if (kbi != null) {
                int n = state;

                for (StateInfo si : kbi.states) {
                    if (si.state == n) {
                        sinfo = si;
                        break;
                    }
                }
            }

            if (sinfo == null) {
                char keyChar = event.getKeyChar();

                if (keyChar != KeyEvent.CHAR_UNDEFINED) {
                    probe.keyCharOrCode = ((long) keyChar) << 48;

                    kbi = keyBindings.get(probe);
                } else {
                    kbi = null;
                }

                if (kbi != null) {
                    int n = state;

                    for (StateInfo si : kbi.states) {
                        if (si.state == n) {
                            sinfo = si;
                            break;
                        }
                    }
                }
            }

            // Any unmatched press drops back to the initial state and clears all pending
            // consumption and commands. The key is not retried from the initial state, and the
            // event is not consumed.
            if (sinfo == null) {
                // Initial state.
                state = -1;
                consumeKeyReleased = 0;
                consumeKeyTyped    = false;

                pendingAcceptingStateInfo = null;
            } else {
                // Acceptance always returns to state -1, so the next press starts a new sequence.
                if (sinfo.isAccepting) {
                    state = -1; // Initial state.

                    if (sinfo.onKeyTyped) {
                        // Wait for key typed.
                        pendingAcceptingStateInfo = sinfo;
                    } else {
                        // Now.
                        executeCommand(event, sinfo);
                    }
                } else {
                    // Next state.
                    state = sinfo.nextState;
                }

                // Every matched press, whether or not it completes a sequence, has its release and
                // its typed character swallowed.
                consumeKeyReleased++;
                if (event.getKeyChar() != KeyEvent.CHAR_UNDEFINED) {
                    consumeKeyTyped = true;
                }

                event_consumed = true;
            }
            break;
        }
        case KeyEvent.KEY_RELEASED:
            // Only as many releases are swallowed as there were matched presses, for example two
            // after the Ctrl+X Ctrl+S sequence.
            if (consumeKeyReleased > 0) {
                consumeKeyReleased--;
                event_consumed = true;
            }
            break;
        }

        return event_consumed;
    }

    /**
     * Key events carry no pointer position, so the command receives -1, -1 as its coordinates.
     */
    private Object executeCommand(EventObject trigger, StateInfo sinfo) {
        Command command = sinfo.command;
        if (command == null) {
            command = gadget;
        }
        return executeCommand(trigger, command, sinfo.parameter, -1, -1);
    }

    /**
     * Reports whether any binding is registered under the event's name, using the same name match
     * that handleAppEvent performs.
     */
    public boolean isAppEventHandler(AppEvent appEvent) {
        boolean has = false;

        String name = appEvent.getName();

        for (AppEventBindingInfo aebi : appEventBindings) {
            if (aebi.appEventName.equals(name)) {
                has = true;
                break;
            }
        }

        return has;
    }

    /**
     * Returns the command's result, or null when no binding matches, when a menu is shown instead,
     * or when the command is not run.
     */
    public Object handleAppEvent(AppEvent appEvent) {
        AppEventBindingInfo appEventBinding = null;

        String name = appEvent.getName();

        for (AppEventBindingInfo aebi : appEventBindings) {
            if (aebi.appEventName.equals(name)) {
                appEventBinding = aebi;
                break;
            }
        }

        if (appEventBinding == null) {
            return null;
        }

        int x = appEvent.getX();
        int y = appEvent.getY();

        if (appEventBinding.menuSpec == null) {
            Command command = appEventBinding.command;
            if (command == null) {
                command = gadget;
            }
            String parameter = appEventBinding.parameter;
            // Variables in the parameter are replaced using the event before the command runs; a
            // null parameter is passed on as is.
            if (parameter != null) {
                parameter = appEvent.substituteVariables(parameter);
            }
            return executeCommand(appEvent, command, parameter, x, y);
        } else {
            gadget.showMenu(appEventBinding.menuSpec, x, y);
        }

        return null;
    }
}

/*
 * Compiles an array of Binding objects once into three lookup tables: mouse actions grouped by
 * button-plus-modifiers, a keyboard state machine whose transitions are keyed by key code or typed
 * character, and app-event bindings keyed by name. It then dispatches AWT mouse and key events and
 * AppEvents through them to a Command, the gadget itself, or a menu. grabsMouseButton must run
 * before handleMouseEvent, since it picks the binding the latter reads. Key handling keeps state
 * across calls: the sequence state, how many releases and typed events to swallow, and a command
 * deferred to KEY_TYPED. Every command runs through executeCommand, which records the trigger and
 * reports exceptions instead of throwing.
 */
package com.obdelio.xmledit.gadget;

import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;

/**
 * A set of predefined bindings between user input actions (mouse
 * buttons, keyboard keys), AppEvent's, and Command's.
 *
 * @see Binding
 */
public final class Bindings {
    /**
     * One mouse action of a binding: the event id and click count it reacts to, plus either a
     * command with its parameter or a menu spec, all copied from the binding's first user input.
     */
    private static final class MouseActionInfo {
        public int mouseEventId;
        public int mouseClickCount;
        
        public Command command;
        public String parameter;
        
        public MenuSpec menuSpec;
        
        public MouseActionInfo(Binding binding) {
            UserInput[] userInputs = binding.getUserInputs();
            UserInput userInput = userInputs[0];
        
            this.mouseEventId = userInput.getMouseEventId();
            this.mouseClickCount = userInput.getMouseClickCount();

            this.command = binding.getCommand();
            this.parameter = binding.getParameter();
            
            this.menuSpec = binding.getMenuSpec();
        }
    }
    
    /**
     * Groups every action sharing one button-and-modifier mask; hashCode and equals use only that
     * mask, so a blank instance with just the mask set can probe the map.
     */
    private static final class MouseBindingInfo {
        public int mouseButtonWithModifiers;
        public MouseActionInfo[] actions;

        public MouseBindingInfo() {}

        public MouseBindingInfo(Binding binding) {
            UserInput[] userInputs = binding.getUserInputs();
            UserInput userInput = userInputs[0];
        
            this.mouseButtonWithModifiers =
                userInput.getMouseButton() | userInput.getModifiers();
            actions = new MouseActionInfo[] { new MouseActionInfo(binding) };
        }

        /**
         * Appends an action unless one with the same event id and click count already exists, in
         * which case the earlier binding wins and this one is dropped. The array grows by one per
         * add, e.g. 2 actions are copied into a new array of 3.
         */
        public void addAction(Binding binding) {
            UserInput[] userInputs = binding.getUserInputs();
            UserInput userInput = userInputs[0];
            
            int eventId = userInput.getMouseEventId();
            int clickCount = userInput.getMouseClickCount();
            
            boolean found = false;

            for (MouseActionInfo info : actions) {
                if (info.mouseEventId == eventId &&
                    info.mouseClickCount == clickCount) {
                    found = true;
                    break;
                }
            }

            if (!found) {
                int n = actions.length;
                MouseActionInfo[] m = new MouseActionInfo[n + 1];
                System.arraycopy(actions, 0, m, 0, n);
                m[n] = new MouseActionInfo(binding);
                actions = m;
            }
        }
        
        public int hashCode() {
            return mouseButtonWithModifiers;
        }
        
        public boolean equals(Object object) {
            if (object == null ||
                !(object instanceof MouseBindingInfo)) return false;

            MouseBindingInfo other = (MouseBindingInfo)object;
            return mouseButtonWithModifiers == other.mouseButtonWithModifiers;
        }
    }

    /**
     * Map key for a keyboard transition: the source state plus the input; hashCode XORs the state
     * with the input's hash.
     */
    private static final class StateInfoKey {
        public int state;
        public UserInput userInput;

        public StateInfoKey() {}

        public StateInfoKey(int state, UserInput userInput) {
            this.state = state;
            this.userInput = userInput;
        }

        public int hashCode() {
            return state ^ userInput.hashCode();
        }

        public boolean equals(Object object) {
            if (object == null ||
                !(object instanceof StateInfoKey)) return false;

            StateInfoKey other = (StateInfoKey)object;
            return state == other.state && userInput.equals(other.userInput);
        }
    }
    
    /**
     * One keyboard transition. isAccepting marks the last input of a sequence and carries its
     * command; onKeyTyped means that command waits for the KEY_TYPED event because the last input
     * was a typed character.
     */
    private static final class StateInfo {
        public int state; // previous state
        public int nextState;
        public boolean isAccepting;
        public boolean onKeyTyped;

        public Command command;
        public String parameter;
    }
    
    /**
     * All transitions fired by one key, identified by keyCharOrCode alone. hashCode keeps only the
     * low 32 bits, so typed-character entries (character in bits 48 and up) all hash to 0, and
     * key-code entries hash to their modifiers.
     */
    private static final class KeyBindingInfo {
        public long keyCharOrCode;
        public StateInfo[] states;

        public KeyBindingInfo() {}
        
        public KeyBindingInfo(long keyCharOrCode, StateInfo state) {
            this.keyCharOrCode = keyCharOrCode;
            this.states = new StateInfo[] { state };
        }
        
        public void addState(StateInfo state) {
            StateInfo[] m = new StateInfo[states.length + 1];
            System.arraycopy(states, 0, m, 0, states.length);
            m[states.length] = state;
            states = m;
        }
        
        public int hashCode() {
            return (int)keyCharOrCode;
        }
        
        public boolean equals(Object object) {
            if (object == null ||
                !(object instanceof KeyBindingInfo)) return false;
            
            KeyBindingInfo other = (KeyBindingInfo)object;
            return keyCharOrCode == other.keyCharOrCode;
        }
    }

    /**
     * Orders bindings by number of user inputs, descending; null inputs count as 0. E.g. lengths 1
     * and 3 give -(1-3) = 2, so the 3-input binding sorts first.
     */
    private static class BindingCompare implements Comparator<Binding> {
        public int compare(Binding obj1, Binding obj2) {
            UserInput[] m1 = obj1.getUserInputs();
            UserInput[] m2 = obj2.getUserInputs();
        
            int n1 = (m1 == null ? 0 : m1.length);
            int n2 = (m2 == null ? 0 : m2.length);

            return -(n1 - n2);
        }
    }
    
    private static final BindingCompare bindingCompare = new BindingCompare();

    private Gadget gadget;
    private Binding[] bindings;
    private MouseBindingInfo[] mouseBindings;
    private HashMap<KeyBindingInfo, KeyBindingInfo> keyBindings;
    private AppEventBindingInfo[] appEventBindings;

    private static final class AppEventBindingInfo {
        public String appEventName;
        
        public Command command;
        public String parameter;
        
        public MenuSpec menuSpec;
        
        public AppEventBindingInfo(Binding binding) {
            this.appEventName = binding.getAppEventName();

            this.command = binding.getCommand();
            this.parameter = binding.getParameter();
            
            this.menuSpec = binding.getMenuSpec();
        }   
    }

    /**
     * The given array is kept for getAll; the three tables are built only here, so the dispatch
     * methods rely on this constructor having run.
     */
    public Bindings(Gadget gadget, Binding[] bindings) {
        this.gadget = gadget;
        this.bindings = bindings;

        compileMouseBindings(bindings);
        compileKeyboardBindings(bindings);
        compileAppEventBindings(bindings);
    }

    public Gadget getGadget() {
        return gadget;
    }
    
    public Binding[] getAll() {
        return bindings;
    }

    /**
     * App-event bindings (no user inputs) and keyboard bindings are skipped; k is reused only as a
     * lookup key, and a new MouseBindingInfo is stored when the mask is new.
     */
    private void compileMouseBindings(Binding[] bindings) {
	HashMap<MouseBindingInfo, MouseBindingInfo> m =
	    new HashMap<MouseBindingInfo, MouseBindingInfo>();
	MouseBindingInfo k = new MouseBindingInfo();
        
        for (Binding binding : bindings) {
            UserInput[] userInputs = binding.getUserInputs();
            if (userInputs == null) {
                continue;
            }
            
            UserInput userInput = userInputs[0];
            
            // Mouse event id 508 denotes a keyboard input
            if (userInput.getMouseEventId() == UserInput.NOT_A_MOUSE_EVENT) {
                continue;
            }
	    
	    // Button and modifier bits are OR-ed into one mask, which grabsMouseButton later compares
	    // against an event's modifiers.
	    k.mouseButtonWithModifiers =
		userInput.getMouseButton() | userInput.getModifiers();

	    MouseBindingInfo v = m.get(k);

	    if (v == null) {
		v = new MouseBindingInfo(binding);
		m.put(v, v);
	    } else {
		v.addAction(binding);
	    }
        }
	
	mouseBindings = new MouseBindingInfo[m.size()];
	m.values().toArray(mouseBindings);
    }

    /**
     * States are plain ints: -1 is the start, and each newly created transition gets the next
     * number from ns (0, 1, 2, ...) as its target. Bindings that share a prefix share the
     * transitions of that prefix.
     */
    private void compileKeyboardBindings(Binding[] bindings) {
	StateInfo state;
	UserInput userInput;
	StateInfoKey k;
	KeyBindingInfo v;
	char keyChar;
	int i, n, s, ns;
	boolean isKeyTyped;

	keyBindings = new HashMap<KeyBindingInfo, KeyBindingInfo>();

	HashMap<StateInfoKey, StateInfo> m = new HashMap<StateInfoKey, StateInfo>();
	k = new StateInfoKey();
	
	ns = 0;
	
	// Sorting a clone leaves the caller's array and getAll order untouched; longer sequences are
	// compiled first, and the stable object sort keeps equal lengths in input order.
	Binding[] tmp = bindings.clone();
	Arrays.sort(tmp, bindingCompare);

	for (Binding binding : tmp) {
            UserInput[] userInputs = binding.getUserInputs();
            if (userInputs == null) {
                continue;
            }
            
            userInput = userInputs[0];
            
            // Only keyboard inputs (mouse event id 508)
            if (userInput.getMouseEventId() != UserInput.NOT_A_MOUSE_EVENT) {
                continue;
            }
	    
	    s = -1; // initial state
	    n = userInputs.length;

	    // Trace for CTRL-X then F compiled first: CTRL-X from -1 is new and gets nextState 0, then
	    // F from state 0 is new, gets nextState 1 and is accepting. A later CTRL-X, P finds the
	    // CTRL-X transition and continues from state 0.
	    for (i = 0; i < n; ++i) {
		userInput = userInputs[i];

		k.state = s;
		k.userInput = userInput;
		state = m.get(k);

		if (state == null) {
		    keyChar = userInput.getKeyChar();
		    isKeyTyped = (keyChar != KeyEvent.CHAR_UNDEFINED);
		    
		    state = new StateInfo();
		    state.state = s;
		    state.nextState = ns;

		    // Only the last input of the sequence carries the command and parameter.
		    if (i == n-1) {
			state.isAccepting = true;
			state.onKeyTyped = isKeyTyped;
			state.command = binding.getCommand();
			state.parameter = binding.getParameter();
		    }

		    m.put(new StateInfoKey(s, userInput), state);
    
		    // Same encoding handleKeyEvent probes with: a typed character goes in bits 48 and up
		    // with no modifiers; otherwise the key code fills the upper 32 bits and the modifiers
		    // the lower 32.
		    if (isKeyTyped) {
			probe.keyCharOrCode = ((long)userInput.getKeyChar()) << 48;
		    } else {
			probe.keyCharOrCode =
			    (((long)userInput.getKeyCode()) << 32) |
			    userInput.getModifiers();
		    }
		    
		    v = keyBindings.get(probe);
		    
		    if (v == null) {
			v = new KeyBindingInfo(probe.keyCharOrCode, state);
			keyBindings.put(v, v);
		    } else {
			v.addState(state);
		    }
    
		    // Moves to the state just numbered for this new transition.
		    s = ns++;
		} else {
		    // An existing transition is followed as is; it is not changed by this binding.
		    s = state.nextState;
		}
	    }
	}
    }

    /**
     * Keyed by name, so a later binding with the same app-event name replaces an earlier one; at
     * most one entry per name remains.
     */
    private void compileAppEventBindings(Binding[] bindings) {
	HashMap<String, AppEventBindingInfo> m =
	    new HashMap<String, AppEventBindingInfo>();
        
        for (Binding binding : bindings) {
	    String name = binding.getAppEventName();
	    if (name != null) {
		m.put(name, new AppEventBindingInfo(binding));
	    }
        }

	appEventBindings = new AppEventBindingInfo[m.size()];
	m.values().toArray(appEventBindings);
    }

    /**
     * Set by grabsMouseButton and read by handleMouseEvent for the same press.
     */
    private MouseBindingInfo activeMouseBinding = null;

    /**
     * Current keyboard sequence state; -1 means no sequence is in progress.
     */
    private int state = -1;
    /**
     * Counts KEY_RELEASED events still to swallow, one per consumed press.
     */
    private int consumeKeyReleased = 0;
    private boolean consumeKeyTyped = false;
    /**
     * Accepting transition whose command runs on the next consumed KEY_TYPED event.
     */
    private StateInfo pendingAcceptingStateInfo = null;

    private EventObject lastTrigger;
    private Command lastTriggeredCommand;
    private String lastTriggeredCommandParameter;
    
    /**
     * Reused lookup key so keyBindings can be probed without allocating on each key event.
     */
    private KeyBindingInfo probe = new KeyBindingInfo();

    /**
     * Returns true at the first group whose mask equals the event's modifiers exactly. The active
     * binding is cleared first, so a failed grab leaves handleMouseEvent with nothing to run.
     */
    public boolean grabsMouseButton(MouseEvent event) {
	int modiff = event.getModifiers();

	activeMouseBinding = null;

	for (MouseBindingInfo binding : mouseBindings) {
	    if (binding.mouseButtonWithModifiers == modiff) {
		activeMouseBinding = binding;
		return true;
            }
	}

	return false;
    }

    public void handleMouseEvent(MouseEvent event) {
	MouseActionInfo found = null;

	MouseBindingInfo bindInfo = activeMouseBinding;

	if (bindInfo != null) {
	    MouseActionInfo[] actions = bindInfo.actions;

	    int eventId = event.getID();
	    int clickCount = event.getClickCount();
	    
	    // The first action with the same event id wins when it matches on click count; unmatched
	    // events do nothing.
	    for (MouseActionInfo info : actions) {
		if (info.mouseEventId == eventId ) {
		    // Pressed, released or dragged events report click count 1, so they match an
		    // action bound to a click count of at most 1.
		    if (eventId != MouseEvent.MOUSE_CLICKED &&
			clickCount == 1 && info.mouseClickCount <= 1) {
			// A single non-click event matches an action bound
			// to no more than one click
			found = info;
			break;
		    } else if (info.mouseClickCount == clickCount) {
			found = info;
			break;
		    }
		}
	    }
	}

	if (found == null) {
	    return;
	}

	int x = event.getX();
	int y = event.getY();

	// A null command means the gadget itself executes; a menu spec shows the menu at the event
	// point instead.
	if (found.menuSpec == null) {
	    Command command = (found.command != null) ?
                found.command : gadget;
	    executeCommand(event, command, found.parameter, x, y);
	} else {
	    gadget.showMenu(found.menuSpec, x, y);
	}
    }
    
    /**
     * Records trigger, command and parameter before running, so they are visible even if the
     * command throws. The command runs only when prepareCommand returns true; the result is null
     * when it returns false or an exception is caught and reported.
     */
    private Object executeCommand(EventObject trigger,
				  Command command,
				  String parameter,
				  int x, int y) {
	lastTrigger = trigger;
	lastTriggeredCommand = command;
	lastTriggeredCommandParameter = parameter;

	Object result = null;
	
	try {
	    if (command.prepareCommand(gadget, parameter, x, y)) {
		result = command.executeCommand(gadget, parameter, x, y);
	    }
	} catch (Exception e) {
	    reportCommandError(e, command, parameter);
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
     * Prints the command's class, the parameter or "no parameter", and the exception's class to
     * standard error, followed by the stack trace between separator lines.
     */
    public static final void reportCommandError(Exception e,
                                                Command command,
                                                String parameter) {
        String gist;

	if (parameter == null) {
            gist = "no parameter";
	} else {
            gist = "parameter '" + parameter + '\'';
        }

	String name = command.getClass().getName();

	System.err.println(
	    "Execution of command " + name + '\n' +
            "with " + gist + '\n' +
	    "has thrown a " + e.getClass().getName() + " exception."
	);
	System.err.println("----------------------------------------");
	e.printStackTrace();
	System.err.println("----------------------------------------");
    }

    /**
     * Returns true when the event was consumed by a binding, including the release and typed
     * events that follow a consumed press.
     */
    public boolean handleKeyEvent(KeyEvent event) {
	boolean consumed;
	int keyCode = event.getKeyCode();
	
	// Presses of a modifier key alone return at once, leaving a sequence in progress intact.
	switch(keyCode) {
	case KeyEvent.VK_SHIFT:
	case KeyEvent.VK_CONTROL:
	case KeyEvent.VK_ALT:
	case KeyEvent.VK_META:
	case KeyEvent.VK_ALT_GRAPH:
	    return false;
	}

	consumed = false;

    top:
	switch (event.getID()) {
	case KeyEvent.KEY_PRESSED:
	{
	    StateInfo stateInfo = null;
	    KeyBindingInfo p, v;
	    int s;
	    char keyChar;
	
	    // First probe: key code plus modifiers, keeping only a transition that leaves the current
	    // state.
	    probe.keyCharOrCode = (((long)keyCode) << 32) | event.getModifiers();
	    p = keyBindings.get(probe);

	    if (p != null) {
		s = state;
		StateInfo[] m = p.states;
		
		// m[] is typically very small. So, not worth using a Map
		// for it.
		for (StateInfo anInfo: m) {
		    if (anInfo.state == s) {
			stateInfo = anInfo;
			break;
		    }
                }
	    }

	    // Second probe, by typed character, for bindings compiled from character inputs.
	    if (stateInfo == null) {
		keyChar = event.getKeyChar();

		if (keyChar != KeyEvent.CHAR_UNDEFINED) {
		    probe.keyCharOrCode = ((long)keyChar) << 48;
		    v = keyBindings.get(probe);
		} else {
		    v = null;
		}

		if (v != null) {
		    s = state;
		    StateInfo[] m = v.states;

		    for (StateInfo anInfo: m) {
			if (anInfo.state == s) {
			    stateInfo = anInfo;
			    break;
			}
                    }
		}
	    }

	    // A key that fits no transition from the current state cancels the sequence and drops any
	    // deferred command; the event is not consumed.
	    if (stateInfo == null) {
		// Escape!
		state = -1;
		consumeKeyReleased = 0;
		consumeKeyTyped = false;
		pendingAcceptingStateInfo = null;
	    } else {
		// An accepting transition returns to the start state; if its input was a typed character
		// the command waits for KEY_TYPED, otherwise it runs now without coordinates.
		if (stateInfo.isAccepting) {
		    state = -1;
		    if (stateInfo.onKeyTyped) {
			pendingAcceptingStateInfo = stateInfo;
		    } else {
			executeCommand(event, stateInfo);
		    }
		} else {
		    state = stateInfo.nextState;
		}

		// The matching key released event will be consumed too.
		++consumeKeyReleased;

		// If this key combination leads to a keyTyped event, a
		// keyTyped event must occur.
		if (event.getKeyChar() != KeyEvent.CHAR_UNDEFINED) {
		    consumeKeyTyped = true;
                }
    
		consumed = true;
	    }
	    
	    break top;
	}
	case KeyEvent.KEY_RELEASED:
	{
	    // Swallows one release for each consumed press, so a sequence's presses and releases don't
	    // leak to the gadget.
	    if (consumeKeyReleased > 0) {
		--consumeKeyReleased;
		consumed = true;
            }
	    
	    break top;
	}
	case KeyEvent.KEY_TYPED:
	{
	    // Only the first KEY_TYPED after a consumed press with a defined character is swallowed;
	    // it also runs a deferred command.
	    if (consumeKeyTyped) {
		consumeKeyTyped = false;

		consumed = true;

		if (pendingAcceptingStateInfo != null) {
		    StateInfo acceptingStateInfo = pendingAcceptingStateInfo;
		    pendingAcceptingStateInfo = null;
		    executeCommand(event, acceptingStateInfo);
		}
	    }
	
	    break top;
	}
	default:
	}

	return consumed;
    }
    
    /**
     * Falls back to the gadget when the state has no command; key events carry no point, so -1, -1
     * is passed.
     */
    private Object executeCommand(EventObject trigger,
				  StateInfo stateInfo) {
	Command command = (stateInfo.command != null) ?
	    stateInfo.command : gadget;

	return executeCommand(trigger, command, stateInfo.parameter, -1, -1);
    }
    
    /**
     * Linear scan over the compiled app-event bindings, comparing names.
     */
    public boolean isAppEventHandler(AppEvent appEvent) {
	String name = appEvent.getName();

	for (AppEventBindingInfo info : appEventBindings) {
	    if (info.appEventName.equals(name)) {
		return true;
            }
	}

	return false;
    }

    // May return null
    public Object handleAppEvent(AppEvent appEvent) {
	// Returns null when no binding matches, when a menu is shown, or when executeCommand yields
	// null.
	AppEventBindingInfo found = null;

	String name = appEvent.getName();

	for (AppEventBindingInfo info : appEventBindings) {
	    if (info.appEventName.equals(name)) {
		found = info;
		break;
	    }
	}

	if (found == null) {
	    return null;
	}

	// Coordinates are passed as the event holds them; an event built without a point carries -1,
	// -1.
	int x = appEvent.getX();
	int y = appEvent.getY();

	if (found.menuSpec == null) {
	    Command command = (found.command != null) ?
                found.command : gadget;

	    String parameter = found.parameter;
	    if (parameter != null) {
		// Replaces "%{key}" patterns with the event's Info values before the command sees the
		// parameter.
		parameter = appEvent.substituteVariables(parameter);
            }
            
	    return executeCommand(appEvent, command, parameter, x, y);
	} else {
	    gadget.showMenu(found.menuSpec, x, y);
	    return null;
	}
    }
}

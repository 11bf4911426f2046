/*
 * Interned descriptions of a user input: a mouse gesture (button, modifiers, event type, click
 * count), a key code with modifiers, or a typed character. Each get method fills the shared probe
 * instance, looks it up in the static map, and creates and stores a new instance only on a miss.
 * Equal inputs therefore come back as the same object, which also works as a map key because
 * equals and hashCode cover all six fields. toString renders a readable name for the input.
 */
package com.obdelio.xmledit.gadget;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.HashMap;

/**
   User Input (event) which can be bound to an action.
*/
public final class UserInput
{
    /** 
	User-input is not a mouse event.
    */
    public static final int NOT_A_MOUSE_EVENT = 508;
    
    /**
     * The click count defaults to 1 for MOUSE_CLICKED and to 0 for every other event type.
     */
    public static UserInput get(int button, int modifiers, 
	int mouseEventType)
    {
	return get(button, modifiers, mouseEventType, 
	    mouseEventType == MouseEvent.MOUSE_CLICKED ? 1 : 0);
    }
    
    public static UserInput get(int button, int modifiers, 
	int mouseEventType, int mouseClickCount)
    {
	// The probe is refilled on every lookup, so a hit allocates nothing; on a miss the new
	// instance is stored as both key and value.
	probe.init(button, modifiers, mouseEventType, mouseClickCount);

	UserInput userInput = userInputs.get(probe);
	if (userInput == null) {
	    userInput = new UserInput(button, modifiers, mouseEventType,
		mouseClickCount);
	    userInputs.put(userInput, userInput);
	}

	return userInput;
    }
    
    private UserInput(int button, int modifiers, int mouseEventType, 
	int mouseClickCount)
    {
	init(button, modifiers, mouseEventType, mouseClickCount);
    }
    
    private void init(int button, int modifiers, int mouseEventType, 
	int mouseClickCount)
    {
	// Bits outside the three button masks and the five modifier masks are dropped, so inputs that
	// differ only in those bits share one instance.
	this.mouseButton = button & BUTTONS_MASK;
	this.modifiers = modifiers & MODIFIERS_MASK;
	this.mouseEventId = mouseEventType;
	this.mouseClickCount = mouseClickCount;
	
	// These fixed values keep a mouse input from ever equalling a key-code or typed-character
	// input.
	this.keyChar = KeyEvent.CHAR_UNDEFINED;
	this.keyCode = 0;
    }
    
    public static UserInput get(int keyCode, int modifiers)
    {
	probe.init(keyCode, modifiers);

	UserInput userInput = userInputs.get(probe);
	if (userInput == null) {
	    userInput = new UserInput(keyCode, modifiers);
	    userInputs.put(userInput, userInput);
	}

	return userInput;
    }
    
    private UserInput(int keyCode, int modifiers)
    {
	init(keyCode, modifiers);
    }

    private void init(int keyCode, int modifiers)
    {
	this.keyCode = keyCode;
	this.modifiers = modifiers & MODIFIERS_MASK;
	
	this.keyChar = KeyEvent.CHAR_UNDEFINED;
	// The -1 values and NOT_A_MOUSE_EVENT mark this as a keyboard input; toString then appends the
	// key text.
	this.mouseButton = -1;
	this.mouseEventId = NOT_A_MOUSE_EVENT;
	this.mouseClickCount = -1;
    }
    
    public static UserInput get(char keyChar)
    {
	probe.init(keyChar);

	UserInput userInput = userInputs.get(probe);
	if (userInput == null) {
	    userInput = new UserInput(keyChar);
	    userInputs.put(userInput, userInput);
	}

	return userInput;
    }

    private UserInput(char keyChar)
    {
	init(keyChar);
    }

    private void init(char keyChar)
    {
	this.keyChar = keyChar;
	
	this.keyCode = 0;
	// Typed characters always have modifiers 0, so the same character maps to one instance
	// whatever modifiers were held.
	this.modifiers = 0;
	this.mouseButton = -1;
	this.mouseEventId = NOT_A_MOUSE_EVENT;
	this.mouseClickCount = -1;
    }
    
    /**
     * Used only for the probe; its fields are set by an init method before each lookup.
     */
    private UserInput()
    {
    }

    public int getMouseButton()
    {
	return mouseButton;
    }

    public int getModifiers()
    {
	return modifiers;
    }
    
    public int getMouseEventId()
    {
	return mouseEventId;
    }
    
    public int getMouseClickCount()
    {
	return mouseClickCount;
    }
    
    public char getKeyChar()
    {
	return keyChar;
    }
    
    public int getKeyCode()
    {
	return keyCode;
    }
    
    public int hashCode()
    {
	// XOR of the same six fields that equals compares, so equal inputs always hash alike.
	return 
	    (mouseButton ^ keyChar ^ keyCode ^ modifiers ^ 
	     mouseEventId ^ mouseClickCount);
    }
    
    public boolean equals(Object rhs)
    {
	if (rhs == null || !(rhs instanceof UserInput)) {
	    return false;
	}

	UserInput rhsUserInput = (UserInput) rhs;	

	return 
	    mouseButton == rhsUserInput.mouseButton &&
	    keyChar == rhsUserInput.keyChar &&
	    keyCode == rhsUserInput.keyCode &&
	    modifiers == rhsUserInput.modifiers &&
	    mouseEventId == rhsUserInput.mouseEventId &&
	    mouseClickCount == rhsUserInput.mouseClickCount;
    }
    
    public String toString()
    {
	StringBuilder sb = new StringBuilder();
	toString(sb);
	return sb.toString();
    }
    
    public void toString(StringBuilder sb)
    {
	// Output runs modifiers, event kind, button, then key. Example: a button-1 MOUSE_CLICKED with
	// click count 2 and no modifiers gives "Double-Click-1".
	if (modifiers != 0) {
	    sb.append(KeyEvent.getKeyModifiersText(modifiers));
	    sb.append('-');
	}

	switch (mouseEventId) {
	case MouseEvent.MOUSE_CLICKED:
	    switch (mouseClickCount) {
	    case 1:
		sb.append("Click-");
		break;

	    case 2:
		sb.append("Double-Click-");
		break;

	    case 3:
		sb.append("Triple-Click-");
		break;

	    case 4:
		sb.append("Quadruple-Click-");
		break;

	    default:
		sb.append(mouseClickCount);
		sb.append("-Click-");
		break;
	    } 

	    break;

	case MouseEvent.MOUSE_PRESSED:
	    sb.append("Press-");
	    break;

	case MouseEvent.MOUSE_RELEASED:
	    sb.append("Release-");
	    break;

	case MouseEvent.MOUSE_DRAGGED:
	    sb.append("Drag-");
	    break;
	}

	// Keyboard inputs have mouseButton -1, and mouse inputs with no button bit have 0, so neither
	// appends a number.
	switch (mouseButton) {
	case MouseEvent.BUTTON1_MASK:
	    sb.append(1);
	    break;

	case MouseEvent.BUTTON2_MASK:
	    sb.append(2);
	    break;

	case MouseEvent.BUTTON3_MASK:
	    sb.append(3);
	    break;
	}
	    
	if (mouseEventId == NOT_A_MOUSE_EVENT) {
	    if (keyChar != KeyEvent.CHAR_UNDEFINED) {
		sb.append(keyChar);
	    } else {
		sb.append(KeyEvent.getKeyText(keyCode));
	    }
	}
    }
    
    private int mouseButton;
    private char keyChar;
    private int keyCode;
    private int modifiers;
    private int mouseEventId;
    private int mouseClickCount;

    /**
     * Shared by all get calls; entries are added and never removed.
     */
    private static HashMap<UserInput, UserInput> userInputs = 
	new HashMap<UserInput, UserInput>();
    private static UserInput probe = new UserInput();

    private static final int BUTTONS_MASK = 
        InputEvent.BUTTON1_MASK | 
	InputEvent.BUTTON2_MASK | 
        InputEvent.BUTTON3_MASK;

    private static final int MODIFIERS_MASK = 
        InputEvent.SHIFT_MASK | 
	InputEvent.CTRL_MASK | 
        InputEvent.META_MASK |
	InputEvent.ALT_MASK |
	InputEvent.ALT_GRAPH_MASK;
}

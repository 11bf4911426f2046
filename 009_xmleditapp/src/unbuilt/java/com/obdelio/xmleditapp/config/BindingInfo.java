/*
 * Holds a set of key and mouse bindings that are read from and written to configuration XML. load
 * reads one binding element. Each child is either a trigger (up to three mouse, key or char
 * inputs, or one app event) or an action (a command or a menu). The result becomes a BindingSpec
 * that is added to or removed from the specs map. save writes every spec back as a binding element
 * under the document root, sorted by trigger text, and saveUserInput reverses the parse helpers.
 * translate passes each menu through a message map.
 */
package com.obdelio.xmleditapp.config;

import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doc.Node;
import com.obdelio.xmledit.gadget.BindingBase;
import com.obdelio.xmledit.gadget.UserInput;
import com.obdelio.xmledit.view.BindingSpec;
import com.obdelio.xmledit.xmlutil.Name;
import com.obdelio.xmledit.xmlutil.NamespaceToPrefixes;
import com.obdelio.xmledit.xmlutil.PrefixToNamespace;

import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

public final class BindingInfo extends Info
{
    public BindingInfo()
    {
	this(null);
    }

    /**
     * Each spec is stored as both key and value, so a later spec in the array that equals an
     * earlier one replaces it; a null array leaves the map empty.
     */
    public BindingInfo(BindingSpec[] specs)
    {
	this.specs = new HashMap();

	if(specs != null)
	{
	    int nspecs = specs.length;

	    for(int i = 0; i < nspecs; ++i)
	    {
		BindingSpec spec = specs[i];
		this.specs.put(spec, spec);
	    }
	}
    }
    	
    public BindingSpec[] getBindingSpecs()
    {
	// Returns a new array on each call; its order follows the map's iteration order, not the load
	// order.
	BindingSpec[] array = new BindingSpec[specs.size()];
	specs.values().toArray(array);
	return array;
    }

    public boolean load(Element e, PrefixToNamespace resolver, ArrayList errors)
    {
	// There is room for at most three user inputs; a fourth makes the whole binding fail at the
	// capacity check below.
	UserInput[] inputs = new UserInput[3];
	int ninputs = 0;
	// Later app event, command or menu children overwrite earlier ones of the same kind, because
	// each branch simply reassigns these variables.
	String appEventName = null;
	BindingSpec.Menu menu = null;
	String cmdName = null;
	String cmdParam = null;

	for(Node node = e.getFirstChild(); node != null;
	    node = node.getNextSibling())
	{
	    if(!(node instanceof Element))
		continue;

	    Element child = (Element) node;
	    Name name = child.getName();
	    UserInput input = null;
	    // The non-input branches clear this, so the null-input check below only applies to trigger
	    // elements.
	    boolean userInput = true;

	    if(name == Constants.MOUSE_PRESSED_ELEMENT)
	    {
		input = parseMouseInput(child, 
					MouseEvent.MOUSE_PRESSED, 0);		
	    }
	    else if(name == Constants.MOUSE_DRAGGED_ELEMENT)
	    {
		input = parseMouseInput(child, 
					MouseEvent.MOUSE_DRAGGED, 0);		
	    }
	    else if(name == Constants.MOUSE_RELEASED_ELEMENT)
	    {
		input = parseMouseInput(child, 
					MouseEvent.MOUSE_RELEASED, 0);		
	    }
	    else if(name == Constants.MOUSE_CLICKED_ELEMENT)
	    {
		// The click count tells single, double and triple clicks apart; press, drag and release
		// pass 0.
		input = parseMouseInput(child, 
					MouseEvent.MOUSE_CLICKED, 1);	
	    }
	    else if(name == Constants.MOUSE_CLICKED2_ELEMENT)
	    {
		input = parseMouseInput(child, 
					MouseEvent.MOUSE_CLICKED, 2);		
	    }
	    else if(name == Constants.MOUSE_CLICKED3_ELEMENT)
	    {
		input = parseMouseInput(child, 
					MouseEvent.MOUSE_CLICKED, 3);		
	    }
	    else if(name == Constants.KEY_PRESSED_ELEMENT)
	    {
		input = parseKeyInput(child);		
	    }
	    else if(name == Constants.CHAR_TYPED_ELEMENT)
	    {
		input = parseCharInput(child);		
	    }
	    else if(name == Constants.APP_EVENT_ELEMENT)
	    {
		appEventName = child.getTokenAttribute(Constants.NAME_ATTRIBUTE, null);
		if(appEventName == null || appEventName.length() == 0)
		{
		    LoadError.add(errors, child, "invalidElement", "appEvent");
		    return false;
		}

		userInput = false;
	    }
	    else if(name == Constants.COMMAND_ELEMENT)
	    {
		String[] ss = parseCommand(child);
		if(ss == null)
		{
		    LoadError.add(errors, child, "invalidElement", "command");
		    return false;
		}

		cmdName = ss[0];
		cmdParam = ss[1];

		userInput = false;
	    }
	    else if(name == Constants.MENU_ELEMENT)
	    {
		menu = InfoUtil.parseMenu(child, false, errors);
		if(menu == null)
		{
		    LoadError.add(errors, child, "invalidElement", "menu");
		    return false;
		}

		userInput = false;
	    }
	    else
	    {
		// An element outside the known set stops the load at once, before specs is touched.
		LoadError.add(errors, child, "unknownElement", name.getLocalPart());
		return false;
	    }

	    if(userInput)
	    {
		if(input != null)
		{
		    if(ninputs == inputs.length)
		    {
			LoadError.add(errors, e, "invalidElement", "binding");
			return false;
		    }

		    inputs[ninputs++] = input;
		}
		else
		{
		    // The parse helper returned null, for example for a key element whose code attribute
		    // is missing or names no known key.
		    LoadError.add(errors, child, "invalidElement", name.getLocalPart());
		    return false;
		}
	    }
	}

	// Exactly one kind of trigger is required: either user inputs or an app event, never both and
	// never neither.
	if(ninputs != 0 && appEventName != null || 
	   ninputs == 0 && appEventName == null) 
	{
	    LoadError.add(errors, e, "invalidElement", "binding");
	    return false;
	}
	// A menu can only be bound to a single user input; this also rules out app events, which leave
	// ninputs at zero.
	if(ninputs != 1 && menu != null)
	{
	    LoadError.add(errors, e, "invalidElement", "binding");
	    return false;
	}

	// Example: with two inputs, the copy has length 2, so the spec sees only the filled slots and
	// no null entries.
	if(ninputs > 0 && ninputs != inputs.length)
	{
	    // shrink inputs
	    UserInput[] a = new UserInput[ninputs];
	    System.arraycopy(inputs, 0, a, 0, ninputs);
	    inputs = a;
	}

	boolean remove = false;

	// A binding with neither a command nor a menu asks to delete the matching binding; the empty
	// command name only lets a spec be built for use as the lookup key.
	if(cmdName == null && menu == null)
	{
	    // Remove spec
	    remove = true;
	    cmdName = "";
	}

	// Create (or replace) spec.

	BindingSpec spec;

	try
	{
	    // BindingSpec may reject the combination with IllegalArgumentException; its message is
	    // passed into the load error.
	    if(appEventName != null)
		spec = new BindingSpec(appEventName, cmdName, cmdParam);
	    else if(menu != null)
		spec = new BindingSpec(inputs[0], menu);
	    else
		spec = new BindingSpec(inputs, cmdName, cmdParam);
	}
	catch(IllegalArgumentException x)
	{
	    LoadError.add(errors, e, "invalidElement2", "binding", x.getMessage());
	    return false;
	}

	// Both removal and insertion depend on how BindingSpec defines equality and hashing, since the
	// spec itself is the key.
	if(remove)
	    specs.remove(spec);
	else
	    specs.put(spec, spec);

	return true;
    }


    private static final UserInput parseMouseInput(Element e,
						   int eventId, int nclicks)
    {
	// Values 1 to 3 are mapped by the switch to the AWT button masks; the default branch leaves
	// any other value unchanged.
	int button = e.getIntAttribute(Constants.BUTTON_ATTRIBUTE, 1, 3, 1);
	switch(button)
	{
	case 1:
	    button = MouseEvent.BUTTON1_MASK;
	    break;
	case 2:
	    button = MouseEvent.BUTTON2_MASK;
	    break;
	case 3:
	    button = MouseEvent.BUTTON3_MASK;
	    break;
	default:
	    break;
	}

	int modifiers = parseModifiers(e, true);
	// Callers treat -1 from InfoUtil.parseModifiers as invalid; a missing modifiers attribute
	// yields 0 instead.
	if(modifiers == -1)
	    return null;

	return UserInput.get(button, modifiers, eventId, nclicks);
    }

    private static final int parseModifiers(Element e, boolean mouse)
    {
	int modifiers = 0;

	String s = e.getAttribute(Constants.MODIFIERS_ATTRIBUTE);
	if(s != null)
	    modifiers = InfoUtil.parseModifiers(s, mouse);

	return modifiers;
    }

    private static final UserInput parseKeyInput(Element e)
    {
	String keyName = e.getTokenAttribute(Constants.CODE_ATTRIBUTE, null);
	if(keyName == null)
	    return null;

	// A negative code means the key name was not recognized.
	int keyCode = InfoUtil.keyNameToCode(keyName);
	if(keyCode < 0)
	    return null;

	int modifiers = parseModifiers(e, false);
	if(modifiers == -1)
	    return null;

     	return UserInput.get(keyCode, modifiers);
    }

    private static final UserInput parseCharInput(Element e)
    {
	String s = e.getAttribute(Constants.CHAR_ATTRIBUTE);
	// Exactly one character is accepted, so an empty or multi-character value fails.
	if(s == null || s.length() != 1)
	    return null;

     	return UserInput.get(s.charAt(0));
    }

    private static final String[] parseCommand(Element e)
    {
	String name = e.getTokenAttribute(Constants.NAME_ATTRIBUTE, null);
	if(name == null || name.length() == 0)
	    return null;

	// The parameter is optional and may be null.
	String parameter = e.getAttribute(Constants.PARAMETER_ATTRIBUTE);

	return new String[] {name, parameter};
    }


    /**
     * Only menus are translated here; command and app event bindings are left as they are.
     */
    public void translate(HashMap map)
    {
	if(specs.size() == 0)
	    return;

	Iterator i = specs.values().iterator();
	while(i.hasNext())
	{
	    BindingSpec spec = (BindingSpec) i.next();

	    BindingSpec.Menu menu = spec.getMenu();
	    if(menu != null)
		InfoUtil.translate(menu, map);
	}
    }


    public boolean save(NamespaceToPrefixes resolver, Document doc)
    {
	// Returning false with no specs means no binding element is written at all.
	if(specs.size() == 0)
	    return false;

	BindingSpec[] array = getBindingSpecs();
	// Sorting by trigger text makes the saved order independent of the hash map's iteration order.
	if(array.length > 1)
	    Arrays.sort(array, compareBindingByTrigger);

	Element first = doc.getRootElement();
	int n = array.length;

	for(int i = 0; i < n; ++i)
	{
	    BindingSpec spec = array[i];

	    Element e = new Element(
		Name.get(Constants.CONFIGURATION_NAMESPACE, "binding"));
	    first.appendChild(e);
	    
	    UserInput[] inputs = spec.getUserInputs();
	    // A spec without user inputs is an app event binding, so it is written as an app event
	    // element carrying its name.
	    if(inputs != null)
	    {
		int m = inputs.length;
		for(int j = 0; j < m; ++j)
		    saveUserInput(inputs[j], e);
	    }
	    else
	    {
		Element appEvent = new Element(Constants.APP_EVENT_ELEMENT);
		e.appendChild(appEvent);

		appEvent.putAttribute(Constants.NAME_ATTRIBUTE, 
				      spec.getAppEventName());
	    }

	    // A menu is written instead of a command, mirroring load, where a menu binding is built
	    // without a command.
	    BindingSpec.Menu menu = spec.getMenu();
	    if(menu != null)
		InfoUtil.saveMenu(menu, 0, e);
	    else
	    {
		InfoUtil.saveCommand(spec.getCommandName(), 
				     spec.getCommandParameter(), e);
	    }
	}

	return true;
    }

    private static final void saveUserInput(UserInput input, Element parent)
    {
	Name name;
	Element e;

	int eventId = input.getMouseEventId();
	char c = input.getKeyChar();

	// 508 is the event id of keyboard inputs
	if(eventId != 508)
	{
	    // Any event id other than clicked, dragged or released is written as a pressed element.
	    switch(eventId)
	    {
	    case MouseEvent.MOUSE_CLICKED:
		// Click counts other than 2 and 3 fall back to the single-click element, which load reads
		// back with a count of 1.
		switch(input.getMouseClickCount())
		{
		case 2:
		    name = Constants.MOUSE_CLICKED2_ELEMENT;
		    break;
		case 3:
		    name = Constants.MOUSE_CLICKED3_ELEMENT;
		    break;
		default:
		    name = Constants.MOUSE_CLICKED_ELEMENT;
		    break;
		}

		break;
	    case MouseEvent.MOUSE_DRAGGED:
		name = Constants.MOUSE_DRAGGED_ELEMENT;
		break;
	    case MouseEvent.MOUSE_RELEASED:
		name = Constants.MOUSE_RELEASED_ELEMENT;
		break;
	    default:
		name = Constants.MOUSE_PRESSED_ELEMENT;
		break;
	    }

	    e = new Element(name);

	    int button;
	    // Reverses the mask mapping in parseMouseInput; any mask that is not button 2 or 3 is
	    // written as button 1.
	    switch(input.getMouseButton())
	    {
	    case MouseEvent.BUTTON3_MASK:
		button = 3;
		break;
	    case MouseEvent.BUTTON2_MASK:
		button = 2;
		break;
	    default:
		button = 1;
		break;
	    }
	
	    e.putAttribute(Constants.BUTTON_ATTRIBUTE, Integer.toString(button));
	}
	else if(c != KeyEvent.CHAR_UNDEFINED)
	{
	    // A defined key char marks a typed-character input; otherwise the input is a key press,
	    // saved by key name.
	    e = new Element(Constants.CHAR_TYPED_ELEMENT);
	    e.putAttribute(Constants.CHAR_ATTRIBUTE, Character.toString(c));
	}
	else
	{	
	    e = new Element(Constants.KEY_PRESSED_ELEMENT);
	    int code = input.getKeyCode();
	    e.putAttribute(Constants.CODE_ATTRIBUTE, 
			   InfoUtil.keyCodeToName(code));
	}

	parent.appendChild(e);

	// Zero modifiers are left out, and load reads a missing attribute back as 0.
	int modif = input.getModifiers();
	if(modif != 0)
	{
	    e.putAttribute(Constants.MODIFIERS_ATTRIBUTE, 
			   InfoUtil.formatModifiers(modif));
	}
    }


    /**
     * Orders bindings by the string form of their triggers, using case-sensitive String.compareTo.
     */
    public static class CompareBindingByTrigger implements Comparator
    {
	public int compare(Object o1, Object o2)
	{
	    BindingBase spec1 = (BindingBase) o1;
	    BindingBase spec2 = (BindingBase) o2;
	    return spec1.triggerToString().compareTo(spec2.triggerToString());
	}
    }

    public static CompareBindingByTrigger compareBindingByTrigger = 
	new CompareBindingByTrigger();


    /**
     * Maps each spec to itself; it is public, so callers can read or change the bindings directly.
     */
    public HashMap specs;
}

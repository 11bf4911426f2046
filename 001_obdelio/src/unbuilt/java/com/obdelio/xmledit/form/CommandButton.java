/*
 * Builds a command button view part from a style's list of key/value pairs. createGadget scans the
 * pairs once to see whether any key falls outside the built-in button properties; if one does, the
 * whole list is also turned into a style through FormUtil.valueListToStyle. It then creates the
 * view part through the overridable createButton and makes a second pass that applies each
 * built-in property to it. Menu values are parsed recursively by parseMenuSpec, and equal
 * MenuSpecs are shared through one static map used by all instances.
 */
package com.obdelio.xmledit.form;

import com.obdelio.xml.doc.Element;
import com.obdelio.xmledit.edit.Commands;
import com.obdelio.xmledit.gadget.Command;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.gadget.MenuItemSpec;
import com.obdelio.xmledit.gadget.MenuSpec;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledview.GadgetFactory;
import com.obdelio.xmledit.styledview.StyledElementView;
import com.obdelio.xmledit.styledview.StyledElementViewPart;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.stylesheet.StyleValue;

import java.util.ArrayList;
import java.util.HashMap;

public class CommandButton implements GadgetFactory
{
    public CommandButton()
    {
    }

    // Private.
    // ----------------------------------------

    private static final MenuSpec shareMenuSpec(MenuSpec spec)
    {
	// The map is created on first use and, being static, is shared by every factory instance;
	// lookups depend on MenuSpec's equals and hashCode.
	if (sharedMenuSpecs == null)
	    sharedMenuSpecs = new HashMap<MenuSpec, MenuSpec>();

	MenuSpec menuSpec = (MenuSpec) sharedMenuSpecs.get(spec);
	// If an equal spec is already stored, that earlier object is returned, so equal menus end up
	// as one instance; otherwise the given spec becomes the stored one.
	if (menuSpec == null) {
	    menuSpec = spec;
	    sharedMenuSpecs.put(spec, spec);
	}

	return menuSpec;
    }

    private static HashMap<MenuSpec, MenuSpec> sharedMenuSpecs = null;

    // Overriding
    // ----------------------------------------

    public Gadget createGadget(StyledElementView view,
			       StyledElementViewPart.Role role, Style style,
			       StyleValue[] values,
			       StyledViewFactory styledViewFactory)
    {
	boolean onlyBuiltin = true;
	// Rounds the length down to an even count so a trailing key with no value is ignored; for
	// example, 5 values give npairs 4, the pairs (0,1) and (2,3).
	int npairs = (values.length/2) * 2;

	for (int i = 0; i < npairs; i += 2) {
	    StyleValue key = values[i];

	    if (key.type != StyleValue.Type.IDENTIFIER)
		return null;

	    String name = key.string;
	    if (!("icon".equals(name) || "text".equals(name) ||
		  "tool-tip".equals(name) || "command".equals(name) ||
		  "parameter".equals(name) || "menu".equals(name) ||
		  "menu-at-left".equals(name) || "icon-gap".equals(name) ||
		  "icon-position".equals(name) || "select".equals(name))) {
		// One unknown key is enough, so the scan stops here; keys after it are not checked in this
		// pass.
		onlyBuiltin = false;
		break;
	    }
	}

	// The changes below are made on the result of copy() rather than on the style passed in.
	style = style.copy();
	style.verticalAlign = Style.VerticalAlign.MIDDLE;

	Element elem = view.getElement();

	Style newStyle = null;
	if (!onlyBuiltin) {
	    newStyle = FormUtil.valueListToStyle(styledViewFactory,
						 values, style, elem);
	}

	// When valueListToStyle yields null, the adjusted copy is kept.
	if (newStyle != null)
	    style = newStyle;
	style = styledViewFactory.shareStyle(style);

	// Create VP.

	ButtonBaseVP vp = createButton(style, view, role);

	// Because the first pass can stop early at an unknown key, a non-identifier key after it is
	// only caught here, after the view part was built. Unknown keys match no branch below and are
	// skipped.
	for (int i = 0; i < npairs; i += 2) {
	    StyleValue key = values[i];

	    if (key.type != StyleValue.Type.IDENTIFIER)
		return null;

	    StyleValue value = values[i+1];
	    String name = key.string;

	    if ("icon".equals(name)) {
		java.awt.Image icon =
		    FormUtil.styleValueToImage(value, elem, style);
		// A value that cannot be turned into an image leaves the icon unset.
		if (icon != null)
		    vp.setIcon(icon);
	    } else if ("text".equals(name)) {
		String text = value.stringValue(elem);
		if (text != null)
		    vp.setText(text);
	    } else if ("tool-tip".equals(name)) {
		String toolTip = value.stringValue(elem);
		if (toolTip != null)
		    vp.setToolTip(toolTip);
	    } else if ("command".equals(name)) {
		String command = value.stringValue(elem);
		if (command != null) {
		    // Names resolve through getCommand, so subclasses can change the lookup; an unresolved
		    // name leaves the button without a command.
		    Command cmd = getCommand(command, elem);
		    if (cmd != null)
			vp.setCommand(cmd);
		}
	    } else if ("parameter".equals(name)) {
		// Set even when stringValue yields null.
		vp.setCommandParameter(value.stringValue(elem));
	    } else if ("menu".equals(name)) {
		// Only a menu(...) function value with at least one usable item produces a spec; anything
		// else sets no menu.
		MenuSpec menuSpec = parseMenuSpec(null, value, elem);
		if (menuSpec != null)
		    vp.setMenuSpec(shareMenuSpec(menuSpec));
	    } else if ("menu-at-left".equals(key.string)) {
		vp.setMenuAtLeft(value.booleanValue(elem, false));
	    } else if ("icon-gap".equals(name)) {
		int iconGap =
		    FormUtil.styleValueToPixels(value, elem, styledViewFactory,
						style, -1);
		// Only a non-negative pixel count is applied; a negative result leaves the button's own
		// gap in place.
		if (iconGap >= 0)
		    vp.setIconGap(iconGap);
	    } else if ("icon-position".equals(name)) {
		String iconPosition = value.stringValue(elem);

		// 0 = left, 1 = right, 2 = top, 3 = bottom.
		int i_iconPosition;
		// Any other string, including null and "left", maps to 0.
		if ("right".equals(iconPosition))
		    i_iconPosition = 1;
		else if ("top".equals(iconPosition))
		    i_iconPosition = 2;
		else if ("bottom".equals(iconPosition))
		    i_iconPosition = 3;
		else
		    i_iconPosition = 0;

		vp.setIconPosition(i_iconPosition);
	    } else if ("select".equals(name)) {
		// Any value except "none", including one that yields null, turns selection on.
		boolean select = !("none".equals(value.stringValue(elem)));
		vp.setElementSelected(select);
	    }
	}

	return vp;
    }

    /**
     * Reads the function's arguments as triples of label, command and parameter, and wraps the
     * items in a MenuSpec titled menuLabel. Returns null when the value is not a menu(...)
     * function, when any label yields null, or when no item survives.
     */
    private MenuSpec parseMenuSpec(String menuLabel, StyleValue value,
				   Element elem)
    {
	if (!(value.type == StyleValue.Type.FUNCTION &&
	      "menu".equals(value.string)))
	{
	    return null;
	}

	ArrayList<MenuItemSpec> items = new ArrayList<MenuItemSpec>();
	StyleValue[] values = value.list;
	// Rounds down to whole triples; for example, 7 values give 6, so two items are read and the
	// last value is dropped.
	int nvalues = (values.length/3) * 3;

	for (int i = 0; i < nvalues; i += 3) {
	    String label = values[i].stringValue(elem);
	    // One unreadable label discards the whole menu, not just that item.
	    if (label == null)
		return null;

	    MenuItemSpec item = null;
	    label = label.trim();

	    // An empty label, after trimming, gives a MenuItemSpec built with no arguments, and the
	    // other two values of the triple are ignored.
	    if (label.length() == 0) {
		item = new MenuItemSpec();
	    } else {
		StyleValue v1 = values[i+1];
		StyleValue v2 = values[i+2];

		// A nested menu(...) in the third slot becomes a submenu with this label, and the second
		// value is ignored; a nested menu with no items comes back null and is left out.
		if (v2.type == StyleValue.Type.FUNCTION &&
		    "menu".equals(v2.string))
		{
		    item = parseMenuSpec(label, v2, elem);
		} else {
		    // Otherwise the second value names the command and the third is its parameter; an item
		    // whose command cannot be resolved is dropped without notice.
		    String command = v1.stringValue(elem);
		    if (command != null) {
			Command cmd = getCommand(command, elem);
			if (cmd != null) {
			    String cmdParameter = v2.stringValue(elem);
			    item =
				new MenuItemSpec(label, null, null, null, cmd,
						 cmdParameter);
			}
		    }
		}
	    }

	    if (item != null)
		items.add(item);
	}

	int nitems = items.size();
	// An empty menu yields null, so the caller sets no menu at all.
	if (nitems == 0)
	    return null;

	MenuItemSpec[] array = new MenuItemSpec[nitems];
	items.toArray(array);

	return new MenuSpec(menuLabel, array);
    }

    /**
     * Hook through which subclasses supply their own view part type while reusing all the parsing
     * above.
     */
    protected ButtonBaseVP createButton(Style style,
					StyledElementView view,
					StyledElementViewPart.Role role)
    {
	return new CommandButtonVP(style, view, role);
    }

    /**
     * This default resolves the name only through the Commands registry; elem is available to
     * overriding subclasses.
     */
    protected Command getCommand(String command, Element elem)
    {
	return Commands.getCommand(command);
    }
}

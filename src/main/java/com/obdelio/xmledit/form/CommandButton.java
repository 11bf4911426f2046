/*
 * Builds a button gadget from a flat list of name/value style parameters; the button either runs
 * one command with an optional parameter or shows a menu of commands, possibly nested. A first
 * pass decides whether unknown names mean the list also carries style properties. The copied and
 * centred style is then shared, and a second pass applies the known parameters to the view
 * returned by createButton. Menu descriptions are parsed recursively into MenuSpec trees and
 * interned in a static map so that equal menus reuse one instance. Subclasses can change the
 * button view and how command names are resolved.
 */
package com.obdelio.xmledit.form;

import java.awt.Image;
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

/**
 * Creates a button which executes a command or displays a menu of commands.
 */
public class CommandButton implements GadgetFactory
{
    public CommandButton()
    {
    }

    // -----------------------------------------------------------------------
    // GadgetFactory
    // -----------------------------------------------------------------------

    public Gadget createGadget(StyledElementView view, 
                               StyledElementViewPart.Role role,
                               Style style, StyleValue[] parameters,
                               StyledViewFactory factory)
    {
        boolean increment = false;

        int size = parameters.length;
        // Pairs are read two at a time and an odd trailing value is dropped; for example, 7
        // parameters give 3 pairs.
        int i2 = size / 2 * 2;

        for (int i = 0; i < i2; i += 2) {
            StyleValue factoryParameterName = parameters[i];
            if (factoryParameterName.type != StyleValue.Type.IDENTIFIER)
                // ERROR.
                return null;

            String name = factoryParameterName.string;

            // This pass only tells whether any name falls outside the nine factory parameters; the
            // first unknown one switches on style parsing and ends the scan.
            if ("icon".equals(name)) {
            } else if ("text".equals(name)) {
            } else if ("tool-tip".equals(name)) {
            } else if ("command".equals(name)) {
            } else if ("parameter".equals(name)) {
            } else if ("menu".equals(name)) {
            } else if ("icon-gap".equals(name)) {
            } else if ("icon-position".equals(name)) {
            } else if ("select".equals(name)) {
            } else {
                // Intermixed style properties and factory parameters.
                // Incremental definition.

                increment = true;
                break;
            }
        }

        Style viewStyle = style;

        // Copied so the incoming style is not modified, then centred vertically before any parsed
        // properties are merged in.
        viewStyle = viewStyle.copy();
        viewStyle.verticalAlign = Style.VerticalAlign.MIDDLE;

        Element element = view.getElement();

        if (increment) {
            Style s = FormUtil.valueListToStyle(factory, parameters, viewStyle,
                                                element);
            if (s != null)
                viewStyle = s;
        }

        // Shared only once the style is final, because the button keeps this instance.
        viewStyle = factory.shareStyle(viewStyle);

        ButtonBaseVP vp = createButton(viewStyle, view, role);

        for (int i = 0; i < i2; i += 2) {
            StyleValue factoryParameterName = parameters[i];
            if (factoryParameterName.type != StyleValue.Type.IDENTIFIER)
                // ERROR.
                return null;

            StyleValue value = parameters[i+1];

            String name = factoryParameterName.string;

            if ("icon".equals(name)) {
                Image image = FormUtil.styleValueToImage(value, element,
                                                         viewStyle);
                if (image != null) vp.setIcon(image);
            } else if ("text".equals(name)) {
                String text = value.stringValue(element);
                if (text != null) vp.setText(text);
            } else if ("tool-tip".equals(name)) {
                String tt = value.stringValue(element);
                if (tt != null) vp.setToolTip(tt);
            } else if ("command".equals(name)) {
                String commandName = value.stringValue(element);
                if (commandName != null) {
                    // A name that getCommand cannot resolve leaves the button without a command
                    // rather than failing the whole gadget.
                    Command command = getCommand(commandName, element);
                    if (command != null)
                        vp.setCommand(command);
                }
            } else if ("parameter".equals(name)) {
                String param = value.stringValue(element);
                // Passed on even when null, so a parameter value that gives no string reaches the
                // view as null.
                vp.setCommandParameter(param);
            } else if ("menu".equals(name)) {
                // The top-level menu gets a null group name; only submenus are named, after their
                // item label.
                MenuSpec menuSpec = parseMenuSpec(null, value, element);
                if (menuSpec != null) {
                    vp.setMenuSpec(shareMenuSpec(menuSpec));
                }
            } else if ("icon-gap".equals(name)) {
                int iconGap = 
                    FormUtil.styleValueToPixels(value, element, factory,
                                                viewStyle, -1);
                // -1 is the fallback for a value that cannot be converted, so only a non-negative
                // gap replaces the default.
                if (iconGap >= 0)
                    vp.setIconGap(iconGap);
            } else if ("icon-position".equals(name)) {
                // 0 = left, 1 = right, 2 = top, 3 = bottom.
                int iconPosition = 0;

                // Any value other than right, top or bottom, including null, leaves 0, the left
                // position.
                String position = value.stringValue(element);
                if ("right".equals(position)) {
                    iconPosition = 1;
                } else if ("top".equals(position)) {
                    iconPosition = 2;
                } else if ("bottom".equals(position)) {
                    iconPosition = 3;
                }

                vp.setIconPosition(iconPosition);
            } else if ("select".equals(name)) {
                String mode = value.stringValue(element);
                // Any mode other than the exact string none, including a null result, turns
                // element selection on.
                vp.setElementSelected(!"none".equals(mode));
            }
        }

        return vp;
    }

    // -----------------------------------------------------------------------
    // Private's
    // -----------------------------------------------------------------------

    private MenuSpec parseMenuSpec(String groupName, StyleValue value,
                                   Element element)
    {
        MenuSpec spec = null;

        // The labelled do-while(false) lets every error exit jump straight to the single return
        // with spec still null.
        loop:
        do {
            // Only a menu(...) function is accepted; anything else yields null.
            if (value.type != StyleValue.Type.FUNCTION ||
                !"menu".equals(value.string))
                break loop;

            ArrayList<MenuItemSpec> itemSpecs = new ArrayList<MenuItemSpec>();

            StyleValue[] groupParams = value.list;
            // Arguments come in triplets of label, command and parameter; for example, 7 arguments
            // give two items and the seventh is ignored.
            int size = groupParams.length / 3 * 3;

            for (int i = 0; i < size; i += 3) {
                String label = groupParams[i].stringValue(element);
                // A label that gives no string abandons the whole menu, not just this item.
                if (label == null) // ERROR.
                    break loop;

                MenuItemSpec itemSpec = null;

                label = label.trim();
                // A blank or whitespace-only label makes an item with MenuItemSpec's no-argument
                // constructor, and the other two arguments of the triplet are ignored.
                if (label.length() == 0) {
                    itemSpec = new MenuItemSpec();
                } else {
                    StyleValue commandOrMenuParam = groupParams[i+1];
                    StyleValue menuParam = groupParams[i+2];

                    // When the third argument is itself menu(...), it becomes a submenu named
                    // after the label, parsed by this same method.
                    if (menuParam.type == StyleValue.Type.FUNCTION &&
                        "menu".equals(menuParam.string)) {
                        // NB: label != null && commandOrMenuParam is irrelevant.
                        itemSpec = parseMenuSpec(label, menuParam, element);
                    } else {
                        String commandName = 
                            commandOrMenuParam.stringValue(element);
                        // Items whose command name is missing or cannot be resolved are dropped
                        // without notice; the parameter passed with a command may be null.
                        if (commandName != null) {
                            Command command = getCommand(commandName, element);
                            if (command != null) {
                                String param = menuParam.stringValue(element);
                                
                                itemSpec = 
                                    new MenuItemSpec(label, null, null, null,
                                                     command, param);
                            }
                        }
                    }
                }

                // A failed submenu also comes back as null and is skipped here.
                if (itemSpec != null) {
                    itemSpecs.add(itemSpec);
                }
            }

            int nitemSpecs = itemSpecs.size();
            // A menu with no usable items counts as an error and yields null.
            if (nitemSpecs == 0) // ERROR.
                break loop;

            MenuItemSpec[] array = new MenuItemSpec[nitemSpecs];
            itemSpecs.toArray(array);
            spec = new MenuSpec(groupName, array);
        } while (false);

        return spec;
    }

    protected ButtonBaseVP createButton(Style viewStyle, 
                                        StyledElementView view, 
                                        StyledElementViewPart.Role role)
    {
        // Default button view; subclasses can return a different ButtonBaseVP.
        return new CommandButtonVP(viewStyle, view, role);
    }

    protected Command getCommand(String name, Element element)
    {
        // Resolves through Commands.getCommand alone; the element is not used here but is passed
        // so overriding methods can use it.
        return Commands.getCommand(name);
    }

    // -----------------------------------------------------------------------

    private static HashMap<MenuSpec,MenuSpec> sharedMenuSpecs;

    /**
     * Interns menu specs by equals and hashCode in a static map created on first use, so equal
     * menus from many buttons share the first instance seen; entries are never removed.
     */
    private static final MenuSpec shareMenuSpec(MenuSpec menuSpec)
    {
        if (sharedMenuSpecs == null)
            sharedMenuSpecs = new HashMap<MenuSpec,MenuSpec>();

        MenuSpec other = sharedMenuSpecs.get(menuSpec);
        if (other == null) {
            other = menuSpec;
            sharedMenuSpecs.put(menuSpec, menuSpec);
        }

        return other;
    }
}

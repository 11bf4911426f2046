/*
 * Builds form buttons from style parameters. It first checks whether any parameter is a plain
 * style setting, then derives and shares a style and creates the button through createButton. It
 * then applies the icon, text, command, parameter, menu, icon gap, icon position and selection
 * settings pair by pair. parseMenuSpec reads menus from nested triplet lists. Equal menu specs are
 * replaced by one stored instance held in a static map shared by every factory.
 */
package com.obdelio.xmledit.form;

import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.edit.Commands;
import com.obdelio.xmledit.gadget.Command;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.gadget.MenuItemSpec;
import com.obdelio.xmledit.gadget.MenuSpec;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledview.GadgetFactory;
import com.obdelio.xmledit.styledview.StyledElementView;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.stylesheet.StyleValue;

import java.awt.Image;
import java.util.ArrayList;
import java.util.HashMap;

public class CommandButton implements GadgetFactory
{
    public CommandButton()
    {
    }

    /**
     * The map is created on first use. It holds the first instance seen of each distinct menu
     * spec, as both key and value.
     */
    private static HashMap sharedMenuSpecs = null;

    private static final MenuSpec shareMenuSpec(MenuSpec menuSpec)
    {
        if (sharedMenuSpecs == null) {
            sharedMenuSpecs = new HashMap();
        }
        // The lookup relies on MenuSpec equality. A spec equal to one stored earlier returns the
        // earlier object, and the new one is not kept.
        MenuSpec shared = (MenuSpec) sharedMenuSpecs.get(menuSpec);
        if (shared == null) {
            shared = menuSpec;
            sharedMenuSpecs.put(menuSpec, menuSpec);
        }
        return shared;
    }

    /**
     * Creates a {@link CommandButtonVP} or possibly a sub-class
     * thereof.
     **/
    public Gadget createGadget(StyledElementView elementView,
                               int role,
                               Style style,
                               StyleValue[] parameters,
                               StyledViewFactory viewFactory)
    {
        // Are there any "non-specific" parameters ?
        boolean styleRequired = false;
        {
            // An odd trailing entry is ignored. A name that is not a keyword returns null before
            // anything is built.
            int n = parameters.length/2*2;
            for (int i = 0; i < n; i += 2) {
                StyleValue paramName = parameters[i];
                if (paramName.type != 2) {
                    // Error-recovery.
                    return null;
                }

                String name = paramName.string;
                // Any name outside these eight button settings means the pairs also describe a
                // style.
                if (!("icon".equals(name) ||
                      "text".equals(name) ||
                      "command".equals(name) ||
                      "parameter".equals(name) ||
                      "menu".equals(name) ||
                      "icon-gap".equals(name) ||
                      "icon-position".equals(name) ||
                      "select".equals(name))) {
                    styleRequired = true;
                    break;
                }
            }
        }
        
        // Copied so that changing verticalAlign does not alter the caller's style.
        style = style.copy();
        style.verticalAlign = 5;
      
        Element templateContext = elementView.getElement();

        if (styleRequired) {
            Style _style = FormUtil.valueListToStyle(viewFactory, parameters,
                                                     style, templateContext);
            // Keeps the adjusted copy when the list cannot be turned into a style.
            if (_style != null) {
                style = _style;
            }
        }

        // Share style.
        style = viewFactory.shareStyle(style);

        // Goes through the overridable createButton so a subclass can supply a different button.
        ButtonBaseVP button = createButton(style, elementView, role);

        int n = parameters.length/2*2;

        for (int i = 0; i < n; i += 2) {
            StyleValue paramName = parameters[i];
            // This second pass repeats the keyword check, so a malformed list yields null even
            // after the button was created.
            if (paramName.type != 2) {
                // Error-recovery.
                return null;
            }
            StyleValue paramValue = parameters[i + 1];
            String name = paramName.string;
            
            if ("icon".equals(name)) {
                Image image = FormUtil.styleValueToImage(paramValue,
                                                         templateContext,
                                                         style);
                if (image != null) {
                    button.setIcon(image);
                }
            } else if ("text".equals(name)) {
                String text = paramValue.stringValue(templateContext);
                if (text != null) {
                    button.setText(text);
                }
            } else if ("command".equals(name)) {
                String commandName = paramValue.stringValue(templateContext);
                if (commandName != null) {
                    // An unknown command name leaves the button without a command from this pair
                    // rather than failing.
                    Command command = Commands.getCommand(commandName);
                    if (command != null) {
                        button.setCommand(command);
                    }
                }
            } else if ("parameter".equals(name)) {
                String commandParameter = 
                    paramValue.stringValue(templateContext); // may be null.
                // Set even when null, so a later "parameter" pair overrides an earlier one,
                // including clearing it.
                button.setCommandParameter(commandParameter);
            } else if ("menu".equals(name)) {
                MenuSpec menuSpec = parseMenuSpec(null, paramValue,
                                                  templateContext);
                if (menuSpec != null) {
                    // Passed through the shared map so that buttons with equal menus use one spec
                    // object.
                    button.setMenuSpec(shareMenuSpec(menuSpec));
                }
            } else if ("icon-gap".equals(name)) {
                int gap = FormUtil.styleValueToPixels(paramValue, 
                                                      templateContext, 
                                                      viewFactory, 
                                                      style, -1);
                // -1 is the fallback for unreadable values, so only a gap of zero or more is
                // applied.
                if (gap >= 0) {
                    button.setIconGap(gap);
                }
            } else if ("icon-position".equals(name)) {
                String position = paramValue.stringValue(templateContext);
                
                // 0 = left, 1 = right, 2 = top, 3 = bottom.
                int pos;
                if ("right".equals(position)) {
                    pos = 1;
                } else if ("top".equals(position)) {
                    pos = 2;
                } else if ("bottom".equals(position)) {
                    pos = 3;
                } else {
                    // Any other or missing position falls back to left.
                    pos = 0;
                }
                button.setIconPosition(pos);
            } else if ("select".equals(name)) {
                String select = paramValue.stringValue(templateContext);
                // Only "none" turns selection off. Any other value, including a missing one, turns
                // it on.
                button.setElementSelected(!"none".equals(select));
            }
        }

        return button;
    }

    private final static MenuSpec parseMenuSpec(String text,
                                                StyleValue paramValue,
                                                Element templateContext)
    {
        // Spec:
        // {menu A {B C
        //          D {menu E {F G parameter}
        //                  {H I parameter}}
        //          J K}}

        if (paramValue.type != 28 ||
            !"menu".equals(paramValue.string)) {
            // Anything other than a list marked "menu" gives no menu, and the caller then sets
            // none.
            return null;
        }

        ArrayList vec = new ArrayList();

        // Items are label, command, parameter triplets. For example, seven values give n = 6 and
        // two items.
        StyleValue[] listItems = paramValue.list;
        // Trailing items which cannot be grouped into a triplet are ignored.
        int n = listItems.length/3*3;

        for (int i = 0; i < n; i += 3) {
            StyleValue value = listItems[i];
            String label = value.stringValue(templateContext);
            // A label with no string value abandons the whole menu, including any items already
            // read.
            if (label == null) {
                // Labels should be strings.
                return null;
            }

            MenuItemSpec menuItemSpec = null;

            label = label.trim();
            if (label.length() == 0) {
                // A blank label gives a no-argument MenuItemSpec, and its command and parameter
                // are not read.
                menuItemSpec = new MenuItemSpec();
            } else {
                StyleValue command = listItems[i + 1];
                StyleValue param = listItems[i + 2];

                // When the third value is itself a "menu" list, the label becomes the submenu's
                // title and the command value is ignored.
                if (param.type == 28 &&
                    "menu".equals(param.string)) {
                    // A submenu that yields no items comes back null and is left out.
                    menuItemSpec = 
                        parseMenuSpec(label, param, templateContext);
                } else {
                    String commandStr = 
                        command.stringValue(templateContext);
                    if (commandStr != null) {
                        Command cmd = Commands.getCommand(commandStr);
                        // An unknown command drops just this item.
                        if (cmd != null) {
                            String cmdParam = 
                                param.stringValue(templateContext);
                            
                            menuItemSpec = new MenuItemSpec(label, null, 
                                                            cmd, cmdParam);
                        }
                    }
                }
            }

            if (menuItemSpec != null) {
                vec.add(menuItemSpec);
            }
        }

        // A menu whose items were all dropped is not built.
        int vecLen = vec.size();
        if (vecLen == 0) {
            // Error-recovery.
            return null;
        }
        
        MenuItemSpec items[] = new MenuItemSpec[vecLen];
        vec.toArray(items);

        // text is null for the top-level menu and is the item's label for a submenu.
        return new MenuSpec(text, items);
    }

    protected ButtonBaseVP createButton(Style style,
                                        StyledElementView elementView,
                                        int role)
    {
        // Default button. A subclass may override this to return another subclass of ButtonBaseVP.
        return new CommandButtonVP(style, elementView, role);
    }
}

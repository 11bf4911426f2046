/*
 * Builds a command button gadget from a style's list of name/value parameter pairs. createGadget
 * first checks the names: a name that is not an identifier aborts with null, and an unrecognised
 * name makes the whole list be read as style properties too. It then makes the button through the
 * overridable createButton and applies each known pair: icon, text, tool tip, a command looked up
 * by name, the command parameter, a menu parsed from nested menu(...) values, icon gap, icon
 * position and selection. Parsed menus are interned in a static map, so buttons with equal menus
 * share one MenuSpec.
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

import java.awt.Image;
import java.util.ArrayList;
import java.util.HashMap;

public class CommandButton implements GadgetFactory {
    // Non-null iff !sharedMenuSpecs.isEmpty().
    private static HashMap<MenuSpec, MenuSpec> sharedMenuSpecs = null;

    /**
     * Returns the instance registered first that equals menuspec, by MenuSpec equals and hashCode,
     * and registers menuspec itself when there is none. The map is created on first use and is
     * never cleared here.
     */
    private static final MenuSpec shareMenuSpec(MenuSpec menuspec) {
        if (sharedMenuSpecs == null) {
            sharedMenuSpecs = new HashMap<MenuSpec, MenuSpec>();
        }

        MenuSpec shared = sharedMenuSpecs.get(menuspec);
        if (shared == null) {
            shared = menuspec;
            sharedMenuSpecs.put(shared, shared);
        }

        return shared;
    }

    public Gadget createGadget(StyledElementView root,
                               StyledElementViewPart.Role role,
                               Style style,
                               StyleValue[] parameters,
                               StyledViewFactory factory) {
        boolean unknownParameters = false;
        // Parameters are read in name/value pairs, and a trailing odd element is ignored. For
        // example, length 5 gives last = 4, so the pairs are (0,1) and (2,3) and element 4 is
        // skipped.
        int last = parameters.length/2*2;
        for (int i = 0; i < last; i += 2) {
            StyleValue name = parameters[i];

            if (name.type != StyleValue.Type.IDENTIFIER) {
                return null;
            } else {
                String s = name.string;
                if (!("icon".equals(s) ||
                      "text".equals(s) ||
                      "tool-tip".equals(s) ||
                      "command".equals(s) ||
                      "parameter".equals(s) ||
                      "menu".equals(s) ||
                      "icon-gap".equals(s) ||
                      "icon-position".equals(s) ||
                      "select".equals(s))) {
                    // One unknown name is enough to turn on style parsing. The break ends this
                    // scan, so a later name that is not an identifier is caught only by the second
                    // loop, which also returns null.
                    unknownParameters = true;
                    break;
                }
            }
        }

        // Changes go to the result of style.copy() rather than to the passed style; buttons are
        // always vertically centred.
        Style ourStyle = style.copy();
        ourStyle.verticalAlign = Style.VerticalAlign.MIDDLE;

        Element element = root.getElement();

        if (unknownParameters) {
            // The whole list, known button pairs included, is passed; a null result keeps ourStyle
            // as it is.
            Style s = FormUtil.valueListToStyle(factory, parameters,
                                                ourStyle, element);

            if (s != null) {
                ourStyle = s;
            }
        }

        // The button gets the style returned by factory.shareStyle, not the local one.
        ourStyle = factory.shareStyle(ourStyle);

        // createButton is the hook that subclasses override to supply another ButtonBaseVP.
        ButtonBaseVP vp = createButton(ourStyle, root, role);

        for (int i = 0; i < last; i += 2) {
            StyleValue name = parameters[i];

            if (name.type != StyleValue.Type.IDENTIFIER) {
                return null;
            }

            StyleValue value = parameters[i+1];

            String s = name.string;
            if ("icon".equals(s)) {
                Image icon = FormUtil.styleValueToImage(value, element, ourStyle);
                if (icon != null) {
                    vp.setIcon(icon);
                }
            } else if ("text".equals(s)) {
                String text = value.stringValue(element);
                if (text != null) {
                    vp.setText(text);
                }
            } else if ("tool-tip".equals(s)) {
                String tip = value.stringValue(element);
                if (tip != null) {
                    vp.setToolTip(tip);
                }
            } else if ("command".equals(s)) {
                String s2 = value.stringValue(element);
                if (s2 != null) {
                    // An unknown command name silently leaves the button without a command.
                    Command cmd = Commands.getCommand(s2);
                    if (cmd != null) {
                        vp.setCommand(cmd);
                    }
                }
            } else if ("parameter".equals(s)) {
                // Set even when the value is null, which clears any parameter set earlier.
                vp.setCommandParameter(value.stringValue(element));
            } else if ("menu".equals(s)) {
                // A top-level menu has no title; a value that is not a menu(...) function, or a
                // menu with no usable entries, gives null and is ignored.
                MenuSpec menuspec = parseMenuSpec(null, value, element);
                if (menuspec != null) {
                    menuspec = shareMenuSpec(menuspec);
                    vp.setMenuSpec(menuspec);
                }
            } else if ("icon-gap".equals(s)) {
                // -1 is the fallback, and any negative result leaves the gap unchanged.
                int n = FormUtil.styleValueToPixels(
                            value, element, factory, ourStyle, -1);
                if (n >= 0) {
                    vp.setIconGap(n);
                }
            } else if ("icon-position".equals(s)) {
                String s2 = value.stringValue(element);

                // 0 = left, 1 = right, 2 = top, 3 = bottom.
                int position;
                if ("right".equals(s2)) {
                    position = 1;
                } else if ("top".equals(s2)) {
                    position = 2;
                } else if ("bottom".equals(s2)) {
                    position = 3;
                } else {
                    // Any other value, null included, puts the icon on the left.
                    position = 0;
                }
                vp.setIconPosition(position);
            } else if ("select".equals(s)) {
                // Every value except "none", null included, marks the element selected.
                vp.setElementSelected(!"none".equals(value.stringValue(element)));
            }
        }

        return vp;
    }

    /**
     * Reads a menu(...) function whose arguments come in triples: name, command and parameter. A
     * trailing triple that is not complete is skipped, so 7 arguments give last = 6. A null name
     * makes the whole menu null. A blank name makes a separator. A nested menu(...) in the third
     * slot makes a submenu titled with the name. Otherwise the command is looked up, and the entry
     * is dropped if the command is unknown. A menu with no entries is null.
     */
    private static final MenuSpec parseMenuSpec(String title,
                                                StyleValue parameters,
                                                Element element) {
        if (parameters.type != StyleValue.Type.FUNCTION ||
            !"menu".equals(parameters.string)) {
            return null;
        }

        ArrayList list = new ArrayList();

        StyleValue[] a = parameters.list;
        int w = 3; // name, command, parameter
        int last = a.length/w*w;

        for (int i = 0; i < last; i += w) {
            String s = a[i].stringValue(element);
            if (s == null) {
                return null;
            }

            MenuItemSpec spec = null;

            s = s.trim();
            if (s.length() == 0) {
                spec = new MenuItemSpec(); // separator
            } else {
                StyleValue command = a[i+1];
                StyleValue parameter = a[i+2];

                if (parameter.type == StyleValue.Type.FUNCTION &&
                    "menu".equals(parameter.string)) {
                    // A nested menu that comes back null is dropped by the null check below
                    // instead of failing the outer menu.
                    spec = parseMenuSpec(s, parameter, element);
                } else {
                    String s2 = command.stringValue(element);
                    if (s2 != null) {
                        Command cmd = Commands.getCommand(s2);
                        if (cmd != null) {
                            s2 = parameter.stringValue(element);
                            spec = new MenuItemSpec(s, null, cmd, s2);
                        }
                    }
                }
            }

            if (spec != null) {
                list.add(spec);
            }
        }

        int count = list.size();
        if (count == 0) {
            return null;
        }

        MenuItemSpec[] items = new MenuItemSpec[count];
        list.toArray(items);

        return new MenuSpec(title, items);
    }

    protected ButtonBaseVP createButton(Style style,
                                        StyledElementView root,
                                        StyledElementViewPart.Role role) {
        return new CommandButtonVP(style, root, role);
    }
}

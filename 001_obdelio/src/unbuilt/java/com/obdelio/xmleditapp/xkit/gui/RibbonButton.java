/*
 * Builds one ribbon button from a `button` element and the `action` or `menu` element inside it,
 * and later translates its texts and prints it. A button is either a single action (`isMenu`
 * FALSE) or a drop-down menu (`isMenu` TRUE), and the first of these children fixes which one. For
 * a menu, the button pushes an inner `Menu` loader, so the `action` and `separator` elements that
 * follow reach that loader instead. On `</menu>` the loader pops itself and hands control back to
 * the button. Both loaders append to the same `items` array, and the button's `endElement` checks
 * the result once the element closes.
 */
package com.obdelio.xmleditapp.xkit.gui;

import com.obdelio.util.ArrayUtil;

import java.io.PrintWriter;
import java.net.URL;
import java.util.Map;

import org.xml.sax.Attributes;

final class RibbonButton extends RibbonItem
{
    /**
     * Null when the attribute is absent. A menu button needs at least this or `icon`, which
     * `endElement` enforces.
     */
    public String label; // nullable
    public URL icon; // nullable
    public URL selectedIcon; // nullable
    public String toolTip; // nullable

    // - null: no action and no menu found yet.
    // - Boolean.FALSE: the button triggers a single action.
    // - Boolean.TRUE: the button displays a menu containing actions
    //   and separators.
    public Boolean isMenu;

    /**
     * Starts as `EMPTY_LIST` when the `button` element opens and grows by reassignment, one new
     * array per appended child.
     */
    public RibbonItem [] items;

    public RibbonButton()
    {
        super(Type.BUTTON, null);
    }

    public void startElement(
        String localName, Attributes atts, GUISpec guiSpec)
    {
        // The `systemId == null` test tells the button's own opening tag apart from a `button`
        // nested inside it, because `recordLocation` runs only on the first one.
        if ("button".equals(localName)) {
            if (systemId == null) {
                recordLocation(guiSpec);

                name = getNMTOKEN(atts, "name", null);

                label = getNonEmptyToken(atts, "label", null);

                URL baseURL = guiSpec.getLocatorURL();
                icon = getURL(atts, "icon", baseURL, null);
                selectedIcon = getURL(atts, "selectedIcon", baseURL, null);

                toolTip = getNonEmptyToken(atts, "toolTip", null);

                items = RibbonItem.EMPTY_LIST;
            } else {
                unknownChildElement(localName + "3", guiSpec);
            }
        } else if ("action".equals(localName)) {
            // Only the first child may be an action. After one action, a second action or a menu
            // is rejected, so a plain button always holds one action.
            if (isMenu == null) {
                isMenu = Boolean.FALSE;

                String itemName = getNMTOKEN(atts, "name", null);
                if (itemName == null) {
                    missingOrInvalidAttribute("name", guiSpec);
                } else {
                    items = (RibbonItem[]) ArrayUtil.append(
                        items, new RibbonItem(Type.ACTION, itemName));
                }
            } else {
                invalidElement("button", guiSpec);
            }
        } else if ("menu".equals(localName)) {
            // The menu loader is pushed and then handed this same `menu` event, so it switches the
            // button to menu mode itself.
            if (isMenu == null) {
                Menu menuLoader = new Menu();
                guiSpec.pushLoader(menuLoader);
                // startElement("menu") will occur in Menu.
                menuLoader.startElement(localName, atts, guiSpec);
            } else {
                invalidElement("button", guiSpec);
            }
        } else {
            unknownChildElement(localName, guiSpec);
        }
    }

    /**
     * Inner loader for a button's menu. It writes straight into the enclosing button's `isMenu`
     * and `items`, and it accepts only actions and separators.
     */
    private final class Menu implements GUIItemLoad
    {
        public void startElement(
            String localName, Attributes atts, GUISpec guiSpec)
        {
            if ("menu".equals(localName)) {
                if (isMenu == null) {
                    isMenu = Boolean.TRUE;
                } else {
                    unknownChildElement(localName, guiSpec);
                }
            } else if ("action".equals(localName)) {
                String itemName = getNMTOKEN(atts, "name", null);
                if (itemName == null) {
                    missingOrInvalidAttribute("name", guiSpec);
                } else {
                    items = (RibbonItem[]) ArrayUtil.append(
                        items, new RibbonItem(Type.ACTION, itemName));
                }
            } else if ("separator".equals(localName)) {
                // Separators inside a menu take no `line` attribute and are always created with a
                // line.
                items = (RibbonItem[]) ArrayUtil.append(
                    items, new RibbonSeparator(true));
            } else {
                unknownChildElement(localName, guiSpec);
            }
        }

        public void endElement(
            String localName, char [] buf, int start, GUISpec guiSpec)
        {
            // Only the closing `menu` tag ends this loader, so the next event goes back to the
            // enclosing button.
            if ("menu".equals(localName)) {
                guiSpec.popLoader();

                if (items.length == 0) {
                    emptyList("menu", guiSpec);
                }
            }
        }
    }

    public void endElement(
        String localName, char [] buf, int start, GUISpec guiSpec)
    {
        if ("button".equals(localName)) {
            // Pops the loader that the parent pushed for this button (see `RibbonDiv`). An empty
            // button is reported whether or not it was meant as a menu.
            guiSpec.popLoader();

            if (items.length == 0) {
                emptyList("button", guiSpec);
            } else {
                if (isMenu == Boolean.TRUE) {
                    // A menu button with neither text nor image would have nothing to show. A
                    // single-action button passes this check even without either.
                    if (icon == null && label == null) {
                        String errorReason =
                            Msg.msg("missingOrInvalidLabelAndIcon");
                        invalidElement2(localName, errorReason, guiSpec);
                    }
                }
            }
        }
    }

    /**
     * Uses the current label and tool tip as lookup keys and replaces each only when a translation
     * exists, so unmapped texts stay as they are. It then recurses into the items.
     */
    public void translate(Map<String, String> translations)
    {
        String translation;

        if (label != null) {
            translation = (String) translations.get(label);
            if (translation != null) {
                label = translation;
            }
        }
        if (toolTip != null) {
            translation = (String) translations.get(toolTip);
            if (translation != null) {
                toolTip = translation;
            }
        }

        for (RibbonItem item : items) {
            item.translate(translations);
        }
    }

    /**
     * Prints one line with the attributes that are set, for example "button save label=Save menu".
     * Children are printed indented four more spaces than the button.
     */
    protected void list(int level, PrintWriter out)
    {
        nesting(level, out);
        out.print("button");
        if (name != null) {
            out.print(' ');
            out.print(name);
        }
        if (label != null) {
            out.print(" label=");
            out.print(label);
        }
        if (icon != null) {
            out.print(" icon=");
            out.print(icon);
        }
        if (selectedIcon != null) {
            out.print(" selectedIcon=");
            out.print(selectedIcon);
        }
        if (toolTip != null) {
            out.print(" toolTip=");
            out.print(toolTip);
        }
        if (isMenu == Boolean.TRUE) {
            out.print(" menu");
        }
        out.println();

        for (RibbonItem item : items) {
            item.list(level+4, out);
        }
    }
}

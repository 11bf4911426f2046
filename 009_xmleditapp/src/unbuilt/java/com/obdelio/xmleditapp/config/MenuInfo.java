package com.obdelio.xmleditapp.config;

import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doc.Node;
import com.obdelio.xmledit.xmlutil.Name;
import com.obdelio.xmledit.xmlutil.NamespaceToPrefixes;
import com.obdelio.xmledit.xmlutil.PrefixToNamespace;

import java.awt.MediaTracker;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.ImageIcon;
import javax.swing.KeyStroke;

public final class MenuInfo extends Info {

    public static class MenuItemSpec {
        public String label;
        public char mnemonic;
        public ImageIcon icon;
        public Location iconLocation;
        public KeyStroke accelerator;
        public String commandName;
        public String commandParameter;
    }

    public static class MenuSpec extends MenuItemSpec {
        public MenuItemSpec[] items;

        public MenuSpec() {
            items = new MenuItemSpec[0];
        }
    }

    public MenuInfo() {
        this(new MenuSpec());
    }

    public MenuInfo(MenuSpec menuSpec) {
        this.menuSpec = menuSpec;
    }

    public MenuSpec getMenuSpec() {
        return menuSpec;
    }

// Xml I/O

    public boolean load(Element elem, PrefixToNamespace ptn, ArrayList errs) {
        boolean[] insert = new boolean[1];
        MenuSpec menuSpec = parseMenuSpec(elem, insert, errs);
        if (menuSpec != null) {
            this.menuSpec = menuSpec;
            return true;
        } else {
            return false;
        }
    }

    private MenuSpec parseMenuSpec(Element elem, boolean[] insert,
        ArrayList errs) {

        String label = elem.getTokenAttribute(LABEL_ATTRIBUTE, null);
        if (label == null || label.length() == 0) {
            LoadError.add(errs, elem, "missingOrInvalidAttribute", "label");
            return null;
        }

        MenuSpec menuSpec = new MenuSpec();
        menuSpec.label = label;
        menuSpec.mnemonic = parseMnemonic(elem, label, errs);

        ArrayList range = new ArrayList();

        for (Node child = elem.getFirstChild(); child != null;
             child = child.getNextSibling()) {

            if (child instanceof Element == false) {
                continue;
            }

            Element childElem = (Element)child;
            Name name = childElem.getName();

            if (name == ITEM_ELEMENT) {
                MenuItemSpec itemSpec = parseMenuItemSpec(childElem, errs);
                if (itemSpec == null) {
                    return null;
                }

                range.add(itemSpec);
            } else if (name == SEPARATOR_ELEMENT) {
                range.add(new MenuItemSpec());
            } else if (name == INSERT_ELEMENT) {
                if (insert[0]) {
                    LoadError.add(errs, elem, "multipleInserts", "menu");
                    return null;
                }

                insert[0] = true;

                // Insert the items of the menu being replaced.
                MenuItemSpec[] items = this.menuSpec.items;
                for (int k = 0; k < items.length; ++k) {
                    range.add(items[k]);
                }
            } else if (name == MENU_ELEMENT) {
                MenuSpec menu = parseMenuSpec(childElem, insert, errs);
                if (menu == null) {
                    return null;
                }

                range.add(menu);
            } else {
                LoadError.add(
                    errs, childElem, "unknownElement", name.getLocalPart());
                return null;
            }
        }

        int count = range.size();
        if (count == 0) {
            LoadError.add(errs, elem, "invalidElement", "menu");
            return null;
        }

        menuSpec.items = new MenuItemSpec[count];
        range.toArray(menuSpec.items);

        return menuSpec;
    }

    private static final char parseMnemonic(
        Element elem, String label, ArrayList errs) {

        char mnemonic = '\u0000';

        String mnemonicString = elem.getAttribute(MNEMONIC_ATTRIBUTE);
        if (mnemonicString != null && mnemonicString.length() == 1 &&
            label.indexOf(mnemonicString.charAt(0)) >= 0) {

            mnemonic = mnemonicString.charAt(0);
        }

        return mnemonic;
    }

    private static final MenuItemSpec parseMenuItemSpec(
        Element elem, ArrayList errs) {

        String label = elem.getTokenAttribute(LABEL_ATTRIBUTE, null);
        if (label == null || label.length() == 0) {
            LoadError.add(errs, elem, "missingOrInvalidAttribute", "label");
            return null;
        }

        String commandName = elem.getTokenAttribute(COMMAND_ATTRIBUTE, null);
        if (commandName == null || commandName.length() == 0) {
            LoadError.add(errs, elem, "missingOrInvalidAttribute", "command");
            return null;
        }

        MenuItemSpec spec = new MenuItemSpec();
        spec.label = label;
        spec.mnemonic = parseMnemonic(elem, label, errs);
        spec.commandName = commandName;
        spec.commandParameter = elem.getAttribute(PARAMETER_ATTRIBUTE);

        String iconURI =
            elem.getAnyURIAttribute(ICON_ATTRIBUTE, null);

        if (iconURI != null && iconURI.length() > 0) {
            Location iconLoc = null;
            try {
                iconLoc = new Location(iconURI, elem.getLocation());
            } catch (MalformedURLException ex) {
            }

            ImageIcon icon = null;

            if (iconLoc != null) {
                icon = new ImageIcon(iconLoc.getURL());
                if (icon.getImageLoadStatus() != MediaTracker.COMPLETE) {
                    icon = null;
                }
            }

            if (icon == null) {
                LoadError.add(errs, elem, "invalidAttribute", "icon");
                return null;
            }

            spec.icon = icon;
            spec.iconLocation = iconLoc;
        }

        Element child = elem.getChildElement(0);
        if (child != null) {
            Name name = child.getName();

            if (name == ACCELERATOR_ELEMENT) {
                spec.accelerator = parseAccelerator(child, errs);
                if (spec.accelerator == null) {
                    return null;
                }
            } else {
                LoadError.add(errs, child, "unknownElement", name.getLocalPart());
                return null;
            }
        }

        return spec;
    }

    private static final KeyStroke parseAccelerator(Element elem, ArrayList errs) {
        int code = -1;

        String codeName = elem.getTokenAttribute(CODE_ATTRIBUTE, null);
        if (codeName != null) {
            code = InfoUtil.keyNameToCode(codeName);
        }
        if (code < 0) {
            LoadError.add(errs, elem, "missingOrInvalidAttribute", "code");
            return null;
        }

        int modifiers = 0;

        String modifiersString = elem.getAttribute(MODIFIERS_ATTRIBUTE);
        if (modifiersString != null) {
            modifiers = InfoUtil.parseModifiers(modifiersString, false);
            if (modifiers == -1) {
                LoadError.add(errs, elem, "invalidAttribute", "modifiers");
                return null;
            }
        }

        return KeyStroke.getKeyStroke(code, modifiers);
    }

    public void translate(HashMap labels) {
        translate(menuSpec, labels);
    }

    private static final void translate(MenuSpec menuSpec, HashMap labels) {
        MenuItemSpec[] items = menuSpec.items;

        for (int i = 0; i < items.length; ++i) {
            MenuItemSpec item = items[i];

            if (item.label != null) {
                String label = (String)labels.get(item.label);
                if (label != null) {
                    item.label = label;
                    // The old mnemonic may not occur in the translated label.
                    item.mnemonic = '\u0000';
                }
            }

            if (item instanceof MenuSpec) {
                translate((MenuSpec)item, labels);
            }
        }
    }

    public boolean save(NamespaceToPrefixes ntp, Document doc) {
        if (menuSpec.items.length == 0) {
            return false;
        }

        saveMenuSpec(menuSpec, doc.getRootElement());
        return true;
    }

    private static final void saveMenuSpec(MenuSpec spec, Element elem) {
        Element menuElem = new Element(MENU_ELEMENT);
        elem.appendChild(menuElem);

        menuElem.putAttribute(LABEL_ATTRIBUTE, spec.label);
        if (spec.mnemonic != '\u0000') {
            menuElem.putAttribute(
                MNEMONIC_ATTRIBUTE, Character.toString(spec.mnemonic));
        }

        MenuItemSpec[] items = spec.items;

        for (int i = 0; i < items.length; ++i) {
            MenuItemSpec item = items[i];

            if (item.label == null) {
                Element separatorElem = new Element(SEPARATOR_ELEMENT);
                menuElem.appendChild(separatorElem);
            } else if (item instanceof MenuSpec) {
                saveMenuSpec((MenuSpec)item, menuElem);
            } else {
                saveMenuItemSpec(item, menuElem);
            }
        }
    }

    private static final void saveMenuItemSpec(MenuItemSpec spec, Element elem) {
        Element itemElem = new Element(ITEM_ELEMENT);
        elem.appendChild(itemElem);

        itemElem.putAttribute(LABEL_ATTRIBUTE, spec.label);
        if (spec.mnemonic != '\u0000') {
            itemElem.putAttribute(
                MNEMONIC_ATTRIBUTE, Character.toString(spec.mnemonic));
        }

        if (spec.iconLocation != null) {
            itemElem.putAttribute(ICON_ATTRIBUTE, spec.iconLocation.getSystemId());
        }

        itemElem.putAttribute(COMMAND_ATTRIBUTE, spec.commandName);
 
        if (spec.commandParameter != null) {
            itemElem.putAttribute(PARAMETER_ATTRIBUTE, spec.commandParameter);
        }

        if (spec.accelerator != null) {
            Element accelElem = new Element(ACCELERATOR_ELEMENT);
            itemElem.appendChild(accelElem);

            int code = spec.accelerator.getKeyCode();
            int modifiers = spec.accelerator.getModifiers();

            accelElem.putAttribute(CODE_ATTRIBUTE, InfoUtil.keyCodeToName(code));
            if (modifiers != 0) {
                accelElem.putAttribute(MODIFIERS_ATTRIBUTE
                    , InfoUtil.formatModifiers(modifiers));
            }
        }
    }

// Private

    private MenuSpec menuSpec = null;
}

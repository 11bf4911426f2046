/*
 * Holds one action definition read from a GUI specification and turns it into an AppAction.
 * SAX-style startElement and endElement callbacks fill the fields from an action element and its
 * class, command and property children. When the action element ends, they check that a label or
 * icon exists and that exactly one of class or command is given, and they register a valid spec in
 * spec.actionSet under its name. translate swaps the label and tool tip through a map, and
 * createAction builds the action once, caching the result until resetAction is called.
 */
package com.obdelio.xmleditapp.xkit.gui;

import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.IconResource;
import com.obdelio.util.StringUtil;
import com.obdelio.util.SystemUtil;
import com.obdelio.util.XMLText;
import com.obdelio.xmledit.gadget.Binding;
import com.obdelio.xmleditapp.kit.App;
import com.obdelio.xmleditapp.kit.AppAction;
import com.obdelio.xmleditapp.kit.EditAction;
import com.obdelio.xmleditapp.kit.EditToggleAction;

import java.awt.event.KeyEvent;
import java.io.PrintWriter;
import java.net.URL;
import java.util.Map;

import javax.swing.KeyStroke;

import org.xml.sax.Attributes;

final class ActionSpec extends GUIItemSpec implements BeanPropertyList
{
    public String className; // as it was specified
    public String commandName;
    public String commandParameter;
    public String selectedParameter; // null unless this is a toggle command
    public String selectedValue;
    /**
     * Read from editingContextSensitive with a default of true, and passed to the EditAction or
     * EditToggleAction constructor.
     */
    public boolean commandIsEditingContextSensitive;
    //
    public String name;
    public String label;
    public URL icon;
    public URL selectedIcon;
    public String toolTip;
    public String accelerator;
    public String acceleratorOnMac;
    //
    public BeanProperty[] beanProperties;
    //
    // Only used at runtime to instantiate AppActions.
    private boolean created;
    /**
     * Cached result of createAction, which may be null when building failed or addPart refused the
     * action.
     */
    private AppAction action;

    public ActionSpec()
    {
    }

    // Xerces2/SAX2
    // --------------------------------------------------------------------

    public void startElement(
        String localName, Attributes attrs, GUISpec spec)
    {
        if ("action".equals(localName))
        {
            // Ignore contents of included files.
            if (systemId == null)
            {
                recordLocation(spec);

                name = getNMTOKEN(attrs, "name", null);
                if (name == null)
                    missingOrInvalidAttribute("name", spec);

                label = getNonEmptyToken(attrs, "label", null);

                URL docURL = spec.getLocatorURL();
                icon = getURL(attrs, "icon", docURL, null);

                selectedIcon = getURL(attrs, "selectedIcon", docURL, null);

                toolTip = getNonEmptyToken(attrs, "toolTip", null);

                accelerator = getNonEmptyToken(attrs, "accelerator", null);
                // Read raw and only whitespace-collapsed, so an empty value is kept; createAction
                // treats an empty value as "no accelerator" on macOS.
                acceleratorOnMac = attrs.getValue("acceleratorOnMac");
                if (acceleratorOnMac != null)
                    acceleratorOnMac = XMLText.collapseWhiteSpace(acceleratorOnMac);
            }
            else
                unknownChildElement(localName, spec);
        }
        else if ("class".equals(localName))
        {
            // Collect text data and set in endElement().
        }
        else if ("command".equals(localName))
        {
            commandName = getNMTOKEN(attrs, "name", null);
            if (commandName == null)
                missingOrInvalidAttribute("name", spec);

            commandParameter = attrs.getValue("parameter");

            selectedParameter = attrs.getValue("selectedParameter");
            selectedValue = attrs.getValue("selectedValue");
            // Defaults to "true"; the value matters only when selectedParameter makes this a
            // toggle command.
            if (selectedValue == null)
                selectedValue = "true";

            commandIsEditingContextSensitive = getBoolean(
                attrs, "editingContextSensitive", true);
        }
        else if ("property".equals(localName))
        {
            // A property element gets its own loader pushed on the spec, so its events go there.
            // BeanProperty.endElement pops it and adds the property back to this spec through
            // BeanPropertyList.
            BeanProperty prop = new BeanProperty();
            spec.pushLoader(prop);
            prop.startElement(localName, attrs, spec);
        }
        else
            unknownChildElement(localName, spec);
    }

    public void endElement(
        String localName, char[] data, int len, GUISpec spec)
    {
        if ("class".equals(localName))
        {
            // The class name comes from the text content collected between the class tags.
            className = getClassName(data, len);
        }
        else if ("command".equals(localName))
        {
        }
        else if ("action".equals(localName))
        {
            // Removes this spec from the loader stack now that its action element is complete.
            spec.popLoader();

            // An invalid spec still finishes parsing, but a null name keeps it out of actionSet.
            if (label == null && icon == null)
            {
                invalidElement2("action", Msg.msg("missingOrInvalidLabelAndIcon"),
                    spec);
                name = null;
            }

            // Exactly one of class or command is allowed. With both set, n is 2, and with neither
            // set, n is 0; either way the spec is rejected.
            int n = 0;
            if (className != null)
                ++n;
            if (commandName != null)
                ++n;
            if (n != 1)
            {
                invalidElement("action", spec);
                name = null;
            }

            if (name != null)
                spec.actionSet.put(name, this);
        }
        else
            // Property: ignore
            ;
    }

    // translate
    // --------------------------------------------------------------------

    public void translate(Map<String, String> translationMap)
    {
        // if (name != null) don't modify it!

        if (label != null)
        {
            // Label and tool tip text serve as keys into the map, and text with no entry stays
            // unchanged.
            String newLabel = translationMap.get(label);
            if (newLabel != null)
                label = newLabel;
        }

        // if (icon != null) don't modify it!
        // if (selectedIcon != null) don't modify it!

        if (toolTip != null)
        {
            String newToolTip = translationMap.get(toolTip);
            if (newToolTip != null)
                toolTip = newToolTip;
        }

        // if (accelerator != null) don't modify it!
        // if (acceleratorOnMac != null) don't modify it!

        // if (className != null) don't modify it!
        // if (commandName != null) don't modify it!
        // if (commandParameter != null) don't modify it!
        // if (selectedParameter != null) don't modify it!
        // if (selectedValue != null) don't modify it!
    }

    // addBeanProperty
    // --------------------------------------------------------------------

    public void addBeanProperty(BeanProperty prop)
    {
        // The array grows by copying into a new array one slot longer, which keeps properties in
        // parse order.
        if (beanProperties == null)
            beanProperties = new BeanProperty[]{prop};
        else
        {
            BeanProperty[] arr = new BeanProperty[beanProperties.length + 1];
            System.arraycopy(beanProperties, 0, arr, 0, beanProperties.length);
            arr[beanProperties.length] = prop;
            beanProperties = arr;
        }
    }

    // list
    // --------------------------------------------------------------------

    public void list(PrintWriter w)
    {
        // Prints a one-line summary, then "* " lines for the class, the command and each property.
        // A rejected spec prints its name as null.
        w.print("action ");
        w.print(name);

        if (label != null)
        {
            w.print(" label=");
            w.print(label);
        }

        if (icon != null)
        {
            w.print(" icon=");
            w.print(icon);
        }

        if (selectedIcon != null)
        {
            w.print(" selectedIcon=");
            w.print(selectedIcon);
        }

        if (toolTip != null)
        {
            w.print(" toolTip=");
            w.print(toolTip);
        }

        if (accelerator != null)
        {
            w.print(" accelerator=");
            w.print(accelerator);
        }

        if (acceleratorOnMac != null)
        {
            w.print(" acceleratorOnMac=");
            w.print(acceleratorOnMac);
        }

        w.println();

        if (className != null)
        {
            w.print("* class ");
            w.print(className);
            w.println();
        }

        if (commandName != null)
        {
            w.print("* command ");
            w.print(commandName);

            if (commandParameter != null)
            {
                w.print(" parameter=");
                w.print(commandParameter);
            }

            if (selectedParameter != null)
            {
                w.print(" selectedParameter=");
                w.print(selectedParameter);

                w.print(" selectedValue=");
                w.print(selectedValue);
            }

            if (!commandIsEditingContextSensitive)
                w.print(" editingContextSensitive=false");

            w.println();
        }

        if (beanProperties != null)
        {
            for (int i = 0; i < beanProperties.length; ++i)
            {
                w.print("* ");
                beanProperties[i].list(w);
            }
        }
    }

    // --------------------------------------------------------------------

    public void resetAction()
    {
        // Clears the cache so the next createAction call builds and registers a new action.
        this.created = false;
        this.action = null;
    }

    public AppAction createAction(GUISpec spec, App app)
    {
        // created is set before building, so a failed build is cached too: later calls return null
        // without retrying or reporting errors again.
        if (!created)
        {
            created = true;
            action = null;

            if (className != null)
            {
                try
                {
                    // Any failure is caught and reported, including a class that is not an
                    // AppAction (ClassCastException), and action stays null.
                    action = (AppAction)
                        Class.forName(className).newInstance();
                }
                catch (Throwable e)
                {
                    cannotInstantiate(className, e, spec);
                }
            }
            else if (commandName != null)
            {
                // A selectedParameter makes the action a toggle; otherwise it is a plain edit
                // action.
                if (selectedParameter != null)
                {
                    action = new EditToggleAction(
                        commandName, commandParameter,
                        selectedParameter, selectedValue,
                        commandIsEditingContextSensitive);
                }
                else
                {
                    action = new EditAction(
                        commandName, commandParameter,
                        commandIsEditingContextSensitive);
                }
            }

            if (action != null)
            {
                // The label may designate a mnemonic character.

                if (label != null)
                {
                    // DialogUtil derives the visible text and the mnemonic from the label, and a
                    // '\0' mnemonic means the label has none.
                    action.setLabel(DialogUtil.buttonLabel(label));

                    char mnemonic = DialogUtil.buttonMnemonic(label);
                    if (mnemonic != '\0')
                    {
                        action.setMnemonic(mnemonic);
                        action.setMnemonicIndex(
                            DialogUtil.buttonMnemonicIndex(label));
                    }
                }

                if (icon != null)
                {
                    IconResource iconResource = new IconResource(icon);
                    // An icon whose image fails to load is reported, but the action is still built
                    // without it.
                    if (iconResource.image != null)
                        action.setIcon(iconResource);
                    else
                        spec.errorList.add(new GUISpec.Error(
                                this, Msg.msg("badIcon", icon)));
                }

                if (selectedIcon != null)
                {
                    IconResource selectedIconResource = new IconResource(selectedIcon);
                    if (selectedIconResource.image != null)
                    {
                        action.setSelectedIcon(selectedIconResource);
                        // The plain icon becomes the unselected icon, so the toggle switches
                        // between both; it is null when no icon was set.
                        action.setUnselectedIcon(action.getIcon());
                    }
                    else
                        spec.errorList.add(new GUISpec.Error(
                                this, Msg.msg("badIcon", selectedIcon)));
                }

                KeyStroke accel = null;
                // On macOS a non-null acceleratorOnMac replaces accelerator. This assignment
                // writes the field itself, as does the "mod" substitution below.
                if (SystemUtil.IS_MAC_OS && acceleratorOnMac != null)
                {
                    // An empty acceleratorOnMac means: no accelerator.
                    accelerator = acceleratorOnMac;
                    if (accelerator.length() == 0)
                        accelerator = null;
                }

                if (accelerator != null)
                {
                    // accelerator="mod+$" is designed to provide identical
                    // keyboard shortcuts for Windows and macOS.
                    int index = accelerator.indexOf("mod");
                    // Every "mod" is replaced, so "mod S" becomes "meta S" on macOS and "ctrl S"
                    // elsewhere.
                    if (index >= 0)
                    {
                        String key = SystemUtil.IS_MAC_OS ? "meta" : "ctrl";
                        accelerator = StringUtil.replaceAll(
                            accelerator, "mod", key);
                    }

                    // KeyStroke.getKeyStroke returns null for text it cannot parse; the error is
                    // recorded and accel stays null.
                    accel = KeyStroke.getKeyStroke(accelerator);

                    if (accel == null)
                    {
                        spec.errorList.add(new GUISpec.Error(
                                this, Msg.msg("badAccelerator", accelerator)));
                    }
                }

                // The app is consulted even when accel is null, and only its result is set on the
                // action.
                accel = app.getAccelerator(action, accel);
                if (accel != null)
                    action.setAccelerator(accel);

                String realToolTip = toolTip;
                // Without an explicit tool tip, the label text without its mnemonic marking is
                // used, minus a trailing ellipsis: "Save As..." becomes "Save As".
                if (realToolTip == null && label != null)
                {
                    realToolTip = action.getLabel();

                    // Strip a trailing ellipsis.

                    if (realToolTip.endsWith("..."))
                    {
                        realToolTip = realToolTip.substring(
                            0, realToolTip.length() - 3);
                    }
                }

                if (realToolTip != null)
                {
                    // A key stroke appends its key text, such as " [Ctrl-S]". A stroke with an
                    // undefined key code, such as a typed character, adds nothing.
                    if (accel != null)
                    {
                        int keyCode = accel.getKeyCode();
                        if (keyCode != KeyEvent.VK_UNDEFINED)
                        {
                            StringBuilder sb = new StringBuilder(realToolTip);

                            sb.append(" [");

                            int modifiers = accel.getModifiers();
                            if (modifiers != 0)
                            {
                                sb.append(KeyEvent.getKeyModifiersText(modifiers));
                                sb.append('-');
                            }

                            sb.append(KeyEvent.getKeyText(keyCode));

                            sb.append(']');

                            realToolTip = sb.toString();
                        }
                    }
                    else if (action instanceof EditAction)
                    {
                        Binding binding = app.getBinding((EditAction)action);
                        if (binding != null && binding.isKeyBinding())
                        {
                            StringBuilder sb = new StringBuilder(realToolTip);

                            sb.append(" [");
                            sb.append(binding.triggerToString());
                            sb.append(']');

                            realToolTip = sb.toString();
                        }
                    }

                    action.setToolTip(realToolTip);
                }

                // Bean properties are applied after all standard settings, so they can override
                // any of them.
                if (beanProperties != null)
                {
                    for (BeanProperty prop: beanProperties)
                        prop.apply(action, spec);
                }

                // When addPart fails, the action is dropped, but created stays true, so no rebuild
                // is attempted.
                if (!addPart(action, name, spec, app))
                {
                    // spec.errorList may contain some errors.
                    action = null;
                }
            }
        }

        return action;
    }
}

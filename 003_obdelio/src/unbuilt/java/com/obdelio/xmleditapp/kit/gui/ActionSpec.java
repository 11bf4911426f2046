/*
 * Holds the settings read from one action element and its class, command and property children,
 * checks them when the action element closes, and later builds the one AppAction they describe.
 * startElement fills the fields as child tags start, and hands each property child to a new
 * BeanProperty pushed as the current loader. endElement takes the class name from text content,
 * validates the action and stores it in spec.actionSet under its name. createAction works from
 * these parsed fields: it instantiates either the named class or an EditAction or
 * EditToggleAction, then applies label, icons, accelerator, tooltip and bean properties, and
 * caches the result. translate swaps label and tooltip through a message map, and list prints the
 * spec as text.
 */
package com.obdelio.xmleditapp.kit.gui;

import com.obdelio.guiutil.DialogUtil;
import com.obdelio.util.StringUtil;
import com.obdelio.util.SystemUtil;
import com.obdelio.util.XMLText;
import com.obdelio.xmledit.edit.Commands;
import com.obdelio.xmledit.gadget.Binding;
import com.obdelio.xmledit.gadget.Command;
import com.obdelio.xmleditapp.kit.AppAction;
import com.obdelio.xmleditapp.kit.EditAction;
import com.obdelio.xmleditapp.kit.EditToggleAction;

import java.awt.MediaTracker;
import java.awt.event.KeyEvent;
import java.io.PrintWriter;
import java.net.URL;
import java.util.Map;

import javax.swing.ImageIcon;
import javax.swing.KeyStroke;

import org.xml.sax.Attributes;

/**
 * Each instance describes one action; the same instance is stored in spec.actionSet and later
 * turned into at most one AppAction by createAction.
 */
final class ActionSpec extends GUIItemSpec implements
    BeanPropertyList
{
    /** 
     * Fully qualified name of a class implementing an AppAction. 
     */
    public String className;

    /** 
     * If not null, name of the command registered by Commands.register
     * and implemented by className. 
     */
    public String classImplementsCommand;

    /**
     * One of the commands recognized by XXE.
     */
    public String commandName;

    /**
     * Valid only with commandName. May be null.
     */
    public String commandParameter;

    /**
     * Valid only with commandName. When non-null, command is toggle.
     */
    public String selectedParameter;

    /**
     * Paired with selectedParameter; startElement sets it to "true" when the command element has
     * no selectedValue attribute.
     */
    public String selectedValue;

    /** 
     * Valid only with commandName. True=>the commands accepted by the 
     * action applies normally to the document being edited and not to the 
     * document's source. 
     */
    public boolean commandIsEditingContextSensitive;

    /**
     * Key in spec.actionSet. May be null.
     */
    public String name;

    /**
     * Label of the action. May be null.
     */
    public String label;

    /**
     * Icon for the action. May be null.
     */
    public URL icon;

    /**
     * Selected icon for a toggle action. May be null.
     */
    public URL selectedIcon;

    /**
     * Tooltip of the action. May be null.
     */
    public String toolTip;

    /**
     * May be null. Examples: "ctrl N", "ctrl shift N".
     */
    public String accelerator;

    /**
     * When non-null, takes the place of accelerator on macOS in createAction, and an empty value
     * there leaves the action with no accelerator from the spec.
     */
    public String acceleratorOnMac;

    /**
     * Grows by one slot per addBeanProperty call, in document order; stays null while no property
     * child has been added.
     */
    public BeanProperty[] beanProperties;
    
    /**
     * Set by the first createAction call even when that call yields null, so a failed creation is
     * never retried.
     */
    private boolean created;

    /**
     * Result cached by createAction; null when instantiation failed, neither class nor command was
     * given, or addPart refused the action.
     */
    private AppAction action;

    /**
     * Receives the start tag of action itself and of each of its children; the element name picks
     * which fields are filled.
     */
    public void startElement(String name, Attributes attrs, GUISpec spec) 
    {
        if ("action".equals(name)) {
            if (this.systemId == null) {
                // First start of this element.

                recordLocation(spec);
            } else {
                // A second action start tag reaching this spec is reported as an unknown child and
                // its attributes are ignored.
                unknownChildElement(name, spec);
                return;
            }

            // action is referenced by its name.

            this.name = getNMTOKEN(attrs, "name", 
                                          null); // put in spec.actionSet
            // A missing or invalid name is reported but reading goes on; the action then stays out
            // of spec.actionSet because name remains null.
            if (this.name == null) {
                missingOrInvalidAttribute("name", spec);
            }
            this.label = getNonEmptyToken(attrs, "label", 
                                          null);// action is spec'd by label

            // Relative icon URLs are resolved against the locator URL of the spec being read.
            URL locatorURL = spec.getLocatorURL();
            this.icon = getURL(attrs, "icon", locatorURL, 
                               null);         // or icon.
            this.selectedIcon = getURL(attrs, "selectedIcon", locatorURL, 
                               null);         // or toggle icon.

            this.toolTip = getNonEmptyToken(attrs, "toolTip", 
                                            null);
            this.accelerator = getNonEmptyToken(attrs, "accelerator", 
                                            null);

            // May be missing or "" (in which case, accelerator is 
            // disabled on MacOS).
            this.acceleratorOnMac = attrs.getValue("acceleratorOnMac");
            // An absent attribute stays null, meaning no macOS override; only a present value is
            // normalized.
            if (this.acceleratorOnMac != null) {
                // Then it is only a matter of catching all the extraneous 
                // white space characters.
                this.acceleratorOnMac = XMLText.collapseWhiteSpace(
                    this.acceleratorOnMac);
            }
        } else if ("class".equals(name)) {
            // Only the implementsCommand attribute is read here; the class name itself is text
            // content, taken in endElement.
            this.classImplementsCommand = getNMTOKEN(attrs, "implementsCommand", 
                                                     null);
        } else if ("command".equals(name)) {
            this.commandName = getNMTOKEN(attrs, "name", 
                                          null);
            if (this.commandName == null) {
                missingOrInvalidAttribute("name", spec);
            }
            // Absent parameter attributes stay null; of these three, only selectedValue receives a
            // default below.
            this.commandParameter = attrs.getValue("parameter");
            this.selectedParameter = attrs.getValue("selectedParameter");
            this.selectedValue = attrs.getValue("selectedValue");
            if (this.selectedValue == null) {
                this.selectedValue = "true";
            }
            // Defaults to true, so a command is context sensitive unless the attribute turns it
            // off.
            this.commandIsEditingContextSensitive = 
                getBoolean(attrs, "editingContextSensitive", true);
        } else if ("property".equals(name)) {
            // The new BeanProperty is pushed as the loader and given this same start tag so it
            // reads its own attributes.
            BeanProperty bp = new BeanProperty();
            spec.pushLoader(bp);
            bp.startElement(name, attrs, spec);
        } else {
            unknownChildElement(name, spec);
        }
    }

    public void endElement(String name, char[] chars, int offset, GUISpec spec)
    {
        if ("class".equals(name)) {
            // The text content of the class element becomes the fully qualified class name used by
            // createAction.
            this.className = getClassName(chars, offset);
        } else if ("command".equals(name)) {
            // nothing to do.
        } else if ("action".equals(name)) {
            // The closing action tag ends this spec's turn as loader; the checks below then run on
            // the collected fields.
            spec.popLoader();

            // Parameter validation.

            if (this.label == null && this.icon == null) {
                // An action with neither label nor icon is reported, and clearing name keeps it
                // out of actionSet.
                invalidElement2("action", 
                                Msg.msg("missingOrInvalidLabelAndIcon"), spec);
                this.name = null;
            }

            // Exactly one of class and command must be given: both present gives count 2, neither
            // gives 0, and either case rejects the action.
            int count = 0;
            if (this.className != null) {
                ++count;
            }
            if (this.commandName != null) {
                ++count;
            }
            if (count != 1) {
                invalidElement("action", spec);
                this.name = null;
            }

            if (this.name != null) {
                spec.actionSet.put(this.name, this);
            }
        }
    }

    /**
     * Label and tooltip serve as keys into msgs; a key with no entry leaves the text unchanged.
     */
    public void translate(Map<String,String> msgs)
    {
        if (this.label != null) {
            String s = msgs.get(this.label);
            if (s != null) {
                this.label = s;
            }
        }

        if (this.toolTip != null) {
            String s = msgs.get(this.toolTip);
            if (s != null) {
                this.toolTip = s;
            }
        }
    }

    /**
     * Copies into a new array one slot larger on each call, keeping the order in which properties
     * were added.
     */
    public void addBeanProperty(BeanProperty bp)
    {
        if (this.beanProperties == null) {
            this.beanProperties = new BeanProperty[] { bp };
        } else {
            int length = this.beanProperties.length;

            BeanProperty[] array = new BeanProperty[length + 1];
            System.arraycopy(this.beanProperties, 0, array, 0, length);
            array[length] = bp;
            this.beanProperties = array;
        }
    }

    /**
     * Writes one summary line for the action, then one line starting with "* " for the class, the
     * command and each bean property; editingContextSensitive is printed only when false.
     */
    public void list(PrintWriter out) 
    {
        out.print("action ");
        out.print(this.name);
        if (this.label != null) {
            out.print(" label=");
            out.print(this.label);
        }
        if (this.icon != null) {
            out.print(" icon=");
            out.print(this.icon);
        }
        if (this.selectedIcon != null) {
            out.print(" selectedIcon=");
            out.print(this.selectedIcon);
        }
        if (this.toolTip != null) {
            out.print(" toolTip=");
            out.print(this.toolTip);
        }
        if (this.accelerator != null) {
            out.print(" accelerator=");
            out.print(this.accelerator);
        }
        if (this.acceleratorOnMac != null) {
            out.print(" acceleratorOnMac=");
            out.print(this.acceleratorOnMac);
        }
        out.println();

        if (this.className != null) {
            out.print("* class ");
            out.print(this.className);
            if (this.classImplementsCommand != null) {
                out.print(" implementsCommand=");
                out.print(this.classImplementsCommand);
            }
            out.println();
        }

        if (this.commandName != null) {
            out.print("* command ");
            out.print(this.commandName);
            if (this.commandParameter != null) {
                out.print(" parameter=");
                out.print(this.commandParameter);
            }
            if (this.selectedParameter != null) {
                out.print(" selectedParameter=");
                out.print(this.selectedParameter);
                out.print(" selectedValue=");
                out.print(this.selectedValue);
            }
            if (this.commandIsEditingContextSensitive == false) {
                out.print(" editingContextSensitive=");
                out.print(false);
            }
            out.println();
        }

        if (this.beanProperties != null) {
            for (int i = 0; i < this.beanProperties.length; ++i) {
                out.print("* ");
                this.beanProperties[i].list(out);
            }
        }
    }

    /**
     * Creates and initializes the action. The action is created only once;
     * subsequent calls return the same action.
     *
     * @param spec To report non-fatal errors such as missing icon.
     */
    public AppAction createAction(GUISpec spec)
    {
        if (this.created == false) {
            this.created = true;
            this.action = null;

            if (this.className != null) {
                try {
                    // Uses the no-argument constructor; any failure, including a class that is not
                    // an AppAction, is caught as Throwable and reported, leaving action null.
                    this.action = (AppAction) 
                        Class.forName(this.className).newInstance();
                } catch (Throwable e) {
                    cannotInstantiate(this.className, e, spec);
                }

                if (this.action != null && this.classImplementsCommand != null) {
                    // The instance must also implement Command, as it is cast to Command here and
                    // registered under the given command name.
                    Commands.register(this.classImplementsCommand, 
                                      (Command) this.action);
                }
            } else if (this.commandName != null) {
                // A non-null selectedParameter makes the action a toggle; otherwise it is a plain
                // EditAction.
                if (this.selectedParameter != null) {
                    this.action = 
                        new EditToggleAction(this.commandName, 
                                             this.commandParameter, 
                                             this.selectedParameter, 
                                             this.selectedValue, 
                                             this.commandIsEditingContextSensitive);
                } else {
                    this.action = 
                        new EditAction(this.commandName, 
                                       this.commandParameter,
                                       this.commandIsEditingContextSensitive);
                }
            }

            if (this.action != null) {
                if (this.label != null) {
                    // DialogUtil derives the displayed label, the mnemonic and its index from the
                    // same label text; a mnemonic of 0 means none, and then no mnemonic is set.
                    this.action.setLabel(DialogUtil.buttonLabel(this.label));
                    char mnemonic = DialogUtil.buttonMnemonic(this.label);
                    if (mnemonic != 0) {
                        this.action.setMnemonic(mnemonic);
                        this.action.setMnemonicIndex(
                            DialogUtil.buttonMnemonicIndex(label));
                    }
                }

                if (this.icon != null) {
                    ImageIcon image = 
                        new ImageIcon(icon, icon.toExternalForm());
                    // An icon whose image did not fully load is recorded as a non-fatal error in
                    // spec.errorList and not set on the action.
                    if (image.getImageLoadStatus() != MediaTracker.COMPLETE) {
                        spec.errorList.add(new GUISpec.Error(this, Msg.msg("badIcon", this.icon)));
                    } else {
                        this.action.setIcon(image);
                    }
                }

                if (this.selectedIcon != null) {
                    ImageIcon image = 
                        new ImageIcon(selectedIcon, selectedIcon.toExternalForm());
                    if (image.getImageLoadStatus() != MediaTracker.COMPLETE) {
                        spec.errorList.add(new GUISpec.Error(this, Msg.msg("badIcon", this.selectedIcon)));
                    } else {
                        this.action.setSelectedIcon(image);
                        // Records as the unselected icon whatever getIcon returns at this point,
                        // which is the plain icon set above when it loaded.
                        this.action.setUnselectedIcon(this.action.getIcon());
                    }
                }

                KeyStroke ks = null;
                // On macOS a non-null acceleratorOnMac replaces the accelerator field, and an
                // empty one clears it; this rewrites the field, so list shows the result
                // afterwards.
                if (SystemUtil.IS_MAC_OS && this.acceleratorOnMac != null) {
                    this.accelerator = this.acceleratorOnMac;
                    if (this.accelerator.length() == 0) {
                        this.accelerator = null;
                    }
                }
                if (this.accelerator != null) {
                    // Substitute "mod" with meta on the Mac, ctrl elsewhere. 
                    if (this.accelerator.indexOf("mod") >= 0) {
                        // Every "mod" is replaced, e.g. "mod shift S" becomes "meta shift S" on
                        // macOS and "ctrl shift S" elsewhere.
                        String modifier = SystemUtil.IS_MAC_OS 
                            ? "meta"
                            : "ctrl";
                        this.accelerator = StringUtil.replaceAll(this.accelerator, 
                                                                 "mod", modifier);
                    }
                    // KeyStroke.getKeyStroke returns null for text it cannot parse; that is
                    // reported and ks stays null.
                    ks = KeyStroke.getKeyStroke(this.accelerator);
                    if (ks == null) {
                        spec.errorList.add(new GUISpec.Error(this, Msg.msg("badAccelerator", this.accelerator)));
                    }
                }
                // The keystroke used is whatever the app returns for this action given ks, so it
                // may differ from the parsed one or exist when the spec gave none.
                ks = spec.app.getAccelerator(this.action, ks);
                if (ks != null) {
                    this.action.setAccelerator(ks);
                }
                
                // Uses the label as already processed by DialogUtil, e.g. a label shown as "Save
                // As..." gives the tooltip "Save As".
                if (this.toolTip == null && this.label != null) {
                    // Derive the tooltip from the label, without any
                    // trailing "...".

                    this.toolTip = this.action.getLabel();
                    if (this.toolTip.endsWith("...")) {
                        this.toolTip = this.toolTip.substring(0,
                            this.toolTip.length() - 3);
                    }
                }
                if (this.toolTip != null) {
                    if (ks != null) {
                        int keyCode = ks.getKeyCode();
                        // A keystroke for a typed character has VK_UNDEFINED as key code and gets
                        // no shortcut suffix.
                        if (keyCode != KeyEvent.VK_UNDEFINED) {
                            // E.g. "Copy [Ctrl-C]".
                            StringBuilder buf = new StringBuilder(toolTip);

                            buf.append(" [");

                            int modifiers = ks.getModifiers();
                            // With no modifiers only the key text is added, e.g. a plain F5
                            // keystroke gives " [F5]".
                            if (modifiers != 0) {
                                buf.append(
                                    KeyEvent.getKeyModifiersText(modifiers));
                                buf.append('-');
                            }
                            buf.append(KeyEvent.getKeyText(keyCode));

                            buf.append(']');

                            this.toolTip = buf.toString();
                        }
                    } else if (this.action instanceof EditAction) {
                        // Without a keystroke, an edit action can still show a key binding the app
                        // holds for it, in the binding's own trigger text.
                        Binding binding =
                            spec.app.getBinding((EditAction) this.action);

                        if (binding != null && binding.isKeyBinding()) {
                            StringBuilder buf = new StringBuilder(toolTip);

                            buf.append(" [");
                            buf.append(binding.triggerToString());
                            buf.append(']');

                            this.toolTip = buf.toString();
                        }
                    }

                    // Reached only when a tooltip was given or derived from the label; otherwise
                    // no tooltip is set.
                    this.action.setToolTip(this.toolTip);
                }
                
                // Bean properties are applied after every setting above, in the order they were
                // read.
                if (this.beanProperties != null) {
                    BeanProperty[] array = this.beanProperties;
                    for (int i = 0; i < array.length; ++i) {
                        array[i].apply(this.action, spec);
                    }
                }
                
                // When addPart rejects the action the cache becomes null, and because created
                // stays true every later call also returns null.
                if (! addPart(this.action, this.name, spec)) {
                    this.action = null;
                }
            }
        }
        
        return this.action;
    }
}

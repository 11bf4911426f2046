/*
 * Holds one action read from a GUI specification and later turns it into an AppAction. As a
 * loader, startElement and endElement receive the action element and its class, command and
 * property children. They check the result and file it in spec.actionSet under its name. Nested
 * property elements get their own BeanProperty loader, which hands itself back through
 * addBeanProperty. translate can swap label and tool tip for localized text. createAction builds
 * the action once, adds label, mnemonic, icons, accelerator and tool tip, applies the bean
 * properties and registers it through addPart.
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
import com.obdelio.xmleditapp.kit.AppToggleAction;
import com.obdelio.xmleditapp.kit.EditAction;
import com.obdelio.xmleditapp.kit.EditToggleAction;

import java.awt.MediaTracker;
import java.awt.event.KeyEvent;
import java.io.PrintWriter;
import java.net.URL;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.KeyStroke;

import org.xml.sax.Attributes;

/*package*/ final class ActionSpec extends GUIItemSpec implements BeanPropertyList {
	/**
	 * Set from the text of the class child; exactly one of className and commandName must be
	 * non-null for the action to be kept.
	 */
	public String className;
	/**
	 * When set, the instantiated class is also registered as a command under this name.
	 */
	public String classImplementsCommand;
	public String commandName;
	public String commandParameter;
	/**
	 * Defaults to true when the command element omits editingContextSensitive.
	 */
	public boolean commandIsEditingContextSensitive;
	public String name;
	public String label;
	/**
	 * Icon URLs are resolved against the specification's locator URL.
	 */
	public URL icon;
	public URL selectedIcon;
	public String toolTip;
	/**
	 * Keystroke text in KeyStroke.getKeyStroke syntax, where mod stands for the platform's menu
	 * modifier; createAction overwrites it with the resolved form, so list shows that form
	 * afterwards.
	 */
	public String accelerator;
	/**
	 * Unlike the other attributes, kept even when it is empty after whitespace collapsing, because
	 * an empty value means no accelerator on Mac OS.
	 */
	public String acceleratorOnMac;
	/**
	 * Kept in document order and applied in that order.
	 */
	public BeanProperty[] beanProperties;

	// ---

	private boolean created;
	/**
	 * Cached result of createAction; the created flag makes the first call's outcome final, null
	 * included.
	 */
	private AppAction action;

	@Override
	public void startElement(String name, Attributes attributes, GUISpec spec) {
		if ("action".equals(name)) {
			// The action element is read only while systemId is null; otherwise a nested action is
			// reported as an unknown child.
			if (systemId == null) {
				recordLocation(spec);

				// The name is the key in spec.actionSet; endElement clears it when the element
				// proves invalid, so the action is not stored.
				this.name = getNMTOKEN(attributes, "name", null);
				if (this.name == null)
					missingOrInvalidAttribute("name", spec);

				this.label = getNonEmptyToken(attributes, "label", null);

				URL locatorURL = spec.getLocatorURL();

				this.icon =
					getURL(attributes, "icon", locatorURL, null);
				this.selectedIcon =
					getURL(attributes, "selectedIcon", locatorURL, null);

				this.toolTip =
					getNonEmptyToken(attributes, "toolTip", null);

				this.accelerator =
					getNonEmptyToken(attributes, "accelerator", null);

				this.acceleratorOnMac = attributes.getValue("acceleratorOnMac");
				if (this.acceleratorOnMac != null) {
					this.acceleratorOnMac =
						XMLText.collapseWhiteSpace(this.acceleratorOnMac);
				}
			} else
				unknownChildElement(name, spec);

		} else if ("class".equals(name)) {
			// Only the attribute is read here; the class name itself is the element's text, taken
			// in endElement.
			this.classImplementsCommand =
				getNMTOKEN(attributes, "implementsCommand", null);

		} else if ("command".equals(name)) {
			this.commandName = getNMTOKEN(attributes, "name", null);
			if (this.commandName == null)
				missingOrInvalidAttribute("name", spec);

			this.commandParameter =
				getNonEmptyToken(attributes, "parameter", null);
			this.commandIsEditingContextSensitive =
				getBoolean(attributes, "editingContextSensitive", true);

		} else if ("property".equals(name)) {
			// The new loader is pushed before the start event is forwarded to it, so it records
			// its own location and attributes and gets the following events until its end element
			// pops it.
			BeanProperty beanProperty = new BeanProperty();
			spec.pushLoader(beanProperty);
			beanProperty.startElement(name, attributes, spec);

		} else
			unknownChildElement(name, spec);
	}

	@Override
	public void endElement(String name, char[] chars, int start, GUISpec spec) {
		if ("class".equals(name)) {
			this.className = getClassName(chars, start);

		} else if ("command".equals(name)) {
			// Nothing.

		} else if ("action".equals(name)) {
			// Removes this loader from the loader stack only for the action end; class and command
			// ends are children and keep it current.
			spec.popLoader();

			// Either a label or an icon is needed to show the action; clearing name makes the
			// final check skip storing it.
			if (this.label == null && this.icon == null) {
				invalidElement2("action",
					Msg.msg("missingOrInvalidLabelAndIcon"), spec);
				this.name = null;
			}

			// Exactly one of class and command must be given: both (count 2) or neither (count 0)
			// makes the action invalid.
			int count = 0;
			if (this.className != null)
				++count;
			if (this.commandName != null)
				++count;
			if (count != 1) {
				invalidElement("action", spec);
				this.name = null;
			}

			if (this.name != null)
				spec.actionSet.put(this.name, this);
		}
	}

	@Override
	public void translate(Map<String, String> messages) {
		// label and toolTip serve as keys into messages; a text with no entry is kept as is.
		if (this.label != null) {
			String translation = messages.get(this.label);
			if (translation != null)
				this.label = translation;
		}

		if (this.toolTip != null) {
			String translation = messages.get(this.toolTip);
			if (translation != null)
				this.toolTip = translation;
		}
	}

	@Override
	public void addBeanProperty(BeanProperty beanProperty) {
		// Grows the array by one per property, copying the old entries, so properties keep their
		// document order.
		if (this.beanProperties == null)
			this.beanProperties = new BeanProperty[] { beanProperty };
		else {
			int n = this.beanProperties.length;
			BeanProperty[] array = new BeanProperty[n + 1];
			System.arraycopy(this.beanProperties, 0, array, 0, n);
			array[n] = beanProperty;
			this.beanProperties = array;
		}
	}

	// ---

	@Override
	public void list(PrintWriter out) {
		// Prints the action on one line, then one line starting with "* " for its class, its
		// command and each bean property.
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
			// Only the non-default false value is printed.
			if (!this.commandIsEditingContextSensitive)
				out.print(" editingContextSensitive=false");
			out.println();
		}

		if (this.beanProperties != null) {
			for (int i = 0; i < this.beanProperties.length; ++i) {
				out.print("* ");
				this.beanProperties[i].list(out);
			}
		}
	}

	// ---

	public AppAction createAction(GUISpec spec) {
		// Runs only on the first call; later calls return the cached action, which is null if
		// creation failed, without repeating errors.
		if (!this.created) {
			this.created = true;
			this.action = null;

			// Create action.

			if (this.className != null) {
				try {
					// Needs a public no-argument constructor; any failure, including a missing
					// class or one that is not an AppAction, is reported and leaves action null.
					this.action = (AppAction)
						Class.forName(this.className).newInstance();
				} catch (Throwable x) {
					cannotInstantiate(this.className, x, spec);
				}

				// The cast requires the instantiated class to also implement Command, and it sits
				// outside the try.
				if (this.action != null && this.classImplementsCommand != null)
					Commands.register(classImplementsCommand,
						(Command) this.action);

			} else if (this.commandName != null) {
				this.action = new EditAction(this.commandName,
					this.commandParameter,
					this.commandIsEditingContextSensitive);
			}

			if (this.action != null) {
				if (this.label != null) {
					this.action.setLabel(DialogUtil.buttonLabel(this.label));

					// A zero mnemonic means the label marks none, so the action keeps its default.
					char mnemonic = DialogUtil.buttonMnemonic(this.label);
					if (mnemonic != 0)
						this.action.setMnemonic(mnemonic);
				}

				if (this.icon != null) {
					ImageIcon normalIcon = new ImageIcon(this.icon);

					// ImageIcon loads the URL when constructed; any status other than COMPLETE is
					// recorded as an error and the icon is not set.
					if (normalIcon.getImageLoadStatus() !=
						MediaTracker.COMPLETE) {

						spec.errorList.add(new GUISpec.Error(this,
							Msg.msg("badIcon", this.icon)));
					} else
						this.action.setIcon(normalIcon);
				}

				// Only toggle actions use a selected icon; for them the unselected icon is the
				// normal icon set just above, so this block must follow it. Other action types
				// ignore selectedIcon.
				if (this.selectedIcon != null) {
					ImageIcon selectedIcon =
						new ImageIcon(this.selectedIcon);

					if (selectedIcon.getImageLoadStatus() !=
						MediaTracker.COMPLETE) {

						spec.errorList.add(new GUISpec.Error(this,
							Msg.msg("badIcon", this.selectedIcon)));
					} else if (this.action instanceof AppToggleAction) {
						((AppToggleAction) this.action).setSelectedIcon(
							selectedIcon);

						Icon icon = this.action.getIcon();
						if (icon != null) {
							((AppToggleAction) this.action).setUnselectedIcon(
								icon);
						}
					} else if (this.action instanceof EditToggleAction) {
						((EditToggleAction) this.action).setSelectedIcon(
							selectedIcon);

						Icon icon = this.action.getIcon();
						if (icon != null) {
							((EditToggleAction) this.action).setUnselectedIcon(
								icon);
						}
					}
				}

				KeyStroke defaultAccel = null;

				// On Mac OS a non-null acceleratorOnMac replaces accelerator, and an empty one
				// removes it.
				if (SystemUtil.IS_MAC_OS && this.acceleratorOnMac != null) {
					this.accelerator = this.acceleratorOnMac;
					if (this.accelerator.length() == 0)
						this.accelerator = null;
				}

				if (this.accelerator != null) {
					// mod becomes meta on Mac OS and ctrl elsewhere, so "mod S" turns into "ctrl
					// S" off Mac OS; every occurrence of the substring is replaced.
					if (this.accelerator.indexOf("mod") >= 0) {
						String modifier = (SystemUtil.IS_MAC_OS ?
							"meta" : "ctrl");

						this.accelerator = StringUtil.replaceAll(
							this.accelerator, "mod", modifier);
					}

					// getKeyStroke returns null for text it cannot parse; the error is recorded
					// and a null default is passed on.
					defaultAccel = KeyStroke.getKeyStroke(this.accelerator);
					if (defaultAccel == null) {
						spec.errorList.add(new GUISpec.Error(this,
							Msg.msg("badAccelerator", this.accelerator)));
					}
				}

				// Load or install accelerator.

				KeyStroke accel = spec.app.getAccelerator(this.action,
					defaultAccel);
				// What gets installed is the value returned by spec.app.getAccelerator, not
				// defaultAccel itself; a null result installs nothing.
				if (accel != null)
					this.action.setAccelerator(accel);

				// Install tooltip.

				if (this.toolTip == null && this.label != null) {
					// Without an explicit tool tip the action's label is reused with a trailing
					// ellipsis dropped: "Save As..." gives "Save As".
					this.toolTip = this.action.getLabel();
					if (this.toolTip.endsWith("..."))
						this.toolTip = this.toolTip.substring(0,
							this.toolTip.length() - 3);
				}

				if (this.toolTip != null) {
					// Show the accelerator (or key binding) between brackets.

					if (accel != null) {
						// Typed-key strokes have no key code (VK_UNDEFINED), so nothing is
						// appended for them. Otherwise ctrl S yields modifier text such as "Ctrl"
						// and key text "S", giving "Save [Ctrl-S]".
						int vk = accel.getKeyCode();
						if (vk != KeyEvent.VK_UNDEFINED) {
							StringBuilder buf = new StringBuilder(this.toolTip);
							buf.append(" [");

							int modifiers = accel.getModifiers();
							if (modifiers != 0) {
								buf.append(KeyEvent.getKeyModifiersText(
									modifiers));
								buf.append('-');
							}

							buf.append(KeyEvent.getKeyText(vk));

							buf.append(']');
							this.toolTip = buf.toString();
						}
					} else if (this.action instanceof EditAction) {
						// Without an accelerator, an edit action shows its key binding instead if
						// the application has one; other kinds of binding are not shown.
						Binding binding =
							spec.app.getBinding((EditAction) this.action);
						if (binding != null && binding.isKeyBinding()) {
							StringBuilder buf = new StringBuilder(this.toolTip);
							buf.append(" [");
							buf.append(binding.triggerToString());
							buf.append(']');
							this.toolTip = buf.toString();
						}
					}

					this.action.setToolTip(this.toolTip);
				}

				// Must be done once the action has been created.

				if (this.beanProperties != null) {
					// Setters run after label, icons, accelerator and tool tip, so a property
					// naming one of these overrides the value set above.
					for (int i = 0; i < this.beanProperties.length; ++i)
						this.beanProperties[i].apply(this.action, spec);
				}

				// If addPart rejects the action, null is returned and cached.
				if (!addPart(this.action, this.name, spec))
					this.action = null;
			}
		}

		return this.action;
	}
}

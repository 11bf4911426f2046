/*
 * Builds an editable Swing widget for each XHTML input element, choosing the widget class from the
 * type attribute. Each widget is registered with the mapper's custom view manager, which drives
 * its life cycle: customViewAdded loads state from the element, elementChanged reloads it after
 * document edits, commitChanges writes pending edits back and customViewRemoved detaches it.
 * Text-like widgets keep a needCommit flag that is raised on the first keystroke and only then
 * cause a write of the value attribute. Toggle and button widgets write their attributes as soon
 * as the user acts, so they have nothing to commit.
 */
package com.obdelio.xmleditapp.xhtml;

import com.obdelio.xmledit.awtutil.ImageResource;
import com.obdelio.xmledit.dialog.DialogUtil;
import com.obdelio.xmledit.doc.DocumentEvent;
import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.edit.DocumentUtil;
import com.obdelio.xmledit.edit.EditUtil;
import com.obdelio.xmledit.gadget.ComponentWrapper;
import com.obdelio.xmledit.gadget.WrappedComponent;
import com.obdelio.xmledit.imagetoolkit.ImageToolkits;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledgadget.TextLines;
import com.obdelio.xmledit.styledview.ComponentFactory;
import com.obdelio.xmledit.styledview.CustomViewManager.BasicElementEditor;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.stylesheet.StyleValue;
import com.obdelio.xmledit.xmlutil.Name;
import com.obdelio.xmledit.xmlutil.Namespace;
import com.obdelio.xmleditapp.xmlapputil.ComponentUtil;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.event.DocumentListener;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;
import javax.swing.text.Keymap;

public class Input implements ComponentFactory
{
	private static final Name TYPE =
		Name.get(Namespace.NONE, "type");

	private static final Name NAME =
		Name.get(Namespace.NONE, "name");

	private static final Name VALUE =
		Name.get(Namespace.NONE, "value");

	private static final Name CHECKED =
		Name.get(Namespace.NONE, "checked");

	private static final Name SRC =
		Name.get(Namespace.NONE, "src");

	private static final Name SIZE =
		Name.get(Namespace.NONE, "size");

	private static final Name MAXLENGTH =
		Name.get(Namespace.NONE, "maxlength");

	private static final Name READONLY =
		Name.get(Namespace.NONE, "readonly");

	private static final Name DISABLED =
		Name.get(Namespace.NONE, "disabled");

// public

	public Input()
	{}

	// Implementation of com.obdelio.xmledit.styledview.ComponentFactory.

	public Component createComponent(
		Element element, Style style, StyleValue[] styleProperties,
		StyledViewFactory mapper, boolean[] didNotCreate)
	{
		// Registers the type attribute of input elements with the mapper as a dependency, since
		// the widget class is picked from that attribute below.
		mapper.addDependency(null, "input", Namespace.NONE, "type");

		JComponent result = null;

		String type = element.getAttribute(TYPE);

		if (type == null) {
			// A missing type attribute yields a text field, the same as type="text".
			type = "text"; // default.
		}

		if ("text".equals(type)) {
			result = new XHTMLText(element);
		} else if ("password".equals(type)) {
			result = new XHTMLPassword(element);
		} else if ("file".equals(type)) {
			result = new XHTMLFile(element);
		} else if ("checkbox".equals(type)) {
			result = new XHTMLCheckbox(element);
		} else if ("radio".equals(type)) {
			result = new XHTMLRadio(element, mapper);
		} else if ("button".equals(type)) {
			result = new XHTMLButton(element);
		} else if ("reset".equals(type)) {
			result = new XHTMLReset(element);
		} else if ("submit".equals(type)) {
			result = new XHTMLSubmit(element);
		} else if ("image".equals(type)) {
			result = new XHTMLImage(element);
		}
		// else: type="hidden", unknown type attribute.

		if (result != null) {
			// The cast holds because every class constructed above implements BasicElementEditor.
			mapper.getCustomViewManager().add((BasicElementEditor)result, element);
			ComponentUtil.addFocusGainedListener(result, element, mapper);
		}

		return result;
	}

// internal

	static class XHTMLText extends JTextField
		implements WrappedComponent, TextLines, BasicElementEditor
	{
		/**
		 * Package-visible so that XHTMLFile can read the element's disabled attribute through its
		 * inner field.
		 */
		Element element;

		private ComponentWrapper componentWrapper;

		/**
		 * True while the field holds text not yet written to the value attribute; it gates both
		 * commit and the Escape revert.
		 */
		boolean needCommit;

		public XHTMLText(Element element)
		{
			super();
			this.element = element;

			setColumns(20);

			getDocument().addDocumentListener(new DocumentListener() {
				public void insertUpdate(
					javax.swing.event.DocumentEvent event)
				{
					needCommit();
				}

				public void removeUpdate(
					javax.swing.event.DocumentEvent event)
				{
					needCommit();
				}

				public void changedUpdate(
					javax.swing.event.DocumentEvent event)
				{}

				private void needCommit()
				{
					// Only the first edit after a clean state reports pending changes to the
					// document, so a run of keystrokes notifies it once.
					if (!needCommit) {
						needCommit = true;
						DocumentUtil.pendingChanges(element.getDocument());
					}
				}
			});

			// Enter fires the action event, which writes the text to the element.
			addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent event)
				{
					commit();
				}
			});

			// An unnamed keymap whose parent is the current one, so the Escape binding is added
			// for this field alone and all other bindings are inherited.
			Keymap keymap = JTextComponent.addKeymap(null, getKeymap());

			keymap.addActionForKeyStroke(
				KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
				new AbstractAction() {
					public void actionPerformed(ActionEvent event)
					{
						if (needCommit) {
							// Escape discards unsaved typing by reloading the text from the value
							// attribute.
							elementChanged(null);
						}
					}
				});

			setKeymap(keymap);

			// Leaving the field writes the text, so edits are not lost when focus moves elsewhere.
			addFocusListener(new FocusAdapter() {
				public void focusLost(FocusEvent event)
				{
					commit();
				}
			});
		}

		// Overriden.

		@Override
		protected Document createDefaultModel()
		{
			// Called from the JTextField constructor; refreshXHTMLText depends on the model being
			// a LimitedDocument when it casts it.
			return new LimitedDocument();
		}

		// Interface WrappedComponent.

		public void setComponentWrapper(ComponentWrapper componentWrapper)
		{
			this.componentWrapper = componentWrapper;
		}

		public ComponentWrapper getComponentWrapper()
		{
			return componentWrapper;
		}

		// Interface TextLines.

		public int getFirstBaseLine()
		{
			return ComponentUtil.getFirstBaseLine(this);
		}

		public int getLastBaseLine()
		{
			// A one-line field, so its first and last baselines coincide.
			return getFirstBaseLine();
		}

		// Interface CustomViewManager.BasicElementEditor.

		public void customViewAdded()
		{
			// Fills the field from the element's attributes when the view first appears.
			elementChanged(null);
		}

		public void customViewRemoved()
		{}

		public void commitChanges()
		{
			commit();
		}

		public void elementChanged(DocumentEvent[] unused)
		{
			// Raising the flag before setText means the document events it fires find needCommit
			// already true and do not report pending changes; clearing it afterwards marks the
			// reloaded text as clean.
			needCommit = true;
			refreshXHTMLText(this, element, componentWrapper);
			needCommit = false;
		}

		// end of CustomViewManager.BasicElementEditor.

		// implementation

		void commit()
		{
			if (needCommit) {
				// Nothing is written unless the user has typed since the last reload.
				EditUtil.putAttribute(element, VALUE, getText());
			}
		}
	}

	/**
	 * Copies the element's maxlength, value, size, readonly and disabled attributes onto a text or
	 * password field.
	 */
	private static final void refreshXHTMLText(
		JTextField textField, Element element, ComponentWrapper componentWrapper)
	{
		// maxlength

		int maxLength = element.getIntAttribute(MAXLENGTH, -1);
		// A missing attribute reads as -1, so both absent and non-positive maxlength mean no
		// limit.
		if (maxLength <= 0) {
			maxLength = Integer.MAX_VALUE;
		}

		LimitedDocument document =
			(LimitedDocument)textField.getDocument();
		if (document.getMaxLength() != maxLength) {
			// The limit is applied before setText so an over-long value is cut on insert; with
			// maxlength 5 and value "abcdefgh" the field shows "abcde".
			document.setMaxLength(maxLength);
		}

		// value

		String value = element.getAttribute(VALUE);
		if (value == null) {
			value = "";
		}

		textField.setText(value);

		// size

		int columns = element.getIntAttribute(SIZE, -1);
		// Absent or non-positive size falls back to the 20 columns set in the constructors.
		if (columns <= 0) {
			columns = 20;
		}

		if (textField.getColumns() != columns) {
			textField.setColumns(columns);
			// The wrapper is refreshed only when the column count actually changes, since that is
			// what alters the field's preferred width.
			if (componentWrapper != null) {
				componentWrapper.refresh();
			}
		}

		// readonly

		textField.setEditable(!element.hasAttribute(READONLY));

		// disabled

		textField.setEnabled(!element.hasAttribute(DISABLED));
	}

	/**
	 * Behaves like XHTMLText, with the value typed into a masked password field.
	 */
	static class XHTMLPassword extends JPasswordField
		implements WrappedComponent, TextLines, BasicElementEditor
	{
		private Element element;

		private ComponentWrapper componentWrapper;

		boolean needCommit;

		public XHTMLPassword(Element element)
		{
			super();
			this.element = element;

			setColumns(20);

			getDocument().addDocumentListener(new DocumentListener() {
				public void insertUpdate(
					javax.swing.event.DocumentEvent event)
				{
					needCommit();
				}

				public void removeUpdate(
					javax.swing.event.DocumentEvent event)
				{
					needCommit();
				}

				public void changedUpdate(
					javax.swing.event.DocumentEvent event)
				{}

				private void needCommit()
				{
					if (!needCommit) {
						needCommit = true;
						DocumentUtil.pendingChanges(element.getDocument());
					}
				}
			});

			addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent event)
				{
					commit();
				}
			});

			Keymap keymap = JTextComponent.addKeymap(null, getKeymap());

			keymap.addActionForKeyStroke(
				KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
				new AbstractAction() {
					public void actionPerformed(ActionEvent event)
					{
						if (needCommit) {
							elementChanged(null);
						}
					}
				});

			setKeymap(keymap);

			addFocusListener(new FocusAdapter() {
				public void focusLost(FocusEvent event)
				{
					commit();
				}
			});
		}

		// Overriden.

		@Override
		protected Document createDefaultModel()
		{
			return new LimitedDocument();
		}

		// Interface WrappedComponent.

		public void setComponentWrapper(ComponentWrapper componentWrapper)
		{
			this.componentWrapper = componentWrapper;
		}

		public ComponentWrapper getComponentWrapper()
		{
			return componentWrapper;
		}

		// Interface TextLines.

		public int getFirstBaseLine()
		{
			return ComponentUtil.getFirstBaseLine(this);
		}

		public int getLastBaseLine()
		{
			return getFirstBaseLine();
		}

		// Interface CustomViewManager.BasicElementEditor.

		public void customViewAdded()
		{
			elementChanged(null);
		}

		public void customViewRemoved()
		{}

		public void commitChanges()
		{
			commit();
		}

		public void elementChanged(DocumentEvent[] unused)
		{
			needCommit = true;
			refreshXHTMLText(this, element, componentWrapper);
			needCommit = false;
		}

		// end of CustomViewManager.BasicElementEditor.

		// implementation

		final void commit()
		{
			if (needCommit) {
				char[] password = getPassword();
				// The masked characters are written to the value attribute as plain text, like an
				// ordinary text field.
				String value = new String(password);
				EditUtil.putAttribute(element, VALUE, value);
			}
		}
	}

	/**
	 * Pairs a text field for the file path with a browse button that fills and commits it.
	 */
	private static class XHTMLFile extends JPanel
		implements WrappedComponent, TextLines, BasicElementEditor, ActionListener
	{
		private XHTMLText field;
		private JButton button;

		public XHTMLFile(Element element)
		{
			super();

			setOpaque(false);
			// JPanel's default layout is a FlowLayout, so the cast holds; zero gaps keep the field
			// and button flush together.
			FlowLayout layout = (FlowLayout)getLayout();
			layout.setHgap(0);
			layout.setVgap(0);

			field = new XHTMLText(element);
			add(field);

			button = new JButton(
				new ImageIcon(ImageResource.get(getClass(), "browse.gif")));
			DialogUtil.setIconic(button);
			button.setToolTipText("Select a file...");
			button.addActionListener(this);
			add(button);
		}

		// ActionListener.

		public void actionPerformed(ActionEvent event)
		{
			String filename = selectOpenFile();
			if (filename == null) {
				return;
			}

			// setText fires the field's document listener, which raises needCommit, so the commit
			// that follows does write the chosen path.
			field.setText(filename);
			field.commit();
		}

		// implementation

		private String selectOpenFile()
		{
			// The chooser starts in the directory of the current path when that directory exists.
			File file = new File(field.getText());
			File dir = file.getParentFile();
			if (dir == null || !dir.isDirectory()) {
				file = null;
			}

			if (file == null) {
				// Otherwise a dummy relative name is made absolute so its parent is the working
				// directory; an empty field gives new File("") with no parent and lands here.
				file = new File("any");
			}
			file = file.getAbsoluteFile();
			dir = file.getParentFile();

			JFileChooser chooser = new JFileChooser(dir);
			chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);

			String result = null;

			if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
				File selectedFile = chooser.getSelectedFile();
				result = selectedFile.getAbsolutePath();
			}

			// Null when the dialog is cancelled, which makes actionPerformed leave the field
			// unchanged.
			return result;
		}

		// Interface WrappedComponent.

		public void setComponentWrapper(ComponentWrapper componentWrapper)
		{
			// Wrapper calls go to the inner field so that a change in its size attribute refreshes
			// the wrapper around the whole panel.
			field.setComponentWrapper(componentWrapper);
		}

		public ComponentWrapper getComponentWrapper()
		{
			return field.getComponentWrapper();
		}

		// Interface TextLines.

		public int getFirstBaseLine()
		{
			return ComponentUtil.getFirstBaseLine(this);
		}

		public int getLastBaseLine()
		{
			return getFirstBaseLine();
		}

		// Interface CustomViewManager.BasicElementEditor.

		public void customViewAdded()
		{
			elementChanged(null);
		}

		public void customViewRemoved()
		{}

		public void commitChanges()
		{
			field.commitChanges();
		}

		public void elementChanged(DocumentEvent[] unused)
		{
			field.elementChanged(unused);

			// disabled

			button.setEnabled(!field.element.hasAttribute(DISABLED));
		}

		// end of CustomViewManager.BasicElementEditor.
	}

	/**
	 * One zero margin instance shared by the checkbox and radio widgets.
	 */
	private static final Insets NO_MARGIN = new Insets(0, 0, 0, 0);

	private static class XHTMLCheckbox extends JCheckBox
		implements WrappedComponent, TextLines, BasicElementEditor
	{
		private Element element;

		private ComponentWrapper componentWrapper;

		public XHTMLCheckbox(Element element)
		{
			super();
			this.element = element;

			setHorizontalAlignment(JCheckBox.CENTER);

			setMargin(NO_MARGIN);

			setOpaque(false);

			addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent event)
				{
					// The toggle is decided from the element's checked attribute, not the button's
					// state, and the widget itself is updated later through elementChanged.
					if (XHTMLCheckbox.this.element.hasAttribute(CHECKED)) {
						// checked ==> not checked.
						EditUtil.removeAttribute(XHTMLCheckbox.this.element, CHECKED);
					} else {
						// not checked ==> checked.
						EditUtil.putAttribute(XHTMLCheckbox.this.element, CHECKED, "checked");
					}
				}
			});
		}

		// Interface WrappedComponent.

		public void setComponentWrapper(ComponentWrapper componentWrapper)
		{
			this.componentWrapper = componentWrapper;
		}

		public ComponentWrapper getComponentWrapper()
		{
			return componentWrapper;
		}

		// Interface TextLines.

		public int getFirstBaseLine()
		{
			return ComponentUtil.getFirstBaseLine(this);
		}

		public int getLastBaseLine()
		{
			return getFirstBaseLine();
		}

		// Interface CustomViewManager.BasicElementEditor.

		public void customViewAdded()
		{
			elementChanged(null);
		}

		public void customViewRemoved()
		{}

		/**
		 * Every click already writes the attribute, so nothing is pending.
		 */
		public void commitChanges()
		{}

		public void elementChanged(DocumentEvent[] unused)
		{
			refreshXHTMLToggle(this, element, componentWrapper);
		}

		// end of CustomViewManager.BasicElementEditor.
	}

	/**
	 * Syncs a checkbox or radio with the element's checked, size and disabled attributes,
	 * refreshing the wrapper only when the preferred size changes.
	 */
	private static final void refreshXHTMLToggle(
		JToggleButton toggle, Element element, ComponentWrapper componentWrapper)
	{
		Dimension savPref = toggle.getPreferredSize();

		// size, checked

		boolean _checked = element.hasAttribute(CHECKED);
		if (_checked != toggle.isSelected()) {
			// Selection goes through ButtonGroupUtil, and only when it differs from the checked
			// attribute.
			ButtonGroupUtil.setSelected(toggle, _checked);
		}

		int width = element.getIntAttribute(SIZE, -1);

		Dimension pref;
		if (width > 0) {
			// Clearing the override first lets getPreferredSize return the natural size; size 40
			// with a natural 18x18 gives 40x18.
			toggle.setPreferredSize(null);
			pref = toggle.getPreferredSize();
			pref.width = width;
			toggle.setPreferredSize(pref);
		} else {
			toggle.setPreferredSize(null);
			pref = toggle.getPreferredSize();
		}

		if (!pref.equals(savPref) && componentWrapper != null) {
			componentWrapper.refresh();
		}

		// disabled

		toggle.setEnabled(!element.hasAttribute(DISABLED));
	}

	private static class XHTMLRadio extends JRadioButton
		implements WrappedComponent, TextLines, BasicElementEditor
	{
		private Element element;

		/**
		 * Holds the mapper from createComponent; ButtonGroupUtil keys groups by this object
		 * together with the name attribute.
		 */
		private Object radioGroupNamespace;
		/**
		 * Name of the group this radio has joined, or null when it belongs to none.
		 */
		private String radioGroupName;

		private ComponentWrapper componentWrapper;

		/**
		 * Set during elementChanged so selection changes made while syncing from the element are
		 * not written back to it.
		 */
		private boolean refreshing;

		public XHTMLRadio(Element element, Object radioGroupNamespace)
		{
			super();
			this.element = element;
			this.radioGroupNamespace = radioGroupNamespace;
			this.radioGroupName = null;

			setHorizontalAlignment(JCheckBox.CENTER);

			setMargin(NO_MARGIN);

			setOpaque(false);

			addItemListener(new ItemListener() {
				public void itemStateChanged(ItemEvent event)
				{
					if (refreshing) {
						return;
					}

					// The listener sees both selection and deselection, adding or removing checked
					// only when it differs from the button state.
					boolean selected = isSelected();
					boolean hasAttribute = XHTMLRadio.this.element.hasAttribute(CHECKED);
					if (selected && !hasAttribute) {
						EditUtil.putAttribute(XHTMLRadio.this.element, CHECKED, "checked");
					} else if (!selected && hasAttribute) {
						EditUtil.removeAttribute(XHTMLRadio.this.element, CHECKED);
					}
				}
			});
		}

		// Interface WrappedComponent.

		public void setComponentWrapper(ComponentWrapper componentWrapper)
		{
			this.componentWrapper = componentWrapper;
		}

		public ComponentWrapper getComponentWrapper()
		{
			return componentWrapper;
		}

		// Interface TextLines.

		public int getFirstBaseLine()
		{
			return ComponentUtil.getFirstBaseLine(this);
		}

		public int getLastBaseLine()
		{
			return getFirstBaseLine();
		}

		// Interface CustomViewManager.BasicElementEditor.

		public void customViewAdded()
		{
			elementChanged(null);
		}

		public void customViewRemoved()
		{
			// Leaves the button group when the view goes away so the group keeps no reference to a
			// detached widget.
			if (radioGroupName != null) {
				ButtonGroupUtil.removeFromButtonGroup(this, radioGroupNamespace,
													  radioGroupName);
				radioGroupName = null;
			}
		}

		public void commitChanges()
		{}

		public void elementChanged(DocumentEvent[] unused)
		{
			refreshing = true;

			// name

			String _name = element.getAttribute(NAME);

			// Same group when both names are null or both equal; name "a" against group "b" gives
			// false, so the radio leaves "b" and joins "a".
			boolean sameGroup = (_name == null) == (radioGroupName == null);
			if (sameGroup && _name != null) {
				sameGroup = _name.equals(radioGroupName);
			}

			if (!sameGroup) {
				if (radioGroupName != null) {
					ButtonGroupUtil.removeFromButtonGroup(this, radioGroupNamespace,
														  radioGroupName);
					radioGroupName = null;
				}

				if (_name != null) {
					ButtonGroupUtil.addToButtonGroup(this, radioGroupNamespace, _name);
					radioGroupName = _name;
				}
			}

			// size, checked

			refreshXHTMLToggle(this, element, componentWrapper);

			// Cleared only after refreshXHTMLToggle so the selection change it may make is ignored
			// by the item listener.
			refreshing = false;
		}

		// end of CustomViewManager.BasicElementEditor.
	}

	/**
	 * A push button labelled by an icon from getIconLabel, else the trimmed value attribute, else
	 * getDefaultLabel, else an empty string; subclasses supply the defaults.
	 */
	private static class XHTMLButton extends JButton
		implements WrappedComponent, TextLines, BasicElementEditor
	{
		protected Element element;

		protected ComponentWrapper componentWrapper;

		public XHTMLButton(Element element)
		{
			super();
			this.element = element;
		}

		// Interface WrappedComponent.

		public void setComponentWrapper(ComponentWrapper componentWrapper)
		{
			this.componentWrapper = componentWrapper;
		}

		public ComponentWrapper getComponentWrapper()
		{
			return componentWrapper;
		}

		// Interface TextLines.

		public int getFirstBaseLine()
		{
			return ComponentUtil.getFirstBaseLine(this);
		}

		public int getLastBaseLine()
		{
			return getFirstBaseLine();
		}

		// Interface CustomViewManager.BasicElementEditor.

		public void customViewAdded()
		{
			elementChanged(null);
		}

		public void customViewRemoved()
		{}

		public void commitChanges()
		{}

		public void elementChanged(DocumentEvent[] unused)
		{
			// size, label, image

			Dimension savPref = getPreferredSize();

			Icon iconLabel = getIconLabel();

			if (iconLabel != null) {
				setIcon(iconLabel);
			} else {
				String stringLabel = element.getAttribute(VALUE);
				if (stringLabel == null) {
					stringLabel = getDefaultLabel();
					if (stringLabel == null) {
						stringLabel = "";
					}
				} else {
					stringLabel = stringLabel.trim();
				}

				setText(stringLabel);
			}

			int width = element.getIntAttribute(SIZE, -1);

			Dimension pref;
			if (width > 0) {
				// As for toggles, the override is cleared so the natural size is measured before
				// size replaces the width.
				setPreferredSize(null);
				pref = getPreferredSize();
				pref.width = width;
				setPreferredSize(pref);
			} else {
				setPreferredSize(null);
				pref = getPreferredSize();
			}

			if (!pref.equals(savPref) && componentWrapper != null) {
				componentWrapper.refresh();
			}

			// disabled

			setEnabled(!element.hasAttribute(DISABLED));
		}

		// end of CustomViewManager.BasicElementEditor.

		// hooks

		protected String getDefaultLabel()
		{
			return null;
		}

		protected Icon getIconLabel()
		{
			return null;
		}
	}

	private static class XHTMLSubmit extends XHTMLButton
	{
		public XHTMLSubmit(Element element)
		{
			super(element);
		}

		// Overriden.

		public boolean isDefaultButton()
		{
			// Marks submit buttons, and image buttons through their subclass, as the default
			// button in every case.
			return true;
		}

		protected String getDefaultLabel()
		{
			return "Submit";
		}

		protected Icon getIconLabel()
		{
			return null;
		}
	}

	private static class XHTMLReset extends XHTMLButton
	{
		public XHTMLReset(Element element)
		{
			super(element);
		}

		protected String getDefaultLabel()
		{
			return "Reset";
		}

		protected Icon getIconLabel()
		{
			return null;
		}
	}

	private static class XHTMLImage extends XHTMLSubmit
	{
		public XHTMLImage(Element element)
		{
			super(element);
		}

		// Overriden.

		public int getFirstBaseLine()
		{
			// Returns -1 in place of the text baseline that the inherited method measures, since
			// this button carries an image label.
			return -1;
		}

		protected String getDefaultLabel()
		{
			return null;
		}

		/**
		 * Resolves src against the element's location; any failure, whether a malformed URL, an
		 * exception or a null image, falls back to the built-in "image" icon, so an icon is always
		 * returned and the value attribute is never used as the label.
		 */
		protected Icon getIconLabel()
		{
			Image image = null;

			String src = element.getAttribute(SRC);
			if (src != null) {
				URL url = null;
				try {
					url = new URL(element.getLocation(), src.trim());
				} catch (MalformedURLException e) {
					url = null;
				}

				if (url != null) {
					try {
						image = ImageToolkits.createImage(url);
					} catch (Exception ignored) {
					}
				}
			}

			if (image == null) {
				image = com.obdelio.xmledit.styledgadget.Icon.get("image");
			}

			return new ImageIcon(image);
		}
	}
}

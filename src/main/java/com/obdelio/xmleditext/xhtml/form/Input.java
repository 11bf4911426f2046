/*
 * Builds the Swing widget that shows an XHTML input element inside a styled view, choosing it by
 * the element's type attribute, and keeps the widget and the element's attributes in step both
 * ways. createComponent makes one of the nested editors, registers it with the view's custom view
 * manager as a BasicElementEditor, and hooks a focus listener. The manager then drives each editor
 * through customViewAdded, elementChanged, commitChanges and customViewRemoved. elementChanged
 * copies attributes into the widget, and user actions write back through putAttribute and
 * removeAttribute, which do nothing on a non-editable element. Text editors hold typed text until
 * Enter, focus loss or commitChanges, while checkboxes and radios write at once.
 */
package com.obdelio.xmleditext.xhtml.form;

import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.ImageResource;
import com.obdelio.xml.doc.DocumentEvent;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xmledit.edit.SendDocumentEvent;
import com.obdelio.xmledit.gadget.ComponentWrapper;
import com.obdelio.xmledit.gadget.WrappedComponent;
import com.obdelio.xmledit.imagetoolkit.ImageToolkits;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledgadget.TextLines;
import com.obdelio.xmledit.styledview.ComponentFactory;
import com.obdelio.xmledit.styledview.ComponentUtil;
import com.obdelio.xmledit.styledview.CustomViewManager;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.stylesheet.StyleValue;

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

/**
 * Holds no per-element state; each created component keeps its own element, so one factory
 * instance serves any number of input elements.
 */
public class Input implements ComponentFactory {
    /**
     * Attribute names in no namespace, read by the nested editors; each is matched against the
     * element's own attributes.
     */
    private static final Name TYPE = Name.get(Namespace.NONE, "type");
    private static final Name NAME = Name.get(Namespace.NONE, "name");
    private static final Name VALUE = Name.get(Namespace.NONE, "value");
    private static final Name CHECKED = Name.get(Namespace.NONE, "checked");
    private static final Name SRC = Name.get(Namespace.NONE, "src");
    private static final Name SIZE = Name.get(Namespace.NONE, "size");
    private static final Name MAXLENGTH = 
	Name.get(Namespace.NONE, "maxlength");
    private static final Name READONLY = 
	Name.get(Namespace.NONE, "readonly");
    private static final Name DISABLED = 
	Name.get(Namespace.NONE, "disabled");

    private static final Insets NO_MARGIN = new Insets(0, 0, 0, 0);

    public Input() {
    }

    // Implementation of ComponentFactory.

    public Component createComponent(Element element, Style style, 
	StyleValue complexStyleValues[], StyledViewFactory factory,
	boolean[] isEnabledHolder)
    {
	// Runs before the type test, so the dependency on an input's type attribute is recorded even
	// when no widget is built and null is returned.
	factory.addDependency(null, "input", Namespace.NONE, "type");

	JComponent component = null;

	// A missing type falls back to a text field; a type matching none of the branches below, such
	// as "hidden", leaves component null, and nothing is registered.
	String type = element.getAttribute(TYPE);
	if (type == null) {
	    type = "text";
	}

	if ("text".equals(type)) {
	    component = new XHTMLText(element);
	} else if ("password".equals(type)) {
	    component = new XHTMLPassword(element);
	} else if ("file".equals(type)) {
	    component = new XHTMLFile(element);
	} else if ("checkbox".equals(type)) {
	    component = new XHTMLCheckbox(element);
	} else if ("radio".equals(type)) {
	    // The factory object is passed as the radio's group namespace, the key used with the name
	    // attribute in every ButtonGroups call the radio makes.
	    component = new XHTMLRadio(element, factory);
	} else if ("button".equals(type)) {
	    component = new XHTMLButton(element);
	} else if ("submit".equals(type)) {
	    component = new XHTMLSubmit(element);
	} else if ("reset".equals(type)) {
	    component = new XHTMLReset(element);
	} else if ("image".equals(type)) {
	    component = new XHTMLImage(element);
	}

        if (component != null) {
	    // Every class built above implements BasicElementEditor, so this cast holds for any
	    // non-null component.
	    factory.getCustomViewManager().add(
		(CustomViewManager.BasicElementEditor)component, element);
	    ComponentUtil.addFocusGainedListener(component, element, factory);
        }
        return component;
    }

    /**
     * Single-line editor for type "text" that keeps typed text local until commit writes it to the
     * value attribute; the element field is read directly by XHTMLFile.
     */
    private static class XHTMLText
	extends JTextField
	implements WrappedComponent, 
	    TextLines, CustomViewManager.BasicElementEditor
    {
	Element element;
	private ComponentWrapper componentWrapper;
	/**
	 * True while the field holds text not yet written back; elementChanged also sets it during its
	 * own setText so that programmatic changes do not report pending changes.
	 */
	private boolean needCommit;

	public XHTMLText(Element element) {
	    this.element = element;

	    // Same width as the default that refreshXHTMLText applies when the size attribute is
	    // missing.
	    setColumns(20);

	    getDocument().
		addDocumentListener(new DocumentListener() {
		    public void insertUpdate(javax.swing.event.DocumentEvent e) {
			needCommit();
		    }

		    public void removeUpdate(javax.swing.event.DocumentEvent e) {
			needCommit();
		    }

		    public void changedUpdate(javax.swing.event.DocumentEvent e) {
		    }

		    // pendingChanges is called only when the flag goes from false to true, so a run of
		    // keystrokes reports once.
		    private void needCommit() {
			if (!XHTMLText.this.needCommit) {
			    XHTMLText.this.needCommit = true;
			    SendDocumentEvent.
				pendingChanges(element.getDocument());
			}
		    }
		});

	    // JTextField fires an ActionEvent on Enter, so Enter commits the text.
	    addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent e) {
		    commit();
		}
	    });

	    // addKeymap with a null name makes an unnamed child of the current keymap, so the Escape
	    // binding is added to this field only and not to the shared default keymap that other text
	    // fields resolve through.
	    Keymap keymap = JTextComponent.addKeymap(null, getKeymap());
	    keymap.addActionForKeyStroke(
		KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
		new AbstractAction() {
		public void actionPerformed(ActionEvent e) {
		    // Escape reverts only uncommitted edits: elementChanged reloads the value attribute
		    // and clears needCommit.
		    if (needCommit) {
			// "revert" to original version of this element.
			elementChanged(null);
		    }
		}
	    });
	    setKeymap(keymap);

	    // Leaving the field writes the text back, so edits are not lost when the user clicks
	    // elsewhere.
	    addFocusListener(new FocusAdapter() {
		public void focusLost(FocusEvent e) {
		    commit();
		}
	    });	    
	}

	/**
	 * JTextField's constructor obtains its document from this method, so the document is a
	 * LimitedDocument from the start; refreshXHTMLText casts to LimitedDocument and relies on it.
	 */
	protected Document createDefaultModel() {
	    return new LimitedDocument();
	}

	/**
	 * Writes only when there are unsaved edits; on a non-editable element Input.putAttribute
	 * ignores the write.
	 */
	void commit() {
	    if (needCommit) {
		Input.putAttribute(element, VALUE, getText());
	    }
	}

	// Implementation of WrappedComponent.

	public void setComponentWrapper(ComponentWrapper componentWrapper) {
	    this.componentWrapper = componentWrapper;
	}

	public ComponentWrapper getComponentWrapper() {
	    return componentWrapper;
	}

	// Implementation of TextLines.

	public int getFirstBaseLine() {
	    return ComponentUtil.getBaseLine(this);
	}

	/**
	 * The field shows a single line, so its last baseline is its first.
	 */
	public int getLastBaseLine() {
	    return getFirstBaseLine();
	}

	// Implementation of BasicElementEditor.

	public void customViewAdded() {
	    // The first refresh fills the field from the element's attributes as soon as the view is
	    // attached.
	    elementChanged(null);
	}

	public void customViewRemoved() {
	    // noop
	}

	public void commitChanges() {
	    commit();
	}

	/**
	 * The events are ignored; every attribute is reread. Setting needCommit to true first makes
	 * the document listener skip pendingChanges during setText, and clearing it afterwards marks
	 * the field as clean.
	 */
	public void elementChanged(DocumentEvent events[]) { 
	    needCommit = true;
	    Input.refreshXHTMLText(this, element, componentWrapper);
	    needCommit = false;
	}
    }

    /**
     * Shared by the text, password and file editors. A missing or non-positive maxlength means no
     * limit, e.g. maxlength="0" becomes Integer.MAX_VALUE, and the limit is only set when it
     * differs from the current one.
     */
    private static final void refreshXHTMLText(JTextField field, 
	Element element, ComponentWrapper componentWrapper) 
    {
	int maxlength = element.getIntAttribute(MAXLENGTH, -1);
	if (maxlength <= 0) {
	    maxlength = Integer.MAX_VALUE;
	}

	LimitedDocument document = 
	    (LimitedDocument)field.getDocument();
	if (document.getMaxLength() != maxlength) {
	    document.setMaxLength(maxlength);
	}

	String value = element.getAttribute(VALUE);
	if (value == null) {
	    value = "";
	}
	// setText fires document events; callers set needCommit beforehand so these events are not
	// reported as user edits.
	field.setText(value);

	// A missing or non-positive size gives 20 columns. For size="5" the column count changes from
	// 20 to 5, and the wrapper is refreshed because the preferred width changed; an unchanged size
	// skips the refresh.
	int size = element.getIntAttribute(SIZE, -1);
	if (size <= 0) {
	    size = 20;
	}
	if (field.getColumns() != size) {
	    // Size changed.
	    field.setColumns(size);

	    if (componentWrapper != null) {
		componentWrapper.refresh();
	    }
	}

	// Only presence is tested, so readonly="false" still makes the field read-only, and the same
	// holds for disabled.
	field.setEditable(!element.hasAttribute(READONLY));
	field.setEnabled(!element.hasAttribute(DISABLED));
    }

    /**
     * Same buffered editing as XHTMLText, for type "password"; only commit differs, turning the
     * password chars into a String for the value attribute.
     */
    private static class XHTMLPassword
	extends JPasswordField
	implements WrappedComponent, 
	    TextLines, CustomViewManager.BasicElementEditor
    {
	private Element element;
	private ComponentWrapper componentWrapper;
	private boolean needCommit;

	public XHTMLPassword(Element element) {
	    this.element = element;

	    setColumns(20);

	    getDocument().
		addDocumentListener(new DocumentListener() {
		    public void insertUpdate(javax.swing.event.DocumentEvent e) {
			needCommit();
		    }

		    public void removeUpdate(javax.swing.event.DocumentEvent e) {
			needCommit();
		    }

		    public void changedUpdate(javax.swing.event.DocumentEvent e) {
		    }

		    private void needCommit() {
			if (!XHTMLPassword.this.needCommit) {
			    XHTMLPassword.this.needCommit = true;
			    SendDocumentEvent.
				pendingChanges(element.getDocument());
			}
		    }
		});

	    addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent e) {
		    commit();
		}
	    });

	    Keymap keymap = JTextComponent.addKeymap(null, getKeymap());
	    keymap.addActionForKeyStroke(
		KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
		new AbstractAction() {
		public void actionPerformed(ActionEvent e) {
		    if (needCommit) {
			// "revert" to original version of this element.
			elementChanged(null);
		    }
		}
	    });
	    setKeymap(keymap);

	    addFocusListener(new FocusAdapter() {
		public void focusLost(FocusEvent e) {
		    commit();
		}
	    });	    
	}

	protected Document createDefaultModel() {
	    return new LimitedDocument();
	}
	
	/**
	 * getPassword returns a char array, which is copied into a String so it can be stored as the
	 * attribute value.
	 */
	private void commit() {
	    if (needCommit) {
		Input.putAttribute(element, VALUE, 
		    new String(getPassword()));
	    }
	}

	// Implementation of WrappedComponent.

	public void setComponentWrapper(ComponentWrapper componentWrapper) {
	    this.componentWrapper = componentWrapper;
	}

	public ComponentWrapper getComponentWrapper() {
	    return componentWrapper;
	}

	// Implementation of TextLines.

	public int getFirstBaseLine() {
	    return ComponentUtil.getBaseLine(this);
	}

	public int getLastBaseLine() {
	    return getFirstBaseLine();
	}

	// Implementation of BasicElementEditor.

	public void customViewAdded() {
	    elementChanged(null);
	}

	public void customViewRemoved() {
	    // noop
	}

	public void commitChanges() {
	    commit();
	}

	public void elementChanged(DocumentEvent events[]) { 
	    needCommit = true;
	    Input.refreshXHTMLText(this, element, componentWrapper);
	    needCommit = false;
	}
    }

    /**
     * Text field plus browse button for type "file"; the element, the commit state and the
     * component wrapper all live in the inner XHTMLText, and this panel delegates to it.
     */
    private static class XHTMLFile
	extends JPanel
	implements WrappedComponent, 
	    TextLines, CustomViewManager.BasicElementEditor,
	    ActionListener
    {
	private XHTMLText field;
	private JButton button;

	public XHTMLFile(Element element) {
	    setOpaque(false);

	    // JPanel's default layout is a FlowLayout, which makes this cast hold; zero gaps keep the
	    // button against the field.
	    FlowLayout layout = (FlowLayout)getLayout();
	    layout.setHgap(0);
	    layout.setVgap(0);

	    field = new XHTMLText(element);
	    add(field);

	    // getResource resolves "browse.png" relative to this class's package.
	    button = new JButton(new ImageIcon(getClass().
		getResource("browse.png")));
	    DialogUtil.setIconic(button);
	    button.setToolTipText("Select a file...");
	    button.addActionListener(this);
	    add(button);
	}

	// Implementation of ActionListener.

	public void actionPerformed(ActionEvent e) {
	    // A cancelled dialog returns null and leaves the field untouched. Otherwise setText fires
	    // document events that set needCommit, so the following commit does write the path.
	    String path = selectOpenFile();
	    if (path == null) {
		return;
	    } 

	    field.setText(path);
	    field.commit();
	}

	/**
	 * Opens the chooser in the folder of the current path when that folder exists. For example,
	 * "/tmp/a.txt" with an existing /tmp starts in /tmp, while an empty field has no parent and
	 * falls back to the user's home folder.
	 */
	private String selectOpenFile() {
	    File file = new File(field.getText());
	    File parent = file.getParentFile();
	    if (parent == null || !parent.isDirectory()) {
		file = null;
	    }

	    if (file == null) {
		String home = System.getProperty("user.home");				

		String path;

		if (home != null) {
		    // The file name "any" is only a placeholder, so that taking the parent of this path
		    // yields the home folder itself.
		    path = home + File.separatorChar + "any";
		} else {
		    path = "any";
		}
		file = new File(path);
	    }
	
	    // getAbsoluteFile gives a relative path such as "any" a parent, namely the current working
	    // directory, when user.home is unset.
	    File dir = file.getAbsoluteFile().getParentFile();

	    JFileChooser fc = new JFileChooser(dir);
	    fc.setFileHidingEnabled(true);
	    fc.setFileSelectionMode(JFileChooser.FILES_ONLY);

	    int status = fc.showOpenDialog(this);
	    // Cancel and error both yield null, and the caller then keeps the field as it was.
	    if (status != JFileChooser.APPROVE_OPTION) {
		return null;
	    }

	    file = fc.getSelectedFile();
	    // The absolute path is returned, so a selected file is always written out in full.
	    return file.getAbsolutePath();
	}

	// Implementation of WrappedComponent.

	public void setComponentWrapper(ComponentWrapper componentWrapper) {
	    field.setComponentWrapper(componentWrapper);
	}

	public ComponentWrapper getComponentWrapper() {
	    return field.getComponentWrapper();
	}

	// Implementation of TextLines.

	public int getFirstBaseLine() {
	    return ComponentUtil.getBaseLine(this);
	}

	public int getLastBaseLine() {
	    return getFirstBaseLine();
	}

	// Implementation of BasicElementEditor.

	public void customViewAdded() {
	    elementChanged(null);
	}

	public void customViewRemoved() {
	    // noop
	}

	public void commitChanges() {
	    field.commitChanges();
	}

	/**
	 * The field refresh handles value, size, maxlength and readonly; the browse button follows
	 * only the disabled attribute.
	 */
	public void elementChanged(DocumentEvent events[]) { 
	    field.elementChanged(events);
	    button.setEnabled(!field.element.hasAttribute(DISABLED));
	}
    }

    /**
     * Checkbox for type "checkbox" that writes the checked attribute on each click, so
     * commitChanges has nothing to flush.
     */
    private static class XHTMLCheckbox
	extends JCheckBox
	implements WrappedComponent, 
	    TextLines, CustomViewManager.BasicElementEditor
    {
	private Element element;
	private ComponentWrapper componentWrapper;

	public XHTMLCheckbox(Element element) {
	    this.element = element;

	    setHorizontalAlignment(CENTER);
	    setMargin(NO_MARGIN);
	    setOpaque(false);

	    addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent e) {
		    // The new state comes from the element's attribute, not from the button, so each click
		    // flips the attribute that is present.
		    if (XHTMLCheckbox.this.element.hasAttribute(CHECKED)) {
			Input.removeAttribute(
			    XHTMLCheckbox.this.element, CHECKED);
		    } else {
			Input.putAttribute(
			    XHTMLCheckbox.this.element, CHECKED, "checked");
		    }
		}			
	    });
	}

	// Implementation of WrappedComponent.

	public void setComponentWrapper(ComponentWrapper componentWrapper) {
	    this.componentWrapper = componentWrapper;
	}

	public ComponentWrapper getComponentWrapper() {
	    return componentWrapper;
	}

	// Implementation of TextLines.

	public int getFirstBaseLine() {
	    return ComponentUtil.getBaseLine(this);
	}

	public int getLastBaseLine() {
	    return getFirstBaseLine();
	}

	// Implementation of BasicElementEditor.

	public void customViewAdded() {
	    elementChanged(null);
	}

	public void customViewRemoved() {
	    // noop
	}

	public void commitChanges() {
	    // Nothing to do.
	}

	public void elementChanged(DocumentEvent events[]) { 
	    Input.refreshXHTMLToggle(this, element, componentWrapper);
	}
    }

    /**
     * Shared by the checkbox and the radio; size1 is taken before any change so that the wrapper
     * is refreshed only when the preferred size really moved.
     */
    private static final void refreshXHTMLToggle(JToggleButton button, 
	Element element, ComponentWrapper componentWrapper) 
    {
	Dimension size1 = button.getPreferredSize();

	// "checked" (or not) attribute.

	boolean checked = element.hasAttribute(CHECKED);
	if (checked != button.isSelected()) {
	    // Selection goes through ButtonGroups and not setSelected on the button itself, and only
	    // when the element and the button disagree.
	    ButtonGroups.setSelected(button, checked);
	}

	// "size" attribute.

	int width = element.getIntAttribute(SIZE, -1);

        Dimension size;
	if (width > 0) {
	    // Clearing the override first makes getPreferredSize return the natural size, not the
	    // width forced by an earlier refresh. With size="40" and a natural size of 18x18 the
	    // result is 40x18; with no size the natural size is used.
	    button.setPreferredSize(null);
	    size = button.getPreferredSize();
	    size.width = width;
	    button.setPreferredSize(size);
	} else {
	    button.setPreferredSize(null);
	    size = button.getPreferredSize();
	}

	// componentWrapper is needed only when, uuuh, size changed.
	if (!size.equals(size1) && componentWrapper != null) {
	    componentWrapper.refresh();
	}

	// Presence of disabled turns the button off, whatever its value.
	button.setEnabled(!element.hasAttribute(DISABLED));
    }

    /**
     * Radio button for type "radio" that joins a ButtonGroups group named by its name attribute
     * and copies its selection into the checked attribute.
     */
    private static class XHTMLRadio
	extends JRadioButton
	implements WrappedComponent, 
	    TextLines, CustomViewManager.BasicElementEditor
    {
	private Element element;
	private Object radioGroupNamespace;
	private String radioGroupName;
	private ComponentWrapper componentWrapper;
	/**
	 * Set during elementChanged so that item events caused by the refresh itself are not written
	 * back to the element.
	 */
	private boolean refreshing;

	public XHTMLRadio(Element element, Object radioGroupNamespace) {
	    this.element = element;
	    this.radioGroupNamespace = radioGroupNamespace;
	    radioGroupName = null;

	    setHorizontalAlignment(CENTER);
	    setMargin(NO_MARGIN);
	    setOpaque(false);

	    addItemListener(new ItemListener() {
		public void itemStateChanged(ItemEvent e) {
		    // Item events that come from outside elementChanged, such as a user click, are copied
		    // to the checked attribute; those from a refresh are ignored.
		    if (refreshing) {
			return;
		    }

		    // Make "checked" attribute equal to "selected"
		    // property.

		    boolean selected = isSelected();
		    boolean contained = element.hasAttribute(CHECKED);
		    if (selected && !contained) {
			Input.putAttribute(element, CHECKED, "checked");
		    } else if (!selected && contained) {
			Input.removeAttribute(element, CHECKED);
		    }
		}			
	    });
	}

	// Implementation of WrappedComponent.

	public void setComponentWrapper(ComponentWrapper componentWrapper) {
	    this.componentWrapper = componentWrapper;
	}

	public ComponentWrapper getComponentWrapper() {
	    return componentWrapper;
	}

	// Implementation of TextLines.

	public int getFirstBaseLine() {
	    return ComponentUtil.getBaseLine(this);
	}

	public int getLastBaseLine() {
	    return getFirstBaseLine();
	}

	// Implementation of BasicElementEditor.

	public void customViewAdded() {
	    elementChanged(null);
	}

	/**
	 * Leaves the group when the view drops this button, and clears the name so that a later
	 * elementChanged would join again.
	 */
	public void customViewRemoved() {
	    if (radioGroupName != null) {
		ButtonGroups.remove(this, radioGroupNamespace, radioGroupName);
		radioGroupName = null;
	    }
	}

	public void commitChanges() {
	    // Nothing to do.
	}

	public void elementChanged(DocumentEvent events[]) { 
	    refreshing = true;

	    String name = element.getAttribute(NAME);
	    
	    // Membership changes only when the name attribute differs from the recorded group. For
	    // example, a name going from "a" to "b" removes the button from "a" and adds it to "b"; a
	    // removed name only removes it.
	    if ((name == null && radioGroupName != null) ||
		(name != null && !name.equals(radioGroupName)))
	    {
		if (radioGroupName != null) {
		    ButtonGroups.remove(this, radioGroupNamespace, 
			radioGroupName);
		    radioGroupName = null;
		}

		if (name != null) {
		    ButtonGroups.add(this, radioGroupNamespace, name);
		    radioGroupName = name;
		}
	    }

	    // The toggle refresh runs while refreshing is still true, so the checked state it sets is
	    // not echoed back.
	    Input.refreshXHTMLToggle(this, element, componentWrapper);
	    refreshing = false;
	}
    }

    /**
     * Plain button for type "button" and the base of submit, reset and image. It has no action
     * listener, so clicks change nothing in the document; subclasses supply a default label or an
     * icon.
     */
    private static class XHTMLButton
	extends JButton
	implements WrappedComponent, 
	    TextLines, CustomViewManager.BasicElementEditor
    {
	protected Element element;
	protected ComponentWrapper componentWrapper;

	public XHTMLButton(Element element) {
	    this.element = element;
	}

	// Implementation of WrappedComponent.

	public void setComponentWrapper(ComponentWrapper componentWrapper) {
	    this.componentWrapper = componentWrapper;
	}

	public ComponentWrapper getComponentWrapper() {
	    return componentWrapper;
	}

	// Implementation of TextLines.

	public int getFirstBaseLine() {
	    return ComponentUtil.getBaseLine(this);
	}

	public int getLastBaseLine() {
	    return getFirstBaseLine();
	}

	// Implementation of BasicElementEditor.

	public void customViewAdded() {
	    elementChanged(null);
	}

	public void customViewRemoved() {
	    // noop
	}

	public void commitChanges() {
	    // Nothing to do.
	}

	public void elementChanged(DocumentEvent events[]) { 
	    Dimension size1 = getPreferredSize();

	    // An icon wins over text: when getIconLabel returns one, the value attribute is not read
	    // at all.
	    Icon icon = getIconLabel();
	    if (icon != null) {
		// Image-button.
		setIcon(icon);
	    } else {
		String label = element.getAttribute(VALUE);
		if (label == null) {
		    label = getDefaultLabel();
		    if (label == null) {
			label = "";
		    }
		} else {
		    // Only an explicit value is trimmed, e.g. value="  Go " gives "Go"; the default label
		    // is used as it stands.
		    label = label.trim();
		}

		setText(label);
	    }

	    // Same sizing rule as refreshXHTMLToggle: a positive size fixes the preferred width in
	    // pixels, and anything else restores the natural size.
	    int width = element.getIntAttribute(SIZE, -1);

	    Dimension size;
	    if (width > 0) {
		setPreferredSize(null);
		size = getPreferredSize();
		size.width = width;
		setPreferredSize(size);
	    } else {
		setPreferredSize(null);
		size = getPreferredSize();
	    }

	    // componentWrapper is needed only when, uuuh, size changed.
	    if (!size.equals(size1) && componentWrapper != null) {
		componentWrapper.refresh();
	    }

	    setEnabled(!element.hasAttribute(DISABLED));
	}

	protected String getDefaultLabel() {
	    return null;
	}

	protected Icon getIconLabel() {
	    return null;
	}
    }

    /**
     * Button for type "submit", labelled "Submit" when the value attribute is missing.
     */
    private static class XHTMLSubmit
	extends XHTMLButton
    {
	public XHTMLSubmit(Element element) {
            super(element);
	}

	/**
	 * Reports itself as the default button whatever the root pane's default button actually is.
	 */
	public boolean isDefaultButton() {
	    return true;
	}

	protected String getDefaultLabel() {
	    return "Submit";
	}

	protected Icon getIconLabel() {
	    return null;
	}
    }

    /**
     * Button for type "reset", labelled "Reset" when the value attribute is missing.
     */
    private static class XHTMLReset
	extends XHTMLButton
    {
	public XHTMLReset(Element element) {
            super(element);
	}

	protected String getDefaultLabel() {
	    return "Reset";
	}

	protected Icon getIconLabel() {
	    return null;
	}
    }

    /**
     * Submit button drawn as the picture named by src, for type "image".
     */
    private static class XHTMLImage
	extends XHTMLSubmit
    {
	public XHTMLImage(Element element) {
            super(element);
	}

	public int getFirstBaseLine() {
	    // Returns -1 in place of a measured baseline; the inherited getLastBaseLine calls this
	    // method, so it returns -1 too.
	    return -1;
	}

	protected String getDefaultLabel() {
	    return null;
	}

	/**
	 * Resolves src, trimmed, against the element's base URL and loads it. A missing src, a
	 * malformed URL or a failed load all fall back to the image.png resource of ImageLabel.
	 */
	protected Icon getIconLabel() {
	    Image image = null;

	    String src = element.getAttribute(SRC);
	    if (src != null) {
		URL baseURL = element.getBaseURL();
		URL url = null;
		try {
		    // With a null base URL, the URL constructor parses src on its own, so only an absolute
		    // src resolves.
		    url = new URL(baseURL, src.trim());
		} catch (MalformedURLException e) {
		}

		if (url != null) {
		    try {
			image = ImageToolkits.createImage(url);
		    } catch (Exception e) {
		    }
		}
	    }

	    if (image == null) {
		// Imitate a "broken image".
		image = ImageResource.get(
		    com.obdelio.xmledit.styledgadget.ImageLabel.class, "image.png");
	    }

	    return new ImageIcon(image);
	}	
    }

    /**
     * Changes the element only when it is editable and returns the element's result, or null when
     * the write was skipped.
     */
    static final String putAttribute(Element element, Name name, String value) {
	if (element.isEditable()) {
	    return element.putAttribute(name, value);
	} else {
	    return null;
	}
    }

    /**
     * Counterpart of putAttribute for removal: a non-editable element is left unchanged, and the
     * call returns null.
     */
    static final String removeAttribute(Element element, Name name) {
	if (element.isEditable()) {
	    return element.removeAttribute(name);
	} else {
	    return null;
	}
    }
}

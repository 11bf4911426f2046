/*
 * Shows a form control that edits one attribute of an element or, when no attribute name is set,
 * the element's text, and writes the control's value back. createComponent builds the control
 * through the subclass's doCreateComponent, loads the current value and colours with configure,
 * and adds one focus listener to the control and its children so that focusing it selects the
 * element. configure marks a missing value or an error with colours, which setParameters can take
 * from style parameters, and clears the commit flag. commit later writes the value through the
 * element editor's checks when validating, or straight into the element otherwise.
 */
package com.obdelio.xmledit.form;

import com.obdelio.util.ObjectUtil;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.validate.DocumentTypeUtil;
import com.obdelio.xmledit.edit.ElementEditor;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.NodeMark;
import com.obdelio.xmledit.gadget.ComponentImage;
import com.obdelio.xmledit.styledgadget.ComponentImageBox;
import com.obdelio.xmledit.styledgadget.ComponentImageBoxRenderer;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.stylesheet.StyleValue;
import com.obdelio.xmledit.view.DocumentView;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.JComponent;

public abstract class ValueEditorRenderer implements ComponentImageBoxRenderer {
    /**
     * The static defaults are copied when each instance is created, so changing them affects only
     * renderers created afterwards.
     */
    public static Color defaultMissingForeground = new Color(0, 128, 128);
    public static Color defaultMissingBackground = null;

    public static Color defaultErrorForeground = new Color(128, 0, 0);
    public static Color defaultErrorBackground = null;

    public Color missingForeground = defaultMissingForeground;
    public Color missingBackground = defaultMissingBackground;

    public Color errorForeground = defaultErrorForeground;
    public Color errorBackground = defaultErrorBackground;

    public void setParameters(StyleValue[] aparams,
			      Style style,
			      StyledViewFactory factory,
			      Element element,
			      Name role) {
	// Parameters come as key/value pairs, and an odd trailing key is dropped: with 5 parameters
	// len is 4, so pairs (0,1) and (2,3) are read and parameter 4 is ignored.
	int len = aparams.length / 2 * 2;
	for (int i = 0; i < len; i += 2) {
	    StyleValue key = aparams[i];

	    if (key.type != StyleValue.Type.IDENTIFIER) {
		// The remaining parameters are ignored.
		break;
	    }

	    String skey = key.string;
	    StyleValue value = aparams[i + 1];

	    // Unknown identifier keys are skipped and scanning goes on; each colour is resolved
	    // against the edited element.
	    if ("missing-color".equals(skey)) {
		missingForeground = value.colorValue(element);
	    } else if ("missing-background-color".equals(skey)) {
		missingBackground = value.colorValue(element);
	    } else if ("error-color".equals(skey)) {
		errorForeground = value.colorValue(element);
	    } else if ("error-background-color".equals(skey)) {
		errorBackground = value.colorValue(element);
	    }
	}
    }

    /**
     * XOR of the non-null colours, built from the same four fields that equals compares. Equal
     * colours cancel out: if the missing and error foregrounds are the same colour, their two
     * contributions give 0.
     */
    public int hashCode() {
	int hash = 0;

	if (missingForeground != null) {
	    hash ^= missingForeground.hashCode();
	}

	if (missingBackground != null) {
	    hash ^= missingBackground.hashCode();
	}

	if (errorForeground != null) {
	    hash ^= errorForeground.hashCode();
	}

	if (errorBackground != null) {
	    hash ^= errorBackground.hashCode();
	}

	return hash;
    }

    public boolean equals(Object other) {
	// Any ValueEditorRenderer matches, so two renderers are equal when their four colours are
	// equal.
	if (other != null && other instanceof ValueEditorRenderer) {
	    ValueEditorRenderer that = (ValueEditorRenderer) other;

	    return ObjectUtil.equals(missingForeground, that.missingForeground) &&
		ObjectUtil.equals(missingBackground, that.missingBackground) &&
		ObjectUtil.equals(errorForeground, that.errorForeground) &&
		ObjectUtil.equals(errorBackground, that.errorBackground);
	}

	return false;
    }

    /**
     * The shared template is filled with this image's value, font and colours before it is
     * returned.
     */
    public Component getTemplate(ComponentImage obj) {
	ValueEditorVP image = (ValueEditorVP) obj;
	Component component = getTemplate();
	configure(image, component);
	return component;
    }

    public Component createComponent(ComponentImage obj) {
	ValueEditorVP image = (ValueEditorVP) obj;
	Component component = doCreateComponent(image);
	configure(image, component);
	Element element = image.getElementView().getElement();
	// Captured by the focus listener below, which runs long after this call returns.
	final DocumentView docView = (DocumentView) image.getRoot();

	FocusAdapter fa = new FocusAdapter() {
		public void focusGained(FocusEvent ev) {
		    // Temporary focus changes, such as switching windows, leave the selection alone.
		    if (ev.isTemporary()) {
			// Don't care.
			return;
		    }

		    if (element.getDocument() == null) {
			// This element has been cut.
			return;
		    }

		    MarkManager mm = docView.getMarkManager();
		    if (mm == null) {
			return;
		    }

		    NodeMark sel = mm.getSelected();
		    // Marks are rewritten only when the selection is not already this element. beginMark
		    // and endMark bracket the removals and the new selection as one change.
		    if (sel == null || sel.getNode() != element) {
			mm.beginMark();
			mm.remove("SELECTED2");
			mm.remove("MARK");
			mm.set("SELECTED", element);
			docView.ensureDotIsInside(element);
			mm.endMark();
		    }
		}
	    };

	addFocusAdapter(component, fa);

	return component;
    }

    /**
     * Walks the children present at call time; children added to a container later get no
     * listener.
     */
    private static final void addFocusAdapter(Component component,
					      FocusAdapter fa) {
	component.addFocusListener(fa);

	if (component instanceof Container) {
	    Container container = (Container) component;
	    int ncomponents = container.getComponentCount();

	    for (int i = 0; i < ncomponents; ++i) {
		addFocusAdapter(container.getComponent(i), fa);
	    }
	}
    }

    /**
     * Loads the document value into the control and picks its colours. An absent attribute counts
     * as missing; null text counts as an error; empty text counts as missing and is replaced by
     * null, so the declared default is tried instead.
     */
    protected void configure(ValueEditorVP image, Component component) {
	Element element = image.getElementView().getElement();
	Name attrName = image.getEditedAttributeName();
	boolean missing = false;
	boolean error = false;

	String value;
	if (attrName != null) {
	    value = element.getAttribute(attrName);

	    if (value == null) {
		missing = true;
	    }
	} else {
	    value = element.getText();

	    if (value == null) {
		error = true;
	    } else if (value.length() == 0) {
		missing = true;
		value = null;
	    }
	}

	boolean useDefaultValue = false;

	if (value == null) {
	    // attrName may be null here, which asks for the default of the element's text.
	    value = DocumentTypeUtil.getDefaultValue(element, attrName);
	    useDefaultValue = true;
	}

	if (value == null) {
	    setValue(image, component, null);
	} else if (!setValue(image, component, value)) {
	    // The editor could not parse the value.

	    error = true;
	    
	    // If the document's own value could not be parsed, the control shows the default instead.
	    // If the default itself failed, nothing more is tried.
	    if (!useDefaultValue) {
		setValue(image, component, 
			 DocumentTypeUtil.getDefaultValue(element,
							  attrName));
	    }
	}

	// The control now mirrors the document, so there is nothing to commit.
	setCommitNeeded(image, component, false);

	Style style = image.getStyle();
	setFont(image, component, style.font);

	Color fg, bg;
	// An error takes precedence over a missing value. A null colour from either case falls back to
	// the style's colour.
	if (error) {
	    fg = errorForeground;
	    bg = errorBackground;
	} else if (missing) {
	    fg = missingForeground;
	    bg = missingBackground;
	} else {
	    fg = null;
	    bg = null;
	}

	if (fg == null) {
	    fg = style.color;
	}

	setForeground(image, component, fg);

	if (bg == null) {
	    bg = style.backgroundColor;
	}

	// The control is made opaque only when there is a background colour to paint.
	setOpaque(image, component, (bg != null));

	if (bg != null) {
	    setBackground(image, component, bg);
	}
    }

    /**
     * Returns true when there is nothing to commit or the value was stored, and false only after a
     * failed validation, which also beeps and refocuses. Without validation, a null value or a
     * non-editable element is skipped silently and true is still returned.
     */
    public boolean commit(ComponentImage obj,
			  Component component, boolean validate) {
	ValueEditorVP image = (ValueEditorVP) obj;

	if (!isCommitNeeded(image, component)) {
	    return true;
	}

	Element element = image.getElementView().getElement();
	Name attrName = image.getEditedAttributeName();

	String value = getValue(image, component);

	if (validate) {
	    boolean invalid = false;
	    ElementEditor elementEditor = null;

	    // getValue returns null when the control holds no usable value, and that fails validation.
	    if (value == null) {
		invalid = true;
	    } else {
		DocumentView docView = (DocumentView) image.getRoot();
		elementEditor = docView.getElementEditor();
		// The element editor is pointed at this element before the can* checks and the write that
		// follow.
		elementEditor.editElement(element);

		if (attrName != null) {
		    if (!elementEditor.canPutAttribute(attrName, value)) {
			invalid = true;
		    }
		} else {
		    if (!elementEditor.canSetText(value)) {
			invalid = true;
		    }
		}
	    }

	    if (invalid) {
		showError(image, component);
		return false;
	    }

	    if (attrName != null) {
		elementEditor.putAttribute(attrName, value);
	    } else {
		elementEditor.setText(value);
	    }
	} else {
	    if (value != null && element.isEditable()) {
		// Changes are stored without validation.
		if (attrName != null) {
		    element.putAttribute(attrName, value);
		} else {
		    // forceText writes the text without going through the element editor's checks.
		    element.forceText(value);
		}
	    }
	}

	return true;
    }

    // ---

    protected abstract Component doCreateComponent(ValueEditorVP image);

    /**
     * Returns false when the component cannot represent the given value; null asks it to show no
     * value.
     */
    protected abstract boolean setValue(ValueEditorVP image,
					Component component,
					String value); // may be null

    protected abstract String getValue(ValueEditorVP image,
				       Component component);

    // ---

    protected void setCommitNeeded(ValueEditorVP image,
				   Component component,
				   boolean needed) {
	// The commit flag lives in the component's name as "true" or "false", so the name cannot serve
	// any other purpose.
	component.setName(needed ? "true" : "false");
    }

    protected boolean isCommitNeeded(ValueEditorVP image,
				     Component component) {
	// Any other name, including null, reads as no commit needed.
	return "true".equals(component.getName());
    }

    /**
     * Beeps and pulls focus back so that the user can correct the value.
     */
    protected void showError(ValueEditorVP image, Component component) {
	component.getToolkit().beep();
	component.requestFocus();
    }

    // ---

    protected void setFont(ValueEditorVP image,
			   Component component,
			   Font font) {
	component.setFont(font);
    }

    protected void setForeground(ValueEditorVP image,
				 Component component,
				 Color color) {
	component.setForeground(color);
    }

    protected void setBackground(ValueEditorVP image,
				 Component component,
				 Color color) {
	component.setBackground(color);
    }

    protected void setOpaque(ValueEditorVP image,
			     Component component,
			     boolean opaque) {
	// Only Swing components have an opacity setting; other components are left unchanged.
	if (component instanceof JComponent) {
	    ((JComponent) component).setOpaque(opaque);
	}
    }

    // ---

    protected boolean removeValue(ValueEditorVP image,
				  Component component) {
	// Removes the attribute or, when editing text, empties it, using the same check-then-apply
	// order as commit. Returns false after showing an error if the editor refuses.
	Element element = image.getElementView().getElement();
	Name attrName = image.getEditedAttributeName();

	DocumentView docView = (DocumentView) image.getRoot();
	ElementEditor elementEditor = docView.getElementEditor();

	boolean invalid = false;

	elementEditor.editElement(element);

	if (attrName != null) {
	    if (!elementEditor.canRemoveAttribute(attrName)) {
		invalid = true;
	    }
	} else {
	    if (!elementEditor.canSetText("")) {
		invalid = true;
	    }
	}

	if (invalid) {
	    showError(image, component);
	    return false;
	}

	if (attrName != null) {
	    elementEditor.removeAttribute(attrName);
	} else {
	    elementEditor.setText("");
	}

	return true;
    }

    public int getFirstBaseLine(ComponentImageBox component) {
	return -1;
    }

    public int getLastBaseLine(ComponentImageBox component) {
	return -1;
    }

    // ---

    public void attributeValueChanged(ValueEditorVP image,
				      Component component) {
	// A null component means the live control belongs elsewhere, so the whole image is refreshed.
	// Otherwise configure reloads the control in place, which overwrites any uncommitted input and
	// clears the commit flag.
	if (component == null) {
	    // Active component is not a child of this ComponentImageBox.
	    image.refresh();
	} else {
	    configure(image, component);
	}
    }

    public void elementValueChanged(ValueEditorVP image,
				    Component component) {
	if (component == null) {
	    image.refresh();
	} else {
	    configure(image, component);
	}
    }
}

/*
 * Base class for renderers that show one attribute value, or the text, of an element in a Swing
 * component and write edits back to the element. getTemplate(image) and createComponent both load
 * the element's value and colors into a component through configure, while subclasses supply the
 * component and the setValue/getValue conversions. A commit-needed flag, kept in the component's
 * name, ties these steps together: configure clears it, subclass listeners set it when the user
 * edits, and commit writes back only while it is set. A manual commit goes through the view's
 * ElementEditor with checks first, and any other commit writes straight to the element. When the
 * component or any of its children gains focus, the element becomes the view's selection.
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
import java.awt.Font;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

/**
 * Formating object renderer for making viewports implementing elements
 * behave as value editors.
 */
public abstract class ValueEditorRenderer implements ComponentImageBoxRenderer
{
    /**
     * Part of both equals and hashCode, so renderers with the same colors but different names are
     * never equal.
     */
    public final String rendererName;

    /**
     * These start from the static defaults and can be replaced by setParameters; configure treats
     * a null color as "use the style's color".
     */
    public Color missingForeground;
    public Color missingBackground;
    public Color errorForeground;
    public Color errorBackground;

    /**
     * Copied into each renderer by the constructor, so changing a default affects only renderers
     * created after the change.
     */
    public static Color defaultMissingForeground = new Color(0, 128, 128);
    public static Color defaultMissingBackground = null;
    public static Color defaultErrorForeground = new Color(128, 0, 0);
    public static Color defaultErrorBackground = null;

    /**
     * Creates the renderer.
     * @param rendererName the formating object renderer (e.g. "text-field").
     */
    protected ValueEditorRenderer(String rendererName) {
	this.rendererName = rendererName;

	missingForeground = defaultMissingForeground;
	missingBackground = defaultMissingBackground;
	errorForeground = defaultErrorForeground;
	errorBackground = defaultErrorBackground;
    }

    public void setParameters(StyleValue[] spv, Style style,
			      StyledViewFactory factory, Element element,
			      Name attrName) {
	// Rounds down to an even length so the parameters are read as name/value pairs and an unpaired
	// last value is ignored.
	int n = (2 * (spv.length / 2));

	for (int i = 0; i < n; i += 2) {
	    // Pairs read before a non-identifier key stay applied; the rest are skipped.
	    if (spv[i].type != StyleValue.Type.IDENTIFIER) {
		// Be brutal.
		return;
	    }

	    String name = spv[i].string;
	    StyleValue v = spv[i+1];

	    if ("missing-color".equals(name)) {
		// Names this class does not know are skipped, leaving them for subclasses such as the text
		// field's "columns".
		missingForeground = v.colorValue(element);
	    } else if (
		"missing-background-color".equals(name)) {
		missingBackground = v.colorValue(element);
	    } else if ("error-color".equals(name)) {
		errorForeground = v.colorValue(element);
	    } else if (
		"error-background-color".equals(name)) {
		errorBackground = v.colorValue(element);
	    }
	}
    }

    public int hashCode() {
	int h = rendererName.hashCode();

	// A null color is left out, so it adds nothing to the hash.
	if (missingForeground != null) {
	    h ^= missingForeground.hashCode();
	}
	if (missingBackground != null) {
	    h ^= missingBackground.hashCode();
	}

	if (errorForeground != null) {
	    h ^= errorForeground.hashCode();
	}
	if (errorBackground != null) {
	    h ^= errorBackground.hashCode();
	}

	return h;
    }

    public boolean equals(Object o) {
        if (o == null || !(o instanceof ValueEditorRenderer)) {
            return false;
        }

        return sameValueEditorRenderer((ValueEditorRenderer) o);
    }

    protected boolean sameValueEditorRenderer(ValueEditorRenderer fr) {
        // Equal only when the renderer name and all four state colors match.
        return (rendererName.equals(fr.rendererName)
		&& ObjectUtil.equals(missingForeground, fr.missingForeground)
		&& ObjectUtil.equals(missingBackground, fr.missingBackground)
		&& ObjectUtil.equals(errorForeground, fr.errorForeground)
		&& ObjectUtil.equals(errorBackground, fr.errorBackground));
    }

    // ------------------------------------------------------------------------
    // ComponentImageBoxRenderer contract
    // ------------------------------------------------------------------------

    public Component getTemplate(ComponentImage image) {
	// The template is shared, so each call reloads it for this image; the component shows this
	// image's value only until the next call.
	ValueEditorVP vp = (ValueEditorVP) image;
	final Component component = getTemplate();
	configure(vp, component);
	return component;
    }

    public Component createComponent(ComponentImage image) {
	ValueEditorVP vp = (ValueEditorVP) image;
	// configure runs after creation so the new component starts with the element's value and a
	// cleared commit flag.
	Component component = doCreateComponent(vp);
	configure(vp, component);

	final Element element = vp.getElementView().getElement();
	final DocumentView docView = (DocumentView) vp.getRoot();

	// Select the element whenever the component (or one of its
	// descendants) gets the focus.

	addFocusAdapter(component, 
	    new FocusAdapter() {
		// Makes the focused element the view's selection, skipping temporary focus changes,
		// detached elements, a view without a mark manager, and an element that is already
		// selected.
		public void focusGained(FocusEvent event) {
		    // Ignore temporary focus changes.
		    if (event.isTemporary()) {
			return;
		    }

		    if (element.getDocument() == null) {
			return;
		    }

		    MarkManager markManager = docView.getMarkManager();
		    if (markManager == null) {
			return;
		    }

		    NodeMark mark = markManager.getSelected();
		    // If the element is already selected, returning here avoids changing the marks again.
		    if (mark != null && mark.getNode() == element) {
			return;
		    }
		    
		    // The removals, the new selection and the dot move happen between beginMark and
		    // endMark as one change.
		    markManager.beginMark();
		    markManager.remove("SELECTED2");
		    markManager.remove("MARK");
		    markManager.set("SELECTED", element);
		    docView.ensureDotIsInside(element);
		    markManager.endMark();
		}
	    }
	);

	return component;
    }

    private final static void addFocusAdapter(Component component, 
					      FocusAdapter focusAdapter) {
	// Adds the listener to the component and, by recursion, to every child it has at this moment;
	// children added later do not get it.
	component.addFocusListener(focusAdapter);

	if (component instanceof java.awt.Container) {
	    java.awt.Container container = (java.awt.Container) component;
	    int n = container.getComponentCount();
	    for (int i = 0; i < n; ++i) {
		addFocusAdapter(container.getComponent(i), focusAdapter);
	    }
	}
    }

    protected void configure(ValueEditorVP vp, Component component) {
	Element element = vp.getElementView().getElement();
	Name attrName = vp.getEditedAttributeName();

	// Display attribute (or text) value.

	String value;
	boolean missing = false;
	boolean error = false;

	// An absent attribute counts as missing; for text, null counts as an error and an empty string
	// as missing.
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

	boolean quite = false;

	// With no value, the document type's default is shown; quite records that the value shown is a
	// default.
	if (value == null) {
	    value = DocumentTypeUtil.getDefaultValue(element, attrName);
	    quite = true;
	}

	// With no default either, setValue gets null, which a subclass shows as empty.
	if (value == null) {
	    setValue(vp, component, null);
	} else if (!setValue(vp, component, value)) {
	    // A rejected value is an error; if it was the element's own value, the default is shown
	    // instead, but a rejected default is not retried.
	    error = true;

	    if (!quite) {
		setValue(vp, component, 
		    DocumentTypeUtil.getDefaultValue(element, attrName));
	    }
	}

	// The component now matches the element, so there is nothing to commit.
	setCommitNeeded(vp, component, false);

	Style style = vp.getStyle();
	setFont(vp, component, style.fontSpec.font);

	Color foreground;
	Color background;

	// Error colors win over missing colors, and a null choice falls back to the style. Example: a
	// missing attribute with missingBackground null and no style background gives null, so the
	// component is made non-opaque and gets the look-and-feel background.
	if (error) {
	    foreground = errorForeground;
	    background = errorBackground;
	} else if (missing) {
	    foreground = missingForeground;
	    background = missingBackground;
	} else {
	    foreground = null;
	    background = null;
	}

	if (foreground == null) {
	    foreground = style.color;
	}
	setForeground(vp, component, foreground);

	if (background == null) {
	    background = style.backgroundColor;
	}

	setOpaque(vp, component, (background != null));

	if (background != null) {
	    setBackground(vp, component, background);
	} else {
	    setDefaultBackground(vp, component);
	}
    }

    public boolean commit(ComponentImage image, Component component, 
			  boolean manualCommit) {
	final ValueEditorVP vp = (ValueEditorVP) image;

	// With no pending edit, returns true without touching the element.
	if (!isCommitNeeded(vp, component)) {
	    return true;
	}

	// View can be null.
	final DocumentView view = (DocumentView) vp.getRoot();

	Element element = vp.getElementView().getElement();
	final Name attrName = vp.getEditedAttributeName();

	String value = getValue(vp, component);

 	// A manual commit with a view checks the value through the ElementEditor; otherwise, including
 	// when there is no view, the element is changed directly.
 	if (manualCommit && view != null) {
	    boolean error = false;
	    ElementEditor editor = null;

	    // A null value from getValue counts as an error on the manual path.
	    if (value == null) {
		error = true;
	    } else {
		editor = view.getElementEditor();
		// Points the editor at this element before the canPutAttribute or canSetText check.
		editor.editElement(element);
		if (attrName != null) {
		    if (!editor.canPutAttribute(attrName, value)) {
			error = true;
		    }
		} else {
		    if (!editor.canSetText(value)) {
			error = true;
		    }
		}
	    }

	    if (error) {
		// Returns false with the commit flag still set, so a later commit tries again.
		showError(vp, component);
		return false;
	    }

	    // Reaching here means value was non-null, so editor was set in the else branch above.
	    if (attrName != null) {
		editor.putAttribute(attrName, value);
	    } else {
		editor.setText(value);
	    }
	} else {
	    // Modify the element directly, without the editor.
	    if (value != null && element.isEditable()) {
		// Skipped when the value is null or the element is not editable.
		if (attrName != null) {
		    element.putAttribute(attrName, value);
		} else {
		    element.forceText(value);
		}
	    }
	}

	return true;
    }

    // ------------------------------------------------------------------------
    // ValueEditorRenderer
    // ------------------------------------------------------------------------

    /**
     * Returns the component, shared by all the images of this renderer, which
     * {@link #getTemplate(ComponentImage)} configures for an image.
     */
    protected abstract Component getTemplate();

    /**
     * Builds a new live component for one image; createComponent calls configure on it afterwards.
     */
    protected abstract Component doCreateComponent(ValueEditorVP vp);

    /**
     * Returns false when the component cannot show the value; a null value means show nothing.
     */
    protected abstract boolean setValue(ValueEditorVP vp, 
					Component component, String value);
    protected abstract String getValue(ValueEditorVP vp, 
				       Component component);

    /**
     * Any component name other than "true", including a null name, reads as no pending edit in
     * isCommitNeeded.
     */
    protected void setCommitNeeded(ValueEditorVP vp, Component component, 
				   boolean commitNeeded) {
	// The flag is stored as the component's name.
	component.setName(commitNeeded ? "true" : "false");
    }

    protected boolean isCommitNeeded(ValueEditorVP vp, Component component) {
	return ("true".equals(component.getName()));
    }

    protected void showError(ValueEditorVP vp, Component component) {
	// Beeps, then asks for focus so the user can correct the value.
	component.getToolkit().beep();
	component.requestFocus();
    }

    protected void setFont(ValueEditorVP vp, Component component, Font font) {
	component.setFont(font);
    }

    protected void setForeground(ValueEditorVP vp, Component component, 
				 Color foreground) {
	component.setForeground(foreground);
    }

    protected void setBackground(ValueEditorVP vp, Component component, 
				 Color background) {
	component.setBackground(background);
    }

    protected void setDefaultBackground(ValueEditorVP vp, Component component) {
	// Non-Swing components, class names without ".J", and keys with no UIManager color all keep
	// their current background.
	if (component instanceof javax.swing.JComponent) {
	    javax.swing.JComponent jcomponent = 
		(javax.swing.JComponent) component;

	    // Example: for JPasswordField, component.getClass().getName()
	    // is "javax.swing.JPasswordField".

	    String key = null;
	    String s = component.getClass().getName();
	    int o = s.lastIndexOf(".J");
	    if (o >= 0) {
		s = s.substring(o + 2);

		// Now s="PasswordField" for JPasswordField.

		key = s + ".background";
	    }

	    if (key != null) {
		Color background = javax.swing.UIManager.getColor(key);
		if (background != null) {
		    jcomponent.setBackground(background);
		}
	    }
	}
    }

    protected void setOpaque(ValueEditorVP vp, Component component, 
			     boolean opaque) {
	// Non-Swing components are left as they are.
	if (component instanceof javax.swing.JComponent) {
	    ((javax.swing.JComponent) component).setOpaque(opaque);
	}
    }

    /**
     * Removes the attribute, or empties the text, through the ElementEditor after checking that
     * the removal is allowed; unlike commit, this needs getRoot to return a view.
     */
    protected boolean removeValue(ValueEditorVP vp, Component component) {
	Element element = vp.getElementView().getElement();
	Name attrName = vp.getEditedAttributeName();

	DocumentView view = (DocumentView) vp.getRoot();

	ElementEditor editor = view.getElementEditor();
	editor.editElement(element);

	boolean error = false;

	if (attrName != null) {
	    if (!editor.canRemoveAttribute(attrName)) {
		error = true;
	    }
	} else {
	    if (!editor.canSetText("")) {
		error = true;
	    }
	}

	if (error) {
	    showError(vp, component);
	    return false;
	}

	if (attrName != null) {
	    editor.removeAttribute(attrName);
	} else {
	    editor.setText("");
	}

	return true;
    }

    // ------------------------------------------------------------------------
    // Base lines
    // ------------------------------------------------------------------------

    public int getFirstBaseLine(ComponentImageBox vp) {
	// -1 means no baseline; the text field renderer overrides this.
	return -1;
    }

    public int getLastBaseLine(ComponentImageBox vp) {
	return -1;
    }

    // ------------------------------------------------------------------------
    // Value changes
    // ------------------------------------------------------------------------

    public void attributeValueChanged(ValueEditorVP vp, Component component) {
	// With no live component the viewport refreshes itself; otherwise the component reloads the
	// value and colors.
	if (component == null) {
	    vp.refresh();
	} else {
	    configure(vp, component);
	}
    }

    public void elementValueChanged(ValueEditorVP vp, Component component) {
	if (component == null) {
	    vp.refresh();
	} else {
	    configure(vp, component);
	}
    }
}

/*
 * Renders an attribute as a Swing check box that maps its two states to configured strings:
 * checkedValue when selected and uncheckedValue when not. setParameters reads the label, the two
 * values and two flags from name/value pairs. Both the template and each editor component come
 * from createToggleButton, which subclasses can redirect through doCreateToggleButton. A user
 * toggle, handled by OnToggleState, either commits the new state's string or, when that string is
 * unset and removeValue is on, removes the attribute. setValue does the reverse mapping and
 * reports whether the attribute string matched either state.
 */
package com.obdelio.xmledit.form;

import com.obdelio.util.ObjectUtil;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xmledit.styledgadget.ComponentImageBox;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.stylesheet.StyleValue;

import java.awt.Component;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;

/**
 * CheckBox renderer.
 */
public class CheckBoxRenderer extends ValueEditorRenderer
{
    /**
     * When null, the box is built with no text, centered and with no margin.
     */
    public String label = null;
    public String uncheckedValue = null;
    public String checkedValue = null;
    public boolean allowEmptyCheckedValue = false;
    /**
     * When true, toggling to a state whose value is null removes the attribute; otherwise such a
     * toggle changes nothing.
     */
    public boolean removeValue = false;

    protected JToggleButton template = null;

    public CheckBoxRenderer()
    {
	super("check-box");
    }

    /**
     * Constructor to be used by subclasses.
     */
    protected CheckBoxRenderer(String kind)
    {
	super(kind);
    }

    public void setParameters(StyleValue [] params, Style style, 
	StyledViewFactory factory, Element element, Name attrName)
    {
	super.setParameters(params, style, factory, element, attrName);
	String key;
	StyleValue value;

	// Parameters arrive as name/value pairs, and n rounds the length down to an even number. For
	// example, 5 entries read pairs 0-1 and 2-3 and ignore the last one.
	for (int i = 0, n = params.length/2 * 2; i < n; i += 2) {
	    value = params[i];
	    // Parsing stops at the first pair whose name is not an identifier, keeping the values
	    // already read; unknown names are skipped.
	    if (value.type != StyleValue.Type.IDENTIFIER) {
		return;
	    } else {
		key = value.string;
	    }

	    value = params[i+1];

	    if ("label".equals(key)) {
		label = value.stringValue(element);
	    } else if ("unchecked-value".equals(key)) {
		uncheckedValue = value.stringValue(element);
	    } else if ("checked-value".equals(key)) {
		checkedValue = value.stringValue(element);
	    } else if ("allow-empty-checked-value".equals(key)) {
		allowEmptyCheckedValue = value.booleanValue(element, false);
	    } else if ("remove-value".equals(key)) {
		removeValue = value.booleanValue(element, false);
	    }
	}
    }

    public int hashCode()
    {
	int hash = super.hashCode();

	if (label != null) {
	    hash ^= label.hashCode();
	}
	if (uncheckedValue != null) {
	    hash ^= uncheckedValue.hashCode();
	}
	if (checkedValue != null) {
	    hash ^= checkedValue.hashCode();
	}

	// Both flags XOR the same bit, so setting both cancels out in the hash; equality still tells
	// them apart.
	hash ^= allowEmptyCheckedValue ? 1 : 0;
	hash ^= removeValue ? 1 : 0;

	return hash;
    }

    public boolean equals(Object obj)
    {
	if (obj != null && obj instanceof CheckBoxRenderer) {
	    return sameCheckBoxRenderer((CheckBoxRenderer) obj);
	} else {
	    return false;
	}
    }

    protected boolean sameCheckBoxRenderer(CheckBoxRenderer other)
    {
	if (!sameValueEditorRenderer(other)) {
	    return false;
	}

	return 
	    ObjectUtil.equals(label, other.label) &&
	    ObjectUtil.equals(uncheckedValue, other.uncheckedValue) &&
	    ObjectUtil.equals(checkedValue, other.checkedValue) &&
	    allowEmptyCheckedValue == other.allowEmptyCheckedValue &&
	    removeValue == other.removeValue;
    }

    public Component getTemplate()
    {
	if (template == null) {
	    template = createToggleButton();
	}
	return template;
    }

    protected JToggleButton createToggleButton()
    {
	JToggleButton toggleButton;

	// An unlabeled box is centered with zero insets so that only the check mark takes up space.
	if (label == null) {
	    toggleButton = doCreateToggleButton(null);
	    toggleButton.setHorizontalAlignment(SwingConstants.CENTER);
	    toggleButton.setMargin(NO_MARGIN);
	} else {
	    toggleButton = doCreateToggleButton(label);
	}

	return toggleButton;
    }

    /**
     * Hook for subclasses to supply another toggle button type; this version always makes a
     * JCheckBox.
     */
    protected JToggleButton doCreateToggleButton(String label)
    {
	JToggleButton toggleButton;

	if (label == null) {
	    toggleButton = new JCheckBox();
	} else {
	    toggleButton = new JCheckBox(label);
	}

	return toggleButton;
    }

    protected Component doCreateComponent(final ValueEditorVP editor)
    {
	JToggleButton component = createToggleButton();
	component.addActionListener(createOnToggleState(editor, component));
	return component;
    }

    protected ActionListener createOnToggleState(final ValueEditorVP editor,
	final JToggleButton toggleButton)
    {
	return new OnToggleState(editor, toggleButton);
    }

    protected class OnToggleState implements ActionListener
    {
	public final ValueEditorVP editor;
	public final JToggleButton toggleButton;

	public OnToggleState(ValueEditorVP editor, JToggleButton toggleButton)
	{
	    this.editor = editor;
	    this.toggleButton = toggleButton;
	}

	public void actionPerformed(ActionEvent event)
	{
	    // isSelected already reflects the new state when the action event fires.
	    boolean selected = toggleButton.isSelected();

	    // Example: with checkedValue "yes", uncheckedValue null and removeValue true, checking
	    // commits "yes" and unchecking removes the attribute. With removeValue false, unchecking
	    // leaves the document unchanged.
	    if ((selected && checkedValue != null) ||
		(!selected && uncheckedValue != null)) {
		setCommitNeeded(editor, toggleButton, true);
		commit(editor, toggleButton, true);
	    } else if (removeValue &&
		((selected && checkedValue == null) ||
		(!selected && uncheckedValue == null))) {
		removeValue(editor, toggleButton);
	    }
	}
    }

    protected boolean setValue(ValueEditorVP editor, Component component, 
			       String str)
    {
	// Null or unmatched strings leave the box unchecked and return false.
	boolean selected = false;
	boolean valid = false;

	if (str != null) {
	    // checkedValue is tested first, so it wins if both values are equal. With
	    // allowEmptyCheckedValue set, "" counts as checked even when checkedValue differs.
	    if (str.equals(checkedValue) || 
		(allowEmptyCheckedValue && str.length() == 0)) {
		selected = true;
		valid = true;
	    } else if (str.equals(uncheckedValue)) {
		selected = false;
		valid = true;
	    }
	}

	((JToggleButton) component).setSelected(selected);
	return valid;
    }

    protected String getValue(ValueEditorVP editor, Component component)
    {
	// Returns null when the current state has no configured value.
	return ((JToggleButton) component).isSelected() ?
	    checkedValue : uncheckedValue;
    }

    protected void showError(ValueEditorVP editor, Component component)
    {
	super.showError(editor, component);
	configure(editor, component);
    }

    public int getFirstBaseLine(ComponentImageBox gadget)
    {
	return FormUtil.getBaseLine((ValueEditorVP) gadget);
    }

    public int getLastBaseLine(ComponentImageBox gadget)
    {
	return getFirstBaseLine(gadget);
    }

    /**
     * Zero insets applied to unlabeled boxes in createToggleButton.
     */
    protected final static Insets NO_MARGIN = new Insets(0, 0, 0, 0);
}

/*
 * Edits a string value with a Swing JCheckBox whose checked and unchecked states map to configured
 * strings. setParameters reads label, the two state values and remove-value from name/value pairs;
 * equals and hashCode compare these on top of the superclass state. getTemplate builds one check
 * box lazily and reuses it. doCreateComponent builds a new check box per editor, and its listener
 * either commits the state's value or, in remove-value mode, removes the value. setValue and
 * getValue translate between the stored string and the selected state.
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

public final class CheckBoxRenderer extends ValueEditorRenderer
{
    public String label;
    public String uncheckedValue;
    public String checkedValue;
    /**
     * When true, switching to a state that has no configured value removes the value instead of
     * doing nothing.
     */
    public boolean removeValue;

    private JCheckBox template;

    private static final Insets NO_MARGIN = new Insets(0, 0, 0, 0);

    public CheckBoxRenderer()
    {
	label = null;
	uncheckedValue = null;
	checkedValue = null;
	removeValue = false;

	template = null;
    }

    // -------------------------------------------------------------------
    // VALUE
    // -------------------------------------------------------------------
    
    @Override
    public void setParameters(StyleValue[] slist,
			      Style style,
			      StyledViewFactory factory,
			      Element elem, Name name)
    {
	super.setParameters(slist, style, factory, elem, name);

	// Rounds the length down to an even count, so a trailing unpaired entry is ignored; for
	// example, length 5 gives n = 4.
	final int n = (slist.length/2)*2;

	for (int i = 0; i < n; i += 2) {
	    StyleValue svalue = slist[i];
	    
	    // Parsing stops at the first name that is not an identifier; unknown identifiers are
	    // skipped.
	    if (svalue.type != StyleValue.Type.IDENTIFIER) {
		break;
	    }

	    String id = svalue.string;
	    svalue = slist[i+1];

	    if ("label".equals(id)) {
		label = svalue.stringValue(elem);
	    } else if ("unchecked-value".equals(id)) {
		uncheckedValue = svalue.stringValue(elem);
	    } else if ("checked-value".equals(id)) {
		checkedValue = svalue.stringValue(elem);
	    } else if ("remove-value".equals(id)) {
		removeValue = svalue.booleanValue(elem, false);
	    }
	}
    }

    @Override
    public int hashCode()
    {
	// Null fields add nothing. XOR keeps the hash equal for objects that equals treats as equal.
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

	hash ^= (removeValue ? 1 : 0);
	
	return hash;
    }
    
    @Override
    public boolean equals(Object obj)
    {
	if (obj != null && obj instanceof CheckBoxRenderer) {
	    CheckBoxRenderer that = (CheckBoxRenderer)obj;

	    if (!super.equals(obj)) {
		return false;
	    }

	    return
		(ObjectUtil.equals(this.label, that.label) &&		 
		 ObjectUtil.equals(this.uncheckedValue, that.uncheckedValue) &&
		 ObjectUtil.equals(this.checkedValue, that.checkedValue) &&
		 this.removeValue == that.removeValue);
	} else {
	    return false;
	}
    }

    // -------------------------------------------------------------------
    // COMPONENT
    // -------------------------------------------------------------------

    @Override
    public Component getTemplate()
    {
	// Built on the first call from the label at that time and reused after that.
	if (template == null) {
	    template = createCheckBox();
	}

	return template;
    }

    private JCheckBox createCheckBox()
    {
	JCheckBox cb;

	// A check box without a label is centred with no margin.
	if (label == null) {
	    cb = new JCheckBox();
	    cb.setHorizontalAlignment(JCheckBox.CENTER);
	    cb.setMargin(NO_MARGIN);
	} else {
	    cb = new JCheckBox(label);
	}

	return cb;
    }

    @Override
    protected Component doCreateComponent(final ValueEditorVP editor)
    {
	final JCheckBox checkBox = createCheckBox();

	checkBox.addActionListener(new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent ev) {
		    final boolean selected = checkBox.isSelected();

		    // Example: checkedValue "yes", uncheckedValue null and removeValue true. Checking
		    // commits "yes"; unchecking removes the value. With removeValue false, unchecking does
		    // nothing.
		    if ((selected && checkedValue != null) ||
			(!selected && uncheckedValue != null)) {
			setCommitNeeded(editor, checkBox, true);
			commit(editor, checkBox, true);
		    } else if (removeValue && 
			       ((selected && checkedValue == null) || 
				(!selected && uncheckedValue == null))) {
			removeValue(editor, checkBox);
		    }
		}
	    });
 
	return checkBox;
    }

    @Override
    protected boolean setValue(ValueEditorVP editor, 
			       Component component,
			       String value)
    {
	// A null value, or one matching neither state value, leaves the box unchecked and returns
	// false.
	boolean selected = false;
	boolean set = false;

	if (value != null) {
	    // If both state values are equal, the checked state wins.
	    if (value.equals(checkedValue)) {
		selected = true;
		set = true;
	    } else if (value.equals(uncheckedValue)) {
		selected = false;
		set = true;
	    }
	}

	JCheckBox checkBox = (JCheckBox)component;
	checkBox.setSelected(selected);

	return set;
    }
    
    @Override
    protected String getValue(ValueEditorVP editor, Component component)
    {
	JCheckBox checkBox = (JCheckBox)component;

	// Returns null when the current state has no configured value.
	if (checkBox.isSelected()) {
	    return checkedValue;
	} else {
	    return uncheckedValue;
	}
    }

    @Override
    protected void showError(ValueEditorVP editor, Component component)
    {
	super.showError(editor, component);

	// configure runs after the superclass has shown the error.
	configure(editor, component);
    }

    // -------------------------------------------------------------------
    // OTHERS
    // -------------------------------------------------------------------

    @Override
    public int getFirstBaseLine(ComponentImageBox viewport)
    {
	return FormUtil.getBaseLine((ValueEditorVP)viewport);
    }

    @Override
    public int getLastBaseLine(ComponentImageBox viewport)
    {
	// The check box is a single line, so the last baseline equals the first.
	return getFirstBaseLine(viewport);
    }
}

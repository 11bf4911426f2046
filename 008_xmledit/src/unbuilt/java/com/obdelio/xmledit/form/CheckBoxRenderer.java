/*
 * Makes a check box edit one attribute value. The checked and unchecked states map to two
 * configured strings. A click commits the string for the new state or, when allowed, removes the
 * attribute, and setValue maps an attribute string back onto the box's state. Parameters read in
 * setParameters drive both the lazily made template and every component from doCreateComponent.
 * equals and hashCode cover the same settings plus the superclass's.
 */
package com.obdelio.xmledit.form;

import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.styledgadget.ComponentImageBox;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.stylesheet.StyleValue;
import com.obdelio.xmledit.util.MiscUtil;
import com.obdelio.xmledit.xmlutil.Name;

import java.awt.Component;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.SwingConstants;

public final class CheckBoxRenderer extends ValueEditorRenderer
{
    public String label;
    public String uncheckedValue;
    public String checkedValue;
    /**
     * When true, switching to a state that has no configured value removes the attribute instead
     * of doing nothing.
     */
    public boolean removeValue;

    private static final Insets NO_MARGIN = new Insets(0, 0, 0, 0);

    public CheckBoxRenderer()
    {
        label = null;
        uncheckedValue = null;
        checkedValue = null;
        removeValue = false;
        template = null;
    }

    public void setParameters(StyleValue[] parameters,
                              Style style,
                              StyledViewFactory viewFactory,
                              Element templateContext,
                              Name attrName)
    {
        super.setParameters(parameters, style, viewFactory, 
                            templateContext, attrName);

        // Parameters come as name/value pairs, and an odd trailing entry is dropped. For example,
        // 5 entries give n = 4.
        int n = parameters.length/2*2;

        for (int i = 0; i < n; i += 2) {
            StyleValue paramName = parameters[i];
            // Parameter names must be keywords.
            if (paramName.type != 2) {
                // Stops at the first name that is not a keyword. Pairs before it are already
                // applied, and fields for later pairs keep their earlier values.
                return;
            }
            String name = paramName.string;

            StyleValue paramValue = parameters[i + 1];

            if ("label".equals(name)) {
                label = paramValue.stringValue(templateContext);
            } else if ("unchecked-value".equals(name)) {
                uncheckedValue = 
                    paramValue.stringValue(templateContext);
            } else if ("checked-value".equals(name)) {
                checkedValue = 
                    paramValue.stringValue(templateContext);
            } else if ("remove-value".equals(name)) {
                // A missing or unreadable remove-value counts as false.
                removeValue = 
                    paramValue.booleanValue(templateContext, false);
            }
        }
    }

    public int hashCode()
    {
        int h = super.hashCode();
        
        if (label != null) {
            h ^= label.hashCode();
        }
        if (uncheckedValue != null) {
            h ^= uncheckedValue.hashCode();
        }
        if (checkedValue != null) {
            h ^= checkedValue.hashCode();
        }

        // Only one bit comes from the flag. Equal renderers still hash alike, because equals
        // compares all four fields.
        h ^= (removeValue ? 1 : 0);

        return h;
    }

    public boolean equals(Object object)
    {
        if (object != null && object instanceof CheckBoxRenderer) {
            if (!super.equals(object)) {
                return false;
            } else {
                CheckBoxRenderer renderer = (CheckBoxRenderer) object;
                
                return (MiscUtil.eq(label, renderer.label) &&
                        MiscUtil.eq(uncheckedValue, renderer.uncheckedValue) &&
                        MiscUtil.eq(checkedValue, renderer.checkedValue) && 
                        removeValue == renderer.removeValue);
            }
        }
        return false;
    }

    private JCheckBox template;

    public Component getTemplate()
    {
        // The template is built once from the label present at the first call, and later parameter
        // changes do not rebuild it.
        if (template == null)  {
            template = createCheckBox();
        }
        return template;
    }

    private JCheckBox createCheckBox()
    {
        JCheckBox checkBox;

        // Without a label only the box is shown, so it is centered and its margin removed.
        if (label == null) {
            checkBox = new JCheckBox();
            checkBox.setHorizontalAlignment(SwingConstants.CENTER);
            checkBox.setMargin(NO_MARGIN);
        } else {
            checkBox = new JCheckBox(label);
        }
        return checkBox;
    }

    /**
     * Creates a JCheckBox.
     **/
    protected Component doCreateComponent(final ValueEditorVP valueEditor)
    {
        final JCheckBox checkBox = createCheckBox();

        checkBox.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent event)
                {
                    boolean selected = checkBox.isSelected();

                    // Example: checked-value "yes", unchecked-value unset, remove-value true.
                    // Checking commits "yes" and unchecking removes the attribute. With
                    // remove-value false, unchecking does nothing.
                    if ((selected && checkedValue != null) ||
                        (!selected && uncheckedValue != null)) {
                        setCommitNeeded(valueEditor, checkBox, true);
                        commit(valueEditor, checkBox, true);
                    } else if (removeValue) {
                        if ((selected && checkedValue == null) ||
                            (!selected && uncheckedValue == null)) {
                            removeValue(valueEditor, checkBox);
                        }
                    }
                }
            });

        return checkBox;
    }

    protected boolean setValue(ValueEditorVP valueEditor, Component checkBoxC,
                               String value)
    {
        boolean selected = false;
        boolean settable = false;

        if (value != null) {
            // Only an exact match selects the box. If both configured values are the same string,
            // the checked state wins.
            if (value.equals(checkedValue)) {
                selected = true;
                settable = true;
            } else if (value.equals(uncheckedValue)) {
                selected = false;
                settable = true;
            }
        }

        ((JCheckBox) checkBoxC).setSelected(selected);
        // Returns false when the value is null or matches neither configured string; the box is
        // then shown unchecked.
        return settable;
    }
    
    protected String getValue(ValueEditorVP valueEditor, Component checkBoxC)
    {
        // Returns null for a state whose value was never configured.
        return (((JCheckBox) checkBoxC).isSelected() ?
                checkedValue : uncheckedValue);
    }

    protected void showError(ValueEditorVP valueEditor, Component checkBoxC)
    {
        super.showError(valueEditor, checkBoxC);
        // Reapplies configure after the superclass has shown the error.
        configure(valueEditor, checkBoxC);
    }

    public int getFirstBaseLine(ComponentImageBox imageBox)
    {
        return FormUtil.getBaseLine((ValueEditorVP) imageBox);
    }

    public int getLastBaseLine(ComponentImageBox imageBox)
    {
        // A check box has a single line, so its last baseline is its first.
        return getFirstBaseLine(imageBox);
    }
}

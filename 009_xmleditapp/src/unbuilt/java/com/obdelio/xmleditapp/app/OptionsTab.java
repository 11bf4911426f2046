/*
 * Base panel for one tab of OptionsDialog. Subclasses load values from Preferences in fillTab, and
 * in validateTab they check their fields and put new values into a changes object. They may act on
 * stored values in applyTab, which does nothing by default. Shared helpers parse and range-check
 * numeric text fields, draw attention to a bad field by switching to this tab, and let a button
 * pick its foreground color. ComboItem pairs a display label with a stored value for combo boxes.
 */
package com.obdelio.xmleditapp.app;

import com.obdelio.xmledit.util.Preferences;

import java.awt.Color;
import java.awt.Component;
import java.awt.LayoutManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JColorChooser;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

public abstract class OptionsTab
    extends JPanel
    implements ActionListener
{
    protected OptionsDialog dialog;

    protected OptionsTab(OptionsDialog dialog, LayoutManager layoutManager)
    {
        super(layoutManager);
        this.dialog = dialog;
    }

    public abstract void fillTab(Preferences preferences);

    /**
     * Returning false stops the dialog's OK and keeps it open.
     */
    public abstract boolean validateTab(Preferences changes);

    public void applyTab(Preferences preferences)
    {
    }

    // Protected.

    protected int checkIntField(JTextField intField, 
                                int minValue,
                                int maxValue,
                                int defaultValue)
    {
        // Empty, unparsable or out-of-range text falls back to defaultValue, and any result equal
        // to the default flags the field. Example with range 1 to 10 and default 4: "7" returns 7
        // unflagged; "20", "x" and "" each return 4 and call badField.
        int value;
        String text = intField.getText().trim();
        if( text.length() == 0 ) {
            value = defaultValue;
        } else {
            try {
                value = Integer.parseInt(text);
            } catch( NumberFormatException e ) {
                value = defaultValue;
            }

            if( value != defaultValue ) {
                if( value < minValue || value > maxValue )
                    value = defaultValue;
            }
        }

        if( value == defaultValue )
            badField(intField);

        return value;
    }
    
    protected double checkDoubleField(JTextField dblField, 
                                      double minValue,
                                      double maxValue,
                                      double defaultValue)
    {
        double value;
        String text = dblField.getText().trim();
        if( text.length() == 0 ) {
            value = defaultValue;
        } else {
            try {
                value = Double.parseDouble(text);
            } catch( NumberFormatException e ) {
                value = defaultValue;
            }

            // Same rules as checkIntField, with both bounds inclusive.
            if( value != defaultValue ) {
                if( value < minValue || value > maxValue )
                    value = defaultValue;
            }
        }

        if( value == defaultValue )
            badField(dblField);

        return value;
    }

    protected void badField(JTextField field)
    {
        // The tab is brought to front first so the beep, selection and focus land on a visible
        // field.
        selectTab();
        field.getToolkit().beep();
        field.selectAll();
        field.requestFocus();
    }

    protected void selectTab()
    {
        // Requires this panel to sit directly in a JTabbedPane, as OptionsDialog places it.
        JTabbedPane tabbedPane = (JTabbedPane) getParent();
        tabbedPane.setSelectedComponent(this);
    }

    protected App getApp()
    {
        return dialog.getApp();
    }
    
    public void actionPerformed(ActionEvent event)
    {
        String command = event.getActionCommand();

        // Buttons that want a color picker use the command "selectColor"; the chosen color is kept
        // as the button's foreground.
        if( command.equals("selectColor") )
            selectColor((Component) event.getSource());
    }

    private void selectColor(Component component)
    {
        // A canceled chooser returns null and leaves the color unchanged.
        Color newColor = JColorChooser.showDialog(
            dialog, Msg.msg("opt.color"), component.getForeground());
        if( newColor != null )
            component.setForeground(newColor);
    }

    /**
     * toString supplies the text shown in a combo box, and compareTo orders items by label.
     */
    protected static final class ComboItem
        implements Comparable
    {
        public String label;
        public Object value;

        public ComboItem(String label, Object value)
        {
            this.label = label;
            this.value = value;
        }

        public int compareTo(Object obj)
        {
            ComboItem item = (ComboItem) obj;
            return label.compareTo(item.label);
        }

        public String toString()
        {
            return label;
        }
    }

    /**
     * Returns the position of the first item whose value equals value, or 0, the first item, when
     * none matches; each item's value must not be null.
     */
    protected static final int indexOfComboItem(
        ComboItem[] items, Object value)
    {
        int i = 0;
        int n = items.length;

        for( ; i < n; ++i )
            if( items[i].value.equals(value) )
                return i;

        return 0;
    }
}

/*
 * Shows a value as a grid of radio buttons, or of check boxes when several values may be chosen,
 * and keeps those buttons in step with the value as a string. setParameters reads the item list
 * and the layout options from stylesheet parameters. createPanel then lays out one button per
 * item, and each button carries its item's value as its action command. doCreateComponent adds one
 * listener that commits on every change, and setValue and getValue convert between the string and
 * the selected buttons by matching action commands. getRowCount repeats the panel's layout rule so
 * baselines can be found without building a panel.
 */
package com.obdelio.xmledit.form;

import com.obdelio.guiutil.DialogUtil;
import com.obdelio.util.StringUtil;
import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xmledit.styledgadget.ComponentImageBox;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.stylesheet.StyleValue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public final class RadioButtonsRenderer extends ValueEditorRenderer {
    /**
     * Never null: setParameters replaces a null result from FormUtil with an empty array.
     */
    public ListItem[] items = new ListItem[0];
    /**
     * A value of -1 or below means unset. When columns and rows are both positive, columns wins.
     */
    public int rows = -1;
    public int columns = -1;
    /**
     * True only when the selection parameter reads exactly "multiple". Check boxes are then used,
     * and the value may list several items.
     */
    public boolean multiple = false;
    /**
     * The null character means no separator was given: setValue splits the value as an XML list
     * and getValue joins with a space.
     */
    public char separator = '\0';

    public RadioButtonsRenderer() {
        super("radio-buttons");
    }

    public void setParameters(StyleValue[] parameters,
                              Style style,
                              StyledViewFactory viewFactory,
                              Element element,
                              Name attributeName) {
        super.setParameters(parameters, style, viewFactory, 
                            element, attributeName);

        items = FormUtil.parametersToItems(parameters, style, viewFactory,
                                           element, attributeName);
        if (items == null) {
            items = new ListItem[0];
        }

        // Parameters come in name/value pairs. Rounding down to an even count drops a trailing
        // name that has no value, so 5 parameters give n = 4.
        int n = (parameters.length/2)*2;

        for (int i = 0; i < n; i += 2) {
            StyleValue name = parameters[i];

            // A name that is not an identifier ends parsing and keeps the options read from
            // earlier pairs. Options that are never named keep their previous values.
            if (name.type != StyleValue.Type.IDENTIFIER) {
                return;
            }

            String s = name.string;
            StyleValue value = parameters[i+1];

            if ("columns".equals(s)) {
                columns = value.intValue(element, -1);
            } else if ("rows".equals(s)) {
                rows = value.intValue(element, -1);
            } else if ("selection".equals(s)) {
                s = value.stringValue(element);
                // Any other selection value, such as "single", turns multiple selection off.
                multiple = "multiple".equals(s);
            } else if ("separator".equals(s)) {
                s = value.stringValue(element);
                // Only the first character is used. A null or empty string leaves the previous
                // separator in place.
                if (s != null && s.length() > 0) {
                    separator = s.charAt(0);
                }
            }
        }
    }

    /**
     * Combines the same fields that sameRadioButtonsRenderer compares, so equal renderers hash
     * alike. The XOR makes the items term ignore order, which stays consistent because equality is
     * stricter.
     */
    public int hashCode() {
        int hash = super.hashCode();

        for (int i = 0; i < items.length; ++i) {
            hash ^= items[i].hashCode();
        }

        hash ^= (columns ^ rows);
        hash ^= (multiple ? 1 : 0);
        hash ^= (int) separator;

        return hash;
    }

    public boolean equals(Object object) {
        if (object == null || !(object instanceof RadioButtonsRenderer)) {
            return false;
        }

        return sameRadioButtonsRenderer((RadioButtonsRenderer) object);
    }

    protected boolean sameRadioButtonsRenderer(RadioButtonsRenderer r) {
        if (!sameValueEditorRenderer(r)) {
            return false;
        }

        // Items are compared pairwise, in order, only after the array lengths match, so the loop
        // cannot index past r.items.
        if ((columns == r.columns) &&
            (rows == r.rows) &&
            (multiple == r.multiple) &&
            (separator == r.separator) &&
            (items.length == r.items.length)) {
            for (int i = 0; i < items.length; ++i) {
                if (!items[i].equals(r.items[i])) {
                    return false;
                }
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * Built once by getTemplate and reused afterwards. Editors get their own panels from
     * doCreateComponent, not this one.
     */
    private JPanel template = null;

    public Component getTemplate() {
        if (template == null) {
            template = createPanel();
        }

        return template;
    }

    private JPanel createPanel() {
        JPanel panel = new JPanel(new GridBagLayout());
        panel.setOpaque(false);
        panel.setBorder(DialogUtil.pxEmptyBorder(1, 1, 1, 1));

        int cols = -1;
            
        // With columns set, buttons fill rows left to right. With only rows set, cols becomes -1
        // and buttons fill columns top to bottom. With neither, all items go on one row, capped at
        // 10 columns, so 25 items give 10 columns and 3 rows. With no items cols is 0, but the
        // loop below then never runs.
        if (columns > 0) {
            cols = columns;
        } else if (rows > 0) {
            cols = -1;
        } else {
            cols = items.length; // At most 10 columns.
            if (cols > 10) {
                cols = 10;
            }
        }

        GridBagConstraints constraints = new GridBagConstraints();
        constraints.insets.top    = 1;
        constraints.insets.left   = 1;
        constraints.insets.right  = 1;
        constraints.insets.bottom = 1;
        constraints.anchor = GridBagConstraints.WEST;

        int col = 0;
        int row = 0;

        for (int i = 0; i < items.length; ++i) {
            ListItem item = items[i];
            AbstractButton button;

            // Radio buttons are not put in a ButtonGroup. The listener in doCreateComponent keeps
            // only one of them selected.
            if (multiple) {
                button = new JCheckBox(item.toString());
            } else {
                button = new JRadioButton(item.toString());
            }

            // ActionEvent.getActionCommand() returns this.
            button.setActionCommand(item.value);

            constraints.gridx = col;
            constraints.gridy = row;
            panel.add(button, DialogUtil.px(constraints));

            // Row-major placement. With cols = 3, items 0..4 land at (0,0), (1,0), (2,0), (0,1),
            // (1,1).
            if (cols > 0) {
                ++col;
                if (col == cols) {
                    ++row;
                    col = 0;
                }
            } else {
                // Column-major placement, reached only when rows > 0. With rows = 2, items 0..4
                // land at (0,0), (0,1), (1,0), (1,1), (2,0).
                ++row;
                if (row == rows) {
                    ++col;
                    row = 0;
                }
            }
        }

        return panel;
    }

    /**
     * Each editor gets a fresh panel, and all of its buttons share one listener.
     */
    protected Component doCreateComponent(final ValueEditorVP vp) {
        final JPanel panel = createPanel();

        ActionListener listener = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Clicking a JRadioButton toggles it, so the listener itself must keep the
                // selection single.
                if (!multiple) {
                    // Radio button group.
                    JRadioButton source = (JRadioButton) e.getSource();

                    // A click that selects the source clears all other buttons. A click that
                    // toggles the already selected button off selects it again and returns without
                    // committing, since the value did not change.
                    if (source.isSelected())  {
                        // Unselect others.

                        for (int i = 0, n = panel.getComponentCount();
                             i < n; ++i) {
                            // The cast holds because, in single mode, createPanel added only
                            // JRadioButton children to this panel.
                            JRadioButton other = 
                                (JRadioButton) panel.getComponent(i);
                            if (other == source) {
                                continue;
                            }

                            if (source.isSelected())  {
                                other.setSelected(false);
                            }
                        }
                    } else {
                        // Prevent deselection.
                        source.setSelected(true);
                        return;
                    }
                }

                // Marks the editor as needing a commit, then commits. This runs for radio buttons
                // and check boxes alike.
                RadioButtonsRenderer.this.setCommitNeeded(vp, panel, true);
                RadioButtonsRenderer.this.commit(vp, panel, true);
            }
        };

        for (int i = 0, n = panel.getComponentCount(); i < n; ++i) {
            AbstractButton item = (AbstractButton) panel.getComponent(i);
            item.addActionListener(listener);
        }

        return panel;
    }

    /**
     * All buttons are cleared first, so a null value, or one that matches no item, leaves nothing
     * selected and returns false. With no items, nothing is touched and false is returned.
     */
    protected boolean setValue(ValueEditorVP vp, Component component,
                               String value) {
        JPanel panel = (JPanel) component;

        boolean ok = false;

        if (items.length > 0) {
            // Unselect everything.
            for (int i = 0, n = panel.getComponentCount(); i < n; ++i) {
                AbstractButton button = (AbstractButton) panel.getComponent(i);
                button.setSelected(false);
            }

            if (value != null) {
                if (!multiple) {
                    for (int i = 0, n = panel.getComponentCount();
                         i < n; ++i) {
                        AbstractButton button = 
                            (AbstractButton) panel.getComponent(i);

                        // Selects only the first button whose action command equals the value.
                        if (value.equals(button.getActionCommand())) {
                            button.setSelected(true);
                            ok = true;
                            break;
                        }
                    }
                } else {
                    String[] values;

                    // With no separator, the value is split as an XML list. Otherwise it is split
                    // at each separator character.
                    if (separator == '\0') {
                        values = XMLText.splitList(value);
                    } else {
                        values = StringUtil.split(value, separator);
                    }

                    // Counts the buttons newly selected by this value.
                    int selectedCount = 0;

                    for (int i = 0; i < values.length; ++i) {
                        value = values[i];
                        
                        for (int j = 0, n = panel.getComponentCount();
                             j < n; ++j) {
                            AbstractButton button = 
                                (AbstractButton) panel.getComponent(j);

                            if (value.equals(button.getActionCommand())) {
                                // setSelected() shouldn't unselect some
                                // button here.
                                if (!button.isSelected()) {
                                    button.setSelected(true);
                                    ++selectedCount;
                                }
                                break;
                            }
                        }
                    }

                    // True only when every piece selected a different button. For example, "a b a"
                    // gives three pieces but selects only two buttons, so the result is false. A
                    // piece that matches no item also makes it false.
                    ok = (selectedCount == values.length);
                }
            }
        }

        return ok;
    }

    /**
     * Joins the action commands of the selected buttons in panel order. With separator ',' and
     * items a and c selected, it returns "a,c". With nothing selected, it returns an empty string.
     */
    protected String getValue(ValueEditorVP vp, Component component) {
        JPanel panel = (JPanel) component;

        char sep = separator;
        // With no separator configured, a space is used.
        if (sep == '\0') {
            sep = ' ';
        }

        StringBuilder text = new StringBuilder();

        for (int i = 0, n = panel.getComponentCount(); i < n; ++i) {
            AbstractButton button = (AbstractButton) panel.getComponent(i);

            if (button.isSelected()) {
                if (text.length() > 0) {
                    text.append(sep);
                }

                text.append(button.getActionCommand());
            }
        }

        return text.toString();
    }

    protected void showError(ValueEditorVP vp, Component component) {
        JPanel panel = (JPanel) component;

        // Beep and focus the first radio button.
        panel.getToolkit().beep();

        if (panel.getComponentCount() > 0) {
            panel.getComponent(0).requestFocus();
        }

        configure(vp, component);
    }

    /**
     * Styling goes to each button, not to the panel, which stays non-opaque as set in createPanel.
     */
    protected void setFont(ValueEditorVP vp, Component component, Font font) {
        JPanel panel = (JPanel) component;

        for (int i = 0, n = panel.getComponentCount(); i < n; ++i) {
            AbstractButton button = (AbstractButton) panel.getComponent(i);
            button.setFont(font);
        }
    }

    protected void setForeground(ValueEditorVP vp,
                                 Component component, Color color) {
        JPanel panel = (JPanel) component;

        for (int i = 0, n = panel.getComponentCount(); i < n; ++i) {
            AbstractButton button = (AbstractButton) panel.getComponent(i);
            button.setForeground(color);
        }
    }

    protected void setBackground(ValueEditorVP vp,
                                 Component component, Color color) {
        JPanel panel = (JPanel) component;

        for (int i = 0, n = panel.getComponentCount(); i < n; ++i) {
            AbstractButton button = (AbstractButton) panel.getComponent(i);
            button.setBackground(color);
        }
    }

    /**
     * Only the buttons change opacity. The panel itself was made non-opaque in createPanel.
     */
    protected void setOpaque(ValueEditorVP vp, 
                             Component component, boolean opaque) {
        JPanel panel = (JPanel) component;

        for (int i = 0, n = panel.getComponentCount(); i < n; ++i) {
            AbstractButton button = (AbstractButton) panel.getComponent(i);
            button.setOpaque(opaque);
        }
    }

    //--------------------------------------------------------------------

    public int getFirstBaseLine(ComponentImageBox box) {
        // Baselines depend on how many rows the layout has, and getRowCount supplies that without
        // building a panel.
        return FormUtil.getBaseLine((ValueEditorVP) box, getRowCount(), false);
    }
    
    public int getLastBaseLine(ComponentImageBox box) {
        return FormUtil.getBaseLine((ValueEditorVP) box, getRowCount(), true);
    }
    
    /**
     * Mirrors the placement rule in createPanel. With columns set, the count rounds up: 7 items in
     * 3 columns give (7 + 2) / 3 = 3 rows. With only rows set, fewer items than rows use only as
     * many rows as there are items.
     */
    private int getRowCount() {
        int rowCount = 0;
        
        if (columns > 0) {
            rowCount = (items.length + (columns - 1)) / columns;
        } else if (rows > 0) {
            rowCount = Math.min(rows, items.length);
        } else {
            // Returning early avoids dividing by a column count of zero.
            if (items.length == 0) {
                return 0;
            }
            
            int maxCols = items.length;
            if (maxCols > 10) {
                maxCols = 10;
            }
            
            // cols ends as items.length capped at 10, as in createPanel. For example, 12 items
            // give 10 columns and (12 + 9) / 10 = 2 rows.
            int cols = items.length;
            if (cols > maxCols) {
                cols = maxCols;
            }
            
            rowCount = (items.length + (cols - 1)) / cols;
        }
    
        return rowCount;
    }
}

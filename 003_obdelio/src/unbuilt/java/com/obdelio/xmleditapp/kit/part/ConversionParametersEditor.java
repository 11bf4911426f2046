/*
 * A modal Swing dialog for editing named groups of conversion parameters: a combo box picks a
 * group, and a sorted two-column table shows that group's predefined and user name/value pairs,
 * where only user pairs can be added, edited or removed. editParameters stores the app and both
 * configurations, calls setGroups and waits while the dialog is shown.
 * ParameterTableModel.setGroup lazily turns a Group's flat arrays into its rowList, and edits go
 * to that list and set Group.modified. ok writes the non-predefined rows back into userParameters;
 * cancel drops them. The Parameter Set menu replaces user parameters from a stored set, or saves
 * the current ones into customConfig.
 */
package com.obdelio.xmleditapp.kit.part;

import com.obdelio.guiutil.Alert;
import com.obdelio.guiutil.DialogBase;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.HintLabel;
import com.obdelio.guiutil.LinkButton;
import com.obdelio.helperapps.HelperApplications;
import com.obdelio.util.ArrayUtil;
import com.obdelio.util.StringUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URIComponent;
import com.obdelio.util.URLUtil;
import com.obdelio.xml.resolve.XMLCatalogs;
import com.obdelio.xmleditapp.config.Configuration;
import com.obdelio.xmleditapp.config.ParameterGroup;
import com.obdelio.xmleditapp.config.ParameterSet;
import com.obdelio.xmleditapp.config.ParameterSetInfo;
import com.obdelio.xmleditapp.kit.App;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;

import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * Dialog used to edit the parameters of a conversion.
 * <p>
 * This dialog allows adding/removing/editing user parameters. Predefined
 * parameters are shown grayed out and cannot be edited or removed. User
 * parameters may be saved to and loaded from a
 * {@link com.obdelio.xmleditapp.config.ParameterSet parameter-set}.
 *
 * @see com.obdelio.xmleditapp.config.Configuration
 * @see com.obdelio.xmleditapp.config.ParameterSet
 * @see com.obdelio.xmleditapp.config.ParameterGroup
 * @see com.obdelio.xmleditapp.config.ParameterSetInfo
 */
public final class ConversionParametersEditor extends DialogBase
    implements ListSelectionListener
{
    /**
     * Mutable record for one group, shared with the caller of editParameters. predefinedParameters
     * and userParameters are flat arrays of alternating name and value, such as {"a","1","b","2"}.
     * setGroup reads entries i and i+1, so an odd length throws. rowList holds the table rows only
     * while the dialog is open; setGroups, ok and cancel set it back to null.
     */
    public static final class Group implements Comparable<Group> {
        public String label;
        public String documentation;
        public URL documentationBase;
        public String name;
        public String[] predefinedParameters;
        public String[] userParameters;

        /**
         * Set by putParameter, removeParameter and applyParameterSet. ok uses it to decide which
         * groups get userParameters rebuilt and whether editParameters returns true; ok leaves it
         * set so the caller can see which groups changed.
         */
        public boolean modified;
        private ArrayList<ParameterTableRow> rowList;

        /**
         * Equality looks only at name, which must be non-null; two groups with the same name but
         * different labels are equal.
         */
        public boolean equals(Object other) {
            if (other instanceof Group) {
                return name.equals(((Group)other).name);
            } else {
                return false;
            }
        }

        /**
         * Shown as the combo box item text. compareTo orders by this same text and is
         * case-sensitive, so a label "Zeta" sorts before a name "alpha".
         */
        public String toString() {
            return label != null ? label : name;
        }

        public int compareTo(Group other) {
            return toString().compareTo(other.toString());
        }
    }

    // Widgets.......................................................

    private JComboBox groupCombo;
    private JTable parameterTable;
    private JButton addButton;
    private JButton editButton;
    private JButton removeButton;
    private LinkButton showDocumentationButton;
    /**
     * Created on the first add or edit and then reused for the dialog's lifetime.
     */
    private ConversionParameterEditor parameterEditor;

    // Custom.......................................................

    private Group[] groups;
    private App app;
    /**
     * Both configurations are passed to ParameterSetChooser. customConfig also gets an updated
     * ParameterSetInfo and is stored when a set is saved.
     */
    private Configuration originalConfig;
    private Configuration customConfig;
    /**
     * Result of editParameters: true only when ok found at least one modified group.
     */
    private boolean edited;

    public ConversionParametersEditor(Dialog owner, String title) {
        super(owner, title, true);
        setJMenuBar(createMenuBar());
        initialize(owner, 90);
    }

    public ConversionParametersEditor(Component owner, String title) {
        super(owner, title, true);
        setJMenuBar(createMenuBar());
        initialize(owner, 90);
    }

    /**
     * Builds a single menu whose three items use this dialog as listener, with action commands
     * that equal the names of the public methods resetParameterSet, loadParameterSet and
     * saveParameterSet.
     */
    private JMenuBar createMenuBar() {
        JMenuBar menuBar = new JMenuBar();

        String text = Msg.msg("CPE.parameterSet");
        JMenu menu = new JMenu(DialogUtil.buttonLabel(text));
        DialogUtil.setMnemonic(menu, text);
        menuBar.add(menu);

        text = Msg.msg("CPE.resetParameterSet");
        JMenuItem item = new JMenuItem(DialogUtil.buttonLabel(text));
        DialogUtil.setMnemonic(item, text);
        item.addActionListener(this);
        item.setActionCommand("resetParameterSet");
        menu.add(item);

        menu.addSeparator();

        text = Msg.msg("CPE.loadParameterSet");
        item = new JMenuItem(DialogUtil.buttonLabel(text));
        DialogUtil.setMnemonic(item, text);
        item.addActionListener(this);
        item.setActionCommand("loadParameterSet");
        menu.add(item);

        menu.addSeparator();

        text = Msg.msg("CPE.saveParameterSet");
        item = new JMenuItem(DialogUtil.buttonLabel(text));
        DialogUtil.setMnemonic(item, text);
        item.addActionListener(this);
        item.setActionCommand("saveParameterSet");
        menu.add(item);

        return menuBar;
    }

    /**
     * Row 0 holds the label and the group combo. Row 1 holds a nested panel where the scrolled
     * table spans four rows at the left, beside the Add, Edit, Remove and documentation buttons.
     * Below them, the hint spans both columns.
     */
    protected Component createForm() {
        JPanel content = new JPanel(new GridBagLayout());
        GridBagConstraints constraints = new GridBagConstraints();

        constraints.insets.top = 10;
        constraints.insets.left = 10;

        // Parameter group combo
        constraints.anchor = GridBagConstraints.WEST;

        String text = Msg.msg("CPE.parameterGroup");
        JLabel label = new JLabel(DialogUtil.buttonLabel(text));
        DialogUtil.setDisplayedMnemonic(label, text);
        constraints.gridx = 0;
        constraints.gridy = 0;
        content.add(label, constraints);

        groupCombo = new JComboBox();
        groupCombo.setEditable(false);
        groupCombo.setMaximumRowCount(15);
        groupCombo.addActionListener(this);
        groupCombo.setActionCommand("groupChanged");
        constraints.gridx++;

        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.weightx = 1; // greedy
        constraints.insets.left = 5;
        constraints.insets.right = 10;
        content.add(groupCombo, constraints);

        label.setLabelFor(groupCombo);

        // parameter-table + button panel
        JPanel buttonPanel = new JPanel(new GridBagLayout());

        constraints.gridx = 0;
        constraints.gridy++;
        constraints.gridwidth = 2;

        constraints.fill = GridBagConstraints.BOTH;
        constraints.weightx = 1; // greedy
        constraints.weighty = 1; // greedy

        constraints.insets.top = 5;
        constraints.insets.left = 10;
        constraints.insets.bottom = 10;
        content.add(buttonPanel, constraints);

        GridBagConstraints c2 = new GridBagConstraints();
        c2.anchor = GridBagConstraints.NORTHWEST;

        // parameter-table
        parameterTable = new JTable(new ParameterTableModel());
        parameterTable.setRowSelectionAllowed(true);
        parameterTable.setColumnSelectionAllowed(false);
        // Only one row can be selected, so getSelectedRow names the row that edit, remove and the
        // documentation link act on. Selection changes go to valueChanged, which enables the
        // buttons.
        parameterTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        parameterTable.setShowGrid(true);
        parameterTable.getSelectionModel().addListSelectionListener(this);

        // Explicitly set column widths
        TableColumnModel tcm = parameterTable.getColumnModel();
        FontMetrics fm = parameterTable.getFontMetrics(
            parameterTable.getFont());

        TableColumn tc = tcm.getColumn(0);
        text = Msg.msg("CPE.parameterNameHeader");
        tc.setHeaderValue(text);
        // text might be longer than 20 chars
        int nameWidth =
            Math.max(fm.stringWidth(text) + 5, 20*fm.charWidth('x'));
        tc.setPreferredWidth(nameWidth);
        tc.setResizable(true);

        // Predefined parameters are grayed out.
        // Modified name entries are rendered with an icon.
        ParameterRenderer renderer = new ParameterRenderer();
        // A single renderer instance serves both columns; it checks the column index to decide
        // between the name column's icon and the value column's white-space display.
        tc.setCellRenderer(renderer);

        tc = tcm.getColumn(1);
        text = Msg.msg("CPE.parameterValueHeader");
        tc.setHeaderValue(text);
        // text might be longer than 30 chars
        int valueWidth =
            Math.max(fm.stringWidth(text) + 5, 30*fm.charWidth('x'));
        tc.setPreferredWidth(valueWidth);
        tc.setResizable(true);
        tc.setCellRenderer(renderer);

        JScrollPane scroller = new JScrollPane(parameterTable);
        c2.gridx = 0;
        c2.gridy = 0;
        c2.gridheight = 4;
        c2.fill = GridBagConstraints.BOTH;
        c2.weightx = 1; // greedy
        c2.weighty = 1; // greedy
        buttonPanel.add(scroller, c2);

        // The width is the two column widths plus 2-pixel margins. The height fits 15 rows of font
        // height plus 2, so a 16-pixel font gives 2 + 15*18 = 272.
        Dimension d = new Dimension(2 + nameWidth + 2 + valueWidth + 2,
                                    2 + 15*(fm.getHeight() + 2));
        scroller.setMinimumSize(d);
        scroller.setPreferredSize(d);

        // addButton
        text = Msg.msg("CPE.add");
        addButton = new JButton(DialogUtil.buttonLabel(text));
        DialogUtil.setMnemonic(addButton, text);
        addButton.addActionListener(this);
        addButton.setActionCommand("addParameter");
        c2.gridx++;
        // Each button takes one grid row in column 1 and no extra weight, so the table takes all
        // extra space.
        c2.gridheight = 1;
        c2.fill = GridBagConstraints.HORIZONTAL;
        c2.weightx = 0;
        c2.weighty = 0;
        c2.insets.left = 5;
        buttonPanel.add(addButton, c2);

        // editButton
        text = Msg.msg("CPE.edit");
        editButton = new JButton(DialogUtil.buttonLabel(text));
        DialogUtil.setMnemonic(editButton, text);
        editButton.addActionListener(this);
        editButton.setActionCommand("editParameter");
        c2.gridy++;
        c2.insets.top = 5;
        buttonPanel.add(editButton, c2);

        // removeButton
        text = Msg.msg("CPE.remove");
        removeButton = new JButton(DialogUtil.buttonLabel(text));
        DialogUtil.setMnemonic(removeButton, text);
        removeButton.addActionListener(this);
        removeButton.setActionCommand("removeParameter");
        c2.gridy++;
        buttonPanel.add(removeButton, c2);

        // showDocButton
        text = Msg.msg("CPE.showDocumentation");
        showDocumentationButton = new LinkButton(DialogUtil.buttonLabel(text),
                                                 LinkButton.getStockIcon());
        showDocumentationButton.addActionListener(this);
        showDocumentationButton.setActionCommand("showDocumentation");
        c2.gridy++;

        c2.anchor = GridBagConstraints.WEST;
        buttonPanel.add(showDocumentationButton, c2);

        // hintLabel
        HintLabel hint = new HintLabel(Msg.msg("CPE.aboutGrayedParameters"));
        // The hint goes below the four table rows and spans both columns with no left inset.
        c2.gridx = 0;
        c2.gridy++;
        c2.gridwidth = 2;

        c2.insets.left = 0;
        c2.insets.top = 2;
        buttonPanel.add(hint, c2);

        return content;
    }

    /**
     * Builds a set that gives every current group an empty user list, then applies it. This clears
     * all user parameters and marks every group modified; predefined parameters are untouched.
     */
    public void resetParameterSet() {
        ParameterGroup[] groups = new ParameterGroup[this.groups.length];

        for (int i = 0; i < this.groups.length; ++i)
            groups[i] = new ParameterGroup(this.groups[i].name,
                                           StringUtil.EMPTY_LIST);

        applyParameterSet(new ParameterSet("(empty)", groups));
    }

    /**
     * The same chooser is called with false here and with true in saveParameterSet. A null result
     * leaves the groups unchanged.
     */
    public void loadParameterSet() {
        ParameterSet set =
            new ParameterSetChooser(this).chooseParameterSet(false, app,
                                                             originalConfig,
                                                             customConfig);
        if (set == null)
            return;

        applyParameterSet(set);
    }

    /**
     * For each group, the first set entry with the same name replaces userParameters with a clone
     * of its parameters and marks the group modified. Groups without a match keep their
     * userParameters. setGroups then drops every rowList, so every group's rows are rebuilt from
     * userParameters when shown.
     */
    private void applyParameterSet(ParameterSet set) {
        int selected = groupCombo.getSelectedIndex();

        ParameterGroup[] groups2 = set.parameterGroups;
        int n = groups2.length;

        for (int i = 0; i < this.groups.length; ++i) {
            Group group = this.groups[i];
            String name = group.name;

            for (int j = 0; j < n; ++j) {
                ParameterGroup group2 = groups2[j];
                if (name.equals(group2.name)) {
                    group.userParameters = (String[]) group2.parameters.clone();
                    group.modified = true;
                    break;
                }
            }
        }

        // Keeps the same combo position; when nothing was selected (-1), setGroups falls back to
        // group 0.
        setGroups(groups, false, selected);
    }

    /**
     * The chosen set supplies only its name; the contents come from the current state. A modified
     * group with a rowList is flattened from its non-predefined rows, so rows a(predefined), b=1
     * and c=2 give {"b","1","c","2"}. Other groups contribute their userParameters. The new set
     * replaces the stored set that ArrayUtil.indexOf finds equal, or else is appended. The groups
     * themselves are not changed.
     */
    public void saveParameterSet() {
        ParameterSet set =
            new ParameterSetChooser(this).chooseParameterSet(true, app,
                                                             originalConfig,
                                                             customConfig);
        if (set == null)
            return;

        // Translate this.groups to groups.
        ParameterGroup[] groups = new ParameterGroup[this.groups.length];

        for (int i = 0; i < this.groups.length; ++i) {
            Group group = this.groups[i];
            String[] parameters = group.userParameters;

            if (group.modified) {
                ArrayList rowList = group.rowList;
                if (rowList != null) {
                    ArrayList list = new ArrayList();
                    int n = rowList.size();

                    for (int j = 0; j < n; ++j) {
                        ParameterTableRow row =
                            (ParameterTableRow) rowList.get(j);
                        if (!row.predefined) {
                            list.add(row.name);
                            list.add(row.value);
                        }
                    }

                    parameters = new String[list.size()];
                    list.toArray(parameters);
                }
            }

            groups[i] = new ParameterGroup(group.name, parameters);
        }

        ParameterSet set2 = new ParameterSet(set.name, groups);
        ParameterSet[] sets = getUserParameterSets();

        // With no stored sets, a fresh one-element array is used rather than growing the
        // zero-length one.
        if (sets.length == 0) {
            sets = new ParameterSet[] { set2 };
        } else {
            int i = ArrayUtil.indexOf(sets, set2);

            if (i >= 0)
                sets[i] = set2;
            else
                sets = ArrayUtil.append(sets, set2);
        }

        // The whole parameterSet entry of customConfig is replaced before storing. On IOException
        // the status line is cleared and an error alert is shown instead of the saved message.
        customConfig.replace(new ParameterSetInfo(sets));

        // Save customConfig...
        app.showStatus(Msg.msg("CPE.savingParameterSet", set2.name));

        try {
            CustomizeConfigAction.storeCustomConfiguration(app, customConfig);

            app.showStatus(Msg.msg("CPE.parameterSetSaved", set2.name));
        } catch (IOException ex) {
            app.showStatus("");

            Alert.showError(
                app.getDialogParent(),
                Msg.msg("CPE.cannotSaveParameterSet", set2.name,
                        ThrowableUtil.reason(ex)));
        }
    }

    /**
     * Returns ParameterSet.EMPTY_LIST when customConfig has no "parameterSet" entry, so callers
     * can test length rather than null.
     */
    private ParameterSet[] getUserParameterSets() {
        ParameterSet[] sets = ParameterSet.EMPTY_LIST;
        ParameterSetInfo psi =
            (ParameterSetInfo) customConfig.get("parameterSet");

        if (psi != null)
            sets = psi.getSets();

        return sets;
    }

    // ListSelectionListener .......................................

    public void valueChanged(ListSelectionEvent event) {
        int row = parameterTable.getSelectedRow();
        boolean enable;

        if (row >= 0) {
            ParameterTableModel model =
                (ParameterTableModel) parameterTable.getModel();
            ParameterTableRow row2 = model.getParameterTableRow(row);
            enable = (row2 != null && !row2.predefined);
        } else {
            enable = false;
        }

        editButton.setEnabled(enable);
        removeButton.setEnabled(enable);
    }

    // Buttons .....................................................

    public void groupChanged() {
        Group group = (Group) groupCombo.getSelectedItem();

        if (group == null)
            return;

        ParameterTableModel model =
            (ParameterTableModel) parameterTable.getModel();

        // New group; builds group.rowList if needed.
        model.setGroup(group);
        parameterTable.clearSelection();

        showParameterTableRow(0);
        showDocumentationButton.setEnabled(group.documentation != null);
    }

    /**
     * Clamps the row into 0..n-1 before scrolling, so 7 with 5 rows becomes 4. With an empty
     * table, the row ends as -1.
     */
    private void showParameterTableRow(int row) {
        int n = parameterTable.getRowCount();

        if (row < 0)
            row = 0;
        else if (row >= n)
            row = n - 1;

        parameterTable.scrollRectToVisible(
            parameterTable.getCellRect(row, 0, true));
    }

    /**
     * The selected row, even a predefined one, supplies the initial name and value as a template.
     * The editor returns {name, value}, or null to abandon. putParameter overwrites an existing
     * user row with the same name rather than adding a duplicate. When only a predefined row has
     * that name, a user row is inserted just after it.
     */
    public void addParameter() {
        ParameterTableModel model =
            (ParameterTableModel) parameterTable.getModel();

        // Initialize name/value fields with values of the selected
        // row (considered as a template).

        String name = null;
        String value = null;
        int row = parameterTable.getSelectedRow();

        if (row >= 0) {
            ParameterTableRow row2 = model.getParameterTableRow(row);

            if (row2 != null) {
                name = row2.name;
                value = row2.value;
            }
        }

        if (parameterEditor == null)
            parameterEditor = new ConversionParameterEditor(this);

        String[] parameter =
            parameterEditor.editParameter(
                DialogUtil.dialogTitle(Msg.msg("CPE.add")),
                true, name, value);
        if (parameter == null)
            return;

        row = model.putParameter(parameter[0], parameter[1]);
        parameterTable.clearSelection();

        showParameterTableRow(row);
    }

    /**
     * Only a selected user row can be edited; the editor gets true when adding and false here. The
     * returned pair goes through putParameter, which updates the row whose name matches the
     * returned name.
     */
    public void editParameter() {
        int row = parameterTable.getSelectedRow();
        if (row < 0)
            return;

        ParameterTableModel model =
            (ParameterTableModel) parameterTable.getModel();
        ParameterTableRow row2 = model.getParameterTableRow(row);
        if (row2 == null || row2.predefined)
            return;

        if (parameterEditor == null)
            parameterEditor = new ConversionParameterEditor(this);

        String[] parameter =
            parameterEditor.editParameter(
                DialogUtil.dialogTitle(Msg.msg("CPE.edit")),
                false, row2.name, row2.value);
        if (parameter == null)
            return;

        row = model.putParameter(parameter[0], parameter[1]);
        parameterTable.clearSelection();

        showParameterTableRow(row);
    }

    /**
     * Removal is by name among user rows. The returned index is where the removed row was, now the
     * next row's index. After removing the last of 5 rows (index 4), showParameterTableRow clamps
     * to 3.
     */
    public void removeParameter() {
        int row = parameterTable.getSelectedRow();
        if (row < 0)
            return;

        ParameterTableModel model =
            (ParameterTableModel) parameterTable.getModel();
        ParameterTableRow row2 = model.getParameterTableRow(row);
        if (row2 == null || row2.predefined)
            return;

        row = model.removeParameter(row2.name);

        parameterTable.clearSelection();
        showParameterTableRow(row);
    }

    /**
     * Treats the group's documentation as a URL template. The first "%{parameter.name...}"
     * placeholder is found, and every copy of that exact placeholder is replaced by a path-quoted
     * parameter name. The name comes from the selected row, else the first row, else a default
     * after '|', else the empty string. The result is tried as an absolute URL, then resolved
     * against documentationBase through XMLCatalogs. If both fail, nothing is shown.
     */
    public void showDocumentation() {
        ParameterTableModel model =
            (ParameterTableModel) parameterTable.getModel();

        Group group = model.getGroup();
        if (group != null && group.documentation != null) {
            String str = group.documentation;

            // Interpolate %{parameter.name} in doc.

            int i = str.indexOf("%{parameter.name");
            int j = -1;

            if (i >= 0) {
                j = str.indexOf('}', i + 16);
            }

            if (i >= 0 && j >= i + 16) {
                String pattern = str.substring(i, j+1);
                String parameterName = null;

                int row = parameterTable.getSelectedRow();
                if (row >= 0) {
                    ParameterTableRow row2 = model.getParameterTableRow(row);

                    if (row2 != null)
                        parameterName = row2.name;
                }

                // With no selection and a non-empty table, the first row in sorted order is used.
                if (parameterName == null && model.getRowCount() > 0) {
                    ParameterTableRow row2 = model.getParameterTableRow(0);
                    parameterName = row2.name;
                }

                // In the example, '|' is at 23 and 23+1 < 25, so the default is "x" and the URL
                // becomes "p.html#x". A '|' found after the '}' fails the i2+1 < j test, and a
                // blank default counts as none.
                if (parameterName == null) {
                    // Fetch default parameter name from pattern which 
                    // may look like:
                    // %{parameter.name|default-parameter-name}.

                    int i2 = str.indexOf('|', i + 16);

                    if (i2 >= i + 16 && i2+1 < j) {
                        parameterName = str.substring(i2+1, j).trim();

                        if (parameterName.length() == 0)
                            parameterName = null;
                    }
                }

                if (parameterName == null)
                    parameterName = "";

                parameterName = URIComponent.quotePath(parameterName);

                str = StringUtil.replaceAll(str, pattern, parameterName);
            }

            URL url = null;

            try {
                url = URLUtil.createURL(str);
            } catch (MalformedURLException ex) {}

            if (url == null) {
                try {
                    url = XMLCatalogs.resolveURI(str, group.documentationBase);
                } catch (MalformedURLException ex) {}
            }

            if (url != null) {
                HelperApplications.invokeDefaultViewer(url, this);
            }
        }
    }

    // DialogBase ..................................................

    public void ok() {
        edited = false;

        for (int i = 0; i < groups.length; ++i) {
            Group group = groups[i];

            if (group.modified) {
                edited = true;

                ArrayList rowList = group.rowList;
                if (rowList != null) {
                    ArrayList list = new ArrayList();
                    int n = rowList.size();

                    for (int j = 0; j < n; ++j) {
                        ParameterTableRow row =
                            (ParameterTableRow) rowList.get(j);
                        if (!row.predefined) {
                            list.add(row.name);
                            list.add(row.value);
                        }
                    }

                    group.userParameters = new String[list.size()];
                    list.toArray(group.userParameters);
                }
            }

            group.rowList = null;
        }

        setVisible(false);
        dispose();
    }

    /**
     * Clears modified and rowList on every group, so unconfirmed table edits are dropped, and
     * editParameters returns false.
     */
    public void cancel() {
        edited = false;

        for (int i = 0; i < groups.length; ++i) {
            Group group = groups[i];
            group.modified = false;
            group.rowList = null;
        }

        setVisible(false);
        dispose();
    }

    /**
     * Displays this dialog and waits until the user closes it.
     *
     * @param groups manipulated groups.
     * @param selectedGroupIndex which group is initially selected.
     * @param app the application.
     * @param originalConfig original configuration (used to fetch default
     * parameter sets, if any).
     * @param customConfig custom configuration (used to fetch user parameter
     * sets, if any).
     *
     * @return true if user actually edited parameters; false if he simply
     * clicked Cancel.
     */
    public boolean editParameters(
        Group[] groups, int selectedGroupIndex,
        App app, Configuration originalConfig, Configuration customConfig)
    {
        this.app = app;
        this.originalConfig = originalConfig;
        this.customConfig = customConfig;

        setGroups(groups, true, selectedGroupIndex);

        getRootPane().setDefaultButton(dialogButtons[0]);
        pack();
        setLocationRelativeTo(dialogAnchor);
        groupCombo.requestFocus();

        edited = false;
        setVisible(true); // Display and wait

        return edited;
    }

    /**
     * @return index of the selected group (determined using combo).
     */
    public int getSelectedGroupIndex() {
        // The combo keeps its model after the dialog closes, so callers can read this after
        // editParameters to reopen on the same group. It is -1 when there are no groups.
        return groupCombo.getSelectedIndex();
    }

    /**
     * Updates the dialog with the specified groups.
     *
     * @param groups manipulated groups.
     * @param resetModified if true, set modified fields
     * to false (i.e. initial status).
     * @param selectedGroupIndex which group is currently selected.
     */
    private void setGroups(Group[] groups, boolean resetModified,
                           int selectedGroupIndex)
    {
        if (groups == null)
            groups = new Group[0];
        this.groups = groups;

        for (int i = 0; i < groups.length; ++i) {
            Group group = groups[i];

            if (group.predefinedParameters == null)
                group.predefinedParameters = StringUtil.EMPTY_LIST;
            if (group.userParameters == null)
                group.userParameters = StringUtil.EMPTY_LIST;

            if (resetModified)
                group.modified = false;
            group.rowList = null;
        }

        Group group = null;

        if (groups.length > 0) {
            if (selectedGroupIndex >= 0 && selectedGroupIndex < groups.length)
                group = groups[selectedGroupIndex];
            else
                group = groups[0];
        }

        // Edit and Remove start disabled because the table selection is cleared below.
        editButton.setEnabled(false);
        removeButton.setEnabled(false);
        showDocumentationButton.setEnabled(group != null &&
                                           group.documentation != null);

        groupCombo.setModel(new DefaultComboBoxModel(groups));
        if (group != null)
            groupCombo.setSelectedItem(group);

        ParameterTableModel model =
            (ParameterTableModel) parameterTable.getModel();
        model.setGroup(group);
        parameterTable.clearSelection();

        showParameterTableRow(0);
    }

    /**
     * Parameter table row. This class is used to represent a:
     * <ul>
     * <li> predefined parameter;
     * <li> added or modified user parameter.
     * </ul>
     */
    private final static class ParameterTableRow
        implements Comparable<ParameterTableRow>
    {
        public String name;
        public String value;

        public boolean predefined;
        public boolean modified;

        public ParameterTableRow(String name, String value,
                                 boolean predefined, boolean modified)
        {
            this.name = name;
            this.value = value;
            this.predefined = predefined;
            this.modified = modified;
        }

        public boolean equals(Object other) {
            if (other instanceof ParameterTableRow) {
                ParameterTableRow row = (ParameterTableRow) other;
                return (predefined == row.predefined) &&
                    name.equals(row.name);
            } else {
                return false;
            }
        }

        // Sorts by "name"; predefined parameters coming first.
        public int compareTo(ParameterTableRow other) {
            int n = name.compareTo(other.name);

            if (n == 0) {
                if (predefined == other.predefined)
                    return 0;
                else
                    return predefined ? -1 : +1;
            } else {
                return n;
            }
        }
    }

    /**
     * Parameter table model.
     */
    private final static class ParameterTableModel extends AbstractTableModel {
        private Group group;

        public ParameterTableModel() {}

        /**
         * Rows are built only when the group has no rowList yet: predefined pairs, then user
         * pairs, then a sort by ParameterTableRow.compareTo. Collections.sort is stable, so
         * repeated user names keep their array order. fireTableDataChanged makes the table re-read
         * all rows even when the list was reused.
         */
        public void setGroup(Group group) {
            this.group = group;

            if (group != null && group.rowList == null) {
                ArrayList list = new ArrayList();
                group.rowList = list;

                // Predefined parameters
                String[] parameters = group.predefinedParameters;

                for (int i = 0; i < parameters.length; i += 2) {
                    String name = parameters[i];
                    String value = parameters[i+1];
                    list.add(new ParameterTableRow(name, value, true, false));
                }

                // User parameters
                parameters = group.userParameters;

                for (int i = 0; i < parameters.length; i += 2) {
                    String name = parameters[i];
                    String value = parameters[i+1];
                    list.add(new ParameterTableRow(name, value, false, false));
                }

                if (list.size() > 1)
                    Collections.sort(list);
            }

            fireTableDataChanged();
        }

        public Group getGroup() {
            return group;
        }

        /**
         * First scans backward for a user row with the same name and only updates its value.
         * Otherwise it inserts before the first row whose name is greater, keeping the list
         * sorted. If a row has an equal name (necessarily predefined here), it inserts just after
         * it. With names a, c, e, "d" goes at index 2; with a predefined "c", a user "c" also goes
         * at 2; a name past all rows goes at the end. Returns the row index for scrolling, or -1
         * without a group.
         */
        public int putParameter(String name, String value) {
            if (group == null)
                return -1;

            ParameterTableRow old_row = null;
            int old_row_index = -1;
            ArrayList list = group.rowList; // sorted

            for (int i = list.size()-1; i >= 0; --i) {
                ParameterTableRow row = (ParameterTableRow) list.get(i);
                if (!row.predefined && name.equals(row.name)) {
                    old_row = row;
                    old_row_index = i;
                    old_row.value = value;
                    old_row.modified = true;
                    break;
                }
            }

            if (old_row == null) {
                /*
                 * A new parameter gets inserted in the sorted
                 * row list.
                 */

                int insertIndex = -1;
                int n = list.size();

                for (int i = 0; i < n; ++i) {
                    ParameterTableRow row = (ParameterTableRow) list.get(i);

                    int diff = name.compareTo(row.name);

                    if (diff <= 0) {
                        insertIndex = i;
                        if (diff == 0)
                            ++insertIndex;
                        break;
                    }
                }

                if (insertIndex < 0)
                    insertIndex = n;

                list.add(insertIndex,
                         new ParameterTableRow(name, value, false, true));
                group.modified = true;

                fireTableRowsInserted(insertIndex, insertIndex);
                return insertIndex;
            } else {
                /*
                 * The value of an existing user parameter is simply
                 * modified.
                 */
                group.modified = true;

                fireTableRowsUpdated(old_row_index, old_row_index);
                return old_row_index;
            }
        }

        /**
         * Only user rows are matched, so a predefined row is never removed. It returns -1 and
         * leaves modified untouched when no user row has that name.
         */
        public int removeParameter(String name) {
            if (group == null)
                return -1;

            ParameterTableRow old_row = null;
            int old_row_index = -1;
            ArrayList list = group.rowList; // sorted

            for (int i = list.size()-1; i >= 0; --i) {
                ParameterTableRow row = (ParameterTableRow) list.get(i);
                if (!row.predefined && name.equals(row.name)) {
                    old_row = row;
                    old_row_index = i;
                    list.remove(i);
                    break;
                }
            }

            if (old_row == null) {
                return -1;
            } else {
                group.modified = true;
                fireTableRowsDeleted(old_row_index, old_row_index);
                return old_row_index;
            }
        }

        // TableModel ..................................................

        public int getColumnCount() {
            return 2;
        }

        public int getRowCount() {
            // Safe because setGroup always builds rowList for a non-null group before the table
            // asks for rows.
            return (group == null) ? 0 : group.rowList.size();
        }

        public ParameterTableRow getParameterTableRow(int row) {
            return (group == null) ? null
                : (ParameterTableRow) group.rowList.get(row);
        }

        /**
         * Column 0 shows the name and any other column shows the value; with no group it returns
         * an empty string.
         */
        public Object getValueAt(int row, int column) {
            ParameterTableRow row2 = getParameterTableRow(row);

            if (row2 == null)
                return "";
            else
                return (column == 0) ? row2.name : row2.value;
        }
    }

    /**
     * Parameter table cell renderer.
     */
    private final static class ParameterRenderer extends DefaultTableCellRenderer {
        /**
         * The renderer is one reused label. Each call reconfigures its text, enabled state and
         * icon, so anything set for one cell must be reset for the next.
         */
        private ImageIcon modifiedIcon;

        public ParameterRenderer() {
            setIconTextGap(2);
            setHorizontalTextPosition(SwingConstants.RIGHT);

            modifiedIcon =
                new ImageIcon(ConversionParametersEditor.class
                              .getResource("modifiedParameter.png"));
        }

        // DefaultTableCellRenderer ..............................

        public Component getTableCellRendererComponent(JTable table,
                                                       Object value,
                                                       boolean selected,
                                                       boolean hasFocus,
                                                       int row,
                                                       int column)
        {
            ParameterTableModel model = (ParameterTableModel) table.getModel();
            ParameterTableRow row2 = model.getParameterTableRow(row);

            if (row2 == null) {
                super.getTableCellRendererComponent(table, value, selected,
                                                    hasFocus, row, column);
                return this;
            }

            // Only the value column is normalized; names are shown as stored.
            if (column == 1) {
                // normalize white-space in parameter value.
                value = normalizeWhiteSpace((String) value);
            }

            super.getTableCellRendererComponent(table, value, selected,
                                                hasFocus, row, column);

            // Rather than calling table.setRowSelectionAllowed(false),
            // predefined parameters are simply grayed out.

            setEnabled(!row2.predefined);

            // The modified icon appears only in the name column. It is cleared otherwise, because
            // the reused label would keep the last icon.
            if (column == 0 && row2.modified) {
                setIcon(modifiedIcon);
            } else {
                setIcon(null);
            }

            return this;
        }

        /**
         * Turns every white-space character into a space, collapses each run to one, and shows it
         * as a middle dot. For example, "a \t\nb" displays as "a·b". prev starts as char 0, so a
         * leading space is still shown once.
         */
        private static String normalizeWhiteSpace(String str) {
            StringBuilder buf = new StringBuilder();
            char prev = (char) 0;

            for (char ch : str.toCharArray()) {
                if (Character.isWhitespace(ch))
                    ch = ' ';

                if (ch == ' ') {
                    if (prev == ' ')
                        continue;
                    else
                        buf.append('\u00b7'); // middle dot shows a space
                } else {
                    buf.append(ch);
                }

                prev = ch;
            }

            return buf.toString();
        }
    }
}

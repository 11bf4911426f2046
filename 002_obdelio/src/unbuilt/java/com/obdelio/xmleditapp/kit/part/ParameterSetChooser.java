/*
 * A modal dialog that lets the user pick a parameter set by name, either to load one or to save
 * under a new or existing name. chooseParameterSet stores the mode and both configurations and
 * rebuilds the list. That list merges the predefined sets of the original configuration with the
 * user sets of the custom configuration. It then blocks until ok or cancel hides the dialog, and
 * returns the result field they leave behind. Selecting an item copies its name into the text
 * field and renders its groups as HTML beside the list. Delete removes a user set from the custom
 * configuration, stores it and rebuilds the list.
 */
package com.obdelio.xmleditapp.kit.part;

import com.obdelio.guiutil.Alert;
import com.obdelio.guiutil.DialogBase;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.HintLabel;
import com.obdelio.util.ArrayUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.XMLText;
import com.obdelio.xmleditapp.config.Configuration;
import com.obdelio.xmleditapp.config.ParameterGroup;
import com.obdelio.xmleditapp.config.ParameterSet;
import com.obdelio.xmleditapp.config.ParameterSetInfo;
import com.obdelio.xmleditapp.kit.App;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.IOException;
import java.io.StringReader;
import java.util.Arrays;
import java.util.HashMap;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.text.Document;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.StyleSheet;

public final class ParameterSetChooser 
    extends DialogBase
    implements MouseListener, ListSelectionListener 
{
    /**
     * In save mode, ok accepts a name that matches no listed set and asks for confirmation before
     * reusing an existing one; otherwise the name must match a listed set.
     */
    private boolean saveMode;

    private App app;
    /**
     * The source of the predefined sets, which are shown grayed and can never be deleted here.
     */
    private Configuration originalConfig;
    /**
     * The source of the user sets; delete modifies this configuration and stores it.
     */
    private Configuration customConfig;

    /**
     * Set by ok to the chosen or newly created set, and cleared by cancel and before the dialog is
     * shown, so null returned from chooseParameterSet means no choice was made.
     */
    private ParameterSet result;

    public ParameterSetChooser(Dialog parent)
    {
        super(parent, "", true);
        initialize(parent, 90);
    }

    // GUI.

    private JTextField nameField;
    private JList paramSetList;
    private JEditorPane paramSetView;
    private JButton deleteButton;
    private JPanel hintPane; // South

    /**
     * Lays out a three-column grid: the name row spans all columns, the middle row holds the list,
     * the HTML view and the delete button, and the last row holds the hint pane that only save
     * mode fills.
     */
    protected Component createForm()
    {
        JPanel form = new JPanel(new GridBagLayout());

        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets.top = 5;
        gbc.insets.left = 5;
        gbc.insets.right = 5;
        gbc.anchor = GridBagConstraints.NORTHWEST;

        JPanel namePane = new JPanel(new BorderLayout(2, 0));
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.gridwidth = 3;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1.0;
        form.add(namePane, gbc);

        String nameLabel = Msg.msg("PSC.parameterSet");
        JLabel label = new JLabel(DialogUtil.buttonLabel(nameLabel));
        DialogUtil.setDisplayedMnemonic(label, nameLabel);
        namePane.add(label, BorderLayout.WEST);
        
        nameField = new JTextField(20);
        namePane.add(nameField, BorderLayout.CENTER);
        label.setLabelFor(nameField);        

        Font f = new Font("SansSerif", Font.PLAIN, 12);

        paramSetList = new JList();
        paramSetList.setFont(f);
        paramSetList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // A prototype value of twenty 'x' characters fixes the cell width, so the list width does
        // not depend on the longest set name.
        paramSetList.setPrototypeCellValue("xxxxxxxxxxxxxxxxxxxx");
        paramSetList.setVisibleRowCount(15);
        paramSetList.setCellRenderer(new ListItemRenderer());
        paramSetList.addListSelectionListener(this);
        paramSetList.addMouseListener(this);

        JScrollPane scroll = new JScrollPane(paramSetList);
        
        gbc.gridy++;
        gbc.gridwidth = 1;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.weightx = 1.0;
        gbc.weighty = 1.0;
        // A zero right inset keeps the list and the view adjacent; it is set back to 5 before the
        // delete button is added.
        gbc.insets.right = 0;
        form.add(scroll, gbc);
                                
        paramSetView = new JEditorPane();

        // The body rule is added to the HTML kit's style sheet so the rendered set uses the same
        // family and size as the list.
        HTMLEditorKit kit = (HTMLEditorKit) paramSetView.getEditorKitForContentType("text/html");
        StyleSheet css = kit.getStyleSheet();
        css.addRule("body { font-family: sans-serif; font-size: 12pt; }");
        paramSetView.setEditorKit(kit);

        paramSetView.setEditable(false);
        paramSetView.setBackground(new Color(255, 255, 240)); // Ivory
        scroll = new JScrollPane(paramSetView);

        FontMetrics fm = paramSetView.getFontMetrics(f);

        int width = fm.charWidth('x');
        int height = fm.getHeight();

        // The size is derived from the list font: 50 'x' widths wide and 15 line heights tall,
        // which roughly matches the list's 15 visible rows.
        scroll.setPreferredSize(new Dimension(50*width, 15*height));

        gbc.gridx++;
        form.add(scroll, gbc);

        String deleteLabel = Msg.msg("PSC.delete");
        deleteButton = new JButton(DialogUtil.buttonLabel(deleteLabel));
        DialogUtil.setMnemonic(deleteButton, deleteLabel);
        deleteButton.addActionListener(this);
        deleteButton.setActionCommand("delete");

        gbc.gridx++;
        gbc.fill = GridBagConstraints.NONE;
        gbc.weightx = 0;
        gbc.weighty = 0;
        gbc.insets.right = 5;
        form.add(deleteButton, gbc);

        hintPane = new JPanel(new BorderLayout(0, 0));

        gbc.gridx = 0;
        gbc.gridy++;
        gbc.gridwidth = 3;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1.0;
        gbc.insets.top = 2;
        gbc.insets.bottom = 5;
        form.add(hintPane, gbc);

        return form;
    }

    /**
     * Predefined items are drawn disabled (grayed) in the normal font; user items are enabled and
     * drawn bold when they redefine a predefined set of the same name.
     */
    private static final class ListItemRenderer 
        extends DefaultListCellRenderer
    {
        private Font normalFont;
        private Font boldFont;

        public Component getListCellRendererComponent(
            JList list, Object value, 
            int index, boolean isSelected, boolean cellHasFocus)
        {
            Component comp = 
                super.getListCellRendererComponent(
                    list, value, index, isSelected, cellHasFocus);
            
            // Both fonts are derived once from the list font on the first call and cached for
            // later cells.
            if (normalFont == null) {
                normalFont = list.getFont();
                boldFont = new Font(normalFont.getFamily(), 
                    Font.BOLD, normalFont.getSize());
            }

            if (value instanceof ListItem) {
                ListItem item = (ListItem) value;
                
                if (item.predefined) {
                    comp.setEnabled(false);
                    comp.setFont(normalFont);
                } else {
                    comp.setEnabled(true);
                    
                    if (item.redefinition) {
                        comp.setFont(boldFont);
                    } else {
                        comp.setFont(normalFont);
                    }
                }
            }
            
            return comp;
        }
    }

    // MouseListener.

    public void mouseClicked(MouseEvent e) 
    {
        // A double click first selects the item, so valueChanged has already copied its name into
        // the field that ok reads.
        if (e.getClickCount() == 2) {
            ok();
        }
    }

    public void mousePressed(MouseEvent e) {}
    public void mouseReleased(MouseEvent e) {}
    public void mouseEntered(MouseEvent e) {}
    public void mouseExited(MouseEvent e) {}

    // ListSelectionListener.
    
    public void valueChanged(ListSelectionEvent e)
    {
        // Events fired while the selection is still being dragged are skipped, so only the final
        // selection updates the field and the view.
        if (e.getValueIsAdjusting()) {
            return;
        }
        
        ListItem item = (ListItem) paramSetList.getSelectedValue();
        
        if (item == null) {
            nameField.setText("");
            updateParamSetView(null);
            deleteButton.setEnabled(false);
        } else {
            nameField.setText(item.parameterSet.name);
            updateParamSetView(item.parameterSet);
            // Only user sets can be deleted, so the button stays disabled for predefined ones.
            deleteButton.setEnabled(!item.predefined);
        }
    }                

    private void updateParamSetView(ParameterSet parameterSet)
    {
        // A null set clears the view by giving it a fresh empty document from its own kit.
        if (parameterSet == null) {
            Document doc = 
                paramSetView.getEditorKit().createDefaultDocument();
            paramSetView.setDocument(doc);
            return;
        }
         
        StringBuilder builder = new StringBuilder();
        builder.append("<html>\n");
        
        builder.append("  <head>\n");
        builder.append("    <title>");
        // Names and values are escaped so characters such as '<' or '&' cannot break the generated
        // markup.
        XMLText.escapeXML(parameterSet.name, builder);
        builder.append("</title>\n");
        builder.append("  </head>\n");

        builder.append("  <body>\n");
        
        ParameterGroup[] groups = parameterSet.parameterGroups;
        
        for (int i = 0; i < groups.length; ++i) {
            ParameterGroup g = groups[i];
                
            if (i > 0) {
                builder.append("      <br>\n");
            }
                
            builder.append("      <h4 style=\"background-color: #E0E0C0;");
            builder.append(" padding: 2px; margin: 2px;\">");
            XMLText.escapeXML(g.name, builder);
            builder.append("</h4>\n");
            
            builder.append("      <table border=\"0\"\n");
            builder.append("        cellpadding=\"2\" cellspacing=\"0\">\n");
            
            // The array alternates names and values and is assumed to have even length; for
            // example {"a","1","b","2"} gives the rows "a: 1" and "b: 2".
            String[] nameValues = g.parameters;

            for (int k = 0; k < nameValues.length; k += 2) {
                builder.append("        <tr>\n");
            
                builder.append("          <td valign=\"top\">");
                XMLText.escapeXML(singleLine(nameValues[k]), builder);
                builder.append(":</td>\n");
            
                builder.append("          <td valign=\"top\">");
                XMLText.escapeXML(singleLine(nameValues[k+1]), builder);
                builder.append("</td>\n");
            
                builder.append("        </tr>\n");
            }
            
            builder.append("      </table>\n");
        }
            
        builder.append("  </body>\n");
        builder.append("</html>\n");
            
        try {
            // read replaces the document with the parsed HTML; an IOException is not expected from
            // an in-memory reader and is ignored.
            paramSetView.read(new StringReader(builder.toString()), null);
        } catch (IOException ex) {
            /*ignored*/
        }

        // Start viewing at top.
        paramSetView.scrollRectToVisible(new Rectangle(0, 0, 10, 10));
    }

    /**
     * A value with no XML whitespace is returned unchanged. Otherwise it goes through
     * XMLText.collapseWhiteSpace and each remaining space becomes a no-break space, so the table
     * cell cannot wrap it onto several lines.
     */
    private static final String singleLine(String s) 
    {
        boolean isSingleLine = true;
        int len = s.length();
        for (int i = 0; i < len; ++i) {
            if (XMLText.isXMLSpace(s.charAt(i))) {
                isSingleLine = false;
                break;
            }
        }

        if (isSingleLine) {
            return s;
        }

        s = XMLText.collapseWhiteSpace(s);
        return s.replace(' ', '\u00A0');
    }

    // Actions.

    public void delete()
    {
        // Nothing happens when nothing is selected or the selection is predefined, or when the
        // user declines the confirmation.
        ListItem item = (ListItem) paramSetList.getSelectedValue();
        
        if (item == null || item.predefined) {
            return;
        }

        ParameterSet parameterSet = item.parameterSet;

        if (!Alert.confirm(this, Msg.msg("PSC.deleteParameterSet", 
                parameterSet.name))) {
            return;
        }

        ParameterSet[] userParameterSets = getUserParameterSets();
        userParameterSets = 
            (ParameterSet[]) ArrayUtil.remove(userParameterSets, parameterSet);

        // When the last user set goes, the whole "parameterSet" entry is removed rather than
        // replaced with an empty list.
        if (userParameterSets.length == 0) {
            customConfig.remove("parameterSet");
        } else {
            customConfig.replace(new ParameterSetInfo(userParameterSets));
        }

        app.showStatus(Msg.msg("PSC.deletingParameterSet", parameterSet.name));

        try {
            // If storing fails, the status is cleared and an error is shown, but customConfig has
            // already been changed and the list below is rebuilt from it.
            CustomizeConfigAction.storeCustomConfiguration(app, customConfig);

            app.showStatus(Msg.msg("PSC.parameterSetDeleted", parameterSet.name));
        } catch (IOException ex) {
            app.showStatus("");
            Alert.showError(
                app.getDialogParent(), 
                Msg.msg("PSC.cannotDeleteParameterSet", 
                    parameterSet.name, 
                    ThrowableUtil.reason(ex))
            );
        }

        // Rebuilding the list also clears the selection, the view and the delete button.
        nameField.setText("");
        updateList();
    }

    public void ok()
    {
        // The typed name is normalized first, so a name that is blank or only whitespace is
        // rejected as an empty field.
        String name = XMLText.collapseWhiteSpace(nameField.getText());

        if (name.length() == 0) {
            DialogUtil.badField(nameField);
            return;
        }

        boolean chosenSetPredefined = false;
        result = null;

        ListModel model = paramSetList.getModel();
        int n = model.getSize();
                
        // The match is by exact name. updateList keys its items by name, so at most one item can
        // match.
        for (int i = 0; i < n; ++i) {
            ListItem item = (ListItem) model.getElementAt(i);
            if (item.parameterSet.name.equals(name)) {
                result = item.parameterSet;
                chosenSetPredefined = item.predefined;
                break;
            }
        }

        // With no match, load mode reports an error and keeps the dialog open, while save mode
        // creates a new ParameterSet from the name and null.
        if (result == null) {
            if (!saveMode) {
                Alert.showError(this, Msg.msg("PSC.notAParameterSet", name));
                DialogUtil.badField(nameField);

                return;
            } else {
                result = new ParameterSet(name, null);
            }
        } else if (saveMode && !Alert.confirm(this, 
                chosenSetPredefined ? 
                    Msg.msg("PSC.redefineParameterSet", name) :
                    Msg.msg("PSC.overwriteParameterSet", name))) {
            // Declining the redefine or overwrite prompt keeps the dialog open for another name.
            return;
        }
        
        // Hiding the modal dialog releases the blocked setVisible(true) in chooseParameterSet,
        // which then returns result.
        setVisible(false);
        dispose();
    }
    
    public void cancel()
    {
        result = null;

        setVisible(false);
        dispose();
    }
    
    /**
     * Must be used to open the dialog, since it sets the mode and the two configurations that
     * updateList, ok and delete read.
     */
    public ParameterSet chooseParameterSet(
        boolean saveMode, App app, 
        Configuration originalConfig, Configuration customConfig)
    {
        this.saveMode = saveMode;
        this.app = app;
        this.originalConfig = originalConfig;
        this.customConfig = customConfig;
        
        // These are modal dialogs.
        nameField.setText("");
        updateList();
        
        if (saveMode) {
            setTitle(Msg.msg("PSC.saveParameterSet"));
            
            HintLabel hintLabel = new HintLabel(
                Msg.msg("PSC.hintAboutGrayedSets"));
            // In save mode a hint explaining the grayed sets is added below the list.
            hintPane.add(hintLabel, BorderLayout.CENTER);
        } else {
            setTitle(Msg.msg("PSC.loadParameterSet"));
            
            // Just in case.
            hintPane.removeAll();
        }

        // The first dialog button becomes the root pane's default button, so Enter activates it.
        getRootPane().setDefaultButton(dialogButtons[0]);

        pack();
        setLocationRelativeTo(dialogAnchor);
        nameField.requestFocus();
        
        // The dialog is modal, so setVisible(true) blocks until ok or cancel hides it; result is
        // reset just before so a stale choice cannot be returned.
        result = null;
        setVisible(true);
        
        return result;
    }
    
    // private
    
    private void updateList()
    {
        // Predefined sets go in first, and user sets then replace entries of the same name and are
        // marked as redefinitions. For example, predefined A, B and user B, C give A (grayed), B
        // (bold) and C.
        HashMap<String, ListItem> map = new HashMap<String, ListItem>();
        
        ParameterSet[] predefinedParameterSets = getPredefinedParameterSets();
        
        for (int i = 0; i < predefinedParameterSets.length; ++i) {
            ParameterSet set = predefinedParameterSets[i];
            map.put(set.name, new ListItem(set, true, false));
        }
        
        ParameterSet[] userParameterSets = getUserParameterSets();
        
        for (int i = 0; i < userParameterSets.length; ++i) {
            ParameterSet set = userParameterSets[i];
            boolean redef = map.containsKey(set.name);
            map.put(set.name, new ListItem(set, false, redef));
        }

        ListItem[] listData = new ListItem[map.size()];
        map.values().toArray(listData);
        
        // Items are sorted by name through ListItem.compareTo.
        if (listData.length > 1) {
            Arrays.sort(listData);
        }
        
        paramSetList.setListData(listData);
        paramSetList.clearSelection();
        paramSetList.ensureIndexIsVisible(0);
        
        // Just in case.
        updateParamSetView(null);
        deleteButton.setEnabled(false);
    }

    private ParameterSet[] getPredefinedParameterSets()
    {
        // EMPTY_LIST is returned when the configuration has no "parameterSet" entry, so callers
        // can loop without a null check.
        ParameterSet[] parameterSets = ParameterSet.EMPTY_LIST;

        ParameterSetInfo info = (ParameterSetInfo) 
            originalConfig.get("parameterSet");

        if (info != null) {
            parameterSets = info.getSets();
        }

        return parameterSets;
    }
    
    private ParameterSet[] getUserParameterSets()
    {
        ParameterSet[] parameterSets = ParameterSet.EMPTY_LIST;
        
        ParameterSetInfo info = (ParameterSetInfo) 
            customConfig.get("parameterSet");

        if (info != null) {
            parameterSets = info.getSets();
        }

        return parameterSets;
    }

    /**
     * A list entry holding a set and its two display flags; toString supplies the text the default
     * renderer shows, and ordering is String.compareTo on the name, which is case-sensitive.
     */
    private static final class ListItem 
        implements Comparable<ListItem>
    {
        public final ParameterSet parameterSet;
        public final boolean predefined;
        public final boolean redefinition;

        public ListItem(
            ParameterSet parameterSet, 
            boolean predefined, boolean redefinition)
        {
            this.parameterSet = parameterSet;
            this.predefined = predefined;
            this.redefinition = redefinition;
        }

        // Object.
        
        public String toString()
        {
            return parameterSet.name;
        }
        
        // Comparable.
        
        public int compareTo(ListItem other)
        {
            return parameterSet.name.compareTo(other.parameterSet.name);
        }
    }
}

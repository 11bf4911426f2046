/*
 * Lets the user maintain the configuration's list of node-path attribute entries and applies the
 * edited list to open documents that share that configuration. Each entry holds an attribute name,
 * an optional parent element path, a separator character, a list flag and a visibility flag. The
 * outer action gets an edited array in one of two ways: init() opens the modal Editor dialog, or
 * toggleEntry() prepares the array directly. exec() then writes the array into the active
 * configuration, pushes it to the matching documents, refreshes the node path tool and stores the
 * configuration. The fields activeConfig and editedEntries carry that state from getEntries(),
 * toggleEntry() and init() to exec(), and cleanUp() resets both.
 */
package com.obdelio.xmleditapp.app.part;

import com.obdelio.guiutil.AWTUtil;
import com.obdelio.guiutil.Alert;
import com.obdelio.guiutil.DialogBase;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.HintLabel;
import com.obdelio.guiutil.IconResource;
import com.obdelio.guiutil.ReorderJList;
import com.obdelio.guiutil.ZebraRenderer;
import com.obdelio.util.XMLText;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.NamespacePrefixMap;
import com.obdelio.xml.sxpath.XPath;
import com.obdelio.xmledit.cmd.select.NodePathAttributes;
import com.obdelio.xmleditapp.app.CustomizableConfig;
import com.obdelio.xmleditapp.config.NodePathAttributesInfo;
import com.obdelio.xmleditapp.kit.App;
import com.obdelio.xmleditapp.kit.AppList;
import com.obdelio.xmleditapp.kit.AppPart;
import com.obdelio.xmleditapp.kit.OpenedDocument;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public final class CustomizeNodePathAction extends CustomizeConfigAction
{
    /**
     * Flips the visibility of one entry without showing any dialog. The entry is looked up by
     * reference (==) among the active configuration's current entries. If it is found, the method
     * returns true, even when nothing changed. It returns false when there is no active
     * customizable configuration or the entry is not in the list.
     */
    public boolean toggleEntry(NodePathAttributes.Entry entry, boolean show)
    {
        NodePathAttributes.Entry[] entries = getEntries();

        if (entries != null) {
            int n = entries.length;

            for (int i = 0; i < n; ++i) {
                NodePathAttributes.Entry ent = entries[i];
                if (ent == entry) {
                    // The visibility already matches, so there is nothing to apply; only the
                    // shared state is reset.
                    if (ent.show == show) {
                        cleanUp();
                    } else {
                        // The configuration's array is cloned so that only the copy is changed.
                        // Storing the copy in editedEntries makes init() skip the editor dialog,
                        // because it opens the dialog only when editedEntries is null.
                        editedEntries = entries.clone();
                        editedEntries[i] = ent.changeVisiblity(show);
                        doIt();
                    }

                    return true;
                }
            }            
        }
        
        cleanUp();
        return false;
    }

    /**
     * Set by getEntries() and read by exec(), which uses it both as the configuration to update
     * and as the identity key when matching open documents.
     */
    private CustomizableConfig activeConfig;
    /**
     * Non-null only between a successful toggleEntry() or init() and the end of exec(). A leftover
     * value would make the next init() skip the dialog and reapply stale entries.
     */
    private NodePathAttributes.Entry editedEntries[];

    public CustomizeNodePathAction()
    {}

    /**
     * Side effect: also records the active configuration in activeConfig. Returns null when there
     * is no active customizable configuration. When the configuration has no "nodePathAttributes"
     * info, it returns the empty NO_ENTRIES array rather than null, so the editor can still open
     * with an empty list.
     */
    private NodePathAttributes.Entry[] getEntries()
    {
        activeConfig = checkActiveCustomizableConfig();
        if (activeConfig == null) {
            return null;
        }

        assert activeConfig.isRealized();
        NodePathAttributesInfo ninfo = (NodePathAttributesInfo)
            activeConfig.get("nodePathAttributes");

        return ninfo == null ? NodePathAttributes.NO_ENTRIES :
            ninfo.getNodePathAttributes().entries;
    }

    /**
     * Must run on every path that ends without calling exec(), and at the end of exec(), so that
     * no configuration or edited array carries over to the next invocation.
     */
    private void cleanUp()
    {
        activeConfig = null;
        editedEntries = null;
    }

    /**
     * Opens the Editor dialog unless toggleEntry() has already filled editedEntries. It returns
     * false, so exec() is not run, when there is no configuration, when the user cancels (edit()
     * returns null), or when the edited array is element-wise equal to the original.
     */
    protected boolean init()
    {
        if (editedEntries == null) {
            NodePathAttributes.Entry[] entries = getEntries();
            if (entries == null) {
                cleanUp();
                return false;
            }

            // The active document is passed as the namespace prefix map, so names and paths are
            // shown and parsed with that document's prefixes.
            Editor editor = new Editor(app.getHostComponent(), getDialogTitle());
            editedEntries = editor.edit(entries, app.getActiveDocument());
            if (editedEntries == null || Arrays.equals(editedEntries, entries)) {
                cleanUp();
                return false;
            }
        }

        return true;
    }
    
    protected void exec()
    {
        // NOTE: activeConfig is always != null here because init() has
        // returned true.
            
        NodePathAttributes nodePathAttrs = new NodePathAttributes(editedEntries);
        // The new NodePathAttributesInfo replaces the old one in the configuration before
        // documents are updated, so documents and configuration end up with the same
        // NodePathAttributes object.
        activeConfig.replace(new NodePathAttributesInfo(nodePathAttrs));

        // When no application list is available, a one-element list holding only this app is
        // built, so the loop below still updates this app's documents.
        List appList = AppList.getAppList(app);
        if (appList == null) {
            appList = new ArrayList();
            appList.add(app);
        }

        Iterator iter = appList.iterator();
        while (iter.hasNext()) {
            App ap = (App) iter.next();

            for (OpenedDocument doc : ap.getOpenedDocuments()) {
                // Documents are matched by configuration identity. A document using a different
                // configuration object keeps its current attributes, even if its configuration
                // looks the same.
                if (doc.getConfiguration() == activeConfig) {
                    NodePathAttributes.set(doc.getDocument(), nodePathAttrs);
                }
            }

            AppPart part = ap.getPart("nodePathTool");
            if (part != null && part instanceof NodePathTool) {
                NodePathTool npt = (NodePathTool) part;
                // Setting the tool's current node again forces it to recompute its display with
                // the new attributes.
                npt.setNode(npt.getNode());
            }
        }

        // Stored after the in-memory updates; cleanUp() then releases the configuration reference.
        app.storeCustomizedConfiguration(activeConfig);
        cleanUp();
    }

    /**
     * Modal dialog that lists all entries. Its edit() method returns the final array, in list
     * order, from ok(), or null from cancel.
     */
    public final class Editor extends DialogBase
    {
        private DefaultListModel<NodePathAttributes.Entry> entryListModel;
        private JList<NodePathAttributes.Entry> entryList;
        private JButton addEntryButton;
        private JButton editEntryButton;
        private JButton removeEntryButton;
    
        private NamespacePrefixMap nsPrefixMap;
        /**
         * Filled by ok() from the list model and cleared by cancel(). edit() resets it to null
         * before showing the dialog, so closing the dialog any other way yields null.
         */
        private NodePathAttributes.Entry result[];
        
        public Editor(Component dialogAnchor, String dialogTitle)
        {
            super(dialogAnchor, dialogTitle, 91);
            setHelpId("dialogBox.nodePathAttributesEditor");
        }

        /**
         * Lays out a grid: the label in row 0 spans two columns. The list's scroll pane sits at
         * column 0 and spans rows 1 to 3. The Add, Edit and Remove buttons sit in column 1, rows
         * 1, 2 and 3. The reorder hint fills row 4 across both columns.
         */
        protected Component createForm()
        {
            // -------------------------------------------------------------
    
            JPanel form = new JPanel(new GridBagLayout());
    
            GridBagConstraints gc = new GridBagConstraints();
            gc.insets.top = 5;
            gc.insets.left = 5;
            gc.anchor = GridBagConstraints.NORTHWEST;

            // -------------------------------------------------------------

            String s = Msg.msg("CNPA.entryList");
            JLabel entryListLabel = new JLabel(DialogUtil.buttonLabel(s));
            DialogUtil.setDisplayedMnemonic(entryListLabel, s);

            gc.gridx = 0;
            gc.gridy = 0;
            gc.gridwidth = 2;
            gc.insets.right = 5;
            form.add(entryListLabel, DialogUtil.px(gc));

            // -------------------------------------------------------------

            entryListModel = new DefaultListModel<NodePathAttributes.Entry>();
            entryList = new JList<NodePathAttributes.Entry>(entryListModel);

            entryList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            entryList.setVisibleRowCount(10);
        
            entryList.addListSelectionListener(new ListSelectionListener() {
                    public void valueChanged(ListSelectionEvent e)
                    {
                        // Events fired while the selection is still changing are ignored, so the
                        // buttons are updated once per final selection.
                        if (e.getValueIsAdjusting()) {
                            return;
                        }
            
                        // Edit and Remove need a selected row, so both follow whether any index is
                        // selected.
                        boolean enabled = (entryList.getSelectedIndex() >= 0);
                        editEntryButton.setEnabled(enabled);
                        removeEntryButton.setEnabled(enabled);
                    }});

            entryList.addMouseListener(new MouseAdapter() {
                    public void mouseClicked(MouseEvent e)
                    {
                        if (e.getClickCount() == 2) {
                            // locationToIndex returns -1 only when the list has no rows. A double
                            // click on an empty list therefore does nothing. Otherwise editEntry()
                            // acts on the selected row.
                            if (entryList.locationToIndex(e.getPoint()) >= 0) {
                                editEntry();
                            }
                        }
                    }});

            ReorderJList.initDnD(entryList);

            entryListLabel.setLabelFor(entryList);
            JScrollPane scrollpane = DialogUtil.createScrollPane(entryList);
        
            gc.gridy++;
            gc.gridwidth = 1;
            // A height of 3 rows lets the list stand beside all three buttons, and the weights
            // give it all extra space when the dialog is resized.
            gc.gridheight = 3;
            gc.fill = GridBagConstraints.BOTH;
            gc.weightx = 1.0;
            gc.weighty = 1.0;
            gc.insets.top = 2;
            gc.insets.right = 0;
            form.add(scrollpane, DialogUtil.px(gc));

            // -------------------------------------------------------------
        
            s = Msg.msg("CNPA.addEntry");
            addEntryButton = new JButton(DialogUtil.buttonLabel(s));
            DialogUtil.setMnemonic(addEntryButton, s);

            addEntryButton.setActionCommand("addEntry");
            addEntryButton.addActionListener(this);

            // Moving to column 1 while gridy stays at 1 puts the Add button beside the top of the
            // list. The two gridy++ steps below stack Edit and Remove under it.
            gc.gridx++;
            gc.fill = GridBagConstraints.HORIZONTAL;
            gc.weightx = 0.0;
            gc.weighty = 0.0;
            gc.gridheight = 1;
            gc.insets.left = 2;
            gc.insets.right = 5;
            form.add(addEntryButton, DialogUtil.px(gc));

            // -------------------------------------------------------------
        
            s = Msg.msg("CNPA.editEntry");
            editEntryButton = new JButton(DialogUtil.buttonLabel(s));
            DialogUtil.setMnemonic(editEntryButton, s);

            editEntryButton.setActionCommand("editEntry");
            editEntryButton.addActionListener(this);

            gc.gridy++;
            form.add(editEntryButton, DialogUtil.px(gc));

            // -------------------------------------------------------------
        
            s = Msg.msg("CNPA.removeEntry");
            removeEntryButton = new JButton(DialogUtil.buttonLabel(s));
            DialogUtil.setMnemonic(removeEntryButton, s);

            removeEntryButton.setActionCommand("removeEntry");
            removeEntryButton.addActionListener(this);

            gc.gridy++;
            form.add(removeEntryButton, DialogUtil.px(gc));

            // -------------------------------------------------------------
        
            HintLabel txt = new HintLabel(Msg.msg("CNPA.reorderEntriesHint"));

            gc.gridx = 0;
            gc.gridy++;
            gc.gridwidth = 2;
            gc.fill = GridBagConstraints.NONE;
            gc.anchor = GridBagConstraints.WEST;
            gc.insets.left = 5;
            gc.insets.bottom = 5;
            form.add(txt, DialogUtil.px(gc));
        
            return form;
        }

        /**
         * A null result from EntryEditor means the user cancelled, and the list stays unchanged.
         */
        public void addEntry()
        {
            EntryEditor editor = createEntryEditor(DialogUtil.dialogTitle(Msg.msg("CNPA.addEntry")));
            NodePathAttributes.Entry entry = editor.editEntry(null, nsPrefixMap);
            if (entry == null) {
                return;
            }

            addOrReplaceEntry(entry);
        }

        private EntryEditor createEntryEditor(String dialogTitle)
        {
            return new EntryEditor(this, dialogTitle);
        }

        /**
         * Keeps at most one row per attribute name, comparing names by reference. For example,
         * adding a name already on row 2 replaces row 2 instead of appending a new row. The
         * resulting row is then selected and scrolled into view. The buttons are enabled directly
         * because a row is now selected.
         */
        private void addOrReplaceEntry(NodePathAttributes.Entry entry)
        {
            int whereToInsert = -1;
            Name attrName = entry.attributeName;
            int n = entryListModel.getSize();

            for (int i = 0; i < n; ++i) {
                NodePathAttributes.Entry ent = entryListModel.getElementAt(i);
                if (attrName == ent.attributeName) {
                    entryListModel.setElementAt(entry, i);
                    whereToInsert = i;
                    break;
                }
            }

            if (whereToInsert < 0) {
                whereToInsert = n;
                entryListModel.addElement(entry);
            }

            entryList.setSelectedIndex(whereToInsert);
            entryList.ensureIndexIsVisible(whereToInsert);

            editEntryButton.setEnabled(true);
            removeEntryButton.setEnabled(true);
        }
        
        public void editEntry()
        {
            NodePathAttributes.Entry inputEntry = entryList.getSelectedValue();
            if (inputEntry == null) {
                return;
            }
            
            EntryEditor editor = createEntryEditor(DialogUtil.dialogTitle(Msg.msg("CNPA.editEntry")));
            NodePathAttributes.Entry outputEntry = editor.editEntry(inputEntry, nsPrefixMap);
            if (outputEntry == null) {
                return;
            }

            // When the name was changed, the selected row is replaced in place, with no search for
            // another row with the new name. When the name is unchanged, addOrReplaceEntry() finds
            // the row with that name and replaces it.
            if (outputEntry.attributeName != inputEntry.attributeName) {
                entryListModel.setElementAt(outputEntry, entryList.getSelectedIndex());
                return;
            }

            addOrReplaceEntry(outputEntry);
        }
        
        public void removeEntry()
        {
            int i = entryList.getSelectedIndex();
            if (i < 0) {
                return;
            }

            // After removal no row is selected, so both selection-dependent buttons are disabled
            // by hand below.
            entryListModel.removeElementAt(i);
            entryList.clearSelection();
            entryList.ensureIndexIsVisible(i);
            
            editEntryButton.setEnabled(false);
            removeEntryButton.setEnabled(false);
        }

        /**
         * Copies the model rows in their current order, so any reordering done in the list is kept
         * in the returned array.
         */
        public void ok()
        {
            int n = entryListModel.getSize();
            result = new NodePathAttributes.Entry[n];
            for (int i = 0; i < n; ++i) {
                result[i] = entryListModel.getElementAt(i);
            }
            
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
         * Fills the list, shows the dialog modally and returns what ok() or cancel() left in
         * result. The prefix map must be set before the renderer and the entry editors use it to
         * format and parse names.
         */
        public NodePathAttributes.Entry[] edit(NodePathAttributes.Entry[] entries,
                                               NamespacePrefixMap nsPrefixMap)
        {
            this.nsPrefixMap = nsPrefixMap;
            
            // A new renderer is created for each call so that it formats names with the prefix map
            // passed in here.
            entryList.setCellRenderer(new EntryRenderer(nsPrefixMap));
            
            for (NodePathAttributes.Entry e : entries) {
                entryListModel.addElement(e);
            }
            entryList.ensureIndexIsVisible(0);
            
            editEntryButton.setEnabled(false);
            removeEntryButton.setEnabled(false);
            
            getRootPane().setDefaultButton(dialogButtons[0]);
            
            pack();
            setLocationRelativeTo(dialogAnchor);
            addEntryButton.requestFocus();

            result = null;
            setVisible(true);
            // blocks until setVisible(false).
            return result;
        }
    }
    
    // Static //////////////////////////////////////////////////////////////
    
    private final static class EntryRenderer extends ZebraRenderer
    {
        private final NamespacePrefixMap nsPrefixMap;
        /**
         * Shared by all renderer instances and loaded by the first constructor call. Both icons
         * are assigned in the same block, so checking showIcon alone is enough.
         */
        private static Icon showIcon;
        private static Icon dontShowIcon;
        
        public EntryRenderer(NamespacePrefixMap nsPrefixMap)
        {
            setHorizontalTextPosition(SwingConstants.RIGHT);
            setIconTextGap(AWTUtil.px(5));
            this.nsPrefixMap = nsPrefixMap;
            
            if (showIcon == null) {
                showIcon = new IconResource(EntryRenderer.class, "show.png");
                dontShowIcon = new IconResource(EntryRenderer.class, "dont_show.png");
            }
        }
    
        public Component getListCellRendererComponent(
            JList<?> list, Object value, int index,
            boolean isSelected, boolean hasFocus)
        {
            Icon icon;

            if (value != null && value instanceof NodePathAttributes.Entry) {
                NodePathAttributes.Entry ent = (NodePathAttributes.Entry) value;
        
                String s = ent.attributeName.format(true, nsPrefixMap);
                if (ent.elementPath != null) {
                    String p = ent.elementPath.toString(nsPrefixMap);
                    // A long path is cut to its first 29 characters plus an ellipsis. For example,
                    // a 42-character path is shown as 30 characters.
                    if (p.length() > 30) {
                        p = p.substring(0, 29) + "\u2026"; // \u2026 = '…'
                    }

                    // In HTML mode the name and path are escaped, so characters such as '<' or '&'
                    // in them cannot be read as markup. The four non-breaking spaces keep a gap
                    // between the name and the path.
                    StringBuilder buf = new StringBuilder("<html>");
                    XMLText.escapeXML(s, buf);
                    buf.append("&#xA0;&#xA0;&#xA0;&#xA0;");
                    buf.append("<span style='font-size: 90%;'>");
                    XMLText.escapeXML(p, buf);
                    buf.append("</span>");

                    s = buf.toString();
                }

                value = s;
                icon = (ent.show ? showIcon : dontShowIcon);
            } else {
                // Values that are not entries get no icon, and the superclass renders them as they
                // are.
                icon = null;
            }

            super.getListCellRendererComponent(list, value, index, isSelected,
                                               hasFocus);
            // The icon is set after the superclass call, so the icon chosen here is the one shown.
            // The same icon is used in the disabled state.
            setIcon(icon);
            setDisabledIcon(icon);
            
            return this;
        }
    }

    /**
     * Modal dialog for a single entry. Its editEntry() method fills the fields from an entry, or
     * from defaults for a new one. It returns the new entry built by ok(), or null.
     */
    public final class EntryEditor extends DialogBase
    {
        private JCheckBox showToggle;
        private JTextField nameField;
        private JTextField parentField;
        /**
         * Because the combo box is editable, the user may type any text, not only the listed
         * characters. ok() accepts only one character or one entity.
         */
        private JComboBox<String> separCombo; // editable
        private JCheckBox isListToggle;
        /**
         * Set by editEntry() before the dialog is shown. ok() needs it to parse the typed name and
         * path.
         */
        private NamespacePrefixMap nsPrefixMap;
        private NodePathAttributes.Entry result;
        
        public EntryEditor(Component dialogAnchor, String dialogTitle)
        {
            super(dialogAnchor, dialogTitle, 91);
            setHelpId("dialogBox.nodePathAttributeEditor");
        }

        protected Component createForm()
        {
            // -------------------------------------------------------------

            JPanel form = new JPanel(new GridBagLayout());
        
            GridBagConstraints gc = new GridBagConstraints();
            gc.insets.top = 5;
            gc.insets.left = 5;
            gc.insets.right = 5;
            gc.anchor = GridBagConstraints.WEST;
        
            // -------------------------------------------------------------
        
            String s = Msg.msg("CNPA.showAttribute");
            showToggle = new JCheckBox(DialogUtil.buttonLabel(s));
            DialogUtil.setMnemonic(showToggle, s);

            gc.gridx = 0;
            gc.gridy = 0;
            form.add(showToggle, DialogUtil.px(gc));

            // -------------------------------------------------------------
        
            s = Msg.msg("CNPA.attributeName");
            JLabel label = new JLabel(DialogUtil.buttonLabel(s));
            DialogUtil.setDisplayedMnemonic(label, s);
        
            gc.gridy++;
            gc.insets.top = 5;
            form.add(label, DialogUtil.px(gc));
        
            // -------------------------------------------------------------
        
            nameField = new JTextField(40);

            gc.gridy++;
            gc.fill = GridBagConstraints.HORIZONTAL;
            gc.weightx = 1.0;
            gc.insets.top = 2;
            form.add(nameField, DialogUtil.px(gc));

            label.setLabelFor(nameField);

            // -------------------------------------------------------------
        
            s = Msg.msg("CNPA.parentElement");
            label = new JLabel(DialogUtil.buttonLabel(s));
            DialogUtil.setDisplayedMnemonic(label, s);

            gc.gridy++;
            gc.fill = GridBagConstraints.NONE;
            gc.weightx = 0.0;
            gc.insets.top = 5;
            form.add(label, DialogUtil.px(gc));
        
            // -------------------------------------------------------------
        
            parentField = new JTextField(40);

            gc.gridy++;
            gc.fill = GridBagConstraints.HORIZONTAL;
            gc.weightx = 1.0;
            gc.insets.top = 2;
            form.add(parentField, DialogUtil.px(gc));
        
            label.setLabelFor(parentField);

            // -------------------------------------------------------------
        
            label = new HintLabel(Msg.msg("CNPA.simpleXPathHint",
                                          "xref fig/title db:programlisting|db:screen /*",
                                          "programlisting",
                                          "db:programlisting"));

            gc.gridy++;
            gc.fill = GridBagConstraints.NONE;
            gc.weightx = 0.0;
            form.add(label, DialogUtil.px(gc));
        
            // -------------------------------------------------------------
        
            s = Msg.msg("CNPA.attributeContainsList");
            isListToggle = new JCheckBox(DialogUtil.buttonLabel(s));
            DialogUtil.setMnemonic(isListToggle, s);

            gc.gridy++;
            gc.insets.top = 5;
            form.add(isListToggle, DialogUtil.px(gc));
        
            // -------------------------------------------------------------

            s = Msg.msg("CNPA.separatorChar");
            label = new JLabel(DialogUtil.buttonLabel(s));
            DialogUtil.setDisplayedMnemonic(label, s);
        
            gc.gridy++;
            gc.fill = GridBagConstraints.NONE;
            gc.weightx = 0.0;
            gc.insets.top = 25;
            form.add(label, DialogUtil.px(gc));

            // -------------------------------------------------------------

            String items[] = {"#", ".", "_", "@", "$", "%",
                              "~", "!", ";", "+", "-", "*", "/", "·",
                              "«", "»", "§", "¶"};
            separCombo = new JComboBox<String>(items);
            separCombo.setEditable(true);

            gc.gridy++;
            gc.fill = GridBagConstraints.HORIZONTAL;
            gc.weightx = 1.0;
            gc.insets.top = 2;
            form.add(separCombo, DialogUtil.px(gc));

            label.setLabelFor(separCombo);

            // -------------------------------------------------------------

            label = new HintLabel(Msg.msg("CNPA.separatorCharHint",
                                          "# . > &gt; » &#187; &#xBB;"));

            gc.gridy++;
            gc.fill = GridBagConstraints.NONE;
            gc.weightx = 0.0;
            gc.insets.bottom = 5;
            form.add(label, DialogUtil.px(gc));

            // -------------------------------------------------------------

            return form;
        }
    
        /**
         * Validates the fields in order: name, parent path, separator. At the first failure it
         * marks that field and returns, leaving the dialog open, so the user can correct the input
         * and press OK again.
         */
        public void ok()
        {
            boolean show = showToggle.isSelected();

            String s = nameField.getText().trim();
            if (s.length() == 0) {
                DialogUtil.badField(nameField);
                return;
            }

            // Name.parse returns null for text it cannot read as a qualified name with the current
            // prefixes, for example an unknown prefix.
            Name attributeName = Name.parse(s, true, nsPrefixMap);
            if (attributeName == null) {
                Alert.showError(this, Msg.msg("CNPA.cannotParseQName", s));
                DialogUtil.badField(nameField);
                return;
            }
        
            XPath elementPath = null;
        
            s = parentField.getText().trim();
            // An empty parent field is allowed and leaves elementPath null, so the entry is not
            // limited to a parent path.
            if (s.length() > 0) {
                elementPath = XPath.fromString(s, nsPrefixMap, true);
                if (elementPath == null) {
                    Alert.showError(this, Msg.msg("CNPA.cannotParseXPath", s));
                    DialogUtil.badField(parentField);
                    return;
                }
            }

            // This value stays '\0' only when the combo box has no selected item.
            char separatorChar = '\0';
        
            s = (String) separCombo.getSelectedItem();
            if (s != null) {
                s = s.trim();
                int n = s.length();

                // A value such as "&#187;" or "&gt;" is unescaped first, so the length check below
                // applies to the resulting character, not to the entity text. At least three
                // characters are required, so "&;" is taken literally and rejected.
                if (n > 2 && s.charAt(0) == '&' && s.charAt(n - 1) == ';') {
                    // Handle entities &amp; etc.
                    s = XMLText.unescapeXML(s);
                }
            
                // After trimming and unescaping, the value must be exactly one character. An empty
                // value and "ab" are both rejected, while "&gt;" becomes '>' and is accepted.
                if (s.length() != 1) {
                    DialogUtil.badField(DialogUtil.getTextField(separCombo));
                    return;
                }
                separatorChar = s.charAt(0);
            }
        
            boolean splitValue = isListToggle.isSelected();
        
            result = new NodePathAttributes.Entry(
                attributeName, elementPath, separatorChar, splitValue, show);
            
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
         * For a new entry (null), only the visibility box is preset, to checked, and the separator
         * to the first item, "#". The name, parent and list fields keep their defaults. For an
         * existing entry, every field is filled from it. Because the combo box is editable,
         * setSelectedItem also shows a separator that is not in the predefined list.
         */
        public NodePathAttributes.Entry editEntry(NodePathAttributes.Entry entry,
                                                  NamespacePrefixMap nsPrefixMap)
        {
            if (entry == null) {
                showToggle.setSelected(true);
                separCombo.setSelectedIndex(0);
            } else {
                showToggle.setSelected(entry.show);
                nameField.setText(entry.attributeName.format(true, nsPrefixMap));
                isListToggle.setSelected(entry.splitValue);
                if (entry.elementPath != null) {
                    parentField.setText(entry.elementPath.toString(nsPrefixMap));
                }
                separCombo.setSelectedItem(Character.toString(entry.separatorChar));
            }
    
            // Assigned before the dialog is shown because ok() parses the fields with this map
            // while setVisible(true) is blocking.
            this.nsPrefixMap = nsPrefixMap;
                    
            getRootPane().setDefaultButton(dialogButtons[0]);
        
            pack();
            setLocationRelativeTo(dialogAnchor);
            showToggle.requestFocus();
        
            result = null;
            setVisible(true); // blocks until setVisible(false).
            return result;
        }
    }
}


// Local Variables:
// mode: java
// c-basic-offset: 4
// tab-width: 8
// End:

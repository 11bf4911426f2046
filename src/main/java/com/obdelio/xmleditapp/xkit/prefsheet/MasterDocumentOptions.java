/*
 * A preferences sheet that shows two URL lists, master document entries and exclusions, lets the
 * user remove items from them, and toggles automatic master-document mode. createPane builds the
 * controls and assigns every field, so it must run before any other method here. One shared
 * ActionListener sends button and checkbox events to the remove, clear and toggle methods, and
 * selection listeners enable the remove buttons. fillPane loads both lists and the flag from
 * Preferences, and validatePane writes them back under the same three keys. The sheet can remove
 * entries but has no way to add them.
 */
package com.obdelio.xmleditapp.xkit.prefsheet;

import com.obdelio.guiutil.AWTUtil;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.HintLabel;
import com.obdelio.guiutil.PreferencesSheet;
import com.obdelio.guiutil.PreferencesSheetPane;
import com.obdelio.guiutil.ZebraRenderer;
import com.obdelio.util.Preferences;
import com.obdelio.util.URLUtil;

import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public final class MasterDocumentOptions extends PreferencesSheet {
    public MasterDocumentOptions() {
        // Passes the sheet identifier and its localized title to PreferencesSheet.
        super("masterDocument", Msg.msg("masterDoc.title"));
    }

    /**
     * Holds the URLs stored under "masterDocumentList"; it is null until createPane runs.
     */
    private JList<URL> entryList;
    private JButton removeEntryButton;
    private JButton clearEntriesButton;
    private JCheckBox autoMasterDocumentToggle;
    /**
     * Holds the URLs stored under "nonMasterDocumentList"; it is usable only while the auto toggle
     * is checked.
     */
    private JList<URL> exclusionList;
    private JButton removeExclusionButton;
    private JButton clearExclusionsButton;

    /**
     * Builds a two-column grid: the hint on row 0 spans both columns, and each list fills column 0
     * across two rows, with its remove and clear buttons stacked in column 1. The single gc object
     * is changed and reused for every component, so each setting carries over to later components
     * until it is reset. Reordering these blocks therefore changes the layout.
     */
    protected PreferencesSheetPane createPane() {
        PreferencesSheetPane pane =
            new PreferencesSheetPane(new GridBagLayout());
        GridBagConstraints gc = new GridBagConstraints();
        gc.insets.top = 5;
        gc.insets.left = 5;
        gc.insets.right = 5;

        HintLabel hl = new HintLabel(Msg.msg("requireReopenDocuments"));
        gc.gridx = 0;
        gc.gridy = 0;
        gc.gridwidth = 2;
        gc.anchor = GridBagConstraints.CENTER;
        pane.add(hl, DialogUtil.px(gc));

        // Dispatches on the action command string set on each control, and ignores any command it
        // does not recognize.
        ActionListener actionListener = new ActionListener() {
                public void actionPerformed(ActionEvent event) {
                    String command = event.getActionCommand();

                    if ("removeEntry".equals(command)) {
                        removeEntry();
                    } else if ("clearEntries".equals(command)) {
                        clearEntries();
                    } else if ("toggleAutoMasterDocument".equals(command)) {
                        toggleAutoMasterDocument();
                    } else if ("removeExclusion".equals(command)) {
                        removeExclusion();
                    } else if ("clearExclusions".equals(command)) {
                        clearExclusions();
                    }
                }
            };

        JLabel l1 = new JLabel(Msg.msg("masterDoc.entryList"));
        ++gc.gridy;
        gc.anchor = GridBagConstraints.NORTHWEST;
        // Adds a 15-pixel gap above this section on top of the default 5-pixel inset.
        gc.insets.top = 20; // 5 + 15
        pane.add(l1, DialogUtil.px(gc));

        entryList = new JList<URL>(new DefaultListModel());
        // The same derived font is reused for the exclusion list so that both lists look alike.
        Font font = AWTUtil.pxDeriveFont(pane.getFont(), Font.PLAIN, -1);
        entryList.setFont(font);
        entryList.setCellRenderer(new EntryRenderer());
        entryList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        entryList.setVisibleRowCount(8);
        entryList.addListSelectionListener(new ListSelectionListener() {
                public void valueChanged(ListSelectionEvent event) {
                    // Ignores intermediate events while a selection is still changing, so the
                    // button state updates once, on the final selection.
                    if (event.getValueIsAdjusting()) {
                        return;
                    }

                    int selected = entryList.getSelectedIndex();
                    removeEntryButton.setEnabled(selected >= 0);
                }
            });

        JScrollPane sp1 = DialogUtil.createScrollPane(entryList);
        ++gc.gridy;
        gc.gridwidth = 1;
        // Spans two rows so that the scroll pane sits beside both the remove and clear buttons.
        gc.gridheight = 2;
        gc.fill = GridBagConstraints.HORIZONTAL;
        gc.weightx = 1.0;
        gc.insets.top = 2;
        // Leaves no right inset here, and the buttons use a 2-pixel left inset, so the buttons sit
        // close to the list.
        gc.insets.right = 0;
        pane.add(sp1, DialogUtil.px(gc));

        removeEntryButton = new JButton(Msg.msg("masterDoc.removeEntry"));
        removeEntryButton.setActionCommand("removeEntry");
        removeEntryButton.addActionListener(actionListener);
        ++gc.gridx;
        gc.gridheight = 1;
        gc.weightx = 0.0;
        gc.insets.left = 2;
        gc.insets.right = 5;
        pane.add(removeEntryButton, DialogUtil.px(gc));

        clearEntriesButton = new JButton(Msg.msg("masterDoc.clearEntries"));
        clearEntriesButton.setActionCommand("clearEntries");
        clearEntriesButton.addActionListener(actionListener);
        // Starts disabled; fillPane enables it when the loaded list is not empty.
        clearEntriesButton.setEnabled(false);
        ++gc.gridy;
        pane.add(clearEntriesButton, DialogUtil.px(gc));

        autoMasterDocumentToggle = new JCheckBox(Msg.msg("masterDoc.autoMasterDocument"));
        autoMasterDocumentToggle.setActionCommand("toggleAutoMasterDocument");
        autoMasterDocumentToggle.addActionListener(actionListener);         
        gc.gridx = 0;
        ++gc.gridy;
        gc.gridwidth = 2;
        gc.fill = GridBagConstraints.NONE;
        gc.weightx = 0;
        gc.insets.top = 20; // 5 + 15
        // Restores the left inset that the button column had changed to 2.
        gc.insets.left = 5; // Back to default
        gc.insets.right = 0;
        pane.add(autoMasterDocumentToggle, DialogUtil.px(gc));

        JLabel l2 = new JLabel(Msg.msg("masterDoc.exclusionList"));
        ++gc.gridy;
        gc.insets.top = 5; // Back to default
        pane.add(l2, DialogUtil.px(gc));

        exclusionList = new JList<URL>(new DefaultListModel());
        exclusionList.setFont(font);
        exclusionList.setCellRenderer(new EntryRenderer());
        exclusionList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        exclusionList.setVisibleRowCount(8);
        exclusionList.addListSelectionListener(new ListSelectionListener() {
                public void valueChanged(ListSelectionEvent event) {
                    if (event.getValueIsAdjusting()) {
                        return;
                    }

                    int selected = exclusionList.getSelectedIndex();
                    // Enables removal only when auto mode is checked and an item is selected, so
                    // the exclusion list stays read-only while auto mode is off.
                    removeExclusionButton.setEnabled(
                        autoMasterDocumentToggle.isSelected() &&
                        selected >= 0);
                }
            });        

        JScrollPane sp2 = DialogUtil.createScrollPane(exclusionList);
        ++gc.gridy;
        gc.gridwidth = 1;
        gc.gridheight = 2;
        gc.fill = GridBagConstraints.HORIZONTAL;
        gc.weightx = 1.0;
        gc.insets.top = 2;
        // Adds bottom padding under the last list only; the inset is reset to 0 before the buttons
        // are added.
        gc.insets.bottom = 5; // See end of pane
        pane.add(sp2, DialogUtil.px(gc));

        removeExclusionButton = new JButton(Msg.msg("masterDoc.removeEntry"));
        removeExclusionButton.setActionCommand("removeExclusion");
        removeExclusionButton.addActionListener(actionListener);
        ++gc.gridx;
        gc.gridheight = 1;
        gc.weightx = 0.0;
        gc.insets.left = 2;
        gc.insets.right = 5;
        gc.insets.bottom = 0;
        pane.add(removeExclusionButton, DialogUtil.px(gc));

        clearExclusionsButton = new JButton(Msg.msg("masterDoc.clearEntries"));
        clearExclusionsButton.setActionCommand("clearExclusions");
        clearExclusionsButton.addActionListener(actionListener);
        clearExclusionsButton.setEnabled(false);
        ++gc.gridy;
        pane.add(clearExclusionsButton, DialogUtil.px(gc));

        return pane;
    }

    private static final class EntryRenderer extends ZebraRenderer {
        public EntryRenderer() {
        }

        public Component getListCellRendererComponent(
            JList<?> list, Object value, int index, boolean isSelected,
            boolean cellHasFocus)
        {
            // Replaces each URL with a shortened label built with a limit of 70 and passes other
            // values through unchanged.
            if (value != null && value instanceof URL) {
                value = URLUtil.toShortLabel((URL) value, 70);
            }

            super.getListCellRendererComponent(
                list, value,
                index, isSelected, cellHasFocus);

            // Returns this renderer after the superclass call has configured it for the cell.
            return this;
        }
    }

    /**
     * Removes the selected entry and does nothing without a selection. For example, removing index
     * 1 from three entries scrolls to index 1, which now holds the entry that was at index 2.
     */
    public void removeEntry() {
        int selected = entryList.getSelectedIndex();
        if (selected < 0) {
            return;
        }

        DefaultListModel model = (DefaultListModel) entryList.getModel();
        model.removeElementAt(selected);
        
        entryList.clearSelection();
        entryList.ensureIndexIsVisible(selected);
        // Removal clears the selection, so the remove button is disabled, and clear stays enabled
        // only while entries remain.
        removeEntryButton.setEnabled(false);
        clearEntriesButton.setEnabled(model.getSize() > 0);
    }

    public void clearEntries() {
        DefaultListModel model = (DefaultListModel) entryList.getModel();

        // On an empty list nothing happens, and the button states are left as they are.
        if (model.getSize() > 0) {
            model.removeAllElements();
        
            entryList.clearSelection();
            entryList.ensureIndexIsVisible(0);
            removeEntryButton.setEnabled(false);
            clearEntriesButton.setEnabled(false);
        }
    }

    /**
     * Syncs the exclusion controls with the checkbox. Both a checkbox click and fillPane call it.
     * Unchecking only disables the list and keeps its items, and validatePane still saves them.
     */
    public void toggleAutoMasterDocument() {
        boolean selected = autoMasterDocumentToggle.isSelected();

        // Clears the selection first, so the remove button is disabled in both modes.
        exclusionList.clearSelection();
        exclusionList.ensureIndexIsVisible(0);

        exclusionList.setEnabled(selected);
        removeExclusionButton.setEnabled(false);

        DefaultListModel model = (DefaultListModel) exclusionList.getModel();
        // Clear is enabled only when auto mode is on and at least one exclusion exists.
        clearExclusionsButton.setEnabled(selected && model.getSize() > 0);
    }

    /**
     * Mirrors removeExclusion's counterpart for entries, removeEntry; it can only be reached with
     * a selection while the toggle is checked, because the remove button is otherwise disabled.
     */
    public void removeExclusion() {
        int selected = exclusionList.getSelectedIndex();
        if (selected < 0) {
            return;
        }

        DefaultListModel model = (DefaultListModel) exclusionList.getModel();
        model.removeElementAt(selected);
        
        exclusionList.clearSelection();
        exclusionList.ensureIndexIsVisible(selected);
        removeExclusionButton.setEnabled(false);
        clearExclusionsButton.setEnabled(model.getSize() > 0);
    }

    public void clearExclusions() {
        DefaultListModel model = (DefaultListModel) exclusionList.getModel();

        if (model.getSize() > 0) {
            model.removeAllElements();
        
            exclusionList.clearSelection();
            exclusionList.ensureIndexIsVisible(0);
            removeExclusionButton.setEnabled(false);
            clearExclusionsButton.setEnabled(false);
        }
    }

    public void focusPane() {
        entryList.requestFocus();
    }

    /**
     * Rebuilds both lists from the stored preferences. Each model is emptied first, so repeated
     * calls do not duplicate items. A missing key yields null, which leaves that list empty.
     */
    public void fillPane(Preferences preferences) {
        DefaultListModel model = (DefaultListModel) entryList.getModel();
        model.removeAllElements();

        URL[] urls = preferences.getURLs("masterDocumentList", null);
        if (urls != null) {
            for (URL url : urls) {
                model.addElement(url);
            }
        }

        entryList.clearSelection();
        entryList.ensureIndexIsVisible(0);
        removeEntryButton.setEnabled(false);
        // Scrolls back to the top and enables clear only when at least one entry was loaded.
        clearEntriesButton.setEnabled(model.getSize() > 0);

        // The exclusion buttons are not set here; toggleAutoMasterDocument at the end sets them
        // once the model and checkbox hold their new values.
        model = (DefaultListModel) exclusionList.getModel();
        model.removeAllElements();

        urls = preferences.getURLs("nonMasterDocumentList", null);
        if (urls != null) {
            for (URL url : urls) {
                model.addElement(url);
            }
        }

        // Auto mode defaults to on when the key is absent.
        boolean selected = preferences.getBoolean("autoMasterDocument", true);
        autoMasterDocumentToggle.setSelected(selected);

        toggleAutoMasterDocument();
    }

    /**
     * Saves the current contents of both lists in display order, along with the checkbox state. An
     * empty list is stored as a zero-length array, not removed. The method returns true
     * unconditionally, so this sheet never blocks the preferences from being saved.
     */
    public boolean validatePane(Preferences preferences) {
        DefaultListModel model = (DefaultListModel) entryList.getModel();
        int size = model.getSize();
        URL[] urls = new URL[size];
        for (int i = 0; i < size; i++) {
            // The models hold only URL objects, because fillPane adds nothing else, so the cast
            // holds.
            urls[i] = (URL) model.getElementAt(i);
        }
        preferences.putURLs("masterDocumentList", urls);

        model = (DefaultListModel) exclusionList.getModel();
        size = model.getSize();
        urls = new URL[size];
        for (int i = 0; i < size; i++) {
            urls[i] = (URL) model.getElementAt(i);
        }
        preferences.putURLs("nonMasterDocumentList", urls);

        boolean selected = autoMasterDocumentToggle.isSelected();
        preferences.putBoolean("autoMasterDocument", selected);

        return true;
    }
}

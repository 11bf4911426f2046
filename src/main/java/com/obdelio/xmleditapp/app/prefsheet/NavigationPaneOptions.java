/*
 * Provides a preferences sheet with two sections: a list of known document sets that the user can
 * prune (remove one or clear all) but not add to, and three check boxes choosing what happens when
 * the navigation pane updates. fillPane copies entries from the app's KnownDocumentSets into the
 * list, wrapped in LabeledValue with shortened URL labels, and decodes the
 * "onUpdateNavigationPane" string. validatePane saves the remaining entries and re-encodes the
 * check boxes as a comma-separated string. applyPreferences loads the saved entries back into the
 * app's KnownDocumentSets. initApp must run first, because fillPane and applyPreferences both use
 * app.
 */
package com.obdelio.xmleditapp.app.prefsheet;

import com.obdelio.guiutil.HintLabel;
import com.obdelio.guiutil.LabeledValue;
import com.obdelio.guiutil.PreferencesSheetPane;
import com.obdelio.guiutil.ZebraRenderer;
import com.obdelio.util.Preferences;
import com.obdelio.util.URLUtil;
import com.obdelio.xmleditapp.xkit.part.KnownDocumentSets;
import com.obdelio.xmleditapp.kit.App;
import com.obdelio.xmleditapp.kit.AppPreferencesSheet;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class NavigationPaneOptions extends AppPreferencesSheet
{
    private App app;

    private JList entryList;
    private JButton removeEntryButton;
    private JButton clearEntriesButton; 
    private JCheckBox transcludeToggle;
    private JCheckBox redrawToggle;
    private JCheckBox validateToggle;

    public NavigationPaneOptions() {
        super("navpane", Msg.msg("navpane.title"));
    }

    protected PreferencesSheetPane createPane()
    {
        PreferencesSheetPane pane = 
            new PreferencesSheetPane(new BorderLayout(0, 20));

        pane.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

        // One listener serves both buttons and dispatches on their action commands.
        ActionListener actionListener = new ActionListener() {
                public void actionPerformed(ActionEvent event)
                {
                    String command = event.getActionCommand();
                    if ("removeEntry".equals(command))
                        removeEntry();
                    else if ("clearEntries".equals(command))
                        clearEntries();
                }
            };

        JPanel entryPanel = new JPanel(new GridBagLayout());
        entryPanel.setBorder(BorderFactory.createTitledBorder(
                                 Msg.msg("navpane.entries")));
        pane.add(entryPanel, BorderLayout.CENTER);

        // The braces only group the shared starting constraints; later adds change fields in
        // place, so statement order matters.
        GridBagConstraints c = new GridBagConstraints();
        {
            c.insets.top = 5;
            c.insets.left = 5;
            c.anchor = GridBagConstraints.NORTHWEST;
        }
        
        DefaultListModel model = new DefaultListModel();

        // Shows the full entry as an HTML tooltip for the row under the pointer; the index check
        // covers -1 from an empty list.
        entryList = new JList() {
                @Override
                public String getToolTipText(MouseEvent event)
                {
                    int idx = entryList.locationToIndex(event.getPoint());
                    if (idx < 0 || idx >= model.getSize())
                        return null;

                    LabeledValue lv = (LabeledValue) model.getElementAt(idx);
                    KnownDocumentSets.Entry entry = 
                        (KnownDocumentSets.Entry) lv.value;
                    return entry.toHTMLLabel();
                }
            };

        entryList.setModel(model);
        // Setting any tooltip text registers the list with Swing's tooltip manager, without which
        // the overridden getToolTipText(MouseEvent) is never consulted.
        entryList.setToolTipText("");

        Font paneFont = pane.getFont();
        // One point smaller than the pane font but never below 10: a 12-point pane gives 11, and a
        // 10-point pane stays at 10.
        Font font = new Font(paneFont.getFamily(), 
                             Font.PLAIN,
                             Math.max(10, paneFont.getSize() - 1));
        entryList.setFont(font);

        entryList.setCellRenderer(ZebraRenderer.INSTANCE);
        entryList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // The prototype fixes the cell width and height, so the list does not size itself from its
        // labels.
        entryList.setPrototypeCellValue("xxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxx");
        entryList.setVisibleRowCount(10);
        entryList.addListSelectionListener(new ListSelectionListener() {
                public void valueChanged(ListSelectionEvent event)
                {
                    if (event.getValueIsAdjusting())
                        return;

                    int idx = entryList.getSelectedIndex();
                    removeEntryButton.setEnabled(idx >= 0);
                }
            });

        JScrollPane scrollPane = new JScrollPane(entryList);

        c.gridx = 0; 
        c.gridy = 0; 
        // The list spans two grid rows so that the remove and clear buttons stack beside it.
        c.gridheight = 2;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1.0;
        c.insets.bottom = 5;
        entryPanel.add(scrollPane, c);

        removeEntryButton = new JButton(Msg.msg("navpane.removeEntry")); 
        removeEntryButton.setActionCommand("removeEntry");
        removeEntryButton.addActionListener(actionListener);

        c.gridx++;
        c.gridheight = 1;
        c.weightx = 0;
        c.insets.left = 2;
        c.insets.right = 5;
        c.insets.bottom = 0;
        entryPanel.add(removeEntryButton, c);

        clearEntriesButton = 
            new JButton(Msg.msg("navpane.clearEntries")); 
        clearEntriesButton.setActionCommand("clearEntries");
        clearEntriesButton.addActionListener(actionListener);
        // Starts disabled; fillPane enables it when there are entries.
        clearEntriesButton.setEnabled(false);

        c.gridy++;
        c.insets.top = 2;
        c.insets.bottom = 5;
        entryPanel.add(clearEntriesButton, c);

        JPanel refreshPanel = new JPanel(new GridBagLayout());
        refreshPanel.setBorder(BorderFactory.createTitledBorder(
                                   Msg.msg("navpane.onUpdateNavigationPane")));
        pane.add(refreshPanel, BorderLayout.SOUTH);

        // A fresh constraints object for the second panel, so nothing carries over from the entry
        // panel's layout.
        c = new GridBagConstraints();
        c.insets.top = 5;
        c.insets.left = 5;
        c.insets.right = 5;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1.0;

        transcludeToggle = new JCheckBox(Msg.msg("navpane.transclude"));
        c.gridx = 0; 
        c.gridy = 0; 
        refreshPanel.add(transcludeToggle, c);

        // Each hint sits under its check box, indented 25 instead of 5.
        HintLabel keyrefHint = 
            new HintLabel(Msg.msg("navpane.ditaRecommendation", "conkeyref"));
        c.gridy++;
        c.insets.top = 1;
        c.insets.left = 25;
        refreshPanel.add(keyrefHint, c);

        redrawToggle = new JCheckBox(Msg.msg("navpane.redraw"));
        c.gridy++;
        c.insets.top = 10;
        c.insets.left = 5;
        refreshPanel.add(redrawToggle, c);

        // The variable is reused for the second hint, since neither is referenced after it is
        // added.
        keyrefHint = new HintLabel(Msg.msg("navpane.ditaRecommendation", "keyref"));
        c.gridy++;
        c.insets.top = 1;
        c.insets.left = 25;
        refreshPanel.add(keyrefHint, c);

        validateToggle = new JCheckBox(Msg.msg("navpane.validate"));
        c.gridy++;
        c.insets.top = 10;
        c.insets.left = 5;
        c.insets.bottom = 5;
        refreshPanel.add(validateToggle, c);

        return pane;
    }

    /**
     * After a removal, clear stays enabled only while rows remain; remove is disabled because the
     * selection is cleared.
     */
    public void removeEntry()
    {
        int idx = entryList.getSelectedIndex();
        if (idx < 0)
            return;

        DefaultListModel model = (DefaultListModel) entryList.getModel();
        model.removeElementAt(idx);

        entryList.clearSelection();
        entryList.ensureIndexIsVisible(idx);

        removeEntryButton.setEnabled(false);
        clearEntriesButton.setEnabled(model.getSize() > 0);
    }

    public void clearEntries()
    {
        DefaultListModel model = (DefaultListModel) entryList.getModel();

        // Does nothing on an empty list.
        if (model.getSize() > 0) {
            model.removeAllElements();

            entryList.clearSelection();
            entryList.ensureIndexIsVisible(0);

            removeEntryButton.setEnabled(false);
            clearEntriesButton.setEnabled(false);
        }
    }

    public void focusPane()
    {
        entryList.requestFocus();
    }

    public void fillPane(Preferences prefs)
    {
        // Entries come from the live app object, not from prefs; only the on-update setting is
        // read from prefs.
        KnownDocumentSets.Entry[] entries =
            KnownDocumentSets.getKnownDocumentSets(app).getEntries();

        DefaultListModel model = (DefaultListModel) entryList.getModel();
        model.removeAllElements();

        for (KnownDocumentSets.Entry entry : entries) {
            String label = URLUtil.toShortLabel(entry.specificationURL, 50);
            model.addElement(new LabeledValue(label, entry));
        }

        entryList.clearSelection();
        entryList.ensureIndexIsVisible(0);

        removeEntryButton.setEnabled(false);
        clearEntriesButton.setEnabled(entries.length > 0);

        // Defaults to "validate", so with no stored value only the validate box is checked.
        // Substring tests decode the list: "transclude,validate" checks transclude and validate
        // and leaves redraw unchecked.
        String onUpdate = prefs.getString("onUpdateNavigationPane",
                                          "validate");

        transcludeToggle.setSelected(onUpdate.indexOf("transclude") >= 0);
        redrawToggle.setSelected(onUpdate.indexOf("redraw") >= 0);
        validateToggle.setSelected(onUpdate.indexOf("validate") >= 0);
    }

    public boolean validatePane(Preferences prefs)
    {
        //--- Entries.

        DefaultListModel model = (DefaultListModel) entryList.getModel();

        int n = model.getSize();
        KnownDocumentSets.Entry[] entries = new KnownDocumentSets.Entry[n];

        for (int i = 0; i < n; ++i) {
            LabeledValue lv = (LabeledValue) model.getElementAt(i);
            entries[i] = (KnownDocumentSets.Entry) lv.value;
        }

        // Removals reach the app only later, when applyPreferences reloads these saved entries.
        KnownDocumentSets.saveEntries(entries, prefs);
    
        //--- On update.

        StringBuilder onUpdate = new StringBuilder();

        if (transcludeToggle.isSelected())
            onUpdate.append("transclude");
        if (redrawToggle.isSelected()) {
            if (onUpdate.length() > 0)
                onUpdate.append(',');
            onUpdate.append("redraw");
        }
        if (validateToggle.isSelected()) {
            if (onUpdate.length() > 0)
                onUpdate.append(',');
            onUpdate.append("validate");
        }

        prefs.putString("onUpdateNavigationPane", onUpdate.toString());

        return true;
    }

    public void applyPreferences(Preferences prefs)
    {
        // Reloads the just-saved entries from prefs and pushes them into the app's
        // KnownDocumentSets.
        KnownDocumentSets.Entry[] entries =
            KnownDocumentSets.loadEntries(prefs);
        KnownDocumentSets.getKnownDocumentSets(app).setEntries(entries);
    }

    //--------------------------------------------------------------------
    // App
    //--------------------------------------------------------------------

    public void initApp(App app)
    {
        // Stored for fillPane and applyPreferences, which both look up KnownDocumentSets through
        // it.
        this.app = app;
    }

    public App getApp()
    {
        return app;
    }
}

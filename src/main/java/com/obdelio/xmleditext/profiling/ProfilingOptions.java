/*
 * Preferences sheet that shows and edits the "selectedProfiles" preference, a flat URL array that
 * pairs each document URL with the profiling URL chosen for it. fillPane reads the array two at a
 * time into SelectedProfile list entries. The user may remove one entry or all of them, and
 * validatePane writes the list back in the same interleaved order. EntryRenderer draws each entry
 * as two HTML lines, and the button states follow the selection and the list size.
 */
package com.obdelio.xmleditext.profiling;

import com.obdelio.xmleditapp.profiling.*;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.HintLabel;
import com.obdelio.guiutil.PreferencesSheet;
import com.obdelio.guiutil.PreferencesSheetPane;
import com.obdelio.guiutil.ZebraRenderer;
import com.obdelio.util.Preferences;
import com.obdelio.util.URIComponent;
import com.obdelio.util.URLUtil;
import com.obdelio.util.XMLText;

import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Preferences sheet listing the profiles selected for documents.
 */
public final class ProfilingOptions extends PreferencesSheet
{
    /**
     * Its model is a DefaultListModel of SelectedProfile entries, installed in createPane and cast
     * back in every other method.
     */
    private JList entryList;
    private JButton removeEntryButton;
    private JButton clearEntriesButton;

    /**
     * Creates a new ProfilingOptions.
     */
    public ProfilingOptions() 
    {
        super(/*paneName*/"easyProfiling", Msg.msg("easyProfiling"));
    }

    protected PreferencesSheetPane createPane()
    {
        // Layout: row 0 holds the hint across two columns, row 1 the label, and rows 2 and 3 the
        // list in column 0. The remove and clear buttons are stacked in column 1.
        PreferencesSheetPane pane = new PreferencesSheetPane(new GridBagLayout());

        GridBagConstraints constraints = new GridBagConstraints();
        constraints.insets.top = 5;
        constraints.insets.left = 5;
        constraints.insets.right = 5;

        HintLabel hintLabel = new HintLabel(Msg.msg("requireReopenDocuments"));
        constraints.gridx = 0;
        constraints.gridy = 0;
        constraints.gridwidth = 2;
        constraints.anchor = GridBagConstraints.CENTER;
        pane.add(hintLabel, DialogUtil.px(constraints));

        JLabel entriesLabel = new JLabel(Msg.msg("entries"));
        constraints.gridy++;
        constraints.anchor = GridBagConstraints.NORTHWEST;
        constraints.insets.top = 20;
        pane.add(entriesLabel, DialogUtil.px(constraints));

        // One listener serves both buttons and dispatches on their action commands.
        ActionListener actionListener = new ActionListener() {
                public void actionPerformed(ActionEvent event) {
                    String command = event.getActionCommand();

                    if ("removeEntry".equals(command)) {
                        removeEntry();
                    } else if ("clearEntries".equals(command)) {
                        clearEntries();
                    }
                }
            };

        entryList = new JList();
        entryList.setModel(new DefaultListModel());

        Font font = pane.getFont();
        // The list uses a plain font one point smaller than the pane's.
        Font listFont = new Font(font.getFamily(), Font.PLAIN, 
                                 font.getSize() - 1);

        entryList.setFont(listFont);
        entryList.setCellRenderer(new EntryRenderer());

        entryList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        entryList.setVisibleRowCount(9);
        entryList.addListSelectionListener(new ListSelectionListener() {
                public void valueChanged(ListSelectionEvent event) {
                    // Intermediate selection events are ignored. Remove is enabled only while a
                    // row is selected.
                    if (event.getValueIsAdjusting()) {
                        return;
                    }

                    removeEntryButton.setEnabled(entryList.getSelectedIndex() >= 0);
                }
            });

        JScrollPane scrollPane = DialogUtil.createScrollPane(entryList);

        constraints.gridy++;
        constraints.gridwidth = 1;
        // The list spans two rows so both buttons sit beside it.
        constraints.gridheight = 2;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.weightx = 1.0;
        constraints.insets.top = 2;
        constraints.insets.right = 0;
        constraints.insets.bottom = 5;
        pane.add(scrollPane, DialogUtil.px(constraints));

        removeEntryButton = new JButton(Msg.msg("removeEntry"));
        removeEntryButton.setActionCommand("removeEntry");
        removeEntryButton.addActionListener(actionListener);

        // The buttons go in column 1, take no extra width and get a narrow left gap.
        constraints.gridx++;
        constraints.gridheight = 1;
        constraints.weightx = 0.0;
        constraints.insets.left = 2;
        constraints.insets.right = 5;
        pane.add(removeEntryButton, DialogUtil.px(constraints));

        clearEntriesButton = new JButton(Msg.msg("clearEntries"));
        clearEntriesButton.setActionCommand("clearEntries");
        clearEntriesButton.addActionListener(actionListener);

        constraints.gridy++;
        pane.add(clearEntriesButton, DialogUtil.px(constraints));

        return pane;
    }

    private static final class EntryRenderer extends ZebraRenderer
    {
        public EntryRenderer()
        {
        }

        public Component getListCellRendererComponent(JList list, 
                                                      Object value, 
                                                      int index, 
                                                      boolean isSelected,
                                                      boolean cellHasFocus)
        {
            // Values that are not SelectedProfile are passed through unchanged.
            if (value instanceof SelectedProfile) {
                SelectedProfile entry = (SelectedProfile) value;

                StringBuilder buffer = new StringBuilder();
                buffer.append("<html><b>");
                // The first line is the document URL in bold, shortened to 50 characters and
                // escaped for HTML.
                XMLText.escapeXML(URLUtil.toShortLabel(entry.documentURL, 50), buffer);
                buffer.append("</b><br>");

                String selector;
                int sep;
                int limit = 50;

                // The selector is the URL fragment, or the query if the fragment is missing or
                // empty. An empty query leaves no selector.
                selector = entry.profilingURL.getRef();
                sep = '#';

                if (selector == null || selector.length() == 0) {
                    selector = entry.profilingURL.getQuery();
                    sep = '?';

                    if (selector == null || selector.length() == 0) {
                        selector = null;
                    }
                }

                URL url = entry.profilingURL;

                if (selector != null) {
                    // Strip the selector from the URL.
                    String external = url.toExternalForm();
                    // The selector is cut at the last '#' or '?'. If the remaining text is not a
                    // valid URL, the full URL is kept.
                    int pos = external.lastIndexOf(sep);

                    if (pos >= 0) {
                        try {
                            url = new URL(external.substring(0, pos));
                        } catch (MalformedURLException e) {
                            // Ignored.
                        }
                    }

                    selector = URIComponent.decode(selector);

                    // The URL label gives up room for the selector and its separator, but never
                    // drops below 40. For example, a 9-character selector gives 50 - 10 = 40,
                    // while "x" gives 48.
                    limit = limit - (selector.length() + 1);
                    if (limit < 40) {
                        limit = 40;
                    }
                }

                XMLText.escapeXML(URLUtil.toShortLabel(url, limit), buffer);

                if (selector != null) {
                    // The decoded selector is shown after its separator, escaped like the rest of
                    // the HTML.
                    buffer.append((char) sep);
                    XMLText.escapeXML(selector, buffer);
                } 

                value = buffer.toString();
            }

            super.getListCellRendererComponent(list, value, index, isSelected, 
                                               cellHasFocus);

            // The renderer itself, set up by the super call with the HTML text, serves as the cell
            // component.
            return this;
        }
    }

    /**
     * Does nothing without a selection. After removal nothing is selected, so Remove is disabled
     * and Clear stays enabled only while entries remain.
     */
    public void removeEntry() 
    {
        int index = entryList.getSelectedIndex();

        if (index < 0) {
            return;
        }

        DefaultListModel model = (DefaultListModel) entryList.getModel();
        model.removeElementAt(index);

        entryList.clearSelection();
        entryList.ensureIndexIsVisible(index);

        removeEntryButton.setEnabled(false);
        clearEntriesButton.setEnabled(model.getSize() > 0);
    }

    /**
     * An empty list is left untouched. Otherwise all entries go and both buttons are disabled.
     */
    public void clearEntries()
    {
        DefaultListModel model = (DefaultListModel) entryList.getModel();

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

    //---------------------------------------------------------------------

    public void fillPane(Preferences preferences)
    {
        DefaultListModel model = (DefaultListModel) entryList.getModel();
        model.removeAllElements();

        URL[] urls = preferences.getURLs("selectedProfiles", null);

        if (urls != null) {
            // Rounds down to an even count so each entry gets a document and profiling URL pair.
            // For example, 5 URLs give size 4 and 2 entries, and the last URL is dropped.
            int size = 2 * (urls.length / 2);

            for (int i = 0; i < size; i += 2) {
                // Entries read from preferences are marked as not coming from the configuration.
                SelectedProfile entry = 
                    new SelectedProfile(urls[i], urls[i+ 1], false);

                model.addElement(entry);
            }
        }

        entryList.clearSelection();
        entryList.ensureIndexIsVisible(0);

        removeEntryButton.setEnabled(false);
        clearEntriesButton.setEnabled(model.getSize() > 0);
    }

    /**
     * Always accepts. An empty list stores a zero-length array, and each entry fills slots 2i and
     * 2i+1.
     */
    public boolean validatePane(Preferences preferences)
    {
        DefaultListModel model = (DefaultListModel) entryList.getModel();
        int size = model.getSize();
        URL[] urls = new URL[size * 2];

        for (int i = 0; i < size; ++i) {
            SelectedProfile entry = (SelectedProfile) model.getElementAt(i);

            urls[2 * i] = entry.documentURL;
            urls[2 * i + 1] = entry.profilingURL;
        }

        preferences.putURLs("selectedProfiles", urls);
        return true;
    }

    //---------------------------------------------------------------------
}

/*
 * Lets the user maintain the list of SFTP servers whose private keys are used, as one sheet of a
 * preferences dialog. createPane builds a list with Add, Edit and Remove buttons. Add and Edit
 * open a shared EditEntryDialog and merge its result into the list model. fillPane loads the model
 * from Preferences, and validatePane writes it back. applyPreferences then reloads the saved
 * entries into the SFTPPublicKeys object passed in. Entries are matched by host and port only, so
 * a second entry for the same host and port replaces the first.
 */
package com.obdelio.xmleditext.ftp_vdrive;

import com.obdelio.guiutil.AWTUtil;
import com.obdelio.guiutil.HintLabel;
import com.obdelio.guiutil.MultiLineJLabel;
import com.obdelio.guiutil.PreferencesSheet;
import com.obdelio.guiutil.PreferencesSheetPane;
import com.obdelio.util.Preferences;

import java.awt.Dialog;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class FTPDriveOptions extends PreferencesSheet
{
    /**
     * Entries added or edited here are inserted in (host, port) order, while fillPane keeps the
     * order in which they were stored.
     */
    private DefaultListModel<SFTPPublicKeys.Entry> sftpServerListModel;
    private JList sftpServerList;
    private JButton addSFTPServerButton;
    private JButton editSFTPServerButton;
    private JButton removeSFTPServerButton;

    /**
     * May be null, in which case applyPreferences does nothing.
     */
    private final SFTPPublicKeys sftpPublicKeys;
    /**
     * Created lazily by the first add or edit and then reused for later ones.
     */
    private EditEntryDialog entryEditor = null;

    public FTPDriveOptions(SFTPPublicKeys sftpPublicKeys)
    {
        super("ftpDrive", Msg.msg("ftpDrive"));
        this.sftpPublicKeys = sftpPublicKeys;
    }

    /**
     * Grid layout: the label spans row 0, the list fills column 0 of rows 1 to 3 beside the three
     * buttons in column 1, and the hint spans row 4.
     */
    protected PreferencesSheetPane createPane()
    {
        PreferencesSheetPane pane =
            new PreferencesSheetPane(new GridBagLayout());

        // One listener serves all three buttons and tells them apart by the action command each
        // button is given below.
        ActionListener buttonListener = new ActionListener() {
            public void actionPerformed(ActionEvent e)
            {
                String command = e.getActionCommand();

                if ("addSFTPServer".equals(command))
                    addSFTPServer();
                else if ("editSFTPServer".equals(command))
                    editSFTPServer();
                else if ("removeSFTPServer".equals(command))
                    removeSFTPServer();
            }
        };

        GridBagConstraints gc = new GridBagConstraints();
        gc.insets.top = 5;
        gc.insets.left = 5;
        gc.anchor = GridBagConstraints.NORTHWEST;

        MultiLineJLabel sftpServerLabel =
            new MultiLineJLabel(Msg.msg("sftpServerList"));

        gc.gridx = 0; gc.gridy = 0;
        gc.gridwidth = 2;
        gc.insets.right = 5;
        pane.add(sftpServerLabel, gc);

        sftpServerListModel = new DefaultListModel<>();
        sftpServerList = new JList<>(sftpServerListModel);
        sftpServerList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // A prototype value fixes the cell width to the width of this string, so long host names
        // do not widen the pane.
        sftpServerList.setPrototypeCellValue("xxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxx");
        sftpServerList.setVisibleRowCount(7);

        sftpServerList.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e)
            {
                // Ignore intermediate events while a selection is still being dragged, so the
                // buttons update once.
                if (e.getValueIsAdjusting())
                    return;

                // Edit and Remove only make sense with a selected row; the single-selection mode
                // means at most one.
                boolean enabled = sftpServerList.getSelectedIndex() >=0;
                editSFTPServerButton.setEnabled(enabled);
                removeSFTPServerButton.setEnabled(enabled);
            }
        });

        sftpServerList.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e)
            {
                if (e.getClickCount() == 2) {
                    // locationToIndex returns -1 only when the list is empty; otherwise it gives
                    // the nearest row, which the first click has already selected for
                    // editSFTPServer.
                    int index = sftpServerList.locationToIndex(e.getPoint());
                    if (index >= 0)
                        editSFTPServer();
                }
            }
        });

        JScrollPane sftpServerScrollPane = new JScrollPane(sftpServerList);
        gc.gridy++;
        // Spanning three rows lets the three buttons stack to the right of the scroll pane.
        gc.gridwidth = 1; gc.gridheight = 3;
        gc.fill = GridBagConstraints.HORIZONTAL; gc.weightx = 1;
        gc.insets.top = 1; gc.insets.right = 0;
        pane.add(sftpServerScrollPane, gc);

        addSFTPServerButton = new JButton(Msg.msg("addSFTPServer"));
        addSFTPServerButton.setActionCommand("addSFTPServer");
        addSFTPServerButton.addActionListener(buttonListener);
        gc.gridx++; gc.weightx = 0; gc.gridheight = 1;
        gc.insets.left = 2; gc.insets.right = 5;
        gc.insets.bottom = 0;
        pane.add(addSFTPServerButton, gc);

        editSFTPServerButton = new JButton(Msg.msg("editSFTPServer"));
        editSFTPServerButton.setActionCommand("editSFTPServer");
        editSFTPServerButton.addActionListener(buttonListener);
        gc.gridy++; gc.insets.top = 2;
        pane.add(editSFTPServerButton, gc);

        removeSFTPServerButton = new JButton(Msg.msg("removeSFTPServer"));
        removeSFTPServerButton.setActionCommand("removeSFTPServer");
        removeSFTPServerButton.addActionListener(buttonListener);
        gc.gridy++;
        pane.add(removeSFTPServerButton, gc);

        HintLabel publicKeyHintLabel = new HintLabel(Msg.msg("publicKeyHint"));

        // Place the hint in the row just under the last button, across both columns.
        gc.gridx = 0; gc.gridy = gc.gridy + 1;
        gc.gridwidth = 2;
        gc.fill = GridBagConstraints.NONE;
        gc.insets.top = 1; gc.insets.bottom = 5;
        pane.add(publicKeyHintLabel, gc);

        return pane;
    }

    //--------------------------------------------------

    public void addSFTPServer()
    {
        if (entryEditor == null)
            entryEditor = createEntryEditor();

        // Passing null asks the dialog for a new entry; a null result leaves the list unchanged.
        SFTPPublicKeys.Entry entry = entryEditor.editEntry(null);
        if (entry == null)
            return;

        addSFTPServer(entry);
    }

    private EditEntryDialog createEntryEditor()
    {
        // Prefer a Dialog owner so the editor stays attached to the enclosing preferences dialog,
        // and otherwise anchor it to the pane.
        Window owner = AWTUtil.getDialogOwner(pane);
        if (owner instanceof Dialog)
            return new EditEntryDialog((Dialog)owner);
        else
            return new EditEntryDialog(pane);
    }

    /**
     * Merges an entry into the model: it replaces an equal (same host and port) entry in place,
     * otherwise it inserts before the first entry that sorts after it, otherwise it appends.
     * Example: with [a:21, b], adding a:22 compares a:21 (-1) and then b (>0), so it is inserted
     * at index 1.
     */
    private void addSFTPServer(SFTPPublicKeys.Entry entry)
    {
        int index = -1;

        int count = sftpServerListModel.getSize();
        for (int i = 0; i < count; ++i) {
            if (sftpServerListModel.get(i).equals(entry)) {
                // sftpServerListModel.get(i) and entry are equal but not
                // necessarily identical.

                index = i;
                // Replacing the element keeps its position but takes the new user name, key file
                // and password.
                sftpServerListModel.set(i, entry);
                break;
            }
        }

        if (index < 0) {
            // Sort by (host, port).

            boolean inserted = false;
            // No entry compares equal at this point, so c >= 0 means the existing entry sorts
            // after the new one.
            for (int i = 0; i < count; ++i) {
                int c = sftpServerListModel.get(i).compareTo(entry);
                if (c >= 0) {
                    index = i;
                    inserted = true;
                    sftpServerListModel.add(i, entry);
                    break;
                }
            }

            if (!inserted) {
                index = count;
                sftpServerListModel.add(count, entry);
            }
        }

        // Clearing the selection also disables Edit and Remove, and the touched row is then
        // scrolled into view.
        clearSelection();
        sftpServerList.ensureIndexIsVisible(index);
    }

    private void clearSelection()
    {
        sftpServerList.clearSelection();
        editSFTPServerButton.setEnabled(false);
        removeSFTPServerButton.setEnabled(false);
    }

    public void editSFTPServer()
    {
        // The list is declared raw, so the selected value needs a cast.
        SFTPPublicKeys.Entry entry =
            (SFTPPublicKeys.Entry) sftpServerList.getSelectedValue();
        if (entry == null)
            return;

        if (entryEditor == null)
            entryEditor = createEntryEditor();

        entry = entryEditor.editEntry(entry);
        if (entry == null)
            return;

        // Because matching uses host and port, changing either in the dialog adds a new entry and
        // keeps the old one.
        addSFTPServer(entry);
    }

    public void removeSFTPServer()
    {
        int index = sftpServerList.getSelectedIndex();
        if (index < 0)
            return;

        sftpServerListModel.remove(index);
        clearSelection();

        // Scroll to the row before the removed one, or to row 0 when the first row was removed.
        if (--index < 0)
            index = 0;
        sftpServerList.ensureIndexIsVisible(index);
    }

    //--------------------------------------------------

    @Override
    public void focusPane()
    {
        addSFTPServerButton.requestFocus();
    }

    @Override
    public void fillPane(Preferences pref)
    {
        // Clearing first keeps a repeated fill from duplicating entries.
        sftpServerListModel.clear();

        SFTPPublicKeys.Entry[] entries = SFTPPublicKeys.loadEntries(pref);
        for (int i = 0, count = entries.length; i < count; ++i)
            sftpServerListModel.addElement(entries[i]);

        clearSelection();
        sftpServerList.ensureIndexIsVisible(0);
    }

    @Override
    public boolean validatePane(Preferences pref)
    {
        // The list is saved in model order; an empty list saves an empty array. The sheet always
        // reports the data as valid.
        SFTPPublicKeys.Entry[] entries =
            new SFTPPublicKeys.Entry[sftpServerListModel.getSize()];
        sftpServerListModel.copyInto(entries);

        SFTPPublicKeys.saveEntries(entries, pref);

        return true;
    }

    @Override
    public void applyPreferences(Preferences pref)
    {
        if (sftpPublicKeys != null) {
            // Reading back from pref rather than from the model means only entries that survive
            // format and parse reach the shared key set.
            SFTPPublicKeys.Entry[] entries = SFTPPublicKeys.loadEntries(pref);
            sftpPublicKeys.setEntries(entries);
        }
    }
}

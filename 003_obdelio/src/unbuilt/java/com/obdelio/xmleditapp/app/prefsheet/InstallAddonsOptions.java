/*
 * Builds the add-on preferences sheet and moves settings between it and a Preferences object.
 * fillPane reads the preferences into the controls and validatePane checks the controls and writes
 * them back. Between those two calls, the server list held by the JList is the working copy. The
 * add, edit, remove and reset handlers rebuild that list with setListData and never write
 * preferences themselves. Two nested dialogs collect input: LocationChooser asks for a server
 * location and ServerListChooser picks which default list a reset restores. initApp must run
 * before fillPane, because fillPane reads the app's directories.
 */
package com.obdelio.xmleditapp.app.prefsheet;

import com.obdelio.guiutil.AWTUtil;
import com.obdelio.guiutil.ChooseFile;
import com.obdelio.guiutil.DialogBase;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.HintLabel;
import com.obdelio.guiutil.PreferencesSheetPane;
import com.obdelio.guiutil.PromptDialog;
import com.obdelio.util.ArrayUtil;
import com.obdelio.util.Preferences;
import com.obdelio.util.StringUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.xmleditapp.app.ApplicationBase;
import com.obdelio.xmleditapp.app.part.InstallAddonsAction;
import com.obdelio.xmleditapp.edition.Edition;
import com.obdelio.xmleditapp.kit.App;
import com.obdelio.xmleditapp.kit.AppPreferencesSheet;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.border.Border;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Install Add-ons - all paragraphes.
 *
*/
public class InstallAddonsOptions extends AppPreferencesSheet
{
    // node: "download"

    private JCheckBox downloadToggle;
    /**
     * Holds the server location strings as a list model; getServers copies them out, and every
     * edit replaces the whole model.
     */
    private JList serverList;
    private JButton addServerButton;
    private JButton editServerButton;
    private JButton removeServerButton;
    private JButton resetServersButton;

    // node: scan a directory

    private JCheckBox scanDirToggle;
    private JTextField scanDirField;
    private JButton selectDirButton;

    /**
     * Shows the per-user add-on directory under the user radio button; fillPane sets its text and
     * greys it when that directory is not writable.
     */
    private JLabel userInstallLabel;
    private JLabel systemInstallLabel;

    /**
     * Exactly one of these three is selected once they are grouped; fillPane chooses which one and
     * validatePane maps it back to "user", "system" or "best".
     */
    private JRadioButton userInstallToggle;
    private JRadioButton systemInstallToggle;
    private JRadioButton bestInstallToggle;
    private ButtonGroup installGroup;

    /**
     * Set by initApp; fillPane dereferences it outside the web-application branch, so a null app
     * there would fail.
     */
    private App app;

    public
    InstallAddonsOptions()
    {
        super("installAddons", Msg.msg("addon.title"));
    }

    /**
     * Builds the controls and places them with two GridBagLayout panels: download and
     * scan-directory options in the centre panel and the install-location choice in the south
     * panel. The controls are left in their default state here; fillPane sets their values and
     * enabled state.
     */
    protected PreferencesSheetPane
    createPane()
    {
        PreferencesSheetPane pane =
            new PreferencesSheetPane(new BorderLayout(0, 10));
        pane.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

        // One listener serves every button and checkbox, dispatching on the action command string
        // each control was given; a new control needs both a setActionCommand call and a branch
        // here.
        ActionListener l = new ActionListener() 
            {
                public void
                actionPerformed(ActionEvent evt)
                {
                    String cmd = evt.getActionCommand();

                    if ("toggleDownload".equals(cmd)) {
                        toggleDownload();

                    } else if ("addServer".equals(cmd)) {
                        addServer();

                    } else if ("editServer".equals(cmd)) {
                        editServer();

                    } else if ("removeServer".equals(cmd)) {
                        removeServer();

                    } else if ("resetServers".equals(cmd)) {
                        resetServers();

                    } else if ("toggleScanDir".equals(cmd)) {
                        toggleScanDir();

                    } else if ("selectScanDir".equals(cmd)) {
                        selectScanDir();
                    }
                }
            };

        JPanel p;
        p = new JPanel(new GridBagLayout());
        p.setBorder(BorderFactory.createTitledBorder((Border) null));
        pane.add(p, BorderLayout.CENTER);

        JPanel install = new JPanel(new GridBagLayout());
        install.setBorder(BorderFactory.createTitledBorder((Border) null));
        pane.add(install, BorderLayout.SOUTH);

        // This constraints object is reused and changed step by step, so each add inherits every
        // inset, fill and anchor left by the previous one; reordering the adds changes the layout.
        GridBagConstraints c = new GridBagConstraints();
        c.insets.top = 5;
        c.insets.left = 5;
        c.anchor = GridBagConstraints.NORTHWEST;

        // node: download

        downloadToggle = new JCheckBox(Msg.msg("addon.download"));
        downloadToggle.setActionCommand("toggleDownload");
        downloadToggle.addActionListener(l);
        c.gridx = 0;
        c.gridy = 0;
        c.gridwidth = 2;
        c.insets.right = 5;
        p.add(downloadToggle, c);

        // Slightly smaller, plain variant of the pane font.
        Font smallFont = pane.getFont();
        // Drops the size by one point with a floor of ten: a 12-point pane font gives 11, while a
        // 10-point font stays at 10 because max(10, 9) is 10.
        smallFont = new Font(smallFont.getFamily(), Font.PLAIN,
                             Math.max(10, smallFont.getSize()-1));

        serverList = new JList<String>();
        serverList.setFont(smallFont);
        serverList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // The prototype string only fixes the cell width and height, so the list does not resize
        // as entries of different lengths come and go.
        serverList.setPrototypeCellValue(
            "xxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxx");
        serverList.setVisibleRowCount(7);
        // Edit and Remove need a selected entry; this keeps their enabled state tied to the
        // selection, including the clearSelection calls made after each list rebuild.
        serverList.addListSelectionListener(
            new ListSelectionListener() {
                public void
                valueChanged(ListSelectionEvent evt)
                {
                    // Skips the intermediate events fired while a selection drag is in progress
                    // and reacts only to the final selection.
                    if (evt.getValueIsAdjusting()) {
                        return;
                    }

                    boolean editable = (serverList.getSelectedIndex() >= 0);
                    editServerButton.setEnabled(editable);
                    removeServerButton.setEnabled(editable);
                }
            });
        // A double click on an entry acts like Edit: the first click of the pair has already
        // selected the entry, and editServer works on the selection.
        serverList.addMouseListener(
            new MouseAdapter() {
                public void
                mouseClicked(MouseEvent evt)
                {
                    if (evt.getClickCount() == 2) {
                        int index = serverList.locationToIndex(evt.getPoint());
                        if (index >= 0) {
                            editServer();
                        }
                    }
                }
            });
        JScrollPane slp = new JScrollPane(serverList);

        // The list starts at row 1 and spans four rows, so the Add, Edit, Remove and Reset buttons
        // stack beside it in column 1, rows 1 to 4.
        c.gridy++;
        c.gridwidth = 1;
        c.gridheight = 4;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1.0;
        c.insets.top = 1;
        c.insets.left = 25;
        c.insets.right = 0;
        p.add(slp, c);

        addServerButton = new JButton(Msg.msg("addon.addServer"));
        addServerButton.setActionCommand("addServer");
        addServerButton.addActionListener(l);
        c.gridx++;
        c.weightx = 0.0;
        c.gridheight = 1;
        c.insets.left = 2;
        c.insets.right = 5;
        p.add(addServerButton, c);

        editServerButton = new JButton(Msg.msg("addon.editServer"));
        editServerButton.setActionCommand("editServer");
        editServerButton.addActionListener(l);
        c.gridy++;
        c.insets.top = 2;
        p.add(editServerButton, c);

        removeServerButton = new JButton(Msg.msg("addon.removeServer"));
        removeServerButton.setActionCommand("removeServer");
        removeServerButton.addActionListener(l);
        c.gridy++;
        p.add(removeServerButton, c);

        resetServersButton = new JButton(Msg.msg("addon.resetServerList"));
        resetServersButton.setActionCommand("resetServers");
        resetServersButton.addActionListener(l);
        c.gridy++;
        p.add(resetServersButton, c);

        // node: scan a directory

        scanDirToggle = new JCheckBox(Msg.msg("addon.scanDir"));
        scanDirToggle.setActionCommand("toggleScanDir");
        scanDirToggle.addActionListener(l);
        // After the four button rows, gridy has reached 5, so the scan-directory checkbox, field
        // and hint take rows 5, 6 and 7 across both columns.
        c.gridx = 0;
        c.gridy++;
        c.gridwidth = 2;
        c.fill = GridBagConstraints.NONE;
        c.insets.top = 10;
        c.insets.left = 5;
        c.anchor = GridBagConstraints.WEST;
        p.add(scanDirToggle, c);

        scanDirField = new JTextField(40);
        scanDirField.setFont(smallFont);
        c.gridy++;
        c.gridwidth = 1;
        c.insets.top = 1;
        c.insets.left = 25;
        c.insets.right = 0;
        p.add(scanDirField, c);

        ImageIcon icon =
            new ImageIcon(InstallAddonsOptions.class.getResource("browse.png"));
        selectDirButton = new JButton(icon);
        DialogUtil.setIconic(selectDirButton);
        selectDirButton.setToolTipText(Msg.msg("addon.selectScanDir"));
        selectDirButton.setActionCommand("selectScanDir");
        selectDirButton.addActionListener(l);
        c.gridx++;
        c.insets.top = 0;
        c.insets.left = 2;
        c.insets.right = 5;
        p.add(selectDirButton, c);

        HintLabel fileHint = new HintLabel(Msg.msg("addon.scanDirHelp"));
        c.gridx = 0;
        c.gridy++;
        c.gridwidth = 2;
        c.insets.top = 1;
        c.insets.left = 25;
        c.insets.right = 5;
        c.insets.bottom = 5;
        p.add(fileHint, c);

        // A fresh constraints object for the second panel, so the bottom inset and other values
        // set above do not carry over.
        c = new GridBagConstraints();
        c.insets.top = 5;
        c.insets.left = 5;
        c.insets.right = 5;
        c.anchor = GridBagConstraints.WEST;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1.0;

        userInstallToggle =
            new JRadioButton(Msg.msg("addon.userInstall"));
        c.gridx = 0;
        c.gridy = 0;
        install.add(userInstallToggle, c);

        // The placeholder text only sizes the label before fillPane replaces it with a real
        // directory path.
        userInstallLabel = new JLabel("xxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxx");
        userInstallLabel.setFont(smallFont);
        c.gridy++;
        c.insets.top = 1;
        c.insets.left = 25;
        install.add(userInstallLabel, c);

        systemInstallToggle =
            new JRadioButton(Msg.msg("addon.systemInstall"));
        c.gridy++;
        c.insets.top = 5;
        c.insets.left = 5;
        install.add(systemInstallToggle, c);

        systemInstallLabel = new JLabel("xxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxx");
        systemInstallLabel.setFont(smallFont);
        c.gridy++;
        c.insets.top = 1;
        c.insets.left = 25;
        install.add(systemInstallLabel, c);

        bestInstallToggle =
            new JRadioButton(Msg.msg("addon.addonSpecificInstall"));
        c.gridy++;
        c.insets.top = 5;
        c.insets.left = 5;
        c.insets.bottom = 5;
        install.add(bestInstallToggle, c);

        installGroup = new ButtonGroup();
        installGroup.add(userInstallToggle);
        installGroup.add(systemInstallToggle);
        installGroup.add(bestInstallToggle);

        return pane;
    }

    /**
     * Enables or disables the server list and its four buttons together with the download
     * checkbox. Edit and Remove are then forced off again when nothing is selected, so they stay
     * consistent with the selection listener.
     */
    private void
    toggleDownload()
    {
        boolean selected = downloadToggle.isSelected();

        Component[] comps = {
            serverList,
            addServerButton, editServerButton, removeServerButton,
            resetServersButton };

        for (int i = 0; i < comps.length; ++i) {
            comps[i].setEnabled(selected);
        }

        if (serverList.getSelectedIndex() < 0) {
            editServerButton.setEnabled(false);
            removeServerButton.setEnabled(false);
        }
    }

    /**
     * Prompts for a new location, prefilled with the selected entry if there is one, and appends
     * it. A cancelled prompt returns null and leaves the list unchanged.
     */
    private void
    addServer()
    {
        String title = Msg.msg("addon.addServer");
        String value = (String) serverList.getSelectedValue();

        String location = chooseLocation(title, value);
        if (location == null) {
            return;
        }

        addServer(location);
    }

    //--

    private String
    chooseLocation(String title, String value)
    {
        // The chooser needs a Dialog owner when the sheet sits inside a dialog, hence the two
        // constructors; any other window goes through the Component form.
        Window owner = AWTUtil.getDialogOwner(editor);

        LocationChooser chooser;
        if (owner instanceof Dialog) {
            chooser = new LocationChooser((Dialog) owner);
        } else {
            chooser = new LocationChooser(owner);
        }

        return chooser.chooseLocation(title, value);
    }

    /**
     * Prompt dialog for one server location, which may contain the ${XXE_VERSION} placeholder.
     * createHint stores the current version with dots turned into underscores, and checkValue
     * later uses that stored value. checkValue therefore depends on createHint having run first.
     */
    private static final 
    class LocationChooser extends PromptDialog
    {
        private String xxeVersion;

        public 
        LocationChooser(Dialog owner)
        {
            super(owner, false, false);
        }

        public 
        LocationChooser(Component owner)
        {
            super(owner, false, false);
        }

        @Override
        protected HintLabel 
        createHint()
        {
            // Example: a version string of 5.2 becomes 5_2, the form that is substituted for
            // ${XXE_VERSION} in locations.
            xxeVersion = Edition.getVersionString().replace('.', '_');
            return new HintLabel(Msg.msg("addon.chooseLocation.hint", 
                                         "${XXE_VERSION}", xxeVersion));
        }

        public String
        chooseLocation(String title, String value)
        {
            // The button label drops a trailing ellipsis, so a title such as "Add..." gives a
            // button reading "Add".
            String button = DialogUtil.buttonLabel(title);
            if (button.endsWith("...")) {
                button = button.substring(0, button.length()-3);
            }

            // A null starting value, for example when nothing is selected in the list, becomes an
            // empty field rather than being passed on.
            if (value == null) {
                value = "";
            }

            return getValue(button, Msg.msg("addon.chooseLocation.prompt"),
                            value, /*selectRange*/null, /*passwordField*/false);
        }

        /**
         * Accepts a value only if, after the placeholder is expanded, it parses as a URL whose
         * base name ends with ".xxe_addon"; otherwise it returns null. The value returned is the
         * unexpanded text, so the placeholder stays in the stored location. Example:
         * ".../list-${XXE_VERSION}.xxe_addon" is tested as ".../list-5_2.xxe_addon" but kept as
         * typed.
         */
        protected String
        checkValue(String value)
        {
            String location = value;
            if (location.indexOf("${XXE_VERSION}") >= 0) {
                location = 
                    StringUtil.replaceAll(location, "${XXE_VERSION}",
                                          xxeVersion);
            }

            // A malformed URL leaves url as null, and the null check below turns that into a
            // rejected value.
            URL url = null;
            try {
                url = new URL(location);
            } catch (MalformedURLException e) {
                ;
            }
            
            if (url == null) {
                return null;
            }

            String baseName = URLUtil.getBaseName(url);
            if (baseName != null && baseName.endsWith(".xxe_addon")) {
                return value;
            } else {
                return null;
            }
        }
    }

    //--

    private void
    addServer(String server)
    {
        // An existing equal entry is removed first, so adding a duplicate moves it to the end
        // instead of listing it twice. Example: [A, B, C] plus B becomes [A, C], then [A, C, B],
        // with index 2 selected.
        int index = indexOfServer(server);
        if (index >= 0) {
            removeServer(index);
        }

        String[] values = getServers();
        String[] newValues = new String[values.length+1];
        System.arraycopy(values, 0, newValues, 0, values.length);
        newValues[values.length] = server;

        serverList.setListData(newValues);
        serverList.ensureIndexIsVisible(newValues.length-1);
        // Selecting the new last entry fires the selection listener, which enables Edit and
        // Remove.
        serverList.setSelectedIndex(newValues.length-1);
    }

    /**
     * Linear search with String.equals over the current model; returns -1 when no entry matches,
     * including when the list is empty.
     */
    private int
    indexOfServer(String server)
    {
        ListModel m = serverList.getModel();

        for (int i = 0, count = m.getSize(); i < count; ++i) {
            if (server.equals(m.getElementAt(i))) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Copies the model into a new array, so callers can change the result and pass it back to
     * setListData without touching the live model.
     */
    private String[]
    getServers()
    {
        ListModel m = serverList.getModel();
            
        String[] values = new String[m.getSize()];
        for (int i = 0; i < values.length; ++i) {
            values[i] = (String) m.getElementAt(i);
        }

        return values;
    }

    /**
     * Replaces the selected entry in place with the edited location and keeps it selected. Nothing
     * happens when there is no selection or when the prompt is cancelled.
     */
    private void
    editServer()
    {
        int index = serverList.getSelectedIndex();
        if (index < 0) {
            return;
        }

        String title = Msg.msg("addon.editServer");
        String value = (String) serverList.getModel().getElementAt(index);

        String location = chooseLocation(title, value);
        if (location == null) {
            return;
        }

        String[] values = getServers();
        values[index] = location;
        serverList.setListData(values);
        serverList.ensureIndexIsVisible(index);
        serverList.setSelectedIndex(index);
    }

    private void
    removeServer()
    {
        int index = serverList.getSelectedIndex();
        if (index >= 0) {
            removeServer(index);
        }
    }

    /**
     * Builds an array one shorter, with the entries before and after the index copied around the
     * gap, and ignores an index out of range. Example: four entries and index 1 copy values[0] to
     * slot 0, then j is 2 and length is 2, so values[2..3] fill slots 1 and 2.
     */
    private void
    removeServer(int index)
    {
        String[] values = getServers();

        if (index >= 0 && index < values.length) {
            String[] newValues = new String[values.length-1];

            if (index > 0) {
                System.arraycopy(values, 0, newValues, 0, index);
            }
            int j = index + 1;
            int length = values.length - j;
            if (length > 0) {
                System.arraycopy(values, j, newValues, index, length);
            }

            serverList.setListData(newValues);
            // Clearing the selection fires the selection listener, which disables Edit and Remove.
            serverList.clearSelection();
        }
    }

    /**
     * The two server lists a reset can restore, as offered by ServerListChooser.
     */
    private enum
    ServerList
    {
        PRIMARY_ADDON_SERVER,
        ADDON_ARCHIVE
    }

    /**
     * Dialog with two radio buttons that returns the chosen ServerList from chooseList. ok and
     * cancel store the outcome in selectedList before disposing the dialog.
     */
    public static final
    class ServerListChooser extends DialogBase
    {
        private JRadioButton primaryToggle;
        private JRadioButton archiveToggle;
        private ButtonGroup toggleGroup;
        /**
         * Null until ok runs; cancel sets it back to null, which resetServers treats as "do
         * nothing".
         */
        private ServerList selectedList;

        public
        ServerListChooser(Dialog owner, String title)
        {
            super(owner, title, 27);
        }

        public
        ServerListChooser(Component owner, String title)
        {
            super(owner, title, 27);
        }

        protected Component
        createForm()
        {
            JPanel form = new JPanel(new GridBagLayout());

            GridBagConstraints c = new GridBagConstraints();
            c.insets.top = 5;
            c.insets.left = 5;
            c.insets.right = 5;
            c.anchor = GridBagConstraints.WEST;

            primaryToggle =
                new JRadioButton(Msg.msg("addon.serverList.primary"));
            c.gridx = 0;
            c.gridy = 0;
            form.add(primaryToggle, c);

            HintLabel primaryHint = new HintLabel(Msg.msg("addon.serverList.primaryHint"));
            c.gridy++;
            c.insets.top = 1;
            c.insets.left = 25;
            form.add(primaryHint, c);

            archiveToggle =
                new JRadioButton(Msg.msg("addon.serverList.archive"));
            c.gridy++;
            c.insets.top = 20;
            c.insets.left = 5;
            form.add(archiveToggle, c);

            HintLabel archiveHint = new HintLabel(Msg.msg("addon.serverList.archiveHint"));
            c.gridy++;
            c.insets.top = 1;
            c.insets.left = 25;
            c.insets.bottom = 5;
            form.add(archiveHint, c);

            toggleGroup = new ButtonGroup();
            toggleGroup.add(primaryToggle);
            toggleGroup.add(archiveToggle);

            return form;
        }

        /**
         * Preselects the primary list and makes the first dialog button the default, so pressing
         * Enter confirms that choice. It shows the dialog and returns whatever ok or cancel left
         * in selectedList.
         */
        public ServerList
        chooseList()
        {
            primaryToggle.setSelected(true);
            getRootPane().setDefaultButton(dialogButtons[0]);
            
            setLocationRelativeTo(dialogAnchor);
            pack();
            primaryToggle.requestFocus();
            setVisible(true);

            return selectedList;
        }

        // Overriden
        public void
        ok()
        {
            // Because the two toggles share a ButtonGroup and one is preselected, an unselected
            // primary toggle means the archive toggle is the one selected.
            if (primaryToggle.isSelected()) {
                selectedList = ServerList.PRIMARY_ADDON_SERVER;
            } else {
                selectedList = ServerList.ADDON_ARCHIVE;
            }
            setVisible(false);
            dispose();
        }

        // Overriden
        public void
        cancel()
        {
            selectedList = null;
            setVisible(false);
            dispose();
        }
    }

    /**
     * Asks which default list to restore and replaces the whole server list with it; a cancelled
     * chooser leaves the list as it was. The chosen list is only shown, and it reaches preferences
     * when validatePane runs.
     */
    private void
    resetServers()
    {
        String title = Msg.msg("addon.resetServerList");
        // Drops a trailing ellipsis from the menu-style label so the dialog title reads without
        // it.
        if (title.endsWith("...")) {
            title = title.substring(0, title.length()-3);
        }

        Window owner = AWTUtil.getDialogOwner(editor);

        ServerListChooser chooser;
        if (owner instanceof Dialog) {
            chooser = new ServerListChooser((Dialog) owner, title);
        } else {
            chooser = new ServerListChooser(owner, title);
        }

        ServerList list = chooser.chooseList();
        if (list == null) {
            return;
        }

        // The primary choice uses these defaults unchanged; only the archive choice filters them.
        String[] locations = InstallAddonsAction.getDefaultAddonLocations();
        if (list == ServerList.ADDON_ARCHIVE) {
            // Keep third-party and usercontrib servers, then append the
            // add-on archive for the current version.
            String[] saved = locations;
            // Sized for every default plus the archive entry, which assumes all defaults might be
            // kept; the array is trimmed below when fewer are.
            locations = new String[saved.length+1];

            int count = 0;
            for (String loc : saved) {
                // Keeps locations that do not contain the vendor host substring, and keeps
                // vendor-hosted ones only when the user-contribution path occurs past position 0.
                if (loc.indexOf("www.editor-vendor.") < 0 ||
                    loc.indexOf("www.editor-vendor.example/xmleditor/_usercontrib/") > 0) {
                    locations[count++] = loc;
                }
            }

            // Builds the archive location from the version: the version string names the
            // directory, and the file is "list-" plus the version with dots as underscores plus
            // ".xxe_addon".
            StringBuilder archive = new StringBuilder();
            archive.append("http://www.editor-vendor.example/archive/xmleditor/");
            String xxeVersion = Edition.getVersionString();
            archive.append(xxeVersion);
            archive.append("/list-");
            archive.append(xxeVersion.replace('.', '_'));
            archive.append(".xxe_addon");

            locations[count++] = archive.toString();

            // Example: three defaults of which one is kept gives count 2 after the archive is
            // appended, so the four-slot array is trimmed to two.
            if (count != locations.length) {
                locations = ArrayUtil.trimToSize(locations, count);
            }
        }

        serverList.setListData(locations);
        serverList.clearSelection();
        serverList.ensureIndexIsVisible(0);
    }

    //--

    private void
    toggleScanDir()
    {
        // Enables the directory field and its browse button only while the scan checkbox is
        // ticked.
        boolean selected = scanDirToggle.isSelected();

        Component[] comps = { scanDirField, selectDirButton };

        for (int i = 0; i < comps.length; ++i) {
            comps[i].setEnabled(selected);
        }
    }

    /**
     * Opens a directory chooser starting from the field's current directory when checkDir accepts
     * it. A cancelled chooser leaves the field unchanged.
     */
    private void
    selectScanDir()
    {
        File dir = InstallAddonsAction.checkDir(scanDirField.getText());

        File chosenDir = ChooseFile.chooseOpenDirectory(
            AWTUtil.getDialogAnchor(editor), dir, /*options*/null);
        if (chosenDir == null) {
            return;
        }
        
        scanDirField.setText(chosenDir.getPath());
    }

    //--

    public void
    focusPane()
    {
        // Gives focus to the first control of the sheet.
        downloadToggle.requestFocus();
    }

    public void
    fillPane(Preferences prefs)
    {
        // In a web application every control is disabled and nothing is read from prefs, so the
        // values shown are those left by createPane.
        if (app instanceof ApplicationBase && 
            ((ApplicationBase) app).isWebApp()) {
            // Web application: the install directories are irrelevant
            // and all the options are disabled.

            userInstallLabel.setText(" ");
            systemInstallLabel.setText(" ");

            Component[] comps = {
                downloadToggle,
                serverList,
                addServerButton, editServerButton, removeServerButton,
                resetServersButton,
                scanDirToggle, scanDirField, selectDirButton,
                userInstallToggle, systemInstallToggle, bestInstallToggle
            };

            for (int i = 0; i < comps.length; ++i) {
                comps[i].setEnabled(false);
            }

            return;
        }

        // The user directory is the "addon" folder inside the user preferences directory; without
        // a preferences directory the label shows a "???" placeholder path.
        File dir = app.getUserPreferencesDirectory();
        if (dir != null) {
            dir = new File(dir, "addon");
        }
        String title;
        if (dir == null) {
            title = "???" + File.separatorChar + "addon";
        } else {
            title = dir.getPath();
        }
        userInstallLabel.setText(title);
        // The label is greyed unless the directory already exists and is writable.
        userInstallLabel.setEnabled(dir != null && 
				    dir.isDirectory() && dir.canWrite());

        dir = app.getInstallSubdirectory("addon");
        if (dir == null) {
            title = "???" + File.separatorChar + "addon";
        } else {
            title = dir.getPath();
        }
        systemInstallLabel.setText(title);
        systemInstallLabel.setEnabled(dir != null &&
				      dir.isDirectory() && dir.canWrite());

        //--

        boolean download;
        boolean scanDir;

        // Maps the stored source to the two checkboxes; any unrecognised value, like a missing
        // one, is treated as "servers", meaning download only.
        String addonSource = prefs.getString("addonSource", "servers");
        if ("directory".equals(addonSource)) {
            download = false;
            scanDir = true;
        } else if ("both".equals(addonSource)) {
            download = true;
            scanDir = true;
        } else if ("none".equals(addonSource)) {
            download = false;
            scanDir = false;
        } else /*"servers".equals(addonSource)*/{
            download = true;
            scanDir = false;
        }
        
        downloadToggle.setSelected(download);
        scanDirToggle.setSelected(scanDir);

	String[] locations = InstallAddonsAction.getAddonLocations(prefs);

        // The loaded list starts with nothing selected and is scrolled to the top.
        serverList.setListData(locations);
        serverList.clearSelection();
        serverList.ensureIndexIsVisible(0);

        //--

        File addonDir = InstallAddonsAction.getAddonDir(prefs);
        // A missing or invalid add-on directory shows as an empty field rather than leaving the
        // old text.
        if (addonDir != null) {
            scanDirField.setText(addonDir.getPath());
        } else {
            scanDirField.setText("");
        }

        //--

        toggleDownload();
        // These two calls, with toggleDownload on the line above, come after the checkboxes and
        // list are filled, so the enabled state matches the loaded values; Edit and Remove end up
        // disabled because the selection was just cleared.
        toggleScanDir();

        // Any value other than "user" or "system", including a missing one, selects the
        // best-choice button.
        String installDir = prefs.getString("addonInstallDir", "best");
        if ("user".equals(installDir)) {
            userInstallToggle.setSelected(true);
        } else if ("system".equals(installDir)) {
            systemInstallToggle.setSelected(true);
        } else /*best*/{
            bestInstallToggle.setSelected(true);
        }
    }

    public boolean
    validatePane(Preferences prefs)
    {
        // In a web application, as in fillPane, or when started using Web Start, nothing is
        // validated and no preference is written.
        if (app instanceof ApplicationBase && 
            (((ApplicationBase) app).isWebApp() ||
             ((ApplicationBase) app).isStartedUsingWebStart())) {
            return true;
        }

        // Writes preferences in a fixed order: source, servers, directory, install location. A
        // check that fails partway returns false after the earlier keys have already been written.
        boolean download = downloadToggle.isSelected();
        boolean scanDir = scanDirToggle.isSelected();

        // The inverse of the mapping in fillPane: the two checkboxes give the four values "both",
        // "servers", "directory" and "none".
        String addonSource;
        if (download) {
            if (scanDir) {
                addonSource = "both";
            } else {
                addonSource = "servers";
            }
        } else {
            if (scanDir) {
                addonSource = "directory";
            } else {
                addonSource = "none";
            }            
        }
        prefs.putString("addonSource", addonSource);

        String[] servers = getServers();
        // An empty server list is an error only while downloading is enabled; with downloading
        // off, an empty list is stored as is.
        if (servers.length == 0 && download) {
            // Downloading needs at least one server: point to the [Add]
            // button.
	    addServerButton.getToolkit().beep();
	    addServerButton.requestFocus();
	    return false;
        }
        prefs.putStrings("addonServers", servers);

	// The directory text must pass checkDir only when scanning is enabled. When scanning is off,
	// an unusable path is stored as an empty string instead of failing.
	File dir = InstallAddonsAction.checkDir(scanDirField.getText());
	if (dir == null && scanDir) {
	    badField(scanDirField);
	    return false;
	}
        prefs.putString("addonDir", (dir == null ? "" : dir.getPath()));

        // Mirrors the radio group: neither user nor system selected means best.
        String installDir;
        if (userInstallToggle.isSelected()) {
            installDir = "user";
        } else if (systemInstallToggle.isSelected()) {
            installDir = "system";
        } else {
            installDir = "best";
        }
        prefs.putString("addonInstallDir", installDir);

        return true;
    }

    /**
     * Stores the application whose directories fillPane displays and whose web-application flags
     * fillPane and validatePane check.
     */
    public void
    initApp(App app)
    {
        this.app = app;
    }

    public App
    getApp()
    {
        return app;
    }
}

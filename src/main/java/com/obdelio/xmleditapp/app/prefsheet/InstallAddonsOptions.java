/*
 * Preferences sheet for addon settings: whether addons are downloaded from a list of server
 * locations, whether a local directory is scanned for them, and which directory they are installed
 * into. createPane builds the widgets and sends every checkbox and button action command through
 * one listener to private handlers. fillPane copies preferences into the widgets, and validatePane
 * checks the widgets and writes them back. The server list exists only in the JList model: each
 * change copies it out with getServers, builds a new array and calls setListData. initApp must
 * supply a StandAloneApp before fillPane runs, and two nested dialogs enter one location or pick
 * which default list to restore.
 */
package com.obdelio.xmleditapp.app.prefsheet;

import com.obdelio.guiutil.ChooseFile;
import com.obdelio.guiutil.DialogBase;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.HintLabel;
import com.obdelio.guiutil.IconResource;
import com.obdelio.guiutil.PreferencesSheetPane;
import com.obdelio.guiutil.PromptDialog;
import com.obdelio.util.ArrayUtil;
import com.obdelio.util.Preferences;
import com.obdelio.util.StringUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.xmleditapp.app.StandAloneApp;
import com.obdelio.xmleditapp.app.part.InstallAddonsAction;
import com.obdelio.xmleditapp.edition.Edition;
import com.obdelio.xmleditapp.kit.App;
import com.obdelio.xmleditapp.kit.AppPreferencesSheet;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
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

public class InstallAddonsOptions extends AppPreferencesSheet
{
    private JCheckBox downloadToggle;
    private JList serverList;
    private JButton addServerButton;
    private JButton editServerButton;
    private JButton removeServerButton;
    private JButton resetServersButton;
    private JCheckBox scanDirToggle;
    private JTextField scanDirField;
    private JButton selectDirButton;
    private JLabel userInstallLabel;
    private JLabel systemInstallLabel;
    private JRadioButton userInstallToggle;
    private JRadioButton systemInstallToggle;
    private JRadioButton bestInstallToggle;
    private ButtonGroup installGroup;

    /**
     * Set by initApp; fillPane casts it to StandAloneApp, so it must be non-null and of that type
     * before the pane is filled.
     */
    private App app;

    public InstallAddonsOptions()
    {
        super("installAddons", Msg.msg("addon.title"));
    }

    protected PreferencesSheetPane createPane()
    {
        PreferencesSheetPane pane =
            new PreferencesSheetPane(DialogUtil.pxBorderLayout(0, 10));
        pane.setBorder(DialogUtil.pxEmptyBorder(5, 5, 5, 5));

        // One listener serves all action widgets and dispatches on the action command string, so
        // each command set below must match one of these branches or the click does nothing.
        final ActionListener actionListener = new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    String action = e.getActionCommand();

                    if ("toggleDownload".equals(action)) {
                        toggleDownload();
                    } else if ("addServer".equals(action)) {
                        addServer();
                    } else if ("editServer".equals(action)) {
                        editServer();
                    } else if ("removeServer".equals(action)) {
                        removeServer();
                    } else if ("resetServers".equals(action)) {
                        resetServers();
                    } else if ("toggleScanDir".equals(action)) {
                        toggleScanDir();
                    } else if ("selectScanDir".equals(action)) {
                        selectScanDir();
                    }
                }
            };

        // The center panel holds the download and scan-directory sections, and the south panel
        // holds the install-directory choice.
        JPanel centerPanel = new JPanel(new GridBagLayout());
        centerPanel.setBorder(BorderFactory.createTitledBorder((Border) null));
        pane.add(centerPanel, BorderLayout.CENTER);

        JPanel southPanel = new JPanel(new GridBagLayout());
        southPanel.setBorder(BorderFactory.createTitledBorder((Border) null));
        pane.add(southPanel, BorderLayout.SOUTH);

        // This constraints object is mutated and reused for every center-panel cell, so each block
        // below only changes the fields that differ from the previous cell.
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets.top = 5;
        gbc.insets.left = 5;
        gbc.anchor = GridBagConstraints.NORTHWEST;

        downloadToggle = new JCheckBox(Msg.msg("addon.download"));
        downloadToggle.setActionCommand("toggleDownload");
        downloadToggle.addActionListener(actionListener);
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.gridwidth = 2;
        gbc.insets.right = 5;
        centerPanel.add(downloadToggle, DialogUtil.px(gbc));

        Font font = pane.getFont();
        // The list, directory field and path labels use a font one point smaller than the pane's
        // plain font.
        Font labelFont = new Font(font.getFamily(), Font.PLAIN, font.getSize()-1);

        serverList = new JList();
        serverList.setFont(labelFont);
        serverList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // The prototype value fixes the list's cell width from a fixed-length string, so the width
        // does not depend on the stored locations.
        serverList.setPrototypeCellValue("xxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxx");
        serverList.setVisibleRowCount(7);
        // Edit and Remove are enabled only while a row is selected; intermediate adjusting events
        // are ignored, so the buttons change once per completed selection.
        serverList.addListSelectionListener(new ListSelectionListener() {
                public void valueChanged(ListSelectionEvent e) {
                    if (e.getValueIsAdjusting()) {
                        return;
                    }

                    boolean enable = (serverList.getSelectedIndex() >= 0);
                    editServerButton.setEnabled(enable);
                    removeServerButton.setEnabled(enable);
                }
            });
        serverList.addMouseListener(new MouseAdapter() {
                public void mouseClicked(MouseEvent e) {
                    // A double-click edits only when it lands on a row; clicks in the empty area
                    // below the rows map to -1 and are ignored.
                    if (e.getClickCount() == 2 &&
                        serverList.locationToIndex(e.getPoint()) >= 0) {
                        editServer();
                    }
                }
            });
        JScrollPane scrollPane = new JScrollPane(serverList);
        gbc.gridy++;
        gbc.gridwidth = 1;
        // The list spans four rows so the Add, Edit, Remove and Reset buttons stack beside it in
        // column 1.
        gbc.gridheight = 4;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1;
        gbc.insets.top = 1;
        // The 25-pixel left inset indents the list under the download checkbox, and the same
        // indent is used for other dependent widgets.
        gbc.insets.left = 25;
        gbc.insets.right = 0;
        centerPanel.add(scrollPane, DialogUtil.px(gbc));

        addServerButton = new JButton(Msg.msg("addon.addServer"));
        addServerButton.setActionCommand("addServer");
        addServerButton.addActionListener(actionListener);
        gbc.gridx++;
        gbc.weightx = 0;
        gbc.gridheight = 1;
        gbc.insets.left = 2;
        gbc.insets.right = 5;
        centerPanel.add(addServerButton, DialogUtil.px(gbc));

        editServerButton = new JButton(Msg.msg("addon.editServer"));
        editServerButton.setActionCommand("editServer");
        editServerButton.addActionListener(actionListener);
        gbc.gridy++;
        gbc.insets.top = 2;
        centerPanel.add(editServerButton, DialogUtil.px(gbc));

        removeServerButton = new JButton(Msg.msg("addon.removeServer"));
        removeServerButton.setActionCommand("removeServer");
        removeServerButton.addActionListener(actionListener);
        gbc.gridy++;
        centerPanel.add(removeServerButton, DialogUtil.px(gbc));

        resetServersButton = new JButton(Msg.msg("addon.resetServerList"));
        resetServersButton.setActionCommand("resetServers");
        resetServersButton.addActionListener(actionListener);
        gbc.gridy++;
        centerPanel.add(resetServersButton, DialogUtil.px(gbc));

        scanDirToggle = new JCheckBox(Msg.msg("addon.scanDir"));
        scanDirToggle.setActionCommand("toggleScanDir");
        scanDirToggle.addActionListener(actionListener);
        gbc.gridx = 0;
        gbc.gridy++;
        gbc.gridwidth = 2;
        gbc.fill = GridBagConstraints.NONE;
        gbc.insets.top = 10;
        gbc.insets.left = 5;
        gbc.anchor = GridBagConstraints.WEST;
        centerPanel.add(scanDirToggle, DialogUtil.px(gbc));

        scanDirField = new JTextField(40);
        scanDirField.setFont(labelFont);
        gbc.gridy++;
        gbc.gridwidth = 1;
        gbc.insets.top = 1;
        gbc.insets.left = 25;
        gbc.insets.right = 0;
        centerPanel.add(scanDirField, DialogUtil.px(gbc));

        IconResource itsIcon =
            new IconResource(InstallAddonsOptions.class, "browse.png");
        selectDirButton = new JButton(itsIcon);
        // Using the same icon when disabled keeps the browse button's look unchanged when scanning
        // is turned off.
        selectDirButton.setDisabledIcon(itsIcon);
        DialogUtil.setIconic(selectDirButton);
        selectDirButton.setToolTipText(Msg.msg("addon.selectScanDir"));
        selectDirButton.setActionCommand("selectScanDir");
        selectDirButton.addActionListener(actionListener);
        gbc.gridx++;
        gbc.insets.top = 0;
        gbc.insets.left = 2;
        gbc.insets.right = 5;
        centerPanel.add(selectDirButton, DialogUtil.px(gbc));

        HintLabel hintLabel = new HintLabel(Msg.msg("addon.scanDirHelp"));
        gbc.gridx = 0;
        gbc.gridy++;
        gbc.gridwidth = 2;
        gbc.insets.top = 1;
        gbc.insets.left = 25;
        gbc.insets.right = 5;
        gbc.insets.bottom = 5;
        centerPanel.add(hintLabel, DialogUtil.px(gbc));

        // The south panel gets fresh constraints so the center panel's multi-row and inset
        // settings do not leak into it.
        gbc = new GridBagConstraints();
        gbc.insets.top = 5;
        gbc.insets.left = 5;
        gbc.insets.right = 5;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1;

        userInstallToggle = new JRadioButton(Msg.msg("addon.userInstall"));
        gbc.gridx = 0;
        gbc.gridy = 0;
        southPanel.add(userInstallToggle, DialogUtil.px(gbc));

        userInstallLabel = new JLabel("xxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxx");
        userInstallLabel.setFont(labelFont);
        gbc.gridy++;
        gbc.insets.top = 1;
        gbc.insets.left = 25;
        southPanel.add(userInstallLabel, DialogUtil.px(gbc));

        systemInstallToggle = new JRadioButton(Msg.msg("addon.systemInstall"));
        gbc.gridy++;
        gbc.insets.top = 5;
        gbc.insets.left = 5;
        southPanel.add(systemInstallToggle, DialogUtil.px(gbc));

        systemInstallLabel = new JLabel("xxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxx");
        systemInstallLabel.setFont(labelFont);
        gbc.gridy++;
        gbc.insets.top = 1;
        gbc.insets.left = 25;
        southPanel.add(systemInstallLabel, DialogUtil.px(gbc));

        bestInstallToggle =
            new JRadioButton(Msg.msg("addon.addonSpecificInstall"));
        gbc.gridy++;
        gbc.insets.top = 5;
        gbc.insets.left = 5;
        gbc.insets.bottom = 5;
        southPanel.add(bestInstallToggle, DialogUtil.px(gbc));

        // Grouping makes the three install choices mutually exclusive; fillPane always selects one
        // of them.
        installGroup = new ButtonGroup();
        installGroup.add(userInstallToggle);
        installGroup.add(systemInstallToggle);
        installGroup.add(bestInstallToggle);

        return pane;
    }

    /**
     * Enables the server widgets to match the download checkbox, then disables Edit and Remove
     * again if no row is selected, because the loop would otherwise enable them with nothing to
     * act on.
     */
    private void toggleDownload()
    {
        boolean enable = downloadToggle.isSelected();

        Component[] items = new Component[] {
            serverList, addServerButton, editServerButton,
            removeServerButton, resetServersButton
        };

        for (int i = 0; i < items.length; ++i) {
            items[i].setEnabled(enable);
        }

        if (serverList.getSelectedIndex() < 0) {
            editServerButton.setEnabled(false);
            removeServerButton.setEnabled(false);
        }
    }

    /**
     * Opens the location prompt prefilled with the selected location, if any, so a new entry can
     * start from an existing one; a null result means nothing is added.
     */
    private void addServer()
    {
        String selected = (String) serverList.getSelectedValue();
        String server = chooseLocation(Msg.msg("addon.addServer"), selected);
        if (server == null) {
            return;
        }

        addServer(server);
    }

    private String chooseLocation(String title, String location)
    {
        // A new dialog is created per call, parented to this sheet's pane.
        LocationChooser chooser = new LocationChooser(getPane());
        return chooser.chooseLocation(title, location);
    }

    private static final class LocationChooser extends PromptDialog
    {
        /**
         * Version string with dots turned into underscores, substituted for the placeholder during
         * validation; it is only assigned in createHint.
         */
        private String xxeVersion; // ${XXE_VERSION}

        public LocationChooser(Component parent)
        {
            super(parent, false, false);
        }

        protected HintLabel createHint()
        {
            // For a version "1.2" this yields "1_2", which is also the value inserted into the
            // hint text.
            xxeVersion = Edition.getVersionString().replace('.', '_');
            String hint = Msg.msg("addon.chooseLocation.hint",
                                  "${XXE_VERSION}", xxeVersion);
            return new HintLabel(hint);
        }

        public String chooseLocation(String title, String location)
        {
            // The title is a button label, so a trailing "..." is cut before it is used as the
            // dialog's heading.
            String what = DialogUtil.buttonLabel(title);
            if (what.endsWith("...")) {
                what = what.substring(0, what.length()-3);
            }
            // A null location becomes an empty string so the prompt always gets a non-null initial
            // value.
            if (location == null) {
                location = "";
            }

            return getValue(
                what, Msg.msg("addon.chooseLocation.prompt"),
                location, null, false);
        }

        protected String checkValue(String value)
        {
            String location = value;
            if (location.indexOf("${XXE_VERSION}") >= 0) {
                location = StringUtil.replaceAll(location,
                                                 "${XXE_VERSION}", xxeVersion);
            }

            // A malformed URL leaves url null and is rejected below instead of propagating the
            // exception.
            URL url = null;
            try {
                url = new URL(location);
            } catch (MalformedURLException ex) {
            }

            if (url == null) {
                return null/*error*/;
            }

            String fileName = URLUtil.getBaseName(url);
            if (fileName == null || !fileName.endsWith(".xxe_addon")) {
                return null/*error*/;
            }

            return value;
        }
    }

    /**
     * Appends a location to the end of the list and selects it; a duplicate is first removed, so
     * it moves to the bottom rather than appearing twice. Example: [A, B, C] plus B removes index
     * 1 giving [A, C], then appends to give [A, C, B] with row 2 selected.
     */
    private void addServer(String server)
    {
        int index = indexOfServer(server);
        if (index >= 0) {
            // Move it to the bottom.
            removeServer(index);
        }

        // The list is re-read after the possible removal so the copy reflects the shortened model.
        String[] list = getServers();
        String[] ret = new String[list.length+1];
        System.arraycopy(list, 0, ret, 0, list.length);
        ret[list.length] = server;

        serverList.setListData(ret);
        serverList.ensureIndexIsVisible(ret.length-1);
        serverList.setSelectedIndex(ret.length-1);
    }

    /**
     * Linear search by equals over the model; returns -1 when the location is absent.
     */
    private int indexOfServer(String server)
    {
        ListModel model = serverList.getModel();
        int size = model.getSize();

        for (int i = 0; i < size; ++i) {
            if (server.equals(model.getElementAt(i))) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Copies the model into a new array, which callers modify and pass back to setListData.
     */
    private String[] getServers()
    {
        ListModel model = serverList.getModel();
        String[] list = new String[model.getSize()];

        for (int i = 0; i < list.length; ++i) {
            list[i] = (String) model.getElementAt(i);
        }
            
        return list;
    }

    /**
     * Replaces the selected row with the edited value in place, keeping its position and
     * selection; it does not check whether the new value duplicates another row.
     */
    private void editServer()
    {
        int index = serverList.getSelectedIndex();
        if (index < 0) {
            return;
        }
        
        String current = (String) serverList.getModel().getElementAt(index);
        String server = chooseLocation(Msg.msg("addon.editServer"), current);
        if (server == null) {
            return;
        }

        String[] ret = getServers();
        ret[index] = server;

        serverList.setListData(ret);
        serverList.ensureIndexIsVisible(index);
        serverList.setSelectedIndex(index);
    }

    private void removeServer()
    {
        int selected = serverList.getSelectedIndex();
        if (selected >= 0) {
            removeServer(selected);
        }
    }
    
    /**
     * Rebuilds the array without the given row by copying the parts before and after it. Example:
     * [A, B, C] with index 1 copies A into slot 0, then last = 2 and length = 1 copies C into slot
     * 1, giving [A, C]. Out-of-range indexes are ignored, and the selection is cleared afterward.
     */
    private void removeServer(int index)
    {
        String[] list = getServers();
        if (index < 0 || index >= list.length) {
            return;
        }

        String[] ret = new String[list.length-1];
        // Each copy is skipped when its part is empty, namely when removing the first or the last
        // row.
        if (index > 0) {
            System.arraycopy(list, 0, ret, 0, index);
        }
        int last = index+1;
        int length = list.length - last;
        if (length > 0) {
            System.arraycopy(list, last, ret, index, length);
        }

        serverList.setListData(ret);
        serverList.clearSelection();
    }

    /**
     * The two lists ServerListChooser can return; resetServers only treats ADDON_ARCHIVE
     * specially.
     */
    private enum ServerList {
        PRIMARY_ADDON_SERVER, ADDON_ARCHIVE
    };

    /**
     * Asks which list to restore, then replaces the whole server list with the default locations,
     * adjusted for the archive choice. Cancelling the chooser yields null and leaves the list
     * unchanged.
     */
    private void resetServers()
    {
        String title = Msg.msg("addon.resetServerList");
        if (title.endsWith("...")) {
            title = title.substring(0, title.length()-3);
        }

        ServerListChooser chooser =
            new ServerListChooser(getPane(), title);
        ServerList list = chooser.chooseList();
        if (list == null) {
            return;
        }

        String[] ret = InstallAddonsAction.getDefaultAddonLocations();

        // For the archive choice, the defaults are filtered and one archive URL for the running
        // version is appended.
        if (list == ServerList.ADDON_ARCHIVE) {
            // The array is sized for every default plus the archive URL; k counts the entries
            // actually kept.
            String[] tmp = new String[ret.length+1];
            int k = 0;

            for (String location : ret) {
                if (location.indexOf("www.vendor.") >= 0 &&
                    location.indexOf("www.vendor.example/xmleditor/_usercontrib/") <= 0) {
                    continue;
                }
                tmp[k++] = location;
            }

            // URL of a list.xxe_addon file located in the addon archive
            // of this version.
            StringBuilder buffer = new StringBuilder();
            buffer.append("http://www.vendor.example/archive/xmleditor/");
            String version = Edition.getVersionString();
            buffer.append(version);
            buffer.append("/list-");
            // For a version "1.2" the URL ends in "/1.2/list-1_2.xxe_addon": the directory keeps
            // the dots and the file name uses underscores.
            buffer.append(version.replace('.', '_'));
            buffer.append(".xxe_addon");
            tmp[k++] = buffer.toString();

            // When some defaults were skipped the array has unused trailing slots, so it is
            // trimmed to k. Example: 3 defaults with 1 skipped gives k = 3 in an array of 4,
            // trimmed to 3.
            if (k != tmp.length) {
                ret = ArrayUtil.trimToSize(tmp, k);
            } else {
                ret = tmp;
            }
        }

        // Selection is cleared so Edit and Remove turn off through the list's selection listener,
        // and the view scrolls back to the first row.
        serverList.setListData(ret);
        serverList.clearSelection();
        serverList.ensureIndexIsVisible(0);
    }

    /**
     * Dialog offering the two reset choices as radio buttons, each followed by a hint label;
     * chooseList shows it and returns the choice.
     */
    public static final class ServerListChooser extends DialogBase
    {
        private JRadioButton primaryToggle;
        private JRadioButton archiveToggle;
        private ButtonGroup toggleGroup;

        /**
         * Set only by ok or cancel; chooseList returns it.
         */
        private ServerList selectedList;

        public ServerListChooser(Component parent, String title)
        {
            super(parent, title, 27);
        }

        protected Component createForm()
        {
            JPanel pane = new JPanel(new GridBagLayout());
    
            GridBagConstraints gbc = new GridBagConstraints();
            gbc.insets.top = 5;
            gbc.insets.left = 5;
            gbc.insets.right = 5;
            gbc.anchor = GridBagConstraints.WEST;
    
            primaryToggle =
                new JRadioButton(Msg.msg("addon.serverList.primary"));
            gbc.gridx = 0;
            gbc.gridy = 0;
            pane.add(primaryToggle, DialogUtil.px(gbc));

            HintLabel hintLabel =
                new HintLabel(Msg.msg("addon.serverList.primaryHint"));
            gbc.gridy++;
            gbc.insets.top = 1;
            gbc.insets.left = 25;
            pane.add(hintLabel, DialogUtil.px(gbc));

            archiveToggle =
                new JRadioButton(Msg.msg("addon.serverList.archive"));
            gbc.gridy++;
            gbc.insets.top = 20;
            gbc.insets.left = 5;
            pane.add(archiveToggle, DialogUtil.px(gbc));

            hintLabel =
                new HintLabel(Msg.msg("addon.serverList.archiveHint"));
            gbc.gridy++;
            gbc.insets.top = 1;
            gbc.insets.left = 25;
            gbc.insets.bottom = 5;
            pane.add(hintLabel, DialogUtil.px(gbc));
    
            toggleGroup = new ButtonGroup();
            toggleGroup.add(primaryToggle);
            toggleGroup.add(archiveToggle);
    
            return pane;
        }

        /**
         * Preselects the primary list on each call so the dialog never opens with no choice, and
         * makes the first dialog button the default button. The value returned is whatever ok or
         * cancel stored once setVisible returns.
         */
        public ServerList chooseList()
        {
            primaryToggle.setSelected(true);

            getRootPane().setDefaultButton(dialogButtons[0]);
            setLocationRelativeTo(dialogAnchor);
            pack();
            primaryToggle.requestFocus();
            setVisible(true);

            return selectedList;
        }

        /**
         * Maps the radio state to an enum value; any state other than primary selected counts as
         * the archive choice.
         */
        public void ok()
        {
            if (primaryToggle.isSelected()) {
                selectedList = ServerList.PRIMARY_ADDON_SERVER;
            } else {
                selectedList = ServerList.ADDON_ARCHIVE;
            }

            setVisible(false);
            dispose();
        }

        /**
         * Cancelling stores null, which resetServers treats as leaving the list unchanged.
         */
        public void cancel()
        {
            selectedList = null;

            setVisible(false);
            dispose();
        }
    }

 
    /**
     * Enables the directory field and browse button to match the scan checkbox.
     */
    private void toggleScanDir()
    {
        boolean enable = scanDirToggle.isSelected();

        Component[] items = new Component[] {
            scanDirField, selectDirButton
        };

        for (int i = 0; i < items.length; ++i) {
            items[i].setEnabled(enable);
        }
    }

    /**
     * Starts the directory chooser at the current field text if InstallAddonsAction.checkDir
     * accepts it, otherwise passes null; cancelling leaves the field unchanged.
     */
    private void selectScanDir()
    {
        File dir = InstallAddonsAction.checkDir(scanDirField.getText());

        dir = ChooseFile.chooseOpenDirectory(getPane(), dir, null);
        if (dir == null) {
            return;
        }

        scanDirField.setText(dir.getPath());
    }

    public void focusPane()
    {
        downloadToggle.requestFocus();
    }

    /**
     * Loads the preferences into the widgets. The two path labels show the user and installation
     * addon directories, or "???" plus the separator and "addon" when the app returns no file, and
     * a label is greyed out unless its directory exists and is writable.
     */
    public void fillPane(Preferences prefs)
    {
        File tmp = ((StandAloneApp) app).getUserPreferencesFile("addon");

        String location;
        if (tmp == null) {
            location = "???" + File.separatorChar + "addon";
        } else {
            location = tmp.getPath();
        }
        userInstallLabel.setText(location);
        userInstallLabel.setEnabled(tmp != null && tmp.isDirectory() &&
                                    tmp.canWrite());

        tmp = ((StandAloneApp) app).getInstallFile("addon");
        if (tmp == null) {
            location = "???" + File.separatorChar + "addon";
        } else {
            location = tmp.getPath();
        }
        systemInstallLabel.setText(location);
        systemInstallLabel.setEnabled(tmp != null && tmp.isDirectory() &&
                                      tmp.canWrite());

        // An absent or unrecognized addonSource falls through to the last branch, meaning download
        // only, the same as "servers".
        String addonSource = prefs.getString("addonSource", "servers");

        boolean downloadAddons;
        boolean scanDirectory;

        if ("directory".equals(addonSource)) {
            downloadAddons = false; scanDirectory = true;
        } else if ("both".equals(addonSource)) {
            downloadAddons = true; scanDirectory = true;
        } else if ("none".equals(addonSource)) {
            downloadAddons = false; scanDirectory = false;
        } else {
            downloadAddons = true; scanDirectory = false;
        }

        downloadToggle.setSelected(downloadAddons);
        scanDirToggle.setSelected(scanDirectory);

        String[] list = InstallAddonsAction.getAddonLocations(prefs);
        serverList.setListData(list);
        serverList.clearSelection();        
        serverList.ensureIndexIsVisible(0);

        File dir = InstallAddonsAction.getAddonDir(prefs);
        if (dir != null) {
            scanDirField.setText(dir.getPath());
        } else {
            scanDirField.setText("");
        }

        // setSelected does not fire action events, so the enable handlers are called directly to
        // bring the dependent widgets in line with the loaded checkbox states; they run after
        // setListData so toggleDownload sees the cleared selection.
        toggleDownload();
        toggleScanDir();

        // Any addonInstallDir other than "user" or "system", including a missing one, selects the
        // addon-specific choice.
        String addonInstallDir = prefs.getString("addonInstallDir", "best");
        if ("user".equals(addonInstallDir)) {
            userInstallToggle.setSelected(true);
        } else if ("system".equals(addonInstallDir)) {
            systemInstallToggle.setSelected(true);
        } else {
            bestInstallToggle.setSelected(true);
        }
    }

    /**
     * Writes the widget state into prefs and returns false to keep the sheet open when a check
     * fails. addonSource is written before either check, so it is stored even when false is
     * returned, while the later keys are only written once their checks pass.
     */
    public boolean validatePane(Preferences prefs)
    {
        boolean download = downloadToggle.isSelected();
        boolean scanDirectory = scanDirToggle.isSelected();

        String addonSource;
        // The two checkboxes map onto the four addonSource values, the inverse of the mapping in
        // fillPane.
        if (download) {
            if (scanDirectory) {
                addonSource = "both";
            } else {
                addonSource = "servers";
            }
        } else {
            if (scanDirectory) {
                addonSource = "directory";
            } else {
                addonSource = "none";
            }
        }
        prefs.putString("addonSource", addonSource);

        String[] list = getServers();
        // An empty server list is rejected only while downloading is on, with a beep and focus
        // moved to the Add button.
        if (list.length == 0 && download) {
            addServerButton.getToolkit().beep();
            addServerButton.requestFocus();
            return false;
        }
        prefs.putStrings("addonServers", list);

        // The directory text is checked even when scanning is off; an invalid entry then only
        // fails if scanning is on, and is otherwise stored as an empty string.
        File dir = InstallAddonsAction.checkDir(scanDirField.getText());
        if (dir == null && scanDirectory) {
            badField(scanDirField);
            return false;
        }
        prefs.putString("addonDir", (dir != null) ? dir.getPath() : "");

        String addonInstallDir;
        if (userInstallToggle.isSelected()) {
            addonInstallDir = "user";
        } else if (systemInstallToggle.isSelected()) {
            addonInstallDir = "system";
        } else {
            addonInstallDir = "best";
        }
        prefs.putString("addonInstallDir", addonInstallDir);

        return true;
    }

    public void initApp(App app)
    {
        this.app = app;
    }

    public App getApp()
    {
        return app;
    }
}

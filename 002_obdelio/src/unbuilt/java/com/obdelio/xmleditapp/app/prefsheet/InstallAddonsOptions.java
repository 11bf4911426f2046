/*
 * Builds a preferences sheet that controls how add-ons are obtained and installed: by downloading
 * from a list of server locations, by scanning a local directory, or both, plus which directory
 * receives installs. createPane builds every widget once and sends all button and checkbox events
 * through one ActionListener keyed on action command strings. fillPane loads the widgets from
 * Preferences and validatePane writes them back, using the same string values in reverse. The
 * server list keeps its entries only as JList list data, so adding, editing, removing, resetting
 * and drag-and-drop each rebuild a String array from the model and pass it to setListData. initApp
 * must run before fillPane, which dereferences app outside web-app mode.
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
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DropMode;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class InstallAddonsOptions extends AppPreferencesSheet
{
    public InstallAddonsOptions()
    {
        // Passes the sheet key and localized title up; widgets are only created in createPane, so
        // every widget field below stays null until it runs.
        super("installAddons", Msg.msg("addon.title"));
    }

    //-----------------------------------------------------------------------

    private JCheckBox downloadToggle;
    /**
     * Holds location strings; its model is replaced through setListData on every change rather
     * than edited in place.
     */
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
     * Set by initApp; fillPane and validatePane test it for ApplicationBase web-app state and read
     * its directories.
     */
    private App app;

    //-----------------------------------------------------------------------

    protected PreferencesSheetPane createPane()
    {
        PreferencesSheetPane pane = new PreferencesSheetPane(new BorderLayout(0, 10));
        pane.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

        // One listener serves all seven commands; an unknown command is ignored, so a new widget
        // needs both a matching setActionCommand string and a branch here.
        ActionListener actionListener = new ActionListener() {
            public void actionPerformed(ActionEvent evt)
            {
                String actionCommand = evt.getActionCommand();

                if ("toggleDownload".equals(actionCommand)) {
                    toggleDownload();
                } else if ("addServer".equals(actionCommand)) {
                    addServer();
                } else if ("editServer".equals(actionCommand)) {
                    editServer();
                } else if ("removeServer".equals(actionCommand)) {
                    removeServer();
                } else if ("resetServers".equals(actionCommand)) {
                    resetServers();
                } else if ("toggleScanDir".equals(actionCommand)) {
                    toggleScanDir();
                } else if ("selectScanDir".equals(actionCommand)) {
                    selectScanDir();
                }
            }
        };

        JPanel contentPanel = new JPanel(new GridBagLayout());
        contentPanel.setBorder(BorderFactory.createEtchedBorder());
        pane.add(contentPanel, BorderLayout.CENTER);

        JPanel installPanel = new JPanel(new GridBagLayout());
        installPanel.setBorder(BorderFactory.createEtchedBorder());
        pane.add(installPanel, BorderLayout.SOUTH);

        // One constraints object is mutated row by row for the whole content panel, so each add
        // inherits the insets, fill and anchor left by the row before; changing a value here can
        // shift every row below.
        GridBagConstraints c = new GridBagConstraints();
        c.insets.top = 5;
        c.insets.left = 5;
        c.anchor = GridBagConstraints.NORTHWEST;

        downloadToggle = new JCheckBox(Msg.msg("addon.download"));
        downloadToggle.setActionCommand("toggleDownload");
        downloadToggle.addActionListener(actionListener);
        c.gridx = 0;
        c.gridy = 0;
        c.gridwidth = 2;
        c.insets.right = 5;
        contentPanel.add(downloadToggle, c);

        Font f = pane.getFont();
        // One point smaller than the pane font but never under 10: a 12-point font gives 11, an
        // 11-point font gives 10 and a 10-point font stays 10.
        Font smallFont = new Font(f.getFamily(), Font.PLAIN, Math.max(10, f.getSize()-1));

        serverList = new JList();
        serverList.setFont(smallFont);
        serverList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // The 50-character prototype fixes the cell width instead of measuring entries, so the
        // list does not resize as locations are added or removed.
        serverList.setPrototypeCellValue("xxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxx");
        serverList.setVisibleRowCount(7);
        serverList.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent evt)
            {
                // Intermediate events during a drag-select are skipped; the edit and remove
                // buttons update once the selection settles.
                if (evt.getValueIsAdjusting()) {
                    return;
                }
                boolean enabled = (serverList.getSelectedIndex() >= 0);
                editServerButton.setEnabled(enabled);
                removeServerButton.setEnabled(enabled);
            }
        });
        serverList.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent evt)
            {
                // locationToIndex gives the nearest row even when the click is below the last one
                // and -1 only for an empty list, so a double click on an empty list opens nothing.
                if (evt.getClickCount() == 2 && 
                    serverList.locationToIndex(evt.getPoint()) >= 0) {
                    editServer();
                }
            }
        });
        // Dragging copies the selected location out as text and dropping text onto the list adds
        // it; ServerListTransferHandler decides what is accepted.
        serverList.setDragEnabled(true);
        serverList.setDropMode(DropMode.ON);
        serverList.setTransferHandler(new ServerListTransferHandler());

        JScrollPane scrollPane = new JScrollPane(serverList);
        c.gridy++;
        c.gridwidth = 1;
        // Spans the four rows holding the add, edit, remove and reset buttons to its right.
        c.gridheight = 4;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1;
        c.insets.top = 1;
        // The 25-pixel left inset indents the list under the checkbox text; hints and path labels
        // use the same indent.
        c.insets.left = 25;
        c.insets.right = 0;
        contentPanel.add(scrollPane, c);

        addServerButton = new JButton(Msg.msg("addon.addServer"));
        addServerButton.setActionCommand("addServer");
        addServerButton.addActionListener(actionListener);
        c.gridx++;
        c.weightx = 0;
        c.gridheight = 1;
        c.insets.left = 2;
        c.insets.right = 5;
        contentPanel.add(addServerButton, c);

        editServerButton = new JButton(Msg.msg("addon.editServer"));
        editServerButton.setActionCommand("editServer");
        editServerButton.addActionListener(actionListener);
        c.gridy++;
        c.insets.top = 2;
        contentPanel.add(editServerButton, c);

        removeServerButton = new JButton(Msg.msg("addon.removeServer"));
        removeServerButton.setActionCommand("removeServer");
        removeServerButton.addActionListener(actionListener);
        c.gridy++;
        contentPanel.add(removeServerButton, c);

        resetServersButton = new JButton(Msg.msg("addon.resetServerList"));
        resetServersButton.setActionCommand("resetServers");
        resetServersButton.addActionListener(actionListener);
        c.gridy++;
        contentPanel.add(resetServersButton, c);

        HintLabel hint = new HintLabel(Msg.msg("addon.downloadHelp"));
        c.gridx = 0;
        c.gridy++;
        c.gridwidth = 2;
        // Fill is reset from the scroll pane's HORIZONTAL so the hint keeps its natural width.
        c.fill = GridBagConstraints.NONE;
        c.insets.top = 1;
        c.insets.left = 25;
        c.insets.bottom = 5;
        contentPanel.add(hint, c);

        scanDirToggle = new JCheckBox(Msg.msg("addon.scanDir"));
        scanDirToggle.setActionCommand("toggleScanDir");
        scanDirToggle.addActionListener(actionListener);
        c.gridy++;
        c.insets.top = 5;
        c.insets.left = 5;
        c.insets.bottom = 0;
        c.anchor = GridBagConstraints.WEST;
        contentPanel.add(scanDirToggle, c);

        scanDirField = new JTextField(40);
        scanDirField.setFont(smallFont);
        c.gridy++;
        c.gridwidth = 1;
        c.insets.top = 1;
        c.insets.left = 25;
        c.insets.right = 0;
        contentPanel.add(scanDirField, c);

        ImageIcon selectIcon = new ImageIcon(InstallAddonsOptions.class.getResource("browse.png"));
        selectDirButton = new JButton(selectIcon);
        DialogUtil.setIconic(selectDirButton);
        selectDirButton.setToolTipText(Msg.msg("addon.selectScanDir"));
        selectDirButton.setActionCommand("selectScanDir");
        selectDirButton.addActionListener(actionListener);
        c.gridx++;
        c.insets.left = 2;
        c.insets.right = 5;
        contentPanel.add(selectDirButton, c);

        hint = new HintLabel(Msg.msg("addon.scanDirHelp"));
        c.gridx = 0;
        c.gridy++;
        c.gridwidth = 2;
        c.insets.left = 25;
        c.insets.right = 5;
        c.insets.bottom = 5;
        contentPanel.add(hint, c);

        // Fresh constraints for the install panel, so no insets, fill or anchor carry over from
        // the content panel.
        c = new GridBagConstraints();
        c.insets.top = 5;
        c.insets.left = 5;
        c.insets.right = 5;
        c.anchor = GridBagConstraints.WEST;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1;

        userInstallToggle = new JRadioButton(Msg.msg("addon.userInstall"));
        c.gridx = 0;
        c.gridy = 0;
        installPanel.add(userInstallToggle, c);

        // Placeholder text gives the label an initial preferred width; fillPane replaces it with a
        // path or a single space.
        userInstallLabel = new JLabel("xxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxx");
        userInstallLabel.setFont(smallFont);
        c.gridy++;
        c.insets.top = 1;
        c.insets.left = 25;
        installPanel.add(userInstallLabel, c);

        systemInstallToggle = new JRadioButton(Msg.msg("addon.systemInstall"));
        c.gridy++;
        c.insets.top = 5;
        c.insets.left = 5;
        installPanel.add(systemInstallToggle, c);

        systemInstallLabel = new JLabel("xxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxx");
        systemInstallLabel.setFont(smallFont);
        c.gridy++;
        c.insets.top = 1;
        c.insets.left = 25;
        installPanel.add(systemInstallLabel, c);

        bestInstallToggle = new JRadioButton(Msg.msg("addon.addonSpecificInstall"));
        c.gridy++;
        c.insets.top = 5;
        c.insets.left = 5;
        c.insets.bottom = 5;
        installPanel.add(bestInstallToggle, c);
        
        // Grouping makes the three install choices mutually exclusive; outside web-app mode
        // fillPane selects exactly one of them.
        installGroup = new ButtonGroup();
        installGroup.add(userInstallToggle);
        installGroup.add(systemInstallToggle);
        installGroup.add(bestInstallToggle);

        return pane;
    }

    private void toggleDownload()
    {
        // Called by the checkbox and by fillPane after it sets the checkbox directly, since
        // setSelected fires no action event.
        boolean enabled = downloadToggle.isSelected();
        Component[] components = {
            serverList,
            addServerButton,
            editServerButton,
            removeServerButton,
            resetServersButton
        };

        for (int i = 0; i < components.length; ++i) {
            components[i].setEnabled(enabled);
        }

        // Edit and remove need a selected server.
        if (serverList.getSelectedIndex() < 0) {
            editServerButton.setEnabled(false);
            removeServerButton.setEnabled(false);
        }
    }

    /**
     * Moves server locations as plain strings: export copies the selected entry, and import
     * accepts a string only if it yields a URL whose base name ends with .xxe_addon.
     */
    private final class ServerListTransferHandler extends TransferHandler
    {
        public ServerListTransferHandler()
        {}

        public boolean canImport(JComponent c, DataFlavor[] flavors)
        {
            // Only the string flavor is imported.
            for (int i = 0; i < flavors.length; ++i) {
                if (DataFlavor.stringFlavor.equals(flavors[i])) {
                    return true;
                }
            }
            return false;
        }

        public boolean importData(JComponent c, final Transferable tr)
        {
            String newLocation = null;

            try {
                // Any exception while reading the string flavor leaves newLocation null, and the
                // drop is refused below.
                newLocation = (String)tr.getTransferData(DataFlavor.stringFlavor);
            } catch (Exception e) {
                // Silently ignore.
            }

            if (newLocation != null) {
                // If urlOrFile returns null, or the base name does not end with .xxe_addon, the
                // method falls through and returns false.
                URL url = URLUtil.urlOrFile(newLocation, true, false, null);
                if (url != null) {
                    String baseName = URLUtil.getBaseName(url);
                    if (baseName != null && baseName.endsWith(".xxe_addon")) {
                        // Ok, accepts to import.
                        newLocation = url.toExternalForm();

                        // addServer() is deferred until importData() has
                        // returned.
                        final String aux = newLocation;
                        // The queued Runnable adds the URL's external form, not the raw dropped
                        // text, and needs the final copy in aux to reach it.
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run()
                            {
                                addServer(aux);
                            }
                        });

                        // Success is reported at once even though the list only changes when the
                        // queued addServer runs.
                        return true;
                    }
                }
            }

            return false;
        }

        public int getSourceActions(JComponent c)
        {
            // COPY only, so a drag never removes an entry; with nothing selected no drag starts.
            return (serverList.getSelectedIndex() < 0) ? NONE : COPY;
        }

        public Transferable createTransferable(JComponent c)
        {
            String location = (String)serverList.getSelectedValue();
            if (location == null) {
                return null;
            } else {
                return new StringSelection(location);
            }
        }
    }

    private void addServer()
    {
        // Prefills the dialog with the selected location, if any, so a new entry can start from an
        // existing one; a null result adds nothing.
        String location = chooseLocation(
            Msg.msg("addon.addServer"),
            (String)serverList.getSelectedValue()
        );
        if (location == null) {
            return;
        }

        addServer(location);
    }

    private String chooseLocation(String title, String location)
    {
        // The cast picks the Dialog overload of the constructor when the owner is a Dialog; every
        // other owner goes through the Component overload.
        Window owner = AWTUtil.getDialogOwner(editor);
        LocationChooser dlg;

        if (owner instanceof Dialog) {
            dlg = new LocationChooser((Dialog)owner);
        } else {
            dlg = new LocationChooser(owner);
        }

        return dlg.chooseLocation(title, location);
    }

    /**
     * Prompt for one server location: text is accepted when, after ${XXE_VERSION} is substituted,
     * it parses as a URL whose base name ends with .xxe_addon.
     */
    private static final class LocationChooser extends PromptDialog
    {
        /**
         * Set in createHint and read in checkValue, so checkValue relies on createHint having run
         * first.
         */
        private String xxeVersion;

        public LocationChooser(Dialog owner)
        {
            super(owner, false, false);
        }

        public LocationChooser(Component owner)
        {
            super(owner, false, false);
        }

        protected HintLabel createHint()
        {
            // Version with dots replaced by underscores.
            xxeVersion = Edition.getVersionString().replace('.', '_');

            return new HintLabel(Msg.msg(
                "addon.chooseLocation.hint", "${XXE_VERSION}", xxeVersion));
        }

        public String chooseLocation(String title, String location)
        {
            // For example, a label of "Add..." becomes "Add" on the confirm button.
            String btnLabel = DialogUtil.buttonLabel(title);
            // If btnLabel ends with "...", remove "..."
            if (btnLabel.endsWith("...")) {
                btnLabel = btnLabel.substring(0, btnLabel.length() - 3);
            }
            // With nothing selected the field starts empty rather than receiving null.
            if (location == null) {
                location = "";
            }
            // Could be null.
            return getValue(
                btnLabel,
                Msg.msg("addon.chooseLocation.prompt"),
                location,
                null,
                false
            );
        }

        /**
         * Returns null to reject the value; on acceptance it returns the text as typed, so a
         * stored location keeps the ${XXE_VERSION} placeholder and not the substituted version.
         */
        protected String checkValue(String value)
        {
            String aux = value;

            // Replace ${XXE_VERSION} with actual XMLEditor
            // version.
            if (aux.indexOf("${XXE_VERSION}") >= 0) {
                aux = StringUtil.replaceAll(aux, 
                    "${XXE_VERSION}", xxeVersion);
            }

            URL url = null;

            // Is adressable.
            try {
                // java.net.URL throws for text without a known protocol, such as a plain file
                // path, which leaves url null and rejects the value.
                url = new URL(aux);
            } catch (MalformedURLException e) {}
            // Must name a .xxe_addon file.
            if (url != null) {
                String baseName = URLUtil.getBaseName(url);
                if (baseName == null || !baseName.endsWith(".xxe_addon")) {
                    url = null;
                }
            }

            if (url == null) {
                // Invalid.
                return null;
            }

            return value;
        }
    }

    private void addServer(String location)
    {
        // An equal entry is removed first, so re-adding a location moves it to the end instead of
        // duplicating it: adding b to [a,b,c] gives [a,c] and then [a,c,b], with row 2 selected.
        int i = indexOfServer(location);
        if (i >= 0) {
            // Already present. Remove first.
            removeServer(i);
        }

        // Read after the removal so the copy no longer contains the old entry.
        String[] locations = getServers();
        String[] aux = new String[locations.length+1];
        System.arraycopy(locations, 0, aux, 0, locations.length);
        aux[locations.length] = location;

        serverList.setListData(aux);
        serverList.ensureIndexIsVisible(aux.length-1);
        serverList.setSelectedIndex(aux.length-1);
    }

    /**
     * Exact, case-sensitive match returning the first index or -1 when absent; location must be
     * non-null because equals is called on it.
     */
    private int indexOfServer(String location)
    {
        ListModel listModel = serverList.getModel();
        int nServers = listModel.getSize();

        for (int i = 0; i < nServers; ++i) {
            String aux = (String)listModel.getElementAt(i);

            if (location.equals(aux)) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Copies the model into a new String array; callers change this copy and hand it back to
     * setListData.
     */
    private String[] getServers()
    {
        ListModel listModel = serverList.getModel();
        String[] locations = new String[listModel.getSize()];

        for (int i = 0; i < locations.length; ++i) {
            locations[i] = (String)listModel.getElementAt(i);
        }
        return locations;
    }

    private void editServer()
    {
        // The selected row is read before the dialog opens, and the edited value replaces exactly
        // that index; the entry stays selected and scrolled into view afterwards.
        int i = serverList.getSelectedIndex();
        if (i < 0) {
            return;
        }

        String location = chooseLocation(
            Msg.msg("addon.editServer"),
            (String)serverList.getModel().getElementAt(i)
        );
        if (location == null) {
            return;
        }

        String[] servers = getServers();
        servers[i] = location;

        serverList.setListData(servers);
        serverList.ensureIndexIsVisible(i);
        serverList.setSelectedIndex(i);
    }

    private void removeServer()
    {
        int i = serverList.getSelectedIndex();
        if (i >= 0) {
            removeServer(i);
        }
    }

    /**
     * Out-of-range indexes do nothing. Entries before index and after it are copied into an array
     * one shorter: removing index 1 from [a,b,c] copies a, then c, giving [a,c].
     */
    private void removeServer(int index)
    {
        String[] aux = getServers();

        if (index >= 0 && index < aux.length) {
            String[] locations = new String[aux.length-1];

            if (index > 0) {
                System.arraycopy(aux, 0, locations, 0, index);
            }
            int l = index + 1;
            int n = aux.length - l;
            if (n > 0) {
                System.arraycopy(aux, l, locations, index, n);
            }

            serverList.setListData(locations);
            // Leaves no row selected, so when the selection changes the selection listener
            // disables edit and remove.
            serverList.clearSelection();
        }
    }

    /**
     * Replaces the whole list with defaults picked in a three-way dialog: the default locations as
     * they are, the same locations with the primary host swapped for the secondary one, or every
     * non-primary default plus one archive list for the running version.
     */
    private void resetServers()
    {
        String title = Msg.msg("addon.resetServerList");
        // If title ends with "...", remove "..."
        if (title.endsWith("...")) {
            title = title.substring(0, title.length() - 3);
        }
        Window owner = AWTUtil.getDialogOwner(editor);
        ServerListChooser dlg;

        if (owner instanceof Dialog) {
            dlg = new ServerListChooser((Dialog)owner, title);
        } else {
            dlg = new ServerListChooser(owner, title);
        }

        // Each case below rewrites or replaces this array before it becomes the list data.
        String[] locations = InstallAddonsAction.getDefaultAddonLocations();
        
        switch (dlg.chooseList()) {
        case ServerListChooser.PRIMARY:
            // Nothing to do.
            break;
        case ServerListChooser.SECONDARY:
            for (int i = 0; i < locations.length; ++i) {
                // Plain substring replacement on every entry; entries that do not name the primary
                // host pass through unchanged.
                locations[i] = StringUtil.replaceAll(locations[i], 
                    "www.addons-primary.example", "www.addons-secondary.example");
            }
            break;
        case ServerListChooser.ARCHIVE:
            {
                // One slot more than the defaults leaves room for the archive entry even when
                // nothing is dropped; with 3 defaults of which 1 names the primary host, l ends at
                // 3 and the 4-slot array is trimmed to 3.
                String[] aux = new String[locations.length + 1];
                int l = 0;

                for (int i = 0; i < locations.length; ++i) {
                    // Remove the primary server.
                    if (locations[i].indexOf("www.addons-primary.example") < 0) {
                        aux[l++] = locations[i];
                    }
                }

                StringBuilder buf = new StringBuilder();
                buf.append("http://www.addons-secondary.example/archive/xmleditor/");
                String xxeVer = Edition.getVersionString();
                buf.append(xxeVer);
                buf.append("/list-");
                // For version 5.2 the entry ends in /5.2/list-5_2.xxe_addon: the directory keeps
                // the dots while the file name uses underscores.
                aux[l++] = buf.toString() + xxeVer.replace('.', '_') + ".xxe_addon";

                if (l != aux.length) {
                    aux = (String[])ArrayUtil.trimToSize(aux, l);
                }
                locations = aux;
            }
            break;
        // chooseList returns -1 after cancel, and the current list is left untouched.
        default:
            // The user canceled the above dialog.
            return;
        }

        // The new list is shown from the top with nothing selected.
        serverList.setListData(locations);
        serverList.clearSelection();
        serverList.ensureIndexIsVisible(0);
    }

    /**
     * Three-choice dialog for resetServers; chooseList reads selectedList right after
     * setVisible(true), so it relies on that call not returning until ok or cancel has run.
     */
    public static final class ServerListChooser extends DialogBase
    {
        /**
         * Return codes of chooseList; cancel sets -1, which matches none of them.
         */
        public static final int PRIMARY   = 0;
        public static final int SECONDARY = 1;
        public static final int ARCHIVE   = 2;

        private JRadioButton primaryToggle;
        private JRadioButton secondaryToggle;
        private JRadioButton archiveToggle;
        private ButtonGroup toggleGroup;

        /**
         * Starts at 0, which equals PRIMARY, until ok or cancel assigns it.
         */
        private int selectedList;

        public ServerListChooser(Dialog owner, String title)
        {
            super(owner, title, 27);
        }

        public ServerListChooser(Component owner, String title)
        {
            super(owner, title, 27);
        }

        protected Component createForm()
        {
            // Each radio button is followed by its hint indented 25 pixels, and the 20-pixel top
            // inset separates one choice from the next.
            JPanel panel = new JPanel(new GridBagLayout());

            GridBagConstraints c = new GridBagConstraints();
            c.insets.top = 5;
            c.insets.left = 5;
            c.insets.right = 5;
            c.anchor = GridBagConstraints.WEST;

            primaryToggle = new JRadioButton(Msg.msg("addon.serverList.primary"));
            c.gridx = 0;
            c.gridy = 0;
            panel.add(primaryToggle, c);
            HintLabel hintLabel = new HintLabel(Msg.msg("addon.serverList.primaryHint"));
            c.gridy++;
            c.insets.top = 1;
            c.insets.left = 25;
            panel.add(hintLabel, c);

            secondaryToggle = new JRadioButton(Msg.msg("addon.serverList.secondary"));
            c.gridy++;
            c.insets.top = 20;
            c.insets.left = 5;
            panel.add(secondaryToggle, c);
            hintLabel = new HintLabel(Msg.msg("addon.serverList.secondaryHint"));
            c.gridy++;
            c.insets.top = 1;
            c.insets.left = 25;
            panel.add(hintLabel, c);

            archiveToggle = new JRadioButton(Msg.msg("addon.serverList.archive"));
            c.gridy++;
            c.insets.top = 20;
            c.insets.left = 5;
            panel.add(archiveToggle, c);
            hintLabel = new HintLabel(Msg.msg("addon.serverList.archiveHint"));
            c.gridy++;
            c.insets.top = 1;
            c.insets.left = 25;
            c.insets.bottom = 5;
            panel.add(hintLabel, c);

            toggleGroup = new ButtonGroup();
            toggleGroup.add(primaryToggle);
            toggleGroup.add(secondaryToggle);
            toggleGroup.add(archiveToggle);

            return panel;
        }

        public int chooseList()
        {
            // Primary is reselected on every call, so it is the preset answer and ok always finds
            // one toggle selected.
            primaryToggle.setSelected(true);
            // The first of DialogBase's dialog buttons becomes the root pane's default button,
            // triggered by Enter.
            getRootPane().setDefaultButton(dialogButtons[0]);

            setLocationRelativeTo(dialogAnchor);
            pack();

            primaryToggle.requestFocus();
            setVisible(true);

            return selectedList;
        }

        public void ok()
        {
            // Any state that is neither primary nor secondary maps to ARCHIVE.
            if (primaryToggle.isSelected()) {
                selectedList = PRIMARY;
            } else if (secondaryToggle.isSelected()) {
                selectedList = SECONDARY;
            } else {
                selectedList = ARCHIVE;
            }

            setVisible(false);
            dispose();
        }

        public void cancel()
        {
            selectedList = -1;

            setVisible(false);
            dispose();
        }
    }

    //-----------------------------------------------------------------------

    private void toggleScanDir()
    {
        // The path field and browse button are usable only while scanning is on; fillPane calls
        // this after setting the checkbox directly.
        boolean enabled = scanDirToggle.isSelected();
        Component[] components = {
            scanDirField,
            selectDirButton
        };

        for (int i = 0; i < components.length; ++i) {
            components[i].setEnabled(enabled);
        }
    }

    private void selectScanDir()
    {
        // The chooser starts from whatever checkDir derives from the typed text, which may be
        // null.
        File dir = InstallAddonsAction.checkDir(scanDirField.getText());

        dir = ChooseFile.chooseOpenDirectory(AWTUtil.getDialogAnchor(editor), dir, null);
        // A null result, with no directory chosen, leaves the field as it was.
        if (dir != null) {
            scanDirField.setText(dir.getPath());
        }
    }

    //-----------------------------------------------------------------------

    public void focusPane()
    {
        // Focus goes to the first control on the sheet.
        downloadToggle.requestFocus();
    }

    public void fillPane(Preferences prefs)
    {
        // In a web app both path labels are blanked and all twelve controls disabled; nothing is
        // read from prefs and no install button is selected.
        if (app instanceof ApplicationBase &&
            ((ApplicationBase)app).isWebApp()) {
            userInstallLabel.setText(" ");
            systemInstallLabel.setText(" ");

            Component[] components = {
                downloadToggle,
                serverList,
                addServerButton,
                editServerButton,
                removeServerButton,
                resetServersButton,
                scanDirToggle,
                scanDirField,
                selectDirButton,
                userInstallToggle,
                systemInstallToggle,
                bestInstallToggle
            };

            for (int i = 0; i < components.length; ++i) {
                components[i].setEnabled(false);
            }
        } else {
            {
                // Shows the addon directory under the user preferences directory, or ???/addon
                // (with the platform separator) when there is none; the label is greyed out unless
                // that directory exists and is writable.
                File dir = app.getUserPreferencesDirectory();
                if (dir != null) {
                    dir = new File(dir, "addon");
                }
                String label;
                if (dir == null) {
                    label = "???" + File.separatorChar + "addon";
                } else {
                    label = dir.getPath();
                }
                userInstallLabel.setText(label);
                userInstallLabel.setEnabled(dir != null && dir.isDirectory() && dir.canWrite());
            }

            {
                // Same rule for the addon directory under the install directory.
                File dir = app.getInstallDirectory();
                if (dir != null) {
                    dir = new File(dir, "addon");
                }
                String label;
                if (dir == null) {
                    label = "???" + File.separatorChar + "addon";
                } else {
                    label = dir.getPath();
                }
                systemInstallLabel.setText(label);
                systemInstallLabel.setEnabled(dir != null && dir.isDirectory() && dir.canWrite());
            }

            // directory gives scan only, both gives both, none gives neither; any other value,
            // including the default servers, means download only. validatePane writes the reverse
            // mapping.
            String source = prefs.getString("addonSource", "servers");

            boolean download, scanDir;
            if ("directory".equals(source)) {
                download = false;
                scanDir = true;
            } else if ("both".equals(source)) {
                download = true;
                scanDir = true;
            } else if ("none".equals(source)) {
                download = false;
                scanDir = false;
            } else {
                download = true;
                scanDir = false;
            }

            downloadToggle.setSelected(download);
            scanDirToggle.setSelected(scanDir);

            String[] locations = InstallAddonsAction.getAddonLocations(prefs);
            serverList.setListData(locations);
            serverList.clearSelection();
            serverList.ensureIndexIsVisible(0);

            File dir = InstallAddonsAction.getAddonDir(prefs);
            if (dir != null) {
                scanDirField.setText(dir.getPath());
            } else {
                scanDirField.setText("");
            }

            // Run after the checkboxes, list and field are loaded, so enabling follows the loaded
            // values and the cleared selection keeps edit and remove disabled.
            toggleDownload();
            toggleScanDir();

            // best is both the default and the fallback for any unknown value.
            String addonSpecificInstall = prefs.getString("addonInstallDir", "best");
            if ("user".equals(addonSpecificInstall)) {
                userInstallToggle.setSelected(true);
            } else if ("system".equals(addonSpecificInstall)) {
                systemInstallToggle.setSelected(true);
            } else {
                bestInstallToggle.setSelected(true);
            }
        }
    }

    public boolean validatePane(Preferences prefs)
    {
        // This test checks isWebApp, as fillPane does, and also isStartedUsingWebStart. When this
        // one is true, nothing is written to prefs.
        if (app instanceof ApplicationBase &&
            (((ApplicationBase)app).isWebApp() ||
             ((ApplicationBase)app).isStartedUsingWebStart())) {
            // Nothing to validate.
            return true;
        }

        String source;

        // The two checkboxes are encoded as one of four source strings, the reverse of the mapping
        // in fillPane.
        boolean download = downloadToggle.isSelected();
        boolean scanDir = scanDirToggle.isSelected();

        if (download) {
            if (scanDir) {
                source = "both";
            } else {
                source = "servers";
            }
        } else {
            if (scanDir) {
                source = "directory";
            } else {
                source = "none";
            }
        }

        prefs.putString("addonSource", source);

        String[] locations = getServers();
        // An empty list is only accepted with downloading off; otherwise the beep and focus on the
        // add button point the user to adding a server, and false keeps the sheet from being
        // accepted.
        if (locations.length == 0 && download) {
            addServerButton.getToolkit().beep();
            addServerButton.requestFocus();
            return false;
        }

        // Saved even when empty, which is only reached with downloading off.
        prefs.putStrings("addonServers", locations);

        // May be null.
        File dir = InstallAddonsAction.checkDir(scanDirField.getText());
        // A null directory only blocks when scanning is on, with badField marking the field;
        // otherwise it is stored as an empty string.
        if (dir == null && scanDir) {
            badField(scanDirField);
            return false;
        }

        prefs.putString("addonDir", (dir == null) ? "" : dir.getPath());

        // Mirrors fillPane: user, system, or best when the third button is selected.
        String value = "best";
        if (userInstallToggle.isSelected()) {
            value = "user";
        } else if (systemInstallToggle.isSelected()) {
            value = "system";
        }
        prefs.putString("addonInstallDir", value);

        return true;
    }

    /**
     * Supplies the application whose web-app and start-up state and whose directories this sheet
     * reads.
     */
    public void initApp(App app)
    {
        this.app = app;
    }
    
    public App getApp()
    {
        return app;
    }
}

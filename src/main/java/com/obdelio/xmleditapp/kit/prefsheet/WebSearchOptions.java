/*
 * Lets the user view, add, edit, remove, reorder and reset the list of web search services, each a
 * name plus request URI, inside a preferences sheet. createPane builds the widgets and must run
 * before any other method, since every other method uses the list and button fields it sets.
 * fillPane loads the list from the "WebSearch.services" preference or from the defaults;
 * validatePane writes the list back as flat name/URI pairs; applyPreferences then asks the web
 * search menu part to reread them. Adding and editing go through a modal WebSearchServiceEditor,
 * and a service with a matching name is replaced rather than duplicated when added.
 */
package com.obdelio.xmleditapp.kit.prefsheet;

import com.obdelio.guiutil.AWTUtil;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.HintLabel;
import com.obdelio.guiutil.IconResource;
import com.obdelio.guiutil.PreferencesSheetPane;
import com.obdelio.guiutil.ReorderJList;
import com.obdelio.util.Preferences;
import com.obdelio.xmleditapp.cmd.helper.WebSearch;
import com.obdelio.xmleditapp.cmd.helper.WebSearchService;
import com.obdelio.xmleditapp.kit.App;
import com.obdelio.xmleditapp.kit.AppPart;
import com.obdelio.xmleditapp.kit.AppPreferencesSheet;
import com.obdelio.xmleditapp.kit.part.WebSearchMenuItems;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Holds the service list and its buttons. Edit and Remove are kept enabled only while a row is
 * selected.
 */
public class WebSearchOptions extends AppPreferencesSheet {
    /**
     * Set by initApp. It must be set before applyPreferences runs, which dereferences it.
     */
    private App app;
    private JList serviceList;
    private JButton addServiceButton;
    private JButton editServiceButton;
    private JButton removeServiceButton;
    private JButton resetServicesButton;

    public WebSearchOptions() {
        super("webSearch", Msg.msg("webSearch.title"));
    }

    protected PreferencesSheetPane createPane() {
        PreferencesSheetPane pane = new PreferencesSheetPane(new GridBagLayout());

        // Shared by all four buttons; each button's action command picks the method to run.
        ActionListener listener = new ActionListener() {
                public void actionPerformed(ActionEvent event) {
                    String command = event.getActionCommand();

                    if ("addService".equals(command)) {
                        addService();
                    } else if ("editService".equals(command)) {
                        editService();
                    } else if ("removeService".equals(command)) {
                        removeService();
                    } else if ("resetServices".equals(command)) {
                        resetServices();
                    }
                }
            };

        // One constraints object is mutated and reused for every component, so each field set here
        // carries over to later components until it is changed. Layout: label at row 0, list at
        // column 0 spanning rows 1 to 4, the four buttons at column 1 rows 1 to 4, hint at row 5.
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets.top = 5;
        gbc.insets.left = 5;
        gbc.anchor = GridBagConstraints.NORTHWEST;

        JLabel label = new JLabel(Msg.msg("webSearch.serviceList"));
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.gridwidth = 2;
        gbc.insets.right = 5;
        pane.add(label, DialogUtil.px(gbc));

        serviceList = new JList(new DefaultListModel());
        serviceList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // The list width comes from this 30-character prototype, not from the actual service
        // names.
        serviceList.setPrototypeCellValue("xxxxxxxxxxxxxxxxxxxxxxxxxxxxxx");
        serviceList.setVisibleRowCount(10);
        serviceList.setCellRenderer(new ServiceRenderer());
        serviceList.addListSelectionListener(new ListSelectionListener() {
                public void valueChanged(ListSelectionEvent event) {
                    // Skips intermediate events so the buttons update once per finished selection
                    // change.
                    if (event.getValueIsAdjusting()) {
                        return;
                    }

                    boolean isSelected = (serviceList.getSelectedIndex() >= 0);
                    editServiceButton.setEnabled(isSelected);
                    removeServiceButton.setEnabled(isSelected);
                }
            });
        serviceList.addMouseListener(new MouseAdapter() {
                public void mouseClicked(MouseEvent event) {
                    if (event.getClickCount() == 2) {
                        // A double click on a row selects it, so editService picks up that row.
                        // The index check means a double click on empty space opens nothing.
                        int index = serviceList.locationToIndex(
                            event.getPoint());

                        if (index >= 0) {
                            editService();
                        }
                    }
                }
            });
        // The order of the list model is the order validatePane saves.
        ReorderJList.initDnD(serviceList);

        JScrollPane scrollPane = new JScrollPane(serviceList);
        gbc.gridy++;
        gbc.gridwidth = 1;
        // The list takes four rows so the four buttons can stack beside it.
        gbc.gridheight = 4;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1.0;
        gbc.insets.top = 2;
        gbc.insets.right = 0;
        pane.add(scrollPane, DialogUtil.px(gbc));

        addServiceButton = new JButton(Msg.msg("webSearch.addService"));
        addServiceButton.setActionCommand("addService");
        addServiceButton.addActionListener(listener);

        // Buttons go in column 1 and take no extra width, so only the list grows when the pane
        // widens.
        gbc.gridx++;
        gbc.weightx = 0.0;
        gbc.gridheight = 1;
        gbc.insets.left = 2;
        gbc.insets.right = 5;
        pane.add(addServiceButton, DialogUtil.px(gbc));

        editServiceButton = new JButton(Msg.msg("webSearch.editService"));
        editServiceButton.setActionCommand("editService");
        editServiceButton.addActionListener(listener);

        gbc.gridy++;
        gbc.insets.top = 2;
        pane.add(editServiceButton, DialogUtil.px(gbc));

        removeServiceButton = new JButton(Msg.msg("webSearch.removeService"));
        removeServiceButton.setActionCommand("removeService");
        removeServiceButton.addActionListener(listener);

        gbc.gridy++;
        pane.add(removeServiceButton, DialogUtil.px(gbc));

        resetServicesButton = new JButton(Msg.msg("webSearch.resetServices"));
        resetServicesButton.setActionCommand("resetServices");
        resetServicesButton.addActionListener(listener);

        gbc.gridy++;
        pane.add(resetServicesButton, DialogUtil.px(gbc));

        HintLabel hint = new HintLabel(Msg.msg("webSearch.reorderServicesHint"));
        gbc.gridx = 0;
        gbc.gridy++;
        gbc.gridwidth = 2;
        gbc.fill = GridBagConstraints.NONE;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.insets.top = 2;
        gbc.insets.bottom = 5;
        pane.add(hint, DialogUtil.px(gbc));

        return pane;
    }

    // ServiceRenderer...............................................

    private final class ServiceRenderer extends DefaultListCellRenderer {
        public ServiceRenderer() {
            setHorizontalTextPosition(SwingConstants.RIGHT);
            setIconTextGap(AWTUtil.px(5));
        }

        /**
         * A WebSearchService is shown as its name with the icon looked up from its request URI.
         * Any other value is rendered as itself with no icon.
         */
        public Component getListCellRendererComponent(
            JList list, Object value, int index, boolean selected,
            boolean hasFocus) {

            Object text = value;
            IconResource icon = null;

            if (value instanceof WebSearchService) {
                WebSearchService service = (WebSearchService)value;
                text = service.name;
                icon = WebSearchMenuItems.getServiceIcon(service.requestURI);
            }

            super.getListCellRendererComponent(
                list, text, index, selected, hasFocus);

            setIcon(icon);
            // Uses the same icon when disabled, so it still shows if the list is disabled.
            setDisabledIcon(icon);

            return this;
        }
    }

    public void addService() {
        WebSearchServiceEditor editor = createEditor(
            DialogUtil.dialogTitle(Msg.msg("webSearch.addService")));

        // Null means the user cancelled the dialog, so nothing changes.
        WebSearchService service = editor.edit(null);
        if (service == null) {
            return;
        }

        addOrReplaceService(service);
    }

    /**
     * Builds a fresh dialog for each add or edit, anchored on this sheet's pane.
     */
    private WebSearchServiceEditor createEditor(String title) {
        return new WebSearchServiceEditor(getPane(), title);
    }

    /**
     * Names match case-insensitively: "Google" replaces an entry named "google" in place. A name
     * with no match is appended.
     */
    private void addOrReplaceService(WebSearchService service) {
        DefaultListModel model = (DefaultListModel)serviceList.getModel();
        int index = -1;
        String name = service.name;

        final int count = model.getSize();
        for (int i = 0; i < count; ++i) {
            WebSearchService elem = (WebSearchService)model.getElementAt(i);
            if (elem.name.equalsIgnoreCase(name)) {
                // The existing entry keeps its position; only its content changes.
                model.setElementAt(service, i);
                index = i;
                break;
            }
        }

        if (index < 0) {
            model.addElement(service);
            // An appended element lands at the old size: with 3 entries, the new one is at index
            // 3.
            index = count;
        }

        serviceList.setSelectedIndex(index);
        serviceList.ensureIndexIsVisible(index);

        // Enabled directly because a row is now selected.
        editServiceButton.setEnabled(true);
        removeServiceButton.setEnabled(true);
    }

    public void editService() {
        // Captured before the dialog opens so the edited service replaces the same row. Unlike
        // addService, this replacement does no name matching against other rows.
        final int index = serviceList.getSelectedIndex();
        WebSearchService service = (WebSearchService)
            serviceList.getSelectedValue();
        if (service == null) {
            return;
        }

        WebSearchServiceEditor editor = createEditor(
            DialogUtil.dialogTitle(Msg.msg("webSearch.editService")));

        service = editor.edit(service);
        if (service == null) {
            return;
        }

        ((DefaultListModel)serviceList.getModel()).setElementAt(service, index);
    }

    public void removeService() {
        // With no selection the buttons should already be disabled; this guard covers a direct
        // call.
        final int index = serviceList.getSelectedIndex();
        if (index < 0) {
            return;
        }

        DefaultListModel model = (DefaultListModel)serviceList.getModel();
        model.removeElementAt(index);

        // Nothing stays selected after removal, so both buttons are disabled to match.
        serviceList.clearSelection();
        serviceList.ensureIndexIsVisible(index);

        editServiceButton.setEnabled(false);
        removeServiceButton.setEnabled(false);
    }

    /**
     * Replaces only what is displayed; the defaults reach the preferences only when validatePane
     * runs.
     */
    public void resetServices() {
        String[] serviceSpecs = WebSearch.getDefaultServiceSpecs();
        fillPane(serviceSpecs);
    }

    public void focusPane() {
        addServiceButton.requestFocus();
    }

    public void fillPane(Preferences preferences) {
        String[] serviceSpecs = preferences.getStrings(
            "WebSearch.services", null);
        if (serviceSpecs == null) {
            serviceSpecs = WebSearch.getDefaultServiceSpecs();
        }

        fillPane(serviceSpecs);
    }

    private void fillPane(String[] serviceSpecs) {
        // The specs array is turned into service objects, and the whole model is then rebuilt from
        // them.
        WebSearchService[] services = WebSearch.toServices(serviceSpecs);

        DefaultListModel model = (DefaultListModel)serviceList.getModel();
        model.removeAllElements();

        for (WebSearchService service : services) {
            model.addElement(service);
        }

        serviceList.clearSelection();
        // Scrolls back to the top after the contents are replaced.
        serviceList.ensureIndexIsVisible(0);

        editServiceButton.setEnabled(false);
        removeServiceButton.setEnabled(false);
    }

    public boolean validatePane(Preferences preferences) {
        DefaultListModel model = (DefaultListModel)serviceList.getModel();
        final int count = model.getSize();

        // Stored flat, two strings per service: services A and B give [A.name, A.uri, B.name,
        // B.uri].
        String[] serviceSpecs = new String[2*count];
        for (int i = 0; i < count; ++i) {
            WebSearchService service = (WebSearchService)model.getElementAt(i);
            serviceSpecs[2*i] = service.name;
            serviceSpecs[2*i + 1] = service.requestURI;
        }

        preferences.putStrings("WebSearch.services", serviceSpecs);
        // Always accepts, because each entry was already checked by the editor dialog.
        return true;
    }

    /**
     * The preferences argument is not used. The menu part reapplies its own preferences, and only
     * when the "webSearchMenuItems" part exists and is a WebSearchMenuItems.
     */
    public void applyPreferences(Preferences preferences) {
        AppPart part = app.getPart("webSearchMenuItems");
        if (part != null &&
            (part instanceof WebSearchMenuItems)) {
            part.applyPreferences();
        }
    }

    public void initApp(App app) {
        this.app = app;
    }

    public App getApp() {
        return app;
    }
}

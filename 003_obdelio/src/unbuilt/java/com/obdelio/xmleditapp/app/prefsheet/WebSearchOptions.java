/*
 * Provides a preferences sheet where the user keeps an ordered list of web search services, each a
 * name plus a request URI. createPane builds the list and its add, edit, remove and reset buttons.
 * fillPane loads the list from the "WebSearch.services" string array, or from the defaults when
 * none is stored. validatePane writes the list back as flattened name/URI pairs, and
 * applyPreferences then asks the "webSearchMenuItems" app part to reapply preferences. The edit
 * and remove buttons should be enabled only while a row is selected; the selection listener and
 * the add, remove and fill methods keep them in step.
 */
package com.obdelio.xmleditapp.app.prefsheet;

import com.obdelio.guiutil.AWTUtil;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.HintLabel;
import com.obdelio.guiutil.PreferencesSheetPane;
import com.obdelio.guiutil.ReorderJList;
import com.obdelio.util.Preferences;
import com.obdelio.xmleditapp.app.part.WebSearchMenuItems;
import com.obdelio.xmleditapp.cmd.helper.WebSearch;
import com.obdelio.xmleditapp.cmd.helper.WebSearchService;
import com.obdelio.xmleditapp.kit.App;
import com.obdelio.xmleditapp.kit.AppPart;
import com.obdelio.xmleditapp.kit.AppPreferencesSheet;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class WebSearchOptions extends AppPreferencesSheet 
{
    /**
     * Renders a WebSearchService as its name, with the icon looked up from its request URI; any
     * other value falls through as plain text with no icon.
     */
    private final class ServiceRenderer extends DefaultListCellRenderer
    {
        public ServiceRenderer()
        {
            setHorizontalTextPosition(JLabel.RIGHT);
            setIconTextGap(5);
        }

        public Component getListCellRendererComponent(
            JList list, Object value,
            int idx, boolean isSelected, boolean cellHasFocus)
        {
            // Defaults to the value itself, so a value that is not a service, such as the
            // prototype cell string, still renders through its toString.
            Object text = value;
            ImageIcon icon = null;

            if (value instanceof WebSearchService) {
                WebSearchService service = (WebSearchService) value;

                text = service.name;
                icon = WebSearchMenuItems.getServiceIcon(service.requestURI);
            }

            // The superclass call sets the text and the selection and focus colors, and it also
            // resets the icon for non-Icon values, so the icon must be set after it.
            super.getListCellRendererComponent(list, text, idx,
                                               isSelected, cellHasFocus);

            setIcon(icon);
            return this;
        }
    }

    private App app;

    private JList serviceList;
    private JButton addServiceButton;
    private JButton editServiceButton;
    private JButton removeServiceButton;
    private JButton resetServicesButton;

    public WebSearchOptions() {
        super("webSearch", Msg.msg("webSearch.title"));
    }

    protected PreferencesSheetPane createPane()
    {
        PreferencesSheetPane pane = 
            new PreferencesSheetPane(new GridBagLayout());

        // One listener serves all four buttons and dispatches on the action command each button is
        // given below.
        ActionListener actionListener = new ActionListener() {
                public void actionPerformed(ActionEvent event)
                {
                    String command = event.getActionCommand();
                    if ("addService".equals(command))
                        addService();
                    else if ("editService".equals(command))
                        editService();
                    else if ("removeService".equals(command))
                        removeService();
                    else if ("resetServices".equals(command))
                        resetServices();
                }
            };

        // A single constraints object is reused for every component, and each add changes only
        // some fields, so values carry over and the order of these statements matters.
        GridBagConstraints c = new GridBagConstraints();
        c.insets.top = 5;
        c.insets.left = 5;
        c.anchor = GridBagConstraints.NORTHWEST;

        JLabel label = new JLabel(Msg.msg("webSearch.serviceList"));
        c.gridx = 0; 
        c.gridy = 0;
        c.gridwidth = 2;
        c.insets.right = 5;
        pane.add(label, c);

        // The model holds WebSearchService objects; the other methods cast getModel() to
        // DefaultListModel and its elements to WebSearchService.
        DefaultListModel model = new DefaultListModel();
        serviceList = new JList(model);
        serviceList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // The prototype fixes the cell width and height, so the list does not size itself from the
        // actual service names.
        serviceList.setPrototypeCellValue("xxxxxxxxxxxxxxxxxxxxxxxxxxxxxx");
        serviceList.setVisibleRowCount(10);
        serviceList.setCellRenderer(new ServiceRenderer());

        serviceList.addListSelectionListener(new ListSelectionListener() {
                public void valueChanged(ListSelectionEvent event)
                {
                    // Skips intermediate events while a selection is still being dragged, and
                    // reacts only to the final state.
                    if (event.getValueIsAdjusting())
                        return;

                    boolean b = (serviceList.getSelectedIndex() >= 0);

                    editServiceButton.setEnabled(b);
                    removeServiceButton.setEnabled(b);
                }
            });

        serviceList.addMouseListener(new MouseAdapter() {
                public void mouseClicked(MouseEvent event)
                {
                    // A double click opens the editor; locationToIndex gives -1 on an empty list,
                    // and editService acts on the selected row rather than on idx.
                    if (event.getClickCount() == 2) {
                        int idx = serviceList.locationToIndex(event.getPoint());
                        if (idx >= 0)
                            editService();
                    }
                }
            });

        // Reordering matters because validatePane saves the services in model order.
        ReorderJList.initDnD(serviceList);

        JScrollPane scrollPane = new JScrollPane(serviceList);
        c.gridy++;
        c.gridwidth = 1;
        // The list spans four grid rows, so the four buttons stack in column 1 at rows 1 to 4
        // beside it.
        c.gridheight = 4;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1.0;
        c.insets.top = 2;
        c.insets.right = 0;
        pane.add(scrollPane, c);

        addServiceButton = new JButton(Msg.msg("webSearch.addService"));
        addServiceButton.setActionCommand("addService");
        addServiceButton.addActionListener(actionListener); 

        c.gridx++;
        c.weightx = 0;
        c.gridheight = 1;
        c.insets.left = 2;
        c.insets.right = 5;
        pane.add(addServiceButton, c);

        editServiceButton = new JButton(Msg.msg("webSearch.editService"));
        editServiceButton.setActionCommand("editService");
        editServiceButton.addActionListener(actionListener); 

        c.gridy++;
        c.insets.top = 2;
        pane.add(editServiceButton, c);

        removeServiceButton = new JButton(Msg.msg("webSearch.removeService"));
        removeServiceButton.setActionCommand("removeService");
        removeServiceButton.addActionListener(actionListener); 

        c.gridy++;
        pane.add(removeServiceButton, c);

        resetServicesButton = new JButton(Msg.msg("webSearch.resetServices"));
        resetServicesButton.setActionCommand("resetServices");
        resetServicesButton.addActionListener(actionListener); 

        c.gridy++;
        pane.add(resetServicesButton, c);

        // By now gridy has gone 0 (label), 1 (list and add), 2, 3, 4 (the other buttons), so the
        // hint lands in row 5 across both columns.
        HintLabel hint = new HintLabel(Msg.msg("webSearch.reorderServicesHint"));
        c.gridx = 0;
        c.gridy++;
        c.gridwidth = 2;
        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.WEST;
        c.insets.top = 2;
        c.insets.bottom = 5;
        pane.add(hint, c);

        return pane;
    }

    /**
     * The editor is opened with null to create a new service and returns null on cancel; the
     * result goes through addOrReplaceService, so an existing name is replaced rather than
     * duplicated.
     */
    public void addService()
    {
        WebSearchServiceEditor editor = 
            createEditor(DialogUtil.dialogTitle(Msg.msg("webSearch.addService")));

        WebSearchService service = editor.edit(null);
        if (service == null)
            return;

        addOrReplaceService(service);
    }

    /**
     * Parents the editor on the window owning the pane when that window is a Dialog, and otherwise
     * on the pane component itself.
     */
    private WebSearchServiceEditor createEditor(String title)
    {
        Window dialog = AWTUtil.getDialogOwner(pane);

        if (dialog instanceof Dialog)
            return new WebSearchServiceEditor((Dialog) dialog, title);
        else 
            return new WebSearchServiceEditor(pane, title);
    }

    /**
     * Matches names case-insensitively: adding "Wiki" while "wiki" is at index 2 overwrites index
     * 2 in place; with no match the service is appended at index size, e.g. 5 for a list of 5.
     */
    private void addOrReplaceService(WebSearchService service)
    {
        DefaultListModel model = (DefaultListModel) serviceList.getModel();

        int idx = -1;

        String name = service.name; 

        int size = model.getSize();
        for (int i = 0; i < size; ++i) {
            WebSearchService s = (WebSearchService) model.getElementAt(i);
            if (s.name.equalsIgnoreCase(name)) {
                model.setElementAt(service, i);
                idx = i;
                break;
            }
        }
            
        if (idx < 0) {
            model.addElement(service);
            // After addElement, the new element's index equals the old size.
            idx = size;
        }

        serviceList.setSelectedIndex(idx);
        serviceList.ensureIndexIsVisible(idx);

        // Enabled explicitly because a row is now selected, rather than relying on the listener.
        editServiceButton.setEnabled(true);
        removeServiceButton.setEnabled(true);
    }

    public void editService()
    {
        // The index is read before the editor opens; the edited result replaces the row at that
        // index.
        int idx = serviceList.getSelectedIndex();
        WebSearchService service = (WebSearchService) 
            serviceList.getSelectedValue();
        if (service == null)
            return;

        WebSearchServiceEditor editor = 
            createEditor(DialogUtil.dialogTitle(Msg.msg("webSearch.editService")));

        // Null means the user cancelled, and the list is left as it was.
        service = editor.edit(service); 
        if (service == null)
            return;

        DefaultListModel model = (DefaultListModel) serviceList.getModel();
        model.setElementAt(service, idx);

        serviceList.setSelectedIndex(idx);
        serviceList.ensureIndexIsVisible(idx);
    }

    public void removeService()
    {
        int idx = serviceList.getSelectedIndex();
        if (idx < 0)
            return;

        DefaultListModel model = (DefaultListModel) serviceList.getModel();

        model.removeElementAt(idx);

        // The selection is cleared after removal, so edit and remove are disabled to match.
        serviceList.clearSelection();
        serviceList.ensureIndexIsVisible(idx);

        editServiceButton.setEnabled(false);
        removeServiceButton.setEnabled(false);
    }

    /**
     * Replaces the list with the default services in the pane only; nothing is stored until
     * validatePane runs.
     */
    public void resetServices()
    {
        fillPane(WebSearch.getDefaultServiceSpecs());
    }

    public void focusPane()
    {
        addServiceButton.requestFocus();
    }

    public void fillPane(Preferences prefs)
    {
        String[] specs = prefs.getStrings("WebSearch.services", null);
        if (specs == null) {
            specs = WebSearch.getDefaultServiceSpecs();
        }

        fillPane(specs);
    }

    /**
     * The specs are the flattened name/URI pairs that validatePane writes, turned into services by
     * WebSearch.toServices.
     */
    private void fillPane(String[] specs)
    {
        WebSearchService[] services = WebSearch.toServices(specs);

        DefaultListModel model = (DefaultListModel) serviceList.getModel();
        model.removeAllElements();

        for (WebSearchService service : services) {
            model.addElement(service);
        }

        serviceList.clearSelection();
        serviceList.ensureIndexIsVisible(0);

        editServiceButton.setEnabled(false);
        removeServiceButton.setEnabled(false);
    }

    public boolean validatePane(Preferences prefs)
    {
        DefaultListModel model = (DefaultListModel) serviceList.getModel();

        int n = model.getSize();
        // Two slots per service: 3 services give a 6-element array [name0, uri0, name1, uri1,
        // name2, uri2].
        String[] specs = new String[2 * n];

        for (int i = 0; i < n; ++i) {
            WebSearchService service = 
                (WebSearchService) model.getElementAt(i);

            specs[2 * i] = service.name;
            specs[2 * i + 1] = service.requestURI;
        }

        prefs.putStrings("WebSearch.services", specs);
 
        // Always returns true, so this sheet never rejects the pane contents.
        return true;
    }

    public void applyPreferences(Preferences prefs)
    {
        // Only the part registered as "webSearchMenuItems", and only if it is a
        // WebSearchMenuItems, is asked to reapply; otherwise nothing happens.
        AppPart part = app.getPart("webSearchMenuItems");
        if (part != null && part instanceof WebSearchMenuItems) {
            part.applyPreferences();
        }
    }

    //--------------------------------------------------------------------
    // App
    //--------------------------------------------------------------------

    public void initApp(App app)
    {
        // applyPreferences dereferences app, so this must be called before it.
        this.app = app;
    }

    public App getApp()
    {
        return app;
    }
}

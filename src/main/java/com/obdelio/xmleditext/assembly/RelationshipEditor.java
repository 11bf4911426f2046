/*
 * A dialog that edits an existing relationship or builds a new one from an association text and an
 * ordered list of instances, each a resource id with an optional linking. editRelationship fills
 * the form from the given relationship, or clears it when none is given, then shows the dialog and
 * returns whatever ok or cancel left in result. Instances are added through a second chooser that
 * lists xml:id values found under the assembly element, minus those already listed; that id set is
 * gathered once and cached. The linking icons are static, loaded when the first form is built, and
 * shared by the list renderer and the linking popup menu.
 */
package com.obdelio.xmleditext.assembly;

import com.obdelio.assembly.Instance;
import com.obdelio.assembly.Linking;
import com.obdelio.assembly.Relationship;
import com.obdelio.guiutil.AWTUtil;
import com.obdelio.guiutil.Alert;
import com.obdelio.guiutil.DialogBase;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.HintLabel;
import com.obdelio.guiutil.IconResource;
import com.obdelio.guiutil.PlaceholderIcon;
import com.obdelio.guiutil.ReorderJList;
import com.obdelio.guiutil.ZebraRenderer;
import com.obdelio.util.StringList;
import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.Attribute;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.XNode;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.xpath.XPathUtil;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.HashMap;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.border.Border;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Each action command set below is the name of a public method of this class, such as addInstances
 * or setLinking_none.
 */
public final class RelationshipEditor 
    extends DialogBase
    implements Constants
{
    private JTextField associationField;
    private JList instanceList;
    private JButton addInstancesButton;
    private JButton removeInstancesButton;
    private JButton changeLinkingButton;
    private JPopupMenu changeLinkingMenu;

    private Element assembly;
    private boolean addingRelationship;
    // If !addingRelationship else null.
    private String relationshipType;

    /**
     * Filled on the first call to collectResourceIds, sorted by id, and reused on every later call
     * for the life of this dialog, even if editRelationship is later given another assembly.
     */
    private ResourceId resourceIds[];
    /**
     * Stays null unless ok completes; editRelationship and cancel both reset it to null.
     */
    private Relationship result;
    
    public RelationshipEditor(Component dialogAnchor, String title)
    {
        super(dialogAnchor, title, 91);
        setHelpId("edit_or_add_relationship_dialog");
    }

    protected Component createForm()
    {
        // The icons are static and set together, so testing one of them is enough to load the
        // whole set only once across all editors.
        if (linkingNormalIcon == null) {
            linkingTargetOnlyIcon = new IconResource(
                RelationshipEditor.class, 
                "linking_targetonly.png");

            linkingSourceOnlyIcon = new IconResource(
                RelationshipEditor.class, 
                "linking_sourceonly.png");

            linkingNormalIcon = new IconResource(
                RelationshipEditor.class, 
                "linking_normal.png");

            linkingNoneIcon = new IconResource(
                RelationshipEditor.class, 
                "linking_none.png");

            // An empty icon the size of the real ones, so rows whose linking is unset keep their
            // text aligned with rows that show an icon.
            noLinkingIcon = new PlaceholderIcon(linkingNormalIcon.getIconWidth(), 
                linkingNormalIcon.getIconHeight());

            comboIcon = new IconResource(RelationshipEditor.class, "combo.png");
        }

        JPanel form = new JPanel(new GridBagLayout());

        JLabel label;

        String key;
        String mainText;

        GridBagConstraints gridBag = new GridBagConstraints();
        gridBag.insets.top = 5;
        gridBag.insets.left = 5; 
        gridBag.insets.right = 5;
        gridBag.anchor = GridBagConstraints.WEST;
        
        key = "RE.association";
        mainText = Msg.msg(key);
        label = new JLabel(DialogUtil.buttonLabel(mainText));
        DialogUtil.setDisplayedMnemonic(label, mainText);
        
        gridBag.gridx = 0;
        gridBag.gridy = 0;
        form.add(label, DialogUtil.px(gridBag));
        
        // -------------------------------------------------------------------

        associationField = new JTextField(40);

        ++gridBag.gridy;
        gridBag.fill = GridBagConstraints.HORIZONTAL;
        gridBag.weightx = 1.0;
        form.add(associationField, DialogUtil.px(gridBag));

        // With the label bound to the field, pressing the label's displayed mnemonic moves focus
        // to the field.
        label.setLabelFor(associationField);
        
        // -------------------------------------------------------------------

        key = "RE.associationHint";
        mainText = Msg.msg(key);

        HintLabel hint = new HintLabel(mainText);
        
        ++gridBag.gridy;
        gridBag.fill = GridBagConstraints.NONE;
        gridBag.weightx = 0.0;
        gridBag.insets.top = 2;
        form.add(hint, DialogUtil.px(gridBag));

        // -------------------------------------------------------------------

        JPanel panel = new JPanel(new GridBagLayout());
        // Passing a null border with no title gives the look and feel's default titled-border
        // frame around the instance area, with no caption.
        panel.setBorder(BorderFactory.createTitledBorder((Border) null));
        
        ++gridBag.gridy;
        gridBag.fill = GridBagConstraints.BOTH;
        gridBag.weightx = 1.0;
        gridBag.weighty = 1.0;
        gridBag.insets.top = 15;
        gridBag.insets.bottom = 5;
        form.add(panel, DialogUtil.px(gridBag));
        
        // -- (panel)

        GridBagConstraints gbag = new GridBagConstraints();
        gbag.insets.top = 5;
        gbag.insets.left = 5;
        gbag.anchor = GridBagConstraints.NORTHWEST;

        key = "RE.instances";
        mainText = Msg.msg(key);
        label = new JLabel(DialogUtil.buttonLabel(mainText));
        DialogUtil.setDisplayedMnemonic(label, mainText);
        DialogUtil.setDisplayedMnemonic(label, mainText);
        
        gbag.gridx = 0;
        gbag.gridy = 0;
        gbag.gridwidth = 2;
        gbag.insets.right = 5;
        panel.add(label, DialogUtil.px(gbag));

        // -- (panel)

        instanceList = new JList(new DefaultListModel());
        instanceList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        instanceList.setVisibleRowCount(10);
        instanceList.setCellRenderer(new InstanceRenderer());
        
        // Updates that are still adjusting are skipped, so the buttons are toggled once per
        // finished selection gesture and not on every drag step.
        instanceList.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent ev)
            {
                if (ev.getValueIsAdjusting()) {
                    return;
                }

                toggleButtons();
            }
        });
        
        // The order the user gives the list here matters, because ok copies the instances into the
        // result in list order.
        ReorderJList.initDnD(instanceList);

        label.setLabelFor(instanceList);
        
        // -- (panel)

        JScrollPane scroller = DialogUtil.createScrollPane(instanceList);

        ++gbag.gridy;
        gbag.gridwidth = 1;
        // The scroller spans four rows: add, remove, the strut and the change-linking button all
        // stand to its right.
        gbag.gridheight = 4;
        gbag.fill = GridBagConstraints.BOTH;
        gbag.weightx = 1.0;
        gbag.weighty = 1.0;
        gbag.insets.top = 2;
        gbag.insets.right = 0;
        panel.add(scroller, DialogUtil.px(gbag));

        // -- (panel)

        key = "RE.addInstances";
        mainText = Msg.msg(key);
        addInstancesButton = new JButton(DialogUtil.buttonLabel(mainText));
        DialogUtil.setMnemonic(addInstancesButton, mainText);

        addInstancesButton.setActionCommand("addInstances");
        addInstancesButton.addActionListener(this);
        
        ++gbag.gridx;
        gbag.fill = GridBagConstraints.HORIZONTAL;
        gbag.weightx = 0.0;
        gbag.weighty = 0.0;
        gbag.gridheight = 1;
        gbag.insets.left = 2;
        gbag.insets.right = 5;
        panel.add(addInstancesButton, DialogUtil.px(gbag));
        
        // -- (panel)

        key = "RE.removeInstances";
        mainText = Msg.msg(key);
        removeInstancesButton = new JButton(DialogUtil.buttonLabel(mainText));
        DialogUtil.setMnemonic(removeInstancesButton, mainText);

        removeInstancesButton.setActionCommand("removeInstances");
        removeInstancesButton.addActionListener(this);
        
        ++gbag.gridy;
        panel.add(removeInstancesButton, DialogUtil.px(gbag));
        
        // -- (panel)

        Component strut = Box.createVerticalStrut(AWTUtil.px(100));

        ++gbag.gridy;
        gbag.fill = GridBagConstraints.VERTICAL;
        panel.add(strut, DialogUtil.px(gbag));

        // -- (panel)

        key = "RE.changeLinking";
        mainText = Msg.msg(key);
        changeLinkingButton = new JButton(DialogUtil.buttonLabel(mainText));
        changeLinkingButton.setIcon(comboIcon);
        changeLinkingButton.setDisabledIcon(comboIcon);
        changeLinkingButton.setIconTextGap(AWTUtil.px(4));
        // The text goes left of the icon so the combo arrow appears on the button's right, like a
        // drop-down.
        changeLinkingButton.setHorizontalTextPosition(SwingConstants.LEFT);

        DialogUtil.setMnemonic(changeLinkingButton, mainText);

        changeLinkingButton.setActionCommand("changeLinking");
        changeLinkingButton.addActionListener(this);
        
        ++gbag.gridy;
        gbag.fill = GridBagConstraints.HORIZONTAL;
        gbag.anchor = GridBagConstraints.SOUTHWEST;
        panel.add(changeLinkingButton, DialogUtil.px(gbag));
        
        // -- (panel)

        key = "RE.reorderInstancesHint";
        mainText = Msg.msg(key);

        hint = new HintLabel(mainText);
        
        gbag.gridx = 0;
        ++gbag.gridy;
        gbag.gridwidth = 2;
        gbag.fill = GridBagConstraints.NONE;
        gbag.anchor = GridBagConstraints.WEST;
        gbag.insets.left = 5;
        gbag.insets.bottom = 5;
        panel.add(hint, DialogUtil.px(gbag));
        
        return form;
    }

    private void toggleButtons() 
    {
        // getSelectedIndex returns -1 when nothing is selected, so both buttons are disabled with
        // an empty selection.
        boolean hasSelection = instanceList.getSelectedIndex() >= 0;
        removeInstancesButton.setEnabled(hasSelection);
        changeLinkingButton.setEnabled(hasSelection);
    }
    
	// -----------------------------------------------------------------
    // Rendering of instanceList's items.
	// -----------------------------------------------------------------
    
    private final static class InstanceRenderer
        extends DefaultListCellRenderer
    {
        public InstanceRenderer()
        {
            setHorizontalTextPosition(SwingConstants.RIGHT);
            setIconTextGap(AWTUtil.px(5));
        }

        /**
         * The row text is the instance's resource id, not the Instance object. The icon comes from
         * its linking: null gives the blank placeholder, and a value that is not an Instance gets
         * no icon.
         */
        public Component getListCellRendererComponent(
            JList list,
            Object value,
            int index,
            boolean isSelected,
            boolean cellHasFocus)
        {
            Object userObject = value;
            Icon icon = null;

            if (value instanceof Instance) {
                Instance instance = (Instance)value;
                userObject = instance.resourceId;

                if (instance.linking == null) {
                    icon = noLinkingIcon;
                } else {
                    switch (instance.linking) {
                    case TARGET_ONLY:
                        icon = linkingTargetOnlyIcon;
                        break;

                    case SOURCE_ONLY:
                        icon = linkingSourceOnlyIcon;
                        break;

                    case NORMAL:
                        icon = linkingNormalIcon;
                        break;

                    case NONE:
                        icon = linkingNoneIcon;
                        break;

                    // A linking value other than the four above leaves the icon null, so the row
                    // shows no icon.
                    default:
                        break;
                    }
                }
            }

            // The superclass call resets the label's icon for non-Icon values, so the linking icon
            // must be set after it.
            super.getListCellRendererComponent(list, userObject, index, isSelected, 
                cellHasFocus);

            setIcon(icon);
            // The same icon is set as the disabled icon so a disabled list shows it unchanged
            // rather than as a greyed copy.
            setDisabledIcon(icon);

            return this;
        }
    };
    
	// -----------------------------------------------------------------
    // Add instances.
	// -----------------------------------------------------------------
    
    private static final class ResourceId
        implements Comparable<ResourceId>
    {
        public final String elementName;
        public final String id;

        public ResourceId(String elementName, String id)
        {
            this.elementName = elementName;
            this.id = id;
        }

        /**
         * The JList shows this HTML string as the row text: the id in bold, four non-breaking
         * spaces, then the element name in a smaller monospaced font between escaped angle
         * brackets.
         */
        public String toString()
        {
            StringBuilder sb = new StringBuilder("<html><b>");
            sb.append(id);
            sb.append("</b>&#xA0;&#xA0;&#xA0;&#xA0;<tt style=\"font-size: 90%;\">&lt;");
            sb.append(elementName);
            sb.append("&gt;</tt>");
            return sb.toString();
        }

        /**
         * Orders by id alone, using String's case-sensitive natural order. The element name plays
         * no part, and after collectResourceIds each id appears once anyway.
         */
        public int compareTo(ResourceId other)
        {
            return id.compareTo(other.id);
        }
    }

    public void addInstances()
    {
        // The model starts with a single please-wait string and the list is disabled, so nothing
        // can be selected until the timer replaces that string with ResourceId entries.
        final DefaultListModel idListModel = new DefaultListModel();
        idListModel.addElement(Msg.msg("RE.pleaseWait"));

        final JList idList = new JList(idListModel);
        idList.setEnabled(false);

        // Fill the list once the dialog has been displayed.
        final Timer timer = new Timer(250, new ActionListener() {
                public void actionPerformed(ActionEvent ev) {
                    collectResourceIds(idListModel);
                    idList.setEnabled(true);
                    idList.clearSelection();
                    idList.ensureIndexIsVisible(0);
                }
            });
        // A single 250 ms shot started just before the blocking confirm dialog, so the id list is
        // filled while the chooser is already on screen.
        timer.setRepeats(false);
        timer.start();
        
        idList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        // A 40-character prototype fixes every cell's width and height, so the list is sized
        // without measuring each entry.
        idList.setPrototypeCellValue("xxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxx");
        idList.setVisibleRowCount(20);
        idList.setCellRenderer(new ZebraRenderer());
        
        JScrollPane scroller = DialogUtil.createScrollPane(idList);
        
        int answer = JOptionPane.showConfirmDialog(this, new Object[] {
                DialogUtil.buttonLabel(Msg.msg("RE.selectIds")), scroller
            }, DialogUtil.dialogTitle(Msg.msg("RE.addInstances")), 
            JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE,
            new IconResource(Alert.class, "question.png"));
        
        // Any answer other than OK, including closing the window, adds nothing.
        if (answer != JOptionPane.OK_OPTION) {
            return;
        }
        
        DefaultListModel listModel = (DefaultListModel)instanceList.getModel();
        // If OK is pressed before the timer fires, the list is still disabled with no selection,
        // so this array is empty and nothing is added.
        int indices[] = idList.getSelectedIndices();
        
        for (int i = 0; i < indices.length; ++i) {
            String id = ((ResourceId)idListModel.getElementAt(indices[i])).id;
            // New instances get a null linking, so they render with the placeholder icon, and are
            // appended after the existing ones.
            Instance instance = new Instance(null, id);
            listModel.addElement(instance);
        }    
    }
    
    /**
     * Fills the chooser model with the cached ids that are not yet in the instance list. Clearing
     * the model first also removes the please-wait entry.
     */
    private void collectResourceIds(DefaultListModel listModel)
    {
        if (resourceIds == null) {
            HashMap<String, ResourceId> idMap = 
                new HashMap<String, ResourceId>();

            XNode nodes[] = null;
            try {
                // Any failure of the XPath evaluation is swallowed and leaves nodes null. An empty
                // array is then cached and the search is not tried again.
                nodes = XPathUtil.evalAsNodeSet(".//@xml:id", assembly, null);
            } catch (Exception ignored) {
            }
            
            if (nodes != null) {
                // Looping from the last node to the first means a later put overwrites an earlier
                // one, so for an id found on several qualifying elements the entry with the lowest
                // node index is kept.
                for (int i = nodes.length - 1; i >= 0; --i) {
                    Attribute attr = (Attribute)nodes[i];
                    Element elem = attr.element;
                    Name name = elem.getName();

                    // Element names are compared by identity with the constants. A module counts
                    // unless its contentOnly attribute is the token "true"; a missing attribute
                    // yields null and the module is kept.
                    if (name == RESOURCE_ELEM || 
                        (name == MODULE_ELEM && !"true".equals(
                                elem.getNmtokenAttribute(CONTENTONLY_ATTR, null))) || 
                        name == STRUCTURE_ELEM) {

                        idMap.put(attr.value, 
                            new ResourceId(name.localPart, attr.value));
                    }
                }
            }
            
            resourceIds = new ResourceId[idMap.size()];
            idMap.values().toArray(resourceIds);
            
            // An empty or one-element array is already in order, so sorting is skipped.
            if (resourceIds.length > 1) {
                Arrays.sort(resourceIds);
            }
        }
        
        // Ids already present as instances are not offered again, so the chooser cannot add a
        // second instance for the same id.
        String instanceIds[] = getInstanceIds();
        listModel.removeAllElements();
        
        for (int i = 0; i < resourceIds.length; ++i) {
            ResourceId resourceId = resourceIds[i];
            
            if (!StringList.contains(instanceIds, resourceId.id)) {
                listModel.addElement(resourceId);
            }
        }
    }
    
    /**
     * Returns the resource ids of the instance list in model order. Every element of the model
     * must be an Instance.
     */
    private String[] getInstanceIds()
    {
        DefaultListModel listModel = (DefaultListModel)instanceList.getModel();
        int n = listModel.getSize();
        String resourceIds[] = new String[n];
        
        for (int i = 0; i < n; ++i) {
            Instance instance = (Instance)listModel.getElementAt(i);
            resourceIds[i] = instance.resourceId;
        }
        
        return resourceIds;
    }
    
	// -----------------------------------------------------------------
    // Remove instances.
	// -----------------------------------------------------------------
    
    public void removeInstances()
    {
        DefaultListModel listModel = (DefaultListModel)instanceList.getModel();
        int indices[] = instanceList.getSelectedIndices();
        
        // Removing from the highest selected index down keeps the lower indices valid. For
        // selection [1, 3], removing 1 first would shift old 3 to 2; going backward removes 3,
        // then 1.
        for (int i = indices.length - 1; i >= 0; --i) {
            listModel.removeElementAt(indices[i]);
        }
        
        instanceList.clearSelection();
        instanceList.ensureIndexIsVisible(0);
    }
    
	// -----------------------------------------------------------------
    // Change linking.
	// -----------------------------------------------------------------
    
    private static IconResource linkingTargetOnlyIcon;
    private static IconResource linkingSourceOnlyIcon;
    private static IconResource linkingNormalIcon;
    private static IconResource linkingNoneIcon;
    private static PlaceholderIcon noLinkingIcon;

    private static IconResource comboIcon;

    public void changeLinking()
    {
        // The menu is built lazily once and then reused. The names, icons and setLinking_ methods
        // line up by position, from unset through none.
        if (changeLinkingMenu == null) {
            changeLinkingMenu = new JPopupMenu();

            String names[] = {"unset", "targetonly", "sourceonly",
                "normal", "none"};

            Icon icons[] = {noLinkingIcon, 
                            linkingTargetOnlyIcon, 
                            linkingSourceOnlyIcon, linkingNormalIcon, 
                            linkingNoneIcon};

            for (int i = 0; i < names.length; ++i) {
                String name = names[i];
                Icon icon = icons[i];

                JMenuItem item = new JMenuItem(Msg.msg("RE.linking_" + name));
                item.setIcon(icon);
                item.setDisabledIcon(icon);

                item.addActionListener(this);
                // The command setLinking_ plus the name matches one of the five public setLinking_
                // methods below.
                item.setActionCommand("setLinking_" + name);
                
                changeLinkingMenu.add(item);
            }
        }

        Dimension size = changeLinkingMenu.getPreferredSize();

        // The menu opens just below the button with its right edge on the button's right edge. For
        // a 120-pixel button and a 180-pixel menu, x is -60, so the menu reaches left past the
        // button.
        changeLinkingMenu.show(changeLinkingButton,
            changeLinkingButton.getWidth() - size.width,
            changeLinkingButton.getHeight());
    }

    public void setLinking_unset()
    {
        changeLinking(null);
    }

    public void setLinking_targetonly()
    {
        changeLinking(Linking.TARGET_ONLY);
    }

    public void setLinking_sourceonly()
    {
        changeLinking(Linking.SOURCE_ONLY);
    }

    public void setLinking_normal()
    {
        changeLinking(Linking.NORMAL);
    }

    public void setLinking_none()
    {
        changeLinking(Linking.NONE);
    }

    /**
     * Each selected element is replaced by a new Instance with the same resource id and the given
     * linking, where null means unset. Replacing through setElementAt makes the model notify the
     * list, so the changed rows repaint with their new icons.
     */
    private void changeLinking(Linking linking)
    {
        DefaultListModel listModel = (DefaultListModel)instanceList.getModel();
        int indices[] = instanceList.getSelectedIndices();

        for (int i = indices.length - 1; i >= 0; --i) {
            int index = indices[i];
            Instance instance = (Instance)listModel.getElementAt(index);
            listModel.setElementAt(new Instance(linking, instance.resourceId), index);
        }

        instanceList.clearSelection();
        instanceList.ensureIndexIsVisible(0);
    }
    
    public void ok()
    {
        DefaultListModel listModel = (DefaultListModel)instanceList.getModel();
        int n = listModel.getSize();
        
        // Only a new relationship needs at least one instance. An edited one may be saved with all
        // its instances removed.
        if (addingRelationship && n == 0) {
            Alert.showError(
                RelationshipEditor.this, 
                Msg.msg("RE.noInstances"));
            return;
        }
        
        result = new Relationship();
        // relationshipType is null when adding, so a new relationship's type is left null here.
        result.type = relationshipType;
        // Runs of whitespace in the association text are collapsed the way
        // XMLText.collapseWhiteSpace does, so stray spaces and line breaks typed in the field do
        // not reach the result.
        result.association = XMLText.collapseWhiteSpace(
            associationField.getText());
        result.instances = new Instance[n];
        
        for (int i = 0; i < n; ++i) {
            // Instances are copied in the list's current order, which the user may have changed by
            // dragging.
            result.instances[i] = (Instance)listModel.getElementAt(i);
        }
        
        setVisible(false);
        dispose();
    }
    
    public void cancel()
    {
        // Clearing the result makes editRelationship return null after cancel.
        result = null;
        setVisible(false);
        dispose();
    }
    
    /**
     * Passing null for initial starts a new relationship; otherwise initial.instances must be
     * non-null, since it is read without a check. The assembly is kept for the id chooser.
     */
    public Relationship editRelationship(
        Relationship initial, 
        Element assembly)
    {
        this.assembly = assembly;
        
        DefaultListModel listModel = (DefaultListModel)instanceList.getModel();
        
        if (initial != null) {
            addingRelationship = false;
            relationshipType = initial.type;
            associationField.setText(initial.association);
            
            listModel.removeAllElements();
            Instance instances[] = initial.instances;
            for (int i = 0; i < instances.length; ++i) {
                // The list holds the same Instance objects as initial; linking changes replace
                // them in the list rather than altering them.
                listModel.addElement(instances[i]);
            }
        } else {
            addingRelationship = true;
            relationshipType = null;
            associationField.setText("");
            listModel.removeAllElements();
        }
        
        instanceList.clearSelection();
        instanceList.ensureIndexIsVisible(0);

        toggleButtons();

        // The first dialog button becomes the root pane's default, so Enter triggers it.
        getRootPane().setDefaultButton(dialogButtons[0]);

        pack();
        setLocationRelativeTo(dialogAnchor);

        associationField.requestFocus();

        // The result is cleared before the dialog is shown, so a value left over from an earlier
        // use of this editor is never returned. After setVisible(true) returns, result holds
        // whatever ok or cancel set.
        result = null;
        setVisible(true);
        return result;
    }
}

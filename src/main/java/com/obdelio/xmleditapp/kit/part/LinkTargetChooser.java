package com.obdelio.xmleditapp.kit.part;

import com.obdelio.guiutil.DialogUtil;
import com.obdelio.util.Preferences;
import com.obdelio.util.StringUtil;
import com.obdelio.xml.doc.Constants;
import com.obdelio.xml.doc.Document;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmleditapp.cmd.link.Anchor;
import com.obdelio.xmleditapp.cmd.link.AnchorChooser;
import com.obdelio.xmleditapp.cmd.link.AnchorSet;
import com.obdelio.xmleditapp.cmd.link.LinkContext;

import java.awt.Container;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;

/**
 * AnchorChooser whose link type row also holds the add-link toggle button. It remembers, per
 * document configuration, the last selected link type.
 */
final class LinkTargetChooser extends AnchorChooser {
    private LinkPane linkPane;
    private JToggleButton addLinkButton;

    private String docConfigName;

    private static final Anchor[] NO_ANCHORS = new Anchor[0];

    public LinkTargetChooser(LinkPane linkPane, int visibleRowCount, int columns) {
        super(visibleRowCount, columns, 3);
        this.linkPane = linkPane;
    }

    /**
     * The combo width comes from a prototype of columns - 4 'x' characters, with a minimum of 8.
     * For example, columns 20 gives 16 characters and columns 10 gives 8.
     */
    protected Container createLinkTypePane(int columns) {
        JToolBar tb = new JToolBar();

        addLinkButton = new JToggleButton(new ImageIcon(LinkTargetChooser.class.getResource("addLink.png")));
        tb.add(addLinkButton);
        tb.addSeparator();

        typeCombo = new JComboBox<>();
        typeCombo.setEditable(false);
        StringBuilder sb = new StringBuilder();
        columns -= 4;
        if (columns < 8) {
            columns = 8;
        }
        while (columns > 0) {
            sb.append('x');
            --columns;
        }
        typeCombo.setPrototypeDisplayValue(sb.toString());
        typeCombo.setActionCommand("selectType");
        typeCombo.addActionListener(this);
        tb.add(typeCombo);
        
        DialogUtil.configureToolBar(tb);
        return tb;
    }

    public JToggleButton getAddLinkButton() {
        return addLinkButton;
    }

    public JButton getViewContextButton() {
        return viewContextButton;
    }

    public JButton getCheckLinksButton() {
        return checkLinksButton;
    }

    public void preFillForm(Document doc) {
        // Always starts from an empty form. With no document, or no link context, the form stays
        // as clearForm left it.
        clearForm();
        if (doc == null) {
            return;
        }

        linkContext = (LinkContext)
            doc.getProperty(LinkContext.LINK_CONTEXT_PROPERTY);
        if (linkContext == null) {
            return;
        }

        docURL = doc.getSourceURL();
        docConfigName = (String)
            doc.getProperty(Constants.CONFIGURATION_NAME_PROPERTY);

        // The local anchor set starts with no anchors.
        localAnchorSet = new AnchorSet(docURL, linkContext.linkScheme,
                NO_ANCHORS, null);

        updateTypeCombo(false);

        contextCombo.setEnabled(true);
        updateContextCombo();

        viewContextButton.setEnabled(true);
        checkLinksButton.setEnabled(true);
        addContextButton.setEnabled(true);

        updateContextButtons();
    }

    protected void selectType() {
        // Ignores the action events fired while updateTypeCombo fills the combo.
        if (updatingTypeCombo) {
            return;
        }

        super.selectType();

        // Remember the last selected link type for this document
        // configuration.
        if (docConfigName != null) {
            Preferences prefs = linkPane.getApp().getPreferences();

            // The preference is a flat list of pairs: a configuration name followed by a link type
            // label.
            prefs.putStrings("lastSelectedLinkTypes",
                             addPair(prefs.getStrings("lastSelectedLinkTypes", 
                                                      StringUtil.EMPTY_LIST),
                                     docConfigName,
                                     linkContext.linkType.getLabel()));
        }

        if (!list.isEnabled()) {
            // The anchor list is disabled: notify the context change
            // listeners of the active view instead.
            DocumentView view = linkPane.getApp().getActiveDocumentView();
            if (view != null) {
                view.notifyContextChangeListeners();
            }
        }
    }

    // Adds a new pair of strings to a previously added pair of strings.
    //
    // @param map a non null array of strings holding the internal
    // representation of this object
    // @param name the name of a pair
    // @param value the associated value
    // @return a new internal representation. May reuse @p map or be
    // completely new
    private static final String[] addPair(String[] map, String name, 
                                          String value) {
        // Names sit at even indices, each followed by its value, so map must have an even length.
        // Example: {"a","x"} with name "b" and value "y" gives a new {"a","x","b","y"}, while name
        // "a" overwrites "x" in place and returns the same array.
        final int size = map.length;
        for (int i = 0;  i < size;  i += 2) {
            if (map[i].equals(name)) {
                map[i + 1] = value;
                return map;
            }
        }

        String[] newMap = new String[size + 2];
        System.arraycopy(map, 0, newMap, 0, size);
        newMap[size] = name;
        newMap[size + 1] = value;

        return newMap;
    }

    protected void updateAnchors() {
        if (list.isEnabled()) {
            super.updateAnchors();
        } else {
            filterAnchors(null);
        }
    }

    public void clearForm() {
        super.clearForm();
        // Without docConfigName, selectType records no preference until preFillForm sets it again.
        docConfigName = null;
    }
}

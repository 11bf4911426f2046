/*
 * Modal dialog for choosing one of several ConversionStylesheets groups and managing that group's
 * XSLT and CSS lists: adding existing stylesheets, creating new ones with the current entry as
 * template, editing them and removing them. editStylesheets fills the top combo and blocks in
 * setVisible until ok or cancel. Each selection change refills the lower combos, sets the button
 * states and writes the chosen index back into the selected group. Every add, create and remove
 * replaces the group's xslt or css array and rebuilds the matching combo model. A new
 * customization is written to disk as UTF-8 before it joins the list, and an edit opens either the
 * in-app customizer or an external helper application.
 */
package com.obdelio.xmleditapp.kit.part;

import com.obdelio.guiutil.Alert;
import com.obdelio.guiutil.DialogBase;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.helperapps.HelperApplications;
import com.obdelio.util.ArrayUtil;
import com.obdelio.util.FileUtil;
import com.obdelio.util.SystemUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.xslcustom.Customizer;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.Timer;
import javax.swing.plaf.metal.MetalComboBoxUI;

public final class ConversionStylesheetsEditor extends DialogBase {
    private JComboBox stylesheetsCombo;
    private JComboBox xsltCombo;
    private JButton addXSLTButton;
    private JButton createXSLTButton;
    private JButton editXSLTButton;
    private JButton removeXSLTButton;

    private CSSPanel cssForm;
    private JComboBox cssCombo;
    private JButton addCSSButton;
    private JButton createCSSButton;
    private JButton editCSSButton;
    private JButton removeCSSButton;

    /**
     * Holds the array last passed to editStylesheets; its elements are the objects shown in
     * stylesheetsCombo.
     */
    private ConversionStylesheets[] stylesheetsList;
    /**
     * Result of the last editStylesheets call: ok sets it to true and cancel sets it to false, and
     * it is read after the modal setVisible returns.
     */
    private boolean ok;

    public ConversionStylesheetsEditor(Dialog owner, String title) {
        super(owner, title, true);
        // Set after the super call, which requested a modal dialog; DOCUMENT_MODAL blocks input
        // only to windows of the same document hierarchy rather than the whole application.
        setModalityType(Dialog.ModalityType.DOCUMENT_MODAL);
        initialize(owner, 90);
    }

    public ConversionStylesheetsEditor(Component topLevel, String title) {
        super(topLevel, title, true);
        setModalityType(Dialog.ModalityType.DOCUMENT_MODAL);
        initialize(topLevel, 90);
    }

    /**
     * Builds three rows in one GridBag column: the group combo, the XSLT panel and the CSS panel.
     * The constraint object c is reused, so weightx 1.0 and insets.top 20, set for row 1, carry
     * over to row 2, and insets.bottom 10 applies only to the last row.
     */
    protected Component createForm() {
        JPanel form = new JPanel(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.insets.top = 10;
        c.insets.left = 10;
        c.insets.right = 10;

        // Populated by editStylesheets().
        stylesheetsCombo = new JComboBox();
        stylesheetsCombo.setEditable(false);
        stylesheetsCombo.setMaximumRowCount(15);
        stylesheetsCombo.addActionListener(this);
        // Each action command set in this form equals the name of one of the public methods of
        // this class.
        stylesheetsCombo.setActionCommand("stylesheetsChanged");
        c.gridx = 0;
        c.gridy = 0;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.anchor = GridBagConstraints.CENTER;
        form.add(stylesheetsCombo, c);

        JPanel xsltPanel = new JPanel(new GridBagLayout());
        xsltPanel.setBorder(BorderFactory.createTitledBorder(
                Msg.msg("CSE.xslt")));
        c.gridy++;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1.0;
        c.anchor = GridBagConstraints.WEST;
        c.insets.top = 20;
        form.add(xsltPanel, c);

        cssForm = new CSSPanel();
        cssForm.setBorder(BorderFactory.createTitledBorder(Msg.msg("CSE.css")));
        c.gridy++;
        c.insets.bottom = 10;
        form.add(cssForm, c);

        // Each panel uses a seven-column grid. The combo spans all seven columns on row 0. Row 1
        // alternates four buttons with three glue cells, and the glue cells' weightx of 1.0 takes
        // the spare width, so the buttons spread evenly across the row.
        GridBagConstraints t = new GridBagConstraints();
        t.insets.top = 5;
        t.insets.left = 5;
        t.insets.right = 5;
        t.anchor = GridBagConstraints.WEST;

        // Stylesheet combo.
        xsltCombo = new JComboBox();
        // The Metal combo UI is installed on this combo only on macOS; other platforms keep their
        // default UI.
        if (SystemUtil.IS_MAC_OS) {
            xsltCombo.setUI(new MetalComboBoxUI());
        }
        xsltCombo.setEditable(false);
        xsltCombo.addActionListener(this);
        xsltCombo.setActionCommand("xsltChanged");
        t.gridx = 0;
        t.gridy = 0;
        t.gridwidth = 7;
        t.fill = GridBagConstraints.HORIZONTAL;
        t.weightx = 1.0;
        xsltPanel.add(xsltCombo, t);

        // Add button.
        addXSLTButton = new JButton(DialogUtil.buttonLabel(Msg.msg("CSE.add")));
        addXSLTButton.addActionListener(this);
        addXSLTButton.setActionCommand("addXSLT");
        t.gridx = 0;
        t.gridy++;
        t.gridwidth = 1;
        t.fill = GridBagConstraints.NONE;
        t.weightx = 0.0;
        // From here on, the bottom inset pads only the button row; the combo row above was added
        // with the default inset of 0.
        t.insets.bottom = 5;
        xsltPanel.add(addXSLTButton, t);

        // Glue.
        Component glue = Box.createHorizontalGlue();
        t.gridx++;
        t.fill = GridBagConstraints.HORIZONTAL;
        t.weightx = 1.0;
        xsltPanel.add(glue, t);

        // Create button
        createXSLTButton = new
            JButton(DialogUtil.buttonLabel(Msg.msg("CSE.create")));
        createXSLTButton.addActionListener(this);
        createXSLTButton.setActionCommand("createXSLT");
        t.gridx++;
        t.fill = GridBagConstraints.NONE;
        t.weightx = 0.0;
        xsltPanel.add(createXSLTButton, t);

        // Glue.
        glue = Box.createHorizontalGlue();
        t.gridx++;
        t.fill = GridBagConstraints.HORIZONTAL;
        t.weightx = 1.0;
        xsltPanel.add(glue, t);

        // Edit button.
        editXSLTButton = new JButton(DialogUtil.buttonLabel(Msg.msg("CSE.edit")));
        editXSLTButton.addActionListener(this);
        editXSLTButton.setActionCommand("editXSLT");
        t.gridx++;
        t.fill = GridBagConstraints.NONE;
        t.weightx = 0.0;
        xsltPanel.add(editXSLTButton, t);

        // Glue.
        glue = Box.createHorizontalGlue();
        t.gridx++;
        t.fill = GridBagConstraints.HORIZONTAL;
        t.weightx = 1.0;
        xsltPanel.add(glue, t);

        // Remove button.
        removeXSLTButton = new
            JButton(DialogUtil.buttonLabel(Msg.msg("CSE.remove")));
        removeXSLTButton.addActionListener(this);
        removeXSLTButton.setActionCommand("removeXSLT");
        t.gridx++;
        t.fill = GridBagConstraints.NONE;
        t.weightx = 0.0;
        xsltPanel.add(removeXSLTButton, t);

        //----------------------------------------------------------------------
 
        t = new GridBagConstraints();
        t.insets.top = 5;
        t.insets.left = 5;
        t.insets.right = 5;
        t.anchor = GridBagConstraints.WEST;

        // Stylesheet combo.
        cssCombo = new JComboBox();
        if (SystemUtil.IS_MAC_OS) {
            cssCombo.setUI(new MetalComboBoxUI());
        }
        cssCombo.setEditable(false);
        cssCombo.addActionListener(this);
        cssCombo.setActionCommand("cssChanged");
        t.gridx = 0;
        t.gridy = 0;
        t.gridwidth = 7;
        t.fill = GridBagConstraints.HORIZONTAL;
        t.weightx = 1.0;
        cssForm.add(cssCombo, t);

        // Add button.
        addCSSButton = new JButton(DialogUtil.buttonLabel(Msg.msg("CSE.add")));
        addCSSButton.addActionListener(this);
        addCSSButton.setActionCommand("addCSS");
        t.gridx = 0;
        t.gridy++;
        t.gridwidth = 1;
        t.fill = GridBagConstraints.NONE;
        t.weightx = 0.0;
        t.insets.bottom = 5;
        cssForm.add(addCSSButton, t);

        // Glue.
        glue = Box.createHorizontalGlue();
        t.gridx++;
        t.fill = GridBagConstraints.HORIZONTAL;
        t.weightx = 1.0;
        cssForm.add(glue, t);

        // Create button
        createCSSButton = new JButton(DialogUtil.buttonLabel(Msg.msg("CSE.create")));
        createCSSButton.addActionListener(this);
        createCSSButton.setActionCommand("createCSS");
        t.gridx++;
        t.fill = GridBagConstraints.NONE;
        t.weightx = 0.0;
        cssForm.add(createCSSButton, t);

        // Glue.
        glue = Box.createHorizontalGlue();
        t.gridx++;
        t.fill = GridBagConstraints.HORIZONTAL;
        t.weightx = 1.0;
        cssForm.add(glue, t);

        // Edit button.
        editCSSButton = new JButton(DialogUtil.buttonLabel(Msg.msg("CSE.edit")));
        editCSSButton.addActionListener(this);
        editCSSButton.setActionCommand("editCSS");
        t.gridx++;
        t.fill = GridBagConstraints.NONE;
        t.weightx = 0.0;
        cssForm.add(editCSSButton, t);

        // Glue.
        glue = Box.createHorizontalGlue();
        t.gridx++;
        t.fill = GridBagConstraints.HORIZONTAL;
        t.weightx = 1.0;
        cssForm.add(glue, t);

        // Remove button.
        removeCSSButton = new JButton(DialogUtil.buttonLabel(Msg.msg("CSE.remove")));
        removeCSSButton.addActionListener(this);
        removeCSSButton.setActionCommand("removeCSS");
        t.gridx++;
        t.fill = GridBagConstraints.NONE;
        t.weightx = 0.0;
        cssForm.add(removeCSSButton, t);

        return form;
    }

    /**
     * Hides its contents by painting the background over its whole area instead of painting the
     * children. Unlike setVisible(false), this keeps the panel's size in the layout, so the dialog
     * does not change shape when switching between groups with and without CSS.
     */
    private static final class CSSPanel extends JPanel {
        private boolean hidden;

        public CSSPanel() {
            super(new GridBagLayout());
        }

        public boolean isHidden() {
            return hidden;
        }

        public void setHidden(boolean value) {
            // Repaints only when the value really changes, so repeated calls with the same value
            // do nothing.
            if (value != hidden) {
                hidden = value;
                repaint();
            }
        }

        public void paint(Graphics g) {
            if (hidden) {
                g.setColor(getBackground());
                g.fillRect(0, 0, getWidth(), getHeight());
            } else {
                super.paint(g);
            }
        }
    }

    //--------------------------------------------------------------------------

    public void stylesheetsChanged() {
        // Reloads both lower combos from the newly selected group. Button states are not set here;
        // setSelectedIndex makes each combo fire its action event, which runs xsltChanged or
        // cssChanged.
        ConversionStylesheets v =
            (ConversionStylesheets) stylesheetsCombo.getSelectedItem();

        if (v != null) {
            xsltCombo.setModel(new
                DefaultComboBoxModel(v.xslt));
            xsltCombo.setSelectedIndex(v.selectedXSLT);

            // A null css array marks a group without CSS. The empty model keeps the previous
            // group's items from showing, and the CSS combo and buttons are disabled explicitly.
            if (v.css == null) {
                cssCombo.setModel(new DefaultComboBoxModel());
                cssCombo.setEnabled(false);

                addCSSButton.setEnabled(false);
                createCSSButton.setEnabled(false);
                editCSSButton.setEnabled(false);
                removeCSSButton.setEnabled(false);

                cssForm.setHidden(true);
            } else {
                cssForm.setHidden(false);
                cssCombo.setEnabled(true);
                cssCombo.setModel(new
                    DefaultComboBoxModel(v.css));
                cssCombo.setSelectedIndex(v.selectedCSS);
            }
        }
    }

    /**
     * Writes the combo's index back into the group so the choice survives switching groups, then
     * sets the XSLT buttons. Add needs a user property name on the group, and create also needs a
     * customizable current entry. Edit and remove follow isEditable of the current entry. Example:
     * a group with no user property name and an editable entry gets add and create disabled and
     * edit and remove enabled.
     */
    public void xsltChanged() {
        ConversionStylesheets v =
            (ConversionStylesheets) stylesheetsCombo.getSelectedItem();

        if (v != null) {
            v.selectedXSLT = xsltCombo.getSelectedIndex();
            ConversionStylesheet s = v.xslt[v.selectedXSLT];

            boolean user = (v.userXSLTPropertyName != null);
            addXSLTButton.setEnabled(user);
            createXSLTButton.setEnabled(user && s.isCustomizable());
            boolean u = s.isEditable();
            editXSLTButton.setEnabled(u);
            removeXSLTButton.setEnabled(u);
        }
    }

    /**
     * Same rules as xsltChanged, applied to the CSS row using selectedCSS and userCSSPropertyName.
     */
    public void cssChanged() {
        ConversionStylesheets v =
            (ConversionStylesheets) stylesheetsCombo.getSelectedItem();

        if (v != null) {
            v.selectedCSS = cssCombo.getSelectedIndex();
            ConversionStylesheet s = v.css[v.selectedCSS];

            boolean user = (v.userCSSPropertyName != null);
            addCSSButton.setEnabled(user);
            createCSSButton.setEnabled(user && s.isCustomizable());
            boolean u = s.isEditable();
            editCSSButton.setEnabled(u);
            removeCSSButton.setEnabled(u);
        }
    }

    //--------------------------------------------------------------------------

    public void addXSLT() {
        // Lets the user pick an existing stylesheet and adds it to the selected group; if the
        // chooser returns null, nothing changes.
        ConversionStylesheets v =
            (ConversionStylesheets) stylesheetsCombo.getSelectedItem();

        if (v != null) {
            ConversionStylesheetChooser chooser =
                new ConversionStylesheetChooser(this);

            // The first chooser argument is false in the XSLT methods and true in the CSS ones.
            // The second is true only in the create methods, which also pass a proposed system id.
            ConversionStylesheet newStylesheet =
                chooser.chooseStylesheet(false, false, null);

            if (newStylesheet != null) {
                doAddXSLT(v, newStylesheet);
            }
        }
    }

    // <newStylesheet> is non-null.
    private void doAddXSLT(ConversionStylesheets v,
              ConversionStylesheet newStylesheet) {
        // A stylesheet whose system id is already listed is rejected; contains has already shown
        // the error.
        if (contains(v.xslt, newStylesheet)) {
            return;
        }

        v.xslt = ArrayUtil.append(v.xslt, newStylesheet);
        // Sorting uses the elements' natural order, which requires them to be Comparable, and it
        // moves the new entry, so its index is looked up afterwards. Example: [A, C] plus B
        // becomes [A, C, B], sorts to [A, B, C], and selectedXSLT becomes 1.
        Arrays.sort(v.xslt);
        v.selectedXSLT = ArrayUtil.find(v.xslt, newStylesheet);

        // DefaultComboBoxModel copies the array it is given, so the model must be rebuilt after
        // each change to v.xslt.
        xsltCombo.setModel(new DefaultComboBoxModel(v.xslt));
        xsltCombo.setSelectedIndex(v.selectedXSLT);
    }

    /**
     * Tests for duplicates by exact system id string, so two different spellings of one location
     * count as distinct. On a match it also shows an error naming the existing entry, so callers
     * only need to return.
     */
    private boolean contains(ConversionStylesheet[] xslt,
                             ConversionStylesheet newStylesheet) {
        ConversionStylesheet dup = null;
        String uri = newStylesheet.systemId;

        for (ConversionStylesheet s : xslt) {
            if (uri.equals(s.systemId)) {
                dup = s;
                break;
            }
        }

        if (dup == null) {
            return false;
        }

        Alert.showError(this, Msg.msg(
                "CSE.stylesheetAlreadyAdded", dup.systemId, dup.label));
        return true;
    }

    //--------------------------------------------------------------------------

    public void createXSLT() {
        // Creates a new stylesheet from the current XSLT entry. The chooser proposes the current
        // system id, the template text gets a stylesheet-label instruction carrying the new label,
        // the file is written, and only then is the entry added. If any step returns null or
        // fails, the group is left unchanged.
        ConversionStylesheets v =
            (ConversionStylesheets) stylesheetsCombo.getSelectedItem();

        if (v == null) {
            return;
        }

        ConversionStylesheet protoStylesheet =
            (ConversionStylesheet) xsltCombo.getSelectedItem();

        if (protoStylesheet == null) {
            return;
        }

        ConversionStylesheetChooser chooser =
            new ConversionStylesheetChooser(this);

        String proposedSystemId = protoStylesheet.systemId;
        ConversionStylesheet newStylesheet = chooser.chooseStylesheet(false,
                                               true, proposedSystemId);
        if (newStylesheet == null) {
            return;
        }

        String protoStylesheetSource = protoStylesheet.getCustomizationTemplate();

        // Inserts the label right after the first ?>, which is normally the end of the XML
        // declaration. Example: <?xml version="1.0"?><xsl:stylesheet ...> with the label Mine
        // becomes <?xml version="1.0"?>, a newline, <?stylesheet-label Mine?><xsl:stylesheet ...>.
        // A template with no ?> is saved without a label.
        int i = protoStylesheetSource.indexOf("?>");
        if (i >= 0) {
            StringBuilder buf = new StringBuilder();
            buf.append(protoStylesheetSource.substring(0, i+2));
            buf.append("\n<?stylesheet-label ");
            buf.append(newStylesheet.label);
            buf.append("?>");
            buf.append(protoStylesheetSource.substring(i+2));
            protoStylesheetSource = buf.toString();
        }

        // The file is saved before doAddXSLT runs, so the list never names a file that was not
        // written. doAddXSLT can still reject the entry as a duplicate after the file exists.
        if (!saveNewCustomization(protoStylesheetSource,
                                  newStylesheet.systemId)) {
            return;
        }

        doAddXSLT(v, newStylesheet);
    }

    /**
     * Returns true only after the source has been written as UTF-8 to the local file behind
     * systemId. A null source, a malformed URL, or a URL that URLUtil maps to no file returns
     * false without a message; a write failure shows an error with the file and the reason.
     */
    private boolean saveNewCustomization(String source, String systemId) {
        if (source == null) {
            return false;
        }

        File file = null;
        try {
            file = URLUtil.urlToFile(new URL(systemId));
        } catch (MalformedURLException e) {
        }
        if (file == null) {
            return false;
        }

        String encoding = "UTF-8";
        String error = null;

        try {
            FileUtil.saveString(source, file, encoding);
        } catch (IOException e) {
	    error = ThrowableUtil.reason(e);
        }

        if (error != null) {
            Alert.showError(this, Msg.msg("CSE.cannotSaveNewCustomization",
                                          file, error));
            return false;
        }

        return true;
    }

    /**
     * Bit 0x1 of flags forces the external editor. Otherwise, a local file whose label loads as
     * non-null opens in the customizer, and everything else, including URLs with no local file,
     * goes to the helper application. createXSLT writes such a label instruction into the files it
     * creates.
     */
    public void editXSLT(int flags) {
        ConversionStylesheets v =
            (ConversionStylesheets) stylesheetsCombo.getSelectedItem();

        if (v == null) {
            return;
        }

        ConversionStylesheet s = (ConversionStylesheet) xsltCombo.getSelectedItem();
        if (s == null) {
            return;
        }

        URL url = null;
        try {
            url = new URL(s.systemId);
        } catch (MalformedURLException e) {
        }
        if (url == null) {
            return;
        }   
        // Null when the URL does not map to a local file; only the customizer path uses the file.
        File stylesheetFile = URLUtil.urlToFile(url);

        boolean customizable = false;

        if ((flags & 0x1) == 0) {
            if (stylesheetFile != null) {
                String label =
                    ConversionStylesheetChooser.loadStylesheetLabel(stylesheetFile);
                if (label != null) {
                    customizable = true;
                }
            }
        }

        if (customizable) {
            startCustomizer(v, stylesheetFile);
        } else {
            invokeStylesheetEditor(url, this);
        }
    }

    /**
     * Passes the group's parameter and attribute-set documentation, together with docBase, to the
     * customizer. The file is then opened from a one-shot Swing Timer, so the open runs on the
     * event thread about 250 ms after this method returns and editXSLT does not wait for it.
     */
    private void startCustomizer(ConversionStylesheets v, File stylesheetFile) {
        final Customizer customizer = new Customizer(false);

        customizer.setParametersDocumentation(v.paramsDoc, v.docBase);
        customizer.setAttributeSetsDocumentation(v.attrSetsDoc, v.docBase);

        Timer timer = new Timer(250, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                customizer.open(stylesheetFile);
            }
        });
        timer.setRepeats(false);
        timer.start();
    }

    /**
     * Looks up a helper command for the URL and runs it; returns false when no command is found.
     * The callers in this class ignore the result.
     */
    private static boolean invokeStylesheetEditor(URL systemId,
                                                  Component topLevel) {
        String cmdSpec = HelperApplications.findByURIExtension(
                systemId, 16, topLevel);
        if (cmdSpec == null) {
            return false;
        }

        return HelperApplications.doInvokeCommand(cmdSpec, topLevel);
    }

    /**
     * Removes the selected XSLT entry after the user confirms, then selects the first remaining
     * entry. A negative index, meaning no selection, does nothing.
     */
    public void removeXSLT() {
        ConversionStylesheets v =
            (ConversionStylesheets) stylesheetsCombo.getSelectedItem();

        if (v == null) {
            return;
        }

        int selected = xsltCombo.getSelectedIndex();
        if (selected >= 0) {
            ConversionStylesheet s = v.xslt[selected];

            if (Alert.confirm(this, Msg.msg(
                   "CSE.confirmRemove", s.label, s.systemId))) {
                v.xslt = ArrayUtil.removeAt(v.xslt, selected);
                v.selectedXSLT = 0;

                xsltCombo.setModel(new
                    DefaultComboBoxModel(v.xslt));
                xsltCombo.setSelectedIndex(v.selectedXSLT);
            }
        }
    }

    //--------------------------------------------------------------------------

    public void addCSS() {
        // CSS counterpart of addXSLT, with the chooser's first argument set to true.
        ConversionStylesheets v =
            (ConversionStylesheets) stylesheetsCombo.getSelectedItem();

        if (v != null) {
            ConversionStylesheetChooser chooser =
                new ConversionStylesheetChooser(this);

            ConversionStylesheet newStylesheet =
                chooser.chooseStylesheet(true, false, null);

            if (newStylesheet != null) {
                doAddCSS(v, newStylesheet);
            }
        }
    }

    // <newStylesheet> is non-null.
    private boolean doAddCSS(ConversionStylesheets v,
              ConversionStylesheet newStylesheet) {
        // Same steps as doAddXSLT, applied to the css array. The returned flag tells whether the
        // entry was added, and the callers in this class ignore it.
        if (contains(v.css, newStylesheet)) {
            return false;
        }

        v.css = ArrayUtil.append(v.css, newStylesheet);
        Arrays.sort(v.css);
        v.selectedCSS = ArrayUtil.find(v.css, newStylesheet);

        cssCombo.setModel(new DefaultComboBoxModel(v.css));
        cssCombo.setSelectedIndex(v.selectedCSS);

        return true;
    }

    /**
     * Like createXSLT, but the template is saved unchanged, with no label instruction inserted.
     */
    public void createCSS() {
        ConversionStylesheets v =
            (ConversionStylesheets) stylesheetsCombo.getSelectedItem();

        if (v == null) {
            return;
        }

        ConversionStylesheet protoStylesheet =
            (ConversionStylesheet) cssCombo.getSelectedItem();

        if (protoStylesheet == null) {
            return;
        }

        ConversionStylesheetChooser chooser =
            new ConversionStylesheetChooser(this);

        String proposedSystemId = protoStylesheet.systemId;
        ConversionStylesheet newStylesheet = chooser.chooseStylesheet(true, true,
                                                   proposedSystemId);
        if (newStylesheet == null) {
            return;
        }

        if (!saveNewCustomization(protoStylesheet.getCustomizationTemplate(),
                                  newStylesheet.systemId)) {
            return;
        }

        doAddCSS(v, newStylesheet);
    }

    /**
     * Always uses the external helper, never the customizer. It needs no selected group because it
     * reads only the CSS combo.
     */
    public void editCSS() {
        ConversionStylesheet s = (ConversionStylesheet) cssCombo.getSelectedItem();
        if (s == null) {
            return;
        }

        URL url = null;
        try {
            url = new URL(s.systemId);
        } catch (MalformedURLException e) {
        }
        if (url == null) {
            return;
        }

        invokeStylesheetEditor(url, this);
    }

    /**
     * CSS counterpart of removeXSLT, resetting selectedCSS to the first entry.
     */
    public void removeCSS() {
        ConversionStylesheets v =
            (ConversionStylesheets) stylesheetsCombo.getSelectedItem();

        if (v == null) {
            return;
        }

        int selected = cssCombo.getSelectedIndex();
        if (selected >= 0) {
            ConversionStylesheet s = v.css[selected];

            if (Alert.confirm(this, Msg.msg(
                    "CSE.confirmRemove", s.label, s.systemId))) {
                v.css = ArrayUtil.removeAt(v.css, selected);
                v.selectedCSS = 0;

                cssCombo.setModel(new DefaultComboBoxModel(v.css));
                cssCombo.setSelectedIndex(v.selectedCSS);
            }
        }
    }

    //--------------------------------------------------------------------------

    public void ok() {
        // The flag is set before hiding, because setVisible(false) ends the modal wait in
        // editStylesheets, which then returns this flag.
        ok = true;
        setVisible(false);
        dispose();
    }

    public void cancel() {
        // Changes already made to the groups, and files already written by create, are not undone
        // here.
        ok = false;
        setVisible(false);
        dispose();
    }

    //--------------------------------------------------------------------------

    public boolean editStylesheets(ConversionStylesheets[] stylesheetsList,
                                   int selectedStylesheetsIdx) {
        // Shows the dialog for the given groups and blocks until ok or cancel. The groups' arrays
        // and selected indexes change directly while the dialog is open, so the caller sees the
        // edits whichever button closes it; the return value only tells which button it was.
        this.stylesheetsList = stylesheetsList;

        stylesheetsCombo.setModel(new
            DefaultComboBoxModel(stylesheetsList));
        // Selecting the group fires the combo's action event, which runs stylesheetsChanged and
        // fills the lower rows before the dialog is shown.
        stylesheetsCombo.setSelectedIndex(selectedStylesheetsIdx);

        // Makes the Enter key press dialogButtons[0].
        getRootPane().setDefaultButton(dialogButtons[0]);

        pack();
        setLocationRelativeTo(dialogAnchor);

        stylesheetsCombo.requestFocus();
        // The dialog is modal, so this call returns only after ok or cancel hides it.
        setVisible(true);

        return ok;
    }

    /**
     * Still valid after the dialog is disposed, because the combo keeps its selection.
     */
    public int getSelectedStylesheetsIndex() {
        return stylesheetsCombo.getSelectedIndex();
    }
}

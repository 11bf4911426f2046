/*
 * Shows a modal dialog for inserting or editing one index term. The term has up to three levels
 * with sort keys, a type chosen by radio buttons (singular, zone, start range, end range, see) and
 * up to three see-also levels. The caller calls edit, which copies the given IndexTerm into the
 * fields, selects its type and blocks in setVisible until ok or cancel hides the dialog, then
 * returns result. Each type button runs typeSelected, which enables only the fields that type
 * uses; ok reads back the same subset, validates it and either stores a new term or points at the
 * bad field. The pick buttons open choosers fed by term, range-name and ID lists, gathered lazily
 * from the document and the other members of its document set and cached until the next edit.
 */
package com.obdelio.xmleditapp.cmd.edit;

import com.obdelio.guiutil.Alert;
import com.obdelio.guiutil.DialogBase;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.ItemSelectorDialog;
import com.obdelio.guiutil.ItemsSelector;
import com.obdelio.guiutil.ZebraRenderer;
import com.obdelio.util.ArrayUtil;
import com.obdelio.util.ObjectUtil;
import com.obdelio.util.StringUtil;
import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.load.DocumentCache;
import com.obdelio.xml.validate.DocumentType;
import com.obdelio.xml.validate.DocumentTypeUtil;
import com.obdelio.xmleditapp.docset.DocumentSet;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.border.Border;

/**
 * An 'Edit index term' modal dialog.
 */
public final class IndexTermEditor extends DialogBase
{
    // Constructor arguments "features".

    // This decides whether one can have/edit a zone property. Setting/editing
    // this property requires choosing one or more elements from the entire
    // document.
    public static final int HAS_ZONE = 1;
    // Decides whether see and see-also have multiple levels i.e. 2 or 3
    // terms.
    public static final int HAS_MULTI_LEVEL_SEE = 1 << 1;
    // Decides whether range names are checked to catch mismatches between
    // start and end ranges.
    public static final int CHECK_RANGE_NAME = 1 << 2;

    /**
     * Bit set of the HAS_ZONE, HAS_MULTI_LEVEL_SEE and CHECK_RANGE_NAME flags combined with |,
     * e.g. HAS_ZONE | CHECK_RANGE_NAME gives 5. The form builders, the see pickers and ok each
     * test single bits of it, and because it is final, one instance always uses the same mix of
     * features.
     */
    public final int features;

    // ---------------------------------------------------------------------
    // GUI components
    // ---------------------------------------------------------------------

    private JTextField term1Field;
    /**
     * An empty level reads back as null through fieldText, and the term picker writes "" into
     * these fields when the chosen term has fewer levels.
     */
    private JTextField term2Field;
    private JTextField term3Field;

    /**
     * Its action command "pickTerm" matches the callback method name, as does the command of every
     * other button and type toggle in this class.
     */
    private JButton pickTermButton;// choose [Term]
    /**
     * Sort keys for the three term levels, laid out in the row under the term fields in matching
     * grid columns; ok reads them only when the type keeps a term.
     */
    private JTextField sortAs1Field;
    private JTextField sortAs2Field;
    private JTextField sortAs3Field;

    /**
     * Makes the type buttons mutually exclusive; zoneToggle joins it only when HAS_ZONE is set,
     * which is also the only case where it is laid out.
     */
    private ButtonGroup typeGroup;
    private JRadioButton singularToggle;
    private JRadioButton zoneToggle;
    private JRadioButton startRangeToggle;
    private JRadioButton endRangeToggle;
    private JRadioButton seeToggle;

    /**
     * Space-joined IDs, split again in ok; the field is created even without HAS_ZONE, so
     * typeSelected and edit can use it without null checks.
     */
    private JTextField zoneField;
    private JButton pickZoneButton;// choose [ZoneIDs]

    /**
     * Start and end range names both map to IndexTerm.rangeName; edit fills the one matching the
     * term's type and clears the other.
     */
    private JTextField startRangeField;
    private JTextField endRangeField;

    /**
     * Without HAS_MULTI_LEVEL_SEE only see1Field is laid out and holds the whole target term as
     * one string; see2Field and see3Field still exist off screen and are kept empty by pickSee.
     */
    private JTextField see1Field;
    private JTextField see2Field;
    private JTextField see3Field;

    private JButton pickSeeButton;// choose [See]

    /**
     * Same layout rule as the see fields: one wide field in single-level mode, three fields with
     * bullets otherwise.
     */
    private JTextField seeAlso1Field;
    private JTextField seeAlso2Field;
    private JTextField seeAlso3Field;

    private JButton pickSeeAlsoButton;// choose [See also]

    // ---------------------------------------------------------------------
    // Variables
    // ---------------------------------------------------------------------

    private IndexTerm editedIndexTerm;
    /**
     * Chooses the dialog title and, in ok, forces a result even when no field was changed.
     */
    private boolean inserting;
    /**
     * Supplies listIndexTerms for each document scanned; when null, the term and range-name lists
     * stay empty.
     */
    private EditIndexTermBase invoker;
    /**
     * When null, listIndexTerms and doLoadIds find nothing, so every chooser opens on an empty
     * list.
     */
    private Document document;// contextual [may be null]

    /**
     * Set by ok or cancel and returned by edit: the new term, or null when cancelled or when an
     * edit changed nothing.
     */
    private IndexTerm result;// or null

    // Lazily initialized.

    private Term[] loadedTerms;
    /**
     * Filled together with loadedTerms in one scan by loadIndexTerms; edit resets all three
     * caches.
     */
    private String[] loadedRangeNames;
    private String[] loadedIDs;

    // ---------------------------------------------------------------------
    // Constructors 
    // ---------------------------------------------------------------------

    public IndexTermEditor(Dialog owner, int features)
    {
        // The real title depends on inserting and is set in each call to edit.
        super(owner, "", true);// dummy title
        // Store features before anything else: createTypeForm, createSeePane and createSeeAlsoForm
        // test its bits to decide which fields to lay out.
        this.features = features;

        initialize(owner, 90);
        initGlassPane();
    }

    /**
     * Same as the Dialog constructor, but accepts any Component as owner.
     */
    public IndexTermEditor(Component owner, int features)
    {
        super(owner, "", true);// dummy title
        this.features = features;

        initialize(owner, 90);
        initGlassPane();
    }

    // ---------------------------------------------------------------------
    // Inherited
    // ---------------------------------------------------------------------

    protected Component createForm()
    {
        // Stacks three sections: term and sort-as at the top, type choice in the center, see-also
        // at the bottom, each framed by a border plus 5 pixels of padding.
        JPanel content = new JPanel(new BorderLayout(5, 5));
        Border padding = BorderFactory.createEmptyBorder(5, 5, 5, 5);
        content.setBorder(padding);

        // One list icon and one tooltip are shared by every pick button in the form.
        ImageIcon listIcon = new ImageIcon(
          IndexTermEditor.class.getResource("list.png"));
        String toolTip = Msg.msg("ITE.pickToolTip");

        {
            JPanel subpane = createTermForm(listIcon, toolTip);
            subpane.setBorder(BorderFactory.createCompoundBorder(
                                BorderFactory.createTitledBorder(
                                    Msg.msg("IT.field.term")),
                                padding));
            content.add(subpane, BorderLayout.NORTH);
        }

        {
            JPanel subpane = createTypeForm(listIcon, toolTip);
            // The type section gets a titled border with no title, so it is framed like the other
            // two sections but has no heading.
            subpane.setBorder(BorderFactory.createCompoundBorder(
                                BorderFactory.createTitledBorder((Border) null),
                                padding));
            content.add(subpane, BorderLayout.CENTER);
        }

        {
            JPanel subpane = createSeeAlsoForm(listIcon, toolTip);
            subpane.setBorder(BorderFactory.createCompoundBorder(
                                BorderFactory.createTitledBorder(
                                    Msg.msg("IT.field.seeAlso")),
                                padding));
            content.add(subpane, BorderLayout.SOUTH);
        }

        return content;
    }

    private JPanel createTermForm(ImageIcon listIcon, String toolTip)
    {
        JPanel panel = new JPanel(new GridBagLayout());

        GridBagConstraints gc = new GridBagConstraints();
        gc.anchor = GridBagConstraints.WEST;

        gc.insets.left = 2;

        // Row 0 holds term1 at column 1, bullets at 2 and 4, term2 at 3, term3 at 5 and the pick
        // button at 6; row 1 holds "(" at 0, the sort-as fields at 1, 3 and 5 and ")" at 6, so
        // each sort key sits under its term. Column 0 of row 0 stays empty because gridx is
        // incremented before the first add.
        gc.gridx = gc.gridy = 0;

        term1Field = new JTextField(12);
        gc.gridx++;
        gc.fill = GridBagConstraints.HORIZONTAL;
        // Text fields take weight 1.0 so extra width is shared among them; bullets and buttons use
        // 0.0 and keep their natural size.
        gc.weightx = 1.0;
        panel.add(term1Field, gc);

        JLabel sep = new JLabel("\u2022"); // bullet
        gc.gridx++;
        gc.fill = GridBagConstraints.NONE;
        gc.weightx = 0.0;
        panel.add(sep, gc);

        term2Field = new JTextField(12);
        gc.gridx++;
        gc.fill = GridBagConstraints.HORIZONTAL;
        gc.weightx = 1.0;
        panel.add(term2Field, gc);

        sep = new JLabel("\u2022");
        gc.gridx++;
        gc.fill = GridBagConstraints.NONE;
        gc.weightx = 0.0;
        panel.add(sep, gc);

        term3Field = new JTextField(12);
        gc.gridx++;
        gc.fill = GridBagConstraints.HORIZONTAL;
        gc.weightx = 1.0;
        panel.add(term3Field, gc);

        pickTermButton = new JButton(listIcon);
        DialogUtil.setIconic(pickTermButton);
        pickTermButton.setToolTipText(toolTip);
        pickTermButton.setActionCommand("pickTerm");
        pickTermButton.addActionListener(this);

        gc.gridx++;
        gc.fill = GridBagConstraints.NONE;
        gc.weightx = 0.0;
        panel.add(pickTermButton, gc);

        JLabel sortAsLabel = new JLabel("(" + Msg.msg("IT.field.sortAs"));
        Font f = sortAsLabel.getFont();
        // Two points smaller but never below 10: size 12 gives 10, 11 gives 10, 14 gives 12.
        Font ff = new Font(f.getFamily(), Font.PLAIN, Math.max(10, f.getSize()-2));
        sortAsLabel.setFont(ff);

        gc.gridy++;
        gc.gridx = 0;
        // A top inset of 5 separates the sort row; left inset 0 lets "(" sit flush at column 0,
        // and 2 is restored for the fields.
        gc.insets.top = 5;
        gc.insets.left = 0;

        panel.add(sortAsLabel, gc);

        sortAs1Field = new JTextField(12);
        Font fieldFont = sortAs1Field.getFont();
        Font smallFieldFont = new Font(fieldFont.getFamily(), Font.PLAIN, 
                                       Math.max(10, fieldFont.getSize()-2));
        sortAs1Field.setFont(smallFieldFont);

        gc.gridx++;
        gc.fill = GridBagConstraints.HORIZONTAL;
        gc.weightx = 1.0;
        gc.insets.left = 2;
        panel.add(sortAs1Field, gc);

        sortAs2Field = new JTextField(12);
        sortAs2Field.setFont(smallFieldFont);
        // Adding 2 skips the bullet column, so sortAs2 lands at column 3 under term2 and sortAs3
        // at column 5 under term3.
        gc.gridx += 2;
        panel.add(sortAs2Field, gc);

        sortAs3Field = new JTextField(12);
        sortAs3Field.setFont(smallFieldFont);
        gc.gridx += 2;
        panel.add(sortAs3Field, gc);

        sortAsLabel = new JLabel(")");
        sortAsLabel.setFont(ff);
        gc.gridx++;
        gc.fill = GridBagConstraints.NONE;
        gc.weightx = 0.0;
        panel.add(sortAsLabel, gc);

        return panel;
    }

    private JPanel createTypeForm(ImageIcon listIcon, String toolTip)
    {
        JPanel panel = new JPanel(new GridBagLayout());

        GridBagConstraints gc = new GridBagConstraints();
        gc.anchor = GridBagConstraints.WEST;

        // Without HAS_ZONE the zone button and pane are still built but never added to the panel
        // or the button group, so ZONE cannot be selected.
        boolean hasZone = (0 != (features & HAS_ZONE));

        singularToggle = new JRadioButton(Msg.msg("IT.type.singular"));
        singularToggle.setActionCommand("typeSelected");
        singularToggle.addActionListener(this);

        gc.gridx = gc.gridy = 0;
        gc.fill = GridBagConstraints.HORIZONTAL;
        gc.weightx = 1.0;
        panel.add(singularToggle, gc);

        gc.insets.top = 5;

        zoneToggle = new JRadioButton(Msg.msg("IT.type.zone"));
        JPanel zoneInnerPanel = createZonePane(listIcon, toolTip); 
        if (hasZone) {
            zoneToggle.setActionCommand("typeSelected");
            zoneToggle.addActionListener(this);

            gc.gridy++;
            panel.add(zoneToggle, gc);

            gc.gridy++;
            // Each inner pane is indented 20 pixels under its button with a 1-pixel top gap; the
            // next button row resets to top 5 and left 0.
            gc.insets.top = 1;
            gc.insets.left = 20;
            panel.add(zoneInnerPanel, gc);
        }

        startRangeToggle = new JRadioButton(Msg.msg("IT.type.startRange"));
        startRangeToggle.setActionCommand("typeSelected");
        startRangeToggle.addActionListener(this);

        gc.gridy++;
        gc.insets.top = 5;
        gc.insets.left = 0;
        panel.add(startRangeToggle, gc);

        startRangeField = new JTextField(20);
        gc.gridy++;
        // Fill NONE keeps the start-range field at its 20-column size; the next button row turns
        // horizontal fill back on.
        gc.fill = GridBagConstraints.NONE;
        gc.weightx = 0.0;
        gc.insets.top = 1;
        gc.insets.left = 20;
        panel.add(startRangeField, gc);

        endRangeToggle = new JRadioButton(Msg.msg("IT.type.endRange"));
        endRangeToggle.setActionCommand("typeSelected");
        endRangeToggle.addActionListener(this);

        gc.gridy++;
        gc.fill = GridBagConstraints.HORIZONTAL;
        gc.weightx = 1.0;
        gc.insets.top = 5;
        gc.insets.left = 0;
        panel.add(endRangeToggle, gc);

        JPanel endRangeInnerPanel = createEndRangePane(listIcon, toolTip);
        gc.gridy++;
        gc.insets.top = 1;
        gc.insets.left = 20;
        panel.add(endRangeInnerPanel, gc);

        seeToggle = new JRadioButton(Msg.msg("IT.type.see"));
        seeToggle.setActionCommand("typeSelected");
        seeToggle.addActionListener(this);

        gc.gridy++;
        gc.insets.top = 5;
        gc.insets.left = 0;
        panel.add(seeToggle, gc);

        JPanel seeInnerPanel = createSeePane(listIcon, toolTip); 
        gc.gridy++;
        gc.insets.top = 1;
        gc.insets.left = 20;
        panel.add(seeInnerPanel, gc);

        // No button is selected here; edit selects the term's type before the dialog is shown.
        typeGroup = new ButtonGroup();
        typeGroup.add(singularToggle);
        if (hasZone) {
            typeGroup.add(zoneToggle);
        }
        typeGroup.add(startRangeToggle);
        typeGroup.add(endRangeToggle);
        typeGroup.add(seeToggle);

        return panel;
    }

    private JPanel createZonePane(ImageIcon listIcon, String toolTip)
    {
        JPanel panel = new JPanel(new GridBagLayout());

        GridBagConstraints gc = new GridBagConstraints();
        gc.anchor = GridBagConstraints.WEST;

        zoneField = new JTextField(30);
        gc.gridx = gc.gridy = 0;
        gc.fill = GridBagConstraints.HORIZONTAL;
        gc.weightx = 1.0;
        panel.add(zoneField, gc);

        pickZoneButton = new JButton(listIcon);
        DialogUtil.setIconic(pickZoneButton);
        pickZoneButton.setToolTipText(toolTip);
        pickZoneButton.setActionCommand("pickZone");
        pickZoneButton.addActionListener(this);

        gc.gridx++;
        gc.fill = GridBagConstraints.NONE;
        gc.weightx = 0.0;

        gc.insets.left = 2;
        panel.add(pickZoneButton, gc);

        return panel;
    }

    private JPanel createEndRangePane(ImageIcon listIcon, String toolTip)
    {
        JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 2));

        endRangeField = new JTextField(20);
        panel.add(endRangeField);

        // Only the end range has a picker; it lists the names of start ranges found by
        // loadIndexTerms.
        pickEndRangeButton = new JButton(listIcon);
        DialogUtil.setIconic(pickEndRangeButton);
        pickEndRangeButton.setToolTipText(toolTip);
        pickEndRangeButton.setActionCommand("pickEndRange");
        pickEndRangeButton.addActionListener(this);

        panel.add(pickEndRangeButton);

        return panel;
    }

    /**
     * Created in createEndRangePane and enabled by typeSelected only for END_RANGE.
     */
    private JButton pickEndRangeButton;// choose [End range name]

    private JPanel createSeePane(ImageIcon listIcon, String toolTip)
    {
        JPanel panel = new JPanel(new GridBagLayout());

        GridBagConstraints gc = new GridBagConstraints();
        gc.anchor = GridBagConstraints.WEST;

        // With HAS_MULTI_LEVEL_SEE three 10-column fields split by bullets are laid out; otherwise
        // one 30-column field of the same total width.
        boolean hasMultiLevel = (0 != (features & HAS_MULTI_LEVEL_SEE));

        see1Field = new JTextField(hasMultiLevel ? 10 : 30);
        gc.gridx = gc.gridy = 0;
        gc.fill = GridBagConstraints.HORIZONTAL;
        gc.weightx = 1.0;
        panel.add(see1Field, gc);

        gc.insets.left = 2;
        // see2Field and see3Field are always created so other methods can read and clear them, but
        // they are added to the panel only in multi-level mode.
        see2Field = new JTextField(10);
        if (hasMultiLevel) {
            JLabel sep = new JLabel("\u2022");
            gc.gridx++;
            gc.fill = GridBagConstraints.NONE;
            gc.weightx = 0.0;
            panel.add(sep, gc);

            gc.gridx++;
            gc.fill = GridBagConstraints.HORIZONTAL;
            gc.weightx = 1.0;
            panel.add(see2Field, gc);
        } 

        see3Field = new JTextField(10);
        if (hasMultiLevel) {
            JLabel sep = new JLabel("\u2022");
            gc.gridx++;
            gc.fill = GridBagConstraints.NONE;
            gc.weightx = 0.0;
            panel.add(sep, gc);

            gc.gridx++;
            gc.fill = GridBagConstraints.HORIZONTAL;
            gc.weightx = 1.0;
            panel.add(see3Field, gc);
        } 

        pickSeeButton = new JButton(listIcon);
        DialogUtil.setIconic(pickSeeButton);
        pickSeeButton.setToolTipText(toolTip);
        pickSeeButton.setActionCommand("pickSee");
        pickSeeButton.addActionListener(this);

        gc.gridx++;
        gc.fill = GridBagConstraints.NONE;
        gc.weightx = 0.0;
        panel.add(pickSeeButton, gc);

        return panel;
    }

    private JPanel createSeeAlsoForm(ImageIcon listIcon, String toolTip)
    {
        JPanel panel = new JPanel(new GridBagLayout());

        GridBagConstraints gc = new GridBagConstraints();
        gc.anchor = GridBagConstraints.WEST;

        boolean hasMultiLevel = (0 != (features & HAS_MULTI_LEVEL_SEE));

        // Three 12-column fields in multi-level mode, otherwise one 36-column field of the same
        // total width.
        seeAlso1Field = new JTextField(hasMultiLevel ? 12 : 36);
        gc.gridx = gc.gridy = 0;
        gc.fill = GridBagConstraints.HORIZONTAL;
        gc.weightx = 1.0;
        panel.add(seeAlso1Field, gc);

        gc.insets.left = 2;
        seeAlso2Field = new JTextField(12);
        if (hasMultiLevel) {
            JLabel sep = new JLabel("\u2022");
            gc.gridx++;
            gc.fill = GridBagConstraints.NONE;
            gc.weightx = 0.0;
            panel.add(sep, gc);

            gc.gridx++;
            gc.fill = GridBagConstraints.HORIZONTAL;
            gc.weightx = 1.0;
            panel.add(seeAlso2Field, gc);
        } 

        seeAlso3Field = new JTextField(12);
        if (hasMultiLevel) {
            JLabel sep = new JLabel("\u2022");
            gc.gridx++;
            gc.fill = GridBagConstraints.NONE;
            gc.weightx = 0.0;
            panel.add(sep, gc);

            gc.gridx++;
            gc.fill = GridBagConstraints.HORIZONTAL;
            gc.weightx = 1.0;
            panel.add(seeAlso3Field, gc);
        } 

        pickSeeAlsoButton = new JButton(listIcon);
        DialogUtil.setIconic(pickSeeAlsoButton);
        pickSeeAlsoButton.setToolTipText(toolTip);
        pickSeeAlsoButton.setActionCommand("pickSeeAlso");
        pickSeeAlsoButton.addActionListener(this);

        gc.gridx++;
        gc.fill = GridBagConstraints.NONE;
        gc.weightx = 0.0;
        panel.add(pickSeeAlsoButton, gc);

        return panel;
    }

    // ---------------------------------------------------------------------
    // Callbacks
    // ---------------------------------------------------------------------

    public void typeSelected() // callback
    {
        // The defaults fit SINGULAR: term and see-also on, every type-specific field off.
        boolean term = true;
        boolean zone = false;
        boolean startRange = false;
        boolean endRange = false;
        boolean see = false;
        boolean seeAlso = true;

        switch (getSelectedType()) {
        case ZONE:
            zone = true;
            break;
        case START_RANGE:
            startRange = true;
            break;
        // END_RANGE refers to a range by name only, so the term and see-also fields are disabled
        // too; ok skips them for this type in the same way.
        case END_RANGE:
            endRange = true;
            term = false;
            seeAlso = false;
            break;
        // See and see-also exclude each other; ok likewise drops see-also for SEE.
        case SEE:
            see = true;
            seeAlso = false;
            break;
        // SINGULAR keeps the defaults.
        default:
            break;
        } 

        // Every control is set on each call, so switching type leaves no field from the previous
        // type enabled.
        term1Field.setEnabled(term);
        term2Field.setEnabled(term);
        term3Field.setEnabled(term);
        pickTermButton.setEnabled(term);

        sortAs1Field.setEnabled(term);
        sortAs2Field.setEnabled(term);
        sortAs3Field.setEnabled(term);

        zoneField.setEnabled(zone);
        pickZoneButton.setEnabled(zone);

        startRangeField.setEnabled(startRange);
        endRangeField.setEnabled(endRange);
        pickEndRangeButton.setEnabled(endRange);

        see1Field.setEnabled(see);
        see2Field.setEnabled(see);
        see3Field.setEnabled(see);
        pickSeeButton.setEnabled(see);

        seeAlso1Field.setEnabled(seeAlso);
        seeAlso2Field.setEnabled(seeAlso);
        seeAlso3Field.setEnabled(seeAlso);
        pickSeeAlsoButton.setEnabled(seeAlso);
    }

    /**
     * Returns the type of the selected button, tested in button order, or null when no button is
     * selected.
     */
    private IndexTerm.Type getSelectedType() 
    {
        if (singularToggle.isSelected()) {
            return IndexTerm.Type.SINGULAR;
        } else if (zoneToggle.isSelected()) {
            return IndexTerm.Type.ZONE;
        } else if (startRangeToggle.isSelected()) {
            return IndexTerm.Type.START_RANGE;
        } else if (endRangeToggle.isSelected()) {
            return IndexTerm.Type.END_RANGE;
        } else if (seeToggle.isSelected()) {
            return IndexTerm.Type.SEE;
        }

        return null;
    }

    /**
     * setSelected fires no action event on a radio button, so callers must run typeSelected
     * afterwards, as edit does.
     */
    private void setSelectedType(IndexTerm.Type type) 
    {
        switch (type) {
        case SINGULAR:
            singularToggle.setSelected(true);
            break;
        case ZONE:
            zoneToggle.setSelected(true);
            break;
        case START_RANGE:
            startRangeToggle.setSelected(true);
            break;
        case END_RANGE:
            endRangeToggle.setSelected(true);
            break;
        case SEE:
            seeToggle.setSelected(true);
            break;
        } 
    }

    public void pickTerm() // callback
    {
        // The current fields, normalized by fieldText, are passed as the chooser's initial item;
        // Term equality compares all three levels.
        Term initial = new Term(fieldText(term1Field), 
                                fieldText(term2Field), 
                                fieldText(term3Field));

        Term chosen = chooseTerm(initial);
        if (chosen == null) {// cancelled
            return;
        }

        term1Field.setText(chosen.term1);

        // Missing lower levels clear their fields instead of keeping old text: choosing ("a",
        // null, null) leaves term2 and term3 empty.
        String s = (chosen.term2 == null) ? "" : chosen.term2;
        term2Field.setText(s);

        s = (chosen.term3 == null) ? "" : chosen.term3;
        term3Field.setText(s);
    }

    /**
     * Collapses whitespace in the field text and maps an empty result to null, so a blank or
     * all-space field counts as absent in every IndexTerm built here.
     */
    private static final String fieldText(JTextField textField)
    {
        String s = XMLText.collapseWhiteSpace(textField.getText());
        return (s.length() == 0) ? null : s;
    }

    /**
     * Loads the term list on first use, then shows a single-choice list (allowAny false) of the
     * distinct terms in the document set; a null return means cancelled.
     */
    private Term chooseTerm(Term initial) 
    {
        loadIndexTerms();

        ChooserDialog dialog = 
            new ChooserDialog(this, Msg.msg("ITE.chooseIndexTerm"), 20, 45);
        return (Term) dialog.selectItem(loadedTerms, false, initial);
    }

    /**
     * Builds loadedTerms and loadedRangeNames in one scan, so chooseRange calls it too; later
     * calls return at once until edit clears the caches.
     */
    private void loadIndexTerms() 
    {
        if (loadedTerms == null) {
            // The finally block restores the cursor even when listing throws.
            waitCursor(true);
            try {
                // Use a set to avoid duplicates.
                HashSet termSet = new HashSet();
                HashSet rangeNameSet = new HashSet();

                IndexTerm[] terms = listIndexTerms();

                for (int i = 0; i < terms.length; ++i) {
                    IndexTerm it = terms[i];

                    String term1 = it.term1;
                    // Terms without term1 are skipped. A level is kept only if every level above
                    // it is present, so term1 "x", term2 null, term3 "y" becomes Term("x", null,
                    // null).
                    if (term1 != null) {
                        String term2 = null;
                        String term3 = null;
                        if (it.term2 != null) {
                            term2 = it.term2;
                            if (it.term3 != null) {
                                term3 = it.term3;
                            }
                        }
                        Term t = new Term(term1, term2, term3);
                        // The set drops duplicates through Term.equals and hashCode, so a term
                        // used in several places or documents appears once.
                        termSet.add(t);
                    }

                    // Range names come only from START_RANGE terms; these are what the end-range
                    // picker offers.
                    if (it.type == IndexTerm.Type.START_RANGE) {
                        String rangeName = it.rangeName;
                        if (rangeName != null) {
                            rangeNameSet.add(rangeName);
                        }
                    }
                } 

                loadedTerms = new Term[termSet.size()];
                termSet.toArray(loadedTerms);
                // Sorted by Term.compareTo, where a missing level sorts first: ("a", null) before
                // ("a", "b") before ("b", null).
                if (loadedTerms.length > 1) {
                    Arrays.sort(loadedTerms);
                }

                loadedRangeNames = new String[rangeNameSet.size()];
                rangeNameSet.toArray(loadedRangeNames);
                if (loadedRangeNames.length > 1) {
                    Arrays.sort(loadedRangeNames);
                }
            } finally {
                waitCursor(false);
            } 
        }
    }

    /**
     * Joins invoker.listIndexTerms for the current document with the results for each readable
     * other member of its document set, keeping duplicates for the caller to remove. It returns an
     * empty array rather than null, including when invoker or document is null.
     */
    private IndexTerm[] listIndexTerms()
    {
        IndexTerm[] loadedTerms = null;
        if (invoker != null && document != null) {
            loadedTerms = invoker.listIndexTerms(document);

            URL[] memberURLs = getOtherMemberURLs(document);
            if (memberURLs != null) {
                ArrayList list = new ArrayList();
                if (loadedTerms != null) {
                    Collections.addAll(list, loadedTerms);
                }

                // Other members are loaded through DocumentCache; a member that throws IOException
                // or yields null is skipped without a message.
                DocumentCache dCache = DocumentCache.getCache();

                for (int i = 0; i < memberURLs.length; ++i) {
                    Document otherDoc = null;
                    try {
                        otherDoc = dCache.get(memberURLs[i]);
                    } catch (IOException e) {
                        // Unreadable members are skipped.
                    } 
                    if (otherDoc == null) {
                        continue;
                    }

                    IndexTerm[] otherList = invoker.listIndexTerms(otherDoc);
                    if (otherList != null) {
                        Collections.addAll(list, otherList);
                    }
                }

                loadedTerms = new IndexTerm[list.size()];
                list.toArray(loadedTerms);
            }
        }
        if (loadedTerms == null) {
            loadedTerms = new IndexTerm[0];// simplify caller
        }

        return loadedTerms;
    }

    /**
     * Returns the URLs of the other members of the document's set. It returns null when the
     * document has no set, when its source URL is not among the members (by URL.equals), or when
     * it is the only member. Example: members A, B, C with the document at B give A, C, trimmed
     * from a 3-slot array to 2.
     */
    private static final URL[] getOtherMemberURLs(Document document)
    {
        URL[] urls = null;

        DocumentSet docSet = (DocumentSet) 
            document.getProperty(DocumentSet.DOCUMENT_SET_PROPERTY);
        if (docSet != null) {
            URL[] memberURLs = docSet.getMemberURLs();
            // Sized for the case where the document's own URL is absent, then trimmed below once
            // it has been left out.
            urls = new URL[memberURLs.length];

            int nUrls = 0;
            URL docURL = document.getSourceURL();
            boolean foundDoc = false;

            for (int i = 0; i < memberURLs.length; ++i) {
                URL u = memberURLs[i];
                if (u.equals(docURL)) {
                    foundDoc = true;
                } else {
                    urls[nUrls++] = u;
                } 
            }

            // A document missing from its own set yields null, so nothing from other members is
            // merged in that case.
            if (nUrls == 0 || !foundDoc) {
                urls = null;
            } else {
                if (nUrls != urls.length) {
                    urls = ArrayUtil.trimToSize(urls, nUrls);
                }
            } 
        }

        return urls;
    }

    public void pickZone() // callback
    {
        // An empty selection and cancel both come back as null, leaving the zone field unchanged.
        String chosen = chooseZone(fieldText(zoneField));
        if (chosen == null) {// cancelled
            return;
        }
        
        zoneField.setText(chosen);
    }

    private String chooseZone(String initial) 
    {
        loadIDs();

        // IDs already entered are split into a list and passed as the prior selection; an empty
        // field passes null.
        String[] priorSelection = null;
        if (initial != null) {
            priorSelection = XMLText.splitList(initial);
        } 

        Object[] selection = 
            ItemsSelector.selectItems(this, 
                                      Msg.msg("ITE.chooseIDs"), 
                                      loadedIDs, 
                                      priorSelection);

        String s = null;
        // Chosen IDs are joined with single spaces, the same form the zone field shows and ok
        // splits.
        if (selection != null && selection.length != 0) {
            s = ItemsSelector.joinItems(' ', selection);
        }

        return s;
    }

    /**
     * Loads IDs once per edit with the wait cursor shown; doLoadIds never returns null.
     */
    private void loadIDs() 
    {
        if (loadedIDs == null) {
            waitCursor(true);
            try {
                loadedIDs = doLoadIds();
            } finally {
                waitCursor(false);
            } 
        }
    }

    /**
     * Collects IDs from the current document and, through a set that drops duplicates, from each
     * readable other member. Nothing is loaded unless the current document's DocumentType passes
     * isActualDocumentType.
     */
    private String[] doLoadIds() 
    {
        String[] loadedIDs = null;

        if (document != null) {
            DocumentType docType = DocumentTypeUtil.getDocumentType(document);

            if (DocumentTypeUtil.isActualDocumentType(docType)) {
                loadedIDs = DocumentTypeUtil.getIds(document, docType);

                URL[] memberURLs = getOtherMemberURLs(document);
                if (memberURLs != null) {
                    HashSet set = new HashSet();
                    if (loadedIDs != null) {
                        Collections.addAll(set, loadedIDs);
                    }

                    DocumentCache dCache = DocumentCache.getCache();

                    for (int i = 0; i < memberURLs.length; ++i) {
                        Document otherDoc = null;
                        try {
                            otherDoc = dCache.get(memberURLs[i]);
                        } catch (IOException e) {
                            // Unreadable members are skipped.
                        } 
                        if (otherDoc == null) {
                            continue;
                        }

                        // Other members are read with the current document's type, not with a type
                        // of their own.
                        String[] otherIDs = 
                            DocumentTypeUtil.getIds(otherDoc, docType);
                        if (otherIDs != null) {
                            Collections.addAll(set, otherIDs);
                        }
                    }

                    loadedIDs = new String[set.size()];
                    set.toArray(loadedIDs);
                }
            }
        }
        // An empty list stands in for nothing found, and the list is sorted whenever it holds two
        // or more IDs, with or without other members.
        if (loadedIDs == null) {
            loadedIDs = StringUtil.EMPTY_LIST;// simplify caller
        }
        if (loadedIDs.length > 1) {
            Arrays.sort(loadedIDs);
        }

        return loadedIDs;
    }

    public void pickEndRange() // callback
    {
        // Offers the names of existing start ranges; cancel leaves the field as it was.
        String chosen = chooseRange(fieldText(endRangeField));
        if (chosen == null) {// cancelled
            return;
        }
        
        endRangeField.setText(chosen);
    }

    private String chooseRange(String initial) 
    {
        loadIndexTerms();

        // Range names come from the same scan as terms; 15 and 20 are passed as the chooser's cols
        // and maxCols.
        ChooserDialog dialog = 
            new ChooserDialog(this, Msg.msg("ITE.chooseRangeName"), 15, 20);
        return (String) dialog.selectItem(loadedRangeNames, false, initial);
    }

    public void pickSee() // callback
    {
        Term initial = new Term(fieldText(see1Field), 
                                fieldText(see2Field), 
                                fieldText(see3Field));

        Term chosen = chooseTerm(initial);
        if (chosen == null) {// cancelled
            return;
        }

        // In single-level mode the whole chosen term goes into see1Field joined by TERM_SEPARATOR,
        // e.g. ("fruit", "apple", null) becomes "fruit apple", and the unseen fields are emptied
        // so ok does not pick up stale text.
        boolean hasMultiLevel = (0 != (features & HAS_MULTI_LEVEL_SEE));

        if (hasMultiLevel) {
            see1Field.setText(chosen.term1);

            String s = (chosen.term2 == null) ? "" : chosen.term2;
            see2Field.setText(s);

            s = (chosen.term3 == null) ? "" : chosen.term3;
            see3Field.setText(s);
        } else {
            see1Field.setText(chosen.toString());
            see2Field.setText("");
            see3Field.setText("");
        }
    }

    public void pickSeeAlso() // callback
    {
        Term initial = new Term(fieldText(seeAlso1Field), 
                                fieldText(seeAlso2Field), 
                                fieldText(seeAlso3Field));

        Term chosen = chooseTerm(initial);
        if (chosen == null) {// cancelled
            return;
        }

        // Mirrors pickSee for the see-also fields, including joining the term into one field in
        // single-level mode.
        boolean hasMultiLevel = (0 != (features & HAS_MULTI_LEVEL_SEE));

        if (hasMultiLevel) {
            seeAlso1Field.setText(chosen.term1);

            String s = (chosen.term2 == null) ? "" : chosen.term2;
            seeAlso2Field.setText(s);

            s = (chosen.term3 == null) ? "" : chosen.term3;
            seeAlso3Field.setText(s);
        } else {
            seeAlso1Field.setText(chosen.toString());
            seeAlso2Field.setText("");
            seeAlso3Field.setText("");
        }
    }

    // ---------------------------------------------------------------------
    // Run
    // ---------------------------------------------------------------------

    public IndexTerm edit(IndexTerm editedIndexTerm, 
                          boolean inserting,
                          EditIndexTermBase invoker, 
                          Document document)
    {
        assert editedIndexTerm != null;

        // ok compares against editedIndexTerm and checks inserting; invoker and document feed the
        // choosers.
        this.editedIndexTerm = editedIndexTerm;
        this.inserting = inserting;
        this.invoker = invoker;
        this.document = document;

        // Cached terms, range names and IDs belong to the previous invoker and document, so they
        // are reloaded on demand.
        loadedTerms = null;
        loadedRangeNames = null;
        loadedIDs = null;

        String title;
        if (inserting) {
            title = Msg.msg("ITE.insertIndexTerm");
        } else {
            title = Msg.msg("ITE.editIndexTerm");
        }
        setTitle(title);

        // Null properties show as empty fields, and fieldText turns an untouched empty field back
        // into null in ok.
        term1Field.setText(editedIndexTerm.term1 == null ? "" :
                                                         editedIndexTerm.term1);

        term2Field.setText(editedIndexTerm.term2 == null ? "" :
                                                         editedIndexTerm.term2);

        term3Field.setText(editedIndexTerm.term3 == null ? "" :
                                                         editedIndexTerm.term3);

        sortAs1Field.setText(editedIndexTerm.sortAs1 == null ? "" :
                                                         editedIndexTerm.sortAs1);

        sortAs2Field.setText(editedIndexTerm.sortAs2 == null ? "" :
                                                         editedIndexTerm.sortAs2);

        sortAs3Field.setText(editedIndexTerm.sortAs3 == null ? "" :
                                                         editedIndexTerm.sortAs3);


        // Zone IDs are shown joined by spaces, the form that ok splits again.
        zoneField.setText(editedIndexTerm.zone == null ? "" :
                        StringUtil.join(' ', editedIndexTerm.zone));

        // rangeName goes to the end-range field only for END_RANGE; every other type shows it in
        // the start-range field, and the other field is cleared of text left by an earlier edit.
        if (editedIndexTerm.type == IndexTerm.Type.END_RANGE) {
            endRangeField.setText(
                editedIndexTerm.rangeName == null ? "" : 
                                                    editedIndexTerm.rangeName);
            startRangeField.setText("");
        } else {
            startRangeField.setText(
                editedIndexTerm.rangeName == null ? "" : 
                                                    editedIndexTerm.rangeName);
            endRangeField.setText("");
        }

        see1Field.setText(editedIndexTerm.see1 == null ? "" :
                                                       editedIndexTerm.see1);

        see2Field.setText(editedIndexTerm.see2 == null ? "" :
                                                       editedIndexTerm.see2);

        see3Field.setText(editedIndexTerm.see3 == null ? "" :
                                                       editedIndexTerm.see3);

        seeAlso1Field.setText(editedIndexTerm.seeAlso1 == null ? "" :
                                                       editedIndexTerm.seeAlso1);

        seeAlso2Field.setText(editedIndexTerm.seeAlso2 == null ? "" :
                                                       editedIndexTerm.seeAlso2);

        seeAlso3Field.setText(editedIndexTerm.seeAlso3 == null ? "" :
                                                       editedIndexTerm.seeAlso3);

        // Selecting the type fires no action, so typeSelected is called directly to enable the
        // right fields before the dialog appears.
        setSelectedType(editedIndexTerm.type);
        typeSelected();

        // Makes the first dialog button respond to the Enter key.
        getRootPane().setDefaultButton(dialogButtons[0]);

        // Layout and position are computed anew on every call, after the title and field contents
        // are set.
        pack();
        setLocationRelativeTo(dialogAnchor);

        term1Field.requestFocus();

        // The dialog is modal, so this returns only after ok or cancel has hidden it and set
        // result.
        setVisible(true);

        return result;
    }

    // ---------------------------------------------------------------------
    // DialogBase
    // ---------------------------------------------------------------------

    public void ok() // callback
    {
        // Builds a new IndexTerm from only the fields the selected type uses, matching
        // typeSelected, so text left in disabled fields is ignored.
        IndexTerm updatedIndexTerm = new IndexTerm();

        boolean has_term = true;
        boolean has_see_also = true;

        // Assumption: never null.
        updatedIndexTerm.type = getSelectedType();

        // Only the four types with extra data have cases; SINGULAR adds nothing beyond the term
        // and see-also.
        switch (updatedIndexTerm.type) {
        case ZONE:
            {
                // An empty zone field leaves zone null; otherwise the text is split into an ID
                // array, and a split that yields no entries also leaves null.
                String s = fieldText(zoneField);
                if (s != null) {
                    String[] zone = StringUtil.split(s);
                    if (zone.length == 0) {
                        zone = null;
                    }
                    updatedIndexTerm.zone = zone;
                }
            }
            break;
        case START_RANGE:
            updatedIndexTerm.rangeName = fieldText(startRangeField);
            break;
        case END_RANGE:
            updatedIndexTerm.rangeName = fieldText(endRangeField);
            has_term = false;
            has_see_also = false;
            break;
        case SEE:
            updatedIndexTerm.see1 = fieldText(see1Field);
            updatedIndexTerm.see2 = fieldText(see2Field);
            updatedIndexTerm.see3 = fieldText(see3Field);
            has_see_also = false;
            break;
        } 

        // SINGULAR, ZONE, START_RANGE and SEE keep term and sort-as values; END_RANGE drops them.
        if (has_term) {
            updatedIndexTerm.term1 = fieldText(term1Field);
            updatedIndexTerm.term2 = fieldText(term2Field);
            updatedIndexTerm.term3 = fieldText(term3Field);

            updatedIndexTerm.sortAs1 = fieldText(sortAs1Field);
            updatedIndexTerm.sortAs2 = fieldText(sortAs2Field);
            updatedIndexTerm.sortAs3 = fieldText(sortAs3Field);
        }

        // See-also values are kept for every type except END_RANGE and SEE.
        if (has_see_also) {
            updatedIndexTerm.seeAlso1 = fieldText(seeAlso1Field);
            updatedIndexTerm.seeAlso2 = fieldText(seeAlso2Field);
            updatedIndexTerm.seeAlso3 = fieldText(seeAlso3Field);
        }

        // check() returns the name of the bad field and stores the error
        // message in its second argument.
        String[] message = new String[1];
        String badFieldName = 
            updatedIndexTerm.check((0 != (features & CHECK_RANGE_NAME)), 
                                   message);
        // On failure the dialog stays open and result keeps its value, so the user can correct the
        // named field and press OK again.
        if (badFieldName != null) {
            badField(badFieldName, updatedIndexTerm.type, message[0]);
            return;
        } 

        // A new term is returned when inserting or when it differs from the edited one; editing
        // without any change returns null.
        if (inserting || !editedIndexTerm.equals(updatedIndexTerm)) {
            if (updatedIndexTerm.type == editedIndexTerm.type) {
                // Keep user defined properties.
                updatedIndexTerm.putProperties(editedIndexTerm);
            } else {
                // After a type change the new term starts with no properties; they are copied only
                // when the type is unchanged.
                updatedIndexTerm.removeAllProperties();
            } 

            result = updatedIndexTerm;
        } else {
            result = null;// no change
        }

        // Hide, then dispose; edit's setVisible(true) returns after this and hands back result.
        setVisible(false);
        dispose();
    }

    /**
     * Shows the message from check, then maps the field name check returned to its text field;
     * rangeName depends on the type, and any other name, term1 included, falls back to term1Field.
     */
    private void badField(String name, IndexTerm.Type type, String message)
    {
        Alert.showError(this, message);

        JTextField field;

        if ("term2".equals(name)) {
            field = term2Field;
        } else if ("term3".equals(name)) {
            field = term3Field;
        } else if ("sortAs1".equals(name)) {
            field = sortAs1Field;
        } else if ("sortAs2".equals(name)) {
            field = sortAs2Field;
        } else if ("sortAs3".equals(name)) {
            field = sortAs3Field;
        } else if ("zone".equals(name)) {
            field = zoneField;
        } else if ("rangeName".equals(name)) {
            if (type == IndexTerm.Type.END_RANGE) {
                field = endRangeField;
            } else {
                field = startRangeField;
            }
        } else if ("see1".equals(name)) {
            field = see1Field;
        } else if ("see2".equals(name)) {
            field = see2Field;
        } else if ("see3".equals(name)) {
            field = see3Field;
        } else if ("seeAlso1".equals(name)) {
            field = seeAlso1Field;
        } else if ("seeAlso2".equals(name)) {
            field = seeAlso2Field;
        } else if ("seeAlso3".equals(name)) {
            field = seeAlso3Field;
        } else {
            field = term1Field;
        }

        DialogUtil.badField(field);
    }

    public void cancel()
    {
        // A null result tells the caller of edit that nothing was chosen, whatever was typed.
        result = null;

        setVisible(false);
        dispose();
    }

    // ---------------------------------------------------------------------
    // Inner classes
    // ---------------------------------------------------------------------

    private static final class Term implements Comparable<Term>
    {
        /**
         * hashCode, equals and compareTo call methods on term1 directly, so they need it to be
         * non-null; term2 and term3 may be null.
         */
        public final String term1;
        public final String term2;// may be null
        public final String term3;// may be null

        public Term(String term1, String term2, String term3)
        {
            this.term1 = term1;
            this.term2 = term2;
            this.term3 = term3;
        }

        // Object
        // ---------------------------------------------------------------------

        public int hashCode() 
        {
            // XOR of the present levels' hashes; term3 is mixed in only when term2 is present.
            // Equal terms still hash equally, since equals compares all three levels.
            int h = term1.hashCode();
            if (term2 != null) {
                h ^= term2.hashCode();
                if (term3 != null) {
                    h ^= term3.hashCode();
                }
            }
            return h;
        }

        public boolean equals(Object that) 
        {
            if (that == null || !(that instanceof Term)) {
                return false;
            }

            Term thatTerm = (Term) that;
            return term1.equals(thatTerm.term1) &&
                   ObjectUtil.equals(term2, thatTerm.term2) &&
                   ObjectUtil.equals(term3, thatTerm.term3);
        }

        public String toString() 
        {
            return toString(TERM_SEPARATOR);
        }

        /**
         * Joins the present levels and stops at the first missing one: ("a", "b", "c") with " · "
         * gives "a · b · c", and ("a", null, "c") gives just "a".
         */
        public String toString(String separator) 
        {
            if (term2 == null) {
                return term1;
            }

            StringBuilder b = new StringBuilder(term1);
            b.append(separator);
            b.append(term2);
            if (term3 != null) {
                b.append(separator);
                b.append(term3);
            }

            return b.toString();
        }

        // Comparable
        // ---------------------------------------------------------------------

        public int compareTo(Term thatTerm) 
        {
            // Compares level by level with String.compareTo; at each level a missing value sorts
            // before a present one, so ("a", null) < ("a", "b") < ("a", "b", "c").
            int diff = term1.compareTo(thatTerm.term1);
            if (diff != 0) {
                return diff;
            }

            if (term2 != null) {
                if (thatTerm.term2 != null) {
                    diff = term2.compareTo(thatTerm.term2);
                } else {
                    // that < this => this > that
                    diff = 1;
                }
            } else {
                if (thatTerm.term2 != null) {
                    // this < that
                    diff = -1;
                } else {
                    diff = 0;
                }
            }
            if (diff != 0) {
                return diff;
            }

            if (term3 != null) {
                if (thatTerm.term3 != null) {
                    diff = term3.compareTo(thatTerm.term3);
                } else {
                    // that < this => this > that
                    diff = 1;
                }
            } else {
                if (thatTerm.term3 != null) {
                    // this < that
                    diff = -1;
                } else {
                    diff = 0;
                }
            }

            return diff;
        }
    } 

    /**
     * Single-choice list dialog owned by this editor: single-click choice is on, space-to-append
     * is off, and cells are drawn by ItemRenderer.
     */
    private static final class ChooserDialog extends ItemSelectorDialog 
    {
        public ChooserDialog(Dialog owner, String title,
                             int cols, int maxCols)
        {
            super(owner, title, cols, maxCols);

            list.setCellRenderer(new ItemRenderer());

            setSingleClick(true); 
            setPressSpaceToAppend(false);
        }

        public Object selectItem(Object[] items, 
                                 boolean allowAny, 
                                 Object initial)
        {
            // allowAny is stored before setItems runs; both choosers in this class pass false.
            this.allowAny = allowAny;
            setItems(items, allowAny, initial);

            return selectItem();
        }
    }

    /**
     * Draws Term items with TERM_DELIMITER2, a middle dot with spaces around it, instead of the
     * single-space separator used in the fields; other values, such as range names and IDs, pass
     * through unchanged.
     */
    private static final class ItemRenderer extends ZebraRenderer 
    {
        public Component getListCellRendererComponent(JList list, 
                                                      Object value, 
                                                      int index, 
                                                      boolean isSelected, 
                                                      boolean cellHasFocus)
        {
            if (value instanceof Term) {
                value = ((Term) value).toString(TERM_DELIMITER2);
            }

            super.getListCellRendererComponent(list,
                                               value,
                                               index,
                                               isSelected,
                                               cellHasFocus);
            return this;
        }
    }

    // ---------------------------------------------------------------------
    // Class variables
    // ---------------------------------------------------------------------

    private static final String TERM_SEPARATOR = " "; // ' '
    private static final String TERM_DELIMITER1 = "\u2022";// bullet
    /**
     * Used only in list cells; text written to the fields uses TERM_SEPARATOR instead.
     */
    private static final String TERM_DELIMITER2 = " \u00b7 ";// middle dot
}

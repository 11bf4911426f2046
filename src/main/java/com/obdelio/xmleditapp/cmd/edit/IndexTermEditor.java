/*
 * A modal Swing dialog that edits one index term. edit() copies an IndexTerm into text fields,
 * picks the matching type radio button, shows the dialog and returns result, which ok() or
 * cancel() set before hiding it. typeSelected enables only the controls the chosen type uses. ok()
 * reads those same controls into a new IndexTerm, runs its check and either points at the bad
 * field or stores the term. The pick buttons open chooser dialogs fed by caches of terms,
 * start-range names and IDs. These caches are built on first use from the edited document and the
 * other members of its document set, and edit() clears them on every call.
 */
package com.obdelio.xmleditapp.cmd.edit;

import com.obdelio.guiutil.Alert;
import com.obdelio.guiutil.DialogBase;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.IconResource;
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
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.border.Border;

/**
 * Each button registers this dialog as its listener with an action command that matches the name
 * of a public method here: typeSelected, pickTerm, pickZone, pickEndRange, pickSee and
 * pickSeeAlso. Keep a command and its method name in step when renaming either.
 */
public final class IndexTermEditor extends DialogBase {
    /**
     * Feature bits ORed into the constructor's features argument. HAS_ZONE adds the zone toggle
     * and field to the layout and to the button group.
     */
    public static final int HAS_ZONE = 1 << 0;
    /**
     * With this bit, see and see-also get three level fields separated by bullets; without it,
     * they get one wide field and picked terms are flattened into it.
     */
    public static final int HAS_MULTI_LEVEL_SEE = 1 << 1;
    /**
     * Only forwarded as the first argument of IndexTerm.check in ok().
     */
    public static final int CHECK_RANGE_NAME = 1 << 2;

    /**
     * Fixed at construction because the form layout depends on it; a dialog with other features
     * needs a new instance.
     */
    public final int features;

    private JTextField term1Field;
    private JTextField term2Field;
    private JTextField term3Field;
    private JButton pickTermButton;
    private JTextField sortAs1Field;
    private JTextField sortAs2Field;
    private JTextField sortAs3Field;
    private ButtonGroup typeGroup;
    private JRadioButton singularToggle;
    private JRadioButton zoneToggle;
    private JRadioButton startRangeToggle;
    private JRadioButton endRangeToggle;
    private JRadioButton seeToggle;
    private JTextField zoneField;
    private JButton pickZoneButton;
    private JTextField startRangeField;
    private JTextField endRangeField;
    private JButton pickEndRangeButton;
    private JTextField see1Field;
    private JTextField see2Field;
    private JTextField see3Field;
    private JButton pickSeeButton;
    private JTextField seeAlso1Field;
    private JTextField seeAlso2Field;
    private JTextField seeAlso3Field;
    private JButton pickSeeAlsoButton;

    /**
     * The term handed to edit(). ok() compares against it to detect an unchanged edit and passes
     * it to putProperties when the type is kept.
     */
    private IndexTerm editedIndexTerm;
    private boolean inserting;
    private EditIndexTermBase invoker;
    private Document document;

    /**
     * Returned by edit(). It is null after cancel() or after an edit that changed nothing, and
     * otherwise holds the newly built term.
     */
    private IndexTerm result;
    /**
     * These three caches are null until a pick button first needs them. loadIndexTerms fills the
     * term and range-name caches together, and loadIDs fills the ID cache.
     */
    private Term[] loadedTerms;
    private String[] loadedRangeNames;
    private String[] loadedIDs;

    public IndexTermEditor(Component anchor, int features) {
        super(anchor, "", true);
        // Assigned before initialize, because the form builders below read features to decide
        // which controls to create and lay out.
        this.features = features;

        initialize(anchor, 90);
        initGlassPane();
    }

    /**
     * Stacks three sections: term levels at the top, the type choices in the middle and see-also
     * at the bottom. One empty border instance pads the inside of every section.
     */
    protected Component createForm() {
        JPanel panel = new JPanel(DialogUtil.pxBorderLayout(5, 5));

        Border emptyBorder = DialogUtil.pxEmptyBorder(5, 5, 5, 5);
        panel.setBorder(emptyBorder);

        IconResource listIcon = new IconResource(IndexTermEditor.class, "list.png");
        String pickString = Msg.msg("ITE.pickToolTip");

        JPanel termPanel = createTermForm(listIcon, pickString);
        termPanel.setBorder(
            BorderFactory.createCompoundBorder(
                BorderFactory.createTitledBorder(Msg.msg("IT.field.term")),
                emptyBorder
            )
        );
        panel.add(termPanel, BorderLayout.NORTH);

        JPanel typePanel = createTypeForm(listIcon, pickString);
        typePanel.setBorder(
            BorderFactory.createCompoundBorder(
                BorderFactory.createTitledBorder((Border) null),
                emptyBorder
            )
        );
        panel.add(typePanel, BorderLayout.CENTER);

        JPanel seeAlsoPanel = createSeeAlsoForm(listIcon, pickString);
        seeAlsoPanel.setBorder(
            BorderFactory.createCompoundBorder(
                BorderFactory.createTitledBorder(Msg.msg("IT.field.seeAlso")),
                emptyBorder
            )
        );
        panel.add(seeAlsoPanel, BorderLayout.SOUTH);

        return panel;
    }

    /**
     * Lays out two grid rows. Row 0 holds term1 in column 1, bullets in 2 and 4, term2 in 3, term3
     * in 5 and the pick button in 6. Row 1 holds the "(sort as" label in column 0, the sort keys
     * in columns 1, 3 and 5 under their term levels, and ")" in column 6.
     */
    private JPanel createTermForm(IconResource listIcon, String pickString) {
        JPanel panel = new JPanel(new GridBagLayout());
        GridBagConstraints gb = new GridBagConstraints();
        gb.anchor = GridBagConstraints.WEST;
        gb.insets.left = 2;

        gb.gridx = 0;
        gb.gridy = 0;
        term1Field = new JTextField(12);
        // gridx starts at 0 and is bumped before term1 is added, so column 0 of row 0 stays empty
        // for the sort-as label on the next row.
        gb.gridx++;
        gb.fill = GridBagConstraints.HORIZONTAL;
        gb.weightx = 1;
        panel.add(term1Field, DialogUtil.px(gb));

        JLabel dotLabel = new JLabel("\u2022");
        gb.gridx++;
        gb.fill = GridBagConstraints.NONE;
        gb.weightx = 0;
        panel.add(dotLabel, DialogUtil.px(gb));

        term2Field = new JTextField(12);
        gb.gridx++;
        gb.fill = GridBagConstraints.HORIZONTAL;
        gb.weightx = 1;
        panel.add(term2Field, DialogUtil.px(gb));

        dotLabel = new JLabel("\u2022");
        gb.gridx++;
        gb.fill = GridBagConstraints.NONE;
        gb.weightx = 0;
        panel.add(dotLabel, DialogUtil.px(gb));

        term3Field = new JTextField(12);
        gb.gridx++;
        gb.fill = GridBagConstraints.HORIZONTAL;
        gb.weightx = 1;
        panel.add(term3Field, DialogUtil.px(gb));

        pickTermButton = new JButton(listIcon);
        pickTermButton.setDisabledIcon(listIcon);
        DialogUtil.setIconic(pickTermButton);
        pickTermButton.setToolTipText(pickString);
        pickTermButton.setActionCommand("pickTerm");
        pickTermButton.addActionListener(this);
        gb.gridx++;
        gb.fill = GridBagConstraints.NONE;
        gb.weightx = 0;
        panel.add(pickTermButton, DialogUtil.px(gb));

        JLabel label = new JLabel("(" + Msg.msg("IT.field.sortAs"));

        //    Use a smaller font.
        Font font = label.getFont();
        // One point smaller than the label's default font, marking the sort keys as secondary to
        // the terms.
        Font smallerFont = 
            new Font(font.getFamily(), Font.PLAIN, font.getSize() - 1);
        label.setFont(smallerFont);

        gb.gridy++;
        gb.gridx = 0;
        // insets is shared by all later cells on this constraints object. The top gap of 5
        // therefore applies to the whole second row, and left is reset to 2 just before the first
        // sort field.
        gb.insets.top = 5;
        gb.insets.left = 0;
        panel.add(label, DialogUtil.px(gb));

        sortAs1Field = new JTextField(12);

        //    Use a smaller font.
        font = sortAs1Field.getFont();
        Font smallerFieldFont = 
            new Font(font.getFamily(), Font.PLAIN, font.getSize() - 1);
        sortAs1Field.setFont(smallerFieldFont);

        gb.gridx++;
        gb.fill = GridBagConstraints.HORIZONTAL;
        gb.weightx = 1;
        gb.insets.left = 2;
        panel.add(sortAs1Field, DialogUtil.px(gb));

        sortAs2Field = new JTextField(12);
        sortAs2Field.setFont(smallerFieldFont);
        // Stepping by 2 skips the bullet columns. sortAs2 lands in column 3 and sortAs3 in column
        // 5, directly under term2 and term3.
        gb.gridx += 2;
        panel.add(sortAs2Field, DialogUtil.px(gb));

        sortAs3Field = new JTextField(12);
        sortAs3Field.setFont(smallerFieldFont);
        gb.gridx += 2;
        panel.add(sortAs3Field, DialogUtil.px(gb));

        label = new JLabel(")");
        label.setFont(smallerFont);

        gb.gridx++;
        gb.fill = GridBagConstraints.NONE;
        gb.weightx = 0;
        panel.add(label, DialogUtil.px(gb));

        return panel;
    }

    /**
     * Builds a vertical list of type radio buttons, each followed by its input indented 20 pixels.
     * The zone toggle and zone pane are always created, so typeSelected, edit and setSelectedType
     * can use them without checks. They are only placed on screen and grouped when HAS_ZONE is
     * set.
     */
    private JPanel createTypeForm(IconResource listIcon, String pickString) {
        JPanel panel = new JPanel(new GridBagLayout());
        GridBagConstraints gb = new GridBagConstraints();
        gb.anchor = GridBagConstraints.WEST;

        boolean hasZone = ((features & HAS_ZONE) != 0); 

        singularToggle = new JRadioButton(Msg.msg("IT.type.singular"));
        singularToggle.setActionCommand("typeSelected");
        singularToggle.addActionListener(this);

        gb.gridx = 0;
        gb.gridy = 0;
        gb.fill = GridBagConstraints.HORIZONTAL;
        gb.weightx = 1;
        panel.add(singularToggle, DialogUtil.px(gb));
        // From here on, every toggle row gets a 5-pixel top gap, while the indented input rows
        // below them set a 1-pixel gap.
        gb.insets.top = 5;

        zoneToggle = new JRadioButton(Msg.msg("IT.type.zone"));
        JPanel zonePanel = createZonePane(listIcon, pickString);
        if (hasZone) {
            zoneToggle.setActionCommand("typeSelected");
            zoneToggle.addActionListener(this);

            gb.gridy++;
            panel.add(zoneToggle, DialogUtil.px(gb));

            gb.gridy++;
            gb.insets.top = 1;
            gb.insets.left = 20;
            panel.add(zonePanel, DialogUtil.px(gb));
        }

        startRangeToggle = new JRadioButton(Msg.msg("IT.type.startRange"));
        startRangeToggle.setActionCommand("typeSelected");
        startRangeToggle.addActionListener(this);
        gb.gridy++;
        gb.insets.top = 5;
        gb.insets.left = 0;
        panel.add(startRangeToggle, DialogUtil.px(gb));

        // The start-range field has no pick button. A start marker names a new range, while an end
        // marker names an existing one, and only the end field offers a chooser.
        startRangeField = new JTextField(20);
        gb.gridy++;
        gb.fill = GridBagConstraints.NONE;
        gb.weightx = 0;
        gb.insets.top = 1;
        gb.insets.left = 20;
        panel.add(startRangeField, DialogUtil.px(gb));

        endRangeToggle = new JRadioButton(Msg.msg("IT.type.endRange"));
        endRangeToggle.setActionCommand("typeSelected");
        endRangeToggle.addActionListener(this);
        gb.gridy++;
        gb.fill = GridBagConstraints.HORIZONTAL;
        gb.weightx = 1;
        gb.insets.top = 5;
        gb.insets.left = 0;
        panel.add(endRangeToggle, DialogUtil.px(gb));

        JPanel endRangePanel = createEndRangePane(listIcon, pickString);
        gb.gridy++;
        gb.insets.top = 1;
        gb.insets.left = 20;
        panel.add(endRangePanel, DialogUtil.px(gb));

        seeToggle = new JRadioButton(Msg.msg("IT.type.see"));
        seeToggle.setActionCommand("typeSelected");
        seeToggle.addActionListener(this);
        gb.gridy++;
        gb.insets.top = 5;
        gb.insets.left = 0;
        panel.add(seeToggle, DialogUtil.px(gb));

        JPanel seePanel = createSeePane(listIcon, pickString);
        gb.gridy++;
        gb.insets.top = 1;
        gb.insets.left = 20;
        panel.add(seePanel, DialogUtil.px(gb));

        // The group makes the toggles mutually exclusive, so getSelectedType finds at most one
        // selected among the grouped buttons.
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

    /**
     * A wide field for a space-separated list of IDs, plus a button that opens a multi-selection
     * list of the IDs known to the document set.
     */
    private JPanel createZonePane(IconResource listIcon, String pickString) {
        JPanel panel = new JPanel(new GridBagLayout());

        GridBagConstraints gb = new GridBagConstraints();
        gb.anchor = GridBagConstraints.WEST;

        zoneField = new JTextField(30);
        gb.gridx = 0;
        gb.gridy = 0;
        gb.fill = GridBagConstraints.HORIZONTAL;
        gb.weightx = 1;
        panel.add(zoneField, DialogUtil.px(gb));

        pickZoneButton = new JButton(listIcon);
        pickZoneButton.setDisabledIcon(listIcon);
        DialogUtil.setIconic(pickZoneButton);
        pickZoneButton.setToolTipText(pickString);
        pickZoneButton.setActionCommand("pickZone");
        pickZoneButton.addActionListener(this);
        gb.gridx++;
        gb.fill = GridBagConstraints.NONE;
        gb.weightx = 0;
        gb.insets.left = 2;
        panel.add(pickZoneButton, DialogUtil.px(gb));

        return panel;
    }

    /**
     * The end-range name field and its chooser button sit side by side in a left-aligned flow,
     * rather than in a grid like the other panes.
     */
    private JPanel createEndRangePane(IconResource listIcon, String pickString) {
        JPanel panel = new JPanel(DialogUtil.pxFlowLayout(FlowLayout.LEFT, 2, 2));

        endRangeField = new JTextField(20);
        panel.add(endRangeField);

        pickEndRangeButton = new JButton(listIcon);
        pickEndRangeButton.setDisabledIcon(listIcon);
        DialogUtil.setIconic(pickEndRangeButton);
        pickEndRangeButton.setToolTipText(pickString);
        pickEndRangeButton.setActionCommand("pickEndRange");
        pickEndRangeButton.addActionListener(this);
        panel.add(pickEndRangeButton);

        return panel;
    }

    /**
     * With HAS_MULTI_LEVEL_SEE, see1 is 10 columns wide and is followed by a bullet, see2, a
     * bullet, see3 and the pick button in columns 1 to 5. Without it, see1 is 30 columns wide and
     * the button sits in column 1. see2 and see3 are created in both cases so other methods can
     * enable, fill and read them without null checks.
     */
    private JPanel createSeePane(IconResource listIcon, String pickString) {
        JPanel panel = new JPanel(new GridBagLayout());

        GridBagConstraints gb = new GridBagConstraints();
        gb.anchor = GridBagConstraints.WEST;

        boolean hasMultiLevelSee = ((features & HAS_MULTI_LEVEL_SEE) != 0);

        see1Field = new JTextField(hasMultiLevelSee ? 10 : 30);
        gb.gridx = 0;
        gb.gridy = 0;
        gb.fill = GridBagConstraints.HORIZONTAL;
        gb.weightx = 1;
        panel.add(see1Field, DialogUtil.px(gb));

        JLabel dotLabel = null;
        // The 2-pixel left gap applies to every cell after see1, including the pick button.
        gb.insets.left = 2;

        see2Field = new JTextField(10);
        if (hasMultiLevelSee) {
            dotLabel = new JLabel("\u2022");
            gb.gridx++;
            gb.fill = GridBagConstraints.NONE;
            gb.weightx = 0;
            panel.add(dotLabel, DialogUtil.px(gb));
            gb.gridx++;
            gb.fill = GridBagConstraints.HORIZONTAL;
            gb.weightx = 1;
            panel.add(see2Field, DialogUtil.px(gb));
        }

        see3Field = new JTextField(10);
        if (hasMultiLevelSee) {
            dotLabel = new JLabel("\u2022");
            gb.gridx++;
            gb.fill = GridBagConstraints.NONE;
            gb.weightx = 0;
            panel.add(dotLabel, DialogUtil.px(gb));
            gb.gridx++;
            gb.fill = GridBagConstraints.HORIZONTAL;
            gb.weightx = 1;
            panel.add(see3Field, DialogUtil.px(gb));
        }

        pickSeeButton = new JButton(listIcon);
        pickSeeButton.setDisabledIcon(listIcon);
        DialogUtil.setIconic(pickSeeButton);
        pickSeeButton.setToolTipText(pickString);
        pickSeeButton.setActionCommand("pickSee");
        pickSeeButton.addActionListener(this);
        // The button lands in column 5 with multi-level see and in column 1 without it, since
        // gridx was only advanced inside the two conditional blocks.
        gb.gridx++;
        gb.fill = GridBagConstraints.NONE;
        gb.weightx = 0;
        panel.add(pickSeeButton, DialogUtil.px(gb));

        return panel;
    }

    /**
     * Mirrors createSeePane with wider fields: 12 columns per level with multi-level see, or a
     * single 36-column field without it.
     */
    private JPanel createSeeAlsoForm(IconResource listIcon, String pickString) {
        JPanel panel = new JPanel(new GridBagLayout());

        GridBagConstraints gb = new GridBagConstraints();
        gb.anchor = GridBagConstraints.WEST;

        boolean hasMultiLevelSee = ((features & HAS_MULTI_LEVEL_SEE) != 0);

        seeAlso1Field = new JTextField(hasMultiLevelSee ? 12 : 36);
        gb.gridx = 0;
        gb.gridy = 0;
        gb.fill = GridBagConstraints.HORIZONTAL;
        gb.weightx = 1;
        panel.add(seeAlso1Field, DialogUtil.px(gb));

        JLabel dotLabel = null;
        gb.insets.left = 2;

        seeAlso2Field = new JTextField(12);
        if (hasMultiLevelSee) {
            dotLabel = new JLabel("\u2022");
            gb.gridx++;
            gb.fill = GridBagConstraints.NONE;
            gb.weightx = 0;
            panel.add(dotLabel, DialogUtil.px(gb));
            gb.gridx++;
            gb.fill = GridBagConstraints.HORIZONTAL;
            gb.weightx = 1;
            panel.add(seeAlso2Field, DialogUtil.px(gb));
        }

        seeAlso3Field = new JTextField(12);
        if (hasMultiLevelSee) {
            dotLabel = new JLabel("\u2022");
            gb.gridx++;
            gb.fill = GridBagConstraints.NONE;
            gb.weightx = 0;
            panel.add(dotLabel, DialogUtil.px(gb));
            gb.gridx++;
            gb.fill = GridBagConstraints.HORIZONTAL;
            gb.weightx = 1;
            panel.add(seeAlso3Field, DialogUtil.px(gb));
        }

        pickSeeAlsoButton = new JButton(listIcon);
        pickSeeAlsoButton.setDisabledIcon(listIcon);
        DialogUtil.setIconic(pickSeeAlsoButton);
        pickSeeAlsoButton.setToolTipText(pickString);
        pickSeeAlsoButton.setActionCommand("pickSeeAlso");
        pickSeeAlsoButton.addActionListener(this);
        gb.gridx++;
        gb.fill = GridBagConstraints.NONE;
        gb.weightx = 0;
        panel.add(pickSeeAlsoButton, DialogUtil.px(gb));

        return panel;
    }

    /**
     * Runs when any type toggle is clicked, and also from edit() after the type is set in code.
     * Singular enables terms and see-also. Zone also enables the zone field, and start-range the
     * start field. End-range enables only the end-range field and picker, and see enables terms
     * plus the see fields but not see-also. ok() applies the same hasTerm and hasSeeAlso rules
     * when reading fields, so change both together.
     */
    public void typeSelected() {
        boolean enableTerm = true;
        boolean enableZone = false;
        boolean enableStartRange = false;
        boolean enableEndRange = false;
        boolean enableSee = false;
        boolean enableSeeAlso = true;

        switch (getSelectedType()) {
        case ZONE:
            enableZone = true;
            break;

        case START_RANGE:
            enableStartRange = true;
            break;

        case END_RANGE:
            enableEndRange = true;
            enableTerm = false;
            enableSeeAlso = false;
            break;

        case SEE:
            enableSee = true;
            enableSeeAlso = false;
            break;

        // This branch also covers a null return when no toggle is selected, which leaves the term
        // and see-also controls enabled.
        default:
            //IGNORE
            break;
        }

        term1Field.setEnabled(enableTerm);
        term2Field.setEnabled(enableTerm);
        term3Field.setEnabled(enableTerm);
        pickTermButton.setEnabled(enableTerm);
        sortAs1Field.setEnabled(enableTerm);
        sortAs2Field.setEnabled(enableTerm);
        sortAs3Field.setEnabled(enableTerm);

        zoneField.setEnabled(enableZone);
        pickZoneButton.setEnabled(enableZone);

        startRangeField.setEnabled(enableStartRange);

        endRangeField.setEnabled(enableEndRange);
        pickEndRangeButton.setEnabled(enableEndRange);

        see1Field.setEnabled(enableSee);
        see2Field.setEnabled(enableSee);
        see3Field.setEnabled(enableSee);
        pickSeeButton.setEnabled(enableSee);

        seeAlso1Field.setEnabled(enableSeeAlso);
        seeAlso2Field.setEnabled(enableSeeAlso);
        seeAlso3Field.setEnabled(enableSeeAlso);
        pickSeeAlsoButton.setEnabled(enableSeeAlso);
    }

    /**
     * Checks the toggles in a fixed order and returns the first selected one, or null when none is
     * selected.
     */
    private IndexTerm.Type getSelectedType() {
        if (singularToggle.isSelected()) {
            return IndexTerm.Type.SINGULAR;
        }

        if (zoneToggle.isSelected()) {
            return IndexTerm.Type.ZONE;
        }

        if (startRangeToggle.isSelected()) {
            return IndexTerm.Type.START_RANGE;
        }

        if (endRangeToggle.isSelected()) {
            return IndexTerm.Type.END_RANGE;
        }

        if (seeToggle.isSelected()) {
            return IndexTerm.Type.SEE;
        }

        return null;
    }

    /**
     * Selecting one grouped toggle clears the others through the button group. A type not listed
     * in the switch leaves the current selection unchanged.
     */
    private void setSelectedType(IndexTerm.Type type) {
        switch (type) {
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

        case SINGULAR:
            singularToggle.setSelected(true);
            break;

        default:
            //IGNORE
            break;
        }
    }

    /**
     * Offers the current three term fields as the initial choice, each blank field passed as null.
     * A null return means the chooser was dismissed, and the fields are left as they were. Absent
     * lower levels of the picked term are written back as empty text.
     */
    public void pickTerm() {
        Term term =
            chooseTerm(
                new Term(
                    fieldText(term1Field), 
                    fieldText(term2Field), 
                    fieldText(term3Field)
                )
            );
        if (term == null) {
            return;
        }

        term1Field.setText(term.term1);
        term2Field.setText((term.term2 == null) ? "" : term.term2);
        term3Field.setText((term.term3 == null) ? "" : term.term3);
    }

    /**
     * Collapses white space in the field's text and turns an empty result into null. Callers
     * therefore treat a blank field and an absent value alike, and ok() stores null rather than ""
     * in the built term.
     */
    private static final String fieldText(JTextField field) {
        String text = XMLText.collapseWhiteSpace(field.getText());
        if (text.length() == 0) {
            text = null;
        }
        return text;
    }

    /**
     * Fills the caches if needed, then shows a single-item chooser over the cached, sorted terms,
     * sized for a prototype of 20 rows by 45 columns. Selection starts from initialTerm.
     */
    private Term chooseTerm(Term initialTerm) {
        loadIndexTerms();

        ChooserDialog dialog =
            new ChooserDialog(
                this, Msg.msg("ITE.chooseIndexTerm"), 
                20, 
                45
            );
        return 
            (Term) dialog.selectItem(
                loadedTerms,
                false,
                initialTerm
            );
    }

    /**
     * Builds both term and range-name caches in one pass over all index terms, and only when
     * loadedTerms is still null. A HashSet removes duplicates using Term.equals and hashCode, so
     * the same three-level term found in several documents appears once. Both arrays are then
     * sorted with Term.compareTo and String order.
     */
    private void loadIndexTerms() {
        if (loadedTerms == null) {
            waitCursor(true);
            try {
                HashSet terms = new HashSet();
                HashSet rangeNames = new HashSet();

                IndexTerm[] indexTerms = listIndexTerms();
                for (int i = 0; i < indexTerms.length; ++i) {
                    IndexTerm indexTerm = indexTerms[i]; 

                    // Entries without term1 contribute no term. Because this guard always holds
                    // for cached Terms, term1 is non-null for every Term that hashCode, equals and
                    // compareTo are called on.
                    if (indexTerm.term1 != null) {
                        String term2 = null;
                        String term3 = null;

                        // term3 is kept only when term2 exists. For example, levels (a, null, c)
                        // are cached as Term(a, null, null), which matches the level logic in
                        // hashCode and toString.
                        if (indexTerm.term2 != null) {
                            term2 = indexTerm.term2;

                            if (indexTerm.term3 != null) {
                                term3 = indexTerm.term3;
                            }
                        }

                        terms.add(new Term(indexTerm.term1, term2, term3));
                    }

                    String rangeName;
                    // Only start-range markers with a name supply range names. The assignment
                    // inside the condition reads rangeName once and reuses it.
                    if (indexTerm.type == IndexTerm.Type.START_RANGE && 
                        (rangeName = indexTerm.rangeName) != null) {

                        rangeNames.add(rangeName);
                    }
                }

                loadedTerms = new Term[terms.size()];
                terms.toArray(loadedTerms);
                if (loadedTerms.length > 1) {
                    Arrays.sort(loadedTerms);
                }

                loadedRangeNames = new String[rangeNames.size()];
                rangeNames.toArray(loadedRangeNames);
                if (loadedRangeNames.length > 1) {
                    Arrays.sort(loadedRangeNames);
                }
            } finally {
                waitCursor(false);
            }
        }
    }

    /**
     * Collects index terms from the edited document through the invoker, then appends those of
     * every other document-set member loaded through the shared DocumentCache. Duplicates across
     * documents are kept here and removed in loadIndexTerms. The result is never null and is empty
     * when no invoker or document was supplied.
     */
    private IndexTerm[] listIndexTerms() {
        IndexTerm[] indexTerms = null;

        if (invoker != null && document != null) {
            indexTerms = invoker.listIndexTerms(document);

            URL[] otherMemberURLs = getOtherMemberURLs(document);
            if (otherMemberURLs != null) {
                ArrayList list = new ArrayList();
                if (indexTerms != null) {
                    Collections.addAll(list, (Object[]) indexTerms);
                }

                DocumentCache documentCache = DocumentCache.getCache();

                for (int i = 0; i < otherMemberURLs.length; ++i) {
                    URL memberURL = otherMemberURLs[i];

                    Document doc = null;
                    try {
                        // A member that fails to load with an IOException is skipped, so the
                        // chooser still lists the terms from every document that did load.
                        doc = documentCache.get(memberURL);
                    } catch (IOException xx) {
                        doc = null;
                    }

                    if (doc != null) {
                        IndexTerm[] terms = invoker.listIndexTerms(doc);
                        if (terms != null) {
                            Collections.addAll(list, (Object[]) terms);
                        }
                    }
                }

                indexTerms = new IndexTerm[list.size()];
                list.toArray(indexTerms);
            }
        }

        if (indexTerms == null) {
            indexTerms = new IndexTerm[0];
        }
        return indexTerms;
    }

    /**
     * Returns the URLs of the document set's members other than the edited document's own source
     * URL. For members [A, B, C] with source B, the loop fills [A, C, null] and trimToSize cuts
     * the array to [A, C]. The result is null when the document has no set property.
     */
    private static final URL[] getOtherMemberURLs(Document document) {
        URL[] otherMemberURLs = null;

        DocumentSet docSet = (DocumentSet)
            document.getProperty(DocumentSet.DOCUMENT_SET_PROPERTY);
        if (docSet != null) {
            URL[] memberURLs = docSet.getMemberURLs();
            otherMemberURLs = new URL[memberURLs.length];
            int count = 0;

            URL mainURL = document.getSourceURL();
            boolean foundMainURL = false;

            for (int i = 0; i < memberURLs.length; ++i) {
                URL memberURL = memberURLs[i];
                if (memberURL.equals(mainURL)) {
                    foundMainURL = true;
                } else {
                    otherMemberURLs[count++] = memberURL;
                }
            }

            // It is also null when no other member exists or when the document's own URL is absent
            // from the set. In that case the document is not treated as part of the set and no
            // cross-document data is gathered.
            if (count == 0 || !foundMainURL) {
                otherMemberURLs = null;
            } else if (count != otherMemberURLs.length) {
                otherMemberURLs = 
                    ArrayUtil.trimToSize(otherMemberURLs, count);
            }
        }

        return otherMemberURLs;
    }

    /**
     * The zone field holds a space-separated ID list. Its current tokens preselect items in the
     * chooser, and the chosen IDs are joined back with single spaces.
     */
    public void pickZone() {
        String curZone = fieldText(zoneField);

        String newZone = chooseZone(curZone);
        if (newZone == null) {
            return;
        }

        zoneField.setText(newZone);
    }

    /**
     * Returns null both on cancel and when nothing is selected. Deselecting every ID therefore
     * leaves the field as it was instead of emptying it.
     */
    private String chooseZone(String curZone) {
        loadIDs();

        String[] current = null;
        if (curZone != null) {
            current = XMLText.splitList(curZone);
        }

        Object[] selected = 
            ItemsSelector.selectItems(
                this, 
                Msg.msg("ITE.chooseIDs"), 
                loadedIDs, 
                current
            );
 
        if (selected == null || selected.length == 0) {
            return null;
        }

        return ItemsSelector.joinItems(' ', selected);
    }

    /**
     * Loads the ID cache once per edit, with a wait cursor that the finally block always restores.
     */
    private void loadIDs() {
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
     * IDs are gathered only when the document has an actual document type. The same document type
     * is used to read IDs from the other set members, and a HashSet merges them so an ID shared by
     * two members is listed once. The result is never null and is always sorted when it has two or
     * more entries.
     */
    private String[] doLoadIds() {
        String[] ids = null;

        if (document != null) {
            DocumentType documentType = 
                DocumentTypeUtil.getDocumentType(document);
            if (DocumentTypeUtil.isActualDocumentType(documentType)) {
                ids = DocumentTypeUtil.getIds(document, documentType);

                URL[] otherMemberURLs = getOtherMemberURLs(document);
                if (otherMemberURLs != null) {
                    HashSet list = new HashSet();
                    if (ids != null) {
                        Collections.addAll(list, (Object[]) ids);
                    }

                    DocumentCache documentCache = DocumentCache.getCache();

                    for (int i = 0; i < otherMemberURLs.length; ++i) {
                        URL memberURL = otherMemberURLs[i];

                        Document doc = null;
                        try {
                            doc = documentCache.get(memberURL);
                        } catch (IOException xx) {
                            doc = null;
                        }

                        if (doc != null) {
                            String[] oth = DocumentTypeUtil.getIds(doc, documentType);
                            if (oth != null) {
                                Collections.addAll(list, (Object[]) oth);
                            }
                        }
                    }

                    ids = new String[list.size()];
                    list.toArray(ids);
                }
            }
        }

        if (ids == null) {
            ids = StringUtil.EMPTY_LIST;
        }
        if (ids.length > 1) {
            Arrays.sort(ids);
        }

        return ids;
    }

    /**
     * Offers the range names of start-range markers across the document set, so an end marker can
     * pick the name of an existing range. A null return leaves the field untouched.
     */
    public void pickEndRange() {
        String curRange = fieldText(endRangeField);

        String newRange = chooseRange(curRange);
        if (newRange == null) {
            return;
        }

        endRangeField.setText(newRange);
    }

    /**
     * Same caches as chooseTerm, since loadIndexTerms fills range names alongside terms. Here the
     * chooser is sized for 15 rows by 20 columns and lists plain strings.
     */
    private String chooseRange(String currentRange) {
        loadIndexTerms();

        ChooserDialog dialog =
            new ChooserDialog(
                this, 
                Msg.msg("ITE.chooseRangeName"), 
                15, 
                20
            );
        return 
            (String) dialog.selectItem(
                loadedRangeNames, 
                false, 
                currentRange
            );
    }

    /**
     * Reuses the term cache for see targets. With multi-level see, the picked levels fill the
     * three fields. Otherwise Term.toString joins them with single spaces into see1: Term("cat",
     * "food", null) becomes "cat food", and see2 and see3 are emptied.
     */
    public void pickSee() {
        Term term =
            chooseTerm(
                new Term(
                    fieldText(see1Field), 
                    fieldText(see2Field), 
                    fieldText(see3Field)
                )
            );
        if (term == null) {
            return;
        }

        if ((features & HAS_MULTI_LEVEL_SEE) != 0) {
            see1Field.setText(term.term1);
            see2Field.setText((term.term2 == null) ? "" : term.term2);
            see3Field.setText((term.term3 == null) ? "" : term.term3);
        } else {
            see1Field.setText(term.toString());
            see2Field.setText("");
            see3Field.setText("");
        }
    }

    /**
     * Same handling as pickSee, applied to the three see-also fields.
     */
    public void pickSeeAlso() {
        Term term =
            chooseTerm(
                new Term(
                    fieldText(seeAlso1Field), 
                    fieldText(seeAlso2Field), 
                    fieldText(seeAlso3Field)
                )
            );
        if (term == null) {
            return;
        }

        if ((features & HAS_MULTI_LEVEL_SEE) != 0) {
            seeAlso1Field.setText(term.term1);
            seeAlso2Field.setText((term.term2 == null) ? "" : term.term2);
            seeAlso3Field.setText((term.term3 == null) ? "" : term.term3);
        } else {
            seeAlso1Field.setText(term.toString());
            seeAlso2Field.setText("");
            seeAlso3Field.setText("");
        }
    }

    /**
     * Resets the per-edit state, fills every field from indexTerm whatever its type, selects the
     * type and shows the dialog. Filling all fields means switching type inside the dialog still
     * shows the values the term already had. edit reads result once setVisible returns, and ok()
     * and cancel() set it before hiding the dialog. indexTerm must not be null, although the
     * assert only checks this when assertions are enabled.
     */
    public IndexTerm edit(IndexTerm indexTerm,
        boolean inserting,
        EditIndexTermBase invoker,
        Document document) {

        assert indexTerm != null;

        this.editedIndexTerm = indexTerm;
        this.inserting = inserting;
        this.invoker = invoker;
        this.document = document;

        // The term and range-name caches are cleared for each edit, because the document may
        // differ. loadedIDs is cleared for the same reason.
        loadedTerms = null;
        loadedRangeNames = null;
        loadedIDs = null;

        String title = null;
        if (inserting) {
            title = Msg.msg("ITE.insertIndexTerm");
        } else {
            title = Msg.msg("ITE.editIndexTerm");
        }
        setTitle(title);

        term1Field.setText((indexTerm.term1 == null) ? "" : indexTerm.term1);
        term2Field.setText((indexTerm.term2 == null) ? "" : indexTerm.term2);
        term3Field.setText((indexTerm.term3 == null) ? "" : indexTerm.term3);

        sortAs1Field.setText(
            (indexTerm.sortAs1 == null) ? "" : indexTerm.sortAs1
        );
        sortAs2Field.setText(
            (indexTerm.sortAs2 == null) ? "" : indexTerm.sortAs2
        );
        sortAs3Field.setText(
            (indexTerm.sortAs3 == null) ? "" : indexTerm.sortAs3
        );

        // Zone tokens are shown joined by single spaces, the same format ok() splits again with
        // StringUtil.split.
        zoneField.setText(
            (indexTerm.zone == null) ? "" : StringUtil.join(' ', indexTerm.zone)
        );

        // One rangeName value serves both marker kinds. It goes into the end field for end-range
        // terms and into the start field for every other type, and the field it does not use is
        // cleared.
        if (indexTerm.type == IndexTerm.Type.END_RANGE) {
            endRangeField.setText(
                (indexTerm.rangeName == null) ? "" : indexTerm.rangeName
            );

            startRangeField.setText("");
        } else {
            startRangeField.setText(
                (indexTerm.rangeName == null) ? "" : indexTerm.rangeName
            );

            endRangeField.setText("");
        }

        see1Field.setText(
            (indexTerm.see1 == null) ? "" : indexTerm.see1
        );
        see2Field.setText(
            (indexTerm.see2 == null) ? "" : indexTerm.see2
        );
        see3Field.setText(
            (indexTerm.see3 == null) ? "" : indexTerm.see3
        );

        seeAlso1Field.setText(
            (indexTerm.seeAlso1 == null) ? "" : indexTerm.seeAlso1
        );
        seeAlso2Field.setText(
            (indexTerm.seeAlso2 == null) ? "" : indexTerm.seeAlso2
        );
        seeAlso3Field.setText(
            (indexTerm.seeAlso3 == null) ? "" : indexTerm.seeAlso3
        );

        // typeSelected is called explicitly because JToggleButton.setSelected does not fire an
        // ActionEvent, so the enabled state would otherwise stay as the previous edit left it.
        setSelectedType(indexTerm.type);
        typeSelected();

        // Pressing Enter triggers the first of the base class's dialog buttons.
        getRootPane().setDefaultButton(dialogButtons[0]);

        pack();
        setLocationRelativeTo(dialogAnchor);
        term1Field.requestFocus();
        setVisible(true);

        return result;
    }

    /**
     * Builds a fresh IndexTerm from only the controls the selected type uses. End-range keeps just
     * its range name, see drops see-also, and zone and start-range add their own field to the
     * terms and see-also. When check reports a field, the dialog stays open and that field is
     * flagged. Otherwise result is set and the dialog closes.
     */
    public void ok() {
        IndexTerm term = new IndexTerm();

        boolean hasTerm = true;
        boolean hasSeeAlso = true;

        term.type = getSelectedType();

        switch (term.type) {
        case ZONE:
            {
                String z = fieldText(zoneField);
                if (z != null) {
                    // The collapsed zone text is split into tokens. An empty token array is stored
                    // as null so check sees no zone rather than an empty list.
                    String[] terms = StringUtil.split(z);
                    if (terms.length == 0) {
                        terms = null;
                    }
                    term.zone = terms;
                }
            }
            break;

        case START_RANGE:
            term.rangeName = fieldText(startRangeField);
            break;

        case END_RANGE:
            term.rangeName = fieldText(endRangeField);
            hasTerm = false;
            hasSeeAlso = false;
            break;

        case SEE:
            term.see1 = fieldText(see1Field);
            term.see2 = fieldText(see2Field);
            term.see3 = fieldText(see3Field);
            hasSeeAlso = false;
            break;

        default:
            //IGNORE
            break;
        }

        if (hasTerm) {
            term.term1 = fieldText(term1Field);
            term.term2 = fieldText(term2Field);
            term.term3 = fieldText(term3Field);

            term.sortAs1 = fieldText(sortAs1Field);
            term.sortAs2 = fieldText(sortAs2Field);
            term.sortAs3 = fieldText(sortAs3Field);
        }

        if (hasSeeAlso) {
            term.seeAlso1 = fieldText(seeAlso1Field);
            term.seeAlso2 = fieldText(seeAlso2Field);
            term.seeAlso3 = fieldText(seeAlso3Field);
        }

        // The one-element array is an out parameter through which check returns its message. The
        // method's return value is the name of the offending field, or null when the term is
        // valid.
        String[] error = new String[] { null };
        String field = 
            term.check((features & CHECK_RANGE_NAME) != 0, error);

        if (field != null) {
            badField(field, term.type, error[0]);
            return;
        }

        // An unchanged edit yields a null result, which the caller cannot tell from a cancel. An
        // insert always yields the new term, even if it equals the starting one.
        if (!inserting && editedIndexTerm.equals(term)) {
            result = null;
        } else {
            // When the type is kept, putProperties is called with the edited term. When the type
            // changes, removeAllProperties is called instead.
            if (term.type == editedIndexTerm.type) {
                term.putProperties(editedIndexTerm);
            } else {
                term.removeAllProperties();
            }

            result = term;
        }

        setVisible(false);
        dispose();
    }

    /**
     * Shows check's message, then maps the field name it returned to the text field to flag.
     * rangeName is resolved by type because start and end markers use separate fields. Any
     * unlisted name, including term1, falls back to term1Field.
     */
    private void badField(String field, IndexTerm.Type type, String error) {
        Alert.showError(this, error);

        JTextField badField;

        if ("term2".equals(field)) {
            badField = term2Field;
        } else if ("term3".equals(field)) {
            badField = term3Field;
        } else if ("sortAs1".equals(field)) {
            badField = sortAs1Field;
        } else if ("sortAs2".equals(field)) {
            badField = sortAs2Field;
        } else if ("sortAs3".equals(field)) {
            badField = sortAs3Field;
        } else if ("zone".equals(field)) {
            badField = zoneField;
        } else if ("rangeName".equals(field)) {
            if (type == IndexTerm.Type.END_RANGE) {
                badField = endRangeField;
            } else {
                badField = startRangeField;
            }
        } else if ("see1".equals(field)) {
            badField = see1Field;
        } else if ("see2".equals(field)) {
            badField = see2Field;
        } else if ("see3".equals(field)) {
            badField = see3Field;
        } else if ("seeAlso1".equals(field)) {
            badField = seeAlso1Field;
        } else if ("seeAlso2".equals(field)) {
            badField = seeAlso2Field;
        } else if ("seeAlso3".equals(field)) {
            badField = seeAlso3Field;
        } else {
            badField = term1Field;
        }

        DialogUtil.badField(badField);
    }

    /**
     * Clearing result makes edit() return null.
     */
    public void cancel() {
        result = null;
        setVisible(false);
        dispose();
    }

    //------------------------------------------------------------------
    // Term
    //------------------------------------------------------------------

    private static final class Term implements Comparable<Term> {
        /**
         * An up-to-three-level term used as a chooser item. hashCode, equals and compareTo
         * dereference term1, so it must be non-null for Terms that are cached, sorted or compared.
         * The initial-selection Terms built from blank fields may hold nulls in every level.
         */
        public final String term1;
        public final String term2;
        public final String term3;

        public Term(String term1, String term2, String term3) {
            this.term1 = term1;
            this.term2 = term2;
            this.term3 = term3;
        }

        /**
         * XORs the hashes of the levels present. term3 is mixed in only when term2 exists, so
         * Term(a, b, c) hashes as a^b^c and Term(a, null, c) as a alone. Equal terms still get
         * equal hashes.
         */
        public int hashCode() {
            int code = term1.hashCode();

            if (term2 != null) {
                code ^= term2.hashCode();

                if (term3 != null) {
                    code ^= term3.hashCode();
                }
            }

            return code;
        }
	    
        /**
         * Levels are compared pairwise, with term2 and term3 going through ObjectUtil.equals, so
         * two terms match only if all three levels match.
         */
        public boolean equals(Object other) {
            if (other != null && other instanceof Term) {
                Term otherTerm = (Term) other;

                return
                    term1.equals(otherTerm.term1) &&
                    ObjectUtil.equals(term2, otherTerm.term2) &&
                    ObjectUtil.equals(term3, otherTerm.term3);
            }

            return false;
        }	    

        /**
         * Joins the levels with a single space. pickSee and pickSeeAlso use this form to flatten a
         * picked term into one field.
         */
        public String toString() {
            return toString(TERM_SEPARATOR);
        }	

        /**
         * Returns term1 alone when term2 is null, and ignores term3 in that case. For example,
         * ("cat", "food", "dry") with " · " gives "cat · food · dry", and ("cat", null, "dry")
         * gives "cat".
         */
        public String toString(String delimiter) {
            if (term2 == null) {
                return term1;
            }

            StringBuilder buf = new StringBuilder(term1);
            buf.append(delimiter);
            buf.append(term2);

            if (term3 != null) {
                buf.append(delimiter);
                buf.append(term3);
            }

            return buf.toString();
        }

        /**
         * Orders by term1, then term2, then term3, using String.compareTo, which compares UTF-16
         * code units and so is case-sensitive. At each level a missing value sorts before a
         * present one, so ("cat", null) comes before ("cat", "food"), which comes before ("cat",
         * "toy").
         */
        public int compareTo(Term other) {
            int cmp = term1.compareTo(other.term1);
            if (cmp != 0) {
                return cmp;
            }

            cmp = 0;
            if (this.term2 != null) {
                if (other.term2 != null) {
                    cmp = this.term2.compareTo(other.term2);
                } else {
                    cmp = 1;
                }
            } else if (other.term2 != null) {
                cmp = -1;
            }
            if (cmp != 0) {
                return cmp;
            }

            cmp = 0;
            if (this.term3 != null) {
                if (other.term3 != null) {
                    cmp = this.term3.compareTo(other.term3);
                } else {
                    cmp = 1;
                }
            } else if (other.term3 != null) {
                cmp = -1;
            }
            if (cmp != 0) {
                return cmp;
            }

            return 0;
        }
    }

    /**
     * A single-item chooser whose list shows Terms through ItemRenderer. It is sized by the
     * prototype row and column counts given by each caller.
     */
    private static final class ChooserDialog extends ItemSelectorDialog {
        public ChooserDialog(Component owner, String title, 
            int prototypeRows, int prototypeColumns) {

            super(owner, title, prototypeRows, prototypeColumns);
            list.setCellRenderer(new ItemRenderer());

            setSingleClick(true);
            setPressSpaceToAppend(false);
        }

        /**
         * Stores allowAny on the base class, loads the items with the initial selection, and
         * returns whatever the base selectItem() returns. Callers treat a null return as no
         * choice.
         */
        public Object selectItem(Object[] items, 
            boolean allowAny, Object initialItem) {

            this.allowAny = allowAny;
            setItems(items, allowAny, initialItem);
            return selectItem();
        }
    }

    /**
     * TERM_SEPARATOR is the plain space used by Term.toString(). TERM_DELIMITER2 is the spaced
     * middle dot used only for display in the chooser list.
     */
    private static final String TERM_SEPARATOR = " ";
    private static final String TERM_DELIMITER1 = "\u2022";
    private static final String TERM_DELIMITER2 = " \u00b7 ";

    /**
     * Turns each Term into text with the middle-dot delimiter before delegating, so list rows show
     * level boundaries clearly. Other values, such as range-name strings, are passed through
     * unchanged.
     */
    private static final class ItemRenderer extends ZebraRenderer {
        public Component getListCellRendererComponent(JList list, 
            Object value, int index, boolean isSelected, boolean cellHasFocus) {

            if (value instanceof Term) {
                value = ((Term) value).toString(TERM_DELIMITER2);
            }

            super.getListCellRendererComponent(
                list, 
                value, 
                index, 
                isSelected, 
                cellHasFocus
            );
            return this;
        }	
    }
}

/*
 * Builds the form for view preferences, copies stored preferences into it, writes the form back to
 * preferences and pushes the result to the running application. createPane must run first, because
 * it creates every widget field that the other methods use. It fills four sub-panels through the
 * init methods, and one shared listener routes button clicks to the colour chooser or the
 * tree-view settings editor. fillPane and validatePane form a read/write pair over the same
 * preference keys. The tree-view fonts-and-colours spec has no widget; it lives in a string field
 * that fillPane seeds, the editor dialog replaces and validatePane stores.
 */
package com.obdelio.xmleditapp.kit.prefsheet;

import com.obdelio.guiutil.AWTUtil;
import com.obdelio.guiutil.ColorIcon;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.HintLabel;
import com.obdelio.guiutil.MultiLineJLabel;
import com.obdelio.guiutil.PreferencesSheetPane;
import com.obdelio.util.Preferences;
import com.obdelio.xmledit.view.TreeViewSettings;
import com.obdelio.xmleditapp.kit.AppPart;
import com.obdelio.xmleditapp.kit.AppPreferencesSheet;
import com.obdelio.xmleditapp.kit.Editor;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

/**
 * Preferences sheet registered under the key "view"; the inherited app field gives access to the
 * application when preferences are applied.
 */
public class ViewOptions extends AppPreferencesSheet {
    private JCheckBox wrapLongWords;

    private JComboBox serifFontFamily;
    private JComboBox sansSerifFontFamily;
    private JComboBox monospaceFontFamily;
    private ButtonGroup defaultFontGroup;
    private JRadioButton defaultFontIsSerif;
    private JRadioButton defaultFontIsSans;
    private JComboBox defaultFontSize;
    /**
     * The colour buttons keep their chosen colour in their foreground property, not their
     * background. fillPane sets that property, selectColor changes it and validatePane reads it.
     */
    private JButton defaultBackground;
    private JButton defaultForeground;

    /**
     * Holds point sizes, but the preference is stored in em units, so fillPane and validatePane
     * convert through TreeViewSettings.
     */
    private JComboBox treeViewBaseFontSize;
    private JButton treeViewFontsAndColors;
    private JCheckBox treeViewShowAttribute;
    private JCheckBox treeViewShowText;
    private JCheckBox treeViewShowComment;
    private JCheckBox treeViewShowPI;
    /**
     * Text form of the tree-view fonts and colours, kept between fillPane and validatePane. It
     * changes only when the editor dialog returns a result.
     */
    private String treeViewFontsAndColorsSpec;

    private JCheckBox showTableTags;
    private JCheckBox showTags;

    /**
     * The three radio buttons map to the stored strings "no", "yes" and "remote".
     */
    private ButtonGroup asyncImageLoadingGroup;
    private JRadioButton asyncImageLoadingNo;
    private JRadioButton asyncImageLoadingYes;
    private JRadioButton asyncImageLoadingRemote;

    /**
     * Item indexes 0, 1 and 2 stand for "image", "thumbnail" and "box". The order of the modes
     * array must stay in step with fillPane and validatePane.
     */
    private JComboBox imageViewportMode;

    public ViewOptions() {
        super("view", Msg.msg("view.title"));
    }

    /**
     * Stacks five rows in column 0 of the sheet: the wrap checkbox, its hint, then four bordered
     * panels filled by the init methods.
     */
    protected PreferencesSheetPane createPane() {
        PreferencesSheetPane pane =
            new PreferencesSheetPane(new GridBagLayout());

        GridBagConstraints c = new GridBagConstraints();
        // One constraints object is reused for every row, so each inset change carries over to all
        // later rows until it is changed again.
        c.insets.top = 5;
        c.insets.left = 5;
        c.insets.right = 5;
        c.anchor = GridBagConstraints.WEST;

        wrapLongWords = new JCheckBox(Msg.msg("view.wrapLongWords"));
        c.gridx = 0;
        c.gridy = 0;
        pane.add(wrapLongWords, DialogUtil.px(c));

        HintLabel wrapLongWordsHelp =
            new HintLabel(Msg.msg("view.wrapLongWordsHelp"));
        c.gridy++;
        // A top inset of 1 keeps the hint close under its checkbox.
        c.insets.top = 1;
        pane.add(wrapLongWordsHelp, DialogUtil.px(c));

        JPanel defaultsPanel = new JPanel(new GridBagLayout());
        defaultsPanel.setBorder(BorderFactory.createTitledBorder(
                                    Msg.msg("view.defaults")));
        c.gridy++;
        // This 20-pixel top gap also stays in force for the three panels added after this one.
        c.insets.top = 20;
        pane.add(defaultsPanel, DialogUtil.px(c));

        JPanel treeViewPanel = new JPanel(new GridBagLayout());
        treeViewPanel.setBorder(BorderFactory.createTitledBorder(
                                    Msg.msg("view.treeViewSettings")));
        c.gridy++;
        pane.add(treeViewPanel, DialogUtil.px(c));

        JPanel tagsPanel = new JPanel(new GridBagLayout());
        // Gets the titled-border treatment but no title text, so it is framed like the titled
        // panels.
        tagsPanel.setBorder(BorderFactory.createTitledBorder((Border) null));
        c.gridy++;
        pane.add(tagsPanel, DialogUtil.px(c));

        JPanel imagePanel = new JPanel(new GridBagLayout());
        imagePanel.setBorder(BorderFactory.createTitledBorder((Border) null));
        c.gridy++;
        // Only the last row gets a bottom inset, which closes the sheet with a margin.
        c.insets.bottom = 5;
        pane.add(imagePanel, DialogUtil.px(c));

        // Dispatches on the action command set on each button. The colour commands also serve as
        // message-key suffixes in selectColor.
        ActionListener al = new ActionListener() {
                public void actionPerformed(ActionEvent event) {
                    String command = event.getActionCommand();

                    if ("defaultBackground".equals(command) ||
                        "defaultForeground".equals(command)) {
                        selectColor((Component) event.getSource(), command);
                    } else if ("setTreeViewFontsAndColors".equals(command)) {
                        setTreeViewFontsAndColors();
                    }
                }
            };

        // All four panels must be built before returning, since fillPane and validatePane use the
        // fields they create.
        initStyleFrame(defaultsPanel, al);
        initSettingsFrame(treeViewPanel, al);
        initTagsFrame(tagsPanel);
        initImageFrame(imagePanel);

        return pane;
    }

    /**
     * Lays rows out with the label in column 0 and the control spanning columns 1 and 2. The
     * default-font row is the exception: its two radio buttons take one column each. insets.right
     * switches between 0 for labels and 5 for controls.
     */
    private void initStyleFrame(JPanel frame, ActionListener al) {
        GridBagConstraints c = new GridBagConstraints();
        c.insets.top = 5;
        c.insets.left = 5;
        c.anchor = GridBagConstraints.WEST;

        MultiLineJLabel serifFontFamilyLabel =
            new MultiLineJLabel(Msg.msg("view.serifFontFamily"));
        c.gridx = 0;
        c.gridy = 0;
        frame.add(serifFontFamilyLabel, DialogUtil.px(c));

        // The font family list is fetched once and passed to all three family combos.
        String[] fontFamilies = AWTUtil.getFontFamilies();

        serifFontFamily = new JComboBox(fontFamilies);
        serifFontFamily.setEditable(false);
        c.gridx++;
        c.gridwidth = 2;
        c.insets.right = 5;
        frame.add(serifFontFamily, DialogUtil.px(c));

        MultiLineJLabel sansSerifFontFamilyLabel =
            new MultiLineJLabel(Msg.msg("view.sansSerifFontFamily"));
        c.gridx = 0;
        c.gridy++;
        c.gridwidth = 1;
        c.insets.right = 0;
        frame.add(sansSerifFontFamilyLabel, DialogUtil.px(c));

        sansSerifFontFamily = new JComboBox(fontFamilies);
        sansSerifFontFamily.setEditable(false);
        c.gridx++;
        c.gridwidth = 2;
        c.insets.right = 5;
        frame.add(sansSerifFontFamily, DialogUtil.px(c));

        MultiLineJLabel monospaceFontFamilyLabel =
            new MultiLineJLabel(Msg.msg("view.monospaceFontFamily"));
        c.gridx = 0;
        c.gridy++;
        c.gridwidth = 1;
        c.insets.right = 0;
        frame.add(monospaceFontFamilyLabel, DialogUtil.px(c));

        monospaceFontFamily = new JComboBox(fontFamilies);
        monospaceFontFamily.setEditable(false);
        c.gridx++;
        c.gridwidth = 2;
        c.insets.right = 5;
        frame.add(monospaceFontFamily, DialogUtil.px(c));

        MultiLineJLabel defaultFontFamilyLabel =
            new MultiLineJLabel(Msg.msg("view.defaultFontFamily"));
        c.gridx = 0;
        c.gridy++;
        c.gridwidth = 1;
        c.insets.right = 0;
        frame.add(defaultFontFamilyLabel, DialogUtil.px(c));

        defaultFontIsSerif = new JRadioButton(Msg.msg("view.serif"));
        c.gridx++;
        frame.add(defaultFontIsSerif, DialogUtil.px(c));

        defaultFontIsSans = new JRadioButton(Msg.msg("view.sansSerif"));
        c.gridx++;
        // Only the second radio button gets the right inset, because it ends the row.
        c.insets.right = 5;
        frame.add(defaultFontIsSans, DialogUtil.px(c));

        // The group makes serif and sans-serif mutually exclusive.
        defaultFontGroup = new ButtonGroup();
        defaultFontGroup.add(defaultFontIsSerif);
        defaultFontGroup.add(defaultFontIsSans);

        MultiLineJLabel defaultFontSizeLabel =
            new MultiLineJLabel(Msg.msg("view.defaultFontSize"));
        c.gridx = 0;
        c.gridy++;
        c.gridwidth = 1;
        c.insets.right = 0;
        frame.add(defaultFontSizeLabel, DialogUtil.px(c));

        defaultFontSize = new JComboBox();

        // Items are Integer objects from 8 to 24. They must be Integers so that fillPane's
        // setSelectedItem finds a match by equality and validatePane's Integer cast holds.
        for (int pt = 8; pt <= 24; ++pt) {
            defaultFontSize.addItem(new Integer(pt));
        }

        defaultFontSize.setEditable(false);
        c.gridx++;
        c.gridwidth = 2;
        c.insets.right = 5;
        frame.add(defaultFontSize, DialogUtil.px(c));

        MultiLineJLabel defaultBackgroundLabel =
            new MultiLineJLabel(Msg.msg("view.defaultBackground"));
        c.gridx = 0;
        c.gridy++;
        c.gridwidth = 1;
        c.insets.right = 0;
        frame.add(defaultBackgroundLabel, DialogUtil.px(c));

        Dimension size;
        // A single size is shared by both colour icons so the two buttons match.
        size = DialogUtil.pxDimension(40, 20);
        defaultBackground = new JButton(new ColorIcon(size));
        defaultBackground.setActionCommand("defaultBackground");
        defaultBackground.addActionListener(al);
        c.gridx++;
        c.gridwidth = 2;
        c.insets.right = 5;
        frame.add(defaultBackground, DialogUtil.px(c));

        MultiLineJLabel defaultForegroundLabel =
            new MultiLineJLabel(Msg.msg("view.defaultForeground"));
        c.gridx = 0;
        c.gridy++;
        c.gridwidth = 1;
        c.insets.right = 0;
        // The bottom inset goes on the last row only.
        c.insets.bottom = 5;
        frame.add(defaultForegroundLabel, DialogUtil.px(c));

        defaultForeground = new JButton(new ColorIcon(size));
        defaultForeground.setActionCommand("defaultForeground");
        defaultForeground.addActionListener(al);
        c.gridx++;
        c.gridwidth = 2;
        c.insets.right = 5;
        frame.add(defaultForeground, DialogUtil.px(c));
    }

    /**
     * Builds a base-size row and a full-width button, then a nested titled panel with four
     * visibility checkboxes stacked in one column.
     */
    private void initSettingsFrame(JPanel frame, ActionListener al) {
        GridBagConstraints c = new GridBagConstraints();
        c.insets.top = 5;
        c.insets.left = 5;
        c.anchor = GridBagConstraints.WEST;

        MultiLineJLabel treeViewFontSizeLabel =
            new MultiLineJLabel(Msg.msg("view.treeViewBaseFontSize"));
        c.gridx = 0;
        c.gridy = 0;
        c.insets.right = 0;
        frame.add(treeViewFontSizeLabel, DialogUtil.px(c));

        treeViewBaseFontSize = new JComboBox();

        // The range 8 to 48 must agree with the clamp in fillPane, or a stored size could have no
        // matching item.
        for (int pt = 8; pt <= 48; ++pt) {
            treeViewBaseFontSize.addItem(new Integer(pt));
        }

        treeViewBaseFontSize.setEditable(false);
        c.gridx++;
        c.insets.right = 5;
        frame.add(treeViewBaseFontSize, DialogUtil.px(c));

        treeViewFontsAndColors =
            new JButton(Msg.msg("view.treeViewFontsAndColors"));
        treeViewFontsAndColors.setActionCommand("setTreeViewFontsAndColors");
        treeViewFontsAndColors.addActionListener(al);
        c.gridx = 0;
        c.gridy++;
        // The button spans both columns so it lines up under the label and combo of the row above.
        c.gridwidth = 2;
        frame.add(treeViewFontsAndColors, DialogUtil.px(c));

        JPanel treeViewShowPanel = new JPanel(new GridBagLayout());
        treeViewShowPanel.setBorder(BorderFactory.createTitledBorder(
                                        Msg.msg("view.treeViewShow")));
        c.gridy++;
        c.insets.bottom = 5;
        frame.add(treeViewShowPanel, DialogUtil.px(c));

        // Fresh constraints for the nested panel keep the outer row index, gridwidth and bottom
        // inset from carrying into its grid.
        c = new GridBagConstraints();
        c.insets.top = 5;
        c.insets.left = 5;
        c.insets.right = 5;
        c.anchor = GridBagConstraints.WEST;

        treeViewShowAttribute =
            new JCheckBox(Msg.msg("view.treeViewShowAttribute"));
        c.gridx = 0;
        c.gridy = 0;
        treeViewShowPanel.add(treeViewShowAttribute, DialogUtil.px(c));

        treeViewShowText = new JCheckBox(Msg.msg("view.treeViewShowText"));
        c.gridy++;
        treeViewShowPanel.add(treeViewShowText, DialogUtil.px(c));

        treeViewShowComment =
            new JCheckBox(Msg.msg("view.treeViewShowComment"));
        c.gridy++;
        treeViewShowPanel.add(treeViewShowComment, DialogUtil.px(c));

        treeViewShowPI = new JCheckBox(Msg.msg("view.treeViewShowPI"));
        c.gridy++;
        // A bottom inset on the last checkbox only.
        c.insets.bottom = 5;
        treeViewShowPanel.add(treeViewShowPI, DialogUtil.px(c));
    }

    /**
     * Builds the dialog title from the same message key as the row label, minus a trailing colon;
     * for example, "Background:" becomes "Background". The chooser opens on the button's current
     * foreground. A cancel returns null and leaves the colour as it was, so nothing reaches
     * preferences until validatePane.
     */
    private void selectColor(Component button, String command) {
        String title = Msg.msg("view." + command);

        if (title.endsWith(":")) {
            title = title.substring(0, title.length() - 1);
        }

        Color color = JColorChooser.showDialog(
                          DialogUtil.getDialogAnchor(button),
                          title, button.getForeground());

        if (color != null) {
            button.setForeground(color);
        }
    }

    /**
     * Strips a trailing ellipsis from the button label for the dialog title; for example, "Fonts
     * and Colors..." becomes "Fonts and Colors". The editor is given settings parsed from the
     * current spec. A null result means the dialog was dismissed and the spec is kept; otherwise
     * the spec is reformatted from the returned settings.
     */
    private void setTreeViewFontsAndColors() {
        String title = Msg.msg("view.treeViewFontsAndColors");

        if (title.endsWith("...")) {
            title = title.substring(0, title.length() - 3);
        }

        TreeViewSettingsEditor editor =
            new TreeViewSettingsEditor(treeViewFontsAndColors, title);
        TreeViewSettings settings =
            TreeViewSettings.parseFontsAndColors(treeViewFontsAndColorsSpec);
        settings = editor.edit(settings);

        if (settings == null) {
            return;
        }

        treeViewFontsAndColorsSpec = settings.formatFontsAndColors();
    }

    /**
     * Two checkboxes in one column, with a bottom inset on the second.
     */
    private void initTagsFrame(JPanel frame) {
        GridBagConstraints c = new GridBagConstraints();
        c.insets.top = 5;
        c.insets.left = 5;
        c.insets.right = 5;
        c.anchor = GridBagConstraints.WEST;

        showTableTags = new JCheckBox(Msg.msg("view.showTableTags"));
        c.gridx = 0;
        c.gridy = 0;
        frame.add(showTableTags, DialogUtil.px(c));

        showTags = new JCheckBox(Msg.msg("view.showTags"));
        c.gridy++;
        c.insets.bottom = 5;
        frame.add(showTags, DialogUtil.px(c));
    }

    /**
     * Row 0 holds the loading label, row 1 holds a left-aligned strip of three radio buttons, and
     * row 2 holds the viewport label and combo. The first two rows span two columns, so the label
     * and combo of the last row fit under them.
     */
    private void initImageFrame(JPanel frame) {
        GridBagConstraints c = new GridBagConstraints();
        c.insets.top = 5;
        c.insets.left = 5;
        c.insets.right = 5;
        c.gridwidth = 2;
        c.anchor = GridBagConstraints.WEST;

        JLabel asyncImageLoadingLabel =
            new JLabel(Msg.msg("view.asyncImageLoading"));
        c.gridx = 0;
        c.gridy = 0;
        frame.add(asyncImageLoadingLabel, DialogUtil.px(c));

        JPanel asyncImageLoadingPanel =
            new JPanel(DialogUtil.pxFlowLayout(FlowLayout.LEFT, 5, 0));
        c.gridy++;
        // A 2-pixel gap keeps the radio strip close to its label; the next row goes back to a
        // 20-pixel gap.
        c.insets.top = 2;
        frame.add(asyncImageLoadingPanel, DialogUtil.px(c));

        asyncImageLoadingNo =
            new JRadioButton(Msg.msg("view.asyncImageLoadingNo"));
        asyncImageLoadingPanel.add(asyncImageLoadingNo);

        asyncImageLoadingYes =
            new JRadioButton(Msg.msg("view.asyncImageLoadingYes"));
        asyncImageLoadingPanel.add(asyncImageLoadingYes);

        asyncImageLoadingRemote =
            new JRadioButton(Msg.msg("view.asyncImageLoadingRemote"));
        asyncImageLoadingPanel.add(asyncImageLoadingRemote);

        // The group lets only one of the three loading modes be selected.
        asyncImageLoadingGroup = new ButtonGroup();
        asyncImageLoadingGroup.add(asyncImageLoadingNo);
        asyncImageLoadingGroup.add(asyncImageLoadingYes);
        asyncImageLoadingGroup.add(asyncImageLoadingRemote);

        JLabel imageViewportModeLabel =
            new JLabel(Msg.msg("view.imageViewportMode"));
        c.gridx = 0;
        c.gridy++;
        c.gridwidth = 1;
        c.insets.top = 20;
        c.insets.right = 0;
        frame.add(imageViewportModeLabel, DialogUtil.px(c));

        // The array order fixes the index-to-mode mapping used in fillPane and validatePane.
        String[] modes = new String[] {
            Msg.msg("view.imageViewportMode.image"),
            Msg.msg("view.imageViewportMode.thumbnail"),
            Msg.msg("view.imageViewportMode.box")
        };
        imageViewportMode = new JComboBox(modes);
        imageViewportMode.setEditable(false);

        c.gridx++;
        c.insets.right = 5;
        c.insets.bottom = 5;
        frame.add(imageViewportMode, DialogUtil.px(c));
    }

    /**
     * Focuses the first control on the sheet.
     */
    public void focusPane() {
        wrapLongWords.requestFocus();
    }

    /**
     * Sets every control from preferences. Each read passes a fallback, so a missing key still
     * leaves every control in a defined state.
     */
    public void fillPane(Preferences preferences) {
        wrapLongWords.setSelected(
            preferences.getBoolean("wrapLongWords", false));

        serifFontFamily.setSelectedItem(
            preferences.getString("serifFontFamily", "Serif"));
        sansSerifFontFamily.setSelectedItem(
            preferences.getString("sansSerifFontFamily", "SansSerif"));
        monospaceFontFamily.setSelectedItem(
            preferences.getString("monospaceFontFamily", "Monospaced"));

        // The local variable has the same name as the field, so the field is reached through this.
        boolean defaultFontIsSerif =
            preferences.getBoolean("defaultFontIsSerif", false);
        this.defaultFontIsSerif.setSelected(defaultFontIsSerif);
        // Both buttons are set explicitly, so exactly one ends up selected.
        this.defaultFontIsSans.setSelected(! defaultFontIsSerif);

        // The bounds 8 and 24 passed here equal the combo's first and last items.
        defaultFontSize.setSelectedItem(new Integer(
                                            preferences.getInt("styledViewBaseFontSize",
                                                    8, 24, 10)));

        defaultBackground.setForeground(
            preferences.getColor("defaultBackground", Color.white));
        defaultForeground.setForeground(
            preferences.getColor("defaultForeground", Color.black));

        // The stored value is in em units and is converted to points. It is then clamped into the
        // combo's 8 to 48 range; for example, a result of 6 becomes 8 and 60 becomes 48, so an
        // item always matches.
        int emToPt = TreeViewSettings.emToPt(
                         preferences.getDouble("treeViewBaseFontSize", 0.5, 2.0, 1.0));
        if (emToPt < 8) {
            emToPt = 8;
        } else if (emToPt > 48) {
            emToPt = 48;
        }

        treeViewBaseFontSize.setSelectedItem(new Integer(emToPt));

        // Seeds the spec from the editor's current tree-view settings rather than from the
        // preferences argument.
        TreeViewSettings settings = Editor.getTreeViewFontsAndColors();
        treeViewFontsAndColorsSpec = settings.formatFontsAndColors();

        treeViewShowAttribute.setSelected(
            preferences.getBoolean("treeViewShowAttribute", true));
        treeViewShowText.setSelected(
            preferences.getBoolean("treeViewShowText", true));
        treeViewShowComment.setSelected(
            preferences.getBoolean("treeViewShowComment", true));
        treeViewShowPI.setSelected(
            preferences.getBoolean("treeViewShowPI", true));

        showTags.setSelected(
            preferences.getBoolean("showTags", false));
        showTableTags.setSelected(
            preferences.getBoolean("showTableTags", false));

        // "remote" and "no" are matched exactly, and any other stored string selects "yes"; for
        // example, "maybe" selects the yes button.
        String asyncImageLoading =
            preferences.getString("asyncImageLoading", "remote");
        if ("remote".equals(asyncImageLoading)) {
            asyncImageLoadingRemote.setSelected(true);
        } else if ("no".equals(asyncImageLoading)) {
            asyncImageLoadingNo.setSelected(true);
        } else {
            asyncImageLoadingYes.setSelected(true);
        }

        String imageViewportMode =
            preferences.getString("imageViewportMode", "image");
        int index;

        // Any value other than "image" or "thumbnail" selects index 2, the box mode.
        if ("image".equals(imageViewportMode)) {
            index = 0;
        } else if ("thumbnail".equals(imageViewportMode)) {
            index = 1;
        } else {
            index = 2;
        }

        this.imageViewportMode.setSelectedIndex(index);
    }

    /**
     * Writes every control back under the same keys fillPane reads. It always returns true, so the
     * sheet never rejects its input.
     */
    public boolean validatePane(Preferences preferences) {
        preferences.putBoolean("wrapLongWords", wrapLongWords.isSelected());

        preferences.putString("serifFontFamily",
                              (String) serifFontFamily.getSelectedItem());
        preferences.putString("sansSerifFontFamily",
                              (String) sansSerifFontFamily.getSelectedItem());
        preferences.putString("monospaceFontFamily",
                              (String) monospaceFontFamily.getSelectedItem());
        preferences.putBoolean("defaultFontIsSerif",
                               defaultFontIsSerif.isSelected());

        // The Integer cast relies on the combo items having been added as Integer objects.
        preferences.putInt("styledViewBaseFontSize",
                           ((Integer) defaultFontSize.getSelectedItem()).intValue());

        preferences.putColor("defaultBackground",
                             defaultBackground.getForeground());
        preferences.putColor("defaultForeground",
                             defaultForeground.getForeground());

        // Points go back to em units, reversing the conversion in fillPane.
        preferences.putDouble("treeViewBaseFontSize",
                              TreeViewSettings.ptToEm(((Integer) treeViewBaseFontSize.getSelectedItem()).intValue()));

        // If the editor dialog was never opened, this stores the spec fillPane took from the
        // editor settings.
        preferences.putString("treeViewFontsAndColors",
                              treeViewFontsAndColorsSpec);

        preferences.putBoolean("treeViewShowAttribute",
                               treeViewShowAttribute.isSelected());
        preferences.putBoolean("treeViewShowText",
                               treeViewShowText.isSelected());
        preferences.putBoolean("treeViewShowComment",
                               treeViewShowComment.isSelected());
        preferences.putBoolean("treeViewShowPI",
                               treeViewShowPI.isSelected());

        preferences.putBoolean("showTags",
                               showTags.isSelected());
        preferences.putBoolean("showTableTags",
                               showTableTags.isSelected());

        String asyncImageLoading;

        // Reverses the mapping in fillPane, with "yes" taking the remaining case.
        if (asyncImageLoadingRemote.isSelected()) {
            asyncImageLoading = "remote";
        } else if (asyncImageLoadingNo.isSelected()) {
            asyncImageLoading = "no";
        } else {
            asyncImageLoading = "yes";
        }

        preferences.putString("asyncImageLoading", asyncImageLoading);

        String imageViewportMode;

        // The default branch covers index 0, and also -1 if nothing is selected, so the stored
        // mode is always one of the three strings.
        switch (this.imageViewportMode.getSelectedIndex()) {
            case 1:
                imageViewportMode = "thumbnail";
                break;

            case 2:
                imageViewportMode = "box";
                break;

            default:
                imageViewportMode = "image";
                break;
        }

        preferences.putString("imageViewportMode", imageViewportMode);

        return true;
    }

    /**
     * Applies stored preferences in three steps. First the part registered as "viewOptionsPart" is
     * updated, if it exists. Then each open editor reapplies its style preferences. Finally a call
     * to activeEditorChanged is queued.
     */
    public void applyPreferences(Preferences preferences) {
        AppPart part = app.getPart("viewOptionsPart");

        if (part != null) {
            part.applyPreferences();
        }

        Editor[] editors = app.getEditors();

        for (int i = 0; i < editors.length; ++i) {
            Editor editor = editors[i];
            editor.applyStylePreferences(false, false, true);
        }

        // invokeLater runs activeEditorChanged on the event dispatch thread after the current
        // event is handled, so it sees the state left by the editor updates above.
        SwingUtilities.invokeLater(new Runnable() {
                                       public void run() {
                                           app.activeEditorChanged();
                                       }
                                   });
    }
}

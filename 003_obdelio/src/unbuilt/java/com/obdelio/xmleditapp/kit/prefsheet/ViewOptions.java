/*
 * Builds and runs a preferences sheet for display options: a Swing form of font, color, tree-view,
 * tag and image controls laid out with GridBagLayout. createPane creates every widget and stores
 * it in the fields, so it must run before focusPane, fillPane or validatePane touch them. fillPane
 * copies stored preference values (or their defaults) into the widgets, validatePane writes the
 * widget state back under the same keys, and applyPreferences pushes the result to the application
 * and its open editors. Two values are not kept in an ordinary widget: each chosen color lives in
 * its button's foreground, and the tree view fonts and colors live in a string spec edited through
 * a separate dialog.
 */
package com.obdelio.xmleditapp.kit.prefsheet;

import com.obdelio.guiutil.AWTUtil;
import com.obdelio.guiutil.ColorIcon;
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
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Window;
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
 * Preferences sheet registered under the id "view"; the inherited app field gives applyPreferences
 * access to the running application.
 */
public class ViewOptions extends AppPreferencesSheet {
    public ViewOptions() {
        super("view", Msg.msg("view.title"));
    }

    /**
     * Stacks five rows in column 0 of one grid: the wrap checkbox, its hint, and four bordered
     * sub-panels filled by the init helpers. One listener, shared by the color buttons and the
     * tree-view button, is passed into those helpers.
     */
    protected PreferencesSheetPane createPane() {
        PreferencesSheetPane pane = 
            new PreferencesSheetPane(new GridBagLayout());
        
        GridBagConstraints gbc = new GridBagConstraints();
        // The same constraints object is reused for every row, so each inset set here carries into
        // later rows until it is changed again.
        gbc.insets.top = 5;
        gbc.insets.left = 5;
        gbc.insets.right = 5;
        gbc.anchor = GridBagConstraints.WEST;
        
        wrapLongWords = new JCheckBox(Msg.msg("view.wrapLongWords"));
        gbc.gridx = 0; gbc.gridy = 0;
        pane.add(wrapLongWords, gbc);
        
        HintLabel wrapLongWordsHelp = 
            new HintLabel(Msg.msg("view.wrapLongWordsHelp"));
        gbc.gridy++;
        // A top inset of 1 keeps the hint tight under its checkbox; the sub-panels below then
        // switch to a 20-pixel gap.
        gbc.insets.top = 1;
        pane.add(wrapLongWordsHelp, gbc);
        
        JPanel styleFrame = new JPanel(new GridBagLayout());
        styleFrame.setBorder(BorderFactory.createTitledBorder(Msg.msg("view.defaults")));
        gbc.gridy++;
        // insets.top is not reset after this, so all four sub-panels get the same 20-pixel gap
        // above them.
        gbc.insets.top = 20;
        pane.add(styleFrame, gbc);

        JPanel settingsFrame = new JPanel(new GridBagLayout());
        settingsFrame.setBorder(BorderFactory.createTitledBorder(Msg.msg("view.treeViewSettings")));
        gbc.gridy++;
        pane.add(settingsFrame, gbc);
        
        JPanel tagsFrame = new JPanel(new GridBagLayout());
        // The cast picks the Border overload, which gives a frame with no caption text drawn with
        // the look-and-feel's default border.
        tagsFrame.setBorder(BorderFactory.createTitledBorder((Border) null));
        gbc.gridy++;
        pane.add(tagsFrame, gbc);
        
        JPanel imageFrame = new JPanel(new GridBagLayout());
        imageFrame.setBorder(BorderFactory.createTitledBorder((Border) null));
        gbc.gridy++;
        // Only the last row gets a bottom inset, leaving a 5-pixel margin under the whole pane.
        gbc.insets.bottom = 5;
        pane.add(imageFrame, gbc);
        
        // Dispatches on the action command the init helpers set on each button; any other command
        // is ignored.
        ActionListener al = 
            new ActionListener() {
                public void actionPerformed(ActionEvent event) {
                    String cmd = event.getActionCommand();
                    if("defaultBackground".equals(cmd) ||
                       "defaultForeground".equals(cmd)) {
                        // The source is the clicked color button itself, whose foreground
                        // selectColor reads and replaces.
                        selectColor((Component) event.getSource(), cmd);
                    } else if("setTreeViewFontsAndColors".equals(cmd)) {
                        setTreeViewFontsAndColors();
                    }
                }
            };
        
        initStyleFrame(styleFrame, al);
        initSettingsFrame(settingsFrame, al);
        initTagsFrame(tagsFrame);
        initImageFrame(imageFrame);
        
        return pane;
    }

    /**
     * Uses a three-column grid: a label in column 0 and a control spanning columns 1 and 2. The
     * default-font row instead puts one radio button in each of those columns. Each label row
     * resets gridwidth to 1 and insets.right to 0 before the control widens them again.
     */
    private void initStyleFrame(JPanel frame, ActionListener al) {
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets.top = 5;
        gbc.insets.left = 5;
        gbc.anchor = GridBagConstraints.WEST;
        
        MultiLineJLabel serifFontFamilyLabel = 
            new MultiLineJLabel(Msg.msg("view.serifFontFamily"));
        gbc.gridx = 0; gbc.gridy = 0;
        frame.add(serifFontFamilyLabel, gbc);
        
        // One family array feeds all three combos, so they offer the same choices in the same
        // order.
        String[] fontFamilies = AWTUtil.getFontFamilies();
        serifFontFamily = new JComboBox<String>(fontFamilies);
        serifFontFamily.setEditable(false);
        gbc.gridx++;
        gbc.gridwidth = 2;
        gbc.insets.right = 5;
        frame.add(serifFontFamily, gbc);

        MultiLineJLabel sansSerifFontFamilyLabel = 
            new MultiLineJLabel(Msg.msg("view.sansSerifFontFamily"));
        gbc.gridx = 0; gbc.gridy++;
        gbc.gridwidth = 1;
        gbc.insets.right = 0;
        frame.add(sansSerifFontFamilyLabel, gbc);

        sansSerifFontFamily = new JComboBox<String>(fontFamilies);
        sansSerifFontFamily.setEditable(false);
        gbc.gridx++;
        gbc.gridwidth = 2;
        gbc.insets.right = 5;
        frame.add(sansSerifFontFamily, gbc);

        MultiLineJLabel monospaceFontFamilyLabel = 
            new MultiLineJLabel(Msg.msg("view.monospaceFontFamily"));
        gbc.gridx = 0; gbc.gridy++;
        gbc.gridwidth = 1;
        gbc.insets.right = 0;
        frame.add(monospaceFontFamilyLabel, gbc);

        monospaceFontFamily = new JComboBox<String>(fontFamilies);
        monospaceFontFamily.setEditable(false);
        gbc.gridx++;
        gbc.gridwidth = 2;
        gbc.insets.right = 5;
        frame.add(monospaceFontFamily, gbc);
        
        MultiLineJLabel defaultFontFamilyLabel = 
            new MultiLineJLabel(Msg.msg("view.defaultFontFamily"));
        gbc.gridx = 0; gbc.gridy++;
        gbc.gridwidth = 1;
        gbc.insets.right = 0;
        frame.add(defaultFontFamilyLabel, gbc);
        
        defaultFontIsSerif = new JRadioButton(Msg.msg("view.serif"));
        gbc.gridx++;
        frame.add(defaultFontIsSerif, gbc);

        defaultFontIsSans = new JRadioButton(Msg.msg("view.sansSerif"));
        gbc.gridx++;
        gbc.insets.right = 5;
        frame.add(defaultFontIsSans, gbc);
        
        // Grouping makes the two radio buttons exclusive; fillPane always selects exactly one of
        // them.
        defaultFontGroup = new ButtonGroup();
        defaultFontGroup.add(defaultFontIsSerif);
        defaultFontGroup.add(defaultFontIsSans);
        
        MultiLineJLabel defaultFontSizeLabel = 
            new MultiLineJLabel(Msg.msg("view.defaultFontSize"));
        gbc.gridx = 0; gbc.gridy++;
        gbc.gridwidth = 1;
        gbc.insets.right = 0;
        frame.add(defaultFontSizeLabel, gbc);

        defaultFontSize = new JComboBox<Integer>();
        // Offers sizes 8 through 24 inclusive, which is 17 entries and the same bounds fillPane
        // passes when it reads the stored size.
        for(int i = 8; i <= 24; ++i) {
            defaultFontSize.addItem(new Integer(i));
        }
        defaultFontSize.setEditable(false);
        gbc.gridx++;
        gbc.gridwidth = 2;
        gbc.insets.right = 5;
        frame.add(defaultFontSize, gbc);
        
        MultiLineJLabel defaultBackgroundLabel = 
            new MultiLineJLabel(Msg.msg("view.defaultBackground"));
        gbc.gridx = 0; gbc.gridy++;
        gbc.gridwidth = 1;
        gbc.insets.right = 0;
        frame.add(defaultBackgroundLabel, gbc);
        
        // The button's foreground color is where this sheet keeps the chosen background color:
        // selectColor and fillPane set it, and validatePane reads it back.
        defaultBackground = new JButton(new ColorIcon(40, 20));
        defaultBackground.setActionCommand("defaultBackground");
        defaultBackground.addActionListener(al);
        gbc.gridx++;
        gbc.gridwidth = 2;
        gbc.insets.right = 5;
        frame.add(defaultBackground, gbc);
        
        MultiLineJLabel defaultForegroundLabel = 
            new MultiLineJLabel(Msg.msg("view.defaultForeground"));
        gbc.gridx = 0; gbc.gridy++;
        gbc.gridwidth = 1;
        gbc.insets.right = 0;
        // Bottom inset on the final row only, so the frame has a margin beneath its last control.
        gbc.insets.bottom = 5;
        frame.add(defaultForegroundLabel, gbc);
        
        defaultForeground = new JButton(new ColorIcon(40, 20));
        defaultForeground.setActionCommand("defaultForeground");
        defaultForeground.addActionListener(al);
        gbc.gridx++;
        gbc.gridwidth = 2;
        gbc.insets.right = 5;
        frame.add(defaultForeground, gbc);
    }
    
    /**
     * Uses two columns for the size label and combo. The fonts-and-colors button and the nested
     * show panel span both columns.
     */
    private void initSettingsFrame(JPanel frame, ActionListener al) {
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets.top = 5;
        gbc.insets.left = 5;
        gbc.anchor = GridBagConstraints.WEST;
        
        MultiLineJLabel fontSizeLabel = 
            new MultiLineJLabel(Msg.msg("view.treeViewFontSize"));
        gbc.gridx = 0; gbc.gridy = 0;
        gbc.insets.right = 0;
        frame.add(fontSizeLabel, gbc);

        treeViewFontSize = new JComboBox<Integer>();
        for(int i = 8; i <= 24; ++i) {
            treeViewFontSize.addItem(new Integer(i));
        }
        treeViewFontSize.setEditable(false);
        gbc.gridx++;
        gbc.insets.right = 5;
        frame.add(treeViewFontSize, gbc);
        
        treeViewFontsAndColors = 
            new JButton(Msg.msg("view.treeViewFontsAndColors"));
        treeViewFontsAndColors.setActionCommand("setTreeViewFontsAndColors");
        treeViewFontsAndColors.addActionListener(al);
        gbc.gridx = 0; gbc.gridy++;
        gbc.gridwidth = 2;
        frame.add(treeViewFontsAndColors, gbc);
        
        JPanel showFrame = new JPanel(new GridBagLayout());
        showFrame.setBorder(BorderFactory.createTitledBorder(Msg.msg("view.treeViewShow")));
        gbc.gridy++;
        gbc.insets.bottom = 5;
        frame.add(showFrame, gbc);

        // Fresh constraints for the nested panel, so it does not inherit gridwidth 2, the bottom
        // inset or the row count of the outer frame.
        gbc = new GridBagConstraints();
        gbc.insets.top = 5;
        gbc.insets.left = 5;
        gbc.insets.right = 5;
        gbc.anchor = GridBagConstraints.WEST;
        
        treeViewShowAttribute = 
            new JCheckBox(Msg.msg("view.treeViewShowAttribute"));
        gbc.gridx = 0; gbc.gridy = 0;
        showFrame.add(treeViewShowAttribute, gbc);
        
        treeViewShowText = new JCheckBox(Msg.msg("view.treeViewShowText"));
        gbc.gridy++;
        showFrame.add(treeViewShowText, gbc);
        
        treeViewShowComment = 
            new JCheckBox(Msg.msg("view.treeViewShowComment"));
        gbc.gridy++;
        showFrame.add(treeViewShowComment, gbc);

        treeViewShowPI = new JCheckBox(Msg.msg("view.treeViewShowPI"));
        gbc.gridy++;
        // Only the last checkbox gets a bottom inset, closing the nested panel with a 5-pixel
        // margin.
        gbc.insets.bottom = 5;
        showFrame.add(treeViewShowPI, gbc);
    }
    
    /**
     * Builds the dialog title from the same key as the row's label. For example,
     * "defaultBackground" becomes the key "view.defaultBackground", and a label text ending in a
     * colon, such as "Background:", is shown as "Background". The chooser starts from the button's
     * current foreground.
     */
    private void selectColor(Component source, String cmd) {
        cmd = "view." + cmd;
        String title = Msg.msg(cmd);
        if(title.endsWith(":")) {
            title = title.substring(0, title.length()-1);
        }
        
        Color color =
            JColorChooser.showDialog(AWTUtil.getDialogAnchor(source),
                                     title, source.getForeground());
        // The chooser returns null when cancelled, and then the previous color is kept.
        if(color != null) {
            source.setForeground(color);
        }
    }
    
    /**
     * Strips a trailing ellipsis from the button text to form the title, so "Fonts and Colors..."
     * becomes "Fonts and Colors". It then opens the settings editor on a parsed copy of the
     * current spec. The result only replaces the spec field; nothing reaches the stored
     * preferences until validatePane runs.
     */
    private void setTreeViewFontsAndColors() {
        String title = Msg.msg("view.treeViewFontsAndColors");
        if(title.endsWith("...")) {
            title = title.substring(0, title.length()-3);
        }

        Window owner = AWTUtil.getDialogOwner(treeViewFontsAndColors);
        TreeViewSettingsEditor editor;
        
        // Picks the constructor that matches the owner's type, so the editor is parented to a
        // Dialog when the sheet sits inside one and to a plain Window otherwise.
        if(owner instanceof Dialog) {
            editor = new TreeViewSettingsEditor((Dialog) owner, title);
        } else {
            editor = new TreeViewSettingsEditor(owner, title);
        }
        
        TreeViewSettings settings =
            editor.edit(TreeViewSettings.parseFontsAndColors(treeViewFontsAndColorsSpec));
        // A null result means the edit was cancelled, so the spec is left unchanged.
        if(settings == null) {
            return;
        }

        treeViewFontsAndColorsSpec = settings.formatFontsAndColors();
    }
    
    /**
     * Two stacked checkboxes; the second carries the bottom inset that closes the frame.
     */
    private void initTagsFrame(JPanel frame) {
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets.top = 5;
        gbc.insets.left = 5;
        gbc.insets.right = 5;
        gbc.anchor = GridBagConstraints.WEST;
        
        showTableTags = new JCheckBox(Msg.msg("view.showTableTags"));
        gbc.gridx = 0; gbc.gridy = 0;
        frame.add(showTableTags, gbc);
        
        showTags = new JCheckBox(Msg.msg("view.showTags"));
        gbc.gridy++;
        gbc.insets.bottom = 5;
        frame.add(showTags, gbc);
    }
    
    /**
     * The first two rows span two columns: a caption, then a flow panel holding the three loading
     * choices. The last row splits into a label and the viewport-mode combo.
     */
    private void initImageFrame(JPanel frame) {
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets.top = 5;
        gbc.insets.left = 5;
        gbc.insets.right = 5;
        gbc.gridwidth = 2;
        gbc.anchor = GridBagConstraints.WEST;
        
        JLabel asyncImageLoadingLabel = 
            new JLabel(Msg.msg("view.asyncImageLoading"));
        gbc.gridx = 0; gbc.gridy = 0;
        frame.add(asyncImageLoadingLabel, gbc);
        
        // A left-aligned flow with a 5-pixel horizontal gap and no vertical gap keeps the three
        // radio buttons together on one line.
        JPanel p = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 0));
        gbc.gridy++;
        gbc.insets.top = 2;
        frame.add(p, gbc);
        
        asyncImageLoadingNo = 
            new JRadioButton(Msg.msg("view.asyncImageLoadingNo"));
        p.add(asyncImageLoadingNo);

        asyncImageLoadingYes = 
            new JRadioButton(Msg.msg("view.asyncImageLoadingYes"));
        p.add(asyncImageLoadingYes);
        
        asyncImageLoadingRemote = 
            new JRadioButton(Msg.msg("view.asyncImageLoadingRemote"));
        p.add(asyncImageLoadingRemote);
        
        // Makes the three loading choices exclusive; fillPane always selects one of them.
        asyncImageLoadingGroup = new ButtonGroup();
        asyncImageLoadingGroup.add(asyncImageLoadingNo);
        asyncImageLoadingGroup.add(asyncImageLoadingYes);
        asyncImageLoadingGroup.add(asyncImageLoadingRemote);

        JLabel imageViewportModeLabel = 
            new JLabel(Msg.msg("view.imageViewportMode"));
        gbc.gridx = 0; gbc.gridy++;
        // Back to single columns so the label and combo share one row, separated from the radio
        // buttons by a 20-pixel top inset.
        gbc.gridwidth = 1;
        gbc.insets.top = 20;
        gbc.insets.right = 0;
        frame.add(imageViewportModeLabel, gbc);
        
        // The order image, thumbnail, box fixes indices 0, 1 and 2, which fillPane and
        // validatePane translate to and from the stored strings.
        String[] modes = new String[] {
            Msg.msg("view.imageViewportMode.image"),
            Msg.msg("view.imageViewportMode.thumbnail"),
            Msg.msg("view.imageViewportMode.box")};
        imageViewportMode = new JComboBox<String>(modes);
        imageViewportMode.setEditable(false);
        gbc.gridx++;
        gbc.insets.right = 5;
        gbc.insets.bottom = 5;
        frame.add(imageViewportMode, gbc);
    }

    /**
     * Gives focus to the first control on the sheet.
     */
    public void focusPane() {
        wrapLongWords.requestFocus();
    }
    
    /**
     * Reads each key with a fallback default and selects the matching widget state.
     */
    public void fillPane(Preferences prefs) {
        wrapLongWords.setSelected(prefs.getBoolean("wrapLongWords", false));
        
        // If the stored family is not in the list, a non-editable combo ignores setSelectedItem
        // and keeps its current selection.
        serifFontFamily.setSelectedItem(prefs.getString("serifFontFamily", "Serif"));
        sansSerifFontFamily.setSelectedItem(prefs.getString("sansSerifFontFamily", "SansSerif"));
        monospaceFontFamily.setSelectedItem(prefs.getString("monospaceFontFamily", "Monospaced"));
        
        // The local variable shadows the field of the same name, so the radio buttons are reached
        // through this.
        boolean defaultFontIsSerif = 
            prefs.getBoolean("defaultFontIsSerif", false);
        this.defaultFontIsSerif.setSelected(defaultFontIsSerif);
        // Setting both buttons from one boolean ensures exactly one is selected, even when none
        // was selected before.
        this.defaultFontIsSans.setSelected(! defaultFontIsSerif);
        
        // Reads the size with the same 8 to 24 bounds as the combo's items and 12 as the default.
        defaultFontSize.setSelectedItem(new Integer(prefs.getInt("defaultFontSize", 8, 24, 12)));
        
        defaultBackground.setForeground(prefs.getColor("defaultBackground", Color.white));
        defaultForeground.setForeground(prefs.getColor("defaultForeground", Color.black));
        
        treeViewFontSize.setSelectedItem(new Integer(prefs.getInt("treeViewFontSize", 8, 24, 12)));
        // The spec is taken from the editor's current tree-view settings rather than read from
        // prefs, even though validatePane stores it under "treeViewFontsAndColors".
        treeViewFontsAndColorsSpec = 
            Editor.getTreeViewFontsAndColors().formatFontsAndColors();
                
        treeViewShowAttribute.setSelected(prefs.getBoolean("treeViewShowAttribute", true));
        treeViewShowText.setSelected(prefs.getBoolean("treeViewShowText", true));
        treeViewShowComment.setSelected(prefs.getBoolean("treeViewShowComment", true));
        treeViewShowPI.setSelected(prefs.getBoolean("treeViewShowPI", true));
        
        showTags.setSelected(prefs.getBoolean("showTags", false));
        showTableTags.setSelected(prefs.getBoolean("showTableTags", false));
        
        // Maps "remote" and "no" to their own buttons and any other string, including an unknown
        // one, to the yes button. A missing key defaults to "remote".
        String asyncImageLoading = 
            prefs.getString("asyncImageLoading", "remote");
        if("remote".equals(asyncImageLoading)) {
            asyncImageLoadingRemote.setSelected(true);
        } else if("no".equals(asyncImageLoading)) {
            asyncImageLoadingNo.setSelected(true);
        } else {
            asyncImageLoadingYes.setSelected(true);
        }
        
        String imageViewportMode = prefs.getString("imageViewportMode", "image");
        // Maps the stored string to a combo index. For example, "thumbnail" gives 1, and any value
        // other than "image" or "thumbnail" falls to 2, the box mode.
        int index = 0; // image
        if("image".equals(imageViewportMode)) {
            index = 0;
        } else if("thumbnail".equals(imageViewportMode)) {
            index = 1;
        } else {
            index = 2;
        }
        this.imageViewportMode.setSelectedIndex(index);
    }
    
    /**
     * Writes every widget back under the keys fillPane reads. It never rejects input: the result
     * is always true.
     */
    public boolean validatePane(Preferences prefs) {
        prefs.putBoolean("wrapLongWords", wrapLongWords.isSelected());
        
        prefs.putString("serifFontFamily", (String) serifFontFamily.getSelectedItem());
        prefs.putString("sansSerifFontFamily", (String) sansSerifFontFamily.getSelectedItem());
        prefs.putString("monospaceFontFamily", (String) monospaceFontFamily.getSelectedItem());
        
        prefs.putBoolean("defaultFontIsSerif", defaultFontIsSerif.isSelected());
        // The cast unboxes the selected Integer straight into putInt.
        prefs.putInt("defaultFontSize", (Integer) defaultFontSize.getSelectedItem());
        
        prefs.putColor("defaultBackground", defaultBackground.getForeground());
        prefs.putColor("defaultForeground", defaultForeground.getForeground());
        
        prefs.putInt("treeViewFontSize", (Integer) treeViewFontSize.getSelectedItem());
        // Stores the spec string as last set by fillPane or by a confirmed tree-view settings
        // edit.
        prefs.putString("treeViewFontsAndColors", treeViewFontsAndColorsSpec);

        prefs.putBoolean("treeViewShowAttribute", treeViewShowAttribute.isSelected());
        prefs.putBoolean("treeViewShowText", treeViewShowText.isSelected());
        prefs.putBoolean("treeViewShowComment", treeViewShowComment.isSelected());
        prefs.putBoolean("treeViewShowPI", treeViewShowPI.isSelected());
        
        prefs.putBoolean("showTags", showTags.isSelected());
        prefs.putBoolean("showTableTags", showTableTags.isSelected());
        
        String asyncImageLoading;
        // The inverse of fillPane's mapping; when no radio button is selected, the value falls
        // through to "yes".
        if(asyncImageLoadingRemote.isSelected()) {
            asyncImageLoading = "remote";
        } else if(asyncImageLoadingNo.isSelected()) {
            asyncImageLoading = "no";
        } else {
            asyncImageLoading = "yes";
        }
        prefs.putString("asyncImageLoading", asyncImageLoading);
        
        String imageViewportMode;
        // Turns the index back into the stored string. Index -1, for no selection, goes to the
        // default branch and is saved as "image".
        switch(this.imageViewportMode.getSelectedIndex()) {
        case 0: default: imageViewportMode = "image"; break;
        case 1: imageViewportMode = "thumbnail"; break;
        case 2: imageViewportMode = "box"; break;
        }
        prefs.putString("imageViewportMode", imageViewportMode);
        
        return true;
    }
    
    /**
     * Lets the part named "viewOptionsPart" reapply its preferences if it exists, then has each
     * open editor reapply its style preferences.
     */
    public void applyPreferences(Preferences prefs) {
        AppPart part = app.getPart("viewOptionsPart");
        if(part != null) {
            part.applyPreferences();
        }
        
        Editor[] editors = app.getEditors();
        for(Editor editor : editors) {
            editor.applyStylePreferences(false, false, true);
        }
        
        // Queues the active-editor notification on the event thread so it runs after the current
        // event and the editor updates above have finished.
        SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    app.activeEditorChanged();
                }
            });
    }
    
    /**
     * All widget fields stay null until createPane assigns them.
     */
    private JCheckBox wrapLongWords;
    
    private JComboBox<String> serifFontFamily;
    private JComboBox<String> sansSerifFontFamily;
    private JComboBox<String> monospaceFontFamily;
    
    private ButtonGroup defaultFontGroup;
    private JRadioButton defaultFontIsSerif;
    private JRadioButton defaultFontIsSans;
    private JComboBox<Integer> defaultFontSize;
    /**
     * Both color buttons hold their color in their foreground, not in a separate field.
     */
    private JButton defaultBackground;
    private JButton defaultForeground;
        
    private JComboBox<Integer> treeViewFontSize;
    private JButton treeViewFontsAndColors;
    private JCheckBox treeViewShowAttribute;
    private JCheckBox treeViewShowText;
    private JCheckBox treeViewShowComment;
    private JCheckBox treeViewShowPI;
    /**
     * The tree-view fonts and colors in text form, shared by fillPane, setTreeViewFontsAndColors
     * and validatePane.
     */
    private String treeViewFontsAndColorsSpec;

    private JCheckBox showTableTags;
    private JCheckBox showTags;
    
    private ButtonGroup asyncImageLoadingGroup;
    private JRadioButton asyncImageLoadingNo;
    private JRadioButton asyncImageLoadingYes;
    private JRadioButton asyncImageLoadingRemote;
    
    private JComboBox<String> imageViewportMode;
}

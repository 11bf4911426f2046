/*
 * Builds the "view" preference sheet: createPane lays out the controls in a grid with two titled
 * sub-panels, fillPane copies stored values into them, validatePane writes them back, and
 * applyPreferences pushes the result to a registered part and to every open editor. The control
 * fields are assigned only inside createPane and its two helpers, so createPane must run before
 * fillPane, validatePane or focusPane. The three buttons share one listener that dispatches on
 * action commands. The tree-view fonts-and-colors spec string is kept in a field between fillPane,
 * the editor dialog and validatePane.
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

public class ViewOptions extends AppPreferencesSheet
{
    private JCheckBox wrapLongWords;
    private JComboBox imageViewportMode;

    private JComboBox serifFontFamily;
    private JComboBox sansSerifFontFamily;
    private JComboBox monospaceFontFamily;
    private ButtonGroup defaultFontGroup;
    private JRadioButton defaultFontIsSerif;
    private JRadioButton defaultFontIsSans;
    private JComboBox defaultFontSize;
    /**
     * The chosen color is kept as this button's foreground rather than in a separate field:
     * fillPane sets it, selectColor replaces it and validatePane reads it back; the same holds for
     * defaultForeground.
     */
    private JButton defaultBackground;
    private JButton defaultForeground;

    private JComboBox treeViewFontSize;
    private JButton treeViewFontsAndColors;
    private JCheckBox treeViewShowAttribute;
    private JCheckBox treeViewShowText;
    private JCheckBox treeViewShowComment;
    private JCheckBox treeViewShowPI;

    /**
     * Serialized tree-view fonts and colors; set by fillPane, replaced only when the editor dialog
     * returns settings, and written to prefs by validatePane.
     */
    private String treeViewFontsAndColorsSpec;

    public
    ViewOptions()
    {
        super("view", Msg.msg("view.title"));
    }

    protected PreferencesSheetPane
    createPane()
    {
        PreferencesSheetPane pane = new PreferencesSheetPane(new GridBagLayout());
        // GridBagLayout copies the constraints on each add, so one mutable object can be reused
        // and adjusted row by row; gridwidth 2 lets a control span both the label column and the
        // control column.
        GridBagConstraints gridBagCons = new GridBagConstraints();
        gridBagCons.insets.top = 5;
        gridBagCons.insets.left = 5;
        gridBagCons.insets.right = 5;
        gridBagCons.anchor = GridBagConstraints.WEST;
        gridBagCons.gridwidth = 2;

        wrapLongWords = new JCheckBox(Msg.msg("view.wrapLongWords"));
        gridBagCons.gridx = 0;
        gridBagCons.gridy = 0;
        pane.add(wrapLongWords, gridBagCons);

        HintLabel label = new HintLabel(Msg.msg("view.wrapLongWordsHelp"));
        ++gridBagCons.gridy;
        // A top inset of 1 keeps the hint tight under the checkbox it explains.
        gridBagCons.insets.top = 1;
        pane.add(label, gridBagCons);


        JLabel label2 = new JLabel(Msg.msg("view.imageViewportMode"));
        ++gridBagCons.gridy;
        gridBagCons.gridwidth = 1;
        // The 20-pixel top gap starts a new group, and right inset 0 lets the label sit against
        // its combo in column 1.
        gridBagCons.insets.top = 20;
        gridBagCons.insets.right = 0;
        pane.add(label2, gridBagCons);

        // Item order is the mapping used by fillPane and validatePane (index 0 image, 1 thumbnail,
        // 2 box), so any reordering must be mirrored in both.
        String[] items =
        {
            Msg.msg("view.imageViewportMode.image"),
            Msg.msg("view.imageViewportMode.thumbnail"),
            Msg.msg("view.imageViewportMode.box"),
        };
        imageViewportMode = new JComboBox(items);
        ++gridBagCons.gridx;
        gridBagCons.insets.right = 5;
        pane.add(imageViewportMode, gridBagCons);


        JPanel panel = new JPanel(new GridBagLayout());
        panel.setBorder(BorderFactory.createTitledBorder(
                            BorderFactory.createEtchedBorder(),
                            Msg.msg("view.defaults")));
        ++gridBagCons.gridy;
        // Back to column 0, spanning both columns, for the titled sub-panels, each with its own
        // grid layout.
        gridBagCons.gridx = 0;
	gridBagCons.gridwidth = 2;
        pane.add(panel, gridBagCons);

        JPanel panel2 = new JPanel(new GridBagLayout());
        panel2.setBorder(
            BorderFactory.createTitledBorder(
                BorderFactory.createEtchedBorder(),
                Msg.msg("view.treeViewSettings")));
        ++gridBagCons.gridy;
        // Bottom inset 5 pads the last row of the pane.
        gridBagCons.insets.bottom = 5;
        pane.add(panel2, gridBagCons);


        // One listener serves the two color buttons and the tree-view button; the command strings
        // tested here must match those given to setActionCommand in initStyleFrame and
        // initSettingsFrame.
        ActionListener listener = new ActionListener()
        {
            public void
            actionPerformed(ActionEvent ev)
            {
                String cmd = ev.getActionCommand();

                if ("defaultBackground".equals(cmd) ||
                    "defaultForeground".equals(cmd))
                {
                    // The source is the clicked button itself, whose foreground holds the color to
                    // edit.
                    selectColor((Component) ev.getSource(), cmd);
                }
                else if ("setTreeViewFontsAndColors".equals(cmd))
                {
                    setTreeViewFontsAndColors();
                }
            }
        };

        // These helpers create and assign most control fields, so they must finish before the pane
        // is returned and filled.
        initStyleFrame(panel, listener);
        initSettingsFrame(panel2, listener);

        return pane;
    }

    /**
     * Labels go in column 0 with no right inset and controls start in column 1 with gridwidth 2,
     * so the default-family row can give each of its two radio buttons one of those columns.
     */
    private void
    initStyleFrame(JPanel panel, ActionListener listener)
    {
        GridBagConstraints gridBagCons = new GridBagConstraints();
        gridBagCons.insets.top = 5;
        gridBagCons.insets.left = 5;
        gridBagCons.anchor = GridBagConstraints.WEST;

	MultiLineJLabel label =
            new MultiLineJLabel(Msg.msg("view.serifFontFamily"));
        gridBagCons.gridx = 0;
        gridBagCons.gridy = 0;
        panel.add(label, gridBagCons);

        // One family array backs all three combos, and each is non-editable, so only a listed name
        // can be chosen.
        String[] fontFamilies = AWTUtil.getFontFamilies();
        serifFontFamily = new JComboBox(fontFamilies);
        serifFontFamily.setEditable(false);
        ++gridBagCons.gridx;
	gridBagCons.gridwidth = 2;
        gridBagCons.insets.right = 5;
        panel.add(serifFontFamily, gridBagCons);


	MultiLineJLabel label2 =
            new MultiLineJLabel(Msg.msg("view.sansSerifFontFamily"));
        gridBagCons.gridx = 0;
        ++gridBagCons.gridy;
	gridBagCons.gridwidth = 1;
        gridBagCons.insets.right = 0;
        panel.add(label2, gridBagCons);

        sansSerifFontFamily = new JComboBox(fontFamilies);
        sansSerifFontFamily.setEditable(false);
        ++gridBagCons.gridx;
	gridBagCons.gridwidth = 2;
        gridBagCons.insets.right = 5;
        panel.add(sansSerifFontFamily, gridBagCons);


	MultiLineJLabel label3 =
            new MultiLineJLabel(Msg.msg("view.monospaceFontFamily"));
        gridBagCons.gridx = 0;
        ++gridBagCons.gridy;
	gridBagCons.gridwidth = 1;
        gridBagCons.insets.right = 0;
        panel.add(label3, gridBagCons);

        monospaceFontFamily = new JComboBox(fontFamilies);
        monospaceFontFamily.setEditable(false);
        ++gridBagCons.gridx;
	gridBagCons.gridwidth = 2;
        gridBagCons.insets.right = 5;
        panel.add(monospaceFontFamily, gridBagCons);


	MultiLineJLabel label4 =
            new MultiLineJLabel(Msg.msg("view.defaultFontFamily"));
        gridBagCons.gridx = 0;
        ++gridBagCons.gridy;
	gridBagCons.gridwidth = 1;
        gridBagCons.insets.right = 0;
        panel.add(label4, gridBagCons);

        // Here gridwidth stays 1, so the serif and sans-serif buttons take columns 1 and 2; the
        // ButtonGroup below makes them exclusive.
        defaultFontIsSerif = new JRadioButton(Msg.msg("view.serif"));
        ++gridBagCons.gridx;
        panel.add(defaultFontIsSerif, gridBagCons);
        defaultFontIsSans = new JRadioButton(Msg.msg("view.sansSerif"));
        ++gridBagCons.gridx;
        gridBagCons.insets.right = 5;
        panel.add(defaultFontIsSans, gridBagCons);

        defaultFontGroup = new ButtonGroup();
        defaultFontGroup.add(defaultFontIsSerif);
        defaultFontGroup.add(defaultFontIsSans);


	MultiLineJLabel label5 =
            new MultiLineJLabel(Msg.msg("view.defaultFontSize"));
        gridBagCons.gridx = 0;
        ++gridBagCons.gridy;
	gridBagCons.gridwidth = 1;
        gridBagCons.insets.right = 0;
        panel.add(label5, gridBagCons);

        defaultFontSize = new JComboBox();
        // Sizes 8 through 24 as Integer items; fillPane selects by an equal Integer, so a stored
        // size outside this list does not match any item.
        for(int i = 8; i <= 24; ++i)
            defaultFontSize.addItem(new Integer(i));
        defaultFontSize.setEditable(false);
        ++gridBagCons.gridx;
	gridBagCons.gridwidth = 2;
        gridBagCons.insets.right = 5;
        panel.add(defaultFontSize, gridBagCons);


	MultiLineJLabel label6 =
            new MultiLineJLabel(Msg.msg("view.defaultBackground"));
        gridBagCons.gridx = 0;
        ++gridBagCons.gridy;
	gridBagCons.gridwidth = 1;
        gridBagCons.insets.right = 0;
        panel.add(label6, gridBagCons);

        // The command string routes a click through the shared listener to selectColor; the 40x20
        // ColorIcon is the button's only content.
        defaultBackground = new JButton(new ColorIcon(40, 20));
        defaultBackground.setActionCommand("defaultBackground");
        defaultBackground.addActionListener(listener);
        ++gridBagCons.gridx;
	gridBagCons.gridwidth = 2;
        gridBagCons.insets.right = 5;
        panel.add(defaultBackground, gridBagCons);


	MultiLineJLabel label7 =
            new MultiLineJLabel(Msg.msg("view.defaultForeground"));
        gridBagCons.gridx = 0;
        ++gridBagCons.gridy;
	gridBagCons.gridwidth = 1;
        gridBagCons.insets.right = 0;
        // Bottom inset 5 on the last row pads the bottom of the titled panel.
        gridBagCons.insets.bottom = 5;
        panel.add(label7, gridBagCons);

        defaultForeground = new JButton(new ColorIcon(40, 20));
        defaultForeground.setActionCommand("defaultForeground");
        defaultForeground.addActionListener(listener);
        ++gridBagCons.gridx;
	gridBagCons.gridwidth = 2;
        gridBagCons.insets.right = 5;
        panel.add(defaultForeground, gridBagCons);
    }

    /**
     * Builds the tree-view panel: a font size row, a button that opens the fonts-and-colors
     * editor, and a nested titled panel of four show/hide checkboxes.
     */
    private void
    initSettingsFrame(JPanel panel, ActionListener listener)
    {
        GridBagConstraints gridBagCons = new GridBagConstraints();
        gridBagCons.insets.top = 5;
        gridBagCons.insets.left = 5;
        gridBagCons.anchor = GridBagConstraints.WEST;

	MultiLineJLabel label =
            new MultiLineJLabel(Msg.msg("view.treeViewFontSize"));
        gridBagCons.gridx = 0;
        gridBagCons.gridy = 0;
        gridBagCons.insets.right = 0;
        panel.add(label, gridBagCons);

        treeViewFontSize = new JComboBox();
        // Same 8 to 24 range as the default font size, again as Integer items for selection by
        // value.
        for(int i = 8; i <= 24; ++i)
            treeViewFontSize.addItem(new Integer(i));
        treeViewFontSize.setEditable(false);
        ++gridBagCons.gridx;
        gridBagCons.insets.right = 5;
        panel.add(treeViewFontSize, gridBagCons);


        treeViewFontsAndColors = 
            new JButton(Msg.msg("view.treeViewFontsAndColors"));
        // Matched by the shared listener in createPane to call setTreeViewFontsAndColors.
        treeViewFontsAndColors.setActionCommand("setTreeViewFontsAndColors");
        treeViewFontsAndColors.addActionListener(listener);
        gridBagCons.gridx = 0;
        ++gridBagCons.gridy;
	gridBagCons.gridwidth = 2;
        panel.add(treeViewFontsAndColors, gridBagCons);


        JPanel panel2 = new JPanel(new GridBagLayout());
        panel2.setBorder(
            BorderFactory.createTitledBorder(
                BorderFactory.createEtchedBorder(),
                Msg.msg("view.treeViewShow")));
        ++gridBagCons.gridy;
        gridBagCons.insets.bottom = 5;
        panel.add(panel2, gridBagCons);

        // A separate constraints object for the nested panel, so its single-column rows count from
        // 0 regardless of the outer grid.
        GridBagConstraints gridBagCons2 = new GridBagConstraints();
        gridBagCons2.insets.top = 5;
        gridBagCons2.insets.left = 5;
        gridBagCons2.insets.right = 5;
        gridBagCons2.anchor = GridBagConstraints.WEST;


        treeViewShowAttribute =
            new JCheckBox(Msg.msg("view.treeViewShowAttribute"));
        gridBagCons2.gridx = 0;
        gridBagCons2.gridy = 0;
        panel2.add(treeViewShowAttribute, gridBagCons2);

	treeViewShowText =
            new JCheckBox(Msg.msg("view.treeViewShowText"));
        ++gridBagCons2.gridy;
        panel2.add(treeViewShowText, gridBagCons2);

	treeViewShowComment =
            new JCheckBox(Msg.msg("view.treeViewShowComment"));
        ++gridBagCons2.gridy;
        panel2.add(treeViewShowComment, gridBagCons2);

	treeViewShowPI =
            new JCheckBox(Msg.msg("view.treeViewShowPI"));
        ++gridBagCons2.gridy;
        gridBagCons2.insets.bottom = 5;
        panel2.add(treeViewShowPI, gridBagCons2);
    }

    /**
     * Opens a color chooser seeded with the button's current foreground. The title reuses the
     * row's label message, e.g. cmd defaultBackground reads view.defaultBackground, and a label
     * ending in ':' loses that character.
     */
    private void
    selectColor(Component colorBtn, String cmd)
    {
	String title = Msg.msg("view." + cmd);

	if (title.endsWith(":"))
        {
	    title = title.substring(0, title.length()-1);
        }

	Color bg =
	    JColorChooser.showDialog(AWTUtil.getDialogAnchor(colorBtn),
				     title, colorBtn.getForeground());
	// showDialog returns null when the chooser is cancelled, and the old color is then kept.
	if (bg != null)
        {
	    colorBtn.setForeground(bg);
        }
    }

    /**
     * Parses the current spec, lets the user edit it in a TreeViewSettingsEditor and, if settings
     * come back, stores their formatted form; nothing reaches Preferences until validatePane.
     */
    private void
    setTreeViewFontsAndColors()
    {
        String title = Msg.msg("view.treeViewFontsAndColors");
        // Drops a trailing "..." so a 20-character label ending in "..." becomes a 17-character
        // title.
        if (title.endsWith("..."))
        {
            title = title.substring(0, title.length() - 3);
        }

        Window parent = AWTUtil.getDialogOwner(treeViewFontsAndColors);

        TreeViewSettingsEditor editor;
        // The owner's type decides which editor constructor is used: the Dialog one or the general
        // Window one.
        if (parent instanceof Dialog)
	{
	    editor = new TreeViewSettingsEditor((Dialog) parent, title);
	}
	else
	{
	    editor = new TreeViewSettingsEditor(parent, title);
	}

	TreeViewSettings newFontsAndColors =
	    editor.edit(TreeViewSettings.parseFontsAndColors(treeViewFontsAndColorsSpec));
	// A null result leaves the spec unchanged.
	if (newFontsAndColors == null)
	{
	    return;
	}

	treeViewFontsAndColorsSpec =
            newFontsAndColors.formatFontsAndColors();
    }

    public void
    focusPane()
    {
        serifFontFamily.requestFocus();
    }

    /**
     * Defaults apply when a key is absent; stored mode strings are mapped to combo indices in the
     * order createPane added the items.
     */
    public void
    fillPane(Preferences prefs)
    {
        wrapLongWords.setSelected(prefs.getBoolean("wrapLongWords", false));

        String mode = prefs.getString("imageViewportMode", "image");
        int index;
        if ("image".equals(mode))
        {
            index = 0;
        }
        else if ("thumbnail".equals(mode))
        {
            index = 1;
        }
        else
        {
            // Any stored mode other than image or thumbnail selects box.
            index = 2;
        }
        imageViewportMode.setSelectedIndex(index);


        // The defaults are Java's logical font names; a name not in the combo's family list does
        // not match any item.
        serifFontFamily.setSelectedItem(prefs.getString("serifFontFamily", 
                                                        "Serif"));
        sansSerifFontFamily.setSelectedItem(prefs.getString("sansSerifFontFamily",
                                                            "SansSerif"));
        monospaceFontFamily.setSelectedItem(prefs.getString("monospaceFontFamily", 
                                                            "Monospaced"));
        // Both buttons are set explicitly; with no stored value the sans-serif button ends up
        // selected.
        boolean isSerif = prefs.getBoolean("defaultFontIsSerif", false);
        defaultFontIsSerif.setSelected(isSerif);
        defaultFontIsSans.setSelected(!isSerif);

        defaultFontSize.setSelectedItem(
            new Integer(prefs.getInt("defaultFontSize", 8, 24, 12)));

        defaultBackground.setForeground(
            prefs.getColor("defaultBackground", Color.white));
        defaultForeground.setForeground(
            prefs.getColor("defaultForeground", Color.black));


        Integer fontSize =
            new Integer(prefs.getInt("treeViewFontSize", 8, 24, 12));
        treeViewFontSize.setSelectedItem(fontSize);

        // The spec is taken from the editor's current tree-view settings rather than from prefs,
        // though validatePane stores it under treeViewFontsAndColors.
        treeViewFontsAndColorsSpec = Editor.getTreeViewFontsAndColors().formatFontsAndColors();


	treeViewShowAttribute.setSelected(
            prefs.getBoolean("treeViewShowAttribute", true));

        treeViewShowText.setSelected(prefs.getBoolean("treeViewShowText", true));

        treeViewShowComment.setSelected(
            prefs.getBoolean("treeViewShowComment", true));

        treeViewShowPI.setSelected(prefs.getBoolean("treeViewShowPI", true));
    }

    /**
     * Writes every control back to prefs and accepts; the font-size casts rely on the combos
     * holding only Integer items.
     */
    public boolean
    validatePane(Preferences prefs)
    {
        prefs.putBoolean("wrapLongWords", wrapLongWords.isSelected());

        String mode;
        // An index of -1 (no selection) falls through to the default case and saves image.
        switch(imageViewportMode.getSelectedIndex())
        {
        case 1:
            mode = "thumbnail";
            break;
        case 2:
            mode = "box";
            break;
        case 0:
        default:
            mode = "image";
            break;
        }
        prefs.putString("imageViewportMode", mode);


        // Casts hold because the family combos are built from a String array and are not editable.
        prefs.putString("serifFontFamily", 
                        (String) serifFontFamily.getSelectedItem());
        prefs.putString("sansSerifFontFamily", 
                        (String) sansSerifFontFamily.getSelectedItem());
        prefs.putString("monospaceFontFamily", 
                        (String) monospaceFontFamily.getSelectedItem());
        prefs.putBoolean("defaultFontIsSerif", defaultFontIsSerif.isSelected());
        
        prefs.putInt("defaultFontSize",
                     ((Integer) defaultFontSize.getSelectedItem()).intValue());

        // Reads the colors from the button foregrounds that fillPane and selectColor set.
        prefs.putColor("defaultBackground", defaultBackground.getForeground());
        prefs.putColor("defaultForeground", defaultForeground.getForeground());


        prefs.putInt("treeViewFontSize",
                     ((Integer) treeViewFontSize.getSelectedItem()).intValue());

        prefs.putString("treeViewFontsAndColors", treeViewFontsAndColorsSpec);


	prefs.putBoolean("treeViewShowAttribute",
                         treeViewShowAttribute.isSelected());

        prefs.putBoolean("treeViewShowText", treeViewShowText.isSelected());

        prefs.putBoolean("treeViewShowComment",
                         treeViewShowComment.isSelected());

        prefs.putBoolean("treeViewShowPI", treeViewShowPI.isSelected());

	// No field here can be invalid, so the sheet accepts.
	return true;
    }

    public void
    applyPreferences(Preferences prefs)
    {
        // app is inherited; the part is found by name and may be absent, in which case only the
        // editors are updated.
        AppPart part = app.getPart("viewOptionsPart");
        if (part != null)
        {
            part.applyPreferences();
        }

        Editor[] editors = app.getEditors();
        for(int i = 0; i < editors.length; ++i)
        {
            // Each open editor re-applies style preferences with the flags false, false, true.
            editors[i].applyStylePreferences(false, false, true);
        }
    }
}

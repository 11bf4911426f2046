/*
 * Options tab for default text styling: serif, sans-serif and monospace font families, a choice of
 * serif or sans-serif as the default, a default size from 10 to 20, and default background and
 * foreground colors. The constructor lays out a three-column grid, with labels in column 0 and
 * controls spanning columns 1 and 2. fillTab loads the preferences into the controls, validateTab
 * writes them back and always succeeds, and applyTab makes each open editor reapply its style
 * defaults. Each chosen color is held as its button's foreground color, which both fillTab and
 * validateTab use.
 */
package com.obdelio.xmleditapp.app;

import com.obdelio.xmledit.awtutil.MultiLineLabel;
import com.obdelio.xmledit.awtutil.MultiLineLabelUtil;
import com.obdelio.xmledit.styledview.StyledViewFactoryUtil;
import com.obdelio.xmledit.util.Preferences;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JRadioButton;

public class StyleOptions extends OptionsTab
{
    private JComboBox serifFontFamily;
    private JComboBox sansSerifFontFamily;
    private JComboBox monospaceFontFamily;
    private ButtonGroup defaultFontGroup;
    private JRadioButton defaultFontIsSerif;
    private JRadioButton defaultFontIsSans;
    private JComboBox defaultFontSize;
    private JButton defaultBackground;
    private JButton defaultForeground;

    public StyleOptions(OptionsDialog dialog)
    {
        super(dialog, new GridBagLayout());

        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets.top = 5;
        gbc.insets.bottom = 5;
        gbc.insets.left = 5;
        gbc.insets.right = 5;
        gbc.anchor = GridBagConstraints.WEST;

        MultiLineLabel serif = 
            MultiLineLabelUtil.newLabel(Msg.msg("opt.serifFontFamily"));
        gbc.gridx = 0;
        gbc.gridwidth = 1;
        gbc.gridy = 0;
        add(serif, gbc);

        // One family list is shared by all three combos, so each offers the same choices.
        String[] fontFamilies = StyledViewFactoryUtil.getFontFamilies();
        serifFontFamily = new JComboBox(fontFamilies);
        serifFontFamily.setEditable(false);
        gbc.gridx = 1;
        gbc.gridwidth = 2;
        gbc.gridy = 0;
        add(serifFontFamily, gbc);

        MultiLineLabel sansSerif =
            MultiLineLabelUtil.newLabel(Msg.msg("opt.sansSerifFontFamily"));
        gbc.gridx = 0;
        gbc.gridwidth = 1;
        gbc.gridy = 1;
        add(sansSerif, gbc);

        sansSerifFontFamily = new JComboBox(fontFamilies);
        sansSerifFontFamily.setEditable(false);
        gbc.gridx = 1;
        gbc.gridwidth = 2;
        gbc.gridy = 1;
        add(sansSerifFontFamily, gbc);

        MultiLineLabel monospace =
            MultiLineLabelUtil.newLabel(Msg.msg("opt.monospaceFontFamily"));
        gbc.gridx = 0;
        gbc.gridwidth = 1;
        gbc.gridy = 2;
        add(monospace, gbc);

        monospaceFontFamily = new JComboBox(fontFamilies);
        monospaceFontFamily.setEditable(false);
        gbc.gridx = 1;
        gbc.gridwidth = 2;
        gbc.gridy = 2;
        add(monospaceFontFamily, gbc);

        MultiLineLabel defaultFontFamily =
            MultiLineLabelUtil.newLabel(Msg.msg("opt.defaultFontFamily"));
        gbc.gridx = 0;
        gbc.gridwidth = 1;
        gbc.gridy = 3;
        add(defaultFontFamily, gbc);

        defaultFontIsSerif =
            new JRadioButton(Msg.msg("opt.serif"));
        gbc.gridx = 1;
        gbc.gridy = 3;
        // The two radio buttons share row 3, one per column, instead of one control spanning both
        // columns.
        add(defaultFontIsSerif, gbc);

        defaultFontIsSans =
            new JRadioButton(Msg.msg("opt.sansSerif"));
        gbc.gridx = 2;
        gbc.gridy = 3;
        add(defaultFontIsSans, gbc);

        // Grouping makes the two choices exclusive; fillTab always selects exactly one of them.
        defaultFontGroup = new ButtonGroup();
        defaultFontGroup.add(defaultFontIsSerif);
        defaultFontGroup.add(defaultFontIsSans);

        MultiLineLabel defaultFontSizeLabel = 
            MultiLineLabelUtil.newLabel(Msg.msg("opt.defaultFontSize"));
        gbc.gridx = 0;
        gbc.gridwidth = 1;
        gbc.gridy = 4;
        add(defaultFontSizeLabel, gbc);
        
        // Items are Integer objects 10 to 20, which fillTab selects with an Integer and
        // validateTab casts back.
        defaultFontSize = new JComboBox();
        for (int i = 10; i <= 20; ++i) {
            defaultFontSize.addItem(new Integer(i));
        }
        defaultFontSize.setEditable(false);
        gbc.gridx = 1;
        gbc.gridwidth = 2;
        gbc.gridy = 4;
        add(defaultFontSize, gbc);

        MultiLineLabel defaultBackgroundLabel = 
            MultiLineLabelUtil.newLabel(Msg.msg("opt.defaultBackground"));
        gbc.gridx = 0;
        gbc.gridwidth = 1;
        gbc.gridy = 5;
        add(defaultBackgroundLabel, gbc);
        
        // The color for this setting is stored as the button's foreground color, set in fillTab
        // and read back in validateTab.
        defaultBackground = 
            new JButton(new ColorIcon(40, 20));
        gbc.gridx = 1;
        gbc.gridwidth = 2;
        gbc.gridy = 5;
        add(defaultBackground, gbc);
        // Both color buttons use the same "selectColor" command with this tab as listener.
        defaultBackground.setActionCommand("selectColor");
        defaultBackground.addActionListener(this);

        MultiLineLabel defaultForegroundLabel = 
            MultiLineLabelUtil.newLabel(Msg.msg("opt.defaultForeground"));
        gbc.gridx = 0;
        gbc.gridwidth = 1;
        gbc.gridy = 6;
        add(defaultForegroundLabel, gbc);
        
        defaultForeground = 
            new JButton(new ColorIcon(40, 20));
        gbc.gridx = 1;
        gbc.gridwidth = 2;
        gbc.gridy = 6;
        add(defaultForeground, gbc);
        defaultForeground.setActionCommand("selectColor");
        defaultForeground.addActionListener(this);
    }
    
    // ---------------------------------------------------------------------
    // OptionsTab
    // ---------------------------------------------------------------------

    public void fillTab(Preferences prefs)
    {
	// The combos aren't editable, so a stored family missing from the list leaves the current
	// selection unchanged instead of being added; the defaults are Java's logical font names.
	serifFontFamily.setSelectedItem
	    (prefs.getString("serifFontFamily", "Serif"));

        sansSerifFontFamily.setSelectedItem
	    (prefs.getString("sansSerifFontFamily", "SansSerif"));

        monospaceFontFamily.setSelectedItem
	    (prefs.getString("monospaceFontFamily", "Monospaced"));

        // Without a stored value, sans-serif is the default font.
        boolean serif = prefs.getBoolean("defaultFontIsSerif", false);
        defaultFontIsSerif.setSelected(serif);
        defaultFontIsSans.setSelected(!serif);
            
        // The 10 and 20 passed here match the range of sizes the combo offers.
        defaultFontSize.setSelectedItem
            (new Integer(prefs.getInt("defaultFontSize", 10, 20, 12)));

	// Without stored colors, the buttons hold white for the background and black for the
	// foreground.
	defaultBackground.setForeground
            (prefs.getColor("defaultBackground", Color.white));

	defaultForeground.setForeground
            (prefs.getColor("defaultForeground", Color.black));
    }

    public boolean validateTab(Preferences prefs)
    {
	// Writes every control's current state; nothing is checked, so the tab always validates.
	prefs.putString(
            "serifFontFamily", (String) serifFontFamily.getSelectedItem());
	prefs.putString(
            "sansSerifFontFamily", (String) sansSerifFontFamily.getSelectedItem());
	prefs.putString(
            "monospaceFontFamily", (String) monospaceFontFamily.getSelectedItem());
	prefs.putBoolean("defaultFontIsSerif", defaultFontIsSerif.isSelected());

	prefs.putInt("defaultFontSize", 
                     ((Integer) defaultFontSize.getSelectedItem()).intValue());

	prefs.putColor("defaultBackground", defaultBackground.getForeground());
	prefs.putColor("defaultForeground", defaultForeground.getForeground());

	return true;
    }

    /**
     * The prefs argument isn't read; each open editor is asked to reapply its style defaults.
     */
    public void applyTab(Preferences prefs)
    {
        Editor[] editors = getApp().getEditors();
        for (int i = 0; i < editors.length; ++i) {
            editors[i].applyStyleDefaults();
        }
    }
}

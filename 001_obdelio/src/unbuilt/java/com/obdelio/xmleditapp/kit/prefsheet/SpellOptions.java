/*
 * Builds a preferences page of three radio buttons that decide whether spell checking starts on
 * its own after a document opens. It moves that choice between the buttons and the string
 * preference autoSpellCheck. createPane must run before focusPane, fillPane or validatePane,
 * because those methods use the buttons it creates. fillPane maps the stored string to a button,
 * and validatePane maps the selected button back to a string and always accepts the page.
 */
package com.obdelio.xmleditapp.kit.prefsheet;

import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.PreferencesSheet;
import com.obdelio.guiutil.PreferencesSheetPane;
import com.obdelio.util.Preferences;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JRadioButton;

public class SpellOptions extends PreferencesSheet
{
    /**
     * There is one button for each stored value: never, always and seeConfig.
     */
    private JRadioButton autoSpellCheckNever, autoSpellCheckAlways,
        autoSpellCheckSeeConfig;
    /**
     * Putting the buttons in one group keeps at most one of them selected.
     */
    private ButtonGroup autoSpellCheckGroup;

    public SpellOptions()
    {
        super("spell", Msg.msg("spell.title"));
    }

    @Override
    protected PreferencesSheetPane createPane()
    {
        PreferencesSheetPane pane = new PreferencesSheetPane(
            new GridBagLayout());

        GridBagConstraints constraints = new GridBagConstraints();
        constraints.insets.top = 5;
        constraints.insets.left = 5;
        constraints.insets.right = 5;
        constraints.anchor = GridBagConstraints.WEST;

        JLabel group = new JLabel(Msg.msg("spell.afterDocOpen"));
        constraints.gridx = 0;
        constraints.gridy = 0;
        pane.add(group, DialogUtil.px(constraints));

        autoSpellCheckNever = new JRadioButton(
            Msg.msg("spell.autoSpellCheckNever"));
        constraints.gridy++;
        // The wider left inset indents the buttons under the label. It carries over to the two
        // rows below because the same constraints object is reused.
        constraints.insets.left = 15;
        pane.add(autoSpellCheckNever, DialogUtil.px(constraints));

        autoSpellCheckAlways = new JRadioButton(
            Msg.msg("spell.autoSpellCheckAlways"));
        constraints.gridy++;
        pane.add(autoSpellCheckAlways, DialogUtil.px(constraints));

        autoSpellCheckSeeConfig = new JRadioButton(
            Msg.msg("spell.autoSpellCheckSeeConfig"));
        constraints.gridy++;
        // Only the last row gets a bottom margin.
        constraints.insets.bottom = 5;
        pane.add(autoSpellCheckSeeConfig, DialogUtil.px(constraints));

        autoSpellCheckGroup = new ButtonGroup();
        autoSpellCheckGroup.add(autoSpellCheckNever);
        autoSpellCheckGroup.add(autoSpellCheckAlways);
        autoSpellCheckGroup.add(autoSpellCheckSeeConfig);

        return pane;
    }

    @Override
    public void focusPane()
    {
        autoSpellCheckSeeConfig.requestFocus();
    }

    @Override
    public void fillPane(Preferences prefs)
    {
        // Any stored text other than never or always, including a missing value, selects the
        // seeConfig button.
        String s = prefs.getString("autoSpellCheck", "seeConfig");

        if ("never".equals(s))
            autoSpellCheckNever.setSelected(true);
        else if ("always".equals(s))
            autoSpellCheckAlways.setSelected(true);
        else
            autoSpellCheckSeeConfig.setSelected(true);
    }

    @Override
    public boolean validatePane(Preferences prefs)
    {
        String s;
        // If no button is selected, seeConfig is stored, which is the same button fillPane selects
        // for unknown text.
        if (autoSpellCheckNever.isSelected())
            s = "never";
        else if (autoSpellCheckAlways.isSelected())
            s = "always";
        else
            s = "seeConfig";

        prefs.putString("autoSpellCheck", s);
        return true;
    }
}

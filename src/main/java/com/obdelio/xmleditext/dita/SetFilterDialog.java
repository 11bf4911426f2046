package com.obdelio.xmleditext.dita;

import com.obdelio.guiutil.DialogBase;
import com.obdelio.guiutil.DialogUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.net.URL;

import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * Chooses the DITAVAL filter and the target media used for a map or a topic: either no filter,
 * or a filter file and a media.
 */
public final class SetFilterDialog extends DialogBase
{
    public SetFilterDialog(Dialog owner)
    {
        super(owner, Msg.msg("SFD.title"), STYLE);
    }

    public SetFilterDialog(Component anchor)
    {
        super(anchor, Msg.msg("SFD.title"), STYLE);
    }

    /**
     * STYLE_MODAL makes setVisible(true) in getInfo wait until ok or cancel hides the dialog.
     * result is therefore read only after one of them has set it.
     */
    private static final int STYLE = STYLE_MODAL | STYLE_FORM_MARGINS |
        STYLE_BUTTONS_VGAP | STYLE_OK_CANCEL_BUTTONS;

    protected Component createForm()
    {
        JPanel form = new JPanel(new BorderLayout(0, 5));

        String s = Msg.msg("SFD.noFilter");
        noFilterToggle = new JRadioButton(DialogUtil.buttonLabel(s));
        DialogUtil.setMnemonic(noFilterToggle, s);
        form.add(noFilterToggle, BorderLayout.NORTH);

        filterPanel = new SetFilterPanel(Msg.msg("SFD.useFilter"));
        form.add(filterPanel, BorderLayout.CENTER);

        ButtonGroup group = new ButtonGroup();
        group.add(noFilterToggle);
        group.add(filterPanel.getFilterToggle());
        // Selecting "no filter" deselects the filter toggle without firing its action.
        noFilterToggle.addActionListener(e -> filterPanel.toggleFilter());

        return form;
    }

    /**
     * Shows <code>info</code> (may be null: no filter) for the document at
     * <code>subjectURL</code>. Returns the chosen filter (its ditavalURL is null for no filter),
     * or null when the dialog is cancelled.
     */
    public FilterInfo getInfo(FilterInfo info, URL subjectURL)
    {
        filterPanel.initPanel(info, subjectURL);
        // Exactly one of the two grouped buttons is selected, whatever info held.
        noFilterToggle.setSelected(!filterPanel.getFilterToggle().isSelected());

        getRootPane().setDefaultButton(dialogButtons[0]); // OK

        pack();
        setLocationRelativeTo(dialogAnchor);

        // Reset so that closing the dialog without ok never returns a previous run's result.
        result = null;
        setVisible(true);

        return result;
    }

    public void ok()
    {
        result = filterPanel.validatePanel();
        if (result == null) {
            return; // Bad field: the dialog stays open.
        }

        // Runs before dispose so the field's text is remembered for the next file chooser.
        filterPanel.closePanel();
        setVisible(false);
        dispose();
    }

    public void cancel()
    {
        result = null;

        setVisible(false);
        dispose();
    }

    private JRadioButton noFilterToggle;
    private SetFilterPanel filterPanel;
    private FilterInfo result;
}

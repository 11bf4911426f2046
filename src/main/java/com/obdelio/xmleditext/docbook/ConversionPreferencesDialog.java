package com.obdelio.xmleditext.docbook;

import com.obdelio.guiutil.DialogBase;

import java.awt.Component;
import java.awt.GridLayout;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

/**
 * Dialog choosing how DocBook documents are converted: HTML or XHTML output, with or without the
 * profiling style sheets.
 */
public class ConversionPreferencesDialog extends DialogBase
{
    /**
     * The choices made in the dialog.
     */
    public static final class Options
    {
        public boolean generateXHTML;
        public boolean useProfiling;
    }

    private JCheckBox generateXHTMLToggle;
    private JCheckBox useProfilingToggle;
    private Options result;

    public ConversionPreferencesDialog(Component parent, String title)
    {
        // Modal, form margins, OK and Cancel buttons.
        super(parent, title, 
              STYLE_MODAL|STYLE_FORM_MARGINS|STYLE_OK_CANCEL_BUTTONS);
    }

    protected Component createForm()
    {
        // Two rows, one per check box, separated by a 5-pixel vertical gap.
        JPanel form = new JPanel(new GridLayout(2, 1, 0, 5));

        generateXHTMLToggle = new JCheckBox(Msg.msg("CPD.generateXHTML"));
        form.add(generateXHTMLToggle);

        useProfilingToggle = new JCheckBox(Msg.msg("CPD.useProfiling"));
        form.add(useProfilingToggle);

        return form;
    }

    public void ok()
    {
        // A fresh Options object is built, so the object passed to getOptions is never changed by
        // the dialog.
        result = new Options();
        result.generateXHTML = generateXHTMLToggle.isSelected();
        result.useProfiling = useProfilingToggle.isSelected();

        setVisible(false);
        dispose();
    }

    public void cancel()
    {
        result = null;

        setVisible(false);
        dispose();
    }

    /**
     * Shows the dialog initialized with options and returns the options chosen by the user, or
     * null if the user cancelled. When firstTime is true, options were not read from a
     * configuration: there is nothing to customize, so both check boxes are disabled and only
     * show the default choices.
     */
    public Options getOptions(Options options, boolean firstTime)
    {
        generateXHTMLToggle.setSelected(options.generateXHTML);
        useProfilingToggle.setSelected(options.useProfiling);
        // When the check boxes are disabled, OK returns their initial values unchanged, and the
        // caller discards them.
        generateXHTMLToggle.setEnabled(!firstTime);
        useProfilingToggle.setEnabled(!firstTime);

        // The first dialog button becomes the default, so pressing Enter activates it.
        getRootPane().setDefaultButton(dialogButtons[0]);
        pack();
        setLocationRelativeTo(dialogAnchor);

        // This reset prevents a result left over from an earlier showing from being returned if
        // the dialog is closed without ok or cancel.
        result = null;
        // Modal: ok or cancel has set result when setVisible returns.
        setVisible(true);

        return result;
    }
}

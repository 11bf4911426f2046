package com.obdelio.xmleditapp.app.prefsheet;

import com.obdelio.guiutil.Alert;
import com.obdelio.guiutil.DialogBase;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.HintLabel;
import com.obdelio.xmleditapp.cmd.helper.WebSearchService;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * A modal edit dialog with two fields: a field for name and a field for
 * request URI of web search service.
 */
public class WebSearchServiceEditor extends DialogBase {
    private JTextField nameField;
    private JTextField uriField;

    private WebSearchService result;

    /**
     * Creates a new WebSearchServiceEditor instance with the given title and
     * no default result.
     *
     * @param parent the parent Dialog of this WebSearchServiceEditor.
     * @param title the title.
     */
    public WebSearchServiceEditor(Dialog parent, String title) {
        super(parent, title, true);
        initialize(parent, 90);
    }

    /**
     * Creates a new WebSearchServiceEditor instance with the given title and
     * no default result.
     *
     * @param parent the parent component of this WebSearchServiceEditor.
     * @param title the title.
     */
    public WebSearchServiceEditor(Component parent, String title) {
        super(parent, title, true);
        initialize(parent, 90);
    }

    @Override
    protected Component createForm() {
        JPanel form = new JPanel(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();

        // Text fields fire the "ok" command on Enter, so pressing Enter in either field validates
        // the dialog.
        c.insets.top = 5;
        c.insets.left = 5;
        c.anchor = GridBagConstraints.WEST;

        String text = Msg.msg("WSSE.name");
        JLabel nameLabel = new JLabel(DialogUtil.buttonLabel(text));
        DialogUtil.setDisplayedMnemonic(nameLabel, text);

        c.gridx = 0;
        c.gridy = 0;
        form.add(nameLabel, c);

        nameField = new JTextField(30);
        nameField.addActionListener(this);
        nameField.setActionCommand("ok");

        ++c.gridx;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1;
        c.insets.left = 2;
        c.insets.right = 5;
        form.add(nameField, c);

        nameLabel.setLabelFor(nameField);

        text = Msg.msg("WSSE.requestURI");
        JLabel uriLabel = new JLabel(DialogUtil.buttonLabel(text));
        DialogUtil.setDisplayedMnemonic(uriLabel, text);

        c.gridx = 0;
        ++c.gridy;
        c.gridwidth = 2;
        c.fill = GridBagConstraints.NONE;
        c.weightx = 0;
        c.insets.top = 10;
        c.insets.left = 5;
        form.add(uriLabel, c);

        uriField = new JTextField(50);
        uriField.addActionListener(this);
        uriField.setActionCommand("ok");

        ++c.gridy;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1;
        c.insets.top = 1;
        form.add(uriField, c);

        uriLabel.setLabelFor(uriField);

        // The hint lists the variables usable in a request URI and gives a Wiktionary URI as an
        // example.
        HintLabel hint = new HintLabel(
            Msg.msg(
                "WSSE.requestURIHint",
                "${searched} ${lang} ${lang2} ${locale} ${locale2}",
                "Wiktionary",
                "http://${lang2}.wiktionary.org/wiki/${searched}"));

        ++c.gridy;
        c.gridwidth = 2;
        c.fill = GridBagConstraints.NONE;
        c.weightx = 0;
        c.insets.bottom = 5;
        form.add(hint, c);

        return form;
    }

    @Override
    public void ok() {
        // The name is trimmed, so a name made only of spaces counts as empty and is rejected
        // without an error dialog.
        String name = nameField.getText().trim();
        if(name.length() == 0) {
            DialogUtil.badField(nameField);
            return;
        }

        // Names are limited to 30 characters and may not contain '[' or ']'; such names get an
        // error dialog as well as the field highlight.
        if(name.length() > 30 ||
           name.indexOf('[') >= 0 || name.indexOf(']') >= 0) {
            Alert.showError(this, Msg.msg("WSSE.badName"));
            DialogUtil.badField(nameField);
            return;
        }
        
        String requestURI = uriField.getText().trim();
        if(requestURI.length() == 0 ||
           "http://".equals(requestURI) || "https://".equals(requestURI)) {
            DialogUtil.badField(uriField);
            return;
        }

        // Only the http and https schemes are accepted; any other text is reported as a bad URI.
        if(!(requestURI.startsWith("http://") ||
             requestURI.startsWith("https://"))) {
            Alert.showError(this, Msg.msg("WSSE.badURI"));
            DialogUtil.badField(uriField);
            return;
        }

        // A new service is always built, even when editing, so the caller receives a fresh object
        // rather than the one passed to edit().
        result = new WebSearchService(name, requestURI);

        setVisible(false);
        dispose();
    }

    @Override
    public void cancel() {
        // Cleared so that edit() returns null after Cancel even if an earlier ok() had set a
        // result.
        result = null;

        setVisible(false);
        dispose();
    }

    /**
     * Invoke this WebSearchServiceEditor. 
     *
     * @param toEdit if non-null then the WebSearchService to edit.
     * 
     * @return a new WebSearchService. Returns null if the "Cancel" button
     * was pressed or if the dialog was closed.
     */
    public WebSearchService edit(WebSearchService toEdit) {
        String name = "";
        String requestURI = "http://";

        if(toEdit != null) {
            name = toEdit.name;
            requestURI = toEdit.requestURI;
        }

        nameField.setText(name);
        uriField.setText(requestURI);

        // Set on each call so Enter triggers OK whichever field has focus.
        getRootPane().setDefaultButton(dialogButtons[0]); // The "OK" button.

        pack();
        setLocationRelativeTo(dialogAnchor);
        nameField.requestFocus();        
        // The dialog is modal, so this call blocks until ok() or cancel() hides it; only then is
        // result read.
        setVisible(true);

        return result;
    }
}

/*
 * A modal dialog that edits one web search service's name and request URI and returns the result.
 * edit fills the fields and shows the dialog, blocking until ok or cancel hides and disposes it.
 * ok stores a new service only after the checks pass, and cancel clears the result. Its caller
 * creates a new instance for each edit.
 */
package com.obdelio.xmleditapp.kit.prefsheet;

import com.obdelio.guiutil.Alert;
import com.obdelio.guiutil.DialogBase;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.HintLabel;
import com.obdelio.xmleditapp.cmd.helper.WebSearchService;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JTextField;

public class WebSearchServiceEditor extends DialogBase {
    private JTextField nameField;
    private JTextField uriField;

    /**
     * Set by ok and cleared by cancel; edit returns it once the modal dialog closes.
     */
    private WebSearchService result;

    public WebSearchServiceEditor(Component anchor, String title) {
        super(anchor, title, /*modal=*/true);
        initialize(anchor, 90);
    }

    protected Component createForm() {
        JPanel pane = new JPanel(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets.top = 5;
        gbc.insets.left = 5;
        gbc.anchor = GridBagConstraints.WEST;

        String caption = Msg.msg("WSSE.name");
        JLabel label = new JLabel(DialogUtil.buttonLabel(caption));
        DialogUtil.setDisplayedMnemonic(label, caption);
        gbc.gridx = 0;
        gbc.gridy = 0;
        pane.add(label, DialogUtil.px(gbc));

        nameField = new JTextField(30);
        // Enter in this field issues the "ok" command to the dialog's own action handling.
        nameField.addActionListener(this);
        nameField.setActionCommand("ok");
        gbc.gridx++;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1.0;
        gbc.insets.left = 2;
        gbc.insets.right = 5;
        pane.add(nameField, DialogUtil.px(gbc));
        label.setLabelFor(nameField);

        caption = Msg.msg("WSSE.requestURI");
        label = new JLabel(DialogUtil.buttonLabel(caption));
        DialogUtil.setDisplayedMnemonic(label, caption);
        gbc.gridx = 0;
        gbc.gridy++;
        gbc.gridwidth = 2;
        gbc.fill = GridBagConstraints.NONE;
        gbc.weightx = 0.0;
        gbc.insets.top = 10;
        gbc.insets.left = 5;
        pane.add(label, DialogUtil.px(gbc));

        uriField = new JTextField(50);
        uriField.addActionListener(this);
        uriField.setActionCommand("ok");
        gbc.gridy++;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1.0;
        gbc.insets.top = 1;
        pane.add(uriField, DialogUtil.px(gbc));
        label.setLabelFor(uriField);

        // The hint text is filled with the supported variable names and a sample service with its
        // URI.
        HintLabel hint = new HintLabel(Msg.msg(
            "WSSE.requestURIHint",
            "${searched} ${lang} ${lang2} ${locale} ${locale2}",
            "Wiktionary",
            "http://${lang2}.wiktionary.org/wiki/${searched}"));
        gbc.gridy++;
        gbc.gridwidth = 2;
        gbc.fill = GridBagConstraints.NONE;
        gbc.weightx = 0.0;
        gbc.insets.bottom = 5;
        pane.add(hint, DialogUtil.px(gbc));

        return pane;
    }

    public void ok() {
        final int maxNameLength = 30;
        String name = nameField.getText().trim();
        // An empty name only marks the field, with no alert.
        if (name.length() == 0) {
            DialogUtil.badField(nameField);
            return;
        }
        // A name is rejected if it is longer than 30 characters after trimming, or if it contains
        // '[' or ']'.
        if (name.length() > maxNameLength ||
            name.indexOf('[') >= 0 || name.indexOf(']') >= 0) {
            Alert.showError(this, Msg.msg("WSSE.badName"));
            DialogUtil.badField(nameField);
            return;
        }

        String uri = uriField.getText().trim();
        if (uri.length() == 0 ||
            "http://".equals(uri) || "https://".equals(uri)) {
            DialogUtil.badField(uriField);
            return;
        }

        if (!(uri.startsWith("http://") || uri.startsWith("https://"))) {
            Alert.showError(this, Msg.msg("WSSE.badURI"));
            DialogUtil.badField(uriField);
            return;
        }

        result = new WebSearchService(name, uri);
        setVisible(false);
        dispose();
    }

    public void cancel() {
        result = null;
        setVisible(false);
        dispose();
    }

    public WebSearchService edit(WebSearchService service) {
        String name = "", requestURI = "http://"; 
        if (service != null) {
            name = service.name;
            requestURI = service.requestURI;
        }

        nameField.setText(name);
        uriField.setText(requestURI);

        JRootPane rootPane = this.getRootPane();
        // The first of the base dialog's buttons becomes the default button, so Enter activates
        // it.
        rootPane.setDefaultButton(dialogButtons[0]);

        pack();
        setLocationRelativeTo(dialogAnchor);
        nameField.requestFocus();
        // Blocks here while the modal dialog is open; result holds ok's service, or null after
        // cancel.
        setVisible(true);
        return result;
    }
}

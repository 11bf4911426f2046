/*
 * A toolbar button wired to the checkValidity action, whose icon shows the diagnostic severity of
 * the active opened document. Callers must invoke editorChanged or validityStateChanged for the
 * icon to follow changes.
 */
package com.obdelio.xmleditapp.app;

import com.obdelio.xmledit.awtutil.ImageResource;
import com.obdelio.xmledit.util.PlatformUtil;

import java.awt.Image;
import java.awt.Insets;

import javax.swing.ImageIcon;
import javax.swing.JButton;

public class ValidityState extends JButton
{
    private App app;
    private ImageIcon[] severityIcons;

    public ValidityState(App app) {
        super(app.getAction("checkValidity"));
        // Six icons, loaded from severity0.gif to severity5.gif and indexed by severity.
        severityIcons = new ImageIcon[6];

        this.app = app;

        Help.setHelpId(this, "validityState");

        for (int i = 0; i < severityIcons.length; ++i) {
            Image img = ImageResource.get(ValidityState.class,
                                          "severity" + i + ".gif");
            severityIcons[i] = new ImageIcon(img);
        }

        setFocusable(false);

        setIcon(severityIcons[0]);
        // Clearing the text and mnemonic taken from the action leaves an icon-only button.
        setText(null);
        setMnemonic(0);

        if (!PlatformUtil.IS_MAC_OS) {
            setMargin(new Insets(0, 0, 0, 0));
        }
    }

    public void editorChanged() {
        validityStateChanged();
    }

    public void validityStateChanged() {
        OpenedDocument openedDoc = app.getActiveOpenedDocument();

        int severity;

        if (openedDoc == null) {
            severity = 0;
        } else {
            // The severity is used directly as the array index, so it must lie between 0 and 5;
            // with no active document, severity 0 is shown.
            severity = openedDoc.getDiagnosticSeverity();
        }

        setIcon(severityIcons[severity]);
    }
}

/*
 * Toolbar button that runs the application part named "checkValidityAction" and shows the
 * diagnostic severity reported by the active document through its icon and tooltip. initApp binds
 * the action, loads one icon per severity, and starts in the NONE state. validityStateChanged,
 * also called when the active editor changes, reads the document's severity and swaps both icon
 * and tooltip.
 */
package com.obdelio.xmleditapp.kit.part;

import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.IconResource;
import com.obdelio.util.XMLText;
import com.obdelio.xml.validate.Diagnostic;
import com.obdelio.xmleditapp.kit.App;
import com.obdelio.xmleditapp.kit.AppAction;
import com.obdelio.xmleditapp.kit.AppTool;
import com.obdelio.xmleditapp.kit.OpenedDocument;

import javax.swing.JButton;

public final class CheckValidityTool extends JButton
    implements AppTool
{
    private String helpId;

    private App app;
    private String id;

    // Action's toolTip without any changes.
    private String actionToolTip;

    // One icon per severity.
    private IconResource[] severityIcons;

    // ---------------------------------------------------------------------
    // AppTool implementation
    // ---------------------------------------------------------------------

    public void setHelpId(String helpId)
    {
        this.helpId = helpId;
    }

    public String getHelpId()
    {
        return helpId;
    }

    public void initApp(App app, String id)
    {
        this.app = app;
        this.id = id;

        AppAction action = (AppAction)app.getPart("checkValidityAction");
        // Without that part the button has no action and the tooltip base stays null.
        if(action != null)
        {
            setAction(action);

            // Captured before any setToolTipText below replaces the button's tooltip, so every
            // later update can build on the action's own text.
            actionToolTip = action.getToolTip();
        }

        // Icons are indexed by severity ordinal, from severity0.png up to the file numbered with
        // INVALID_STRUCTURE's ordinal, so any severity looked up later must have an ordinal no
        // greater than that.
        final int count = Diagnostic.Severity.INVALID_STRUCTURE.ordinal()+1;
        severityIcons = new IconResource[count];
        for(int i = 0; i < count; ++i)
        {
            severityIcons[i] =
                new IconResource(CheckValidityTool.class, "severity"+i+".png");
        }

        updateIcon(severityIcons[Diagnostic.Severity.NONE.ordinal()]);
        updateToolTipText(Diagnostic.Severity.NONE);
        // Clears the text and mnemonic that setAction copied from the action, leaving an icon-only
        // button.
        setText(null);
        setMnemonic(0);

        DialogUtil.configureToolBarButton(this);
    }

    public void destroyApp()
    {    }

    private void updateIcon(IconResource icon)
    {
        // The same image is used when disabled, so the severity stays visible while the action is
        // disabled.
        setIcon(icon);
        setDisabledIcon(icon);
    }

    public App getApp()
    {
        return app;
    }

    public String getId()
    {
        return id;
    }

    public void applyPreferences()
    {    }

    public void flushPreferences()
    {    }

    public void activeEditorChanged()
    {
        validityStateChanged();
    }

    public void namespacePrefixesChanged()
    {    }

    public void saveStateChanged()
    {    }

    public void validityStateChanged()
    {
        OpenedDocument openedDoc = app.checkActiveOpenedDocument();
        Diagnostic.Severity severity;

        // With no open document the button falls back to NONE, which also restores the plain
        // action tooltip.
        if(openedDoc == null)
            severity = Diagnostic.Severity.NONE;
        else
            severity = openedDoc.getDiagnosticSeverity();

        updateIcon(severityIcons[severity.ordinal()]);
        updateToolTipText(severity);    
    }

    private void updateToolTipText(Diagnostic.Severity severity)
    {
        // NONE gives the action tooltip unchanged. Other severities build HTML with the escaped
        // severity name in bold, then the escaped action tooltip after a blank line, e.g. severity
        // text S and tooltip T give "<html><b>S</b><br>\n<br>\nT". INVALID_STRUCTURE also enlarges
        // the name, colours it dark red and inserts the lenient-mode message between the two.
        final boolean strict = severity == Diagnostic.Severity.INVALID_STRUCTURE;

        if(severity == Diagnostic.Severity.NONE)
        {
            setToolTipText(actionToolTip);
        }
        else
        {
            StringBuilder buf = new StringBuilder();
            buf.append("<html>");
            buf.append("<b");
            if(strict)
                buf.append(" style='font-size: 120%; color: #800000;'");
            buf.append('>');
            XMLText.escapeXML(severity.toString(), buf);
            buf.append("</b>");

            if(strict)
            {
                buf.append("<br>\n<br>\n");
                DialogUtil.appendHTML(Msg.msg("aboutLenientMode"), buf);
            }

            if(actionToolTip != null)
            {
                buf.append("<br>\n<br>\n");
                XMLText.escapeXML(actionToolTip, buf);
            }

            setToolTipText(buf.toString());
        }
    }

    public void undoStateChanged()
    {    }

    public void editingContextChanged()
    {    }

    public boolean isEditingContextSensitive()
    {
        return false;
    }
}

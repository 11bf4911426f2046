/*
 * A toolbar button that runs the "checkValidityAction" part, if one is registered. Its icon and
 * tooltip show the diagnostic severity of the active document. initApp loads one icon per severity
 * and indexes them by ordinal. It also sets the starting state to NONE. validityStateChanged, and
 * activeEditorChanged through it, look up the active document's severity and refresh the icon and
 * tooltip. initApp must run before these refreshes, because they use app and severityIcons.
 */
package com.obdelio.xmleditapp.kit.part;

import com.obdelio.guiutil.DialogUtil;
import com.obdelio.util.XMLText;
import com.obdelio.xml.validate.Diagnostic;
import com.obdelio.xml.validate.Diagnostic.Severity;
import com.obdelio.xmleditapp.kit.App;
import com.obdelio.xmleditapp.kit.AppAction;
import com.obdelio.xmleditapp.kit.AppTool;
import com.obdelio.xmleditapp.kit.OpenedDocument;

import javax.swing.ImageIcon;
import javax.swing.JButton;

public final class CheckValidityTool extends JButton implements AppTool
{
    /**
     * setHelpId
     */
    private String helpId;
    
    public void setHelpId(String helpId) {
	this.helpId = helpId;
    }
    
    public String getHelpId() {
	return helpId;
    }

    /**
     * initApp
     */
    private App app;
    private String id;
    private String actionToolTip;
    private ImageIcon[] severityIcons;
    
    public void initApp(App app, String id) 
    {
	this.app = app;
        this.id = id;

        // The action is optional; without it the button has no action and the base tooltip is
        // null.
        AppAction action = (AppAction)app.getPart("checkValidityAction");
        if(action != null) { 
            setAction(action);
        }

        // The action's tooltip is saved once here and reused as the base text for every severity
        // tooltip.
        actionToolTip = (action != null)? action.getToolTip() : null;

        // Icons cover ordinals 0 through INVALID_STRUCTURE's ordinal; if that ordinal were 3,
        // severity0.png through severity3.png are loaded, and every severity later used must fall
        // in that range.
        int n = Diagnostic.Severity.INVALID_STRUCTURE.ordinal() + 1;

        severityIcons = new ImageIcon[n];
        for(int i = 0; i < n; ++i) {
            // Each image is looked up as a resource next to this class.
            severityIcons[i] = new ImageIcon(
                CheckValidityTool.class.getResource("severity" + i + ".png"));
        }

        setIcon(severityIcons[Diagnostic.Severity.NONE.ordinal()]);
        updateToolTipText(Diagnostic.Severity.NONE);
        
        // setAction copies the action's name and mnemonic onto the button; clearing them leaves an
        // icon-only toolbar button.
        setText(null);
        setMnemonic(0);        

        DialogUtil.configureToolBarButton(this);
    }

    /**
     * getApp
     */
    public App getApp() {
        return app;
    }

    /**
     * getId
     */
    public String getId() {
        return id;
    }

    /**
     * applyPreferences
     */
    public void applyPreferences() {
    }

    public void flushPreferences() {
    }

    /**
     * saveStateChanged
     */
    public void saveStateChanged() {
    }

    /**
     * validityStateChanged
     */
    public void validityStateChanged() 
    {
        Severity severity;
        
        OpenedDocument od = app.checkActiveOpenedDocument();
        
        if(od == null) {
            // With no active document the button returns to the NONE icon and the plain action
            // tooltip.
            severity = Severity.NONE;
        } else {
            severity = od.getDiagnosticSeverity();
        }

        setIcon(severityIcons[severity.ordinal()]);
        updateToolTipText(severity);
    }

    private void updateToolTipText(Severity severity)
    {
        if(severity == Severity.NONE) {
            // At NONE the action's own tooltip is shown unchanged; if there is no action, the
            // button has no tooltip.
            setToolTipText(actionToolTip);
        } else {
            // Only INVALID_STRUCTURE gets a larger dark-red heading plus the lenient-mode
            // explanation.
            boolean useStyle = (severity == Severity.INVALID_STRUCTURE);

            StringBuilder buf = new StringBuilder();
            buf.append("<html>");
            buf.append("<b");
            if(useStyle) { 
                buf.append(" style='font-size: 120%; color: #800000;'");            
            }
            buf.append(">");
            // The severity name and the action tooltip are escaped so characters such as < cannot
            // break the HTML.
            XMLText.escapeXML(severity.toString(), buf);
            buf.append("</b>");

            if(useStyle) {
                buf.append("<br>\n<br>\n");
                DialogUtil.appendHTML(Msg.msg("aboutLenientMode"), buf);
            }

            if(actionToolTip != null) {
                buf.append("<br>\n<br>\n");
                XMLText.escapeXML(actionToolTip, buf);
            }
            
            // For INVALID_STRUCTURE with the tooltip "Check", the result is "<html><b style=...>"
            // plus the severity name, "</b><br>", the lenient-mode text, "<br>", then "Check".
            setToolTipText(buf.toString());
        }
    }

    /**
     * activeEditorChanged
     */
    public void activeEditorChanged() {
	validityStateChanged();
    }

    /**
     * namespacePrefixesChanged
     */
    public void namespacePrefixesChanged() {
    }

    /**
     * undoStateChanged
     */
    public void undoStateChanged() {
    }

    /**
     * editingContextChanged
     */
    public void editingContextChanged() {
    }

    /**
     * isEditingContextSensitive
     */
    public boolean isEditingContextSensitive() {
        return false;
    }

    /**
     * destroyApp
     */
    public void destroyApp() {
    }
}

/*
 * Shows one opened document as a closeable tab: the label is the document's name, and the content
 * is its editors pane wrapped in a CardLayout panel. A relief label is drawn when the document
 * carries the diff edit-session property, and the tooltip turns into HTML listing the location, a
 * diff note and the configuration name. Closing, from the button or the popup menu, goes through
 * the application's close-document action.
 */
package com.obdelio.xmleditapp.app;

import com.obdelio.guiutil.MultiSplitPane;
import com.obdelio.util.XMLText;
import com.obdelio.xmleditapp.cmd.diff.DiffSupport;
import com.obdelio.xmleditapp.config.Configuration;
import com.obdelio.xmleditapp.kit.CloseDocumentAction;
import com.obdelio.xmleditapp.kit.OpenedDocument;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

public class OpenedDocTab extends CloseableTab
{
    public OpenedDocTab(OpenedDocument odoc, MultiSplitPane editorsPane, 
                        boolean tearOffable)
    {
        // The empty title does not show, since getLabel is overridden to return the document's
        // name.
        super("", new OpenedDocTabIcon(odoc),
              wrapEditorsPane(editorsPane), tearOffable, false, false);

        this.openedDoc = odoc;
        this.editorsPane = editorsPane;
    }

    /**
     * Static because it runs inside the super(...) arguments, where no instance method may be
     * called yet.
     */
    protected static Component wrapEditorsPane(MultiSplitPane editorsPane)
    {
        JPanel outerPanel = new JPanel(new CardLayout(0, 0));
        outerPanel.add(editorsPane, "editorsPane");
        return outerPanel;
    }

    public OpenedDocument getOpenedDocument()
    {
        return openedDoc;
    }

    public MultiSplitPane getEditorsPane()
    {
        return editorsPane;
    }

    @Override
    public String getLabel()
    {
        return openedDoc.getName();
    }

    @Override
    public boolean hasReliefLabel()
    {
        // Tabs of documents in a diff edit session get the relief label drawn by CloseableTab.
        return openedDoc.getDocument().hasProperty(
            DiffSupport.EDIT_SESSION_PROPERTY);
    }

    @Override
    public String getToolTip()
    {
        String result = openedDoc.getLabel();
        boolean withRelief = hasReliefLabel();
        Configuration cfg = openedDoc.getConfiguration();

        // With neither relief nor a configuration, the plain document label is returned as-is, not
        // as HTML.
        if (withRelief || cfg != null)
        {
            // The three localized captions are escaped once, on first need, and shared by all
            // tabs.
            if (locationField == null)
            {
                locationField = XMLText.escapeXML(Msg.msg("ODT.locationField"));
                diffSupportField = XMLText.escapeXML(Msg.msg("ODT.diffSupportField"));
                configField = XMLText.escapeXML(Msg.msg("ODT.configField"));
            }

            StringBuilder buffer = new StringBuilder("<html>");
            buffer.append("<b>");
            buffer.append(locationField);
            buffer.append("</b><br>\n");
            buffer.append("<tt>");
            // The location and configuration name are escaped into the buffer so their characters
            // cannot break the HTML markup.
            XMLText.escapeXML(result, buffer);
            buffer.append("</tt>");

            if (withRelief)
            {
                buffer.append("<br>\n");
                buffer.append("<small>(");
                buffer.append(diffSupportField);
                buffer.append(")</small> ");
            }

            if (cfg != null)
            {
                buffer.append("<br>\n");
                buffer.append("<b>");
                buffer.append(configField);
                buffer.append("</b> ");
                XMLText.escapeXML(cfg.getName(), buffer);
            }

            result = buffer.toString();
        }

        return result;
    }

    @Override
    protected boolean showLabel()
    {
        return true;
    }

    /**
     * Matches the inherited menu, except that the close item uses the ODT.close text.
     */
    @Override
    protected JPopupMenu createPopupMenu()
    {
        JPopupMenu popup = new JPopupMenu();

        ActionListener al = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                String command = e.getActionCommand();

                if (command.equals("moveToOppositeSide"))
                    moveToOppositeSideAction();
                else if (command.equals("close"))
                    closeAction();
            }
        };

        JMenuItem mi = 
            new JMenuItem(Msg.msg("CT.moveToOppositeSide"));
        mi.addActionListener(al);
        mi.setActionCommand("moveToOppositeSide");
        popup.add(mi);

        popup.addSeparator();

        mi = new JMenuItem(Msg.msg("ODT.close"));
        mi.addActionListener(al);
        mi.setActionCommand("close");
        popup.add(mi);

        return popup;
    }

    protected void closeAction()
    {
        CloseDocumentAction closeDoc = 
            openedDoc.getApp().getCloseDocumentAction();
        // Does nothing when the application provides no close-document action.
        if (closeDoc != null)
            closeDoc.closeDocument(openedDoc, false);
    }

    protected OpenedDocument openedDoc;
    protected MultiSplitPane editorsPane;

    // Localized.
    protected static String locationField;
    protected static String diffSupportField;
    protected static String configField;
}

/*
 * Tab that holds one document's editors pane, labelled with the document name and described by a
 * tooltip. The tooltip is plain text, or HTML showing the location, a diff note when the document
 * carries serial numbers, and the configuration name when there is one. Its popup menu offers
 * moving the tab to the opposite side and closing, where closing goes through the application's
 * CloseDocumentService rather than removing the tab directly.
 */
package com.obdelio.xmleditapp.xkit;

import com.obdelio.guiutil.MultiSplitPane;
import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.Document;
import com.obdelio.xmleditapp.cmd.diff.DiffSupport;
import com.obdelio.xmleditapp.config.Configuration;
import com.obdelio.xmleditapp.kit.CloseDocumentService;
import com.obdelio.xmleditapp.kit.OpenedDocument;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

public class OpenedDocTab extends CloseableTab {
    protected OpenedDocument openedDoc;
    protected MultiSplitPane editorsPane;

    public OpenedDocTab(
        OpenedDocument openedDoc, MultiSplitPane editorsPane, boolean atStart)
    {
        // The text argument is empty; getLabel supplies the document name.
        super("", new OpenedDocTabIcon(openedDoc),
            wrapEditorsPane(editorsPane), atStart, false, false);

        this.openedDoc = openedDoc;
        this.editorsPane = editorsPane;
    }

    protected static Component wrapEditorsPane(
        MultiSplitPane editorsPane)
    {
        // The tab's component is this panel holding the pane as its only card with zero gaps;
        // getEditorsPane returns the inner pane itself.
        JPanel panel = new JPanel(new CardLayout(0, 0));
        panel.add(editorsPane, "editorsPane");
        return panel;
    }

    public OpenedDocument getOpenedDocument() {
        return openedDoc;
    }

    public MultiSplitPane getEditorsPane() {
        return editorsPane;
    }

    public String getLabel()
    {
        return openedDoc.getName();
    }

    public boolean hasReliefLabel()
    {
        // True when the document carries diff serial numbers.
        Document doc = openedDoc.getDocument();
        return DiffSupport.hasSerialNumbers(doc);
    }

    public String getToolTip()
    {
        final String label = openedDoc.getLabel(); // not escaped

        final Document doc = openedDoc.getDocument();
        final boolean hasSerialNumbers = DiffSupport.hasSerialNumbers(doc);

        final Configuration config = openedDoc.getConfiguration();

        // Plain label without any HTML when there are neither serial numbers nor a configuration.
        if (hasSerialNumbers || config != null) {
            // Messages are looked up and escaped once, on first need, and then shared by every
            // tab.
            if (locationField == null) {
                locationField       = XMLText.escapeXML(Msg.msg("ODT.locationField"));
                diffSupportField1   = XMLText.escapeXML(Msg.msg("ODT.diffSupportField1"));
                diffSupportField2   = XMLText.escapeXML(Msg.msg("ODT.diffSupportField2"));
                configField         = XMLText.escapeXML(Msg.msg("ODT.configField"));
            }

            StringBuilder sb = new StringBuilder("<html>");

            sb.append("<b>");
            sb.append(locationField);
            sb.append("</b><br>\n");

            sb.append("<tt>");
            // Escaped here for the HTML, unlike the plain branch.
            XMLText.escapeXML(label, sb);
            sb.append("</tt>");

            if (hasSerialNumbers) {
                sb.append("<br>\n");
                sb.append("<span style='font-size: 90%;'>(");
                // The second message when the document has revisions, the first otherwise.
                sb.append(DiffSupport.hasRevisions(doc) ?
                    diffSupportField2 : diffSupportField1);
                sb.append(")</span>");
            }

            if (config != null) {
                sb.append("<br>\n");
                sb.append("<b>");
                sb.append(configField);
                sb.append("</b> ");
                XMLText.escapeXML(config.getName(), sb);
            }
            return sb.toString();
        } else {
            return label; // not escaped
        }
    }

    /**
     * Static caches filled lazily by getToolTip.
     */
    protected static String locationField;
    protected static String diffSupportField1;
    protected static String diffSupportField2;
    protected static String configField;

    protected boolean showLabel() {
        // Always show the label.
        return true;
    }

    protected JPopupMenu createPopupMenu()
    {
        JPopupMenu popupMenu = new JPopupMenu();
        ActionListener listener = new ActionListener() {
                public void actionPerformed(ActionEvent ev)
                {
                    String action = ev.getActionCommand();

                    // The commands match the setActionCommand calls below.
                    if (action.equals("moveToOppositeSide")) {
                        moveToOppositeSideAction();
                    } else if (action.equals("close")) {
                        closeAction();
                    }
                }
            };

        JMenuItem item;

        item = new JMenuItem(Msg.msg("CT.moveToOppositeSide"));
        item.addActionListener(listener);
        item.setActionCommand("moveToOppositeSide");
        popupMenu.add(item);

        popupMenu.addSeparator();

        item = new JMenuItem(Msg.msg("ODT.close"));
        item.addActionListener(listener);
        item.setActionCommand("close");
        popupMenu.add(item);

        return popupMenu;
    }

    /**
     * Does nothing when the application has no close service.
     */
    protected void closeAction() {
        CloseDocumentService closeDocumentService =
            openedDoc.getApp().getCloseDocumentService();

        if (closeDocumentService != null) {
            closeDocumentService.closeDocument(openedDoc, false);
        }
    }
}

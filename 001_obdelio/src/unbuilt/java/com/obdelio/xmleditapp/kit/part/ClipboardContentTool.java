/*
 * Shows a one-line summary of the XML clipboard in a small text field, and opens the full
 * clipboard viewer on a popup-trigger mouse event. initApp stores the application, starts
 * listening for the mouse, and registers a clipboard trigger; when the clipboard fires it, the
 * trigger asks the active document view to notify its context listeners on the event thread. The
 * refresh itself happens in editingContextChanged. It reads the clipboard nodes and either clears
 * the field or writes a label, count or plain-text marker, dimming the text when all nodes carry
 * an inclusion.
 */
package com.obdelio.xmleditapp.kit.part;

import com.obdelio.guiutil.InfoBorder;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.Text;
import com.obdelio.xmledit.edit.ContextChangeTrigger;
import com.obdelio.xmledit.edit.XMLClipboard;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmleditapp.kit.App;
import com.obdelio.xmleditapp.kit.AppTool;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JTextField;
import javax.swing.SwingUtilities;

public final class ClipboardContentTool extends JTextField
    implements AppTool, MouseListener
{
    private Color normalColor;
    private Color dimmedColor;
    private String textLabel;

    private String helpId;

    private App app;
    private String id;

    public ClipboardContentTool()
    {
        Font font = getFont();
        // Keeps the current font family and style but makes it two points smaller, so the field
        // stays compact.
        Font f = new Font(font.getFamily(), font.getStyle(),
            font.getSize() - 2);

        setColumns(20);
        setFont(f);

        InfoBorder.configureField(this);

        normalColor = getForeground();

        // Darkens the background twice and raises blue by 32, capped at 255; for example a
        // (238,238,238) background gives (166,166,166), then (116,116,148).
        Color c = getBackground().darker().darker();
        dimmedColor = new Color(c.getRed(), c.getGreen(),
            Math.min(255, c.getBlue()+32));

        // Label of a fresh text node, shown whenever the clipboard holds plain text.
        textLabel = new Text().getLabel();
    }

    // ---------------------------------------------------------------------
    // MouseListener impl
    // ---------------------------------------------------------------------

    public void mousePressed(MouseEvent ev)
    {
        showLog(ev);
    }

    public void mouseReleased(MouseEvent ev)
    {
        showLog(ev);
    }

    public void mouseEntered(MouseEvent ev)
    {    }

    public void mouseExited(MouseEvent ev)
    {    }

    public void mouseClicked(MouseEvent ev)
    {    }

    private void showLog(MouseEvent ev)
    {
        // Checked on both press and release because platforms differ on which of the two events is
        // the popup trigger.
        if(ev.isPopupTrigger())
            ClipboardTool.showClipboardContent(this);
    }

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

        addMouseListener(this);

        // The trigger uses the stored app, so the active document view is looked up each time the
        // trigger fires, not once here; the notification is posted with invokeLater so listeners
        // run on the event thread after the current event finishes.
        final ContextChangeTrigger trigger = new ContextChangeTrigger()
        {
            protected void notifyContextChangeListeners()
            {
                final DocumentView docView = app.checkActiveDocumentView();
                if(docView != null)
                {
                    SwingUtilities.invokeLater(new Runnable()
                        {
                            public void run()
                            {
                                docView.notifyContextChangeListeners();
                            }
                        });
                }
            }
        };

        trigger.registerWithClipboard();
    }

    public void destroyApp()
    {    }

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
        editingContextChanged();
    }

    public void namespacePrefixesChanged()
    {   }

    public void saveStateChanged()
    {   }

    public void validityStateChanged()
    {    }

    public void undoStateChanged()
    {   }

    public void editingContextChanged()
    {
        // A null result means the clipboard has no nodes, which clears the field; any non-null
        // array is passed on to showContent.
        Node[] nodes = XMLClipboard.getInstance().getNodes(null);
        if(nodes == null)
            hideContent();
        else
            showContent(nodes);
    }

    private void hideContent()
    {
        // Skips the work when the field is already empty, and resets the colour so later text
        // never inherits the dimmed colour.
        if(getDocument().getLength() > 0)
        {
            setForeground(normalColor);
            setText("");
        }
    }

    private void showContent(Node[] nodes)
    {
        // Callers must pass at least one node. One node shows its short label and several show
        // their count, e.g. three element nodes show "[3]"; plain text shows textLabel whatever
        // the count.
        assert nodes != null && nodes.length > 0;

        String text;

        if(XMLClipboard.isPlainText(nodes))
            text = textLabel;
        else if(nodes.length == 1)
            text = nodes[0].getShortLabel();
        else
        {
            StringBuilder buf = new StringBuilder();
            buf.append('[');
            buf.append(Integer.toString(nodes.length));
            buf.append(']');

            text = buf.toString();
        }

        // Dimmed only when every node comes from an inclusion; mixed selections use the normal
        // colour.
        setForeground(isInclusion(nodes) ? dimmedColor : normalColor);
        setText(text);
    }

    private final static boolean isInclusion(Node[] nodes)
    {
        // Returns true only if no node has a null inclusion; a null array yields false, while an
        // empty array yields true because the loop never runs.
        if(nodes == null)
            return false;

        for(Node n : nodes)
        {            
            if(n.getInclusion() == null)
                return false;
        }

        return true;
    }

    public boolean isEditingContextSensitive()
    {
        return true;
    }
}

/*
 * A compact read-only field that summarizes the editor's clipboard nodes. It shows a text label
 * for plain text, the short label of a single node, or a count such as "[3]" for several nodes.
 * The text is dimmed when every node has an inclusion. A popup-trigger click opens the clipboard
 * viewer through ClipboardTool. initApp registers a clipboard trigger that makes the active
 * document view notify its context listeners later. The summary itself is refreshed in
 * editingContextChanged, which activeEditorChanged also calls.
 */
package com.obdelio.xmleditapp.kit.part;

import com.obdelio.guiutil.ThinBorder;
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
    private Color normalColor, dimmedColor;
    private String textLabel;

    // <init>
    public ClipboardContentTool() 
    {
        Font font0 = getFont();
        // The font is two points smaller but never below 10: 12 becomes 10, 11 becomes 10, and 14
        // becomes 12.
        Font font = new Font(
            font0.getFamily(), font0.getStyle(), 
            Math.max(10, font0.getSize() - 2));

        Color bgColor = getBackground();
        
        setColumns(20);
        
        setEditable(false);
        setFont(font);
        setBorder(new ThinBorder(bgColor, false, 0, 0));

        normalColor = getForeground();

        // Derive dimmedColor.
        
        Color c1 = bgColor.darker().darker();
        dimmedColor = new Color(
            c1.getRed(), c1.getGreen(), 
            Math.min(255, c1.getBlue() + 32));
        
        // The label of a new Text node is saved once and shown whenever the clipboard holds plain
        // text.
        Text text = new Text();
        textLabel = text.getLabel();
    }

    // From MouseListener

    public void mousePressed(MouseEvent event) {
        // Both press and release are checked because platforms differ on which event is the popup
        // trigger.
        showLog(event);
    }

    public void mouseReleased(MouseEvent event) {
        showLog(event);
    }

    private void showLog(MouseEvent event) 
    {
        if(event.isPopupTrigger()) {
            ClipboardTool.showClipboardContent(this);
        }
    }

    public void mouseEntered(MouseEvent event) {}
    public void mouseExited(MouseEvent event) {}
    public void mouseClicked(MouseEvent event) {}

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

    public void initApp(App app, String id) {
	this.app = app;
        this.id = id;

        // The mouse listener is added only here, so a popup cannot try to open the viewer before
        // app is set.
        addMouseListener(this);

        // The anonymous trigger uses this tool's app field, which was assigned just above, to find
        // the view that is active when the clipboard changes.
        new ContextChangeTrigger() {
                protected void notifyContextChangeListeners() 
                {
                    // When the clipboard content changes, let the active
                    // document view notify its context change listeners
                    // later.
                    
                    final DocumentView docView = 
                        app.checkActiveDocumentView();
                    
                    if(docView != null) {
                        // The notification is queued on the event thread rather than run inside
                        // the clipboard change, and only if a view is active at that moment.
                        SwingUtilities.invokeLater(new Runnable() {
                                public void run() {
                                    docView.notifyContextChangeListeners();
                                }
                            });
                    }
                }
            } .registerWithClipboard();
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
    public void validityStateChanged() {
    }

    /**
     * activeEditorChanged
     */
    public void activeEditorChanged() {
        editingContextChanged();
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
        Node[] nodes = XMLClipboard.getInstance().getNodes(null);
        // An empty clipboard clears the field.
        if(nodes == null) {
            hideContent();
        } else {
            showContent(nodes);
        }
    }

    private void hideContent() 
    {
        // The field is touched only when it holds text, which avoids redundant updates.
        if(getDocument().getLength() > 0) {
            setForeground(normalColor);
            setText("");
        }
    }

    private void showContent(Node[] nodes) 
    {
        // The caller must pass at least one node.
        assert(nodes != null && nodes.length > 0);

        String newContent;
        // Order of choice: plain text shows the Text label, one node shows its short label, and
        // several nodes show their count, such as "[3]".
        if(XMLClipboard.isPlainText(nodes)) {
            newContent = textLabel;
        } else if(nodes.length == 1) {
            newContent = nodes[0].getShortLabel();
        } else {
            StringBuilder buf = new StringBuilder();
            buf.append('[');
            buf.append(Integer.toString(nodes.length));
            buf.append(']');
            newContent = buf.toString();
        }

        // The color is reset on every update, so a later non-inclusion selection undims the field.
        setForeground(isInclusion(nodes) ? dimmedColor : normalColor);
        setText(newContent);
    }

    private static final boolean isInclusion(Node[] nodes) 
    {
        if(nodes == null) {
            return false;
        }

        // True only if every node has an inclusion; a single node without one makes it false, and
        // an empty array gives true.
        for(Node n : nodes) {
            if(n.getInclusion() == null) {
                return false;
            }
        }

        return true;
    }
    
    /**
     * isEditingContextSensitive
     */
    public boolean isEditingContextSensitive() {
        // Returns true because the displayed summary is rebuilt in editingContextChanged.
        return true;
    }

    /**
     * destroyApp
     */
    public void destroyApp() {
    }
}

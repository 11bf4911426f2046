/*
 * Summarises, in a read-only toolbar field, what the clipboard holds as it would be pasted into
 * the active document: plain text shows the label of a text node, a single node shows its short
 * label, and several nodes show their count. Clipboard notifications are deferred to the Swing
 * event thread and passed on as a context-change notification of the active view, while
 * editingContextChanged recomputes the text. A popup-trigger click opens a dialog with the raw
 * clipboard text, and nodes that all carry an inclusion are drawn in a dimmed colour.
 */
package com.obdelio.xmleditapp.kit.part;

import com.obdelio.guiutil.Alert;
import com.obdelio.guiutil.Clipboard;
import com.obdelio.guiutil.ThinBorder;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.Text;
import com.obdelio.xmledit.edit.ClipboardHelper;
import com.obdelio.xmledit.edit.ElementEditor;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmleditapp.kit.App;
import com.obdelio.xmleditapp.kit.AppTool;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JTextField;
import javax.swing.SwingUtilities;

public class ClipboardContentTool extends JTextField
    implements Clipboard.ContentsObserver, AppTool, MouseListener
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
	// The font is two points smaller but at least 10: a 14-point font becomes 12, and a 12- or
	// 11-point font becomes 10.
	Font smallFont = new Font(font.getFamily(), font.getStyle(),
				  Math.max(10, font.getSize() - 2));

	Color bg = getBackground();
	setColumns(20);
	setEditable(false);
	setFont(smallFont);
	setBorder(new ThinBorder(bg, false, 0, 0));

	normalColor = getForeground();
	// The dimmed colour is the background darkened twice, with its blue component raised by 0x20
	// and capped at 255.
	Color c = bg.darker().darker();
	dimmedColor = new Color(c.getRed(), c.getGreen(),
				Math.min(255, c.getBlue() + 0x20));

	// This label is used for plain-text content and is taken from a fresh Text node.
	textLabel = new Text().getLabel();

	addMouseListener(this);

	Clipboard.put(this, "");
	Clipboard.addContentsObserver(this);
    }

    // Interface Clipboard.ContentsObserver
    // -----------------------------------------------------------------------

    public void clipboardContentsChanged() 
    {
	// The work runs later on the event thread; with an active view it only notifies that view's
	// context-change listeners, otherwise it empties the field.
	SwingUtilities.invokeLater(new Runnable() {
		public void run() 
		{
		    DocumentView docView = app.getActiveDocumentView();
		    if (docView != null) {
			docView.notifyContextChangeListeners();
		    } else {
			hideContent();
		    }
		}
	    });
    }

    private void hideContent()
    {
	// Nothing is done when the field is already empty.
	if (getDocument().getLength() > 0) {
	    setForeground(normalColor);
	    setText("");
	}
    }

    // Interface MouseListener 
    // -----------------------------------------------------------------------

    public void mouseClicked(MouseEvent e)
    {
    }

    public void mouseEntered(MouseEvent e)
    {
    }

    public void mouseExited(MouseEvent e)
    {
    }

    public void mousePressed(MouseEvent e)
    {
	// The popup trigger is tested on both press and release because platforms differ in which of
	// the two events carries it.
	showLog(e);
    }

    public void mouseReleased(MouseEvent e)
    {
	showLog(e);
    }

    private void showLog(MouseEvent e)
    {
	if (e.isPopupTrigger()) {
	    showClipboardContent(this);
	}
    }

    public static void showClipboardContent(AppTool tool)
    {
	// The tool must also be a Component for this cast; a null clipboard result is shown as empty
	// text.
	String s = Clipboard.get((Component) tool);
	if (s == null) {
	    s = "";
	}

	Alert.showInfo(tool.getApp().getDialogParent(),
		       Msg.msg("clipboardContent"),
		       s, false, 20, 60);
    }

    // Interface AppTool
    // ----------------------------------------------------------------------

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
    { 
    }

    public void flushPreferences() 
    { 
    }

    // ----------------------------------------------------------------------

    public boolean isEditingContextSensitive() 
    { 
	return true; 
    }

    public void activeEditorChanged() 
    { 
	editingContextChanged();
    }

    public void namespacePrefixesChanged() 
    { 
    }

    public void editingContextChanged() 
    { 
	DocumentView docView = app.getActiveDocumentView();
	if (docView != null) {
	    String s = Clipboard.get(this);
	    String text = "";
	    boolean inclusion = false;

	    // A null or empty clipboard shows an empty field in the normal colour; otherwise the
	    // content is parsed by the active view's element editor.
	    if (s != null && s.length() > 0) {
		Node[] nodes = getPastableNodes(docView.getElementEditor(), s);
		text = getLabel(nodes);
		inclusion = isInclusion(nodes);
	    }

	    setForeground(inclusion ? dimmedColor : normalColor);
	    setText(text);
	} else {
	    hideContent();
	}
    }

    private static final Node[] getPastableNodes(ElementEditor elemEditor,
						 String content)
    {
	Node[] nodes = elemEditor.getClipboardHelper().getPastableNodes(content);
	// PLAIN_TEXT is a sentinel compared by identity, and it is mapped to null so that callers
	// treat the content as plain text.
	if (nodes == ClipboardHelper.PLAIN_TEXT) {
	    return null;
	} else {
	    return nodes;
	}
    }

    private String getLabel(Node[] nodes)
    {
	String label;

	if (nodes == null) {
	    label = textLabel;
	} else if (nodes.length == 1) {
	    label = nodes[0].getShortLabel();
	} else {
	    // More than one node shows only the count, for example "[3]" for three nodes.
	    StringBuilder b = new StringBuilder();
	    b.append('[');
	    b.append(Integer.toString(nodes.length));
	    b.append(']');
	    label = b.toString();
	}

	return label;
    }

    private static final boolean isInclusion(Node[] nodes)
    {
	// Plain text is never an inclusion, and a node list counts as one only if every node has an
	// inclusion.
	if (nodes == null) {
	    return false;
	}

	for (int i = 0; i < nodes.length; ++i) {
	    if (nodes[i].getInclusion() == null) {
		return false;
	    }
	}

	return true;
    }

    public void validityStateChanged() 
    { 
    }

    public void saveStateChanged() 
    { 
    }

    public void undoStateChanged() 
    { 
    }

    public void destroyApp() 
    { 
    }    
}

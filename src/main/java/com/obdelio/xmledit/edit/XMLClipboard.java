/*
 * Keeps one process-wide view of the system clipboard as a string plus three facts about it:
 * whether it looks like XML, whether this object put it there, and the nodes parsed from it. set
 * pushes text out and marks it owned. get answers from the owned copy, from the held copy while
 * caching is active, or else re-reads the system clipboard through query. Every change snapshots
 * the previous state into oldInfo, writes the new state into newInfo and fires one reused
 * PropertyChangeEvent. Plain text travels as a single Text node tagged with a private property.
 */
package com.obdelio.xmledit.edit;

import com.obdelio.guiutil.ClipboardUtil;
import com.obdelio.util.ArrayUtil;
import com.obdelio.xml.clipboard.ClipboardFormat;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.Text;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;

import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

public final class XMLClipboard
    implements ClipboardOwner
{
    private static XMLClipboard xmlClipboard;

    /**
     * The instance is created on the first call, and every later call returns the same instance.
     */
    public static XMLClipboard getInstance()
    {
        if (xmlClipboard == null) {
            xmlClipboard = new XMLClipboard();
        }

        return xmlClipboard;
    }

    //Marks a text node which wraps plain (non-XML) clipboard content.
    private static final Name PLAIN_TEXT_PROP_NAME =
        Name.get(Namespace.get("java:com.obdelio.xmledit.edit.XMLClipboard"),
                 "plainText");

    public static boolean isPlainText(Node[] nodes)
    {
        // Only a one-element array whose sole node is a TEXT node carrying the marker property
        // counts. For example, wrapPlainText("abc") qualifies, a text node produced by parsing
        // does not, and null or an empty array gives false.
        if (nodes == null || nodes.length != 1) {
            return false;
        }

        Node node = nodes[0];
        return node.getType() == Node.Type.TEXT &&
            node.hasProperty(PLAIN_TEXT_PROP_NAME);
    }

    public static String getPlainText(Node[] nodes)
    {
        if (!isPlainText(nodes)) {
            return null;
        }
        // The cast holds because isPlainText has just checked the node type.
        return ((Text) nodes[0]).getText();
    }

    public static Node[] wrapPlainText(String text)
    {
        assert text != null && text != NO_USABLE_CONTENT;

        Text txt = new Text(text);
        txt.putProperty(PLAIN_TEXT_PROP_NAME, Boolean.TRUE);

        Node[] wrapper = new Node[1];
        wrapper[0] = txt;
        return wrapper;
    }

    /**
     * This is built at class initialization after the marker name, so isPlainText returns true for
     * it.
     */
    public static final Node[] PLAIN_TEXT_NODES = wrapPlainText("#text");

    //--------------------------------------------------------------------------

    public static final String XML_CLIPBOARD_CONTENT_PROPERTY =
        "XML_CLIPBOARD_CONTENT";

    /**
     * A snapshot of the four state fields; in change notifications the missing-content marker is
     * reported as null.
     */
    public static final class Info
    {
        public String content;
        public boolean isXMLContent;
        public boolean ownsContent;
        public Node[] parsedContent;

        //--------------------------------------------------------------------------

        public String toString()
        {
            StringBuilder sb = new StringBuilder();

            sb.append("content=\n---\n");
            if (content == NO_USABLE_CONTENT) {
                sb.append("(no usable content)");
            } else {
                sb.append(content);
            }
            sb.append("\n---\n");

            sb.append("isXMLContent=");
            sb.append(isXMLContent);
            sb.append(" ownsContent=");
            sb.append(ownsContent);
            sb.append(" parsedContent=");

            if (isPlainText(parsedContent)) {
                sb.append("(plain text)");
            } else {
                sb.append(parsedContent);
            }

            return sb.toString();
        }
    }

    /**
     * Both Info objects and the event wrapping them are created once and refilled before each
     * notification, so a listener must copy any value it wants to keep after propertyChange
     * returns.
     */
    private Info oldInfo;
    private Info newInfo;
    private PropertyChangeEvent event;

    private PropertyChangeListener[] listeners;

    /**
     * Nesting depth of startCaching calls; while it is above zero, get reuses content it did not
     * set instead of querying again.
     */
    private int caching;
    private String content;
    private boolean isXMLContent;
    private boolean ownsContent;
    /**
     * Filled lazily by getNodes and reset to null whenever content changes.
     */
    private Node[] parsedContent;

    private XMLClipboard()
    {
        this.oldInfo = new Info();
        this.newInfo = new Info();
        this.event = new PropertyChangeEvent(this,
                                             XML_CLIPBOARD_CONTENT_PROPERTY,
                                             oldInfo, newInfo);

        this.listeners = new PropertyChangeListener[0];
    }

    //--------------------------------------------------------------------------

    public boolean set(String content)
    {
        // A null argument clears the state instead, and the method reports success even though
        // nothing is sent to the system clipboard.
        if (content == null) {
            unset("unset");
            return true;
        }

        oldInfo.content = this.content;
        oldInfo.isXMLContent = this.isXMLContent;
        oldInfo.ownsContent = this.ownsContent;
        oldInfo.parsedContent = this.parsedContent;

        this.content = content;
        // Only the prefix decides: "<?xml version=..." goes out as an XMLTransferable with XML
        // flavors, while "hello" goes out as a plain StringSelection.
        this.isXMLContent = content.startsWith("<?xml ");
        this.ownsContent = true;
        this.parsedContent = null;

        Transferable transferable;
        if (isXMLContent) {
            transferable = new XMLTransferable(content);
        } else {
            transferable = new StringSelection(content);
        }

        boolean sent = false;
        try {
            // Registering this object as owner means lostOwnership is called when the contents are
            // replaced.
            ClipboardUtil.getSystemClipboard().setContents(transferable, this);
            sent = true;
        } catch (IllegalStateException e) {
            //Clipboard not accessible.
            this.content = null;
            this.isXMLContent = false;
            this.ownsContent = false;
        }

        //We notify the listeners whether or not the copy to the clipboard has
        //succeeded.
        notifyListeners("set");

        // True only when setContents returned without throwing.
        return sent;
    }

    /**
     * When no content is held, nothing changes and no listener is notified.
     */
    private void unset(String reason)
    {
        //Nothing to do when this clipboard is holding no content.
        if (content != null) {
            oldInfo.content = this.content;
            oldInfo.isXMLContent = this.isXMLContent;
            oldInfo.ownsContent = this.ownsContent;
            oldInfo.parsedContent = this.parsedContent;

            this.content = null;
            this.isXMLContent = false;
            this.ownsContent = false;
            this.parsedContent = null;

            notifyListeners(reason);
        }
    }

    //NOTE: may return null...
    public String get()
    {
        // Content this object set is returned as is. Content read from the system clipboard is
        // re-read on every call unless caching is active. With no content at all, the clipboard is
        // queried.
        if (content != null) {
            if (!ownsContent && caching <= 0) {
                query();
            }
        } else {
            query();
        }

        // After a query, content is never null, so the marker for an unreadable clipboard is what
        // becomes the null result here.
        return (content == NO_USABLE_CONTENT && content != null) ?
            null :
            content;
    }

    /**
     * Rebuilds the state from the system clipboard, keeping the previous state in oldInfo for the
     * notification.
     */
    private void query()
    {
        oldInfo.content = this.content;
        oldInfo.isXMLContent = this.isXMLContent;
        oldInfo.ownsContent = this.ownsContent;
        oldInfo.parsedContent = this.parsedContent;

        Transferable transferable = null;
        try {
            transferable = ClipboardUtil.getSystemClipboard().
                getContents(this);
        } catch (IllegalStateException e) {
            //Clipboard not accessible.
        }

        String text = null;
        boolean isXML = false;

        if (transferable != null) {
            DataFlavor[] transferDataFlavors =
                transferable.getTransferDataFlavors();

            // FLAVOR_TESTS holds pairs of a flavor and an XML flag, hence the step of two.
            for (int i = 0; i < FLAVOR_TESTS.length; i += 2) {
                DataFlavor flavor = (DataFlavor) FLAVOR_TESTS[i];
                Boolean b = (Boolean) FLAVOR_TESTS[i + 1];

                try {
                    if (ArrayUtil.indexOf(transferDataFlavors, flavor) >= 0) {
                        // Any failure here, including a payload that is not a String, is swallowed
                        // and the next flavor in the list is tried.
                        text = (String) transferable.getTransferData(flavor);
                        isXML = b.booleanValue();

                        break;
                    }
                } catch (Exception e) {
                    //ignored
                }
            }
        }

        // Reached when the clipboard was unreachable or offered none of the listed flavors
        // readably. The marker is stored so content is never null after a query.
        if (text == null) {
            text = NO_USABLE_CONTENT;
            isXML = false;
        }

        this.content = text;
        this.isXMLContent = isXML;
        this.ownsContent = false;
        this.parsedContent = null;

        notifyListeners("query");
    }

    /**
     * The order sets the preference: a clipboard offering both application/xml and a plain string
     * is read as XML through the first pair.
     */
    private static final Object[] FLAVOR_TESTS =
    {
        XMLTransferable.APPLICATION_XML_FLAVOR, Boolean.TRUE,
        XMLTransferable.TEXT_XML_FLAVOR, Boolean.TRUE,
        DataFlavor.stringFlavor, Boolean.FALSE,
    };

    //--------------------------------------------------------------------------

    public void startCaching()
    {
        // Calls nest, and each is matched by a stopCaching call.
        ++caching;
    }

    public void stopCaching()
    {
        // Extra calls when the count is already zero are ignored.
        if (caching > 0) {
            --caching;
            // Leaving the outermost caching level drops clipboard content this object did not set
            // and notifies listeners.
            if (caching == 0 && !ownsContent) {
                unset("stopCaching");
            }
        }
    }

    //--------------------------------------------------------------------------

    public Info getInfo(Info info)
    {
        // Fills the caller's object when one is given. Unlike in notifications, the marker is
        // copied unchanged rather than turned into null.
        if (info == null) {
            info = new Info();
        }

        info.content = this.content;
        info.isXMLContent = this.isXMLContent;
        info.ownsContent = this.ownsContent;
        info.parsedContent = this.parsedContent;

        return info;
    }

    //--------------------------------------------------------------------------

    public void addPropertyChangeListener(PropertyChangeListener listener)
    {
        // Removing first keeps each listener registered once; adding an existing listener again
        // moves it to the end of the notification order.
        removePropertyChangeListener(listener);
        listeners =
            ArrayUtil.append(listeners, listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener)
    {
        int index = ArrayUtil.find(listeners, listener);
        if (index >= 0) {
            listeners =
                ArrayUtil.removeAt(listeners, index);
        }
    }

    public PropertyChangeListener[] getPropertyChangeListeners()
    {
        return listeners;
    }

    private void notifyListeners(String reason)
    {
        newInfo.content = this.content;
        newInfo.isXMLContent = this.isXMLContent;
        newInfo.ownsContent = this.ownsContent;
        newInfo.parsedContent = this.parsedContent;

        // Listeners never see the marker object; both snapshots report missing content as null.
        if (oldInfo.content == NO_USABLE_CONTENT) {
            oldInfo.content = null;
        }

        if (newInfo.content == NO_USABLE_CONTENT) {
            newInfo.content = null;
        }

        // Every listener receives the same event object, in registration order.
        for (PropertyChangeListener listener : listeners) {
            listener.propertyChange(event);
        }
    }

    //--------------------------------------------------------------------------

    //ClipboardOwner

    public void lostOwnership(Clipboard clipboard, Transferable transferable)
    {
        // Clears the local state so the next get queries the system clipboard rather than
        // returning text that has been replaced there.
        unset("lostOwnership");
    }

    //--------------------------------------------------------------------------

    public Node[] getNodes(String src)
    {
        Node[] nodes = null;

        if (src == null) {
            // With no argument, the current clipboard text is used, which may trigger a query.
            src = get();
        }

        if (src == null) {
            return null;
        }

        // This compares identity, not equality. Only the very string held as content uses the
        // parse cache, so equal text passed in separately is parsed anew and not stored.
        if (src == content) {
            if (parsedContent == null) {
                Node[] parsed;

                // Content that starts like XML but fails to parse falls back to a plain-text
                // wrapper, as does non-XML content.
                if (isXMLContent) {
                    parsed = ClipboardFormat.parse(this.content);
                    if (parsed == null) {
                        parsed = wrapPlainText(this.content);
                    }
                } else {
                    parsed = wrapPlainText(this.content);
                }

                parsedContent = parsed;
            }
            // The cached array is returned, so repeated calls hand out the same nodes.
            nodes = parsedContent;
        } else {
            nodes = ClipboardFormat.parse(src);
            if (nodes == null) {
                nodes = wrapPlainText(src);
            }
        }

        return nodes;
    }

    public Node[] copyNodes(String src)
    {
        // Resolves src the same way as getNodes, but parses on every call and never reads or fills
        // parsedContent, so each call yields its own nodes.
        Node[] nodes = null;

        if (src == null) {
            src = get();
        }

        if (src == null) {
            return null;
        }

        if (src == content) {
            if (isXMLContent) {
                nodes = ClipboardFormat.parse(this.content);
                if (nodes == null) {
                    nodes = wrapPlainText(this.content);
                }
            } else {
                nodes = wrapPlainText(this.content);
            }
        } else {
            nodes = ClipboardFormat.parse(src);
            if (nodes == null) {
                nodes = wrapPlainText(src);
            }
        }

        return nodes;
    }

    /**
     * Marker for an unreadable clipboard, compared by identity everywhere, so only this object is
     * treated as the marker.
     */
    private static final String NO_USABLE_CONTENT = "NO_USABLE_CONTENT";
}

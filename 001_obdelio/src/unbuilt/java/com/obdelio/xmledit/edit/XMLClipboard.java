/*
 * Keeps a cached copy of the system clipboard's text so the XML editor can read it repeatedly, and
 * turns that text into document nodes on demand. set puts a string on the system clipboard, as an
 * XML transferable when it begins with an XML declaration, and registers this object as owner so
 * that lostOwnership drops the cache. get reuses the cached string while this object owns the
 * clipboard data or a startCaching/stopCaching bracket is open, and otherwise re-reads the
 * clipboard through query. Every change first copies the four state fields into oldInfo, then
 * fires one shared PropertyChangeEvent whose old and new values are two Info objects rewritten in
 * place. getNodes and copyNodes parse the text with ClipboardFormat, falling back to a single
 * marked Text node when the content is not XML or cannot be parsed.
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

/**
 * getInstance creates one instance lazily; the private constructor leaves every field at its
 * initializer value, so content starts null and the first get queries the system clipboard.
 */
public final class XMLClipboard implements ClipboardOwner {
    private static XMLClipboard xmlClipboard;
    
    public static XMLClipboard getInstance()
    {
        if (xmlClipboard == null)
            xmlClipboard = new XMLClipboard();

        return xmlClipboard;
    }

    private XMLClipboard()
    {
    }
    
    /**
     * Returns false only when the system clipboard rejected the data; a null argument clears the
     * cache instead and always reports success. Listeners are told "set" even after a failure, and
     * then see content back at null.
     */
    public boolean set(String content) 
    {
        if (content == null) {
            unset("unset");
            return true;
        }
        
        oldInfo.content = this.content;
        oldInfo.isXMLContent = this.isXMLContent;
        oldInfo.ownsContent = this.ownsContent;
        oldInfo.parsedContent = this.parsedContent;

        this.content = content;
        // Only text that begins with an XML declaration is treated as XML; for example "<root/>"
        // alone goes out as plain text through StringSelection.
        this.isXMLContent = content.startsWith("<?xml ");
        this.ownsContent = true; // XMLClipboard owns content.
        this.parsedContent = null;

        final Transferable transferable;
        if (this.isXMLContent)
            transferable = new XMLTransferable(content);
        else
            transferable = new StringSelection(content);  
        
        boolean succeeded = false;
        try {
            // Passing this as owner makes the system clipboard call lostOwnership once other data
            // replaces it, which is what clears the cache.
            ClipboardUtil.getSystemClipboard().setContents(transferable, this);
            succeeded = true;
        } catch (Exception e) {
            // Persevere.
            ClipboardUtil.reportError("cannot copy data to system clipboard", e);
            // parsedContent was already set to null above, so these assignments leave the same
            // empty state that unset produces.
            this.content = null;
            this.isXMLContent = false;    
            this.ownsContent = false;
        }

        notifyListeners("set");
        return succeeded;
    }
    
    /**
     * Does nothing, and fires no event, when nothing is cached; otherwise it snapshots the old
     * state, clears all four fields and notifies with the given reason.
     */
    private void unset(String reason)
    {
        if (this.content != null) {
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
    
    public String get()
    {
        if (this.content != null) {
            // A copy of the system clipboard's contents is cached.
            if (this.ownsContent || this.caching > 0) {
                // Either XMLClipboard put the content on the system
                // clipboard itself, or caching is in progress: the cached
                // value is used as is.
            } else {
                // Cached content that this object did not put on the clipboard may be stale, so
                // outside a caching bracket the clipboard is read again on every call.
                query();
            }
        } else {
            // If a copy of the system clipboard's contents is not
            // cached, then "get" the system clipboard.            
            query();
        }

        // The marker is compared by identity: it is a string literal, and equal literals are
        // interned, so the object stored by query is the one tested here. Callers get null instead
        // of the marker.
        return this.content == "NO_USABLE_CONTENT" ? null : this.content;
    }

    /**
     * Always replaces the cache and fires "query", even when the clipboard text is unchanged;
     * ownsContent becomes false because the data came from outside.
     */
    private void query()
    {
        oldInfo.content = this.content;
        oldInfo.isXMLContent = this.isXMLContent;
        oldInfo.ownsContent = this.ownsContent;
        oldInfo.parsedContent = this.parsedContent;

        Transferable transferable = null;
        try {
            // A failure to read the clipboard is reported and then handled like an empty
            // clipboard, which leads to the marker below.
            transferable = ClipboardUtil.getSystemClipboard().getContents(this);
        } catch (Exception e) {
            // Persevere.
            ClipboardUtil.reportError("cannot get data from system clipboard",
                                      e);
        }
        
        String data = null;
        boolean isXML = false;

        if (transferable != null) {
            DataFlavor[] flavors = transferable.getTransferDataFlavors();

            // FLAVOR_TESTS holds flavor and XML-flag pairs, so i advances by two and i + 1 is the
            // flag; the first flavor that is offered and whose data can be fetched wins, so
            // APPLICATION_XML_FLAVOR is tried before stringFlavor.
            for (int i = 0; i < FLAVOR_TESTS.length; i += 2) {
                DataFlavor flavor = (DataFlavor) FLAVOR_TESTS[i];
                Boolean flavorIsXML = (Boolean) FLAVOR_TESTS[i + 1]; 

                try {
                    if (ArrayUtil.indexOf(flavors, flavor) >= 0) {

                        // An exception from getTransferData or from the cast is swallowed and the
                        // next flavor is tried, so an unreadable XML offer can still be read as a
                        // plain string.
                        data = (String) transferable.getTransferData(flavor);
                        isXML = flavorIsXML.booleanValue();
                        
                        break;
                    }
                } catch (Exception ignored) {
                }
            }
        }

        if (data == null) {
            // transferable do not support any of the flavors tested
            // above. Nothing we can do.
            data = "NO_USABLE_CONTENT";
            isXML = false;            
        }

        this.content = data;
        this.isXMLContent = isXML;
        this.ownsContent = false;
        this.parsedContent = null;
        
        notifyListeners("query");
    }
    
    /**
     * Calls nest: each startCaching needs a matching stopCaching, and while the count is above
     * zero get keeps returning the cached copy even if it was read from the clipboard rather than
     * written by set.
     */
    public void startCaching()
    {
        ++this.caching;
    }

    public void stopCaching()
    {
        // A stopCaching call made while the count is already zero is ignored, so the count never
        // goes negative.
        if (this.caching > 0) {
            --this.caching;
            // Example: start, start, stop leaves the count at 1 and keeps the cache; the next stop
            // reaches 0 and, unless set wrote the content, unset empties the cache so the
            // following get re-reads the clipboard.
            if (this.caching == 0) {
                if (!this.ownsContent) {
                    // Clear cached value if needed.
                    unset("stopCaching");
                }
            }
        }
    }
    
    /**
     * Snapshot of the four state fields; the same two instances serve as old and new value of
     * every event, so a listener that keeps one must copy its fields.
     */
    public static final class Info
    {
        public String content;
        public boolean isXMLContent;
        public boolean ownsContent;        
        public Node[] parsedContent;

        public String toString()
        {
            StringBuilder buf = new StringBuilder();
            buf.append("content=\n---\n");
            // The raw marker can only show up in an Info filled by getInfo, because
            // notifyListeners replaces it with null in the event's objects.
            if (this.content == "NO_USABLE_CONTENT")
                buf.append("(no usable content)");
            else
                buf.append(this.content);
            buf.append("\n---\nisXMLContent=");
            buf.append(this.isXMLContent);
            buf.append(" ownsContent=");
            buf.append(this.ownsContent);
            buf.append(" parsedContent=");
            if (isPlainText(this.parsedContent))
                buf.append("(plain text)");
            else
                buf.append(this.parsedContent);
            
            return buf.toString();
        }
    }

    /**
     * Fills the caller's Info when one is given instead of allocating; unlike the event values,
     * content may hold the raw marker string rather than null.
     */
    public Info getInfo(Info info)
    {
        if (info == null)
            info = new Info();

        info.content = this.content;
        info.isXMLContent = this.isXMLContent;
        info.ownsContent = this.ownsContent;
        info.parsedContent = this.parsedContent;

        return info;
    }

    // Property change listeners -----------------------------------------

    public static final String XML_CLIPBOARD_CONTENT_PROPERTY = 
        "XML_CLIPBOARD_CONTENT";

    /**
     * The instance initializer below reads oldInfo and newInfo, so these declarations must stay
     * above it; initializers run in textual order, and moving them below would build the event
     * with null old and new values.
     */
    private Info oldInfo = new Info();
    private Info newInfo = new Info();
    /**
     * Created once and fired for every change; its old and new values are the mutable oldInfo and
     * newInfo, which describe only the latest change while the listener runs.
     */
    private PropertyChangeEvent event;
    {
        this.event = new PropertyChangeEvent(this, XML_CLIPBOARD_CONTENT_PROPERTY, 
                                             oldInfo, newInfo);
    }
    private PropertyChangeListener[] listeners = new PropertyChangeListener[0];

    public void addPropertyChangeListener(PropertyChangeListener listener)
    {
        // Removing first keeps each listener registered at most once; re-adding a registered
        // listener moves it to the end of the calling order.
        removePropertyChangeListener(listener);
        this.listeners = (PropertyChangeListener[])
            ArrayUtil.append(this.listeners, listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener)
    {
        int i = ArrayUtil.find(this.listeners, listener);
        if (i >= 0) {
            this.listeners = (PropertyChangeListener[])
                ArrayUtil.removeAt(this.listeners, i);
        }
    }

    public PropertyChangeListener[] getPropertyChangeListeners()
    {
        return this.listeners;
    }

    /**
     * Callers must already have copied the previous state into oldInfo; this fills newInfo from
     * the current fields before firing.
     */
    private void notifyListeners(String reason)
    {
        this.newInfo.content = this.content;
        this.newInfo.isXMLContent = this.isXMLContent;
        this.newInfo.ownsContent = this.ownsContent;
        this.newInfo.parsedContent = this.parsedContent;

        if (this.oldInfo.content == "NO_USABLE_CONTENT") {
            // Use null in place of "NO_USABLE_CONTENT";
            this.oldInfo.content = null;
        }
        if (this.newInfo.content == "NO_USABLE_CONTENT") {
            // Use null in place of "NO_USABLE_CONTENT";
            this.newInfo.content = null;
        }
        
        // Iterates over the array referenced when notification starts; adding or removing a
        // listener needs an array of another length, assigned to the field, so changes made by a
        // listener during the loop do not affect this round.
        PropertyChangeListener[] a = this.listeners;
        for (PropertyChangeListener listener : a) {
            listener.propertyChange(this.event);
        }
    }
    
    // ClipboardOwner ----------------------------------------------------

    public void lostOwnership(Clipboard clipboard, Transferable contents)
    {
        // Other data has replaced this object's data on the system clipboard, so the cached copy
        // no longer matches it and is dropped, with the reason "lostOwnership".
        unset("lostOwnership");
    }

    // plain text --------------------------------------------------------

    private static final Name PLAIN_TEXT_PROP_NAME =
        Name.get(Namespace.get("java:com.obdelio.xmledit.edit.XMLClipboard"),
                 "plainText");

    /**
     * Recognizes arrays built by wrapPlainText: exactly one Text node carrying the plainText
     * property, whose name lives in a namespace derived from this class. A parsed fragment made of
     * a single text node lacks that property and gives false, as do null and arrays of any other
     * length.
     */
    public static boolean isPlainText(Node[] nodes)
    {
        if (nodes != null && nodes.length == 1) {
            Node node = nodes[0];

            if (node.getType() == Node.Type.TEXT && 
                node.hasProperty(PLAIN_TEXT_PROP_NAME)) {
                return true;
            }
        }

        return false;
    }

    public static String getPlainText(Node[] nodes)
    {
        if (!isPlainText(nodes))
            return null;
        
        // The cast relies on isPlainText having checked that the node type is TEXT.
        return ((Text) nodes[0]).getText();
    }

    public static Node[] wrapPlainText(String text)
    {
        // Rejects the no-content marker as well as null, so the marker never becomes node text.
        assert(text != null && text != "NO_USABLE_CONTENT");
        
        Text node = new Text(text);
        node.putProperty(PLAIN_TEXT_PROP_NAME, true);
        return new Node[] { node };
    }

    /**
     * Built once when the class loads; every user receives the same array and the same node.
     */
    public static final Node[] PLAIN_TEXT_NODES = wrapPlainText("#text");

    // advanced fetching -------------------------------------------------
    
    public Node[] getNodes(String clipboardContent)
    {
        // With a null argument the current clipboard text is fetched through get. When the
        // argument is the very string object cached in content, the parse result is kept in
        // parsedContent and the same array is returned on later calls until the cache changes; any
        // other string is parsed again on every call. Returns null only when get finds no usable
        // content.
        Node[] nodes = null;
        
        if (clipboardContent == null)
            clipboardContent = get();

        if (clipboardContent != null) {
            // Identity comparison: the cached content is reused as is.
            if (clipboardContent == this.content) {
                if (this.parsedContent == null) {
                    Node[] a;
                
                    // Non-XML content and XML that ClipboardFormat cannot parse both end up as a
                    // single plain-text node.
                    if (this.isXMLContent) {
                        a = ClipboardFormat.parse(this.content);
                        if (a == null) {
                            // parse failed.
                            a = wrapPlainText(this.content);
                        }
                    } else {
                        a = wrapPlainText(this.content);
                    }

                    this.parsedContent = a;
                }
                
                nodes = this.parsedContent;
            } else {
                // Content not coming from the cache: try to parse it,
                // otherwise treat it as plain text.
                nodes = ClipboardFormat.parse(clipboardContent);
                if (nodes == null)
                    nodes = wrapPlainText(clipboardContent);
            }
        }
        
        return nodes;
    }
    
    public Node[] copyNodes(String clipboardContent)
    {
        // Makes the same parse-or-wrap choice as getNodes, but neither reads nor writes
        // parsedContent, so every call yields a newly built array independent of the cached one.
        Node[] nodes = null;
        
        if (clipboardContent == null)
            clipboardContent = get();

        if (clipboardContent != null) {
            // Identity comparison: the cached content is reused as is.
            if (clipboardContent == this.content) {
                if (this.isXMLContent) {
                    nodes = ClipboardFormat.parse(this.content);
                    if (nodes == null) {
                        // parse failed.
                        nodes = wrapPlainText(this.content);
                    }
                } else {
                    nodes = wrapPlainText(this.content);
                }
            } else {
                // Content not coming from the cache: try to parse it,
                // otherwise treat it as plain text.
                nodes = ClipboardFormat.parse(clipboardContent);
                if (nodes == null)
                    nodes = wrapPlainText(clipboardContent);
            }
        }
        
        return nodes;
    }

    /**
     * Same value as the literal marker tested by identity elsewhere; as a compile-time constant it
     * refers to the same interned object.
     */
    private static final String NO_USABLE_CONTENT = "NO_USABLE_CONTENT";
    
    /**
     * null means nothing is cached; the marker means the clipboard was read but offered no usable
     * flavor.
     */
    private String content;
    private boolean isXMLContent;
    /**
     * Set only by a successful set; while it is true, get trusts the cache until lostOwnership, a
     * failed set or a new query.
     */
    private boolean ownsContent;
    /**
     * Filled lazily by getNodes; every change of content resets it to null.
     */
    private Node[] parsedContent;

    /**
     * Nesting depth of startCaching calls not yet matched by stopCaching.
     */
    private int caching;

    /**
     * Pairs of a flavor and whether its data is XML, in order of preference; query stops at the
     * first flavor it can read.
     */
    private static final Object[] FLAVOR_TESTS = {
        XMLTransferable.APPLICATION_XML_FLAVOR, Boolean.TRUE,
        XMLTransferable.TEXT_XML_FLAVOR, Boolean.TRUE,
        DataFlavor.stringFlavor, Boolean.FALSE
    };
}

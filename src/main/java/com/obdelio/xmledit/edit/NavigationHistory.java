package com.obdelio.xmledit.edit;

import com.obdelio.util.URLUtil;
import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.Attribute;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.ProcessingInstruction;
import com.obdelio.xml.doc.TextNode;
import com.obdelio.xml.doc.Traversal;
import com.obdelio.xml.xinclude.XIncludeScheme;

import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Navigation History.
 *
 * <p>
 *
 * The navigation history stores in chronological order a list of
 * <em>navigation locations</em>.
 *
 * <p>
 *
 * Such a navigation location is stored as a mark (a
 * {@link com.obdelio.xmledit.edit.Mark} living in the {@link MarkManager} of
 * the document it is associated to) plus some additional information used for
 * describing the navigation location to the user.
 *
 * <p>
 *
 * The history holds at most <code>NavigationHistory.getCapacity()</code>
 * entries (default capacity = {@link #DEFAULT_CAPACITY 10}). The oldest
 * entries are discarded when this capacity is exceeded.
 *
 * <p>
 *
 * Documents are only weakly referenced by the history.
 *
 * <p>
 *
 * When going back from the end of the history, a "home" entry pointing to the
 * location being left is appended to the history. Going to this "home" entry
 * removes it from the history. See {@link #canGoBack}, {@link #canGoForward},
 * {@link #goBack} and {@link #goForward}.
 *
 * <p>
 *
 * NavigationHistory.Listener's get notified.
 *
 * <p>
 *
 * Note that adding a {@link Location location} to the history is not automatic,
 * it is the responsibility of the application to do so by using the
 * {@link #add} method.
 */
public final class NavigationHistory {
    /**
     * Navigation location.
     */
    public static final class Location {
        /** Marked node; Null if <code>text</code> is non-null. */
        public final Node node;

        /** Text node corresponding to caret position; Or null. */
        public final TextNode text;

        /** Offset in {@link #text}; Meaningless if <code>text</code> is null. */
        public final int offset;

        /**
         * A text-location mark yields a text plus offset with a null node; any other mark yields
         * its node with offset 0, so exactly one of node and text is non-null.
         */
        private Location(Mark mark) {
            if (mark.getType() == Mark.Type.TEXT_LOCATION) {
                TextLocation tl = (TextLocation) mark;
                this.node = null;
                this.text = tl.getTextNode();
                this.offset = tl.getOffset();
            } else {
                this.node = mark.getNode();
                this.text = null;
                this.offset = 0;
            }
        }

        private Location(Node node) {
            this.node = node;
            this.text = null;
            this.offset = 0;
        }

        @Override
        public boolean equals(Object other) {
            // Identity comparison on node and text: two locations are equal only when they name
            // the very same node objects and offset. hashCode is not overridden, so locations are
            // not meant to be used as hash keys.
            if (other != null && other instanceof Location) {
                Location loc = (Location) other;
                return (this.node == loc.node &&
                        this.text == loc.text &&
                        this.offset == loc.offset);
            } else
                return false;
        }
    }

    /**
     * Navigation history entry.
     *
     * @see NavigationHistory
     */
    public static final class Entry {
        /** Source URL of the document; Non-null. */
        public final URL documentURL;

        /**
         * ID of the mark stored in the MarkManager associated with the
         * document; Non-null.
         */
        public final String markId;

        /** XPointer; Optional. */
        public final String xpointer;

        /** Description of this entry; Optional. */
        public final String description;

        /** This entry points "home". */
        public final boolean isHome;

        private Entry previous;
        private Entry next;

        private Entry(URL documentURL,
                      String markId, String xpointer, String description,
                      boolean isHome) {

            this.documentURL = documentURL;
            this.markId = markId;
            this.xpointer = xpointer;
            this.description = description;
            this.isHome = isHome;
        }

        /**
         * Appends to <code>appender</code> a short HTML label describing this
         * entry. The label includes the description if non-null plus a
         * compact representation of documentURL.
         */
        public void toHTMLLabel(StringBuilder appender) {
            if (description != null) {
                appender.append("<span");
                if (this.isHome) {
                    appender.append(" style=\"font-style: italic;\"");
                }
                appender.append('>');
                XMLText.escapeXML(description, appender);
                appender.append("</span><br>\n");
            }

            appender.append("<tt style=\"color: gray; font-size: 90%;\">");
            appender.append(URLUtil.toShortLabel(documentURL, 40));
            appender.append("</tt>");
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("NavigationHistory.Entry[documentURL=");
            sb.append(documentURL);
            sb.append(",markId=");
            sb.append(markId);

            if (xpointer != null) {
                sb.append(",xpointer=");
                sb.append(xpointer);
            }

            if (description != null) {
                sb.append(",description=");
                sb.append(description);
            }

            sb.append(']');
            return sb.toString();
        }
    }

    /**
     * Copy-on-write array: add and remove replace the array instead of mutating it, so
     * notifyListeners can iterate a snapshot even when a listener adds or removes listeners during
     * notification.
     */
    private static Listener[] listeners = new Listener[0];
    private static int capacity = NavigationHistory.DEFAULT_CAPACITY;
    /**
     * Mark ids come from this counter in base 36, e.g. counter 35 gives "navigation.z" and 36
     * gives "navigation.10"; it is never reset, so ids stay unique for the life of the class, even
     * across clear().
     */
    private static long markCounter;

    /**
     * Weak references let a closed document be collected while its entries are still listed;
     * getDocument then returns null and the entry can no longer be resolved to a location.
     */
    private static HashMap<URL, WeakReference<Document>> documentMap =
        new HashMap<URL, WeakReference<Document>>();

    /**
     * Head of a doubly linked list of entries, oldest first. current is null when no entry has
     * been navigated to; otherwise it is an entry of that list.
     */
    private static Entry history;
    private static Entry current;

    /**
     * Every home entry shares this fixed id, so setting a new home mark replaces the previous one
     * in the mark manager instead of accumulating marks.
     */
    private static final String HOME_MARK_ID = "navigation._home";

    private NavigationHistory() {
    }

    /**
     * Adds a navigation history entry listener.
     */
    public static void addListener(Listener listener) {
        // Avoid duplicates.
        int index = indexOfListener(listener);
        if (index >= 0) return;

        int oldCount = listeners.length;
        Listener[] newListeners = new Listener[oldCount + 1];
        if (oldCount > 0) {
            System.arraycopy(listeners, 0, newListeners, 0, oldCount);
        }
        newListeners[oldCount] = listener;
        listeners = newListeners;				
    }

    /**
     * Removes a navigation history entry listener.
     */
    public static void removeListener(Listener listener) {
        int index = indexOfListener(listener);
        if (index < 0) return;

        int oldCount = listeners.length;
        Listener[] newListeners = new Listener[oldCount - 1];
        if (index > 0) {
            System.arraycopy(listeners, 0, newListeners, 0, index);
        }

        // [index .. oldCount-1] --> [index ...newCount-1]
        int remaining = oldCount - (index + 1);
        if (remaining > 0) {
            System.arraycopy(listeners, index + 1, newListeners, index,
                             remaining);
        }
        listeners = newListeners;
    }

    private static int indexOfListener(Listener listener) {
        Listener[] currentListeners = listeners;
        int count = currentListeners.length;
        for (int i = 0; i < count; ++i) {
            if (currentListeners[i] == listener) {
                return i;
            }
        }

        return -1;
    }

    private static void notifyListeners() {
        Listener[] currentListeners = listeners;
        for (Listener l : currentListeners) {
            l.navigationHistoryChanged();
        }
    }

    /**
     * Sets the capacity of this navigation history.
     *
     * @param capacity maximal number of stored entries; Pass <= 0 to use
     *        DEFAULT_CAPACITY instead.
     */
    public static void setCapacity(int capacity) {
        // The setter clears the whole history whenever the capacity actually changes, rather than
        // trimming it; setting the same value again is a no-op and notifies nobody.
        if (capacity <= 0) {
            capacity = DEFAULT_CAPACITY;
        }

        if (capacity != NavigationHistory.capacity) {
            NavigationHistory.capacity = capacity;
            clear();
        }
    }

    /**
     * Returns the capacity of this navigation history.
     *
     * @see #setCapacity
     */
    public static int getCapacity() {
        return capacity;
    }

    /**
     * Clears this navigation history.
     *
     * <p>
     *
     * {@link Listener}s listeners get notified.
     */
    public static void clear() {
        Entry entry = history;
        while (entry != null) {
            discardEntry(entry);
            // Reading next after discardEntry is fine because discardEntry only removes the mark
            // and does not unlink the entry.
            entry = entry.next;
        }

        current = null;
        history = null;

        notifyListeners();
    }

    private static void discardEntry(Entry entry) {
        Document doc = getDocument(entry.documentURL);
        // The home mark is never removed, because its id is shared and is overwritten by the next
        // home entry anyway.
        if (HOME_MARK_ID.equals(entry.markId)) return;

        if (doc != null) {
            MarkManager manager = (MarkManager)
                doc.getProperty(Constants.MARK_MANAGER_PROPERTY);
            if (manager != null) {
                manager.remove(entry.markId);
            }
        }
    }

    /*
     * Document retrieval.
     */

    private static Document getDocument(URL url) {
        Document doc = null;

        WeakReference wr = documentMap.get(url);
        if (wr != null) {
            doc = (Document) wr.get();
            if (doc == null) {
                // Prunes the map entry once the document has been collected, so the map does not
                // keep dead URLs.
                documentMap.remove(url);
            }
        }

        return doc;
    }

    private static void putDocument(URL url, Document doc) {
        documentMap.put(url, new WeakReference<Document>(doc));
    }

    /**
     * Returns the current size of this navigation history.
     */
    public static int getSize() {
        int size = 0;

        Entry entry = history;
        while (entry != null) {
            ++size;
            entry = entry.next;
        }

        return size;
    }

    /**
     * Returns the current navigation history entry. Null if no entry has been
     * navigated to since the last {@link #add}.
     */
    public static Entry getCurrentEntry() {
        return current;
    }

    /**
     * Returns the index of the current navigation history entry, as returned
     * by {@link #getCurrentEntry getCurrentEntry}. -1 if there is no current
     * entry.
     */
    public static int getCurrentIndex() {
        int index = -1;

        if (current != null) {
            Entry entry = history;
            while (entry != null) {
                ++index;
                if (entry == current) {
                    break;
                }

                entry = entry.next;
            }
        }

        return index;
    }

    /**
     * Returns navigation history entry at a given index.
     *
     * @return navigation history entry at the given index. Null if there is no
     *         entry at the given index. Note that the entry at the given index
     *         does not need to be the current entry.
     */
    public static Entry getEntry(int index) {
        Entry entry = history;

        // This local shadows the static current field; here it is only a running index.
        int current = -1;
        for (;;) {
            if (entry == null) {
                return null;
            }

            ++current;
            if (current == index) {
                return entry;
            }

            entry = entry.next;
        }
    }

    /**
     * Returns all navigation history entries.
     */
    public static Entry[] getAllEntries() {
        Entry[] entries = new Entry[getSize()];
        int i = 0;
        Entry entry = history;
        while (entry != null) {
            entries[i++] = entry;
            entry = entry.next;
        }

        return entries;
    }

    /*
     * Marks.
     */

    /**
     * Constructs a navigation history location from the content of a mark
     * manager.
     *
     * @param manager a mark manager associated with a document; Non-null.
     *
     * @return a navigation history location reflecting the current state of
     *         marks; A location corresponding to the document's
     *         <code>getRootElement</code> is returned if there is neither a
     *         selected node mark nor a dot.
     */
    public static Location locationFromMarks(MarkManager manager) {
        NodeMark primary = manager.getSelected();
        TextLocation secondary = manager.getDot();

        // Both a node selection and a dot exist: the dot is preferred only when its text lies
        // within the selected node range, otherwise the selection wins.
        if (secondary != null && primary != null) {
            TextNode textNode = secondary.getTextNode();
            Node begin = primary.getNode();
            NodeMark mark = manager.getSelected2();
            // With no second selected mark the range is the single node begin..begin.
            Node end = (mark == null ? begin : mark.getNode());

            // Normalize so begin precedes end before walking siblings; the walk below relies on
            // reaching end through getNextSibling.
            if (EditUtil.checkRange(begin.getParent(), begin, end) ==
                EditUtil.RangeStatus.REVERSED) {
                Node tmp = end;
                end = begin;
                begin = tmp;
            }

            // The dot is kept only if it is inside the selected range.
            boolean valid = false;
            Node wanderer = begin;
            // Siblings strictly before end are checked in the loop; end itself is checked
            // afterwards so a single-node range (begin == end) is covered too.
            while (wanderer != end) {
                if (textNode.isDescendantOf(wanderer)) {
                    valid = true;
                    break;
                }
                wanderer = wanderer.getNextSibling();
            }
            if (!valid) {
                if (textNode.isDescendantOf(end)) {
                    valid = true;
                }
            }

            if (!valid) {
                secondary = null;
            }
        }

        Mark mark = (secondary != null) ? secondary : primary;

        if (mark == null) {
            Element root = manager.getDocument().getRootElement();
            return new Location(root);
        } else {
            return new Location(mark);
        }
    }

    /**
     * Adds a location to this navigation history. If the given location
     * corresponds to the location of the last kept entry, then no new entry
     * is added. After this call, there is no current entry.
     *
     * @return new entry; Null if no entry has been added.
     *
     * @see #locationFromMarks
     */
    public static Entry add(Location location) {
        Entry last = getLastEntry();

        /*
         * Drop the trailing "home" entry.
         */
        if (last != null && last.isHome) {
            // The trailing home entry only stands for the place left when going back; a new add
            // replaces it, so it is unlinked and its mark is left in place.
            Entry home = last;

            last = home.previous;
            if (last != null) {
                last.next = null;
            }
            discardEntry(home);

            if (last == null) {
                history = null;
            }

            if (current == home) {
                current = null;
            }
        }

        /*
         * A new entry was added after we went back (which implies that 
         * current != null).
         */
        if (current != null) {
            last = current;
        }
        current = null;

        /*
         * Discard all next.
         */
        if (last != null) {
            Entry next = last.next;
            last.next = null;

            while (next != null) {
                discardEntry(next);
                next = next.next;
            }
        }

        Entry entry = null;

        // Skips a duplicate of the last kept entry. If the last entry's document has been
        // collected, locationFromEntry gives null, equals returns false and a new entry is added.
        if (last == null || !isSameLocation(last, location)) {
            entry = createEntry(location, false);
        }

        // createEntry returns null when the document has no source URL or no mark manager; in that
        // case nothing is added, yet listeners are still notified.
        if (entry != null) {
            if (last == null) {
                history = entry;
            } else {
                last.next = entry;
                entry.previous = last;

                // Discard too old entries.
                int size = getSize();
                // Only one entry is added per call, so the excess is normally 1; e.g. with
                // capacity 10 and 11 entries, entry 1 becomes the new head and entry 0 is
                // discarded.
                int excess = size - capacity;

                if (excess > 0) {
                    Entry newFirst = getEntry(excess);

                    Entry previous = newFirst.previous;
                    newFirst.previous = null;

                    history = newFirst;

                    // Entries before the new head are walked back through previous; their links
                    // are kept so the walk can continue.
                    while (previous != null) {
                        discardEntry(previous);
                        previous = previous.previous;
                    }
                }
            }
        }

        notifyListeners();
        return entry;
    }

    /**
     * Same as {@link #add(Location)}: this history is shared by all the
     * windows, so the component from which the location is added is not used.
     */
    public static Entry add(java.awt.Component component, Location location) {
        return add(location);
    }

    private static Entry getLastEntry() {
        /* Find last entry */
        Entry last = null;	
        Entry entry = history;
        while (entry != null) {
            last = entry;
            entry = entry.next;
        }

        return last;
    }

    private static boolean isSameLocation(Entry entry, Location location) {
        // null if document is not alive anymore.
        Location loc = locationFromEntry(entry);			
        // loc may be null; equals on the non-null location handles that by returning false.
        return location.equals(loc);
    }

    private static Location locationFromEntry(Entry entry) {
        Location loc = null;

        Document doc = getDocument(entry.documentURL);
        if (doc != null) {
            MarkManager manager = (MarkManager)
                doc.getProperty(Constants.MARK_MANAGER_PROPERTY);
            if (manager != null) {
                Mark mark = manager.get(entry.markId);
                if (mark != null) {
                    loc = new Location(mark);
                }
            }
        }

        return loc;
    }

    private static Entry createEntry(Location location, boolean isHome) {
        Document doc;
        URL url;

        if (location.text != null) {
            doc = location.text.getDocument();
        } else {
            doc = location.node.getDocument();
        }

        url = null;
        if (doc != null) {
            url = doc.getSourceURL();
        }

        if (url == null) return null;

        MarkManager manager = (MarkManager)
            doc.getProperty(Constants.MARK_MANAGER_PROPERTY);
        if (manager == null) return null;

        String markId;
        if (isHome) {
            markId = HOME_MARK_ID;
        } else {
            // Long.toString radix 36 keeps ids short; see markCounter.
            markId = "navigation." +
                Long.toString(markCounter++, 36);
        }

        /*
         * Mark <location.text, location.offset> if any, otherwise
         * location.node.
         */
        if (location.text != null) {
            manager.set(markId, location.text, location.offset);
        } else {
            manager.set(markId, location.node);
        }

        Element parent;
        if (location.text != null) {
            parent = location.text.getParentElement();
        } else {
            // The XPointer is computed for the nearest element: the node itself when it is an
            // element, else its parent element; for a node without parent element it stays null.
            if (location.node.getType() == Node.Type.ELEMENT) {
                parent = (Element) location.node;
            } else {
                parent = location.node.getParentElement();
            }
        }

        String xpointer = null;
        if (parent != null) {
            xpointer = XIncludeScheme.computeXPointer(parent, parent);
        }

        String description;
        if (location.text != null) {
            description = getDescription(location.text, location.offset);
        } else {
            description = getDescription(location.node);
        }

        if (description != null) {
            description = XMLText.collapseWhiteSpace(description);

            // A description that collapses to nothing, or to the lone caret arrow from a caret at
            // offset 0 of empty text, is replaced by the fallback below.
            switch (description.length()) {
            case 0:
                description = null;
                break;

            case 1:
                if (description.charAt(0) == '\u2193') {
                    // Only the caret marker, no text.
                    description = null;
                }
                break;
            }
        }

        if (description == null) {
            // The fallback is the "#text"/"#comment" style label, a PI target or a start tag with
            // attributes; it may still be null for other node types.
            description = getFallbackDescription
                (location.text != null ? location.text : location.node);
        }

        // remember.
        putDocument(url, doc);

        return new Entry(url,
                         markId, xpointer, description,
                         isHome);
    }

    private static String getFallbackDescription(Node node) {
        String description = null;

        Node.Type type = node.getType();
        switch (type) {
        case TEXT:
        case COMMENT:
            description = "#" + type.toString();
            break;

        case PROCESSING_INSTRUCTION:
            description = "#processing-instruction(" +
                ((ProcessingInstruction)node).getTarget() +
                ")";
            break;

        case ELEMENT:
            Element element = (Element) node;
            StringBuilder sb = new StringBuilder();
            sb.append('<');

            sb.append(element.getName().format(false, element));
            for (Iterator i = element.getAttributes(); i.hasNext();) {
                Attribute a = (Attribute) i.next();
                sb.append(' ');
                sb.append(a.name.format(true, element));
                sb.append('=');
                XMLText.quoteXML(a.value, sb);
            }

            sb.append('>');
            description = sb.toString();
            break;

        default:
            // Nothing.
            break;
        }

        return description;
    }

    private static String getDescription(Node node) {
        String description = null;

        switch (node.getType()) {
        case TEXT:
        case COMMENT:
        case PROCESSING_INSTRUCTION:
            // Offset -1 means no caret: the text is just truncated.
            description = getDescription((TextNode) node, -1);
            break;

        case ELEMENT:
            Element element = (Element) node;
            description = element.getDescription(41);
            // Asks for 41 characters so a description of 41 or more can be detected as too long
            // and cut to 39 plus an ellipsis, i.e. 40 characters.
            if (description != null && description.length() >= 41) {
                description = description.substring(0, 39) + '\u2026';
            }
            break;
        }

        return description;
    }

    private static String getDescription(TextNode current, int offset) {
        // Adds the neighbouring text nodes, joined by single spaces, so a short text node still
        // shows some context.
        TextNode previousText = (TextNode)
            Traversal.traverseBefore(current, Traversal.textNodeFinder);
        TextNode nextText = (TextNode)
            Traversal.traverseAfter(current, Traversal.textNodeFinder);
        String string;

        if (previousText == null && nextText == null) {
            string = current.getText();
        } else {
            StringBuilder sb = new StringBuilder();

            if (previousText != null) {
                sb.append(previousText.getText());
                sb.append(' ');

                if (offset >= 0) {
                    // Shifts the caret past the prepended previous text and its separating space,
                    // e.g. previous text "abc" and offset 2 give 2 + 3 + 1 = 6.
                    offset += previousText.getTextLength() + 1;
                }
            }

            sb.append(current.getText());

            if (nextText != null) {
                sb.append(' ');
                sb.append(nextText.getText());
            }

            string = sb.toString();
        }

        return getDescription(string, offset);
    }

    private static String getDescription(String string, int offset) {
        if (offset < 0) {
            // No caret offset: simply truncate.
            if (string.length() > 40) {
                string = string.substring(0, 39) + '\u2026';
            }
        } else {
            // Show the text around the caret offset.
            StringBuilder buf = new StringBuilder();
            int length = string.length();

            int avail1 = offset;
            int avail2 = length - offset;
            int size1, size2;

            // At most 40 characters around the caret: the shorter side is capped at 20 and the
            // longer side gets the rest. E.g. length 100, offset 5: size1 = 5, size2 = 35.
            if (avail1 <= avail2) {
                size1 = avail1;
                if (size1 > 20) size1 = 20;
                size2 = Math.min(avail2, 40 - size1);
            } else {
                size2 = avail2;
                if (size2 > 20) size2 = 20;
                size1 = Math.min(avail1, 40 - size2);
            }

            if (offset > 0) {
                int beg = offset - size1;
                if (beg > 0) {
                    // Text has been truncated at beg
                    buf.append('\u2026');
                }
                buf.append(string.substring(beg, offset));
            }

            // Down-arrow marks the caret; createEntry treats a description made only of this arrow
            // as empty.
            buf.append('\u2193');

            if (offset < length) {
                int end = offset + size2;
                buf.append(string.substring(offset, end));

                if (end < length) {
                    // Text has been truncated at end.
                    buf.append('\u2026');
                }
            }
                        
            string = buf.toString();
        }

        return string;
    }

    /*
     * Back and forward navigation.
     */
    
    /**
     * Tells whether {@link #goBack goBack} can be called or not.
     */
    public static boolean canGoBack() {
        // With no current entry, going back targets the last entry, which exists whenever history
        // is non-empty.
        if (current == null) {
            return (history != null);
        } else {
            return (current.previous != null);
        }
    }

    /**
     * Tells whether {@link #goForward goForward} can be called or not.
     */
    public static boolean canGoForward() {
        return (current != null && current.next != null);
    }

    /**
     * Goes back to the previous entry.
     *
     * @param currentLocation current location; Non-null.
     *
     * @return previous entry as stored in the navigation history; Null if
     *         {@link #canGoBack}'s returns false.
     */
    public static Entry goBack(Location currentLocation) {
        if (current == null) {
            if (history == null) {
                return null;
            } else {
                /*
                 * Go to the last entry.
                 */
                Entry home = getLastEntry();
                // Despite the variable name, this is the last entry, which is home only if one is
                // already there. go appends a new home entry for the location being left.
                go(home, currentLocation);
                return home;
            }
        } else {
            if (current.previous == null) {
                return null;
            } else {
                Entry previous = current.previous;
                go(previous, currentLocation);
                return previous;
            }
        }
    }

    /**
     * Goes forward to the next entry.
     *
     * @param currentLocation current location; Non-null.
     *
     * @return next entry as stored in the navigation history; Null if {@link
     *         #canGoForward}'s returns false.
     */
    public static Entry goForward(Location currentLocation) {
        if (current == null || current.next == null) {
            return null;
        } else {
            Entry next = current.next;
            go(next, currentLocation);
            return next;
        }
    }

    /**
     * Goes to a given navigation entry.
     *
     * @param entry where to go; Must belong to the navigation history;
     *        Non-null.
     * @param currentLocation current location; Non-null.
     */
    public static void go(Entry entry, Location currentLocation) {
        // Reaching the home entry means returning to where the user was, so it is removed and
        // there is no current entry any more.
        if (entry.isHome) {
            current = null;

            Entry previous = entry.previous;
            if (previous != null) {
                previous.next = null;
            }
            discardEntry(entry);

            if (previous == null) {
                history = null;
            }
        } else {
            current = entry;

            /*
             * Append "home" at the end of the history.
             */
            Entry last = getLastEntry();
            // At most one home entry exists and it is always last; none is added when the location
            // being left equals the last entry.
            if (!last.isHome) {
                if (!isSameLocation(last, currentLocation)) {
                    Entry home = createEntry(currentLocation, true);
                    if (home != null) {
                        last.next = home;
                        home.previous = last;
                    }
                }
            }
        }

        notifyListeners();
    }

    //////////////////////////////////////////////////////////////////////
    
    /**
     * Navigation history entry listener.
     */
    public interface Listener {
        /**
         * Notifies that the navigation history has been changed.
         */
        public void navigationHistoryChanged();
    }

    /**
     * Default capacity = 10.
     */
    public static final int DEFAULT_CAPACITY = 10;
}

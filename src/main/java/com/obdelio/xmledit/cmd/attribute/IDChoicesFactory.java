/*
 * Supplies value choices for an ID-reference attribute: the IDs defined in a document, each as a
 * ListItem with a description of its element and its source URL. createChoices() wraps the
 * element's document, or a given URL, in an IDChoices, whose loader calls loadItems() for a URL or
 * collectItems() for a document. loadItems() reads the document through the shared DocumentCache
 * and stores the collected items on the cache entry, so each cached document is scanned once.
 */
package com.obdelio.xmledit.cmd.attribute;

import com.obdelio.guiutil.AutoCompletion.Choices;
import com.obdelio.util.ArrayUtil;
import com.obdelio.util.ProgressMonitor;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.load.DocumentCache;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.validate.AnyDocumentType;
import com.obdelio.xml.validate.DocumentType;
import com.obdelio.xml.validate.DocumentTypeUtil;
import com.obdelio.xml.validate.IdEntry;
import com.obdelio.xmledit.cmd.attribute.SetAttribute.ListItem;
import com.obdelio.xmledit.cmd.attribute.SetAttribute.RefChoicesFactory;

import java.io.IOException;
import java.net.URL;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;

public final class IDChoicesFactory implements RefChoicesFactory {
    private boolean allowAnyValue = true;

    public IDChoicesFactory() {
    }

    public void setAllowAnyValue(boolean value) {
        allowAnyValue = value;
    }

    public boolean allowAnyValue() {
        return allowAnyValue;
    }

    public boolean allowWhitespace() {
        return false;
    }

    public Choices createChoices(
        Element element, Name attributeName, boolean minimal) {
        return createChoices(element, attributeName, (URL)null, minimal);
    }

    /**
     * Returns null for an element without a document. The URL given here becomes the IDChoices'
     * other document, and when it is non-null the choices come from that document rather than from
     * the element's own.
     */
    public Choices createChoices(
        Element element, Name attributeName, URL baseURL, boolean minimal) {
        // Returns null when the element is not attached to a document.
        Document doc = element.getDocument();
        if(doc == null)
            return null;

        return new IDChoices(doc, baseURL, minimal);
    }

    // If constructed with <code>otherDocURL</code>, lists the IDs of that
    // document, loaded through the DocumentCache; otherwise lists the IDs
    // of <code>doc</code>.
    public static final class IDChoices extends SlowChoicesBase {
        private final Document doc;
        private final URL otherDocURL;

        public IDChoices(Document doc, URL otherDocURL, boolean preferMinimalChoices) {
            super(preferMinimalChoices);
            this.doc = doc;
            this.otherDocURL = otherDocURL;
        }

        /**
         * Items loaded from otherDocURL are always filtered to IDs defined in that document
         * itself, whatever preferMinimalChoices was given.
         */
        protected ListItem[] doLoadItems(ProgressMonitor progress) {
            if(otherDocURL != null)
                return IDChoicesFactory.loadItems(otherDocURL, true, progress);
            return IDChoicesFactory.collectItems(doc, progress);
        }
    }

    /**
     * Reports two progress steps around the cache lookup. A load that throws IOException, or a
     * missing entry, yields an empty array. The array stored on the entry is shared, which is why
     * filtering copies the items into a new array.
     */
    public static ListItem[] loadItems(
        URL url, boolean sameDocOnly, ProgressMonitor progress) {
        if(progress != null) {
            progress.stepCount(2);
            progress.step(0);
        }

        DocumentCache.Entry entry = null;
        try {
            entry = DocumentCache.getCache().getEntry(url, 256);
        } catch(IOException ignored) {
        }

        if(progress != null)
            progress.step(1);

        ListItem[] items = null;

        if(entry != null) {
            items = (ListItem[])(
                entry.getProperty(ID_ITEMS_PROP));

            if(items == null) {
                items = collectItems(entry.document);
                entry.putProperty(ID_ITEMS_PROP, items);
            }
        }

        if(items == null)
            items = SetAttribute.NO_LIST_ITEMS;

        final int nitems = items.length;

        // Keeps only items whose location equals url; with 5 items of which 2 match, the copy is
        // trimmed to length 2.
        if(sameDocOnly && nitems > 0) {
            // Eliminate items defined in other documents.

            ListItem[] items2 = new ListItem[nitems];
            int j = 0;

            for(ListItem item : items) {
                if(url.equals(item.location))
                    items2[j++] = item;
            }

            if(j != items2.length)
                items2 = ArrayUtil.trimToSize(items2, j);

            items = items2;
        }

        return items;
    }

    public static ListItem[] collectItems(
        Document doc, ProgressMonitor progress) {
        if(progress != null) {
            progress.stepCount(1);
            progress.step(0);
        }

        return collectItems(doc);
    }

    /**
     * Uses the document's own type, or AnyDocumentType when it has none, to gather IDs from the
     * root element. Each ID is described by the first element that defines it, and the items are
     * sorted by ListItem's natural order.
     */
    private static ListItem[] collectItems(Document doc) {
        DocumentType dtype = DocumentTypeUtil.getDocumentType(doc);
        if(dtype == null)
            dtype = AnyDocumentType.INSTANCE;

        HashMap ids = new HashMap(); // <IdEntry>
        DocumentTypeUtil.collectIds(dtype, doc.getRootElement(), ids);

        ListItem[] items = new ListItem[ids.size()];

        int j = 0;
        for(IdEntry entry : (Collection<IdEntry>)ids.values()) {
            Element el = entry.elements[0];
            items[j++] = new ListItem(
                entry.id, SetAttribute.getElementDescription(el),
                el.getSourceURL());
        }

        if(items.length > 1)
            Arrays.sort(items);

        return items;
    }

    /**
     * Key under which a cached document's ID items are stored on its DocumentCache entry.
     */
    private static final String ID_ITEMS_PROP =
        "com.obdelio.xmledit.cmd.attribute.IDChoices.idItems";
}

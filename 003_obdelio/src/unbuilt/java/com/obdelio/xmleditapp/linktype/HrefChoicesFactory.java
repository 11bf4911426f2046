/*
 * Builds autocompletion lists for href attribute values from the anchors that the edited
 * document's link types recognize. For an ordinary edit, createChoices returns an HrefChoices that
 * lazily lists "#id" values for the edited document, followed by relative paths to the other
 * members of its document set. Typing "path#" then loads that member's anchors on demand and keeps
 * them per member. When a specific other document is given, OtherHrefChoices loads it and lists
 * "path#id" values relative to the edited document. All lists are built through toItems and sorted
 * before they are returned.
 */
package com.obdelio.xmleditapp.linktype;

import com.obdelio.guiutil.AutoCompletion;
import com.obdelio.util.ArrayUtil;
import com.obdelio.util.ProgressMonitor;
import com.obdelio.util.URIComponent;
import com.obdelio.util.URLUtil;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.load.DocumentCache;
import com.obdelio.xml.name.Name;
import com.obdelio.xmledit.cmd.attribute.SetAttribute;
import com.obdelio.xmledit.cmd.attribute.SlowChoicesBase;
import com.obdelio.xmleditapp.docset.DocumentSet;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;

/**
 * Dynamically constructs href choice lists from the anchors found in the
 * edited document and, if any, in the other members of its document set.
 */
public final class HrefChoicesFactory
	implements SetAttribute.RefChoicesFactory
{
    public HrefChoicesFactory()
    {}

    /**
     * Defaults to false, so a document outside any document set still gets a list of its own
     * anchors.
     */
    private boolean listIfMemberOfDocSet;

    /**
     * Sets the "listIfMemberOfDocSet" property.
     *
     * <p>
     * If true and if the edited document is not a member of a document set
     * then creates no list at all (and allows any href value).
     */
    public void setListIfMemberOfDocSet(boolean listIfMemberOfDocSet)
    {
        this.listIfMemberOfDocSet = listIfMemberOfDocSet;
    }

    /**
     * Returns the "listIfMemberOfDocSet" property as set by
     * {@link #setListIfMemberOfDocSet setListIfMemberOfDocSet}.
     */
    public boolean getListIfMemberOfDocSet()
    {
        return listIfMemberOfDocSet;
    }

    /**
     * Defaults to true and is reported unchanged by allowAnyValue().
     */
    private boolean allowAnyValue = true;

    /**
     * Sets the "allowAnyValue" property.
     */
    public void setAllowAnyValue(boolean allowAnyValue)
    {
        this.allowAnyValue = allowAnyValue;
    }

    @Override
    public boolean allowAnyValue()
    {
        return this.allowAnyValue;
    }

    @Override
    public boolean allowWhitespace()
    {
        return false;
    }

    @Override
    public AutoCompletion.Choices createChoices(Element elem, Name attrName, 
        URL otherDocURL, boolean async)
    {
        // Both lookups below must succeed, because item paths are computed relative to the edited
        // document's source URL; otherwise no list is offered.
        Document doc = elem.getDocument();

        if (doc == null) {
            return null;
        }

        URL docURL = doc.getSourceURL();

        if (docURL == null) {
            return null;
        }

        // async is handed to SlowChoicesBase, which decides whether doLoadItems runs in the
        // background.
        return new OtherHrefChoices(doc, docURL, otherDocURL, async);
    }

    @Override
    public AutoCompletion.Choices createChoices(Element elem, Name attrName,
        boolean async)
    {
        Document doc = elem.getDocument();

        if (doc == null) {
            return null;
        }

        URL docURL = doc.getSourceURL();

        if (docURL == null) {
            return null;
        }

        // A null property means the document belongs to no document set.
        DocumentSet docSet = (DocumentSet)
            doc.getProperty(
                com.obdelio.xmleditapp.docset.Constants.DOCUMENT_SET_PROPERTY);

        // This returns null only when the property is set; otherwise a document outside any set
        // still gets HrefChoices with a null docSet.
        if (docSet == null && listIfMemberOfDocSet) {
            // Allow any href value.
            return null;
        }

        // HrefChoices takes no async flag: it implements SlowChoices itself and does its loading
        // inside getChoices, reporting through the monitor it is given.
        return new HrefChoices(doc, docURL, docSet);
    }

    /**
     * Lists the anchors of one other document as hrefs relative to the edited document.
     */
    private static final class OtherHrefChoices extends SlowChoicesBase
    {
        private final Document doc;
        private final URL docURL;
        private final URL otherDocURL;

        public OtherHrefChoices(Document doc, URL docURL, URL otherDocURL,
            boolean async)
        {
            super(async);

            this.doc = doc;
            this.docURL = docURL;
            this.otherDocURL = otherDocURL;
        }

        @Override
        protected SetAttribute.ListItem[] doLoadItems(ProgressMonitor monitor)
        {
            if (monitor != null) {
                // There are two progress steps: loading the other document, then collecting its
                // anchors.
                monitor.stepCount(2);
                monitor.step(0);
            }

            Document otherDoc = null;

            try {
                // A load failure leaves otherDoc null, which produces the empty list below rather
                // than an error.
                otherDoc = DocumentCache.getCache().get(otherDocURL);
            } catch (IOException e) {
                // Ignore.
            }

            if (monitor != null) {
                monitor.step(1);
            }

            SetAttribute.ListItem[] items = null;

            if (otherDoc != null) {
                // The link types come from the edited document, so the anchors recognized in
                // otherDoc are those defined for the document being edited.
                LinkType[] types = LinkHandler.getLinkTypes(doc);

                Anchors anchors = new Anchors();
                new Anchors.Collector().collect(otherDoc, types, true, anchors);

                String otherDocPath;

                // When the other document is the edited one, the path is empty and values come out
                // as plain "#id".
                if (otherDocURL.equals(docURL)) {
                    otherDocPath = "";
                } else {
                    otherDocPath = URLUtil.getRawRelativePath(
                        otherDocURL, docURL);
                }

                items = HrefChoicesFactory.toItems(
                    anchors, otherDocPath, otherDocURL);
            }

            if (items == null) {
                items = SetAttribute.NO_LIST_ITEMS;
            }

            if (items.length > 1) {
                Arrays.sort(items);
            }

            return items;
        }
    }

    /**
     * Produces one item per anchor, in map iteration order, with value path + "#" + quoted anchor
     * name, the element's description and the document URL; callers sort the result. An empty map
     * yields the shared NO_LIST_ITEMS array rather than a new one.
     */
    private static SetAttribute.ListItem[] toItems(
        Anchors anchors, String otherDocPath, URL otherDocURL)
    {
        Map<Anchor,Element> map = anchors.getMap();
        int size = map.size();

        SetAttribute.ListItem[] items;

        if (size == 0) {
            items = SetAttribute.NO_LIST_ITEMS;
        } else {
            int i = 0;
            items = new SetAttribute.ListItem[size];
            // With an empty path the prefix is just "#", giving same-document links.
            String prefix = otherDocPath + "#";

            for (Map.Entry<Anchor,Element> entry : map.entrySet()) {
                String id = entry.getKey().name;
                Element elem = entry.getValue();

                items[i++] = new SetAttribute.ListItem(
                    prefix + URIComponent.quoteFragment(id),
                    SetAttribute.getElementDescription(elem),
                    otherDocURL);
            }
        }

        return items;
    }

    /**
     * Keeps its lists in fields, so the top list is built at most once per instance and each
     * member's anchors are loaded at most once.
     */
    private static final class HrefChoices
        implements AutoCompletion.SlowChoices
    {
        // ----------------------------------------------------------------
	// Attributes
	// ----------------------------------------------------------------

        private final Document document;
        private final URL docURL;
        private final DocumentSet docSet;

        // null => loading not started yet.
        //
        private SetAttribute.ListItem[] topItems;

        // Number of "top anchors" fetched from the edited document (docURL).
        // The items following otherItemsOffset in topItems are the paths
        // of the other members of the document set of the edited document
        // (docSet). See doCollectTopItems.
        //
        private int otherItemsOffset;

        // One entry per other member of the document set.
        // null value => not loaded yet.
        // non null value => loaded (possibly empty).
        //
        // Cf collectOtherItems.
        //
        private SetAttribute.ListItem[][] otherItemsList;

        // ----------------------------------------------------------------
        // Methods
	// ----------------------------------------------------------------

        public HrefChoices(Document document, URL docURL, DocumentSet docSet)
        {
            this.document = document;
            this.docURL   = docURL;
            this.docSet   = docSet;
        }

        @Override
        public boolean choiceListDependsOnPrefix()
        {
            // The prefix decides which array is offered: the top list, or the anchors of the one
            // member whose path the prefix begins with.
            return true;
        }

        @Override
        public void getChoices(String prefix, AutoCompletion.ChoiceList result)
        {
            getChoices(prefix, result, null);
        }

        @Override
        public void getChoices(String prefix, AutoCompletion.ChoiceList result,
            ProgressMonitor monitor)
        {
            // An empty prefix shows the whole top list unfiltered; any other prefix narrows the
            // array chosen by collectItems through minimalChoiceList.
            if (prefix.length() == 0) {
                result.list = collectTopItems(monitor);
                result.first = -1;
            } else {
                AutoCompletion.minimalChoiceList(
                    collectItems(prefix, monitor), prefix, result);
            }
        }

        private SetAttribute.ListItem[] collectTopItems(ProgressMonitor monitor)
        {
            if (topItems != null) {
                return topItems;
            }

            // The monitor is started here and stopped in the finally block, even if collection
            // throws.
            if (monitor != null) {
                monitor.start();
                monitor.stepCount(1);
                monitor.step(0);
            }

            try {
                return doCollectTopItems(monitor);
            } finally {
                if (monitor != null) {
                    monitor.stop();
                }
            }
        }

        /**
         * Lays out topItems as [sorted anchors of the edited document][sorted member paths].
         * Example: 3 anchors and a set of 4 members including docURL gives N = 3, otherItemsOffset
         * = 3 and a 6-item array whose slots 3 to 5 hold paths.
         */
        private SetAttribute.ListItem[] doCollectTopItems(ProgressMonitor monitor)
        {
            LinkType[] types = LinkHandler.getLinkTypes(document);

            Anchors anchors = new Anchors();
            new Anchors.Collector().collect(document, types, true, anchors);

            topItems = HrefChoicesFactory.toItems(anchors, "", docURL);
            // The offset is recorded before any path is appended, so it marks where the path
            // section starts.
            otherItemsOffset = topItems.length;

            URL[] otherDocURLs = null;

            if (docSet != null) {
                otherDocURLs = docSet.getMemberURLs();

                // The edited document is removed so it is not offered as an "other" member; if it
                // is missing from the set, the set is ignored entirely.
                int i = ArrayUtil.indexOf(otherDocURLs, docURL);

                if (i < 0) {
                    // The edited document is not found among the members.

                    otherDocURLs = null;
                } else {
                    otherDocURLs = ArrayUtil.removeAt(otherDocURLs, i);
                }
            }

            int N = (otherDocURLs == null) ? 0 : otherDocURLs.length;
            // Slot i pairs with topItems[otherItemsOffset + i] after the sort below; this is
            // consistent because every slot is still null when the paths are reordered.
            otherItemsList = new SetAttribute.ListItem[N][];

            if (N > 0) {
                SetAttribute.ListItem[] items;
                items = new SetAttribute.ListItem[otherItemsOffset + N];
                System.arraycopy(topItems, 0, items, 0, otherItemsOffset);

                for (int i = 0; i < N; ++i) {
                    URL otherDocURL = otherDocURLs[i];

                    String otherDocURLPath = URLUtil.getRawRelativePath(
                        otherDocURL, docURL);

                    // Path items carry no description, only the relative path and the member URL.
                    items[otherItemsOffset + i] = new SetAttribute.ListItem(
                        otherDocURLPath, null, otherDocURL);
                }

                topItems = items;
            }

            // The two sections are sorted separately, so the anchors always stay ahead of the
            // paths and otherItemsOffset remains valid.
            if (otherItemsOffset > 1) {
                Arrays.sort(topItems, 0, otherItemsOffset);
            }

            if (N > 1) {
                Arrays.sort(topItems,
                    otherItemsOffset, otherItemsOffset + N);
            }

            return topItems;
        }

        private SetAttribute.ListItem[] collectItems(String prefix, 
            ProgressMonitor monitor)
        {
            // This local shadows the field but refers to the same array returned by
            // collectTopItems.
            SetAttribute.ListItem[] topItems = collectTopItems(monitor);

            // minimalChoiceList later filters by the prefix, so the path entries in this array
            // drop out for a "#..." prefix.
            if (prefix.startsWith("#")) {
                // A link to some anchor in edited document.
                return topItems;
            }

            // If some "other document path" starts with prefix, then
            // complete with the paths themselves.

            int i = otherItemsOffset;
            int n = topItems.length;

            // While the prefix is still the start of some member path, the user is typing a path,
            // so the top list is offered.
            while (i < n) {
                String otherDocPath = topItems[i].value;

                if (otherDocPath.startsWith(prefix)) {
                    return topItems;
                }
                
                ++i;
            }

            i = 0;
            n = otherItemsList.length;

            // Otherwise the prefix is matched against a member path followed by "#". Example: with
            // path "b.xml", the prefix "b.xml#s" selects b.xml's anchors, whose values "b.xml#..."
            // are then filtered by "b.xml#s".
            while (i < n) {
                String otherDocPath = topItems[otherItemsOffset + i].value;

                if (prefix.startsWith(otherDocPath + "#")) {
                    SetAttribute.ListItem[] items = otherItemsList[i];

                    if (items == null) {
                        // Not yet loaded.

                        items = collectOtherItems(otherDocPath, monitor);
                        otherItemsList[i] = items;
                    }

                    return items;
                }
                
                ++i;
            }

            // A prefix that matches neither a path nor "path#" has no candidates.
            return SetAttribute.NO_LIST_ITEMS;
        }

        private SetAttribute.ListItem[] collectOtherItems(String otherDocPath,
            ProgressMonitor monitor)
        {
            // The relative path is resolved back against docURL. A malformed result gives an empty
            // list, which collectItems caches like any other result.
            URL otherDocURL = null;

            try {
                otherDocURL = URLUtil.createURL(docURL, otherDocPath);
            } catch (MalformedURLException e) {
                // Ignore.
            }

            if (otherDocURL == null) {
                return SetAttribute.NO_LIST_ITEMS;
            }

            if (monitor != null) {
                monitor.start();
                monitor.stepCount(1);
                monitor.step(0);
            }

            try {
                return doCollectOtherItems(otherDocURL, otherDocPath, monitor);
            } finally {
                if (monitor != null) {
                    monitor.stop();
                }
            }
        }

        private SetAttribute.ListItem[] doCollectOtherItems(
            URL otherDocURL, String otherDocPath, ProgressMonitor monitor)
        {
            SetAttribute.ListItem[] items = null;
            LinkType[] types = LinkHandler.getLinkTypes(document);

            try {
                // Unlike OtherHrefChoices, this goes through Anchors.getAnchors. An IOException
                // leaves items null, which becomes the empty list.
                Anchors anchors = Anchors.getAnchors(otherDocURL, types);
                items = HrefChoicesFactory.toItems(
                    anchors, otherDocPath, otherDocURL);
            } catch (IOException e) {
                // Ignore.
            }

            if (items == null) {
                items = SetAttribute.NO_LIST_ITEMS;
            } else if (items.length > 1) {
                Arrays.sort(items);
            }

            return items;
        }
    }
}

/*
 * Builds choice lists for reference attributes whose values are bare anchor names, with no
 * document path. createChoices returns a RefChoices that, in a single doLoadItems call, gathers
 * names from the edited document and from each other member of its document set into one HashSet,
 * then sorts them. OtherRefChoices lists the anchors of one given document. Both use addItems,
 * which tags each item with the source URL of its anchored element.
 */
package com.obdelio.xmleditapp.linktype;

import com.obdelio.guiutil.AutoCompletion;
import com.obdelio.util.ArrayUtil;
import com.obdelio.util.ProgressMonitor;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.load.DocumentCache;
import com.obdelio.xml.name.Name;
import com.obdelio.xmledit.cmd.attribute.SetAttribute;
import com.obdelio.xmledit.cmd.attribute.SlowChoicesBase;
import com.obdelio.xmleditapp.docset.DocumentSet;

import java.io.IOException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Dynamically constructs reference choice lists from the anchors found in
 * the edited document and, if any, in the other members of its document set.
 */
public final class RefChoicesFactory
	implements SetAttribute.RefChoicesFactory
{
    public RefChoicesFactory()
    {}

    /**
     * Defaults to false, so a document outside any set still gets its own anchor names.
     */
    private boolean listIfMemberOfDocSet;

    /**
     * Sets the "listIfMemberOfDocSet" property.
     *
     * <p>
     * If true and if the edited document is not a member of a document set
     * then creates no list at all (and allows any reference value).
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
        // Unlike the href factory, no source URL is needed here, since the values are not relative
        // paths.
        Document doc = elem.getDocument();

        if (doc == null) {
            return null;
        }

        return new OtherRefChoices(doc, otherDocURL, async);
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

        DocumentSet docSet = (DocumentSet)
            doc.getProperty(
                com.obdelio.xmleditapp.docset.Constants.DOCUMENT_SET_PROPERTY);

        // This returns null only when the property is set; otherwise RefChoices runs with a null
        // docSet and lists only the edited document's anchors.
        if (docSet == null && listIfMemberOfDocSet) {
            // Allow any reference value.
            return null;
        }

        return new RefChoices(doc, docURL, docSet, async);
    }

    private static final class OtherRefChoices extends SlowChoicesBase
    {
        private final Document doc;
        private final URL otherDocURL;

        public OtherRefChoices(Document doc, URL otherDocURL, boolean async)
        {
            super(async);

            this.doc = doc;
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
                // A load failure leaves otherDoc null, so the result is empty instead of an error.
                otherDoc = DocumentCache.getCache().get(otherDocURL);
            } catch (IOException e) {
                // Ignore.
            }

            if (monitor != null) {
                monitor.step(1);
            }

            // A HashSet drops items that ListItem considers equal, for example the same anchor
            // reached twice.
            Set<SetAttribute.ListItem> items = new HashSet<SetAttribute.ListItem>();

            if (otherDoc != null) {
                // The link types come from the edited document, not from otherDoc.
                LinkType[] types = LinkHandler.getLinkTypes(doc);

                Anchors anchors = new Anchors();
                new Anchors.Collector().collect(otherDoc, types, true, anchors);

                addItems(anchors, items);
            }

            // For an empty set, toArray fills and returns the passed zero-length array itself, so
            // the result is NO_LIST_ITEMS.
            SetAttribute.ListItem[] array = items.toArray(SetAttribute.NO_LIST_ITEMS);

            if (array.length > 1) {
                Arrays.sort(array);
            }

            return array;
        }
    }

    /**
     * Each value is the bare anchor name. The URL is taken from the element itself, so it records
     * which document the anchor came from.
     */
    private static void addItems(Anchors anchors, Set<SetAttribute.ListItem> result)
    {
        Map<Anchor,Element> map = anchors.getMap();

        for (Map.Entry<Anchor,Element> entry : map.entrySet()) {
            String id = entry.getKey().name;
            Element elem = entry.getValue();

            result.add(new SetAttribute.ListItem(
                    id, SetAttribute.getElementDescription(elem), 
                    elem.getSourceURL()));
        }
    }

    private static final class RefChoices extends SlowChoicesBase
    {
        private final Document document;
        private final URL docURL;
        private final DocumentSet docSet;

        public RefChoices(Document document, URL docURL, DocumentSet docSet,
            boolean async)
        {
            super(async);

            this.document = document;
            this.docURL   = docURL;
            this.docSet   = docSet;
        }

        @Override
        protected SetAttribute.ListItem[] doLoadItems(ProgressMonitor monitor)
        {
            // The edited document is excluded from the members; if it is not among them, the
            // document set is ignored.
            URL[] otherDocURLs = null;

            if (docSet != null) {
                otherDocURLs = docSet.getMemberURLs();

                int i = ArrayUtil.indexOf(otherDocURLs, docURL);

                if (i < 0) {
                    // The edited document is not found among the members.

                    otherDocURLs = null;
                } else {
                    otherDocURLs = ArrayUtil.removeAt(otherDocURLs, i);
                }
            }

            int istep = 0;

            if (monitor != null) {
                // One step covers the edited document and one covers each other member. Example: a
                // set of 4 including the edited document gives 3 others and 4 steps.
                int N = (otherDocURLs == null) ? 1 : 1 + otherDocURLs.length;
                monitor.stepCount(N);
                monitor.step(istep++);
            }

            LinkType[] types = LinkHandler.getLinkTypes(document);

            Anchors anchors = new Anchors();
            new Anchors.Collector().collect(document, types, true, anchors);

            Set<SetAttribute.ListItem> items = new HashSet<SetAttribute.ListItem>();
            addItems(anchors, items);

            if (otherDocURLs != null) {
                for (URL otherDocURL : otherDocURLs) {
                    if (monitor != null) {
                        monitor.step(istep++);
                    }

                    try {
                        // A member that fails to load is skipped, and the remaining members are
                        // still collected.
                        addItems(Anchors.getAnchors(otherDocURL, types), items);
                    } catch (IOException e) {
                        // Ignore.
                    }
                }
            }

            SetAttribute.ListItem[] array = items.toArray(SetAttribute.NO_LIST_ITEMS);

            if (array.length > 1) {
                Arrays.sort(array);
            }

            return array;
        }
    }
}

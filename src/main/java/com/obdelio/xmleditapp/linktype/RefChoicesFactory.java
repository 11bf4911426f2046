/*
 * Supplies autocompletion choices for attributes that refer to anchors. createChoices returns a
 * RefChoices for the owner's document, or null when the document has no source URL or, with
 * listIfMemberOfDocSet set, belongs to no document set. RefChoices loads its items on the first
 * getChoices call: anchor names from the document itself, plus those of every other member when a
 * document set is known. Each name is paired with a description of its element, and the items are
 * deduplicated and sorted. They are kept for the object's lifetime, and getChoices either points
 * at the first prefix match in the full list or returns only the matching items.
 */
package com.obdelio.xmleditapp.linktype;

import com.obdelio.guiutil.AutoCompletion;
import com.obdelio.util.ArrayUtil;
import com.obdelio.util.ProgressMonitor;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xmledit.cmd.attribute.SetAttribute;
import com.obdelio.xmleditapp.docset.DocumentSet;

import java.io.IOException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class RefChoicesFactory implements SetAttribute.ChoicesFactory
{
    public RefChoicesFactory()
    {}

    /**
     * When true, a document that belongs to no document set gets no choices at all.
     */
    private boolean listIfMemberOfDocSet;

    public void setListIfMemberOfDocSet(boolean b)
    {
        listIfMemberOfDocSet = b;
    }

    public boolean getListIfMemberOfDocSet()
    {
        return listIfMemberOfDocSet;
    }

    private boolean allowAnyValue = true;

    public void setAllowAnyValue(boolean b)
    {
        allowAnyValue = b;
    }

    public boolean allowAnyValue()
    {
        return allowAnyValue;
    }

    public boolean allowWhitespace()
    {
        return false;
    }
    
    public AutoCompletion.Choices createChoices(Element attrOwner, Name attrQName,
                                 boolean minimalChoices)
    {
        Document doc = attrOwner.getDocument();
        if (doc == null) {
            // Sanity check.
            return null;
        }

        URL docURL = doc.getSourceURL();
        if (docURL == null) {
            return null;
        }

        DocumentSet docSet = (DocumentSet)
            doc.getProperty(com.obdelio.xmleditapp.docset.Constants.DOCUMENT_SET_PROPERTY);

        if (docSet == null) {
            // (The doc is not part of a doc set).

            if (listIfMemberOfDocSet) {
                // The attribute must ref an element in a doc set.
                return null;
            }
        }

        return new RefChoices(doc, docURL, docSet, minimalChoices);
    }

    private static final class RefChoices implements AutoCompletion.SlowChoices
    {
        private final Document document;
        private final URL       docURL;
        private final DocumentSet docSet;
        private final boolean   preferMinimalChoices;
        
        /**
         * Null until the first getChoices call loads it, then reused, so anchors added later are
         * not seen by this object.
         */
        private SetAttribute.ListItem[] items;
        
        public RefChoices(Document doc, URL docURL, DocumentSet docSet,
                          boolean minimalChoices)
        {
            this.document = doc;
            this.docURL   = docURL;
            this.docSet   = docSet;
            this.preferMinimalChoices = minimalChoices;
        }
        
        public void getChoices(String prefix, AutoCompletion.ChoiceList result)
        {
            getChoices(prefix, result, null);
        }

        public void getChoices(String prefix, AutoCompletion.ChoiceList result,
                               ProgressMonitor monitor)
        {
            if (items == null) {
                items = loadItems(monitor);
            }

            int n;
            // An empty prefix or an empty item list returns the whole list with first set to -1,
            // meaning no selected match.
            if ((prefix.length() == 0) ||
                ((n = items.length) == 0)) {
                result.list = items;
                result.first = -1;
                return;
            }

            // In full-list mode, first is the index of the earliest item whose value starts with
            // the prefix, or -1 when none does.
            if (! preferMinimalChoices) {
                result.list = items;
                result.first = -1;
                for (int i = 0; i < n; ++i) {
                    if (items[i].value.startsWith(prefix)) {
                        result.first = i;
                        break;
                    }
                }
            } else {
                // In filter mode, matches go into a scratch array of size n that is then trimmed
                // to k entries. For example, 5 items with 2 matches give a 2-element list with
                // first 0, and no match gives an empty list with first -1.
                SetAttribute.ListItem[] foo = new SetAttribute.ListItem[n];

                int k = 0;
                for (int i = 0; i < n; ++i) {
                    SetAttribute.ListItem item = items[i];
                    // NOTE: autocompletion is case-sensitive here.
                    if (item.value.startsWith(prefix)) {
                        foo[k++] = item;
                    }
                }

                if (k != n) {
                    SetAttribute.ListItem[] temp = new SetAttribute.ListItem[k];
                    System.arraycopy(foo, 0, temp, 0, k);
                    foo = temp;
                }

                result.list = foo;
                result.first = (k > 0) ? 0 : -1;
            }
        }

        /**
         * Only in filter mode does the returned list change with the prefix.
         */
        public boolean choiceListDependsOnPrefix()
        {
            return preferMinimalChoices;
        }

        /**
         * The finally block stops the monitor even if loading throws.
         */
        private SetAttribute.ListItem[] loadItems(ProgressMonitor monitor)
        {
            if (monitor != null) {
                monitor.start();
            }

            try {
                return doLoadItems(monitor);
            } finally {
                if (monitor != null) {
                    monitor.stop();
                }
            }
        }
        
        private SetAttribute.ListItem[] doLoadItems(ProgressMonitor monitor)
        {
            URL[]        otherURLs = null;

            if (docSet != null) {
                URL[] temp = docSet.getMemberURLs();

                // The current document is dropped from the member list because its anchors come
                // from the in-memory document below. If it is not a member, no other document is
                // searched.
                int i = ArrayUtil.indexOf(temp, this.docURL);
                if (i < 0) {
                    otherURLs = null;
                } else {
                    otherURLs = ArrayUtil.removeAt(temp, i);
                }
            }

            int totalStep = 0;
            if (monitor != null) {
                // One step for the current document plus one for each other member; for example, 3
                // other members give 4 steps.
                monitor.stepCount((otherURLs == null) ? 1 : 1 + otherURLs.length);
                monitor.step(totalStep++);
            }

            // The current document's link types are also used when reading the other members.
            LinkType[] linkTypes = LinkHandler.getLinkTypes(document);

            Anchors anchors = new Anchors();
            (new Anchors.Collector()).collect(document, linkTypes, true, anchors);

            HashSet<SetAttribute.ListItem> set = new HashSet<SetAttribute.ListItem>();
            addItems(anchors, set);

            if (otherURLs != null) {
                for (URL otherURL : otherURLs) {
                    if (monitor != null) {
                        monitor.step(totalStep++);
                    }

                    // A member that fails to load is skipped, leaving its anchors out of the list.
                    try {
                        Anchors foo = Anchors.getAnchors(otherURL, linkTypes);
                        addItems(foo, set);
                    } catch (IOException e) {}
                }
            }

            // The HashSet has already dropped duplicate items, for example the same anchor name
            // found in several documents, if their descriptions are equal.
            SetAttribute.ListItem[] result = set.toArray(SetAttribute.NO_LIST_ITEMS);
            if (result.length > 1) {
                Arrays.sort(result);
            }

            return result;
        }

        private static void addItems(Anchors anchors, Set<SetAttribute.ListItem> set)
        {
            // Only the anchor's name becomes the value; the element supplies the description shown
            // beside it.
            for (Map.Entry<Anchor,Element> entry : anchors.getMap().entrySet()) {
                String name = entry.getKey().name;
                Element elem = entry.getValue();
                
                SetAttribute.ListItem item = new SetAttribute.ListItem(
                    name, SetAttribute.getElementDescription(elem));

                set.add(item);
            }
        }
    }
}

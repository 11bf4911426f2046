/*
 * Builds autocompletion choices for a link attribute. It offers the current document's anchors as
 * "#name", the relative URLs of the other members of its document set, and "relURL#name" anchors
 * of another member once the typed prefix names it. createChoices checks that the element has a
 * document with a source URL and returns an HrefChoices for it. HrefChoices builds its top list
 * once, lazily: the document's own anchors, sorted, followed by the sorted relative URLs of the
 * members. otherItemsOffset marks where that second segment starts. otherItemsList slot i caches
 * the anchors of the member at topItems[otherItemsOffset + i], loaded only on demand.
 */
package com.obdelio.xmleditapp.linktype;

import com.obdelio.guiutil.AutoCompletion;
import com.obdelio.util.ArrayUtil;
import com.obdelio.util.ProgressMonitor;
import com.obdelio.util.URIComponent;
import com.obdelio.util.URLUtil;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xmledit.cmd.attribute.SetAttribute;
import com.obdelio.xmleditapp.docset.DocumentSet;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;

/**
 * Factory of {@link AutoCompletion.Choices} instances
 * for a {@link SetAttribute SetAttribute} attribute editor.
 * The generated choices are the anchors of the document
 * ({@code #anchor}), the relative URLs of the other members of its
 * document set, and the anchors of these other documents
 * ({@code relURL#anchor}).
 *
 * @see LinkHandler#getLinkTypes
 * @see Anchors
 */
public final class HrefChoicesFactory
    implements SetAttribute.ChoicesFactory
{
    /**
     * When true, createChoices gives no choices for a document that has no document set property;
     * it defaults to false.
     */
    private boolean listIfMemberOfDocSet;
    private boolean allowAnyValue = true;

    public HrefChoicesFactory()
    {
    }

    public void setListIfMemberOfDocSet(boolean listIfMemberOfDocSet)
    {
        this.listIfMemberOfDocSet = listIfMemberOfDocSet;
    }

    public boolean getListIfMemberOfDocSet()
    {
        return listIfMemberOfDocSet;
    }

    public void setAllowAnyValue(boolean allowAnyValue)
    {
        this.allowAnyValue = allowAnyValue;
    }

    public boolean allowAnyValue()
    {
        return allowAnyValue;
    }

    /**
     * Reports that the offered values may not contain whitespace.
     */
    public boolean allowWhitespace()
    {
        return false;
    }

    /**
     * Returns null when there is no document or the document has no source URL, since every
     * relative URL and anchor value is computed against that URL.
     */
    public AutoCompletion.Choices createChoices(Element elem, Name attrName, 
                                                boolean minimal)
    {
        Document theDocument = elem.getDocument();
        if (theDocument == null)
            return null;

        URL theDocURL = theDocument.getSourceURL();
        if (theDocURL == null)
            return null;

        // ---

        DocumentSet docSet = (DocumentSet) theDocument.getProperty(
            com.obdelio.xmleditapp.docset.Constants.DOCUMENT_SET_PROPERTY);
        if (docSet == null && listIfMemberOfDocSet)
            return null;

        return new HrefChoices(theDocument, theDocURL);
    }

    /**
     * Choice list built by a {@link HrefChoicesFactory HrefChoicesFactory}.
     */
    public static final class HrefChoices
        implements AutoCompletion.SlowChoices
    {
        private final Document theDocument;
        private final URL theDocURL;

        /**
         * Null until collectTopItems first runs; afterwards it holds own anchors in [0,
         * otherItemsOffset) followed by one relative URL per other member.
         */
        private SetAttribute.ListItem[] topItems;
        private int otherItemsOffset;
        /**
         * One slot per other member, null until that member's anchors are first requested; it is
         * never resized after doCollectTopItems.
         */
        private SetAttribute.ListItem[][] otherItemsList;

        public HrefChoices(Document theDocument, URL theDocURL)
        {
            this.theDocument = theDocument;
            this.theDocURL = theDocURL;
        }


        /**
         * Same as the slow variant, without progress reporting.
         */
        public void getChoices(String prefix, AutoCompletion.ChoiceList dest)
        {
            getChoices(prefix, dest, null);
        }

        // ------------------------------------------------------------
        // AutoCompletion.SlowChoices

        public void getChoices(String prefix, AutoCompletion.ChoiceList list, 
                               ProgressMonitor progressMonitor)
        {
            // An empty prefix shows the whole top list unfiltered.
            if (prefix.length() == 0)
            {
                list.list = collectTopItems(progressMonitor);
                list.first = -1;
            }
            else
            {
                SetAttribute.ListItem[] srcItems = 
                    collectItems(prefix, progressMonitor);
                int srcCount = srcItems.length;

                if (srcCount == 0)
                {
                    list.list = srcItems;
                    list.first = -1;
                }
                else 
                {
                    SetAttribute.ListItem[] destItems = 
                        new SetAttribute.ListItem[srcCount];
                    int destCount = 0;

                    for (int i = 0; i < srcCount; ++i)
                    {
                        SetAttribute.ListItem item = srcItems[i];
                        // Keeps items whose value starts with the prefix, in their existing order;
                        // for example, prefix "ch" keeps "chap1.xml" but drops "#intro", and first
                        // becomes 0 when at least one item matches.
                        if (item.value.startsWith(prefix))
                            destItems[destCount++] = item;
                    }

                    // The array is trimmed only when something was dropped; otherwise the
                    // full-size array is used as is.
                    if (destCount != srcCount)
                    {
                        SetAttribute.ListItem[] tmp = 
                            new SetAttribute.ListItem[destCount];

                        System.arraycopy(
                            destItems, 0, tmp, 0, destCount);
                        destItems = tmp;
                    }

                    list.list = destItems;
                    list.first = (destCount > 0) ? 0 : -1;
                }
            }
        }

        private SetAttribute.ListItem[] collectTopItems(
            ProgressMonitor progressMonitor)
        {
            // The cached result means the document is walked and its set queried only once per
            // HrefChoices.
            if (topItems != null)
                return topItems;

            if (progressMonitor != null)
            {
                progressMonitor.start();
                progressMonitor.stepCount(1);
                progressMonitor.step(0);
            }

            try
            {
                return doCollectTopItems(progressMonitor);
            }
            finally
            {
                if (progressMonitor != null)
                    progressMonitor.stop();
            }
        }

        private SetAttribute.ListItem[] doCollectTopItems(
            ProgressMonitor progressMonitor)
        {
            // Anchors of this document are collected into a fresh Anchors, bypassing the
            // Anchors.getAnchors cache, with the document's own link types and with error
            // reporting on.
            LinkType[] linkTypes = LinkHandler.getLinkTypes(theDocument);
            Anchors anchors = new Anchors();
            new Anchors.Collector().
                collect(theDocument, linkTypes, true, anchors);

            topItems = toItems(anchors, "");
            otherItemsOffset = topItems.length;

            // ---

            URL[] otherURLs = null;
            DocumentSet docSet = (DocumentSet) theDocument.getProperty(
                    com.obdelio.xmleditapp.docset.Constants.DOCUMENT_SET_PROPERTY);

            if (docSet != null)
            {
                URL[] memberURLs = docSet.getMemberURLs();
                // If this document's URL is not among the members, no other URLs are listed.
                int index = ArrayUtil.indexOf(memberURLs, theDocURL);

                if (index < 0)
                    otherURLs = null;
                else
                    otherURLs = ArrayUtil.removeAt(memberURLs, index);
            }

            int otherCount = otherURLs == null ? 0 : otherURLs.length;
            otherItemsList = new SetAttribute.ListItem[otherCount][];

            if (otherCount > 0)
            {
                // Grows the array so that the member URLs follow the anchors.
                SetAttribute.ListItem[] tmp = 
                    new SetAttribute.ListItem[otherItemsOffset + otherCount];

                System.arraycopy(
                    topItems, 0, tmp, 0, otherItemsOffset);
                topItems = tmp;

                for (int i = 0; i < otherCount; ++i)
                {
                    URL url = otherURLs[i];
                    // Each member URL is listed relative to this document, so the same text can
                    // later be resolved back in collectOtherItems.
                    String relURL = URLUtil.getRawRelativePath(url, theDocURL);

                    SetAttribute.ListItem item = 
                        new SetAttribute.ListItem(relURL, null);

                    topItems[otherItemsOffset + i] = item;
                }
            }

            // The two segments are sorted separately so that "#" anchors always stay ahead of the
            // member URLs and the offset stays valid.
            if (otherItemsOffset > 1)
                Arrays.sort(topItems, 0, otherItemsOffset);
            if (otherCount > 1)
                Arrays.sort(topItems, otherItemsOffset, otherItemsOffset + otherCount);

            return topItems;
        }

        /**
         * Builds one item per anchor, with the value prefix + "#" + fragment-quoted name and a
         * description of the defining element; for example, prefix "b.xml" and anchor "sec1" give
         * "b.xml#sec1". Order follows HashMap iteration, so callers sort the result. An empty map
         * yields the shared NO_LIST_ITEMS.
         */
        private static SetAttribute.ListItem[] toItems(Anchors anchors, String prefix)
        {
            Map<Anchor,Element> anchorMap = anchors.getMap();
            int count = anchorMap.size();

            final SetAttribute.ListItem[] list;
            if (count == 0)
                list = SetAttribute.NO_LIST_ITEMS;
            else
            {
                list = new SetAttribute.ListItem[count];
                int index = 0;

                prefix += "#";

                for (Map.Entry<Anchor,Element> entry : anchorMap.entrySet())
                {
                    Anchor anchor = entry.getKey();
                    Element anchorElem = entry.getValue();

                    SetAttribute.ListItem item =
                        new SetAttribute.ListItem(
                            prefix + URIComponent.quoteFragment(anchor.name),
                            SetAttribute.getElementDescription(anchorElem));

                    list[index++] = item;
                }
            }

            return list;
        }

        /**
         * Picks the list the prefix applies to. A prefix that starts with "#" gets the top list.
         * So does a prefix that is still the start of some member URL; for example, "b" matches
         * "b.xml". A prefix beginning with a full "relURL#", such as "b.xml#s", gets that member's
         * anchors. Anything else gets an empty list.
         */
        private SetAttribute.ListItem[] collectItems(
            String prefix, ProgressMonitor progressMonitor)
        {
            SetAttribute.ListItem[] items= collectTopItems(progressMonitor);

            if (prefix.startsWith("#"))
                return items;

            for (int i = otherItemsOffset, count = items.length; i < count; ++i)
            {
                SetAttribute.ListItem item = items[i];
                if (item.value.startsWith(prefix))
                    return items;
            }

            for (int i = 0, count = otherItemsList.length; i < count; ++i)
            {
                String relURL = items[otherItemsOffset + i].value;

                // The "#" must follow the complete relative URL, so "b.xmlx" does not select
                // "b.xml".
                if (prefix.startsWith(relURL + "#"))
                {
                    SetAttribute.ListItem[] otherItems = otherItemsList[i];
                    if (otherItems == null)
                    {
                        // Loaded at most once per member; the result, even an empty one, is stored
                        // so later prefixes reuse it.
                        otherItems = collectOtherItems(
                            relURL, progressMonitor);
                        otherItemsList[i] = otherItems;
                    }
                    return otherItems;
                }
            }

            return SetAttribute.NO_LIST_ITEMS;
        }

        private SetAttribute.ListItem[] collectOtherItems(
            String relURL, ProgressMonitor progressMonitor)
        {
            URL url = null;
            try
            {
                // The relative path is resolved against this document's URL; a malformed result
                // gives an empty list rather than an exception.
                url = URLUtil.createURL(theDocURL, relURL);
            }
            catch (MalformedURLException ex)
            {
            }

            if (url == null)
                return SetAttribute.NO_LIST_ITEMS;

            if (progressMonitor != null)
            {
                progressMonitor.start();
                progressMonitor.stepCount(1);
                progressMonitor.step(0);
            }

            try
            {
                return doCollectOtherItems(url, relURL, progressMonitor);
            }
            finally
            {
                if (progressMonitor != null)
                    progressMonitor.stop();
            }
        }

        private SetAttribute.ListItem[] doCollectOtherItems(
            URL url, String relURL, ProgressMonitor progressMonitor)
        {
            SetAttribute.ListItem[] items = null;
            // The other document is read with this document's link types through
            // Anchors.getAnchors, so its anchors are cached on that document's cache entry.
            LinkType[] linkTypes = LinkHandler.getLinkTypes(theDocument);

            try
            {
                items = toItems(Anchors.getAnchors(url, linkTypes), relURL);
            }
            catch (IOException ex)
            {
            }

            // A load failure (IOException) leaves items null and yields an empty list.
            if (items == null)
                items = SetAttribute.NO_LIST_ITEMS;
            else
            if (items.length > 1)
                Arrays.sort(items);

            return items;
        }

        // The anchors of another document are listed only once the prefix
        // names that document.
        public boolean choiceListDependsOnPrefix()
        {
            return true;
        }
    }
}

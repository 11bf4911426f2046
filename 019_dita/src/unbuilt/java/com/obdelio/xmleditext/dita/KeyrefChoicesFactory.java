/*
 * Offers auto-completion choices for a DITA keyref attribute, built from the key definitions of
 * the document's document set when that set implements KeyDefinitions. The factory checks the
 * edited document, its source URL and that set, then passes them with the context element to a
 * KeyrefChoices object. That object lists key names first. Once the typed prefix is a known key
 * followed by a slash, it lists the anchors of the resource that key points to, as key/anchor
 * values. Both lists are computed lazily, sorted and cached inside the choices object, and each
 * slow computation runs inside start and stop calls on an optional progress monitor.
 */
package com.obdelio.xmleditext.dita;

import com.obdelio.ditac.preprocess.KeyDefinition;
import com.obdelio.guiutil.AutoCompletion;
import com.obdelio.util.ArrayUtil;
import com.obdelio.util.ProgressMonitor;
import com.obdelio.util.URLUtil;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xmledit.cmd.attribute.SetAttribute;
import com.obdelio.xmleditapp.docset.DocumentSet;
import com.obdelio.xmleditapp.linktype.Anchor;
import com.obdelio.xmleditapp.linktype.Anchors;
import com.obdelio.xmleditapp.linktype.LinkHandler;
import com.obdelio.xmleditapp.linktype.LinkType;

import java.io.IOException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * An auto-completion choices factory suited for implementing
 * choices for an <code>@keyref</code> attribute.
 */
public final class KeyrefChoicesFactory implements SetAttribute.ChoicesFactory {
    private boolean allowAnyValue = true;

    /**
     * Whether choice lists returned by choices created by
     * this factory should allow any value,
     * in addition to the values they provide.
     * Defaults to true.
     */
    public void setAllowAnyValue(boolean allow) {
        allowAnyValue = allow;
    }

    
    // ChoicesFactory's methods
    // -------------------------------------------------------------------

    public boolean allowAnyValue() {
        return allowAnyValue;        
    }

    public boolean allowWhitespace() {
        return false;
    }

    /**
     * Returns null in three cases: the context element has no document, the document has no source
     * URL (needed to make href descriptions relative), or its document-set property is absent or
     * does not implement KeyDefinitions.
     */
    public AutoCompletion.Choices createChoices(Element context, Name attrName,
                                                boolean editable) {
        Document doc = context.getDocument();
        if (doc == null)
            return null;
        
        URL docURL = doc.getSourceURL();
        if (docURL == null)
            return null;

        DocumentSet set = (DocumentSet) doc.getProperty(
            com.obdelio.xmleditapp.docset.Constants.DOCUMENT_SET_PROPERTY);
        if (set == null || !(set instanceof KeyDefinitions))
            return null;

        return new KeyrefChoices(doc, docURL, (KeyDefinitions) set, context);
    }

    
    // Inner class for class KeyrefChoicesFactory
    // -------------------------------------------------------------------

    public static final class KeyrefChoices implements AutoCompletion.SlowChoices {
        private final Document document;
        private final URL docURL;
        private final KeyDefinitions keyDefs;
        private final Element keyContext;

        /**
         * Cached, sorted list of all keys visible from keyContext; it is null until getKeyItems
         * first computes it, then reused for every later prefix.
         */
        private SetAttribute.ListItem[] keyItems;
        
        /**
         * Per-key cache of anchor items, created on first use; a key that yields no anchors maps
         * to NO_LIST_ITEMS, so the lookup is not repeated.
         */
        private HashMap<String,SetAttribute.ListItem[]> keyToItems;

        public KeyrefChoices(Document document, URL docURL,
                             KeyDefinitions keyDefs, Element keyContext) {
            this.document = document;
            this.docURL = docURL;
            this.keyDefs = keyDefs;
            this.keyContext = keyContext;
        }

        /**
         * True because the list switches from key names to key/anchor values depending on what has
         * been typed.
         */
        public boolean choiceListDependsOnPrefix() {
            return true;
        }

        public void getChoices(String prefix,
                               AutoCompletion.ChoiceList choiceList) {
            getChoices(prefix, choiceList, null);
        }

        /**
         * An empty prefix yields every key with nothing preselected (first = -1); otherwise
         * candidates from getKeyrefItems are filtered by prefix and the first match is
         * preselected. Example: with keys intro and setup, the prefix "in" matches intro, so all
         * keys come back and filtering leaves [intro] with first = 0.
         */
        public void getChoices(String prefix,
                               AutoCompletion.ChoiceList choiceList,
                               ProgressMonitor monitor) {
            if (prefix.length() == 0) {
                // No need to trim the result (in this particular case).
                choiceList.list = getKeyItems(monitor);
                choiceList.first = -1;
            } else {
                SetAttribute.ListItem[] keyrefItems =
                    getKeyrefItems(prefix, monitor);
                int keyrefItemCount = keyrefItems.length;

                // An empty candidate list leaves nothing to filter and nothing to preselect.
                if (keyrefItemCount == 0) {
                    choiceList.list = keyrefItems;
                    choiceList.first = -1;
                } else {
                    // Trim the result.
                    SetAttribute.ListItem[] list =
                        new SetAttribute.ListItem[keyrefItemCount];
                                              
                    int count = 0;

                    for (int i = 0; i < keyrefItemCount; ++i) {
                        SetAttribute.ListItem item = keyrefItems[i];

                        // Case-sensitive; when getKeyrefItems returns the whole key list, this
                        // narrows it to the keys that actually start with the prefix.
                        if (item.value.startsWith(prefix)) {
                            list[count] = item;
                            count++;
                        }                    
                    }

                    // Some items were dropped, so copy the matches into an exactly sized array.
                    if (count != keyrefItemCount) {
                        SetAttribute.ListItem[] trimmed =
                            new SetAttribute.ListItem[count];
                        System.arraycopy(list, 0, trimmed, 0, count);
                        list = trimmed;
                    }

                    choiceList.list = list;
                    choiceList.first = (count > 0 ? 0 : -1);
                }
            }
        }

        /**
         * Computes the key list at most once. The monitor gets a single step and is stopped in the
         * finally block even if the lookup throws; in that case keyItems stays null and the next
         * call tries again.
         */
        private SetAttribute.ListItem[] getKeyItems(ProgressMonitor monitor) {
            if (keyItems == null) {
                if (monitor != null) {
                    monitor.start();
                    monitor.stepCount(1); // Just faking out things ...
                    monitor.step(0);
                }
                
                try {
                    keyItems = doGetKeyItems();
                } finally {
                    if (monitor != null)
                        monitor.stop();
                }                
            }

            return keyItems;
        }

        /**
         * Each key becomes one item whose value is the key name. With an href, the description is
         * the URL relative to this document, or the raw href when that gives nothing. With only
         * text, it is the quoted, possibly shortened text; with neither, there is no description.
         */
        private SetAttribute.ListItem[] doGetKeyItems() {
            KeyDefinition[] keyDefs = this.keyDefs.getKeyDefinitions(keyContext);
            SetAttribute.ListItem[] list;

            int count = keyDefs.length;
            if (count == 0) {
                list = SetAttribute.NO_LIST_ITEMS;
            } else {
                list = new SetAttribute.ListItem[count];

                for (int i = 0; i < count; ++i) {
                    KeyDefinition k = keyDefs[i];
                    String value = k.getHref();
                    String descr = k.getText();

                    if (value != null) {
                        descr = null;

                        URL url = k.getURL();
                        if (url != null)
                            descr = URLUtil.getRawRelativePath(url, docURL);

                        if (descr == null || descr.length() == 0)
                            descr = value;
                    } else if (descr != null) {
                        // Key defined by nothing but a title: abbreviate
                        // long titles.

                        int len = descr.length();
                        // Titles longer than 28 characters become the first 13 characters, an
                        // ellipsis and the last 14 (max - kept), 28 characters in all; a
                        // 40-character title keeps characters 0-12 and 26-39.
                        int max = 27;
                        if (len > max + 1) {
                            int kept = 13;
                            descr = descr.substring(0, kept) +
                                        "\u2026" +
                                        descr.substring(len - (max - kept),
                                                        len);
                        }
                        descr = '"' + descr + '"';
                    }

                    list[i] = new SetAttribute.ListItem(k.key, descr);
                }
            }

            // Sorts by ListItem's natural order; a single item needs no sorting.
            if (count > 1)
                Arrays.sort(list);

            return list;                        
        }

        // keyref  = key [ '/' key ]     [ '/' '#' id ]
        //         | key [ '/' key_ij ]  [ '/' '#' id\["/" + elem_id\] ]
        //
        // key     = [A-Za-z0-9\-_\.]+
        // key_ij  = [A-Za-z0-9\-_\.]+["/" + id\]
        // elem_id = [A-Za-z0-9\-_\.:]+
        // id      = [A-Za-z_:]+[A-Za-z0-9\-_\.:]*

        private SetAttribute.ListItem[] getKeyrefItems(String prefix,
                                                       ProgressMonitor monitor) {
            // If any key starts with the prefix, the whole key list is returned for the caller to
            // filter. Otherwise, if the prefix begins with a key plus a slash, that key's anchor
            // items are returned; anything else gives no items. Example: the prefix setup/s
            // matches no key but starts with setup/, so the anchors of key setup are used.
            SetAttribute.ListItem[] keyItems = getKeyItems(monitor);
            int keyItemCount = keyItems.length;

            // If prefix is '[\w\-]+', this should be the norm.
            for (int i = 0; i < keyItemCount; ++i) {
                String value = keyItems[i].value;

                if (value.startsWith(prefix))
                    return keyItems;
            }

            for (int i = 0; i < keyItemCount; ++i) {
                String value = keyItems[i].value;

                if (prefix.startsWith(value + "/"))
                    return keyToItems(value, monitor);
            }

            return SetAttribute.NO_LIST_ITEMS;
        }

        /**
         * Looks up the key's definition in keyContext. The fragment of its URL becomes the keyref
         * base, and anchors are loaded from that URL with the fragment removed; a key with no
         * definition, URL or fragment gets NO_LIST_ITEMS.
         */
        private SetAttribute.ListItem[] keyToItems(String key,
                                                   ProgressMonitor monitor) {
            if (keyToItems == null)
                keyToItems = new HashMap<String,SetAttribute.ListItem[]>();
            SetAttribute.ListItem[] items = keyToItems.get(key);

            if (items == null) {
                KeyDefinition k = keyDefs.getKeyDefinition(key, keyContext);

                if (k != null) {
                    URL url = k.getURL();

                    if (url != null) {
                        String keyref = URLUtil.getFragment(url);

                        if (keyref != null)
                            items = getKeyrefItems(key,
                                                   URLUtil.setFragment(url, null),
                                                   keyref, monitor);
                    }
                }
                
                if (items == null)
                    items = SetAttribute.NO_LIST_ITEMS;

                keyToItems.put(key, items);
            }

            return items;
        }

        /**
         * Runs the anchor load as a one-step monitor session; the finally block stops the monitor
         * whether the load returns or throws.
         */
        private SetAttribute.ListItem[] getKeyrefItems(String key, URL url,
                                                       String keyref,
                                                       ProgressMonitor monitor) {
            if (monitor != null) {
                monitor.start();
                monitor.stepCount(1); // Just faking out things ...
                monitor.step(0);
            }
            
            try {
                return doGetKeyrefItems(key, url, keyref);
            } finally {
                if (monitor != null)
                    monitor.stop();
            }
        }

        /**
         * Anchors are gathered using the link types registered for this document; an IOException
         * leaves the list empty instead of failing completion.
         */
        private SetAttribute.ListItem[] doGetKeyrefItems(String key, URL url,
                                                         String keyref) {
            SetAttribute.ListItem[] keyrefItems = null;

            LinkType[] linkTypes = LinkHandler.getLinkTypes(document);
            try {
                keyrefItems = toItems(Anchors.getAnchors(url, linkTypes),
                                      keyref, key);
            } catch (IOException e) {
                // Ignored: no anchors are listed.
            }
            
            if (keyrefItems == null) {
                keyrefItems = SetAttribute.NO_LIST_ITEMS;
            } else if (keyrefItems.length > 1) {
               Arrays.sort(keyrefItems);
            }
            
            return keyrefItems;
        }

        /**
         * Keeps only anchors whose name starts with the fragment plus a slash and turns the rest
         * into the value key/rest, described from the anchor's element. Example: for key setup and
         * fragment t1, anchor t1/p2 gives setup/p2, anchor t1/ is skipped because nothing follows
         * the slash, and t2/p2 is ignored.
         */
        private static SetAttribute.ListItem[] toItems(Anchors anchors,
                                                       String keyref, String key) {
            Map anchorMap = anchors.getMap();
            int anchorCount = anchorMap.size();
            SetAttribute.ListItem[] list;

            if (anchorCount == 0) {
                list = SetAttribute.NO_LIST_ITEMS;
            } else {
                list = new SetAttribute.ListItem[anchorCount];
                int count = 0;

                String keyrefPrefix = keyref + "/";
                int keyrefPrefixLength = keyrefPrefix.length();
                String prefix = key + "/";

                for (Iterator i = anchorMap.entrySet().iterator();
                                                   i.hasNext(); ) {
                    Map.Entry entry = (Map.Entry) i.next();

                    Anchor anchor = (Anchor) entry.getKey();
                    String name = anchor.name;
                    
                    if (name.startsWith(keyrefPrefix)) {
                        name = name.substring(keyrefPrefixLength);

                        if (name.length() > 0) {
                            Element element = (Element) entry.getValue();
                    
                            list[count] =
                                new SetAttribute.ListItem(prefix + name,
                                                          SetAttribute.getElementDescription(element));
                            count++;
                        }
                    }
                }

                // The array was sized for every anchor; shrink it to the matches.
                if (count != list.length)
                    list = (SetAttribute.ListItem[]) ArrayUtil.trimToSize(list, count);
            }

            return list;
        }
    }
}

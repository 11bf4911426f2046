/*
 * Supplies autocompletion choices for keyref attribute values. Choices exist only when the
 * element's document has a source URL and its document-set property is a KeyDefs. For an empty
 * prefix, KeyrefChoices lists the defined keys. Once the typed text has the form "key/...", it
 * lists anchors of the document the key points to, as "key/name" entries. The key list and the
 * per-key anchor lists are built on first use and cached in the KeyrefChoices instance.
 */
package com.obdelio.xmleditext.dita;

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

public final class KeyrefChoicesFactory
    implements SetAttribute.ChoicesFactory
{
    public KeyrefChoicesFactory()
    {
    }

    public void setAllowAnyValue(boolean allowAnyValue)
    {
	this.allowAnyValue = allowAnyValue;
    }

    public boolean allowAnyValue()
    {
	return allowAnyValue;
    }

    public boolean allowWhitespace()
    {
	return false;
    }

    public AutoCompletion.Choices createChoices(Element element,
	Name attrName, boolean minimal)
    {
	Document doc = element.getDocument();

	if (doc == null) {
	    return null;
	}

	URL docURL = doc.getSourceURL();

	if (docURL == null) {
	    return null;
	}

	DocumentSet set = (DocumentSet)
	    doc.getProperty(com.obdelio.xmleditapp.docset.Constants.
		DOCUMENT_SET_PROPERTY);

	// Without key definitions from the document set there is nothing to offer, so null is
	// returned.
	if (set != null && set instanceof KeyDefs) {
	    return new KeyrefChoices(doc, docURL, (KeyDefs) set);
	} else {
	    return null;
	}
    }

    // ---

    private boolean allowAnyValue = true;

    // ---

    public static final class KeyrefChoices
	implements AutoCompletion.SlowChoices
    {
	public KeyrefChoices(Document doc, URL docURL, KeyDefs keyDefs)
	{
	    this.document = doc;
	    this.docURL = docURL;
	    this.keyDefs = keyDefs;
	}

	public boolean choiceListDependsOnPrefix()
	{
	    return true;
	}

	public void getChoices(String prefix, AutoCompletion.ChoiceList choices)
	{
	    getChoices(prefix, choices, null);
	}

	public void getChoices(String prefix, AutoCompletion.ChoiceList choices,
	    ProgressMonitor monitor)
	{
	    // An empty prefix lists every key with nothing preselected.
	    if (prefix.length() == 0) {
		choices.list = getKeyItems(monitor);
		choices.first = -1;
		return;
	    }

	    // The returned list is either all keys or one key's anchors; both are filtered by prefix
	    // here. With keys "intro", "table" and "task", prefix "ta" keeps "table" and "task".
	    SetAttribute.ListItem[] list = getKeyrefItems(prefix, monitor);
	    int listLen = list.length;

	    if (listLen == 0) {
		choices.list = list;
		choices.first = -1;
		return;
	    }

	    SetAttribute.ListItem[] trimmedList = new SetAttribute.ListItem[listLen];
	    int trimmedListLen = 0;

	    for (int i = 0; i < listLen; ++i) {
		SetAttribute.ListItem item = list[i];

		if (item.value.startsWith(prefix)) {
		    trimmedList[trimmedListLen++] = item;
		}
	    }

	    if (trimmedListLen != listLen) {
		SetAttribute.ListItem[] tmp = 
		    new SetAttribute.ListItem[trimmedListLen];
		System.arraycopy(trimmedList, 0, tmp, 0, trimmedListLen);
		trimmedList = tmp;
	    }

	    choices.list = trimmedList;
	    // The first match is preselected whenever any match remains.
	    choices.first = trimmedListLen > 0 ? 0 : -1;
	}

	// ---

	private final Document document;
	private final URL docURL;
	private final KeyDefs keyDefs;

	private SetAttribute.ListItem[] keyItems;
	private HashMap<String, SetAttribute.ListItem[]> keyToItems;

	private SetAttribute.ListItem[] getKeyItems(ProgressMonitor monitor)
	{
	    // The key list is built once per instance; the monitor shows only during that build and is
	    // stopped in finally even if the build throws.
	    if (keyItems == null) {
		if (monitor != null) {
		    monitor.start();
		    monitor.stepCount(1);
		    monitor.step(0);
		}

		try {
		    keyItems = doGetKeyItems();
		} finally {
		    if (monitor != null) monitor.stop();
		}
	    }

	    return keyItems;
	}

	private SetAttribute.ListItem[] doGetKeyItems()
	{
	    KeyDef[] defs = keyDefs.getKeyDefs();
	    int len = defs.length;
	    SetAttribute.ListItem[] items;

	    if (len == 0) {
		items = SetAttribute.NO_LIST_ITEMS;
	    } else {
		items = new SetAttribute.ListItem[len];

		for (int i = 0; i < len; ++i) {
		    KeyDef def = defs[i];
		    String description = null;

		    // A key with an href is described by its path relative to this document, or by the raw
		    // href when there is no URL or the path is empty. A text-only key shows its quoted
		    // text.
		    if (def.href != null) {
			URL url = def.getURL();

			if (url != null) {
			    description = URLUtil.getRawRelativePath(
				url, docURL);
			}
			if (description == null || description.length() == 0) {
			    description = def.href;
			}
		    } else if (def.text != null) {
			description = def.text;

			int descriptionLen = description.length();

			// Long text keeps 13 leading characters, an ellipsis and 14 trailing characters. A
			// 40-character text keeps indices 0–12 and 26–39, which is 28 visible characters.
			if (descriptionLen > 28) {
			    int first = 13;
			    int last = 27 - first;
			    description = description.substring(0, first)
				+ "\u2026" + description.substring(
				descriptionLen-last, descriptionLen);
			}

			description = '"' + description + '"';
		    }

		    items[i] = new SetAttribute.ListItem(def.key, description);
		}
	    }

	    if (len > 1) {
		// Items are sorted by ListItem's natural ordering.
		Arrays.sort(items);
	    }

	    return items;
	}

	private SetAttribute.ListItem[] getKeyrefItems(String keyref,
	    ProgressMonitor monitor)
	{
	    SetAttribute.ListItem[] keyItems = getKeyItems(monitor);

	    int keyItemsLen = keyItems.length;

	    // If any key still starts with the typed text, a key is still being typed, so the full key
	    // list is returned for filtering.
	    for (int i = 0; i < keyItemsLen; ++i) {
		if (keyItems[i].value.startsWith(keyref)) {
		    return keyItems;
		}
	    }

	    // Otherwise the text must start with a defined key and "/". For example, "table/r" with
	    // key "table" selects that key's anchors; the first such key in the sorted list wins.
	    for (int i = 0; i < keyItemsLen; ++i) {
		String key = keyItems[i].value;

		if (keyref.startsWith(key + '/')) {
		    return keyToItems(key, monitor);
		}
	    }

	    return SetAttribute.NO_LIST_ITEMS;
	}

	private SetAttribute.ListItem[] keyToItems(String key,
	    ProgressMonitor monitor)
	{
	    // Results are cached per key, empty ones included, so a key whose target cannot be
	    // resolved is not retried.
	    if (keyToItems == null) {
		keyToItems = new HashMap<String, SetAttribute.ListItem[]>();
	    }

	    SetAttribute.ListItem[] items = keyToItems.get(key);

	    if (items == null) {
		KeyDef def = null;
		URL defURL;

		if ((def = keyDefs.getKeyDef(key)) == null) {
		    // NOP
		} else if ((defURL = def.getURL()) == null) {
		    // NOP
		} else {
		    // Only a key URL with a fragment yields anchors. The fragment is stripped to load the
		    // document and then used to select anchor names under it.
		    String fragment = URLUtil.getFragment(defURL);

		    if (fragment != null) {
			items = getKeyrefItems(key, URLUtil.setFragment(
			    defURL, null), fragment, monitor);
		    }
		}

		if (items == null) {
		    items = SetAttribute.NO_LIST_ITEMS;
		}

		keyToItems.put(key, items);
	    }

	    return items;
	}

	private SetAttribute.ListItem[] getKeyrefItems(String key, URL url,
	    String fragment, ProgressMonitor monitor)
	{
	    if (monitor != null) {
		monitor.start();
		monitor.stepCount(1);
		monitor.step(0);
	    }

	    try {
		return doGetKeyrefItems(key, url, fragment);
	    } finally {
		if (monitor != null) monitor.stop();
	    }
	}

	private SetAttribute.ListItem[] doGetKeyrefItems(String key, URL url,
	    String fragment)
	{
	    SetAttribute.ListItem[] list = null;
	    // An IOException while loading anchors leaves list null, which becomes the empty list.
	    LinkType[] linkTypes = LinkHandler.getLinkTypes(document);

	    try {
		Anchors anchors = com.obdelio.xmleditapp.linktype.
		    Anchors.getAnchors(url, linkTypes);
		list = toItems(anchors, fragment, key);
	    } catch (IOException e) {
	    }

	    if (list == null) {
		list = SetAttribute.NO_LIST_ITEMS;
	    } else if (list.length > 1) {
		Arrays.sort(list);
	    }

	    return list;
	}

	private static SetAttribute.ListItem[] toItems(Anchors anchors,
	    String fragment, String key)
	{
	    Map map = anchors.getMap();
	    int set1Len = map.size();
	    SetAttribute.ListItem[] items;

	    if (set1Len == 0) {
		items = SetAttribute.NO_LIST_ITEMS;
	    } else {
		items = new SetAttribute.ListItem[set1Len];

		int len = 0;
		// Anchor names of the form "fragment/rest" become values "key/rest". With fragment "t1"
		// and key "table", "t1/r2" gives "table/r2", while "t1/" and "t2/r2" are dropped.
		String prefix = fragment + '/';
		int prefixLen = prefix.length();
		String prefix2 = key + '/';

		Iterator entries = map.entrySet().iterator();

		while (entries.hasNext()) {
		    Map.Entry entry = (Map.Entry) entries.next();

		    String name = ((Anchor) entry.getKey()).name;

		    if (name.startsWith(prefix)) {
			String value;

			if ((value = name.substring(prefixLen)).length() > 0) {
			    Element newTarget = (Element) entry.getValue();

			    items[len++] = new SetAttribute.ListItem(
				prefix2+value,
				SetAttribute.getElementDescription(newTarget));
			}
		    }
		}

		// The array was sized for all anchors, so it is trimmed to the number kept.
		if (len != items.length) {
		    items = ArrayUtil.trimToSize(
			items, len);
		}
	    }

	    return items;
	}
    }
}

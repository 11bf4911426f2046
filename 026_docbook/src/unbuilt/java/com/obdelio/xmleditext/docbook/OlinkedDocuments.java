/*
 * Keeps olinked documents in the "olinkedDocuments" preference, a flat string array of
 * location/name pairs, and answers queries against it. As a command, doExecute lets the user edit
 * the pairs in an OlinkedDocsEditor and saves the result. resolveOlink turns a document name and
 * optional target pointer into a URL string. The two choices factories build menus for the
 * targetdoc attribute, listing the other documents' names, and for targetptr, loading IDs from the
 * document chosen by name. targetdocToURL connects the two factories by mapping a name to its
 * location.
 */
package com.obdelio.xmleditext.docbook;

import com.obdelio.guiutil.AutoCompletion;
import com.obdelio.util.ArrayUtil;
import com.obdelio.util.Preferences;
import com.obdelio.util.ProgressMonitor;
import com.obdelio.util.StringUtil;
import com.obdelio.util.URIComponent;
import com.obdelio.util.URLUtil;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xmledit.cmd.RecordableCommand;
import com.obdelio.xmledit.cmd.attribute.IDChoicesFactory;
import com.obdelio.xmledit.cmd.attribute.SetAttribute;
import com.obdelio.xmledit.cmd.attribute.SlowChoicesBase;
import com.obdelio.xmledit.view.DocumentView;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;

public final class OlinkedDocuments extends RecordableCommand {
    public OlinkedDocuments()
    {
    }

    /**
     * The command can run only when the view has a document.
     */
    public boolean prepare(DocumentView view, String commandName,
			   int inputType, int groupStart)
    {
	Document doc = view.getDocument();
	return (doc != null);
    }

    protected Object doExecute(DocumentView view, String commandName,
			       int inputType, int groupStart)
    {
	Preferences prefs = Preferences.getPreferences();
	String[] map = prefs.getStrings("olinkedDocuments", null);
	if (map == null) {
	    map = StringUtil.EMPTY_LIST;
	}

	OlinkedDocsEditor viewer = new OlinkedDocsEditor(view.getPanel());
	// The current document's URL becomes the starting point for browsing in the entry editor.
	map = viewer.editOlinkedDocs(map, view.getDocument().getSourceURL());

	// Null means cancelled, so the preference is left alone. An empty result deletes the key
	// instead of storing an empty list.
	if (map != null) {
	    if (map.length == 0) {
		prefs.remove("olinkedDocuments");
	    } else {
		prefs.putStrings("olinkedDocuments", map);
	    }
	}

	return null;
    }

    // public static methods -------------------------------------------------

    public static String resolveOlink(String olink)
    {
	String documentName;
	String targetptr;

	// The split is at the last '#'. For example, "guide#intro" gives the name "guide" and the
	// pointer "intro", while "guide" alone gives a null pointer.
	int hash = olink.lastIndexOf('#');
	if (hash < 0) {
	    documentName = olink;
	    targetptr = null;
	} else {
	    documentName = olink.substring(0, hash);
	    targetptr = olink.substring(hash+1);
	}

	return resolveOlink(documentName, targetptr);
    }

    /**
     * Returns "-" when the preference does not exist, and throws when no pair has this name. The
     * first matching pair wins.
     */
    public static String resolveOlink(String documentName, String targetptr)
    {
	String[] map = Preferences.getPreferences().getStrings("olinkedDocuments",
							       null);
     	if (map == null) {
	    return "-";
	}

	// Rounds down to an even length so that an unpaired last string is never read as a location.
	// For example, a length of 5 gives 4.
	int imax = 2*(map.length/2);

	for (int i = 0; i < imax; i += 2) {
	    if (map[i+1].equals(documentName)) {
		if (targetptr == null || targetptr.length() == 0) {
		    return map[i];
		} else {
		    StringBuilder buffer = new StringBuilder(map[i]);
		    buffer.append('#');
		    // The pointer is quoted as a URI fragment before being appended to the location.
		    buffer.append(URIComponent.quoteFragment(targetptr));
		    return buffer.toString();
		}
	    }
	}

	throw new RuntimeException("don't find document named '" +
	    documentName + "'");
    }

    // TargetdocChoicesFactory -----------------------------------------------

    static final Name TARGETDOC_ATTR = Name.get(Namespace.NONE, "targetdoc");

    public static final class TargetdocChoicesFactory
	implements SetAttribute.ChoicesFactory {
	public boolean allowAnyValue()
	{
	    // Refuse values not listed in the menu.
	    return false;
	}

	public boolean allowWhitespace()
	{
	    return false; // Not allowed.
	}

	/**
	 * Returns null when the element's document has no source URL or no document list is stored;
	 * otherwise the list has a minimal or a full style as asked.
	 */
	public AutoCompletion.Choices createChoices(Element elem, Name attrName,
						    boolean minimal)
	{
	    URL documentURL = getDocumentURL(elem);
	    if (documentURL == null) {
		return null;
	    }

	    SetAttribute.ListItem[] items = getOtherTargetdocItems(documentURL);
	    if (items == null) {
		return null;
	    }

	    if (minimal) {
		return new AutoCompletion.MinimalChoices(items);
	    } else {
		return new AutoCompletion.SimpleChoices(items);
	    }
	}

	protected URL getDocumentURL(Element elem)
	{
	    URL url = null;

	    Document doc = elem.getDocument();
	    if (doc != null) {
		url = doc.getSourceURL();
	    }

	    return url;
	}
    }

    /**
     * Each menu item pairs a document name with that document's location relative to documentURL,
     * and documentURL itself is left out. Entries whose location is not a valid URL are skipped.
     */
    static SetAttribute.ListItem[] getOtherTargetdocItems(URL documentURL)
    {
	String[] map = Preferences.getPreferences().getStrings("olinkedDocuments",
							       null);
     	if (map == null) {
	    return null;
	}

	int count = map.length/2;
	// Allocated for every pair, then trimmed to the j items kept. For example, with 3 pairs, one
	// being the current document and one malformed, the array ends with length 1.
	SetAttribute.ListItem[] items = new SetAttribute.ListItem[count];
	URL otherURL;
	int j = 0;

	for (int i = 0, imax = 2*count; i < imax; i += 2) {
	    try {
		otherURL = URLUtil.createURL(map[i]);
		if (!otherURL.equals(documentURL)) {
		    // Item is the name, described by the path relative
		    // to the current document.
		    items[j++] =
		    	new SetAttribute.ListItem(map[i+1], // name
		    	    URLUtil.getRawRelativePath(otherURL, documentURL));
		}
	    } catch (MalformedURLException e) {
		// Skip malformed entries.
	    }
	}

	if (j != items.length) {
	    items = (SetAttribute.ListItem[]) 
		ArrayUtil.trimToSize(items, j);
	}

	if (items.length > 1) {
	    Arrays.sort(items);
	}

	return items;
    }

    // TargetptrChoicesFactory -----------------------------------------------

    static final Name TARGETPTR_ATTR = Name.get(Namespace.NONE, "targetptr");

    public static class TargetptrChoicesFactory
	implements SetAttribute.RefChoicesFactory {
	public boolean allowAnyValue()
	{
	    return false; // Refuse values not listed in the menu.
	}

	public boolean allowWhitespace()
	{
	    return false; // Not allowed.
	}

	public AutoCompletion.Choices createChoices(Element elem, Name attrName,
					boolean minimal)
	{
	    // The document is found using the targetdoc attribute.
	    return doCreateChoices(elem, null, minimal);
	}

	public AutoCompletion.Choices createChoices(Element elem, Name attrName,
					URL documentURL, boolean minimal)
	{
	    return doCreateChoices(elem, documentURL, minimal);
	}

	/**
	 * An explicit documentURL takes priority. Otherwise the URL comes from the element's trimmed
	 * targetdoc attribute, looked up by name, and the method returns null when that attribute is
	 * missing, blank or unknown.
	 */
	private AutoCompletion.Choices doCreateChoices(
	    Element elem, URL documentURL, boolean minimal)
	{
	    URL loadedDocumentURL = null;
	    // true if we have been given a documentURL argument.
	    boolean documentURLGiven;

	    if (documentURL != null) {
		loadedDocumentURL = documentURL;
		documentURLGiven = true;
	    } else {
		String targetdoc = getTargetdoc(elem);

		if (targetdoc != null) {
		    targetdoc = targetdoc.trim();
		    if (targetdoc.length() > 0) {
			loadedDocumentURL = targetdocToURL(targetdoc);
		    }
		}

		if (loadedDocumentURL == null) {
		    return null;
		}

		documentURLGiven = false;
	    }

	    // The anonymous class can only capture final or effectively final locals, and the
	    // originals are assigned in more than one branch.
	    final URL finalLoadedDocumentURL = loadedDocumentURL;
	    final boolean finalDocumentURLGiven = documentURLGiven;

	    // Items are loaded later through SlowChoicesBase with a progress monitor, not while the
	    // menu is built.
	    return new SlowChoicesBase(minimal) {
		protected SetAttribute.ListItem[] doLoadItems(ProgressMonitor pm)
		{
		    return IDChoicesFactory.loadItems(finalLoadedDocumentURL,
		    	finalDocumentURLGiven, pm);
		}
	    };
	}

	protected String getTargetdoc(Element elem)
	{
	    return elem.getAttribute(TARGETDOC_ATTR);
	}
    }

    /**
     * Only the first pair with this name is used. If its location is not a valid URL the loop
     * still stops and null is returned.
     */
    static URL targetdocToURL(String targetdoc)
    {
	String[] map = Preferences.getPreferences().getStrings("olinkedDocuments",
							       null);
     	if (map == null) {
	    return null;
	}

	URL url = null;
	int imax = 2*(map.length/2);

	for (int i = 0; i < imax; i += 2) {
	    if (map[i+1].equals(targetdoc)) {
		try {
		    url = URLUtil.createURL(map[i]);
		} catch (MalformedURLException e) {
		}

		break;
	    }
	}

	return url;
    }
}

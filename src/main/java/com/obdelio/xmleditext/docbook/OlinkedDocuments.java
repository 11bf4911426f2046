/*
 * Manages a user preference named olinkedDocuments that maps DocBook olink target-document names
 * to document URLs, and applies it to olinks. The preference is a flat string array of pairs, with
 * a URL at each even index and its target name at the next odd index; a trailing unpaired entry is
 * ignored. The command lets the user edit this list, and resolveOlink turns an olink reference
 * into a URL. The two choices factories offer completion lists for the targetdoc and targetptr
 * attributes; the second loads IDs from the document that targetdocToURL finds for the olink's
 * targetdoc. Each method reads the preference again on every call.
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

import java.awt.Component;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;

/**
 * The <em>Olinked Documents</em> command.
 */
public final class OlinkedDocuments extends RecordableCommand
{
    public OlinkedDocuments()
    {
    }

    public boolean prepare(
        DocumentView view, String parameter, int x, int y)
    {
        return (view.getDocument() != null);
    }

    protected Object doExecute(
        DocumentView view, String parameter, int x, int y)
    {
        Preferences prefs = Preferences.getPreferences();
        final String PREF_NAME = "olinkedDocuments";
        // A missing preference is shown to the editor as an empty list.
        String[] olinkedDocuments = prefs.getStrings(PREF_NAME, null);
        if(olinkedDocuments == null) {
            olinkedDocuments = StringUtil.EMPTY_LIST;
        }

        OlinkedDocsEditor editor =
            new OlinkedDocsEditor((Component) view.getPanel());

        olinkedDocuments = editor.editOlinkedDocs(
            olinkedDocuments, view.getDocument().getSourceURL());
        // A null result from the editor leaves the preference unchanged. An empty list deletes the
        // preference, so readers see null again.
        if(olinkedDocuments != null) {
            if(olinkedDocuments.length == 0) {
                prefs.remove(PREF_NAME);
            } else {
                prefs.putStrings(PREF_NAME, olinkedDocuments);
            }
        }
        return null;
    }

    //------------------------------------------------------------------------

    /**
     * Resolves an olink of the form <i>targetdoc</i>[#<i>fragment</i>]
     * to the URL of the olinked document named <i>targetdoc</i>,
     * followed by the component-quoted fragment, if any.
     */
    public static String resolveOlink(String xlinkHref)
    {
        String url;
        String fragment;

        // The last '#' splits the reference: "guide#intro" gives the name "guide" and the fragment
        // "intro", while "guide" gives a null fragment.
        int index = xlinkHref.lastIndexOf('#');
        if(index < 0) {
            url = xlinkHref;
            fragment = null;
        } else {
            url = xlinkHref.substring(0, index);
            fragment = xlinkHref.substring(index + 1);
        }
        return resolveOlink(url, fragment);
    }

    /**
     * Resolves the olinked document named <code>url</code> to its URL,
     * followed by the component-quoted <code>fragment</code>, if any.
     * Returns "-" when no olinked documents have been configured.
     */
    public static String resolveOlink(String url, String fragment)
    {
        Preferences prefs = Preferences.getPreferences();
        String OLINK_KEY = "olinkedDocuments";
        String[] olinks = prefs.getStrings(OLINK_KEY, null);

        // With no documents configured, the result is "-" rather than an exception.
        if(olinks == null) {
            return "-";
        }

        // Pairs are scanned in order and the first whose name equals url wins. An unknown name
        // ends in the exception below, even when the list is present but empty.
        int length = olinks.length / 2;
        for(int i = 0, n = length * 2; i < n; i += 2) {
            if(olinks[i + 1].equals(url)) {
                // An empty fragment counts as no fragment, so "guide#" resolves to the bare URL.
                if(fragment == null || fragment.length() == 0) {
                    return olinks[i];
                }

                url = olinks[i];

                // For a pair ("file:/docs/guide.xml", "guide") and fragment "intro", the result is
                // that URL, then '#', then "intro" as quoted by URIComponent.quoteFragment.
                StringBuilder builder = new StringBuilder(url);
                builder.append('#');
                builder.append(URIComponent.quoteFragment(fragment));
                return builder.toString();
            }
        }

        throw new RuntimeException(
            "don't find document named '" + url + "'");
    }

    /////////////////////////////////////////////////////////////////////

    static final Name TARGETDOC_ATTR = Name.get(Namespace.NONE, "targetdoc");
    static final Name TARGETPTR_ATTR = Name.get(Namespace.NONE, "targetptr");

    /**
     * Offers the configured target names, except the one for the current document, as the only
     * values for a targetdoc attribute.
     */
    public static final class TargetdocChoicesFactory
        implements SetAttribute.ChoicesFactory
    {
        public TargetdocChoicesFactory()
        {
        }

        /**
         * Values outside the offered list and values containing whitespace are both refused.
         */
        public boolean allowAnyValue() {
            return false;
        }

        public boolean allowWhitespace() {
            return false;
        }

        public AutoCompletion.Choices createChoices(
            Element element, Name attrName, boolean minimal)
        {
            // No choices are offered when the element is not in a document or its document has no
            // source URL, because the items are built relative to that URL.
            URL url = getDocumentURL(element);
            if(url == null) {
                return null;
            }

            SetAttribute.ListItem[] items = getOtherTargetdocItems(url);
            if(items == null) {
                return null;
            }
            // minimal selects MinimalChoices rather than SimpleChoices over the same items.
            if(minimal) {
                return new AutoCompletion.MinimalChoices(items);
            } else {
                return new AutoCompletion.SimpleChoices(items);
            }
        }

        /**
         * Being protected, this can be overridden to supply the document URL differently.
         */
        protected URL getDocumentURL(Element element)
        {
            URL url = null;

            Document document = element.getDocument();
            if(document != null) {
                url = document.getSourceURL();
            }

            return url;
        }
    }

    /**
     * Builds one item per configured pair whose URL differs from documentURL. Each item is
     * labelled with the target name and holds the path of its URL relative to documentURL. Returns
     * null when nothing is configured, and can return an empty array when every entry is skipped.
     */
    static SetAttribute.ListItem[] getOtherTargetdocItems(URL documentURL)
    {
        Preferences prefs = Preferences.getPreferences();
        final String PREF_NAME = "olinkedDocuments";
        String[] olinkedDocuments = prefs.getStrings(PREF_NAME, null);
        if(olinkedDocuments == null) {
            return null;
        }

        int count = 0;
        int pairCount = olinkedDocuments.length / 2;
        SetAttribute.ListItem[] items =
            new SetAttribute.ListItem[pairCount];

        for(int i = 0, n = pairCount * 2; i < n; i += 2) {
            URL url;

            // Entries whose URL string is malformed are skipped, leaving fewer items than
            // pairCount.
            try {
                url = URLUtil.createURL(olinkedDocuments[i]);
            } catch(MalformedURLException e) {
                continue;
            }

            if(!url.equals(documentURL)) {
                SetAttribute.ListItem item = new SetAttribute.ListItem(
                    olinkedDocuments[i + 1], // label == targetdoc
                    URLUtil.getRawRelativePath(url, documentURL));
                items[count++] = item;
            }
        }

        if(count != items.length) {
            items =
                ArrayUtil.trimToSize(items, count);
        }

        // Sorting uses the items' own natural ordering.
        if(items.length > 1) {
            Arrays.sort(items);
        }

        return items;
    }

    /**
     * Offers the IDs of a target document as values for targetptr. The document is either passed
     * in directly or found from the olink's targetdoc attribute.
     */
    public static class TargetptrChoicesFactory
        implements SetAttribute.RefChoicesFactory
    {
        public TargetptrChoicesFactory()
        {
        }

        public boolean allowAnyValue() {
            return false;
        }

        public boolean allowWhitespace() {
            return false;
        }

        public AutoCompletion.Choices createChoices(
            Element olink, Name targetptrAttr, boolean minimal)
        {
            return doCreateChoices(olink, null, minimal);
        }

        public AutoCompletion.Choices createChoices(
            Element olink, Name targetptrAttr, URL refDocumentURL,
            boolean minimal)
        {
            return doCreateChoices(olink, refDocumentURL, minimal);
        }

        /**
         * When refU is given, IDs come from that URL and excludeOtherURLs is set. Otherwise the
         * trimmed targetdoc is looked up with targetdocToURL, and a missing, blank or unresolved
         * name yields null.
         */
        private AutoCompletion.Choices doCreateChoices(
            Element olink, URL refU, boolean minimal)
        {
            URL url = null;
            boolean sameDocument = false;

            if(refU != null) {
                url = refU;
                sameDocument = true;
            } else {
                String targetdoc = getTargetdoc(olink);

                if(targetdoc != null && (targetdoc = targetdoc.trim()).length() > 0) {
                    url = targetdocToURL(targetdoc);
                }

                if(url == null) {
                    return null;
                }
            }

            // Final copies let the anonymous class capture these values.
            final URL finalDocURL = url;
            final boolean excludeOtherURLs = sameDocument;

            // The IDs are not read here; they are read only in doLoadItems, which passes its
            // progress monitor to IDChoicesFactory.loadItems.
            return new SlowChoicesBase(minimal) {
                protected SetAttribute.ListItem[] doLoadItems(
                    ProgressMonitor mon) {
                    return IDChoicesFactory.loadItems(
                        finalDocURL, excludeOtherURLs, mon);
                }
            };
        }

        protected String getTargetdoc(Element element)
        {
            return element.getAttribute(TARGETDOC_ATTR);
        }
    }

    /**
     * Returns the URL of the first pair named targetdoc. It returns null when nothing is
     * configured, when no name matches, or when the matching URL is malformed; a malformed match
     * stops the search without trying later pairs.
     */
    static URL targetdocToURL(String targetdoc)
    {
        URL url = null;

        Preferences prefs = Preferences.getPreferences();
        final String PREF_NAME = "olinkedDocuments";
        String[] olinkedDocuments = prefs.getStrings(PREF_NAME, null);

        if(olinkedDocuments != null) {
            // The bound 2 * (length / 2) skips a trailing unpaired entry.
            for(int i = 0; i < 2 * (olinkedDocuments.length / 2); i += 2) {
                if(olinkedDocuments[i + 1].equals(targetdoc)) {
                    try {
                        url = URLUtil.createURL(olinkedDocuments[i]);
                    } catch(MalformedURLException e) {
                        url = null;
                    }
                    break;
                }
            }
        }

        return url;
    }
}

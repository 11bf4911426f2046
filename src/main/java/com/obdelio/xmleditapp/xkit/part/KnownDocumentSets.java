package com.obdelio.xmleditapp.xkit.part;

import com.obdelio.util.ArrayUtil;
import com.obdelio.util.ObjectUtil;
import com.obdelio.util.Preferences;
import com.obdelio.util.StringUtil;
import com.obdelio.util.URIComponent;
import com.obdelio.util.URLUtil;
import com.obdelio.util.XMLText;
import com.obdelio.xmleditapp.docset.DocumentSet;
import com.obdelio.xmleditapp.kit.App;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;

public final class KnownDocumentSets
{
    /**
     * URLs are matched by absolutePrefix, the member directory, and by suffix. relativePrefix, the
     * directory relative to the specification, is used only for text output and equality.
     */
    public static final class MemberPattern
    {
        public final String absolutePrefix;
        public final String relativePrefix;
        public final String suffix;

        public MemberPattern(String absolutePrefix,
                             String relativePrefix, String suffix)
        {
            this.absolutePrefix = absolutePrefix;
            this.relativePrefix = relativePrefix;
            this.suffix = suffix;
        }

        /**
         * Builds a pattern from one member's path relative to the specification, keeping its
         * parent part and its "."-prefixed extension. Returns null when the relative path or the
         * member's parent URL is unavailable, or when there is neither a parent part nor an
         * extension.
         */
        public static MemberPattern create(URL memberURL, URL specificationURL)
        {
            MemberPattern pattern = null;

            final boolean EXTERNAL = true;

            String relativePath =
                URLUtil.getRawRelativePath(memberURL, specificationURL);

            if (relativePath != null) {
                String relativePrefix =
                    URIComponent.getRawParentPath(relativePath, EXTERNAL);
                // The extension gets its dot so that suffix matching cannot hit names that merely
                // end in the same letters.
                String suffix = URIComponent.getRawExtension(relativePath);
                if (suffix != null) {
                    suffix = '.' + suffix;
                }

                if (relativePrefix == null && suffix == null) {
                    // Nothing to match on.
                } else {
                    String absolutePrefix = null;
                    URL parentURL = URLUtil.getParent(memberURL);
                    if (parentURL != null) {
                        absolutePrefix = parentURL.toExternalForm();
                    }

                    if (absolutePrefix != null) {
                        pattern = new MemberPattern(absolutePrefix,
                                                    relativePrefix, suffix);
                    }
                }
            }

            return pattern;
        }

        public static MemberPattern parse(String text, URL specificationURL)
        {
            // text is absolute or relative.
            
            String relativePrefix;
            String suffix;

            int i = text.lastIndexOf('/');
            if (i < 0) {
                relativePrefix = null;
                suffix = text;
            } else {
                relativePrefix = text.substring(0, i + 1);
                suffix = text.substring(i + 1);
            }
            
            if (suffix.startsWith("*.")) {
                suffix = suffix.substring(1);
            } else if (suffix.startsWith("*")) {
                suffix = null;
            }

            String absolutePrefix = null;
            try {
                // Each '*' becomes '_' so the text can form a URL resolved against the
                // specification URL; only that URL's parent is kept, as absolutePrefix.
                URL parentURL = URLUtil.getParent(
                    URLUtil.createURL(specificationURL,
                                      text.replace('*', '_')));
                if (parentURL != null) {
                    absolutePrefix = parentURL.toExternalForm();
                }
            } catch (MalformedURLException e) {
            }

            // Returns null for a bare "*", which leaves nothing to match on, or when no absolute
            // directory could be derived, which includes a malformed URL.
            return
                (relativePrefix == null && suffix == null ||
                 absolutePrefix == null)?
                null :
                new MemberPattern(absolutePrefix, relativePrefix, suffix);
        }

        /**
         * Only files directly inside absolutePrefix's directory match, not files in its
         * subdirectories. Example: with absolutePrefix "file:/d/ch/" and suffix ".xml",
         * "file:/d/ch/a.xml" has its last '/' at index 10, so 11 equals the prefix length and the
         * URL matches. "file:/d/ch/sub/a.xml" fails the length test.
         */
        public boolean matches(String urlString)
        {
            if (suffix != null && !urlString.endsWith(suffix)) {
                return false;
            }

            int i = urlString.lastIndexOf('/');
            if (i < 0) {
                return false;
            }

            // The directory part of the URL, up to its last "/", must equal
            // absolutePrefix, compared case-sensitively.
            return absolutePrefix.length() == i + 1 &&
                absolutePrefix.regionMatches(false, 0, urlString, 0, i + 1);
        }

        /**
         * Equality and hash ignore absolutePrefix, so the HashSet in add keeps one pattern per
         * relative prefix and suffix.
         */
        @Override
        public int hashCode()
        {
            int code = 0;
            if (relativePrefix != null) {
                code ^= relativePrefix.hashCode();
            }
            if (suffix != null) {
                code ^= suffix.hashCode();
            }
            return code;
        }

        @Override
        public boolean equals(Object other)
        {
            if (other == null || !(other instanceof MemberPattern)) {
                return false;
            }

            MemberPattern otherMP = (MemberPattern) other;

            return
                ObjectUtil.equals(this.relativePrefix, otherMP.relativePrefix) &&
                ObjectUtil.equals(this.suffix, otherMP.suffix);
        }

        @Override
        public String toString()
        {
            StringBuilder buf = new StringBuilder();

            if (relativePrefix != null) {
                buf.append(relativePrefix);
            }
            buf.append('*');
            if (suffix != null) {
                buf.append(suffix);
            }

            return buf.toString();
        }
    }

    public static final class Entry
    {
        public final URL specificationURL;
        public final MemberPattern[] memberPatterns;

        public Entry(URL specificationURL, MemberPattern[] memberPatterns)
        {
            this.specificationURL = specificationURL;
            this.memberPatterns = memberPatterns;
        }

        public static Entry parse(String text)
        {
            String[] patterns = StringUtil.split(text, ';');

            int count = patterns.length;
            if (count == 0) {
                return null;
            }

            URL specificationURL = null;

            String pattern;

            pattern = patterns[0].trim();
            if (pattern.length() > 0) {
                try {
                    specificationURL = URLUtil.createURL(pattern);
                } catch (MalformedURLException e) {
                }
            }
            if (specificationURL == null) {
                return null;
            }

            MemberPattern[] memberPatterns = new MemberPattern[count - 1];

            for (int i = 1; i < count; ++i) {
                pattern = patterns[i].trim();
                MemberPattern mp = MemberPattern.parse(pattern, specificationURL);
                if (mp == null) {
                    return null;
                }
                memberPatterns[i - 1] = mp;
            }

            return new Entry(specificationURL, memberPatterns);
        }

        /**
         * Entries are equal when their specification URLs are, whatever their patterns, which lets
         * add replace an older entry for the same set.
         */
        @Override
        public boolean equals(Object other)
        {
            if (other == null || !(other instanceof Entry)) {
                return false;
            }

            Entry otherEntry = (Entry) other;
            return this.specificationURL.equals(otherEntry.specificationURL);
        }

        @Override
        public String toString()
        {
            StringBuilder buf = new StringBuilder();

            buf.append(specificationURL.toExternalForm());

            for (MemberPattern mp : memberPatterns) {
                buf.append(';');
                buf.append(mp.toString());
            }

            return buf.toString();
        }

        /**
         * Builds a Swing HTML label: the escaped specification label in bold, then a blank line
         * and one small line per pattern.
         */
        public String toHTMLLabel()
        {
            StringBuilder buf = new StringBuilder("<html>");

            buf.append("<b style=\"font-size: 90%\">");
            XMLText.escapeXML(URLUtil.toLabel(specificationURL), buf);
            buf.append("</b>");

            if (memberPatterns.length > 0) {
                buf.append("<br>\n");
            }

            for (MemberPattern mp : memberPatterns) {
                buf.append("<br>\n<small>");
                XMLText.escapeXML(mp.toString(), buf);
                buf.append("</small>");
            }

            return buf.toString();
        }
    }

    private final static String PREF_KEY = "knownDocumentSets";

    public static KnownDocumentSets getKnownDocumentSets(App app)
    {
        return (KnownDocumentSets) app.getProperty("knownDocumentSets");
    }

    /* KnownDocumentSets */

    private final App app;

    /**
     * Held newest first. It is never null after construction, because loadEntries always returns
     * an array and setEntries turns null into an empty array.
     */
    private Entry[] entries;

    public KnownDocumentSets(App app)
    {
        this.app = app;
        app.putProperty("knownDocumentSets", this);

        entries = loadEntries(app.getPreferences());
    }

    /**
     * Adds the specified DocumentSet to the list of remembered known sets
     * and saves this list to the preferences.
     * <p>
     *
     * @return null if the DocumentSet has no specification URL.
     */
    public Entry add(DocumentSet docSet)
    {
        URL specificationURL = docSet.getSpecificationURL();
        if (specificationURL == null) {
            return null;
        }

        // Member patterns go into a set, so members sharing a directory and extension yield a
        // single pattern.
        HashSet<MemberPattern> patterns = new HashSet<MemberPattern>();

        URL[] memberURLs = docSet.getMemberURLs();
        if (memberURLs != null) {
            for (URL memberURL : memberURLs) {
                MemberPattern mp = MemberPattern.create(memberURL,
                                                        specificationURL);
                if (mp != null) {
                    patterns.add(mp);
                }
            }
        }

        MemberPattern[] memberPatterns = new MemberPattern[patterns.size()];
        patterns.toArray(memberPatterns);

        Entry entry = new Entry(specificationURL, memberPatterns);

        // Trimming to 19, then removing any older entry for the same specification, then
        // prepending, keeps at most 20 entries with the newest at the front. If the older
        // duplicate was the last entry, the trim drops it.
        while (entries.length >= 20) { // too many
            entries = ArrayUtil.removeAt(entries, entries.length - 1);
        }

        int i = ArrayUtil.indexOf(entries, entry);
        if (i >= 0) {
            entries = ArrayUtil.removeAt(entries, i);
        }

        entries = ArrayUtil.prepend(entries, entry);

        // Every add saves the full list to the preferences.
        saveEntries(entries, app.getPreferences());

        return entry;
    }

    /**
     * Returns, in list order, every entry whose specification URL equals url or any of whose
     * patterns matches it. Returns null rather than an empty array when nothing matches.
     */
    public Entry[] find(URL url)
    {
        String urlString = url.toExternalForm();

        Entry[] found = null;

        for (Entry entry : entries) {
            Entry newFound = null;

            if (url.equals(entry.specificationURL)) {
                newFound = entry;
            } else {
                for (MemberPattern mp : entry.memberPatterns) {
                    if (mp.matches(urlString)) {
                        newFound = entry;
                        break;
                    }
                }
            }

            if (newFound != null) {
                if (found == null) {
                    found = new Entry[] {newFound};
                } else {
                    found = ArrayUtil.append(found, newFound);
                }
            }
        }

        return found;
    }

    /**
     * Returns the field itself, so callers see the live list.
     */
    public Entry[] getEntries()
    {
        return entries;
    }

    /**
     * Only replaces the list in memory; saveEntries must be called to store it.
     */
    public void setEntries(Entry[] value)
    {
        if (value == null) {
            value = new Entry[0];
        }

        entries = value;
    }

    /* Static methods */

    public static Entry[] loadEntries(Preferences preferences)
    {
        // Strings that fail Entry.parse are skipped, so a damaged preference loses only those
        // entries.
        ArrayList<Entry> list = new ArrayList<Entry>();

        String[] patterns = preferences.getStrings(PREF_KEY, null); // no default

        if (patterns != null) {
            for (String pattern : patterns) {
                Entry entry = Entry.parse(pattern);
                if (entry != null) {
                    list.add(entry);
                }
            }
        }

        Entry[] entries = new Entry[list.size()];
        list.toArray(entries);

        return entries;
    }

    /**
     * Stores each entry's toString form under PREF_KEY, in list order.
     */
    public static void saveEntries(Entry[] entries, Preferences preferences)
    {
        String[] patterns = new String[entries.length];
        for (int i = 0, n = patterns.length; i < n; ++i) {
            patterns[i] = entries[i].toString();
        }

        preferences.putStrings(PREF_KEY, patterns);
    }
}

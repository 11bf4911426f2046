/*
 * Holds the SFTP servers whose private keys are known, each given by host, optional port, user
 * name, key file and optional key password. Entries are stored in Preferences as an array of
 * colon-separated strings under "sftpPublicKeys.entries". loadEntries parses them and skips bad
 * ones, and saveEntries formats them. An instance keeps a map keyed by host and port, replaced
 * wholesale by setEntries and read under the instance lock.
 */
package com.obdelio.xmleditext.ftp_vdrive;

import com.obdelio.netutil.PasswordUtil;
import com.obdelio.util.ArrayUtil;
import com.obdelio.util.Preferences;
import com.obdelio.util.StringUtil;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;

class SFTPPublicKeys
{
    /**
     * Identity, hashing and ordering use only host and port; the other fields are payload.
     */
    public static final class Entry implements Comparable<Entry>
    {
        /**
         * Parses five colon-separated fields: host, port, user, key file, password. Any other
         * field count, an empty host, user or key file, a non-numeric port, or a password that
         * fails to unescape gives null. Example: "srv:22:user:/keys/id:" yields port 22 and no
         * password.
         */
        public static Entry parse(String spec)
        {
            String[] fields = StringUtil.split(spec, ':');

            if (fields.length != 5)
                return null;

            String host = fields[0].trim();
            if (host.length() == 0)
                return null;
            host = unescapeField(host);

            // An empty port field means unspecified (-1); "0" or a negative number is also turned
            // into -1 by the constructor.
            int port = -1;
            String portSpec = fields[1].trim();
            if (portSpec.length() > 0) {
                try {
                    port = Integer.parseInt(portSpec);
                } catch (NumberFormatException e) {
                    return null;
                }
            }

            String userName = fields[2].trim();
            if (userName.length() == 0)
                return null;
            userName = unescapeField(userName);

            String privateKeyFilePath = fields[3].trim();
            if (privateKeyFilePath.length() == 0)
                return null;
            File privateKeyFile = new File(unescapeField(privateKeyFilePath));

            String privateKeyPassword = null;
            String privateKeyPasswordSpec = fields[4].trim();
            if (privateKeyPasswordSpec.length() > 0) {
                privateKeyPassword =
                    PasswordUtil.unescapePassword(privateKeyPasswordSpec);
                if (privateKeyPassword == null)
                    return null;
            }

            return new Entry(host, port, userName,
                             privateKeyFile, privateKeyPassword);
        }

        private static String unescapeField(String field)
        {
            // Reverses escapeField, turning each backslash-072 sequence back into a colon.
            if (field.indexOf("\\072") >= 0)
                field = StringUtil.replaceAll(field, "\\072", ":");

            return field;
        }

        private static String escapeField(String field)
        {
            // Colons inside a field would be taken as separators by parse, so they are written as
            // backslash-072.
            if (field.indexOf(':') >= 0)
                field = StringUtil.replaceAll(field, ":", "\\072");

            return field;
        }

        public final String host;
        public final int port;
        public final String userName;
        public final File privateKeyFile;
        public final String privateKeyPassword;

        /**
         * @param privateKeyPassword "" and null are equivalent.
         */
        public Entry(String host, int port, String userName,
                     File privateKeyFile, String privateKeyPassword)
        {
            this.host = host;

            // Normalizing every non-positive port to -1 makes 0, negative and unspecified ports
            // equal in equals, hashCode and compareTo.
            if (port <= 0)
                port = -1;
            this.port = port;

            this.userName = userName;

            this.privateKeyFile = privateKeyFile;

            if (privateKeyPassword != null && privateKeyPassword.length() == 0)
                privateKeyPassword = null;
            this.privateKeyPassword = privateKeyPassword;
        }

        public int hashCode() 
        {
            return host.hashCode() ^ port;
        }

        public boolean equals(Object obj)
        {
            if (obj == null || !(obj instanceof Entry))
                return false;

            Entry e = (Entry)obj;
            // Because other fields are ignored, a probe built with null user, file and password
            // finds the stored entry.
            return host.equals(e.host) && port == e.port;
        }

        public int compareTo(Entry that)
        {
            // Equal hosts sort by port, so an unspecified port (-1) sorts before any explicit one.
            if (this.host.equals(that.host))
                return this.port - that.port;
            else
                return this.host.compareTo(that.host);
        }

        // For use in Java UI.
        public String toString()
        {
            if (port > 0) {
                StringBuilder buf = new StringBuilder();
                buf.append(host);
                buf.append(':');
                buf.append(port);
                
                return buf.toString();
            } else
                return host;
        }

        public String format()
        {
            StringBuilder buf = new StringBuilder();
            format(buf);

            return buf.toString();
        }

        /**
         * Writes the form parse reads, e.g. host "srv", no port, user "u", file "/k" and no
         * password give "srv::u:/k:".
         */
        public void format(StringBuilder buf)
        {
            buf.append(escapeField(host));

            buf.append(':');
            if (port > 0)
                buf.append(port);

            buf.append(':');
            buf.append(escapeField(userName));

            buf.append(':');
            buf.append(escapeField(privateKeyFile.getPath()));

            buf.append(':');
            if (privateKeyPassword != null)
                buf.append(PasswordUtil.escapePassword(privateKeyPassword));
        }
    }

    public static final Entry[] NO_ENTRIES = new Entry[0];

    public static SFTPPublicKeys loadFromPreferences(Preferences pref)
    {
        return new SFTPPublicKeys(loadEntries(pref));
    }

    public static Entry[] loadEntries(Preferences pref)
    {
        Entry[] entries = NO_ENTRIES;

        // Specs that fail to parse are dropped; the valid ones are compacted to the front and the
        // array is trimmed to their count.
        String[] entrySpecs = pref.getStrings("sftpPublicKeys.entries", null);
        if (entrySpecs != null && entrySpecs.length > 0) {
            entries = new Entry[entrySpecs.length];

            // Handle invalid entrySpecs.
            int count = 0;
            for (int i = 0; i < entrySpecs.length; ++i) {
                Entry entry = Entry.parse(entrySpecs[i]);
                if (entry != null)
                    entries[count++] = entry;
            }

            if (count > 0)
                entries = ArrayUtil.trimToSize(entries, count);
            else
                entries = NO_ENTRIES;
        }

        return entries;
    }

    public SFTPPublicKeys(Entry[] entries)
    {
        setEntries(entries);
    }

    public synchronized void setEntries(Entry[] entries)
    {
        // For entries with the same host and port, put keeps the first key but stores the later
        // entry as value, so the later one is returned.
        entrySet = new HashMap<Entry, Entry>();
        if (entries != null) {
            for (int i = 0; i < entries.length; ++i) {
                Entry entry = entries[i];
                entrySet.put(entry, entry);
            }
        }
    }

    public synchronized Entry getEntry(String host, int port)
    {
        // Normalized the same way as in the constructor so the probe matches stored keys.
        if (port <= 0)
            port = -1;

        return entrySet.get(new Entry(host, port, null, null, null));
    }

    public synchronized Entry[] getEntries()
    {
        Entry[] entries = new Entry[entrySet.size()];
        entrySet.values().toArray(entries);

        // Map values come in hash order, so they are sorted into (host, port) order.
        if (entries.length > 1)
            Arrays.sort(entries);

        return entries;
    }

    public synchronized Entry removeEntry(String host, int port)
    {
        if (port <= 0)
            port = -1;

        return entrySet.remove(new Entry(host, port, null, null, null));
    }

    public void saveToPreferences(Preferences pref)
    {
        saveEntries(getEntries(), pref);
    }

    /**
     * Stored in the given array order, one formatted spec per entry.
     */
    public static void saveEntries(Entry[] entries, Preferences pref)
    {
        String[] entrySpecs = new String[entries.length];
        for (int i = 0; i < entries.length; ++i)
            entrySpecs[i] = entries[i].format();

        pref.putStrings("sftpPublicKeys.entries", entrySpecs);
    }

    private HashMap<Entry, Entry> entrySet;
}

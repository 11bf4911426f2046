package com.obdelio.xml.load;

import com.obdelio.util.URLUtil;
import com.obdelio.xml.validate.SubDocumentType;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A SubDocumentTypeCache which keeps the most recently used
 * SubDocumentTypes in memory and all the serializable ones in a directory,
 * one file per SubDocumentType, so that they survive the process.
 */
public final class SubDocumentTypeCacheImpl
    implements SubDocumentTypeCache
{
    /**
     * Number of SubDocumentTypes kept in memory.
     */
    public final int capacity;

    /**
     * Directory containing the serialized SubDocumentTypes; null when they are kept in memory
     * only (no user preferences directory).
     */
    public final File cacheDir;

    /**
     * The key is serialized with the type, so a file reached through a colliding name can be
     * rejected.
     */
    private static final class Entry
        implements Serializable
    {
        private static final long serialVersionUID = 1L;

        final String key;
        final URL[] sourceURLs;
        final long[] lastModified;
        final SubDocumentType type;

        Entry(String key, URL[] sourceURLs, SubDocumentType type)
        {
            this.key = key;
            this.sourceURLs = sourceURLs;
            this.type = type;
            // Dates are recorded at caching time. isUpToDate needs exact equality, so any change,
            // even to an older date, makes the entry stale.
            lastModified = new long[sourceURLs.length];
            for (int i = 0; i < sourceURLs.length; ++i) {
                lastModified[i] = URLUtil.lastModified(sourceURLs[i]);
            }
        }

        boolean isUpToDate()
        {
            for (int i = 0; i < sourceURLs.length; ++i) {
                if (URLUtil.lastModified(sourceURLs[i]) != lastModified[i]) {
                    return false;
                }
            }
            return true;
        }

        boolean isLoadedFrom(URL[] urls)
        {
            for (URL url : urls) {
                if (Arrays.asList(sourceURLs).contains(url)) {
                    return true;
                }
            }
            return false;
        }
    }

    private final LinkedHashMap<String, Entry> entries;

    /**
     * @param capacity number of SubDocumentTypes kept in memory
     * @param cacheDir directory where SubDocumentTypes are serialized;
     *   created if it does not exist; null to keep them in memory only
     * @exception IOException if <code>cacheDir</code> cannot be created
     */
    public SubDocumentTypeCacheImpl(final int capacity, File cacheDir)
        throws IOException
    {
        // The directory test comes first because mkdirs returns false for a directory that already
        // exists.
        if (cacheDir != null && !cacheDir.isDirectory() && !cacheDir.mkdirs()) {
            throw new IOException(Msg.msg("cannotCreateDir", cacheDir));
        }

        this.capacity = capacity;
        this.cacheDir = cacheDir;
        // The map is access-ordered, so get moves an entry to the end and the eldest is the least
        // recently used. With capacity 2, putting A and B, getting A and then putting C evicts B.
        // With capacity 0, every put evicts at once, so only disk files serve.
        entries = new LinkedHashMap<String, Entry>(16, 0.75f, true) {
            protected boolean removeEldestEntry(Map.Entry<String, Entry> e) {
                return size() > capacity;
            }
        };
    }

    public synchronized SubDocumentType getSubDocumentType(String key)
    {
        Entry entry = entries.get(key);
        if (entry == null) {
            // On a memory miss the disk file is read and promoted into memory.
            entry = read(key);
            if (entry == null) {
                return null;
            }
            entries.put(key, entry);
        }

        // A stale entry is dropped from memory and from disk, so it stays absent until cached
        // again.
        if (!entry.isUpToDate()) {
            entries.remove(key);
            if (cacheDir != null) {
                cacheFile(key).delete();
            }
            return null;
        }

        return entry.type;
    }

    public synchronized void cacheSubDocumentType(String key,
                                                  SubDocumentType type,
                                                  URL[] sourceURLs)
    {
        Entry entry = new Entry(key, sourceURLs, type);
        entries.put(key, entry);

        // A type that is not serializable lives in memory only and is lost when evicted.
        if (cacheDir != null && type instanceof Serializable) {
            File file = cacheFile(key);
            try {
                ObjectOutputStream out = new ObjectOutputStream(
                    new BufferedOutputStream(new FileOutputStream(file)));
                try {
                    out.writeObject(entry);
                } finally {
                    // The stream is closed in finally so the file is released before the catch
                    // deletes it.
                    out.close();
                }
            } catch (IOException e) {
                // Not serializable after all (e.g. a non-serializable part):
                // kept in memory only.
                file.delete();
            }
        }
    }

    public synchronized void uncacheSubDocumentTypes(URL[] sourceURLs)
    {
        Iterator<Entry> iter = entries.values().iterator();
        while (iter.hasNext()) {
            Entry entry = iter.next();
            if (sourceURLs == null || entry.isLoadedFrom(sourceURLs)) {
                iter.remove();
            }
        }

        // listFiles gives null when the directory is missing or cannot be read. In that case only
        // memory is cleared.
        File[] files = (cacheDir != null) ? cacheDir.listFiles() : null;
        if (files == null) {
            return;
        }
        for (File file : files) {
            // Files without the ".ser" suffix are left alone.
            if (!file.getName().endsWith(".ser")) {
                continue;
            }
            if (sourceURLs == null) {
                file.delete();
            } else {
                // A file's sources are known only after deserializing it, so selective removal
                // reads every file. Unreadable files are deleted by read.
                Entry entry = read(file);
                if (entry == null || entry.isLoadedFrom(sourceURLs)) {
                    file.delete();
                }
            }
        }
    }

    private Entry read(String key)
    {
        if (cacheDir == null) {
            return null;
        }
        File file = cacheFile(key);
        if (!file.isFile()) {
            return null;
        }

        Entry entry = read(file);
        // Two keys having the same digest is very unlikely but possible.
        return (entry != null && entry.key.equals(key)) ? entry : null;
    }

    private static Entry read(File file)
    {
        try {
            ObjectInputStream in = new ObjectInputStream(
                new BufferedInputStream(new FileInputStream(file)));
            try {
                return (Entry) in.readObject();
            } finally {
                in.close();
            }
        } catch (Exception e) {
            // Corrupt or obsolete (e.g. written by another version).
            file.delete();
            return null;
        }
    }

    private File cacheFile(String key)
    {
        StringBuilder name = new StringBuilder();
        try {
            // The file name is the hex SHA-1 of the key: 20 bytes give 40 digits plus ".ser".
            // Names cannot collide with other keys except by digest collision, which read(String)
            // checks.
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(
                key.getBytes(StandardCharsets.UTF_8));
            for (byte b : digest) {
                // The high nibble comes first. Masking keeps negative bytes in 0..15, so byte -1
                // gives "ff".
                name.append(Character.forDigit((b >> 4) & 0xF, 16));
                name.append(Character.forDigit(b & 0xF, 16));
            }
        } catch (NoSuchAlgorithmException e) {
            // As a fallback the name is the hex hashCode, which collides more easily. The key
            // check in read(String) still applies.
            name.append(Integer.toHexString(key.hashCode()));
        }
        name.append(".ser");
        return new File(cacheDir, name.toString());
    }
}

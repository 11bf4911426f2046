package com.obdelio.xmledit.styledgadget;

import com.obdelio.guiutil.AWTUtil;

import java.awt.Font;
import java.util.HashMap;
import java.util.Iterator;

/**
 * A font plus its specification (family, style and size).
 *
 * <p>This class allows to keep track of the specification {@link
 * #family family}, {@link #style style} and {@link #size size}
 * of java.awt.Font's.
 *
 * @see java.awt.Font
 */
public final class FontSpec
{
// <editor-fold defaultstate="collapsed" desc="Entry">

    private static final class Entry
    {
        /**
         * Mutable so that one instance can be reused as a lookup probe.
         */
        public String family;
        public int style;
        public int size;

        public Entry(String aFamily, int aStyle, int aSize)
        {
            family = aFamily;
            style = aStyle;
            size = aSize;
        }

        @Override
        public int hashCode()
        {
            // Different keys can share a hash: style 1 size 10 and style 0 size 11 both give
            // family hash ^ 11. equals tells them apart. family must not be null, since it is
            // dereferenced here and in equals.
            return family.hashCode() ^ style ^ size;
        }

        @Override
        public boolean equals(Object object)
        {
            if (object != null && object instanceof Entry)
            {
                Entry other = (Entry) object;
                return other.family.equals(family) &&
                    other.style == style && other.size == size;
            }
            else
            {
                return false;
            }
        }

        @Override
        public String toString()
        {
            StringBuilder buf = new StringBuilder("FontSpec.Entry[family=");
            buf.append(family);
            buf.append(",style=");
            buf.append(style);
            buf.append(",size=");
            buf.append(size);
            buf.append(']');
            return buf.toString();
        }
    }

// </editor-fold>
// <editor-fold defaultstate="collapsed" desc="static">

    private static final Object lock;

    // Re-used instance. Used in fetch() to look up the FontSpec
    // with key (family, style, size). lock MUST be acquired before
    // using probe!
    private static final Entry probe;

    // Key: (family, style, size) as passed to get().
    private static final HashMap<Entry, FontSpec> cache;

    // Re-used instance. Used in aliased() to look up the family and
    // style actually passed to the AWT Font.
    private static final Entry alias;

    // See putDefaultAliasEntries().
    // Never emptied.
    private static final HashMap<Entry, Entry> aliases;

    public static final int DEFAULT_FONT_SIZE = 10;

    private static int CSS_RESOLUTION;

    static
    {
        lock = new Object();

        // Its initial field values are never used, because fetch() overwrites all three before
        // each lookup.
        probe = new Entry(null, 0, 1);

        cache = new HashMap<Entry, FontSpec>();

        // size stays 1, matching the size putAliasEntry() gives every key.
        alias = new Entry(null, 0, 1);

        aliases = new HashMap<Entry, Entry>();
        // Must run after aliases is created.
        putDefaultAliasEntries();
    }

    /*
     * Translates the CSS generic font families serif, sans-serif and
     * monospace to the Java logical font families Serif, SansSerif
     * and Monospaced, for all four styles.
     */
    private static void putDefaultAliasEntries()
    {
        String[] aliasList = {
            "serif",      "Serif",     // serif
            "sans-serif", "SansSerif", // sans-serif
            "monospace",  "Monospaced" // monospaced
        };
        int pl = Font.PLAIN;
        int it = Font.ITALIC;
        int bo = Font.BOLD;
        int bi = Font.BOLD | Font.ITALIC;

        int[] styleList = { pl, it, bo, bi };

        // aliasList holds pairs: CSS name, then Java logical name.
        for (int i=0; i<aliasList.length; i+=2)
        {
            String base = aliasList[i];
            String replacement = aliasList[i+1];

            for (int style : styleList)
            {
                putAliasEntry(base, style, replacement, style);
            }
        }
    }

    private static void putAliasEntry(
        String base, int baseStyle,
        String replacement, int replacementStyle)
    {
        // Size is always 1, so alias keys differ only by family and style.
        Entry key = new Entry(base, baseStyle, 1);
        Entry value = new Entry(replacement, replacementStyle, 1);
        aliases.put(key, value);
    }

    /**
     * Aliases family so that it is translated into aliasFamily,
     * for all four styles (each style being mapped to the same style).
     *
     * @param family the font family to be aliased.
     * @param aliasFamily the font family actually used.
     */
    public static void alias(String family, String aliasFamily)
    {
        alias(family, Font.PLAIN,  aliasFamily, Font.PLAIN);
        alias(family, Font.ITALIC, aliasFamily, Font.ITALIC);
        alias(family, Font.BOLD,   aliasFamily, Font.BOLD);
        alias(family, Font.BOLD | Font.ITALIC,
            aliasFamily, Font.BOLD | Font.ITALIC);
    }

    /**
     * Aliases a font family of a specific style.
     *
     * @param family the font family to be aliased.
     * @param familyStyle Font.PLAIN, Font.BOLD, Font.ITALIC
     * or (Font.BOLD | Font.ITALIC).
     * @param aliasFamily the font family actually used.
     * @param aliasFamilyStyle Font.PLAIN, Font.BOLD, Font.ITALIC
     * or (Font.BOLD | Font.ITALIC).
     */
    public static void alias(String family, int familyStyle,
        String aliasFamily, int aliasFamilyStyle)
    {
        synchronized (lock)
        {
            putAliasEntry(family, familyStyle, aliasFamily, aliasFamilyStyle);
            // Get rid of obsolete FontSpec's.
            uncache(family, familyStyle);
        }
    }

    /**
     * Caller must hold lock.
     */
    private static void uncache(String family, int style)
    {
        Iterator<Entry> iterator = cache.keySet().iterator();
        while (iterator.hasNext())
        {
            Entry entry = iterator.next();
            if (entry.family.equals(family) && entry.style == style)
                iterator.remove();
        }
    }

    /**
     * Resolution for CSS font sizes in dpi.
     *
     * <p>Computed once as {@code AWTUtil.px(96)}.
     */
    public static int getCSSResolution()
    {
        // 0 means not yet computed.
        if (CSS_RESOLUTION == 0)
            CSS_RESOLUTION = AWTUtil.px(96);
        return CSS_RESOLUTION;
    }

    /**
     * Returns the FontSpec for font family "sans-serif", plain style
     * and size 10.
     * @return the FontSpec, never null.
     */
    public static FontSpec getDefault()
    {
        return get("sans-serif", Font.PLAIN, DEFAULT_FONT_SIZE);
    }

    /**
     * Returns the FontSpec for the specified parameters.
     *
     * <p>If the family and style have been {@link #alias aliased},
     * the AWT Font is created using the alias. The size of the AWT
     * Font is scaled by {@link #getCSSResolution()}/72.
     * Returned FontSpec's are cached.
     *
     * @param family the font family.
     * @param style an int composed of whatever is passed to java.awt.Font ctor.
     * @param size the font size.
     * @return the FontSpec, never null
     */
    public static FontSpec get(String family, int style, int size)
    {
        synchronized (lock)
        {
            // The cache is keyed by the requested family and style, not by their alias.
            FontSpec spec = fetch(family, style, size);
            if (spec == null)
            {
                Font font;
                String xfamily = family;
                int xstyle = style;

                Entry entry = aliased(family, style);
                if (entry != null)
                {
                    xfamily = entry.family;
                    xstyle = entry.style;
                }
                font = new Font(xfamily, xstyle, size);

                spec = new FontSpec(family, style, size,
                    font.deriveFont(size*getCSSResolution()/72f));
                cache(spec);
            }
            return spec;
        }
    }

    //
    // Cached FontSpec
    //

    private static FontSpec fetch(String family, int style, int size)
    {
        // Mutates the shared probe, so it is only called with lock held.
        probe.family = family;
        probe.style = style;
        probe.size = size;
        return cache.get(probe);
    }

    private static void cache(FontSpec spec)
    {
        // A fresh key is needed: storing the reused probe would let later lookups change a key
        // already in the map.
        Entry entry = new Entry(spec.family, spec.style, spec.size);
        cache.put(entry, spec);
    }

    //
    // Aliases
    //

    private static Entry aliased(String family, int style)
    {
        // Mutates the shared alias entry. It is only called from get(), under lock.
        alias.family = family;
        alias.style = style;
        return aliases.get(alias);
    }

    //
    // Instance data and methods
    //

    public final String family;
    public final int style;
    public final int size;

    public final Font font;

    private FontSpec(String aFamily, int aStyle, int aSize, Font aFont)
    {
        family = aFamily;
        style = aStyle;
        size = aSize;

        font = aFont; // never null!
    }

    @Override
    public String toString()
    {
        StringBuilder buf = new StringBuilder("FontSpec[family=");
        buf.append(family);
        buf.append(",style=");
        buf.append(style);
        buf.append(",size=");
        buf.append(size);
        buf.append(",font=");
        buf.append(font);
        buf.append(']');
        return buf.toString();
    }
}

package com.obdelio.util;

import java.awt.Color;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.print.Paper;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;

/**
 * User preferences: typed values stored as strings in a
 * {@link Properties}, which can be loaded from and saved to a properties
 * file (typically <tt>preferences.properties</tt> in
 * {@link SystemUtil#userPreferencesDir()}).
 * <p>Stored forms:
 * <ul>
 * <li>boolean: <tt>true</tt> or <tt>false</tt>;
 * <li>int, long, double: the number as written by Java;
 * <li>list of strings or of URLs: one item per line;
 * <li>ints, rectangle (<tt>x y width height</tt>), paper
 * (<tt>width height imageableX imageableY imageableWidth
 * imageableHeight</tt>): numbers separated by spaces;
 * <li>color: <tt>#RRGGBB</tt>;
 * <li>font: <tt>family-style-size</tt>, e.g. <tt>Serif-BOLD-12</tt>, style
 * being one of <tt>PLAIN</tt>, <tt>BOLD</tt>, <tt>ITALIC</tt>,
 * <tt>BOLDITALIC</tt>;
 * <li>URL entries (see {@link #putURLEntry}): key URL and value URL on
 * alternate lines, most recently put first.
 * </ul>
 * <p>A getter returns its default value when the key is absent or when the
 * stored string cannot be parsed (or is out of the specified range).
 * Putting a <code>null</code> object value removes the key.
 */
public class Preferences
{
    /**
     * Properties whose values are looked up first in themselves, then in
     * the properties passed to the constructor, which are never modified.
     * Suitable for reading preferences loaded elsewhere without altering
     * them.
     */
    public static class MapImpl extends Properties
    {
        public MapImpl(Properties defaults)
        {
            // The defaults are kept by reference, not copied, so later changes to them show
            // through wherever this map has no value of its own.
            super(defaults);
        }
    }

    // -----------------------------------------------------------------------

    private static Preferences preferences;

    /**
     * Specifies the preferences of the application, returned by
     * {@link #getPreferences()}.
     */
    public static synchronized void setPreferences(Preferences prefs)
    {
        preferences = prefs;
    }

    /**
     * Returns the preferences of the application. If none were specified
     * using {@link #setPreferences}, returns an empty Preferences
     * (always the same one).
     */
    public static synchronized Preferences getPreferences()
    {
        // Being synchronized, concurrent first calls still create and share a single default
        // instance.
        if (preferences == null) {
            preferences = new Preferences();
        }
        return preferences;
    }

    /**
     * Returns a new Paper having specified size and imageable area, all in
     * 1/72 inch.
     */
    public static Paper newPaper(double width, double height,
                                 double imageableX, double imageableY,
                                 double imageableWidth,
                                 double imageableHeight)
    {
        Paper paper = new Paper();
        paper.setSize(width, height);
        paper.setImageableArea(imageableX, imageableY,
                               imageableWidth, imageableHeight);
        return paper;
    }

    // -----------------------------------------------------------------------

    /**
     * The storage of these preferences.
     */
    public final Properties properties;

    /**
     * Constructs empty preferences.
     */
    public Preferences()
    {
        this(new Properties());
    }

    /**
     * Constructs preferences stored in (and modifying) specified properties.
     */
    public Preferences(Properties properties)
    {
        // The given Properties is used as is, not copied, so changes are visible both ways.
        this.properties = properties;
    }

    // Persistence -----------------------------------------------------------

    /**
     * Adds to these preferences those found in specified properties file.
     *
     * @return <code>true</code> if the file has been loaded,
     * <code>false</code> if it could not be read
     */
    public boolean load(File file)
    {
        try (InputStream in = new FileInputStream(file)) {
            properties.load(in);
            return true;
        } catch (IOException | IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * Same as {@link #load(File)} but the properties file is specified by
     * its URL.
     */
    public boolean load(URL url)
    {
        try (InputStream in = url.openStream()) {
            properties.load(in);
            return true;
        } catch (IOException | IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * Saves these preferences to specified properties file.
     *
     * @param header comment written at the top of the file; may be
     * <code>null</code>
     * @return <code>true</code> if the file has been written,
     * <code>false</code> otherwise
     */
    public boolean save(File file, String header)
    {
        // Opening the stream truncates an existing file before anything is written.
        try (OutputStream out = new FileOutputStream(file)) {
            properties.store(out, header);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Returns all the keys and their values: key #0, value #0, key #1,
     * value #1, etc., keys being sorted.
     */
    public String[] getAll()
    {
        // stringPropertyNames also lists keys found only in the defaults of a MapImpl, and skips
        // non-String keys or values. getProperty falls back the same way, so every value matches
        // its key.
        String[] keys = properties.stringPropertyNames().toArray(new String[0]);
        Arrays.sort(keys);

        String[] all = new String[2 * keys.length];
        for (int i = 0; i < keys.length; ++i) {
            all[2*i] = keys[i];
            all[2*i + 1] = properties.getProperty(keys[i]);
        }
        return all;
    }

    public void remove(String key)
    {
        // With a MapImpl this removes only the own value, so a value in the defaults becomes
        // visible again.
        properties.remove(key);
    }

    // String ----------------------------------------------------------------

    public String getString(String key, String defaultValue)
    {
        return properties.getProperty(key, defaultValue);
    }

    public void putString(String key, String value)
    {
        if (value == null) {
            properties.remove(key);
        } else {
            properties.setProperty(key, value);
        }
    }

    // boolean ---------------------------------------------------------------

    public boolean getBoolean(String key, boolean defaultValue)
    {
        String value = properties.getProperty(key);
        // The match is exact and case-sensitive, with no trimming: "TRUE" or " true" gives the
        // default.
        if ("true".equals(value)) {
            return true;
        } else if ("false".equals(value)) {
            return false;
        } else {
            return defaultValue;
        }
    }

    public void putBoolean(String key, boolean value)
    {
        properties.setProperty(key, value ? "true" : "false");
    }

    // int, long, double -----------------------------------------------------

    public int getInt(String key, int defaultValue)
    {
        return getInt(key, Integer.MIN_VALUE, Integer.MAX_VALUE, defaultValue);
    }

    /**
     * Returns the int value of specified key if it is between
     * <code>min</code> and <code>max</code> inclusive, otherwise
     * <code>defaultValue</code>.
     */
    public int getInt(String key, int min, int max, int defaultValue)
    {
        String value = properties.getProperty(key);
        if (value != null) {
            try {
                // Surrounding whitespace is tolerated, but "1.0" or "0x10" is not an int and gives
                // the default.
                int i = Integer.parseInt(value.trim());
                if (i >= min && i <= max) {
                    return i;
                }
            } catch (NumberFormatException ignored) {}
        }
        return defaultValue;
    }

    public void putInt(String key, int value)
    {
        properties.setProperty(key, Integer.toString(value));
    }

    public long getLong(String key, long defaultValue)
    {
        String value = properties.getProperty(key);
        if (value != null) {
            try {
                return Long.parseLong(value.trim());
            } catch (NumberFormatException ignored) {}
        }
        return defaultValue;
    }

    public void putLong(String key, long value)
    {
        properties.setProperty(key, Long.toString(value));
    }

    public double getDouble(String key, double defaultValue)
    {
        // The infinite bounds accept every parsed value, "Infinity" included; only a stored "NaN"
        // falls back to the default.
        return getDouble(key, Double.NEGATIVE_INFINITY,
                         Double.POSITIVE_INFINITY, defaultValue);
    }

    /**
     * Returns the double value of specified key if it is between
     * <code>min</code> and <code>max</code> inclusive, otherwise
     * <code>defaultValue</code>.
     */
    public double getDouble(String key, double min, double max,
                            double defaultValue)
    {
        String value = properties.getProperty(key);
        if (value != null) {
            try {
                double d = Double.parseDouble(value.trim());
                // NaN fails both tests.
                if (d >= min && d <= max) {
                    return d;
                }
            } catch (NumberFormatException ignored) {}
        }
        return defaultValue;
    }

    public void putDouble(String key, double value)
    {
        // Double.toString is read back exactly by Double.parseDouble, so the value round-trips.
        properties.setProperty(key, Double.toString(value));
    }

    /**
     * Returns the ints (separated by whitespace) stored for specified key.
     */
    public int[] getInts(String key, int[] defaultValue)
    {
        // The items are parsed as doubles, so "3.0" and "3e2" are read as 3 and 300.
        double[] numbers = getNumbers(key, -1);
        if (numbers == null) {
            return defaultValue;
        }

        int[] ints = new int[numbers.length];
        for (int i = 0; i < numbers.length; ++i) {
            // Rejects fractions, NaN and values outside the int range: 3e9 casts to 2147483647,
            // which differs from it.
            if (numbers[i] != (int) numbers[i]) {
                return defaultValue;
            }
            ints[i] = (int) numbers[i];
        }
        return ints;
    }

    public void putInts(String key, int[] value)
    {
        if (value == null) {
            properties.remove(key);
            return;
        }

        StringBuilder buffer = new StringBuilder();
        for (int i = 0; i < value.length; ++i) {
            if (i > 0) {
                buffer.append(' ');
            }
            buffer.append(value[i]);
        }
        properties.setProperty(key, buffer.toString());
    }

    /**
     * Parses the numbers (separated by whitespace) stored for specified key.
     *
     * @param count required number of numbers; -1 means any number
     * @return the numbers or <code>null</code> if the key is absent or if
     * its value is not such list of numbers
     */
    private double[] getNumbers(String key, int count)
    {
        String value = properties.getProperty(key);
        if (value == null) {
            return null;
        }

        // Without the trim and the empty check, "".split would give one empty item that fails to
        // parse. A blank value means zero numbers.
        value = value.trim();
        String[] items =
            (value.length() == 0)? new String[0] : value.split("\\s+");
        // The count is checked before parsing, so a wrong count gives null even when every item is
        // a number.
        if (count >= 0 && items.length != count) {
            return null;
        }

        double[] numbers = new double[items.length];
        try {
            for (int i = 0; i < items.length; ++i) {
                numbers[i] = Double.parseDouble(items[i]);
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return numbers;
    }

    // Lists -----------------------------------------------------------------

    /**
     * Returns the strings stored one per line for specified key. An empty
     * value is an empty list.
     */
    public String[] getStrings(String key, String[] defaultValue)
    {
        String value = properties.getProperty(key);
        if (value == null) {
            return defaultValue;
        }
        // "".split would give one empty item, so this check lets an empty list survive putStrings
        // and getStrings unchanged.
        if (value.length() == 0) {
            return new String[0];
        }
        // A limit of -1 keeps trailing empty items: "a\n" gives "a" and "".
        return value.split("\n", -1);
    }

    /**
     * Stores specified strings, one per line. Therefore the strings must
     * not contain newline characters.
     */
    public void putStrings(String key, String[] value)
    {
        // An item containing a newline comes back as two items.
        putString(key, (value == null)? null : String.join("\n", value));
    }

    /**
     * Returns the URLs stored one per line for specified key. Lines which
     * are not absolute URLs are skipped.
     */
    public URL[] getURLs(String key, URL[] defaultValue)
    {
        String[] strings = getStrings(key, null);
        if (strings == null) {
            return defaultValue;
        }

        ArrayList<URL> urls = new ArrayList<URL>();
        // A malformed or relative line is dropped, so the result may be shorter than the stored
        // list.
        for (String s : strings) {
            URL url = toURL(s);
            if (url != null) {
                urls.add(url);
            }
        }
        return urls.toArray(new URL[urls.size()]);
    }

    public void putURLs(String key, URL[] value)
    {
        String[] strings = null;
        if (value != null) {
            strings = new String[value.length];
            for (int i = 0; i < value.length; ++i) {
                // toExternalForm is the form that toURL parses back.
                strings[i] = value[i].toExternalForm();
            }
        }
        putStrings(key, strings);
    }

    private static URL toURL(String s)
    {
        try {
            return new URL(s.trim());
        } catch (MalformedURLException e) {
            return null;
        }
    }

    // URL -------------------------------------------------------------------

    public URL getURL(String key, URL defaultValue)
    {
        String value = properties.getProperty(key);
        if (value != null) {
            URL url = toURL(value);
            if (url != null) {
                return url;
            }
        }
        return defaultValue;
    }

    public void putURL(String key, URL value)
    {
        putString(key, (value == null)? null : value.toExternalForm());
    }

    /**
     * Returns the URL associated with URL <code>entryKey</code> in the
     * group of entries stored for key <code>group</code>.
     *
     * @see #putURLEntry
     */
    public URL getURLEntry(String group, URL entryKey, URL defaultValue)
    {
        URL[] entries = getURLs(group, null);
        if (entries != null) {
            // External forms are compared rather than using URL.equals, which may resolve host
            // names.
            String searched = entryKey.toExternalForm();
            // The test i + 1 < length ignores a trailing URL that has no partner.
            for (int i = 0; i + 1 < entries.length; i += 2) {
                if (entries[i].toExternalForm().equals(searched)) {
                    return entries[i+1];
                }
            }
        }
        return defaultValue;
    }

    /**
     * Associates URL <code>value</code> with URL <code>entryKey</code> in
     * the group of entries stored for key <code>group</code>. This entry
     * becomes the first (most recent) one of the group; the oldest entries
     * are discarded so that the group has at most <code>maxEntries</code>
     * entries. A <code>null</code> value removes the entry.
     */
    public void putURLEntry(String group, URL entryKey, URL value,
                            int maxEntries)
    {
        URL[] entries = getURLs(group, null);
        String searched = entryKey.toExternalForm();

        // The new pair goes first, and any older pair with the same key is skipped below, so each
        // key occurs once.
        ArrayList<URL> list = new ArrayList<URL>();
        if (value != null) {
            list.add(entryKey);
            list.add(value);
        }
        if (entries != null) {
            for (int i = 0; i + 1 < entries.length; i += 2) {
                if (!entries[i].toExternalForm().equals(searched)) {
                    list.add(entries[i]);
                    list.add(entries[i+1]);
                }
            }
        }

        // For example, maxEntries 3 keeps at most 6 URLs. Zero or a negative value empties the
        // group, which is then stored as an empty value.
        int max = 2 * Math.max(0, maxEntries);
        while (list.size() > max) {
            list.remove(list.size() - 1);
        }

        putURLs(group, list.toArray(new URL[list.size()]));
    }

    // AWT -------------------------------------------------------------------

    public Color getColor(String key, Color defaultValue)
    {
        String value = properties.getProperty(key);
        if (value != null) {
            value = value.trim();
            // Only "#" plus six characters is accepted. The resulting Color is opaque whatever was
            // saved.
            if (value.length() == 7 && value.charAt(0) == '#') {
                try {
                    return new Color(Integer.parseInt(value.substring(1), 16));
                } catch (NumberFormatException ignored) {}
            }
        }
        return defaultValue;
    }

    public void putColor(String key, Color value)
    {
        // The mask drops alpha and %06X zero-pads: pure blue gives "#0000FF".
        putString(key, (value == null)? null :
                  String.format("#%06X", value.getRGB() & 0xFFFFFF));
    }

    private static final String[] FONT_STYLES = {
        "PLAIN", "BOLD", "ITALIC", "BOLDITALIC"
    };

    public Font getFont(String key, Font defaultValue)
    {
        String value = properties.getProperty(key);
        if (value != null) {
            // The last two '-' are used, so the family may itself contain '-':
            // "Sans-Serif-BOLD-12" gives "Sans-Serif", BOLD and 12.
            int sizeSep = value.lastIndexOf('-');
            int styleSep = (sizeSep <= 0)? -1 : value.lastIndexOf('-', sizeSep-1);
            // styleSep > 0 requires a non-empty family before the style.
            if (styleSep > 0) {
                String family = value.substring(0, styleSep);
                String style = value.substring(styleSep+1, sizeSep);
                int styleIndex = Arrays.asList(FONT_STYLES).indexOf(style);
                try {
                    // The size is not trimmed, and it must be positive, otherwise the default is
                    // returned.
                    int size = Integer.parseInt(value.substring(sizeSep+1));
                    if (styleIndex >= 0 && size > 0) {
                        // Font.BOLD=1, Font.ITALIC=2.
                        return new Font(family, styleIndex, size);
                    }
                } catch (NumberFormatException ignored) {}
            }
        }
        return defaultValue;
    }

    public void putFont(String key, Font value)
    {
        // The mask keeps the style index within FONT_STYLES.
        putString(key, (value == null)? null :
                  value.getFamily() + "-" + FONT_STYLES[value.getStyle() & 3] +
                  "-" + value.getSize());
    }

    public Rectangle getRectangle(String key, Rectangle defaultValue)
    {
        int[] ints = getInts(key, null);
        // Exactly four ints are required; any other count gives the default.
        if (ints == null || ints.length != 4) {
            return defaultValue;
        }
        return new Rectangle(ints[0], ints[1], ints[2], ints[3]);
    }

    public void putRectangle(String key, Rectangle value)
    {
        putInts(key, (value == null)? null :
                new int[] { value.x, value.y, value.width, value.height });
    }

    public Paper getPaper(String key, Paper defaultValue)
    {
        // Exactly six numbers are required, in the order written by putPaper.
        double[] n = getNumbers(key, 6);
        if (n == null) {
            return defaultValue;
        }
        return newPaper(n[0], n[1], n[2], n[3], n[4], n[5]);
    }

    public void putPaper(String key, Paper value)
    {
        if (value == null) {
            properties.remove(key);
            return;
        }

        // This order must match the arguments of newPaper used by getPaper.
        double[] n = {
            value.getWidth(), value.getHeight(),
            value.getImageableX(), value.getImageableY(),
            value.getImageableWidth(), value.getImageableHeight()
        };
        StringBuilder buffer = new StringBuilder();
        for (int i = 0; i < n.length; ++i) {
            if (i > 0) {
                buffer.append(' ');
            }
            // Double.toString output is read back exactly, e.g. "612.0 792.0 72.0 72.0 468.0
            // 648.0".
            buffer.append(n[i]);
        }
        properties.setProperty(key, buffer.toString());
    }
}

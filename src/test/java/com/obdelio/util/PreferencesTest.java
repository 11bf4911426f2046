/*
 * Checks Preferences: typed getters fall back to their defaults on absent, malformed or
 * out-of-range values, and every typed value survives save and load through a properties file. It
 * also covers bounded, most-recent-first URL entry lists, a MapImpl that leaves its given
 * Properties unchanged, and the shared application instance.
 */
package com.obdelio.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.print.Paper;
import java.io.File;
import java.net.URL;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PreferencesTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void gettersFallBackToDefault()
    {
        Preferences prefs = new Preferences();
        prefs.putString("flag", "yes");
        prefs.putString("number", "12x");
        prefs.putInt("port", 70000);
        prefs.putDouble("ratio", 0.75);
        prefs.putString("color", "red");

        assertTrue(prefs.getBoolean("flag", true));   // Not "true"/"false".
        assertFalse(prefs.getBoolean("absent", false));
        // "12x" is not an int, so the default 8 is returned.
        assertEquals(8, prefs.getInt("number", 8));
        assertEquals(80, prefs.getInt("port", 1, 65535, 80)); // Out of range.
        // Without a range, the stored 70000 is returned even though the ranged call above rejects
        // it.
        assertEquals(70000, prefs.getInt("port", 80));
        assertEquals(0.75, prefs.getDouble("ratio", 0, 1, 0.5), 0);
        // 0.75 exceeds the maximum 0.6, so the default 0.5 is returned.
        assertEquals(0.5, prefs.getDouble("ratio", 0, 0.6, 0.5), 0);
        // "red" is not read as a color, so the default gray is returned.
        assertEquals(Color.gray, prefs.getColor("color", Color.gray));
        assertNull(prefs.getStrings("absent", null));
        assertNull(prefs.getString("absent", null));
    }

    @Test
    public void typedValuesRoundTripThroughFile() throws Exception
    {
        Preferences prefs = new Preferences();
        prefs.putBoolean("b", false);
        prefs.putLong("l", 1234567890123L);
        // A space, an empty element and an '=' must all survive encoding into one property value.
        prefs.putStrings("s", new String[] { "a b", "", "c=d" });
        // An empty array is stored as a value of its own, so loading gives a zero-length array
        // rather than null.
        prefs.putStrings("empty", new String[0]);
        prefs.putURLs("u", new URL[] { new URL("file:/tmp/x.xml"),
                                       new URL("http://h/y?z") });
        prefs.putInts("i", new int[] { 640, -480 });
        prefs.putColor("c", new Color(0x12, 0xAB, 0xEF));
        prefs.putFont("f", new Font("Serif", Font.BOLD|Font.ITALIC, 13));
        prefs.putRectangle("r", new Rectangle(1, 2, 300, 400));
        // The six numbers act as width, height, imageable x, y, width and height, as the checks of
        // 842 and 455 below show: 70 + 455 + 70 = 595 and 70 + 702 + 70 = 842.
        prefs.putPaper("p", Preferences.newPaper(595, 842, 70, 70, 455, 702));
        prefs.putString("removed", "x");
        // A null value removes the key, so it is absent after loading.
        prefs.putString("removed", null);

        File file = new File(tmp.getRoot(), "preferences.properties");
        assertTrue(prefs.save(file, "Test"));

        Preferences loaded = new Preferences();
        assertTrue(loaded.load(file));
        // getAll compares the full contents, so the file must hold the same entries as memory,
        // with "removed" absent from both.
        assertArrayEquals(prefs.getAll(), loaded.getAll());

        assertFalse(loaded.getBoolean("b", true));
        assertEquals(1234567890123L, loaded.getLong("l", 0));
        assertArrayEquals(new String[] { "a b", "", "c=d" }, loaded.getStrings("s", null));
        assertEquals(0, loaded.getStrings("empty", null).length);
        assertArrayEquals(new URL[] { new URL("file:/tmp/x.xml"), new URL("http://h/y?z") },
                          loaded.getURLs("u", null));
        assertArrayEquals(new int[] { 640, -480 }, loaded.getInts("i", null));
        assertEquals(new Color(0x12, 0xAB, 0xEF), loaded.getColor("c", null));
        assertEquals(new Font("Serif", Font.BOLD|Font.ITALIC, 13), loaded.getFont("f", null));
        assertEquals(new Rectangle(1, 2, 300, 400), loaded.getRectangle("r", null));
        Paper paper = loaded.getPaper("p", null);
        assertEquals(842, paper.getHeight(), 0);
        assertEquals(455, paper.getImageableWidth(), 0);
        assertNull(loaded.getString("removed", null));

        // A missing file makes load return false rather than throw.
        assertFalse(loaded.load(new File(tmp.getRoot(), "missing.properties")));
    }

    @Test
    public void urlEntriesAreBoundedMostRecentFirst() throws Exception
    {
        Preferences prefs = new Preferences();
        URL a = new URL("file:/a/"), b = new URL("file:/b/"), c = new URL("file:/c/");
        URL x = new URL("file:/x/"), y = new URL("file:/y/");

        // With a limit of 2, the list becomes [a], then [b, a], then [a, b] after a is refreshed,
        // then [c, a] when c pushes out b.
        prefs.putURLEntry("dirs", a, x, 2);
        prefs.putURLEntry("dirs", b, y, 2);
        prefs.putURLEntry("dirs", a, y, 2); // Replaces and refreshes a.
        prefs.putURLEntry("dirs", c, x, 2); // Evicts b, the oldest.

        assertEquals(y, prefs.getURLEntry("dirs", a, null));
        assertEquals(x, prefs.getURLEntry("dirs", c, null));
        // b was evicted, so the given default c is returned.
        assertEquals(c, prefs.getURLEntry("dirs", b, c));

        prefs.putURLEntry("dirs", a, null, 2); // Removes a.
        assertNull(prefs.getURLEntry("dirs", a, null));
        assertEquals(x, prefs.getURLEntry("dirs", c, null));
    }

    @Test
    public void mapImplLeavesGivenPropertiesUnchanged()
    {
        Properties props = new Properties();
        props.setProperty("proxySettings", "application");

        // Reads fall through to props, but writes must not reach it.
        Preferences prefs = new Preferences(new Preferences.MapImpl(props));
        assertEquals("application", prefs.getString("proxySettings", "system"));

        prefs.putString("proxySettings", "none");
        assertEquals("none", prefs.getString("proxySettings", "system"));
        assertEquals("application", props.getProperty("proxySettings"));
    }

    @Test
    public void applicationPreferencesDefaultToEmpty()
    {
        // Passing null drops any shared instance. getPreferences then returns an empty one, and
        // the same one on every call.
        Preferences.setPreferences(null);
        Preferences prefs = Preferences.getPreferences();
        assertEquals(0, prefs.getAll().length);
        assertTrue(prefs == Preferences.getPreferences());

        Preferences mine = new Preferences();
        Preferences.setPreferences(mine);
        assertTrue(mine == Preferences.getPreferences());
        // Resets the shared instance so no later test sees this one.
        Preferences.setPreferences(null);
    }
}

/*
 * Tests two preference helpers: validating an integer text field through a minimal sheet subclass,
 * and merging per-sheet changes back into the edited preferences.
 */
package com.obdelio.guiutil;

import static org.junit.Assert.*;

import com.obdelio.util.Preferences;

import javax.swing.JTextField;

import org.junit.Test;

public class PreferencesSheetTest {
    /**
     * The subclass exists only to reach checkIntField, which it calls with bounds 1 to 10 and
     * fallback 4.
     */
    private static final class Sheet extends PreferencesSheet {
        Sheet() {
            super("s", "Sheet");
        }

        int check(String text) {
            return checkIntField(new JTextField(text), 1, 10, 4);
        }
    }

    @Test
    public void checkIntFieldFallsBackToDefault() {
        Sheet sheet = new Sheet();
        // Surrounding blanks are tolerated: " 5 " parses to 5, which lies inside 1..10.
        assertEquals(5, sheet.check(" 5 "));
        assertEquals(4, sheet.check("12"));  // Out of range.
        assertEquals(4, sheet.check("x"));   // Not a number.
        assertEquals(4, sheet.check(""));
        assertEquals(4, sheet.check("4"));
    }

    @Test
    public void mergeChangesAppliesChangedPreferences() {
        Preferences edited = new Preferences();
        edited.putString("a", "1");
        edited.putString("b", "2");

        PreferencesChangeEvent event =
            new PreferencesChangeEvent(new PreferencesEditor(), edited);
        Preferences changed = new Preferences();
        changed.putString("b", "3");
        event.addChange("s", changed);
        assertEquals(1, event.getChanges().length);

        // Merging overwrites only the keys present in the change: b becomes 3 while a keeps 1.
        event.mergeChanges();
        assertEquals("1", edited.getString("a", null));
        assertEquals("3", edited.getString("b", null));
    }
}

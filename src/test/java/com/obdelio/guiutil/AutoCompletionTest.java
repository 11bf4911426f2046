package com.obdelio.guiutil;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Tests AutoCompletion's choice providers against one item list mixing strings, a null and a
 * Template whose text looks like a match but which declares itself not a possible choice.
 * SimpleChoices always return the whole list and only set first to the first match, while
 * MinimalChoices return only the items matching the prefix; every call fills a reusable ChoiceList
 * whose list and first fields the asserts read.
 */
public class AutoCompletionTest {
    /**
     * Its text "alpha*" starts with the prefix "alpha", so the MinimalChoices test shows it is
     * excluded by isPossibleChoice rather than by its text.
     */
    private static final class Template implements AutoCompletion.PossibleChoice {
        public boolean isPossibleChoice() {
            return false;
        }

        public String toString() {
            return "alpha*";
        }
    }

    private static final Object[] ITEMS = {
        "alpha", new Template(), "beta", "alphabet", null, "gamma"
    };

    @Test
    public void simpleChoicesListAllAndSuggestFirstMatch() {
        AutoCompletion.ChoiceList result = new AutoCompletion.ChoiceList();
        new AutoCompletion.SimpleChoices(ITEMS).getChoices("be", result);
        assertSame(ITEMS, result.list);
        // "beta" sits at index 2 of ITEMS.
        assertEquals(2, result.first);

        AutoCompletion.simpleChoiceList(ITEMS, "", result);
        assertEquals(-1, result.first); // Empty prefix: no suggestion.
        AutoCompletion.simpleChoiceList(ITEMS, "delta", result);
        assertEquals(-1, result.first);
        AutoCompletion.simpleChoiceList(null, "a", result);
        // A null item array yields an empty list, not null.
        assertEquals(0, result.list.length);
    }

    @Test
    public void minimalChoicesListOnlyMatches() {
        AutoCompletion.ChoiceList result = new AutoCompletion.ChoiceList();
        AutoCompletion.MinimalChoices choices = new AutoCompletion.MinimalChoices(ITEMS);
        assertTrue(choices.choiceListDependsOnPrefix());

        choices.getChoices("alpha", result);
        // The template is not a possible choice; null items are skipped.
        assertArrayEquals(new Object[] { "alpha", "alphabet" }, result.list);
        // first points at "alpha", index 0 of the filtered list.
        assertEquals(0, result.first);

        choices.getChoices("z", result);
        assertEquals(0, result.list.length);
        assertEquals(-1, result.first);

        choices.getChoices("", result);
        // With an empty prefix the unfiltered array itself comes back, with no suggestion.
        assertSame(ITEMS, result.list);
        assertEquals(-1, result.first);
    }

    @Test
    public void subclassesMayComputeTheirChoices() {
        // The constructor gets null items; the choices come from the overridden getAll when
        // getChoices runs.
        AutoCompletion.MinimalChoices lazy = new AutoCompletion.MinimalChoices(null) {
            public Object[] getAll() {
                return new Object[] { "one", "two", "three" };
            }
        };
        AutoCompletion.ChoiceList result = new AutoCompletion.ChoiceList();
        lazy.getChoices("t", result);
        assertArrayEquals(new Object[] { "two", "three" }, result.list);

        // Both a non-choice template and null give a null string.
        assertNull(AutoCompletion.toString(new Template()));
        assertNull(AutoCompletion.toString(null));
        assertEquals("x", AutoCompletion.toString("x"));

        AutoCompletion.NO_CHOICES.getChoices("a", result);
        assertEquals(0, result.list.length);
    }
}

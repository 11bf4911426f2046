/*
 * Checks PropertySet: getting, replacing and removing properties, a null value acting as removal,
 * lookups by equal keys, and iteration over key/value pairs.
 */
package com.obdelio.util;

import static org.junit.Assert.*;

import java.util.Iterator;
import org.junit.Test;

public class PropertySetTest
{
    @Test
    public void putGetRemoveAndIterate()
    {
        PropertySet set = new PropertySet();
        assertNull(set.getProperty("a"));
        assertFalse(set.getProperties().hasNext());

        assertNull(set.putProperty("a", "1"));
        // Replacing a value returns the previous one, "1".
        assertEquals("1", set.putProperty("a", "2"));
        set.putProperty("b", Boolean.TRUE);
        // An equal but distinct String is used, so keys are matched by equals.
        assertTrue(set.hasProperty(new String("a")));
        assertEquals(2, set.getPropertyCount());

        // A null value removes the property.
        assertEquals(Boolean.TRUE, set.putProperty("b", null));
        assertFalse(set.hasProperty("b"));

        Iterator<Object[]> i = set.getProperties();
        // Each item is a two-element array of key then value.
        Object[] pair = i.next();
        assertArrayEquals(new Object[] { "a", "2" }, pair);
        assertFalse(i.hasNext());

        assertEquals("2", set.removeProperty("a"));
        assertNull(set.removeProperty("a"));
        assertEquals(0, set.getPropertyCount());
    }
}

/*
 * Exercises LinearHashtable and IdentityLinearHashtable: put, get, remove, growth, key iteration
 * and copying, and clearing. It also checks lookups through colliding probe runs against HashMap,
 * identity versus equality of keys, independence of clones, the layout of the raw key/value table,
 * and finding entries after deserialization changes their hash codes. The Key and RunKey helpers
 * fix or alter hash codes so these cases can be forced.
 */
package com.obdelio.util;

import static org.junit.Assert.*;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import org.junit.Test;

public class LinearHashtableTest
{
    @Test
    public void putGetRemoveWithGrowth()
    {
        // Starting at capacity 2 with 100 keys forces the table to grow many times, and the null
        // from each put shows the key was new.
        LinearHashtable<String,Integer> t = new LinearHashtable<String,Integer>(2);
        for (int i = 0; i < 100; ++i) {
            assertNull(t.put("k" + i, i));
        }
        assertEquals(100, t.size());
        // Putting an existing key returns the old value, 7, and leaves the size at 100.
        assertEquals(Integer.valueOf(7), t.put("k7", 70));
        assertEquals(100, t.size());
        // A distinct String object is used, so the lookup must go through equals and not identity.
        assertEquals(Integer.valueOf(70), t.get(new String("k7")));

        assertEquals(Integer.valueOf(3), t.remove("k3"));
        assertNull(t.remove("k3"));
        assertFalse(t.containsKey("k3"));
        assertEquals(99, t.size());

        // The array is sized exactly to size(), and its contents must equal the set gathered from
        // the keys() iterator.
        String[] keys = new String[t.size()];
        t.copyKeysInto(keys);
        Set<String> keySet = new HashSet<String>();
        for (Iterator<String> i = t.keys(); i.hasNext(); ) {
            keySet.add(i.next());
        }
        assertEquals(99, keySet.size());
        assertEquals(keySet, new HashSet<String>(java.util.Arrays.asList(keys)));

        t.clear();
        assertEquals(0, t.size());
        assertNull(t.get("k1"));
    }

    // Keys with equal hash codes share one probe run; removing from its
    // middle must keep the keys after it reachable.
    @Test
    public void removalKeepsCollidingKeysReachable()
    {
        // Each Key hashes to its given value, so the test chooses which keys collide.
        LinearHashtable<Key,String> t = new LinearHashtable<Key,String>(20);
        Key[] keys = new Key[6];
        for (int i = 0; i < keys.length; ++i) {
            // Keys 0 to 3 all hash to 5 and keys 4 and 5 hash to 6. This gives a run of four
            // colliding keys followed by keys of the next hash.
            keys[i] = new Key(i, (i < 4) ? 5 : 6);
            t.put(keys[i], "v" + i);
        }

        // Key 1 is removed before key 0, so the run loses slots ahead of keys 2 to 5 while they
        // stay in the table.
        t.remove(keys[1]);
        t.remove(keys[0]);
        for (int i = 2; i < keys.length; ++i) {
            assertEquals("v" + i, t.get(keys[i]));
        }
        // The removed head of the run must be gone and not found through a stale slot.
        assertNull(t.get(keys[0]));

        // Random mix checked against HashMap. Hash codes 2^n-1 start at the
        // last slot of tables of up to 2^n slots, so probe runs wrap around.
        final int[] hashes = { 0, 1, 2, 63, 127, 255, 511 };
        Random random = new Random(1);
        Map<Key,String> expected = new HashMap<Key,String>();
        LinearHashtable<Key,String> u = new LinearHashtable<Key,String>();
        for (int n = 0; n < 5000; ++n) {
            // Ids 0 to 39 combined with 7 hashes give at most 280 distinct keys. Over 5000 steps,
            // puts and removes therefore often hit keys already present or already removed.
            Key key = new Key(random.nextInt(40), hashes[random.nextInt(7)]);
            if (random.nextBoolean()) {
                assertEquals(expected.put(key, "v" + n), u.put(key, "v" + n));
            } else {
                assertEquals(expected.remove(key), u.remove(key));
            }
            assertEquals(expected.size(), u.size());
        }
        for (Map.Entry<Key,String> e : expected.entrySet()) {
            assertEquals(e.getValue(), u.get(e.getKey()));
        }
    }

    @Test
    public void identityTableComparesKeysWithIdentity()
    {
        // Two String objects that are equal but not identical.
        String a1 = new String("a");
        String a2 = new String("a");

        IdentityLinearHashtable<String,String> id =
            new IdentityLinearHashtable<String,String>();
        id.put(a1, "1");
        id.put(a2, "2");
        assertEquals(2, id.size());
        assertEquals("1", id.get(a1));
        assertEquals("2", id.get(a2));

        LinearHashtable<String,String> eq = new LinearHashtable<String,String>();
        eq.put(a1, "1");
        eq.put(a2, "2");
        // Under equals the two strings are one key, so the second put replaces "1" with "2".
        assertEquals(1, eq.size());
        assertEquals("2", eq.get(a1));
    }

    @Test
    public void cloneIsIndependent()
    {
        IdentityLinearHashtable<String,String> t =
            new IdentityLinearHashtable<String,String>();
        t.put("a", "1");

        // clone returns Object, so the cast is unchecked.
        @SuppressWarnings("unchecked")
        IdentityLinearHashtable<String,String> copy =
            (IdentityLinearHashtable<String,String>) t.clone();
        copy.put("b", "2");
        copy.remove("a");

        assertEquals("1", t.get("a"));
        assertFalse(t.containsKey("b"));

        // After putting b and removing a, the copy holds only b, so the iterator must yield
        // exactly that one pair.
        Iterator<KeyValuePair<String,String>> entries = copy.entries();
        KeyValuePair<String,String> pair = entries.next();
        assertEquals("b", pair.key);
        assertEquals("2", pair.value);
        assertFalse(entries.hasNext());

        // The key/value table: key at an even index, its value just after.
        Object[] table = copy.getKeyValueTable();
        // Counts the non-null keys, which must be exactly one and be followed by its value.
        int found = 0;
        for (int i = 0; i < table.length; i += 2) {
            if (table[i] != null) {
                assertEquals("b", table[i]);
                assertEquals("2", table[i + 1]);
                ++found;
            }
        }
        assertEquals(1, found);
    }

    /**
     * A key with a hash code set by the test; two keys are equal only when both id and hash match.
     */
    private static final class Key
    {
        final int id;
        final int hash;

        Key(int id, int hash)
        {
            this.id = id;
            this.hash = hash;
        }

        public int hashCode()
        {
            return hash;
        }

        public boolean equals(Object other)
        {
            return other instanceof Key && ((Key) other).id == id &&
                ((Key) other).hash == hash;
        }
    }

    /** A key whose hash code differs in the run that reads it back, as a Name's does. */
    private static final class RunKey implements java.io.Serializable
    {
        /**
         * Keys that hold the same name are equal whatever their run, but their hash codes differ
         * in the lowest bit when run differs.
         */
        final String name;
        /**
         * The field is transient, and Java serialization skips field initializers when reading, so
         * a deserialized key has run 0 instead of 1.
         */
        transient int run = 1;

        RunKey(String name)
        {
            this.name = name;
        }

        public int hashCode()
        {
            return name.hashCode() ^ run;
        }

        public boolean equals(Object other)
        {
            return other instanceof RunKey && ((RunKey) other).name.equals(name);
        }
    }

    @Test
    public void entriesFoundAfterSerializationChangesTheirHashCodes()
        throws Exception
    {
        // The key is stored while its run is 1, so its hash is name.hashCode() ^ 1.
        LinearHashtable<RunKey,String> t = new LinearHashtable<RunKey,String>();
        t.put(new RunKey("id"), "ID");

        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        try (java.io.ObjectOutputStream out = new java.io.ObjectOutputStream(bytes)) {
            out.writeObject(t);
        }
        @SuppressWarnings("unchecked")
        LinearHashtable<RunKey,String> read = (LinearHashtable<RunKey,String>)
            new java.io.ObjectInputStream(new java.io.ByteArrayInputStream(bytes.toByteArray()))
            .readObject();

        RunKey key = new RunKey("id");
        // Setting run to 0 gives the hash a read-back key has, name.hashCode() ^ 0. The lookup
        // therefore succeeds only if the read table places entries by the hash codes they have
        // after reading.
        key.run = 0;
        assertEquals("ID", read.get(key));
    }
}
